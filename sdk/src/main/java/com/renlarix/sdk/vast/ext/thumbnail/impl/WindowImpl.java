/*
 * Shows a thumbnail ad in its own sub-panel window added through WindowManager above the activity,
 * and moves and resizes that window as the controller state changes between idle, dragging and
 * fullscreen. bindFloatingContainer sizes the window from the controller's dp size and places it
 * at the anchor position. It then installs a touch listener that drags the window inside the
 * activity's content area and snaps it to the edges on release, and finally adds the window.
 * Entering fullscreen saves the current window position in enteringFullscreenPosition, and
 * updateSize restores it once the state has left fullscreen. Layout changes edit the window's
 * WindowManager.LayoutParams and pass them to updateViewLayout, and at most one snap animator is
 * kept, cancelled before each resize or new snap.
 */
package com.renlarix.sdk.vast.ext.thumbnail.impl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.Utils;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.internal.Callback;
import com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController;
import com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController.State;

import java.util.concurrent.atomic.AtomicReference;

//Thumbnail shown in a separate window added through WindowManager
public class WindowImpl extends BaseThumbnailImpl implements ThumbnailImpl {

    /**
     * Read on each bindFloatingContainer call, so changing it only affects windows bound
     * afterwards; when true, a private layout flag is added through reflection.
     */
    public static boolean DISABLE_WINDOW_DEFAULT_ANIMATIONS = true;

    @NonNull
    private final WindowManager windowManager;

    @NonNull
    private final FrameLayout windowContainer;

    /**
     * Main-thread handler used by onEnterFullscreen to run the fullscreen resize after the current
     * call has returned.
     */
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Ad size in pixels, converted from the controller's dp values at bind time and used for drag
     * clamping, edge snapping and the non-fullscreen window size. When the controller size is -1,
     * updateSize and getPositionForAnchor use the content view size instead of these fields.
     */
    private int adWidthPx;
    private int adHeightPx;

    //Touch position inside the window at the moment of ACTION_DOWN
    private int orgX;
    /**
     * Subtracted from raw screen coordinates on ACTION_MOVE so the same point of the window stays
     * under the finger: a touch at 30,20 inside the window with the finger at raw 330,520 puts the
     * window at 300,500.
     */
    private int orgY;

    @Nullable
    private ValueAnimator animatorPosition;

    @NonNull
    private final AtomicReference<Point> enteringFullscreenPosition = new AtomicReference<>(null);

    public WindowImpl(@NonNull Context context,
                      @NonNull ThumbnailAdController controller,
                      @NonNull Callback<State> changeStateAction) {
        super(controller, changeStateAction);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Root view handed to WindowManager; once added, its layout params are
        // WindowManager.LayoutParams, which every cast in this class relies on.
        this.windowContainer = new FrameLayout(context);
    }

