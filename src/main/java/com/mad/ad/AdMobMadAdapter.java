/*
 * Adapts a banner ad view to the Google AdMob custom-event mediation interface. The adapter
 * instance passed as the custom-event extra owns the ad view and its request, and requestBannerAd
 * reads and writes state through that instance, stored in mediator. On the first request a
 * background task starts the banner rotation and waits for the view to report whether it is
 * showable; every request ends in showAd, which reports either a received ad or a failure to
 * AdMob. onShowableChanged and dismiss wake that waiting task through the shared "lock" monitor.
 */
package com.mad.ad;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.mad.ad.simple.BannerLayout;

import java.util.concurrent.Executors;

import unnamed.Animations;
import unnamed.WrapperListener;

/**
 * CustomEventBanner for admob that wraps an {@link AdStaticView}.
 * An instance has to be passed as the custom event extra.
 * CustomEventBannerListener calls are provided,
 * See {@link AdStaticView} for more
 */
public final class AdMobMadAdapter implements CustomEventBanner, WrapperListener {

    /**
     * TAG log for debugging purpose
     */
    final private static String TAG = "AdMobMadAdapter";

    /**
     * Container where all banners are loaded
     */
    AdStaticView adView;

    /**
     * {@link Dimension} of the ad view
     */
    private Dimension dimension;

    /**
     * spaceId of the ad view
     */
    private String spaceId;
    private String adUnitId;

    /**
     * Whether the ad view runs in test mode
     */
    private Boolean testmode = false;

    /**
     * Context used to create the ad view
     */
    private Context context;

    /**
     * Stays true until the first background preparation starts; after that, requests report the
     * current showable state at once without waiting.
     */
    private Boolean firstRequest = true;
    /**
     * Set only by onShowableChanged from the ad view; showAd reads it to choose between reporting
     * a received ad and a failed request.
     */
    private boolean showable = false;

    /**
     * Creates an adapter without an ad view.
     * @deprecated use a constructor that creates the ad view
     */
    @Deprecated
    public AdMobMadAdapter() {
    }

    /**
     * Creates the adapter and its ad view
     * @param context
     * @param dimension
     * @param spaceId
     */
    public AdMobMadAdapter(Context context, Dimension dimension, String spaceId) {
        this.dimension = dimension;
        this.spaceId = spaceId;
        this.context = context;
        createAdView();
    }

    public AdMobMadAdapter(Context context, Dimension dimension, String spaceId, boolean testmode) {
        this.dimension = dimension;
        this.spaceId = spaceId;
        this.context = context;
        this.testmode = testmode;
        createAdView();
    }

    /**
     * Keeps the request both here, for the mediation path, and in the ad view's options; adView
     * must already exist or this throws.
     */
    public final void setRequest (AdRequest request) {
        this.request = request;
        adView.getOptions().setRequest(request);
    }

    /**
     * A nonzero duration from an existing view is carried over to the new one, and zero means
     * there is nothing to restore. The inner listener forwards each ad view event to the optional
     * listener and sends clicks on to AdMob as well.
     */
    private void createAdView() {
        long duration = 0;
        if (adView != null)
            duration = adView.getDuration();
        adView = new AdStaticView(context, dimension, spaceId, testmode);
        adView.addWrapperListener(this);
        adView.setVisibility(LinearLayout.VISIBLE);
        if (duration != 0)
            adView.setDuration (duration);
        adView.setListener(new BannerLayout.AdListener() {
            public final void onReady() {
                if (listener != null)
                    listener.onReady();
            }

            public final void onResize() {
                if (listener != null)
                    listener.onResize();
            }

            public final void onExpand() {
                if (listener != null)
                    listener.onExpand();
            }

            public final void onResizeClose() {
                if (listener != null)
                    listener.onResizeClose();
            }

            public final void onExpandClose() {
                if (listener != null)
                    listener.onExpandClose();
            }

            // Only clicks are forwarded to AdMob; resize and expand events go only to the local
            // listener.
            public final void onClick() {
                if (listener != null)
                    listener.onClick();
                if (mediationListener != null)
                    mediationListener.onClick();
            }

            public final void onGetResponse(AdResponseStatus status) {
                if (listener != null)
                    listener.onGetResponse(status);
            }
        });
    }

