package com.zenvavan.android.santilib.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * Interface to define minimum methods that should be implemented by any table class.
 *
 */
interface TableInterface {

    // should create a table in the database
    fun createTable(db: SQLiteDatabase)

    // should delete a table from the database
    fun deleteTable(db: SQLiteDatabase)

    // should add initial data to a table
    fun initData(context: Context, db: SQLiteDatabase)
}
