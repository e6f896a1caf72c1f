/*
 * Hosts a floating AdStaticView banner and a close button inside the layout supplied by
 * BaseFloatingLayout, and turns the banner's state callbacks into visibility changes and a
 * slide-in of the close button. Settings come from a constructor or from XML attributes, which are
 * parsed before initView runs. The banner is reached only through getBannerView, so every setter
 * and delegate does nothing while bannerView is absent or is not an AdStaticView.
 * reinitializeBanner and handler message 2 replace the banner, give the new view id 1000001 and
 * call attachBanner, which inserts it, requests ads and resets the animation state. showBanners
 * goes through the handler, so requests reach the banner on the looper thread that created this
 * layout.
 */
package com.mad.ad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.mad.ad.simple.BannerLayout;
import com.mad.view.OrmmaView;

import unnamed.AnimationFactory;
import unnamed.AnimationParams;
import unnamed.BannerOptions;
import unnamed.BannerStateListener;
import unnamed.DisplayUtils;

public final class AdFloatingLayout extends BaseFloatingLayout implements BannerStateListener {
    private static final String TAG = "AdFloatingLayout";

    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;

    /**
     * Kept so that banners recreated by reinitializeBanner, createView or the handler use the last
     * value given by a constructor, XML or setSpaceId.
     */
    private String spaceId;

    /**
     * Unscaled size passed to every new AdStaticView; XML sets it only when both width and height
     * are non-zero.
     */
    private Dimension dimension;
    private boolean testmode;
    /**
     * Set only from the XML autoload attribute, otherwise false, and used only for banners created
     * without a URL.
     */
    private boolean autoload;
    /**
     * Value of the mad_url attribute; the XML constructors pass it to initView, and a non-null
     * value makes createView build a URL-based banner.
     */
    private String url;

    public AdFloatingLayout(final Context context, final Dimension size, final String spaceId, final boolean testmode) {
        super(context);
        this.dimension = size;
        this.spaceId = spaceId;
        this.testmode = testmode;

        initView(null);
    }

    /**
     * Leaves testmode and autoload false.
     */
    public AdFloatingLayout(final Context context, final Dimension size, final String spaceId) {
        super(context);
        this.dimension = size;
        this.spaceId = spaceId;

        initView(null);
    }

    /**
     * Attributes are parsed first so that url, spaceId, dimension and the scaled size are set
     * before initView receives url.
     */
    public AdFloatingLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        Log.d(TAG, "child count = "+getChildCount());

