/*
 * Holds shared constants in a companion object, read as Defs.X without an instance, covering
 * status codes, a length limit, a directory name and web addresses.
 */
package com.zenvavan.android.santilib.common

/**
 * A collection of some common definitions for constant values.
 */
class Defs {

    companion object {
        /**
         * Several names share one value: INVALID, NONE and TIMER_ENDLESS are -999; OFF, OK, FALSE,
         * SUCCESS and PLAY_INFINIT are 0; NOK, FAIL and CANCEL are -1, so a stored number alone
         * cannot tell these names apart.
         */
        const val INVALID: Int = -999
        const val INVALID_LONG: Long = -999
        const val NONE: Int = -999
        const val OFF: Int = 0
        const val ON: Int = 1
        const val NOK: Int = -1
        const val OK: Int = 0
        const val TRUE: Int = 1
        const val FALSE: Int = 0
        const val FAIL: Int = -1
        const val SUCCESS: Int = 0
        const val CANCEL: Int = -1
        const val SANTI_MAX_FILE_NAME_LENGTH: Int = 12
        const val TIMER_ENDLESS: Long = -999
        const val PLAY_INFINIT: Int = 0
        const val PLAY_INFINIT_LONG: Long = 0L

        const val IMG_DIR: String = "img"

        const val API_BASE_URL: String = "https://api.vendor.example/api/"
        const val URL_PRIVACY: String = "https://shop.vendor.example/policies/privacy-policy"
        const val URL_ABOUT: String = "http://www.vendor.example/"
        const val URL_HELP: String = "https://support.vendor.example/servicedesk/customer/portals"
    }
}
