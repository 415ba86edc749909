package com.zenvavan.android.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import kotlin.math.max

/**
 * Recording visualizer: each amplitude given to [updateAmplitude] becomes a vertical bar centred
 * on the middle line. New bars enter on the right and older ones move left until they leave the
 * view.
 */
class WaveFormView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val mDensity = context.resources.displayMetrics.density
    private val mBarWidth = 3f * mDensity
    private val mBarGap = 2f * mDensity
    private val mMinBarHeight = 2f * mDensity

    private val mBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.ROUND
        strokeWidth = mBarWidth
    }

    /** Amplitudes from 0 (silence) to 1 (full scale), oldest first. */
    private val mAmplitudes = ArrayList<Float>()

    /**
     * Adds one amplitude (0 to 1; larger values are drawn at full height) as the newest bar.
     * [redraw] false only stores it, for callers that add several before one redraw.
     */
    fun updateAmplitude(amplitude: Float, redraw: Boolean) {
        mAmplitudes.add(amplitude.coerceIn(0f, 1f))
        val maxBars = maxBars()
        while (mAmplitudes.size > maxBars) {
            mAmplitudes.removeAt(0)
        }
        if (redraw) invalidate()
    }

    private fun maxBars(): Int {
        val contentWidth = width - paddingLeft - paddingRight
        // Before layout the width is 0; keep a generous history until it is known.
        if (contentWidth <= 0) return 512
        return max(1, (contentWidth / (mBarWidth + mBarGap)).toInt() + 1)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentHeight = height - paddingTop - paddingBottom
        if (contentHeight <= 0 || mAmplitudes.isEmpty()) return

        val centerY = paddingTop + contentHeight / 2f
        val right = (width - paddingRight).toFloat()
        val step = mBarWidth + mBarGap
        var x = right - mBarWidth / 2f
        for (i in mAmplitudes.indices.reversed()) {
            if (x < paddingLeft) break
            val half = max(mMinBarHeight, mAmplitudes[i] * contentHeight) / 2f
            canvas.drawLine(x, centerY - half, x, centerY + half, mBarPaint)
            x -= step
        }
    }
}
