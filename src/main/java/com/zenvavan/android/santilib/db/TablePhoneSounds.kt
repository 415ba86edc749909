/*
 * Defines and seeds the phoneSounds table of bundled sounds through the TableInterface hooks.
 * createTable runs the CREATE statement, and deleteTable drops the table if it is present.
 * initData inserts eight fixed rows that point at raw and drawable resources of the running
 * package, so createTable must run first on the same database. The companion's show reads every
 * row back and writes each one to the debug log, doing nothing when given a null database.
 */
package com.zenvavan.android.santilib.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log

class TablePhoneSounds : TableInterface {

    override fun createTable(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    override fun deleteTable(db: SQLiteDatabase) {
        db.execSQL(SQL_DELETE_TABLE)
    }

    override fun initData(context: Context, db: SQLiteDatabase) {
        val pkgName = context.getPackageName()

        // no duration
        db.execSQL("INSERT INTO phoneSounds (fileName, fileUri, type, displayName, imageUri,duration) VALUES ('nightfall','" +
                Uri.parse("android.resource://$pkgName/raw/nightfall") + "',0,'Nightfall','" +
                Uri.parse("android.resource://$pkgName/drawable/sound_nightfall") + "',"
                + null + ")"
        )
        // Kotlin turns the null in the concatenation into the text null, so each statement ends
        // with the SQL NULL keyword and duration is stored as NULL in all eight rows. The doubled
        // apostrophe in 'Santi''s Home' is SQL's escape for a single quote inside a string
        // literal.
        db.execSQL("INSERT INTO phoneSounds (fileName, fileUri, type, displayName, imageUri,duration) VALUES ('santi_s_home','" +
                Uri.parse("android.resource://$pkgName/raw/santi_s_home") + "',0,'Santi''s Home','" +
                Uri.parse("android.resource://$pkgName/drawable/sound_santis_home") + "',"
                + null + ")"
        )
        db.execSQL("INSERT INTO phoneSounds (fileName, fileUri, type, displayName, imageUri,duration) VALUES ('white_waves','" +
                Uri.parse("android.resource://$pkgName/raw/white_waves") + "',0,'White Waves','" +
                Uri.parse("android.resource://$pkgName/drawable/sound_white_waves") + "'," +
                null + ")"
        )
        db.execSQL("INSERT INTO phoneSounds (fileName, fileUri, type, displayName, imageUri,duration) VALUES ('nature_s_white','" +
                Uri.parse("android.resource://$pkgName/raw/nature_s_white") + "',0,'Nature''s White','" +
                Uri.parse("android.resource://$pkgName/drawable/sound_nature_white") + "',"
                + null + ")"
        )
        db.execSQL("INSERT INTO phoneSounds (fileName, fileUri, type, displayName, imageUri,duration) VALUES ('monsoon','" +
                Uri.parse("android.resource://$pkgName/raw/monsoon") + "',0,'Monsoon','" +
                Uri.parse("android.resource://$pkgName/drawable/sound_monsoon") + "',"
                + null + ")"
        )
        db.execSQL("INSERT INTO phoneSounds (fileName, fileUri, type, displayName, imageUri,duration) VALUES ('jungle_rains','" +
                Uri.parse("android.resource://$pkgName/raw/jungle_rains") + "',0,'Jungle Rains','" +
                Uri.parse("android.resource://$pkgName/drawable/sound_jungle_rains") + "',"
                + null + ")"
        )
        // The file name campfire and drawable sound_campfire are shown as 'Campfires', so the
        // display name is free text and need not match the file name.
        db.execSQL("INSERT INTO phoneSounds (fileName, fileUri, type, displayName, imageUri,duration) VALUES ('campfire','" +
                Uri.parse("android.resource://$pkgName/raw/campfire") + "',0,'Campfires','" +
                Uri.parse("android.resource://$pkgName/drawable/sound_campfire") + "',"
                + null + ")"
        )
        db.execSQL("INSERT INTO phoneSounds (fileName, fileUri, type, displayName, imageUri,duration) VALUES ('heartbeat','" +
                Uri.parse("android.resource://$pkgName/raw/heartbeat") + "',0,'Heartbeat','" +
                Uri.parse("android.resource://$pkgName/drawable/sound_heartbeat") + "',"
                + null + ")"
        )
    }

    companion object {
        private const val TAG = "TablePhoneSounds"

        /**
         * phoneSoundID is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it
         * out. On a freshly created table the eight seed rows get 1 through 8 in insert order.
         * type defaults to 0, which the seed rows also write explicitly, and imageUri and duration
         * may be NULL.
         */
        private const val SQL_CREATE_TABLE = " CREATE TABLE phoneSounds (phoneSoundID INTEGER PRIMARY KEY,fileName TEXT NOT NULL,fileUri TEXT NOT NULL,type INTEGER DEFAULT 0,displayName TEXT NOT NULL,imageUri TEXT,duration TEXT);"

        private const val SQL_DELETE_TABLE = "DROP TABLE IF EXISTS phoneSounds;"

        /**
         * Passing null for the columns and for every clause selects all columns of all rows, with
         * no filter or ordering.
         */
        fun show(db: SQLiteDatabase?) {
            val columns: Array<String>? = null
            var cursor: Cursor? = null

            if (db != null) {
                cursor = db.query("phoneSounds", columns, null, null,
                                  null, null, null, null)
            }
            // cursor stays null when db is null, so the loop and the close are skipped and nothing
            // is logged.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column indexes are looked up by name on every row, so a missing column makes
                    // getColumnIndexOrThrow throw IllegalArgumentException.
                    val aPhoneSoundId = cursor.getInt(cursor.getColumnIndexOrThrow("phoneSoundID"))
                    val aFileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"))
                    val aFileUri = cursor.getString(cursor.getColumnIndexOrThrow("fileUri"))
                    val aType = cursor.getInt(cursor.getColumnIndexOrThrow("type"))
                    val aDispName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"))
                    val aImageUri = cursor.getString(cursor.getColumnIndexOrThrow("imageUri"))
                    val aDuration = cursor.getString(cursor.getColumnIndexOrThrow("duration"))

                    Log.d(TAG, "[LOG_DB_SOUND] TablePhoneSounds"
                                + " table:: "
                                + aPhoneSoundId
                                + ", fileName: " + aFileName
                                + ", fileUri: " + aFileUri
                                + ", type: " + aType
                                + ", dispName: " + aDispName
                                + ", imgUri: " + aImageUri
                                + ", duration: " + aDuration)
                }

                cursor.close()
            }
        }
    }
}