        parseAttributes(attrs);
        initView(url);
    }

    public AdFloatingLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        Log.d(TAG, "child count = "+getChildCount());
        parseAttributes(attrs);
        initView(url);
    }

    @Override
    protected void onAnimationReset() {
        if (getBannerView() == null) {
            return;
        }
        BannerOptions options = getBannerView().getOptions();

        if (bottomAligned) {
            options.animationType = AnimationParams.Type.ANIMATION_TOAST_DOWN;
        } else {
            options.animationType = AnimationParams.Type.ANIMATION_TOAST_UP;
        }
    }

    @Override
    protected void onReadyFired() {
    }

    /**
     * Wraps the request in a bundle under key "request" and posts message 1; the banner gets it
     * only when the handler runs, and nothing happens if no AdStaticView is attached by then.
     */
    public void showBanners(final AdRequest request) {
        final Message message = handler.obtainMessage(1);
        final Bundle bundle = new Bundle();
        bundle.putSerializable("request", request);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Reads the banner's own space id, not the stored field, so it returns null before a banner
     * exists even after setSpaceId.
     */
    public String getSpaceId() {
        if (getBannerView() == null) {
            return null;
        }
        return getBannerView().getSpaceId();
    }

    /**
     * Stores the id for banners created later, then forwards it to the current banner if there is
     * one.
     */
    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
        if (getBannerView() == null) {
            return;
        }
        getBannerView().setSpaceId(spaceId);
    }

    public boolean isTestmode() {
        return testmode;
    }

    /**
     * Stored for banners created later without a URL, and forwarded to the current banner.
     */
    public void setTestmode(boolean testmode) {
        this.testmode = testmode;
        if (getBannerView() == null) {
            return;
        }
        getBannerView().setTestmode(testmode);
    }

    @Deprecated
    public void setUseInternalBrowser(boolean isUseInternalBrowser) {
        if (getBannerView() == null) {
            return;
        }
        getBannerView().setUseInternalBrowser(isUseInternalBrowser);
    }

    @Deprecated
    public boolean isUseInternalBrowser() {
        if (getBannerView() == null) {
            return false;
        }
        return getBannerView().isUseInternalBrowser();
    }

    /**
     * Not stored, so a duration set before a banner exists is dropped.
     */
    public void setDuration(Long duration) {
        if (getBannerView() == null) {
            return;
        }
        getBannerView().setDuration(duration);
    }

    /**
     * Hides the close button and dismisses any current AdStaticView, then builds a URL-based
     * replacement with the current dimension and space id and attaches it.
     */
    @Deprecated
    public void reinitializeBanner(String url) {
        if (super.bannerView != null && super.bannerView instanceof AdStaticView) {
            mAdCloseButton.setVisibility(View.GONE);
            ((AdStaticView) super.bannerView).dismiss();
        }

        super.bannerView = new AdStaticView(getContext(), dimension, spaceId, "", url, true);
        ((AdStaticView) super.bannerView).addWrapperListener(this);
        // The close button is set up before the id is assigned and before attachBanner computes
        // its layout params.
        AdFloatingLayout.this.setupCloseButton();
        super.bannerView.setId(1000001);

        attachBanner();
    }

    /**
     * Like the URL variant but builds a banner without a URL. Test mode is copied from the old
     * banner's options, or is true when there was no AdStaticView to copy from.
     */
    @Deprecated
    public void reinitializeBanner() {
        boolean adIsTestmode = true;
        if (super.bannerView != null && super.bannerView instanceof AdStaticView) {

            BannerOptions options = ((AdStaticView) super.bannerView).getOptions();
            adIsTestmode = options.testmode;

            mAdCloseButton.setVisibility(View.GONE);
            ((AdStaticView) super.bannerView).dismiss();
        }

        super.bannerView = new AdStaticView(getContext(), dimension, spaceId, adIsTestmode, false);
        ((AdStaticView) super.bannerView).addWrapperListener(this);
        AdFloatingLayout.this.setupCloseButton();
        super.bannerView.setId(1000001);

        attachBanner();
    }



    /**
     * Reusing the banner's existing layout params, centres it horizontally in the wrapper view,
     * then requests ads with a default AdRequest. Clearing animationStarted lets the next
     * onShowableChanged(true) slide the close button in again for the new banner. onAnimationReset
     * then sets the toast direction, and the close button's params are recomputed against the new
     * banner.
     */
    private void attachBanner() {
        if (getBannerView() == null) {
            return;
        }
        animationStarted = false;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bannerView.getLayoutParams());


        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The insert index is this layout's child count minus two, so it depends on how many
        // children exist at this moment.
        mAdWrapperView.addView(super.bannerView, getChildCount()-2, params);


        getBannerView().showBanners(new AdRequest.Builder().getRequest());


        onAnimationReset();

        mAdCloseButton.setLayoutParams(getCloseButtonLayoutParams());
    }

    public void setListener(BannerLayout.AdListener listener) {
        if (getBannerView() == null) {
            return;
        }
        getBannerView().setListener(listener);
    }

    public void clearListener() {
        if (getBannerView() == null) {
            return;
        }
        getBannerView().clearListener();
    }

    public void dismiss() {
        closeBanner();
    }

    public void pause() {
        // instanceof is false for null, so no separate null check is needed.
        if (super.bannerView instanceof AdStaticView) {
            ((AdStaticView) super.bannerView).pause();
        }
    }

    public void resume() {
        if (super.bannerView instanceof AdStaticView) {
            ((AdStaticView) super.bannerView).resume();
        }
    }

    /**
     * Builds the same way as createView: a null url selects the constructor that takes testmode
     * and autoload, any other value the URL constructor. The view also gets this layout as wrapper
     * listener and id 1000001.
     */
    private AdStaticView createBannerView(String url) {
        AdStaticView adView;
        if (url == null) {
            adView = new AdStaticView(getContext(), dimension, spaceId, testmode, autoload);
        } else {
            adView = new AdStaticView(getContext(), dimension, spaceId, "", url, true);
        }
        adView.addWrapperListener(this);
        adView.setId(1000001);
        return adView;
    }

    @Override
    protected View createView(String url) {
        if (url == null) {
            AdStaticView adView = new AdStaticView(getContext(),dimension, spaceId, testmode, autoload);

            adView.addWrapperListener(this);
            adView.setId(1000001);
            return adView;
        } else {
            AdStaticView adView = new AdStaticView(getContext(),dimension, spaceId, "", url, true);

            adView.addWrapperListener(this);
            adView.setId(1000001);
            return adView;
        }
    }

    @Override
    protected void setWrapperListener(OrmmaView.WrapperListener wrapperListener) {
        // Only an AdStaticView receives the listener; otherwise it is dropped.
        if (getBannerView() == null) {
            return;
        }
        getBannerView().setWrapperListener(wrapperListener);
    }

    @Override
    protected void parseAttributes(final AttributeSet attrs) {
        Dimension dimension = new Dimension(0, 0);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("space_id")) {
                spaceId = attrs.getAttributeValue(i);
            } else if (attrs.getAttributeName(i).equals("testmode")) {
                testmode = attrs.getAttributeBooleanValue(i, false);
            } else if (attrs.getAttributeName(i).equals("dimension")) {
                dimension = Dimension.prepareDimension(attrs.getAttributeValue(i));
            } else if (attrs.getAttributeName(i).equals("mad_width")) {
                dimension.setWidth(attrs.getAttributeIntValue(i, 0));
            } else if (attrs.getAttributeName(i).equals("mad_height")) {
                dimension.setHeigth(attrs.getAttributeIntValue(i, 0));
            } else if (attrs.getAttributeName(i).equals("autoload")) {
                autoload = attrs.getAttributeBooleanValue(i, false);
            } else if (attrs.getAttributeName(i).equals("mad_url")) {
                url = attrs.getAttributeValue(i);
            }
        }

        // If either side is still 0, the stored dimension and the scaled banner size keep their
        // previous values.
        if (dimension.getHeigth() == 0 || dimension.getWidth() == 0) {
            return;
        }

        this.dimension = dimension;

        applyDensity(getContext(), dimension);

    }

    /**
     * Converts the unscaled size to pixels by multiplying by the display density and truncating,
     * e.g. 320x50 at density 1.5 gives bannerWidth 480 and bannerHeight 75.
     */
    private void applyDensity(final Context context, final Dimension dimension) {
        float density = DisplayUtils.getDensity(context);

        this.bannerWidth = (int) (dimension.getWidth() * density);
        this.bannerHeight = (int) (dimension.getHeigth() * density);
    }

    /**
     * Shows the close button, adds it to the wrapper view if it has no parent yet, and starts the
     * slide animation; does nothing when animation is disabled.
     */
    private void animateCloseButton() {
        if (!animateEnabled) {
            return;
        }

        Animation animation = createSlideAnimation();

        mAdCloseButton.setVisibility(View.VISIBLE);
        if (mAdCloseButton.getParent() == null) {
            mAdWrapperView.addView(mAdCloseButton);
        }
        mAdCloseButton.startAnimation(animation);
    }

    /**
     * A one-second vertical slide sized from the scaled banner dimension, moving down for
     * bottom-aligned layouts and up otherwise.
     */
    private Animation createSlideAnimation() {
        Dimension scaledDimension = new Dimension(bannerWidth,bannerHeight);

        AnimationFactory animationFactory = new AnimationFactory(scaledDimension);
        Animation animation;
        if (bottomAligned) {
            animation = animationFactory.createAnimation(new AnimationParams(1000L, AnimationParams.Type.ANIMATION_VERTICAL_DOWN), -1);
        } else {
            animation = animationFactory.createAnimation(new AnimationParams(1000L, AnimationParams.Type.ANIMATION_VERTICAL_UP), -1);
        }
        return animation;
    }

    @Override
    protected void layoutCloseButtonBottom(final float density, final RelativeLayout.LayoutParams lp) {
        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        bannerParams.addRule(RelativeLayout.BELOW, 100002);

        lp.bottomMargin = -(int) (14.0f * density + 0.5f);
    }

    @Override
    protected void layoutCloseButtonTop(final float density, final RelativeLayout.LayoutParams lp) {
        lp.addRule(RelativeLayout.BELOW, 1000001);

        lp.topMargin = -(int) (14.0f * density + 0.5f);
    }

    @Override
    protected Dimension getScaledDimension() {
        return new Dimension(bannerWidth, bannerHeight);
    }

    /**
     * Returns the banner only when it is an AdStaticView, so callers treat any other view the same
     * as no banner.
     */
    private AdStaticView getBannerView() {
        if (super.bannerView == null)  {
            return null;
        }

        if (super.bannerView instanceof  AdStaticView) {
            return (AdStaticView) super.bannerView;
        }
        return null;
    }

    @Override
    public void onBannerLoaded() {

    }

    @Override
    public void onShowableChanged(boolean showable) {
        adReady = showable;
        if (showable) {
            bannerView.setVisibility(View.VISIBLE);
            if (mAdCloseButton != null) {
                if ( mAdCloseButton.getVisibility() != View.VISIBLE) {
                    mAdCloseButton.setVisibility(View.VISIBLE);
                }
            }

            if (!animationStarted) {
                this.animationStarted = true;

                if (!animateEnabled) {
                    return;
                }

                Animation animation = createSlideAnimation();

                mAdCloseButton.setVisibility(View.VISIBLE);
                // The button is added to the wrapper only when it has no parent, so it is never
                // added twice.
                if (mAdCloseButton.getParent() == null) {
                    mAdWrapperView.addView(mAdCloseButton);
                }
                mAdCloseButton.startAnimation(animation);
            }
        } else {
            this.bannerView.setVisibility(View.GONE);
            if (mAdCloseButton != null) {
                if ( mAdCloseButton.getVisibility() != View.GONE) {
                    mAdCloseButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onMadAnimationStart() {

    }

    @Override
    public void onMadAnimationEnd() {
    }

    // Message 1 passes a request to the banner, message 2 recreates the banner view
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Message 1 does nothing when no AdStaticView is attached at delivery time.
            if (msg.what == 1) {
                AdRequest request = (AdRequest) msg.getData().getSerializable("request");

                AdStaticView adView = getBannerView();
                if (adView == null) {
                    return;
                }
                adView.showBanners(request);
            }

            // Message 2 reads an optional "url" string: absent or null builds a plain space-id
            // banner, otherwise a URL banner with the same dimension and space id.
            if (msg.what == 2) {
                final Context context = getContext();

                String url = msg.getData().getString("url");
                if (url == null) {
                    AdFloatingLayout.super.bannerView = new AdStaticView(context, dimension, spaceId);
                } else {
                    AdFloatingLayout.super.bannerView = new AdStaticView(context, dimension, spaceId, "standard", url, true);
                }

                // Close button setup runs before the id is assigned and before attachBanner
                // inserts the view.
                AdFloatingLayout.this.setupCloseButton();

                AdFloatingLayout.super.bannerView.setId(1000001);

                attachBanner();
            }
        }

    };

}
