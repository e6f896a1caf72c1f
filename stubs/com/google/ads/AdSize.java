/*
 * Stand-in for AdMob's legacy Google Ads API (com.google.ads), which no registry serves: only the
 * members this library calls, doing the mediation host's part and no more.
 */
package com.google.ads;

/**
 * Banner sizes in density-independent units; SMART_BANNER's -1 and -2 stand for the full width
 * and an automatic height.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize IAB_BANNER = new AdSize(468, 60);
    public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);
    public static final AdSize IAB_MRECT = new AdSize(300, 250);
    public static final AdSize IAB_WIDE_SKYSCRAPER = new AdSize(160, 600);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
