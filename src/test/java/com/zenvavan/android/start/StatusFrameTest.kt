package com.zenvavan.android.start

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.dialogs.LowBatteryDialog
import com.zenvavan.android.dialogs.TemperatureWarningAboveDialog
import com.zenvavan.android.dialogs.TemperatureWarningBelowDialog
import com.zenvavan.android.services.SystemControlService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The top bar shows the device's state; low battery and temperature raise their dialogs. */
@RunWith(RobolectricTestRunner::class)
class StatusFrameTest {
    private val host = AndroidHost()

    @After
    fun end() = host.shutdown()

    /**
     * Compares resource ids, not images: Robolectric's shadow of the ImageView's drawable records
     * which R.drawable it was created from.
     */
    private fun icon(id: Int) = shadowOf(host.top().findViewById<ImageView>(id).drawable).createdFromResId
    private fun temperature() = host.top().findViewById<TextView>(R.id.tv_topBar_temperature).text.toString()

    /**
     * commit() writes the preferences at once, so calling this before openConnectTab has the
     * switch and both limits stored before the app starts. The defaults 17 and 25 are the limits
     * the warning test expects.
     */
    private fun warnings(on: Boolean, below: Int = 17, above: Int = 25) {
        host.app.getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("pref_key_temperature_waring", on).putInt("pref_key_temperature_below", below)
            .putInt("pref_key_temperature_above", above).commit()
    }

    @Test
    fun topBarShowsDeviceStateAndAlerts() {
        warnings(on = true)
        // 22.5 °C is shown as 21°: one degree less is 21.5, cut to a whole number.
        SantiDeviceStandIn.setTemperature(22.5f)
        host.openConnectTab()
        assertEquals(R.drawable.ic_bluetooth_disconnected_red, icon(R.id.iv_topBar_bluetooth))
        assertEquals(R.drawable.ic_battery_not_connected, icon(R.id.iv_topBar_battery))

        host.tapConnect()
        host.idle(600)   // the first analog read follows init by 0.5 s
        assertEquals(R.drawable.ic_bluetooth_green, icon(R.id.iv_topBar_bluetooth))
        assertEquals(R.drawable.ic_battery_80, icon(R.id.iv_topBar_battery))   // 3.9 V
        assertEquals("21\u00B0", temperature())   // the app shows a degree less than measured
        val bar = host.top()                          // the bar's texts are light on its dark background
        for (text in listOf(bar.findViewById<TextView>(R.id.tv_topBar_label), bar.findViewById(R.id.tv_topBar_temperature),
                bar.findViewById<ViewGroup>(R.id.ll_topBar_back).getChildAt(1) as TextView)) {
            // Color.luminance gives 0 for black and 1 for white, so a value above 0.5 means a
            // light text colour.
            assertTrue(Color.luminance(text.currentTextColor) > 0.5f)
        }

        // 3.1 V is below the 3.2 V low mark with no charging, so this first low reading both
        // switches the icon and raises the dialog.
        SantiDeviceStandIn.setBattery(3.1f, 0)
        host.idle(100)
        assertEquals(R.drawable.ic_battery_20, icon(R.id.iv_topBar_battery))
        assertNotNull(host.dialog(LowBatteryDialog::class.java))

        SantiDeviceStandIn.setTemperature(30f)
        host.idle(100)
        assertEquals("29\u00B0", temperature())
        assertNotNull(host.dialog(TemperatureWarningAboveDialog::class.java))
    }

    @Test
    fun lowBatteryAlertsOnFirstLowReadingThenEveryFourth() {
        var alerts = 0
        // Counts each ACTION_LOW_BATTERY_ALERT broadcast the app sends, whatever the screen shows.
        host.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { alerts++ }
        }, IntentFilter(SystemControlService.ACTION_LOW_BATTERY_ALERT), Context.RECEIVER_NOT_EXPORTED)
        host.openConnectTab()
        host.tapConnect()
        host.idle(600)
        // One battery reading, not charging by default, then 50 ms for its notification to be
        // handled.
        fun reading(volts: Float, charge: Int = 0) { SantiDeviceStandIn.setBattery(volts, charge); host.idle(50) }

        repeat(5) { reading(3.1f) }
        assertEquals(2, alerts)   // readings 1 and 5
        reading(0f)               // no valid reading: ignored
        reading(3.3f)             // above 3.2 V: the count starts over
        // The 3.3 V reading reset the count, so this is a first low reading again and alerts: 2 +
        // 1 = 3.
        reading(3.0f)
        assertEquals(3, alerts)
        reading(3.0f, charge = 1) // charging: starts over too
        // The charging reading reset the count as well, so this reading alerts again: 3 + 1 = 4.
        reading(3.0f)
        assertEquals(4, alerts)
    }

    @Test
    fun temperatureWarnsOnlyOutsideTheLimits() {
        warnings(on = true, below = 17, above = 25)
        host.openConnectTab()
        host.tapConnect()
        host.idle(600)   // the screen's first reading is only shown
        for (measured in listOf(18.0f, 26.9f)) {   // shown as 17 and 25 (a degree less, cut to whole)
            SantiDeviceStandIn.setTemperature(measured)
            host.idle(100)
        }
        // Readings equal to a limit raise nothing: a warning needs a shown value strictly below 17
        // or above 25.
        assertNull(host.dialog(TemperatureWarningBelowDialog::class.java))
        assertNull(host.dialog(TemperatureWarningAboveDialog::class.java))

        // Shown as 16 (16.9 cut to whole), one below the lower limit.
        SantiDeviceStandIn.setTemperature(17.9f)
        host.idle(100)
        assertNotNull(host.dialog(TemperatureWarningBelowDialog::class.java))
        // Shown as 26, one above the upper limit.
        SantiDeviceStandIn.setTemperature(27.0f)
        host.idle(100)
        assertNotNull(host.dialog(TemperatureWarningAboveDialog::class.java))
    }
}
