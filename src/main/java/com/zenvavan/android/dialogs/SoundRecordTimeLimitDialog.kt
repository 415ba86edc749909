/*
 * Offers to save or discard a recording once a time limit is reached. The save tap sends
 * RESULT_SAVE and the cancel tap sends RESULT_CANCEL to mListener.onComplete before each dismisses
 * the dialog. The buttons are bound in onViewCreated, after the base class has run.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class SoundRecordTimeLimitDialog : BaseDialogFragment() {

    override fun layoutId() = R.layout.dialog_sound_record_time_limit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_dialogSoundTimeLimit_save)
            .apply {
                setOnClickListener {
                    // The listener is told first and the dialog closes second; with no listener it
                    // only closes.
                    mListener?.onComplete(RESULT_SAVE)
                    dismiss()
                }
            }
        requireView().findViewById<Button>(R.id.btn_dialogSoundTimeLimit_cancel)
            .apply {
                setOnClickListener {
                    mListener?.onComplete(RESULT_CANCEL)
                    dismiss()
                }
            }
    }

    companion object {
        /**
         * Several dialogs here use the same 0 and -1, so a value alone does not say which dialog
         * sent it.
         */
        const val RESULT_SAVE = 0
        const val RESULT_CANCEL = -1
        private const val TAG = "RecordTimeLimitDialog"
    }
}
