/*
 * Asks whether to keep a sound recording. The save button reports RESULT_SAVE and the cancel
 * button reports RESULT_CANCEL to mListener.onComplete, and each tap then dismisses the dialog.
 * Both buttons are found in the inflated view after the base onViewCreated call.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class SoundRecordConfirmDialog : BaseDialogFragment() {

    override fun layoutId() = R.layout.dialog_sound_record_confirm

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogSoundConfirm_save)
            .apply {
                setOnClickListener {
                    // A null mListener skips the report, so the tap only dismisses.
                    mListener?.onComplete(RESULT_SAVE)
                    dismiss()
                }
            }
        requireView().findViewById<Button>(R.id.btn_dialogSoundConfirm_cancel)
            .apply {
                setOnClickListener {
                    mListener?.onComplete(RESULT_CANCEL)
                    dismiss()
                }
            }
    }

    companion object {
        const val RESULT_SAVE = 0
        /**
         * Cancel is -1 and save is 0, so the two never collide.
         */
        const val RESULT_CANCEL = -1
        private const val TAG = "RecordConfirmDialog"
    }
}
