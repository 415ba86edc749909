/*
 * Confirms that a file transfer succeeded. One button reports RESULT_OK to mListener.onComplete
 * and dismisses the dialog, and it is wired after the superclass onViewCreated.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class TransferFileSuccDialog : BaseDialogFragment() {
    override fun layoutId() = R.layout.dialog_transfer_file_succ

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogTransferFileSucc_ok)
            .apply { setOnClickListener { mListener?.onComplete(RESULT_OK); dismiss() } }

    }

    companion object {
        const val RESULT_OK = 0
        private const val TAG = "RecordConfirmDialog"
    }
}
