/*
 * Builds the media catalog as MediaMetadataCompat items from a local SQLite database. load calls
 * updateCatalog, which fills one list with phone sounds from phoneSounds and then, when a BLE
 * wrapper is given, with device sounds read from santiSounds joined to phoneSounds. While a device
 * is connected, santiSounds is rebuilt from the device file list. In both device paths, play rows
 * tied to a device sound are backed up, deleted and restored only if their name is still in
 * santiSounds. The finished list is stored in catalog, which iterator walks, and state moves from
 * 2 to 3.
 */
package com.example.android.uamp.media.library

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import com.clj.BleWrapper
import com.clj.model.DeviceFile
import com.zenvavan.android.santilib.db.TablePlay
import com.zenvavan.android.santilib.db.TableSantiSounds
import com.zenvavan.android.santilib.model.Play
import java.util.ArrayList
import java.util.Arrays

/**
 * Source of [MediaMetadataCompat] objects built from the phone sounds and the Santi device sounds
 * stored in the local database.
 */
class SantiSource(private val context: Context
               , private val db: SQLiteDatabase?
               , private val bleWrapper:BleWrapper?
) : AbstractMusicSource() {

    companion object {
        private const val TAG = "SantiSource"

        /**
         * ARTIST goes into every item's artist key; ALBUM_PHONE tags items built from phoneSounds
         * and ALBUM_SANTI tags items built from santiSounds.
         */
        const val ARTIST = "Slumber Bum"
        const val ALBUM_SANTI = "album_santi"
        const val ALBUM_PHONE = "album_phone"
        const val ALBUM_RECOMMEND = "album_recommend"
    }

    /**
     * Replaced as a whole by load rather than changed in place, so an iterator obtained earlier
     * keeps walking the old list.
     */
    private var catalog: List<MediaMetadataCompat> = emptyList()

    init {
        state = 2
    }

    /**
     * Returns an iterator over whatever list catalog holds at call time; before load finishes this
     * is the empty list.
     */
    override fun iterator(): Iterator<MediaMetadataCompat> = catalog.iterator()

    override suspend fun load() {
        // updateCatalog does all database reads and writes before this assignment, so catalog is
        // never seen half built; if it throws, both catalog and state stay as they were.
        catalog = updateCatalog()
        // Ready only once catalog holds the loaded list.
        state = 3
    }

    /**
     * Builds the media list from the database. Santi sounds are only added when a BLE wrapper is
     * present, from the device file list if a device is connected and from the stored table otherwise.
     */
    private fun updateCatalog(): List<MediaMetadataCompat> {
        // Phone and device items share this one list, and its order is the order the catalog is
        // served in.
        val audioList = ArrayList<MediaMetadataCompat>()

        // Phone sounds are added first, so device items always follow them and their track numbers
        // restart at 1.
        initPhoneSound(audioList)

        if(bleWrapper != null) {
            // Only connectedDevice decides the path: when connected, deviceFileList becomes the
            // content of santiSounds; when not, the santiSounds rows already in the table are used
            // as they are.
            if( bleWrapper.connectedDevice != null) {
                Log.d(TAG, "[LOG_DB] initSantiSound will be performed..")
                // The device list is passed as it is and may be null; initSantiSound then clears
                // the named santiSounds rows without adding any.
                initSantiSound(audioList, bleWrapper.deviceFileList)
            }else{
                Log.d(TAG, "[LOG_DB] initSantiSoundWhenDisconnected will be performed..")
                initSantiSoundWhenDisconnected(audioList)
            }
        }

        // Copy each item's metadata bundle into its description extras.
        audioList.toList().forEach { mediaItem ->
            mediaItem.description.extras?.run {
                // When a description has no extras bundle the safe call skips that item, so its
                // extras do not get the metadata keys.
                putAll(mediaItem.bundle)
            }
        }

        // The ArrayList is returned as a List and load stores this same object.
        return audioList
    }

    private fun initPhoneSound(mediaMetadataList: ArrayList<MediaMetadataCompat> ) {
        // With a null db the query is skipped, the let block never runs and no phone items are
        // added; rows come in the order SQLite returns them, as no ORDER BY is given.
        val phoneSoundCursor = db?.query("phoneSounds", null, null, null, null, null, null, null)

        // Counts rows in cursor order starting at 1, not list position, so an item moved to the
        // front keeps its original number.
        var trackNumber = 1L

        phoneSoundCursor?.let {
            while (phoneSoundCursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is
                // missing, which aborts the whole catalog build.
                val phoneSoundId = phoneSoundCursor.getInt(phoneSoundCursor.getColumnIndexOrThrow("phoneSoundID"))
                val fileName = phoneSoundCursor.getString(phoneSoundCursor.getColumnIndexOrThrow("fileName"))
                val fileUri = phoneSoundCursor.getString(phoneSoundCursor.getColumnIndexOrThrow("fileUri"))
                val type = phoneSoundCursor.getInt(phoneSoundCursor.getColumnIndexOrThrow("type"))
                val dispName = phoneSoundCursor.getString(phoneSoundCursor.getColumnIndexOrThrow("displayName"))
                val imgUri = phoneSoundCursor.getString(phoneSoundCursor.getColumnIndexOrThrow("imageUri"))
                val duration = phoneSoundCursor.getString(phoneSoundCursor.getColumnIndexOrThrow("duration"))

                Log.d(TAG, "[LOG_AUDIO] from DB id: " + phoneSoundId + ", fileName: " + fileName + ", fileUri: " + fileUri + ", type: " + type + ", dispName: " + dispName + ", imgUri: " + imgUri + ", duration: " + duration)

                val mediaMetadataBuilder = MediaMetadataCompat.Builder()
                // The media ID joins type, row id and file name with plus signs: type 1, id 7 and
                // rain.mp3 give 1+7+rain.mp3, and a null fileName appears as the text null.
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "$type+$phoneSoundId+$fileName")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, dispName)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, ARTIST)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, ALBUM_PHONE)
                // The duration column is read as text and parsed: null gives 0, while text that is
                // not a whole number makes toLong throw NumberFormatException.
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration?.toLong() ?: 0L)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, "")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, fileUri)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imgUri)
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)
                // Every phone item carries the cursor's total row count, so with 5 rows the items
                // get track numbers 1 to 5 and each reports 5 tracks.
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, phoneSoundCursor.count.toLong())
                mediaMetadataBuilder.putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", 2L)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, dispName)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imgUri)
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)
                val mediaMetadata = mediaMetadataBuilder.build()

                // "Little Star" is put at the front of the list.
                if( mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == "Little Star")
                    // Inserting at index 0 shifts the items already added; if several rows are
                    // titled Little Star, the last one read ends up first.
                    mediaMetadataList.add(0, mediaMetadata)
                else
                    mediaMetadataList.add(mediaMetadata)

                trackNumber++
            }
            phoneSoundCursor.close()
        }
    }

    /**
     * Rebuilds santiSounds from the connected device's file list, then turns its rows into device
     * items. Plays of sounds no longer on the device are dropped, because a play is restored only
     * if its name is back in the rebuilt table.
     */
    private fun initSantiSound(mediaMetadataList: ArrayList<MediaMetadataCompat> ,deviceFileList: ArrayList<DeviceFile>?) {

        var playList = ArrayList<Play>()

        TablePlay.show(db)

        // Backs up every play with a non-null device sound name into memory before those rows are
        // deleted below.
        val playCursor = db?.rawQuery("SELECT * FROM play WHERE santiSoundFileName IS NOT NULL", null)
        playCursor?.let {
            while (playCursor.moveToNext()) {
                val id = playCursor.getInt(playCursor.getColumnIndexOrThrow("playID"))
                val userEmail = playCursor.getString(playCursor.getColumnIndexOrThrow("userEmail"))
                val phoneSoundId = playCursor.getInt(playCursor.getColumnIndexOrThrow("phoneSoundID"))
                val santiSoundFileName = playCursor.getString(playCursor.getColumnIndexOrThrow("santiSoundFileName"))
                val dateTimePlayed = playCursor.getString(playCursor.getColumnIndexOrThrow("dateTimePlayed"))
                var play = Play(id, userEmail, phoneSoundId, santiSoundFileName, dateTimePlayed )
                playList.add(play)
            }
            playCursor.close()
        }

        Log.d(TAG, "[LOG_AUDIO] "+"playList("+ playList.size +") backed up: "+playList.toString())

        // The subquery yields exactly the non-null names in play, so this removes every play row
        // that has a device sound name, the same rows just backed up.
        db?.execSQL("DELETE FROM play WHERE santiSoundFileName IN ( SELECT santiSoundFileName FROM play WHERE santiSoundFileName IS NOT NULL)")
        // A name is always IN the set of names of its own table unless it is NULL, so this clears
        // every santiSounds row with a non-null name before the table is refilled from the device.
        db?.execSQL("DELETE FROM santiSounds WHERE santiSoundFileName IN ( SELECT santiSoundFileName FROM santiSounds)")

        if( deviceFileList != null) {
            for (file in deviceFileList) {
                // Device entries with fileId 0 are skipped and get no santiSounds row.
                if (file.fileId == 0)
                    continue

                // The name ends at the first zero byte, or at the end of the array.
                var index = file.fileName.indexOfFirst {
                    it.toInt() == 0
                }
                if (index < 0)
                    index = file.fileName.size
                // Decodes the bytes before the terminator as UTF-8 and doubles each single quote
                // so the name fits inside the quoted SQL text below; bytes of Rain followed by
                // zeros give index 4 and the name Rain, and Kid's becomes Kid''s.
                val fineName = String(file.fileName, 0, index, Charsets.UTF_8).replace("[']".toRegex(), "''")
                Log.e(TAG, "[LOG_AUDIO] fineName in Santi: " +  fineName)

                // Matches the device name against phoneSounds.displayName exactly; when several
                // rows match, only the first one read supplies the phoneSoundID.
                val phoneCursor = db?.rawQuery("SELECT * FROM phoneSounds WHERE displayName = '" + fineName + "'", null)
                phoneCursor?.let {
                    // A miss takes the insert with a null phoneSoundID; on a match, moveToNext
                    // moves onto the first row.
                    if (phoneCursor.count > 0) {
                        if (phoneCursor.moveToNext()) {
                            val phoneSoundId = phoneCursor.getInt(phoneCursor.getColumnIndexOrThrow("phoneSoundID"))
                            // The device file keeps its fileID, which later decides the order of
                            // the device items.
                            db?.execSQL("INSERT INTO santiSounds (santiSoundFileName, phoneSoundID, fileID ) VALUES ('" + fineName + "'," + phoneSoundId + ", " + file.fileId + ")")
                        }
                    } else {
                        Log.e(TAG, "[LOG_AUDIO] fineName NOT in DB: " + fineName)

                        // With no matching phone sound the row is stored with a null phoneSoundID;
                        // the final query then shows it under its device name with no file, image
                        // or duration.
                        db?.execSQL("INSERT INTO santiSounds (santiSoundFileName, phoneSoundID, fileID ) VALUES ('" + fineName + "',null, " + file.fileId + ")")
                    }
                    phoneCursor.close()
                }
            }
        }
        TableSantiSounds.show(db)

        // Restore the backed-up plays whose sound is still on the device.
        for(play in playList) {

            val fineName = play.mSantiSoundFileName?.replace("[']".toRegex(), "''")
            Log.e(TAG, "[LOG_AUDIO] fineName in Santi: " +  fineName)

            // Binding the raw name as a parameter means names with quotes match without escaping;
            // a play is restored only if the device still has a file with exactly that name.
            val cursor = db?.rawQuery("SELECT * FROM santiSounds WHERE santiSoundFileName = ?;", arrayOf(play.mSantiSoundFileName.toString()))
            cursor?.let {
                if (cursor.count > 0) {
                    // The restored row gets a new playID; the user, phoneSoundID (0 being the
                    // cursor's null), name and dateTimePlayed carry over.
                    db?.execSQL("INSERT INTO play (userEmail, phoneSoundID, santiSoundFileName, dateTimePlayed ) VALUES (?, ?, ?, ?)",
                        arrayOf(play.mUserEmail, play.mPhoneSoundID.takeIf { it != 0 }, play.mSantiSoundFileName, play.mDateTimePlayed))
                    Log.d(TAG, play.mSantiSoundFileName +" inserted to santiSounds")
                }
                cursor.close()
            }
        }
        TablePlay.show(db)

        // The first half joins device rows to their phone sound for file, image and duration. The
        // second half covers rows with a null phoneSoundID, using the device name as displayName
        // and NULL for the file fields. A row whose phoneSoundID has no matching phoneSounds row
        // is in neither half, and UNION drops exact duplicate rows.
        val cursor = db?.rawQuery("SELECT santiSoundFileName, santiSounds.phoneSoundID as santiSounds_phoneSoundID, fileID, fileName, fileUri, displayName, imageUri, duration FROM santiSounds INNER JOIN phoneSounds ON santiSounds.phoneSoundID = phoneSounds.phoneSoundID UNION SELECT santiSoundFileName, santiSounds.phoneSoundID as santiSounds_phoneSoundID, fileID, null as fileName, null as fileUri, santiSoundFileName as displayName, null as imageUri, null as duration FROM santiSounds WHERE phoneSoundID IS NULL ORDER BY fileID ASC", null)
        cursor?.let {

            Log.e(TAG, "count of santiSounds and phoneSounds: "+cursor.count)
            Log.i(TAG, "columns of santiSounds and phoneSounds: "+Arrays.toString(cursor.columnNames))

            // Device track numbers restart at 1 and follow fileID order: fileIDs 3, 8 and 12 get
            // tracks 1, 2 and 3.
            var trackNumber = 1L
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndexOrThrow("santiSoundFileName"))
                // getInt gives 0 for the NULL phoneSoundID of unmatched rows; the value is only
                // logged.
                val phoneSoundId = cursor.getInt(cursor.getColumnIndexOrThrow("santiSounds_phoneSoundID"))
                val fileId = cursor.getInt(cursor.getColumnIndexOrThrow("fileID"))
                val fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"))
                val fileUri = cursor.getString(cursor.getColumnIndexOrThrow("fileUri"))
                val dispName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"))
                var imgUri = cursor.getString(cursor.getColumnIndexOrThrow("imageUri"))
                // Unmatched rows, and matched rows with no image, fall back to the sound_recording
                // drawable as an android.resource URI built from the package name.
                if( imgUri == null ) {
                    imgUri = Uri.parse("android.resource://" + context.packageName + "/drawable/" + "sound_recording").toString()          // For image : drawable
                }

                // Campfires always uses the campfire image.
                if( id == "Campfires" ){
                    imgUri = Uri.parse("android.resource://" + context.packageName + "/drawable/" + "sound_campfire").toString()          // For image : drawable
                    Log.e(TAG, "[LOG_AUDIO] Campfires found in Santi, so url for sound image is replace with campfire.")
                }

                val duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"))

                Log.e(TAG, "[LOG_AUDIO] ++++ santiSoundFileName: " + id+ ", phoneSoundID: " + phoneSoundId + ", fileID: " + fileId + ", fileName: " + fileName + ", fileUri: " + fileUri + ", dispName: " + dispName + ", imgUri: " + imgUri + ", duration: " + duration)

                var mediaMetadataBuilder = MediaMetadataCompat.Builder()
                // Device IDs use a fixed 3 prefix with fileID and the phone file name; an
                // unmatched row with fileID 5 gets 3+5+null, because its fileName is NULL.
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "3+$fileId+$fileName")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, dispName)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, ARTIST)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, ALBUM_SANTI)
                // Unmatched rows have a NULL duration and get 0.
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration?.toLong() ?: 0L)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, "")
                // fileUri is null for unmatched rows, so those items get a null media URI.
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, fileUri)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imgUri)
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)
                // The count covers both halves of the union, so every device item reports the same
                // total.
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, cursor.count.toLong())
                mediaMetadataBuilder.putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", 2L)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, dispName)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imgUri)
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)

                // Appended after the phone items; device items are never moved to the front.
                mediaMetadataList.add(mediaMetadataBuilder.build())

                trackNumber++
            }
            cursor.close()

        }
    }

    /**
     * Follows the same flow as initSantiSound without a device list: santiSounds is neither
     * cleared nor refilled, so plays are restored for any name already in that table and items are
     * built from its current rows.
     */
    private fun initSantiSoundWhenDisconnected(mediaMetadataList: ArrayList<MediaMetadataCompat> ) {

        var playList = ArrayList<Play>()

        TablePlay.show(db)

        val playCursor = db?.rawQuery("SELECT * FROM play WHERE santiSoundFileName IS NOT NULL", null)
        playCursor?.let {
            while (playCursor.moveToNext()) {
                val id = playCursor.getInt(playCursor.getColumnIndexOrThrow("playID"))
                val userEmail = playCursor.getString(playCursor.getColumnIndexOrThrow("userEmail"))
                val phoneSoundId = playCursor.getInt(playCursor.getColumnIndexOrThrow("phoneSoundID"))
                val santiSoundFileName = playCursor.getString(playCursor.getColumnIndexOrThrow("santiSoundFileName"))
                val dateTimePlayed = playCursor.getString(playCursor.getColumnIndexOrThrow("dateTimePlayed"))
                var play = Play(id, userEmail, phoneSoundId, santiSoundFileName, dateTimePlayed )
                playList.add(play)
            }
            playCursor.close()
        }

        Log.d(TAG, "[LOG_AUDIO] "+"playList("+ playList.size +") backed up: "+playList.toString())

        // Removes all play rows with a device sound name; the loop below re-inserts only those
        // whose name has a santiSounds row, each with a new playID.
        db?.execSQL("DELETE FROM play WHERE santiSoundFileName IN ( SELECT santiSoundFileName FROM play WHERE santiSoundFileName IS NOT NULL)")

        // Restore the backed-up plays whose sound is still in the santiSounds table.
        for(play in playList) {

            // Only logged: the queries below bind the name as a parameter, unescaped.
            val fineName = play.mSantiSoundFileName?.replace("[']".toRegex(), "''")
            Log.e(TAG, "[LOG_AUDIO] fineName in Santi: " +  fineName)

            // toString would turn a null name into the text null, but the backup query only
            // selected rows with a non-null name.
            val cursor = db?.rawQuery("SELECT * FROM santiSounds WHERE santiSoundFileName = ?;", arrayOf(play.mSantiSoundFileName.toString()))
            cursor?.let {
                if (cursor.count > 0) {
                    // A phoneSoundID of 0 from getInt is stored back as null; user, name and
                    // dateTimePlayed are copied from the backup.
                    db?.execSQL("INSERT INTO play (userEmail, phoneSoundID, santiSoundFileName, dateTimePlayed ) VALUES (?, ?, ?, ?)",
                        arrayOf(play.mUserEmail, play.mPhoneSoundID.takeIf { it != 0 }, play.mSantiSoundFileName, play.mDateTimePlayed))
                    Log.d(TAG, play.mSantiSoundFileName+" inserted to santiSounds")
                }
                cursor.close()
            }
        }
        TablePlay.show(db)

        // Same union as the connected path, read from santiSounds as it stands and ordered by
        // fileID ascending.
        val cursor = db?.rawQuery("SELECT santiSoundFileName, santiSounds.phoneSoundID as santiSounds_phoneSoundID, fileID, fileName, fileUri, displayName, imageUri, duration FROM santiSounds INNER JOIN phoneSounds ON santiSounds.phoneSoundID = phoneSounds.phoneSoundID UNION SELECT santiSoundFileName, santiSounds.phoneSoundID as santiSounds_phoneSoundID, fileID, null as fileName, null as fileUri, santiSoundFileName as displayName, null as imageUri, null as duration FROM santiSounds WHERE phoneSoundID IS NULL ORDER BY fileID ASC", null)
        cursor?.let {

            Log.e(TAG, "count of santiSounds and phoneSounds: "+cursor.count)
            Log.i(TAG, "columns of santiSounds and phoneSounds: "+Arrays.toString(cursor.columnNames))

            var trackNumber = 1L
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndexOrThrow("santiSoundFileName"))
                val phoneSoundId = cursor.getInt(cursor.getColumnIndexOrThrow("santiSounds_phoneSoundID"))
                val fileId = cursor.getInt(cursor.getColumnIndexOrThrow("fileID"))
                val fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"))
                val fileUri = cursor.getString(cursor.getColumnIndexOrThrow("fileUri"))
                val dispName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"))
                var imgUri = cursor.getString(cursor.getColumnIndexOrThrow("imageUri"))
                // A null imageUri falls back to the sound_recording drawable; the Campfires check
                // below can then override it.
                if( imgUri == null ) {
                    imgUri = Uri.parse("android.resource://" + context.packageName + "/drawable/" + "sound_recording").toString()          // For image : drawable
                }

                // Campfires always uses the campfire image.
                if( id == "Campfires" ){
                    imgUri = Uri.parse("android.resource://" + context.packageName + "/drawable/" + "sound_campfire").toString()          // For image : drawable
                    Log.e(TAG, "[LOG_AUDIO] Campfires found in Santi, so url for sound image is replace with campfire..")
                }

                val duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"))

                Log.e(TAG, "[LOG_AUDIO] ++++ santiSoundFileName: " + id+ ", phoneSoundID: " + phoneSoundId + ", fileID: " + fileId + ", fileName: " + fileName + ", fileUri: " + fileUri + ", dispName: " + dispName + ", imgUri: " + imgUri + ", duration: " + duration)

                var mediaMetadataBuilder = MediaMetadataCompat.Builder()
                // Uses the connected path's ID format, so the same santiSounds row and phone file
                // give the same media ID whether or not a device is connected.
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "3+$fileId+$fileName")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, dispName)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, ARTIST)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, ALBUM_SANTI)
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration?.toLong() ?: 0L)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, "")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, fileUri)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imgUri)
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)
                // Counts rows from both halves of the union, so every device item reports the same
                // total.
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, cursor.count.toLong())
                mediaMetadataBuilder.putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", 2L)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, dispName)
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "")
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imgUri)
                mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)

                mediaMetadataList.add(mediaMetadataBuilder.build())

                trackNumber++
            }
            cursor.close()

        }
    }
}
