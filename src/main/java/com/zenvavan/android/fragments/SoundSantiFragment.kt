/*
 * Shows saved sounds in a horizontal list and lets the user start each one with a sleep timer,
 * choose a custom duration, or delete it. Media item lists arrive through update(); one that comes
 * before onActivityCreated has run is held in an Event and applied when the view is built. Two
 * now-playing observers keep each item's playTimer in step with the player: the current item
 * copies the view model's timer, and the other items are reset to -999L. Timer buttons start
 * playback when needed, set the timer, then open the player screen, while the custom option
 * round-trips through a duration picker and remembers the row in mTempPosition.
 */
package com.zenvavan.android.fragments

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.android.R
import com.zenvavan.android.activities.DurationPickerActivity
import com.zenvavan.android.activities.PlaySoundActivity
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.adapters.MediaItemAdapter
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.DeleteFileConfirmDialog
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.uamp.MediaItemData
import com.zenvavan.android.uamp.utils.Event
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.viewmodels.NavigateViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService

class SoundSantiFragment : BaseFragment(), View.OnClickListener {
    companion object {
        private const val TAG = "SoundSantiFrag"
        /**
         * Request code that onActivityResult matches to recognise the duration picker's answer.
         */
        private const val REQUEST_CODE_AUDIO_DURATION_PICKER = 1
    }

    override fun layoutId(): Int = R.layout.fragment_sound_santi

    private val mNavigateViewModel: NavigateViewModel by viewModels {
        InjectorUtils.provideNavigateViewModel(requireContext())
    }

    private val mNowPlayingViewModel: NowPlayingViewModel by viewModels {
        InjectorUtils.provideNowPlayingViewModel(requireContext())
    }

    private lateinit var mSoundList: ArrayList<MediaItemData>
    private lateinit var mRecyclerView: RecyclerView
    internal lateinit var mEmptyContainer: LinearLayout
    private lateinit var mBtnVisitSndLib: Button

    /**
     * Holds a media list delivered before the adapter may be used, so that onCreateView can apply
     * it later.
     */
    private var mEventMediaItems: Event<List<MediaItemData>>? = null

    private var mDB: SQLiteDatabase? = null
    private var mDataBaseHelper: DataBaseHelper? = null

