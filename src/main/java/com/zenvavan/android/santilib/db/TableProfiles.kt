/*
 * Creates and drops the profiles table, with one row per profile tied to a user's email; initData
 * leaves it empty.
 */
package com.zenvavan.android.santilib.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class TableProfiles : TableInterface {

    override fun createTable(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    override fun deleteTable(db: SQLiteDatabase) {
        db.execSQL(SQL_DELETE_TABLE)
    }

    override fun initData(context: Context, db: SQLiteDatabase) {
    }

    companion object {
        /**
         * userEmail is NOT NULL, so every profile must name a user. gender and gestation default
         * to 0, and the other columns may be NULL.
         */
        private const val SQL_CREATE_TABLE = " CREATE TABLE profiles (profileID INTEGER PRIMARY KEY,userEmail TEXT NOT NULL,name TEXT,imageUri TEXT,gender INTEGER DEFAULT 0,dob TEXT,gestation INTEGER DEFAULT 0,santi_name TEXT,santi_background TEXT,santi_mac_addr TEXT,CONSTRAINT profiles_users_fk FOREIGN KEY (userEmail) REFERENCES users (email) );"

        private const val SQL_DELETE_TABLE = "DROP TABLE IF EXISTS profiles;"
    }
}
