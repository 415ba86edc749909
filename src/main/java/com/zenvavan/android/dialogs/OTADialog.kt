/*
 * Shows update progress that the caller pushes in. updateProgress sets the bar and a percent
 * label, updateText replaces the heading, and hideCancel and showCancel toggle the cancel button.
 * Cancel reports RESULT_CANCEL to mListener and closes. There is no success code here, so the
 * caller must close the dialog when the work ends.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zenvavan.android.R

class OTADialog : BaseDialogFragment() {
    override fun layoutId(): Int {
        return R.layout.dialog_ota
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogOTA_cancel).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onComplete(RESULT_CANCEL)
                    dismiss()
                }
            }
        )
    }

    /**
     * Goes through requireView(), like every updater here, so it throws if called before the view
     * is created or after it is destroyed.
     */
    fun updateProgress(progress: Int) {
        requireView().findViewById<ProgressBar>(R.id.pb_dialogOTA_progressContainer_progressbar).progress = progress
        // The bar clamps to its own range, but the label prints the raw number; for example, 150
        // shows "150%".
        requireView().findViewById<TextView>(R.id.tv_dialogOTA_progressContainer_progressText).text = "$progress%"
    }

    fun updateText(text: String) {
        requireView().findViewById<TextView>(R.id.tv_dialogOTA_heading).text = text
    }

    fun hideCancel() {
        // INVISIBLE keeps the button's space in the layout, so hiding it does not shift other
        // views.
        requireView().findViewById<Button>(R.id.btn_dialogOTA_cancel).visibility = View.INVISIBLE
    }

    fun showCancel() {
        requireView().findViewById<Button>(R.id.btn_dialogOTA_cancel).visibility = View.VISIBLE
    }

    companion object {
        private val TAG = OTADialog::class.java.simpleName

        const val RESULT_CANCEL = -1
    }
}
