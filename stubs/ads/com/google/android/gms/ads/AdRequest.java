package com.google.android.gms.ads;

/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members util/AdManager calls, under
 * the names it calls them. Nothing goes over a network; a load succeeds at once.
 */
public class AdRequest {

    public static class Builder {
        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
