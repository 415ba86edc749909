/*
 * Asks whether to save changes. Save reports RESULT_SAVE and Cancel reports RESULT_CANCEL to
 * mListener, when present, and either button then dismisses the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.zenvavan.android.R

class SaveChangesDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_save_changes
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogSaveChanges_save).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onComplete(RESULT_SAVE)
                    dismiss()
                }
            }
        )
        requireView().findViewById<Button>(R.id.btn_dialogSaveChanges_cancel).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onComplete(RESULT_CANCEL)
                    dismiss()
                }
            }
        )
    }

    companion object {
        private val TAG = SaveChangesDialog::class.java.simpleName

        /**
         * Save shares the value 0 with the OK codes elsewhere, and cancel uses -1, the same as the
         * other dialogs.
         */
        const val RESULT_SAVE = 0
        const val RESULT_CANCEL = -1
    }
}
