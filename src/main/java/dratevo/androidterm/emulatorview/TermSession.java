/*
 * Emulates one terminal. Text from the process passes through append into a character-at-a-time
 * state machine (normal, escape, CSI, OSC), which writes packed cells into a list of rows whose
 * last rows are the screen. readFrom reads the process on its own thread and posts each chunk to
 * the main thread's handler. Typed text goes back through write and processInput to termOut. Until
 * the first updateSize, appended text is held back; after that, each append ends by running the
 * update callback. finish closes the output stream once and reports to the finish callback.
 */
package dratevo.androidterm.emulatorview;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One terminal: a screen of rows x columns below the scrolled-off transcript, fed by a process's output
 * through a small VT100 subset. A cell packs its character (low 16 bits), its foreground and background
 * colour (5 bits each: 0 is the default colour, 1-16 the ANSI colours), BOLD and INVERSE; 0 is a blank cell.
 */
public class TermSession {

    public interface FinishCallback {
        void onSessionFinish(TermSession session);
    }

    /**
     * The foreground takes bits 16-20 and the background bits 21-25, so 31 masks either field. A
     * bold 'A' in colour 2 is 65 | 2 << 16 | BOLD.
     */
    public static final int FOREGROUND_SHIFT = 16;
    public static final int BACKGROUND_SHIFT = 21;
    public static final int BOLD = 1 << 26;
    public static final int INVERSE = 1 << 27;
    /**
     * lineFeed drops the oldest line once more than rows + 2000 lines are held.
     */
    private static final int TRANSCRIPT_ROWS = 2000;

    private static final int NORMAL = 0, ESCAPE = 1, CSI = 2, OSC = 3;

    // The transcript's lines, then the screen's rows.
    private final ArrayList<int[]> lines = new ArrayList<int[]>();
    /**
     * The default size, used until updateSize supplies the view's own.
     */
    private int columns = 80;
    private int rows = 24;
    private int cursorRow, cursorColumn;
    /**
     * Set after writing the last column, so the wrap happens only on the next printable character;
     * a full row then adds no blank line.
     */
    private boolean aboutToWrap;
    /**
     * The colour, bold and inverse bits ORed into every printed character.
     */
    private int style;
    private int state = NORMAL;
    /**
     * Collects the CSI parameter characters or the OSC text until the sequence ends.
     */
    private final StringBuilder parameters = new StringBuilder();
    private String title;
    private boolean mouseTracking;
    // What comes before the first size is known waits here, so that no line is cut to the default width.
    private StringBuilder unsized = new StringBuilder();
    /**
     * Index 0 is the foreground and index 1 the background, used for cells whose colour index is
     * 0.
     */
    private int[] defaultColors = {0xFFFFFFFF, 0xFF000000};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OutputStream termOut;
    private FinishCallback finishCallback;
    private SessionListener titleChangedListener;
    private Runnable updateCallback;
    private String processExitMessage;
    /**
     * exited: the output has ended or the session is finished. finished: finish has already run
     * once.
     */
    private boolean exited;
    private boolean finished;

    public TermSession() {
        reset();
    }

    protected void setTermOut(OutputStream termOut) {
        this.termOut = termOut;
    }

