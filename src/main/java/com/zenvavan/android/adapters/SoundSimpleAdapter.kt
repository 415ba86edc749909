/*
 * Shows Sound items as rows with a name and a Glide-loaded image, and passes the tapped row's
 * Sound to onClick. The adapter holds the caller's ArrayList itself, not a copy, and update
 * rewrites that same list in place before DiffUtil tells the RecyclerView what changed.
 */
package com.zenvavan.android.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.Sound

class SoundSimpleAdapter(
    private val items: ArrayList<Sound>,
    private val context: Context,
    private val onClick: (Sound) -> Unit
) : RecyclerView.Adapter<SoundSimpleAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "SoundSimpleAdapter"
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_sound_simple,
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.view.findViewById<TextView>(R.id.tv_itemSoundSimple_soundName).text =
            items[position].mDisplayName

        // load preview image
        val imageUri = items[position].mImageUri
        // Glide.with(context) ties the load to that context's lifecycle, and into() on a reused
        // ImageView replaces the request a recycled row still had, so a row does not keep showing
        // an earlier sound's image.
        Glide.with(this.context)
            .load(imageUri)
            .centerCrop()
            .placeholder(R.drawable.sound_nature_white)
            .into(
                holder.view.findViewById<ImageView>(R.id.iv_itemSoundSimple_soundImage)
            )

        holder.view.setOnClickListener {
            // The position is read at click time rather than captured at bind, because DiffUtil
            // moves rows without rebinding them; NO_POSITION means the row was removed or is
            // waiting for layout.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // DB LOGGING
            Log.d(TAG, "[LOG_DB_SOUND] position(${pos}) clicked and soundID(${items[pos].mSoundID})")

            onClick(items[pos])
        }
    }

    // replace the adapter's items with the given sounds
    fun update(sounds: List<Sound>) {
        // The diff has to be computed before the next two lines empty and refill this.items, since
        // the callback is built on that same list.
        val diffCallback = SoundDiffCallback(this.items, sounds)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        this.items.clear()
        this.items.addAll(sounds)

        // Triggers listener, refreshes recycler view
        diffResult.dispatchUpdatesTo(this)
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
