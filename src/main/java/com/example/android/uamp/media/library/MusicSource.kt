package com.example.android.uamp.media.library

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

/**
 * A catalog of playable items that is loaded once (and again on a refresh) and then iterated.
 */
interface MusicSource : Iterable<MediaMetadataCompat> {

    /**
     * Fills the catalog.
     */
    suspend fun load()

    /**
     * Runs [performAction] with true once the catalog is loaded (false if loading failed).
     * Returns true when it ran at once, false when it was kept to run after loading ends.
     */
    fun whenReady(performAction: (Boolean) -> Unit): Boolean

    /**
     * Items matching [query]; an empty query matches every item.
     */
    fun search(query: String, extras: Bundle): List<MediaMetadataCompat>
}

/**
 * Keeps the loading [state] and runs the actions waiting in [whenReady] when it ends.
 */
abstract class AbstractMusicSource : MusicSource {

    private val onReadyListeners = mutableListOf<(Boolean) -> Unit>()

    /**
     * One of [STATE_CREATED], [STATE_INITIALIZING], [STATE_INITIALIZED] and [STATE_ERROR].
     */
    var state: Int = STATE_CREATED
        set(value) {
            if (value == STATE_INITIALIZED || value == STATE_ERROR) {
                synchronized(onReadyListeners) {
                    field = value
                    val listeners = onReadyListeners.toList()
                    onReadyListeners.clear()
                    listeners.forEach { listener -> listener(value == STATE_INITIALIZED) }
                }
            } else {
                field = value
            }
        }

    override fun whenReady(performAction: (Boolean) -> Unit): Boolean =
        synchronized(onReadyListeners) {
            when (state) {
                STATE_CREATED, STATE_INITIALIZING -> {
                    onReadyListeners += performAction
                    false
                }
                else -> {
                    performAction(state != STATE_ERROR)
                    true
                }
            }
        }

    override fun search(query: String, extras: Bundle): List<MediaMetadataCompat> {
        return filter { item ->
            query.isBlank() || listOf(
                MediaMetadataCompat.METADATA_KEY_TITLE,
                MediaMetadataCompat.METADATA_KEY_ARTIST,
                MediaMetadataCompat.METADATA_KEY_GENRE
            ).any { key -> item.getString(key)?.contains(query, ignoreCase = true) == true }
        }
    }

    companion object {
        const val STATE_CREATED = 1
        const val STATE_INITIALIZING = 2
        const val STATE_INITIALIZED = 3
        const val STATE_ERROR = 4
    }
}