    /** Feeds the emulator, on the main thread, with what the process writes, then reports the exit. */
    protected void readFrom(final InputStream termIn) {
        new Thread("TermSession output") {
            @Override
            public void run() {
                Reader reader = new InputStreamReader(termIn, StandardCharsets.UTF_8);
                char[] buffer = new char[4096];
                try {
                    int count;
                    // A Reader with a non-empty buffer returns at least one character or -1, so
                    // the loop ends only at end of stream.
                    while ((count = reader.read(buffer)) > 0) {
                        // A fresh String per chunk is needed because the buffer is reused before
                        // the posted runnable runs.
                        final String text = new String(buffer, 0, count);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                append(text);
                            }
                        });
                    }
                } catch (IOException e) {
                    // the process is gone
                }
                // Posted after all output chunks on the same handler, so the exit message follows
                // the last output.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProcessExit();
                    }
                });
            }
        }.start();
    }

    public void setProcessExitMessage(String message) {
        processExitMessage = message;
    }

    public void setFinishCallback(FinishCallback callback) {
        finishCallback = callback;
    }

    public void setTitleChangedListener(SessionListener listener) {
        titleChangedListener = listener;
    }

    public void setUpdateCallback(Runnable callback) {
        updateCallback = callback;
    }

    protected void onProcessExit() {
        exited = true;
        // A null message makes the exit silent, but the session is still marked exited.
        if (processExitMessage != null) {
            append("\r\n" + processExitMessage);
        }
    }

    /** Sends typed or pasted text to the process; once it has exited, the next key finishes the session. */
    public void write(String data) {
        if (exited) {
            // After exit, the next key ends the session instead of being sent.
            finish();
        } else {
            processInput(data);
        }
    }

    protected void processInput(String data) {
        try {
            // Encoded as UTF-8 and flushed at once, so single keystrokes reach the process without
            // waiting.
            termOut.write(data.getBytes(StandardCharsets.UTF_8));
            termOut.flush();
        } catch (IOException e) {
            // the process no longer reads its input
        }
    }

    public void finish() {
        // Runs only once. Setting exited makes later writes call finish again, which then returns
        // here at once.
        if (finished) {
            return;
        }
        finished = true;
        exited = true;
        try {
            if (termOut != null) {
                termOut.close();
            }
        } catch (IOException e) {
            // already closed
        }
        if (finishCallback != null) {
            finishCallback.onSessionFinish(this);
        }
    }

    public String getTitle() {
        return title;
    }

    public boolean isMouseTrackingActive() {
        return mouseTracking;
    }

    public void setDefaultColors(int[] colors) {
        defaultColors = colors;
        notifyUpdate();
    }

    public int[] getDefaultColors() {
        return defaultColors;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getTranscriptRows() {
        // Every line in the list beyond the screen rows belongs to the transcript.
        return lines.size() - rows;
    }

    public int getCursorRow() {
        return cursorRow;
    }

    public int getCursorColumn() {
        return cursorColumn;
    }

    /** The cells of a row: 0 to rows - 1 on the screen, negative ones in the transcript. */
    public int[] getLine(int row) {
        // With 30 lines and 24 rows, row 0 is index 6 and row -6 is index 0.
        return lines.get(lines.size() - rows + row);
    }

    public String getLineText(int row) {
        int[] line = getLine(row);
        char[] text = new char[line.length];
        for (int i = 0; i < line.length; i++) {
            // Blank cells read as spaces, and the cast drops the attribute bits.
            text[i] = line[i] == 0 ? ' ' : (char) line[i];
        }
        return new String(text);
    }

    public String getTranscriptText() {
        StringBuilder text = new StringBuilder();
        // Runs from the oldest transcript row to the last screen row, trimming trailing blanks and
        // ending each row with '\n'.
        for (int row = -getTranscriptRows(); row < rows; row++) {
            text.append(getLineText(row).replaceFirst("\\s+$", "")).append('\n');
        }
        return text.toString();
    }

    /** Clears the screen, the transcript and the emulator's state. */
    public void reset() {
        // Also drops the transcript, and rebuilds the screen at the current size; the title and
        // any held-back text are kept.
        lines.clear();
        while (lines.size() < rows) {
            lines.add(new int[columns]);
        }
        cursorRow = cursorColumn = 0;
        aboutToWrap = false;
        style = 0;
        state = NORMAL;
        mouseTracking = false;
        notifyUpdate();
    }

    public void updateSize(int columns, int rows) {
        // The first call always goes ahead, even at 80 by 24, because unsized is still set and its
        // text must be released.
        if (columns < 1 || rows < 1 || columns == this.columns && rows == this.rows && unsized == null) {
            return;
        }
        // The cursor's index in the whole list, which stays valid while the rows change.
        int cursor = lines.size() - this.rows + cursorRow;
        this.columns = columns;
        this.rows = rows;
        // Shrinking drops the blank rows below the cursor before it scrolls rows into the transcript.
        while (cursor < lines.size() - rows && lines.size() - 1 > cursor) {
            lines.remove(lines.size() - 1);
        }
        while (lines.size() < rows) {
            lines.add(new int[columns]);
        }
        // copyOf cuts long rows and pads short ones with 0, which is a blank cell.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).length != columns) {
                lines.set(i, Arrays.copyOf(lines.get(i), columns));
            }
        }
        // Recomputes the cursor's screen row from its list index, clamped to the screen.
        cursorRow = Math.max(0, Math.min(rows - 1, cursor - (lines.size() - rows)));
        cursorColumn = Math.min(cursorColumn, columns - 1);
        aboutToWrap = false;
        String text = unsized == null ? "" : unsized.toString();
        unsized = null;
        // Replays the held-back text at the new width; later calls append "", which only triggers
        // a redraw.
        append(text);
    }

    /** Runs text through the emulator, as if the process had written it. */
    public void append(CharSequence text) {
        if (unsized != null) {
            unsized.append(text);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            process(text.charAt(i));
        }
        // One redraw notice per appended chunk, not per character.
        notifyUpdate();
    }

    private void notifyUpdate() {
        if (updateCallback != null) {
            updateCallback.run();
        }
    }

    private void process(char c) {
        switch (state) {
            case ESCAPE:
                // After ESC, only '[', ']' and 'c' (full reset) do anything; any other character
                // is dropped.
                state = NORMAL;
                if (c == '[' || c == ']') {
                    state = c == '[' ? CSI : OSC;
                    parameters.setLength(0);
                } else if (c == 'c') {
                    reset();
                }
                return;
            case CSI:
                // Digits, ';' and '?' collect; any other character is the final one. "\033[1;31m"
                // gives the parameters "1;31" and the command 'm'.
                if (c >= '0' && c <= '9' || c == ';' || c == '?') {
                    parameters.append(c);
                } else {
                    state = NORMAL;
                    doCsi(c);
                }
                return;
            case OSC:
                if (c == 7 || c == 27) {
                    // BEL ends the title string, and so does ESC, which then swallows the '\' of
                    // "ESC \".
                    state = c == 27 ? ESCAPE : NORMAL;
                    doOsc(parameters.toString());
                } else {
                    parameters.append(c);
                }
                return;
        }
        switch (c) {
            case 27:
                state = ESCAPE;
                break;
            case '\r':
                moveCursor(cursorRow, 0);
                break;
            case '\n':
            case 11:
            case 12:
                lineFeed();
                break;
            case '\b':
                moveCursor(cursorRow, cursorColumn - 1);
                break;
            case '\t':
                // Moves to the next multiple of 8: column 5 goes to 8 and column 8 to 16, clamped
                // to the last column.
                moveCursor(cursorRow, (cursorColumn / 8 + 1) * 8);
                break;
            default:
                if (c >= ' ') {
                    print(c);
                }
                // BEL and the other controls: nothing to show
        }
    }

    private void print(char c) {
        // With 80 columns, the 80th character stays in column 79 and sets aboutToWrap; the 81st
        // starts the next line at column 0.
        if (aboutToWrap) {
            cursorColumn = 0;
            lineFeed();
        }
        // The style bits lie above bit 15, so ORing them never alters the character.
        getLine(cursorRow)[cursorColumn] = c | style;
        aboutToWrap = cursorColumn == columns - 1;
        if (!aboutToWrap) {
            cursorColumn++;
        }
    }

    private void lineFeed() {
        aboutToWrap = false;
        if (cursorRow < rows - 1) {
            cursorRow++;
        } else {
            // At the bottom row, a new blank line scrolls the screen; its old top row becomes the
            // newest transcript line.
            lines.add(new int[columns]);
            if (lines.size() > rows + TRANSCRIPT_ROWS) {
                lines.remove(0);
            }
        }
    }

    private void moveCursor(int row, int column) {
        // Clamps the cursor to the screen and cancels a pending wrap.
        cursorRow = Math.max(0, Math.min(rows - 1, row));
        cursorColumn = Math.max(0, Math.min(columns - 1, column));
        aboutToWrap = false;
    }

    private static int argument(String[] arguments, int index, int defaultValue) {
        try {
            return Integer.parseInt(arguments[index]);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    private void doCsi(char command) {
        boolean isPrivate = parameters.length() > 0 && parameters.charAt(0) == '?';
        // The limit -1 keeps empty fields, so ";5" gives "" and "5", and the row falls back to 1.
        String[] arguments = parameters.substring(isPrivate ? 1 : 0).split(";", -1);
        // n is at least 1, so "\033[0A" still moves one row; mode is the same first argument with
        // a default of 0.
        int n = Math.max(1, argument(arguments, 0, 1));
        int mode = argument(arguments, 0, 0);
        // The cursor as a linear screen index, the form erase expects.
        int cursor = cursorRow * columns + cursorColumn;
        switch (command) {
            case 'A':
                moveCursor(cursorRow - n, cursorColumn);
                break;
            case 'B':
                moveCursor(cursorRow + n, cursorColumn);
                break;
            case 'C':
                moveCursor(cursorRow, cursorColumn + n);
                break;
            case 'D':
                moveCursor(cursorRow, cursorColumn - n);
                break;
            case 'G':
                moveCursor(cursorRow, n - 1);
                break;
            case 'd':
                moveCursor(n - 1, cursorColumn);
                break;
            case 'H':
            case 'f':
                // Both values are 1-based: "\033[5;10H" puts the cursor on row 4, column 9.
                moveCursor(n - 1, argument(arguments, 1, 1) - 1);
                break;
            case 'J':
                // Mode 0 erases from the cursor to the end of the screen, mode 1 from the start
                // through the cursor, and any other mode the whole screen. 'K' does the same
                // within the cursor's row.
                erase(mode == 0 ? cursor : 0, mode == 1 ? cursor + 1 : rows * columns);
                break;
            case 'K':
                erase(mode == 0 ? cursor : cursorRow * columns, mode == 1 ? cursor + 1 : (cursorRow + 1) * columns);
                break;
            case 'm':
                for (String argument : arguments) {
                    // Only the part before ':' counts, and "\033[m" yields one empty field, which
                    // resets the style.
                    selectGraphicRendition(argument(argument.split(":"), 0, 0));
                }
                break;
            case 'h':
            case 'l':
                if (isPrivate) {
                    for (String argument : arguments) {
                        // Only private mode 1000 is honoured, switching tap reports on with 'h'
                        // and off with 'l'.
                        if (argument.equals("1000")) {
                            mouseTracking = command == 'h';
                        }
                    }
                }
                break;
        }
    }

    private void erase(int from, int to) {
        for (int i = from; i < to; i++) {
            // Indices here are never negative, so / and % give the screen row and column.
            getLine(i / columns)[i % columns] = 0;
        }
    }

    private void selectGraphicRendition(int code) {
        if (code == 0) {
            style = 0;
        } else if (code == 1 || code == 22) {
            style = code == 1 ? style | BOLD : style & ~BOLD;
        } else if (code == 7 || code == 27) {
            style = code == 7 ? style | INVERSE : style & ~INVERSE;
        } else if (code >= 30 && code <= 37 || code == 39 || code >= 90 && code <= 97) {
            // 30 to 37 map to colours 1 to 8 and 90 to 97 to 9 to 16, so 31 gives 2 and 91 gives
            // 10; 39 and 49 restore the default, 0.
            style = color(style, FOREGROUND_SHIFT, code == 39 ? 0 : code % 10 + (code >= 90 ? 9 : 1));
        } else if (code >= 40 && code <= 47 || code == 49 || code >= 100 && code <= 107) {
            style = color(style, BACKGROUND_SHIFT, code == 49 ? 0 : code % 10 + (code >= 100 ? 9 : 1));
        }
    }

    private static int color(int style, int shift, int color) {
        // Clears the 5-bit field before setting it, so a new colour replaces the old one instead
        // of mixing bits.
        return style & ~(31 << shift) | color << shift;
    }

    private void doOsc(String command) {
        // "\033]0;build\007" sets the title to "build" and tells the listener so that lists can
        // relabel the window.
        if (command.startsWith("0;") || command.startsWith("2;")) {
            title = command.substring(2);
            if (titleChangedListener != null) {
                titleChangedListener.onSessionListChanged();
            }
        }
    }
}
