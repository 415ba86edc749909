/*
 * Shows the motion-alert layout with one acknowledging button. The button reports RESULT_OK to
 * mListener, when set, and then dismisses.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.zenvavan.android.R

class MotionAlertDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_motion_alert
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogMotionAlert_btn).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The callback comes first and the dismissal second; a null listener skips
                    // only the callback.
                    mListener?.onComplete(RESULT_OK)
                    dismiss()
                }
            }
        )
    }

    companion object {
        private val TAG = MotionAlertDialog::class.java.simpleName

        const val RESULT_OK = 0
    }
}
