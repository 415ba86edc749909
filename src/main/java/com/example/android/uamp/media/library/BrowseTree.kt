package com.example.android.uamp.media.library

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat

/**
 * The browsable structure of a [MusicSource]: the root "/" holds one browsable node per album
 * (such as "album_phone" and "album_santi"), and each album node holds its items. The tree is a
 * snapshot of the source when it is built.
 */
class BrowseTree(context: Context, musicSource: MusicSource) {

    private val mediaIdToChildren = mutableMapOf<String, MutableList<MediaMetadataCompat>>()

    /**
     * Callers that PackageValidator does not know may search, too.
     */
    val searchableByUnknownCaller = true

    init {
        val rootList = mutableListOf<MediaMetadataCompat>()
        mediaIdToChildren[BROWSABLE_ROOT] = rootList

        musicSource.forEach { mediaItem ->
            val album = mediaItem.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) ?: return@forEach
            val albumChildren = mediaIdToChildren.getOrPut(album) {
                rootList += MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, album)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, album)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, album)
                    .putLong(UAMP_FLAGS, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE.toLong())
                    .build()
                mutableListOf()
            }
            albumChildren += mediaItem
        }
    }

    /**
     * The children of [mediaId], or null when it is no node of the tree.
     */
    operator fun get(mediaId: String) = mediaIdToChildren[mediaId]

    companion object {
        const val BROWSABLE_ROOT = "/"
        private const val UAMP_FLAGS = "com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS"
    }
}
