/*
 * Shows a warning about a temperature above a limit, with one button that reports RESULT_OK to
 * mListener.onComplete and dismisses the dialog. The button is bound after the base onViewCreated.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class TemperatureWarningAboveDialog : BaseDialogFragment() {

    override fun layoutId() = R.layout.dialog_temp_warning_above

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogTempWarningAbove_btn)
            .apply {
                setOnClickListener {
                    // RESULT_OK is the only code this dialog can send; a null listener gets
                    // nothing and the dialog still closes.
                    mListener?.onComplete(RESULT_OK)
                    dismiss()
                }
            }
    }

    companion object {
        const val RESULT_OK = 0
        private const val TAG = "TempWarnAboveDialog"
    }
}
