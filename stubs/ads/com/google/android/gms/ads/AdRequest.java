package com.google.android.gms.ads;

/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members util/AdManager calls.
 * Nothing goes over a network; a load succeeds at once.
 */
public class AdRequest {

    public static class Builder {
        /**
         * This builds an empty request, whereas the SDK's request carries the keywords and extras
         * set on its builder.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
