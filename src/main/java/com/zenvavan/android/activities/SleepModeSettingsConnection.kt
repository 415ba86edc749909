/*
 * Connects SleepModeSettingsActivity to SystemControlService. On connect it sets the activity's
 * bound flag and service reference. If the service reports a connection, it updates the top bar
 * and asks for analog data after 300 ms. Otherwise it hides the update dialog and sends the user
 * to MainActivity on tab 3. On disconnect both activity fields are cleared.
 */
package com.zenvavan.android.activities

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder

import com.zenvavan.android.services.SystemControlService

/**
 * Defines the Sleep Mode settings connection to [SystemControlService].
 * Handle onServiceConnected and onServiceDisconnected callback.
 *
 * @property activity the [SleepModeSettingsActivity] that holds the bound service.
 */
class SleepModeSettingsConnection(private val activity: SleepModeSettingsActivity) : ServiceConnection {

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // Bound and got the Service instance
        activity.mSystemControlServiceBound = true
        // The cast expects the binder to be SystemControlService.LocalBinder, and any other binder
        // type throws ClassCastException.
        activity.mSystemControlService = (service as SystemControlService.LocalBinder).getService()
        activity.mSystemControlService?.run {
            if (biIsConnected()) {
                activity.updateTopBarIconGroup(null, 258)
                Handler().postDelayed({
                    // The service is read again when the delayed task runs, so if a disconnect has
                    // nulled it during the 300 ms, the safe call skips the request.
                    activity.mSystemControlService?.biGetAnalogData()
                }, 300)
            } else {
                activity.hideUpdateAvailableDialog()
                Intent(activity.applicationContext, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("extra_name_req_act_tab", 3)
                    activity.startActivity(this)
                }
            }
        }
    }

    override fun onServiceDisconnected(className: ComponentName) {
        activity.mSystemControlServiceBound = false
        // Clearing the reference turns any pending delayed biGetAnalogData call into a no-op.
        activity.mSystemControlService = null
    }

}
