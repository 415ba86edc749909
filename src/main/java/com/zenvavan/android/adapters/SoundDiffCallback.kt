/*
 * Tells DiffUtil how two Sound lists differ. Items are treated as the same entry when their
 * mSoundID values are equal. A matched pair counts as unchanged only when display name, file name,
 * file URI, type, image URI and duration are all equal. Both lists are held by reference, so
 * neither may change while calculateDiff runs.
 */
package com.zenvavan.android.adapters

import androidx.recyclerview.widget.DiffUtil

import com.zenvavan.android.santilib.model.Sound

class SoundDiffCallback(private val oldList: List<Sound>, private val newList: List<Sound>): DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int
    ): Boolean {
        // Identity rests on mSoundID alone, so a renamed sound with the same ID is reported as
        // changed, not as a removal plus an insertion.
        return oldList[oldItemPosition].mSoundID == newList[newItemPosition].mSoundID
    }

    override fun areContentsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int
    ): Boolean {
        return when {
            oldList[oldItemPosition].mDisplayName != newList[newItemPosition].mDisplayName -> {
                false
            }
            oldList[oldItemPosition].mFileName != newList[newItemPosition].mFileName -> {
                false
            }
            oldList[oldItemPosition].mFileUri != newList[newItemPosition].mFileUri -> {
                false
            }
            oldList[oldItemPosition].mType != newList[newItemPosition].mType -> {
                false
            }
            oldList[oldItemPosition].mImageUri != newList[newItemPosition].mImageUri -> {
                false
            }
            oldList[oldItemPosition].mDuration != newList[newItemPosition].mDuration -> {
                false
            }
            else -> true
        }
    }

}
