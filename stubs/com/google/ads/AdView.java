/*
 * Stand-in for AdMob's legacy Google Ads API (com.google.ads), which no registry serves: only the
 * members this library calls, doing the mediation host's part and no more.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventExtras;

import java.util.Map;

/**
 * Shows the banner of a custom event. loadAd, on the main thread, makes the custom event named by
 * the request's first custom-event extra (an instance of the extra's class) and asks it for a
 * banner; its answer reaches the AdListener.
 */
public class AdView extends RelativeLayout implements Ad {
    private final Activity activity;
    private final AdSize adSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private CustomEventBanner customEvent;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.activity = activity;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(final AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestCustomEvent(request);
            }
        });
    }

    private void requestCustomEvent(AdRequest request) {
        CustomEventExtras extras = request.getNetworkExtras(CustomEventExtras.class);
        if (extras == null || extras.getExtras().isEmpty()) {
            failed(AdRequest.ErrorCode.INTERNAL_ERROR);
            return;
        }
        // Unlike the AdMob SDK, which fetches mediation settings from its servers and runs the
        // custom event class named there with that setting's parameter string, this stub makes no
        // network request: the first custom-event extra's own class is instantiated, and the
        // serverParameter passed below is always null.
        Map.Entry<String, Object> extra = extras.getExtras().entrySet().iterator().next();
        if (customEvent != null) {
            customEvent.destroy();
        }
        try {
            customEvent = (CustomEventBanner) extra.getValue().getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            failed(AdRequest.ErrorCode.INTERNAL_ERROR);
            return;
        }
        customEvent.requestBannerAd(new CustomEventBannerListener() {
            @Override
            public void onReceivedAd(final View view) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeAllViews();
                        if (view.getParent() instanceof ViewGroup) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        addView(view);
                        if (adListener != null) {
                            adListener.onReceiveAd(AdView.this);
                        }
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        failed(AdRequest.ErrorCode.NO_FILL);
                    }
                });
            }

            @Override
            public void onClick() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            adListener.onPresentScreen(AdView.this);
                            adListener.onLeaveApplication(AdView.this);
                        }
                    }
                });
            }
        }, activity, extra.getKey(), null, adSize, new MediationAdRequest(request), extra.getValue());
    }

    private void failed(AdRequest.ErrorCode error) {
        if (adListener != null) {
            adListener.onFailedToReceiveAd(this, error);
        }
    }
}
