/*
 * Tests for AdMobMadAdapter and AdMopubMadAdapter, driven the way each ad SDK would call them. An
 * instance built with an activity, size and space is passed as an extra to one built with no
 * arguments. The listener callbacks write to events, and each test asserts what is at each index:
 * the banner view, a string or a MoPub error code.
 */
package com.mad.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.mad.adserver.AdServer;
import com.mad.view.OrmmaView;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MediationAdapterTest {
    private AdServer server;
    private Activity activity;
    /**
     * Holds mixed types: banner views, strings and MoPubErrorCode values.
     */
    private final List<Object> events = new ArrayList<Object>();

    @Before
    public void start() throws Exception {
        server = AdServer.start(TestHost.PORT, "space-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void awaitEvents(final int count) throws Exception {
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() >= count;
            }
        });
    }

    /**
     * Calls the WebView client of the banner's child 0, as a tapped link would, so the adapter
     * should forward a click.
     */
    private static void click(AdStaticView view) {
        WebView ormma = (WebView) view.getChildAt(0);
        shadowOf(ormma).getWebViewClient().shouldOverrideUrlLoading(ormma, "http://127.0.0.1/click");
    }

    @Test
    public void adMobAdapterAnswersForwardsClicksAndDismisses() throws Exception {
        CustomEventBannerListener listener = new CustomEventBannerListener() {
            public void onReceivedAd(View view) {
                events.add(view);
            }

            public void onFailedToReceiveAd() {
                events.add("failed");
            }

            public void onClick() {
                events.add("click");
            }
        };
        AdMobMadAdapter extra = new AdMobMadAdapter(activity, new Dimension(320, 50), "space-1");
        // The no-argument adapter takes the configured instance as its server-parameter extra.
        AdMobMadAdapter adapter = new AdMobMadAdapter();
        MediationAdRequest mediation = new MediationAdRequest(new com.google.ads.AdRequest());
        adapter.requestBannerAd(listener, activity, "mad", null, AdSize.BANNER, mediation, extra);
        awaitEvents(1);
        // The banner passed to onReceivedAd is expected to be the configured instance's own
        // adView.
        assertSame(extra.adView, events.get(0));
        click(extra.adView);
        assertEquals("click", events.get(1));

        // After the request is cleared and the extra is used and dismissed, loading with it again
        // is expected to fail.
        extra.adView.getOptions().setRequest(null);
        adapter.destroy();
        extra.pause();
        extra.resume();
        extra.dismiss();
        adapter.requestBannerAd(listener, activity, "mad", null, AdSize.BANNER, mediation, extra);
        // An extra that is not an adapter is also expected to fail.
        adapter.requestBannerAd(listener, activity, "mad", null, AdSize.BANNER, mediation, "not an adapter");
        assertEquals("[failed, failed]", events.subList(2, 4).toString());
    }

    @Test
    public void moPubAdapterAnswersForwardsEventsAndFails() throws Exception {
        CustomEventBanner.CustomEventBannerListener listener = new CustomEventBanner.CustomEventBannerListener() {
            public void onBannerLoaded(View bannerView) {
                events.add(bannerView);
            }

            public void onBannerFailed(MoPubErrorCode errorCode) {
                events.add(errorCode);
            }

            public void onBannerExpanded() {
                events.add("expanded");
            }

            public void onBannerCollapsed() {
                events.add("collapsed");
            }

            public void onBannerClicked() {
                events.add("clicked");
            }
        };
        AdMopubMadAdapter extra = new AdMopubMadAdapter(activity, new Dimension(320, 50), "space-1");
        AdMopubMadAdapter adapter = new AdMopubMadAdapter();
        // The configured instance's local extra and a spaceid server parameter are what loadBanner
        // needs for a successful load.
        adapter.loadBanner(activity, listener, extra.getLocalExtra(), Collections.singletonMap("spaceid", "space-1"));
        awaitEvents(1);
        assertSame(extra.adView, events.get(0));
        OrmmaView.Bridge bridge = (OrmmaView.Bridge) shadowOf((WebView) extra.adView.getChildAt(0)).getJavascriptInterface("ormma");
        bridge.expand();
        // Both calls are posted, and one idle runs them, recording expanded and then collapsed.
        bridge.close();
        shadowOf(Looper.getMainLooper()).idle();
        click(extra.adView);
        // After onInvalidate, the second click is not forwarded, so events ends at 4: the view and
        // three strings.
        adapter.onInvalidate();
        click(extra.adView);
        assertEquals("[expanded, collapsed, clicked]", events.subList(1, 4).toString());
        assertEquals(4, events.size());

        new AdMopubMadAdapter().loadBanner(activity, listener, new AdMopubMadAdapter(activity, new Dimension(320, 50), "space-404").getLocalExtra(),
                Collections.<String, String>emptyMap());
        // Waits only for NO_FILL; the later two failures are asserted at once, so they are
        // expected before loadBanner returns.
        awaitEvents(5);
        // Empty local extras are expected to give ADAPTER_CONFIGURATION_ERROR.
        adapter.loadBanner(activity, listener, Collections.<String, Object>emptyMap(), Collections.<String, String>emptyMap());
        extra.dismiss();
        // Loading with a dismissed instance's extra is expected to give UNSPECIFIED.
        adapter.loadBanner(activity, listener, extra.getLocalExtra(), Collections.<String, String>emptyMap());
        assertEquals("[NO_FILL, ADAPTER_CONFIGURATION_ERROR, UNSPECIFIED]", events.subList(4, 7).toString());
    }
}
