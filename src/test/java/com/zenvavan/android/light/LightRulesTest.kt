/*
 * Drives LightControlService directly, without the screens, and checks the rules its callers rely
 * on: which values reach the device's LED and which reach its brightness setting, how a service
 * brightness shows tenfold on the ring and bar, how timers turn the light off, and that the custom
 * colour is stored once per user. Each test starts from the connected home screen, and the service
 * is fetched only after that, from the running app.
 */
package com.zenvavan.android.light

import android.view.View
import android.widget.SeekBar
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.start.click
import com.zenvavan.android.start.openHomeConnected
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.db.TableUsers
import com.zenvavan.android.santilib.model.LightBundle
import com.zenvavan.android.services.LightControlService
import com.zenvavan.android.utils.CircularSeekBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random

/** The rules the light jobs rest on: LED bytes and brightness to the device, brightness scaling, timers. */
@RunWith(RobolectricTestRunner::class)
class LightRulesTest {

    private val host = AndroidHost()
    private val rnd = Random(System.nanoTime().also { println("colours seed $it") })
    private lateinit var light: LightControlService

    @Before
    fun connect() {
        host.openHomeConnected()
        light = host.service(LightControlService::class.java)
    }

    @After
    fun tearDown() = host.shutdown()

    /**
     * Duration is in milliseconds; 0 means no timer.
     */
    private fun bundle(mode: Int, r: Int, g: Int, b: Int, brightness: Int, duration: Long) = LightBundle().apply {
        lightMode = mode; lightRed = r; lightGreen = g; lightBlue = b; this.brightness = brightness; lightDuration = duration
    }

    private fun set(bundle: LightBundle) {
        light.biSetLight(bundle)
        // Lets the writes to the device run before the next assertion.
        host.idle(500)
    }

    @Test
    fun ledBytesCarryModeAndColourWhileBrightnessGoesToSettings() {
        val (r, g, b) = List(3) { rnd.nextInt(256) }
        set(bundle(1, r, g, b, 6, 0L))
        assertEquals(listOf(1, r, g, b), led())
        assertEquals(6, SantiDeviceStandIn.getLedBrightness())

        // a colour alone keeps the mode; a brightness alone keeps the LED
        light.biSetLightColor(bundle(0, g, b, r, 0, 0L))
        light.biSetBrightness(3)
        host.idle(500)
        assertEquals(listOf(1, g, b, r), led())
        assertEquals(3, SantiDeviceStandIn.getLedBrightness())

        set(bundle(2, r, g, b, 5, 0L))
        assertEquals(listOf(2, r, g, b), led())
        set(bundle(0, r, g, b, 5, 0L))
        assertEquals(listOf(0, r, g, b), led())

        // on after party is written 300 ms later; an off before then stays off
        set(bundle(2, r, g, b, 5, 0L))
        // No idle between this on and the off below, so the off arrives while the delayed on is
        // still pending.
        light.biSetLight(bundle(1, r, g, b, 5, 0L))
        set(bundle(0, r, g, b, 5, 0L))
        assertEquals(listOf(0, r, g, b), led())
    }

    @Test
    fun serviceBrightnessShowsTenfoldOnRingAndBar() {
        val brightness = 7     // the ring (at 40) moves only to a value outside its step: 40 / 70 != 1
        set(bundle(1, 255, 255, 255, brightness, 0L))
        // Leaving Home and coming back makes the ring and bar read the service's brightness again.
        host.click(R.id.ib_main_bottombarLight)
        host.click(R.id.ib_main_bottombarHome)
        assertEquals(brightness * 10, (host.view(2131362131) as CircularSeekBar).progress)
        val bar = host.lightPage(0).findViewById<SeekBar>(R.id.sb_itemLight_brightnessController_progress)
        assertEquals(brightness * 10, bar.progress)
    }

    @Test
    fun timersTurnTheLightOffKeepingItsColour() {
        val (r, g, b) = List(3) { rnd.nextInt(256) }
        set(bundle(1, r, g, b, 5, 10_000L))
        // Six seconds into a ten-second timer the same request arrives; the light must then last
        // until ten seconds after it, not four.
        host.idle(6_000)
        set(bundle(1, r, g, b, 5, 10_000L))        // a new request starts the countdown again
        host.idle(8_000)
        assertEquals(listOf(1, r, g, b), led())
        host.idle(2_000)
        assertEquals(listOf(0, r, g, b), led())
        // Running out sets only mode 0: colour and brightness 5 stay.
        assertEquals(5, SantiDeviceStandIn.getLedBrightness())

        set(bundle(2, r, g, b, 5, 10_000L))        // party runs out too
        host.idle(10_000)
        assertEquals(0, led()[0])

        set(bundle(1, r, g, b, 5, 10_000L))        // turning off drops the timer
        set(bundle(0, r, g, b, 5, 0L))
        set(bundle(1, r, g, b, 5, 0L))
        // Twenty seconds pass, twice the old timer, and the light stays on.
        host.idle(20_000)
        assertEquals(1, led()[0])
    }

    @Test
    fun editingAgainUpdatesTheUsersOneCustomColour() {
        repeat(2) {
            host.lightPage(1).findViewById<View>(R.id.ll_itemLight_heading).performClick()
            host.idle(500)
            // Random points 50 to 149 px into the picker give a new colour on each pass.
            touch(host.view(R.id.cw_lightEdit_colorPicker)!!, 50f + rnd.nextInt(100) to 50f + rnd.nextInt(100))
            host.click(R.id.btn_lightEdit_save)
        }
        DataBaseHelper(host.app).readableDatabase.rawQuery(
            "SELECT customColor.color FROM users INNER JOIN customColor ON users.email = customColor.userEmail WHERE users.email = ?",
            arrayOf(TableUsers.DEFAULT_USER_EMAIL)).use {
            // One row after two saves: the second save updated the user's colour instead of adding
            // one.
            assertEquals(1, it.count)
            it.moveToFirst()
            val card = host.lightPage(1).findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel)
            assertEquals(it.getInt(0), card.circleColor)
        }
    }
}
