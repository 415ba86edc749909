/*
 * Manages the santiSounds table, which maps a Santi sound file name to a phone sound row and a
 * fileID. initData inserts nothing, so the table starts empty after creation. The companion's show
 * dumps every row to the debug log and skips all work for a null database.
 */
package com.zenvavan.android.santilib.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

class TableSantiSounds : TableInterface {

    override fun createTable(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    override fun deleteTable(db: SQLiteDatabase) {
        db.execSQL(SQL_DELETE_TABLE)
    }

    override fun initData(context: Context, db: SQLiteDatabase) {
    }

    companion object {
        private const val TAG = "TableSantiSounds"

        /**
         * santiSoundFileName is the primary key, so each file name appears at most once and a
         * second insert with the same name fails.
         */
        private const val SQL_CREATE_TABLE = " CREATE TABLE santiSounds (santiSoundFileName TEXT PRIMARY KEY,phoneSoundID INTEGER,fileID INTEGER,CONSTRAINT santiSounds_phoneSounds_fk FOREIGN KEY (phoneSoundID) REFERENCES phoneSounds (phoneSoundID) );"

        private const val SQL_DELETE_TABLE = "DROP TABLE IF EXISTS santiSounds;"

        fun show(db: SQLiteDatabase?) {
            val columns: Array<String>? = null
            var cursor: Cursor? = null

            if (db != null) {
                cursor = db.query("santiSounds", columns, null, null,
                                  null, null, null, null)
            }
            if (cursor != null) {
                // Each row is read by column name and logged. The cursor is closed once the loop
                // has moved past the last row.
                while (cursor.moveToNext()) {
                    val santiSoundFileName = cursor.getString(cursor.getColumnIndexOrThrow("santiSoundFileName"))
                    val phoneSoundId = cursor.getInt(cursor.getColumnIndexOrThrow("phoneSoundID"))
                    val fileId = cursor.getInt(cursor.getColumnIndexOrThrow("fileID"))

                    Log.d(TAG, "[LOG_DB_SOUND] TableSantiSounds"
                                + " table:: "
                                + "santiSoundFileName: " + santiSoundFileName
                                + ", phoneSoundID: " + phoneSoundId
                                + ", fileID: " + fileId)
                }

                cursor.close()
            }
        }
    }
}
