/*
 * A non-cancelable full-screen dialog with OK and cancel buttons. Each button reports its own code
 * (RESULT_OK 0, RESULT_CANCEL -1) to the listener, if one was set, and then dismisses. Because
 * back and outside taps are blocked by the base class, the user can close it only through one of
 * these two buttons.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class BluetoothSettingsDialog : BaseDialogFragment() {
    companion object {
        const val RESULT_CANCEL = -1
        const val RESULT_OK = 0
        private const val TAG = "BluetoothSettingsDialog"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.requireView().findViewById<Button>(R.id.btn_dialogBluetoothSettings_ok).setOnClickListener {
            this.mListener?.onComplete(RESULT_OK)
            this.dismiss()
        }

        this.requireView().findViewById<Button>(R.id.btn_dialogBluetoothSettings_cancel).setOnClickListener {
            this.mListener?.onComplete(RESULT_CANCEL)
            this.dismiss()
        }
    }

    override fun layoutId(): Int = R.layout.dialog_bluetooth_settings
}
