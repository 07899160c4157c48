/*
 * Drives one interactive run. Host starts the app, waitFor holds until the # prompt shows, and
 * then the typed line and Enter go to the first window. The loop polls every 200 ms and treats the
 * screen as quiet after five equal reads in a row, which is at least a second without change.
 */
package dratevo.androidterm;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): types -Dinput into the first window, then Enter, and prints
 * the screen once the shell is quiet. When the shell has exited, one more key closes the window.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        Host host = new Host().start();
        host.waitFor("#");
        host.type(System.getProperty("input", "echo hello; ls /"));
        host.key(KeyEvent.KEYCODE_ENTER, 0);
        String screen = "";
        for (int quiet = 0; quiet < 5; ) {
            Thread.sleep(200);
            host.idle();
            String now = Host.screen(host.session());
            // Any change sets the count back to 0, so steady output keeps the loop going.
            quiet = now.equals(screen) ? quiet + 1 : 0;
            screen = now;
        }
        System.out.println("----- screen -----\n" + screen + "\n------------------");
        // A screen ending with the exit message means the shell has exited, and only then is the
        // closing key sent.
        if (screen.endsWith(host.activity.getString(com.ksharkapps.androidterminal.R.string.process_exit_message))) {
            host.key(KeyEvent.KEYCODE_SPACE, 0);
            host.idle();
            System.out.println("A key closed the window; the activity is finishing: " + host.activity.isFinishing());
        }
    }
}
