/*
 * Asks the user to confirm disconnecting from a Santi. It shows a resource text followed by the
 * Santi's name and reports RESULT_DISCONNECT (0) or RESULT_CANCEL (-1) to the listener before
 * dismissing. The position and Santi given to the secondary constructor live in the arguments
 * Bundle, and both properties read them back on every access rather than caching them.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.Santi

class ConfirmDisconnectDialog() : BaseDialogFragment() {
    companion object {
        const val RESULT_CANCEL = -1
        const val RESULT_DISCONNECT = 0
        private const val TAG = "RecordConfirmDialog"
        private const val ARG_POSITION = "arg_position"
        private const val ARG_SANTI = "arg_santi"
    }

    // The fragment manager recreates a shown dialog through the empty constructor, so the
    // position and the santi travel in the arguments.
    constructor(position: Int, santi: Santi) : this() {
        arguments = Bundle(2).apply {
            putInt(ARG_POSITION, position)
            putParcelable(ARG_SANTI, santi)
        }
    }

    /**
     * The dialog never reads this itself; it is public so that code holding the dialog can tell
     * which position the dialog was opened for.
     */
    val position: Int get() = requireArguments().getInt(ARG_POSITION)
    /**
     * This throws if the dialog was built without a Santi: requireArguments fails when there are
     * no arguments at all, and !! fails when the key is missing.
     */
    val santi: Santi get() = requireArguments().getParcelable(ARG_SANTI)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.requireView().findViewById<TextView>(R.id.tv_dialogConfirmDisconnect_text).text =
            "${this.context?.resources?.getString(R.string.dialogConfirmDisconnect_text)} ${this.santi.name}"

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
