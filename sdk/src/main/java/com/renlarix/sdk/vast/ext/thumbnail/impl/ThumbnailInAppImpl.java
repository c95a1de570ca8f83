/*
 * Floats an ad thumbnail over the activity's window. It can be dragged, snaps to the nearest edges
 * when released, and resizes into and out of fullscreen. bindFloatingContainer puts the ad content
 * into the container, attaches the drag listener and adds the container to the decor's root view.
 * Relayouts and the fullscreen calls go through updateSize or updateFullscreenSize, which cancel
 * running animators and then set or animate position and size. enteringFullscreenPosition carries
 * the thumbnail's point across a fullscreen round trip. All state checks read
 * controller.getState(), and drag and release report DRAGGING and IDLE through changeStateAction.
 */
package com.renlarix.sdk.vast.ext.thumbnail.impl;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.Utils;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.internal.Callback;
import com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController;

import java.util.concurrent.atomic.AtomicReference;

public class ThumbnailInAppImpl extends BaseThumbnailImpl implements ThumbnailImpl {
    /**
     * When true, a press animates the container to scale 1.1 and a release or cancel animates it
     * back to 1.
     */
    private final boolean scaleAnimationEnabled;

    /**
     * Running position animators, or null when none is running. They are cleared by their own end
     * listener or by cancelPositionAnimators, and only the animator held here may move the
     * container.
     */
    @Nullable
    private ValueAnimator animatorX;
    @Nullable
    private ValueAnimator animatorY;
    /**
     * Press/release scale animator; animateScale and cancelAnimators cancel it before another
     * starts, and its end listener sets it back to null.
     */
    @Nullable
    private ValueAnimator animatorScale;
    /**
     * Size animators from animateSize. They are never set back to null, so after they finish
     * cancelAnimators still cancels them, which is a no-op on an ended animator.
     */
    @Nullable
    private ValueAnimator animatorWidth;
    @Nullable
    private ValueAnimator animatorHeight;

    /**
     * Where the thumbnail was before fullscreen. It is set on entering fullscreen and on relayouts
     * while fullscreen. The next updateSize uses it once in place of the anchor position, then
     * clears it.
     */
    @NonNull
    private final AtomicReference<Point> enteringFullscreenPosition = new AtomicReference<>(null);

    /**
     * Only stores the scale flag; the controller and the state callback are passed to the base
     * class.
     */
    public ThumbnailInAppImpl(@NonNull final ThumbnailAdController controller,
                              final boolean scaleAnimationEnabled,
                              @NonNull final Callback<ThumbnailAdController.State> changeStateAction) {
        super(controller, changeStateAction);
        this.scaleAnimationEnabled = scaleAnimationEnabled;
    }

