/*
 * Stand-in for MoPub's custom-event banner API (com.mopub.mobileads), which no registry serves: only
 * what the library's adapter uses. The host app, in MoPub's place, calls loadBanner and listens.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class CustomEventBanner {

    /**
     * What a custom event tells MoPub about its banner
     */
    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerExpanded();

        void onBannerCollapsed();

        void onBannerClicked();
    }

    protected abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
                                       Map<String, Object> localExtras, Map<String, String> serverExtras);

    /**
     * Called when MoPub no longer shows the banner
     */
    protected abstract void onInvalidate();
}