    /**
     * proxy
     */
    public final Long getDuration() {
        return adView.getDuration();
    }

    /**
     * proxy
     */
    public final void setDuration (Long duration) {
        adView.setDuration(duration);
    }

    /**
     * Optional app-side listener, set and cleared through the methods below; every forwarding call
     * checks it for null first.
     */
    private BannerLayout.AdListener listener = null;

    public final void setListener(BannerLayout.AdListener listener) {
        this.listener = listener;
    }

    public final void clearListener() {
        this.listener = null;
    }

    /**
     * proxy
     */
    public final String getSpaceId() {
        return adView.getSpaceId();
    }

    /**
     * proxy
     */
    public final void setSpaceId(String spaceId) {
        adView.setSpaceId(spaceId);
    }

    public final boolean isTestmode() {
        return testmode;
    }

    /**
     * proxy
     */
    public final void setTestmode(boolean testmode) {
        // The flag is stored even before an ad view exists, so isTestmode reports it regardless.
        this.testmode = testmode;
        if (adView != null)
            adView.setTestmode(testmode);
    }

    /**
     * Tells whether the ad view is currently animated
     * @return
     */
    public final boolean isCurrentlyAnimated() {
        return adView.isCurrentlyAnimated();
    }

    /**
     * Set on the mediator for each request; showAd reports the result through the listener held by
     * the mediator, not through this instance's field.
     */
    private CustomEventBannerListener mediationListener;

