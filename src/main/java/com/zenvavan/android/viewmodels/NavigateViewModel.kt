/*
 * Turns a tap on a sound into a transport command. playMediaId reads the connection's playback
 * state and now-playing metadata, then pauses, resumes or starts the item with playFromMediaId.
 * rootMediaId exposes the service's root id only while the connection reports itself connected.
 * Factory builds the view model around a given MusicServiceConnection so a ViewModelProvider can
 * create it.
 */
package com.zenvavan.android.viewmodels

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map

import com.example.android.uamp.common.MusicServiceConnection

/**
 * [ViewModel] the sound screens use to start, pause and resume playback by media id.
 */
class NavigateViewModel(
    private val musicServiceConnection: MusicServiceConnection
) : ViewModel() {

    /**
     * The service's root id once the connection is up, null while it is not.
     */
    val rootMediaId: LiveData<String?> =
        musicServiceConnection.isConnected.map { isConnected ->
            if (isConnected) musicServiceConnection.rootMediaId else null
        }

    /**
     * Plays [mediaId]. When it is the item already prepared, this pauses it while it plays and
     * resumes it while it is paused.
     */
    fun playMediaId(mediaId: String) {
        // Both LiveData values may be null before the service has reported anything, and that case
        // counts as not prepared.
        val nowPlaying = musicServiceConnection.nowPlaying.value
        val transportControls = musicServiceConnection.transportControls

        val playbackState = musicServiceConnection.playbackState.value
        // Buffering, playing and paused mean the service already holds an item. Any other state,
        // or no state yet, sends the id through playFromMediaId instead.
        val isPrepared = playbackState != null &&
                (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                        playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                        playbackState.state == PlaybackStateCompat.STATE_PAUSED)

        // Example: with item X playing, tapping X again pauses it. With X playing, tapping Y finds
        // different ids, so Y is started from its id.
        if (isPrepared &&
            mediaId == nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
            when {
                // isPrepared already rules out a null state here. Buffering is handled like
                // playing, so a tap during buffering pauses.
                playbackState!!.state == PlaybackStateCompat.STATE_PLAYING ||
                        playbackState.state == PlaybackStateCompat.STATE_BUFFERING ->
                    transportControls.pause()
                // Resumes only when the session advertises ACTION_PLAY, or ACTION_PLAY_PAUSE while
                // paused. Otherwise nothing is sent and a warning is logged.
                playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L ||
                        (playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L &&
                                playbackState.state == PlaybackStateCompat.STATE_PAUSED) ->
                    transportControls.play()
                else -> Log.w(TAG, "Neither play nor pause is enabled (mediaId=$mediaId)")
            }
        } else if (mediaId.isNotEmpty()) {
            // An empty id sends nothing. Extras are null because no options go with the id.
            transportControls.playFromMediaId(mediaId, null)
        }
    }

    class Factory(
        private val musicServiceConnection: MusicServiceConnection
    ) : ViewModelProvider.NewInstanceFactory() {

        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a NavigateViewModel whatever modelClass asks for, hence the unchecked cast.
            return NavigateViewModel(musicServiceConnection) as T
        }
    }

    companion object {
        private const val TAG = "NavigateViewModel"
    }
}
