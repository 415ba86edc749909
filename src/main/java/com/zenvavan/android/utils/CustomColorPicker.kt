/*
 * Extends the ColorWheel view so that its normal thumb can be swapped for a rainbow-filled one.
 * showRainbowThumb and hideRainbowThumb set a flag and request a redraw. On that redraw, onDraw
 * zeroes or restores the library's thumb radius before the base draw. When the flag is set, it
 * then draws a white circle overlaid with a hue gradient at a position computed from a fixed
 * HsvColor, not from the wheel's selection. mSavedThumbRadius carries the thumb size between the
 * two modes.
 */
package com.zenvavan.android.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet

import com.miredor.colorwheel.ColorWheel
import com.miredor.colorwheel.utils.HsvColor

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class CustomColorPicker(context: Context,
                        attrs: AttributeSet?) : ColorWheel(context, attrs) {

    private val mHueGradient: GradientDrawable
    private val mThumbCircle: GradientDrawable
    private val mColorIndicatorDrawable: ShapeDrawable
    private val mThumbDrawable: LayerDrawable //We create a LayerDrawable to combine the thumb circle with the color indicator
    private val mRainbowThumbDrawable: LayerDrawable
    /**
     * Last positive thumbRadius seen; it stays 0 until the library reports a size, so there is
     * nothing to restore before that.
     */
    private var mSavedThumbRadius:Int =0
    private var mShowRainbowThumb: Boolean = false

    init {
        // Create the gradient drawable for the hue
        mHueGradient = GradientDrawable()
        mHueGradient.gradientType = GradientDrawable.LINEAR_GRADIENT
        mHueGradient.shape = GradientDrawable.OVAL
        mHueGradient.colors = HUE_COLORS
        mHueGradient.orientation = GradientDrawable.Orientation.LEFT_RIGHT
        mThumbCircle = GradientDrawable()
        mThumbCircle.shape = GradientDrawable.OVAL
        mThumbCircle.setStroke(1, Color.GRAY)
        mThumbCircle.setColor(Color.WHITE)
        mColorIndicatorDrawable = ShapeDrawable(OvalShape())
        mThumbDrawable = LayerDrawable(arrayOf(mThumbCircle, mColorIndicatorDrawable))
        // Both layer drawables share mThumbCircle; the rainbow one stacks the gradient over the
        // white circle.
        mRainbowThumbDrawable = LayerDrawable(arrayOf(mThumbCircle, mHueGradient))
    }

    override fun onDraw(canvas: Canvas) {
        // Remember the library's radius before zeroing it, so hiding the rainbow thumb can restore
        // the plain thumb's size. It is set before the base draw, which draws the plain thumb.
        if (thumbRadius > 0) mSavedThumbRadius = thumbRadius
        if(mShowRainbowThumb) thumbRadius = 0
        else thumbRadius = mSavedThumbRadius

        super.onDraw(canvas)

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val cx = paddingLeft + contentWidth / 2
        val cy = paddingTop + contentHeight / 2
        // Radius of the largest circle that fits the padded content, e.g. 300x200 content gives
        // 100.
        val radius = min(contentWidth, contentHeight) / 2

        // Padding larger than the view would give a negative radius, so it is clamped to 0.
        val radialRadius = if (radius > 0) radius else 0

        val hsv = HsvColor(0F, 0F, 1F)
        val ringRadius = radialRadius * hsv.saturation
        val rad = toRadians(hsv.hue).toDouble()
        // Polar to screen coordinates: hue sets the angle and saturation scales the distance from
        // the center.
        val thumbX = (cx + ringRadius * cos(rad).toFloat()).toInt()
        val thumbY = (cy + ringRadius * sin(rad).toFloat()).toInt()

        // Set the bounds of the thumb LayerDrawable
        mThumbDrawable.setBounds(
            thumbX - mSavedThumbRadius, thumbY - mSavedThumbRadius,
            thumbX + mSavedThumbRadius, thumbY + mSavedThumbRadius
        )

        val left = thumbX - mSavedThumbRadius
        val top = thumbY - mSavedThumbRadius
        val right = thumbX + mSavedThumbRadius
        val bottom = thumbY + mSavedThumbRadius

        // The gradient is inset by 30% of the radius on each side, so radius 20 gives an inset of
        // 6 and a 28-pixel gradient inside a 40-pixel square.
        val insetX = (mSavedThumbRadius * 0.3f).toInt()
        val insetY = (mSavedThumbRadius * 0.3f).toInt()

        mHueGradient.setBounds(
            left+ insetX, top + insetY,
            right - insetX, bottom - insetY
        )

        // This is drawn after super.onDraw, so it sits on top of the wheel, whose own thumb has a
        // radius of 0 in this mode.
        if(mShowRainbowThumb) mRainbowThumbDrawable.draw(canvas)
    }

    /**
     * The change shows only at the next onDraw, which invalidate schedules.
     */
    fun showRainbowThumb() {
        mShowRainbowThumb = true
        invalidate()
    }

    fun hideRainbowThumb() {
        mShowRainbowThumb = false
        invalidate()
    }

    private fun toRadians(degrees: Float): Float {
        // Converts degrees to radians with a float pi, e.g. 90 gives about 1.5708.
        return degrees / 180f * PI
    }

    companion object {
        private const val TAG = "CustomColorPicker"
        private const val PI = 3.1415927F
        /**
         * Seven color stops spread evenly from left to right across the oval gradient.
         */
        private val HUE_COLORS = intArrayOf(
            Color.rgb(255,0,0),
            Color.rgb(255,127,0),
            Color.rgb(255,255,0),
            Color.rgb(0,255,0),
            Color.rgb(0,0,255),
            Color.rgb(75,0,130),
            Color.rgb(148,0,211))
    }
}
