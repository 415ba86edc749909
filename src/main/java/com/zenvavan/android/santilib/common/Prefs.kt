/*
 * Holds the string keys under which settings are written to and read from shared preferences,
 * grouped by feature: first-run state, firmware update, last played sound, detection, light
 * colours, temperature limits, sleep-mode audio and light, and hidden-menu switches. Only the
 * string values reach storage, so each one names a saved entry, while the constant names exist
 * only in code.
 */
package com.zenvavan.android.santilib.common

/**
 * A collection of some common definitions for shared-preference keys.
 */
class Prefs {

    companion object {
        /**
         * The saved key is the string value, not the constant name, so renaming a constant keeps
         * old data readable but editing a string leaves values saved under the old string unread.
         */
        const val PREF_KEY_RECORDING_CNT: String = "pref_key_record_cnt"
        const val PREF_KEY_IS_APP_RUNNING_FIRST_TIME: String = "pref_key_is_app_running_first_time"
        const val PREF_KEY_IS_LIGHT_VISITED: String = "pref_key_is_light_visited"
        const val PREF_KEY_IS_APP_USING_LIGHT_FIRST_TIME: String = "pref_key_is_app_using_light_first_time"

        /**
         * A firmware update is described by three separate entries, a flag, a date and a device
         * MAC; nothing here ties them together, so a reader can find one without the others.
         */
        const val PREF_KEY_FW_UPDATED: String = "pref_key_fw_updated"
        const val PREF_KEY_FW_UPDATED_DATE: String = "pref_key_fw_updated_date"
        const val PREF_KEY_FW_UPDATED_DEVICE_MAC: String = "pref_key_fw_updated_device_mac"
        const val PREF_KEY_SANTI_APP_MAJ_VER: String = "pref_key_santi_app_maj_version"
        const val PREF_KEY_SANTI_APP_MIN_VER: String = "pref_key_santi_app_min_version"

        /**
         * The last played sound is identified by three entries (type, file name and file id)
         * rather than one combined value.
         */
        const val PREF_KEY_LAST_PLAYED_TYPE: String = "pref_key_last_played_type"
        const val PREF_KEY_LAST_PLAYED_FILENAME: String = "pref_key_last_played_filename"
        const val PREF_KEY_LAST_PLAYED_FILEID: String = "pref_key_last_played_fileId"

        const val PREF_KEY_MOTION_DETECTION: String = "pref_key_motion_detection"
        const val PREF_KEY_SOUND_DETECTION: String = "pref_key_sound_detection"
        const val PREF_KEY_SOUND_DETECTION_LEVEL: String = "pref_key_sound_detection_level"
        const val PREF_KEY_SLEEP_MODE: String = "pref_key_sleep_mode"

        /**
         * The party, custom and current light settings each split one colour over separate red,
         * green, blue and brightness keys instead of one packed value; the custom set also has a
         * name key.
         */
        const val PREF_KEY_LIGHT_PARTY_RED: String = "pref_key_light_party_red"
        const val PREF_KEY_LIGHT_PARTY_GREEN: String = "pref_key_light_party_green"
        const val PREF_KEY_LIGHT_PARTY_BLUE: String = "pref_key_light_party_blue"
        const val PREF_KEY_LIGHT_PARTY_BRIGHTNESS: String = "pref_key_light_party_brightness"

        const val PREF_KEY_LIGHT_CUSTOM_NAME: String = "pref_key_light_custom_name"
        const val PREF_KEY_LIGHT_CUSTOM_RED: String = "pref_key_light_custom_red"
        const val PREF_KEY_LIGHT_CUSTOM_GREEN: String = "pref_key_light_custom_green"
        const val PREF_KEY_LIGHT_CUSTOM_BLUE: String = "pref_key_light_custom_blue"
        const val PREF_KEY_LIGHT_CUSTOM_BRIGHTNESS: String = "pref_key_light_custom_brightness"

        const val PREF_KEY_LIGHT_MODE: String = "pref_key_light_mode"
        const val PREF_KEY_LIGHT_CURRENT_RED: String = "pref_key_light_current_red"
        const val PREF_KEY_LIGHT_CURRENT_GREEN: String = "pref_key_light_current_green"
        const val PREF_KEY_LIGHT_CURRENT_BLUE: String = "pref_key_light_current_blue"
        const val PREF_KEY_LIGHT_CURRENT_BRIGHTNESS: String = "pref_key_light_current_brightness"

        /**
         * Upper limit, lower limit and warning switch for temperature are three independent keys.
         */
        const val PREF_KEY_TEMP_ABOVE: String = "pref_key_temperature_above"
        const val PREF_KEY_TEMP_BELOW: String = "pref_key_temperature_below"
        const val PREF_KEY_TEMP_WARNING: String = "pref_key_temperature_waring"

        // sleep mode audio
        const val PREF_KEY_SLEEP_MODE_AUDIO_ENABLE: String = "pref_key_sleep_audio_enable"
        /**
         * Sleep audio repeats the type, file name and file id trio of the last played keys and
         * adds a volume, duration, display name and media id.
         */
        const val PREF_KEY_SLEEP_MODE_AUDIO_VOLUME: String = "pref_key_sleep_audio_volume"
        const val PREF_KEY_SLEEP_MODE_AUDIO_DURATION: String = "pref_key_sleep_audio_duration"
        const val PREF_KEY_SLEEP_MODE_AUDIO_TYPE: String = "pref_key_sleep_audio_type"
        const val PREF_KEY_SLEEP_MODE_AUDIO_FILENAME: String = "pref_key_sleep_audio_filename"
        const val PREF_KEY_SLEEP_MODE_AUDIO_FILEID: String = "pref_key_sleep_audio_filId"
        const val PREF_KEY_SLEEP_MODE_AUDIO_DISPLAY_NAME: String = "pref_key_sleep_audio_display_name"
        const val PREF_KEY_SLEEP_MODE_AUDIO_MEDIA_ID: String = "pref_key_sleep_audio_media_id"

        // sleep mode light
        const val PREF_KEY_SLEEP_MODE_LIGHT_ENABLE: String = "pref_key_sleep_light_enable"
        /**
         * Sleep light stores its own name and red, green, blue and brightness values, apart from
         * the party, custom and current light keys.
         */
        const val PREF_KEY_SLEEP_MODE_LIGHT_DURATION: String = "pref_key_sleep_light_duration"
        const val PREF_KEY_SLEEP_MODE_LIGHT_NAME: String = "pref_key_sleep_mode_light_name"
        const val PREF_KEY_SLEEP_MODE_LIGHT_RED: String = "pref_key_sleep_mode_light_red"
        const val PREF_KEY_SLEEP_MODE_LIGHT_GREEN: String = "pref_key_sleep_mode_light_green"
        const val PREF_KEY_SLEEP_MODE_LIGHT_BLUE: String = "pref_key_sleep_mode_light_blue"
        const val PREF_KEY_SLEEP_MODE_LIGHT_BRIGHTNESS: String = "pref_key_sleep_mode_light_brightness"
        const val PREF_KEY_SLEEP_MODE_CUSTOM: String = "pref_key_sleep_mode_custom"

        const val PREF_KEY_FILE_SETTINS: String = "pref_key_file_settings"
        const val PREF_KEY_FILE_RECORD: String = "pref_key_file_record"
        const val PREF_KEY_FILE_HIDDEN_MENU:String = "pref_key_file_hidden_menu"

        /**
         * Keys for the hidden-menu profile switch and the OTA test API switch.
         */
        const val PREF_KEY_HIDDEN_MENU_PROFILE_ON: String = "pref_key_hidden_menu_profile_on"
        const val PREF_KEY_HIDDEN_MENU_OTA_TEST_API: String = "pref_key_hidden_menu_ota_test_api"
    }
}
