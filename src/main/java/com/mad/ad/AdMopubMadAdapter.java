/*
 * Adapts a banner ad view to the MoPub custom-event banner interface. The app places the adapter
 * that owns the ad view into MoPub's local extras, and loadBanner locates it under a fixed key and
 * then works through it as mediator. A first load runs a background preparation that starts the
 * rotation and waits up to 5 seconds for the view to report itself showable; later loads report at
 * once. Expand, collapse and click events from the view are forwarded to MoPub, and onInvalidate
 * releases the shown banner.
 */
package com.mad.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mad.ad.simple.BannerLayout;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import unnamed.WrapperListener;

public class AdMopubMadAdapter extends CustomEventBanner implements WrapperListener {

    final private static String TAG = "AdMopubMadAdapter";
    /**
     * Key under which getLocalExtra stores the adapter and loadBanner looks it up; the two must
     * match.
     */
    final private static String EXTRA_KEY = "mopubExtraKey";

    /**
     * View where all banners are loaded
     */
    AdStaticView adView;

    /**
     * {@link Dimension} of the ad view
     */
    private Dimension dimension;
    private String spaceId;

    private String adUnitId;
    private Boolean testmode = false;
    private Context context;

    /**
     * True until the first background preparation begins; later loads skip the wait and report
     * immediately.
     */
    private Boolean firstRequest = true;
    /**
     * Updated by onShowableChanged; decides whether showAd reports a loaded banner or NO_FILL.
     */
    private boolean showable = false;

    public AdMopubMadAdapter() {
    }

    public AdMopubMadAdapter(Context context, Dimension dimension, String spaceId) {
        this.dimension = dimension;
        this.spaceId = spaceId;
        this.context = context;
        createAdView();
    }

    public AdMopubMadAdapter(Context context, Dimension dimension, String spaceId, boolean testmode) {
        this.dimension = dimension;
        this.spaceId = spaceId;
        this.context = context;
        this.testmode = testmode;
        createAdView();
    }

    /**
     * Requires an existing ad view, since it also writes the request into the view's options.
     */
    public void setRequest(AdRequest request) {
        this.request = request;
        adView.getOptions().setRequest(request);
    }

    private void createAdView() {
        long duration = 0;
        if (adView != null)
            duration = adView.getDuration();
        adView = new AdStaticView(context, dimension, spaceId, testmode);
        adView.addWrapperListener(this);
        adView.setVisibility(LinearLayout.VISIBLE);
        if (duration != 0)
            adView.setDuration(duration);
        // Forwards every view event to the optional local listener; resize and expand also tell
        // MoPub the banner expanded, and the two close events tell it the banner collapsed.
        adView.setListener(new BannerLayout.AdListener() {
            public final void onReady() {
                if (listener != null)
                    listener.onReady();
            }

            public final void onResize() {
                if (listener != null)
                    listener.onResize();
                if (mediationListener != null)
                    mediationListener.onBannerExpanded();
            }

            public final void onExpand() {
                if (listener != null)
                    listener.onExpand();
                if (mediationListener != null)
                    mediationListener.onBannerExpanded();
            }

            public final void onResizeClose() {
                if (listener != null)
                    listener.onResizeClose();
                if (mediationListener != null)
                    mediationListener.onBannerCollapsed();
            }

            public final void onExpandClose() {
                if (listener != null)
                    listener.onExpandClose();
                if (mediationListener != null)
                    mediationListener.onBannerCollapsed();
            }

            // Clicks are reported to MoPub as banner clicks in addition to the local listener.
            public final void onClick() {
                if (listener != null)
                    listener.onClick();
                if (mediationListener != null)
                    mediationListener.onBannerClicked();
            }

            public final void onGetResponse(AdResponseStatus status) {
                if (listener != null)
                    listener.onGetResponse(status);
            }
        });
    }

    public final Long getDuration() {
        return adView.getDuration();
    }

    public final void setDuration(Long duration) {
        adView.setDuration(duration);
    }

    private BannerLayout.AdListener listener = null;

    public final void setListener(BannerLayout.AdListener listener) {
        this.listener = listener;
    }

    public final void clearListener() {
        this.listener = null;
    }

    public String getSpaceId() {
        return adView.getSpaceId();
    }

    public void setSpaceId(String spaceId) {
        adView.setSpaceId(spaceId);
    }

    public boolean isTestmode() {
        return testmode;
    }

    public void setTestmode(boolean testmode) {
        this.testmode = testmode;
        if (adView != null)
            adView.setTestmode(testmode);
    }

    public boolean isCurrentlyAnimated() {
        return adView.isCurrentlyAnimated();
    }

    /**
     * Assigned on the mediator per load and cleared by onInvalidate, so events after invalidation
     * are no longer reported to MoPub.
     */
    private CustomEventBannerListener mediationListener;

    /**
     * Local extras holding this adapter under the extra key
     */
    public Map<String,Object> getLocalExtra() {
        // A new map holding only this adapter is returned on each call; passing it as local extras
        // lets loadBanner find this instance.
        Map<String,Object> map = new HashMap<String, Object>();
        map.put (EXTRA_KEY, this);
        return map;
    }

