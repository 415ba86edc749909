/*
 * Callback that logs whether a play timer change succeeded; any code other than RESULT_OK is
 * logged as failure, and the bundle is ignored.
 */
package com.zenvavan.android.fragments

import android.app.Activity.RESULT_OK
import android.os.Bundle
import android.util.Log

object PlayTimerChangeLogger : Function2<Int, Bundle?, Unit> {

    override fun invoke(res: Int, bundle: Bundle?){
        if (res == RESULT_OK) {
            Log.d("HomeFragment", "[LOG_AUDIO LOG_PLAYTIMER] successful playTimer change")
        }
        else {
            Log.d("HomeFragment", "[LOG_AUDIO LOG_PLAYTIMER] unsuccessful playTimer change")
        }
    }
}
