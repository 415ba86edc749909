/*
 * Shows the phone's sounds as a horizontal list and lets the user play one with a preset or custom
 * stop timer, delete it, or copy it through BleWrapper to Santi. Taps from MediaItemAdapter land
 * in onSoundClick, which drives the two view models, opens PlaySoundActivity or starts a dialog.
 * Media lists arrive through update(), and timer values flow back from NowPlayingViewModel
 * observers into each item's playTimer field. A copy runs as a message-driven state machine:
 * BleWrapper responses and the fragment's own commands are posted to one EventHandler, which moves
 * between idle and upload states, steps through packets and shows the progress, success and
 * failure dialogs.
 */
package com.zenvavan.android.fragments

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.BleWrapper
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.google.android.gms.cast.framework.CastContext
import com.zenvavan.android.R
import com.zenvavan.android.activities.DurationPickerActivity
import com.zenvavan.android.activities.PlaySoundActivity
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.adapters.MediaItemAdapter
import com.zenvavan.android.adapters.SoundAdapter
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.BluetoothSettingsDialog
import com.zenvavan.android.dialogs.DeleteFileConfirmDialog
import com.zenvavan.android.dialogs.FileAlreadyExistsSantiDialog
import com.zenvavan.android.dialogs.TransferFileDialog
import com.zenvavan.android.dialogs.TransferFileFailDialog
import com.zenvavan.android.dialogs.TransferFileSuccDialog
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.model.SantiLab
import com.zenvavan.android.santilib.model.Sound
import com.zenvavan.android.uamp.MediaItemData
import com.zenvavan.android.uamp.utils.Event
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.viewmodels.NavigateViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel

import java.io.File

/**
 * mSoundList is shared by the adapter, the click handlers and EventHandler, and all of them index
 * it by adapter position. The upload fields (mState, mPositionBeingCopied, mUploadProgress,
 * mUploadExitPending, mIsUploadFail, mTransferFileDialog) are written only from
 * EventHandler.handleMessage.
 */
class SoundPhoneFragment : BaseFragment(), View.OnClickListener {
    companion object {
        private const val TAG = "SoundPhoneFrag"
        /**
         * Request code for DurationPickerActivity; onActivityResult ignores results that carry any
         * other code.
         */
        private const val REQUEST_CODE_AUDIO_DURATION_PICKER = 1
    }

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAddButton: ImageButton
    private var castContext: CastContext? = null

    /**
     * Both view models are scoped to this fragment and built lazily on first access, so the
     * fragment must have a context at that moment.
     */
    private val mNavigateViewModel by viewModels<NavigateViewModel> { InjectorUtils.provideNavigateViewModel(requireContext()) }
    private val mNowPlayingViewModel by viewModels<NowPlayingViewModel> { InjectorUtils.provideNowPlayingViewModel(requireContext()) }

    private var mEventMediaItems: Event<List<MediaItemData>>? = null // media items received before onActivityCreated()
    /**
     * Initialised empty in onCreate and handed to the adapter in onCreateView; adapter positions
     * index straight into it, so it must hold the adapter's items in the same order.
     */
    private lateinit var mSoundList: ArrayList<MediaItemData>
    /**
     * Latest media items reported for Santi, replaced in place by WHAT_VM_MEDIA_ITEMS_SANTI;
     * isFileAlreadyExistsSanti matches against this list.
     */
    private var mSantiSoundList: ArrayList<MediaItemData>? = null

    private var mAudioManager: AudioManager? = null
    /**
     * Progress dialog for the copy in flight: created on MSG_START_UPLOAD, updated on progress
     * reports and dismissed on MSG_END_UPLOAD.
     */
    private var mTransferFileDialog: TransferFileDialog? = null

    private var mDataBaseHelper: DataBaseHelper? = null
    /**
     * Source of updateDataSet's query; mDataBaseHelper is closed in onDestroy.
     */
    private var mDB: SQLiteDatabase? = null

    private var mBleWrapper: BleWrapper? = null
    private var mBleListener: BleWrapper.Listener? = null
    /**
     * Puts every BLE response and upload command onto one looper; nulled in onDestroy so the
     * listener stops forwarding.
     */
    private var mEventHandler: EventHandler? = null
    /**
     * Last percentage pushed to the dialog, so the dialog is updated only when the integer value
     * changes; reset to 0 at the end of each upload.
     */
    private var mUploadProgress = 0
    /**
     * Set to 1 by MSG_CANCEL_UPLOAD; while it is 1, a progress report ends the upload instead of
     * sending the next packet. Cleared on MSG_END_UPLOAD.
     */
    private var mUploadExitPending = 0
    /**
     * Holds 0 or 1 and is reset to 0 on MSG_END_UPLOAD.
     */
    private var mIsUploadFail = 0
    /**
     * Row waiting for a custom timer from DurationPickerActivity, or -999 when none; saved in the
     * instance state so it survives recreation while the picker is on top.
     */
    private var mTempPosition = -999

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no context the helper and mDB stay null, and updateDataSet's query then yields no
        // cursor.
        mDataBaseHelper = context?.let { DataBaseHelper(it) }
        mDB = mDataBaseHelper?.writableDatabase    // DB 쓰기 모드로 오픈

