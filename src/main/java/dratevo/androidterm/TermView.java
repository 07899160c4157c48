/*
 * Applies terminal settings to an EmulatorView: the text size, the colours, and which hardware
 * keys act as Ctrl and Fn. The density from the constructor's metrics scales the text size.
 */
package dratevo.androidterm;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import dratevo.androidterm.emulatorview.EmulatorView;
import dratevo.androidterm.emulatorview.TermSession;
import dratevo.androidterm.util.TermSettings;

public class TermView extends EmulatorView {

    // The keys that the Ctrl and Fn key ids of the settings name; id 7 ("None") names none.
    private static final int[] KEY_CODES = {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_AT,
            KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT, KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_CAMERA};

    public TermView(Context context, TermSession session, DisplayMetrics metrics) {
        super(context, session);
        setDensity(metrics);
    }

    public void updatePrefs(TermSettings settings) {
        setTextSize(settings.getFontSize());
        setColors(settings.getColorScheme());
        setControlKeyCode(keyCode(settings.getControlKeyId()));
        setFnKeyCode(keyCode(settings.getFnKeyId()));
    }

    private static int keyCode(int id) {
        // Ids 0 to 6 pick an entry of KEY_CODES, while 7 or more gives -1. Since -1 matches no key
        // code, that key is turned off.
        return id < KEY_CODES.length ? KEY_CODES[id] : -1;
    }
}
