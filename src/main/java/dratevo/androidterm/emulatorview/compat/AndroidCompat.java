/*
 * Exposes the running device's SDK level as one static constant.
 */
package dratevo.androidterm.emulatorview.compat;

import android.os.Build;

public class AndroidCompat {

    public static final int SDK = Build.VERSION.SDK_INT;
}