        mSoundList = arrayListOf()
        // A fresh start and a missing key both give -999.
        mTempPosition = savedInstanceState?.getInt("temp_position", -999) ?: -999

        if(mSantiSoundList == null) mSantiSoundList = arrayListOf()

        // Binds the handler to the calling thread's looper and falls back to the main looper;
        // onCreate runs on the main thread, so both normally give the same looper.
        mEventHandler = Looper.myLooper()?.let { EventHandler(this, it) }
                        ?: Looper.getMainLooper()?.let { EventHandler(this, it) }
                        ?: null

        mBleWrapper = BleWrapper.get(activity?.application)
        // BLE callbacks may arrive on any thread; re-posting them as messages with the same what,
        // arg1, arg2 and obj keeps every upload state change on the handler's looper.
        mBleListener = object : BleWrapper.Listener {
            override fun onResponse(what: Int, arg1: Int, arg2: Int, obj: Any?) {
                // Once onDestroy has cleared mEventHandler, late responses are dropped here.
                if (mEventHandler != null) {
                    val msg = mEventHandler!!.obtainMessage(what, arg1, arg2, obj)
                    mEventHandler!!.sendMessage(msg)
                }
            }
        }
        mBleWrapper?.setListener(mBleListener)

        // Retrieve the AudioManager
        mAudioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Ensure that the activity volume control stream modifies the music volume
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the read in onCreate under the same key.
        outState.putInt("temp_position", mTempPosition)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_sound_phone
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // mRootLayout is read right after the base call, so it must be set by then.
        super.onCreateView(inflater, container, savedInstanceState)

        mRecyclerView = mRootLayout.findViewById(R.id.vp_soundPhone_soundList)
        // Horizontal, not reversed.
        mRecyclerView.layoutManager = LinearLayoutManager(mRecyclerView.context, RecyclerView.HORIZONTAL, false)
        // With clipToPadding off, items scroll into the 200px right padding instead of being
        // clipped at its edge, which leaves room after the last item.
        mRecyclerView.setPadding(0, 0, 200, 0)
        mRecyclerView.clipToPadding = false
        // The adapter gets the same mSoundList instance; onSoundClick and onSoundChange receive
        // its tap and bind callbacks.
        mRecyclerView.adapter =
            MediaItemAdapter(
                mSoundList, mRecyclerView.context, ::onSoundClick, ::onSoundChange
            )

        mAddButton = mRootLayout.findViewById(R.id.ib_soundPhone_addBtn)
        // onClick only logs this button's taps.
        mAddButton.setOnClickListener(this)

        // Observe rootMediaId
        mNavigateViewModel.rootMediaId.observe(viewLifecycleOwner, Observer { rootMediaId ->
            if (rootMediaId != null) {
                Log.e(TAG, "rootMediaId: $rootMediaId")
            }
        })

        // Keeps each item's playTimer in step with the now-playing timer: the item whose mediaId
        // matches the current metadata id takes the timer value, every other item is reset to
        // -999, and the adapter is refreshed only if some value changed. Nothing happens while no
        // metadata is set.
        mNowPlayingViewModel.playTimer.observe(viewLifecycleOwner, object : Observer<Long?> {
            override fun onChanged(t: Long?) {
                var isChanged = false

                Log.d(TAG, "[LOG_AUDIO] ...playTimer: $t")
                if(mNowPlayingViewModel.mediaMetadata.value != null) {
                    // position only feeds the log lines.
                    var position = 0

                    for (mediaItemData in mSoundList) {
                        if (mediaItemData.mediaId == (mNowPlayingViewModel.mediaMetadata.value as NowPlayingViewModel.NowPlayingMetadata).id) {
                            Log.d(TAG, "[LOG_AUDIO] mNowPlayingViewModel.playTimer: ${mNowPlayingViewModel.playTimer.value}")
                            // A null timer leaves the matching item as it is.
                            if(mNowPlayingViewModel.playTimer.value != null) {
                                if(mediaItemData.playTimer != (mNowPlayingViewModel.playTimer.value as Long)) {
                                    mediaItemData.playTimer = mNowPlayingViewModel.playTimer.value as Long
                                    isChanged = true
                                }
                                Log.d(TAG, "[LOG_AUDIO] Found mediaId in mSoundList and changed(position: $position)")
                            }
                        }
                        else {
                            // Example: items A and B hold 900000 and -999, and B becomes current
                            // with timer 1800000; A resets to -999, B takes 1800000, and one
                            // refresh follows.
                            if(mediaItemData.playTimer != -999L) {
                                mediaItemData.playTimer = -999L
                                isChanged = true
                                Log.d(TAG, "[LOG_AUDIO] not found mediaId in mSoundList but play timer changed(position: $position)")
                            }
                        }
                        position++
                    }

                    if(isChanged) {
                        mRecyclerView.adapter!!.notifyDataSetChanged()
                    }
                }
            }
        })

