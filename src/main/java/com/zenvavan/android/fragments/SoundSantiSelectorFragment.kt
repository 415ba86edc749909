/*
 * Shows a horizontal list of sound items, each with timer buttons, and returns the chosen sound
 * and a play duration in milliseconds to whatever started the host activity. create stores a
 * SleepModeAudio in the arguments. onCreateView reads it back, wires the adapter and observes the
 * media items, copying the stored duration onto the matching item. A preset button sets the result
 * and finishes at once. The custom button first opens DurationPickerActivity and keeps the clicked
 * position in mTempPosition until onActivityResult builds the same result from the picked hours,
 * minutes and seconds.
 */
package com.zenvavan.android.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.android.R
import com.zenvavan.android.activities.DurationPickerActivity
import com.zenvavan.android.adapters.MediaItemSelectAdapter
import com.zenvavan.android.santilib.model.SleepModeAudio
import com.zenvavan.android.uamp.MediaItemData
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.viewmodels.MediaItemViewModel
import com.zenvavan.android.viewmodels.NavigateViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel

class SoundSantiSelectorFragment : BaseFragment() {
    companion object {
        private const val TAG = "SoundSantiSelFrag"
        /**
         * Tags the duration picker launch so onActivityResult can tell its result apart from other
         * results.
         */
        private const val REQUEST_CODE_AUDIO_DURATION_PICKER = 1

        fun create(sleepModeAudio: SleepModeAudio): SoundSantiSelectorFragment {
            return SoundSantiSelectorFragment().apply {
                // The key written here must match the one read in onCreateView; requireArguments
                // there fails if the fragment was built without this bundle.
                arguments = Bundle(1).apply {
                    putParcelable("args_bundle", sleepModeAudio) // put args
                }
            }
        }
    }

    private lateinit var mRecyclerView: RecyclerView
    /**
     * This same instance is handed to the adapter and later indexed by click position in
     * onSoundClick and onActivityResult.
     */
    private lateinit var mSoundList: ArrayList<MediaItemData>
    private lateinit var mSleepModeAudio: SleepModeAudio

    private val mNavigateViewModel: NavigateViewModel by viewModels {
        InjectorUtils.provideNavigateViewModel(requireContext())
    }
    private val mMediaItemViewModel: MediaItemViewModel by viewModels {
        InjectorUtils.provideMediaItemViewModel(requireContext(),
                "album_santi")
    }
    private val mNowPlayingViewModel: NowPlayingViewModel by viewModels {
        InjectorUtils.provideNowPlayingViewModel(requireContext())
    }

    /**
     * -999 means no custom pick is pending; any other value is the list position whose timer
     * button opened the picker.
     */
    private var mTempPosition: Int = -999

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSoundList = ArrayList()
        // Restoring from saved state keeps the pending position if the fragment is recreated while
        // the picker activity is in front.
        mTempPosition = savedInstanceState?.getInt("temp_position", -999) ?: -999
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("temp_position", mTempPosition)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        /* get Argument(s) */
        mSleepModeAudio = requireArguments().getParcelable<Parcelable>("args_bundle") as SleepModeAudio
        Log.e(TAG, "[LOG_SLEEP_MODE] SleepModeAudio: $mSleepModeAudio")

        mRecyclerView = mRootLayout.findViewById(R.id.vp_soundSantiSelector_soundList) as RecyclerView
        with(mRecyclerView) {
            val context = this.context
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // With clipToPadding off, items still draw into the 200 px right padding, so the last
            // item can scroll clear of the edge without being cut off.
            setPadding(0, 0, 200, 0)
            clipToPadding = false
            adapter = MediaItemSelectAdapter(mSoundList, context, { v, pos, buttonId ->
                onSoundClick(v, pos, buttonId)
            }, { type, v, pos ->
                onSoundChange(type, v, pos)
            })
        }

        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // a recreated view does not register them twice.
        mNavigateViewModel.rootMediaId.observe(viewLifecycleOwner, Observer { rootMediaId ->
            rootMediaId?.let { Log.e(TAG, "rootMediaId: $it") }
        })

        mMediaItemViewModel.mediaItems.observe(viewLifecycleOwner, Observer { mediaItems ->
            Log.e(TAG, "[LOG_SLEEP_MODE] mediaItems changed: $mediaItems")

            // restore the previously chosen timer on the matching item
            for(mediaItem in mediaItems) {
                // Only the item whose id equals the stored mMediaId gets the stored duration, so
                // the custom picker later opens on the previously chosen time for that sound.
                if(mediaItem.mediaId == mSleepModeAudio.mMediaId) {
                    mediaItem.playTimer = mSleepModeAudio.mDuration
                }
            }

            val adapter = mRecyclerView.adapter as MediaItemSelectAdapter
            adapter.update(mediaItems)
        })


