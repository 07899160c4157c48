/*
 * Colours an activity's status bar, first adding the window flag that lets the window draw system
 * bar backgrounds.
 */
package dratevo.androidterm.ui;

import android.app.Activity;
import android.view.WindowManager;

public class EasyStatusBar {

    public static class StatusBarHelper {

        public static void setColor(Activity activity, int color) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