        // While the play-arrow icon is shown, every item's timer is cleared to -999. This observer
        // does not notify the adapter, so rows show the change at their next rebind or refresh.
        mNowPlayingViewModel.mediaButtonRes.observe(viewLifecycleOwner, object : Observer<Int?> {
            override fun onChanged(t: Int?) {
                if(t != null) {
                    if(t == R.drawable.ic_play_arrow_black_24dp) {
                        for (mediaItemData in mSoundList) {
                            mediaItemData.playTimer = -999L
                        }
                    }
                }
            }
        })

        // Applies media items that update() buffered while the activity-created flag was false;
        // getContentIfNotHandled hands the list out once, so a later view recreation does not
        // apply it again.
        mEventMediaItems?.getContentIfNotHandled()?.let {
            (mRecyclerView.adapter as MediaItemAdapter).update(it)
        }

        return mRootLayout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Log.d(TAG, "onActivityCreated()")

        // Once this is set, update() pushes media lists straight to the adapter instead of
        // buffering them.
        mIsActivityCreatedCalled = true
    }

    /**
     * Receives view-model results from the base class by message code. Phone media lists go to the
     * adapter, or into mEventMediaItems before the activity-created flag is set. Santi media lists
     * replace mSantiSoundList's contents, and a null obj leaves that list unchanged.
     */
    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        when (what) {
            WHAT_VM_MEDIA_ITEMS -> {
                Log.d(TAG, "<-- HomeFra BaseFragment.WHAT_VM_MEDIA_ITEMS")
                Log.e(TAG, "HomeFra ${obj as List<MediaItemData>}")
                if (mIsActivityCreatedCalled) {
                    (mRecyclerView.adapter as MediaItemAdapter).update(obj)
                } else {
                    // Only the latest list is kept; an earlier unconsumed one is replaced.
                    mEventMediaItems = Event(obj)
                }
            }
            WHAT_VM_MEDIA_ITEMS_SANTI -> {
                Log.d(TAG, "<-- BaseFragment.WHAT_VM_MEDIA_ITEMS_SANTI")
                if( obj != null ) {
                    if( mSantiSoundList != null ) {
                        // Cleared and refilled in place so the list object stays the same.
                        mSantiSoundList!!.clear()
                        mSantiSoundList!!.addAll(obj as List<MediaItemData>)
                    }
                    else {
                        mSantiSoundList = arrayListOf<MediaItemData>()
                        mSantiSoundList!!.addAll(obj as List<MediaItemData>)
                    }
                    Log.e(TAG, "Santi Sound List: $mSantiSoundList")
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onResume()")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        // Asks for the current timer so the playTimer observer can refresh the items when the
        // screen comes back.
        mNowPlayingViewModel.requestPlayTimer()

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // With no Bluetooth adapter the state counts as disconnected.
        val a2dpConnectionState = bluetoothAdapter?.getProfileConnectionState(BluetoothProfile.A2DP)
            ?: BluetoothProfile.STATE_DISCONNECTED

        // The Bluetooth dialog appears only when A2DP is not connected and SantiLab's flag says it
        // has not been shown; showBluetoothSettingsDialog sets that flag, so it appears at most
        // once while the flag stays true.
        if( (a2dpConnectionState != BluetoothProfile.STATE_CONNECTED) &&
            (SantiLab.get()!!.getIsBluetoothSettingsDialogPopedUp() != true) ){
            showBluetoothSettingsDialog()
        }
    }

    override fun onStop() {
        super.onStop()

        Log.d(TAG, "onStop()")
    }

    override fun onDestroy() {
        // The database helper is closed before the base call, and the listener and handler are
        // detached after it. Removing callbacks drops queued upload messages and pending packet
        // runnables, and nulling the handler makes the BLE listener discard later responses.
        mDataBaseHelper?.close()

        super.onDestroy()

        mBleWrapper?.unsetListener(mBleListener)
        mEventHandler?.removeCallbacksAndMessages(null)
        mEventHandler = null
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ib_soundPhone_addBtn -> {
                Log.d(TAG, "ib_soundPhone_addBtn clicked")
            }
        }
    }

    /**
     * Acts only on an OK result with data for the duration picker. The picked hours, minutes and
     * seconds become milliseconds; for example 1 h 30 min 5 s gives (3600 + 1800 + 5) * 1000 =
     * 5,405,000. The row saved in mTempPosition is then started if it is not the active item,
     * given the timer and opened in PlaySoundActivity, and the sentinel is restored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_CODE_AUDIO_DURATION_PICKER) && (data != null)) {
            val hourPicked: Int = data.getIntExtra("NumberPickerActivity.EXTRA_HOUR", 0)
            val minutePicked: Int = data.getIntExtra("NumberPickerActivity.EXTRA_MIN", 0)
            val secondPicked: Int = data.getIntExtra("NumberPickerActivity.EXTRA_SEC", 0)
            Log.d(TAG, "[LOG_AUDIO] <-- REQUEST_CODE_AUDIO_DURATION_PICKER(hour: $hourPicked, min: $minutePicked, sec: $secondPicked)")
            val durationPicked = (((hourPicked * 60 * 60) + (minutePicked * 60) + secondPicked) * 1000).toLong()
            // A result with no pending row (-999) is ignored.
            if( mTempPosition != -999 ) {
                if(!isPlaying(mSoundList[mTempPosition].mediaId)) {
                    mNavigateViewModel.playMediaId(mSoundList[mTempPosition].mediaId)
                }
                mNowPlayingViewModel.setPlayTimer(durationPicked)
                startPlaySoundActivity(mTempPosition)

                mTempPosition = -999
            }
        }
    }

    /**
     * Dispatches a tap inside a row by the id of the tapped view. The three preset timers and the
     * infinity option share one pattern: start the item only if it is not the active one, set the
     * timer in milliseconds (15 min is 900,000; the infinity option passes 0), then open
     * PlaySoundActivity for that row.
     */
    private fun onSoundClick(v: View?, position: Int, resId: Int) {
        when(resId) {
            R.id.ll_itemSound_timer15m -> {
                // isPlaying keeps playMediaId from being sent again for the item that is already
                // active.
                if(!isPlaying(mSoundList[position].mediaId)) {
                    mNavigateViewModel.playMediaId(mSoundList[position].mediaId)
                }
                mNowPlayingViewModel.setPlayTimer(15 * 60 * 1000L)
                startPlaySoundActivity(position)
            }
            R.id.ll_itemSound_timer30m -> {
                if(!isPlaying(mSoundList[position].mediaId)) {
                    mNavigateViewModel.playMediaId(mSoundList[position].mediaId)
                }
                mNowPlayingViewModel.setPlayTimer(30 * 60 * 1000L)
                startPlaySoundActivity(position)
            }
            R.id.ll_itemSound_timer1h -> {
                if(!isPlaying(mSoundList[position].mediaId)) {
                    mNavigateViewModel.playMediaId(mSoundList[position].mediaId)
                }
                mNowPlayingViewModel.setPlayTimer(60 * 60 * 1000L)
                startPlaySoundActivity(position)
            }
            R.id.ll_itemSound_timerCustomSetting -> {
                //start duration picker activity
                Log.d(TAG, "[LOG_AUDIO] ll_itemSound_timerCustomSetting clicked...")
                Log.d(TAG, "[LOG_AUDIO] duration: ${mSoundList[position].playTimer}")
                // Prefills the picker with the row's current timer split into hours, minutes and
                // seconds. Example: 5,405,000 ms gives 5405 s, hour 1, remainder 1805, min 30, sec
                // 5. A timer of -999 truncates to 0 s, so the picker starts at 0, 0, 0.
                val intent = Intent(context, DurationPickerActivity::class.java)
                var duration = (mSoundList[position].playTimer/1000).toInt()
                val hour = duration/(60 * 60)
                duration %= (60 * 60)
                val min = duration/60
                val sec = duration%60
                intent.putExtra("NumberPickerActivity.EXTRA_HOUR", hour)
                intent.putExtra("NumberPickerActivity.EXTRA_MIN", min)
                intent.putExtra("NumberPickerActivity.EXTRA_SEC", sec)
                startActivityForResult(intent, REQUEST_CODE_AUDIO_DURATION_PICKER)
                // Remembered for onActivityResult, which applies the picked duration to this row.
                mTempPosition = position
            }
            R.id.ll_itemSound_timerInfinity -> {
                if(!isPlaying(mSoundList[position].mediaId)) {
                    mNavigateViewModel.playMediaId(mSoundList[position].mediaId)
                }
                mNowPlayingViewModel.setPlayTimer(0L)
                startPlaySoundActivity(position)
            }
            R.id.ll_itemSound_copyBtn -> {
                // A copy first checks by file name whether the Santi list already has this sound;
                // if so the user is asked, otherwise playback is stopped and the upload starts
                // after 1000 ms. Both paths send MSG_START_UPLOAD with the row in arg1 and -999 in
                // arg2.
                if( isFileAlreadyExistsSanti(position) ) {
                    showFileAlreadyExitsSanti(position)
                }
                else {
                    stopPlayingSound()
                    // EventHandler ignores this message unless it is idle.
                    val msg = mEventHandler!!.obtainMessage(MSG_START_UPLOAD, position, -999)
                    mEventHandler!!.sendMessageDelayed(msg, 1000)
                }
            }
            R.id.ll_itemSound_binBtn -> {
                val soundDeleted = mSoundList[position]
                showDeleteFileConfirmDialog(position, soundDeleted)
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Only change type 0 is recognised, and it only logs.
     */
    private fun onSoundChange(type: Int, v: View?, position: Int) {
        when (type) {
            0 -> {
                Log.d(TAG, "<-- CHANGE_TYPE_LAST_MEDIA_ITEM_BOUND(position: $position)")
            }
        }
    }

    /**
     * Sends playMediaId for the current item's id, but only when the media button is not showing
     * the play arrow and the metadata has a non-empty id; in every other case nothing is sent.
     */
    private fun stopPlayingSound() {
        if( mNowPlayingViewModel.mediaButtonRes.value != null) {
            if(mNowPlayingViewModel.mediaButtonRes.value != R.drawable.ic_play_arrow_black_24dp) {
                if( (mNowPlayingViewModel.mediaMetadata.value != null) ) {
                    if (((mNowPlayingViewModel.mediaMetadata.value as NowPlayingViewModel.NowPlayingMetadata).id.length > 0)) {
                        mNavigateViewModel.playMediaId(
                            (mNowPlayingViewModel.mediaMetadata.value as NowPlayingViewModel.NowPlayingMetadata).id
                        )
                    }
                }
            }
        }
    }

    /**
     * Answers whether mediaId is the active item, defaulting to true. It returns false only when
     * the media button shows the play arrow, or when a non-empty current id differs from mediaId;
     * a null button value, null metadata or an empty id all leave true, so callers then skip
     * playMediaId. Example: button not the play arrow, current id A, query B gives false.
     */
    private fun isPlaying(mediaId: String): Boolean {
        var isPlaying = true
        if( mNowPlayingViewModel.mediaButtonRes.value != null) {
            if(mNowPlayingViewModel.mediaButtonRes.value == R.drawable.ic_play_arrow_black_24dp) {
                isPlaying = false
            }
            else {
                if( (mNowPlayingViewModel.mediaMetadata.value != null) ) {
                    if (((mNowPlayingViewModel.mediaMetadata.value as NowPlayingViewModel.NowPlayingMetadata).id.length > 0)) {
                        if( (mNowPlayingViewModel.mediaMetadata.value as NowPlayingViewModel.NowPlayingMetadata).id != mediaId ) {
                            isPlaying = false
                        }
                    }
                }
            }
        }

        return isPlaying
    }

    /**
     * Builds a Sound for each record in the phoneSounds table, in the query's default order, and
     * hands the list to the adapter. getColumnIndexOrThrow throws if a column is missing, and with
     * no database no rows are read.
     */
    private fun updateDataSet() {
        val soundsDB = ArrayList<Sound>()

        Log.d(TAG, "$mDB")
        val cursor = mDB?.query(
            "phoneSounds", // The table to query
            null,   // The array of columns to return (pass null to get all)
            null,        // The columns for the WHERE clause
            null,   // The values for the WHERE clause
            null,       // don't group the rows
            null,        // don't filter by row groups
            null,        // The sort order
            null         // no limit
        )

        cursor?.apply {
            while(cursor.moveToNext()) {
                val phoneSoundID = cursor.getInt(cursor.getColumnIndexOrThrow("phoneSoundID"))
                val fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"))
                val fileUri = cursor.getString(cursor.getColumnIndexOrThrow("fileUri"))
                val soundType = cursor.getInt(cursor.getColumnIndexOrThrow("type"))
                val dispName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"))
                val imgUri = cursor.getString(cursor.getColumnIndexOrThrow("imageUri"))
                val duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"))
                Log.d(TAG, "id: $phoneSoundID, fileName: $fileName, fileUri: $fileUri, type: $soundType, dispName: $dispName, imgUri: $imgUri, duration: $duration")

                val sound = Sound(
                    phoneSoundID,
                    fileName,
                    fileUri,
                    soundType,
                    dispName,
                    imgUri,
                    duration
                )
                soundsDB.add(sound)
            }
            // The cursor is closed only after every row has been read.
            cursor.close()
        }

        (mRecyclerView.adapter as SoundAdapter).update(soundsDB)
    }

    /**
     * Brings an existing PlaySoundActivity to the front instead of stacking a new one, and passes
     * the row's id, title and album-art URI.
     */
    private fun startPlaySoundActivity(position: Int) {
        val intent = Intent(context, PlaySoundActivity::class.java).also { it ->
            it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            it.putExtra("extra_name_media_id", mSoundList[position].mediaId)
            it.putExtra("extra_name_title", mSoundList[position].title)
            it.putExtra("extra_name_albumart_uri", mSoundList[position].albumArtUri)
        }
        context?.startActivity(intent)
    }

    /**
     * On result 0, asks MusicService through MusicServiceConnection to remove the item by id and
     * URI; a callback result code of -1 is logged as removed and any other code as not removed.
     * Other dialog results do nothing.
     */
    private fun showDeleteFileConfirmDialog(position: Int, sound: MediaItemData) {
        val deleteDialog = DeleteFileConfirmDialog(
            position,
            sound
        )
        deleteDialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener{
            override fun onComplete(result: Int) {
                when (result) {
                    0 -> {
                        val serviceComponent = ComponentName(context!!, MusicService::class.java)
                        val musicServiceConnection = MusicServiceConnection.getInstance(context!!, serviceComponent)
                        val extras = Bundle()
                        extras.putString("com.example.android.uamp.command.extra.mediaid", sound.mediaId)
                        extras.putString("com.example.android.uamp.command.extra.mediauri", sound.mediaUri)
                        musicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.REMOVE_MEDIAITEM", extras) { resultCode, _ ->
                            if( resultCode == -1 ) {
                                Log.d(TAG, "[LOG_AUDIO] ${sound.mediaId} is successfully removed")
                            }
                            else {
                                Log.d(TAG, "[LOG_AUDIO] ${sound.mediaUri} is not removed")
                            }
                        }
                    }
                }
            }
        })
        // Shown on the parent fragment manager, while the transfer dialogs below use the
        // activity's manager.
        deleteDialog.show(parentFragmentManager, TAG)
    }

    /**
     * Result 0 opens SoundViewActivity, reordered to the front, with extra_name_req_act_tab set to
     * 1.
     */
    private fun showTransferFileSuccDialog() {
        val transferFileSuccDialog =
            TransferFileSuccDialog()
        transferFileSuccDialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener{
            override fun onComplete(result: Int) {
                when (result) {
                    0 -> {
                        val intent = Intent(context, SoundViewActivity::class.java).also { it ->
                            it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            it.putExtra("extra_name_req_act_tab", 1)
                        }
                        startActivity(intent)
                    }
                }
            }
        })
        activity?.supportFragmentManager?.let { transferFileSuccDialog.show(it, TAG) }
    }

    /**
     * Result 0 retries the copy of the same row by sending MSG_START_UPLOAD at once, without the
     * playback stop or the 1000 ms delay used by the copy button.
     */
    private fun showTransferFileFailDialog(position: Int) {
        val transferFileFailDialog =
            TransferFileFailDialog()
        transferFileFailDialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener{
            override fun onComplete(result: Int) {
                when (result) {
                    0 -> {
                        val msg = mEventHandler!!.obtainMessage(MSG_START_UPLOAD, position, -999)
                        mEventHandler!!.sendMessage(msg)
                    }
                }
            }
        })
        activity?.supportFragmentManager?.let { transferFileFailDialog.show(it, TAG) }
    }


    /**
     * The completion result is ignored. The shown flag is set only when an activity is present, so
     * without one a later onResume can try again.
     */
    private fun showBluetoothSettingsDialog() {
        val bluetoothSettingsDialog = BluetoothSettingsDialog()
        bluetoothSettingsDialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener{
            override fun onComplete(result: Int) {
            }
        })
        activity?.supportFragmentManager?.let {
            bluetoothSettingsDialog.show(it, TAG)
            SantiLab.get()!!.setIsBluetoothSettingsDialogPopedUp(true)
        }
    }

    /**
     * The callback reads the row back from the dialog. Result 0 proceeds just like a fresh copy:
     * stop playback, then send MSG_START_UPLOAD after 1000 ms.
     */
    private fun showFileAlreadyExitsSanti(position: Int) {
        val fileAlreadyExistsSantiDialog =
            FileAlreadyExistsSantiDialog(position)
        fileAlreadyExistsSantiDialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener{
            override fun onComplete(result: Int) {
                when (result) {
                    0 -> {
                        stopPlayingSound()
                        val msg = mEventHandler!!.obtainMessage(MSG_START_UPLOAD, fileAlreadyExistsSantiDialog.position, -999)
                        mEventHandler!!.sendMessageDelayed(msg, 1000)
                    }
                }
            }
        })
        activity?.supportFragmentManager?.let { fileAlreadyExistsSantiDialog.show(it, TAG) }
    }

    /**
     * Compares the third '+'-separated field of the row's mediaId with the same field of every
     * Santi item and returns true on the first match; for example ids 1+x+rain and 0+y+rain match.
     * Both ids need at least three fields. A null Santi list or no match gives false.
     */
    private fun isFileAlreadyExistsSanti(position: Int): Boolean {
        if( mSantiSoundList != null ) { // compare with the sound list received from Santi
            val parseResultPhone = mSoundList[position].mediaId.split("+")

            for( itemSanti in mSantiSoundList!!) {
                val parseResultSanti = itemSanti.mediaId.split("+")
                if( parseResultPhone[2] == parseResultSanti[2] ) { // check if file name is the same
                    Log.d(TAG, "${parseResultPhone[2]} already exists on Santi")
                    return true
                }
            }
        }

        return false
    }

    /**
     * Sends SET_PLAY_MODE to MusicService with play_mode 1 and play_file_id 0 and ignores the
     * result; requireContext makes this throw when the fragment is not attached.
     */
    fun setPlayStreamMode() {
        val serviceComponent = ComponentName(requireContext(), MusicService::class.java)
        val musicServiceConnection = MusicServiceConnection.getInstance(requireContext(), serviceComponent)
        val extras = Bundle()
        extras.putInt("com.example.android.uamp.command.extra.play_mode", 1)
        extras.putInt("com.example.android.uamp.command.extra.play_file_id", 0)
        musicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.SET_PLAY_MODE", extras) { _, _ ->
        }
    }

    /**
     * Runs on the handler after a delay: sets the wrapper's current packet number, then asks it to
     * send the next packet.
     */
    private inner class NextPacketTransfer constructor(private val mCurrentPacket: Int) : Runnable {
        override fun run() {
            mBleWrapper?.setCurrentPacket(mCurrentPacket)
            mBleWrapper?.transferNextPacket2()
        }
    }

    /**
     * The upload states and command codes are instance values that EventHandler reads through its
     * owner reference.
     */
    private val STATE_IDLE = 1
    private val STATE_UPLOAD = 2

    private val MSG_START_UPLOAD = 1
    private val MSG_END_UPLOAD = 2
    private val MSG_CANCEL_UPLOAD = 3
    /**
     * Starts idle; only EventHandler changes it.
     */
    private var mState = STATE_IDLE
    /**
     * Row being copied, or -999; kept after a failure so the retry dialog can resend the same row.
     */
    private var mPositionBeingCopied = -999

    /**
     * Not an inner class, so it reaches all fragment state through owner.
     */
    class EventHandler(
        private val owner: SoundPhoneFragment,
        looper: Looper
    ) : Handler(looper) {
        /**
         * Dispatches by state first, then by message code. Idle accepts only MSG_START_UPLOAD;
         * upload accepts the BLE upload reports plus MSG_END_UPLOAD and MSG_CANCEL_UPLOAD. A
         * message meant for the other state is logged as unknown and dropped, so a second copy
         * request during an upload is ignored.
         */
        override fun handleMessage(msg: Message) {
            if (owner.mState == owner.STATE_IDLE) {
                when (msg.what) {
                    owner.MSG_START_UPLOAD -> {
                        Log.i(TAG, "<-- IDLE::MSG_START_UPLOAD(position: ${msg.arg1})")
                        // The state switches before the transfer begins, so a repeated
                        // MSG_START_UPLOAD is dropped.
                        owner.mState = owner.STATE_UPLOAD

                        owner.mPositionBeingCopied = msg.arg1
                        owner.mTransferFileDialog = TransferFileDialog(owner.mPositionBeingCopied)
                        // A -1 result from the progress dialog becomes MSG_CANCEL_UPLOAD on this
                        // same handler.
                        owner.mTransferFileDialog?.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
                            override fun onComplete(result: Int) {
                                when (result) {
                                    -1 -> {
                                        val cancelMsg = owner.mEventHandler!!.obtainMessage(owner.MSG_CANCEL_UPLOAD)
                                        owner.mEventHandler?.sendMessage(cancelMsg)
                                    }
                                }
                            }
                        })
                        owner.mTransferFileDialog?.show(owner.parentFragmentManager, TAG)

                        // The first '+'-separated field of mediaId selects the source and the
                        // third names the file.
                        val parseResult = owner.mSoundList[owner.mPositionBeingCopied].mediaId.split("+")
                        if( Integer.parseInt(parseResult[0]) == 0 ) { // sound file bundled as a raw resource
                            // Looks up a raw resource named after the file plus the suffix _santi.
                            val resId: Int = owner.resources.getIdentifier(parseResult[2] + "_santi", "raw",
                                                    owner.context!!.packageName
                            )
                            owner.mBleWrapper!!.beginFileTransfer(owner.mSoundList[owner.mPositionBeingCopied].title, owner.resources.openRawResource(resId))
                        }
                        else if( Integer.parseInt(parseResult[0]) == 1 ) { // This sound file is stored in Phone,
                            //So we need to read the file before sending to Santi
                            val dir = "${owner.context?.getExternalFilesDir("rec")}"
                            // Reads the file from the app's external rec directory.
                            owner.mBleWrapper?.beginFileTransfer(
                                owner.mSoundList[owner.mPositionBeingCopied].title,
                                File(dir, parseResult[2]).inputStream()
                            )
                        }
                        else {
                            // Any other source type returns to idle without starting a transfer.
                            owner.mState = owner.STATE_IDLE
                        }
                    }
                    else -> Log.w(TAG, "<-- IDLE::Unknown message type 0x" + Integer.toHexString(msg.what))
                }
            } else if (owner.mState == owner.STATE_UPLOAD) {
                when (msg.what) {
                    BleWrapper.WHAT_UPLOAD_STARTED -> {
                        Log.i(TAG, "<-- UPLOAD::WHAT_UPLOAD_STARTED")
                        // The first packet is requested as soon as the wrapper reports the start.
                        owner.mBleWrapper?.transferNextPacket2()
                    }
                    BleWrapper.WHAT_UPLOAD_PROGRESS -> {
                        Log.i(TAG, "<-- UPLOAD::WHAT_UPLOAD_PROGRESS(total packet: ${msg.arg1}, current packet: ${msg.arg2})")
                        // When a cancel is pending, the report ends the upload instead of
                        // continuing. Otherwise each progress report schedules NextPacketTransfer
                        // for arg2 + 1 after 100 ms, so packets go out one per report.
                        if (owner.mUploadExitPending != 1) {
                            // A total of 0 or -1 counts as failure, which also keeps the
                            // percentage below from dividing by zero.
                            if (msg.arg1 == -1 || msg.arg1 == 0) {
                                if (msg.obj != null) Log.e(TAG, "<-- UPLOAD::WHAT_UPLOAD_PROGRESS(FAIL, ${msg.obj as String})")
                                else Log.e(TAG, "<-- UPLOAD::WHAT_UPLOAD_PROGRESS(FAIL)")
                                // 업로드 실패는 한번만 처리해 주기 위해서 사용
                                if( owner.mIsUploadFail == 0 ) {
                                    owner.mIsUploadFail = 1
                                    // arg1 -1 marks the end as a failure.
                                    val msg2 = owner.mEventHandler!!.obtainMessage(owner.MSG_END_UPLOAD, -1, owner.mUploadExitPending)
                                    owner.mEventHandler!!.sendMessage(msg2)
                                }
                            } else {
                                // update dialog percentage
                                val p = msg.arg2 * 100 / msg.arg1
                                // p is msg.arg2 * 100 / msg.arg1 in integer math; for example
                                // packet 50 of 250 gives 20.
                                if (owner.mUploadProgress != p) {
                                    owner.mUploadProgress = p
                                    owner.mTransferFileDialog?.updateProgress(owner.mUploadProgress)
                                }

                                // continue with next packet
                                owner.mEventHandler?.postDelayed(owner.NextPacketTransfer(++msg.arg2), 100)
                            }
                        } else {
                            val msg2 = owner.mEventHandler!!.obtainMessage(owner.MSG_END_UPLOAD, msg.arg1, owner.mUploadExitPending)
                            owner.mEventHandler!!.sendMessage(msg2)
                        }
                    }
                    BleWrapper.WHAT_UPLOAD_SUCCESS -> {
                        Log.i(TAG, "<-- UPLOAD::WHAT_UPLOAD_SUCCESS")

                        // arg1 0 sends MSG_END_UPLOAD down the success path.
                        val msg2 = owner.mEventHandler!!.obtainMessage(
                            owner.MSG_END_UPLOAD,
                            0,
                            0
                        )
                        owner.mEventHandler!!.sendMessage(msg2)
                    }
                    BleWrapper.WHAT_UPLOAD_FAIL -> {
                        Log.i(TAG, "<-- UPLOAD::WHAT_UPLOAD_FAIL")
                        val msg2 = owner.mEventHandler!!.obtainMessage(
                            owner.MSG_END_UPLOAD,
                            -1,
                            owner.mUploadExitPending
                        )
                        owner.mEventHandler!!.sendMessage(msg2)
                    }
                    owner.MSG_END_UPLOAD -> {
                        Log.i(TAG, "<-- UPLOAD::MSG_END_UPLOAD")
                        // Every upload ends here, whether it succeeded, failed or was cancelled:
                        // back to idle, progress dialog closed, and the cancel, progress and
                        // failure fields reset. removeCallbacksAndMessages(null) drops queued
                        // reports and pending NextPacketTransfer runnables.
                        owner.mState = owner.STATE_IDLE

                        owner.mTransferFileDialog?.dismiss()
                        owner.mUploadExitPending = 0
                        owner.mUploadProgress = 0
                        owner.mIsUploadFail = 0
                        owner.mEventHandler!!.removeCallbacksAndMessages(null)

                        // On success the row is cleared; on failure it is kept and passed to the
                        // retry dialog.
                        if( msg.arg1 != -1 ) {
                            owner.mPositionBeingCopied = -999
                            owner.showTransferFileSuccDialog()
                        }
                        else {
                            owner.showTransferFileFailDialog(owner.mPositionBeingCopied)
                        }
                    }
                    owner.MSG_CANCEL_UPLOAD -> {
                        Log.i(TAG, "<-- UPLOAD::MSG_CANCEL_UPLOAD")
                        // The cancel is flagged before the end message is sent with arg1 -1, so
                        // MSG_END_UPLOAD shows the failure dialog.
                        owner.mUploadExitPending = 1
                        val msg2 = owner.mEventHandler!!.obtainMessage(
                            owner.MSG_END_UPLOAD,
                            -1,
                            owner.mUploadExitPending
                        )
                        owner.mEventHandler!!.sendMessage(msg2)
                    }
                    else -> Log.w(TAG, "<-- UPLOAD::Unknown message type 0x" + Integer.toHexString(msg.what))
                }
            }
        }
    }
}
