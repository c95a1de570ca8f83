/*
 * Shows an MRAID ad as a pull tab: the ad sits in a floating container on the activity's content
 * root, parked at one screen edge with only a slice showing. Dragging it past a threshold, or
 * tapping it, slides it to the centre of the screen; letting go of a drag slides it back to the
 * edge. The State field drives every position: getAdPositionForCurrentState turns the state into
 * coordinates and caches the edge position that collapseAd animates to. The expected order is
 * setConfig, then bindContentImpl, then onAdmLoaded, which collapses the tab and starts a periodic
 * idle bounce; onAdCloseRequested slides or animates it away.
 */
package com.renlarix.sdk.mraid.ext;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.renlarix.sdk.AdLifecycleEvent;
import com.renlarix.sdk.ExtendedAdType;
import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.Utils;
import com.renlarix.sdk.ad.rendering.ExtendedController;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.mraid.MraidAdRenderer;
import com.renlarix.sdk.mraid.MraidAdRendererContainer;
import com.renlarix.sdk.mraid.R;

import org.json.JSONObject;

public class PullTabAdController extends ExtendedController {
    /**
     * Which screen edge the tab hugs, one of the EDGE_ constants; a value outside them leaves the
     * ad centred on that axis and gives no bounce animation.
     */
    private int edge = EDGE_LEFT;
    public static final int EDGE_LEFT = 0;
    public static final int EDGE_RIGHT = 1;
    public static final int EDGE_TOP = 2;
    public static final int EDGE_BOTTOM = 3;

    /**
     * Percentage of the ad's width (left/right edge) or height (top/bottom edge) left on screen
     * while collapsed.
     */
    private int initialExposure = 10;
    /**
     * Reveal happens once the value from adRendererContainer.checkPosition() reaches this during a
     * drag.
     */
    private int revealThreshold = 50;

    /**
     * Starts HIDDEN so the first layout places the container fully off screen until onAdmLoaded
     * collapses it.
     */
    private State state = State.HIDDEN;

    private MraidAdRendererContainer adRendererContainer;
    private FloatingContainer floatingContainer;

    /**
     * Main-looper handler for every delayed step: tap reveal, position checks, close and idle
     * bounces.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * First bounce waits longer than the repeats; see createIdleBounceAnimation.
     */
    private static final long IDLE_BOUNCE_START_DELAY = 5000L;
    private static final long IDLE_BOUNCE_REPEAT_TIME = 4000L;

    /**
     * Each key is optional and overrides the field default; a present key whose value is not an
     * integer makes getInt throw a JSONException.
     */
    @Override
    public void setConfig(final JSONObject configJson) throws Throwable {
        super.setConfig(configJson);
        if (configJson.has("edge")) {
            edge = configJson.getInt("edge");
        }
        if (configJson.has("initialExposure")) {
            initialExposure = configJson.getInt("initialExposure");
        }
        if (configJson.has("revealThreshold")) {
            revealThreshold = configJson.getInt("revealThreshold");
        }
    }

