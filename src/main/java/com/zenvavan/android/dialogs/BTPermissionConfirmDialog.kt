/*
 * A non-cancelable full-screen dialog with a single OK button. Tapping it passes RESULT_OK to the
 * listener set through setOnCompleteListener, if any, and then dismisses, so with no listener the
 * tap only closes the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class BTPermissionConfirmDialog : BaseDialogFragment() {
    companion object {
        const val RESULT_OK = 0
        private const val TAG = "RecordConfirmDialog"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.requireView().findViewById<Button>(R.id.btn_dialogBluetoothPermission_ok).setOnClickListener {
            this.mListener?.onComplete(RESULT_OK)
            this.dismiss()
        }
    }

    override fun layoutId(): Int = R.layout.dialog_bluetooth_permission
}
