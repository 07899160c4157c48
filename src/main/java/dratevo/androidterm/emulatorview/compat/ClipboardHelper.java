/*
 * Reads and writes plain text on the system clipboard, which getManager fetches from a Context
 * once, and every call then goes through it.
 */
package dratevo.androidterm.emulatorview.compat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    private final ClipboardManager clipboard;

    private ClipboardHelper(ClipboardManager clipboard) {
        this.clipboard = clipboard;
    }

    public static ClipboardHelper getManager(Context context) {
        return new ClipboardHelper((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
    }

    public boolean hasText() {
        CharSequence text = getText();
        return text != null && text.length() > 0;
    }

    public CharSequence getText() {
        ClipData clip = clipboard.getPrimaryClip();
        // Answers null when there is no clip or the clip has no items; only the first item's text
        // is ever read.
        return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
    }

    public void setText(CharSequence text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
