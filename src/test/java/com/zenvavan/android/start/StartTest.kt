/*
 * Goes through the splash's permission handling with AndroidHost: denial shows an explanation
 * whose positive button asks again or opens the app's settings, and allowing starts the services
 * and reaches MainActivity. A further test launches again with a device already connected.
 */
package com.zenvavan.android.start

import android.content.DialogInterface
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.MainActivity
import com.zenvavan.android.activities.SplashActivity
import com.zenvavan.android.services.LightControlService
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The splash asks for permissions, starts the three services and opens the Connect tab. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = AndroidHost()

    @After
    fun end() = host.shutdown()

    /**
     * The dialog shown last, taken to be the alert that explains the denied permissions.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun deniedThenAllowedPermissionsStartServicesAndOpenConnect() {
        host.launch()
        host.answerPermissions(allow = false)
        assertTrue(host.screenTexts().contains(host.app.getString(R.string.permission_message)))

        // Emptied so the check below counts only the services started after permission is granted.
        host.startedServices.clear()
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()   // "Allow": asked again
        host.answerPermissions(allow = true)
        host.idle(1000)
        assertTrue(host.top() is SplashActivity)   // the splash stays 1.5 s
        // 1000 + 600 ms = 1.6 s, past the 1.5 s the splash stays.
        host.idle(600)

        assertEquals(listOf(SystemControlService::class.java.name, LightControlService::class.java.name,
            SleepModeService::class.java.name), host.startedServices.take(3).map { it.component!!.className })
        assertTrue(host.top() is MainActivity)
        assertEquals(MainActivity.FRAGMENT_CONNECT_INDEX, host.tab())
    }

    @Test
    fun permissionsDeniedForGoodOfferTheAppSettings() {
        host.launch()
        // Denial with never ask again ticked gets its own message, and the positive button then
        // opens the app details settings.
        host.answerPermissions(allow = false, neverAskAgain = true)
        assertTrue(host.screenTexts().contains(host.app.getString(R.string.permission_message_never_ask_again_checked)))

        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle(0)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.external.last().action)
    }

    @Test
    fun launcherWithDeviceConnectedOpensHomeAtOnce() {
        host.openConnectTab()
        host.tapConnect()
        // Launching again while the device from tapConnect is still connected.
        host.launch()
        host.idle(100)
        assertTrue(host.top() is MainActivity)
        assertEquals(MainActivity.FRAGMENT_HOME_INDEX, host.tab())
    }
}
