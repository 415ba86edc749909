/*
 * Lets the user pick a sound from a horizontal list along with a play duration, then hands both
 * back to the hosting activity as its result and finishes that activity. The SleepModeAudio passed
 * to create() identifies the current selection, and its duration is copied onto the matching list
 * item. Preset timers reply at once. The custom option opens DurationPickerActivity pre-filled
 * with the item's timer and records the item in mTempPosition, which survives instance-state
 * saves, so that onActivityResult can build the reply. Each onResume checks the A2DP connection
 * and may show a Bluetooth settings dialog.
 */
package com.zenvavan.android.fragments

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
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
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.zenvavan.android.R
import com.zenvavan.android.activities.DurationPickerActivity
import com.zenvavan.android.adapters.MediaItemSelectAdapter
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.BluetoothSettingsDialog
import com.zenvavan.android.santilib.model.SantiLab
import com.zenvavan.android.santilib.model.SleepModeAudio
import com.zenvavan.android.uamp.MediaItemData
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.viewmodels.MediaItemViewModel
import com.zenvavan.android.viewmodels.NavigateViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel

/**
 * A [BaseFragment] subclass for picking a phone sound and its play duration.
 * Use the [SoundPhoneSelectorFragment#create] factory method to create an instance.
 */
class SoundPhoneSelectorFragment : BaseFragment() {

    //-- ViewModels --//
    private val mNavigateViewModel: NavigateViewModel by viewModels {
        // Built lazily on first access, so requireContext() only runs once the fragment is
        // attached.
        InjectorUtils.provideNavigateViewModel(requireContext())
    }

    private val mNowPlayingViewModel: NowPlayingViewModel by viewModels {
        InjectorUtils.provideNowPlayingViewModel(requireContext())
    }

    private val mMediaItemViewModel: MediaItemViewModel by viewModels {
        // The string argument is passed to the injector as it stands; the items this view model
        // emits feed the adapter in onCreateView.
        InjectorUtils.provideMediaItemViewModel(requireContext(), "album_phone")
    }

    // SantiLib Variables
    private lateinit var mSoundList: ArrayList<MediaItemData>
    /**
     * Set from the fragment arguments in onCreateView, so the mediaItems observer can always read
     * it.
     */
    private lateinit var mSleepModeAudio: SleepModeAudio

    // Standard Variables
    private var mTempPosition: Int = TEMP_POSITION_INVALID
    private lateinit var mAudioManager: AudioManager
    /**
     * Holds the MediaItemSelectAdapter; the mediaItems observer casts the adapter back to that
     * type.
     */
    private lateinit var mRecyclerView: RecyclerView

    //************************* Override methods **************************//

