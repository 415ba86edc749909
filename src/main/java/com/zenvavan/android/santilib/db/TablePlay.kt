/*
 * Defines the play table, which records one row per play with a timestamp and optional links to a
 * user, a phone sound and a Santi sound file name. initData adds no rows, so the table starts
 * empty. The companion's show logs every row in descending dateTimePlayed order.
 */
package com.zenvavan.android.santilib.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

class TablePlay : TableInterface {

    override fun createTable(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    override fun deleteTable(db: SQLiteDatabase) {
        db.execSQL(SQL_DELETE_TABLE)
    }

    override fun initData(context: Context, db: SQLiteDatabase) {

    }

    companion object {
        private const val TAG = "TablePlay"

        /**
         * Only dateTimePlayed is NOT NULL, so an insert must supply it, while userEmail,
         * phoneSoundID and santiSoundFileName may be left NULL. SQLite checks these foreign keys
         * only when foreign key enforcement is on for the connection.
         */
        private const val SQL_CREATE_TABLE = " CREATE TABLE play (playID INTEGER PRIMARY KEY,userEmail TEXT,phoneSoundID INTEGER,santiSoundFileName TEXT,dateTimePlayed DATETIME NOT NULL,CONSTRAINT play_users_fk FOREIGN KEY (userEmail) REFERENCES users (email) CONSTRAINT play_phoneSounds_fk FOREIGN KEY (phoneSoundID) REFERENCES phoneSounds (phoneSoundID) CONSTRAINT play_santiSounds_fk FOREIGN KEY (phoneSoundID) REFERENCES santiSounds (phoneSoundID) );"

        private const val SQL_DELETE_TABLE = "DROP TABLE IF EXISTS play;"

        fun show(db: SQLiteDatabase?) {
            val query =
                "SELECT * FROM play ORDER BY dateTimePlayed DESC"
            if (db != null) {
                // rawQuery takes the fixed SQL with no bind arguments. playID is selected by the
                // star but is not logged.
                val cursor = db.rawQuery(query, null)
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        val aUserEmail = cursor.getString(cursor.getColumnIndexOrThrow("userEmail"))
                        val aPhoneSoundId = cursor.getInt(cursor.getColumnIndexOrThrow("phoneSoundID"))
                        val aSantiSoundFileName = cursor.getString(cursor.getColumnIndexOrThrow("santiSoundFileName"))
                        val aDateTimePlayed = cursor.getString(cursor.getColumnIndexOrThrow("dateTimePlayed"))

                        Log.d(TAG, "[LOG_DB_SOUND] play"
                                    + " table:: "
                                    + "email: " + aUserEmail
                                    + ", phoneSoundID: " + aPhoneSoundId
                                    + ", santiSoundFileName: " + aSantiSoundFileName
                                    + ", aDateTimePlayed: " + aDateTimePlayed)
                    }
                    cursor.close()
                }
            }
        }
    }
}