    /** {@inheritDoc} */
    @Override
    public void loadBanner(Context context,
                              CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        Log.i(TAG, "Loading MADNET Ad...");
        Object adapterWrapperPointer = localExtras.get(EXTRA_KEY);
        // A missing or wrong-type extra is a configuration error, while a found adapter whose view
        // was dismissed fails as UNSPECIFIED.
        if ((adapterWrapperPointer == null) || (!(adapterWrapperPointer instanceof AdMopubMadAdapter))) {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.w(TAG, "You should use an AdMopubMadAdapter instance as extra for CustomEvent");
            return;
        }
        // From here on, state is read and written on the adapter from the extras, which may not be
        // the instance MoPub called.
        mediator = (AdMopubMadAdapter) adapterWrapperPointer;
        if (mediator.adView == null) {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
            return;
        }
        mediator.mediationListener = customEventBannerListener;
        // A default request is installed when none was set; no targeting from MoPub is merged in,
        // so the request stays as the app set it.
        if (mediator.request == null) {
            mediator.setRequest(new AdRequest.Builder().getRequest());
        }
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            private Void prepare() {
                Thread.currentThread().setName("AdMopub AsyncTask");
                Log.i(TAG, "This is first time for MADNET at this container, we must prepare...");
                // Cleared before waiting so that a second load during or after this preparation
                // goes straight to showAd.
                mediator.firstRequest = false;
                if (mediator == null || mediator.adView == null) {
                    Log.w(TAG, "Mediator was destroyed - stop all actions");
                } else {
                    // adView is checked again afterwards because dismiss may null it during
                    // showBanners.
                    mediator.adView.showBanners(mediator.request);
                    if (mediator == null || mediator.adView == null) {
                        Log.w(TAG, "Mediator was destroyed - stop all actions");
                    } else {
                        // Waits on the interned "lock" literal shared with onShowableChanged and
                        // dismiss, waking on a notifyAll or after 5000 ms, whichever comes first.
                        synchronized ("lock") {
                            try {
                                Log.i(TAG, "Rotation launched");
                                "lock".wait(5000);
                                Log.i(TAG, "Loading complete, see result below");
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
                return null;
            }

            // AsyncTask delivers this on the UI thread, where MoPub receives the load result.
            @Override
            protected void onPostExecute(Void result) {
                showAd();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return prepare();
            }

            private void showResult() {
                showAd();
            }
        };
        // The first load runs on a new cached thread pool where available, keeping the up to 5
        // second wait off the default serial executor.
        if (mediator.firstRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                asyncTask.execute();
            }
        } else {
            showAd();
        }
    }

    /**
     * Does nothing once the mediator is cleared or its view is dismissed; otherwise it reports
     * either onBannerLoaded with the view or onBannerFailed with NO_FILL.
     */
    private void showAd() {
        if (mediator == null || mediator.adView == null)
            return;
        if (!mediator.showable) {
            Log.v(TAG, "MADNET can't show Ad right now... return control to Mopub");
            mediator.mediationListener.onBannerFailed(MoPubErrorCode.NO_FILL);
        } else {
            Log.i(TAG, "Ad recieved, showing...");
            mediator.mediationListener.onBannerLoaded(mediator.adView);
        }
    }

    private AdRequest request = null;
    /**
     * Null until loadBanner finds the extra, and null again after onInvalidate; showAd and
     * onInvalidate both check it first.
     */
    private AdMopubMadAdapter mediator;

    /**
     * @see CustomEventBanner
     */
    @Override
    public void onInvalidate() {
        // Releases the banner MoPub showed: it is collapsed, taken off the screen and no longer
        // reports to MoPub. The adapter from the extras keeps its ad view for later requests.
        if (mediator == null || mediator.adView == null)
            return;
        mediator.adView.collapse();
        if (mediator.adView.getParent() instanceof ViewGroup)
            ((ViewGroup) mediator.adView.getParent()).removeView(mediator.adView);
        mediator.mediationListener = null;
        mediator = null;
    }

    /**
     * Release resources and free container
     */
    public void dismiss() {
        // Nulling the view ends any preparation or pending showAd, and notifyAll wakes a waiting
        // task early instead of after the full 5 seconds.
        if (adView != null) {
            adView.dismiss();
            adView = null;
            synchronized ("lock") {
                "lock".notifyAll();
            }
        }
    }

    /**
     * Pause the ad view
     */
    public void pause() {
        if (adView != null)
            adView.pause();
    }

    /**
     * Resume the ad view
     */
    public void resume() {
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onBannerLoaded() {

    }

    @Override
    public void onShowableChanged(boolean value) {
        // The flag is set before the notify so that the woken preparation reports the new state.
        showable = value;
        synchronized ("lock") {
            "lock".notifyAll();
        }
    }

    @Override
    public void onMadAnimationStart() {

    }

    @Override
    public void onMadAnimationEnd() {

    }
}
