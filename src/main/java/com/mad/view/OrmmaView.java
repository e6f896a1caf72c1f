/*
 * Shows ad HTML in a WebView and lets the ad change the size of a separate banner view that holds
 * it. A tapped link is never loaded here: the listener gets onClick and the URL is opened by an
 * ACTION_VIEW intent. Script calls on the "ormma" bridge are posted to the main thread, where
 * expand, resize and collapse rewrite the banner's LayoutParams. The size the banner had before
 * its first change is saved, and the expanded and resized flags keep it saved until collapse puts
 * it back. The ad listener is optional, and every callback checks it for null.
 */
package com.mad.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mad.ad.simple.BannerLayout;
import unnamed.Utils;

/**
 * Shows an ad's HTML. A tapped link is reported as a click and opened with ACTION_VIEW; the ad's
 * script can call ormma.expand(), ormma.resize(width, height) and ormma.close(), which change the
 * size of the banner holding this view.
 */
public class OrmmaView extends WebView {

    /**
     * Banner state callbacks
     */
    public interface WrapperListener {
        void onBannerLoaded();

        void onShowableChanged(boolean showable);

        void onMadAnimationStart();

        void onMadAnimationEnd();
    }

    /**
     * The view whose LayoutParams expand, resize and collapse change; this WebView itself is never
     * resized.
     */
    private final View banner;
    /**
     * Main-looper handler used by Bridge, so a size change happens only when the main looper next
     * runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerLayout.AdListener adListener;
    /**
     * While either flag is set, the saved collapsed size is kept; collapse clears both flags.
     */
    private boolean expanded;
    private boolean resized;
    /**
     * Copied from LayoutParams, so these can hold MATCH_PARENT or WRAP_CONTENT as well as pixel
     * sizes.
     */
    private int collapsedWidth;
    private int collapsedHeight;

    public OrmmaView(Context context, View banner) {
        super(context);
        this.banner = banner;
        // The ad's script and the "ormma" bridge only work with JavaScript on.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (adListener != null) {
                    adListener.onClick();
                }
                // Returning true below cancels the load in this view, so every link leaves the ad
                // and goes to whatever handles the intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity from a Context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return true;
            }
        });
        // The name given here is the global the ad's script calls, such as ormma.expand().
        addJavascriptInterface(new Bridge(), "ormma");
    }

    /**
     * Works on the process-wide CookieManager, so it affects every WebView in the app, not just
     * this one.
     */
    public static void applyBrowserSettings() {
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public void setAdListener(BannerLayout.AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Grows the banner to fill its parent.
     */
    public void expand() {
        // Flags and reports only when a size was applied; with no LayoutParams nothing changes and
        // no callback runs.
        if (setBannerSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) {
            expanded = true;
            if (adListener != null) {
                adListener.onExpand();
            }
        }
    }

    /**
     * Sets the banner's size in density-independent units.
     */
    public void resize(int width, int height) {
        float density = Utils.getDensity(getContext());
        // The cast truncates: at density 2, resize(160, 25) gives 320x50 pixels; at density 1.5, a
        // height of 25 gives 37.5, which becomes 37.
        if (setBannerSize((int) (width * density), (int) (height * density))) {
            resized = true;
            if (adListener != null) {
                adListener.onResize();
            }
        }
    }

    /**
     * Gives the banner back the size it had before expand or resize.
     */
    public void collapse() {
        // With nothing to restore, returns without a callback, so a repeated close reports
        // nothing.
        if (!expanded && !resized) {
            return;
        }
        ViewGroup.LayoutParams params = banner.getLayoutParams();
        params.width = collapsedWidth;
        params.height = collapsedHeight;
        banner.setLayoutParams(params);
        // Read before the flags are cleared; if a resize followed an expand, both flags are set
        // and only onExpandClose is reported.
        boolean wasExpanded = expanded;
        expanded = false;
        resized = false;
        if (adListener != null) {
            if (wasExpanded) {
                adListener.onExpandClose();
            } else {
                adListener.onResizeClose();
            }
        }
    }

    /**
     * Returns false when the banner has no LayoutParams yet, for example before it is added to a
     * parent; the flags then stay unchanged.
     */
    private boolean setBannerSize(int width, int height) {
        ViewGroup.LayoutParams params = banner.getLayoutParams();
        if (params == null) {
            return false;
        }
        // The size is saved only on the first change, so expand followed by resize still collapses
        // to the original size.
        if (!expanded && !resized) {
            collapsedWidth = params.width;
            collapsedHeight = params.height;
        }
        params.width = width;
        params.height = height;
        banner.setLayoutParams(params);
        return true;
    }

    /**
     * The "ormma" object seen by the ad's script; its calls come off the main thread.
     */
    public final class Bridge {
        @JavascriptInterface
        public void expand() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OrmmaView.this.expand();
                }
            });
        }

        @JavascriptInterface
        public void resize(final int width, final int height) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OrmmaView.this.resize(width, height);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Bridge has no collapse method, so this calls OrmmaView.collapse.
                    collapse();
                }
            });
        }
    }
}
