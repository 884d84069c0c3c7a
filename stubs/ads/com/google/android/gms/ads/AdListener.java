package com.google.android.gms.ads;

/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members util/AdManager calls.
 * Nothing goes over a network; a load succeeds at once.
 */
public abstract class AdListener {
    /** An ad has loaded. */
    public void onAdLoaded() {
    }

    /** A shown ad was closed. */
    public void onAdClosed() {
    }
}
