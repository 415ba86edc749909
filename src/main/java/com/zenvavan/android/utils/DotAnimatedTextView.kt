package com.zenvavan.android.utils

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView that, while animating, shows one to three dots in turn ("." ".." "..."), as a
 * "searching" indicator.
 */
class DotAnimatedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var mDotCount = 0
    private var mAnimating = false

    private val mDotRunnable = object : Runnable {
        override fun run() {
            if (!mAnimating) return
            mDotCount = mDotCount % MAX_DOTS + 1
            text = ".".repeat(mDotCount)
            postDelayed(this, DOT_INTERVAL_MS)
        }
    }

    /** Starts the dots from one; calling it again while running restarts them. */
    fun showDotsAnimation() {
        removeCallbacks(mDotRunnable)
        mAnimating = true
        mDotCount = 0
        post(mDotRunnable)
    }

    /** Stops the dots and clears them. */
    fun stopAnimation() {
        mAnimating = false
        removeCallbacks(mDotRunnable)
        mDotCount = 0
        text = ""
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(mDotRunnable)
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view detached while animating picks the dots up again when it comes back.
        if (mAnimating) {
            removeCallbacks(mDotRunnable)
            post(mDotRunnable)
        }
    }

    companion object {
        private const val MAX_DOTS = 3
        private const val DOT_INTERVAL_MS = 400L
    }
}
