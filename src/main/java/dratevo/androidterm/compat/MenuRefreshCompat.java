/*
 * Asks the activity to rebuild its options menu.
 */
package dratevo.androidterm.compat;

import android.app.Activity;

public class MenuRefreshCompat {

    public static void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }
}
