package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.zenvavan.android.R

class SoundRecordSaveRetryDialog(private val fileName: String) :
    BaseDialogFragment() {

    override fun layoutId() = R.layout.dialog_sound_record_save_retry

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The EDITABLE buffer lets the user change the prefilled fileName in place instead of
        // retyping it.
        requireView()
            .findViewById<EditText>(R.id.et_dialogSoundRecordSaveRetry_inputText)
            .setText(fileName, TextView.BufferType.EDITABLE)

        // This is the only button. It reports RESULT_SAVE and closes the dialog; a null mListener
        // only closes it.
        requireView().findViewById<Button>(R.id.btn_dialogSoundRecordSaveRetry_saveBtn)
            .apply { setOnClickListener { mListener?.onComplete(RESULT_SAVE); dismiss() } }
    }

    companion object {
        const val RESULT_SAVE = 0
        private const val TAG = "SoundRecordSaveRetryDlg"
    }
}
