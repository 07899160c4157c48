/*
 * Draws a TermSession's packed cells as a monospaced grid and turns user input into text for the
 * session. The cell size comes from the text size times the density, and it decides how many rows
 * and columns the session is given. onResume and onPause attach and detach the redraw callback, so
 * only the shown view repaints. Keys go through keyToText, which applies any pending Ctrl or Fn,
 * and soft-keyboard text goes through an InputConnection. Both end in send, which returns the view
 * to the live screen. Touches scroll the transcript, report mouse taps, or select cells to copy.
 */
package dratevo.androidterm.emulatorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dratevo.androidterm.emulatorview.compat.ClipboardHelper;

/**
 * Shows a TermSession's screen and sends keys, soft-keyboard text and taps to it.
 */
public class EmulatorView extends View implements GestureDetector.OnGestureListener {

    // F1-F10, then up, left, down, right; the Fn key turns 1-9, 0 and W, A, S, D into them.
    private static final String[] KEY_SEQUENCES = {"\033OP", "\033OQ", "\033OR", "\033OS", "\033[15~", "\033[17~",
            "\033[18~", "\033[19~", "\033[20~", "\033[21~", "\033[A", "\033[D", "\033[B", "\033[C"};
    /**
     * A character's index here is its index in KEY_SEQUENCES: '1' is 0 (F1), '0' is 9 (F10), and
     * 'w' is 10 (up).
     */
    private static final String FN_KEYS = "1234567890wasd";
    /**
     * Entry i serves colour index i + 1 of a cell; index 0, the default colour, never reaches this
     * table.
     */
    private static final int[] PALETTE = {0xFF000000, 0xFFCD0000, 0xFF00CD00, 0xFFCDCD00, 0xFF0000EE, 0xFFCD00CD,
            0xFF00CDCD, 0xFFE5E5E5, 0xFF7F7F7F, 0xFFFF0000, 0xFF00FF00, 0xFFFFFF00, 0xFF5C5CFF, 0xFFFF00FF,
            0xFF00FFFF, 0xFFFFFFFF};
    /**
     * A match starts at the scheme and runs until whitespace, a quote or an angle bracket.
     */
    private static final Pattern URL = Pattern.compile("(https?|ftp)://[^\\s\"'<>]+");

    private final TermSession session;
    private final Paint paint = new Paint();
    private final GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener extGestureListener;
    private float textSize = 10;
    private float scaledDensity = 1;
    private int charWidth = 1;
    private int charHeight = 1;
    private int charAscent;
    /**
     * Only index 1, the background, is read by this view.
     */
    private int[] colors = {0xFFFFFFFF, 0xFF000000};
    /**
     * 0 shows the live screen; negative values scroll back into the transcript, down to
     * -getTranscriptRows().
     */
    private int topRow;
    /**
     * Keeps the part of the scroll distance smaller than one row, so slow drags still add up to
     * whole rows.
     */
    private float scrollRemainder;
    /**
     * -1 matches no key code, so the key is off until TermView sets a code.
     */
    private int controlKeyCode = -1;
    private int fnKeyCode = -1;
    /**
     * Armed by the soft buttons or by the configured hardware keys, and cleared by the next key
     * that produces text.
     */
    private boolean controlPending;
    private boolean fnPending;
    private boolean selectingText;
    /**
     * The start and end of a selection are cell indices, row * columns + column; transcript rows
     * make them negative.
     */
    private boolean selectionActive;
    private int selectionStart;
    private int selectionEnd;

    /**
     * The session runs this after each append while the view is resumed; invalidate only schedules
     * a redraw.
     */
    private final Runnable updateCallback = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public EmulatorView(Context context, TermSession session) {
        super(context);
        this.session = session;
        gestureDetector = new GestureDetector(context, this);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Sets the cell size from the default text size before any settings or layout arrive.
        updateTextMetrics();
    }

    public TermSession getTermSession() {
        return session;
    }

