package com.example.android.uamp.media.extensions

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem

/**
 * Parses a string that may be null into a Uri; null gives [Uri.EMPTY].
 */
fun String?.toUri(): Uri = this?.let { Uri.parse(it) } ?: Uri.EMPTY

/**
 * The Cast queue item for this item: its media URI, title and artist.
 */
fun MediaMetadataCompat.toMediaQueueItem(): MediaQueueItem {
    val castMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
        putString(MediaMetadata.KEY_TITLE,
            getString(MediaMetadataCompat.METADATA_KEY_TITLE) ?: "")
        putString(MediaMetadata.KEY_ARTIST,
            getString(MediaMetadataCompat.METADATA_KEY_ARTIST) ?: "")
    }
    val mediaInfo = MediaInfo.Builder(getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI) ?: "")
        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
        .setContentType("audio/mpeg")
        .setMetadata(castMetadata)
        .build()
    return MediaQueueItem.Builder(mediaInfo).build()
}
