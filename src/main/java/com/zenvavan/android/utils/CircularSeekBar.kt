/*
 * Draws and drives a circular seek bar. onMeasure forces a square, onDraw maps progress/max to a
 * sweep from START_ANGLE and places the pointer at the arc's end, and onTouchEvent turns a drag
 * that starts on the ring into progress through progressAt and updateFromUser. Progress reaches
 * the listener by two paths: the progress setter reports fromUser false, while updateFromUser
 * silences that report and sends fromUser true instead. mIsTracking ties together the down, move
 * and up events of one drag.
 */
package com.zenvavan.android.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * A ring seek bar: the ring starts at the top and runs clockwise; the arc up to [progress] is
 * drawn in the progress colour and a pointer with a halo sits at its end. Dragging along the ring
 * changes the progress (0 to [max]). In party mode the arc is drawn as a rainbow.
 */
class CircularSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * onStartTrackingTouch and onStopTrackingTouch bracket one drag that began on the ring;
     * onProgressChanged comes only when the clamped value actually changes.
     */
    interface OnCircularSeekBarChangeListener {
        fun onProgressChanged(circularSeekBar: CircularSeekBar?, progress: Int, fromUser: Boolean)
        fun onStopTrackingTouch(seekBar: CircularSeekBar?)
        fun onStartTrackingTouch(seekBar: CircularSeekBar?)
    }

    /**
     * Sizes are dp scaled by density; at density 2 the stroke is 16 px, the pointer radius 20 px
     * and the halo radius 30 px.
     */
    private val mDensity = context.resources.displayMetrics.density
    private val mStrokeWidth = 8f * mDensity
    private val mPointerRadius = 10f * mDensity
    private val mPointerHaloRadius = 15f * mDensity

    private val mCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = mStrokeWidth
        strokeCap = Paint.Cap.ROUND
    }
    private val mProgressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = mStrokeWidth
        strokeCap = Paint.Cap.ROUND
    }
    private val mPointerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val mPointerHaloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private val mCircleRect = RectF()
    private var mListener: OnCircularSeekBarChangeListener? = null
    private var mTouchEnabled = true
    private var mIsTracking = false
    private var mPartyMode = false

    private var mCircleProgressColor = Color.WHITE
    private var mPointerColor = Color.WHITE
    private var mPointerHaloColor = Color.argb(80, 255, 255, 255)

    var circleColor: Int = Color.argb(60, 255, 255, 255)
        set(value) {
            field = value
            invalidate()
        }

    var max: Int = 100
        set(value) {
            // Kept at 1 or more, so the division by max in onDraw never divides by zero; lowering
            // max pulls progress down through its setter, which reports the change.
            field = if (value > 0) value else 1
            if (progress > field) progress = field
            invalidate()
        }

    var progress: Int = 0
        set(value) {
            // Out-of-range values are clamped, e.g. 150 with max 100 becomes 100.
            val v = value.coerceIn(0, max)
            if (field != v) {
                field = v
                mListener?.onProgressChanged(this, v, false)
            }
            invalidate()
        }

    fun setOnSeekBarChangeListener(listener: OnCircularSeekBarChangeListener?) {
        mListener = listener
    }

    fun setTouchEnabled(enabled: Boolean) {
        mTouchEnabled = enabled
    }

    fun setPartyMode(partyMode: Boolean) {
        mPartyMode = partyMode
        // Dropping the shader makes onDraw build a fresh gradient around the current centre the
        // next time party mode draws.
        mProgressPaint.shader = null
        invalidate()
    }

    fun setCircleProgressColor(color: Int) {
        mCircleProgressColor = color
        invalidate()
    }

    fun setPointerColor(color: Int) {
        mPointerColor = color
        invalidate()
    }

    fun setPointerHaloColor(color: Int) {
        // The halo is a translucent ring around the pointer, so the colour keeps a low alpha.
        mPointerHaloColor = Color.argb(80, Color.red(color), Color.green(color), Color.blue(color))
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val h = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        // The smaller offered size is used for both sides, so the view is measured square.
        val size = min(w, h)
        setMeasuredDimension(size, size)
    }

    private fun centerX() = paddingLeft + (width - paddingLeft - paddingRight) / 2f
    private fun centerY() = paddingTop + (height - paddingTop - paddingBottom) / 2f
    private fun ringRadius(): Float {
        // Leaves room for the halo at the edge; a 200 px square with no padding and a 30 px halo
        // gives a ring radius of 70 px.
        val r = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f -
                mPointerHaloRadius
        return if (r > 0f) r else 0f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = centerX()
        val cy = centerY()
        val radius = ringRadius()
        mCircleRect.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // Background ring
        mCirclePaint.color = circleColor
        canvas.drawOval(mCircleRect, mCirclePaint)

        // Progress arc, from the top clockwise
        val sweep = 360f * progress / max
        // The sweep is 360 * progress / max, so progress 25 of 100 draws a quarter arc ending at
        // three o'clock.
        if (mPartyMode) {
            if (mProgressPaint.shader == null) {
                mProgressPaint.shader = SweepGradient(cx, cy, RAINBOW_COLORS, null)
            }
            mProgressPaint.color = Color.WHITE
        } else {
            mProgressPaint.shader = null
            mProgressPaint.color = mCircleProgressColor
        }
        if (sweep > 0f) {
            canvas.drawArc(mCircleRect, START_ANGLE, sweep, false, mProgressPaint)
        }

        // Pointer with its halo at the end of the arc
        val rad = Math.toRadians((START_ANGLE + sweep).toDouble())
        // Canvas angles grow clockwise from three o'clock, so START_ANGLE + sweep converts
        // directly into the pointer's x and y on the ring.
        val px = cx + radius * cos(rad).toFloat()
        val py = cy + radius * sin(rad).toFloat()
        mPointerHaloPaint.color = if (mPartyMode) Color.argb(80, 255, 255, 255) else mPointerHaloColor
        canvas.drawCircle(px, py, mPointerHaloRadius, mPointerHaloPaint)
        mPointerPaint.color = if (mPartyMode) Color.WHITE else mPointerColor
        canvas.drawCircle(px, py, mPointerRadius, mPointerPaint)
    }

    /** Progress for a touch point: its angle from the top, clockwise. */
    private fun progressAt(x: Float, y: Float): Int {
        // With y pointing down, atan2 gives the clockwise angle from three o'clock; subtracting
        // 270 and wrapping into 0..360 measures it from the top. A touch straight right of centre
        // gives 0 - 270 + 360 = 90 degrees, which is 25 with max 100.
        var deg = Math.toDegrees(atan2((y - centerY()).toDouble(), (x - centerX()).toDouble())) - START_ANGLE
        while (deg < 0) deg += 360.0
        while (deg >= 360.0) deg -= 360.0
        // Rounding can return max for points just left of the top, so results cover 0..max.
        return Math.round(deg / 360.0 * max).toInt()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!mTouchEnabled || !isEnabled) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a touch on the ring (within the halo's reach) starts a drag.
                val distance = hypot(event.x - centerX(), event.y - centerY())
                // The accepted band is 1.5 halo radii either side of the ring line, 45 px at
                // density 2; returning false here leaves the rest of the gesture to other views.
                if (abs(distance - ringRadius()) > mPointerHaloRadius * 1.5f) return false
                mIsTracking = true
                parent?.requestDisallowInterceptTouchEvent(true)
                mListener?.onStartTrackingTouch(this)
                // dragging is false on the first touch, so it may jump straight to any point of
                // the ring.
                updateFromUser(progressAt(event.x, event.y), false)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!mIsTracking) return false
                updateFromUser(progressAt(event.x, event.y), true)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!mIsTracking) return false
                mIsTracking = false
                parent?.requestDisallowInterceptTouchEvent(false)
                // A cancelled gesture ends tracking without counting as a click.
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                mListener?.onStopTrackingTouch(this)
                return true
            }
        }
        return false
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    private fun updateFromUser(newProgress: Int, dragging: Boolean) {
        var value = newProgress
        // While dragging, crossing the top does not jump between the two ends of the ring.
        if (dragging && abs(value - progress) > max / 2) {
            // Pins to the end being approached: with max 100 and progress 95, a drag across the
            // top to 3 differs by 92 > 50, so the value becomes 100.
            value = if (progress > max / 2) max else 0
        }
        if (value != progress) {
            val v = value.coerceIn(0, max)
            // Set the field through the property without reporting fromUser=false.
            val listener = mListener
            mListener = null
            progress = v
            mListener = listener
            mListener?.onProgressChanged(this, v, true)
        }
    }

    companion object {
        private const val START_ANGLE = 270f

        /**
         * Spaced evenly round the sweep gradient, with red at both ends so the colours meet
         * without a seam where the gradient wraps.
         */
        private val RAINBOW_COLORS = intArrayOf(
            Color.rgb(255, 0, 0),
            Color.rgb(255, 127, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 0, 255),
            Color.rgb(75, 0, 130),
            Color.rgb(148, 0, 211),
            Color.rgb(255, 0, 0)
        )
    }
}