    public void setExtGestureListener(GestureDetector.OnGestureListener listener) {
        extGestureListener = listener;
    }

    public void onResume() {
        session.setUpdateCallback(updateCallback);
        requestFocus();
        updateSize(true);
        invalidate();
    }

    /**
     * A hidden view's session keeps taking output but no longer triggers redraws of this view.
     */
    public void onPause() {
        session.setUpdateCallback(null);
    }

    public void setDensity(DisplayMetrics metrics) {
        scaledDensity = metrics.scaledDensity;
        updateTextMetrics();
    }

    public void setTextSize(int fontSize) {
        textSize = fontSize;
        updateTextMetrics();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setControlKeyCode(int keyCode) {
        controlKeyCode = keyCode;
    }

    public void setFnKeyCode(int keyCode) {
        fnKeyCode = keyCode;
    }

    private void updateTextMetrics() {
        // Example: text size 10 at density 2 gives a paint size of 20. If "m" measures 0, a cell
        // is ceil(12) = 12 wide and at least 20 high. With a zero ascent, the baseline sits 16
        // pixels down.
        paint.setTextSize(textSize * scaledDensity);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Some renderers measure nothing: the text size is the least a cell takes.
        charWidth = (int) Math.ceil(Math.max(paint.measureText("m"), paint.getTextSize() * 0.6f));
        charHeight = (int) Math.ceil(Math.max(metrics.descent - metrics.ascent, paint.getTextSize()));
        charAscent = (int) Math.ceil(metrics.ascent == 0 ? paint.getTextSize() * 0.8f : -metrics.ascent);
        updateSize(false);
        invalidate();
    }

    /** Gives the session as many rows and columns as the view holds. */
    public void updateSize(boolean force) {
        // Does nothing before layout, while the size is 0. With 12 by 20 cells, a 720 by 1200 view
        // gives the session 60 columns and 60 rows. A view smaller than one cell still gets 1 by
        // 1.
        if (getWidth() > 0 && getHeight() > 0) {
            session.updateSize(Math.max(1, getWidth() / charWidth), Math.max(1, getHeight() / charHeight));
            if (force) {
                invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateSize(false);
    }

    public int getVisibleWidth() {
        return getWidth();
    }

    public int getVisibleHeight() {
        return getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] defaultColors = session.getDefaultColors();
        canvas.drawColor(colors[1]);
        for (int row = 0; row < session.getRows(); row++) {
            // Offsetting by topRow makes negative rows read from the transcript while the view is
            // scrolled back.
            int[] line = session.getLine(topRow + row);
            for (int column = 0; column < line.length; column++) {
                int cell = line[column];
                int foreground = color(cell >> TermSession.FOREGROUND_SHIFT, defaultColors[0]);
                int background = color(cell >> TermSession.BACKGROUND_SHIFT, defaultColors[1]);
                boolean cursor = topRow + row == session.getCursorRow() && column == session.getCursorColumn();
                // Inverse, selection and cursor each flip the colours through XOR, so an inverse
                // cell under the cursor is drawn in its normal colours.
                if (((cell & TermSession.INVERSE) != 0) ^ isSelected(topRow + row, column) ^ cursor) {
                    int swap = foreground;
                    foreground = background;
                    background = swap;
                }
                float x = column * charWidth;
                float y = row * charHeight;
                // Only cells whose background differs from the view's are filled, since the screen
                // colour was already drawn once above.
                if (background != colors[1]) {
                    paint.setColor(background);
                    canvas.drawRect(x, y, x + charWidth, y + charHeight, paint);
                }
                // Blank cells (0) and spaces draw no glyph; the cast keeps only the low 16 bits,
                // which hold the character.
                if ((char) cell > ' ') {
                    paint.setColor(foreground);
                    paint.setFakeBoldText((cell & TermSession.BOLD) != 0);
                    canvas.drawText(String.valueOf((char) cell), x, y + charAscent, paint);
                }
            }
        }
    }

    private static int color(int index, int defaultColor) {
        // Keeps the 5-bit colour field: 0 means the default, so 2 gives PALETTE[1].
        index &= 31;
        return index == 0 ? defaultColor : PALETTE[index - 1];
    }

    private int cellAt(float x, float y) {
        // Clamps the point to the transcript's top row through the last screen row, and to the
        // valid columns.
        int row = Math.max(-session.getTranscriptRows(), Math.min(session.getRows() - 1, topRow + (int) (y / charHeight)));
        int column = Math.max(0, Math.min(session.getColumns() - 1, (int) (x / charWidth)));
        // Rows above the screen make the index negative: with 80 columns, row -2 column 5 gives
        // -155. floorDiv and floorMod turn that back into -2 and 5, where / and % would not.
        return row * session.getColumns() + column;
    }

    private boolean isSelected(int row, int column) {
        int cell = row * session.getColumns() + column;
        // Inclusive at both ends, whichever direction the drag went.
        return selectionActive && cell >= Math.min(selectionStart, selectionEnd)
                && cell <= Math.max(selectionStart, selectionEnd);
    }

    /** The next drag selects cells; when it ends, the selection goes to the clipboard. */
    public void toggleSelectingText() {
        selectingText = !selectingText;
        // Also clears any highlight left from an earlier selection.
        selectionActive = false;
        invalidate();
    }

    private String getSelectedText() {
        int columns = session.getColumns();
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        StringBuilder text = new StringBuilder();
        // The first row starts at the start column, the last ends at the end column inclusive, and
        // middle rows are taken whole. With 80 columns, 85 to 170 takes row 1 from column 5 and
        // row 2 through column 10.
        for (int row = Math.floorDiv(start, columns); row <= Math.floorDiv(end, columns); row++) {
            String line = session.getLineText(row);
            int from = row == Math.floorDiv(start, columns) ? Math.floorMod(start, columns) : 0;
            int to = row == Math.floorDiv(end, columns) ? Math.floorMod(end, columns) + 1 : columns;
            // Trailing blanks are cut from each row, and rows are joined with "\n".
            text.append(text.length() > 0 ? "\n" : "").append(line.substring(from, to).replaceFirst("\\s+$", ""));
        }
        return text.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!selectingText) {
            // Outside selection mode, every touch goes to the gesture detector.
            return gestureDetector.onTouchEvent(event);
        }
        int cell = cellAt(event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Down sets the anchor, every event including moves updates the end, and Up copies the
            // text and leaves selection mode.
            selectionStart = cell;
            selectionActive = true;
        }
        selectionEnd = cell;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ClipboardHelper.getManager(getContext()).setText(getSelectedText());
            selectingText = false;
            selectionActive = false;
        }
        invalidate();
        return true;
    }

