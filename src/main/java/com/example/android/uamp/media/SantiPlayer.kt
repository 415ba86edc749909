/*
 * Presents a Bluetooth audio device reached through BleWrapper as an ExoPlayer Player. Commands go
 * out as setPlayMode calls and system-settings writes, and device reports come back through one
 * BleWrapper.Listener. The caller stores a MediaMetadataCompat list with prepare(metadataList);
 * seekTo then takes an entry by window index, parses its mediaId into a file id and a repeat value
 * (looked up in the phoneSounds table of the database given to setDB), and sends them to the
 * device. Play state, playWhenReady and the window index live in fields that the BLE callbacks,
 * setPlayWhenReady and stop update, and changes are pushed to a snapshot of the registered
 * EventListeners. Position, duration, timeline, tracks, media items, video and text report fixed
 * empty or zero values, while volume maps onto the device's own volume setting.
 */
package com.example.android.uamp.media

import android.app.Application
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.util.Log
import com.clj.BleWrapper
import com.clj.model.AudioStatus
import com.google.android.exoplayer2.BasePlayer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.device.DeviceInfo
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.video.VideoSize

class SantiPlayer(application: Application) : BasePlayer() {
    companion object {
        const val TAG: String = "SantiPlayer"
        private const val RENDERER_COUNT = 1
        private const val RENDERER_INDEX_AUDIO = 0
    }

    /**
     * Every use goes through a safe call, so with no wrapper the device commands are skipped,
     * availability reads false and getDeviceVolume returns 0.
     */
    private var mBleWrapper: BleWrapper? = null
    /**
     * Set through setDB; while it is null, checkRepeatMode returns 1 for every mediaId.
     */
    private var mDB: SQLiteDatabase? = null

    /**
     * addListener does not check for duplicates, so a listener added twice gets each event twice;
     * removeListener drops every equal entry.
     */
    private var mPlayerListeners: ArrayList<Player.EventListener> = ArrayList<Player.EventListener>()

    /**
     * Told when the BLE link connects or disconnects.
     */
    private var mSantiPlayerAvailabilityListener: SessionAvailabilityListener? = null

    /**
     * Gates seekTo: while false, seekTo sends nothing and leaves mCurrentWindowIndex unchanged.
     * Status 2 from the device and setPlayWhenReady(true) set it; nothing in the BLE callbacks
     * clears it.
     */
    private var mPlayWhenReady: Boolean = false
    /**
     * No code here reassigns it, so getCurrentTrackGroups always returns TrackGroupArray.EMPTY.
     */
    private var mCurrentTrackGroups: TrackGroupArray = TrackGroupArray.EMPTY

    /**
     * Changed only by a seekTo that reaches the device; setPlayWhenReady reuses it to restart the
     * same entry.
     */
    private var mCurrentWindowIndex: Int = 0
    private var mCurrentTimeline: Timeline? = null
    private var mExoPlaybackException: ExoPlaybackException? = null
    /**
     * Moves to STATE_IDLE in stop, STATE_READY on device status 2 and STATE_ENDED on device status
     * 0.
     */
    private var mPlaybackState: Int = Player.STATE_IDLE
    /**
     * Only stored and reported. The repeat value actually sent to the device comes from
     * checkRepeatMode.
     */
    private var mRepeatMode: Int = Player.REPEAT_MODE_ONE

    private val aPlayerMetadataComponent: ExoPlayer.MetadataComponent = object : ExoPlayer.MetadataComponent {
        override fun removeMetadataOutput(output: MetadataOutput) {
            Log.e(TAG, "removeMetadataOutput...")
        }

        override fun addMetadataOutput(output: MetadataOutput) {
            Log.e(TAG, "addMetadataOutput...")
        }

    }
    /**
     * Indexed by window index in seekTo; null until prepare(metadataList) is called.
     */
    private var mMetadataList: List<MediaMetadataCompat>? = null