    /**
     * Loads a banner through the {@link AdMobMadAdapter} passed as extra.
     * On the first request the ad view is prepared in the background.
     * @param customEventBannerListener receives the result
     * @param mediationAdRequest targeting data copied into the request
     * @param adapterWrapperPointer the adapter instance holding the ad view
     */
    @Override
    public final void requestBannerAd(final CustomEventBannerListener customEventBannerListener, Activity activity, String label, String serverParameter, AdSize adSize, final MediationAdRequest mediationAdRequest, Object adapterWrapperPointer) {
        Log.i(TAG, "Loading MADNET Ad...");
        if ((adapterWrapperPointer == null) || (!(adapterWrapperPointer instanceof AdMobMadAdapter))) {

            customEventBannerListener.onFailedToReceiveAd();
            Log.w(TAG, "You should use an AdMobMadAdapter instance as extra for CustomEvent");
            return;
        }
        // The instance AdMob calls may be a different object from the one passed as extra, so all
        // further state is accessed through mediator.
        mediator = (AdMobMadAdapter) adapterWrapperPointer;
        if (mediator.adView == null) {
            customEventBannerListener.onFailedToReceiveAd();
            return;
        }
        mediator.mediationListener = customEventBannerListener;
        // With no request set, a default built request is installed so that applyTargeting and
        // showBanners always receive a non-null request.
        if (mediator.request == null) {
            mediator.setRequest(new AdRequest.Builder().getRequest());
        }
        // Targeting from AdMob fills in only the fields the request leaves null, so values the app
        // set itself take precedence.
        applyTargeting(mediationAdRequest, mediator.request);
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            private Void prepare() {
                Thread.currentThread().setName("AdMob AsyncTask");
                Log.i(TAG, "This is first time for MADNET at this container, we must prepare...");
                // Cleared before the wait so that requests arriving later skip preparation and
                // report immediately.
                mediator.firstRequest = false;
                if (mediator == null || mediator.adView == null) {
                    Log.w(TAG, "Mediator was destroyed - stop all actions");
                } else {
                    // The view is checked again after showBanners because dismiss may null adView
                    // while this runs.
                    mediator.adView.showBanners(mediator.request);
                    if (mediator == null || mediator.adView == null) {
                        Log.w(TAG, "Mediator was destroyed - stop all actions");
                    } else {
                        // The literal "lock" is an interned string, so this monitor is the same
                        // object used in onShowableChanged and dismiss, and in the other adapter
                        // class as well. The wait ends on a notifyAll or after 5000 ms; for
                        // example, if the view never reports, the result is read 5 seconds later
                        // with showable still false.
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

            // Runs on the UI thread once the wait ends, so the AdMob listener receives the result
            // there.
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
        // Only a first request pays for preparation; a dedicated cached thread pool is used where
        // executeOnExecutor exists, so the 5 second wait does not hold the default serial
        // executor.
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
     * Returns silently if the mediator or its view is gone, which happens after dismiss; otherwise
     * it reports exactly one of onReceivedAd or onFailedToReceiveAd.
     */
    private void showAd() {
        if (mediator == null || mediator.adView == null)
            return;
        if (!mediator.showable) {
            Log.v(TAG, "MADNET can't show Ad right now... return control to AdMob");
            mediator.mediationListener.onFailedToReceiveAd();
        } else {
            Log.i(TAG, "Ad recieved, showing...");
            mediator.mediationListener.onReceivedAd(mediator.adView);
        }
    }

    /**
     * Copies each targeting field only when the request lacks it and AdMob supplies it. For
     * example, if the request has no gender and AdMob gives MALE, the request gets MALE; if the
     * request already has an age of 30, AdMob's age is ignored.
     */
    private static void applyTargeting(final MediationAdRequest mediationAdRequest,
                                       AdRequest request) {
        if (request.getAge() == null && mediationAdRequest.getAgeInYears()!=null)
            request.setAge(mediationAdRequest.getAgeInYears());
        if (request.getKeywords() == null && mediationAdRequest.getKeywords()!=null)
            request.setKeywords(mediationAdRequest.getKeywords());
        // AdMob's gender is mapped by value: FEMALE and MALE carry over, and any other value
        // becomes UNKNOWN.
        if (request.getGender() == null && mediationAdRequest.getGender()!=null) {
            if (mediationAdRequest.getGender() == com.google.ads.AdRequest.Gender.FEMALE)
                request.setGender(AdRequest.Gender.FEMALE);
            else if (mediationAdRequest.getGender() == com.google.ads.AdRequest.Gender.MALE)
                request.setGender(AdRequest.Gender.MALE);
            else request.setGender(AdRequest.Gender.UNKNOWN);
        }
        if (request.getBirthDay() == null && mediationAdRequest.getBirthday()!=null)
            request.setBirthDay(mediationAdRequest.getBirthday());
        if (request.getGps() == null && mediationAdRequest.getLocation()!=null)
            request.setGps(mediationAdRequest.getLocation());
    }

    private AdRequest request = null;
    /**
     * Points at the adapter passed as extra; destroy and showAd act through it, and stay no-ops
     * while it is null.
     */
    private AdMobMadAdapter mediator;

    /**
     * Collapses the mediator's ad view
     * @see CustomEventBanner
     */
    @Override
    public final void destroy() {
        // Only collapses the view; the mediator and its ad view are kept for later requests.
        if (mediator == null || mediator.adView == null)
            return;
        mediator.adView.collapse();
    }

    /**
     * Selects the toast animation direction
     */
    final void setToastAnimation(boolean full) {
        // Full chooses the downward toast animation, otherwise upward; adView must exist.
        adView.getOptions().animationType = full ? Animations.Type.ANIMATION_TOAST_DOWN : Animations.Type.ANIMATION_TOAST_UP;
    }

    /**
     * Release resources and free container
     */
    public final void dismiss() {
        // Nulling adView makes the preparing task and showAd stop, and the notifyAll wakes a task
        // still in its 5 second wait so that it finishes early.
        if (adView != null) {
            adView.dismiss();
            adView = null;
            synchronized ("lock") {
                "lock".notifyAll();
            }
        }
    }

    /**
     * Pauses the ad view
     */
    public final void pause() {
        if (adView != null)
            adView.pause();
    }

    /**
     * Resumes the ad view
     */
    public final void resume() {
        if (adView != null)
            adView.resume();
    }

    @Override
    public final void onShowableChanged(boolean value) {
        // Storing the flag before notifying ensures that a woken preparation task sees the new
        // value when showAd runs.
        showable = value;
        synchronized ("lock") {
            "lock".notifyAll();
        }
    }

    @Override
    public final void onMadAnimationStart() {
    }

    @Override
    public final void onMadAnimationEnd() {
    }

    @Override
    public final void onBannerLoaded() {
    }
}