    /**
     * Order matters: the touch listener is attached first, then the ad content fills the
     * container, and last the container is added on top of the window's root view.
     */
    @Override
    public void bindFloatingContainer(@NonNull final Activity activity, @NonNull final FloatingContainer floatingContainer, @NonNull final View adContent) throws Throwable {
        super.bindFloatingContainer(activity, floatingContainer, adContent);

        floatingContainer.setFloatingTouchListener(new View.OnTouchListener() {
            // These fields live in the listener instance, so values taken on ACTION_DOWN are still
            // there for the following MOVE and UP events.
            int offsetX;
            int offsetY;
            int orgX;
            int orgY;
            boolean wasAnyMoveSinceDownEvent;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                try {
                    // While fullscreen every touch is consumed without moving, scaling or changing
                    // state, so the fullscreen ad cannot be dragged.
                    if (controller.getState() == ThumbnailAdController.State.FULLSCREEN) {
                        return true;
                    }

                    final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                    final ViewGroup androidContentView = (ViewGroup) rootView.findViewById(android.R.id.content);

                    // The visible part of the content view, in root coordinates, is recomputed on
                    // every event so clamping and snapping follow the current layout.
                    final Rect androidContentRect = new Rect();
                    final int[] androidContentScreenLocation = new int[2];
                    androidContentView.getLocationOnScreen(androidContentScreenLocation);

                    androidContentView.getGlobalVisibleRect(
                            androidContentRect,
                            new Point(
                                    androidContentScreenLocation[0],
                                    androidContentScreenLocation[1]
                            )
                    );

                    // These are pixel values after conversion. At a density of 3 the 10 dp margin
                    // is 30 px. A size of -1 fills the content view, as in updateSize.
                    final int adWidthDp = controller.getAdWidth() == -1 ? androidContentView.getWidth() : Utils.convertDpToPx(activity, controller.getAdWidth());
                    final int adHeightDp = controller.getAdHeight() == -1 ? androidContentView.getHeight() : Utils.convertDpToPx(activity, controller.getAdHeight());
                    final float margin = Utils.convertDpToPx(activity, 10);

                    // Each gesture runs DOWN, then any number of MOVEs, then UP or CANCEL. A
                    // cancelled gesture snaps and reports IDLE just as a release does.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            wasAnyMoveSinceDownEvent = false;
                            //remember the creating coords
                            changeStateAction.call(ThumbnailAdController.State.DRAGGING);
                            // The touch offset inside the container, so the point that was grabbed
                            // stays under the finger while dragging.
                            orgX = (int) event.getX();
                            orgY = (int) event.getY();
                            // A snap still running would keep moving the container under the finger.
                            cancelPositionAnimators();
                            if (scaleAnimationEnabled) {
                                animateScale(floatingContainer, 1.1f);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The raw screen position minus the grab offset gives the container's
                            // left and top edge on screen.
                            offsetX = (int) event.getRawX() - orgX;
                            offsetY = (int) event.getRawY() - orgY;

                            // The parent is the decor root the container was added to. Its screen
                            // location turns the screen position into the parent coordinates that
                            // setX and setY use.
                            final int[] contentLocation = new int[2];
                            ((FrameLayout) floatingContainer.getParent()).getLocationOnScreen(
                                    contentLocation);

                            // Example: parent at screen y 63, finger at raw y 500, grabbed 40 px
                            // from the container top, so offsetY is 460 and destinationY is 397.
                            int destinationX = offsetX - contentLocation[0];
                            int destinationY = offsetY - contentLocation[1];

                            // Clamps to the content rect's left and top first, then to its right
                            // and bottom. When the ad is larger than the content rect, the right
                            // and bottom clamp runs last and decides the result.
                            if (destinationX < androidContentRect.left) {
                                destinationX = androidContentRect.left;
                            }
                            if (destinationY < androidContentRect.top) {
                                destinationY = androidContentRect.top;
                            }

                            if ((destinationX + adWidthDp) > (androidContentRect.left + androidContentRect.width())) {
                                destinationX = (androidContentRect.left + androidContentRect.width()) - adWidthDp;
                            }
                            if ((destinationY + adHeightDp) > (androidContentRect.top + androidContentRect.height())) {
                                destinationY = (androidContentRect.top + androidContentRect.height()) - adHeightDp;
                            }

                            floatingContainer.setX(destinationX);
                            floatingContainer.setY(destinationY);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Snap zone is five margins (150 px at density 3). An edge closer than
                            // that pulls the container to one margin from it. With a content rect
                            // from 0 to 1080, x = 100 snaps to 30.
                            changeStateAction.call(ThumbnailAdController.State.IDLE);

                            final float x = floatingContainer.getX();
                            final float y = floatingContainer.getY();

                            float targetX = x;
                            float targetY = y;

                            if (x < androidContentRect.left + margin * 5) {
                                targetX = androidContentRect.left + margin;
                            }
                            if (y < androidContentRect.top + margin * 5) {
                                targetY = androidContentRect.top + margin;
                            }

                            // Example: content width 1080, ad width 300, margin 30. Any x above
                            // 630 snaps to 1080 - 300 - 30 = 750. The right and bottom checks run
                            // after the left and top ones, so they win when both match.
                            if (x + adWidthDp > (androidContentRect.left + androidContentRect.width() - margin * 5)) {
                                targetX = (androidContentRect.left + androidContentRect.width() - adWidthDp - margin);
                            }
                            if (y + adHeightDp > (androidContentRect.top + androidContentRect.height() - margin * 5)) {
                                targetY = (androidContentRect.top + androidContentRect.height() - adHeightDp - margin);
                            }

                            // Only animates when a snap is needed; a drop in the middle of the
                            // screen leaves the container where it was released.
                            if (targetX != x || targetY != y) {
                                animatePosition(
                                        floatingContainer,
                                        targetX,
                                        targetY
                                );
                            }

                            if (scaleAnimationEnabled) {
                                animateScale(floatingContainer, 1f);
                            }
                            break;
                    }
                } catch (Throwable t) {
                    StabilityHelper.logException(this, t);
                }
                // Every event is consumed, even after a logged failure, so touches never reach
                // views below the container.
                return true;
            }
        });

