// Stand-in for the Google Mobile Ads SDK's InterstitialAd: no ad network is reachable here, so an ad never
// loads, isLoaded() stays false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /**
     * This stub ignores the request and never calls the listener, whereas the SDK calls onAdLoaded
     * or onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "no ad network: no ad for " + adUnitId);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i("InterstitialAd", "no ad loaded");
    }
}
