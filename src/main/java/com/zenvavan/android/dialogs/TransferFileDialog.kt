/*
 * Shows the progress of a file transfer. The caller creates it with a position, which is stored in
 * the arguments so it survives recreation. The caller pushes percentages into it through
 * updateProgress while the view exists. The only button reports RESULT_CANCEL to
 * mListener.onComplete and dismisses.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.zenvavan.android.R

class TransferFileDialog() : BaseDialogFragment() {
    // The fragment manager recreates a shown dialog through the empty constructor, so the
    // position travels in the arguments.
    constructor(position: Int) : this() {
        arguments = Bundle(1).apply { putInt(ARG_POSITION, position) }
    }

    /**
     * Reads the value stored by the one-argument constructor. If the dialog was built with the
     * empty constructor, arguments stay null and requireArguments throws.
     */
    val position: Int get() = requireArguments().getInt(ARG_POSITION)

    override fun layoutId() = R.layout.dialog_transfer_file

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_transferFile_cancel)
            .apply { setOnClickListener { mListener?.onComplete(RESULT_CANCEL); dismiss() } }
    }

    /**
     * Sets the bar and the label from the same number: 42 sets the bar to 42 and the text to
     * "42%". requireView throws if this is called before the view is created or after it is
     * destroyed.
     */
    fun updateProgress(progress: Int) {
        requireView()
            .findViewById<ProgressBar>(R.id.pb_transferFile_progressContainer_progressbar)
            .let { it.progress = progress }

        requireView()
            .findViewById<TextView>(R.id.tv_transferFile_progressContainer_progressText)
            .let { it.text = "$progress%" }
    }

    companion object {
        const val RESULT_CANCEL = -1
        private const val TAG = "TransferFileDialog"
        private const val ARG_POSITION = "arg_position"
    }
}
