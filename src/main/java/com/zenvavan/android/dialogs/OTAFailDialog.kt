/*
 * Offers a retry after a failed update. Try again reports RESULT_TRY_AGAIN and Cancel reports
 * RESULT_CANCEL to mListener, when one is set. Each button then dismisses the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.zenvavan.android.R

class OTAFailDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_ota_fail
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogOTAFail_tryAgain).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onComplete(RESULT_TRY_AGAIN)
                    dismiss()
                }
            }
        )

        requireView().findViewById<Button>(R.id.btn_dialogOTAFail_cancel).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onComplete(RESULT_CANCEL)
                    dismiss()
                }
            }
        )
    }

    companion object {
        private val TAG = OTAFailDialog::class.java.simpleName

        /**
         * RESULT_TRY_AGAIN uses 0, the same value as the OK codes elsewhere, so the receiver must
         * know which dialog sent it.
         */
        const val RESULT_TRY_AGAIN = 0
        const val RESULT_CANCEL = -1
    }
}
