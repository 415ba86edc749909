/*
 * Tells the user a file transfer failed. The try-again tap reports RESULT_TRY_AGAIN and the cancel
 * tap reports RESULT_CANCEL to mListener.onComplete, and each then dismisses the dialog. Binding
 * happens after the base onViewCreated.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class TransferFileFailDialog : BaseDialogFragment() {

    override fun layoutId() = R.layout.dialog_transfer_file_fail

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogTransferFileFail_tryAgain)
            .apply {
                setOnClickListener {
                    // The listener hears the choice before the dialog closes; with no listener, it
                    // only closes.
                    mListener?.onComplete(RESULT_TRY_AGAIN)
                    dismiss()
                }
            }
        requireView().findViewById<Button>(R.id.btn_dialogTransferFileFail_cancel)
            .apply { setOnClickListener { mListener?.onComplete(RESULT_CANCEL); dismiss() } }

    }

    companion object {
        /**
         * Retry is 0 and cancel is -1.
         */
        const val RESULT_TRY_AGAIN = 0
        const val RESULT_CANCEL = -1
        private const val TAG = "RecordConfirmDialog"
    }
}
