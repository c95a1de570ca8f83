/*
 * Drives the example app end to end under Robolectric against a local ad platform server,
 * AdPlatformStandIn. The server starts first and the SDK's config URL is pointed at it. Only then
 * is the activity built, since building it runs onCreate and so the SDK's init. The test then
 * walks through the ads' life by alternating a wait on the activity's live callback list with a
 * tap on a view found by walking the view tree. Between checks, await advances the main looper so
 * that work the SDK posted can run. The server is stopped in every case.
 */
package com.renlarix.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renlarix.sdk.RenlaRixSettings;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.standin.AdPlatformStandIn;
import com.renlarix.videoplayer.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the example in its host, Robolectric, against the ad platform stand-in: starts the
 * stand-in, launches the activity, taps the ads as a person would, and prints what the SDK
 * reported and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleRun.PageLoadingWebView.class)
public class ExampleRun {

    /**
     * Robolectric's WebView has no engine; here a page the SDK loads finishes loading, as on a
     * device.
     */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        /**
         * Fires the page-load success client callbacks first and then records the load in
         * Robolectric's shadow as usual, so an SDK WebView client waiting for its page sees it
         * finish.
         */
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Test
    public void run() throws Exception {
        AdPlatformStandIn standIn = new AdPlatformStandIn(0);
        standIn.start();
        // The finally block stops the server even when an await times out or an assertion fails.
        try {
            // The device decodes any media file the SDK plays: three seconds of video.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            // Must be set before the activity is built, because onCreate starts the SDK's init.
            RenlaRixSettings.setSdkConfigUrl(standIn.baseUrl() + "/config");
            // setup() takes the activity through create, start and resume, so by the time get
            // returns onCreate has built the layout and called init.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // The activity's live list, so each await below sees callbacks added after this line.
            List<String> reported = activity.getReported();
            ViewGroup content = activity.findViewById(android.R.id.content);

            // A click on the flex ad's video, then the app's button that closes the flex ad.
            await(() -> reported.contains("flex onAdRendered"));
            // Searched from the decor view rather than from content, so the video player is found
            // wherever in the window the flex ad placed it; the first VideoPlayer in tree order is
            // tapped.
            find(activity.getWindow().getDecorView(), VideoPlayer.class, view -> true).performClick();
            await(() -> reported.contains("flex onAdClicked"));
            // Matches the button by the exact text ExampleActivity gives it; if either string
            // changes, find throws.
            find(content, TextView.class, view -> "Close flex ad".contentEquals(view.getText())).performClick();
            await(() -> reported.contains("flex onAdClosed"));

            // A tap on the pull tab at the screen's edge pulls it out. The touches reach the tab as
            // the framework delivers them when the ad's page takes the touch. Then its close button.
            await(() -> reported.contains("pull tab onAdRendered"));
            // The first FloatingContainer found under content is taken as the tab.
            FloatingContainer tab = find(content, FloatingContainer.class, view -> true);
            long now = SystemClock.uptimeMillis();
            // A down and an up 80 ms apart at the same point (10, 10), with no move between them,
            // so the pair reads as a short tap rather than a drag; both share one down time, as
            // events of one gesture do.
            tab.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
            tab.onInterceptTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 10f, 10f, 0));
            await(() -> reported.contains("pull tab onAdPulled"));
            // Searched only within the tab, so a "Close" text elsewhere on screen cannot match.
            find(tab, TextView.class, view -> "Close".contentEquals(view.getText())).performClick();
            await(() -> reported.contains("pull tab onAdClosed"));

            // The SDK uploads its telemetry every half minute.
            await(() -> standIn.getLog().stream().anyMatch(line -> line.startsWith("POST /telemetry")));

            // Printing comes before the final assertions, so the full record appears even when one
            // of them fails.
            System.out.println("\nWhat the SDK reported to the example:");
            reported.forEach(line -> System.out.println("  " + line));
            System.out.println("\nWhat the ad platform stand-in received:");
            standIn.getLog().forEach(line -> System.out.println("  " + line));

            // Each expected callback only has to appear somewhere in the list; order and repeats
            // are not checked.
            for (String expected : Arrays.asList("init success",
                    "flex onAdLoaded", "flex onAdRendered", "flex onAdClicked", "flex onAdClosed",
                    "pull tab onAdLoaded", "pull tab onAdRendered", "pull tab onAdPulled", "pull tab onAdClosed")) {
                assertTrue(expected + " not reported", reported.contains(expected));
            }
            // A pixel counts as received when any logged request line starts with GET and its
            // path, so a query string after the path still matches.
            for (String pixel : Arrays.asList("/pixel/cache", "/pixel/render", "/pixel/click")) {
                assertTrue(pixel + " not received", standIn.getLog().stream().anyMatch(line -> line.startsWith("GET " + pixel)));
            }
        } finally {
            standIn.stop();
        }
    }

    /** Runs the main looper, 20 ms of its time per real 10 ms, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Sixty seconds of wall-clock time. Each pass takes at least 10 ms, so there are at most
        // 6000 passes, and at 20 ms of looper time each the looper's clock can move up to about
        // 120 s before the deadline.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline passes with the condition still false.
            assertTrue("the example timed out", System.currentTimeMillis() < deadline);
            // Runs every task due within the next 20 ms of looper time and moves the looper's
            // clock forward by that much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives other threads, such as the SDK's network calls and the server,
            // time to make progress between looper steps.
            Thread.sleep(10);
        }
    }

    private interface ViewMatcher<T> {
        boolean matches(T view);
    }

    /**
     * Turns a miss into an AssertionError naming the view type, so the test fails with a readable
     * message instead of a later NullPointerException.
     */
    private static <T extends View> T find(View root, Class<T> type, ViewMatcher<T> matcher) {
        T found = findOrNull(root, type, matcher);
        if (found == null) {
            throw new AssertionError("No " + type.getSimpleName() + " on screen");
        }
        return found;
    }

    /**
     * Searches depth first in child order and checks each view before its children, so the first
     * match in that order wins; returns null when nothing in the subtree matches.
     */
    private static <T extends View> T findOrNull(View root, Class<T> type, ViewMatcher<T> matcher) {
        if (type.isInstance(root) && matcher.matches(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findOrNull(group.getChildAt(i), type, matcher);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
