package com.google.android.gms.ads;

/*
 * Stand-in for the AdMob SDK, which no registry serves: only the members util/AdManager calls.
 * Nothing goes over a network; a load succeeds at once.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
