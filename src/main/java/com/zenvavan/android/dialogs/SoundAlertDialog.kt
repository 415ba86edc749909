/*
 * Shows a sound alert with two buttons, wired in onViewCreated after the base class has run on the
 * layout from layoutId. Either tap reports its result to mListener.onComplete and then dismisses
 * the dialog.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.zenvavan.android.R

class SoundAlertDialog : BaseDialogFragment() {

    override fun layoutId() = R.layout.dialog_sound_alert

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView()
            .findViewById<Button>(R.id.btn_dialogSoundAlert_pushToTalk)
            .apply {
                setOnClickListener {
                    // The result is reported before the dialog closes; when mListener is null, the
                    // tap only closes it.
                    mListener?.onComplete(RESULT_PUSH_TO_TALK)
                    dismiss()
                }
            }
        requireView().findViewById<Button>(R.id.btn_dialogSoundAlert_ok)
            .apply {
                setOnClickListener {
                    mListener?.onComplete(RESULT_OK)
                    dismiss()
                }
            }
    }

    companion object {
        /**
         * Results are plain ints, RESULT_OK is 0 and push-to-talk is 1, so the listener tells the
         * two taps apart by value.
         */
        const val RESULT_OK = 0
        const val RESULT_PUSH_TO_TALK = 1
        private const val TAG = "SoundAlertDialog"
    }
}
