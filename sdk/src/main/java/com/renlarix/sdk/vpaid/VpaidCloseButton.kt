package com.renlarix.sdk.vpaid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.renlarix.sdk.exception.handleExceptions
import com.renlarix.sdk.utils.dpToPx
import kotlin.ranges.coerceAtLeast

/**
 * Close button drawn over a VPAID ad. It stays hidden until [show] is called;
 * destroy() drops it at teardown.
 */
@SuppressLint("ViewConstructor")
internal class VpaidCloseButton(
    context: Context,
    /** Fired on every [show] call, after the button is visible. */
    private val onClosable: () -> Unit,
    /** Fired on a close tap. */
    private val onClose: () -> Unit
) : View(context) {

    private companion object {
        /** Tap-target side. */
        const val SIZE_DP = 60
        /** Circle backdrop radius. */
        const val CIRCLE_RADIUS_DP = 15
        /** Half the extent of the X around the center. */
        const val CROSS_HALF_DP = 5
        /** X arm stroke width. */
        const val CROSS_STROKE_DP = 2
        /** Circle border stroke width. */
        const val BORDER_STROKE_DP = 1
        /** Circle backdrop color, semi-transparent grey. */
        const val CIRCLE_COLOR = 0x80808080.toInt()
        /** Circle border color. */
        const val BORDER_COLOR = 0xFF59B45C.toInt()
        /** Accessibility description. */
        const val CONTENT_DESCRIPTION = "Close ad"
    }

    val sizePx = dpToPx(SIZE_DP, context)
    private val circleRadiusPx = dpToPx(CIRCLE_RADIUS_DP, context).toFloat()
    private val crossHalfPx = dpToPx(CROSS_HALF_DP, context).toFloat()

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CIRCLE_COLOR }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = BORDER_COLOR
        style = Paint.Style.STROKE
        // Coerced to at least one pixel so the border still shows if the dp conversion gives zero.
        strokeWidth = dpToPx(BORDER_STROKE_DP, context).coerceAtLeast(1).toFloat()
    }
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = dpToPx(CROSS_STROKE_DP, context).toFloat()
        strokeCap = Paint.Cap.ROUND
    }

    init {
        // No click listener is attached until show(), so taps do nothing before then.
        visibility = GONE
        contentDescription = CONTENT_DESCRIPTION
    }

    fun show() {
        handleExceptions {
            // Only the first call attaches the click listener. Repeat calls skip that but still
            // fire onClosable.
            if (visibility != VISIBLE) {
                visibility = VISIBLE
                setOnClickListener { handleExceptions { onClose() } }
            }
            onClosable()
        }
    }

    fun destroy() {
        handleExceptions {
            // Back to GONE, so a later show() attaches a fresh listener.
            setOnClickListener(null)
            visibility = GONE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, circleRadiusPx, circlePaint)
        // Inset by half stroke width so the border stays inside the view bounds.
        canvas.drawCircle(cx, cy, circleRadiusPx - borderPaint.strokeWidth / 2, borderPaint)
        // Each diagonal spans 2 × crossHalfPx around the center. With CROSS_HALF_DP = 5, the X is
        // 10 dp across.
        canvas.drawLine(cx - crossHalfPx, cy - crossHalfPx, cx + crossHalfPx, cy + crossHalfPx, crossPaint)
        canvas.drawLine(cx - crossHalfPx, cy + crossHalfPx, cx + crossHalfPx, cy - crossHalfPx, crossPaint)
    }

}
