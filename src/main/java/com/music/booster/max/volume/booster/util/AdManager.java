/*
 * Wraps the Google Mobile Ads SDK behind static members that share one Context and one
 * interstitial. The constructor must run first, since it initializes the SDK, stores the context
 * and creates the interstitial that the static methods use. Interstitials reload after each close
 * and after each random trigger. Banners are added hidden and shown only once loaded. Each ad call
 * catches its exceptions and prints them, so callers never see a load failure.
 */
package com.music.booster.max.volume.booster.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.music.booster.max.volume.booster.R;

import java.util.Random;

/**
 * The lint warning is suppressed because a Context is held in a static field; it keeps whatever
 * context is passed to the constructor.
 */
@SuppressLint("StaticFieldLeak")
public class AdManager {
    public static InterstitialAd interstitialAd;
    private static Context appContext;

    public AdManager(Context context) {
        MobileAds.initialize(context, context.getResources().getString(R.string.app_unit_id));
        appContext = context;
        interstitialAd = new InterstitialAd(context);
        //load Interstitial
        loadInterstitial();
    }

    public static void loadInterstitial() {
        try {
            // If the constructor has not run, appContext is null and the exception thrown here is
            // caught and printed below.
            interstitialAd.setAdUnitId(
                appContext.getResources().getString(R.string.interstitial_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            // The listener requests another ad each time a shown one is closed.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showInterstitialRandomly(Activity activity, int range) {
        Random random = new Random();
        // nextInt requires range above 0, and this call sits outside the try. With range 5, values
        // 0 to 4 are possible and both 0 and 1 show the ad, so the chance is 2 in 5. With range 1
        // the ad is tried every time.
        int randomNumber = random.nextInt(range);
        // 0 counts as 1, so two of the possible values trigger the ad
        if (randomNumber == 0) {
            randomNumber = 1;
        }
        if (randomNumber == 1) {
            try {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
                // A reload is requested whether or not an ad was actually shown.
                loadInterstitial();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param viewGroup  => parent layout
     * @param adViewSize => Banner Size
     */
    public static void loadBanner(ViewGroup viewGroup, AdSize adViewSize) {
        try {
            final AdView adView = new AdView(appContext);

            AdSize bannerSize = AdSize.LEADERBOARD;
            // Sizes are compared by reference, so any size other than FULL_BANNER or BANNER,
            // including null, falls back to LEADERBOARD.
            if (adViewSize == AdSize.FULL_BANNER) {
                bannerSize = AdSize.FULL_BANNER;
            } else if (adViewSize == AdSize.BANNER) {
                bannerSize = AdSize.BANNER;
            } else {
                bannerSize = AdSize.LEADERBOARD;
            }
            adView.setAdSize(bannerSize);
            adView.setAdUnitId(appContext.getResources().getString(R.string.banner_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            // Kept GONE, taking no space, until the ad has loaded.
            adView.setVisibility(View.GONE);
            viewGroup.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
