/*
 * A non-cancelable full-screen notice whose only button passes RESULT_OK to the listener, if one
 * was set, and then dismisses. It takes no arguments, so recreation needs no saved state.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class BleServiceChangedDialog : BaseDialogFragment() {
    companion object {
        const val RESULT_OK = 0
        private const val TAG = "BleServiceChangedDialog"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.requireView().findViewById<Button>(R.id.btn_dialogBleServiceChanged_ok).setOnClickListener {
            this.mListener?.onComplete(RESULT_OK)
            this.dismiss()
        }
    }

    override fun layoutId(): Int = R.layout.dialog_ble_service_changed
}
