/*
 * Shows the low-battery layout with a single button. The button reports RESULT_OK to mListener,
 * when set, and then closes the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.zenvavan.android.R

class LowBatteryDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_low_battery
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogLowBattery_btn).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // RESULT_OK is the only code, so the receiver learns only that the button was
                    // pressed.
                    mListener?.onComplete(RESULT_OK)
                    dismiss()
                }
            }
        )
    }

    companion object {
        private val TAG = LowBatteryDialog::class.java.simpleName

        const val RESULT_OK = 0
    }
}
