/*
 * Callback that logs, under the SleepModeService tag, whether a play timer change succeeded. Only
 * Activity.RESULT_OK is logged as success; every other code is logged as unsuccessful.
 */
package com.zenvavan.android.services

import android.app.Activity
import android.os.Bundle
import android.util.Log

internal val handleMessage4PlayTimerMessage: (Int, Bundle?) -> Unit = { result, message ->
    if (result == Activity.RESULT_OK) {
        Log.d("SleepModeService", "[LOG_SLEEP_MODE] successful playTimer change")
    } else {
        Log.d("SleepModeService", "[LOG_SLEEP_MODE] unsuccessful playTimer change")
    }
}
