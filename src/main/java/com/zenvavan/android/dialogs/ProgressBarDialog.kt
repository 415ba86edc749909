/*
 * Shows the progress-bar layout with no buttons or callbacks, so the caller has to dismiss it.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import com.zenvavan.android.R

class ProgressBarDialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_progressbar
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only delegates to the base class; no views are wired here.
        super.onViewCreated(view, savedInstanceState)
    }


    companion object {
        private val TAG = ProgressBarDialog::class.java.simpleName
    }
}
