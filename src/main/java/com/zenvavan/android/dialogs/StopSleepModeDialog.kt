/*
 * Confirms stopping sleep mode. The stop tap reports RESULT_STOP and the cancel tap reports
 * RESULT_CANCEL through mListener.onComplete, and either tap dismisses the dialog afterwards. The
 * views are looked up once, in onViewCreated, after the superclass call.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class StopSleepModeDialog : BaseDialogFragment() {

    override fun layoutId() = R.layout.dialog_stop_sleep_mode

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogStopSleepMode_stop)
            .apply {
                setOnClickListener {
                    // With a null mListener, the tap skips the report and still dismisses.
                    mListener?.onComplete(RESULT_STOP)
                    dismiss()
                }
            }
        requireView().findViewById<Button>(R.id.btn_dialogStopSleepMode_cancel)
            .apply {
                setOnClickListener {
                    mListener?.onComplete(RESULT_CANCEL)
                    dismiss()
                }
            }
    }

    companion object {
        /**
         * Stop is 0 and cancel is -1, so the listener switches on these two values.
         */
        const val RESULT_STOP = 0
        const val RESULT_CANCEL = -1
        private const val TAG = "StopSleepModeDialog"
    }
}
