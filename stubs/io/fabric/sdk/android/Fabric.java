// Stand-in for the Fabric SDK: starting kits only logs that they were asked for.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * This stub returns nothing, while the SDK's with returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", kits.length + " kit(s), no crash reporting service here");
    }
}
