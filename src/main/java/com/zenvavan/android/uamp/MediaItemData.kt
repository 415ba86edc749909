package com.zenvavan.android.uamp

import android.net.Uri

/**
 * One browsable or playable item of the media service as the screens show it. playbackRes is the
 * play/pause drawable for the active item (0 for the others), duration is in milliseconds and
 * mediaUri is the item's METADATA_KEY_MEDIA_URI.
 */
data class MediaItemData(
    val mediaId: String,
    val title: String,
    val subtitle: String,
    val albumArtUri: Uri,
    val browsable: Boolean,
    var playbackRes: Int,
    val duration: Long,
    val mediaUri: String?
) {
    /**
     * Sleep timer in milliseconds the sound screens show on this item; -999 means none.
     */
    var playTimer: Long = -999L
}
