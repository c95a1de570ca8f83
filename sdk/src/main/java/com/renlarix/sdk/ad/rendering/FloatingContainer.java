/*
 * Relative layout that lets a listener watch touch events on their way down to its children
 * without consuming them. Interception passes each event to the optional listener and always
 * returns false, so children still receive the gesture.
 */
package com.renlarix.sdk.ad.rendering;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.renlarix.sdk.StabilityHelper;

public class FloatingContainer extends RelativeLayout {

    public FloatingContainer(Context context) throws Throwable {
        super(context);
    }

    public FloatingContainer(Context context, AttributeSet attrs) throws Throwable {
        super(context, attrs);
    }

    public FloatingContainer(Context context, AttributeSet attrs, int defStyleAttr) throws Throwable {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FloatingContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) throws Throwable {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * May be null; interception then does nothing but return false.
     */
    private View.OnTouchListener floatingTouchListener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        try {
            if (floatingTouchListener != null) {
                // The listener receives a null view, so it must not rely on that argument, and its
                // return value is ignored.
                floatingTouchListener.onTouch(null, motionEvent);
            }
        } catch (Throwable e) {
            StabilityHelper.logException(this, e);
        }
        return false;
    }

    public void setFloatingTouchListener(OnTouchListener floatingTouchListener) {
        this.floatingTouchListener = floatingTouchListener;
    }
}
