/*
 * Fetches ad HTML over HTTP on a background thread, then shows it in a hidden-until-loaded
 * OrmmaView on the main thread, and repeats every mOptions.duration seconds. Every constructor
 * ends in init, some via initFromAttributes for XML. init fills the options, sizes the layout in
 * pixels, adds the web view and can start loading at once. Loader owns the main-thread Handler and
 * the started and paused flags, while dismissed lives in the outer class and stops both scheduling
 * and display. showResponse turns each answer into calls on the AdListener and on every wrapper
 * listener.
 */
package com.mad.ad.simple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mad.ad.AdRequest;
import com.mad.ad.Dimension;
import com.mad.view.OrmmaView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AnimationFactory;
import unnamed.AnimationParams;
import unnamed.BannerOptions;
import unnamed.Utils;

/**
 * A banner: asks the ad server for an ad, shows it in an {@link OrmmaView} and asks again after
 * each update period.
 */
public class BannerLayout extends RelativeLayout {

    /**
     * Events of a banner, called on the main thread
     */
    public interface AdListener {
        /**
         * What the ad server answered
         */
        enum AdResponseStatus {
            /**
             * OK needs HTTP 200 with a non-blank body. A 204 or a blank 200 gives NO_AD, and any
             * other code or any exception gives ERROR.
             */
            OK, NO_AD, ERROR
        }

        /**
         * Called after the HTML is loaded and the wrapper listeners are told, and only for OK
         * answers.
         */
        void onReady();

        void onResize();

        void onExpand();

        void onResizeClose();

        void onExpandClose();

        void onClick();

        /**
         * Called first for every answer, including NO_AD and ERROR, but not once the banner is
         * dismissed.
         */
        void onGetResponse(AdResponseStatus status);
    }

    /**
     * Serves both as the animation length and as the delay, 1000 ms, before animationInProgress is
     * cleared and onMadAnimationEnd fires.
     */
    private static final long animationDuration = 1000L;

    protected BannerOptions mOptions;
    protected Loader loader;
    /**
     * Made by a close feature; shown with each ad
     */
    protected ImageButton closeButton;

    private OrmmaView ormmaView;
    private AdListener adListener;
    private OrmmaView.WrapperListener wrapperListener;
    /**
     * allWrapperListeners copies this list before each notification round.
     */
    private final List<OrmmaView.WrapperListener> wrapperListeners = new CopyOnWriteArrayList<OrmmaView.WrapperListener>();
    private String urlHost;
    /**
     * Read from scheduleLoad and showResponse. It is only ever set to true, so a dismissed banner
     * never loads or shows again.
     */
    private volatile boolean dismissed;
    private boolean animationInProgress;

    public BannerLayout(Context c, Dimension dim, String apiId, boolean testmode) {
        super(c);
        init(dim, apiId, null, testmode, false);
    }

    public BannerLayout(Context c, Dimension dim, String apiId) {
        super(c);
        init(dim, apiId, null, false, false);
    }

    /**
     * @param urlHost address asked instead of the server set in the manifest
     */
    public BannerLayout(Context c, Dimension dim, String apiId, String urlHost, boolean testmode) {
        super(c);
        init(dim, apiId, urlHost, testmode, false);
    }

    public BannerLayout(Context c, AttributeSet a) {
        super(c, a);
        initFromAttributes(a);
    }

    public BannerLayout(Context c, AttributeSet a, int defStyle) {
        super(c, a, defStyle);
        initFromAttributes(a);
    }

    /**
     * @param autoload asks for an ad at once, without a showBanners call
     */
    protected BannerLayout(Context c, Dimension dim, String apiId, boolean testmode, boolean autoload) {
        super(c);
        init(dim, apiId, null, testmode, autoload);
    }

