/*
 * Runs the terminal screen. It binds to TermService and shows each session in its SessionList as
 * one TermView inside a TermViewFlipper, so flipper child i always belongs to session i. At
 * startup two ordered broadcasts let other packages add PATH entries. Sessions are attached only
 * after both broadcasts have returned and the service is bound, and whichever of those finishes
 * last does the attaching. applySettings pushes TermSettings values into the views, the sessions
 * and the window, and restarts the activity when the fullscreen or action bar mode changes after
 * creation. The activity also handles the drawer links, wake and Wi-Fi locks, interstitial ads,
 * ad-removal billing and a delayed promo dialog downloaded from the network.
 */
package dratevo.androidterm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.appupdate.check.core.UpdateChecker;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ksharkapps.androidterminal.R;

import io.fabric.sdk.android.Fabric;
import dratevo.androidterm.analytics.PromoTracker;
import dratevo.androidterm.compat.MenuRefreshCompat;
import dratevo.androidterm.compat.ShowAsActionCompat;
import dratevo.androidterm.emulatorview.EmulatorView;
import dratevo.androidterm.emulatorview.SessionListener;
import dratevo.androidterm.emulatorview.TermSession;
import dratevo.androidterm.emulatorview.compat.AndroidCompat;
import dratevo.androidterm.emulatorview.compat.ClipboardHelper;
import dratevo.androidterm.ui.EasyStatusBar;
import dratevo.androidterm.util.SessionList;
import dratevo.androidterm.util.TermSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler, SessionListener {

    /**
     * Poster image fetched by ImageLoadTask about one second after any launch other than the
     * first, and only when a network is available.
     */
    private static String promoPosterUrl = "http://apps.example/files/android/apps/terminal-emulator/promo_poster.jpg";
    /**
     * Handed as the first argument to the builder chain in checkForUpdates.
     */
    private static String updateCheckUrl = "https://www.apps.example/files/android/apps/terminal-emulator/appupdate.json";
    /**
     * Promo text as stored when the activity started, taken in initPreferences; showPromoDialog
     * compares it against the current stored value.
     */
    private String lastPromoText;
    /**
     * Static and public; ImageLoadTask skips the promo dialog while this is true.
     */
    public static boolean promoShown = false;

    private TermSettings settings;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Used only below Eclair: onKeyDown sets it for BACK and onKeyUp consumes it, so a BACK
     * release counts only when its press was also seen here; onPause clears it.
     */
    private boolean hardwareBackPending;
    /**
     * Stays false until the end of onCreate. This lets applySettings set window flags directly
     * during creation, while any later mismatch triggers a restart instead.
     */
    private boolean created = false;

    /**
     * Children are kept in the same order as termSessions, so getDisplayedChild doubles as the
     * index of the current session throughout this class.
     */
    private TermViewFlipper viewFlipper;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;

    private SessionList termSessions;
    /**
     * Created once in setupWindowNavigation. onResume registers it again as a session, title and
     * flipper listener, and onPause removes those registrations.
     */
    private SessionListAdapter windowAdapter;
    /**
     * Refreshed by applySettings; the Ctrl shortcuts in keyListener work only while this is true.
     */
    private boolean shortcutsEnabled;
    private Intent termServiceIntent;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or onDestroy.
     */
    private TermService termService;

    /**
     * Holds -1 when no switch is pending. onActivityResult and onNewIntent store an index here,
     * and onResume applies it after the views are rebuilt, then resets it.
     */
    private int pendingWindowIndex = -1;

    /**
     * When true, onDestroy also stops TermService instead of only unbinding. It is set when the
     * last window closes or when a back press finishes the activity.
     */
    private boolean closeOnExit = false;

    /**
     * Number of path broadcasts still outstanding. startAndBindTermService raises it to 2 and the
     * receiver lowers it once per reply, so sessions attach only when it reaches 0 and the service
     * is bound.
     */
    private int pendingBroadcasts = 0;

    private BillingProcessor billingProcessor;
    private SharedPreferences preferences, updaterPreferences;
    private FirebaseAnalytics analytics;
    /**
     * Static so that the static showInterstitialAd can reach it; each onCreate replaces it with a
     * new instance.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Static, so it survives activity recreation within the same process; handleBackPress compares
     * it against a 2000 ms window.
     */
    private static long lastBackPressTime;
    private Toast backToast;
    private ActionBar supportActionBar;

    /**
     * Final receiver for both ordered broadcasts. Once every receiver in the chain has run, it
     * turns their combined result extras into one colon-separated string and adds it to the PATH
     * settings.
     */
    private final BroadcastReceiver pathBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing false means no empty bundle is created, so this is null when no receiver
            // added extras; formatBundleExtras turns that into an empty string.
            Bundle result = getResultExtras(false);
            String path = formatBundleExtras(result);
            // The action decides the side: a PREPEND reply adds the entries before the existing
            // path, and any other action (here only APPEND) adds them after.
            if (intent.getAction().equals("dratevo.androidterm.broadcast.PREPEND_TO_PATH")) {
                settings.prependPath(path);
            } else {
                settings.appendPath(path);
            }
            pendingBroadcasts--;
            // If the service is not bound yet, nothing happens here; onServiceConnected will
            // attach later, because by then the counter is already 0.
            if (pendingBroadcasts <= 0 && termService != null) {
                attachSessions();
                setupWindowNavigation();
            }
        }
    };

    /**
     * Binding callbacks arrive on the main thread after onCreate has returned, so viewFlipper and
     * settings are already set when they run.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("Term", "Bound to TermService");
            TermService.TermServiceBinder binder = (TermService.TermServiceBinder) service;
            termService = binder.getService();
            // While broadcasts are still pending, attaching is left to the receiver, so
            // attachSessions runs only after both PATH edits are in settings.
            if (pendingBroadcasts <= 0) {
                attachSessions();
                setupWindowNavigation();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            termService = null;
        }
    };

    private ActionBar actionBar;
    private int actionBarStyle = 0;

    /**
     * Selecting a title in the action bar list shows the matching flipper child. In overlay mode
     * (style 2) the bar hides again after the switch.
     */
    private ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            // Re-selecting the child that is already shown does nothing, so the overlay bar is not
            // hidden in that case.
            if (itemPosition != viewFlipper.getDisplayedChild()) {
                viewFlipper.setDisplayedChild(itemPosition);
                if (actionBarStyle == 2)
                    actionBar.hide();
            }
            return true;
        }
    };

    private Activity activity;
    private boolean hasHardKeyboard = false;
    /**
     * Installed on every TermView by createTermView. It handles back presses while the overlay bar
     * is showing, and the keyboard shortcuts, before the terminal sees the key.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        // Only in overlay mode with the bar showing: the key goes to onKeyUp, which hides the bar,
        // and the event is consumed so it is not sent to the shell.
        private boolean handleBackKey(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && actionBarStyle == 2 && actionBar.isShowing()) {
                onKeyUp(keyCode, event);
                return true;
            } else {
                return false;
            }
        }

        // Acts only on key-down while shortcuts are enabled. The Ctrl and Shift states come from
        // meta-state bit masks: Ctrl+Tab shows the next window, Ctrl+Shift+Tab the previous one,
        // Ctrl+Shift+N opens a window and Ctrl+Shift+V pastes.
        private boolean handleModifierShortcut(int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && shortcutsEnabled) {
                boolean ctrlHeld = (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
                boolean shiftHeld = (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
                if (keyCode == KeyEvent.KEYCODE_TAB && ctrlHeld) {
                    if (shiftHeld)
                        viewFlipper.showPrevious();
                    else
                        viewFlipper.showNext();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_N && ctrlHeld && shiftHeld) {
                    openNewWindow();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_V && ctrlHeld && shiftHeld) {
                    pasteIntoSession();
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Because of short-circuit evaluation, back handling wins; shortcuts are tried only
            // when the back path does not consume the key.
            return handleBackKey(keyCode, event) || handleModifierShortcut(keyCode, event);
        }
    };

    /**
     * handler defers closeWindow until after the confirm dialog is dismissed, and delayedHandler
     * carries the one-second promo delay.
     */
    private Handler handler = new Handler();
    private Handler delayedHandler = new Handler();
    /**
     * Set at the end of onDestroy; ImageLoadTask checks it so no dialog is shown on an activity
     * that is already destroyed.
     */
    private boolean activityDestroyed = false;
    MenuItem bloatwareCleanerItem;
    MenuItem cleanerItem;
    MenuItem rootExplorerItem;
    MenuItem rateUsItem;
    MenuItem checkUpdateItem;
    MenuItem aboutItem;
    MenuItem unlockPremiumItem;
    String licenseKey;
    ImageView profileImage;
    TextView profileName;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_nav);

        PromoTracker.trackAppOpen(this);

        Fabric.with(this, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(this);

        initPreferences();

        licenseKey = AppConstants.LICENSE_KEY;

        billingProcessor = new BillingProcessor(this, AppConstants.LICENSE_KEY, AppConstants.MERCHANT_ID, this);

        settings = new TermSettings(this, getResources(), preferences);
        activity = this;

        viewFlipper = findViewById(R.id.view_flipper);

        // Binding is asynchronous, so sessions and their views appear only later, in
        // attachSessions.
        startAndBindTermService();

        setupToolbar();
        setupDrawer();
        setupNavigationMenu();
        setupNavigationHeader();

        setupInterstitialAd();

        checkForUpdates();

        new UpdateChecker(this, new Handler()).setSilent(false).check();

        // This is checked before markFirstRunDone, so the very first launch shows the welcome
        // dialogs and never schedules a promo.
        if (!isFirstRun()) {
            schedulePromo();
        }

        if (isFirstRun()) {
            showWelcomeDialog();
            markFirstRunDone();
        }

        // Status bar tinting is applied only on KitKat and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            EasyStatusBar.StatusBarHelper.setColor(this,
                    getResources().getColor(R.color.beautiful_red));
        }

        createLocks();

        // Read again in onConfigurationChanged; handleTerminalTap uses it to decide whether a tap
        // should toggle the soft keyboard.
        hasHardKeyboard = isHardKeyboardConfig(getResources().getConfiguration());

        applySettings();

        // From this point on, a mode change detected by applySettings restarts the activity.
        created = true;
    }

    /**
     * Whenever an ad is closed, the next one is requested, so a later showInterstitialAd usually
     * finds one loaded.
     */
    private void setupInterstitialAd() {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });

        loadInterstitialAd();
    }

    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * If no ad has finished loading, this returns without showing anything and does not wait.
     */
    public static void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Pressing OK opens showFirstLaunchDialog, so on the first run the two dialogs appear one
     * after the other.
     */
    public void showWelcomeDialog() {

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(LayoutInflater.from(this).inflate(R.layout.dialog_welcome, null))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFirstLaunchDialog();
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * The message is rendered from HTML with LinkMovementMethod so its links can be tapped. The
     * dialog cannot be cancelled, so only OK closes it.
     */
    public void showFirstLaunchDialog() {

        LayoutInflater li = getLayoutInflater();
        final View checkBoxView = li.inflate(R.layout.dialog_ux, null);

        TextView textview = checkBoxView.findViewById(R.id.alertMessage);
        CheckBox checkbox = checkBoxView.findViewById(R.id.alertPref);
        textview.setText(Html.fromHtml(getString(R.string.first_launch_detail)));
        textview.setMovementMethod(LinkMovementMethod.getInstance());
        checkbox.setChecked(true);
        checkbox.setText(R.string.pref_text);

        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.first_launch_title)
                .setView(checkBoxView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * Promo and ad flags live in the private "Updater" file, while user settings and purchase
     * state live in the default preferences; the promo text is snapshotted here, before anything
     * else runs.
     */
    private void initPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        updaterPreferences = getSharedPreferences("Updater", MODE_PRIVATE);
        lastPromoText = getPromoText();
    }

    private String getPromoText() {
        return updaterPreferences.getString("promoText", "");
    }

    /**
     * Ads are enabled only by the exact value "Yes"; a missing value falls back to "No".
     */
    private boolean shouldShowAds() {

        return updaterPreferences.getString("showAds", "No").equals("Yes");
    }

    /**
     * Falls back to a fixed package name when no promo package is stored.
     */
    private String getPromoPackage() {
        return updaterPreferences.getString("promoPackage", "com.ksharkapps.filebrowser");
    }

    /**
     * commit writes synchronously, so shouldDisplayPromo returns false immediately after this
     * call.
     */
    public void disablePromo() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("displayPromo", false);
        editor.commit();
    }

    public boolean shouldDisplayPromo() {
        return preferences.getBoolean("displayPromo", true);
    }

    public boolean isFirstRun() {
        return preferences.getBoolean("firstRun", true);
    }

    public void markFirstRunDone() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("firstRun", false);
        editor.commit();
    }

    private void checkForUpdates() {

        new com.shelwee.update.a_2.b_2(this)
                .a(updateCheckUrl)
                .a(true)
                .b(false)
                .a().a();
    }

    /**
     * After a 1000 ms delay on the main thread, the runnable checks connectivity and starts the
     * poster download.
     */
    public void schedulePromo() {
        delayedHandler.postDelayed(promoRunnable, 1000);
    }

    private Runnable promoRunnable = new Runnable() {
        @Override
        public void run() {

            if (isNetworkAvailable()) {

                new ImageLoadTask().execute(promoPosterUrl);
            }
        }
    };

    /**
     * Returns true when the active network is connected or still connecting; no active network at
     * all gives false.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

    /**
     * Runs on ImageLoadTask's background thread. It returns null when an IOException occurs or
     * when BitmapFactory cannot decode the stream.
     */
    public static Bitmap downloadBitmap(String url) {

        Bitmap bitmap = null;
        try {

            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();

            connection.setDoInput(true);
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * "Try Now!" opens the promoted package's store page and turns promos off, "No, thanks" only
     * turns them off, and "Later" leaves the flag set so the promo can appear on a later launch.
     */
    private void showPromoDialog(Bitmap bitmap) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View messageBox = inflater.inflate(R.layout.promotion_dialog, null);
        TextView promoTextView = messageBox.findViewById(R.id.promo_text);
        ImageView posterView = messageBox.findViewById(R.id.promo_banner);
        posterView.setImageBitmap(bitmap);
        promoTextView.setText(getPromoText());

        AlertDialog dialog = builder.setView(messageBox)
                .setCancelable(false)
                .setPositiveButton("Try Now!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        openAppStorePage(getPromoPackage());
                        PromoTracker.trackPromoClick(activity, getPromoPackage());
                        disablePromo();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        disablePromo();
                    }
                })
                .create();

        // Because && binds tighter than ||, the dialog shows when promos are enabled and activity
        // is set, or whenever the stored promo text differs from the snapshot taken at startup.
        if (activity != null && shouldDisplayPromo() || !lastPromoText.equals(getPromoText())) {
            PromoTracker.trackPromoShown(activity, getPromoPackage());
            dialog.show();
        }
    }

    /**
     * Asks for confirmation before leaving the app for the store page of the given package.
     */
    public void showOpenAppDialog(final String packageName) {

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .create();
        dialog.setTitle("Open App");
        dialog.setMessage("Do you want to open the app in Play store?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                openAppStorePage(packageName);
                d.dismiss();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The partial wake lock keeps the CPU running while the screen is off, and API 12 and above
     * get the high-performance Wi-Fi mode. The locks are only created here; menu toggles acquire
     * them and onDestroy releases them.
     */
    private void createLocks() {

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Term");
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiLockMode = WifiManager.WIFI_MODE_FULL;
        if (AndroidCompat.SDK >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        }
        wifiLock = wm.createWifiLock(wifiLockMode, "Term");
    }

    /**
     * Both broadcasts are ordered and require a permission from their receivers, and their results
     * come back to pathBroadcastReceiver. The service is started before it is bound so it keeps
     * running after unbinding; a failed bind is only logged.
     */
    private void startAndBindTermService() {

        Intent broadcast = new Intent("dratevo.androidterm.broadcast.APPEND_TO_PATH");
        // On API 12 and above, this flag also reaches receivers in packages that have never been
        // launched.
        if (AndroidCompat.SDK >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            broadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        // The counter is raised before each send, so the total of 2 is in place before any reply
        // can lower it.
        pendingBroadcasts++;
        sendOrderedBroadcast(broadcast,
                "dratevo.androidterm.permission.APPEND_TO_PATH",
                pathBroadcastReceiver,
                null,
                RESULT_OK,
                null,
                null);

        // The second intent copies the first one, flags included, and only its action changes.
        broadcast = new Intent(broadcast);
        broadcast.setAction("dratevo.androidterm.broadcast.PREPEND_TO_PATH");
        pendingBroadcasts++;
        sendOrderedBroadcast(broadcast,
                "dratevo.androidterm.permission.PREPEND_TO_PATH",
                pathBroadcastReceiver,
                null,
                RESULT_OK,
                null,
                null);

        termServiceIntent = new Intent(this, TermService.class);

        startService(termServiceIntent);
        if (!bindService(termServiceIntent, serviceConnection, BIND_AUTO_CREATE)) {
            Log.w("Term", "bind to service failed!");
        }
    }

    /**
     * Below Honeycomb, actionBarStyle stays 0. Style 1 and style 2 choose different themes, and
     * style 2 starts with the bar hidden. List navigation mode makes the window titles from
     * setupWindowNavigation appear in the bar.
     */
    private void setupToolbar() {

        if (AndroidCompat.SDK >= Build.VERSION_CODES.HONEYCOMB) {
            actionBarStyle = settings.getActionBarMode();

            switch (actionBarStyle) {
                case 1:
                    setTheme(R.style.Theme_Holo);
                    break;
                case 2:
                    setTheme(R.style.Theme_Holo_ActionBarOverlay);
                    break;
            }
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            actionBar = supportActionBar;
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A21E3B")));
            supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            if (actionBarStyle == 2) {
                supportActionBar.hide();
            }
        }
    }

    /**
     * The toggle invalidates the options menu on every open and close, so onPrepareOptionsMenu
     * refreshes the lock titles. syncState runs here and again in onPostCreate.
     */
    public void setupDrawer() {

        drawerLayout = findViewById(R.id.ui_drawer);
        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupNavigationListener(navigationView);
        }

        navigationView.setBackgroundColor(getResources().getColor(R.color.black_semitransparent));

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.Open, R.string.Close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                MainActivity.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                MainActivity.this.supportInvalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * This only closes the drawer; the actions for individual items are attached in
     * setupNavigationMenu.
     */
    private void setupNavigationListener(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    /**
     * Each drawer item gets its own click listener. Links to other apps go through
     * showOpenAppDialog first, while the premium item opens the developer page directly.
     */
    public void setupNavigationMenu() {

        bloatwareCleanerItem = navigationView.getMenu().findItem(R.id.nav_bloatware_cleaner);
        rateUsItem = navigationView.getMenu().findItem(R.id.rate_us);
        checkUpdateItem = navigationView.getMenu().findItem(R.id.check_update);
        cleanerItem = navigationView.getMenu().findItem(R.id.nav_cleaner);
        rootExplorerItem = navigationView.getMenu().findItem(R.id.nav_root_explorer);
        aboutItem = navigationView.getMenu().findItem(R.id.about);
        unlockPremiumItem = navigationView.getMenu().findItem(R.id.nav_unlock_premium);

        unlockPremiumItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                openDeveloperPage();
                return true;
            }
        });

        bloatwareCleanerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                showOpenAppDialog(AppConstants.BLOATWARE_CLEANER_PACKAGE);
                return true;
            }
        });

        rateUsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                showOpenAppDialog(AppConstants.APP_PACKAGE);
                return true;
            }
        });

        cleanerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                showOpenAppDialog(AppConstants.CLEANER_PACKAGE);
                return true;
            }
        });

        rootExplorerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                showOpenAppDialog(AppConstants.ROOT_EXPLORER_PACKAGE);
                return true;
            }
        });

        checkUpdateItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Runs an update check marked as user-initiated and not silent, unlike the
                // automatic check in onCreate.
                new UpdateChecker(activity, new Handler())
                        .setUserInitiated(true)
                        .setSilent(false)
                        .check();

                return true;
            }
        });

        aboutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                AboutDialog.newInstance().showDialog(MainActivity.this);
                return true;
            }
        });
    }

    /**
     * Tapping anywhere on the drawer header opens this app's store page.
     */
    public void setupNavigationHeader() {

        View headerView = navigationView.getHeaderView(0);
        profileImage = headerView.findViewById(R.id.profile_image);
        profileName = headerView.findViewById(R.id.profile_name);

        profileImage.setVisibility(View.VISIBLE);
        profileImage.setImageResource(R.drawable.icon_terminal);

        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                openAppStorePage(AppConstants.APP_PACKAGE);
            }
        });
    }

    /**
     * Tries the market scheme first; if starting it throws, the same developer id is opened
     * through the web store address instead.
     */
    private void openDeveloperPage() {

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=" + "YOUR_DEVELOPER_ID")));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=" + "YOUR_DEVELOPER_ID")));
        }
    }

    /**
     * When no activity handles the market scheme, startActivity throws and the catch opens the web
     * store address for the same package.
     */
    private void openAppStorePage(String packageName) {

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Runs again after state has been restored, so the drawer indicator matches the drawer's
     * actual open or closed state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Keys are sorted with a US collator so the output order does not depend on the bundle's map
     * order, and empty values are skipped. For example, {b:"/y", a:"/x", c:""} becomes "/x:/y",
     * while a null or empty bundle gives "".
     */
    private String formatBundleExtras(Bundle extras) {
        String result = "";
        if (extras == null || extras.size() == 0) {
            return result;
        }
        String[] keyArray = new String[extras.size()];
        keyArray = extras.keySet().toArray(keyArray);

        Arrays.sort(keyArray, Collator.getInstance(Locale.US));

        StringBuilder r = new StringBuilder();
        for (String key : keyArray) {
            String val = extras.getString(key);
            if (val == null || val.equals("")) continue;
            r.append(val).append(":");
        }

        // Drop the trailing separator
        if (r.length() > 0)
            result = r.substring(0, r.length() - 1);

        return result;
    }

    /**
     * Takes the service's session list, creates a first session when the list is empty, and adds
     * one TermView per session in list order so indices match. It then applies the launching
     * intent, ignoring it when the task was launched from history so a stale action is not
     * repeated.
     */
    private void attachSessions() {
        if (termService != null) {
            termSessions = termService.getSessions();
            termSessions.addCallback(this);
            if (termSessions.size() == 0) {
                termSessions.addSession(createNewSession());
            }

            for (TermSession session : termSessions) {
                TermView tv = createTermView(session);
                viewFlipper.addView(tv);
            }

            // Runs after the views exist so the settings reach the new TermViews and sessions.
            applySettings();

            Intent myIntent = getIntent();
            int flags = myIntent.getFlags();
            String action = myIntent.getAction();
            if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 && action != null) {
                if (action.equals("dratevo.androidterm.private.OPEN_NEW_WINDOW")) {
                    // For OPEN_NEW_WINDOW the newest session is the last one, so its view is the
                    // last child.
                    viewFlipper.setDisplayedChild(termSessions.size() - 1);
                } else if (action.equals("dratevo.androidterm.private.SWITCH_WINDOW")) {
                    int target = myIntent.getIntExtra("dratevo.androidterm.private.target_window", -1);
                    // A missing target extra gives -1, which is ignored.
                    if (target >= 0)
                        viewFlipper.setDisplayedChild(target);
                }
            }

            viewFlipper.resumeCurrentView();
        }
    }

    /**
     * The adapter is created and registered only once. Later calls, for example after a rebind,
     * just give it the current session list, and the bar then selects the child currently shown.
     */
    private void setupWindowNavigation() {
        if (actionBar != null && termSessions != null) {
            int current = viewFlipper.getDisplayedChild();
            if (windowAdapter == null) {
                WindowTitleAdapter adapter = new WindowTitleAdapter(termSessions);
                windowAdapter = adapter;
                termSessions.addCallback(adapter);
                termSessions.addTitleChangedListener(adapter);
                viewFlipper.addCallback(adapter);

                actionBar.setListNavigationCallbacks(adapter, navigationListener);
            } else {
                windowAdapter.setSessions(termSessions);
            }
            actionBar.setSelectedNavigationItem(current);
        }
    }


    /**
     * Normally the service is only unbound, so sessions outlive the activity, for example across
     * restartActivity. It is stopped only when closeOnExit is set. Any locks still held are
     * released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        viewFlipper.removeAllViews();

        unbindService(serviceConnection);
        if (closeOnExit) {
            stopService(termServiceIntent);
        }
        termService = null;
        serviceConnection = null;
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (billingProcessor != null) {
            billingProcessor.release();
        }

        activityDestroyed = true;


    }

    /**
     * Relaunches with the same intent before finishing, so onCreate runs setupToolbar and the
     * window flags again with the new settings.
     */
    private void restartActivity() {

        startActivity(getIntent());
        finish();
    }

    /**
     * Static so it can be called with any Context; it builds a ShellSession with the initial
     * command and the message shown when the process exits.
     */
    protected static TermSession createSession(Context context, TermSettings settings, String initialCommand) {

        ShellSession session = new ShellSession(settings, initialCommand);
        session.setProcessExitMessage(context.getString(R.string.process_exit_message));

        return session;
    }

    /**
     * The service is registered as the finish callback and is told when the session ends. Callers
     * reach this only after attachSessions, so termService is set by then.
     */
    private TermSession createNewSession() {
        String initialCommand = settings.getInitialCommand();

        TermSession result = createSession(this, settings, initialCommand);

        result.setFinishCallback(termService);


        return result;
    }

    /**
     * Depends on flipper children matching session indices; returns null before any sessions are
     * attached.
     */
    private TermSession getCurrentSession() {
        return termSessions == null ? null : termSessions.get(viewFlipper.getDisplayedChild());
    }

    private EmulatorView getCurrentView() {
        return (EmulatorView) viewFlipper.getCurrentView();
    }

    /**
     * Each view gets a gesture listener for taps and flings, keyListener for back handling and
     * shortcuts, and a registration for the edit context menu.
     */
    private TermView createTermView(TermSession session) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        TermView tv = new TermView(this, session, metrics);
        tv.setExtGestureListener(new TermGestureListener(tv));
        tv.setOnKeyListener(keyListener);
        registerForContextMenu(tv);

        return tv;
    }

    /**
     * Pushes the settings to the flipper, to every view (screen density plus preferences) and to
     * every session. The cast assumes each session in the list is a ShellSession.
     */
    private void applySettings() {
        shortcutsEnabled = settings.useKeyboardShortcuts();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        viewFlipper.updatePrefs(settings);

        for (View v : viewFlipper) {
            ((EmulatorView) v).setDensity(metrics);
            ((TermView) v).updatePrefs(settings);
        }

        if (termSessions != null) {
            for (TermSession session : termSessions) {
                ((ShellSession) session).updatePrefs(settings);
            }
        }

        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        final int FULLSCREEN = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // When showStatusBar is false the desired flag is FLAG_FULLSCREEN. A restart is needed
        // whenever the window's current fullscreen bit differs from it, or on Honeycomb and above
        // when the stored action bar mode differs from the one setupToolbar applied.
        int desiredFlag = settings.showStatusBar() ? 0 : FULLSCREEN;
        if (desiredFlag != (params.flags & FULLSCREEN) || AndroidCompat.SDK >= Build.VERSION_CODES.HONEYCOMB && actionBarStyle != settings.getActionBarMode()) {
            // Before creation finishes, the flags can still be set in place. Afterwards,
            // restartActivity lets setupToolbar apply the new theme and mode from scratch.
            if (created) {
                restartActivity();
            } else {
                win.setFlags(desiredFlag, FULLSCREEN);
                if (actionBarStyle == 2)
                    actionBar.hide();
            }
        }

        // 0: unspecified, 1: landscape, anything else: portrait
        int orientation = settings.getScreenOrientation();
        int o;
        if (orientation == 0) {
            o = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (orientation == 1) {
            o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        setRequestedOrientation(o);
    }

    /**
     * Re-registers the listeners that onPause removed, then removes views whose sessions ended
     * while the activity was not listening.
     */
    @Override
    public void onResume() {
        super.onResume();

        SessionList sessions = termSessions;
        TermViewFlipper flipper = viewFlipper;
        if (sessions != null) {
            sessions.addCallback(this);

            if (windowAdapter != null) {
                sessions.addCallback(windowAdapter);
                sessions.addTitleChangedListener(windowAdapter);
                flipper.addCallback(windowAdapter);
            }
        }

        // After a removal, i is decremented because later children shift left. For example, with
        // [A,B,C] and B gone, B is removed at i=1, i drops to 0, and the loop then checks C at
        // index 1.
        if (sessions != null && sessions.size() < flipper.getChildCount()) {
            for (int i = 0; i < flipper.getChildCount(); ++i) {
                EmulatorView v = (EmulatorView) flipper.getChildAt(i);
                if (!sessions.contains(v.getTermSession())) {
                    v.onPause();
                    flipper.removeView(v);
                    i--;
                }
            }
        }

        // Stores home_path, keeping any existing value or else using the private HOME directory,
        // so readPrefs always finds a value.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        String home_path = getDir("HOME", MODE_PRIVATE).getAbsolutePath();
        editor.putString("home_path", preferences.getString("home_path", home_path));
        editor.commit();

        settings.readPrefs(preferences);
        applySettings();

        // The pending index is applied after applySettings, and after onActivityResult or
        // onNewIntent has run, which Android calls before onResume.
        if (pendingWindowIndex >= 0) {
            flipper.setDisplayedChild(pendingWindowIndex);
            pendingWindowIndex = -1;
        }

        flipper.onResume();

        // An ad is shown on every resume unless the purchased flag is set or the stored showAds
        // value is not "Yes".
        if (!preferences.getBoolean(AppConstants.PREF_PURCHASED, false) && shouldShowAds()) {

            if (interstitialAd.getAdListener() == null) {

                loadInterstitialAd();
            }

            showInterstitialAd();
        }
    }

    /**
     * Listeners are removed so no session callbacks arrive while the activity is paused. The soft
     * keyboard is hidden on a separate thread, using a window token captured on the main thread
     * first.
     */
    @Override
    public void onPause() {
        super.onPause();

        SessionList sessions = termSessions;
        TermViewFlipper flipper = viewFlipper;
        flipper.onPause();

        if (sessions != null) {
            sessions.removeCallback(this);

            if (windowAdapter != null) {
                sessions.removeCallback(windowAdapter);
                sessions.removeTitleChangedListener(windowAdapter);
                flipper.removeCallback(windowAdapter);
            }
        }

        if (AndroidCompat.SDK < Build.VERSION_CODES.ECLAIR) {
            hardwareBackPending = false;
        }

        final IBinder token = flipper.getWindowToken();
        new Thread() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(token, 0);
            }
        }.start();
    }

    /**
     * A hardware keyboard counts only when it is QWERTY and currently not hidden.
     */
    private boolean isHardKeyboardConfig(Configuration config) {
        return config.keyboard == Configuration.KEYBOARD_QWERTY &&
                config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * Refreshes the keyboard state, resizes only the visible view and refreshes the window titles.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hasHardKeyboard = isHardKeyboardConfig(newConfig);

        EmulatorView v = (EmulatorView) viewFlipper.getCurrentView();
        if (v != null)
            v.updateSize(false);
        if (windowAdapter != null)
            windowAdapter.notifyDataSetChanged();
    }

    /**
     * The item at position 2 of the inflated menu is visible only until the purchased flag is set;
     * this depends on the order of items in the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        ShowAsActionCompat.setShowAsAction(menu.findItem(R.id.menu_new_window), MenuItem.SHOW_AS_ACTION_ALWAYS);
        ShowAsActionCompat.setShowAsAction(menu.findItem(R.id.menu_close_window), MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (preferences.getBoolean(AppConstants.PREF_PURCHASED, false)) {
            menu.getItem(2).setVisible(false);
        } else {
            menu.getItem(2).setVisible(true);
        }

        return true;
    }

    /**
     * For remove_ads, a purchase starts when billing is available and the item is not yet owned;
     * otherwise owned purchases are reloaded. In overlay mode, any menu selection hides the bar
     * again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.menu_preferences) {
            openPreferences();
        } else if (itemId == R.id.menu_new_window) {
            openNewWindow();
        } else if (itemId == R.id.menu_close_window) {
            confirmCloseWindow();
        } else if (itemId == R.id.menu_window_list) {
            startActivityForResult(new Intent(this, WindowList.class),
                    REQUEST_CHOOSE_WINDOW);
        } else if (itemId == R.id.menu_reset) {
            resetCurrentSession();
            Toast toast = Toast.makeText(this, R.string.reset_toast_notification, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (itemId == R.id.menu_send_email) {
            sendTranscriptByEmail();
        } else if (itemId == R.id.menu_special_keys) {
            showSpecialKeysDialog();
        } else if (itemId == R.id.menu_toggle_soft_keyboard) {
            toggleSoftKeyboard();
        } else if (itemId == R.id.menu_toggle_wakelock) {
            toggleWakeLock();
        } else if (itemId == R.id.menu_toggle_wifilock) {
            toggleWifiLock();
        } else if (itemId == R.id.action_help) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.help_url))));
        } else if (itemId == R.id.remove_ads) {

            if (BillingProcessor.isIabServiceAvailable(activity) && !billingProcessor.isPurchased(AppConstants.REMOVE_ADS_SKU)) {
                billingProcessor.purchase(activity, AppConstants.REMOVE_ADS_SKU);
            } else {
                billingProcessor.loadOwnedPurchasesFromGoogle();
            }
            PromoTracker.trackRemoveAdsClick(activity);
        }

        if (actionBarStyle == 2) {
            actionBar.hide();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The view's settings are applied directly because applySettings is not rerun, and the new
     * window becomes the visible one.
     */
    private void openNewWindow() {
        if (termSessions == null) {
            Log.w("Term", "Couldn't create new window because mTermSessions == null");
            return;
        }
        TermSession session = createNewSession();

        termSessions.addSession(session);

        TermView view = createTermView(session);
        view.updatePrefs(settings);

        viewFlipper.addView(view);
        viewFlipper.setDisplayedChild(viewFlipper.getChildCount() - 1);
    }

    /**
     * closeWindow is posted to the handler, so it runs after the dialog's dismissal has been
     * processed.
     */
    private void confirmCloseWindow() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setMessage(R.string.confirm_window_close_message);
        final Runnable closeWindow = new Runnable() {
            @Override
            public void run() {
                closeWindow();
            }
        };
        b.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                        handler.post(closeWindow);
                    }
                });
        b.setNegativeButton(android.R.string.no, null);
        b.show();
    }

    /**
     * The session and the view are removed at the same displayed index. Closing the last window
     * sets closeOnExit and finishes the activity; otherwise the next window is shown.
     */
    private void closeWindow() {
        if (termSessions == null) {
            return;
        }

        EmulatorView view = getCurrentView();
        if (view == null) {
            return;
        }
        SessionList sessions = termSessions;
        TermSession old = sessions.removeSession(viewFlipper.getDisplayedChild());
        view.onPause();
        old.finish();
        viewFlipper.removeView(view);
        if (termSessions.size() == 0) {
            closeOnExit = true;
            finish();
        } else {
            viewFlipper.showNext();
        }
    }

    /**
     * Request code for the WindowList activity; onActivityResult also passes every result to the
     * billing processor.
     */
    private final static int REQUEST_CHOOSE_WINDOW = 1;

    /**
     * A window index of 0 or more selects that window, -1 opens a new window, and the default -2
     * (extra missing) does nothing. Cancelling while no sessions exist finishes the activity.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case REQUEST_CHOOSE_WINDOW:
                if (result == RESULT_OK && data != null) {
                    int position = data.getIntExtra("dratevo.androidterm.window_id", -2);
                    if (position >= 0) {
                        pendingWindowIndex = position;
                    } else if (position == -1) {
                        openNewWindow();
                        if (termSessions != null) {
                            pendingWindowIndex = termSessions.size() - 1;
                        } else {
                            pendingWindowIndex = 1;
                        }
                    }
                } else {
                    if (termSessions == null || termSessions.size() == 0) {
                        closeOnExit = true;
                        finish();
                    }
                }
                break;
        }

        // Results that billing does not claim go on to the normal activity handling.
        if (!billingProcessor.handleActivityResult(request, result, data)) {
            super.onActivityResult(request, result, data);
        }
    }

    /**
     * Intents from history are ignored. OPEN_NEW_WINDOW builds a view for the last session in the
     * list, and both actions store an index that onResume applies.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("dratevo.androidterm.private.OPEN_NEW_WINDOW")) {
                SessionList sessions = termSessions;
                if (sessions != null) {
                    int position = sessions.size() - 1;
                    TermSession newSession = sessions.get(position);
                    TermView view = createTermView(newSession);
                    viewFlipper.addView(view);
                    pendingWindowIndex = position;
                }
            } else if (action.equals("dratevo.androidterm.private.SWITCH_WINDOW")) {
                int position = intent.getIntExtra("dratevo.androidterm.private.target_window", -1);
                if (position >= 0) {
                    pendingWindowIndex = position;
                }
            }
        }
    }

    /**
     * Runs whenever the menu is invalidated (drawer toggle, lock toggles), so the titles always
     * show the opposite of each lock's current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem wakeLockItem = menu.findItem(R.id.menu_toggle_wakelock);
        MenuItem wifiLockItem = menu.findItem(R.id.menu_toggle_wifilock);

        if (wakeLock.isHeld()) {
            wakeLockItem.setTitle(R.string.disable_wakelock);
        } else {
            wakeLockItem.setTitle(R.string.enable_wakelock);
        }

        if (wifiLock.isHeld()) {
            wifiLockItem.setTitle(R.string.disable_wifilock);
        } else {
            wifiLockItem.setTitle(R.string.enable_wifilock);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item ids 0 to 4 match the cases in onContextItemSelected. Paste, at position 2, is disabled
     * when the clipboard has no text.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.edit_text);
        menu.add(0, 0, 0, R.string.select_text);
        menu.add(0, 1, 0, R.string.copy_all);
        menu.add(0, 2, 0, R.string.paste);
        menu.add(0, 3, 0, R.string.send_control_key);
        menu.add(0, 4, 0, R.string.send_fn_key);
        if (!hasClipboardText()) {
            menu.getItem(2).setEnabled(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                getCurrentView().toggleSelectingText();
                return true;
            case 1:
                copyTranscript();
                return true;
            case 2:
                pasteIntoSession();
                return true;
            case 3:
                sendControlKey();
                return true;
            case 4:
                sendFnKey();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Below Eclair, the BACK press is consumed here and only noted, so onKeyUp can pair it with
     * its release.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (AndroidCompat.SDK < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK) {
            hardwareBackPending = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The order of checks is: pre-Eclair pairing, then hiding the overlay bar, then the configured
     * back action. Action 0 or 2 needs a second press within two seconds to exit; action 1 closes
     * the current window.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (AndroidCompat.SDK < Build.VERSION_CODES.ECLAIR) {
                    if (hardwareBackPending) {
                        hardwareBackPending = false;
                    } else {
                        return false;
                    }
                }
                if (actionBarStyle == 2 && actionBar.isShowing()) {
                    actionBar.hide();
                    return true;
                } else {
                    switch (settings.getBackKeyAction()) {
                        case 0:
                            handleBackPress();
                            // isFinishing is true only when handleBackPress just called finish, so
                            // the service is stopped only on an actual exit.
                            closeOnExit = isFinishing();
                            return true;
                        case 1:
                            closeWindow();
                            return true;
                        case 2:
                            handleBackPress();
                            return true;
                        default:
                            return false;
                    }
                }
            // When the bar is already visible or missing, the MENU case falls through to default
            // handling.
            case KeyEvent.KEYCODE_MENU:
                if (actionBar != null && !actionBar.isShowing()) {
                    actionBar.show();
                    return true;
                }
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * An empty list finishes the activity and stops the service. A shorter list removes the views
     * whose sessions are gone, using the same shifting loop as onResume.
     */
    @Override
    public void onSessionListChanged() {
        SessionList sessions = termSessions;

        if (sessions != null) {
            if (sessions.size() == 0) {
                closeOnExit = true;
                finish();
            } else if (sessions.size() < viewFlipper.getChildCount()) {
                for (int i = 0; i < viewFlipper.getChildCount(); ++i) {
                    EmulatorView v = (EmulatorView) viewFlipper.getChildAt(i);
                    if (!sessions.contains(v.getTermSession())) {
                        v.onPause();
                        viewFlipper.removeView(v);
                        i--;
                    }
                }
            }
        }
    }

    private boolean hasClipboardText() {
        return ClipboardHelper.getManager(getApplicationContext()).hasText();
    }

    private void openPreferences() {

        startActivity(new Intent(this, TermPreferences.class));
    }

    private void resetCurrentSession() {
        TermSession session = getCurrentSession();
        if (session != null) {
            session.reset();
        }
    }

    /**
     * Sends through a mailto address with an empty recipient, using the session title in the
     * subject when it has one. A toast appears when no app can take the chooser.
     */
    private void sendTranscriptByEmail() {

        TermSession session = getCurrentSession();
        if (session != null) {
            final String to = "";
            Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
            String subject;
            subject = getString(R.string.email_transcript_subject);

            String title = session.getTitle();
            if (title != null) {
                subject = subject + " - " + title;
            }
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.putExtra(Intent.EXTRA_TEXT, session.getTranscriptText().trim());
            try {
                startActivity(Intent.createChooser(send,
                        getString(R.string.email_transcript_chooser_title)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.email_transcript_no_email_activity_found,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Copies the current session's whole transcript, with surrounding whitespace trimmed.
     */
    private void copyTranscript() {
        ClipboardHelper.getManager(getApplicationContext()).setText(getCurrentSession().getTranscriptText().trim());
    }

    /**
     * Writes the clipboard text into the current session as if it had been typed.
     */
    private void pasteIntoSession() {
        if (hasClipboardText()) {
            CharSequence str = ClipboardHelper.getManager(getApplicationContext()).getText();
            getCurrentSession().write(str.toString());
        }
    }

    private void sendControlKey() {
        getCurrentView().sendControlKey();
    }

    private void sendFnKey() {
        getCurrentView().sendFnKey();
    }

    /**
     * Builds one message describing both the control key and the Fn key, separated by a blank
     * line.
     */
    private void showSpecialKeysDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        Resources r = getResources();
        b.setTitle(r.getString(R.string.control_key_dialog_title));
        b.setMessage(
                describeKeyState(settings.getControlKeyId(), 7, r, R.array.control_keys_short_names,
                        R.string.control_key_dialog_control_text, R.string.control_key_dialog_control_disabled_text, "CTRLKEY")
                        + "\n\n" +
                        describeKeyState(settings.getFnKeyId(), 7, r, R.array.fn_keys_short_names,
                                R.string.control_key_dialog_fn_text, R.string.control_key_dialog_fn_disabled_text, "FNKEY"));
        b.show();
    }

    /**
     * When state equals disabled, the disabled text is returned. Otherwise the key's short name at
     * index state replaces the placeholder, so with names ["A","B"], state 1 and template "Use
     * CTRLKEY" the result is "Use B". replaceAll treats the placeholder as a regex.
     */
    private String describeKeyState(int state, int disabled, Resources r, int keyNamesId, int enabledTextId, int disabledTextId, String placeholder) {
        String result;
        if (state == disabled) {
            result = r.getString(disabledTextId);
        } else {
            String[] keyNames = r.getStringArray(keyNamesId);
            String keyName = keyNames[state];
            result = r.getString(enabledTextId).replaceAll(placeholder, keyName);
        }
        return result;
    }


    /**
     * SHOW_FORCED with toggleSoftInput shows the keyboard when hidden and hides it when shown.
     */
    private void toggleSoftKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu update the lock title.
     */
    private void toggleWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        } else {
            wakeLock.acquire();
        }
        MenuRefreshCompat.invalidateOptionsMenu(this);
    }


    private void toggleWifiLock() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        } else {
            wifiLock.acquire();
        }
        MenuRefreshCompat.invalidateOptionsMenu(this);
    }

    private void toggleActionBar() {
        ActionBar bar = actionBar;
        if (bar != null) {
            if (bar.isShowing()) {
                bar.hide();
            } else {
                bar.show();
            }
        }
    }


    /**
     * Style 0 on Honeycomb and above opens the menu for a tap in the top half or whenever a
     * hardware keyboard is present, and otherwise toggles the keyboard. Style 1 toggles the
     * keyboard only without a hardware keyboard. Style 2 toggles the keyboard for a lower-half tap
     * without a hardware keyboard, and otherwise toggles the bar.
     */
    private void handleTerminalTap(int x, int y, int width, int height) {

        switch (actionBarStyle) {
            case 0:
                if (AndroidCompat.SDK >= Build.VERSION_CODES.HONEYCOMB &&
                        (hasHardKeyboard || y < height / 2)) {
                    openOptionsMenu();
                    return;
                }
                toggleSoftKeyboard();
                break;
            case 1:
                if (!hasHardKeyboard) toggleSoftKeyboard();
                break;
            case 2:
                if (!hasHardKeyboard && y >= height / 2) {
                    toggleSoftKeyboard();
                    break;
                }
                toggleActionBar();
                return;
        }

        // Only the keyboard paths reach this line, so focus returns to the terminal after the
        // keyboard is toggled.
        getCurrentView().requestFocus();
    }

    /**
     * Returning false while mouse tracking is active leaves the tap to the view's own handling. A
     * tap on a link opens it when something can handle it; any other tap goes to
     * handleTerminalTap.
     */
    private class TermGestureListener extends GestureDetector.SimpleOnGestureListener {

        private EmulatorView view;

        public TermGestureListener(EmulatorView view) {

            this.view = view;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (view.isMouseTrackingActive()) {
                return false;
            }

            String selectedLink = view.getLinkAt(e.getX(), e.getY());
            if (selectedLink != null)
                openLinkIfHandled(selectedLink);
            else { // no selected link
                handleTerminalTap((int) e.getX(), (int) e.getY(), view.getVisibleWidth(), view.getVisibleHeight());
            }
            return true;
        }

        private static final int FLING_VELOCITY_OFFSET = 2;
        private static final int MINIMUM_FLING_VELOCITY = 1000;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean consumed = false;
            // The horizontal speed must exceed both 1000 and twice the vertical speed. With
            // vx=-1500 and vy=600 the threshold is 1200, so the next window is shown; with vx=1500
            // and vy=800 the threshold is 1600 and the fling is not consumed.
            if (Math.abs(velocityX) > Math.max(MINIMUM_FLING_VELOCITY, FLING_VELOCITY_OFFSET * Math.abs(velocityY))) {
                // Assume user wanted side to side movement
                if (velocityX > 0) {
                    // Left to right swipe -- previous window
                    viewFlipper.showPrevious();
                } else {
                    // Right to left swipe -- next window
                    viewFlipper.showNext();
                }
                consumed = true;
            }
            return consumed;
        }
    }


    /**
     * The activity is started only when at least one activity resolves the intent, so an unhandled
     * link is ignored instead of throwing.
     */
    private void openLinkIfHandled(String selectedLink) {

        Uri uri = Uri.parse(selectedLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager packageManager = getPackageManager();

        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() > 0) {

            startActivity(intent);
        }
    }

    /**
     * The time is updated on every press. A press at 0 ms shows the toast and a press at 1500 ms
     * finishes; a press at 2500 ms instead shows the toast again.
     */
    private void handleBackPress() {

        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            if (backToast != null) {
                backToast.cancel();
            }
            finish();
        } else {
            backToast = Toast.makeText(getBaseContext(), getString(R.string.action_press_again), Toast.LENGTH_SHORT);
            backToast.show();
        }

        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onBillingInitialized() {

    }

    /**
     * Sets the purchased flag, which hides ads and the menu item after a restart, then offers to
     * relaunch.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        savePurchaseFlag();
        PromoTracker.trackPurchase(activity);
        showRestartDialog("Item Purchased", "Please restart the app to see changes");
    }

    /**
     * The error dialog's OK button retries the same purchase-or-reload logic used by the menu
     * item.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {

        showErrorDialog("Billing Error", "Purchase aborted, please try again.");
    }

    /**
     * Each owned product whose id contains the remove-ads SKU shows the dialog, is tracked and
     * saves the purchase flag.
     */
    @Override
    public void onPurchaseHistoryRestored() {

        for (String sku : billingProcessor.listOwnedProducts()) {

            if (sku.contains(AppConstants.REMOVE_ADS_SKU)) {

                showRestoredPurchaseDialog();
                PromoTracker.trackPurchaseRestored(activity);
                savePurchaseFlag();
            }
        }
    }

    private void showRestoredPurchaseDialog() {

        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.RateUsDialogTheme);
        new android.support.v7.app.AlertDialog.Builder(ctw).setTitle("Restored Purchase")
                .setMessage("Purchase was restored. Enjoy the full version.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(R.drawable.info)
                .show();
    }

    /**
     * Writes to the same default preferences that onResume and onCreateOptionsMenu read for the
     * purchased flag.
     */
    private void savePurchaseFlag() {

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean(AppConstants.PREF_PURCHASED, true);
        editor.commit();
    }

    /**
     * The positive button starts the package's launch intent with CLEAR_TOP, so activities above
     * it in the task are cleared.
     */
    private void showRestartDialog(String title, String message) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.RateUsDialogTheme);
        new android.support.v7.app.AlertDialog.Builder(ctw)
                .setTitle(title)
                .setIcon(R.drawable.info)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                })
                .show();
    }

    private void showErrorDialog(String title, String message) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.RateUsDialogTheme);
        new android.support.v7.app.AlertDialog.Builder(ctw)
                .setTitle(title)

                .setIcon(R.drawable.info)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (BillingProcessor.isIabServiceAvailable(activity) && !billingProcessor.isPurchased(AppConstants.REMOVE_ADS_SKU)) {
                            billingProcessor.purchase(activity, AppConstants.REMOVE_ADS_SKU);
                        } else {
                            billingProcessor.loadOwnedPurchasesFromGoogle();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Shows the session title in the action bar, falling back to a 1-based window label. For
     * example, position 0 formats window_title with 1. Drop-down rows use the base adapter's view.
     */
    private class WindowTitleAdapter extends SessionListAdapter implements SessionListener {

        public WindowTitleAdapter(SessionList sessions) {

            super(sessions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView result = new TextView(MainActivity.this);
            result.setText(getSessionTitle(position, getString(R.string.window_title, position + 1)));
            if (AndroidCompat.SDK >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                result.setTextAppearance(MainActivity.this, android.R.style.TextAppearance_Holo_Widget_ActionBar_Title);
            } else {
                result.setTextAppearance(MainActivity.this, android.R.style.TextAppearance_Medium);
            }
            return result;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        /**
         * Refreshes the titles and re-selects the displayed child, so the bar selection stays
         * correct after sessions are added or removed.
         */
        @Override
        public void onSessionListChanged() {
            notifyDataSetChanged();
            actionBar.setSelectedNavigationItem(viewFlipper.getDisplayedChild());
        }
    }


    /**
     * The download runs in the background, and the dialog appears on the main thread only if the
     * activity is still alive and promoShown is false; a null bitmap is only logged.
     */
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            Log.i("ImageLoadTask", "Loading image...");
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Log.i("ImageLoadTask", "Attempting to load image URL: " + args[0]);

            // Any other exception is caught here as well, so a failed download reaches
            // onPostExecute as null.
            Bitmap bitmap = null;
            try {

                bitmap = downloadBitmap(args[0]);

            } catch (Exception e) {

                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onProgressUpdate(String... args) {

        }

        @Override
        protected void onPostExecute(Bitmap image) {

            if (image != null) {

                if (!activityDestroyed && !promoShown) {

                    showPromoDialog(image);
                }

            } else {

                Log.e("ImageLoadTask", "Failed to load  image");
            }
        }
    }
}