    /**
     * Runs every device report through the when below; any other what value is ignored.
     */
    private val mBleListener = object : BleWrapper.Listener {
        override fun onResponse(what: Int, arg1: Int, arg2: Int, obj: Any?) {
            when (what) {
                // device connected
                BleWrapper.WHAT_CONNECT_SUCCESS -> {
                    mSantiPlayerAvailabilityListener?.onCastSessionAvailable()
                }
                // device disconnected
                BleWrapper.WHAT_CONNECT_DISCONNECTED -> {
                    Log.e(TAG, "[LOG_AUDIO] <-- WHAT_CONNECT_DISCONNECTED")
                    mSantiPlayerAvailabilityListener?.onCastSessionUnavailable()

                    // The listeners are iterated over a copy, so a listener that calls
                    // removeListener from its callback does not alter the list being iterated.
                    val playerListeners = ArrayList<Player.EventListener>()
                    playerListeners.addAll(mPlayerListeners)

                    playerListeners.forEach {
                        // A disconnect reaches listeners only as a player error; mPlaybackState
                        // and mPlayWhenReady are left as they were.
                        it.onPlayerError(ExoPlaybackException.createForUnexpected(java.lang.RuntimeException("Santi Disconnected!!!")))
                    }
                }
                // audio play status received
                BleWrapper.WHAT_AUDIO_PLAY_STATUS_RECEIVED -> {
                    // The cast throws if obj is not an AudioStatus for this message.
                    val audioStatusObj = obj as AudioStatus
                    Log.d(TAG, "[LOG_AUDIO] <-- WHAT_AUDIO_PLAY_STATUS_RECEIVED" +
                            "(status: ${audioStatusObj.status}" +
                            ", playbackState: ${audioStatusObj.playbackState}" +
                            ", fileCurrentlySelected: ${audioStatusObj.fileCurrentlySelected}" +
                            ", repeatMode: ${audioStatusObj.repeatMode})"
                    )

                    // Status 2 forces playWhenReady on and reports READY. Status 0 reports ENDED
                    // and keeps playWhenReady. Any other status changes nothing and notifies no
                    // one.
                    if (audioStatusObj.status == 2) {
                        mPlayWhenReady = true
                        mPlaybackState = Player.STATE_READY

                        val playerListeners = ArrayList<Player.EventListener>()
                        playerListeners.addAll(mPlayerListeners)

                        playerListeners.forEach {
                            it.onPlayerStateChanged(mPlayWhenReady, mPlaybackState)
                            Log.d(TAG, "[LOG_AUDIO] calling onPlayerStateChanged of $it Player.STATE_READY")

                            it.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK)
                            it.onTimelineChanged(Timeline.EMPTY, 1)
                        }

                    }else if (audioStatusObj.status == 0) {
                        // playWhenReady stays as it was, so a later setPlayWhenReady(true) with no
                        // change in value sends nothing to the device.
                        mPlaybackState = Player.STATE_ENDED

                        val playerListeners = ArrayList<Player.EventListener>()
                        playerListeners.addAll(mPlayerListeners)

                        playerListeners.forEach {
                            it.onPlayerStateChanged(mPlayWhenReady, mPlaybackState)
                            Log.d(TAG, "[LOG_AUDIO] calling onPlayerStateChanged of $it with Player.STATE_ENDED")
                            it.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK)

                        }
                    }
                }
            }
        }
    }

    // Player Api
    override fun getApplicationLooper(): Looper {
        Log.d(TAG, "[LOG_AUDIO] getApplicationLooper()")
        return Looper.getMainLooper()
    }

    override fun addListener(listener: Player.EventListener) {
        Log.d(TAG, "[LOG_AUDIO] addListener(listener: ${listener})")
        mPlayerListeners.add(listener)
    }

    /**
     * Matches by equality and keeps scanning, so every copy of the listener is removed. The
     * iterator's remove avoids a ConcurrentModificationException during the loop.
     */
    override fun removeListener(listener: Player.EventListener) {
        Log.d(TAG, "[LOG_AUDIO] removeListener(listender: ${listener})")
        val iter = mPlayerListeners.iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            Log.d(TAG, "[LOG_AUDIO] listender inuse: $item")
            if (item == listener) {
                iter.remove()
                Log.d(TAG, "[LOG_AUDIO] $item is removed...")
            }
        }
    }

    override fun getCurrentPeriodIndex(): Int {
        Log.d(TAG, "[LOG_AUDIO] getCurrentPeriodIndex()")

        return 0
    }

    /**
     * The index is not checked; every index reports an audio renderer, matching RENDERER_COUNT of
     * 1.
     */
    fun getRendererType(index: Int): Int {
        Log.d(TAG, "[LOG_AUDIO] getRendererType()")
        return C.TRACK_TYPE_AUDIO
    }

    override fun getPlayerError(): ExoPlaybackException? {
        Log.d(TAG, "[LOG_AUDIO] getPlayerError()")

        return null
    }

    /**
     * The device reports no playback position, so position, content position and duration all read
     * 0.
     */
    override fun getCurrentPosition(): Long {
        Log.d(TAG, "[LOG_AUDIO] getCurrentPosition()")

        return 0
    }

    override fun getContentPosition(): Long {
        Log.d(TAG, "[LOG_AUDIO] getContentPosition()")

        return 0
    }

    fun getVideoComponent(): ExoPlayer.VideoComponent? {
        Log.d(TAG, "[LOG_AUDIO] getVideoComponent()")

        return null
    }

    override fun getPlaybackSuppressionReason(): Int {
        Log.d(TAG, "[LOG_AUDIO] getPlaybackSuppressionReason()")

        return 0
    }

    override fun getCurrentTrackGroups(): TrackGroupArray {
        Log.d(TAG, "[LOG_AUDIO] getPlaybackParameters(): ${mCurrentTrackGroups}")

        return mCurrentTrackGroups
    }

    override fun isPlayingAd(): Boolean {
        Log.d(TAG, "[LOG_AUDIO] isPlayingAd(): false")

        return false
    }

    override fun getCurrentTimeline(): Timeline {
        Log.d(TAG, "[LOG_AUDIO] getCurrentTimeline(): empty")

        return Timeline.EMPTY
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        Log.d(TAG, "[LOG_AUDIO] setPlaybackParameters()")
    }

    override fun getBufferedPosition(): Long {
        Log.d(TAG, "[LOG_AUDIO] getBufferedPosition(): C.INDEX_UNSET")

        return C.TIME_UNSET
    }

    override fun getCurrentTrackSelections(): TrackSelectionArray {
        Log.d(TAG, "[LOG_AUDIO] getCurrentTrackSelections(): ${TrackSelectionArray()}")

        return TrackSelectionArray()
    }

    /**
     * No command is sent; the device repeat behaviour is chosen per file in checkRepeatMode.
     */
    override fun setRepeatMode(repeatMode: Int) {
        Log.d(TAG, "[LOG_AUDIO] setRepeatMode(repeatMode: $repeatMode)")
        mRepeatMode = repeatMode
    }

    override fun getCurrentAdGroupIndex(): Int {
        Log.d(TAG, "[LOG_AUDIO] getCurrentAdGroupIndex(): C.INDEX_UNSET")

        return C.INDEX_UNSET
    }

    /**
     * When the flag changes to true, seekTo restarts the entry at mCurrentWindowIndex on the
     * device. When it changes to false, seekTo sends nothing, and stop then sends play mode 0. A
     * call with false while already false still reaches stop, so mode 0 is sent and listeners are
     * notified again. A call with true while already true does nothing.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        Log.d(TAG, "[LOG_AUDIO] setPlayWhenReady(current playWhenReady: $mPlayWhenReady, new playWhenReady: $playWhenReady)")

        if (mPlayWhenReady != playWhenReady) {
            mPlayWhenReady = playWhenReady
            seekTo(mCurrentWindowIndex, C.TIME_UNSET)
            Log.e(TAG, "[LOG_AUDIO] setPlayWhenReady:: mCurrentWindowIndex: $mCurrentWindowIndex")
        }
        if (!mPlayWhenReady) {
            stop()
        }
    }

    fun getRendererCount(): Int {
        Log.d(TAG, "[LOG_AUDIO] getRendererCount(): 1")

        return RENDERER_COUNT
    }

    override fun getPlayWhenReady(): Boolean {
        Log.d(TAG, "[LOG_AUDIO] getPlayWhenReady(): $mPlayWhenReady")

        return mPlayWhenReady
    }

    fun getTextComponent(): ExoPlayer.TextComponent? {
        Log.d(TAG, "[LOG_AUDIO] getTextComponent()")

        return null
    }

    override fun getCurrentAdIndexInAdGroup(): Int {
        Log.d(TAG, "[LOG_AUDIO] getCurrentAdIndexInAdGroup(): C.INDEX_UNSET")

        return C.INDEX_UNSET
    }

    override fun getRepeatMode(): Int {
        Log.d(TAG, "[LOG_AUDIO] getRepeatMode(): $mRepeatMode")

        return mRepeatMode
    }

    /**
     * positionMs is ignored, because the window index alone selects a device file. The whole call
     * does nothing unless playWhenReady is true and windowIndex names an entry in mMetadataList.
     * The mediaId must be non-null and split on '+' into at least three parts, the second numeric.
     * For example, "a+12+rain" sends file id 12 with the repeat value looked up for "rain".
     */
    override fun seekTo(windowIndex: Int, positionMs: Long) {
        Log.d(TAG, "[LOG_AUDIO] seekTo(windowIndex: $windowIndex, positionMs: $positionMs)")
        // A windowIndex outside mMetadataList logs null and plays nothing.
        Log.d(TAG, "[LOG_AUDIO] mediaItem: ${mMetadataList?.getOrNull(windowIndex)?.description?.mediaId}")

        if (mPlayWhenReady) {
            mMetadataList?.getOrNull(windowIndex)?.let {
                // play mode 2 with a latency of 300 ms
                mBleWrapper?.setPlayMode(
                    2,
                    getFileIdFromMediaId(it.description.mediaId!!),
                    checkRepeatMode(it.description.mediaId!!),
                    300
                )

                // Updated only after the command has been sent, so a rejected seek keeps the
                // previous index.
                mCurrentWindowIndex = windowIndex
                val playerListeners = ArrayList<Player.EventListener>()
                playerListeners.addAll(mPlayerListeners)

                playerListeners.forEach {
                    it.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK)
                }
            }
        }
    }

    override fun isLoading(): Boolean {
        Log.d(TAG, "[LOG_AUDIO] isLoading()")

        return false
    }

    override fun getDuration(): Long {
        Log.d(TAG, "[LOG_AUDIO] getDuration(): 0")

        return 0
    }

    override fun getContentBufferedPosition(): Long {
        Log.d(TAG, "[LOG_AUDIO] getContentBufferedPosition()")

        return 0
    }

    fun getAudioComponent(): ExoPlayer.AudioComponent? {
        Log.d(TAG, "[LOG_AUDIO] getAudioComponent()")

        return null
    }

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
        Log.d(TAG, "[LOG_AUDIO] setShuffleModeEnabled()")
    }

    override fun getShuffleModeEnabled(): Boolean {
        Log.d(TAG, "[LOG_AUDIO] getShuffleModeEnabled()")

        return false
    }

    override fun getCurrentWindowIndex(): Int {
        Log.d(TAG, "[LOG_AUDIO] getCurrentWindowIndex(): $mCurrentWindowIndex")

        return mCurrentWindowIndex
    }

    override fun getTotalBufferedDuration(): Long {
        Log.d(TAG, "[LOG_AUDIO] getTotalBufferedDuration(): 0")

        return 0
    }

    fun getMetadataComponent(): ExoPlayer.MetadataComponent? {
        Log.d(TAG, "[LOG_AUDIO] getMetadataComponent()")

        return null
    }

    override fun release() {
        Log.d(TAG, "[LOG_AUDIO] release()")
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        Log.d(TAG, "[LOG_AUDIO] isPlayingAd()")

        return PlaybackParameters.DEFAULT
    }

    override fun getPlaybackState(): Int {
        Log.d(TAG, "[LOG_AUDIO] getPlaybackState(): $mPlaybackState")

        return mPlaybackState
    }

    /**
     * The reset flag is ignored and mPlayWhenReady is not cleared, so only setPlayWhenReady
     * decides whether a later seekTo plays.
     */
    override fun stop(reset: Boolean) {
        Log.d(TAG, "[LOG_AUDIO] stop()")
        mPlaybackState = Player.STATE_IDLE
        // play mode 0 stops playback on the device
        mBleWrapper?.setPlayMode(0, 0, 0, 0)

        val playerListeners = ArrayList<Player.EventListener>()
        playerListeners.addAll(mPlayerListeners)

        playerListeners.forEach {
            it.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK)
        }
    }

    /**
     * Treats the link as available exactly when BleWrapper reports a connected device.
     */
    fun isSantiSessionAvailable(): Boolean {
        return if(mBleWrapper?.getConnectedDevice() != null) {
            Log.d(TAG, "[LOG_AUDIO] isSantiSessionAvailable(): true")
            true
        } else {
            Log.d(TAG, "[LOG_AUDIO] isSantiSessionAvailable(): false")
            false
        }
    }

    /**
     * Only stores the list for seekTo to index; nothing is sent to the device until seekTo or
     * setPlayWhenReady(true) follows.
     */
    fun prepare(metadataList: List<MediaMetadataCompat>) {
        Log.d(TAG, "[LOG_AUDIO] prepare() E")
        mMetadataList = metadataList

        mMetadataList?.forEach {
            Log.e(TAG, "[LOG_AUDIO] mediaId: ${it.description.mediaId}")
        }
        Log.d(TAG, "[LOG_AUDIO] prepare() X")
    }

    /**
     * With "a+12+rain" the split gives ["a", "12", "rain"] and returns 12. Fewer than two parts,
     * or a non-numeric second part, throws.
     */
    private fun getFileIdFromMediaId(mediaId: String): Int {
        val strarray = mediaId.split("+")
        return strarray[1].toInt()
    }

    // Returns 3 for gapless sounds and 1 otherwise
    private fun checkRepeatMode(mediaId: String): Int {
        // The third '+'-separated part is the file name matched against phoneSounds.fileName.
        // "heartbeat" returns 1 without a query.
        val strarray = mediaId.split("+")
        if (strarray[2] == "heartbeat") {
            Log.e(TAG, "mediaId: ${mediaId} (no gapless)")
            return 1
        }

        // Stays null when no database was set, which falls through to the default of 1.
        var cursor: Cursor? = null
        if (mDB != null) {
            cursor =
                mDB!!.rawQuery("SELECT * FROM phoneSounds WHERE fileName = ?", arrayOf(strarray[2]))
        }

        if (cursor != null) {
            if (cursor.count > 0) {
                // Returns 3 as soon as any matching row has type 0. No rows, or only rows with
                // other types, end in 1.
                while (cursor!!.moveToNext()) {
                    cursor.getString(cursor.getColumnIndexOrThrow("fileName"))
                    // type 0 marks a gapless sound
                    val types = cursor.getInt(cursor.getColumnIndexOrThrow("type"))
                    if (types == 0) {
                        Log.e(TAG, "mediaId: ${mediaId} (gapless)")
                        cursor.close()
                        return 3
                    }
                }
            }

            if (cursor != null) {
                // Don't forget to close cursor
                cursor.close()
            }
        }

        Log.e(TAG, "mediaId: ${mediaId} (no gapless)")
        return 1
    }

    // Player members added in ExoPlayer 2.14. The device plays its own stored files, chosen through
    // prepare(metadataList) and seekTo; it has no media items, video or text, and its volume is
    // the device's volume setting (0-10).
    override fun addListener(listener: Player.Listener) = addListener(listener as Player.EventListener)

    /**
     * Both overloads cast to EventListener and share mPlayerListeners, so a listener added through
     * either overload can be removed through either.
     */
    override fun removeListener(listener: Player.Listener) = removeListener(listener as Player.EventListener)

    /**
     * The device plays its own stored files, so media-item edits only log and change no state.
     */
    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        Log.d(TAG, "[LOG_AUDIO] setMediaItems() ignored")
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, startWindowIndex: Int, startPositionMs: Long) {
        Log.d(TAG, "[LOG_AUDIO] setMediaItems() ignored")
    }

    override fun addMediaItems(index: Int, mediaItems: MutableList<MediaItem>) {
        Log.d(TAG, "[LOG_AUDIO] addMediaItems() ignored")
    }

    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) {
        Log.d(TAG, "[LOG_AUDIO] moveMediaItems() ignored")
    }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        Log.d(TAG, "[LOG_AUDIO] removeMediaItems() ignored")
    }

    /**
     * Only these commands are advertised. Shuffle, speed, media-item editing and video are absent,
     * matching the methods here that only log or return fixed values.
     */
    override fun getAvailableCommands(): Player.Commands = Player.Commands.Builder()
        .addAll(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_PREPARE_STOP,
            Player.COMMAND_SEEK_TO_MEDIA_ITEM, Player.COMMAND_SET_REPEAT_MODE,
            Player.COMMAND_GET_DEVICE_VOLUME, Player.COMMAND_SET_DEVICE_VOLUME,
            Player.COMMAND_ADJUST_DEVICE_VOLUME)
        .build()

    /**
     * The argument-less form only logs; the list to play must come from prepare(metadataList).
     */
    override fun prepare() {
        Log.d(TAG, "[LOG_AUDIO] prepare(): the list comes from prepare(metadataList)")
    }

    override fun getCurrentStaticMetadata(): List<Metadata> = emptyList()

    override fun getMediaMetadata(): MediaMetadata = MediaMetadata.EMPTY

    override fun getAudioAttributes(): AudioAttributes = AudioAttributes.DEFAULT

    /**
     * Local volume is fixed: setVolume only logs and getVolume always returns 1.
     */
    override fun setVolume(audioVolume: Float) {
        Log.d(TAG, "[LOG_AUDIO] setVolume($audioVolume) ignored, see setDeviceVolume")
    }

    override fun getVolume(): Float = 1f

    override fun clearVideoSurface() {}

    override fun clearVideoSurface(surface: Surface?) {}

    override fun setVideoSurface(surface: Surface?) {}

    override fun setVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {}

    override fun clearVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {}

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {}

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {}

    override fun setVideoTextureView(textureView: TextureView?) {}

    override fun clearVideoTextureView(textureView: TextureView?) {}

    override fun getVideoSize(): VideoSize = VideoSize.UNKNOWN

    override fun getCurrentCues(): List<Cue> = emptyList()

    /**
     * Reported as remote playback whose volume range is BleWrapper's minimum and maximum, the same
     * bounds setDeviceVolume clamps to.
     */
    override fun getDeviceInfo(): DeviceInfo =
        DeviceInfo(DeviceInfo.PLAYBACK_TYPE_REMOTE, BleWrapper.MIN_AUDIO_VOLUME, BleWrapper.MAX_AUDIO_VOLUME)

    /**
     * Reads the cached system settings, not a fresh device value; 0 when the wrapper or its
     * settings are null.
     */
    override fun getDeviceVolume(): Int = mBleWrapper?.systemSettings?.volume ?: 0

    /**
     * Mute is not stored separately: a volume of 0 reads as muted.
     */
    override fun isDeviceMuted(): Boolean = getDeviceVolume() == 0

    /**
     * The value is clamped before it is written to BLE, so at the top of the range
     * increaseDeviceVolume computes max plus one and writes max again. Writes happen only when the
     * wrapper exists.
     */
    override fun setDeviceVolume(volume: Int) {
        mBleWrapper?.systemSettings?.volume =
            volume.coerceIn(BleWrapper.MIN_AUDIO_VOLUME, BleWrapper.MAX_AUDIO_VOLUME)
        mBleWrapper?.writeSystemSettingsToBle()
    }

    override fun increaseDeviceVolume() = setDeviceVolume(getDeviceVolume() + 1)

    override fun decreaseDeviceVolume() = setDeviceVolume(getDeviceVolume() - 1)

    /**
     * Holds the volume saved by the last mute and is null when nothing is saved. For example,
     * muting at volume 6 saves 6 and sets the minimum, and unmuting restores 6 and clears the
     * field. A second mute before unmuting saves the minimum over the 6.
     */
    private var mVolumeBeforeMute: Int? = null

    override fun setDeviceMuted(muted: Boolean) {
        if (muted) {
            mVolumeBeforeMute = getDeviceVolume()
            setDeviceVolume(BleWrapper.MIN_AUDIO_VOLUME)
        } else {
            // Unmuting with nothing saved leaves the volume unchanged.
            mVolumeBeforeMute?.let { setDeviceVolume(it) }
            mVolumeBeforeMute = null
        }
    }

    // Santi method
    fun getMetadataList() : List<MediaMetadataCompat>? {
        return mMetadataList
    }

    /**
     * Must be called before seekTo for gapless lookups to take effect; until then checkRepeatMode
     * returns 1.
     */
    fun setDB(db: SQLiteDatabase?) {
        mDB = db
    }

    fun setSessionAvailabilityListener(listener: SessionAvailabilityListener?) {
        mSantiPlayerAvailabilityListener = listener
    }

    /**
     * Runs after all property initializers above it, so mBleListener already exists when it is
     * registered with the wrapper.
     */
    init {
        mBleWrapper = BleWrapper.get(application)
        mBleWrapper?.setListener(mBleListener)

        if (isSantiSessionAvailable()) {
            mSantiPlayerAvailabilityListener?.onCastSessionAvailable()
        }else {
            mSantiPlayerAvailabilityListener?.onCastSessionUnavailable()
        }
        Log.d(TAG, "[LOG_AUDIO] ...SantiPlayer init()...")
    }
}
