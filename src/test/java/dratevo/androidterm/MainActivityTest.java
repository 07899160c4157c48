/*
 * Drives MainActivity end to end through Host, with a real /bin/sh behind each window, and checks
 * windows, menus, keys, dialogs, preferences and network features by their visible effects. Each
 * test builds a fresh Host, so the service, preferences and URLs start from Host's defaults.
 * Preferences are changed before start or before resume, the points where the activity is checked
 * to pick them up. Shell output is awaited with run and waitFor rather than read at once.
 */
package dratevo.androidterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import com.ksharkapps.androidterminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import dratevo.androidterm.emulatorview.TermSession;
import dratevo.androidterm.emulatorview.compat.ClipboardHelper;
import dratevo.androidterm.util.TermSettings;

/** One test a feature, through MainActivity as Host starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * Pops the next started activity and answers its data URI if it has one, as store and web
     * pages do, or else the target class name.
     */
    private String started() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        return intent.getData() != null ? intent.getData().toString() : intent.getComponent().getClassName();
    }

    private void resume() {
        // Pausing and then resuming is where the tests expect changed preferences and pending
        // results to take effect.
        host.controller.pause().resume();
        host.idle();
    }

    private void tap(float column, int row) {
        TermSession session = host.session();
        // Maps a cell to the pixel at its centre: with 80 columns on an 800-pixel-wide view,
        // column 30 gives x = 30.5 * 10 = 305.
        float x = (column + 0.5f) * host.view().getWidth() / session.getColumns();
        float y = (row + 0.5f) * host.view().getHeight() / session.getRows();
        // A down and an up 10 ms apart at the same point make a tap rather than a drag or a long
        // press.
        host.view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        host.view().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Answers the first screen row that starts with the text, or -1 when none does.
     */
    private int rowOf(String text) {
        for (int row = 0; row < host.session().getRows(); row++) {
            if (host.session().getLineText(row).startsWith(text)) {
                return row;
            }
        }
        return -1;
    }

    private boolean run(String command, String output) {
        // Waits for the prompt first, so the keys are not typed before the shell is ready.
        host.waitFor("#");
        host.type(command);
        host.key(KeyEvent.KEYCODE_ENTER, 0);
        // The leading newline makes the output start a line, so the echoed command line, where the
        // text follows "echo ", does not count as a match.
        return host.waitFor("\n" + output);
    }

    @Test
    public void startOpensTheFirstWindowWithAShell() {
        host.start();
        // Under the default settings there is one session and a prompt, the status bar has the app
        // colour and no orientation is requested.
        assertEquals(1, host.service.getSessions().size());
        assertTrue(host.waitFor("#"));
        assertEquals(host.app.getColor(R.color.beautiful_red), host.activity.getWindow().getStatusBarColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
    }

    @Test
    public void typedCommandRunsAndExitClosesTheWindow() {
        host.start();
        // The command is built by three routes: key events, a delete that removes the x, and a
        // commit through the input connection as a soft keyboard sends it.
        host.type("echo hellx");
        host.key(KeyEvent.KEYCODE_DEL, 0);
        host.view().onCreateInputConnection(new EditorInfo()).commitText("o", 1);
        // An empty command only presses Enter on the text already typed.
        assertTrue(run("", "hello"));
        assertTrue(Host.screen(host.session()).contains("# echo hello\n"));
        assertTrue(run("exit", host.app.getString(R.string.process_exit_message)));
        // Once the process has exited, any key closes the window; with no window left, the service
        // is empty and the activity finishes.
        host.key(KeyEvent.KEYCODE_SPACE, 0);
        assertTrue(host.service.getSessions().isEmpty());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void resetClearsTheScreen() {
        host.start();
        assertTrue(run("echo hello", "hello"));
        shadowOf(host.activity).clickMenuItem(R.id.menu_reset);
        assertEquals("", Host.screen(host.session()));
        assertEquals(host.app.getString(R.string.reset_toast_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailTranscriptHasTheTitleInItsSubject() {
        host.start();
        // The OSC 0 escape sequence sets the title to build, and the mail subject then carries it.
        assertTrue(run("printf '\\033]0;build\\007'; echo done", "done"));
        shadowOf(host.activity).clickMenuItem(R.id.menu_send_email);
        // The mail intent arrives wrapped as EXTRA_INTENT in the one started, as a chooser wraps
        // it.
        Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Terminal transcript - build", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("done"));
        // checkActivities(true) makes a start fail when no activity matches, so the second send
        // shows the no-email toast.
        shadowOf(host.app).checkActivities(true);
        shadowOf(host.activity).clickMenuItem(R.id.menu_send_email);
        assertEquals(host.app.getString(R.string.email_transcript_no_email_activity_found),
                ShadowToast.getTextOfLatestToast());
    }

    private Spinner windowList() {
        android.support.v7.widget.Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        // The loop has no bound, so the toolbar must hold a spinner.
        for (int i = 0; ; i++) {
            if (toolbar.getChildAt(i) instanceof Spinner) {
                return (Spinner) toolbar.getChildAt(i);
            }
        }
    }

    private String windowTitle(int position) {
        // First checks that the spinner's selection follows the shown window.
        assertEquals(host.flipper().getDisplayedChild(), windowList().getSelectedItemPosition());
        return ((TextView) windowList().getAdapter().getView(position, null, windowList())).getText().toString();
    }

    @Test
    public void newWindowByMenuAndShortcutShowsInTheWindowList() {
        // Keyboard shortcuts are off by default, so tests that send Ctrl keys turn them on before
        // start.
        prefs.edit().putBoolean("shortcuts", true).commit();
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        assertEquals(2, host.service.getSessions().size());
        assertEquals(1, host.flipper().getDisplayedChild());
        // Ctrl+Shift+N opens a third window, shown at once at index 2.
        host.key(KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals(2, host.flipper().getDisplayedChild());
        // OSC 2 names only the third window; the second keeps its default title, which numbers
        // windows from 1.
        assertTrue(run("printf '\\033]2;build\\007'; echo done", "done"));
        assertEquals("Window 2", windowTitle(1));
        assertEquals("build", windowTitle(2));
    }

    @Test
    public void switchWindowsByEachRoute() {
        prefs.edit().putBoolean("shortcuts", true).commit();
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        // With three windows and index 2 shown, Ctrl+Tab wraps forward to 0 and Ctrl+Shift+Tab
        // wraps back to 2; a leftward fling moves forward and a rightward one back.
        host.key(KeyEvent.KEYCODE_TAB, KeyEvent.META_CTRL_ON);
        assertEquals(0, host.flipper().getDisplayedChild());
        host.key(KeyEvent.KEYCODE_TAB, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals(2, host.flipper().getDisplayedChild());
        host.view().onFling(null, null, -2000, 0);
        assertEquals(0, host.flipper().getDisplayedChild());
        host.view().onFling(null, null, 2000, 0);
        assertEquals(2, host.flipper().getDisplayedChild());
        // A choice in the spinner takes effect only after the looper runs.
        windowList().setSelection(1);
        host.idle();
        assertEquals(1, host.flipper().getDisplayedChild());

        shadowOf(host.activity).clickMenuItem(R.id.menu_window_list);
        Intent list = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WindowList.class.getName(), list.getComponent().getClassName());
        // A WindowList result carries the window id to show; -1 asks for a new window, which makes
        // a fourth at index 3.
        shadowOf(host.activity).receiveResult(list, android.app.Activity.RESULT_OK,
                new Intent().putExtra("dratevo.androidterm.window_id", 1));
        resume();
        assertEquals(1, host.flipper().getDisplayedChild());
        shadowOf(host.activity).receiveResult(list, android.app.Activity.RESULT_OK,
                new Intent().putExtra("dratevo.androidterm.window_id", -1));
        resume();
        assertEquals(3, host.flipper().getDisplayedChild());
        // A session added straight to the service is shown once the OPEN_NEW_WINDOW intent arrives
        // and the activity resumes.
        host.service.getSessions().addSession(MainActivity.createSession(host.app, new TermSettings(host.app, null, prefs), ""));
        host.controller.newIntent(new Intent("dratevo.androidterm.private.OPEN_NEW_WINDOW"));
        resume();
        assertEquals(4, host.flipper().getDisplayedChild());

        host.activity.finish();
        host.controller.pause().stop().destroy();
        // A fresh activity started with SWITCH_WINDOW builds views for all five sessions still in
        // the service and shows the target index.
        host.start(new Intent("dratevo.androidterm.private.SWITCH_WINDOW")
                .putExtra("dratevo.androidterm.private.target_window", 1));
        assertEquals(5, host.flipper().getChildCount());
        assertEquals(1, host.flipper().getDisplayedChild());
    }

    @Test
    public void closeWindowAndBackKeyPerSetting() {
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        // Closing asks for confirmation; the positive button removes both the session and its
        // view.
        shadowOf(host.activity).clickMenuItem(R.id.menu_close_window);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(2, host.service.getSessions().size());
        assertEquals(2, host.flipper().getChildCount());

        // Back action 1 closes the current window.
        prefs.edit().putString("backaction", "1").commit();
        resume();
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, host.service.getSessions().size());

        prefs.edit().putString("backaction", "2").commit();
        resume();
        // Back action 2 needs two presses: the first only toasts and the second finishes, while
        // the sessions stay in the service and TermService keeps running.
        host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertFalse(host.activity.isFinishing());
        assertEquals(host.app.getString(R.string.action_press_again), ShadowToast.getTextOfLatestToast());
        host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertTrue(host.activity.isFinishing());
        host.controller.pause().stop().destroy();
        assertEquals(1, host.service.getSessions().size());
        assertTrue(shadowOf(host.app).getNextStoppedService() == null);

        prefs.edit().putString("backaction", "0").commit();
        host.start();
        // Clears the static time of the last Back press, so presses from earlier in this test
        // cannot count.
        ReflectionHelpers.setStaticField(MainActivity.class, "lastBackPressTime", 0L);
        host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        host.controller.pause().stop().destroy();
        assertTrue(shadowOf(host.app).getNextStoppedService() == null);
        // The press time is static, so a press in a new activity soon afterwards counts as the
        // second; the activity finishes, and destroying it stops TermService.
        host.start();
        host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertTrue(host.activity.isFinishing());
        host.controller.pause().stop().destroy();
        assertEquals(TermService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void contextMenuSelectsCopiesPastesAndSendsKeys() {
        prefs.edit().putBoolean("shortcuts", true).commit();
        host.start();
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
        host.activity.onCreateContextMenu(menu, host.view(), null);
        // Item 2 is paste, and it is disabled while the clipboard is empty.
        assertFalse(menu.getItem(2).isEnabled());
        assertTrue(run("echo hello", "hello"));
        // Item 0 starts a selection; the drag from the row's left edge to the middle of column 4
        // covers the five letters of hello, which go to the clipboard.
        host.activity.onContextItemSelected(menu.getItem(0));
        TermSession session = host.session();
        float x = host.view().getWidth() / (float) session.getColumns();
        float y = (rowOf("hello") + 0.5f) * host.view().getHeight() / session.getRows();
        host.view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        host.view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 4.5f * x, y, 0));
        host.view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 4.5f * x, y, 0));
        assertEquals("hello", ClipboardHelper.getManager(host.app).getText().toString());
        // Pastes once from the menu and once by Ctrl+Shift+V, so hello appears twice on the
        // command line.
        host.activity.onContextItemSelected(menu.getItem(2));
        host.key(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        // Item 4 makes the next key an Fn key, so W sends the up arrow, whose escape shows as [A.
        host.activity.onContextItemSelected(menu.getItem(4));
        host.type("w");
        assertEquals("# hellohello[A", session.getLineText(session.getCursorRow()).trim());
        // Item 1 copies the whole transcript to the clipboard.
        host.activity.onContextItemSelected(menu.getItem(1));
        assertTrue(ClipboardHelper.getManager(host.app).getText().toString().startsWith("/bin/sh"));
        // Item 3 makes the next key a Ctrl key, so d sends Ctrl-D and the shell exits.
        host.activity.onContextItemSelected(menu.getItem(3));
        host.type("d");
        assertTrue(host.waitFor(host.app.getString(R.string.process_exit_message)));
    }

    @Test
    public void specialKeysDialogNamesTheKeys() {
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.menu_special_keys);
        // Under the default key ids the message opens with Vol-Dn.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Vol-Dn acts"));
        // As the expected text shows, Ctrl id 7 means no key and Fn id 1 means the @ key.
        prefs.edit().putString("controlkey", "7").putString("fnkey", "1").commit();
        resume();
        shadowOf(host.activity).clickMenuItem(R.id.menu_special_keys);
        assertEquals("No key acts as the Ctrl key.\n\n@ acts as the Fn key: with 1-9, 0 it gives F1-F10, with WASD the arrows.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void keyboardToggleTapsAndLinks() {
        host.start();
        InputMethodManager imm = host.app.getSystemService(InputMethodManager.class);
        // The toggle shows the soft keyboard; a tap on plain text at column 30 of row 0 hides it
        // again.
        shadowOf(host.activity).clickMenuItem(R.id.menu_toggle_soft_keyboard);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(run("echo https://example.org", "https://example.org"));
        tap(30, 0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org"));
        // Registers a handler for the link, so a tap on it can start the view intent.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        tap(3, rowOf("https"));
        assertEquals("https://example.org", started());
        // CSI ?1000h turns on mouse tracking; after that the tap goes to the program, opens no
        // link and leaves the keyboard hidden.
        assertTrue(run("printf '\\033[?1000h'; echo on", "on"));
        assertTrue(host.view().isMouseTrackingActive());
        tap(3, rowOf("https"));
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void locksToggleAndTheMenuSaysSo() {
        host.start();
        // The options menu is inflated into a local MenuBuilder, so the titles set by
        // onPrepareOptionsMenu can be read.
        MenuBuilder menu = new MenuBuilder(host.activity);
        host.activity.getMenuInflater().inflate(R.menu.main, menu);
        shadowOf(host.activity).clickMenuItem(R.id.menu_toggle_wakelock);
        shadowOf(host.activity).clickMenuItem(R.id.menu_toggle_wifilock);
        host.activity.onPrepareOptionsMenu(menu);
        // After both toggles the wake lock is held and both items offer to disable; toggling again
        // turns the titles back to enable.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(host.app.getString(R.string.disable_wakelock), menu.findItem(R.id.menu_toggle_wakelock).getTitle());
        assertEquals(host.app.getString(R.string.disable_wifilock), menu.findItem(R.id.menu_toggle_wifilock).getTitle());
        shadowOf(host.activity).clickMenuItem(R.id.menu_toggle_wakelock);
        shadowOf(host.activity).clickMenuItem(R.id.menu_toggle_wifilock);
        host.activity.onPrepareOptionsMenu(menu);
        assertEquals(host.app.getString(R.string.enable_wifilock), menu.findItem(R.id.menu_toggle_wifilock).getTitle());
    }

    @Test
    public void preferencesTakeEffectOnReturn() {
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.menu_preferences);
        assertEquals(TermPreferences.class.getName(), started());
        TermPreferences screen = Robolectric.setupActivity(TermPreferences.class);
        // Every key that TermSettings reads must exist on the preference screen.
        for (String key : "statusbar actionbar orientation fontsize color controlkey fnkey shortcuts backaction shell initialcommand home_path".split(" ")) {
            assertTrue(key, screen.findPreference(key) != null);
        }
        int columns = host.session().getColumns();
        // Font size 20 against the default 10 halves the columns, give or take one; colour 2 is
        // green on black, and orientation 1 gives landscape.
        prefs.edit().putString("fontsize", "20").putString("color", "2").putString("orientation", "1")
                .putString("initialcommand", "echo $HOME").commit();
        resume();
        assertEquals(columns / 2, host.session().getColumns(), 1);
        assertEquals(0xFF00FF00, host.session().getDefaultColors()[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        // New windows run the initial command, and HOME is checked to be the activity's private
        // HOME directory.
        String home = host.activity.getDir("HOME", 0).getAbsolutePath();
        // Line breaks are removed first, since a long path may wrap across rows.
        assertTrue(Host.waitUntil(() -> host.session().getTranscriptText().replace("\n", "").contains(home)));
        // Turning the status bar off makes the activity finish on resume.
        prefs.edit().putBoolean("statusbar", false).commit();
        resume();
        assertTrue(host.activity.isFinishing());
    }

    private android.support.v7.app.AlertDialog supportDialog() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void helpOpensTheHelpUrl() {
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.action_help);
        assertEquals(host.app.getString(R.string.help_url), started());
    }

    @Test
    public void removeAdsStaysUnpaidUntilThePurchaseCallback() {
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.remove_ads);
        // Clicking remove ads alone does not mark the purchase; only the product callback with the
        // remove-ads SKU does, and that callback shows a dialog.
        assertFalse(prefs.getBoolean(AppConstants.PREF_PURCHASED, false));
        host.activity.onProductPurchased(AppConstants.REMOVE_ADS_SKU, null);
        assertTrue(prefs.getBoolean(AppConstants.PREF_PURCHASED, false));
        assertTrue(supportDialog().isShowing());
        // After a billing error and the dialog's dismissal, a fresh options menu hides remove ads
        // because the purchase is stored.
        host.activity.onBillingError(1, null);
        supportDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        MenuBuilder menu = new MenuBuilder(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.remove_ads).isVisible());
    }

    @Test
    public void noInterstitialLoadsWithoutAnAdNetwork() {
        // showAds set to Yes in the Updater preferences asks for an interstitial; with no ad
        // network the load only logs under InterstitialAd, and the activity keeps running.
        host.app.getSharedPreferences("Updater", 0).edit().putString("showAds", "Yes").commit();
        host.start();
        resume();
        assertEquals("no ad network: no ad for " + host.app.getString(R.string.interstitial_ad),
                ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void firstRunShowsWelcomeThenFirstLaunchOnce() {
        // On a first run the welcome dialog comes first, and its positive button leads to the
        // first-launch dialog with its box ticked.
        host.start();
        supportDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        Dialog firstLaunch = supportDialog();
        assertTrue(((CheckBox) firstLaunch.findViewById(R.id.alertPref)).isChecked());
        host.controller.pause().stop().destroy();
        // A second start shows no new dialog, so the latest dialog is still the first-launch one.
        host.start();
        assertEquals(firstLaunch, ShadowDialog.getLatestDialog());
    }

    @Test
    public void promoShowsThePosterAndTryNowOpensTheStore() throws Exception {
        // firstRun set to false keeps the first-run dialogs away.
        prefs.edit().putBoolean("firstRun", false).commit();
        host.app.getSharedPreferences("Updater", 0).edit().putString("promoText", "Try files")
                .putString("promoPackage", "com.example.files").commit();
        // The poster is an app drawable served locally; the update URL keeps Host's default.
        Host.setUrls("http://127.0.0.1:9/", Host.serve(Files.readAllBytes(Paths.get("src/main/res/drawable/info.png"))));
        host.start();
        // Advances the main looper by a second, so work posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try files", ((TextView) promo.findViewById(R.id.promo_text)).getText().toString());
        promo.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Try now opens the store page of promoPackage and records that the promo is not to be
        // shown again.
        assertEquals("market://details?id=com.example.files", started());
        assertFalse(prefs.getBoolean("displayPromo", true));
    }

    @Test
    public void updateFeedIsStoredAndANewerVersionOffered() throws Exception {
        // The served feed's promoText and showAds end up in the Updater preferences, and the feed
        // brings up a dialog.
        Host.setUrls(Host.serve("{\"versionCode\":2,\"promoText\":\"New\",\"showAds\":\"Yes\"}".getBytes()), "");
        host.start();
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("New", host.app.getSharedPreferences("Updater", 0).getString("promoText", ""));
        assertEquals("Yes", host.app.getSharedPreferences("Updater", 0).getString("showAds", ""));
        NavigationView drawer = host.activity.findViewById(R.id.nav_view);
        // Check update from the drawer then toasts that the app is up to date.
        drawer.getMenu().performIdentifierAction(R.id.check_update, 0);
        host.idle();
        assertEquals(host.app.getString(R.string.up_to_date), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        host.start();
        NavigationView drawer = host.activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_unlock_premium, 0);
        assertEquals("market://dev?id=YOUR_DEVELOPER_ID", started());
        drawer.getMenu().performIdentifierAction(R.id.nav_root_explorer, 0);
        // Root explorer first asks in a dialog, and its positive button opens the store page.
        supportDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("market://details?id=" + AppConstants.ROOT_EXPLORER_PACKAGE, started());
        drawer.getMenu().performIdentifierAction(R.id.about, 0);
        assertTrue(supportDialog().isShowing());
        // The drawer header opens the app's own store page.
        drawer.getHeaderView(0).performClick();
        assertEquals("market://details?id=" + AppConstants.APP_PACKAGE, started());
    }

    @Test
    public void pathBroadcastAnswersExtendThePath() {
        // Each receiver answers its broadcast by putting a path under the result extra named app.
        for (String[] answer : new String[][]{{"APPEND", "/opt/a/bin"}, {"PREPEND", "/opt/p/bin"}}) {
            host.app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    getResultExtras(true).putString("app", answer[1]);
                }
            }, new IntentFilter("dratevo.androidterm.broadcast." + answer[0] + "_TO_PATH"));
        }
        shadowOf(host.app).grantPermissions("dratevo.androidterm.permission.APPEND_TO_PATH",
                "dratevo.androidterm.permission.PREPEND_TO_PATH");
        host.start();
        // run only sends the command here; its result is not checked.
        run("echo $PATH", "");
        // With newlines removed the echoed command runs straight into its output, so the pattern
        // wants /opt/p/bin first after PATH and /opt/a/bin last before the next prompt.
        assertTrue(Host.waitUntil(() -> host.session().getTranscriptText().replace("\n", "")
                .matches("(?s).*PATH/opt/p/bin:.*:/opt/a/bin#.*")));
    }
}
