package com.mad.ad.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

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
import java.util.concurrent.Callable;

/**
 * The host app's part, run with: mvn -q test -Dtest=HostExample
 * Starts the ad-server stand-in, asks for banners for the known space ids space-1 and space-2 and
 * for the unknown space-404, and prints what each banner reports.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final StringBuilder mopubResult = new StringBuilder();

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(TestHost.PORT, "space-1", "space-2");
        try {
            final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            AdRequest request = new AdRequest.Builder().addKeyword("music").setAge(30)
                    .setGender(AdRequest.Gender.FEMALE).getRequest();

            final AdStaticView staticView = (AdStaticView) activity.findViewById(R.id.static_banner);
            final boolean[] staticReady = new boolean[1];
            staticView.setListener(new PrintingListener("static space-1") {
                @Override
                public void onReady() {
                    super.onReady();
                    staticReady[0] = true;
                }
            });
            staticView.showBanners(request);

            final AdFloatingLayout floating = (AdFloatingLayout) activity.findViewById(R.id.floating_banner);
            floating.setListener(new PrintingListener("floating space-2"));
            floating.showBanners(request);

            final AdMobFloatingLayout admob = (AdMobFloatingLayout) activity.findViewById(R.id.admob_banner);
            final AdMobMadAdapter adapter = new AdMobMadAdapter(activity, new Dimension(320, 50), "space-1");
            adapter.setListener(new PrintingListener("admob space-1"));
            com.google.ads.AdRequest admobRequest = new com.google.ads.AdRequest().addKeyword("news");
            admobRequest.setNetworkExtras(new CustomEventExtras().addExtra("mad", adapter));
            admob.loadAd(admobRequest);

            AdMopubMadAdapter mopub = new AdMopubMadAdapter(activity, new Dimension(320, 50), "space-404");
            new AdMopubMadAdapter().loadBanner(activity, new MopubListener(), mopub.getLocalExtra(),
                    Collections.singletonMap("spaceid", "space-404"));

            TestHost.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return staticReady[0] && floating.findViewById(100002).getVisibility() == View.VISIBLE
                            && admob.findViewById(100002).getVisibility() == View.VISIBLE && mopubResult.length() > 0;
                }
            });
            System.out.println("static space-1 ad shown: " + (staticView.getChildAt(0).getVisibility() == View.VISIBLE));
            System.out.println("floating space-2 close button shown: " + (floating.findViewById(100002).getVisibility() == View.VISIBLE));
            System.out.println("admob space-1 close button shown: " + (admob.findViewById(100002).getVisibility() == View.VISIBLE));
            System.out.println("mopub space-404: " + mopubResult);
            System.out.println("last request:\n" + BaseRequest.LAST_REQUEST);
            assertEquals(View.VISIBLE, staticView.getChildAt(0).getVisibility());
            assertTrue(mopubResult.toString().contains("NO_FILL"));
        } finally {
            server.stop();
        }
    }

    private class MopubListener implements CustomEventBanner.CustomEventBannerListener {
        public void onBannerLoaded(View bannerView) {
            mopubResult.append("onBannerLoaded");
        }

        public void onBannerFailed(MoPubErrorCode errorCode) {
            mopubResult.append("onBannerFailed ").append(errorCode);
        }

        public void onBannerExpanded() {
        }

        public void onBannerCollapsed() {
        }

        public void onBannerClicked() {
        }
    }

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
