package com.mad.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mad.ad.simple.BannerLayout;
import com.mad.view.OrmmaView;

import unnamed.DisplayUtils;
import unnamed.Utils;

/**
 * A layout that floats a banner with a close button. The banner (id 1000001) and the close button
 * (id 100002) sit in a wrapper view (id 1000000); the button goes to the banner's top or bottom
 * edge as the subclass lays it out, and a click on it closes the layout.
 */
public abstract class BaseFloatingLayout extends RelativeLayout {

    protected View bannerView;
    protected View mAdCloseButton;
    protected RelativeLayout mAdWrapperView;

    /**
     * Whether this layout sits at the bottom of its parent
     */
    protected boolean bottomAligned;
    protected boolean animationStarted;
    protected boolean adReady;
    protected boolean animateEnabled = true;

    /**
     * Banner size in pixels
     */
    protected int bannerWidth;
    protected int bannerHeight;

    public BaseFloatingLayout(Context context) {
        super(context);
    }

    public BaseFloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFloatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the wrapper, the banner from createView and the close button.
     */
    protected void initView(String url) {
        mAdWrapperView = new RelativeLayout(getContext());
        mAdWrapperView.setId(1000000);
        addView(mAdWrapperView, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        bannerView = createView(url);
        RelativeLayout.LayoutParams params = bannerView.getLayoutParams() == null
                ? new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                : new RelativeLayout.LayoutParams(bannerView.getLayoutParams());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mAdWrapperView.addView(bannerView, params);

        setupCloseButton();
        mAdWrapperView.addView(mAdCloseButton, getCloseButtonLayoutParams());

        setWrapperListener(new OrmmaView.WrapperListener() {
            @Override
            public void onBannerLoaded() {
                onReadyFired();
            }

            @Override
            public void onShowableChanged(boolean showable) {
            }

            @Override
            public void onMadAnimationStart() {
            }

            @Override
            public void onMadAnimationEnd() {
            }
        });
        onAnimationReset();
    }

    /**
     * Makes the close button once; it stays hidden until the banner is showable.
     */
    protected void setupCloseButton() {
        if (mAdCloseButton != null) {
            return;
        }
        ImageButton button = new ImageButton(getContext());
        button.setId(100002);
        button.setImageBitmap(Utils.loadBitmap(getContext(), "close.png", true));
        button.setBackgroundColor(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBanner();
            }
        });
        button.setVisibility(View.GONE);
        mAdCloseButton = button;
    }

    /**
     * Hides the layout and its close button and stops the banner.
     */
    protected void closeBanner() {
        adReady = false;
        if (mAdCloseButton != null) {
            mAdCloseButton.setVisibility(View.GONE);
        }
        setVisibility(View.GONE);
        if (bannerView instanceof BannerLayout) {
            ((BannerLayout) bannerView).dismiss();
        }
    }

    /**
     * A 32 dp square at the banner's right edge; a bottom-aligned layout uses the top placement,
     * any other the bottom placement.
     */
    protected RelativeLayout.LayoutParams getCloseButtonLayoutParams() {
        float density = DisplayUtils.getDensity(getContext());
        int width = (int) (32.0f * density);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, 1000001);

        // The bottom placement puts the banner below the button; that rule is dropped first so a
        // switch to the top placement leaves no circular rule.
        if (bannerView != null && bannerView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) bannerView.getLayoutParams()).removeRule(RelativeLayout.BELOW);
        }
        if (bottomAligned) {
            layoutCloseButtonTop(density, lp);
        } else {
            layoutCloseButtonBottom(density, lp);
        }
        return lp;
    }

    /**
     * Notes whether the parent puts this layout at its bottom, and lays the close button out again
     * when that changes.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        boolean bottom = false;
        if (params instanceof RelativeLayout.LayoutParams) {
            bottom = ((RelativeLayout.LayoutParams) params).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0;
        } else if (params instanceof FrameLayout.LayoutParams) {
            bottom = (((FrameLayout.LayoutParams) params).gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
        }
        if (bottom == bottomAligned) {
            return;
        }
        bottomAligned = bottom;
        if (mAdCloseButton != null && bannerView != null) {
            mAdCloseButton.setLayoutParams(getCloseButtonLayoutParams());
        }
        onAnimationReset();
    }

    protected abstract void onAnimationReset();

    /**
     * Called when the banner has loaded an ad
     */
    protected abstract void onReadyFired();

    protected abstract View createView(String url);

    protected abstract void setWrapperListener(OrmmaView.WrapperListener wrapperListener);

    protected abstract void parseAttributes(AttributeSet attrs);

    protected abstract void layoutCloseButtonBottom(float density, RelativeLayout.LayoutParams lp);

    protected abstract void layoutCloseButtonTop(float density, RelativeLayout.LayoutParams lp);

    protected abstract Dimension getScaledDimension();
}
