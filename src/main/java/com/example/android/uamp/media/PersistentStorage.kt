package com.example.android.uamp.media

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.os.Bundle

import com.zenvavan.android.santilib.db.DataBaseHelper

/**
 * Reads back what MusicService stores about playback: the newest row of the play table, which
 * saveRecentSongToStorage writes for each item that starts playing.
 */
class PersistentStorage private constructor(context: Context) {

    private val dataBaseHelper = DataBaseHelper(context)

    /**
     * The most recently played item with the media id the catalog gives it ("type+id+fileName";
     * sounds on the device are "3+fileID+fileName"), or null when nothing was played yet.
     */
    fun loadRecentSong(): MediaBrowserCompat.MediaItem? {
        val cursor = dataBaseHelper.readableDatabase.rawQuery(
            "SELECT play.phoneSoundID AS phoneSoundID, phone.type AS type, " +
                    "phone.fileName AS fileName, santiSounds.fileID AS fileID, " +
                    "santiPhone.fileName AS santiFileName, " +
                    "COALESCE(phone.displayName, play.santiSoundFileName) AS title " +
                    "FROM play " +
                    "LEFT JOIN phoneSounds AS phone ON play.phoneSoundID = phone.phoneSoundID " +
                    "LEFT JOIN santiSounds ON play.santiSoundFileName = santiSounds.santiSoundFileName " +
                    "LEFT JOIN phoneSounds AS santiPhone ON santiSounds.phoneSoundID = santiPhone.phoneSoundID " +
                    "WHERE phone.phoneSoundID IS NOT NULL OR santiSounds.fileID IS NOT NULL " +
                    "ORDER BY dateTimePlayed DESC LIMIT 1", null
        )
        cursor.use {
            if (!it.moveToFirst()) return null
            val mediaId = if (!it.isNull(it.getColumnIndexOrThrow("phoneSoundID"))) {
                "${it.getInt(it.getColumnIndexOrThrow("type"))}+" +
                        "${it.getInt(it.getColumnIndexOrThrow("phoneSoundID"))}+" +
                        it.getString(it.getColumnIndexOrThrow("fileName"))
            } else {
                "3+${it.getInt(it.getColumnIndexOrThrow("fileID"))}+" +
                        it.getString(it.getColumnIndexOrThrow("santiFileName"))
            }
            val extras = Bundle().apply {
                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
            }
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(it.getString(it.getColumnIndexOrThrow("title")))
                .setExtras(extras)
                .build()
            return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        }
    }

    companion object {
        @Volatile
        private var instance: PersistentStorage? = null

        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: PersistentStorage(context.applicationContext).also { instance = it }
            }
    }
}
