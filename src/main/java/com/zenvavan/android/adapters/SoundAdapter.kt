/*
 * A RecyclerView adapter shows a list of Sound items. For each row, onBindViewHolder first resets
 * the timer menu, then picks which action buttons to show from the item's mType, decodes and shows
 * the item's image from mImageUri, and attaches click listeners. The bin button reports back to
 * the caller through onClick, while the edit button and the timer choices start activities
 * directly. The update method replaces the contents of the same ArrayList the caller passed in,
 * then uses SoundDiffCallback to send fine-grained change notifications instead of redrawing
 * everything.
 */
package com.zenvavan.android.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.zenvavan.android.R
import com.zenvavan.android.activities.PlaySoundActivity
import com.zenvavan.android.activities.SoundEditActivity
import com.zenvavan.android.santilib.model.Sound
import com.zenvavan.android.utils.BitmapHelper

/**
 * items is mutated in place by update, so the caller's list reference sees the same contents.
 * onClick receives the row view, the adapter position at click time and the id of the clicked
 * button.
 */
class SoundAdapter(private val items : ArrayList<Sound>, private val context: Context, private val onClick: (View, Int, Int) -> Unit) : RecyclerView.Adapter<SoundAdapter.ViewHolder>() {

    companion object {
        /**
         * Used only for the debug log when the decoded bitmap is null.
         */
        private const val TAG = "Sounddapter"
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sound, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        /// Hide timer container
        val llItemSoundTimerContainer : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_timerContainer)
        // Rows are recycled, so each bind resets the timer menu to hidden and the play button to
        // visible. Without this, a row whose menu was opened earlier would show up already
        // expanded for a different item.
        llItemSoundTimerContainer.visibility = View.GONE
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSound_playBtn).visibility = View.VISIBLE

        /// Hide or show 'item' views based on 'item' type
        when (items[holder.adapterPosition].mType) {
            // Only types 0, 1 and 3 set the name, duration and button visibility. Type 0 shows the
            // name with the padlock and copy buttons and hides edit and bin.
            0 -> {
                // The duration is cleared because a recycled view may still hold a type 1 row's
                // duration.
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundDuration).text = ""
                /// Sound name
                val tvItemSoundSoundName : TextView = holder.view.findViewById(R.id.tv_itemSound_soundName)
                tvItemSoundSoundName.text = items[holder.adapterPosition].mDisplayName

                /// Pad lock btn
                val llItemSoundPadLockBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_padLockBtn)
                llItemSoundPadLockBtn.visibility = View.VISIBLE

                /// Copy btn
                val llItemSoundCopyBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_copyBtn)
                llItemSoundCopyBtn.visibility = View.VISIBLE

                /// Edit btn
                val llItemSoundEditBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_editBtn)
                llItemSoundEditBtn.visibility = View.GONE

                /// Bin btn
                val llItemSoundBinBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_binBtn)
                llItemSoundBinBtn.visibility = View.GONE
            }
            // Type 1 is the only type that shows a duration, and it exposes copy, edit and bin
            // while hiding the padlock.
            1 -> {
                /// Sound name
                val tvItemSoundSoundName : TextView = holder.view.findViewById(R.id.tv_itemSound_soundName)
                tvItemSoundSoundName.text = items[holder.adapterPosition].mDisplayName

                /// Sound duration
                val tvItemSoundSoundDuration : TextView = holder.view.findViewById(R.id.tv_itemSound_soundDuration)
                tvItemSoundSoundDuration.text = items[holder.adapterPosition].mDuration

                /// Pad lock btn
                val llItemSoundPadLockBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_padLockBtn)
                llItemSoundPadLockBtn.visibility = View.GONE

                /// Copy btn
                val llItemSoundCopyBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_copyBtn)
                llItemSoundCopyBtn.visibility = View.VISIBLE

                /// Edit btn
                val llItemSoundEditBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_editBtn)
                llItemSoundEditBtn.visibility = View.VISIBLE

                /// Bin btn
                val llItemSoundBinBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_binBtn)
                llItemSoundBinBtn.visibility = View.VISIBLE
            }
            // Type 3 hides copy and edit. It shows either the padlock or the bin, decided by
            // mSoundID: an item with ID 1 gets the padlock, and any other ID gets the bin, so it
            // can be reported through onClick.
            3 -> {
                holder.view.findViewById<TextView>(R.id.tv_itemSound_soundDuration).text = ""
                /// Sound name
                val tvItemSoundSoundName : TextView = holder.view.findViewById(R.id.tv_itemSound_soundName)
                tvItemSoundSoundName.text = items[holder.adapterPosition].mDisplayName

                /// Pad lock btn
                if (items[holder.adapterPosition].mSoundID == 1) { // Sound ID 1 -> PadLock btn else Bin btn
                    val llItemSoundPadLockBtn: LinearLayout = holder.view.findViewById(R.id.ll_itemSound_padLockBtn)
                    llItemSoundPadLockBtn.visibility = View.VISIBLE

                    val llItemSoundBinBtn: LinearLayout = holder.view.findViewById(R.id.ll_itemSound_binBtn)
                    llItemSoundBinBtn.visibility = View.GONE
                } else {
                    val llItemSoundPadLockBtn: LinearLayout = holder.view.findViewById(R.id.ll_itemSound_padLockBtn)
                    llItemSoundPadLockBtn.visibility = View.GONE

                    val llItemSoundBinBtn: LinearLayout = holder.view.findViewById(R.id.ll_itemSound_binBtn)
                    llItemSoundBinBtn.visibility = View.VISIBLE
                }

                /// Copy btn
                val llItemSoundCopyBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_copyBtn)
                llItemSoundCopyBtn.visibility = View.GONE

                /// Edit btn
                val llItemSoundEditBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_editBtn)
                llItemSoundEditBtn.visibility = View.GONE

            }
        }

        /// Show sound img
        try {
            var bitmap : Bitmap? = null
            // Below API 28, MediaStore.Images.Media.getBitmap is used; from API 28 the
            // ImageDecoder path is used. Both resolve mImageUri through the content resolver, so
            // the URI must be readable by this context.
            bitmap =
                if (Build.VERSION.SDK_INT < 28) {
                    MediaStore.Images.Media.getBitmap(
                        context.contentResolver,
                        Uri.parse(
                                items[holder.adapterPosition].mImageUri
                        )
                    )
                } else {
                    val source =
                        ImageDecoder.createSource(
                            context.contentResolver, Uri.parse(
                                items[holder.adapterPosition].mImageUri
                            )
                        )
                    ImageDecoder.decodeBitmap(source)
                }
            // In the null branch only a log line is written, and the ImageView keeps whatever it
            // showed before.
            if (bitmap != null) {
                val ivItemSoundSoundBgImg: ImageView = holder.view.findViewById(R.id.iv_itemSound_soundBgImg)

                val bmp = BitmapHelper.scaleBitmap(bitmap, 512.0)

                ivItemSoundSoundBgImg.setImageBitmap(bmp)
            } else {
                /// !!! ERROR: Cannot load bitmap
                Log.d(TAG, "NULL bitmap!! (" + items[holder.adapterPosition].mImageUri + ")")
            }
        } catch (e : Exception) {
            // Any exception from parsing, opening or decoding the image lands here. The stack
            // trace is printed and the image is cleared, so a recycled row does not keep another
            // item's picture.
            e.printStackTrace()
            holder.view.findViewById<ImageView>(R.id.iv_itemSound_soundBgImg).setImageDrawable(null)
        }

        /// Edit btn clicked -> start 'Edit' screen
        val llItemSoundEditBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_editBtn)
        // The edit screen is started with a plain Intent; no item data is put into it. Listeners
        // are replaced on every bind, so each one belongs to the holder's current row.
        llItemSoundEditBtn.setOnClickListener {
            val intent = Intent(context, SoundEditActivity::class.java)
            context.startActivity(intent)
        }

        /// Copy btn clicked -> show toast
        val llItemSoundCopyBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_copyBtn)
        // Copy only shows a short toast.
        llItemSoundCopyBtn.setOnClickListener {
            Toast.makeText(context, "Copy clicked...", Toast.LENGTH_SHORT).show()
        }

        /// Bin btn clicked -> pass item view and position to the click callback
        val llItemSoundBinBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_binBtn)
        llItemSoundBinBtn.setOnClickListener {
            // The position is read when the click happens, not when the row was bound, so it
            // follows later moves. It can be RecyclerView.NO_POSITION (-1) if the row was removed
            // and the layout has not yet caught up.
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSound_binBtn)
        }

        /// Play btn clicked -> show timer container
        val llItemSoundPlayBtn : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_playBtn)
        // Play and the other handlers below toggle a pair of views: play opens the timer menu and
        // hides itself, and every other handler closes the menu and brings play back. The lambdas
        // capture this holder's views, which are the same objects the reset at the top of bind
        // restores.
        llItemSoundPlayBtn.setOnClickListener {
            llItemSoundTimerContainer.visibility = View.VISIBLE
            llItemSoundPlayBtn.visibility = View.GONE
        }

        /// Image clicked -> hide timer container
        val cvItemSoundSoundBgImgContainer : CardView = holder.view.findViewById(R.id.cv_itemSound_soundBgImgContainer)
        // Tapping the image collapses an open timer menu.
        cvItemSoundSoundBgImgContainer.setOnClickListener {
            llItemSoundTimerContainer.visibility = View.GONE
            llItemSoundPlayBtn.visibility = View.VISIBLE
        }

        /// Timer clock icon clicked -> hide timer menu
        val llItemSoundTimerTimer : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_timerTimer)
        llItemSoundTimerTimer.setOnClickListener {
            llItemSoundTimerContainer.visibility = View.GONE
            llItemSoundPlayBtn.visibility = View.VISIBLE
        }

        /// Timer infinity clicked -> start 'PlaySound' screen
        val llItemSoundTimerInfinity : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_timerInfinity)
        // The infinity, 1h, 30m, 15m and custom choices all start PlaySoundActivity with the same
        // extra-free Intent and then collapse the menu. The chosen duration is not passed along.
        llItemSoundTimerInfinity.setOnClickListener {
            /// Start 'PlaySound' screen
            val intent = Intent(context, PlaySoundActivity::class.java)
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, so this adapter expects an Activity context.
            context.startActivity(intent)

            llItemSoundTimerContainer.visibility = View.GONE
            llItemSoundPlayBtn.visibility = View.VISIBLE
        }

        /// Timer 1h clicked -> start 'PlaySound' screen
        val llItemSoundTimer1h : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_timer1h)
        llItemSoundTimer1h.setOnClickListener {
            /// Start 'PlaySound' screen
            val intent = Intent(context, PlaySoundActivity::class.java)
            context.startActivity(intent)

            llItemSoundTimerContainer.visibility = View.GONE
            llItemSoundPlayBtn.visibility = View.VISIBLE
        }

        /// Timer 30m clicked -> start 'PlaySound' screen
        val llItemSoundTimer30m : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_timer30m)
        llItemSoundTimer30m.setOnClickListener {
            /// Start 'PlaySound' screen
            val intent = Intent(context, PlaySoundActivity::class.java)
            context.startActivity(intent)

            llItemSoundTimerContainer.visibility = View.GONE
            llItemSoundPlayBtn.visibility = View.VISIBLE
        }

        /// Timer 15m clicked -> start 'PlaySound' screen
        val llItemSoundTimer15m : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_timer15m)
        llItemSoundTimer15m.setOnClickListener {
            /// Start 'PlaySound' screen
            val intent = Intent(context, PlaySoundActivity::class.java)
            context.startActivity(intent)

            llItemSoundTimerContainer.visibility = View.GONE
            llItemSoundPlayBtn.visibility = View.VISIBLE
        }

        /// Timer 'Custom setting' clicked -> start 'PlaySound' screen
        val llItemSoundTimerCustomSetting : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_timerCustomSetting)
        llItemSoundTimerCustomSetting.setOnClickListener {
            /// Start 'PlaySound' screen
            val intent = Intent(context, PlaySoundActivity::class.java)
            context.startActivity(intent)

            llItemSoundTimerContainer.visibility = View.GONE
            llItemSoundPlayBtn.visibility = View.VISIBLE
        }

        /// Timer 'Close' btn clicked -> hide timer menu
        val llItemSoundTimerClose : LinearLayout = holder.view.findViewById(R.id.ll_itemSound_timerClose)
        // Close collapses the menu without starting anything.
        llItemSoundTimerClose.setOnClickListener {
            llItemSoundTimerContainer.visibility = View.GONE
            llItemSoundPlayBtn.visibility = View.VISIBLE
        }
    }

    /**
     * The diff must be calculated before clearing, because SoundDiffCallback keeps a reference to
     * items itself. If items were cleared first, the old list would equal the new one and no
     * changes would be sent. For example, going from [A(id 1), B(id 2)] to [B(id 2)] sends a
     * removal at position 0. The sounds argument must not be items itself, since clear would also
     * empty it.
     */
    fun update(sounds: List<Sound>) {
        val diffResult = DiffUtil.calculateDiff(SoundDiffCallback(items, sounds))
        items.clear()
        items.addAll(sounds)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Holds only the root view; child views are looked up with findViewById on every bind.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
