package com.zenvavan.android.viewmodels

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.android.uamp.common.EMPTY_PLAYBACK_STATE
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.common.NOTHING_PLAYING
import com.zenvavan.android.R
import com.zenvavan.android.uamp.MediaItemData

/**
 * [ViewModel] for the sound view.
 */
class MediaItemViewModelSoundView(private val mediaId: String, private val musicServiceConnection: MusicServiceConnection) : ViewModel() {

    private val _mediaItems = MutableLiveData<List<MediaItemData>>()
    val mediaItems: LiveData<List<MediaItemData>> = _mediaItems

    /**
     * Receives the children of the phone album and publishes them as [mediaItems].
     */
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(
            parentId: String,
            children: MutableList<MediaBrowserCompat.MediaItem>
        ) {

            Log.d("MediaItemVMSoundView", "[LOG_AUDIO LOG_VM] ($this) ------------------")
            val itemsList = children.map { child ->
                val subtitle = child.description.subtitle ?: ""
                Log.d(
                    "MediaItemVMSoundView",
                    "[LOG_AUDIO] HomeFra MediaItemData: mediaId: ${child.mediaId}, " +
                            "title: ${child.description.title}, " +
                            "subtitle: $subtitle, " +
                            "iconUri: ${child.description.iconUri}, " +
                            "isBrowsable: ${child.isBrowsable}, " +
                            "playbackRes: ${getResourceForMediaId(child.mediaId!!)}, " +
                            "duration: ${child.description.extras?.getLong("android.media.metadata.DURATION", 0L)}, " +
                            "mediaUri: ${child.description.extras?.getString("android.media.metadata.MEDIA_URI", "")}"
                )

                // One child without a media ID throws NullPointerException and drops the whole
                // list. A missing icon URI becomes Uri.EMPTY, a missing duration 0 and a missing
                // media URI an empty string.
                MediaItemData(
                    child.mediaId!!, child.description.title.toString(),
                    subtitle.toString(), child.description.iconUri ?: Uri.EMPTY, child.isBrowsable,
                    getResourceForMediaId(child.mediaId!!),
                    child.description.extras?.getLong("android.media.metadata.DURATION", 0L) ?: 0L,
                    child.description.extras?.getString("android.media.metadata.MEDIA_URI", "") ?: ""
                )
            }
            // postValue can be called from any thread. If several lists are posted before the main
            // thread runs, observers only see the last one.
            _mediaItems.postValue(itemsList)
        }
    }

    /**
     * Receives the children of the santi album and publishes them as [mediaItemsSanti].
     */
    private val subscriptionCallbackSanti = object : MediaBrowserCompat.SubscriptionCallback(){
        override fun onChildrenLoaded(
            parentId: String,
            children: MutableList<MediaBrowserCompat.MediaItem>
        ) {
            Log.d("MediaItemVMSoundView", "[LOG_AUDIO LOG_VM] $this ------------------")
            val itemsListSanti = children.map { child ->
                val subtitle = child.description.subtitle ?: ""
                Log.d("MediaItemVMSoundView", "[LOG_AUDIO] HomeFra 222 MediaItemData: mediaId: ${child.mediaId}, " +
                        "title: ${child.description.title}, " +
                        "subtitle: $subtitle, " +
                        "iconUri: ${child.description.iconUri}, " +
                        "isBrowsable: ${child.isBrowsable}, " +
                        "playbackRes: ${getResourceForMediaId(child.mediaId!!)}, " +
                        "duration: ${child.description.extras?.getLong("android.media.metadata.DURATION", 0L)}, " +
                        "mediaUri: ${child.description.extras?.getString("android.media.metadata.MEDIA_URI", "")}")
                // Same rule as the phone album: a child without a media ID throws and no list is
                // posted.
                MediaItemData(child.mediaId!!, child.description.title.toString(), subtitle.toString(),
                    child.description.iconUri ?: Uri.EMPTY, child.isBrowsable, getResourceForMediaId(child.mediaId!!),
                    child.description.extras?.getLong("android.media.metadata.DURATION", 0L) ?: 0L,
                    child.description.extras?.getString("android.media.metadata.MEDIA_URI", "") ?: ""
                )
            }
            _mediaItemsSanti.postValue(itemsListSanti)
        }
    }

    /**
     * This must stay above the init block, because Kotlin runs property initializers and init
     * blocks in textual order, and the Santi callback writes to it once the subscription delivers
     * children.
     */
    private val _mediaItemsSanti = MutableLiveData<List<MediaItemData>>()
    val mediaItemsSanti: LiveData<List<MediaItemData>> = _mediaItemsSanti

    /**
     * When the session's [PlaybackStateCompat] changes, the [mediaItems] need to be updated
     * so the correct [MediaItemData.playbackRes] is displayed on the active item.
     * (i.e.: play/pause button or blank)
     */
    private val playbackStateObserver = Observer<PlaybackStateCompat> {
        val playbackState = it ?: EMPTY_PLAYBACK_STATE
        val metadata = musicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING
        // With no current media ID the list is left as it is, so the previous play/pause resource
        // stays shown.
        if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null) {
            // Only the phone album list is recalculated here. The Santi list keeps the playbackRes
            // it got when its children were loaded.
            _mediaItems.value = updateState(playbackState, metadata)
        }
    }

    /**
     * When the session's [MediaMetadataCompat] changes, the [mediaItems] need to be updated
     * as it means the currently active item has changed. As a result, the new, and potentially
     * old item (if there was one), both need to have their [playbackRes] updated.
     */
    private val  mediaMetadataObserver = Observer<MediaMetadataCompat> {
        val playbackState = musicServiceConnection.playbackState.value ?: EMPTY_PLAYBACK_STATE
        val metadata = it ?: NOTHING_PLAYING
        // Same guard as the playback state observer: without a media ID nothing is posted.
        if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null) {
            _mediaItems.value = updateState(playbackState, metadata)
        }
    }

    /**
     * Values pass through unchanged. As a mapped LiveData it only follows networkFailure while it
     * has active observers itself.
     */
    val networkError = musicServiceConnection.networkFailure.map { it }


    /**
     * This [ViewModel] subscribes to the children of the phone and santi albums, and
     * observes the playback state and the now playing song so that [mediaItems]
     * always shows the right play/pause resource.
     */
    init {
        musicServiceConnection.subscribe("album_phone", subscriptionCallback)
        musicServiceConnection.subscribe("album_santi", subscriptionCallbackSanti)
        // observeForever must be called on the main thread, so this ViewModel has to be created
        // there. Each observer is removed again in onCleared.
        musicServiceConnection.playbackState.observeForever(playbackStateObserver)
        musicServiceConnection.nowPlaying.observeForever(mediaMetadataObserver)

    }

    /**
     * Since we use [LiveData.observeForever] above (in [init]), we want
     * to call [LiveData.removeObserver] here to prevent leaking resources when the [ViewModel]
     * is not longer in use.
     */
    override fun onCleared() {
        super.onCleared()

        // These removals and unsubscriptions mirror init. Without them the connection keeps
        // calling into a cleared ViewModel.
        musicServiceConnection.playbackState.removeObserver(playbackStateObserver)
        musicServiceConnection.nowPlaying.removeObserver(mediaMetadataObserver)

        musicServiceConnection.unsubscribe("album_phone", subscriptionCallback)
        musicServiceConnection.unsubscribe("album_santi", subscriptionCallbackSanti)

    }

    /**
     * Returns the play/pause resource ID for the given mediaId, or 0 if it is not the active item.
     */
    private fun getResourceForMediaId(mediaId: String): Int {
        // With nothing playing the right side is null, which never equals a non-null mediaId, so
        // the item is inactive.
        val isActive = mediaId == musicServiceConnection.nowPlaying.value?.getString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID
        )
        // A missing playback state counts as not playing.
        val isPlaying = musicServiceConnection.playbackState.value?.run {
            // Buffering counts as playing, so the active item shows pause while it loads.
            state == PlaybackStateCompat.STATE_BUFFERING ||
                    state == PlaybackStateCompat.STATE_PLAYING
        } ?: false

        // For example, the active item while paused gives the play arrow, while buffering gives
        // pause, and any other item gives 0.
        return when {
            !isActive -> 0
            isPlaying -> R.drawable.ic_pause_black_24dp
            else -> R.drawable.ic_play_arrow_black_24dp
        }
    }
    /**
     * [updateState] replaces [playbackRes] with changeResId depending on its
     * playbackState and its [mediaId]
     */
    private fun updateState(
        playbackState: PlaybackStateCompat,
        mediaMetadata: MediaMetadataCompat
    ): List<MediaItemData> {
        val isPlaying = playbackState.run {
            state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING
        }

        // Set the resId depending on the state.
        val changeResId: Int = if (isPlaying) R.drawable.ic_pause_black_24dp
        else R.drawable.ic_play_arrow_black_24dp

        // This reads the last delivered value, which may trail a pending postValue. If no children
        // have arrived yet, an empty list is returned and published.
        return mediaItems.value?.map {
            val useResId = if (it.mediaId ==
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
                changeResId
            } else {
                0
            }
            it.copy(playbackRes = useResId)
        } ?: emptyList()
    }

    /**
     * Asks the service to remove one item, identified by both its media ID and its media URI. The
     * outcome is only logged.
     */
    fun removeMediaId (mediaId: String, mediaUri: String) {
        val extras = Bundle().apply{
            putString("com.example.android.uamp.command.extra.mediaid", mediaId)
            putString("com.example.android.uamp.command.extra.mediauri", mediaUri)
        }

        musicServiceConnection.sendCommand(
        "com.example.android.uamp.COMMAND.REMOVE_MEDIAITEM", extras) {
            resultCode, _->
            if (resultCode == Activity.RESULT_OK) {
                Log.d("MediaItemVMSoundView", "[LOG_AUDIO] $mediaId is successfully removed" )
            } else {
                Log.d("MediaItemVMSoundView", "[LOG_AUDIO] $mediaId is not removed" )
            }
        }
    }

    /**
     * Asks the service to add a media item.
     */
    fun addMediaItem () {
        // This command carries no extras.
        musicServiceConnection.sendCommand(
            "com.example.android.uamp.COMMAND.ADD_MEDIAITEM", null){
                resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                Log.d("MediaItemVMSoundView", "[LOG_AUDIO] successful item added" )
            } else {
                Log.d("MediaItemVMSoundView", "[LOG_AUDIO] unsuccessful item added" )
            }
        }
    }
    /**
     * Asks the service to reload the named album. New children arrive through the subscription
     * callbacks, not through this result.
     */
    fun refreshMediaItems (album: String) {
        val extras = Bundle().apply{
            putString("com.example.android.uamp.command.extra.album", album)
        }

        musicServiceConnection.sendCommand(
            "com.example.android.uamp.COMMAND.REFRESH",extras){
                resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                Log.d("MediaItemVMSoundView", "[LOG_AUDIO] successful refresh" )
            } else {
                Log.d("MediaItemVMSoundView", "[LOG_AUDIO] unsuccessful refresh" )
            }
        }
    }



    /**
     * Factory for creating [MediaItemViewModelSoundView] with the constructor argument
     * [mediaId].
     */
    class Factory(private val mediaId: String,
                  private val musicServiceConnection: MusicServiceConnection)
        : ViewModelProvider.NewInstanceFactory() {
        /**
         * This always builds this class whatever modelClass is asked for. Requesting any other
         * type fails with ClassCastException where the result is used.
         */
        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>) = MediaItemViewModelSoundView(mediaId, musicServiceConnection) as T
    }
}
