/*
 * Logs each non-null root media id it observes at error level and ignores null values.
 */
package com.zenvavan.android.activities

import android.util.Log
import androidx.lifecycle.Observer

internal object PlaySoundActivityRootIdObserver : Observer<String?>
{
    override fun onChanged(rootMediaId: String?)
    {
        rootMediaId?.let { Log.e("PlaySoundActivity", "rootMediaId: $rootMediaId") }
    }
}
