/*
 * Construction readies the application so that binding TermService hands back the live service,
 * and start then builds the activity and idles the main looper. flipper, view and session follow
 * whichever window is shown at the moment of each call. Input goes in as key events through the
 * shown view. Output is checked by polling the session while the looper runs, since the shell's
 * output arrives over time.
 */
package dratevo.androidterm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.ksharkapps.androidterminal.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import dratevo.androidterm.emulatorview.EmulatorView;
import dratevo.androidterm.emulatorview.TermSession;

/**
 * Android's part for MainActivity under Robolectric: the real TermService bound for the activity, the shell
 * preference pointed at this machine's /bin/sh, and the update feed and promo poster at this machine.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final TermService service = Robolectric.setupService(TermService.class);
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public Host() {
        // Any bind to TermService resolves to this one service's binder, so the activity and the
        // test see the same session list.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TermService.class),
                new ComponentName(app, TermService.class), service.onBind(null));
        // commit writes synchronously, so the shell is set before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("shell", "/bin/sh -i").commit();
        setUrls("http://127.0.0.1:9/", "http://127.0.0.1:9/");
    }

    public static void setUrls(String updateCheckUrl, String promoPosterUrl) {
        // The URLs are written by reflection into MainActivity's static fields, so they must be
        // set before start for the activity to use them.
        ReflectionHelpers.setStaticField(MainActivity.class, "updateCheckUrl", updateCheckUrl);
        ReflectionHelpers.setStaticField(MainActivity.class, "promoPosterUrl", promoPosterUrl);
    }

    public Host start(Intent intent) {
        // setup drives the activity through create, start, resume and visible; the idle afterwards
        // runs whatever those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return this;
    }

    public Host start() {
        return start(new Intent(app, MainActivity.class));
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public TermViewFlipper flipper() {
        return activity.findViewById(R.id.view_flipper);
    }

    public EmulatorView view() {
        return (EmulatorView) flipper().getCurrentView();
    }

    public TermSession session() {
        return view().getTermSession();
    }

    public static String screen(TermSession session) {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < session.getRows(); row++) {
            // Each row loses its trailing blanks, so rows compare as typed text.
            text.append(session.getLineText(row).replaceFirst("\\s+$", "")).append('\n');
        }
        // Trailing blank rows are cut too, so a cleared screen gives the empty string.
        return text.toString().replaceFirst("\\s+$", "");
    }

    /** Types text into the shown terminal view as key events. */
    public void type(String text) {
        // The virtual keyboard map turns each character into its down and up events, adding shift
        // events where a character needs them.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            view().dispatchKeyEvent(event);
        }
    }

    public void key(int keyCode, int metaState) {
        // Sends one press as a down and then an up, both stamped now and carrying the given meta
        // state, such as Ctrl plus Shift for shortcuts.
        long now = SystemClock.uptimeMillis();
        view().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        view().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState));
    }

    /** Waits up to ten seconds for the condition, running the main looper meanwhile. */
    public static boolean waitUntil(BooleanSupplier condition) {
        // 500 rounds of a 20 ms sleep make the ten seconds; the looper is idled before each check
        // so that posted work lands first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Waits until the shown session's transcript holds the text. */
    public boolean waitFor(String text) {
        // The session is taken once, so a later window switch does not change what is watched.
        TermSession session = session();
        return waitUntil(() -> session.getTranscriptText().contains(text));
    }

    /** Serves the body at http://127.0.0.1:port/ and answers that URL. */
    public static String serve(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the URL; every path
        // answers 200 with the same body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
