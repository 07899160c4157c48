/*
 * Shows a settings screen inflated from the preferences XML resource, with no other logic of its
 * own.
 */
package dratevo.androidterm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ksharkapps.androidterminal.R;

public class TermPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.preferences);
    }
}
