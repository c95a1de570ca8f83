/*
 * Drives a floating thumbnail video ad by choosing one ThumbnailImpl when it is constructed and
 * forwarding binding, unbinding, layout refreshes and fullscreen changes to it. The choice depends
 * on the API level and on whether the activity window is hardware accelerated. Fullscreen requests
 * from the video player come in through bindVastPlayer and pass through enterFullscreen or
 * exitFullscreen. Those methods record the new state before the impl runs its transition. The impl
 * reports its own state changes, such as dragging, back through a callback into changeState, so
 * getState always reflects the latest transition from either side.
 */
package com.renlarix.sdk.vast.ext.thumbnail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.AdRendererContainer;
import com.renlarix.sdk.ExtendedAdType;
import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.ad.rendering.ExtendedController;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.config.ExternalUsageInfo;
import com.renlarix.sdk.config.UsageInfoType;
import com.renlarix.sdk.vast.VastAdRenderer;
import com.renlarix.sdk.vast.ext.thumbnail.impl.ThumbnailImpl;
import com.renlarix.sdk.vast.ext.thumbnail.impl.ThumbnailInAppImpl;
import com.renlarix.sdk.vast.ext.thumbnail.impl.WindowImpl;
import com.renlarix.videoplayer.VideoPlayer;

public class ThumbnailAdController extends ExtendedController {
    /**
     * The field is static and every constructor overwrites it, so all controllers share the value
     * from whichever one was constructed last.
     */
    public static boolean ANIMATE_FULLSCREEN_SIZE = true;  // Set from the constructor
    public static final int MARGIN_PX = 10;
    public static final long END_CARD_AUTO_CLOSE_DELAY = 10000; // 10 Seconds

    /**
     * These are the corner values for positionAnchor. setPositionAnchor stores any int without
     * checking it against them.
     */
    public static final int POSITION_TOP_LEFT = 0;
    public static final int POSITION_TOP_RIGHT = 1;
    public static final int POSITION_BOTTOM_LEFT = 2;
    public static final int POSITION_BOTTOM_RIGHT = 3;

    /**
     * This class sets FULLSCREEN and IDLE itself. DRAGGING can only arrive from an impl through
     * the state callback.
     */
    public enum State {
        DRAGGING,
        IDLE,
        FULLSCREEN,
    }

    private int positionAnchor = POSITION_BOTTOM_RIGHT;

    @NonNull
    private State state = State.IDLE;

    @Nullable
    private AdRendererContainer adRendererContainer;

    @Nullable
    private FloatingContainer floatingContainer;

    @Nullable
    private ViewRenderingPixels viewRenderingPixels;

    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    private final ThumbnailImpl impl;