    override fun layoutId(): Int {
        return R.layout.fragment_sound_phone_selector
    }

    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        // Do nothing.
    }

    ////// Lifecycle overrides //////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here, before onCreateView hands the same list to the adapter. Click handlers
        // index it by adapter position, so it must hold the items the adapter shows.
        mSoundList = ArrayList()
        // The non-null cast requires an attached activity; a null result would throw here.
        mAudioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Restores a pending custom-duration position so a picker result that arrives after
        // recreation still maps to its item. Without a saved bundle the sentinel is used.
        mTempPosition = savedInstanceState?.getInt("temp_position", TEMP_POSITION_INVALID) ?: TEMP_POSITION_INVALID
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Paired with the restore in onCreate under the same key.
        outState.putInt("temp_position", mTempPosition)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // requireArguments() throws if the fragment was not built with arguments; create() stores
        // the SleepModeAudio under this key.
        mSleepModeAudio = requireArguments().getParcelable<Parcelable>("args_bundle") as SleepModeAudio

        Log.e(TAG, "[LOG_SLEEP_MODE] SleepModeAudio: $mSleepModeAudio")

        mRecyclerView = mRootLayout.findViewById(R.id.vp_soundPhoneSelector_soundList)
        mRecyclerView.layoutManager = LinearLayoutManager(
            mRecyclerView.context,
            LinearLayoutManager.HORIZONTAL, false
        )
        // The 200 px right padding, together with clipToPadding false, lets the last item scroll
        // in from the edge while items still draw over the padding area.
        mRecyclerView.setPadding(0, 0, 200, 0)
        mRecyclerView.clipToPadding = false


        // The click callback passes the resource id of the tapped view; onSoundClick uses it to
        // choose the duration.
        val adapter = MediaItemSelectAdapter(
            mSoundList, mRecyclerView.context,
            { view: View, position: Int, resId: Int ->
                onSoundClick(
                    view,
                    position, resId
                )
            },
            { type: Int, view: View, position: Int ->
                onSoundChange(
                    type,
                    view, position
                )
            })
        mRecyclerView.adapter = adapter

        mNavigateViewModel.rootMediaId.observe(viewLifecycleOwner, Observer {
            it?.let { mediaId ->
                Log.e(TAG, "rootMediaId: $mediaId")
            }
        })

        // Each emission copies the current selection's duration onto the matching item before the
        // adapter is refreshed. For example, an mDuration of 1800000 gives that item a playTimer
        // of 1800000, so the custom picker later opens at 0 h 30 m 0 s.
        mMediaItemViewModel.mediaItems.observe(viewLifecycleOwner, Observer {
            Log.d(TAG, "[LOG_SLEEP_MODE] mediaItems changed: $it")

            for (item in it) {
                if (item.mediaId == mSleepModeAudio.mMediaId) {
                    item.playTimer = mSleepModeAudio.mDuration
                }
            }

            (mRecyclerView.adapter as MediaItemSelectAdapter).update(it)
        })

        return mRootLayout
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onResume()")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "[LOG_SLEEP_MODE] onResume()")

        mNowPlayingViewModel.playTimer //TODO: 의미가 있나?

        // getDefaultAdapter() returns null on devices without Bluetooth; the check is then skipped
        // entirely.
        val btAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return
        val profile = btAdapter.getProfileConnectionState(BluetoothProfile.A2DP)
        // Any state other than connected, such as connecting or disconnected, leads to the dialog.
        if (profile != BluetoothProfile.STATE_CONNECTED) {
            // The shared flag is set in showBluetoothSettingsDialog, so once it is set, later
            // resumes do not show the dialog again.
            if (!SantiLab.get().getIsBluetoothSettingsDialogPopedUp()) {
                showBluetoothSettingsDialog()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a confirmed result from the duration picker is handled; cancellation leaves
        // mTempPosition unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_AUDIO_DURATION_PICKER) {
            if (data != null) {
                val hour = data.getIntExtra("NumberPickerActivity.EXTRA_HOUR", 0)
                val min = data.getIntExtra("NumberPickerActivity.EXTRA_MIN", 0)
                val sec = data.getIntExtra("NumberPickerActivity.EXTRA_SEC", 0)
                Log.d(
                    TAG,
                    "[LOG_SLEEP_MODE] <-- REQUEST_CODE_AUDIO_DURATION_PICKER(hour: $hour, min: $min, sec: $sec)"
                )

                // The arithmetic is done in Int and widened to Long only afterwards. For example,
                // 1 h 2 m 5 s gives 3725 s, which becomes 3725000 ms.
                val duration: Long = (((hour * 3600) + (min * 60) + sec) * 1000).toLong()
                // The result is dropped if no custom selection is pending, for example after the
                // sentinel was restored.
                if (mTempPosition != TEMP_POSITION_INVALID) {
                    var i = Intent()
                    i.putExtra("extra_name_media_id", mSoundList[mTempPosition].mediaId)
                    i.putExtra("extra_name_title", mSoundList[mTempPosition].title)
                    i.putExtra("extra_name_albumart_uri", mSoundList[mTempPosition].albumArtUri)
                    i.putExtra("extra_name_duration", duration)
                    activity?.setResult(Activity.RESULT_OK, i)
                    activity?.finish()
                    // Resetting to the sentinel keeps a later unrelated result from reusing this
                    // position.
                    mTempPosition = TEMP_POSITION_INVALID
                }
            }
        }
    }

    /**
     * Every branch except the custom one sets the activity result and finishes the activity.
     * Durations are in milliseconds, and a resId that matches no branch does nothing.
     */
    private fun onSoundClick(view: View, position: Int, resId: Int) {
        when (resId) {
            R.id.ll_itemSound_timer15m -> {
                // 15 × 60 × 1000 = 900000 ms.
                val duration: Long = 900000L
                var i = Intent()
                i.putExtra("extra_name_media_id", mSoundList[position].mediaId)
                i.putExtra("extra_name_title", mSoundList[position].title)
                i.putExtra("extra_name_albumart_uri", mSoundList[position].albumArtUri)
                i.putExtra("extra_name_duration", duration)
                activity?.setResult(Activity.RESULT_OK, i)
                activity?.finish()
            }
            R.id.ll_itemSound_timer1h -> {
                // 60 × 60 × 1000 = 3600000 ms.
                val duration: Long = 3600000L
                var i = Intent()
                i.putExtra("extra_name_media_id", mSoundList[position].mediaId)
                i.putExtra("extra_name_title", mSoundList[position].title)
                i.putExtra("extra_name_albumart_uri", mSoundList[position].albumArtUri)
                i.putExtra("extra_name_duration", duration)
                activity?.setResult(Activity.RESULT_OK, i)
                activity?.finish()
            }
            R.id.ll_itemSound_timerCustomSetting -> {
                Log.d(TAG, "[LOG_SLEEP_MODE] ll_itemSound_timerCustomSetting clicked...")
                Log.d(TAG, "[LOG_SLEEP_MODE] duration: ${mSoundList[position].playTimer}")
                val intent = Intent(context, DurationPickerActivity::class.java)
                // The timer is split into picker fields. For example, a playTimer of 3725000 gives
                // 3725 s, which becomes hour 1 with 125 s left over, then min 2 and sec 5.
                var durationInSec: Int = (mSoundList[position].playTimer / 1000).toInt()
                val hour = durationInSec / 3600
                durationInSec %= 3600
                val min = durationInSec / 60
                val sec = durationInSec % 60
                intent.putExtra("NumberPickerActivity.EXTRA_HOUR", hour)
                intent.putExtra("NumberPickerActivity.EXTRA_MIN", min)
                intent.putExtra("NumberPickerActivity.EXTRA_SEC", sec)
                startActivityForResult(intent, REQUEST_CODE_AUDIO_DURATION_PICKER)

                // Read by onActivityResult to learn which item the picked duration belongs to.
                mTempPosition = position
            }
            R.id.ll_itemSound_timerInfinity -> {
                // This option sends a duration of 0 instead of a time span.
                val duration: Long = 0L
                var i = Intent()
                i.putExtra("extra_name_media_id", mSoundList[position].mediaId)
                i.putExtra("extra_name_title", mSoundList[position].title)
                i.putExtra("extra_name_albumart_uri", mSoundList[position].albumArtUri)
                i.putExtra("extra_name_duration", duration)
                activity?.setResult(Activity.RESULT_OK, i)
                activity?.finish()
            }
            R.id.ll_itemSound_timer30m -> {
                // 30 × 60 × 1000 = 1800000 ms.
                val duration: Long = 1800000L
                var i = Intent()
                i.putExtra("extra_name_media_id", mSoundList[position].mediaId)
                i.putExtra("extra_name_title", mSoundList[position].title)
                i.putExtra("extra_name_albumart_uri", mSoundList[position].albumArtUri)
                i.putExtra("extra_name_duration", duration)
                activity?.setResult(Activity.RESULT_OK, i)
                activity?.finish()
            }
        }
    }

    private fun onSoundChange(type: Int, view: View, position: Int) {}

    /**
     * Returns false when the button resource is the play-arrow icon, or when the current metadata
     * has a non-empty id that differs from mediaId. In every other case it returns true, including
     * when no button resource has been set yet.
     */
    private fun isPlaying(mediaId: String): Boolean {
        val mediaButtonRes = mNowPlayingViewModel.mediaButtonRes.value
        if (mediaButtonRes != null) {
            if (mediaButtonRes == R.drawable.ic_play_arrow_black_24dp) return false

            val metadata = mNowPlayingViewModel.mediaMetadata.value
            if (metadata != null && metadata.id.isNotEmpty() && metadata.id != mediaId) {
                return false
            }
        }
        return true
    }

    private fun showBluetoothSettingsDialog() {
        val dialog = BluetoothSettingsDialog()
        // The completion listener ignores the result.
        dialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {

            }
        })
        // The dialog is shown, and the shared flag set, only while an activity is attached.
        activity?.supportFragmentManager?.let {
            dialog.show(it, TAG)
            SantiLab.get().setIsBluetoothSettingsDialogPopedUp(true)
        }
    }

    fun setPlayStreamMode() {
        // Gets a MusicServiceConnection for MusicService and sends it a set-play-mode command with
        // mode and file id extras. The reply callback ignores its arguments.
        val mediaServiceComponent = ComponentName(requireContext(), MusicService::class.java)
        val mediaBrowser = MusicServiceConnection.getInstance(requireContext(), mediaServiceComponent)

        // --> Play Stream mode
        val bundle = Bundle()
        bundle.putInt("com.example.android.uamp.command.extra.play_mode", 1)
        bundle.putInt("com.example.android.uamp.command.extra.play_file_id", 0)
        mediaBrowser.sendCommand("com.example.android.uamp.COMMAND.SET_PLAY_MODE", bundle) { _, _ -> }
    }

    companion object {
        private const val TAG = "SoundPhoneSelFrag"
        private const val REQUEST_CODE_AUDIO_DURATION_PICKER = 1
        /**
         * A value that adapter positions cannot take, used to mean no custom-duration selection is
         * pending.
         */
        private const val TEMP_POSITION_INVALID: Int = -999

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        fun create(sleepModeAudio: SleepModeAudio): SoundPhoneSelectorFragment {
            // The Bundle is sized for its single entry, the parcelable read back in onCreateView.
            val fragment = SoundPhoneSelectorFragment()
            val bundle = Bundle(1)
            bundle.putParcelable("args_bundle", sleepModeAudio)
            fragment.arguments = bundle
            return fragment
        }
    }

}
