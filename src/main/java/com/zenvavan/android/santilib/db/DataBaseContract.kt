/*
 * Names the tables and columns of the SQLite schema, one nested class per table, so the SQL built
 * in DataBaseHelper and TableCustomColor uses the same strings. Each entry class implements
 * BaseColumns but declares its own id column, such as customColorID, which TableCustomColor uses
 * as its primary key. Several tables carry a userEmail column, and in customColor that column is a
 * foreign key to users.email.
 */
package com.zenvavan.android.santilib.db

import android.provider.BaseColumns

/**
 * Contract Class for defining schema of the database.
 *
 */
class DataBaseContract {

    /**
     * DEFINITION OF 'users' TABLE
     *
     */
    class UserEntry : BaseColumns {

        /**
         * email is the column that the customColor foreign key refers to.
         */
        companion object {
            const val TABLE_NAME = "users"
            const val COLUMN_NAME_EMAIL = "email"
            const val COLUMN_NAME_PASSWORD = "password"
            const val COLUMN_NAME_LOGGED_IN = "loggedIn"
        }
    }

    /**
     * DEFINITION OF 'profiles' TABLE
     *
     */
    class ProfileEntry : BaseColumns {

        companion object {
            const val TABLE_NAME = "profiles"
            const val COLUMN_NAME_PROFILE_ID = "profileID"
            const val COLUMN_NAME_IMAGE_URI = "imageUri"
            const val COLUMN_NAME_NAME = "name"
            const val COLUMN_NAME_DOB = "dob"
            const val COLUMN_NAME_GENDER = "gender"
            const val COLUMN_NAME_SANTI_MAC_ADDR = "santi_mac_addr"
            const val COLUMN_NAME_GESTATION = "gestation"
            const val COLUMN_NAME_USER_EMAIL = "userEmail"
            const val COLUMN_NAME_SANTI_NAME = "santi_name"
            const val COLUMN_NAME_SANTI_BACKGROUND = "santi_background"
        }
    }

    /**
     * Column names for the customColor table; its SQL types (an INTEGER color and brightness
     * defaulting to 0, and NOT NULL name and userEmail) are set in TableCustomColor.
     */
    class CustomColorEntry : BaseColumns {

        companion object {
            const val TABLE_NAME = "customColor"
            const val COLUMN_NAME_CUSTOM_COLOR_ID = "customColorID"
            const val COLUMN_NAME_NAME = "name"
            const val COLUMN_NAME_COLOR = "color"
            const val COLUMN_NAME_BRIGHTNESS = "brightness"
            const val COLUMN_NAME_USER_EMAIL = "userEmail"
        }
    }

    /**
     * DataBaseHelper upgrade steps insert rows here with a raw-resource URI in fileUri, 0 in type
     * and NULL in duration.
     */
    class PhoneSoundEntry : BaseColumns {
        companion object {
            const val TABLE_NAME = "phoneSounds"
            const val COLUMN_NAME_PHONE_SOUND_ID = "phoneSoundID"
            const val COLUMN_NAME_FILE_NAME = "fileName"
            const val COLUMN_NAME_FILE_URI = "fileUri"
            const val COLUMN_NAME_TYPE = "type"
            const val COLUMN_NAME_DISPLAY_NAME = "displayName"
            const val COLUMN_NAME_IMAGE_URI = "imageUri"
            const val COLUMN_NAME_DURATION = "duration"
        }
    }

    /**
     * Uses the same phoneSoundID column name as phoneSounds and play, so rows from these tables
     * can be matched on one name.
     */
    class SantiSoundEntry : BaseColumns {
        companion object {
            const val TABLE_NAME = "santiSounds"
            const val COLUMN_NAME_PHONE_SOUND_ID = "phoneSoundID"
            const val COLUMN_NAME_SANTI_SOUND_FILE_NAME = "santiSoundFileName"
            const val COLUMN_NAME_FILE_ID = "fileID"
        }
    }

    /**
     * Play rows carry both a phoneSoundID and a santiSoundFileName, along with the user's email
     * and a dateTimePlayed value.
     */
    class PlayEntry: BaseColumns {
        companion object {
            const val TABLE_NAME = "play"
            const val COLUMN_NAME_PLAY_ID = "playID"
            const val COLUMN_NAME_PHONE_SOUND_ID = "phoneSoundID"
            const val COLUMN_NAME_USER_EMAIL = "userEmail"
            const val COLUMN_NAME_SANTI_SOUND_FILE_NAME = "santiSoundFileName"
            const val COLUMN_NAME_DATETIME_PLAYED = "dateTimePlayed"
        }
    }
}
