/*
 * Runs a sleep-mode state machine that keeps preferences, the sound and motion event settings of a
 * BLE device, a bound light service and a music service in step. Intents, local binder calls and
 * BleWrapper responses all become messages for one EventHandler, which switches first on mState
 * (idle or running) and then on the message code. Starting sleep mode writes the event config and
 * sleep flag to the device, sets the light and starts audio. Device sound or motion reports then
 * drive light, audio and app broadcasts. Elapsed-time, light-off and sound-sampling timers are
 * delayed messages on the same handler, and results leave only as broadcasts.
 */
package com.zenvavan.android.services

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.lifecycle.Observer

import com.clj.BleWrapper
import com.clj.model.SoundMotionData
import com.clj.model.SystemSettings
import com.example.android.uamp.common.EMPTY_PLAYBACK_STATE
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.common.NOTHING_PLAYING
import com.example.android.uamp.media.MusicService
import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.LightBundle
import com.zenvavan.android.uamp.MediaItemData

/**
 * State lives in plain fields with no synchronisation. onCreate sets mSharedPref,
 * mMusicServiceConnection and mEventHandler, which every later path relies on. onDestroy nulls the
 * handler, so the guarded posts from binder calls are dropped after that.
 */
class SleepModeService : Service() {

    /**
     * Binder handing this service to local clients.
     */
    inner class LocalBinder : Binder() {
        /**
         * Returns the running service itself, so a bound client can call the bi* methods directly.
         * Those calls either post to EventHandler or read and write fields on the caller's thread.
         */
        fun getService(): SleepModeService = this@SleepModeService
    }

    companion object {
        private const val TAG = "SleepModeService"

        /**
         * Intent extra keys. EXTRA_REQUEST carries a message code for onStartCommand. The other
         * keys are read by updateSleepModeSettings or written into the broadcasts sent below.
         */
        const val EXTRA_REQUEST = "EXTRA_REQUEST"
        const val EXTRA_MILLISECONDS = "EXTRA_MILLISECONDS"
        const val EXTRA_HOUR = "EXTRA_HOUR"
        const val EXTRA_MIN = "EXTRA_MIN"
        const val EXTRA_SEC = "EXTRA_SEC"

        const val EXTRA_SLEEP_MODE = "EXTRA_SLEEP_MODE"
        const val EXTRA_SLEEP_MODE_CUSTOM = "EXTRA_SLEEP_MODE_CUSTOM"
        /**
         * updateSleepModeSettings reads EXTRA_DONT_SEND with a default of true, so a settings
         * intent reaches the device only when it puts false explicitly.
         */
        const val EXTRA_DONT_SEND = "EXTRA_DONT_SEND"
        const val EXTRA_SOUND_DETECTION = "EXTRA_SOUND_DETECTION"
        const val EXTRA_SOUND_DETECTION_LEVEL_THRESHOLD = "EXTRA_SOUND_DETECTION_LEVEL_THRESHOLD"
        const val EXTRA_SOUND_DETECTION_TIME_THRESHOLD = "EXTRA_SOUND_DETECTION_TIME_THRESHOLD"
        const val EXTRA_MOTION_DETECTION = "EXTRA_MOTION_DETECTION"
        const val EXTRA_AUDIO_ENABLE = "EXTRA_AUDIO_ENABLE"
        const val EXTRA_AUDIO_MEDIA_ID = "EXTRA_AUDIO_MEDIA_ID"
        const val EXTRA_AUDIO_DISPLAY_NAME = "EXTRA_AUDIO_DISPLAY_NAME"
        const val EXTRA_AUDIO_DURATION = "EXTRA_AUDIO_DURATION"
        const val EXTRA_AUDIO_VOLUME = "EXTRA_AUDIO_VOLUME"
        const val EXTRA_LIGHT_ENABLE = "EXTRA_LIGHT_ENABLE"
        const val EXTRA_LIGHT_BRIGHTNESS = "EXTRA_LIGHT_BRIGHTNESS"
        const val EXTRA_LIGHT_RED = "EXTRA_LIGHT_RED"
        const val EXTRA_LIGHT_GREEN = "EXTRA_LIGHT_GREEN"
        const val EXTRA_LIGHT_BLUE = "EXTRA_LIGHT_BLUE"
        const val EXTRA_LIGHT_NAME = "EXTRA_LIGHT_NAME"
        const val EXTRA_LIGHT_DURATION = "EXTRA_LIGHT_DURATION"

        /**
         * Broadcast actions sent with sendBroadcast. Every outward result of this service,
         * including timer ticks, detected events and stop notices, leaves through one of these.
         */
        const val ACTION_SLEEP_MODE_STARTED = "com.zenvavan.android.ACTION_SLEEP_MODE_STARTED"
        const val ACTION_SLEEP_MODE_STOPPED = "com.zenvavan.android.ACTION_SLEEP_MODE_STOPPED"
        const val ACTION_SLEEP_MODE_TIMER_CURRENT = "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_CURRENT"
        const val ACTION_SLEEP_MODE_TIMER_SAMPLING = "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING"
        const val ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED = "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED"
        const val ACTION_SLEEP_MODE_NOTIFY_DATA_CHANGED = "com.zenvavan.android.ACTION_SLEEP_MODE_NOTIFY_DATA_CHANGED"
        const val ACTION_SLEEP_MODE_SOUND_DETECTED = "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED"
        const val ACTION_SLEEP_MODE_MOTION_DETECTED = "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED"

        /**
         * Codes for EventHandler messages. They share the what space with the BleWrapper WHAT_*
         * codes, which the BLE listener forwards unchanged, so a new code must not equal one of
         * those. MSG_SLEEP_MODE_STOP and MSG_UPDATE_SETTINGS are public so they can be sent as
         * EXTRA_REQUEST.
         */
        private const val MSG_INIT = 0
        private const val MSG_SLEEP_MODE_START = 1
        const val MSG_SLEEP_MODE_STOP = 2
        private const val MSG_ON_CHANGE = 3
        const val MSG_UPDATE_SETTINGS = 4
        private const val MSG_ELAPSED_TIME = 5
        private const val MSG_ON_AUDIO_TIMER_EXPIRED = 16
        private const val MSG_ON_LIGHT_TIMER_EXPIRED = 17
        private const val MSG_SAMPLING_START = 18
        private const val MSG_SAMPLING_STOPPED = 19
        private const val MSG_SAMPLING_CANCELED = 20
        private const val MSG_ON_SAMPLING_TIMER_EXPIRED = 21

        /**
         * Values for arg1 of MSG_SLEEP_MODE_START. RUN_SELF only enters the running state.
         * ON_DEMAND also commits the sleep flag and drives the device, light and audio. NO_RES
         * fills unused message args and is also the no-icon result of getResourceForMediaId.
         */
        private const val RUN_SELF = 0
        private const val ON_DEMAND = 1
        private const val NO_RES = 0

        /**
         * Values of mState. Any other value, including the initial 0 before onCreate runs, is only
         * logged as unknown by EventHandler.
         */
        private const val STATE_IDLE = 1
        private const val STATE_RUNNING = 2

        // soundmotion fields value
        const val SOUND_EVENT_SAMPLING_START = 11
        /**
         * These values are compared with SoundMotionData.getEventActive(), alongside 1 to 3 for
         * sound, motion or both. While running, 11 to 13 drive the sampling messages and 14 to 17
         * are broadcast as they arrive. While idle, only 13 is acted on.
         */
        const val SOUND_EVENT_CRY_DETECTION_START = 12
        const val SOUND_EVENT_SAMPLING_CANCELED = 13
        const val SOUND_EVENT_STATE_IDLE = 14
        const val SOUND_EVENT_STATE_PENDING = 15
        const val SOUND_EVENT_STATE_ACTIVE = 16
        const val SOUND_EVENT_CRY_DETECTION_VAL = 17

        /**
         * Sampling window lengths. MSG_SAMPLING_CANCELED moves mSamplingStartTime back by
         * SOUND_EVENT_SAMPLING_TIME. MSG_ON_SAMPLING_TIMER_EXPIRED keeps ticking until the elapsed
         * time reaches SOUND_EVENT_SAMPLING_TIME_EXTENDED.
         */
        const val SOUND_EVENT_SAMPLING_TIME = 20000         // ms
        const val SOUND_EVENT_SAMPLING_TIME_EXTENDED = 21000    // ms
    }

    /**
     * Media lists are replaced wholesale each time a subscription callback delivers children.
     */
    private lateinit var mSantiMediaItems: List<MediaItemData>
    private lateinit var mPhoneMediaItems: List<MediaItemData>
    /**
     * Shared connection taken from MusicServiceConnection.getInstance in onCreate. It supplies
     * playback state, now-playing metadata, transport controls and the custom commands sent by the
     * handler.
     */
    private lateinit var mMusicServiceConnection: MusicServiceConnection

    /**
     * Tracks the bind to LightControlService. The bound flag and mLightControlService are set
     * together on connect and cleared together on an unexpected disconnect. The start, stop and
     * light-timer paths check mLightControlServiceBound before calling mLightControlService with a
     * non-null assertion.
     */
    private inner class LightControlServiceConnection : ServiceConnection {
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            mLightControlServiceBound = true
            // The cast requires LightControlService to return its LocalBinder from onBind; any
            // other binder throws ClassCastException here.
            val binder = service as LightControlService.LocalBinder
            mLightControlService = binder.getService()
        }

