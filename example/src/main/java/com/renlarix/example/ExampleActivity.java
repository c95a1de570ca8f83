/*
 * Builds a screen of one button and a text log, starts the SDK with the app key, and creates a
 * flex ad and a pull-tab ad only once init succeeds. Each ad's listener shows its ad as soon as it
 * has loaded. Every callback from init or either ad goes through report, which keeps it in a list,
 * writes it to logcat and appends it to the on-screen log. getReported hands that list out live,
 * so a holder sees callbacks as they arrive. The button closes the flex ad and does nothing until
 * loadAds has created it.
 */
package com.renlarix.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlarix.sdk.AdError;
import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.RenlaRixFlexAd;
import com.renlarix.sdk.RenlaRixPullTabAd;
import com.renlarix.sdk.http.HttpErrorResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Initialises the SDK, then loads a flex ad and a pull-tab ad and shows each once it has loaded.
 * Every callback is logged and listed on screen.
 */
public class ExampleActivity extends Activity {
    private static final String TAG = "RenlaRixExample";
    private static final String APP_KEY = "1234_5678";

    /**
     * A copy-on-write list, because getReported hands out this exact list and its holder may read
     * it while callbacks still add to it. Each add copies the array, so a reader never sees a
     * change partway through iterating.
     */
    private final List<String> reported = new CopyOnWriteArrayList<>();
    private TextView logView;
    /**
     * Null until loadAds runs after a successful init; the button's click handler checks for that.
     */
    private RenlaRixFlexAd flexAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button closeFlexAd = new Button(this);
        closeFlexAd.setText("Close flex ad");
        closeFlexAd.setOnClickListener(view -> {
            if (flexAd != null) {
                flexAd.closeAd();
            }
        });
        layout.addView(closeFlexAd);
        // The log view must exist before init starts, because report writes to it from the init
        // callbacks.
        logView = new TextView(this);
        layout.addView(logView);
        setContentView(layout);

        RenlaRix.init(this, APP_KEY, new RenlaRix.SdkInitListener() {
            @Override
            public void onInitSuccess() {
                report("init success");
                // Ads are created only after init succeeds; after an init error nothing loads and
                // only the error is reported.
                loadAds();
            }

            @Override
            public void onInitError(HttpErrorResponse error) {
                report("init error: " + error.getErrorMessage());
            }
        });
    }

    private void loadAds() {
        flexAd = new RenlaRixFlexAd(this, "flex");
        // The listener is set before loadAd is called, so no load callback can arrive before a
        // listener is in place.
        flexAd.setListener(new RenlaRixFlexAd.Listener() {
            @Override
            public void onAdLoaded() {
                report("flex onAdLoaded");
                // Shown at once on load, anchored to the bottom-right corner.
                flexAd.showAd(RenlaRixFlexAd.Position.BOTTOM_RIGHT);
            }

            @Override
            public void onAdNotFilled() {
                report("flex onAdNotFilled");
            }

            @Override
            public void onAdRendered() {
                report("flex onAdRendered");
            }

            @Override
            public void onAdClicked() {
                report("flex onAdClicked");
            }

            @Override
            public void onAdExpired() {
                report("flex onAdExpired");
            }

            @Override
            public void onAdError(AdError adError) {
                report("flex onAdError: " + adError);
            }

            @Override
            public void onAdClosed() {
                report("flex onAdClosed");
            }

            @Override
            public void onStateChange(RenlaRixFlexAd.AdState renderState) {
                report("flex onStateChange: " + renderState);
            }
        });
        flexAd.loadAd();

        // A local rather than a field, because only its own listener needs it; the anonymous
        // listener can capture it because it is effectively final.
        RenlaRixPullTabAd pullTabAd = new RenlaRixPullTabAd(this, "pulltab");
        pullTabAd.setListener(new RenlaRixPullTabAd.Listener() {
            @Override
            public void onAdLoaded() {
                report("pull tab onAdLoaded");
                pullTabAd.showAd();
            }

            @Override
            public void onAdNotFilled() {
                report("pull tab onAdNotFilled");
            }

            @Override
            public void onAdRendered() {
                report("pull tab onAdRendered");
            }

            @Override
            public void onAdClicked() {
                report("pull tab onAdClicked");
            }

            @Override
            public void onAdExpired() {
                report("pull tab onAdExpired");
            }

            @Override
            public void onAdError(AdError adError) {
                report("pull tab onAdError: " + adError);
            }

            @Override
            public void onAdClosed() {
                report("pull tab onAdClosed");
            }

            @Override
            public void onAdPulled() {
                report("pull tab onAdPulled");
            }
        });
        pullTabAd.loadAd();
    }

    private void report(String callback) {
        reported.add(callback);
        Log.i(TAG, callback);
        // Each callback goes to three places in this order: the list, logcat under TAG, and the
        // text view, one line per callback.
        logView.append(callback + "\n");
    }

    /**
     * Every callback the SDK made, in order.
     */
    public List<String> getReported() {
        // Returns the live list, not a copy, so entries reported after this call still appear in
        // it.
        return reported;
    }
}
