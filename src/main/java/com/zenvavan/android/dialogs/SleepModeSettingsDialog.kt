/*
 * Shows the sleep-mode settings layout with two buttons. OK reports RESULT_OK and Cancel reports
 * RESULT_CANCEL to mListener, if one is set, and each then dismisses the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.zenvavan.android.R

class SleepModeSettingsDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_sleep_mode_settings
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogSleepModeSettings_ok).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onComplete(RESULT_OK)
                    dismiss()
                }
            }
        )

        requireView().findViewById<Button>(R.id.btn_dialogSleepModeSettings_cancel).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onComplete(RESULT_CANCEL)
                    dismiss()
                }
            }
        )
    }

    companion object {
        private val TAG = SleepModeSettingsDialog::class.java.simpleName

        /**
         * Same values as the other confirm and cancel dialogs here, so one listener can treat 0 as
         * confirm and -1 as cancel.
         */
        const val RESULT_OK = 0
        const val RESULT_CANCEL = -1
    }
}
