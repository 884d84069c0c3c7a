package com.google.android.gms.ads;

/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members util/AdManager calls, under
 * the names it calls them. Nothing goes over a network; a load succeeds at once.
 */
public abstract class AdListener {
    /** An ad has loaded. */
    public void a() {
    }

    /** A shown ad was closed. */
    public void c() {
    }
}