        // -1 is MATCH_PARENT for both width and height, so the ad content fills the floating
        // container.
        final RelativeLayout.LayoutParams floatingContainerParams = new RelativeLayout.LayoutParams(-1, -1);
        floatingContainer.addView(adContent, floatingContainerParams);

        final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        rootView.addView(floatingContainer);
    }

    @Override
    public void onInvalidateLayout() throws Throwable {
        // While fullscreen the container is refitted to the window frame without animation. The
        // return point is then recomputed from the anchor under the new layout, so exiting does
        // not use a point taken from the old layout.
        if (controller.getState() == ThumbnailAdController.State.FULLSCREEN) {
            updateFullscreenSize(false, null);
            enteringFullscreenPosition.set(getPositionForAnchor(controller.getPositionAnchor()));
        } else {
            updateSize(false, null);
        }
    }

    /**
     * The controller's state must already be FULLSCREEN, or updateFullscreenSize returns without
     * running completeAction. With no container, completeAction is not run either.
     */
    @Override
    public void onEnterFullscreen(@Nullable Runnable completeAction) throws Throwable {
        if (floatingContainer == null) {
            return;
        }

        //Remember the current position to return to it when leaving fullscreen.
        enteringFullscreenPosition.set(new Point(
                (int) floatingContainer.getX(),
                (int) floatingContainer.getY()
        ));
        // The position is saved before the resize starts, since updateFullscreenSize moves the
        // container to the window's top-left.
        updateFullscreenSize(ThumbnailAdController.ANIMATE_FULLSCREEN_SIZE, completeAction);
    }

    /**
     * The state must already have left FULLSCREEN, because updateSize returns early while it is
     * FULLSCREEN. The saved position is consumed there as the return target.
     */
    @Override
    public void onExitFullscreen(@Nullable Runnable completeAction) throws Throwable {
        updateSize(ThumbnailAdController.ANIMATE_FULLSCREEN_SIZE, completeAction);
    }

    /**
     * Resets scale to 1 so size and position work on the unscaled container. A running size
     * animation is cancelled too, which runs its completeAction before the next one starts.
     */
    private void cancelAnimators() {
        if (floatingContainer == null) {
            return;
        }
        if (animatorScale != null) {
            animatorScale.cancel();
            animatorScale = null;
        }
        floatingContainer.setScaleX(1f);
        floatingContainer.setScaleY(1f);
        cancelPositionAnimators();
        // Width and height are always created together in animateSize, so a non-null width
        // animator implies a height animator to cancel.
        if (animatorWidth != null) {
            animatorWidth.cancel();
            animatorHeight.cancel();
        }
    }

    /**
     * Cancelling here also clears the fields, so a cancelled animator's update listener no longer
     * matches the field and stops moving the container.
     */
    private void cancelPositionAnimators() {
        if (animatorX != null) {
            animatorX.cancel();
            animatorX = null;
        }
        if (animatorY != null) {
            animatorY.cancel();
            animatorY = null;
        }
    }


    /**
     * Runs only in FULLSCREEN with an activity and container. Animated or not, the container ends
     * at the top-left of the window's visible display frame, sized to that frame.
     */
    private void updateFullscreenSize(boolean animate, @Nullable Runnable completeAction) throws Throwable {
        if (controller.getState() != ThumbnailAdController.State.FULLSCREEN) {
            return;
        }
        if (activity == null) {
            return;
        }
        if (floatingContainer == null) {
            return;
        }

        // Stops scale, drag-snap and size animators and resets scale to 1, so the new animation
        // starts from the container's real, unscaled geometry.
        cancelAnimators();

        final Rect decorViewWindowRect = new Rect();
        // The visible display frame is the part of the window not covered by system bars, in the
        // window's coordinates.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(decorViewWindowRect);
        if (animate) {
            final TimeInterpolator interpolator = new FastOutSlowInInterpolator();
            final long animationDuration = 500;
            animatePosition(
                    floatingContainer,
                    decorViewWindowRect.left,
                    decorViewWindowRect.top,
                    animationDuration,
                    interpolator
            );
            animateSize(
                    floatingContainer,
                    decorViewWindowRect.width(),
                    decorViewWindowRect.height(),
                    animationDuration,
                    interpolator,
                    completeAction
            );
        } else {
            floatingContainer.setX(decorViewWindowRect.left);
            floatingContainer.setY(decorViewWindowRect.top);
            // The non-animated path replaces the layout params with new FrameLayout params and
            // runs completeAction at once instead of at the end of an animation.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    decorViewWindowRect.width(),
                    decorViewWindowRect.height()
            );
            floatingContainer.setLayoutParams(layoutParams);
            if (completeAction != null) {
                completeAction.run();
            }
        }
    }

    /**
     * Thumbnail counterpart of updateFullscreenSize; it does nothing while FULLSCREEN. It sizes
     * the container from the controller's ad size, capped to the content view, and places it
     * either at the anchor or at the saved fullscreen entry point.
     */
    private void updateSize(boolean animate, @Nullable Runnable completeAction) throws Throwable {
        if (controller.getState() == ThumbnailAdController.State.FULLSCREEN) {
            return;
        }
        if (activity == null) {
            return;
        }
        if (floatingContainer == null) {
            return;
        }

        cancelAnimators();

        // The android.R.id.content view is used as the area the thumbnail must fit in.
        final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView()
                .findViewById(android.R.id.content);

        final int rootViewWidth = rootView.getWidth();
        final int rootViewHeight = rootView.getHeight();

        final int newContentWidth = controller.getAdWidth() == -1 ? rootViewWidth : Utils.convertDpToPx(activity, controller.getAdWidth());
        final int newContentHeight = controller.getAdHeight() == -1 ? rootViewHeight : Utils.convertDpToPx(activity, controller.getAdHeight());

        // Caps the size at the content view. Example: a 400 dp width at density 3 is 1200 px,
        // which becomes 1080 on a 1080 px wide content view.
        int maxHeight = newContentHeight;
        if (maxHeight > rootViewHeight) {
            maxHeight = rootViewHeight;
        }

        int maxWidth = newContentWidth;
        if (maxWidth > rootViewWidth) {
            maxWidth = rootViewWidth;
        }


        // Outside IDLE this is (0, 0), so a relayout during a drag places the container at the
        // parent's origin unless a saved point applies.
        Point newPosition = getAdPositionForCurrentState();

        // The saved point is used only once. Clearing it makes later relayouts go back to the
        // anchor position.
        if (enteringFullscreenPosition.get() != null) {
            //Exit fullscreen animation from saved position.
            newPosition = enteringFullscreenPosition.get();
            enteringFullscreenPosition.set(null);
        }

        if (animate) {
            final TimeInterpolator interpolator = new FastOutSlowInInterpolator();
            final long animationDuration = 500;
            animatePosition(
                    floatingContainer,
                    newPosition.x,
                    newPosition.y,
                    animationDuration,
                    interpolator
            );
            animateSize(
                    floatingContainer,
                    maxWidth,
                    maxHeight,
                    animationDuration,
                    interpolator,
                    completeAction
            );
        } else {
            floatingContainer.setX(newPosition.x);
            floatingContainer.setY(newPosition.y);
            // The existing layout params are reused, so the container must already be attached
            // with params from its parent, as bindFloatingContainer does.
            final ViewGroup.LayoutParams layoutParams = floatingContainer.getLayoutParams();

            layoutParams.width = maxWidth;
            layoutParams.height = maxHeight;
            floatingContainer.setLayoutParams(layoutParams);
            if (completeAction != null) {
                completeAction.run();
            }
        }
    }


    /**
     * Only IDLE gets an anchored position; every other state yields the origin.
     */
    private Point getAdPositionForCurrentState() throws Throwable {
        Point position = new Point(0, 0);

        if (controller.getState() == ThumbnailAdController.State.IDLE) {
            position = getPositionForAnchor(controller.getPositionAnchor());
        }
        return position;
    }

    /**
     * Places the ad one margin inside the chosen corner of the content view's visible rect. An
     * anchor outside 0 to 3 leaves that coordinate at 0, as does a missing activity.
     */
    private Point getPositionForAnchor(final int positionAnchor) throws Throwable {
        Point position = new Point(0, 0);

        if (activity == null) {
            return position;
        }

        final ViewGroup androidContentView = (ViewGroup) activity.getWindow().getDecorView().getRootView()
                .findViewById(android.R.id.content);

        final Rect androidContentRect = new Rect();
        final int[] androidContentScreenLocation = new int[2];
        androidContentView.getLocationOnScreen(androidContentScreenLocation);

        androidContentView.getGlobalVisibleRect(
                androidContentRect,
                new Point(
                        androidContentScreenLocation[0],
                        androidContentScreenLocation[1]
                )
        );

        // A size of -1 fills the content view, as in updateSize.
        final int adWidthDp = controller.getAdWidth() == -1 ? androidContentView.getWidth() : Utils.convertDpToPx(activity, controller.getAdWidth());
        final int adHeightDp = controller.getAdHeight() == -1 ? androidContentView.getHeight() : Utils.convertDpToPx(activity, controller.getAdHeight());
        final int margin = Utils.convertDpToPx(activity, 10);

        // Anchors: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
        if (positionAnchor == 2 ||
                positionAnchor == 0) {
            position.x = androidContentRect.left + margin;
        } else if (positionAnchor == 3 ||
                positionAnchor == 1) {
            // Example: rect from (0, 63) to (1080, 2280), ad 300x170 px, margin 30, anchor 3 gives
            // x = 1080 - 300 - 30 = 750.
            position.x = androidContentRect.left + androidContentRect.width() - adWidthDp - margin;
        }

        if (positionAnchor == 0 ||
                positionAnchor == 1) {
            position.y = androidContentRect.top + margin;
        } else if (positionAnchor == 2 ||
                positionAnchor == 3) {
            // Same example gives y = 63 + 2217 - 170 - 30 = 2080, keeping a margin above the
            // bottom edge.
            position.y = androidContentRect.top + androidContentRect.height() - adHeightDp - margin;
        }

        return position;
    }


    /**
     * Used for the release snap: 500 ms with the animator's default interpolator.
     */
    protected void animatePosition(final FloatingContainer container, final float x, final float y) throws Throwable {
        animatePosition(container, x, y, 500, null);
    }
    /**
     * Moves the container from its current x and y to the target with two parallel animators.
     * Failures are logged through StabilityHelper and not thrown.
     */
    protected void animatePosition(final FloatingContainer container, final float x, final float y,
                                   final long duration, final TimeInterpolator interpolator) throws Throwable {
        try {
            // Cancels any earlier position animation first, so two snaps or a snap and a resize
            // never drive the container at the same time.
            cancelPositionAnimators();
            animatorX = ValueAnimator
                    .ofFloat(container.getX(), x)
                    .setDuration(duration);
            animatorY = ValueAnimator
                    .ofFloat(container.getY(), y)
                    .setDuration(duration);

            if (animatorX == null || animatorY == null) {
                return;
            }

            if (interpolator != null) {
                animatorX.setInterpolator(interpolator);
                animatorY.setInterpolator(interpolator);
            }

            // The identity check makes an animator that has been replaced in the field stop
            // updating the container, even if it still delivers frames.
            animatorX.addUpdateListener(animation -> {
                if (animatorX != animation) {
                    return;
                }
                container.setX((float) animation.getAnimatedValue());
            });
            animatorY.addUpdateListener(animation -> {
                if (animatorY != animation) {
                    return;
                }
                container.setY((float) animation.getAnimatedValue());
            });

            // On a natural end the field is cleared, so cancelPositionAnimators later finds
            // nothing to cancel.
            animatorX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animatorX = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animatorY = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorX.start();
            animatorY.start();
        } catch (Throwable t) {
            StabilityHelper.logException(ThumbnailInAppImpl.this, t);
        }
    }

    /**
     * The size animators are kept so that cancelAnimators can stop them. Every frame rewrites the
     * layout params and triggers a relayout.
     */
    public void animateSize(final FloatingContainer container, final int width,
                            final int height, final long duration,
                            final TimeInterpolator interpolator,
                            @Nullable final Runnable completeAction) {
        try {
            animatorWidth = ValueAnimator
                    .ofInt(container.getWidth(), width)
                    .setDuration(duration);
            animatorHeight = ValueAnimator
                    .ofInt(container.getHeight(), height)
                    .setDuration(duration);

            if (interpolator != null) {
                animatorWidth.setInterpolator(interpolator);
                animatorHeight.setInterpolator(interpolator);
            }

            animatorWidth.addUpdateListener(animation -> {
                final int val = (Integer) animation.getAnimatedValue();
                final ViewGroup.LayoutParams layoutParams = container.getLayoutParams();

                layoutParams.width = val;
                container.setLayoutParams(layoutParams);
            });
            animatorHeight.addUpdateListener(animation -> {
                final int val = (Integer) animation.getAnimatedValue();
                final ViewGroup.LayoutParams layoutParams = container.getLayoutParams();

                layoutParams.height = val;
                container.setLayoutParams(layoutParams);
            });
            // completeAction hangs only on the height animator. Both animators share one duration,
            // so it fires when the resize is done. It also fires when the resize is cancelled,
            // since a cancelled animator still reports its end.
            animatorHeight.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (completeAction != null) {
                        completeAction.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorWidth.start();
            animatorHeight.start();
        } catch (Throwable t) {
            StabilityHelper.logException(ThumbnailInAppImpl.this, t);
        }
    }

    /**
     * Animates scale X and Y together over 200 ms, starting from the current scaleX, so a release
     * during the press animation reverses from wherever the scale has reached.
     */
    public void animateScale(final FloatingContainer container, final float scale) {
        // The running one is cancelled first; its end clears the field before the new one is set.
        if (animatorScale != null) {
            animatorScale.cancel();
        }
        animatorScale = ValueAnimator
                .ofFloat(container.getScaleX(), scale)
                .setDuration(200);
        // While fullscreen, frames are ignored, so a scale animation started before entering
        // fullscreen does not scale the fullscreen ad.
        animatorScale.addUpdateListener(animation -> {
            if (controller.getState() == ThumbnailAdController.State.FULLSCREEN) {
                return;
            }
            container.setScaleX((float) animation.getAnimatedValue());
            container.setScaleY((float) animation.getAnimatedValue());
        });
        animatorScale.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatorScale = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorScale.start();
    }

    /**
     * Removes the drag listener, the ad content and the container from its parent, so the
     * thumbnail leaves the window. Running animators are not cancelled here.
     */
    @Override
    public void unbindFloatingContainer() throws Throwable {
        if (floatingContainer != null) {
            floatingContainer.setFloatingTouchListener(null);
            floatingContainer.removeAllViews();
            if (floatingContainer.getParent() != null) {
                ((ViewGroup) floatingContainer.getParent()).removeView(floatingContainer);
            }
        }
    }
}
