/*
 * A Robolectric test that plays the host app: it starts the ad server with two known space ids,
 * builds the host activity and asks for banners through static, floating and AdMob floating
 * layouts, both inflated from XML and made in code, plus two MoPub loads. It then waits until
 * every banner's ad or close button is visible and both MoPub answers are in. After that it
 * reports and asserts each result, taps the first ad and two close buttons, and checks that the
 * closed layouts are gone. The MopubListener instances write into mopubAnswers, and the wait
 * condition reads that map. The server is stopped however the test ends.
 */
package com.mad.ad.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.AdSize;
import com.google.ads.mediation.customevent.CustomEventExtras;
import com.mad.ad.AdFloatingLayout;
import com.mad.ad.AdMobFloatingLayout;
import com.mad.ad.AdMobMadAdapter;
import com.mad.ad.AdMopubMadAdapter;
import com.mad.ad.AdRequest;
import com.mad.ad.AdStaticView;
import com.mad.ad.BaseRequest;
import com.mad.ad.Dimension;
import com.mad.ad.R;
import com.mad.ad.TestHost;
import com.mad.ad.simple.BannerLayout;
import com.mad.adserver.AdServer;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host app's part, run with: mvn -q test -Dtest=HostExample
 * Starts the ad-server stand-in, asks for banners for the known space ids space-1 and space-2 and
 * for the unknown space-404, and prints what each banner reports.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** What MoPub's listener got, by space id. */
    private final Map<String, String> mopubAnswers = new ConcurrentHashMap<String, String>();

    /**
     * Only the view's own visibility flag counts, so a visible child of a GONE parent still counts
     * as shown.
     */
    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * The line is printed before the assertion, so the failing banner still shows in the output,
     * and the label doubles as the assertion message.
     */
    private static void report(String what, View view) {
        System.out.println(what + ": " + shown(view));
        assertTrue(what, shown(view));
    }

    /**
     * A request for AdMob that names the library's adapter as its custom event, under the label of
     * the layout: admobExtraLabel from XML, none for a layout made from code.
     */
    private static com.google.ads.AdRequest admobRequest(HostActivity activity, String name, String spaceId, String label) {
        // The library adapter carries the space id and a 320x50 size, and prints its events under
        // the given name.
        AdMobMadAdapter adapter = new AdMobMadAdapter(activity, new Dimension(320, 50), spaceId);
        adapter.setListener(new PrintingListener(name));
        com.google.ads.AdRequest request = new com.google.ads.AdRequest().addKeyword("news");
        // The layout made from code passes a null label here.
        request.setNetworkExtras(new CustomEventExtras().addExtra(label, adapter));
        return request;
    }

    private void loadMopub(HostActivity activity, String spaceId) {
        // This adapter is only made to supply getLocalExtra. A second adapter, built without
        // arguments, does the loading and also gets the space id in the server extras map.
        AdMopubMadAdapter extra = new AdMopubMadAdapter(activity, new Dimension(320, 50), spaceId);
        new AdMopubMadAdapter().loadBanner(activity, new MopubListener(spaceId), extra.getLocalExtra(),
                Collections.singletonMap("spaceid", spaceId));
    }

    @Test
    public void run() throws Exception {
        // Only space-1 and space-2 are known to the server, so the space-404 load below is
        // expected to end in NO_FILL.
        AdServer server = AdServer.start(TestHost.PORT, "space-1", "space-2");
        try {
            // setup() runs the activity through creation and resume, so the layout is inflated
            // before the lookups below.
            final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            // Banners made in code go under the same parent as the XML static banner, so they are
            // attached to the activity's view tree.
            ViewGroup root = (ViewGroup) activity.findViewById(R.id.static_banner).getParent();
            // One request object is shared by every static and floating banner below.
            AdRequest request = new AdRequest.Builder().addKeyword("music").setAge(30)
                    .setGender(AdRequest.Gender.FEMALE).getRequest();

            // From XML: a static banner, a floating layout and an AdMob floating layout.
            final AdStaticView staticView = (AdStaticView) activity.findViewById(R.id.static_banner);
            staticView.setListener(new PrintingListener("static xml space-1"));
            staticView.showBanners(request);
            final AdFloatingLayout floating = (AdFloatingLayout) activity.findViewById(R.id.floating_banner);
            floating.setListener(new PrintingListener("floating xml space-2"));
            floating.showBanners(request);
            final AdMobFloatingLayout admob = (AdMobFloatingLayout) activity.findViewById(R.id.admob_banner);
            admob.loadAd(admobRequest(activity, "admob xml space-1", "space-1", "mad"));

            // From code: the same three, and a static banner with the close feature.
            final AdStaticView staticCode = new AdStaticView(activity, new Dimension(320, 50), "space-2", true);
            // The close feature makes the banner keep a close button, which is looked up later as
            // its second child.
            staticCode.addFeature("close");
            staticCode.setListener(new PrintingListener("static code space-2"));
            root.addView(staticCode);
            staticCode.showBanners(request);
            final AdFloatingLayout floatingCode = new AdFloatingLayout(activity, new Dimension(320, 50), "space-1");
            floatingCode.setListener(new PrintingListener("floating code space-1"));
            root.addView(floatingCode);
            floatingCode.showBanners(request);
            final AdMobFloatingLayout admobCode = new AdMobFloatingLayout(activity, AdSize.BANNER, "example-unit");
            root.addView(admobCode);
            admobCode.loadAd(admobRequest(activity, "admob code space-2", "space-2", null));

            // MoPub's part: a known and an unknown space id.
            loadMopub(activity, "space-2");
            // Each listener records its answer under its own space id, so two loads give two map
            // entries.
            loadMopub(activity, "space-404");

            // What each banner shows once its ad is in: the ad itself, or the close button beside it.
            final Map<String, View> shownOnceLoaded = new LinkedHashMap<String, View>();
            // These views are looked up before any ad arrives, so they must already exist; the
            // wait only checks that they turn visible.
            shownOnceLoaded.put("static xml space-1 ad shown", staticView.getChildAt(0));
            shownOnceLoaded.put("static code space-2 ad shown", staticCode.getChildAt(0));
            shownOnceLoaded.put("floating xml space-2 close button shown", floating.findViewById(100002));
            shownOnceLoaded.put("floating code space-1 close button shown", floatingCode.findViewById(100002));
            shownOnceLoaded.put("admob xml space-1 close button shown", admob.findViewById(100002));
            shownOnceLoaded.put("admob code space-2 close button shown", admobCode.findViewById(100002));
            // Blocks until every view in the map is visible and both MoPub answers are recorded.
            TestHost.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (View view : shownOnceLoaded.values()) {
                        if (!shown(view))
                            return false;
                    }
                    // Size 2 means one entry per space id, because a repeated answer for the same
                    // id overwrites its entry.
                    return mopubAnswers.size() == 2;
                }
            });
            for (Map.Entry<String, View> banner : shownOnceLoaded.entrySet()) {
                report(banner.getKey(), banner.getValue());
            }
            // The close button of the static banner made in code is read only now, after the wait,
            // and not through the map above.
            report("static code space-2 close button shown", staticCode.getChildAt(1));
            // This is printed after the wait, so it holds whichever of the loads above asked last.
            System.out.println("last request:\n" + BaseRequest.LAST_REQUEST);

            // The user taps the ad, then the close buttons.
            WebView ad = (WebView) staticView.getChildAt(0);
            // Calls the WebView's client directly with the server's click address, as a tap on a
            // link would. The next started activity is then read from the activity's shadow.
            shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://127.0.0.1:" + TestHost.PORT + "/click");
            System.out.println("opened: " + shadowOf(activity).getNextStartedActivity());
            // Clicks the close button that the close feature added beside the static ad.
            staticCode.getChildAt(1).performClick();
            System.out.println("static code space-2 shown after close: " + shown(staticCode));
            // 100002 is the close button id that BaseFloatingLayout assigns.
            floatingCode.findViewById(100002).performClick();
            System.out.println("floating code space-1 shown after close: " + shown(floatingCode));
            // Both closed layouts are expected to be GONE, not just to hide their buttons.
            assertEquals(View.GONE, staticCode.getVisibility());
            assertEquals(View.GONE, floatingCode.getVisibility());
            // The expected strings follow the format that MopubListener writes.
            assertEquals("onBannerLoaded", mopubAnswers.get("space-2"));
            assertEquals("onBannerFailed NO_FILL", mopubAnswers.get("space-404"));
        } finally {
            // Runs even when the wait or an assertion fails, so the port is freed for the next
            // run.
            server.stop();
        }
    }

    /**
     * This is an inner class because it writes into the outer test's mopubAnswers.
     */
    private class MopubListener implements CustomEventBanner.CustomEventBannerListener {
        private final String spaceId;
        private final String name;

        MopubListener(String spaceId) {
            this.spaceId = spaceId;
            this.name = "mopub " + spaceId;
        }

        public void onBannerLoaded(View bannerView) {
            System.out.println(name + ": onBannerLoaded, ad shown: " + shown(bannerView));
            // A later answer for the same space id replaces this one.
            mopubAnswers.put(spaceId, "onBannerLoaded");
        }

        public void onBannerFailed(MoPubErrorCode errorCode) {
            System.out.println(name + ": onBannerFailed " + errorCode);
            mopubAnswers.put(spaceId, "onBannerFailed " + errorCode);
        }

        public void onBannerExpanded() {
            System.out.println(name + ": onBannerExpanded");
        }

        public void onBannerCollapsed() {
            System.out.println(name + ": onBannerCollapsed");
        }

        public void onBannerClicked() {
            System.out.println(name + ": onBannerClicked");
        }
    }

    /**
     * Only prints events; the wait and the assertions never look at what it receives.
     */
    private static class PrintingListener implements BannerLayout.AdListener {
        private final String name;

        PrintingListener(String name) {
            this.name = name;
        }

        private void print(String event) {
            System.out.println(name + ": " + event);
        }

        public void onReady() {
            print("onReady");
        }

        public void onResize() {
            print("onResize");
        }

        public void onExpand() {
            print("onExpand");
        }

        public void onResizeClose() {
            print("onResizeClose");
        }

        public void onExpandClose() {
            print("onExpandClose");
        }

        public void onClick() {
            print("onClick");
        }

        public void onGetResponse(AdResponseStatus status) {
            print("onGetResponse " + status);
        }
    }
}