    @Override
    public void bindFloatingContainer(@NonNull final Activity activity,
                                      @NonNull final FloatingContainer floatingContainer,
                                      @NonNull View adContent) throws Throwable {
        super.bindFloatingContainer(activity, floatingContainer, adContent);

        adWidthPx = Utils.convertDpToPx(activity, controller.getAdWidth());
        adHeightPx = Utils.convertDpToPx(activity, controller.getAdHeight());

        // offsetX and offsetY hold the latest drag target; wasAnyMoveSinceDownEvent is reset on
        // each ACTION_DOWN.
        floatingContainer.setFloatingTouchListener(new View.OnTouchListener() {
            int offsetX;
            int offsetY;
            boolean wasAnyMoveSinceDownEvent;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // In fullscreen every event is consumed and the window never moves.
                    if (controller.getState() == State.FULLSCREEN) {
                        //Intercept all touch events to avoid issues
                        return true;
                    }
                    // The content area is recomputed in screen coordinates for each event, so
                    // clamping and snapping follow layout changes such as rotation or a resized
                    // content view.
                    final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                    final ViewGroup androidContentView = rootView.findViewById(android.R.id.content);
                    final Rect androidContentRect = new Rect();
                    final int[] androidContentScreenLocation = new int[2];
                    androidContentView.getLocationOnScreen(androidContentScreenLocation);
                    androidContentView.getGlobalVisibleRect(androidContentRect, new Point(androidContentScreenLocation[0], androidContentScreenLocation[1]));
                    // Ten dp margin; the snap zone along each edge is five margins wide, so 50 dp.
                    final int margin = Utils.convertDpToPx(activity, 10);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            wasAnyMoveSinceDownEvent = false;
                            changeStateAction.call(State.DRAGGING);
                            // Coordinates relative to the touched view, that is, the finger's
                            // offset from the window's top-left corner.
                            WindowImpl.this.orgX = (int) event.getX();
                            WindowImpl.this.orgY = (int) event.getY();
                            // A snap still running would keep moving the window under the finger.
                            cancelAnimators();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Dropping or cancelling ends the drag and reports IDLE before the
                            // snap target is worked out.
                            changeStateAction.call(State.IDLE);
                            final WindowManager.LayoutParams containerLayoutParams = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
                            final int x = containerLayoutParams.x;
                            final int y = containerLayoutParams.y;

                            int snapX = x;
                            int snapY = y;
                            // Example with content left 0, width 1080, margin 30 px and ad width
                            // 480: x=100 is below 150, so snapX=30; x=500 gives 980 > 930, so
                            // snapX=1080-480-30=570. The right and bottom rules run last, so they
                            // win when both sides apply.
                            if (x < androidContentRect.left + margin * 5) {
                                snapX = androidContentRect.left + margin;
                            }
                            if (y < androidContentRect.top + margin * 5) {
                                snapY = androidContentRect.top + margin;
                            }

                            if (x + adWidthPx > androidContentRect.left + androidContentRect.width() - margin * 5) {
                                snapX = androidContentRect.left + androidContentRect.width() - adWidthPx - margin;
                            }
                            if (y + adHeightPx > androidContentRect.top + androidContentRect.height() - margin * 5) {
                                snapY = androidContentRect.top + androidContentRect.height() - adHeightPx - margin;
                            }

                            // A window dropped outside every snap zone stays where it was
                            // released; otherwise it slides to the snap point.
                            if (snapX != x || snapY != y) {
                                if (controller.getState() != State.FULLSCREEN) {
                                    animatePosition(windowContainer, snapX, snapY);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Raw screen position minus the touch offset from ACTION_DOWN gives
                            // the new top-left corner of the window.
                            offsetX = (int) event.getRawX() - WindowImpl.this.orgX;
                            offsetY = (int) event.getRawY() - WindowImpl.this.orgY;

                            int[] windowContainerPosition = new int[2];
                            floatingContainer.getLocationOnScreen(windowContainerPosition);
                            int dragX = offsetX;
                            int dragY = offsetY;

                            // Unlike snapping, dragging clamps to the content edges with no
                            // margin. The right and bottom clamps come after left and top, so an
                            // ad larger than the content area ends up aligned to the right and
                            // bottom edges.
                            if (dragX < androidContentRect.left) {
                                dragX = androidContentRect.left;
                            }
                            if (dragY < androidContentRect.top) {
                                dragY = androidContentRect.top;
                            }

                            if (dragX + adWidthPx > androidContentRect.left + androidContentRect.width()) {
                                dragX = androidContentRect.left + androidContentRect.width() - adWidthPx;
                            }
                            if (dragY + adHeightPx > androidContentRect.top + androidContentRect.height()) {
                                dragY = androidContentRect.top + androidContentRect.height() - adHeightPx;
                            }
                            //Update window position
                            final WindowManager.LayoutParams dragLayoutParams = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
                            dragLayoutParams.x = dragX;
                            dragLayoutParams.y = dragY;
                            if (controller.getState() != State.FULLSCREEN) {
                                windowManager.updateViewLayout(windowContainer, dragLayoutParams);
                            }

                            break;
                        default:
                            //Do nothing on other events
                            break;
                    }
                    //Return true to avoid extra processing of event
                    return true;
                } catch (Throwable e) {
                    StabilityHelper.logException(this, e);
                    // Errors are logged and the event is still consumed, so a failure never passes
                    // touches on to other views.
                    return true;
                }
            }
        });

        // The ad content fills the floating container, which in turn fills the window container.
        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        floatingContainer.addView(adContent, adLayoutParams);

