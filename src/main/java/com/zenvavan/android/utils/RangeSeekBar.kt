/*
 * Draws a two-thumb bar over the fixed whole-number span ABSOLUTE_MIN to ABSOLUTE_MAX and lets the
 * user drag either thumb. Values map to pixels through valueToX and back through xToValue, both
 * measured along a line inset by one thumb radius from each padded edge. A touch-down picks a
 * thumb with nearestThumb, each move goes through trackTouch, and release or cancel reports the
 * pair to the listener. mPressedThumb carries the chosen thumb through the whole gesture.
 */
package com.zenvavan.android.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A horizontal bar with two thumbs that select a range of whole values between
 * [absoluteMinValue] and [absoluteMaxValue] (degrees Celsius for the temperature warning).
 * The listener hears the selected values when a thumb is released, and while it is dragged when
 * notify-while-dragging is on. Values are whole numbers, so T is Int here.
 */
class RangeSeekBar<T : Number> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Called on every release or cancel of a drag. With notify-while-dragging on, it is also
     * called on each changed value during the drag, so the final pair can arrive twice.
     */
    interface OnRangeSeekBarChangeListener<T : Number> {
        fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<T>, minValue: T, maxValue: T)
    }

    private val mDensity = context.resources.displayMetrics.density
    private val mThumbRadius = 12f * mDensity
    private val mLineHeight = 4f * mDensity

    private val mLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = mLineHeight
    }
    private val mThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private var mListener: OnRangeSeekBarChangeListener<T>? = null
    private var mNotifyWhileDragging = false

    private val absoluteMinValue = ABSOLUTE_MIN
    private val absoluteMaxValue = ABSOLUTE_MAX
    /**
     * Both start at the full span. mSelectedMin never exceeds mSelectedMax, because both setters
     * and trackTouch clamp each one against the other.
     */
    private var mSelectedMin = ABSOLUTE_MIN
    private var mSelectedMax = ABSOLUTE_MAX

    /** The thumb being dragged: 0 none, 1 min, 2 max. */
    private var mPressedThumb = 0

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener<T>?) {
        mListener = listener
    }

    fun setNotifyWhileDragging(flag: Boolean) {
        mNotifyWhileDragging = flag
    }

    /**
     * Clamped between the absolute minimum and the current maximum, so order matters: going from
     * 10..15 to 20..30 needs setSelectedMaxValue(30) first, or the min stops at 15. Neither setter
     * notifies the listener.
     */
    fun setSelectedMinValue(value: T) {
        mSelectedMin = value.toInt().coerceIn(absoluteMinValue, mSelectedMax)
        invalidate()
    }

    fun setSelectedMaxValue(value: T) {
        mSelectedMax = value.toInt().coerceIn(mSelectedMin, absoluteMaxValue)
        invalidate()
    }

    @Suppress("UNCHECKED_CAST")
    private fun getSelectedMinValue(): T = mSelectedMin as T

    @Suppress("UNCHECKED_CAST")
    private fun getSelectedMaxValue(): T = mSelectedMax as T

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // Without an exact height the bar asks for one thumb diameter plus vertical padding, e.g.
        // 48 px plus padding at density 2. An AT_MOST limit is not applied.
        val wanted = (mThumbRadius * 2).toInt() + paddingTop + paddingBottom
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            MeasureSpec.getSize(heightMeasureSpec) else wanted
        setMeasuredDimension(width, height)
    }

    private fun lineStart() = paddingLeft + mThumbRadius
    private fun lineEnd() = width - paddingRight - mThumbRadius

    private fun valueToX(value: Int): Float {
        // Linear map: with width 300, no padding and a 24 px radius the line runs from 24 to 276.
        // A value of 20 gives ratio (20-10)/25 = 0.4 and x = 24 + 0.4*252 = 124.8.
        val ratio = (value - absoluteMinValue).toFloat() / (absoluteMaxValue - absoluteMinValue)
        return lineStart() + ratio * (lineEnd() - lineStart())
    }

    private fun xToValue(x: Float): Int {
        val length = lineEnd() - lineStart()
        // Before layout the line has no length, so every touch reads as the minimum instead of
        // dividing by a zero or negative span.
        if (length <= 0f) return absoluteMinValue
        // Touches past either end clamp to that end. Rounding turns x = 124.8 from the example
        // above back into 20.
        val ratio = ((x - lineStart()) / length).coerceIn(0f, 1f)
        return (absoluteMinValue + ratio * (absoluteMaxValue - absoluteMinValue)).roundToInt()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val alpha = if (isEnabled) 255 else 90

        mLinePaint.color = Color.argb(alpha / 3, 255, 255, 255)
        canvas.drawLine(lineStart(), cy, lineEnd(), cy, mLinePaint)

        val minX = valueToX(mSelectedMin)
        val maxX = valueToX(mSelectedMax)
        mLinePaint.color = Color.argb(alpha, 255, 255, 255)
        canvas.drawLine(minX, cy, maxX, cy, mLinePaint)

        mThumbPaint.color = Color.argb(alpha, 255, 255, 255)
        canvas.drawCircle(minX, cy, mThumbRadius, mThumbPaint)
        canvas.drawCircle(maxX, cy, mThumbRadius, mThumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down more than three thumb radii from both thumbs returns false, which leaves
                // the gesture to other views.
                mPressedThumb = nearestThumb(event.x)
                if (mPressedThumb == 0) return false
                isPressed = true
                parent?.requestDisallowInterceptTouchEvent(true)
                trackTouch(event.x)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (mPressedThumb == 0) return false
                trackTouch(event.x)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (mPressedThumb == 0) return false
                // Only an up moves the thumb to its final position. A cancel keeps the last
                // tracked value but still reports it.
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    trackTouch(event.x)
                    performClick()
                }
                mPressedThumb = 0
                isPressed = false
                parent?.requestDisallowInterceptTouchEvent(false)
                notifyListener()
                return true
            }
        }
        return false
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    /** The thumb under (or nearest to) x; when both sit together, the side the touch lies on. */
    private fun nearestThumb(x: Float): Int {
        val minX = valueToX(mSelectedMin)
        val maxX = valueToX(mSelectedMax)
        val dMin = abs(x - minX)
        val dMax = abs(x - maxX)
        if (min(dMin, dMax) > mThumbRadius * 3) return 0
        return when {
            dMin < dMax -> 1
            dMax < dMin -> 2
            // Equal distances happen when both thumbs share one spot. A touch left of it takes the
            // min thumb and any other touch takes the max, so the user can pull them apart in
            // either direction.
            x < minX -> 1
            else -> 2
        }
    }

    private fun trackTouch(x: Float) {
        val value = xToValue(x)
        // The dragged thumb cannot cross the other: the min is capped at the max, and the max is
        // floored at the min.
        val changed = if (mPressedThumb == 1) {
            val v = min(value, mSelectedMax)
            (v != mSelectedMin).also { mSelectedMin = v }
        } else {
            val v = max(value, mSelectedMin)
            (v != mSelectedMax).also { mSelectedMax = v }
        }
        // Redraw and in-drag notification happen only on a real change, so small moves within one
        // value step stay silent.
        if (changed) {
            invalidate()
            if (mNotifyWhileDragging) notifyListener()
        }
    }

    private fun notifyListener() {
        mListener?.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue())
    }

    companion object {
        /** Range of the temperature warning bar, in degrees Celsius. */
        private const val ABSOLUTE_MIN = 10
        private const val ABSOLUTE_MAX = 35
    }
}
