/*
 * Offers an update. The accepting tap reports RESULT_YES_PLEASE and the declining tap reports
 * RESULT_NO_THANKS to mListener.onComplete, and both then dismiss the dialog. The buttons are
 * bound in onViewCreated, after the base class.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class UpdateAvailableDialog : BaseDialogFragment() {

    override fun layoutId() = R.layout.dialog_update_available

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogUpdateAvailable_yesPlease)
            .apply { setOnClickListener { mListener?.onComplete(RESULT_YES_PLEASE); dismiss() } }

        requireView().findViewById<Button>(R.id.btn_dialogUpdateAvailable_noThanks)
            .apply { setOnClickListener { mListener?.onComplete(RESULT_NO_THANKS); dismiss() } }
    }

    companion object {
        /**
         * Accept is 0 and decline is -1.
         */
        const val RESULT_YES_PLEASE = 0
        const val RESULT_NO_THANKS = -1
        private const val TAG = "RecordConfirmDialog"
    }
}
