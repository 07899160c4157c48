// Stand-in for an app-store update checker: the store can't be had here, so no newer version is known;
// asked by the user and not silent, it says that the app is up to date.
package com.appupdate.check.core;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.ksharkapps.androidterminal.R;

public class UpdateChecker {

    private final Activity activity;
    private final Handler handler;
    private boolean silent;
    private boolean userInitiated;

    public UpdateChecker(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public UpdateChecker setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public UpdateChecker setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
        return this;
    }

    public void check() {
        if (userInitiated && !silent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.up_to_date, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
