// Stand-in for the update library's helper, under the short names that MainActivity calls: it reads the
// update feed (JSON) at a URL off the main thread, stores the feed's string fields in the "Updater"
// preferences, and offers a newer versionCode than the installed one in a dialog.
package com.shelwee.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ksharkapps.androidterminal.R;

import org.json.JSONObject;

import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;

public class a_2 {

    private final Context context;
    private final String url;
    private final boolean offerNewVersion;
    private final boolean sayUpToDate;

    private a_2(b_2 builder) {
        context = builder.context;
        url = builder.url;
        offerNewVersion = builder.offerNewVersion;
        sayUpToDate = builder.sayUpToDate;
    }

    public static class b_2 {
        private final Context context;
        private String url;
        private boolean offerNewVersion = true;
        private boolean sayUpToDate;

        public b_2(Context context) {
            this.context = context;
        }

        /** The URL of the update feed. */
        public b_2 a(String url) {
            this.url = url;
            return this;
        }

        /** Whether a newer version is offered in a dialog. */
        public b_2 a(boolean offerNewVersion) {
            this.offerNewVersion = offerNewVersion;
            return this;
        }

        /** Whether a toast says that no newer version is there. */
        public b_2 b(boolean sayUpToDate) {
            this.sayUpToDate = sayUpToDate;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }

    /** Checks the feed; a missing network or a bad feed only leaves a line in the log. */
    public void a() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread("update check") {
            @Override
            public void run() {
                try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
                    final JSONObject feed = new JSONObject(in.useDelimiter("\\A").next());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFeed(feed);
                        }
                    });
                } catch (Exception e) {
                    Log.w("Updater", "update check failed: " + e);
                }
            }
        }.start();
    }

    private void onFeed(JSONObject feed) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Updater", Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = feed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (feed.opt(key) instanceof String) {
                editor.putString(key, feed.optString(key));
            }
        }
        editor.commit();

        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return;
        }
        if (feed.optInt("versionCode", 0) <= installed) {
            if (sayUpToDate) {
                Toast.makeText(context, R.string.up_to_date, Toast.LENGTH_SHORT).show();
            }
        } else if (offerNewVersion) {
            final String apkUrl = feed.optString("apkUrl", "market://details?id=" + context.getPackageName());
            new AlertDialog.Builder(context)
                    .setTitle(R.string.update_available)
                    .setMessage(feed.optString("versionName", "") + "\n" + feed.optString("updateMessage", ""))
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                        }
                    })
                    .setNegativeButton(R.string.later, null)
                    .show();
        }
    }
}
