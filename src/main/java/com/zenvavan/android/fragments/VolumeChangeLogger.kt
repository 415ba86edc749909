/*
 * Callback that logs whether a volume change succeeded; any code other than RESULT_OK counts as
 * failure, and the bundle is unused.
 */
package com.zenvavan.android.fragments

import android.app.Activity.RESULT_OK
import android.os.Bundle
import android.util.Log

object VolumeChangeLogger : Function2<Int, Bundle?, Unit> {

    override fun invoke(res: Int, bundle: Bundle?){
        if (res == RESULT_OK) {
            Log.d("HomeFragment", "[LOG_AUDIO] successful volume change")
        }
        else {
            Log.d("HomeFragment", "[LOG_AUDIO] unsuccessful volume change")
        }
    }
}
