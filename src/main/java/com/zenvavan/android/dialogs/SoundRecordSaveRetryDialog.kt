package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.zenvavan.android.R

class SoundRecordSaveRetryDialog() :
    BaseDialogFragment() {

    // The fragment manager recreates a shown dialog through the empty constructor, so the
    // prefilled name travels in the arguments.
    constructor(fileName: String) : this() {
        arguments = Bundle(1).apply { putString(ARG_FILE_NAME, fileName) }
    }

    /**
     * The name in the field as the user left it; the listener reads it when told RESULT_SAVE.
     */
    val fileName: String
        get() = requireView()
            .findViewById<EditText>(R.id.et_dialogSoundRecordSaveRetry_inputText).text.toString()

    override fun layoutId() = R.layout.dialog_sound_record_save_retry

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The EDITABLE buffer lets the user change the prefilled fileName in place instead of
        // retyping it.
        requireView()
            .findViewById<EditText>(R.id.et_dialogSoundRecordSaveRetry_inputText)
            .setText(requireArguments().getString(ARG_FILE_NAME), TextView.BufferType.EDITABLE)

        // This is the only button. It reports RESULT_SAVE, with the name left in [fileName], and
        // closes the dialog; a null mListener only closes it.
        requireView().findViewById<Button>(R.id.btn_dialogSoundRecordSaveRetry_saveBtn)
            .apply { setOnClickListener { mListener?.onComplete(RESULT_SAVE); dismiss() } }
    }

    companion object {
        const val RESULT_SAVE = 0
        private const val TAG = "SoundRecordSaveRetryDlg"
        private const val ARG_FILE_NAME = "arg_file_name"
    }
}
