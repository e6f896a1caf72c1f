/*
 * Shows banner ads through BannerLayout and adds an optional close button controlled by a
 * FeatureManager. Every constructor first runs the superclass constructor and then creates the
 * FeatureManager with mOptions.spaceId and CloseFeatureCallback, which builds the button when its
 * flag is true. showBanners stores the request in mOptions and asks the loader for an immediate
 * load. A tap on the close button goes to an OnCloseListener registered through
 * setFeatureListener, or else calls dismiss.
 */
package com.mad.ad;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mad.ad.simple.BannerLayout;
import com.mad.view.OrmmaView;

import unnamed.FeatureManager;
import unnamed.Utils;

/**
 * Static ad view
 */
public final class AdStaticView extends BannerLayout {
    @SuppressWarnings("unused")
    private static final String logTag = "AdStaticView";

    private boolean useInternalBrowser = true;
    private AdStaticView.OnCloseListener closeListener;
    private FeatureManager featureManager;

    /**
     * A field initializer runs after the superclass constructor returns and before each
     * constructor body, so the callback already exists when FeatureManager receives it.
     */
    private FeatureManager.Callback featureCallback = new CloseFeatureCallback();

    /**
     * Side length of the close button before scaling. createCloseParams multiplies it by the
     * screen density, so a density of 2.0 gives 64 pixels.
     */
    private static final float closeButtonSize = 32;
    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (closeListener != null) {
                closeListener.onCloseRequested(v);
            } else {
                dismiss();
            }
        }

    };

    /**
     * Interface to be implemented to listen for ad view
     * closing. Use {@link AdStaticView#setFeatureListener(String, Object)} to
     * pass a new implementation
     */
    public static interface OnCloseListener {
        /**
         * Closing has been requested by the user
         *
         * @param view Ad banner view to be closed
         */
        public void onCloseRequested(View view);

        /**
         * Closing request is being fulfilled.
         *
         * @param view Ad Banner view
         */
        public void onCloseSuccess(View view);
    }

    public AdStaticView(Context c, Dimension dim, String apiId, boolean testmode) {
        super(c, dim, apiId, testmode);
        // FeatureManager gets the space id held at construction. setSpaceId later reassigns
        // mOptions.spaceId but does not change the String already passed here.
        featureManager = new FeatureManager(featureCallback, mOptions.spaceId);
    }

    public AdStaticView(Context c, Dimension dim, String apiId) {
        super(c, dim, apiId);
        featureManager = new FeatureManager(featureCallback, mOptions.spaceId);
    }

    @Deprecated
    public AdStaticView(Context c, Dimension dim, String apiId, String serverUrl, String urlHost, boolean testmode) {
        super(c, dim, apiId, urlHost, testmode);
        featureManager = new FeatureManager(featureCallback, mOptions.spaceId);
    }

    public AdStaticView(Context c, AttributeSet a) {
        super(c, a);
        featureManager = new FeatureManager(featureCallback, mOptions.spaceId);
    }

    public AdStaticView(Context c, AttributeSet a, int defStyle) {
        super(c, a, defStyle);
        featureManager = new FeatureManager(featureCallback, mOptions.spaceId);
    }

    protected AdStaticView(Context context, Dimension dim, String apiId, boolean testmode, boolean useCache) {
        super(context, dim, apiId, testmode, useCache);
        featureManager = new FeatureManager(featureCallback, mOptions.spaceId);
    }

    /**
     * Use this method to send an ad request.
     *
     * @param request {@link AdRequest} object with specified request parameters
     */
    public void showBanners(AdRequest request) {
        mOptions.setRequest(request);
        // The request is stored in mOptions first, so the load scheduled with a zero delay uses
        // it.
        loader.scheduleLoad(0L);
    }

    /**
     * Pauses the ad updates.
     */
    public void pause() {
        loader.pause();
    }

    /**
     * Resumes the ad updates.
     */
    public void resume() {
        loader.resume();
    }

    public Long getDuration() {
        return mOptions.duration;
    }

    public String getSpaceId() {
        return mOptions.spaceId;
    }

    public void setSpaceId(String value) {
        mOptions.spaceId = value;
    }

    public boolean isTestmode() {
        return mOptions.testmode;
    }

    public void setTestmode(boolean value) {
        mOptions.testmode = value;
    }

    public boolean isCurrentlyAnimated() {
        return isAnimationInProgress();
    }

    @Deprecated
    public void setUseInternalBrowser(boolean flag) {
        useInternalBrowser = flag;
        OrmmaView.applyBrowserSettings();
        OrmmaView.applyBrowserSettings();
    }

    @Deprecated
    public boolean isUseInternalBrowser() {
        return useInternalBrowser;
    }

    /**
     * Clamped to the range 1 to 5000.
     */
    public void setDuration(Long d) {
        // Clamps the value into 1 to 5000, so 0 becomes 1 and 9000 becomes 5000. A null argument
        // throws NullPointerException when it is unboxed for the comparison.
        if (d < 1) {
            d = 1L;
        }
        if (d > 5000) {
            d = 5000L;
        }
        mOptions.duration = d;
    }

    @Override
    public void setListener(AdListener adListener) {
        super.setListener(adListener);
    }

    @Override
    public void clearListener() {
        super.clearListener();
    }

    private ImageButton createCloseButton() {
        StateListDrawable drawable = new StateListDrawable();
        // Only the not-pressed state carries the close.png image, so no entry of the
        // StateListDrawable matches while the button is pressed.
        drawable.addState(new int[] { -android.R.attr.state_pressed }, new BitmapDrawable(Utils.loadBitmap(getContext(), "close.png", true)));
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundDrawable(drawable);
        button.setOnClickListener(closeClickListener);
        button.setVisibility(View.GONE);
        return button;
    }

    private RelativeLayout.LayoutParams createCloseParams() {
        float density = Utils.getDensity(getContext());
        // The cast truncates, so 32 at a density of 1.33 gives 42 pixels, not 42.56.
        int dimen = (int) (closeButtonSize * density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimen, dimen);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return params;
    }

    /**
     * Stores the listener only when it implements OnCloseListener and the named feature was added
     * to featureManager. Returns whether it was stored, and a stored listener replaces any earlier
     * one.
     */
    public boolean setFeatureListener(String name, Object listener) {
        if (listener instanceof AdStaticView.OnCloseListener) {
            if (featureManager.hasFeature(name)) {
                this.closeListener = (AdStaticView.OnCloseListener) listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public void dismiss() {
        // The listener hears onCloseSuccess before the superclass dismiss runs.
        if (closeListener != null) {
            closeListener.onCloseSuccess(this);
        }
        super.dismiss();
    }

    public void addFeature(String featureName) {
        featureManager.addFeature(featureName);
    }

    /**
     * Creates the close button when the feature manager enables it.
     */
    private class CloseFeatureCallback implements FeatureManager.Callback {

        @Override
        public boolean acceptFlag(boolean flag) {
            // With the flag false, the closeButton field is left as it was. The method returns
            // true in both cases.
            if (flag) {
                closeButton = createCloseButton();
                closeButton.setLayoutParams(createCloseParams());
            }
            return true;
        }

    }
}
