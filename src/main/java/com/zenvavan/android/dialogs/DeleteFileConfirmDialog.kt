/*
 * Asks the user to confirm deleting a media item and reports RESULT_DELETE (0) or RESULT_CANCEL
 * (-1) to the listener before dismissing. After a resource text, the message adds a phone or santi
 * label chosen by the item's subtitle. For example, "media_album_phone_recorded" gives phone,
 * while any other subtitle gives santi, including a missing one that getString returns as null.
 * Only the position and that subtitle go into the arguments, so the dialog keeps no reference to
 * the MediaItemData.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.zenvavan.android.R
import com.zenvavan.android.uamp.MediaItemData

class DeleteFileConfirmDialog() : BaseDialogFragment() {
    companion object {
        const val RESULT_CANCEL = -1
        const val RESULT_DELETE = 0
        private const val TAG = "RecordConfirmDialog"
        private const val ARG_POSITION = "arg_position"
        private const val ARG_SUBTITLE = "arg_subtitle"
    }

    // The fragment manager recreates a shown dialog through the empty constructor, so the
    // position and the sound's album (its subtitle, all the message needs) travel in the
    // arguments.
    constructor(position: Int, sound: MediaItemData) : this() {
        arguments = Bundle(2).apply {
            putInt(ARG_POSITION, position)
            putString(ARG_SUBTITLE, sound.subtitle)
        }
    }

    /**
     * This is read from the arguments on every access and is unused inside the dialog; it is
     * public for code holding the dialog.
     */
    val position: Int get() = requireArguments().getInt(ARG_POSITION)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // phone albums are labelled "phone", everything else "santi"
        this.requireView().findViewById<TextView>(R.id.tv_dialogDeleteConfirm_text).text =
            "${this.context?.resources?.getString(R.string.dialogDeleteFileConfirm_text)} ${
                when(requireArguments().getString(ARG_SUBTITLE)) {
                    "media_album_phone_recorded", "media_album_phone_default" ->
                        this.context?.resources?.getString(R.string.phone)
                    else -> this.context?.resources?.getString(R.string.santi)
                }
            }"

        this.requireView().findViewById<Button>(R.id.btn_dialogDeleteFileConfirm_delete).setOnClickListener {
            this.mListener?.onComplete(RESULT_DELETE)
            this.dismiss()
        }

        this.requireView().findViewById<Button>(R.id.btn_dialogDeleteFileConfirm_cancel).setOnClickListener {
            this.mListener?.onComplete(RESULT_CANCEL)
            this.dismiss()
        }
    }

    override fun layoutId(): Int = R.layout.dialog_delete_file_confirm
}