    public boolean isMouseTrackingActive() {
        return session.isMouseTrackingActive();
    }

    /** The URL shown under the point x, y, or null. */
    public String getLinkAt(float x, float y) {
        int cell = cellAt(x, y);
        int column = Math.floorMod(cell, session.getColumns());
        // Only the touched row is searched, so the part of a URL wrapped onto another row is not
        // found there.
        Matcher matcher = URL.matcher(session.getLineText(Math.floorDiv(cell, session.getColumns())));
        while (matcher.find()) {
            if (matcher.start() <= column && column < matcher.end()) {
                return matcher.group();
            }
        }
        return null;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for the down event keeps the detector receiving the rest of the gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (isMouseTrackingActive()) {
            // An X10 mouse report: button 1 pressed, then released, at the tapped cell.
            int cell = cellAt(e.getX(), e.getY());
            // Column and row are 1-based plus 32, so cell 0 is "!!". " " reports button 1 pressed
            // and "#" reports the release.
            String position = "" + (char) (33 + Math.floorMod(cell, session.getColumns()))
                    + (char) (33 + Math.floorDiv(cell, session.getColumns()));
            session.write("\033[M " + position + "\033[M#" + position);
            return true;
        }
        // Without mouse tracking, the tap is passed on to the external listener, if any.
        return extGestureListener != null && extGestureListener.onSingleTapUp(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Dragging up gives a positive distance and moves toward the live screen. With 20-pixel
        // rows, 45 pixels scroll 2 rows and keep 5; the result is clamped between the transcript's
        // top and 0.
        scrollRemainder += distanceY;
        int rows = (int) (scrollRemainder / charHeight);
        scrollRemainder -= rows * charHeight;
        topRow = Math.max(-session.getTranscriptRows(), Math.min(0, topRow + rows));
        invalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Hands the long press to the view's long-click handling.
        performLongClick();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return extGestureListener != null && extGestureListener.onFling(e1, e2, velocityX, velocityY);
    }

    /** The next key is sent as its control character. */
    public void sendControlKey() {
        controlPending = true;
    }

    /** The next key is read with Fn held. */
    public void sendFnKey() {
        fnPending = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Ctrl and Fn keys only arm their pending state and are consumed. If both are set to
        // the same key, it arms both.
        if (keyCode == controlKeyCode || keyCode == fnKeyCode) {
            controlPending |= keyCode == controlKeyCode;
            fnPending |= keyCode == fnKeyCode;
            return true;
        }
        String text = keyToText(keyCode, event);
        if (text == null) {
            // Unmapped keys, such as Back, fall through to View and leave any pending state armed.
            return super.onKeyDown(keyCode, event);
        }
        controlPending = false;
        fnPending = false;
        send(text);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the release of the Ctrl and Fn keys, matching their consumed presses.
        return keyCode == controlKeyCode || keyCode == fnKeyCode || super.onKeyUp(keyCode, event);
    }

    private String keyToText(int keyCode, KeyEvent event) {
        // The check order sets priority: first Fn mappings, then F1 to F10, then the special keys,
        // then the plain character. Lower-casing lets shifted letters map too.
        int fnKey = FN_KEYS.indexOf(Character.toLowerCase(event.getUnicodeChar()));
        if (fnPending && fnKey >= 0) {
            return KEY_SEQUENCES[fnKey];
        }
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F10) {
            // KEYCODE_F1 to KEYCODE_F10 are consecutive codes, so the offset gives indices 0 to 9.
            return KEY_SEQUENCES[keyCode - KeyEvent.KEYCODE_F1];
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return KEY_SEQUENCES[10];
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return KEY_SEQUENCES[11];
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return KEY_SEQUENCES[12];
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return KEY_SEQUENCES[13];
            case KeyEvent.KEYCODE_ENTER:
                return "\r";
            case KeyEvent.KEYCODE_DEL:
                // DEL (127), which ShellSession treats as backspace.
                return "\177";
            case KeyEvent.KEYCODE_TAB:
                return "\t";
            case KeyEvent.KEYCODE_ESCAPE:
                return "\033";
        }
        // Ctrl is removed from the meta state so the key's plain character is looked up; Ctrl is
        // applied by hand below.
        int c = event.getUnicodeChar(event.getMetaState() & ~KeyEvent.META_CTRL_MASK);
        // 0 means the key has no character, and a dead accent key is left to View.
        if (c == 0 || (c & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            return null;
        }
        if ((controlPending || event.isCtrlPressed()) && (c == ' ' || c >= '@' && c <= '~')) {
            // Keeps the low 5 bits: 'c' (99) gives 3, while '@' and space give 0.
            c &= 0x1f;
        }
        // toChars also builds surrogate pairs for characters beyond 16 bits.
        return new String(Character.toChars(c));
    }

    private void send(String text) {
        // Any input returns the view from the transcript to the live screen.
        topRow = 0;
        session.write(text);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Marks the view as a text editor so the soft keyboard can be shown for it.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                send(text.toString());
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Each character deleted before the cursor becomes one DEL; afterLength is
                // ignored.
                for (int i = 0; i < beforeLength; i++) {
                    send("\177");
                }
                return true;
            }
        };
    }
}
