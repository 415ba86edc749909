/*
 * Keeps a LiveData list of the media items under one parent id, loaded through the music service
 * connection, and marks which item shows a play or pause icon. The constructor subscribes to the
 * parent's children and observes playback state and now-playing metadata forever. Each children
 * load rebuilds the list, and each playback or metadata change rewrites only the icons of the list
 * already held. onCleared undoes all three registrations.
 */
package com.zenvavan.android.viewmodels

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.example.android.uamp.common.EMPTY_PLAYBACK_STATE
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.common.NOTHING_PLAYING
import com.zenvavan.android.R
import com.zenvavan.android.uamp.MediaItemData

/**
 * [ViewModel] holding the children of [mediaId] (an album or "__RECENT__") with the play/pause
 * resource of the item now playing.
 */
class MediaItemViewModel(
    private val mediaId: String,
    private val musicServiceConnection: MusicServiceConnection
) : ViewModel() {

    private val _mediaItems = MutableLiveData<List<MediaItemData>>()
    val mediaItems: LiveData<List<MediaItemData>> = _mediaItems

    /**
     * Each load replaces the whole list. A missing subtitle, icon, duration or media URI falls
     * back to empty text, Uri.EMPTY, 0 or an empty string.
     */
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(
            parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>
        ) {
            val itemsList = children.map { child ->
                val extras = child.description.extras
                MediaItemData(
                    child.mediaId!!,
                    child.description.title.toString(),
                    (child.description.subtitle ?: "").toString(),
                    child.description.iconUri ?: Uri.EMPTY,
                    child.isBrowsable,
                    getResourceForMediaId(child.mediaId!!),
                    extras?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L) ?: 0L,
                    extras?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "") ?: ""
                )
            }
            // postValue hands the list to the main thread, so a load can come from any thread and
            // the new value appears a little later.
            _mediaItems.postValue(itemsList)
        }
    }

    private val playbackStateObserver = Observer<PlaybackStateCompat> {
        val metadata = musicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING
        // Updates only when some item is now playing. Metadata without a media id leaves the icons
        // as they are.
        if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null) {
            _mediaItems.value = updateState(it ?: EMPTY_PLAYBACK_STATE, metadata)
        }
    }

    private val mediaMetadataObserver = Observer<MediaMetadataCompat> {
        val playbackState = musicServiceConnection.playbackState.value ?: EMPTY_PLAYBACK_STATE
        val metadata = it ?: NOTHING_PLAYING
        if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null) {
            _mediaItems.value = updateState(playbackState, metadata)
        }
    }

    init {
        musicServiceConnection.subscribe(mediaId, subscriptionCallback)
        musicServiceConnection.playbackState.observeForever(playbackStateObserver)
        musicServiceConnection.nowPlaying.observeForever(mediaMetadataObserver)
    }

    /**
     * observeForever keeps its observers past any lifecycle, so they must be removed here.
     * Otherwise the connection keeps this view model alive and updating.
     */
    override fun onCleared() {
        super.onCleared()
        musicServiceConnection.playbackState.removeObserver(playbackStateObserver)
        musicServiceConnection.nowPlaying.removeObserver(mediaMetadataObserver)
        musicServiceConnection.unsubscribe(mediaId, subscriptionCallback)
    }

    /**
     * Gives the icon for one item at load time: 0 (none) unless it is the now-playing item. That
     * item gets pause while buffering or playing and play otherwise.
     */
    private fun getResourceForMediaId(mediaId: String): Int {
        val isActive = mediaId == musicServiceConnection.nowPlaying.value?.getString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID
        )
        val isPlaying = musicServiceConnection.playbackState.value?.run {
            state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING
        } ?: false
        return when {
            !isActive -> 0
            isPlaying -> R.drawable.ic_pause_black_24dp
            else -> R.drawable.ic_play_arrow_black_24dp
        }
    }

    private fun updateState(
        playbackState: PlaybackStateCompat, mediaMetadata: MediaMetadataCompat
    ): List<MediaItemData> {
        val isPlaying = playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                playbackState.state == PlaybackStateCompat.STATE_PLAYING
        val changeResId =
            if (isPlaying) R.drawable.ic_pause_black_24dp else R.drawable.ic_play_arrow_black_24dp
        val nowPlayingId = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        // Works from the list already held. Before the first children load arrives there is no
        // list, so an update sets an empty one until the load replaces it.
        return mediaItems.value?.map {
            it.copy(playbackRes = if (it.mediaId == nowPlayingId) changeResId else 0)
        } ?: emptyList()
    }

    /**
     * create ignores modelClass and always builds a MediaItemViewModel for the given id and
     * connection.
     */
    class Factory(
        private val mediaId: String,
        private val musicServiceConnection: MusicServiceConnection
    ) : ViewModelProvider.NewInstanceFactory() {

        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MediaItemViewModel(mediaId, musicServiceConnection) as T
        }
    }
}
