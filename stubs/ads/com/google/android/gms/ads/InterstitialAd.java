package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members util/AdManager calls.
 * Nothing goes over a network; a load succeeds at once.
 */
public class InterstitialAd {
    private boolean loaded;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad, which uses it up; the stand-in's ad closes at once. */
    public void show() {
        loaded = false;
        Log.i("InterstitialAd", "interstitial shown");
        // onAdClosed fires even if nothing was loaded, whereas the SDK's show does nothing without
        // a loaded ad.
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
