package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service's full-screen ad (the ad service is not rebuilt here). An ad loads
 * at once; show() counts it as shown and closes it at once through the listener's onAdClosed.
 */
public class InterstitialAd {
    private boolean loaded;
    private int shown;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        shown++;
        Log.i("InterstitialAd", "ad shown, " + shown + " in all");
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /** How many times an ad was shown. */
    public int timesShown() {
        return shown;
    }
}