    /**
     * Handles messages dispatched through BaseFragment; only WHAT_VM_MEDIA_ITEMS is acted on and
     * every other code is ignored.
     */
    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        when (what) {
            WHAT_VM_MEDIA_ITEMS -> {
                Log.d(TAG, "<-- HomeFra BaseFragment.WHAT_VM_MEDIA_ITEMS")
                Log.e(TAG, "HomeFra ${obj as List<MediaItemData>}")
                // The adapter is only touched once onActivityCreated has set this flag; before
                // that the list is stored and applied when the view is next created.
                if (mIsActivityCreatedCalled) {
                    (mRecyclerView.adapter as MediaItemAdapter).update(obj)
                } else {
                    mEventMediaItems = Event(obj)
                }
                // update() can run before onCreateView has assigned the container, so the
                // visibility toggle is skipped in that case; an empty list shows the empty-state
                // container.
                if (this::mEmptyContainer.isInitialized) {
                    if (obj.size > 0) {
                        mEmptyContainer.visibility = View.GONE
                    } else {
                        mEmptyContainer.visibility = View.VISIBLE
                    }
                }
            }
            else -> {}
        }
    }

    // Position waiting for the duration picker result; -999 when none.
    private var mTempPosition = -999

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an attached context both the helper and the database stay null; the helper is
        // closed again in onDestroy.
        mDataBaseHelper = context?.let { DataBaseHelper(it) }
        mDB = mDataBaseHelper?.writableDatabase
        mSoundList = ArrayList<MediaItemData>()
        // Restores the pending picker row, so a picker result that arrives after the fragment is
        // recreated still finds its position.
        mTempPosition = savedInstanceState?.getInt("temp_position", -999) ?: -999
        // Routes the hardware volume keys to the music stream while the host activity is showing.
        activity?.setVolumeControlStream(AudioManager.STREAM_MUSIC)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("temp_position", mTempPosition)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mRecyclerView = mRootLayout.findViewById(R.id.vp_soundSanti_soundList)
        // The adapter gets mSoundList together with click and change callbacks that refer back to
        // this fragment.
        mRecyclerView.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // With 200px of right padding and clipToPadding off, rows scroll through the padded
            // area and leave space after the last item.
            setPadding(0,0,200,0)
            clipToPadding = false
            adapter = MediaItemAdapter(
                mSoundList,
                context,
                ::onSoundClick,
                ::onSoundChange
            )
        }
        mEmptyContainer = mRootLayout.findViewById(R.id.ll_soundSanti_emptyContainer)

        mNavigateViewModel.rootMediaId.observe(viewLifecycleOwner) { it ->
            it?.let { Log.e(TAG, "rootMediaId: " + it) }
        }
        // On each timer change, the item whose mediaId matches the playing metadata takes the view
        // model's timer, and every other item is set to -999L. For example, while item B plays
        // with a 900000 ms timer, B gets 900000 and A, still at 1800000, drops to -999L. The list
        // is redrawn only if some value actually changed, and nothing happens while the metadata
        // is null.
        mNowPlayingViewModel.playTimer.observe(viewLifecycleOwner, object: Observer<Long?> {
            override fun onChanged(l: Long?) {
                Log.d(TAG, "[LOG_AUDIO] ...playTimer: " + l)
                val mediaMetadata = mNowPlayingViewModel.mediaMetadata.value
                var bNeedToRefresh = false
                if(mediaMetadata != null){
                    mSoundList.forEachIndexed { index, soundData ->
                        if(soundData.mediaId == mediaMetadata.id){
                            Log.d(TAG, "[LOG_AUDIO] mNowPlayingViewModel.playTimer: " + mNowPlayingViewModel.playTimer.value)
                            if(mNowPlayingViewModel.playTimer.value != null) {
                                if(soundData.playTimer != mNowPlayingViewModel.playTimer.value) {
                                    soundData.playTimer = mNowPlayingViewModel.playTimer.value!!
                                    bNeedToRefresh = true
                                }
                                Log.d(TAG, "[LOG_AUDIO] Found mediaId in mSoundList and changed(position: " + index + ")")
                            }
                        }else{
                            if(soundData.playTimer != -999L){
                                soundData.playTimer = -999L
                                bNeedToRefresh = true
                                Log.d(TAG, "[LOG_AUDIO] not found mediaId in mSoundList but play timer changed(position: " + index + ")")
                            }
                        }
                    }
                    if(bNeedToRefresh == true){
                        mRecyclerView.adapter!!.notifyDataSetChanged()
                    }
                }
            }
        })

        // Once the button shows the play icon, no item counts as timed, so every timer is cleared
        // and the list is redrawn.
        mNowPlayingViewModel.mediaButtonRes.observe(viewLifecycleOwner, object: Observer<Int?> {
            override fun onChanged(integer: Int?) {
                if(integer != null && integer == R.drawable.ic_play_arrow_black_24dp){
                    mSoundList.forEach {
                        it.playTimer = -999L
                    }
                    mRecyclerView.adapter!!.notifyDataSetChanged()
                }
            }
        })

        // contentIfNotHandled hands out the stored list only if it hasn't been handled yet, so the
        // same list isn't applied twice.
        mEventMediaItems?.contentIfNotHandled?.let {
            (mRecyclerView.adapter as MediaItemAdapter).update(it)
            if(it.size > 0){
                mEmptyContainer.visibility = View.GONE
            }else{
                mEmptyContainer.visibility = View.VISIBLE
            }
        }

        mBtnVisitSndLib = mRootLayout.findViewById(R.id.btn_soundSanti_empty_button)
        mBtnVisitSndLib.setOnClickListener(this)

        return mRootLayout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated()")
        mIsActivityCreatedCalled = true
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
        // Asks the now-playing view model for the current timer each time the fragment resumes.
        mNowPlayingViewModel.requestPlayTimer()
    }

    override fun onDestroy() {
        mDataBaseHelper?.close()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_soundSanti_empty_button -> {
                val intent = Intent(context, SoundViewActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // Tab index 0 is passed to the sound library screen; REORDER_TO_FRONT brings an
                // existing instance forward instead of stacking a new one.
                intent.putExtra("extra_name_req_act_tab", 0)
                startActivity(intent)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_AUDIO_DURATION_PICKER) {
                if (data != null) {
                    val hour = data.getIntExtra("NumberPickerActivity.EXTRA_HOUR", 0)
                    val min = data.getIntExtra("NumberPickerActivity.EXTRA_MIN", 0)
                    val sec = data.getIntExtra("NumberPickerActivity.EXTRA_SEC", 0)
                    Log.d(TAG, "[LOG_AUDIO] <-- REQUEST_CODE_AUDIO_DURATION_PICKER(hour: " + hour + ", min: " + min + ", sec: " + sec + ")")
                    // Converts the picked time to milliseconds, e.g. 1 h 2 min 3 s gives (3600 +
                    // 120 + 3) * 1000 = 3723000.
                    val timerMillis = (((hour * 3600) + (min * 60) + sec) * 1000).toLong()
                    // Acts only when a row is pending. Playback is requested first, then the timer
                    // is set and the player opens, and the sentinel is restored so a later result
                    // can't reuse the row.
                    if(mTempPosition != -999){
                        if(!isPlaying(mSoundList[mTempPosition].mediaId)){
                            mNavigateViewModel.playMediaId(mSoundList[mTempPosition].mediaId)
                        }
                        mNowPlayingViewModel.setPlayTimer(timerMillis)
                        startPlaySoundActivity(mTempPosition)
                        mTempPosition = -999
                    }
                }
            }
        }
    }

    /**
     * resId tells which control inside the row was tapped. Each preset starts the row's media only
     * when isPlaying reports it isn't already the active item, then sets the timer in milliseconds
     * (3600000, 1800000 or 900000); the infinity control passes 0.
     */
    private fun onSoundClick(view: View, position: Int, resId: Int){
        when(resId){
            R.id.ll_itemSound_timer1h -> {
                if(!isPlaying(mSoundList[position].mediaId)){
                    mNavigateViewModel.playMediaId(mSoundList[position].mediaId)
                }
                mNowPlayingViewModel.setPlayTimer(60 * 60 * 1000)
                startPlaySoundActivity(position)
            }
            R.id.ll_itemSound_timer30m -> {
                if(!isPlaying(mSoundList[position].mediaId)){
                    mNavigateViewModel.playMediaId(mSoundList[position].mediaId)
                }
                mNowPlayingViewModel.setPlayTimer(30 * 60 * 1000)
                startPlaySoundActivity(position)
            }
            R.id.ll_itemSound_timer15m -> {
                if(!isPlaying(mSoundList[position].mediaId)){
                    mNavigateViewModel.playMediaId(mSoundList[position].mediaId)
                }
                mNowPlayingViewModel.setPlayTimer(15 * 60 * 1000)
                startPlaySoundActivity(position)
            }
            R.id.ll_itemSound_timerInfinity -> {
                if(!isPlaying(mSoundList[position].mediaId)){
                    mNavigateViewModel.playMediaId(mSoundList[position].mediaId)
                }
                mNowPlayingViewModel.setPlayTimer(0)
                startPlaySoundActivity(position)
            }
            R.id.ll_itemSound_timerCustomSetting -> {
                Log.d(TAG, "[LOG_AUDIO] ll_itemSound_timerCustomSetting clicked...")
                Log.d(TAG, "[LOG_AUDIO] duration: " + mSoundList[position].playTimer)
                val intentNumberPicker = Intent(context, DurationPickerActivity::class.java)
                // Splits the current timer into the picker's starting values, e.g. 3723000 ms
                // gives total 3723, hour 1, min 123 / 60 = 2, sec 3. A -999L timer truncates to 0
                // and opens the picker at 0:00:00.
                val total = (mSoundList[position].playTimer / 1000).toInt()
                val hour = total / 3600
                val min = (total % 3600) / 60
                val sec = ((total % 3600) % 60)
                intentNumberPicker.putExtra("NumberPickerActivity.EXTRA_HOUR", hour)
                intentNumberPicker.putExtra("NumberPickerActivity.EXTRA_MIN", min)
                intentNumberPicker.putExtra("NumberPickerActivity.EXTRA_SEC", sec)
                startActivityForResult(intentNumberPicker, REQUEST_CODE_AUDIO_DURATION_PICKER)
                // The row is stored because the picker result comes back later through
                // onActivityResult, which has no position of its own.
                mTempPosition = position
            }
            R.id.ll_itemSound_binBtn -> {
                showDeleteFileConfirmDialog(position, mSoundList[position])
            }
        }
    }

    /**
     * Only change type 0 (the last item being bound) is handled, and it is just logged.
     */
    private fun onSoundChange(type: Int, view: View, position: Int){
        when(type){
            0 -> {
                Log.d(TAG, "<-- CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND(position: ${position})")
            }
        }
    }

    private fun showDeleteFileConfirmDialog(position: Int, sound: MediaItemData){
        var dialog = DeleteFileConfirmDialog(position, sound)
        dialog.setOnCompleteListener(object: BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                // A dialog result of 0 sends a remove command for the item's media id and URI to
                // the music service connection. A callback result code of -1 is logged as removed,
                // and any other code as not removed.
                if(result == 0) {
                    val serviceComponent: ComponentName = ComponentName(context!!, MusicService::class.java)
                    val mediaBrowser = MusicServiceConnection.getInstance(context!!, serviceComponent)
                    val extras = Bundle()
                    extras.putString("com.example.android.uamp.command.extra.mediaid", sound.mediaId)
                    extras.putString("com.example.android.uamp.command.extra.mediauri", sound.mediaUri)
                    mediaBrowser.sendCommand("com.example.android.uamp.COMMAND.REMOVE_MEDIAITEM", extras) { resultCode, resultData ->
                        if (resultCode == -1) {
                            Log.d(TAG, "[LOG_AUDIO] " + sound.mediaId + " is successfully removed")
                        } else {
                            Log.d(TAG, "[LOG_AUDIO] " + sound.mediaUri + " is not removed")
                        }
                    }
                }
            }
        })
        dialog.show(parentFragmentManager, TAG)
    }

    /**
     * Returns false when the button shows the play icon, or when the playing metadata has a
     * non-empty id that differs from mediaId. Every other case, including no known button state,
     * counts as playing, so callers don't request playback again.
     */
    private fun isPlaying(mediaId: String): Boolean {
        val mediaButtonRes = mNowPlayingViewModel.mediaButtonRes.value
        if(mediaButtonRes != null){
            if(mediaButtonRes == R.drawable.ic_play_arrow_black_24dp) {
                return false
            } else {
                val mediaMetadata = mNowPlayingViewModel.mediaMetadata.value
                if (mediaMetadata != null) {
                    if (mediaMetadata.id.length > 0) {
                        if (mediaMetadata.id != mediaId) {
                            return false
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Passes the item's media id, title and album art URI to the player screen; REORDER_TO_FRONT
     * reuses an existing player activity rather than creating another.
     */
    private fun startPlaySoundActivity(position: Int){
        var intent = Intent(context, PlaySoundActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("extra_name_media_id", mSoundList[position].mediaId)
        intent.putExtra("extra_name_title", mSoundList[position].title)
        intent.putExtra("extra_name_albumart_uri", mSoundList[position].albumArtUri)
        context?.startActivity(intent)
    }
}
