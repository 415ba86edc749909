package com.zenvavan.android.start

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.dialogs.LowBatteryDialog
import com.zenvavan.android.dialogs.TemperatureWarningAboveDialog
import com.zenvavan.android.dialogs.TemperatureWarningBelowDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J3: the top bar shows the device's state; low battery and temperature raise their dialogs. */
@RunWith(RobolectricTestRunner::class)
class StatusFrameTest {
    private val host = AndroidHost()

    @After
    fun end() = host.shutdown()

    private fun icon(id: Int) = shadowOf(host.top().findViewById<ImageView>(id).drawable).createdFromResId
    private fun temperature() = host.top().findViewById<TextView>(R.id.tv_topBar_temperature).text.toString()

    private fun warnings(on: Boolean, below: Int = 17, above: Int = 25) {
        host.app.getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("pref_key_temperature_waring", on).putInt("pref_key_temperature_below", below)
            .putInt("pref_key_temperature_above", above).commit()
    }

    @Test
    fun topBarShowsDeviceStateAndAlerts() {
        warnings(on = true)
        SantiDeviceStandIn.setTemperature(22.5f)
        host.openConnectTab()
        assertEquals(R.drawable.ic_bluetooth_disconnected_red, icon(R.id.iv_topBar_bluetooth))
        assertEquals(R.drawable.ic_battery_not_connected, icon(R.id.iv_topBar_battery))

        host.tapConnect()
        host.idle(600)   // the first analog read follows init by 0.5 s
        assertEquals(R.drawable.ic_bluetooth_green, icon(R.id.iv_topBar_bluetooth))
        assertEquals(R.drawable.ic_battery_80, icon(R.id.iv_topBar_battery))   // 3.9 V
        assertEquals("21\u00B0", temperature())   // the app shows a degree less than measured

        SantiDeviceStandIn.setBattery(3.1f, 0)
        host.idle(100)
        assertEquals(R.drawable.ic_battery_20, icon(R.id.iv_topBar_battery))
        assertNotNull(host.dialog(LowBatteryDialog::class.java))

        SantiDeviceStandIn.setTemperature(30f)
        host.idle(100)
        assertEquals("29\u00B0", temperature())
        assertNotNull(host.dialog(TemperatureWarningAboveDialog::class.java))
    }
}