        return mRootLayout
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        // A play timer request is made on every resume, not only the first.
        mNowPlayingViewModel.requestPlayTimer()
    }

    override fun layoutId(): Int {
        return R.layout.fragment_sound_santi_selector
    }

    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { // AUDIO DURATION PICKER ACTIVITY COMPLETED
        // A cancelled picker, another request code or a null Intent leaves everything unchanged,
        // including mTempPosition.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_CODE_AUDIO_DURATION_PICKER) {
                data?.let {
                    // Missing extras default to 0, so an empty result yields a duration of 0.
                    val hour = data.getIntExtra("NumberPickerActivity.EXTRA_HOUR", 0)
                    val min = data.getIntExtra("NumberPickerActivity.EXTRA_MIN", 0)
                    val sec = data.getIntExtra("NumberPickerActivity.EXTRA_SEC", 0)

                    Log.d(TAG, "[LOG_SLEEP_MODE] <-- REQUEST_CODE_AUDIO_DURATION_PICKER(hour: $hour, min: $min, sec: $sec)")

                    // Example: 1 h 30 min 5 s gives (3600 + 1800 + 5) * 1000 = 5,405,000 ms.
                    val duration = ((hour * 3600 + min * 60 + sec) * 1000).toLong()

                    // The result is only sent when a custom timer button set the position first;
                    // the reset afterwards clears the pending state.
                    if(mTempPosition != -999) { // return data
                        val intent = Intent()
                        intent.putExtra("extra_name_media_id", mSoundList[mTempPosition].mediaId)
                        intent.putExtra("extra_name_title", mSoundList[mTempPosition].title)
                        intent.putExtra("extra_name_albumart_uri", mSoundList[mTempPosition].albumArtUri as Parcelable)
                        intent.putExtra("extra_name_duration", duration)
                        activity?.setResult(Activity.RESULT_OK, intent)
                        activity?.finish()
                        mTempPosition = -999 // reset position
                    }
                }
            }
        }
    }

    /**
     * Each preset branch sets the same four extras with a fixed duration and finishes the host
     * activity, so the result goes straight back to its caller.
     */
    private fun onSoundClick(view: View, pos: Int, buttonId: Int) {
        when(buttonId) {
            R.id.ll_itemSound_timer15m -> { // 15 minutes
                val intent = Intent()
                intent.putExtra("extra_name_media_id", mSoundList[pos].mediaId)
                intent.putExtra("extra_name_title", mSoundList[pos].title)
                intent.putExtra("extra_name_albumart_uri", mSoundList[pos].albumArtUri as Parcelable)
                // 15 * 60 * 1000 = 900,000 ms.
                intent.putExtra("extra_name_duration", (15 * 60 * 1000).toLong())
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            }
            R.id.ll_itemSound_timer30m -> { // 30 minutes
                val intent = Intent()
                intent.putExtra("extra_name_media_id", mSoundList[pos].mediaId)
                intent.putExtra("extra_name_title", mSoundList[pos].title)
                intent.putExtra("extra_name_albumart_uri", mSoundList[pos].albumArtUri as Parcelable)
                intent.putExtra("extra_name_duration", (30 * 60 * 1000).toLong())
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            }
            R.id.ll_itemSound_timer1h -> { // 60 minutes
                val intent = Intent()
                intent.putExtra("extra_name_media_id", mSoundList[pos].mediaId)
                intent.putExtra("extra_name_title", mSoundList[pos].title)
                intent.putExtra("extra_name_albumart_uri", mSoundList[pos].albumArtUri as Parcelable)
                intent.putExtra("extra_name_duration", (60 * 60 * 1000).toLong())
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            }
            R.id.ll_itemSound_timerInfinity -> { // All
                val intent = Intent()
                intent.putExtra("extra_name_media_id", mSoundList[pos].mediaId)
                intent.putExtra("extra_name_title", mSoundList[pos].title)
                intent.putExtra("extra_name_albumart_uri", mSoundList[pos].albumArtUri as Parcelable)
                // A duration of 0 is what the infinity button sends, unlike the preset branches,
                // which all send a positive time.
                intent.putExtra("extra_name_duration", 0L)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            }
            R.id.ll_itemSound_timerCustomSetting -> { // Custom setting(&edit)
                Log.d(TAG, "[LOG_SLEEP_MODE] ll_itemSound_timerCustomSetting clicked...")

                Log.d(TAG, "[LOG_SLEEP_MODE] duration: ${mSoundList[pos].duration}")

                // pass previous duration to picker activity and show it
                val intent = Intent(context, DurationPickerActivity::class.java)
                // playTimer is held in milliseconds and is truncated to whole seconds here.
                // Example: 5,405,000 ms gives 5405 s, so hour = 1, min = 1805 / 60 = 30 and sec =
                // 1805 % 60 = 5.
                val playTimer = (mSoundList[pos].playTimer / 1000).toInt()
                val hour = playTimer / (60 * 60)
                val min = playTimer % (60 * 60) / 60
                val sec = playTimer % (60 * 60) % 60
                intent.putExtra("NumberPickerActivity.EXTRA_HOUR", hour)
                intent.putExtra("NumberPickerActivity.EXTRA_MIN", min)
                intent.putExtra("NumberPickerActivity.EXTRA_SEC", sec)
                // Launching from the fragment rather than the activity routes the result back to
                // this fragment's onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_AUDIO_DURATION_PICKER)

                // The position is stored so that onActivityResult knows which sound the picked
                // time belongs to.
                mTempPosition = pos // save position temporarily
            }
        }
    }

    private fun onSoundChange(type: Int, view: View, position: Int) {}
}
