/*
 * Shows the location-settings layout with two buttons. OK reports RESULT_OK and Cancel reports
 * RESULT_CANCEL to mListener, if one is set, and either button then dismisses the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.zenvavan.android.R

class LocationSettingsDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_location_settings
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogLocationSettings_ok).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The callback runs before dismiss(), so the receiver gets the result while
                    // the dialog is still attached.
                    mListener?.onComplete(RESULT_OK)
                    dismiss()
                }
            }
        )

        requireView().findViewById<Button>(R.id.btn_dialogLocationSettings_cancel).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onComplete(RESULT_CANCEL)
                    dismiss()
                }
            }
        )
    }


    companion object {
        private val TAG = LocationSettingsDialog::class.java.simpleName

        /**
         * These values match the other two-button dialogs here, so a shared listener sees 0 for
         * confirm and -1 for cancel.
         */
        const val RESULT_OK = 0
        const val RESULT_CANCEL = -1
    }
}
