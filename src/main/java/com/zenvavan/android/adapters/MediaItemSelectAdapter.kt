/*
 * Shows a list of media items as sound cards, each with a play-timer picker, inside a
 * RecyclerView. Each bind turns one MediaItemData into a Sound by parsing its mediaId, then fills
 * in the name, duration text and cropped image. It highlights the item's stored play timer and
 * wires click listeners that switch the card between its play button and the timer picker. Timer
 * choices go to the caller through onClick, and onChange fires once at the end of every bind.
 * update replaces the contents of the same ArrayList given to the constructor, so a caller holding
 * that list sees the change.
 */
package com.zenvavan.android.adapters

import android.content.Context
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
import com.zenvavan.android.santilib.model.Sound
import com.zenvavan.android.uamp.MediaItemData
import java.util.concurrent.TimeUnit

/**
 * onClick receives the card's root view, the holder's adapter position and the id of the tapped
 * timer option. onChange receives a change type, the root view and the adapter position.
 */
class MediaItemSelectAdapter(
    private val items: ArrayList<MediaItemData>,
    private val context: Context,
    private val onClick: (View, Int, Int) -> Unit,
    private val onChange: (Int, View, Int) -> Unit
) :
    RecyclerView.Adapter<MediaItemSelectAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every row inflates the same item_sound layout, so viewType is not used.
        val holder = ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sound, parent, false)
        )
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "[LOG_AUDIO] ...MediaItemAdapter.onBindViewHolder(position: $position)")
        // The item is read by holder.adapterPosition, not by the position argument, so listeners
        // and the rebound row use the position the adapter currently reports.
        val item = items[holder.adapterPosition]
        // toSound throws if the mediaId has fewer than three '+'-separated parts, or if its first
        // or second part is not an integer.
        val sound = item.toSound()

        // Views are recycled, so each bind first resets the card. The picker is hidden, the play
        // button is shown, and the padlock, copy, edit and bin buttons are hidden, whatever state
        // the previous item left behind.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
            View.GONE
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_padLockBtn).visibility = View.GONE
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_copyBtn).visibility = View.GONE
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_editBtn).visibility = View.GONE
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_binBtn).visibility = View.GONE

        // Only type 1 shows the formatted duration. Types 0 and 3 show the empty string resource.
        // Any other type sets neither text, so both views keep whatever they held before.
        when (sound.mType) {
            0 -> {
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundName).text =
                    sound.mDisplayName
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundDuration).text = context.resources.getString(R.string.empty)
            }
            1 -> {
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundName).text =
                    sound.mDisplayName
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundDuration).text =
                    sound.mDuration
            }
            3 -> {
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundName).text =
                    sound.mDisplayName
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundDuration).text = context.resources.getString(R.string.empty)
            }
        }

        // The image URI is the string form of albumArtUri. Glide center-crops it into the
        // background ImageView.
        Glide.with(context)
            .load(sound.mImageUri)
            .centerCrop()
            .into(holder.view.findViewById<ImageView>(R.id.iv_itemSound_soundBgImg) as ImageView)

        // Highlights the timer option that matches this item's stored playTimer, in milliseconds.
        updatePlayTimerUI(holder.view, items[holder.adapterPosition].playTimer)

        //region BUTTON_LISTENERS
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
                View.VISIBLE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.GONE
        }

        // Tapping the image card, the timerTimer entry or the close button hides the picker
        // without calling onClick.
        holder.view.findViewById<CardView>(R.id.cv_itemSound_soundBgImgContainer)
            .setOnClickListener {
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
                    View.GONE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility =
                    View.VISIBLE
            }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerTimer).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
                View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility =
                View.VISIBLE
        }

        // Each timer option calls onClick with its own view id before collapsing the picker. The
        // highlight here is not changed, so it changes only when playTimer changes and the row is
        // bound again.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerInfinity).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timerInfinity)
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
                View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility =
                View.VISIBLE
        }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timer1h).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timer1h)
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
                View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility =
                View.VISIBLE
        }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timer30m).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timer30m)
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
                View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility =
                View.VISIBLE
        }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timer15m).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timer15m)
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
                View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility =
                View.VISIBLE
        }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerCustomSetting)
            .setOnClickListener {
                onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_timerCustomSetting)
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
                    View.GONE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility =
                    View.VISIBLE
            }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerClose).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_timerContainer).visibility =
                View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility =
                View.VISIBLE
        }
        // This runs at the end of every bind, whichever row it is, and always passes
        // CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND.
        onChange(CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND, holder.view, holder.adapterPosition)
        //endregion BUTTON_LISTENERS
    }

    /**
     * Builds the Sound that onBindViewHolder reads its display fields from.
     */
    private fun MediaItemData.toSound(): Sound {

        // The duration becomes hours:minutes:seconds, with each later unit made by removing the
        // whole larger units. For 3,725,000 ms that is 1 h, then 62 − 60 = 2 min, then 3725 − 3720
        // = 5 s, giving "01:02:05". Hours are not capped, and a duration of zero or less gives
        // null.
        val displayDuration =
            if (this.duration > 0) {
                String.format(
                    "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(this.duration),
                    TimeUnit.MILLISECONDS.toMinutes(this.duration) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(this.duration)
                    ),
                    TimeUnit.MILLISECONDS.toSeconds(this.duration) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(this.duration)
                    )
                )
            } else {
                null
            }

        // mediaId has the form "<type>+<playTime>+<documentId>"
        val mediaIdSplitIntoParts = this.mediaId.split('+')

        // For "1+42+abc", mType is 1, mSoundID is 42 and mFileName is "abc". Any parts after the
        // third are ignored, so a documentId that itself contains '+' is cut at its first '+'.
        return Sound(
            mSoundID = mediaIdSplitIntoParts[1].toInt(),
            mFileName = mediaIdSplitIntoParts[2],
            mFileUri = this.mediaUri,
            mType = mediaIdSplitIntoParts[0].toInt(),
            mDisplayName = this.title,
            mImageUri = this.albumArtUri.toString(),
            mDuration = displayDuration
        )
    }

    /**
     * Replaces the whole list and lets DiffUtil send fine-grained insert, remove, move and change
     * notifications.
     */
    fun update(mediaItems: List<MediaItemData>) {
        // The diff must run before clear(), because the callback is given this same items list.
        // Cleared first, the old side would be empty. The argument must not be the items list
        // itself, or clear() would empty it before addAll.
        val diff = DiffUtil.calculateDiff(MediaItemDiffCallback(items, mediaItems))
        items.clear()
        items.addAll(mediaItems)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Shows which timer option is selected. The five options are all reset to the deselected
     * style, then at most one is restyled according to playTimer. The reset is needed because a
     * recycled view may still show the previous item's selection.
     */
    private fun updatePlayTimerUI(view: View, playTimer: Long) {
        view.findViewById<LinearLayout>(R.id.ll_itemSound_timerInfinity).background =
            ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<ImageView>(R.id.iv_itemSound_timerInfinity_image)
            .setImageResource(R.drawable.ic_infinity)

        view.findViewById<LinearLayout>(R.id.ll_itemSound_timer1h).background =
            ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<TextView>(R.id.tv_itemSound_timer1h_text)
            .setTextColor(ContextCompat.getColor(context, R.color.playTimer_deselected))

        view.findViewById<LinearLayout>(R.id.ll_itemSound_timer30m).background =
            ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<TextView>(R.id.tv_itemSound_timer30m_text)
            .setTextColor(ContextCompat.getColor(context, R.color.playTimer_deselected))

        view.findViewById<LinearLayout>(R.id.ll_itemSound_timer15m).background =
            ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<TextView>(R.id.tv_itemSound_timer15m_text)
            .setTextColor(ContextCompat.getColor(context, R.color.playTimer_deselected))

        view.findViewById<LinearLayout>(R.id.ll_itemSound_timerCustomSetting).background =
            ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<ImageView>(R.id.iv_itemSound_timerCustomSetting_image)
            .setImageResource(R.drawable.ic_custom_settings)


        Log.e(TAG, "==========***** playTimer: $playTimer")

        // Values are in milliseconds: 0 selects infinity, 3600000 selects 1h, 1800000 selects 30m
        // and 900000 selects 15m.
        when (playTimer) {
            0L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemSound_timerInfinity).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<ImageView>(R.id.iv_itemSound_timerInfinity_image)
                    .setImageResource(R.drawable.ic_infinity_purple)
            }
            3600000L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemSound_timer1h).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<TextView>(R.id.tv_itemSound_timer1h_text).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.playTimer_selected
                    )
                )
            }
            1800000L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemSound_timer30m).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<TextView>(R.id.tv_itemSound_timer30m_text).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.playTimer_selected
                    )
                )
            }
            900000L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemSound_timer15m).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<TextView>(R.id.tv_itemSound_timer15m_text).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.playTimer_selected
                    )
                )
            }
            -999L -> {
                // no timer option is highlighted
            }
            else -> {
                view.findViewById<LinearLayout>(R.id.ll_itemSound_timerCustomSetting).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<ImageView>(R.id.iv_itemSound_timerCustomSetting_image)
                    .setImageResource(R.drawable.ic_custom_settings_purple)
            }
        }
    }

    /**
     * Holds only the root view. Every child is looked up again with findViewById during binding
     * and inside the listeners.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    companion object {
        private const val TAG = "MediaItemSelectAdapter"

        /**
         * Sent as the first argument to onChange after each row is bound.
         */
        const val CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND = 0
    }
}