        int curFlags = 0;
        curFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;//We will control view's bounds ourselves
        curFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//must be enabled for interacting with other window
        curFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;//must be enabled for interacting with other window
        curFlags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // The window starts at the ad's pixel size as an application sub-panel with a translucent
        // pixel format.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                adWidthPx, adHeightPx,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                curFlags,
                PixelFormat.TRANSLUCENT);

        // Top-start gravity makes x and y offsets from the top-left corner, matching the screen
        // coordinates used for clamping and snapping.
        params.gravity = Gravity.TOP | Gravity.START;
        // The anchor position in the IDLE state, otherwise 0,0.
        final Point startPosition = getAdPositionForCurrentState();
        params.x = startPosition.x;
        params.y = startPosition.y;

        //Hack to remove default issues with slow animation on enter and exit
        if (DISABLE_WINDOW_DEFAULT_ANIMATIONS) try {
            // If the field is missing or cannot be read or set, the exception is ignored and the
            // window keeps its default animations.
            int currentFlags = (int) params.getClass().getField("privateFlags").get(params);
            params.getClass().getField("privateFlags").set(params,
                    currentFlags | 0x00000040 //WindowManager.LayoutParams.PRIVATE_FLAG_NO_MOVE_ANIMATION
            );
        } catch (Throwable ignore) {
        }

        final FrameLayout.LayoutParams windowContainerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        windowContainerLayoutParams.gravity = Gravity.CENTER;
        // The window is added last, after the touch listener and the ad content are in place.
        windowContainer.addView(floatingContainer, windowContainerLayoutParams);
        windowManager.addView(windowContainer, params);
    }

    @Override
    public void onInvalidateLayout() throws Throwable {
        // While fullscreen, the window is refitted to the visible frame, and the saved position is
        // replaced by the current anchor position, so leaving fullscreen after a layout change
        // lands at the anchor instead of the old drag position.
        if (controller.getState() == State.FULLSCREEN) {
            updateFullscreenSize(null);
            //Restore the anchored Idle position when leaving Fullscreen mode
            enteringFullscreenPosition.set(getPositionForAnchor(controller.getPositionAnchor()));
        } else {
            updateSize(null);
        }
    }

    @Override
    public void onEnterFullscreen(@Nullable final Runnable completeAction) throws Throwable {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
        // The current window position is stored before the resize overwrites x and y in the same
        // params object.
        enteringFullscreenPosition.set(new Point(params.x, params.y));

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateFullscreenSize(completeAction);
                } catch (Throwable e) {
                    StabilityHelper.logException(WindowImpl.this, e);
                }
            }
        });
    }

    @Override
    public void onExitFullscreen(@Nullable final Runnable completeAction) throws Throwable {
        // updateSize returns without running completeAction while the state is still FULLSCREEN,
        // so the state must have left FULLSCREEN before this call.
        updateSize(completeAction);
    }

    /**
     * Resetting the field also makes any update callback still queued for the cancelled animator
     * return without moving the window.
     */
    private void cancelAnimators() {
        if (animatorPosition != null) {
            animatorPosition.cancel();
            animatorPosition = null;
        }
    }

    private void updateFullscreenSize(@Nullable Runnable completeAction) throws Throwable {
        // Both early returns also skip completeAction.
        if (controller.getState() != State.FULLSCREEN) {
            return;
        }
        if (activity == null) {
            return;
        }
        cancelAnimators();

        Rect decorViewWindowRect = new Rect();
        // The visible display frame of the activity window excludes areas such as the status bar;
        // the window is moved and resized to exactly that frame.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(decorViewWindowRect);

        int newContentWidth = decorViewWindowRect.width();
        int newContentHeight = decorViewWindowRect.height();

        final WindowManager.LayoutParams containerLayoutParams = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
        containerLayoutParams.x = decorViewWindowRect.left;
        containerLayoutParams.y = decorViewWindowRect.top;
        containerLayoutParams.width = newContentWidth;
        containerLayoutParams.height = newContentHeight;
        windowManager.updateViewLayout(windowContainer, containerLayoutParams);

        if (completeAction != null) {
            completeAction.run();
        }
    }

    private void updateSize(@Nullable Runnable completeAction) throws Throwable {
        if (controller.getState() == State.FULLSCREEN) {
            return;
        }
        if (activity == null) {
            return;
        }
        cancelAnimators();

        final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        final ViewGroup androidContentView = rootView.findViewById(android.R.id.content);
        final int rootViewWidth = androidContentView.getWidth();
        final int rootViewHeight = androidContentView.getHeight();
        // A controller size of -1 fills the content view, and larger sizes are capped to it: with
        // content 1080 px wide, an ad converted to 1200 px becomes 1080.
        int newContentWidth = controller.getAdWidth() == -1 ? rootViewWidth : adWidthPx;
        int newContentHeight = controller.getAdHeight() == -1 ? rootViewHeight : adHeightPx;

        if (newContentHeight > rootViewHeight) {
            newContentHeight = rootViewHeight;
        }
        if (newContentWidth > rootViewWidth) {
            newContentWidth = rootViewWidth;
        }
        // A position saved on entering fullscreen takes priority and is cleared, so later resizes
        // fall back to the anchor position or to 0,0 outside IDLE.
        Point newPosition = getAdPositionForCurrentState();
        if (enteringFullscreenPosition.get() != null) {
            newPosition = enteringFullscreenPosition.get();
            //Wipe entering Fullscreen position
            enteringFullscreenPosition.set(null);
        }

        final WindowManager.LayoutParams containerLayoutParams = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
        containerLayoutParams.x = newPosition.x;
        containerLayoutParams.y = newPosition.y;
        containerLayoutParams.width = newContentWidth;
        containerLayoutParams.height = newContentHeight;
        windowManager.updateViewLayout(windowContainer, containerLayoutParams);

        if (completeAction != null) {
            completeAction.run();
        }
    }

    private Point getAdPositionForCurrentState() throws Throwable {
        Point result = new Point(0, 0);
        // Only the IDLE state uses the anchor; any other state gives the screen's top-left corner.
        if (controller.getState() == State.IDLE) {
            result = getPositionForAnchor(controller.getPositionAnchor());
        }
        return result;
    }

    private Point getPositionForAnchor(final int anchor) throws Throwable {
        Point result = new Point(0, 0);
        // Without a bound activity there is no content area to measure, so 0,0 is returned.
        if (activity == null) {
            return result;
        }
        final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        final ViewGroup androidContentView = rootView.findViewById(android.R.id.content);
        final Rect androidContentRect = new Rect();
        final int[] androidContentScreenLocation = new int[2];
        androidContentView.getLocationOnScreen(androidContentScreenLocation);
        androidContentView.getGlobalVisibleRect(androidContentRect, new Point(androidContentScreenLocation[0], androidContentScreenLocation[1]));

        // A size of -1 fills the content view, as in updateSize.
        final int adWidthDp = controller.getAdWidth() == -1 ? androidContentView.getWidth() : Utils.convertDpToPx(activity, controller.getAdWidth());
        final int adHeightDp = controller.getAdHeight() == -1 ? androidContentView.getHeight() : Utils.convertDpToPx(activity, controller.getAdHeight());
        // Example with content left 0, width 1080, ad 480 px and margin 30: anchor 0 gives x=30
        // and anchor 1 gives x=570. The same rule applied to top and height gives y. An anchor
        // outside 0 to 3 leaves both coordinates at 0.
        final int margin = Utils.convertDpToPx(activity, 10);

        //Anchors 0 and 2 are on the left side, 1 and 3 on the right side
        switch (anchor) {
            case 0:
            case 2:
                result.x = androidContentRect.left + margin;
                break;
            case 1:
            case 3:
                result.x = androidContentRect.left + androidContentRect.width() - adWidthDp - margin;
                break;
        }
        //Anchors 0 and 1 are at the top, 2 and 3 at the bottom
        switch (anchor) {
            case 0:
            case 1:
                result.y = androidContentRect.top + margin;
                break;
            case 2:
            case 3:
                result.y = androidContentRect.top + androidContentRect.height() - adHeightDp - margin;
                break;
        }
        return result;
    }

    protected void animatePosition(
            @NonNull final View container,
            final int targetX,
            final int targetY) throws Throwable {
        try {
            // Only one snap moves the window: a running one stops where it is.
            cancelAnimators();
            WindowManager.LayoutParams containerLayoutParams = (WindowManager.LayoutParams) container.getLayoutParams();
            final int startX = containerLayoutParams.x;
            final int startY = containerLayoutParams.y;

            // Animated fraction from 0 to 1 over 500 ms using the ValueAnimator's default
            // interpolator.
            animatorPosition = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(500);
            animatorPosition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    try {
                        // A null field means this animation was cancelled or has ended, so no
                        // further moves are applied.
                        if (animatorPosition == null) {
                            return;
                        }
                        float value = (float) animation.getAnimatedValue();
                        WindowManager.LayoutParams containerLayoutParams = (WindowManager.LayoutParams) container.getLayoutParams();
                        // Interpolates from the start point captured when the snap began: start
                        // 100, target 30 and fraction 0.5 give 65; the int cast truncates toward
                        // zero.
                        containerLayoutParams.x = (int) (startX + (targetX - startX) * value);
                        containerLayoutParams.y = (int) (startY + (targetY - startY) * value);
                        windowManager.updateViewLayout(container, containerLayoutParams);
                    } catch (Throwable e) {
                        StabilityHelper.logException(WindowImpl.this, e);
                    }
                }
            });
            animatorPosition.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // ValueAnimator also calls onAnimationEnd after a cancel, so the field is
                    // cleared in both cases.
                    animatorPosition = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorPosition.start();
        } catch (Throwable e) {
            // Errors are logged and not rethrown, even though the method declares Throwable.
            StabilityHelper.logException(this, e);
        }
    }

    @Override
    public void unbindFloatingContainer() throws Throwable {
        // Only does work when a container has been bound; the animator is cancelled first so no
        // update touches a removed window.
        if (floatingContainer != null) {
            cancelAnimators();
            floatingContainer.setFloatingTouchListener(null);
            floatingContainer.removeAllViews();
            try {
                // Removing a window that is no longer attached throws; the error is logged so
                // unbinding still finishes.
                windowManager.removeView(windowContainer);
            } catch (Throwable e) {
                StabilityHelper.logException(this, e);
            }
        }
    }
}
