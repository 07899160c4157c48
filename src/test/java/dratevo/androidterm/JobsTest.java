package dratevo.androidterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ksharkapps.androidterminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dratevo.androidterm.emulatorview.TermSession;

/** One test a job of JOBS.md, through MainActivity as Host starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private final Host host = new Host();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    private String started() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        return intent.getData() != null ? intent.getData().toString() : intent.getComponent().getClassName();
    }

    private void resume() {
        host.controller.pause().resume();
        host.idle();
    }

    private void tap(float column, int row) {
        TermSession session = host.session();
        float x = (column + 0.5f) * host.view().getWidth() / session.getColumns();
        float y = (row + 0.5f) * host.view().getHeight() / session.getRows();
        host.view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        host.view().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private int rowOf(String text) {
        for (int row = 0; row < host.session().getRows(); row++) {
            if (host.session().getLineText(row).startsWith(text)) {
                return row;
            }
        }
        return -1;
    }

    private boolean run(String command, String output) {
        host.waitFor("#");
        host.type(command);
        host.key(KeyEvent.KEYCODE_ENTER, 0);
        return host.waitFor("\n" + output);
    }

    @Test
    public void j1_startOpensTheFirstWindowWithAShell() {
        host.start();
        assertEquals(1, host.service.getSessions().size());
        assertTrue(host.waitFor("#"));
        assertEquals(host.app.getColor(R.color.beautiful_red), host.activity.getWindow().getStatusBarColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
    }

    @Test
    public void j2_typedCommandRunsAndExitClosesTheWindow() {
        host.start();
        assertTrue(run("echo hello", "hello"));
        assertTrue(Host.screen(host.session()).contains("# echo hello"));
        assertTrue(run("exit", host.app.getString(R.string.process_exit_message)));
        host.key(KeyEvent.KEYCODE_SPACE, 0);
        assertTrue(host.service.getSessions().isEmpty());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void j6_resetClearsTheScreen() {
        host.start();
        assertTrue(run("echo hello", "hello"));
        shadowOf(host.activity).clickMenuItem(R.id.menu_reset);
        assertEquals("", Host.screen(host.session()));
        assertEquals(host.app.getString(R.string.reset_toast_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j7_emailTranscriptHasTheTitleInItsSubject() {
        host.start();
        assertTrue(run("printf '\\033]0;build\\007'; echo done", "done"));
        shadowOf(host.activity).clickMenuItem(R.id.menu_send_email);
        Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Terminal transcript - build", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("done"));
        shadowOf(host.app).checkActivities(true);
        shadowOf(host.activity).clickMenuItem(R.id.menu_send_email);
        assertEquals(host.app.getString(R.string.email_transcript_no_email_activity_found),
                ShadowToast.getTextOfLatestToast());
    }

    private String windowTitle(int position) {
        android.support.v7.widget.Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.Spinner) {
                android.widget.Spinner spinner = (android.widget.Spinner) toolbar.getChildAt(i);
                assertEquals(host.flipper().getDisplayedChild(), spinner.getSelectedItemPosition());
                return ((android.widget.TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void j3_newWindowByMenuAndShortcutShowsInTheWindowList() {
        prefs.edit().putBoolean("shortcuts", true).commit();
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        assertEquals(2, host.service.getSessions().size());
        assertEquals(1, host.flipper().getDisplayedChild());
        host.key(KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals(2, host.flipper().getDisplayedChild());
        assertTrue(run("printf '\\033]2;build\\007'; echo done", "done"));
        assertEquals("Window 2", windowTitle(1));
        assertEquals("build", windowTitle(2));
    }

    @Test
    public void j4_switchWindowsByEachRoute() {
        prefs.edit().putBoolean("shortcuts", true).commit();
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        host.key(KeyEvent.KEYCODE_TAB, KeyEvent.META_CTRL_ON);
        assertEquals(0, host.flipper().getDisplayedChild());
        host.key(KeyEvent.KEYCODE_TAB, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals(2, host.flipper().getDisplayedChild());
        host.view().onFling(null, null, -2000, 0);
        assertEquals(0, host.flipper().getDisplayedChild());
        host.view().onFling(null, null, 2000, 0);
        assertEquals(2, host.flipper().getDisplayedChild());

        shadowOf(host.activity).clickMenuItem(R.id.menu_window_list);
        Intent list = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WindowList.class.getName(), list.getComponent().getClassName());
        shadowOf(host.activity).receiveResult(list, android.app.Activity.RESULT_OK,
                new Intent().putExtra("dratevo.androidterm.window_id", 1));
        resume();
        assertEquals(1, host.flipper().getDisplayedChild());
        shadowOf(host.activity).receiveResult(list, android.app.Activity.RESULT_OK,
                new Intent().putExtra("dratevo.androidterm.window_id", -1));
        resume();
        assertEquals(3, host.flipper().getDisplayedChild());

        host.activity.finish();
        host.controller.pause().stop().destroy();
        host.start(new Intent("dratevo.androidterm.private.SWITCH_WINDOW")
                .putExtra("dratevo.androidterm.private.target_window", 1));
        assertEquals(4, host.flipper().getChildCount());
        assertEquals(1, host.flipper().getDisplayedChild());
    }

    @Test
    public void j5_closeWindowAndBackKeyPerSetting() {
        host.start();
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        shadowOf(host.activity).clickMenuItem(R.id.menu_new_window);
        shadowOf(host.activity).clickMenuItem(R.id.menu_close_window);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(2, host.service.getSessions().size());
        assertEquals(2, host.flipper().getChildCount());

        prefs.edit().putString("backaction", "1").commit();
        resume();
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, host.service.getSessions().size());

        prefs.edit().putString("backaction", "2").commit();
        resume();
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
        host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertTrue(host.activity.isFinishing());
        host.controller.pause().stop().destroy();
        assertEquals(TermService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }
}
