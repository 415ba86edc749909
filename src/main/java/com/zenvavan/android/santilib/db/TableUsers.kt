/*
 * Creates the users table keyed by email and seeds it with one default account marked as logged
 * out. The account's email, password and login flag come from the companion's constants.
 */
package com.zenvavan.android.santilib.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class TableUsers : TableInterface {

    override fun createTable(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    override fun deleteTable(db: SQLiteDatabase) {
        db.execSQL(SQL_DELETE_TABLE)
    }

    override fun initData(context: Context, db: SQLiteDatabase) {
        db.apply {
            // email is the primary key, so running initData a second time on the same table makes
            // execSQL throw on the duplicate email.
            execSQL("INSERT INTO users (email, password, loggedIn) VALUES ('$DEFAULT_USER_EMAIL', '$DEFAULT_USER_PASSWORD', $USER_LOGGED_OUT)")
        }
    }

    companion object {
        const val USER_LOGGED_OUT = 0
        const val USER_LOGGED_IN = 1
        const val DEFAULT_USER_EMAIL = "default.user@mail.example"
        const val DEFAULT_USER_PASSWORD = "1234"

        private const val SQL_CREATE_TABLE = "CREATE TABLE users (email TEXT PRIMARY KEY,password TEXT NOT NULL,loggedIn INTEGER DEFAULT 0);"

        private const val SQL_DELETE_TABLE = "DROP TABLE IF EXISTS users;"
    }
}