    /**
     * The content must be a MraidAdRendererContainer or the cast throws; it is wrapped in a new
     * FloatingContainer that is added to the activity's content root and then laid out.
     */
    @Override
    protected void bindContentImpl(final View adContent, final Activity activity) throws Throwable {
        adRendererContainer = (MraidAdRendererContainer) adContent;

        floatingContainer = new FloatingContainer(activity);
        floatingContainer.setFloatingTouchListener(new View.OnTouchListener() {
            // orgX/orgY hold the touch point inside the container at ACTION_DOWN, so later raw
            // screen coordinates minus them give where the container's corner should be.
            int orgX, orgY;
            int offsetX, offsetY;

            // Separates a tap (down then up with no move) from a drag, and makes the drag-start
            // event fire only once per gesture.
            boolean wasAnyMoveSinceDownEvent = false;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                try {
                    // Once closing starts, touches are swallowed and change nothing.
                    if (state == State.CLOSING || state == State.CLOSED) {
                        return true;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            wasAnyMoveSinceDownEvent = false;
                            // The state is set before stopping the bounce because cancelling a
                            // running Animation fires onAnimationEnd, and that listener requeues a
                            // bounce only while COLLAPSED.
                            state = State.DRAGGING;
                            stopIdleBounceSchedule();
                            orgX = (int) event.getX();
                            orgY = (int) event.getY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (!wasAnyMoveSinceDownEvent) {
                                wasAnyMoveSinceDownEvent = true;
                                onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_DRAG_START);
                            }

                            // Example: finger at raw x 500 that went down 20 px inside the
                            // container gives offsetX 480; if the parent starts at screen x 0 the
                            // container's x becomes 480.
                            offsetX = (int) event.getRawX() - orgX;
                            offsetY = (int) event.getRawY() - orgY;

                            // Translate the screen offset into the parent's coordinate space
                            int[] contentLocation = new int[2];
                            ((FrameLayout) floatingContainer.getParent()).getLocationOnScreen(contentLocation);
                            // The container moves on one axis only: along y for top/bottom edges,
                            // along x for left/right.
                            if (isAdAlignedToHorizontalEdge()) {
                                floatingContainer.setY(offsetY - contentLocation[1]);
                            } else if (edge == EDGE_LEFT || edge == EDGE_RIGHT) {
                                floatingContainer.setX(offsetX - contentLocation[0]);
                            }
                            // Checked on every move, so the reveal can fire mid-drag; revealAd
                            // detaches this listener, which ends the drag.
                            final double exposedPercentage = adRendererContainer.checkPosition();
                            if (exposedPercentage >= revealThreshold) {
                                onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_EXPAND_BY_DRAG);
                                revealAd();
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            // Any move means a drag that did not reach the threshold, so the tab
                            // returns to its edge.
                            if (wasAnyMoveSinceDownEvent) {
                                onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_DRAG_STOP);
                                collapseAd();
                            } else {
                                // A tap reveals after 250 ms; a close that starts in that gap
                                // suppresses the tap event, and revealAd itself then returns
                                // early.
                                handler.postDelayed(() -> {
                                    try {
                                        if (state != State.CLOSED && state != State.CLOSING) {
                                            onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_EXPAND_BY_TAP);
                                        }
                                        revealAd();
                                    } catch (Throwable e) {
                                        StabilityHelper.logException(this, e);
                                    }
                                }, 250);
                            }
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            // A gesture the system takes away ends like a drag: back to the edge.
                            collapseAd();
                            break;
                    }
                } catch (Throwable e) {
                    StabilityHelper.logException(this, e);
                }
                return true;
            }
        });

        // The ad fills the container; the container's own size is set later in invalidateLayout.
        final RelativeLayout.LayoutParams floatingContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        floatingContainer.addView(adContent, floatingContainerParams);
        final ViewGroup rootView = activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        rootView.addView(floatingContainer);

        // State is still HIDDEN here, so this places the container just outside its edge.
        invalidateLayout();
    }

    /**
     * Detaches the touch listener and the ad view, then takes the container out of whatever parent
     * holds it; safe to call when binding never happened.
     */
    @Override
    protected void unbindContentImpl() throws Throwable {
        if (floatingContainer != null) {
            floatingContainer.setFloatingTouchListener(null);
            floatingContainer.removeAllViews();
            if (floatingContainer.getParent() != null) {
                ((ViewGroup) floatingContainer.getParent()).removeView(floatingContainer);
            }
        }
    }

    /**
     * Last edge position computed for COLLAPSED, HIDDEN or CLOSING; collapseAd animates to it, so
     * it must be computed before a collapse.
     */
    private int defaultX, defaultY;

    /**
     * Sizes the container from adWidth/adHeight (dp, or MATCH_PARENT for the full root size),
     * capped to the root view, then jumps it to the position for the current state.
     */
    @Override
    public void invalidateLayout() throws Throwable {
        super.invalidateLayout();

        try {
            if (activity == null) {
                return;
            }

            final ViewGroup rootView = activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
            final int rootViewWidth = rootView.getWidth();
            final int rootViewHeight = rootView.getHeight();

            // Example: adWidth 300 dp on a 2x screen gives 600 px; on a 540 px wide root it is
            // capped to 540.
            int newContentWidth = adWidth == ViewGroup.LayoutParams.MATCH_PARENT ? rootViewWidth : Utils.convertDpToPx(activity, adWidth);
            int newContentHeight = adHeight == ViewGroup.LayoutParams.MATCH_PARENT ? rootViewHeight : Utils.convertDpToPx(activity, adHeight);
            if (newContentHeight > rootViewHeight) {
                newContentHeight = rootViewHeight;
            }
            if (newContentWidth > rootViewWidth) {
                newContentWidth = rootViewWidth;
            }

            final ViewGroup.LayoutParams layoutParams = floatingContainer.getLayoutParams();
            layoutParams.width = newContentWidth;
            layoutParams.height = newContentHeight;
            floatingContainer.setLayoutParams(layoutParams);

            final Point newPosition = getAdPositionForCurrentState(rootViewWidth, rootViewHeight, newContentWidth, newContentHeight);
            floatingContainer.setX(newPosition.x);
            floatingContainer.setY(newPosition.y);

        } catch (final Throwable e) {
            StabilityHelper.logException(this, e);
        }
    }

    /**
     * Same as the four-argument form but reads sizes from the root view and the container's
     * current layout params, so invalidateLayout must have run first.
     */
    private Point getAdPositionForCurrentState() throws Throwable {
        final ViewGroup rootView = activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        return getAdPositionForCurrentState(
                rootView.getWidth(),
                rootView.getHeight(),
                floatingContainer.getLayoutParams().width,
                floatingContainer.getLayoutParams().height
        );
    }

    /**
     * Starts from the centred position and replaces the coordinate on the edge's axis; as a side
     * effect it refreshes defaultX or defaultY for collapsed and hidden states.
     */
    private Point getAdPositionForCurrentState(
            final int rootViewWidth,
            final int rootViewHeight,
            final int contentWidth,
            final int contentHeight
    ) throws Throwable {
        final Point position = new Point(0, 0);
        // Example: initialExposure 10 gives 0.1; with content 300 px wide on a 1080 px root,
        // left-edge collapsed x is -270 and right-edge x is 1050.
        final double initialExposurePrcnt = initialExposure / 100.0;

        // This centred point is what REVEALED returns: 390 for the example above.
        position.x = (rootViewWidth - contentWidth) / 2;
        position.y = (rootViewHeight - contentHeight) / 2;

        // DRAGGING falls through every branch and returns the centre without touching the cached
        // defaults.
        if (state == State.COLLAPSED) {
            if (isAdAlignedToVerticalEdge()) {
                if (edge == EDGE_LEFT) {
                    position.x = (int) (-contentWidth + contentWidth * initialExposurePrcnt);
                } else if (edge == EDGE_RIGHT) {
                    position.x = (int) (rootViewWidth - contentWidth * initialExposurePrcnt);
                }
                defaultX = position.x;
            } else {
                if (edge == EDGE_BOTTOM) {
                    position.y = (int) (rootViewHeight - contentHeight * initialExposurePrcnt);
                } else if (edge == EDGE_TOP) {
                    position.y = (int) (-contentHeight + contentHeight * initialExposurePrcnt);
                }
                defaultY = position.y;
            }
        } else if (state == State.HIDDEN || state == State.CLOSING) {
            // Hidden and closing put the ad just past the edge: -300 or 1080 in the example.
            if (isAdAlignedToVerticalEdge()) {
                if (edge == EDGE_LEFT) {
                    position.x = -contentWidth;
                } else if (edge == EDGE_RIGHT) {
                    position.x = rootViewWidth;
                }
                defaultX = position.x;
            } else {
                if (edge == EDGE_BOTTOM) {
                    position.y = rootViewHeight;
                } else if (edge == EDGE_TOP) {
                    position.y = -contentHeight;
                }
                defaultY = position.y;
            }
        } else if (state == State.REVEALED) {
            //keep the position
        }
        return position;
    }

    /**
     * Waits 200 ms, then collapses the tab from its hidden spot and starts the idle bounce.
     */
    @Override
    public void onAdmLoaded() throws Throwable {
        super.onAdmLoaded();
        handler.postDelayed(() -> {
            try {
                state = State.COLLAPSED;
                // The result is discarded; the call only recomputes defaultX/defaultY for
                // COLLAPSED so collapseAd has a target.
                getAdPositionForCurrentState();
                collapseAd();
                createIdleBounceAnimation();
            } catch (Throwable e) {
                StabilityHelper.logException(this, e);
            }
        }, 200);
    }

    /**
     * Does nothing once closing has begun; otherwise animates to the centre over 500 ms.
     */
    private void revealAd() throws Throwable {
        if (state == State.CLOSED || state == State.CLOSING) {
            return;
        }

        state = State.REVEALED;
        onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_CHANGE_STATE_TO_REVEALED);

        Point newPosition = getAdPositionForCurrentState();
        final int targetPosition = isAdAlignedToHorizontalEdge() ? newPosition.y : newPosition.x;

        // Without the listener the revealed ad gets no more drags or taps.
        floatingContainer.setFloatingTouchListener(null);
        final ObjectAnimator animation = getAnimatorObjectForStateChange(targetPosition, 500L);
        animation.start();
        // 550 ms runs the position check just after the 500 ms animation ends.
        requestDelayedAdRendererCheckPosition(550);
    }

    /**
     * Reports the banner state change unless leaving HIDDEN, then animates to the cached edge
     * position and queues the next bounce.
     */
    private void collapseAd() throws Throwable {
        if (state != State.HIDDEN) {
            onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_CHANGE_STATE_TO_BANNER);
        }
        state = State.COLLAPSED;

        final int targetPosition = isAdAlignedToHorizontalEdge() ? defaultY : defaultX;

        final ObjectAnimator animation = getAnimatorObjectForStateChange(targetPosition, 500L);
        animation.start();
        requestDelayedAdRendererCheckPosition(550);
        // Queued even before the bounce animation exists; the callback skips a null animation.
        scheduleNextIdleBounce(IDLE_BOUNCE_REPEAT_TIME);
    }

    /**
     * Animates translation rather than x/y, on the axis that matches the edge; the animator is
     * returned unstarted.
     */
    private ObjectAnimator getAnimatorObjectForStateChange(final int targetPosition, final long duration) throws Throwable {
        final String animatorPropertyName = isAdAlignedToHorizontalEdge() ? "translationY" : "translationX";

        final ObjectAnimator animation = ObjectAnimator.ofFloat(floatingContainer, animatorPropertyName, targetPosition);
        animation.setDuration(duration);
        return animation;
    }

    private boolean isAdAlignedToVerticalEdge() {
        return isAdAlignedToHorizontalEdge() == false;
    }

    private boolean isAdAlignedToHorizontalEdge() {
        return edge == EDGE_BOTTOM || edge == EDGE_TOP;
    }

    /**
     * Lets the renderer re-measure the ad's exposure once a move has settled.
     */
    private void requestDelayedAdRendererCheckPosition(long delay) throws Throwable {
        handler.postDelayed(() -> {
            try {
                adRendererContainer.checkPosition();
            } catch (Throwable e) {
                StabilityHelper.logException(PullTabAdController.this, e);
            }
        }, delay);
    }

    /**
     * A revealed ad plays the close animation and reports ready at its end; otherwise CLOSING
     * makes getAdPositionForCurrentState return the off-screen spot, which it slides to in 500 ms
     * before being reported ready.
     */
    @Override
    protected void onAdCloseRequested() throws Throwable {
        // Saved because state becomes CLOSING at once, which blocks touches and reveals during the
        // exit.
        final State previousState = state;
        state = State.CLOSING;
        // A queued idle bounce must not start on the container while it slides out.
        stopIdleBounceSchedule();

        if (previousState == State.REVEALED) {
            onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_CLOSE_WHEN_REVEALED);
            final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.renlarix_close_pulltab);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        state = State.CLOSED;
                        onAdReadyToClose();
                    } catch (Throwable e) {
                        StabilityHelper.logException(this, e);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            floatingContainer.startAnimation(animation);
        } else {
            onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_CLOSE_WHEN_BANNER);
            Point newPosition = getAdPositionForCurrentState();
            int targetPosition = isAdAlignedToHorizontalEdge() ? newPosition.y : newPosition.x;
            final ObjectAnimator animation = getAnimatorObjectForStateChange(targetPosition, 500L);
            animation.start();
            // Posted at 500 ms to match the slide-out duration.
            handler.postDelayed(() -> {
                try {
                    onAdReadyToClose();
                } catch (Throwable e) {
                    StabilityHelper.logException(PullTabAdController.this, e);
                }
            }, 500);
        }
    }

    /**
     * Null until onAdmLoaded builds it, and stays null for an unknown edge.
     */
    private Animation idleBounceAnimation;

    /**
     * Restarts the bounce from its first frame each time it runs.
     */
    private Runnable idleBounceCallback = () -> {
        try {
            if (idleBounceAnimation != null) {
                idleBounceAnimation.reset();
                floatingContainer.startAnimation(idleBounceAnimation);
            }
        } catch (Throwable e) {
            StabilityHelper.logException(PullTabAdController.this, e);
        }
    };

    /**
     * Picks the bounce resource for the edge; with no match nothing is scheduled. Because
     * scheduleNextIdleBounce removes pending callbacks first, the 4000 ms bounce queued by the
     * preceding collapseAd is replaced by this 5000 ms one.
     */
    private void createIdleBounceAnimation() throws Throwable {
        int animationId = 0;
        if (edge == EDGE_LEFT) {
            animationId = R.anim.renlarix_bounce_edge_left;
        } else if (edge == EDGE_RIGHT) {
            animationId = R.anim.renlarix_bounce_edge_right;
        } else if (edge == EDGE_BOTTOM) {
            animationId = R.anim.renlarix_bounce_edge_bottom;
        } else if (edge == EDGE_TOP) {
            animationId = R.anim.renlarix_bounce_edge_top;
        }

        if (animationId == 0) {
            return;
        }

        idleBounceAnimation = AnimationUtils.loadAnimation(activity, animationId);
        idleBounceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Bounces repeat only while collapsed, so a drag, reveal or close ends the
                    // cycle.
                    if (state == State.COLLAPSED) {
                        scheduleNextIdleBounce(IDLE_BOUNCE_REPEAT_TIME);
                    }
                } catch (Throwable e) {
                    StabilityHelper.logException(this, e);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scheduleNextIdleBounce(IDLE_BOUNCE_START_DELAY);
    }

    /**
     * Removing first keeps at most one bounce queued.
     */
    private void scheduleNextIdleBounce(final long delay) throws Throwable {
        handler.removeCallbacks(idleBounceCallback);
        handler.postDelayed(idleBounceCallback, delay);
    }

    /**
     * Cancels a running bounce and drops any queued one.
     */
    private void stopIdleBounceSchedule() throws Throwable {
        if (idleBounceAnimation != null) {
            idleBounceAnimation.cancel();
        }
        handler.removeCallbacks(idleBounceCallback);
    }

    @Override
    public ExtendedAdType getExtendedAdType() throws Throwable {
        return MraidAdRenderer.MraidExtendedAdType.PULLTAB;
    }

    public int getEdge() {
        return edge;
    }

    /**
     * No check on the value, and it only takes effect at the next layout or animation.
     */
    public void setEdge(final int edge) {
        this.edge = edge;
    }

    public int getInitialExposure() {
        return initialExposure;
    }

    public void setInitialExposure(final int initialExposure) {
        this.initialExposure = initialExposure;
    }

    public int getRevealThreshold() {
        return revealThreshold;
    }

    public void setRevealThreshold(int revealThreshold) {
        this.revealThreshold = revealThreshold;
    }

    /**
     * DRAGGING is set on touch down and is left by collapseAd or revealAd; CLOSED is set only at
     * the end of the revealed close animation.
     */
    enum State {
        HIDDEN,
        COLLAPSED,
        REVEALED,
        DRAGGING,
        CLOSING,
        CLOSED
    }

    /**
     * Reported through onAdLifecycleEvent; the BANNER events refer to the collapsed tab.
     */
    public enum PullTabAdLifecycleEvent implements AdLifecycleEvent {
        PULLTAB_EXPAND_BY_TAP,
        PULLTAB_EXPAND_BY_DRAG,
        PULLTAB_CLOSE_WHEN_BANNER,
        PULLTAB_CLOSE_WHEN_REVEALED,
        PULLTAB_CHANGE_STATE_TO_BANNER,
        PULLTAB_CHANGE_STATE_TO_REVEALED,
        PULLTAB_DRAG_START,
        PULLTAB_DRAG_STOP
    }
}
