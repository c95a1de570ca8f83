/*
 * Recomputes the leaf views that overlap an ad view on every global layout of its window, and
 * calls the listener only when the list differs from the last one reported.
 * startObstructionsChecking registers the listener and runs a first check, so the listener hears
 * once at start even with an empty list; stopObstructionsChecking only unregisters.
 */
package com.renlarix.sdk.omid.viewtree

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.renlarix.sdk.StabilityHelper

/**
 * Watches the window of an ad's view and reports the views drawn over it whenever they change.
 */
class ViewTreeInspector(
    private val adView: View,
    private val listener: ObstructionsChangeListener,
) {
    interface ObstructionsChangeListener {
        fun onChanged(friendlyObstructions: List<View>?)
    }

    private var lastObstructions: List<View>? = null
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { check() }

    fun startObstructionsChecking() {
        adView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        check()
    }

    fun stopObstructionsChecking() {
        adView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    private fun check() {
        try {
            val obstructions = findObstructions()
            // List equality compares elements in order, and View keeps identity equality, so the
            // same views in the same order count as unchanged.
            if (obstructions != lastObstructions) {
                lastObstructions = obstructions
                listener.onChanged(obstructions)
            }
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
        }
    }

    /** Visible leaf views that come after the ad in drawing order and overlap it. */
    private fun findObstructions(): List<View> {
        val adRect = Rect()
        val obstructions = ArrayList<View>()
        // An ad with no visible part has no obstructions.
        if (!adView.getGlobalVisibleRect(adRect)) return obstructions
        var passedAdView = false
        fun visit(view: View) {
            // The ad's own subtree is never searched; only leaves reached after this point can
            // count.
            if (view === adView) {
                passedAdView = true
                return
            }
            if (view.visibility != View.VISIBLE) return
            // A non-empty group never counts itself, only its visible leaves; an empty group
            // counts as a leaf. Invisible or gone views are skipped with their whole subtree.
            if (view is ViewGroup && view.childCount > 0) {
                for (i in 0 until view.childCount) visit(view.getChildAt(i))
                return
            }
            val rect = Rect()
            // Example: a root holding a full-screen content view, then the ad, then a close button
            // over the ad. The content view is reached before the ad and skipped, while the button
            // comes after and is added; edges that only touch do not intersect.
            if (passedAdView && view.getGlobalVisibleRect(rect) && Rect.intersects(rect, adRect)) {
                obstructions.add(view)
            }
        }
        visit(adView.rootView)
        return obstructions
    }
}
