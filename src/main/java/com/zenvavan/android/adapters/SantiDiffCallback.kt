/*
 * Lets DiffUtil match Santi devices across two lists by MAC address, and redraw a matched row only
 * when its name, file count, free space or connected state has changed.
 */
package com.zenvavan.android.adapters

import androidx.recyclerview.widget.DiffUtil
import com.zenvavan.android.santilib.model.Santi

class SantiDiffCallback(
    private val oldList: List<Santi>,
    private val newList: List<Santi>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Kotlin == treats two null MACs as equal, so two devices without a MAC count as the same
     * item.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].mac == newList[newItemPosition].mac
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldList[oldItemPosition].name != newList[newItemPosition].name) return false
        if (oldList[oldItemPosition].fileCnt != newList[newItemPosition].fileCnt) return false
        if (oldList[oldItemPosition].availableSpace != newList[newItemPosition].availableSpace) return false
        if (oldList[oldItemPosition].connected != newList[newItemPosition].connected) return false
        // Reached only when all four shown fields match, so the row is left as it is.
        return true
    }
}
