/*
 * Confirms a completed install with a single OK button. The button reports RESULT_OK to mListener,
 * if set, and then dismisses the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.zenvavan.android.R

class OTAInstallSuccDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_ota_install_succ
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogOTAInstallSucc_ok).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The receiver is told before the dialog closes.
                    mListener?.onComplete(RESULT_OK)
                    dismiss()
                }
            }
        )
    }

    companion object {
        private val TAG = OTAInstallSuccDialog::class.java.simpleName

        const val RESULT_OK = 0
    }
}
