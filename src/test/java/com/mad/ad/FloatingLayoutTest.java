/*
 * Robolectric tests of the floating layouts inside a fully set-up Activity. The view with id
 * 100002 is clicked to hide a layout, and it is expected to appear when the server knows the space
 * and stay hidden when it does not. Other checks cover reading attributes from the host_example
 * layout and an AdMob request that goes through an AdMobMadAdapter passed as a custom-event extra.
 * That request must reach the server with its keyword and gender.
 */
package com.mad.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.google.ads.AdSize;
import com.google.ads.mediation.customevent.CustomEventExtras;
import com.mad.adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FloatingLayoutTest {
    private AdServer server;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Only "space-1" is known to the server, so "space-404" is expected to get no ad.
        server = AdServer.start(TestHost.PORT, "space-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Also needs a recorded request, so a wait whose visibility is already met still holds until a
     * request has gone out.
     */
    static void awaitCloseButton(final View layout, final int visibility) throws Exception {
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return layout.findViewById(100002).getVisibility() == visibility && BaseRequest.LAST_REQUEST != null;
            }
        });
    }

    @Test
    public void floatingLayoutShowsHidesClosesAndReinitializes() throws Exception {
        AdFloatingLayout layout = new AdFloatingLayout(activity, new Dimension(320, 50), "space-1");
        assertEquals("space-1", layout.getSpaceId());
        layout.showBanners(new AdRequest.Builder().getRequest());
        awaitCloseButton(layout, View.VISIBLE);
        assertEquals(View.VISIBLE, layout.findViewById(1000001).getVisibility());
        // Clicking view 100002 is expected to hide the whole layout.
        layout.findViewById(100002).performClick();
        assertEquals(View.GONE, layout.getVisibility());

        AdFloatingLayout unknown = new AdFloatingLayout(activity, new Dimension(320, 50), "space-404", true);
        // Forced visible first, so that reaching GONE shows the no-ad response hid it.
        unknown.findViewById(100002).setVisibility(View.VISIBLE);
        unknown.showBanners(new AdRequest.Builder().getRequest());
        awaitCloseButton(unknown, View.GONE);
        assertEquals(View.GONE, unknown.findViewById(1000001).getVisibility());
        unknown.setSpaceId("space-1");
        // After changing the space id, reinitializeBanner is expected to send a new request for
        // the new id.
        unknown.reinitializeBanner();
        awaitCloseButton(unknown, View.VISIBLE);
        assertTrue(BaseRequest.LAST_REQUEST.contains("spaceid=space-1"));
    }

    @Test
    public void layoutsFromXmlReadTheirAttributes() {
        // The host_example layout declares a static, a floating and an AdMob banner, whose
        // settings come from XML attributes.
        View root = LayoutInflater.from(activity).inflate(R.layout.host_example, null);
        AdStaticView staticView = (AdStaticView) root.findViewById(R.id.static_banner);
        assertEquals("space-1", staticView.getSpaceId());
        assertTrue(staticView.isTestmode());
        assertEquals(320, staticView.getOptions().dimension.getWidth());
        AdFloatingLayout floating = (AdFloatingLayout) root.findViewById(R.id.floating_banner);
        assertEquals("space-2", floating.getSpaceId());
        assertTrue(floating.isTestmode());
        assertEquals(50, floating.getScaledDimension().getHeigth());
        // In the AdMob layout, view 1000001 is expected to be a com.google.ads.AdView.
        assertTrue(root.findViewById(R.id.admob_banner).findViewById(1000001) instanceof com.google.ads.AdView);
    }

    @Test
    public void adMobLayoutLoadsTheAdapterBanner() throws Exception {
        AdMobFloatingLayout layout = (AdMobFloatingLayout) LayoutInflater.from(activity).inflate(R.layout.host_example, null)
                .findViewById(R.id.admob_banner);
        AdMobMadAdapter adapter = new AdMobMadAdapter(activity, new Dimension(320, 50), "space-1");
        com.google.ads.AdRequest request = new com.google.ads.AdRequest().addKeyword("news").setGender(com.google.ads.AdRequest.Gender.FEMALE);
        // The configured adapter goes in as a custom-event extra under the label "mad", and the
        // layout's request reaches the server through it.
        request.setNetworkExtras(new CustomEventExtras().addExtra("mad", adapter));
        // Cleared so that awaitCloseButton waits for this load's request rather than an earlier
        // one.
        BaseRequest.LAST_REQUEST = null;
        layout.loadAd(request);
        awaitCloseButton(layout, View.VISIBLE);
        // The AdMob FEMALE gender is expected to arrive as gen=f.
        assertTrue(BaseRequest.LAST_REQUEST, BaseRequest.LAST_REQUEST.contains("\ngen=f"));
        assertTrue(BaseRequest.LAST_REQUEST.contains("\nkeywords=news\n"));
        layout.dismiss();
        assertEquals(View.GONE, layout.getVisibility());

        AdMobFloatingLayout failing = new AdMobFloatingLayout(activity, AdSize.BANNER, "unit");
        failing.findViewById(100002).setVisibility(View.VISIBLE);
        AdMobMadAdapter unknown = new AdMobMadAdapter(activity, new Dimension(320, 50), "space-404");
        com.google.ads.AdRequest unknownRequest = new com.google.ads.AdRequest();
        // Here the extra uses a null label and an unknown space, so the layout is expected to hide
        // view 100002.
        unknownRequest.setNetworkExtras(new CustomEventExtras().addExtra(null, unknown));
        failing.loadAd(unknownRequest);
        awaitCloseButton(failing, View.GONE);
    }
}
