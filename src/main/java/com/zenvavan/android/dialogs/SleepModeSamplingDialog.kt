/*
 * Shows a sampling progress bar and heading that the caller drives. updateProgress only moves
 * forward, animating the bar and setting the heading. updateProgressWoAnim sets the bar directly
 * and can move it either way, for example to reset it to 0. Neither method reports to mListener,
 * and both throw through requireView() if the view does not exist.
 */
package com.zenvavan.android.dialogs

import android.animation.ObjectAnimator
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import com.zenvavan.android.R

class SleepModeSamplingDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_sleep_mode_sampling
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    fun updateProgressWoAnim(progress: Int) {
        requireView().findViewById<ProgressBar>(R.id.pb_sleepModeSampling_progressContainer_progressbar).progress =
            progress
    }

    fun updateProgress(progress: Int, text: String) {
        // Forward-only: with the bar at 40, updateProgress(30, text) or updateProgress(40, text)
        // returns at once, and the heading is not changed either. While an animation runs, the bar
        // holds an intermediate value, and the check compares against that value.
        if (progress <= requireView().findViewById<ProgressBar>(R.id.pb_sleepModeSampling_progressContainer_progressbar).progress) return // skip update
        requireView().findViewById<TextView>(R.id.tv_sleepModeSampling_heading).text = text
        if (Build.VERSION.SDK_INT >= 11) {
            // animates the "progress" property of the progress bar up to the new value
            val animation = ObjectAnimator.ofInt(
                this.requireView().findViewById<ProgressBar>(R.id.pb_sleepModeSampling_progressContainer_progressbar),
                "Progress",
                progress
            )
            // Each call starts a new animation from the bar's current value toward the new target.
            animation.duration = 500 // 0.5 second
            animation.interpolator = DecelerateInterpolator()
            animation.start()
        } else {
            // Fallback for API levels below 11, where ObjectAnimator does not exist; the bar jumps
            // straight to the value.
            this.requireView().findViewById<ProgressBar>(R.id.pb_sleepModeSampling_progressContainer_progressbar).progress =
                progress
        }
    }

    companion object {
        private val TAG = SleepModeSamplingDialog::class.java.simpleName

    }
}
