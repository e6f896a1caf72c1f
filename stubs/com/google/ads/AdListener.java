/*
 * Stand-in for AdMob's legacy Google Ads API (com.google.ads), which no registry serves: only the
 * members this library calls, doing the mediation host's part and no more.
 */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
