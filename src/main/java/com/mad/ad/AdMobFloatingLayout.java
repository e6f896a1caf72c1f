/*
 * Hosts an AdMob AdView as the floating banner, with a close button whose visibility and slide-in
 * follow AdMob load results and animation callbacks. loadAd expects an AdMobMadAdapter in the
 * request's custom-event extras, under the label read from XML. From it the layout takes the slide
 * duration and banner dimension, registers itself as wrapper listener on the adapter's view and
 * sets the toast direction. It then loads the request and installs an AdListener that shows or
 * hides the close button and sets adReady. The first onMadAnimationStart slides the close button
 * in using that duration and dimension.
 */
package com.mad.ad;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.customevent.CustomEventExtras;
import com.mad.view.OrmmaView;

import unnamed.AnimationFactory;
import unnamed.AnimationParams;
import unnamed.BannerOptions;
import unnamed.BannerStateListener;
import unnamed.DisplayUtils;

public final class AdMobFloatingLayout extends BaseFloatingLayout implements BannerStateListener {

    private String adUnitId;
    private AdSize adSize;

    /**
     * Slide duration in ms; stays 1000 until loadAd copies the adapter's duration.
     */
    private Long duration = 1000L ;
    /**
     * Banner size taken from the adapter's options in loadAd; while it is null, getScaledDimension
     * falls back to the measured view size.
     */
    private Dimension dimension;

    /**
     * Key of the adapter in the custom-event extras; set only by parseAttributes, so it stays null
     * for the code-built constructor.
     */
    private String adMobExtraLabel;

    public AdMobFloatingLayout(Context context, AdSize adSize, String adId) {
        super(context);

        this.adSize = adSize;
        this.adUnitId = adId;

        initView(null);
    }

