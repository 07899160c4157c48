/*
 * Shows a dialog titled with the app name whose message is the version string resource, filled in
 * with the installed package's versionName. If the package manager cannot find the package, "?" is
 * shown instead. The object holds no state, so newInstance just returns a fresh one.
 */
package dratevo.androidterm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.ksharkapps.androidterminal.R;

public class AboutDialog {

    public static AboutDialog newInstance() {
        return new AboutDialog();
    }

    public void showDialog(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.version, version))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
