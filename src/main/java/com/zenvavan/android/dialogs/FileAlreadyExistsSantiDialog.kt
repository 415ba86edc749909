/*
 * A non-cancelable full-screen dialog with overwrite and cancel buttons. They report
 * RESULT_OVERWRITE (0) or RESULT_CANCEL (-1) to the listener, if one was set, and then dismiss.
 * The position passed to the secondary constructor is kept in a one-entry Bundle and read back by
 * the position property, so it survives the fragment manager recreating the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class FileAlreadyExistsSantiDialog() : BaseDialogFragment() {
    companion object {
        const val RESULT_CANCEL = -1
        const val RESULT_OVERWRITE = 0
        private const val TAG = "FileAlreadyExistsSantiDialog"
        private const val ARG_POSITION = "arg_position"
    }

    // The fragment manager recreates a shown dialog through the empty constructor, so the
    // position travels in the arguments.
    constructor(position: Int) : this() {
        arguments = Bundle(1).apply { putInt(ARG_POSITION, position) }
    }

    /**
     * requireArguments throws if the empty constructor was used and no arguments were set. The
     * dialog only stores this value for code that holds it.
     */
    val position: Int get() = requireArguments().getInt(ARG_POSITION)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.requireView().findViewById<Button>(R.id.btn_dialogFileAlreadyExistSanti_overwrite).setOnClickListener {
            this.mListener?.onComplete(RESULT_OVERWRITE)
            this.dismiss()
        }

        this.requireView().findViewById<Button>(R.id.btn_dialogFileAlreadyExistSanti_cancel).setOnClickListener {
            this.mListener?.onComplete(RESULT_CANCEL)
            this.dismiss()
        }
    }

    override fun layoutId(): Int = R.layout.dialog_file_already_exist_santi
}
