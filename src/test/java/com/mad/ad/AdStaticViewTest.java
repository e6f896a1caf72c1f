/*
 * Robolectric tests that run AdStaticView against an AdServer started on TestHost.PORT that knows
 * "space-1". RecordingListener writes each callback into events as a string. Each test compares
 * that list and the views' visibility after a click, a bridge call, a timed update or a failure.
 * Tests wait on the count of onGetResponse entries, which is how they sync with requests made in
 * the background.
 */
package com.mad.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mad.ad.simple.BannerLayout;
import com.mad.adserver.AdServer;
import com.mad.view.OrmmaView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdStaticViewTest {
    private AdServer server;
    /**
     * One shared list, so counts carry over between views in the same test.
     */
    final List<String> events = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        server = AdServer.start(TestHost.PORT, "space-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Adding the view to a FrameLayout gives it LayoutParams, which OrmmaView needs before it can
     * resize the banner.
     */
    AdStaticView show(String spaceId, final int responses) throws Exception {
        AdStaticView view = new AdStaticView(RuntimeEnvironment.getApplication(), new Dimension(320, 50), spaceId);
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.setListener(new RecordingListener(events));
        view.showBanners(new AdRequest.Builder().addKeyword("music").getRequest());
        awaitResponses(responses);
        return view;
    }

    /**
     * The count is a total over events, not the number of new responses since the call.
     */
    void awaitResponses(final int count) throws Exception {
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return responses() >= count;
            }
        });
    }

    /**
     * Counts only onGetResponse entries; onReady, onClick and similar entries are ignored.
     */
    int responses() {
        int n = 0;
        for (String e : events) {
            n += e.startsWith("onGetResponse") ? 1 : 0;
        }
        return n;
    }

    /**
     * Assumes the OrmmaView is child 0 of the banner.
     */
    static OrmmaView ormma(BannerLayout view) {
        return (OrmmaView) view.getChildAt(0);
    }

    @Test
    public void showsAdAndReportsClickAndOrmmaEvents() throws Exception {
        AdStaticView view = show("space-1", 1);
        // One successful response is expected to give OK followed by onReady.
        assertEquals("[onGetResponse OK, onReady]", events.toString());
        OrmmaView ormma = ormma(view);
        assertEquals(View.VISIBLE, ormma.getVisibility());
        // The loaded HTML is expected to carry the keyword from the request.
        assertTrue(shadowOf(ormma).getLastLoadDataWithBaseURL().data.contains("keywords: music"));

        // Calls the client directly, as a tapped link would; this should record onClick and start
        // an ACTION_VIEW activity.
        shadowOf(ormma).getWebViewClient().shouldOverrideUrlLoading(ormma, "http://127.0.0.1/click");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());

        OrmmaView.Bridge bridge = (OrmmaView.Bridge) shadowOf((WebView) ormma).getJavascriptInterface("ormma");
        bridge.expand();
        // Bridge calls are only posted, so the main looper must run before the width changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        // The width is expected to go back to 320, the width the banner had before the expand.
        view.collapse();
        assertEquals(320, view.getLayoutParams().width);
        bridge.resize(100, 100);
        // Both calls are posted before one idle, so onResize comes before onResizeClose.
        bridge.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onGetResponse OK, onReady, onClick, onExpand, onExpandClose, onResize, onResizeClose]", events.toString());
    }

    @Test
    public void unknownSpaceShowsNothingAndNoServerIsAnError() throws Exception {
        // An unknown space gives NO_AD and hides the OrmmaView.
        AdStaticView view = show("space-404", 1);
        assertEquals("[onGetResponse NO_AD]", events.toString());
        assertEquals(View.GONE, ormma(view).getVisibility());
        // With the server down, the request made after pause and resume is expected to report
        // ERROR.
        server.stop();
        view.setSpaceId("space-1");
        view.pause();
        view.resume();
        awaitResponses(2);
        assertEquals("onGetResponse ERROR", events.get(1));
        // Started again so that @After has a running server to stop.
        server = AdServer.start(TestHost.PORT);
    }

    @Test
    public void updatesFollowDurationPauseResumeAndDismiss() throws Exception {
        AdStaticView view = show("space-1", 1);
        // The asserts expect the duration to be clamped: 0 becomes 1 and 9000 becomes 5000.
        view.setDuration(0L);
        assertEquals(Long.valueOf(1), view.getDuration());
        view.setDuration(9000L);
        assertEquals(Long.valueOf(5000), view.getDuration());
        view.setDuration(1L);
        // Even with null, a second response is expected, so the view still makes a request.
        view.showBanners(null);
        awaitResponses(2);
        // Moving the main-looper clock forward by one second is expected to start the next timed
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitResponses(3);

        view.pause();
        // While paused, neither three simulated seconds nor a real wait for a background fetch
        // should add a response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, responses());
        view.resume();
        awaitResponses(4);

        // Dismiss is expected to hide the view, remove it from its parent and stop updates, so the
        // count stays at 4.
        view.dismiss();
        assertEquals(View.GONE, view.getVisibility());
        assertNull(view.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, responses());
    }

    @Test
    public void closeFeatureShowsButtonAndCloses() throws Exception {
        AdStaticView view = new AdStaticView(RuntimeEnvironment.getApplication(), new Dimension(320, 50), "space-1", true);
        final List<String> closes = new ArrayList<String>();
        AdStaticView.OnCloseListener listener = new AdStaticView.OnCloseListener() {
            public void onCloseRequested(View v) {
                closes.add("requested");
            }

            public void onCloseSuccess(View v) {
                closes.add("success");
            }
        };
        // A listener cannot be set for a feature that has not been added yet.
        assertFalse(view.setFeatureListener("close", listener));
        view.addFeature("close");
        assertTrue(view.setFeatureListener("close", listener));
        view.setListener(new RecordingListener(events));
        view.showBanners(new AdRequest.Builder().getRequest());
        awaitResponses(1);
        // Child 1 is the close view, which is expected to be visible once the ad arrives.
        View close = view.getChildAt(1);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // With a listener set, the click only reports onCloseRequested; the view stays up until
        // dismiss reports onCloseSuccess.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.dismiss();
        assertEquals("[requested, success]", closes.toString());

        // The first view already produced one response in the shared list, so waiting for 2 waits
        // for this view's first one.
        AdStaticView plain = show("space-1", 2);
        plain.addFeature("close");
        plain.showBanners(null);
        awaitResponses(3);
        plain.getChildAt(1).performClick();
        // Without a close listener, clicking the close view hides the banner itself.
        assertEquals(View.GONE, plain.getVisibility());
    }

    /**
     * Records the status for onGetResponse and the callback name for every other call.
     */
    static class RecordingListener implements BannerLayout.AdListener {
        private final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

        public void onReady() {
            events.add("onReady");
        }

        public void onResize() {
            events.add("onResize");
        }

        public void onExpand() {
            events.add("onExpand");
        }

        public void onResizeClose() {
            events.add("onResizeClose");
        }

        public void onExpandClose() {
            events.add("onExpandClose");
        }

        public void onClick() {
            events.add("onClick");
        }

        public void onGetResponse(AdResponseStatus status) {
            events.add("onGetResponse " + status);
        }
    }
}