        /**
         * The platform calls this when the service's process goes away, not on an ordinary unbind.
         * Guarded light commands are skipped until a reconnect.
         */
        override fun onServiceDisconnected(className: ComponentName) {
            mLightControlServiceBound = false
            mLightControlService = null
        }
    }

    /**
     * Named private preference file holding sleep mode, detection flags, audio and light choices
     * and a version pair. Values committed here are read back by syncSleepModeSettings.
     */
    private lateinit var mSharedPref: SharedPreferences

    /**
     * Set to STATE_IDLE in onCreate. Changes only in MSG_SLEEP_MODE_START while idle (to running)
     * and in MSG_SLEEP_MODE_STOP while running (back to idle).
     */
    private var mState = 0  // variable for each state(IDLE, RUNNING)

    /**
     * The listener is registered in onCreate and removed in onDestroy. It reposts every BLE
     * response to EventHandler.
     */
    private var mBleWrapper: BleWrapper? = null
    private var mBleListener: BleWrapper.Listener? = null
    private var mEventHandler: EventHandler? = null

    private var mLightControlService: LightControlService? = null
    private var mLightControlServiceBound: Boolean = false
    private val mConnection = LightControlServiceConnection()

    private val mBinder = LocalBinder()

    /**
     * Timer state. mStartTime anchors the MSG_ON_CHANGE elapsed count. mHour, mMin and mSec hold
     * the last value broadcast, so MSG_ELAPSED_TIME can resend it. mSamplingStartTime anchors the
     * sound sampling countdown.
     */
    private var mStartTime: Long = 0
    private var mMilliseconds: Long = 0
    private var mHour: Int = 0
    private var mMin: Int = 0
    private var mSec: Int = 0
    private var mSamplingStartTime: Long = 0

    /**
     * Current settings, loaded by syncSleepModeSettings from preferences and the device, or by
     * updateSleepModeSettings from an intent. Flags such as mSleepMode, mSoundDetection,
     * mAudioEnable and mLightEnable are ints compared with 1. Durations are milliseconds; the
     * audio and light code treats 0 and -999 as having no timer.
     */
    private var mSleepMode = 0
    private var mSoundDetection = 0
    private var mSoundDetectionLevelThreshold = 0
    private var mSoundDetectionTimeThreshold = 0
    private var mMotionDetection = 0
    private var mAudioEnable = 0
    private var mAudioMediaId: String? = null
    private var mAudioDisplayName: String? = null
    private var mAudioDuration: Long = 0
    private var mAudioVolume = 0
    private var mBrightness = 0
    private var mLightEnable = 0
    private var mLightRed = 0
    private var mLightGreen = 0
    private var mLightBlue = 0
    private var mLightName: String? = null
    private var mLightDuration:Long = 0

    /**
     * BIND_AUTO_CREATE creates LightControlService if needed. The connection result arrives later
     * through LightControlServiceConnection, so mLightControlService stays null until then.
     */
    private fun bindLightControlService() {
        val intent = Intent(this, LightControlService::class.java)
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Called from onDestroy. The bound flag is cleared here because onServiceDisconnected is not
     * called for an ordinary unbind.
     */
    private fun unbindLightControlService() {
        unbindService(mConnection)
        mLightControlServiceBound = false
    }

    /**
     * Every bind returns the same LocalBinder instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate()")

        // Preferences must be open before any message is handled, since nearly every handler
        // branch reads or commits them.
        mSharedPref = getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE)
        mState = STATE_IDLE

        // The handler uses the calling thread's looper, else the main looper. Messages from
        // intents, the binder and BLE are then processed one at a time on that looper's thread. If
        // neither looper existed, every post below would be skipped by its null check.
        mEventHandler = when {
            Looper.myLooper() != null -> {
                EventHandler(Looper.myLooper()!!)
            }
            Looper.getMainLooper() != null -> {
                EventHandler(Looper.getMainLooper()!!)
            }
            else -> {
                null
            }
        }

        // The listener reposts each BleWrapper response as a message with the same what, arg1,
        // arg2 and obj. BLE events therefore reach the state machine queued in order with local
        // requests.
        mBleWrapper = BleWrapper.get(application)
        mBleListener = object : BleWrapper.Listener {
            override fun onResponse(what: Int, arg1: Int, arg2: Int, obj: Any?) {
                if (mEventHandler != null) {
                    val message = mEventHandler!!.obtainMessage(what, arg1, arg2, obj)
                    mEventHandler!!.sendMessage(message)
                }
            }
        }
        mBleWrapper?.setListener(mBleListener)

        // Starts the asynchronous bind. Light commands issued before the connection callback are
        // skipped by the bound checks.
        bindLightControlService()

        // Cleared so that MSG_ELAPSED_TIME reports zero until a timer broadcast fills the fields.
        mStartTime = 0
        mMilliseconds = 0
        mHour = 0
        mMin = 0
        mSec = 0

        // Empty until the album_santi callback runs. sendEventConfigToSanti scans this list and
        // keeps file id 1 while it is empty.
        mSantiMediaItems = emptyList()

        // Subscribes to two media folders and watches playback state and now-playing metadata with
        // observeForever, which has no lifecycle owner. onDestroy therefore removes these same
        // observers and subscriptions by hand.
        mMusicServiceConnection = MusicServiceConnection.getInstance(applicationContext, ComponentName(applicationContext, MusicService::class.java))
        mMusicServiceConnection.subscribe("album_phone", mPhoneSubscriptionCallback)
        mMusicServiceConnection.subscribe("album_santi", mSantiSubscriptionCallback)
        mMusicServiceConnection.playbackState.observeForever(mPlaybackStateObserver)
        mMusicServiceConnection.nowPlaying.observeForever(mMediaMetadataObserver)
    }


    /**
     * The intent's EXTRA_REQUEST becomes the message code, and the intent itself becomes msg.obj,
     * so MSG_UPDATE_SETTINGS can read its extras. For example, EXTRA_REQUEST = MSG_SLEEP_MODE_STOP
     * (2) posts a stop. A MSG_SLEEP_MODE_START sent this way has arg1 0, which is RUN_SELF. A
     * missing extra yields -999, and nothing is posted.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.d(TAG, "onStartCommand()")

        val request: Int
        request = intent!!.getIntExtra(EXTRA_REQUEST, -999)    // -999: abnormal state

        if (request != -999) { // message processing
            if (mEventHandler != null) {
                val message = mEventHandler!!.obtainMessage(request, intent)
                mEventHandler!!.sendMessage(message)
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start intents arrive.
        return START_NOT_STICKY
    }

    /**
     * Tears down what onCreate set up. Removing all callbacks and messages drops pending timers
     * and queued requests. Nulling mEventHandler turns the guarded posts from later binder calls
     * into no-ops.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")

        unbindLightControlService()
        mBleWrapper?.unsetListener(mBleListener)
        mEventHandler?.removeCallbacksAndMessages(null)
        mEventHandler = null

        mMusicServiceConnection.unsubscribe("album_phone", mPhoneSubscriptionCallback)
        mMusicServiceConnection.unsubscribe("album_santi", mSantiSubscriptionCallback)
        mMusicServiceConnection.playbackState.removeObserver(mPlaybackStateObserver)
        mMusicServiceConnection.nowPlaying.removeObserver(mMediaMetadataObserver)
    }

    /**
     * Builds a MediaItemData for each child of album_phone. mediaId, iconUri and description
     * extras are asserted non-null, so a child without an icon URI or extras throws here. Duration
     * and media URI come from the extras with defaults. playbackRes is the icon state at load
     * time, taken from getResourceForMediaId.
     */
    private val mPhoneSubscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String,
                                      children: List<MediaBrowserCompat.MediaItem>) {

            Log.d(TAG, "[LOG_SLEEP_MODE] PHONE ------------------")
            mPhoneMediaItems = emptyList()
            mPhoneMediaItems = children.map {
                val subtitle = it.description.subtitle ?: ""
                Log.d(TAG, "[LOG_SLEEP_MODE] MediaItemData: " +
                        "mediaId: ${it.mediaId}, " +
                        "title: ${it.description.title}, " +
                        "subtitle: ${subtitle.toString()}, " +
                        "iconUri: ${it.description.iconUri}, " +
                        "isBrowsable: ${it.isBrowsable}, " +
                        "playbackRes: ${getResourceForMediaId(it.mediaId!!)}, " +
                        "duration: ${it.description.extras!!.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)}, " +
                        "mediaUri: ${it.description.extras!!.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "")}")
                MediaItemData(
                        it.mediaId!!,
                        it.description.title.toString(),
                        subtitle.toString(),
                        it.description.iconUri!!,
                        it.isBrowsable,
                        getResourceForMediaId(it.mediaId!!),
                        it.description.extras!!.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L),
                        it.description.extras!!.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "")
                )
            }
        }
    }

    /**
     * Same mapping as the phone callback, for album_santi. sendEventConfigToSanti and
     * sendEventConfigToSanti2 search this list to turn the chosen media id into a device file id,
     * splitting every id in it on '+'.
     */
    private val mSantiSubscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String,
                                      children: List<MediaBrowserCompat.MediaItem>) {

            Log.d(TAG, "[LOG_SLEEP_MODE] SANTI ------------------")
            mSantiMediaItems = emptyList()
            mSantiMediaItems = children.map {
                val subtitle = it.description.subtitle ?: ""
                Log.d(TAG, "[LOG_SLEEP_MODE] MediaItemData: " +
                        "mediaId: ${it.mediaId}, " +
                        "title: ${it.description.title}, " +
                        "subtitle: ${subtitle.toString()}, " +
                        "iconUri: ${it.description.iconUri}, " +
                        "isBrowsable: ${it.isBrowsable}, " +
                        "playbackRes: ${getResourceForMediaId(it.mediaId!!)}, " +
                        "duration: ${it.description.extras!!.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)}, " +
                        "mediaUri: ${it.description.extras!!.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "")}")
                MediaItemData(
                        it.mediaId!!,
                        it.description.title.toString(),
                        subtitle.toString(),
                        it.description.iconUri!!,
                        it.isBrowsable,
                        getResourceForMediaId(it.mediaId!!),
                        it.description.extras!!.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L),
                        it.description.extras!!.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "")
                )
            }
        }
    }

    /**
     * Last known playback state and metadata. They start at the library's empty placeholders, so
     * .state and getString can be read before the first observer call. The handler reads these
     * cached copies, not the LiveData, when deciding whether audio is playing.
     */
    private var mPlaybackState: PlaybackStateCompat = EMPTY_PLAYBACK_STATE
    private var mNowPlayingMetaData: MediaMetadataCompat = NOTHING_PLAYING

    /**
     * Each playback change also refreshes the metadata from nowPlaying. The cached pair is then
     * current even when only the state observer has fired.
     */
    private val mPlaybackStateObserver = object : Observer<PlaybackStateCompat?> {
        override fun onChanged(playbackState: PlaybackStateCompat?) {
            mPlaybackState = playbackState ?: EMPTY_PLAYBACK_STATE
            mNowPlayingMetaData = mMusicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING

            Log.e(TAG, "[LOG_SLEEP_MODE] ### playbackState: ${mPlaybackState.state}")
            Log.e(TAG, "[LOG_SLEEP_MODE] ### playbackState.isPlaying: ${mPlaybackState.state == PlaybackStateCompat.STATE_BUFFERING
                    || mPlaybackState.state == PlaybackStateCompat.STATE_PLAYING}")
            Log.e(TAG, "[LOG_SLEEP_MODE] ### metadata for playing now: ${mNowPlayingMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)}")
        }
    }

    /**
     * Updates only the metadata. A null value falls back to NOTHING_PLAYING, so later getString
     * calls need no null check.
     */
    private val mMediaMetadataObserver = object : Observer<MediaMetadataCompat?> {
        override fun onChanged(metadata: MediaMetadataCompat?) {
            mNowPlayingMetaData = metadata ?: NOTHING_PLAYING

            Log.e(TAG, "[LOG_SLEEP_MODE] ### mNowPlayingMetaData: ${mNowPlayingMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)}")
        }
    }

    /**
     * Returns the icon for an item. It is pause if mediaId is the now-playing id and the state is
     * PLAYING or BUFFERING, play if it is the now-playing id in any other state, and NO_RES (0)
     * otherwise. Example: with id X now playing in PAUSED, X gets the play icon and every other id
     * gets NO_RES.
     */
    private fun getResourceForMediaId(mediaId: String): Int {
        val isPrepared = mMusicServiceConnection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
        val playbackState = mMusicServiceConnection.playbackState.value
        val isPlaying = playbackState != null &&
                (playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                        playbackState.state == PlaybackStateCompat.STATE_BUFFERING)

        return when {
            isPrepared && isPlaying -> R.drawable.ic_pause_black_24dp
            isPrepared && !isPlaying -> R.drawable.ic_play_arrow_black_24dp
            else -> NO_RES
        }
    }

    /**
     * Toggles or starts playback. If the player is BUFFERING, PLAYING or PAUSED and mediaId equals
     * the now-playing id, the item is paused when playing or buffering. Otherwise it is played
     * when ACTION_PLAY, or ACTION_PLAY_PAUSE while paused, is allowed. Every other case starts
     * mediaId with playFromMediaId. Callers pass the current id to stop audio and a different id
     * to switch it.
     */
    private fun playMediaId(mediaId: String) {
        Log.d(TAG, "[LOG_SLEEP_MODE] playMediaId(mediaId: $mediaId) E")

        val nowPlaying = mMusicServiceConnection.nowPlaying.value
        val transportControls = mMusicServiceConnection.transportControls

        val playbackState = mMusicServiceConnection.playbackState.value
        // PAUSED counts as prepared here, so a paused item with the same id is resumed rather than
        // restarted.
        val isPrepared = playbackState != null &&
                (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                        playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                        playbackState.state == PlaybackStateCompat.STATE_PAUSED)
        Log.d(TAG, "[LOG_SLEEP_MODE] nowPlaying.id: ${nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)}")

        if (isPrepared && mediaId == nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
            mMusicServiceConnection.playbackState.value?.let { playbackState ->
                when {
                    playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                            playbackState.state == PlaybackStateCompat.STATE_BUFFERING -> {
                        transportControls.pause()
                        Log.d(TAG, "[LOG_SLEEP_MODE] playbackState.isPlaying")
                    }
                    // `and` is an infix call and binds tighter than !=, so this tests (actions and
                    // ACTION_PLAY) != 0.
                    playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L -> {
                        transportControls.play()
                        Log.d(TAG, "[LOG_SLEEP_MODE] playbackState.isPlayEnabled")
                    }
                    (playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L && playbackState.state == PlaybackStateCompat.STATE_PAUSED -> {
                        transportControls.play()
                        Log.d(TAG, "[LOG_SLEEP_MODE] playbackState.isPlayEnabled")
                    }
                    else -> {
                        Log.w(TAG, "[LOG_SLEEP_MODE] Playable item clicked but neither play nor pause are enabled! (mediaId=$mediaId)")
                    }
                }
            }
        } else {
            Log.d(TAG, "[LOG_SLEEP_MODE] Could't find match mediaId(mediaId: $mediaId, nowPlaying?.id: ${nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)}, isPrepared: $isPrepared)")
            // With no matching loaded item, an empty id makes the whole call do nothing.
            if (mediaId.isNotEmpty()) {
                transportControls.playFromMediaId(mediaId, null)
            }
        }
        Log.d(TAG, "[LOG_SLEEP_MODE] playMediaId() X")
    }

    // 안드로이드 오레오 이전 버전인지..
    fun isPreAndroidO(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O

    /**
     * Reloads settings from preferences, then lets the device's current values win for sleep mode,
     * level threshold, time threshold and motion flag. The sound flag is only compared, and its
     * value stays the one from preferences. If any checked value differed, the sleep, sound and
     * motion flags are committed and ACTION_SLEEP_MODE_NOTIFY_DATA_CHANGED is broadcast. With no
     * BleWrapper, or null objects from it, the preference values stand and nothing is written.
     */
    private fun syncSleepModeSettings() {

        mSleepMode = mSharedPref.getInt("pref_key_sleep_mode", 0)
        mSoundDetection = mSharedPref.getInt("pref_key_sound_detection", 0)
        // detection level이 변경됬을 시, 실제 값도 변경.
        val level = mSharedPref.getInt("pref_key_sound_detection_level", 2)
        if (level == 0) {
            mSoundDetectionLevelThreshold = 7
            mSoundDetectionTimeThreshold = 10000
            Log.i(TAG, "[LOG_SLEEP_MODE] syncSleepModeSettings: 0 mSoundDetectionLevelThreshold: $mSoundDetectionLevelThreshold, mSoundDetectionTimeThreshold: $mSoundDetectionTimeThreshold")
        } else if (level == 1) {
            mSoundDetectionLevelThreshold = 5
            mSoundDetectionTimeThreshold = 5000
            Log.i(TAG, "[LOG_SLEEP_MODE] syncSleepModeSettings: 1 mSoundDetectionLevelThreshold: $mSoundDetectionLevelThreshold, mSoundDetectionTimeThreshold: $mSoundDetectionTimeThreshold")
        } else {
            mSoundDetectionLevelThreshold = 3
            mSoundDetectionTimeThreshold = 3000
            Log.i(TAG, "[LOG_SLEEP_MODE] syncSleepModeSettings: 2 mSoundDetectionLevelThreshold: $mSoundDetectionLevelThreshold, mSoundDetectionTimeThreshold: $mSoundDetectionTimeThreshold")
        }

        mAudioEnable = mSharedPref.getInt("pref_key_sleep_audio_enable", 0)
        mAudioMediaId = mSharedPref.getString("pref_key_sleep_audio_media_id", "3+1+nightfall")
        mAudioDisplayName = mSharedPref.getString("pref_key_sleep_audio_display_name", "")
        // Defaults apply only to keys never written. The audio and light durations default to 15 *
        // 60 * 1000 = 900000 ms.
        mAudioDuration = mSharedPref.getLong("pref_key_sleep_audio_duration", 15 * 60 * 1000L)
        mAudioVolume = mSharedPref.getInt("pref_key_sleep_audio_volume", 4)

        mLightEnable = mSharedPref.getInt("pref_key_sleep_light_enable", 0);
        mBrightness = mSharedPref.getInt("pref_key_sleep_mode_light_brightness", 2)
        mLightRed = mSharedPref.getInt("pref_key_sleep_mode_light_red", 0xFF)
        mLightGreen = mSharedPref.getInt("pref_key_sleep_mode_light_green", 0x00)
        mLightBlue = mSharedPref.getInt("pref_key_sleep_mode_light_blue", 0x00)
        mLightName = mSharedPref.getString("pref_key_sleep_mode_light_name", "")
        mLightDuration = mSharedPref.getLong("pref_key_sleep_light_duration", 15 * 60 * 1000L)

        Log.d(TAG, "[LOG_SLEEP_MODE] ## syncSleepModeSettings::Sleep Mode Settings Start (reading from preference) ##")
        Log.d(TAG, "mSleepMode: $mSleepMode")
        Log.d(TAG, "mSoundDetection: $mSoundDetection")
        Log.d(TAG, "mSoundDetectionLevelThreshold: $mSoundDetectionLevelThreshold")
        Log.d(TAG, "mSoundDetectionTimeThreshold: $mSoundDetectionTimeThreshold")
        Log.d(TAG, "mAudioEnable: $mAudioEnable")
        Log.d(TAG, "mAudioMediaId: $mAudioMediaId")
        Log.d(TAG, "mAudioDisplayName: $mAudioDisplayName")
        Log.d(TAG, "mAudioDuration: $mAudioDuration")
        Log.d(TAG, "mAudioVolume: $mAudioVolume")
        Log.d(TAG, "mBrightness: $mBrightness")

        Log.d(TAG, "mCustomLightEnable: $mLightEnable")
        Log.d(TAG, "mCustomLightRed: $mLightRed")
        Log.d(TAG, "mCustomLightGreen: $mLightGreen")
        Log.d(TAG, "mCustomLightBlue: $mLightBlue")
        Log.d(TAG, "mCustomLightName: $mLightName")
        Log.d(TAG, "mCustomLightDuration: $mLightDuration")
        Log.d(TAG, "[LOG_SLEEP_MODE] ## Sleep Mode Settings End ##")


        // Either object may be null when there is no BleWrapper; each comparison below checks for
        // that.
        val eventConfigs = mBleWrapper?.getEventConfigs()
        val systemSettings = mBleWrapper?.getSystemSettings()

        var needToUpdate = false

        if (systemSettings != null && mSleepMode != systemSettings.getSleepMode()) {
            Log.i(TAG, "[SYNC] mSleepMode(app: $mSleepMode, santi: ${systemSettings.getSleepMode()}) is different from Santi")
            needToUpdate = true
            mSleepMode = systemSettings.getSleepMode()
        }
        if (eventConfigs != null && mSoundDetection != eventConfigs.getSoundEventEnabled()) {
            Log.i(TAG, "[SYNC] mSoundDetection(app: $mSoundDetection, santi: " + eventConfigs.getSoundEventEnabled() + ") is different from Santi")
            needToUpdate = true
        }
        // Example: a stored level of 1 gives 5. If the device reports 4, the field becomes 4 and
        // needToUpdate is set, but the stored level preference is left unchanged.
        if (eventConfigs != null && mSoundDetectionLevelThreshold != eventConfigs.getSoundLevelThreshold()) {
            Log.i(TAG, "[SYNC] mSoundDetectionLevelThreshold(app: $mSoundDetectionLevelThreshold, santi: " + eventConfigs.getSoundLevelThreshold() + ") is different from Santi($eventConfigs.soundLevelThreshold)")
            needToUpdate = true
            mSoundDetectionLevelThreshold = eventConfigs.getSoundLevelThreshold()
        }
        if (eventConfigs != null && mSoundDetectionTimeThreshold != eventConfigs.getSoundTimeThreshold()) {
            Log.i(TAG, "[SYNC] mSoundDetectionTimeThreshold(app: $mSoundDetectionTimeThreshold, santi: " + eventConfigs.getSoundTimeThreshold() + ") is different from Santi($eventConfigs.soundTimeThreshold)")
            needToUpdate = true
            // A device time of 0 still sets needToUpdate but is not copied. Example: level 1 gives
            // 5000 ms; a device value of 0 leaves 5000, and a device value of 4000 replaces it.
            if (eventConfigs.getSoundTimeThreshold() != 0) {
                mSoundDetectionTimeThreshold = eventConfigs.getSoundTimeThreshold()
            }
        }
        // The motion flag is read from preferences only here, then replaced by the device value
        // when they differ.
        mMotionDetection = mSharedPref.getInt("pref_key_motion_detection", 0)
        if (eventConfigs != null && mMotionDetection != eventConfigs.getMotionEventEnabled()) {
            Log.i(TAG, "[SYNC::before] mMotionDetection(app: $mMotionDetection, santi: " + eventConfigs.getMotionEventEnabled() + ") is different from Santi")
            needToUpdate = true
            mMotionDetection = eventConfigs.getMotionEventEnabled()
            Log.d(TAG, "[SYNC::after] mMotionDetection: $mMotionDetection")
        }
        // Thresholds taken from the device are not written back. Only the three flags are
        // committed, synchronously with commit().
        if (needToUpdate) {
            val editor = mSharedPref.edit()
            editor.putInt("pref_key_sleep_mode", mSleepMode)
            editor.putInt("pref_key_sound_detection", mSoundDetection)
            editor.putInt("pref_key_motion_detection", mMotionDetection)
            editor.commit()
        }
        // Receivers learn that stored flags changed. The broadcast carries no extras.
        if (needToUpdate) {
            val intent = Intent(ACTION_SLEEP_MODE_NOTIFY_DATA_CHANGED)
            sendBroadcast(intent)
        }
    }

    /**
     * Copies every setting from a settings intent into fields, without touching preferences.
     * Missing extras fall back to defaults that differ from syncSleepModeSettings: level threshold
     * 3, time threshold 5000 ms, audio and light durations 1800000 ms (30 min) and brightness 4.
     * String extras become null. The device is written only when EXTRA_DONT_SEND is present and
     * false.
     */
    private fun updateSleepModeSettings(intent: Intent) {
        mSleepMode = intent!!.getIntExtra(EXTRA_SLEEP_MODE, 0)
        mSoundDetection = intent!!.getIntExtra(EXTRA_SOUND_DETECTION, 0)
        mSoundDetectionLevelThreshold = intent!!.getIntExtra(EXTRA_SOUND_DETECTION_LEVEL_THRESHOLD, 3)
        mSoundDetectionTimeThreshold = intent!!.getIntExtra(EXTRA_SOUND_DETECTION_TIME_THRESHOLD, 5000)
        mAudioEnable = intent!!.getIntExtra(EXTRA_AUDIO_ENABLE, 0)
        mAudioMediaId = intent!!.getStringExtra(EXTRA_AUDIO_MEDIA_ID)
        mAudioDisplayName = intent!!.getStringExtra(EXTRA_AUDIO_DISPLAY_NAME)
        mAudioDuration = intent!!.getLongExtra(EXTRA_AUDIO_DURATION, 30 * 60 * 1000L)
        mAudioVolume = intent!!.getIntExtra(EXTRA_AUDIO_VOLUME, 4)

        mLightEnable = intent!!.getIntExtra(EXTRA_LIGHT_ENABLE, 0);
        mBrightness = intent!!.getIntExtra(EXTRA_LIGHT_BRIGHTNESS, 4)
        // Colour extras default to the current field values, so an intent without them keeps the
        // previous colour.
        mLightRed = intent!!.getIntExtra(EXTRA_LIGHT_RED, mLightRed)
        mLightGreen = intent!!.getIntExtra(EXTRA_LIGHT_GREEN, mLightGreen)
        mLightBlue = intent!!.getIntExtra(EXTRA_LIGHT_BLUE, mLightBlue)
        mLightName = intent!!.getStringExtra(EXTRA_LIGHT_NAME)
        mLightDuration = intent!!.getLongExtra(EXTRA_LIGHT_DURATION, 30 * 60 * 1000L)

        Log.d(TAG, "[LOG_SLEEP_MODE] ## updateSleepModeSettings::Sleep Mode Settings Start ##")
        Log.d(TAG, "mSleepMode: $mSleepMode")
        Log.d(TAG, "mSoundDetection: $mSoundDetection")
        Log.d(TAG, "mSoundDetectionLevelThreshold: $mSoundDetectionLevelThreshold")
        Log.d(TAG, "mSoundDetectionTimeThreshold: $mSoundDetectionTimeThreshold")
        Log.d(TAG, "mAudioEnable: $mAudioEnable")
        Log.d(TAG, "mAudioMediaId: $mAudioMediaId")
        Log.d(TAG, "mAudioDisplayName: $mAudioDisplayName")
        Log.d(TAG, "mAudioDuration: $mAudioDuration")
        Log.d(TAG, "mAudioVolume: $mAudioVolume")
        Log.d(TAG, "mBrightness: $mBrightness")

        Log.d(TAG, "mCustomLightEnable: $mLightEnable")
        Log.d(TAG, "mCustomLightRed: $mLightRed")
        Log.d(TAG, "mCustomLightGreen: $mLightGreen")
        Log.d(TAG, "mCustomLightBlue: $mLightBlue")
        Log.d(TAG, "mCustomLightName: $mLightName")
        Log.d(TAG, "mCustomLightDuration: $mLightDuration")
        Log.d(TAG, "[LOG_SLEEP_MODE] ## Sleep Mode Settings End ##")

        // The intent must carry EXTRA_DONT_SEND = false to reach the device. In that case it also
        // needs EXTRA_AUDIO_MEDIA_ID, because sendEventConfigToSanti2 splits the media id after a
        // non-null assertion.
        val dontSend = intent.getBooleanExtra(EXTRA_DONT_SEND, true)

        if (!dontSend) {
            Log.d(TAG, "going to send sleep mode settings to device")
            sendEventConfigToSanti2()
        }
    }

    /**
     * Fills the event config object from BleWrapper with the current fields and writes it with
     * writeSoundMotionEventsToBle. Sound events are enabled only while mSleepMode is not 0, which
     * is why STOP sets mSleepMode to 0 before calling this. Requires non-null mBleWrapper and
     * mAudioMediaId. The first '+' segment of the media id must be an integer, or parseInt throws.
     */
    private fun sendEventConfigToSanti() {
        val eventConfigs = mBleWrapper!!.getEventConfigs()

        // if sleep mode is off, device must be also off.
        if (mSleepMode == 0) {
            eventConfigs.setSoundEventEnabled(0)
        } else {
            eventConfigs.setSoundEventEnabled(mSoundDetection)
        }
        eventConfigs.setSoundLevelThreshold(mSoundDetectionLevelThreshold)
        eventConfigs.setSoundTimeThreshold(mSoundDetectionTimeThreshold)

        // Media ids are split on '+'. Segment 0 is parsed as an integer type, segment 1 is read as
        // the device file index, and segment 2 is compared by name.
        val ss = mAudioMediaId!!.split("+")
        val type = Integer.parseInt(ss[0])


        // For a type other than 0 or 1, the file id is the index segment of the list item whose
        // whole id equals mAudioMediaId; with no match it stays 1. Example: mAudioMediaId
        // '3+9+waves', with an identical item in the list, gives file id 9.
        if (type != 0 && type != 1) {
            var index = 1
            eventConfigs.setFileId(index)

            for (uampItem in mSantiMediaItems) {
                if (uampItem.mediaId == mAudioMediaId) {
                    val s = uampItem.mediaId.split("+")
                    index = Integer.parseInt(s[1])
                    eventConfigs.setFileId(index)
                    Log.d(TAG, "[LOG_SLEEP_MODE] mAudioMediaId: $mAudioMediaId exists on Santi")
                }
            }
            Log.d(TAG, "[LOG_SLEEP_MODE] aEventConfigs.fileId: " + eventConfigs.getFileId())
        } else {
            // match by the name part of the media id
            var index = 1
            // For type 0 or 1, items are matched on segment 2 alone, and the last matching item
            // wins. Example: mAudioMediaId '0+2+waves' with items '3+5+rain' and '3+9+waves' gives
            // file id 9. Every item id needs at least three segments here, or s[2] throws.
            eventConfigs.setFileId(index)

            for (uampItem in mSantiMediaItems) {
                val s = uampItem.mediaId.split("+")
                if (s[2] == ss[2]) {
                    index = Integer.parseInt(s[1])
                    eventConfigs.setFileId(index)
                    Log.d(TAG, "[LOG_SLEEP_MODE] mAudioMediaId: $mAudioMediaId exists on Santi")
                }
            }
            Log.d(TAG, "[LOG_SLEEP_MODE] aEventConfigs.fileId: " + eventConfigs.getFileId() + "")
        }

        // Duration is sent in whole seconds, and 0 is sent as 0xFFFF, which the log names as
        // infinite play. Example: 900000 ms becomes 900, and 1500 ms becomes 1 because the
        // division truncates.
        if (mAudioDuration == 0L) {
            eventConfigs.setPlayDuration(0xFFFF)
            Log.d(TAG, "[LOG_SLEEP_MODE] PLAY_INFINIT...")
        } else {
            eventConfigs.setPlayDuration((mAudioDuration / 1000).toInt())
        }

        // Motion thresholds are fixed here at 8 and 5000, while sendEventConfigToSanti2 uses 16
        // and 10000.
        eventConfigs.setMotionEventEnabled(mMotionDetection)
        eventConfigs.setMotionLevelThreshold(8)
        eventConfigs.setMotionTimeThreshold(5000)

        if (mBleWrapper != null) {
            mBleWrapper!!.writeSoundMotionEventsToBle()
        }
    }

    /**
     * Same file-id and duration mapping as sendEventConfigToSanti, reached from
     * updateSleepModeSettings. Here the sound flag is written as mSoundDetection whatever
     * mSleepMode is. The index segment stays a string until toInt. The motion thresholds are 16
     * and 10000.
     */
    private fun sendEventConfigToSanti2() {
        val aEventConfigs = mBleWrapper!!.getEventConfigs()
        aEventConfigs.setSoundEventEnabled(mSoundDetection)

        aEventConfigs.setSoundLevelThreshold(mSoundDetectionLevelThreshold)
        aEventConfigs.setSoundTimeThreshold(mSoundDetectionTimeThreshold)

        val ss = mAudioMediaId!!.split("+")
        var index: String
        val type = Integer.parseInt(ss[0])

        if (type != 0 && type != 1) {
            index = "1"
            aEventConfigs.setFileId(index.toInt())

            for (uampItem in mSantiMediaItems) {
                if (uampItem.mediaId.equals(mAudioMediaId)) {
                    val s = uampItem.mediaId.split("+")
                    index = s[1]
                    aEventConfigs.setFileId(index.toInt())
                    Log.e(TAG, "[LOG_SLEEP_MODE] mAudioMediaId: $mAudioMediaId exists on Santi")
                }
            }
            Log.e(TAG, "[LOG_SLEEP_MODE] aEventConfigs.fileId: " + aEventConfigs.getFileId() + "")
        } else {
                // match by the name part of the media id
                index = "1"
                aEventConfigs.setFileId(index.toInt())

                for (uampItem in mSantiMediaItems) {
                    val s = uampItem.mediaId.split("+")
                    if (s[2] == ss[2]) {
                        index = s[1]
                        aEventConfigs.setFileId(index.toInt())
                        Log.e(TAG, "[LOG_SLEEP_MODE] mAudioMediaId: $mAudioMediaId exists on Santi")
                    }
                }
            Log.e(TAG, "[LOG_SLEEP_MODE] aEventConfigs.fileId: " + aEventConfigs.getFileId() + "")

        }

        if (mAudioDuration == 0L) {
            aEventConfigs.setPlayDuration(0xFFFF)
            Log.d(TAG, "PLAY_INFINITE..")
        } else {
            aEventConfigs.setPlayDuration((mAudioDuration / 1000).toInt())
        }

        aEventConfigs.setMotionEventEnabled(mMotionDetection)
        aEventConfigs.setMotionLevelThreshold(16)
        aEventConfigs.setMotionTimeThreshold(10000)

        if (mBleWrapper != null) {
            mBleWrapper!!.writeSoundMotionEventsToBle()
        }
    }

    /**
     * Sets the sleep flag on the system settings object returned by BleWrapper, then asks
     * BleWrapper to write the system settings over BLE. Callers set mSleepMode first: START sets 1
     * and STOP sets 0.
     */
    private fun sendSleepModeToSanti() {
        // write the current sleep mode to the device
        if (mBleWrapper != null) {
            val systemSettings = mBleWrapper!!.getSystemSettings()
            if (systemSettings != null) {
                systemSettings.setSleepMode(mSleepMode)
            }
        }
        if (mBleWrapper != null) {
            mBleWrapper!!.writeSystemSettingsToBle()
        }
    }

    /**
     * Two-level dispatch, first on mState and then on msg.what. Each state handles its own set of
     * codes and logs the rest as unknown, so a code acts only in the states that list it. For
     * example, MSG_SLEEP_MODE_STOP, MSG_ON_CHANGE, MSG_ELAPSED_TIME and the sampling messages do
     * nothing while idle.
     */
    inner class EventHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            when (mState) {
                STATE_IDLE -> {
                    when (msg.what) {
                        // Reached 2000 ms after BleWrapper reports WHAT_INIT_END. If sleep mode is
                        // already on after syncing (from preferences or the device), the state
                        // machine re-enters the running state with RUN_SELF, which does not send
                        // the settings to the device again.
                        MSG_INIT -> {
                            Log.i(TAG, "<-- IDLE::MSG_INIT")

                            syncSleepModeSettings()

                            if (mSleepMode == 1) {
                                if (mEventHandler != null) {
                                    val msg = mEventHandler!!.obtainMessage(MSG_SLEEP_MODE_START, RUN_SELF, NO_RES)
                                    mEventHandler!!.sendMessage(msg)
                                }
                            }
                        }
                        // Delays the sync by 2000 ms after BLE init ends. The running state has
                        // the same branch.
                        BleWrapper.WHAT_INIT_END -> {
                            Log.i(TAG, "<-- IDLE::BleWrapper.WHAT_INIT_END")
                            if (mEventHandler != null) {
                                var msg = mEventHandler!!.obtainMessage(MSG_INIT)
                                mEventHandler!!.sendMessageDelayed(msg, 2000)
                            }
                        }
                        // Pending audio and light timers from an earlier session are removed
                        // before new ones are scheduled. The state then switches to running, so
                        // messages posted from here on are handled by the running branch.
                        MSG_SLEEP_MODE_START -> {
                            Log.i(TAG, "<-- IDLE::MSG_START(" + msg.arg1 + " [0: run self, 1: on demand])")

                            if (mEventHandler != null) {
                                mEventHandler!!.removeMessages(MSG_ON_AUDIO_TIMER_EXPIRED)
                                mEventHandler!!.removeMessages(MSG_ON_LIGHT_TIMER_EXPIRED)
                            }

                            // change to 'STATE_RUNNING'
                            mState = STATE_RUNNING

                            // on demand v.s. run self
                            if (msg.arg1 == ON_DEMAND) {
                                // On demand, mSleepMode is set to 1 and committed before
                                // sendEventConfigToSanti, so the device gets sound events enabled,
                                // and before sendSleepModeToSanti, which sends this flag.
                                Log.d(TAG, "Run on demand...")

                                mSleepMode = 1
                                val editor = mSharedPref.edit()
                                editor.putInt("pref_key_sleep_mode", mSleepMode)
                                editor.commit()

                                sendEventConfigToSanti()
                                sendSleepModeToSanti()

                                // When light is enabled, the light gets mode 1 with the stored
                                // colour, brightness and duration 0, plus an off timer after
                                // mLightDuration unless that is 0 or -999. Otherwise it gets mode
                                // 0 with duration -999. Example: mLightDuration 900000 posts
                                // MSG_ON_LIGHT_TIMER_EXPIRED 15 minutes later.
                                if (mLightControlServiceBound) {
                                    val bundle = LightBundle()
                                    if (mLightEnable == 1) {
                                        Log.e(TAG, "[LOG_SLEEP_MODE] mLightEnable ON(mLightDuration: $mLightDuration)")
                                        bundle.setBrightness(mBrightness)
                                        bundle.setLightMode(1)
                                        bundle.setLightRed(mLightRed)
                                        bundle.setLightGreen(mLightGreen)
                                        bundle.setLightBlue(mLightBlue)
                                        bundle.setLightDuration(0)
                                        if (mLightDuration != 0L && mLightDuration != (-999).toLong() && mEventHandler != null) {
                                            val message = mEventHandler!!.obtainMessage(MSG_ON_LIGHT_TIMER_EXPIRED)
                                            mEventHandler!!.sendMessageDelayed(message, mLightDuration!!)
                                        }
                                    } else {
                                        Log.e(TAG, "[LOG_SLEEP_MODE] mLightEnable OFF")
                                        bundle.setBrightness(mBrightness)
                                        bundle.setLightMode(0)
                                        bundle.setLightRed(mLightRed)
                                        bundle.setLightGreen(mLightGreen)
                                        bundle.setLightBlue(mLightBlue)
                                        bundle.setLightDuration((-999).toLong())
                                    }
                                    // The bundle is applied in one call. With light disabled, this
                                    // still sends mode 0, so the light goes off when sleep mode
                                    // starts.
                                    mLightControlService!!.biSetLight(bundle)
                                }

                                // The play timer (0 for a duration of 0 or -999, else the duration
                                // in ms) and the volume are sent as custom commands first.
                                // Playback then starts only if the cached state is not already
                                // buffering or playing, since calling playMediaId on the item
                                // already playing would pause it.
                                if (mAudioEnable == 1) {
                                    Log.e(TAG, "[LOG_SLEEP_MODE] mAudioEnable ON")
                                    if (mAudioMediaId != null) {
                                        val bundle = Bundle()

                                        if (mAudioDuration == 0L || mAudioDuration == (-999).toLong()) {
                                            bundle.putLong("com.example.android.uamp.command.extra.play_timer", 0)
                                            bundle.putBoolean("com.example.android.uamp.command.extra.play_timer_forced_update", true)
                                        } else {
                                            bundle.putLong("com.example.android.uamp.command.extra.play_timer", mAudioDuration!!)
                                            bundle.putBoolean("com.example.android.uamp.command.extra.play_timer_forced_update", true)
                                        }
                                        // Replies are ignored; the empty lambda only fills the
                                        // callback parameter of sendCommand.
                                        mMusicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.SET_PLAY_TIMER", bundle) { _, _ -> }


                                        val bundle2 = Bundle()
                                        bundle2.putInt("com.example.android.uamp.command.extra.volume", mAudioVolume)
                                        mMusicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.SET_VOLUME", bundle2) { _, _ -> }

                                        if (mPlaybackState.state != PlaybackStateCompat.STATE_BUFFERING &&
                                                mPlaybackState.state != PlaybackStateCompat.STATE_PLAYING)
                                            playMediaId(mAudioMediaId!!)// play again..
                                    }
                                } else {
                                    // With audio disabled, anything playing is paused by passing
                                    // its own id to playMediaId.
                                    Log.e(TAG, "[LOG_SLEEP_MODE] mAudioEnable OFF")
                                    if (mPlaybackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                                            mPlaybackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                        val currentPlayingId = mNowPlayingMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                                        if (currentPlayingId != null) {
                                            playMediaId(currentPlayingId)
                                        }
                                    }
                                }
                            } else {    // if (msg.arg1 == RUN_SELF)
                                Log.d(TAG, "Run Self...")
                            }

                            // The notification is created in both start modes. STOP and a BLE
                            // disconnect later call stopForeground(true).
                            if (isPreAndroidO()) {
                                HandleNotifications.PreO.createNotification(this@SleepModeService)
                            } else {
                                HandleNotifications.O.createNotification(this@SleepModeService)
                            }

                            // The service counts elapsed time itself only when the stored version
                            // pair is below 1.24. In that case MSG_ON_CHANGE fires after 100 ms
                            // and then once a minute. Example: 1.23 or 0.x start the timer, and
                            // 1.24 or 2.0 do not.
                            val majorVer = mSharedPref.getInt("pref_key_santi_app_maj_version", 0)
                            val minorVer = mSharedPref.getInt("pref_key_santi_app_min_version", 0)
                            if (majorVer < 1 || majorVer == 1 && minorVer < 24) {
                                mStartTime = System.currentTimeMillis()
                                if (mEventHandler != null) {
                                    val message = mEventHandler!!.obtainMessage(MSG_ON_CHANGE)
                                    mEventHandler!!.sendMessageDelayed(message, 100)    // after 100 msec, will be expired
                                }
                                Log.e(TAG, "[LOG_SLEEP_MODE] Timer started!")
                            }

                            Log.e(TAG, "[LOG_SLEEP_MODE] S -------------------")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mSleepMode: $mSleepMode")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mSoundDetection: $mSoundDetection")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mSoundDetectionLevelThreshold: $mSoundDetectionLevelThreshold")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mSoundDetectionTimeThreshold: $mSoundDetectionTimeThreshold")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mAudioEnable: $mAudioEnable")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mAudioMediaId: $mAudioMediaId")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mAudioDisplayName: $mAudioDisplayName")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mAudioDuration: $mAudioDuration")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mAudioVolume: $mAudioVolume")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mBrightness: $mBrightness")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mLightEnable: $mLightEnable")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mLightRed: $mLightRed")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mLightGreen: $mLightGreen")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mLightBlue: $mLightBlue")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mLightName: $mLightName")
                            Log.d(TAG, "[LOG_SLEEP_MODE] mLightDuration: $mLightDuration")
                            Log.e(TAG, "[LOG_SLEEP_MODE] E -------------------")
                        }
                        // Settings intents arrive here from onStartCommand with the intent as
                        // msg.obj. The running state has the same branch.
                        MSG_UPDATE_SETTINGS -> {
                            Log.i(TAG, "<-- IDLE::MSG_UPDATE_SETTINGS")

                            updateSleepModeSettings(msg.obj as Intent)
                        }
                        // Sound or motion reports (eventActive 1 to 3) are handled even while
                        // idle, but every action they trigger requires mSleepMode == 1.
                        BleWrapper.WHAT_SOUND_MOTION_DATA_RECEIVED -> {
                            Log.i(TAG, "<-- IDLE::WHAT_SOUND_MOTION_DATA_RECEIVED")

                            val data = msg.obj as SoundMotionData

                            Log.i(TAG, "evtActive: " + data.getEventActive() +
                                    ", soundEvtCnt: " + data.getSoundEventCount() +
                                    ", motionEvtCnt: " + data.getMotionEventCount() +
                                    ", noiseSample: " + data.getNoiseSample() +
                                    ", motionSample: " + data.getMotionSample())
                            Log.d(TAG, "mSleepMode: $mSleepMode" +
                                    ", mSoundDetection: $mSoundDetection" +
                                    ", mMotionDetection: $mMotionDetection")

                            // 우선 sound 또는 motion이 검출되면, sleep mode settings에 따라,
                            // Audio와 Ambient Light를 수행한다. 이에 대한 Timer도 구동한다.
                            // event active: 1 = sound, 2 = motion, 3 = sound and motion
                            if (data.getEventActive() == 1 ||
                                    data.getEventActive() == 2 ||
                                    data.getEventActive() == 3) {
                                // A sound broadcast needs sleep mode and sound detection on, and
                                // eventActive 1 or 3. The data goes out with eventActive set to 1.
                                // Motion below follows the same pattern with 2.
                                if (mSleepMode == 1 && mSoundDetection == 1 &&
                                        (data.getEventActive() == 1 || data.getEventActive() == 3)) {
                                    val intent = Intent(ACTION_SLEEP_MODE_SOUND_DETECTED)

                                    data.setEventActive(1)
                                    intent.putExtra(EXTRA_SOUND_DETECTION, data)
                                    sendBroadcast(intent)
                                }
                                if (mSleepMode == 1 && mMotionDetection == 1 &&
                                        (data.getEventActive() == 2 || data.getEventActive() == 3)) {
                                    val intent = Intent(ACTION_SLEEP_MODE_MOTION_DETECTED)

                                    data.setEventActive(2)
                                    intent.putExtra(EXTRA_MOTION_DETECTION, data)
                                    sendBroadcast(intent)
                                }

                                // Either detector enabled under sleep mode triggers light and
                                // audio. The light is switched on only if biGetLight reports mode
                                // 0, so a light already on keeps its settings and gets no new off
                                // timer. This path calls mLightControlService without the bound
                                // check, so the light service must be connected by then.
                                if (mSleepMode == 1 && mSoundDetection == 1 ||
                                        mSleepMode == 1 && mMotionDetection == 1) {

                                    if (mLightEnable == 1) {
                                        // 현재 밝기 정보를 가져오고, custom settings에 기록되어진 sleep mode 시작시 밝기로 설정한다.
                                        val curBundle = mLightControlService!!.biGetLight()
                                        if (curBundle.getLightMode() == 0) {    // if off
                                            val bundle = LightBundle()
                                            bundle.setBrightness(mBrightness)
                                            bundle.setLightMode(1)
                                            bundle.setLightRed(mLightRed)
                                            bundle.setLightGreen(mLightGreen)
                                            bundle.setLightBlue(mLightBlue)
                                            bundle.setLightDuration(0L)
                                            mLightControlService!!.biSetLight(bundle)
                                            Log.d(TAG, "## SleepMode::Light ON")

                                            if (mLightDuration != 0L && mLightDuration != (-999).toLong() && mEventHandler != null) {
                                                val msg = mEventHandler!!.obtainMessage(MSG_ON_LIGHT_TIMER_EXPIRED)
                                                mEventHandler!!.sendMessageDelayed(msg, mLightDuration!!)
                                            }
                                        }
                                    }
                                    // If something is playing and it is not the chosen id,
                                    // playMediaId switches to the chosen item; if the chosen item
                                    // is already playing, nothing changes. If nothing is playing,
                                    // the play timer is sent first and then the item starts.
                                    // Volume is not sent on this path.
                                    if (mAudioEnable == 1) {
                                        val audioMediaId = mAudioMediaId
                                        if (audioMediaId != null) {

                                            if (mPlaybackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                                                    mPlaybackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                                val currentPlayingId = mNowPlayingMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                                                if (currentPlayingId != audioMediaId) {
                                                    // force to change
                                                    playMediaId(audioMediaId)
                                                    Log.e(TAG, "[LOG_SLEEP_MODE] >>> force to play: $audioMediaId")
                                                } else {
                                                    Log.e(TAG, "[LOG_SLEEP_MODE] >>> already playing: $audioMediaId")
                                                }
                                            } else {
                                                val bundle = Bundle()
                                                if (mAudioDuration == 0L || mAudioDuration == (-999).toLong()) {
                                                    bundle.putLong("com.example.android.uamp.command.extra.play_timer", 0)
                                                    bundle.putBoolean("com.example.android.uamp.command.extra.play_timer_forced_update", true)
                                                } else {
                                                    bundle.putLong("com.example.android.uamp.command.extra.play_timer", mAudioDuration!!)
                                                    bundle.putBoolean("com.example.android.uamp.command.extra.play_timer_forced_update", true)
                                                }
                                                mMusicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.SET_PLAY_TIMER", bundle) { _, _ -> }
                                                playMediaId(audioMediaId)
                                                Log.e(TAG, "[LOG_SLEEP_MODE] >>>. force to play: $audioMediaId")
                                            }
                                        }
                                    }
                                }
                            } else if (data.getEventActive() == SOUND_EVENT_SAMPLING_CANCELED) {
                                // the device's answer to a stop during sampling: screens close the sampling dialog
                                val intent = Intent(ACTION_SLEEP_MODE_SOUND_DETECTED)
                                // Of the codes 11 to 17, only this one is handled while idle. It
                                // is forwarded at once, without the sampling messages used in the
                                // running state.
                                intent.putExtra(EXTRA_SOUND_DETECTION, data)
                                sendBroadcast(intent)
                            }
                        }
                        else -> {
                            Log.w(TAG, "<-- IDLE::Unknown message type 0x" + Integer.toHexString(msg.what))
                        }
                    }
                }
                STATE_RUNNING -> {
                    when (msg.what) {
                        // After a resync, sleep mode turned off on the device or in preferences
                        // ends the session by posting MSG_SLEEP_MODE_STOP. Otherwise the
                        // notification is created again.
                        MSG_INIT -> {
                            Log.i(TAG, "<-- RUNNING::MSG_INIT")

                            syncSleepModeSettings()

                            if (mSleepMode == 0) {
                                if (mEventHandler != null) {
                                    val message = mEventHandler!!.obtainMessage(MSG_SLEEP_MODE_STOP)
                                    mEventHandler!!.sendMessage(message)
                                }
                            } else if (isPreAndroidO()) {
                                HandleNotifications.PreO.createNotification(this@SleepModeService)
                            } else {
                                HandleNotifications.O.createNotification(this@SleepModeService)
                            }
                        }
                        // When already running, settings are synced again, and work is redone only
                        // if sleep mode now reads 0. Sleep mode is then switched back on, and the
                        // device, light and audio are set as in the idle on-demand path. arg1 is
                        // not consulted, and neither the notification nor the elapsed timer is
                        // restarted.
                        MSG_SLEEP_MODE_START -> {
                            Log.i(TAG, "<-- RUNNING::MSG_START(" + msg.arg1 + " [0: run self, 1: on demand])")

                            syncSleepModeSettings()

                            if (mSleepMode == 0) {
                                Log.d(TAG, "sleep mode is now OFF")

                                mSleepMode = 1
                                val editor = mSharedPref.edit()
                                editor.putInt("pref_key_sleep_mode", mSleepMode)
                                editor.commit()

                                sendEventConfigToSanti()
                                sendSleepModeToSanti()

                                if (mLightControlServiceBound) {
                                    val bundle = LightBundle()
                                    if (mLightEnable == 1) {
                                        Log.e(TAG, "[LOG_SLEEP_MODE] mLightEnable ON(mLightDuration: $mLightDuration)")
                                        bundle.setBrightness(mBrightness)
                                        bundle.setLightMode(1)
                                        bundle.setLightRed(mLightRed)
                                        bundle.setLightGreen(mLightGreen)
                                        bundle.setLightBlue(mLightBlue)
                                        bundle.setLightDuration(0)
                                        if (mLightDuration != 0L && mLightDuration != (-999).toLong() && mEventHandler != null) {
                                            val message = mEventHandler!!.obtainMessage(MSG_ON_LIGHT_TIMER_EXPIRED)
                                            mEventHandler!!.sendMessageDelayed(message, mLightDuration)
                                        }
                                    } else {
                                        Log.e(TAG, "[LOG_SLEEP_MODE] mLightEnable OFF")
                                        bundle.setBrightness(mBrightness)
                                        bundle.setLightMode(0)
                                        bundle.setLightRed(mLightRed)
                                        bundle.setLightGreen(mLightGreen)
                                        bundle.setLightBlue(mLightBlue)
                                        bundle.setLightDuration((-999).toLong())
                                    }
                                    mLightControlService!!.biSetLight(bundle)
                                }

                                if (mAudioEnable == 1) {
                                    Log.e(TAG, "[LOG_SLEEP_MODE] mAudioEnable ON")
                                    if (mAudioMediaId != null) {
                                        val bundle = Bundle()

                                        if (mAudioDuration == 0L || mAudioDuration == (-999).toLong()) {
                                            bundle.putLong("com.example.android.uamp.command.extra.play_timer", 0)
                                            bundle.putBoolean("com.example.android.uamp.command.extra.play_timer_forced_update", true)
                                        } else {
                                            bundle.putLong("com.example.android.uamp.command.extra.play_timer", mAudioDuration)
                                            bundle.putBoolean("com.example.android.uamp.command.extra.play_timer_forced_update", true)
                                        }
                                        mMusicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.SET_PLAY_TIMER", bundle) { _, _ -> }

                                        val bundle2 = Bundle()
                                        bundle2.putInt("com.example.android.uamp.command.extra.volume", mAudioVolume)
                                        mMusicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.SET_VOLUME", bundle2) { _, _ -> }

                                        if (mPlaybackState.state != PlaybackStateCompat.STATE_BUFFERING &&
                                                mPlaybackState.state != PlaybackStateCompat.STATE_PLAYING)
                                            playMediaId(mAudioMediaId!!)
                                    }
                                } else {
                                    Log.e(TAG, "[LOG_SLEEP_MODE] mAudioEnable OFF")
                                    if (mPlaybackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                                            mPlaybackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                        val currentPlayingId = mNowPlayingMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                                        if (currentPlayingId != null) {
                                            playMediaId(currentPlayingId)
                                        }
                                    }
                                }
                            }
                        }
                        // Removes the elapsed, audio and light timers and returns to idle.
                        // Sampling messages are not removed here; if they arrive while idle, they
                        // are only logged.
                        MSG_SLEEP_MODE_STOP -> {
                            Log.i(TAG, "<-- RUNNING::MSG_STOP")

                            if (mEventHandler != null) {
                                mEventHandler!!.removeMessages(MSG_ON_CHANGE)
                                mEventHandler!!.removeMessages(MSG_ON_AUDIO_TIMER_EXPIRED)
                                mEventHandler!!.removeMessages(MSG_ON_LIGHT_TIMER_EXPIRED)
                            }

                            // change to 'STATE_IDLE'
                            mState = STATE_IDLE

                            // force to set sleep mode always off at STOP time
                            mSleepMode = 0
                            // Both the sleep and sound flags are committed; the sound flag keeps
                            // its current value.
                            val editor = mSharedPref.edit()
                            editor.putInt("pref_key_sleep_mode", mSleepMode)
                            editor.putInt("pref_key_sound_detection", mSoundDetection)
                            editor.commit()

                            // mSleepMode is already 0 here, so sendEventConfigToSanti writes sound
                            // events disabled before the sleep flag is sent.
                            sendEventConfigToSanti()
                            sendSleepModeToSanti()

                            // The light is switched to mode 0 whether or not light was enabled for
                            // sleep mode.
                            if (mLightControlServiceBound) {
                                val bundle = LightBundle()
                                bundle.setBrightness(mBrightness)
                                bundle.setLightMode(0)
                                bundle.setLightRed(mLightRed)
                                bundle.setLightGreen(mLightGreen)
                                bundle.setLightBlue(mLightBlue)
                                bundle.setLightDuration(mLightDuration)
                                mLightControlService!!.biSetLight(bundle)
                            }

                            // Playing audio is paused by toggling its own id, whatever started it.
                            if (mPlaybackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                                    mPlaybackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                val currentPlayingId = mNowPlayingMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                                if (currentPlayingId != null) {
                                    playMediaId(currentPlayingId)
                                }
                            }

                            val intent = Intent(ACTION_SLEEP_MODE_STOPPED)
                            sendBroadcast(intent)

                            // Passing true also removes the notification.
                            stopForeground(true)
                        }
                        // A BLE disconnect drops foreground but keeps the running state and every
                        // pending timer.
                        BleWrapper.WHAT_CONNECT_DISCONNECTED -> {
                            Log.i(TAG, "<-- RUNNING::BleWrapper.WHAT_CONNECT_DISCONNECTED")

                            stopForeground(true)
                        }
                        // Handles eventActive 1 to 3 the same way as the idle branch. The running
                        // state also handles the sampling and monitor codes 11 to 17.
                        BleWrapper.WHAT_SOUND_MOTION_DATA_RECEIVED -> {
                            Log.i(TAG, "<-- RUNNING::WHAT_SOUND_MOTION_DATA_RECEIVED")

                            val data = msg.obj as SoundMotionData

                            Log.i(TAG, "evtActive: " + data.getEventActive() +
                                    ", soundEvtCnt: " + data.getSoundEventCount() +
                                    ", motionEvtCnt: " + data.getMotionEventCount() +
                                    ", noiseSample: " + data.getNoiseSample() +
                                    ", motionSample: " + data.getMotionSample())
                            Log.d(TAG, "mSleepMode: $mSleepMode" +
                                    ", mSoundDetection: $mSoundDetection" +
                                    ", mMotionDetection: $mMotionDetection")

                            // event active: 1 = sound, 2 = motion, 3 = sound and motion
                            if (data.getEventActive() == 1 ||
                                    data.getEventActive() == 2 ||
                                    data.getEventActive() == 3) {
                                if (mSleepMode == 1 && mSoundDetection == 1 &&
                                        (data.getEventActive() == 1 || data.getEventActive() == 3)) {
                                    val intent = Intent(ACTION_SLEEP_MODE_SOUND_DETECTED)

                                    data.setEventActive(1)
                                    intent.putExtra(EXTRA_SOUND_DETECTION, data)
                                    sendBroadcast(intent)
                                }
                                if (mSleepMode == 1 && mMotionDetection == 1 &&
                                        (data.getEventActive() == 2 || data.getEventActive() == 3)) {
                                    val intent = Intent(ACTION_SLEEP_MODE_MOTION_DETECTED)

                                    data.setEventActive(2)
                                    intent.putExtra(EXTRA_MOTION_DETECTION, data)
                                    sendBroadcast(intent)
                                }

                                // 우선 sound 또는 motion이 검출되면, sleep mode settings에 따라,
                                // Audio와 Ambient Light를 수행한다. 이에 대한 Timer도 구동한다.
                                if (mSleepMode == 1 && mSoundDetection == 1 ||
                                        mSleepMode == 1 && mMotionDetection == 1) {

                                    if (mLightEnable == 1) {
                                        // 현재 밝기 정보를 가져오고, custom settings에 기록되어진 sleep mode 시작시 밝기로 설정한다.
                                        val curBundle = mLightControlService!!.biGetLight()
                                        if (curBundle.getLightMode() == 0) {    // if off
                                            val bundle = LightBundle()
                                            bundle.setBrightness(mBrightness)
                                            bundle.setLightMode(1)
                                            bundle.setLightRed(mLightRed)
                                            bundle.setLightGreen(mLightGreen)
                                            bundle.setLightBlue(mLightBlue)
                                            bundle.setLightDuration(0L)
                                            mLightControlService!!.biSetLight(bundle)
                                            Log.d(TAG, "## SleepMode::Light ON")

                                            if (mLightDuration != 0L && mLightDuration != (-999).toLong() && mEventHandler != null) {
                                                val msg = mEventHandler!!.obtainMessage(MSG_ON_LIGHT_TIMER_EXPIRED)
                                                mEventHandler!!.sendMessageDelayed(msg, mLightDuration!!)
                                            }
                                        }
                                    }
                                    if (mAudioEnable == 1) {
                                        val audioMediaId = mAudioMediaId
                                        if (audioMediaId != null) {

                                            if (mPlaybackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                                                    mPlaybackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                                val currentPlayingId = mNowPlayingMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                                                if (currentPlayingId != audioMediaId) {
                                                    // force to change
                                                    playMediaId(audioMediaId)
                                                    Log.e(TAG, "[LOG_SLEEP_MODE] >>> force to play: $audioMediaId")
                                                } else {
                                                    Log.e(TAG, "[LOG_SLEEP_MODE] >>> already playing: $audioMediaId")
                                                }
                                            } else {
                                                val bundle = Bundle()
                                                if (mAudioDuration == 0L || mAudioDuration == (-999).toLong()) {
                                                    bundle.putLong("com.example.android.uamp.command.extra.play_timer", 0)
                                                    bundle.putBoolean("com.example.android.uamp.command.extra.play_timer_forced_update", true)
                                                } else {
                                                    bundle.putLong("com.example.android.uamp.command.extra.play_timer", mAudioDuration!!)
                                                    bundle.putBoolean("com.example.android.uamp.command.extra.play_timer_forced_update", true)
                                                }
                                                mMusicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.SET_PLAY_TIMER", bundle) { _, _ -> }
                                                playMediaId(audioMediaId)
                                                Log.e(TAG, "[LOG_SLEEP_MODE] >>>. force to play: $audioMediaId")
                                            }
                                        }
                                    }
                                }
                            } else if (data.getEventActive() == SOUND_EVENT_SAMPLING_START ||
                                    data.getEventActive() == SOUND_EVENT_CRY_DETECTION_START ||
                                    data.getEventActive() == SOUND_EVENT_SAMPLING_CANCELED ||
                                    data.getEventActive() == SOUND_EVENT_STATE_IDLE ||
                                    data.getEventActive() == SOUND_EVENT_STATE_PENDING ||
                                    data.getEventActive() == SOUND_EVENT_STATE_ACTIVE ||
                                    data.getEventActive() == SOUND_EVENT_CRY_DETECTION_VAL) {
                                when (data.getEventActive()) {
                                    // Sampling start is delayed 1500 ms as MSG_SAMPLING_START, so
                                    // a cancel arriving within that time can remove it before
                                    // anything is broadcast.
                                    SOUND_EVENT_SAMPLING_START -> {
                                        Log.e(TAG, "<-- SOUND_EVENT_SAMPLING_START")
                                        if (mEventHandler != null) {
                                            val msg = mEventHandler!!.obtainMessage(MSG_SAMPLING_START, NO_RES, NO_RES, data)
                                            mEventHandler!!.sendMessageDelayed(msg, 1500)
                                        }
                                    }
                                    // Forwarded as MSG_SAMPLING_STOPPED, which only broadcasts the
                                    // data. The sampling tick keeps running until its own limit.
                                    SOUND_EVENT_CRY_DETECTION_START -> {
                                        if (mEventHandler != null) {
                                            val msg = mEventHandler!!.obtainMessage(MSG_SAMPLING_STOPPED, NO_RES, NO_RES, data)
                                            mEventHandler!!.sendMessage(msg)
                                        }
                                    }
                                    // A cancel drops a still-pending MSG_SAMPLING_START.
                                    // MSG_SAMPLING_CANCELED then broadcasts the data and stops the
                                    // ticks.
                                    SOUND_EVENT_SAMPLING_CANCELED -> {
                                        Log.e(TAG, "<-- SOUND_EVENT_SAMPLING_CANCELED")
                                        if (mEventHandler != null) {
                                            if (mEventHandler!!.hasMessages(MSG_SAMPLING_START)) {
                                                Log.d(TAG, "<-- MSG_SAMPLING_START exists and will be removed")
                                                mEventHandler!!.removeMessages(MSG_SAMPLING_START)
                                            }
                                            val msg = mEventHandler!!.obtainMessage(MSG_SAMPLING_CANCELED, NO_RES, NO_RES, data)
                                            mEventHandler!!.sendMessage(msg)
                                        }
                                    }
                                    // monitor states and level (14-17) go to the event monitor as they come
                                    else -> {
                                        val intent = Intent(ACTION_SLEEP_MODE_SOUND_DETECTED)
                                        intent.putExtra(EXTRA_SOUND_DETECTION, data)
                                        sendBroadcast(intent)
                                    }
                                }
                            }
                        }
                        // The fade duration, logged as minutes, is split into hours and minutes
                        // and broadcast as the current timer. Example: 95 gives hour 1, min 35,
                        // sec 0 and 95 * 60 * 1000 = 5700000 ms. This is handled only while
                        // running.
                        BleWrapper.WHAT_SYSTEM_SETTINGS_RECEIVED -> {
                            // to update sleep mode timer display
                            val systemSettings = msg.obj as SystemSettings
                            Log.i(TAG, "<-- RUNNING::WHAT_SYSTEM_SETTINGS_RECEIVED" +
                                    "(sleep mode timer: " + systemSettings.getFadeDuration() + " min)")

                            val intent = Intent(ACTION_SLEEP_MODE_TIMER_CURRENT)
                            mHour = systemSettings.getFadeDuration() / 60
                            mMin = systemSettings.getFadeDuration() % 60
                            mSec = 0
                            Log.i(TAG, "hour: $mHour, min: $mMin, sec: $mSec")
                            intent.putExtra(EXTRA_MILLISECONDS, systemSettings.getFadeDuration() * 60 * 1000L)
                            intent.putExtra(EXTRA_HOUR, mHour)
                            intent.putExtra(EXTRA_MIN, mMin)
                            intent.putExtra(EXTRA_SEC, mSec)
                            sendBroadcast(intent)
                        }
                        MSG_UPDATE_SETTINGS -> {
                            Log.i(TAG, "<-- RUNNING::MSG_UPDATE_SETTINGS")

                            updateSleepModeSettings(msg.obj as Intent)
                        }
                        BleWrapper.WHAT_INIT_END -> {
                            Log.i(TAG, "<-- RUNNING::BleWrapper.WHAT_INIT_END")
                            if (mEventHandler != null) {
                                var msg = mEventHandler!!.obtainMessage(MSG_INIT)
                                mEventHandler!!.sendMessageDelayed(msg, 2000)
                            }
                        }
                        // Broadcasts the time elapsed since mStartTime, then reschedules itself
                        // every 60000 ms until STOP removes it. Example: 3725400 ms gives 3725 s,
                        // so hour 1, min 2, sec 5. The first tick, at 100 ms, reports 0:0:0.
                        MSG_ON_CHANGE -> {
                            val milliseconds = System.currentTimeMillis() - mStartTime
                            val intent = Intent(ACTION_SLEEP_MODE_TIMER_CURRENT)

                            val seconds = (milliseconds / 1000).toInt()
                            mHour = seconds / 3600
                            mMin = seconds % 3600 / 60
                            mSec = seconds % 60
                            Log.i(TAG, "<-- RUNNING::MSG_ON_CHANGE(hour: $mHour, min: $mMin, sec: $mSec)")

                            intent.putExtra(EXTRA_MILLISECONDS, milliseconds)
                            intent.putExtra(EXTRA_HOUR, mHour)
                            intent.putExtra(EXTRA_MIN, mMin)
                            intent.putExtra(EXTRA_SEC, mSec)
                            sendBroadcast(intent)

                            if (mEventHandler != null) {
                                val msgTemp = mEventHandler!!.obtainMessage(MSG_ON_CHANGE)
                                mEventHandler!!.sendMessageDelayed(msgTemp, 1000 * 60L)
                            }
                        }
                        // Rebuilds milliseconds from the last stored hour, minute and second, not
                        // from the clock. The value is therefore as current as the last
                        // MSG_ON_CHANGE or system-settings broadcast. Example: 1:35:00 gives
                        // 3600000 + 2100000 = 5700000 ms.
                        MSG_ELAPSED_TIME -> {
                            Log.i(TAG, "<-- RUNNING::MSG_ELAPSED_TIME")

                            val milliseconds = mHour * 3600 * 1000L + mMin * 60 * 1000 + mSec * 1000
                            val intent = Intent(ACTION_SLEEP_MODE_TIMER_CURRENT)
                            Log.i(TAG, "hour: $mHour, min: $mMin, sec: $mSec, ms: $milliseconds")
                            intent.putExtra(EXTRA_MILLISECONDS, milliseconds)
                            intent.putExtra(EXTRA_HOUR, mHour)
                            intent.putExtra(EXTRA_MIN, mMin)
                            intent.putExtra(EXTRA_SEC, mSec)
                            sendBroadcast(intent)
                        }
                        // Pauses whatever is playing by toggling it with its own id. Other pending
                        // copies of this message are removed first.
                        MSG_ON_AUDIO_TIMER_EXPIRED -> {
                            Log.i(TAG, "<-- RUNNING::MSG_ON_AUDIO_TIMER_EXPIRED(nowPlaying: ${mNowPlayingMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)})")
                            if (mEventHandler != null) {
                                mEventHandler!!.removeMessages(MSG_ON_AUDIO_TIMER_EXPIRED)
                            }
                            if (mPlaybackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                                    mPlaybackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                // force to stop
                                val currentPlayingId = mNowPlayingMetaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                                if (currentPlayingId != null) {
                                    playMediaId(currentPlayingId)
                                }
                            }
                        }
                        // Switches the light to mode 0 with mLightDuration as its duration.
                        // Removing pending copies first means a single expiry ends every light
                        // timer that was queued.
                        MSG_ON_LIGHT_TIMER_EXPIRED -> {
                            Log.i(TAG, "<-- RUNNING::MSG_ON_LIGHT_TIMER_EXPIRED")
                            if (mEventHandler != null) {
                                mEventHandler!!.removeMessages(MSG_ON_LIGHT_TIMER_EXPIRED)
                            }

                            if (mLightControlServiceBound) {
                                val bundle = LightBundle()
                                bundle.setBrightness(mBrightness)
                                bundle.setLightMode(0)
                                bundle.setLightRed(mLightRed)
                                bundle.setLightGreen(mLightGreen)
                                bundle.setLightBlue(mLightBlue)
                                bundle.setLightDuration(mLightDuration)
                                mLightControlService!!.biSetLight(bundle)
                            }
                        }
                        // Broadcasts the start data, stamps mSamplingStartTime and begins the
                        // one-second tick. Any tick already queued is removed, so a restart does
                        // not leave two tick loops running.
                        MSG_SAMPLING_START -> {
                            Log.i(TAG, "<-- RUNNING::MSG_SAMPLING_START")

                            var intent = Intent(ACTION_SLEEP_MODE_SOUND_DETECTED)

                            val data = msg.obj as SoundMotionData
                            intent.putExtra(EXTRA_SOUND_DETECTION, data)
                            sendBroadcast(intent)

                            // starts sampling timer
                            mSamplingStartTime = System.currentTimeMillis()

                            if (mEventHandler != null) {
                                mEventHandler!!.removeMessages(MSG_ON_SAMPLING_TIMER_EXPIRED)
                                val msg = mEventHandler!!.obtainMessage(MSG_ON_SAMPLING_TIMER_EXPIRED)
                                mEventHandler!!.sendMessageDelayed(msg, 1000)
                            }
                        }
                        // Only broadcasts the data; the tick and mSamplingStartTime are left as
                        // they are.
                        MSG_SAMPLING_STOPPED -> {
                            Log.i(TAG, "<-- RUNNING::MSG_SAMPLING_STOPPED")
                            val intent = Intent(ACTION_SLEEP_MODE_SOUND_DETECTED)

                            val data = msg.obj as SoundMotionData
                            intent.putExtra(EXTRA_SOUND_DETECTION, data)
                            sendBroadcast(intent)
                        }
                        // Broadcasts the cancel data and stops the sampling tick.
                        MSG_SAMPLING_CANCELED -> {
                            Log.i(TAG, "<-- RUNNING::MSG_SAMPLING_CANCELED")

                            val intent = Intent(ACTION_SLEEP_MODE_SOUND_DETECTED)

                            val data = msg.obj as SoundMotionData
                            intent.putExtra(EXTRA_SOUND_DETECTION, data)
                            sendBroadcast(intent)

                            // Subtracting 20000 makes any elapsed value computed afterwards 20000
                            // ms larger. Example: a cancel 5000 ms into sampling leaves an elapsed
                            // time of 25000 ms.
                            mSamplingStartTime -= SOUND_EVENT_SAMPLING_TIME    // reset timer

                            if (mEventHandler != null) {
                                mEventHandler!!.removeMessages(MSG_ON_SAMPLING_TIMER_EXPIRED)
                            }
                        }
                        // Each tick broadcasts ACTION_SLEEP_MODE_TIMER_SAMPLING while the whole
                        // seconds are at most 20, and reschedules itself while the elapsed time is
                        // below 21000 ms. After that it broadcasts
                        // ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED once. Example: at 20400 ms it
                        // sends second 20 and schedules another tick. At 21400 ms it sends no
                        // tick, ends the loop and sends the expired broadcast.
                        MSG_ON_SAMPLING_TIMER_EXPIRED -> {
                            val milliseconds = System.currentTimeMillis() - mSamplingStartTime
                            val seconds = (milliseconds / 1000).toInt()
                            Log.i(TAG, "<-- RUNNING::MSG_ON_SAMPLING_TIMER_EXPIRED($milliseconds ms, $seconds sec)")
                            if (seconds <= 20) {
                                val intent = Intent(ACTION_SLEEP_MODE_TIMER_SAMPLING)
                                intent.putExtra(EXTRA_MILLISECONDS, milliseconds)
                                intent.putExtra(EXTRA_SEC, seconds)
                                sendBroadcast(intent)
                            }

                            if (mEventHandler != null) {
                                mEventHandler!!.removeMessages(MSG_ON_SAMPLING_TIMER_EXPIRED)

                                if (milliseconds < SOUND_EVENT_SAMPLING_TIME_EXTENDED) {
                                    val msg = mEventHandler!!.obtainMessage(MSG_ON_SAMPLING_TIMER_EXPIRED)
                                    mEventHandler!!.sendMessageDelayed(msg, 1000)
                                } else {
                                    val intent = Intent(ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED)
                                    sendBroadcast(intent)
                                }
                            }
                        }
                        else -> {
                            // Codes not listed for the running state, including BleWrapper codes
                            // not handled here, only log a warning.
                            Log.w(TAG, "<-- RUNNING::Unknown message type 0x" + Integer.toHexString(msg.what))
                        }
                    }
                }
                else -> {
                    Log.w(TAG, "Unknown State...:  " + mState)
                }
            }
        }
    }

    /**
     * Returns the cached flag as last set by syncSleepModeSettings or biSetMotionDetection; no
     * preference is read.
     */
    fun biGetMotionDetection(): Int {
        return mMotionDetection
    }

    /**
     * Runs on the caller's thread, not the handler's. Only a changed value is committed and
     * written to the device through sendEventConfigToSanti. That call also resends the other event
     * settings and enables sound events only while mSleepMode is not 0.
     */
    fun biSetMotionDetection(value: Int) {
        if (mMotionDetection != value) {
            mMotionDetection = value

            val editor = mSharedPref.edit()
            editor.putInt("pref_key_motion_detection", mMotionDetection)
            editor.commit()

            sendEventConfigToSanti()
        }
    }

    /**
     * Posts an on-demand start. While idle, this enters the running state and drives the device,
     * light and audio. While running, it acts only if sleep mode has been turned off.
     */
    fun biStartSleepMode() {
        if (mEventHandler != null) {
            var msg = mEventHandler!!.obtainMessage(MSG_SLEEP_MODE_START, ON_DEMAND, NO_RES)
            mEventHandler!!.sendMessage(msg)
        }
    }

    /**
     * Posts a stop. While idle, the handler logs it as unknown and nothing changes.
     */
    fun biStopSleepMode() {
        if (mEventHandler != null) {
            var msg = mEventHandler!!.obtainMessage(MSG_SLEEP_MODE_STOP)
            mEventHandler!!.sendMessage(msg)
        }
    }

    /**
     * Reads mSleepMode directly, so the result reflects the last sync, settings intent, start or
     * stop, not mState.
     */
    fun biIsSleepModeOn(): Boolean {
        Log.d(TAG, "biIsSleepModeOn: " + mSleepMode)
        return mSleepMode == 1
    }

    /**
     * No value is returned. The result arrives as an ACTION_SLEEP_MODE_TIMER_CURRENT broadcast,
     * and only while running.
     */
    fun biGetElapsedTime() {
        if (mEventHandler != null) {
            var msg = mEventHandler!!.obtainMessage(MSG_ELAPSED_TIME)
            mEventHandler!!.sendMessage(msg)
        }
    }
}
