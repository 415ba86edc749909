/*
 * Tells DiffUtil how two MediaItemData lists relate: entries with equal mediaId are the same item,
 * and such a pair counts as unchanged only when title, subtitle, album art URI, browsable flag and
 * playbackRes all match.
 */
package com.zenvavan.android.adapters

import androidx.recyclerview.widget.DiffUtil
import com.zenvavan.android.uamp.MediaItemData

class MediaItemDiffCallback(
    private val oldList: List<MediaItemData>,
    private val newList: List<MediaItemData>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Only mediaId decides identity, so a renamed item keeps its row instead of being removed and
     * inserted.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].mediaId == newList[newItemPosition].mediaId

    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldList[oldItemPosition].title != newList[newItemPosition].title) return false
        if (oldList[oldItemPosition].subtitle != newList[newItemPosition].subtitle) return false
        if (oldList[oldItemPosition].albumArtUri != newList[newItemPosition].albumArtUri) return false
        if (oldList[oldItemPosition].browsable != newList[newItemPosition].browsable) return false
        // A change in playbackRes alone is enough to make DiffUtil rebind the row.
        if (oldList[oldItemPosition].playbackRes != newList[newItemPosition].playbackRes) return false
        return true
    }
}
