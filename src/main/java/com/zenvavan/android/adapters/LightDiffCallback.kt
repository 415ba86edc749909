/*
 * Tells DiffUtil how two lists of Light relate: entries with equal id are the same item, and such
 * a pair counts as unchanged only when colour, brightness, userEmail, customColorID,
 * customColorName, duration and animate all match. DiffUtil reads both sizes first, then asks
 * areItemsTheSame for candidate pairs, and calls areContentsTheSame only for pairs already matched
 * by id. Both lists are read while the diff runs, so they must not change until it finishes.
 */
package com.zenvavan.android.adapters

import android.util.Log
import androidx.recyclerview.widget.DiffUtil
import com.zenvavan.android.santilib.model.Light

class LightDiffCallback(
    private val oldList: List<Light>,
    private val newList: List<Light>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Identity rests on id alone, so an entry whose colour changed but whose id stayed the same is
     * reported as changed, not as removed and re-added.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].id == newList[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // These six log lines run on every call, before any comparison, so they appear even for
        // pairs that turn out equal.
        Log.d(TAG, "[LOG_LIGHT] ...areContentsTheSame...")
        Log.d(
            TAG,
            "oldList[$oldItemPosition].color: ${oldList[oldItemPosition].color}"
        )
        Log.d(
            TAG,
            "newList[$newItemPosition].color: ${newList[newItemPosition].color}"
        )
        Log.d(
            TAG,
            "oldList[$oldItemPosition].duration: ${oldList[oldItemPosition].duration}"
        )
        Log.d(
            TAG,
            "newList[$newItemPosition].duration: ${newList[newItemPosition].duration}"
        )
        Log.d(
            TAG,
            "oldList[$oldItemPosition].animate: ${oldList[oldItemPosition].animate}"
        )
        Log.d(
            TAG,
            "newList[$newItemPosition].animate: ${newList[newItemPosition].animate}"
        )

        // Fields are checked in order and the first difference returns false; if both colour and
        // duration differ, only the colour line is logged.
        if (oldList[oldItemPosition].color != newList[newItemPosition].color) {
            Log.d(
                TAG,
                "[LOG_LIGHT] #### Colour diff: " +
                        "oldPos: ${oldItemPosition}, " +
                        "oldColour: ${oldList[oldItemPosition].color}, " +
                        "new Pos: ${newItemPosition}, " +
                        "newColor: ${newList[newItemPosition].color}"
            )
            return false
        }
        // These use Kotlin != (equals), so two null values count as equal and do not mark the row
        // as changed.
        if (oldList[oldItemPosition].brightness != newList[newItemPosition].brightness) return false
        if (oldList[oldItemPosition].userEmail != newList[newItemPosition].userEmail) return false
        if (oldList[oldItemPosition].customColorID != newList[newItemPosition].customColorID) return false
        if (oldList[oldItemPosition].customColorName != newList[newItemPosition].customColorName) return false

        if (oldList[oldItemPosition].duration != newList[newItemPosition].duration) {
            Log.d(
                TAG,
                "[LOG_LIGHT] #### duration diff: " +
                        "oldPos: ${oldItemPosition}, " +
                        "duration: ${oldList[oldItemPosition].duration}, " +
                        "new Pos: ${newItemPosition}, " +
                        "newColor: ${newList[newItemPosition].duration}"
            )
            return false
        }
        if (oldList[oldItemPosition].animate != newList[newItemPosition].animate) return false
        // Reached only when all seven fields match, so DiffUtil leaves this row as it is.
        return true
    }

    companion object {
        private const val TAG = "LightDiffCallback"
    }
}
