/*
 * Confirms an update step with one OK button. The button sends RESULT_OK to mListener, when
 * present, and then dismisses the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.zenvavan.android.R

class OTASuccDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_ota_succ
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogOTASucc_ok).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The result goes out first and the dialog is dismissed even when no listener
                    // is set.
                    mListener?.onComplete(RESULT_OK)
                    dismiss()
                }
            }
        )
    }

    companion object {
        private val TAG = OTASuccDialog::class.java.simpleName

        const val RESULT_OK = 0
    }
}
