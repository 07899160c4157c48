/*
 * Logs named Firebase Analytics events for app opens, promotions, the ad-removal button and
 * purchases. Every public method funnels into track, which builds the parameter bundle and logs it
 * on the analytics instance for the given context. Only the promotion events carry the package
 * they refer to.
 */
package dratevo.androidterm.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PromoTracker {

    public static void trackAppOpen(Context context) {
        track(context, "app_open", null);
    }

    public static void trackPromoShown(Context context, String promoPackage) {
        track(context, "promo_shown", promoPackage);
    }

    public static void trackPromoClick(Context context, String promoPackage) {
        track(context, "promo_click", promoPackage);
    }

    public static void trackRemoveAdsClick(Context context) {
        track(context, "remove_ads_click", null);
    }

    public static void trackPurchase(Context context) {
        track(context, "purchase", null);
    }

    public static void trackPurchaseRestored(Context context) {
        track(context, "purchase_restored", null);
    }

    private static void track(Context context, String event, String promoPackage) {
        Bundle params = new Bundle();
        // Without a package, the event is logged with an empty bundle.
        if (promoPackage != null) {
            params.putString("promo_package", promoPackage);
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }
}
