/*
 * Starts the configured shell as a plain child process with its error output merged into its
 * standard output. It hands the process's stdin to TermSession as termOut and reads its stdout
 * through readFrom. Keystrokes reach processInput, which echoes them and keeps the unsent line
 * here. Shell output passes through append, which turns bare line feeds into CR LF. finish
 * destroys the process before the base class closes the stream and reports the session finished.
 */
package dratevo.androidterm;

import java.io.IOException;
import java.util.Map;

import dratevo.androidterm.emulatorview.TermSession;
import dratevo.androidterm.util.TermSettings;

/**
 * A terminal session running the settings' shell. No pty is there, so this session is the line discipline:
 * it echoes what is typed, edits the line with backspace, sends it on Enter, and Ctrl+D closes the shell's input;
 * the shell's line feeds return the cursor too.
 */
public class ShellSession extends TermSession {

    private Process process;
    private final StringBuilder line = new StringBuilder();

    public ShellSession(TermSettings settings, String initialCommand) {
        updatePrefs(settings);
        // The setting is trimmed and then split on whitespace, so "sh -l" runs sh with the
        // argument -l, and leading blanks yield no empty first word.
        ProcessBuilder builder = new ProcessBuilder(settings.getShell().trim().split("\\s+"));
        builder.redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        if (settings.getHomePath() != null) {
            env.put("HOME", settings.getHomePath());
        }
        // Joins the prepend path, the inherited PATH and the append path with colons, skipping
        // null or empty parts: "/a", "/system/bin" and "" give "/a:/system/bin".
        StringBuilder path = new StringBuilder();
        for (String part : new String[]{settings.getPrependPath(), env.get("PATH"), settings.getAppendPath()}) {
            if (part != null && !part.isEmpty()) {
                path.append(path.length() > 0 ? ":" : "").append(part);
            }
        }
        env.put("PATH", path.toString());
        try {
            process = builder.start();
            setTermOut(process.getOutputStream());
            readFrom(process.getInputStream());
        } catch (IOException e) {
            // On a start failure the error text is appended and the session is marked exited, so
            // the next key finishes it; termOut stays unset.
            append(e.getMessage());
            onProcessExit();
            return;
        }
        if (initialCommand != null && !initialCommand.isEmpty()) {
            // The command goes through write and so through processInput below, which echoes it
            // and sends it as one line on the trailing "\r".
            write(initialCommand + "\r");
        }
    }

    public void updatePrefs(TermSettings settings) {
        setDefaultColors(settings.getColorScheme());
    }

    @Override
    public void append(CharSequence text) {
        super.append(text.toString().replace("\n", "\r\n"));
    }

    @Override
    protected void processInput(String data) {
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '\r' || c == '\n') {
                // Enter echoes a new line and sends the buffered text plus "\n" to the shell; then
                // the buffer starts empty again.
                append("\r\n");
                super.processInput(line.append('\n').toString());
                line.setLength(0);
            } else if (c == 127 || c == '\b') {
                if (line.length() > 0) {
                    line.setLength(line.length() - 1);
                    // Erases on screen by stepping back, overwriting with a space and stepping
                    // back again; on an empty line nothing is sent or drawn.
                    append("\b \b");
                }
            } else if (c == 4) {
                // Ctrl+D flushes the pending text without a newline; closing stdin then gives the
                // shell end of input, and later writes fail quietly.
                super.processInput(line.toString());
                line.setLength(0);
                try {
                    process.getOutputStream().close();
                } catch (IOException e) {
                    // already closed
                }
            } else {
                line.append(c);
                // Other control characters are kept in the line but are not echoed.
                if (c >= ' ' || c == '\t') {
                    append(String.valueOf(c));
                }
            }
        }
    }

    @Override
    public void finish() {
        if (process != null) {
            process.destroy();
        }
        super.finish();
    }
}