    /**
     * Attributes are applied in order, so "dimension" replaces the whole size. For example,
     * dimension="320x50" followed by mad_height="100" gives 320x100, but mad_height first is lost.
     */
    private void initFromAttributes(AttributeSet attrs) {
        String spaceId = null;
        String url = null;
        boolean testmode = false;
        boolean autoload = false;
        // An unset size stays 0x0, which init turns into WRAP_CONTENT.
        Dimension dimension = new Dimension(0, 0);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name.equals("space_id")) {
                spaceId = attrs.getAttributeValue(i);
            } else if (name.equals("testmode")) {
                testmode = attrs.getAttributeBooleanValue(i, false);
            } else if (name.equals("dimension")) {
                dimension = Dimension.prepareDimension(attrs.getAttributeValue(i));
            } else if (name.equals("mad_width")) {
                dimension.setWidth(attrs.getAttributeIntValue(i, 0));
            } else if (name.equals("mad_height")) {
                dimension.setHeigth(attrs.getAttributeIntValue(i, 0));
            } else if (name.equals("autoload")) {
                autoload = attrs.getAttributeBooleanValue(i, false);
            } else if (name.equals("mad_url")) {
                url = attrs.getAttributeValue(i);
            }
        }
        init(dimension, spaceId, url, testmode, autoload);
    }

    private void init(Dimension dim, String spaceId, String urlHost, boolean testmode, boolean autoload) {
        mOptions = new BannerOptions();
        mOptions.spaceId = spaceId;
        mOptions.testmode = testmode;
        mOptions.dimension = dim;
        this.urlHost = urlHost;
        loader = new Loader();

        float density = Utils.getDensity(getContext());
        // A side of 0, or a missing dimension, becomes WRAP_CONTENT. Otherwise dp times density,
        // truncated: 320x50 at density 1.5 gives 480x75, and 50 at 1.33 gives 66.
        int width = dim == null || dim.getWidth() == 0 ? LayoutParams.WRAP_CONTENT : (int) (dim.getWidth() * density);
        int height = dim == null || dim.getHeigth() == 0 ? LayoutParams.WRAP_CONTENT : (int) (dim.getHeigth() * density);
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        ormmaView = new OrmmaView(getContext(), this);
        // Stays hidden until the first OK answer.
        ormmaView.setVisibility(View.GONE);
        addView(ormmaView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (autoload) {
            // Even a zero delay goes through the handler, so the first fetch starts on a later
            // main-loop turn, not inside the constructor.
            loader.scheduleLoad(0L);
        }
    }

    public BannerOptions getOptions() {
        return mOptions;
    }

    public void setListener(AdListener adListener) {
        this.adListener = adListener;
        // The web view gets the same listener, and null clears both.
        ormmaView.setAdListener(adListener);
    }

    public void clearListener() {
        setListener(null);
    }

    public void addWrapperListener(OrmmaView.WrapperListener listener) {
        wrapperListeners.add(listener);
    }

    /**
     * Sets the one listener kept beside those added with addWrapperListener.
     */
    public void setWrapperListener(OrmmaView.WrapperListener listener) {
        // Replaces only the previous one set here; this one is notified after the added ones.
        wrapperListener = listener;
    }

    /**
     * Stops the updates and takes the banner off the screen.
     */
    public void dismiss() {
        // Set before stopping the loader, so an answer still in flight is dropped by showResponse.
        // Because stop clears started, that answer also schedules nothing further.
        dismissed = true;
        loader.stop();
        setVisibility(View.GONE);
        // Removal happens only when the parent is a ViewGroup; the banner is hidden either way.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Undoes an ad's expand or resize.
     */
    public void collapse() {
        ormmaView.collapse();
    }

    public boolean isAnimationInProgress() {
        return animationInProgress;
    }

    private List<OrmmaView.WrapperListener> allWrapperListeners() {
        List<OrmmaView.WrapperListener> all = new ArrayList<OrmmaView.WrapperListener>(wrapperListeners);
        if (wrapperListener != null) {
            all.add(wrapperListener);
        }
        return all;
    }

    /**
     * Runs on the main thread with the server's answer.
     */
    private void showResponse(AdListener.AdResponseStatus status, String html) {
        // An answer that arrives after dismiss is dropped entirely, even onGetResponse.
        if (dismissed) {
            return;
        }
        if (adListener != null) {
            adListener.onGetResponse(status);
        }
        if (status == AdListener.AdResponseStatus.OK) {
            ormmaView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            ormmaView.setVisibility(View.VISIBLE);
            if (closeButton != null) {
                // The close button is added as the last child on the first OK answer only; later
                // answers just show it again.
                if (closeButton.getParent() == null) {
                    addView(closeButton);
                }
                closeButton.setVisibility(View.VISIBLE);
            }
            // For each wrapper listener, onBannerLoaded comes before onShowableChanged(true); then
            // onReady, then the animation.
            for (OrmmaView.WrapperListener l : allWrapperListeners()) {
                l.onBannerLoaded();
                l.onShowableChanged(true);
            }
            if (adListener != null) {
                adListener.onReady();
            }
            animate(mOptions.animationType);
        } else {
            // A non-OK answer also hides the previous ad, so the banner is blank until the next
            // OK.
            ormmaView.setVisibility(View.GONE);
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
            for (OrmmaView.WrapperListener l : allWrapperListeners()) {
                l.onShowableChanged(false);
            }
        }
    }

    private void animate(AnimationParams.Type type) {
        if (type == null) {
            return;
        }
        float density = Utils.getDensity(getContext());
        Dimension dim = mOptions.dimension == null ? new Dimension(0, 0) : mOptions.dimension;
        // Converts dp to pixels, with a missing dimension treated as 0x0.
        Dimension pixels = new Dimension((int) (dim.getWidth() * density), (int) (dim.getHeigth() * density));
        Animation animation = new AnimationFactory(pixels).createAnimation(new AnimationParams(animationDuration, type), -1);
        animationInProgress = true;
        for (OrmmaView.WrapperListener l : allWrapperListeners()) {
            l.onMadAnimationStart();
        }
        startAnimation(animation);
        // The end is signalled on a timer of animationDuration, not by the animation itself.
        loader.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animationInProgress = false;
                for (OrmmaView.WrapperListener l : allWrapperListeners()) {
                    l.onMadAnimationEnd();
                }
            }
        }, animationDuration);
    }

    /**
     * Asks for ads: each load fetches one off the main thread, shows it on the main thread and
     * schedules the next after the options' duration.
     */
    public final class Loader {
        /**
         * Bound to the main looper, so loads, answers and animation-end callbacks all run on the
         * UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Marks that updates are wanted. resume and the post-answer reschedule both check it.
         */
        private volatile boolean started;
        private volatile boolean paused;
        private final Runnable load = new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        };

        /**
         * Setting started even while paused or dismissed lets a later resume load. Removing the
         * pending load first keeps at most one queued: calling with 5000 and then 0 leaves only
         * the 0.
         */
        public void scheduleLoad(long delay) {
            started = true;
            handler.removeCallbacks(load);
            if (!paused && !dismissed) {
                handler.postDelayed(load, delay);
            }
        }

        public void pause() {
            paused = true;
            // A fetch already running is not stopped; its answer is still shown, but nothing is
            // rescheduled while paused.
            handler.removeCallbacks(load);
        }

        /**
         * Loads at once when updates had been started.
         */
        public void resume() {
            // Loads at once instead of waiting out the rest of the period.
            paused = false;
            if (started) {
                scheduleLoad(0L);
            }
        }

        void stop() {
            started = false;
            handler.removeCallbacks(load);
        }

        private void fetch() {
            // Without a request in the options, an empty one from the builder is used.
            final AdRequest request = mOptions.getRequest() != null ? mOptions.getRequest() : new AdRequest.Builder().getRequest();
            final Context context = getContext();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AdListener.AdResponseStatus status;
                    String html = null;
                    try {
                        // Always asks for one ad in html format.
                        String url = request.createHTTPrequest(context, mOptions.dimension, mOptions.spaceId, 1, "html", mOptions.testmode);
                        if (urlHost != null && urlHost.length() > 0) {
                            url = urlHost + url.substring(url.indexOf('?'));
                        }
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Connect and read each time out after 10 seconds, and a timeout ends up
                        // as ERROR.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        try {
                            int code = connection.getResponseCode();
                            if (code == HttpURLConnection.HTTP_OK) {
                                html = read(connection.getInputStream());
                                // A body of only whitespace counts as no ad.
                                status = html.trim().length() > 0 ? AdListener.AdResponseStatus.OK : AdListener.AdResponseStatus.NO_AD;
                            } else if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                                status = AdListener.AdResponseStatus.NO_AD;
                            } else {
                                status = AdListener.AdResponseStatus.ERROR;
                            }
                        } finally {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        // Any failure, including while building the URL, ends as ERROR instead of
                        // escaping the thread.
                        status = AdListener.AdResponseStatus.ERROR;
                    }
                    final AdListener.AdResponseStatus answer = status;
                    final String body = html;
                    // Hands the answer back to the main thread, where the views are touched.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showResponse(answer, body);
                            if (started && !paused) {
                                // Rescheduled only while still started and not paused. The period
                                // is in seconds: a duration of 30 gives 30000 ms.
                                scheduleLoad(mOptions.duration * 1000L);
                            }
                        }
                    });
                }
            }, "MadAdLoader");
            // Each fetch gets its own daemon thread, which does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Reads the whole body and decodes it as UTF-8 whatever charset the server declares. The
     * stream is closed even if reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
