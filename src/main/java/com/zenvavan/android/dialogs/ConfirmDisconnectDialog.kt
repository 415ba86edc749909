package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.Santi

/**
 * Asks whether to disconnect the given santi. It reports RESULT_DISCONNECT (0) or RESULT_CANCEL
 * (-1) to the listener.
 */
class ConfirmDisconnectDialog(val position: Int, val santi: Santi) : BaseDialogFragment() {
    companion object {
        const val RESULT_CANCEL = -1
        const val RESULT_DISCONNECT = 0
        private const val TAG = "RecordConfirmDialog"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The message is the resource prompt, one space, then the santi's name, for example
        // "<prompt> Living room".
        this.requireView().findViewById<TextView>(R.id.tv_dialogConfirmDisconnect_text).text =
            "${this.context?.resources?.getString(R.string.dialogConfirmDisconnect_text)} ${this.santi.name}"

        // The listener is notified first and the dialog is dismissed after, for both buttons.
        this.requireView().findViewById<Button>(R.id.btn_dialogConfirmDisconnect_disconnect).setOnClickListener {
            this.mListener?.onComplete(RESULT_DISCONNECT)
            this.dismiss()
        }

        this.requireView().findViewById<Button>(R.id.btn_dialogConfirmDisconnect_cancel).setOnClickListener {
            this.mListener?.onComplete(RESULT_CANCEL)
            this.dismiss()
        }
    }

    override fun layoutId(): Int = R.layout.dialog_confirm_disconnect
}
