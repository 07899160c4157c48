/*
 * Checks the emulator, the session list, the window list, settings defaults, the update feed and
 * purchase restore under Robolectric. The emulator tests build a TermSession through the session
 * helper and read back transcript text, lines, the cursor row and packed cells. The other tests
 * start the app through Host and use its idle calls to let main-thread work happen before they
 * assert. The calls array is shared by the session-list test's two listeners, and JUnit makes a
 * new instance for each test, so it starts at zero every time.
 */
package dratevo.androidterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import dratevo.androidterm.emulatorview.TermSession;
import dratevo.androidterm.util.SessionList;
import dratevo.androidterm.util.TermSettings;

/** The rules that the features rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Index 0 counts the session-list callback and index 1 the title listener; the test expects
     * two of each.
     */
    private final int[] calls = new int[2];

    /**
     * The size is set before the output is appended, so the output wraps at these columns from its
     * first character.
     */
    private TermSession session(int columns, int rows, String output) {
        TermSession session = new TermSession();
        session.updateSize(columns, rows);
        session.append(output);
        return session;
    }

    @Test
    public void emulatorWrapsAndScrollsIntoTheTranscript() {
        // With 5 columns, abcdefg wraps to abcde and fg, and CR LF starts xy on a third line. Two
        // rows hold only fg and xy, so abcde scrolls into the transcript, which then counts one
        // row.
        TermSession session = session(5, 2, "abcdefg\r\nxy");
        assertEquals("abcde\nfg\nxy\n", session.getTranscriptText());
        assertEquals(1, session.getTranscriptRows());
        // Growing to three rows brings the transcript line back to screen row 0, so the cursor's
        // line, xy, is row 2.
        session.updateSize(5, 3);
        assertEquals("abcde", session.getLineText(0));
        assertEquals(2, session.getCursorRow());
    }

    @Test
    public void emulatorMovesTheCursorErasesAndColours() {
        // ESC[2;3H goes to g, ESC[K erases gh, ESC[A moves up onto c, ESC[1D steps back onto b,
        // and ESC[1J erases from the screen start through b, which leaves two spaces and then cd.
        TermSession session = session(4, 3, "abcd\r\nefgh\r\nijkl\033[2;3H\033[K\033[A\033[1D\033[1J");
        assertEquals("  cd\nef\nijkl\n", session.getTranscriptText());
        session.append("\033[2J\033[H\033[1;31;44mX\033[0mY");
        int cell = session.getLine(0)[0];
        // SGR 1;31;44 sets bold with red and blue, and the colours are stored one above their SGR
        // digit: 31 gives 2 and 44 gives 5.
        assertEquals(TermSession.BOLD | 2 << TermSession.FOREGROUND_SHIFT | 5 << TermSession.BACKGROUND_SHIFT | 'X', cell);
        // After ESC[0m the cell holds no attribute bits, so it equals the bare character.
        assertEquals('Y', session.getLine(0)[1]);
    }

    @Test
    public void oscTitleAndMouseModeReachTheSessionList() {
        SessionList sessions = new SessionList();
        sessions.addCallback(() -> calls[0]++);
        sessions.addTitleChangedListener(() -> calls[1]++);
        TermSession session = session(10, 2, "");
        sessions.addSession(session);
        // OSC 0 ended by BEL sets the title, and ?1000h turns mouse tracking on. The next append
        // turns tracking off with ?1000l and sets the title with OSC 2 ended by ESC backslash.
        session.append("\033]0;build\007\033[?1000h");
        assertEquals("build", session.getTitle());
        assertTrue(session.isMouseTrackingActive());
        session.append("\033[?1000l\033]2;next\033\\");
        assertEquals("next", session.getTitle());
        assertFalse(session.isMouseTrackingActive());
        assertEquals(session, sessions.removeSession(0));
        // The expected {2, 2} holds only if a title set after removal reaches neither listener.
        session.append("\033]0;gone\007");
        assertEquals(Arrays.toString(new int[]{2, 2}), Arrays.toString(calls));
    }

    @Test
    public void windowListAnswersThePickedWindowOrMinusOneForNew() {
        Host host = new Host().start();
        for (int position : new int[]{0, 1}) {
            WindowList list = Robolectric.setupActivity(WindowList.class);
            host.idle();
            shadowOf(list.getListView()).performItemClick(position);
            assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
            // Each answer is the position minus one: position 0 answers -1 for a new window, and
            // position 1 answers window 0. The -2 default would show a missing extra.
            assertEquals(position - 1, shadowOf(list).getResultIntent().getIntExtra("dratevo.androidterm.window_id", -2));
        }
        // Leaving the list without a click answers RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(Robolectric.setupActivity(WindowList.class)).getResultCode());
    }

    @Test
    public void settingsDefaultToAndroidsShellAndTheDocumentedModes() {
        TermSettings settings = new TermSettings(null, null, PreferenceManager.getDefaultSharedPreferences(
                Robolectric.setupActivity(Activity.class)));
        // One joined string compares all nine defaults in getter order.
        assertEquals("true 1 0 10 5 4 false 2 /system/bin/sh -i", settings.showStatusBar() + " " + settings.getActionBarMode()
                + " " + settings.getScreenOrientation() + " " + settings.getFontSize() + " " + settings.getControlKeyId() + " "
                + settings.getFnKeyId() + " " + settings.useKeyboardShortcuts() + " " + settings.getBackKeyAction() + " "
                + settings.getShell());
    }

    @Test
    public void feedOfTheSameVersionOrABadFeedOffersNothing() throws Exception {
        Host host = new Host();
        // The first feed is well-formed, so its string fields reach the Updater preferences, which
        // waitUntil polls for.
        Host.setUrls(Host.serve("{\"versionCode\":1,\"promoText\":\"Same\"}".getBytes()), "");
        host.start();
        assertTrue(Host.waitUntil(() -> host.app.getSharedPreferences("Updater", 0).contains("promoText")));
        // This feed is cut off, so it fails to parse and the check only logs.
        Host.setUrls(Host.serve("{\"promoText\":".getBytes()), "");
        host.start();
        // The sleep gives the check's thread time to fail before idle runs anything it might have
        // posted.
        Thread.sleep(500);
        host.idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // promoText still holds Same, because the failed feed wrote nothing.
        assertEquals("Same", host.app.getSharedPreferences("Updater", 0).getString("promoText", ""));
    }

    @Test
    public void restoreStoresThePurchaseOnlyForTheRemoveAdsSku() {
        Host host = new Host().start();
        List<String> owned = Arrays.asList("other");
        // The replacement answers the owned list. Arrays.asList gives a fixed-size list, so the
        // later set works where add would throw.
        ReflectionHelpers.setField(host.activity, "billingProcessor",
                new BillingProcessor(host.activity, AppConstants.LICENSE_KEY, host.activity) {
                    @Override
                    public List<String> listOwnedProducts() {
                        return owned;
                    }
                });
        // The dialog showing before the restore is kept, to prove that a restore without the SKU
        // opens no new one.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        host.activity.onPurchaseHistoryRestored();
        assertEquals(shown, ShadowDialog.getLatestDialog());
        // Once the remove-ads SKU is owned, restore shows a dialog and stores the purchased flag.
        owned.set(0, AppConstants.REMOVE_ADS_SKU);
        host.activity.onPurchaseHistoryRestored();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean(AppConstants.PREF_PURCHASED, false));
    }
}