    /**
     * Attributes are read before initView so that adUnitId and adSize are ready when createView
     * builds the AdView.
     */
    public AdMobFloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseAttributes(attrs);
        initView(null);
    }

    public AdMobFloatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parseAttributes(attrs);
        initView(null);
    }

    /**
     * Returns without loading when the extras are missing, when the labelled extra is missing or
     * is not an AdMobMadAdapter, or when bannerView is not an AdView. Otherwise the adapter's
     * duration and dimension replace the current values before the request is loaded.
     */
    public void loadAd(final com.google.ads.AdRequest request) {
        Log.w("BaseFloatingLayout", "load ad ="+request);
        CustomEventExtras networkExtras = request.getNetworkExtras(CustomEventExtras.class);
        if (networkExtras == null) {
            return;
        }

        Object madMobExtra= networkExtras.getExtra(adMobExtraLabel);
        if (madMobExtra == null) {
            return;
        }

        AdMobMadAdapter adapter = null;
        if (madMobExtra instanceof AdMobMadAdapter) {
            adapter = (AdMobMadAdapter) madMobExtra;


            duration = adapter.getDuration();

            // Registering here lets the adapter's view call onMadAnimationStart, which plays the
            // close-button slide.
            adapter.adView.addWrapperListener(this);
            BannerOptions options = adapter.adView.getOptions();
            dimension = options.dimension;
        }
        if (adapter == null) { return; }
        adapter.setToastAnimation(bottomAligned);

        AdView adView = getAdView();
        if (adView == null) {
            return;
        }
        adView.loadAd(request);

        adView.setAdListener(new AdListener() {
            @Override
            public void onReceiveAd(final Ad ad) {
                Log.w("BaseFloatingLayout", "onReceiveAd");

                adReady = true;

                if (mAdCloseButton != null) {
                    mAdCloseButton.requestLayout();
                    mAdCloseButton.setVisibility(View.VISIBLE);
                    mAdCloseButton.setLayoutParams(getCloseButtonLayoutParams());
                }
            }

            @Override
            public void onPresentScreen(final Ad ad) {
                Log.w("BaseFloatingLayout", "onPresentScreen");
            }

            @Override
            public void onLeaveApplication(final Ad ad) {
                Log.w("BaseFloatingLayout", "onLeaveApplication");
            }

            @Override
            public void onFailedToReceiveAd(final Ad ad, final com.google.ads.AdRequest.ErrorCode errorCode) {
                Log.w("BaseFloatingLayout", "onFailedToReceiveAd" + " + " + errorCode.toString());

                if (mAdCloseButton != null) {
                    mAdCloseButton.setVisibility(View.GONE);
                }

                adReady = false;
            }

            @Override
            public void onDismissScreen(Ad ad) {

            }
        });
    }

    /**
     * Returns the banner only when it is an AdView, otherwise null.
     */
    private AdView getAdView() {
        if (super.bannerView == null) {
            return null;
        }

        if (super.bannerView instanceof AdView) {
            return (AdView) super.bannerView;
        }
        return null;
    }

    @Override
    protected void onReadyFired() {
        if (!animationStarted) {
            return;
        }

        if (mAdCloseButton != null) {
            mAdCloseButton.requestLayout();
            mAdCloseButton.setVisibility(VISIBLE);

            mAdCloseButton.setLayoutParams(getCloseButtonLayoutParams());
        }
    }

    public void dismiss() {
        closeBanner();
    }

    @Override
    protected View createView(String url) {
        bannerView = new AdView((Activity) getContext(), adSize, adUnitId);
        bannerView.setId(1000001);
        return bannerView;
    }

    @Override
    protected void onAnimationReset() {
    }

    @Override
    protected void parseAttributes(AttributeSet attributeSet) {
        adUnitId = attributeSet.getAttributeValue("http://schemas.android.com/apk/lib/com.google.ads", "adUnitId");
        String adSizeString = attributeSet.getAttributeValue("http://schemas.android.com/apk/lib/com.google.ads", "adSize");

        Log.d("View", "adId ="+adUnitId+" adSizeString = "+adSizeString);

        adMobExtraLabel = attributeSet.getAttributeValue("http://schemas.android.com/apk/lib/com.mad.ad", "admobExtraLabel");

        adSize = parseAdSize(adSizeString);

    }

    /**
     * Matches case-insensitively, e.g. "iab_mrect" gives IAB_MRECT; any unknown name falls back to
     * BANNER.
     */
    private static AdSize parseAdSize(final String adSizeString) {
        if (adSizeString.equalsIgnoreCase("BANNER")) {
            return AdSize.BANNER;
        } else if (adSizeString.equalsIgnoreCase("IAB_BANNER")) {
            return AdSize.IAB_BANNER;
        } else if (adSizeString.equalsIgnoreCase("IAB_LEADERBOARD")) {
            return AdSize.IAB_LEADERBOARD;
        } else if (adSizeString.equalsIgnoreCase("IAB_MRECT")) {
            return AdSize.IAB_MRECT;
        } else if (adSizeString.equalsIgnoreCase("IAB_WIDE_SKYSCRAPER")) {
            return AdSize.IAB_WIDE_SKYSCRAPER;
        } else if (adSizeString.equalsIgnoreCase("SMART_BANNER")) {
            return AdSize.SMART_BANNER;
        }
        return AdSize.BANNER;
    }

    @Override
    protected RelativeLayout.LayoutParams getCloseButtonLayoutParams() {
        float density = DisplayUtils.getDensity(getContext());
        int width = (int) (32.0f * density);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);

        lp.addRule(RelativeLayout.ALIGN_RIGHT, 1000001);

        if (bottomAligned) {
            layoutCloseButtonTop(density, lp);
        } else {
            layoutCloseButtonBottom(density, lp);
        }

        return lp;

    }

    @Override
    protected void layoutCloseButtonBottom(final float density, final RelativeLayout.LayoutParams lp) {
        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        bannerParams.addRule(RelativeLayout.BELOW, 100002);

        lp.bottomMargin = -(int)(14.0f *density + 0.5f);
    }

    @Override
    protected void layoutCloseButtonTop(final float density, final RelativeLayout.LayoutParams lp) {
        lp.addRule(RelativeLayout.BELOW, 1000000);

        lp.topMargin = -(int) (14.0f * density + 0.5f);
    }

    @Override
    protected void setWrapperListener(OrmmaView.WrapperListener wrapperListener) {

    }

    @Override
    protected Dimension getScaledDimension() {
        if (dimension != null) {
            return dimension;
        }
        return new Dimension(bannerView.getWidth(), bannerView.getHeight());
    }

    @Override
    public void onBannerLoaded() {
    }

    @Override
    public void onShowableChanged(boolean showable) {
    }

    @Override
    public void onMadAnimationStart() {
        if (animationStarted) {
            return ;
        }
        this.animationStarted = true;
        if (!animateEnabled) {
            return;
        }

        AnimationParams.Type animationType =  (bottomAligned) ? AnimationParams.Type.ANIMATION_VERTICAL_DOWN : AnimationParams.Type.ANIMATION_VERTICAL_UP;
        Dimension dimension = getScaledDimension();
        AnimationFactory animationFactory = new AnimationFactory(dimension);
        Animation androidAnimation = animationFactory.createAnimation(new AnimationParams(duration, animationType), -1);

        mAdCloseButton.setVisibility(View.VISIBLE);
        mAdCloseButton.startAnimation(androidAnimation);
        return ;
    }

    @Override
    public void onMadAnimationEnd() {

    }
}
