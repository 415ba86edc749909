/*
 * Binds a list of MediaItemData into sound rows inflated from item_sound, adapting each entry into
 * a Sound to choose which action buttons show. Each row has a collapsible timer panel: the play
 * button opens it, and choosing a timer or closing it returns to the play button. Copy, bin and
 * timer taps are forwarded to the onClick callback with the row's position and the tapped view id,
 * while edit starts SoundEditActivity directly. The selected timer highlight is drawn only from
 * the item's playTimer at bind time. update() swaps in new data in place and dispatches DiffUtil
 * changes, and every bind ends by calling onChange.
 */
package com.zenvavan.android.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenvavan.android.R
import com.zenvavan.android.activities.SoundEditActivity
import com.zenvavan.android.santilib.model.Sound
import com.zenvavan.android.uamp.MediaItemData

import java.util.concurrent.TimeUnit

/**
 * The items list is held by reference and emptied and refilled by update(), so the caller's
 * ArrayList changes with it. onClick receives the row view, its adapter position and the id of the
 * tapped control; onChange receives a change type from the companion constants, the row view and
 * its position.
 */
class MediaItemAdapter(private val items: ArrayList<MediaItemData>,
                       private val context: Context,
                       private val onClick: (View, idx: Int, controlID: Int) -> Unit,
                       private val onChange: (changeType: Int, View, idx: Int) -> Unit
): RecyclerView.Adapter<MediaItemAdapter.ViewHolder>() {

    companion object {
        /**
         * Sent to onChange at the end of every onBindViewHolder call, not only for the final row.
         */
        const val CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND = 0

        private const val TAG = "Sounddapter"
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; parent is still passed
     * so the layout params of item_sound are applied.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(
                                R.layout.item_sound,
                                parent,
                                false
                        )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "[LOG_AUDIO] ...MediaItemAdapter.onBindViewHolder(position: $position)")

        // Reads the item through holder.adapterPosition rather than the position argument.
        val mediaItem = items[holder.adapterPosition]

        // toSound throws if mediaId does not split into at least three "+" parts with integer
        // first and second parts, so such an item fails the whole bind.
        val sound = toSound(mediaItem)

        // Hide the timer panel and show the play button
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.GONE

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE

        // Rows are recycled, so each branch sets name, duration and all four action buttons,
        // overwriting what a previous item left. Type 0 shows padlock and copy, type 1 shows copy,
        // edit and bin with the formatted duration, and type 3 shows only bin.
        when (sound.mType) {
            0 -> {
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundName).text = sound.mDisplayName
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundDuration).text = context.resources.getString(R.string.empty)

                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_padLockBtn).visibility = View.VISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_copyBtn).visibility = View.VISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_editBtn).visibility = View.GONE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_binBtn).visibility = View.GONE
            }
            1 -> {
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundName).text = sound.mDisplayName
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundDuration).text = sound.mDuration

                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_padLockBtn).visibility = View.GONE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_copyBtn).visibility = View.VISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_editBtn).visibility = View.VISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_binBtn).visibility = View.VISIBLE
            }
            3 -> {
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundName).text = sound.mDisplayName
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundDuration).text = context.resources.getString(R.string.empty)

                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_padLockBtn).visibility = View.GONE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_binBtn).visibility = View.VISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_copyBtn).visibility = View.GONE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_editBtn).visibility = View.GONE
            }
        }

        // The image is loaded from the string form of albumArtUri and cropped to fill the
        // ImageView.
        Glide.with(context)
                .load(sound.mImageUri)
                .centerCrop()
                .into(holder.view.findViewById<ImageView>(R.id.iv_itemSound_soundBgImg))

        // Runs on every bind because the timer buttons keep the highlight of whatever item last
        // used this view.
        updatePlayTimerUI(holder.view, items[holder.adapterPosition].playTimer)

        // Each bind replaces the previous listeners, and they read adapterPosition when tapped, so
        // they act on the item's current index even after inserts or removals shift it.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_editBtn).setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val modifySoundIntent = Intent(context, SoundEditActivity::class.java)

            // The extras carry the item's fields under these string keys; SoundEditActivity must
            // read the same keys.
            modifySoundIntent.putExtra("extra_name_media_id", items[holder.adapterPosition].mediaId)
            modifySoundIntent.putExtra("extra_name_title", items[holder.adapterPosition].title)

            modifySoundIntent.putExtra("extra_name_albumart_uri",items[holder.adapterPosition].albumArtUri)

            modifySoundIntent.putExtra("extra_duration", items[holder.adapterPosition].duration)

            modifySoundIntent.putExtra("extra_media_uri", items[holder.adapterPosition].mediaUri)

            context?.startActivity(modifySoundIntent)
        }

        // Copy, bin and timer taps pass adapterPosition to onClick without the NO_POSITION check
        // used by edit, so the receiver may get RecyclerView.NO_POSITION.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_copyBtn).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_copyBtn)
        }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_binBtn).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_binBtn)
        }

        // Opening the timer panel only swaps visibility and notifies nobody; the panel hides again
        // on the image card, the timer toggle, close, or any timer choice.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.VISIBLE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.GONE
        }

        holder.view.findViewById<CardView>(R.id.cv_itemSound_soundBgImgContainer).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE
        }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerTimer).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE
        }

        // Notifies before hiding the panel. The highlight is not changed here; it moves only when
        // the row is rebound with a new playTimer.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerInfinity).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timerInfinity)   // ליידע את המאפיין
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE
        }
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timer1h).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timer1h)  // ליידע את המאפיין
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE
        }
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timer30m).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timer30m)  // ליידע את המאפיין
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE
        }
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timer15m).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timer15m)  // ליידע את המאפיין
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE
        }
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerCustomSetting).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timerCustomSetting)    // ליידע את המאפיין
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE
        }
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerClose).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility = View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE
        }

        // Fires after all views and listeners are set, so the callback sees a fully bound row.
        onChange(CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND, holder.view, holder.adapterPosition)
    }

    // Builds a Sound from a MediaItemData
    private fun toSound(mediaItem: MediaItemData): Sound {
        // Formats milliseconds as hh:mm:ss by subtracting whole hours from total minutes and whole
        // minutes from total seconds. For 3,725,000 ms: hours 1, minutes 62 − 60 = 2, seconds 3725
        // − 3720 = 5, giving "01:02:05". Zero or negative durations give null.
        val mDuration: String? = if (mediaItem.duration > 0) {
            val duration = mediaItem.duration

            String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(duration),                 // hh  below
                    TimeUnit.MILLISECONDS.toMinutes(duration) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),           // mm  below
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))        // ss  below
            )
        } else {
            null
        }

        val mediaId = mediaItem.mediaId

        // The media id parts are joined with "+"
        val mediaIsSplitted = mediaId.split("+")

        // The second "+" part is the type that drives the button layout in onBindViewHolder; the
        // third part becomes the media title.
        val mType = Integer.parseInt(mediaIsSplitted[1])

        val mMediaTitle = mediaIsSplitted[2]

        // The name shown in the row comes from mediaUri, while mediaItem.title is passed
        // separately as mTitle.
        val mDisplayName = mediaItem.mediaUri

        // The first "+" part must parse as an Int; Integer.parseInt throws NumberFormatException
        // otherwise.
        val mMediaId = Integer.parseInt(mediaIsSplitted[0])

        val mTitle = mediaItem.title

        val mImageUri = mediaItem.albumArtUri.toString()

        return Sound(mType, mMediaTitle, mDisplayName, mMediaId, mTitle, mImageUri, mDuration)
    }

    /**
     * The same ArrayList is passed as the old list, so the diff is computed while it still holds
     * the previous contents; clearing before calculateDiff would give the callback the new data on
     * both sides. Only after the list is replaced are the updates dispatched, so rebinding rows
     * read the new items.
     */
    fun update(mediaItems: List<MediaItemData>) {
        val diffResult = DiffUtil.calculateDiff(
                MediaItemDiffCallback(items, mediaItems)
        )
        this.items.clear()
        this.items.addAll(mediaItems)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Resets every timer button to its deselected look, then highlights at most one, chosen by
     * exact match on playTimer in milliseconds. The reset must come first because the view may be
     * recycled with another item's selection still drawn.
     */
    private fun updatePlayTimerUI(view: View, playTimer: Long) {

        // set all timer's types to the default deselected state
        view.findViewById<LinearLayout>(R.id.ll_itemSound_timerInfinity).background = ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<ImageView>(R.id.iv_itemSound_timerInfinity_image).setImageResource(R.drawable.ic_infinity)

        view.findViewById<LinearLayout>(R.id.ll_itemSound_timer1h).background = ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<TextView>(R.id.tv_itemSound_timer1h_text).setTextColor(ContextCompat.getColor(context, R.color.playTimer_deselected))

        view.findViewById<LinearLayout>(R.id.ll_itemSound_timer30m).background = ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<TextView>(R.id.tv_itemSound_timer30m_text).setTextColor(ContextCompat.getColor(context, R.color.playTimer_deselected))

        view.findViewById<LinearLayout>(R.id.ll_itemSound_timer15m).background = ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<TextView>(R.id.tv_itemSound_timer15m_text).setTextColor(ContextCompat.getColor(context, R.color.playTimer_deselected))

        view.findViewById<LinearLayout>(R.id.ll_itemSound_timerCustomSetting).background = ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<ImageView>(R.id.iv_itemSound_timerCustomSetting_image).setImageResource(R.drawable.ic_custom_settings)

        // Any value other than the four listed presets and -999 counts as custom; for example
        // 600000 (10 minutes) highlights the custom setting button.
        when (playTimer) {
            // Infinity.
            0L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemSound_timerInfinity).background = ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<ImageView>(R.id.iv_itemSound_timerInfinity_image).setImageResource(R.drawable.ic_infinity_purple)
            }
            // 1 Hour.
            3600000L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemSound_timer1h).background = ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<TextView>(R.id.tv_itemSound_timer1h_text).setTextColor(ContextCompat.getColor(context, R.color.playTimer_selected))
            }
            // 30 Minutes.
            1800000L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemSound_timer30m).background = ContextCompat.getDrawable(context,R.drawable.bg_circular_borderless_white)
                view.findViewById<TextView>(R.id.tv_itemSound_timer30m_text).setTextColor(ContextCompat.getColor(context,R.color.playTimer_selected))
            }
            // 15 Minutes.
            900000L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemSound_timer15m).background = ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<TextView>(R.id.tv_itemSound_timer15m_text).setTextColor(ContextCompat.getColor(context, R.color.playTimer_selected))
            }
            // Manually (custom setting).
            else -> {
                // -999L leaves every timer deselected
                if (playTimer != -999L) {
                    view.findViewById<LinearLayout>(R.id.ll_itemSound_timerCustomSetting).background = ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                    view.findViewById<ImageView>(R.id.iv_itemSound_timerCustomSetting_image).setImageResource(R.drawable.ic_custom_settings_purple)
                }
            }
        }
    }
}
