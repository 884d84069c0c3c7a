package com.google.android.gms.ads;

import android.content.Context;

/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members util/AdManager calls.
 * Nothing goes over a network; a load succeeds at once.
 */
public class MobileAds {

    /**
     * This does nothing, whereas the SDK's initialize starts the SDK for the given application id.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
