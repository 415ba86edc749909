/*
 * Implements TableInterface for the customColor table. createTable and deleteTable run fixed
 * CREATE and DROP statements, and initData leaves the table empty. The static show method writes
 * every row to the debug log.
 */
package com.zenvavan.android.santilib.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * Class defines 'customColor' table in the database.
 *
 */
class TableCustomColor : TableInterface {

    override fun createTable(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    override fun deleteTable(db: SQLiteDatabase) {
        db.execSQL(SQL_DELETE_TABLE)
    }

    override fun initData(context: Context, db: SQLiteDatabase) {
        // No initial data for this table.
    }

    companion object {
        /**
         * customColorID is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it
         * out. Inserting without a name or userEmail fails, while color and brightness default to
         * 0. The foreign key to users.email is checked only when foreign key enforcement is turned
         * on for the connection.
         */
        private const val SQL_CREATE_TABLE = " CREATE TABLE ${DataBaseContract.CustomColorEntry.TABLE_NAME} (" +
                "${DataBaseContract.CustomColorEntry.COLUMN_NAME_CUSTOM_COLOR_ID} INTEGER PRIMARY KEY," +
                "${DataBaseContract.CustomColorEntry.COLUMN_NAME_NAME} TEXT NOT NULL," +
                "${DataBaseContract.CustomColorEntry.COLUMN_NAME_COLOR} INTEGER DEFAULT 0," +
                "${DataBaseContract.CustomColorEntry.COLUMN_NAME_BRIGHTNESS} INTEGER DEFAULT 0," +
                "${DataBaseContract.CustomColorEntry.COLUMN_NAME_USER_EMAIL} TEXT NOT NULL," +
                "CONSTRAINT customColor_users_fk FOREIGN KEY (${DataBaseContract.CustomColorEntry.COLUMN_NAME_USER_EMAIL})" +
                " REFERENCES ${DataBaseContract.UserEntry.TABLE_NAME} (${DataBaseContract.UserEntry.COLUMN_NAME_EMAIL})" +
                " );"

        /**
         * IF EXISTS lets deleteTable run without error when the table is already gone.
         */
        private const val SQL_DELETE_TABLE: String =
            "DROP TABLE IF EXISTS ${DataBaseContract.CustomColorEntry.TABLE_NAME};"

        private const val TAG: String = "TableCustomColor"

        /**
         * A null database is ignored; the query reads all columns of all rows, with no ordering.
         */
        fun show(db: SQLiteDatabase?) {
            if (db != null) {
                val cursor: Cursor? = db.query(DataBaseContract.CustomColorEntry.TABLE_NAME,
                        null, // all columns returned
                        null,// selection
                        null, // selection args
                        null, // group by
                        null,// having
                        null,// order by
                        null // limit
                )

                // A null cursor skips logging entirely; the cursor starts before the first row, so
                // moveToNext visits each row once, and an empty table logs nothing.
                cursor?.let {
                    while (it.moveToNext()) {
                        Log.d(TAG, "[LOG_LIGHT] TableCustomColor table:: " +
                                "customColorID: ${it.getInt(it.getColumnIndexOrThrow(DataBaseContract.CustomColorEntry.COLUMN_NAME_CUSTOM_COLOR_ID))}, " +
                                "customColorName: ${it.getString(it.getColumnIndexOrThrow(DataBaseContract.CustomColorEntry.COLUMN_NAME_NAME))}, " +
                                "color: ${it.getInt(it.getColumnIndexOrThrow(DataBaseContract.CustomColorEntry.COLUMN_NAME_COLOR))}, " +
                                "brightness: ${it.getInt(it.getColumnIndexOrThrow(DataBaseContract.CustomColorEntry.COLUMN_NAME_BRIGHTNESS))}, " +
                                "userEmail: ${it.getString(it.getColumnIndexOrThrow(DataBaseContract.CustomColorEntry.COLUMN_NAME_USER_EMAIL))}")
                    }
                    // Closing after the loop releases the cursor once every row has been logged.
                    it.close()
                }
            }
        }
    }
}
