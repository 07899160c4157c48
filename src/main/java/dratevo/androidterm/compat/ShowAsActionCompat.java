/*
 * Sets how a menu item is shown in the action bar.
 */
package dratevo.androidterm.compat;

import android.view.MenuItem;

public class ShowAsActionCompat {

    public static void setShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }
}
