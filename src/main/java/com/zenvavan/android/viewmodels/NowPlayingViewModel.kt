/*
 * Turns the media-service connection's playback state, current-item metadata and session extras
 * into LiveData that a now-playing screen can observe, and sends volume and play-timer commands
 * back to the service. Three forever-observers registered in init feed updateState and
 * updateExtras, which post display metadata, the play/pause icon and the volume; onCleared removes
 * them. A main-thread handler polls every 100 ms to estimate the playback position from the cached
 * PlaybackStateCompat, and stops once onCleared clears updatePosition. Command replies arrive as
 * callbacks that post into volume and playTimer.
 */
package com.zenvavan.android.viewmodels

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.example.android.uamp.common.EMPTY_PLAYBACK_STATE
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.common.NOTHING_PLAYING
import com.example.android.uamp.media.extensions.toUri
import com.zenvavan.android.R

import kotlin.math.floor

private const val POSITION_UPDATE_INTERVAL_MILLIS = 100L
private const val TAG = "NowPlayingViewModel"

class NowPlayingViewModel(
    private val app: Application,
    private val musicServiceConnection: MusicServiceConnection ) : AndroidViewModel(app) {

    /**
     * Each of these is written with postValue, so updates may come from any thread and reach
     * observers later on the main thread; if several values are posted before delivery, only the
     * latest is dispatched.
     */
    val mediaMetadata = MutableLiveData<NowPlayingMetadata>()
    val mediaPosition = MutableLiveData<Long>()
    val mediaButtonRes = MutableLiveData<Int>()
    val volume = MutableLiveData<Int>()
    val playTimer = MutableLiveData<Long>()


    /**
     * Last playback state seen from the connection, shared by both observers and the position
     * poller; it starts as EMPTY_PLAYBACK_STATE so the poller has a state before the first
     * callback arrives.
     */
    private var playbackState: PlaybackStateCompat = EMPTY_PLAYBACK_STATE
    /**
     * A new playback state is paired with whatever metadata the connection currently holds,
     * falling back to NOTHING_PLAYING, so the icon and the metadata refresh together.
     */
    private val playbackStateObserver = Observer<PlaybackStateCompat> {
        playbackState = it ?: EMPTY_PLAYBACK_STATE

        var metadata = musicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING

        updateState(playbackState, metadata)
    }
    /**
     * New metadata is paired with the cached playbackState rather than with a state read from the
     * connection.
     */
    private val mediaMetadataObserver = Observer<MediaMetadataCompat> { updateState(playbackState, it) }
    private val extrasObserver = Observer<Bundle> { updateExtras(it) }

    /**
     * Because there's no way to observe the playback position, we have to poll it.
     */
    private var updatePosition = true
    /**
     * Bound to the main looper, so the polling body runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {

        // Initial values before any service callback: position 0, a speaker icon, volume -999 (the
        // same fallback updateExtras uses when the extras lack the volume key), and timer 0.
        mediaPosition.postValue(0L)
        mediaButtonRes.postValue(R.drawable.ic_speaker)
        volume.postValue(-999)
        playTimer.postValue(0L)


        // observeForever is not tied to any lifecycle, so these registrations outlive every screen
        // and are undone in onCleared, which relies on these same observer instances.
        musicServiceConnection.playbackState.observeForever(playbackStateObserver)
        musicServiceConnection.nowPlaying.observeForever(mediaMetadataObserver)
        musicServiceConnection.mExtras.observeForever(extrasObserver)

        // Starts the polling loop; the first check runs 100 ms from now.
        checkPlaybackPosition()

    }

    /**
     * Internal function that recursively calls itself every [POSITION_UPDATE_INTERVAL_MILLIS] ms
     * to check the current playback position and updates the corresponding LiveData object when it
     * has changed.
     */

    private fun checkPlaybackPosition(): Boolean = handler.postDelayed(
        {
            // Example: position 10000 ms reported at elapsed time 50000, now 52000, speed 1.0
            // gives 10000 + 2000 × 1.0 = 12000. Any other state, including paused and buffering,
            // reports the stored position unchanged.
            val currPosition = playbackState.let { state ->
                if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                    // While playing, (delta * speed) + last known position approximates the
                    // latest position.
                    val timeDelta = SystemClock.elapsedRealtime() -
                            state.lastPositionUpdateTime
                    (state.position + (timeDelta * state.playbackSpeed)).toLong()
                } else {
                    state.position
                }
            }
            // Posting only on change keeps observers from being woken ten times a second while
            // paused.
            if (mediaPosition.value != currPosition)
                mediaPosition.postValue(currPosition)
            // Rescheduling itself keeps the loop going; after onCleared sets updatePosition to
            // false, at most one already scheduled check still runs.
            if (updatePosition)
                checkPlaybackPosition()
        },
        POSITION_UPDATE_INTERVAL_MILLIS
    )

    override fun onCleared() {
        super.onCleared()

        musicServiceConnection.playbackState.removeObserver(playbackStateObserver)
        musicServiceConnection.nowPlaying.removeObserver(mediaMetadataObserver)
        musicServiceConnection.mExtras.removeObserver(extrasObserver)

        // Stop updating the position
        updatePosition = false

    }

    /**
     * Builds the display metadata and picks the play/pause icon. Metadata without a media ID posts
     * nothing to mediaMetadata, so the previous item stays shown, but the icon is still updated.
     */
    private fun updateState(
        playbackState: PlaybackStateCompat,
        mediaMetadata: MediaMetadataCompat
    ) {
        Log.e(TAG, "[LOG_AUDIO] mediaMetadata.id: ${mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)}" )
        Log.e(TAG, "[LOG_AUDIO] mediaMetadata.duration: ${mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)}" )

        if(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null) {

            // Title and subtitle are trimmed and may stay null; the duration goes through
            // timestampToMSS, so a negative duration shows the unknown-duration string.
            val id = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)!!
            val albumArtUri = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).toUri()
            val title = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)?.trim()
            val subtitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)?.trim()
            val duration = NowPlayingMetadata.timestampToMSS(app, mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))

            val metadata = NowPlayingMetadata(id, albumArtUri, title, subtitle, duration)
            this.mediaMetadata.postValue(metadata)
        }

        // Update the media button resource ID
        mediaButtonRes.postValue(
            when(playbackState.state) {
                // Buffering counts as playing, so the pause icon stays during a stall; every other
                // state, including stopped and error, shows the play icon.
                PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_BUFFERING -> R.drawable.ic_pause_black_24dp
                else -> R.drawable.ic_play_arrow_black_24dp
            }
        )

    }

    /**
     * Posts whatever volume the extras bundle carries, or -999 when the key is absent, even if the
     * value has not changed.
     */
    private fun updateExtras(bundle: Bundle) {
        val volumeFromBundle = bundle.getInt("com.example.android.uamp.media.session.extra_volume_change", -999)

        Log.d("MusicServiceConnection", "[LOG_AUDIO - updateExtras] EXTRA_NAME_VOLUME_CHANGE: $volumeFromBundle")

        volume.postValue(volumeFromBundle)
    }

    /**
     * Asks the service for the current volume. On RESULT_OK with a result bundle, the volume is
     * posted; a missing key there reads as 0 through Bundle.getInt. Any other result code only
     * logs.
     */
    fun requestVolume() {
        musicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.GET_VOLUME", null) { resultCode, result ->
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "[LOG_AUDIO] succeed to get current volume from Santi")
                result?.let {
                    val volume = it.getInt("com.example.android.uamp.command.extra.volume")
                    this.volume.postValue(volume)
                    Log.d(TAG, "[LOG_AUDIO] current volume from Santi is $volume")
                }
            } else {
                Log.e(TAG, "[LOG_AUDIO] fail to get current volume from Santi")
            }
        }
    }

    /**
     * Sends the new volume to the service and only logs the result; volume is not posted here, so
     * the UI value changes when the service reports back through extras or requestVolume.
     */
    fun setVolume(volume: Int) {
        val bundle = Bundle()
        bundle.putInt("com.example.android.uamp.command.extra.volume", volume)


        musicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.SET_VOLUME", bundle) { resultCode, result ->
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "[LOG_AUDIO] successful volume change")
            } else {
                Log.d(TAG, "[LOG_AUDIO] unsuccessful volume change")
            }
        }
    }

    /**
     * Same pattern as requestVolume, for the play timer; Bundle.getLong gives 0 for a missing key.
     */
    fun requestPlayTimer() {
        musicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.GET_PLAY_TIMER", null) { resultCode, result ->
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "[LOG_AUDIO] succeed to get play timer")
                result?.let {
                    val timer = it.getLong("com.example.android.uamp.command.extra.play_timer")
                    this.playTimer.postValue(timer)
                    Log.d(TAG, "[LOG_AUDIO] current play timer is $timer")
                }
            } else {
                Log.e(TAG, "[LOG_AUDIO] fail to get current play timer")
            }
        }
    }

    /**
     * Sends the timer value; as in setVolume, playTimer stays unchanged until requestPlayTimer
     * reads it back.
     */
    fun setPlayTimer(timer: Long) {
        val bundle = Bundle()
        bundle.putLong("com.example.android.uamp.command.extra.play_timer", timer)


        musicServiceConnection.sendCommand("com.example.android.uamp.COMMAND.SET_PLAY_TIMER", bundle) { resultCode, result ->
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "[LOG_AUDIO] successful playTimer change")
            } else {
                Log.d(TAG, "[LOG_AUDIO] unsuccessful playTimer change")
            }
        }
    }

    /**
     * Display-ready snapshot of the current item, with the duration already formatted as text.
     */
    data class NowPlayingMetadata(
        val id: String,
        val albumArtUri: Uri,
        val title: String?,
        val subtitle: String?,
        val duration: String

    ) {
        companion object {
            /**
             * Helper method for converting a media duration in Long milliseconds to a display
             * String of minutes and seconds.
             */
            fun timestampToMSS(context: Context, position: Long): String {
                // Dividing by 1E3 gives seconds as a Double, and floor drops the fraction.
                // Example: 125500 ms gives 125 s, so 2 minutes and 5 seconds. Minutes are not
                // capped, so 3725000 ms gives 62 and 5.
                val totalSeconds = floor(position / 1E3).toInt()
                val minutes = totalSeconds / 60
                val remainingSeconds = totalSeconds - (minutes * 60)
                return if (position < 0) context.getString(R.string.duration_unknown)
                else context.getString(R.string.duration_format).format(minutes, remainingSeconds)
            }
        }
    }

    /**
     * Factory for creating [NowPlayingViewModel] with the constructor argument
     */
    class Factory(
        private val app: Application,
        private val musicServiceConnection: MusicServiceConnection

    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * The requested modelClass is not checked; this factory always builds a
         * NowPlayingViewModel from the stored application and connection.
         */
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return NowPlayingViewModel(app,  musicServiceConnection) as T
        }
    }
}
