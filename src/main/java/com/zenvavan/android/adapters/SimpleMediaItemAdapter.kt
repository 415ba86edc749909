/*
 * Shows media items as sound rows in a RecyclerView, turning each item into a Sound on bind by
 * parsing its media id and formatting its duration. The adapter keeps the caller's list and
 * changes it in place on update, then sends diffed change notices. Each bind also sets a click
 * listener that reports through onClick, and it calls onChange.
 */
package com.zenvavan.android.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.Sound
import com.zenvavan.android.uamp.MediaItemData
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.TimeUnit

class SimpleMediaItemAdapter(
    private val items: ArrayList<MediaItemData>,
    private val context: Context,
    private val onClick: (View, Int) -> Unit,
    private val onChange: (Int, View, Int) -> Unit)
    : RecyclerView.Adapter<SimpleMediaItemAdapter.ViewHolder>() {

    companion object {
        /**
         * Passed as the first argument to onChange on every bind.
         */
        const val CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND = 0
        private const val TAG = "SimpleMediaItemAdapter"
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sound_simple, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "[LOG_AUDIO] ...SimpleMediaItemAdapter.onBindViewHolder(position: $position)")
        // The Sound is rebuilt on each bind, so a malformed media id fails when the row is shown.
        val aSound: Sound = items[holder.adapterPosition].toSound()
        // Only type 3 shows the speaker block. Both branches are needed because a recycled view
        // keeps the last row's visibility.
        if(aSound.mType == 3) {
            holder.view.findViewById<View>(R.id.ll_itemSoundSimple_speaker).visibility = View.VISIBLE
        } else {
            holder.view.findViewById<View>(R.id.ll_itemSoundSimple_speaker).visibility = View.GONE
        }
        holder.view.findViewById<TextView>(R.id.tv_itemSoundSimple_soundName).text = aSound.mDisplayName
        // Load image through Glide
        Glide.with(context)
            .load(aSound.mImageUri)
            .centerCrop()
            .into(holder.view.findViewById<ImageView>(R.id.iv_itemSoundSimple_soundImage))
        holder.view.setOnClickListener {
            Log.d(TAG,"[LOG_DB_SOUND] position($position) clicked and soundID(${aSound.mSoundID})")
            // Reads adapterPosition at click time, not the bound position, so the index stays
            // correct after later inserts or removals.
            onClick(holder.view, holder.adapterPosition)
        }
        onChange(CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND, holder.view, holder.adapterPosition)
    }

    // Media id has the form "<int>+<int>+<string>"
    private fun MediaItemData.toSound(): Sound {
        // For example, 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds,
        // so "01:02:05". A duration of zero or less gives null.
        val durationString = if (this.duration > 0) {
            String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(this.duration),
                TimeUnit.MILLISECONDS.toMinutes(this.duration) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(this.duration)),
                TimeUnit.MILLISECONDS.toSeconds(this.duration) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(this.duration)))
        } else null
        val tempString = this.mediaId.split("+")
        // The parts are reordered: "4+17+rain" yields 17, "rain", the uri, then 4. Fewer than
        // three parts, or a non-integer part, throws.
        return Sound(tempString[1].toInt(), tempString[2], this.mediaUri, tempString[0].toInt(), this.title, this.albumArtUri.toString(), durationString)
    }

    fun update(mediaItems: List<MediaItemData>) {
        // Must run before clear, because the callback reads this.items, the same list that is
        // overwritten next.
        val diffResult = DiffUtil.calculateDiff(MediaItemDiffCallback(this.items, mediaItems))
        items.clear()
        items.addAll(mediaItems)
        diffResult.dispatchUpdatesTo(this)
    }
}
