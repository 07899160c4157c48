/*
 * Reads the terminal's settings from shared preferences into fields and serves them through
 * getters. readPrefs can be called again to refresh them after the preferences change. Most
 * numeric choices are stored as strings and parsed to ints, and the colour number indexes a fixed
 * table of foreground and background pairs. The two extra PATH parts are not preferences; callers
 * set them, and they start empty.
 */
package dratevo.androidterm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * The terminal's settings, read from the preferences that TermPreferences edits.
 */
public class TermSettings {

    // Foreground and background of each colour scheme, as the "color" preference numbers them.
    private static final int[][] COLOR_SCHEMES = {
            {0xFFFFFFFF, 0xFF000000}, {0xFF000000, 0xFFFFFFFF}, {0xFF00FF00, 0xFF000000}};

    private boolean statusBar;
    private int actionBarMode;
    private int orientation;
    private int fontSize;
    private int colorScheme;
    private int controlKeyId;
    private int fnKeyId;
    private boolean useKeyboardShortcuts;
    private int backKeyAction;
    private String shell;
    private String initialCommand;
    private String homePath;
    private String prependPath = "";
    private String appendPath = "";

    public TermSettings(Context context, Resources res, SharedPreferences prefs) {
        readPrefs(prefs);
    }

    public void readPrefs(SharedPreferences prefs) {
        statusBar = prefs.getBoolean("statusbar", true);
        actionBarMode = readInt(prefs, "actionbar", 1);
        orientation = readInt(prefs, "orientation", 0);
        fontSize = readInt(prefs, "fontsize", 10);
        colorScheme = readInt(prefs, "color", 0);
        controlKeyId = readInt(prefs, "controlkey", 5);
        fnKeyId = readInt(prefs, "fnkey", 4);
        useKeyboardShortcuts = prefs.getBoolean("shortcuts", false);
        backKeyAction = readInt(prefs, "backaction", 2);
        shell = prefs.getString("shell", "/system/bin/sh -i");
        initialCommand = prefs.getString("initialcommand", "");
        // The home path has no default, so getHomePath answers null until a value is stored.
        homePath = prefs.getString("home_path", null);
    }

    /**
     * List preferences keep their values as strings, so the default is turned into a string and
     * the result is parsed; a stored value that is not a decimal integer makes parseInt throw
     * NumberFormatException.
     */
    private static int readInt(SharedPreferences prefs, String key, int defaultValue) {
        return Integer.parseInt(prefs.getString(key, Integer.toString(defaultValue)));
    }

    public boolean showStatusBar() {
        return statusBar;
    }

    public int getActionBarMode() {
        return actionBarMode;
    }

    public int getScreenOrientation() {
        return orientation;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int[] getColorScheme() {
        // The stored number picks the row directly, so 0 gives white on black, 1 black on white
        // and 2 green on black; the returned array is the table row itself, with element 0 the
        // foreground and element 1 the background.
        return COLOR_SCHEMES[colorScheme];
    }

    public int getControlKeyId() {
        return controlKeyId;
    }

    public int getFnKeyId() {
        return fnKeyId;
    }

    public boolean useKeyboardShortcuts() {
        return useKeyboardShortcuts;
    }

    public int getBackKeyAction() {
        return backKeyAction;
    }

    public String getShell() {
        return shell;
    }

    public String getInitialCommand() {
        return initialCommand;
    }

    public String getHomePath() {
        return homePath;
    }

    public void prependPath(String path) {
        prependPath = path;
    }

    public String getPrependPath() {
        return prependPath;
    }

    public void appendPath(String path) {
        appendPath = path;
    }

    public String getAppendPath() {
        return appendPath;
    }
}