    public ThumbnailAdController(@NonNull Activity activity) throws Throwable {
        super();
        boolean isAbleForFullscreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        boolean hardwareAcceleration = false;
        // If the window or decor view lookup throws, acceleration stays false, which on API 26+
        // selects the window impl.
        try {
            View decorView = activity.getWindow().getDecorView();
            hardwareAcceleration = decorView.isHardwareAccelerated();
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
        ANIMATE_FULLSCREEN_SIZE = hardwareAcceleration;
        // The window based implementation is used only on API 26+ without hardware acceleration
        if (!isAbleForFullscreen) {
            impl = createInAppImpl(hardwareAcceleration);
        } else {
            if (hardwareAcceleration) {
                impl = createInAppImpl(true);
            } else {
                impl = createWindowImpl(activity);
            }
        }
    }

    private ThumbnailInAppImpl createInAppImpl(boolean hardwareAcceleration) {
        // Each impl gets this callback so its state changes update the field that getState
        // returns.
        return new ThumbnailInAppImpl(this, hardwareAcceleration, (newState) -> {
            changeState(newState);
        });
    }

    private WindowImpl createWindowImpl(Context context) {
        return new WindowImpl(context, this, (newState) -> {
            changeState(newState);
        });
    }

    private void changeState(@NonNull State newState) {
        // A repeated state is ignored, so only real transitions are logged.
        if (newState == state) {
            return;
        }
        Log.d("ThumbnailAd", "change state from: " + state + ", to: " + newState);
        state = newState;
    }

    @Override
    protected void bindContentImpl(View adContent, Activity activity) throws Throwable {
        // The content must be an AdRendererContainer; otherwise the cast throws before anything is
        // bound.
        adRendererContainer = (AdRendererContainer) adContent;
        if (ExternalUsageInfo.hasUsageInfo(UsageInfoType.MODULE, "Unity")) {
            Log.d("ThumbnailAd", "Force rendering with 1x1 pixels.");
            // The pixel views are kept in a field so that invalidateLayout can refresh them and
            // unbind can remove them.
            viewRenderingPixels = new ViewRenderingPixels(activity);
            viewRenderingPixels.addPixels();
        }
        floatingContainer = new FloatingContainer(activity);
        impl.bindFloatingContainer(activity, floatingContainer, adContent);
        // Lays out the newly bound container right away instead of waiting for an outside
        // invalidation.
        invalidateLayout();
    }

    @Override
    protected void unbindContentImpl() throws Throwable {
        // Failures are printed and not rethrown. If the impl unbind throws, the pixel views are
        // not removed and the field stays set.
        try {
            impl.unbindFloatingContainer();
            if (viewRenderingPixels != null) {
                viewRenderingPixels.removePixels();
                viewRenderingPixels = null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void enterFullscreen(@Nullable Runnable completeAction) {
        try {
            // The state is set before the impl starts its transition, so getState already returns
            // FULLSCREEN while the transition runs.
            changeState(State.FULLSCREEN);
            impl.onEnterFullscreen(completeAction);
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    private void exitFullscreen(@Nullable Runnable completeAction) {
        try {
            // The state returns to IDLE before the exit transition starts, mirroring
            // enterFullscreen.
            changeState(State.IDLE);
            impl.onExitFullscreen(completeAction);
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    @Override
    public void invalidateLayout() throws Throwable {
        super.invalidateLayout();
        try {
            // When there is no activity, only the superclass layout runs; the pixels and the impl
            // are not touched.
            if (activity == null) {
                return;
            }
            if (viewRenderingPixels != null) {
                viewRenderingPixels.invalidateLayout();
            }
            impl.onInvalidateLayout();
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    public void bindVastPlayer(@NonNull VideoPlayer videoPlayer) {
        videoPlayer.setAutoCloseEndCardDelayMillis(END_CARD_AUTO_CLOSE_DELAY);
        // The player hands fullscreen toggles to this controller, and its completion runnable goes
        // to the impl so it can run after the transition.
        videoPlayer.enableExternalFullscreenControl((changeToFullscreen, completedFullscreenAction) -> {
            if (changeToFullscreen) {
                enterFullscreen(completedFullscreenAction);
            } else {
                exitFullscreen(completedFullscreenAction);
            }
        });
    }

    @Override
    public void onAdmLoaded() throws Throwable {
        super.onAdmLoaded();
    }

    @Override
    protected void onAdCloseRequested() throws Throwable {
        // A close request signals readiness to close at once, without leaving fullscreen or
        // waiting for any transition.
        onAdReadyToClose();
    }

    @Override
    public ExtendedAdType getExtendedAdType() throws Throwable {
        return VastAdRenderer.VastExtendedAdType.THUMBNAIL;
    }

    //region For Ad View:

    @NonNull
    public State getState() {
        return state;
    }

    public int getPositionAnchor() {
        return positionAnchor;
    }

    public void setPositionAnchor(int positionAnchor) {
        this.positionAnchor = positionAnchor;
    }

    @NonNull
    public static Point getScaledSize(@NonNull Point defaultSize, @NonNull Point admSize) {
        if (admSize.x <= 1 || admSize.y <= 1) {
            return defaultSize;
        }
        if (admSize.equals(defaultSize)) {
            return defaultSize;
        }
        int defaultValue = Math.max(defaultSize.x, defaultSize.y);
        float ratio = ((float) admSize.x) / ((float) admSize.y);
        Point newSize = new Point();
        if (ratio > 1f) {
            newSize.x = defaultValue;
            newSize.y = (int) (defaultValue / ratio);
        } else {
            newSize.x = (int) (defaultValue * ratio);
            newSize.y = defaultValue;
        }
        return newSize;
    }

    //endregion
}
