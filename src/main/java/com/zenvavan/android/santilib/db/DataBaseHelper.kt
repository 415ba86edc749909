/*
 * Builds and migrates the app's SQLite database. On a first creation it creates each table in
 * mTableList, then seeds them, then replays every upgrade step from version 1 up to
 * DATABASE_VERSION, so a new install ends with the same rows as an upgraded one. An upgrade runs
 * the when branch for each version above the old one, in rising order. A downgrade goes through
 * the same loop.
 */
package com.zenvavan.android.santilib.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.util.Log
import com.zenvavan.android.santilib.common.Defs

/**
 * Opens the app's SQLite database and creates or upgrades its tables.
 */
class DataBaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * onCreate creates and then seeds the tables in this list order; a table added here appears
     * only on a fresh install, while an existing database changes only through onUpgrade steps.
     */
    private val mTableList: ArrayList<TableInterface> = ArrayList()

    init {
        mTableList.add(TableUsers())
        mTableList.add(TableProfiles())
        mTableList.add(TableCustomColor())
        mTableList.add(TablePhoneSounds())
        mTableList.add(TableSantiSounds())
        mTableList.add(TablePlay())
    }

    override fun onCreate(db: SQLiteDatabase) {
        for (ti in mTableList) {
            ti.createTable(db)
        }
        // Seeding starts only after every table exists, so one table's initData can write to
        // another table.
        for (ti in mTableList) {
            ti.initData(context, db)
        }
        // Passing 1 as the old version runs steps 2 up to DATABASE_VERSION; with version 4 that is
        // steps 2, 3 and 4, so a fresh database also gets pink_noise, the Campfire rename and
        // little_star.
        onUpgrade(db, 1, DATABASE_VERSION)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.i(TAG, "onUpgrade(old: $oldVersion, new: $newVersion)")
        // Upgrading from 2 to 4 visits 3 and then 4 only; a version with no branch in the when
        // does nothing, so a new schema version needs both a higher DATABASE_VERSION and a
        // matching branch.
        for (v in (oldVersion + 1)..newVersion) {
            when (v) {
                2 -> {
                    // The URI is built at run time from the package name and points at a raw
                    // resource bundled with the app.
                    val pinkNoiseUri: Uri = Uri.parse("android.resource://${context.packageName}/raw/pink_noise")
                    // The type column gets Defs.OFF, which is 0, and the null concatenated at the
                    // end becomes the text null, so duration is stored as SQL NULL.
                    db.execSQL(
                        "INSERT INTO ${DataBaseContract.PhoneSoundEntry.TABLE_NAME} " +
                                "(${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_FILE_NAME}, " +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_FILE_URI}, " +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_TYPE}, " +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_DISPLAY_NAME}, " +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_IMAGE_URI}," +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_DURATION}) " +
                                "VALUES ('pink_noise','${pinkNoiseUri}',${Defs.OFF},'Pink Skies'," +
                                "'" + Uri.parse("android.resource://${context.packageName}/drawable/sound_pink_noise") + "'," +
                                null + ")"
                    )
                    Log.i(TAG, "onUpgrade: version(${v}) finishes")
                }

                3 -> {
                    // If no row has the file name 'campfire', this UPDATE changes nothing and does
                    // not fail.
                    db.execSQL(
                        "UPDATE ${DataBaseContract.PhoneSoundEntry.TABLE_NAME} " +
                                "SET ${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_DISPLAY_NAME} = 'Campfire' " +
                                "WHERE ${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_FILE_NAME} = 'campfire';"
                    )
                    Log.i(TAG, "onUpgrade: version(${v}) finishes")
                }

                4 -> {
                    // Little Star is added on version4
                    val littleStarUri: Uri = Uri.parse("android.resource://${context.packageName}/raw/little_star")
                    // Same row layout as the version 2 insert, with type 0 and a NULL duration.
                    db.execSQL(
                        "INSERT INTO ${DataBaseContract.PhoneSoundEntry.TABLE_NAME} " +
                                "(${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_FILE_NAME}, " +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_FILE_URI}, " +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_TYPE}, " +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_DISPLAY_NAME}, " +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_IMAGE_URI}," +
                                "${DataBaseContract.PhoneSoundEntry.COLUMN_NAME_DURATION}) " +
                                "VALUES ('little_star','${littleStarUri}',${Defs.OFF},'Little Star'," +
                                "'" + Uri.parse("android.resource://${context.packageName}/drawable/sound_little_star") + "'," +
                                null + ")"
                    )
                    Log.i(TAG, "onUpgrade: version(${v}) finishes")
                }
            }
        }
    }

    /**
     * When oldVersion is above newVersion the range in onUpgrade is empty, so no step runs and the
     * tables are left as they are.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // When users use the app in an older version
        onUpgrade(db, oldVersion, newVersion)
        Log.d(TAG, "onDowngrade")
    }

    companion object {
        /**
         * SQLiteOpenHelper compares this number with the one stored in the database file: a higher
         * value here triggers onUpgrade and a lower one triggers onDowngrade.
         */
        private const val DATABASE_VERSION = 4
        private const val TAG: String = "DataBaseHelper"
        private const val DATABASE_NAME = "zenvavan.db"
    }
}
