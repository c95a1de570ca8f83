/*
 * Stand-in for androidx.interpolator's FastOutSlowInInterpolator, which no registry this build
 * reaches serves: the same curve, as a cubic Bezier path from (0,0) to (1,1) through (0.4,0) and
 * (0.2,1).
 */
package androidx.interpolator.view.animation;

import android.view.animation.PathInterpolator;

/**
 * A PathInterpolator here; androidx's interpolates a lookup table.
 */
public class FastOutSlowInInterpolator extends PathInterpolator {
    public FastOutSlowInInterpolator() {
        super(0.4f, 0f, 0.2f, 1f);
    }
}
