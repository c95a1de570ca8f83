/*
 * Keeps two transparent 1x1 views in the activity's content frame. addPixels creates and attaches
 * them, invalidateLayout raises them above any views added later, and removePixels detaches them
 * from whatever parent they have and forgets them. Calls should pair addPixels with removePixels,
 * because a second addPixels adds two more views without removing the first ones.
 */
package com.renlarix.sdk.vast.ext.thumbnail;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 1x1 px views kept on top of the activity's content, so hosts that render the app's views
 * themselves (such as Unity) keep drawing the ad.
 */
class ViewRenderingPixels {
    private static final int PIXEL_COUNT = 2;

    private final Activity activity;
    private final List<View> pixels = new ArrayList<>();

    ViewRenderingPixels(Activity activity) {
        this.activity = activity;
    }

    void addPixels() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < PIXEL_COUNT; i++) {
            View pixel = new View(activity);
            pixel.setBackgroundColor(Color.TRANSPARENT);
            content.addView(pixel, new FrameLayout.LayoutParams(1, 1));
            pixels.add(pixel);
        }
    }

    void removePixels() {
        for (View pixel : pixels) {
            // A pixel that is already detached is skipped, not removed again.
            if (pixel.getParent() != null) {
                ((ViewGroup) pixel.getParent()).removeView(pixel);
            }
        }
        pixels.clear();
    }

    void invalidateLayout() {
        for (View pixel : pixels) {
            pixel.bringToFront();
        }
    }
}
