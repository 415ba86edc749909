package com.zenvavan.android.light

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.start.click
import com.zenvavan.android.start.openHomeConnected
import com.zenvavan.android.activities.DurationPickerActivity
import com.zenvavan.android.activities.LightEditActivity
import com.zenvavan.android.activities.MainActivity
import com.zenvavan.android.utils.CircularSeekBar
import com.zenvavan.android.utils.CustomColorPicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

/** The light jobs from the launcher with the device stand-in connected, on colours made up for the run. */
@RunWith(RobolectricTestRunner::class)
class LightJobsTest {

    private val host = AndroidHost()
    /**
     * The seed is printed before any colour is drawn, so a failing run can be repeated by putting
     * that number here.
     */
    private val rnd = Random(System.nanoTime().also { println("colours seed $it") })

    @After
    fun tearDown() = host.shutdown()

    /** Touches the wheel at a made-up hue and saturation; returns the colour it then shows. */
    private fun pickColour(wheel: CustomColorPicker): Int {
        // A random angle of 0 to 359 degrees and a radius of 40% to 90% of the half-width keep the
        // touch inside the wheel, clear of its centre and rim; a 400 px wheel gives a radius of 80
        // to 180 px.
        val angle = Math.toRadians(rnd.nextInt(360).toDouble())
        val r = wheel.width / 2f * (0.4f + rnd.nextFloat() * 0.5f)
        touch(wheel, wheel.width / 2f + r * cos(angle).toFloat() to wheel.height / 2f + r * sin(angle).toFloat())
        // Idling lets the touch be handled and its colour sent to the device before the wheel is
        // read.
        host.idle(500)
        return wheel.getRgb()
    }

    /**
     * Drops alpha so the colour compares with the LED list after its mode item.
     */
    private fun rgb(colour: Int) = listOf(Color.red(colour), Color.green(colour), Color.blue(colour))

    /**
     * Reads a private field of the ring by reflection; the test checks its colour and party flag
     * without any getter.
     */
    private fun ring(name: String): Any =
        CircularSeekBar::class.java.getDeclaredField(name).apply { isAccessible = true }.get(host.view(2131362131))

    @Test
    fun homeLightButtonAndRing() {
        host.openHomeConnected()
        assertEquals(listOf(1, 255, 255, 255), led())       // the first light: white, on
        host.click(R.id.ll_home_lightController_imageWithText)
        host.idle(500)
        assertEquals(listOf(0, 255, 255, 255), led())
        assertTrue("Off" in host.screenTexts())
        host.click(R.id.ll_home_lightController_imageWithText)
        host.idle(500)
        assertEquals(1, led()[0])
        assertTrue("On" in host.screenTexts())

        // the ring: a finger at a made-up point of it sets the brightness (progress / 10)
        val ring = host.view(2131362131) as CircularSeekBar
        // Progress 10 to 79 keeps brightness between 1 and 7, away from the ring's ends.
        val progress = 10 + rnd.nextInt(70)
        // 270 degrees is the top in screen coordinates (y grows downward) and each progress step
        // is 3.6 degrees; progress 25 gives 360, the right-hand side.
        val a = Math.toRadians(270.0 + progress * 3.6)
        // Half the width less 15 dp puts the finger on the ring's track.
        val radius = ring.width / 2f - 15f * ring.resources.displayMetrics.density
        touch(ring, ring.width / 2f + radius * cos(a).toFloat() to ring.height / 2f + radius * sin(a).toFloat())
        host.idle(500)
        // Integer division: progress 25 expects brightness 2.
        assertEquals(progress / 10, SantiDeviceStandIn.getLedBrightness())

        // the ring follows a colour picked on the Light tab, and party mode
        val colour = pickColour(host.lightPage(0).findViewById(R.id.cw_itemLight_colorPicker))
        // Coming back to Home is what makes the ring pick up the Light tab's colour.
        host.click(R.id.ib_main_bottombarHome)
        assertEquals(listOf(1) + rgb(colour), led())
        assertEquals(colour, ring("mCircleProgressColor"))
        assertEquals(false, ring("mPartyMode"))
        // The third card's endless timer sets mode 2, which the ring shows as party mode.
        host.tapTimer(host.lightPage(2), R.id.ll_itemLight_timerInfinity)
        host.click(R.id.ib_main_bottombarHome)
        assertEquals(2, led()[0])
        assertEquals(true, ring("mPartyMode"))
    }

    @Test
    fun lightTab() {
        host.openHomeConnected()
        var page = host.lightPage(0)
        val colour = pickColour(page.findViewById(R.id.cw_itemLight_colorPicker))
        // White is the light's starting colour, so a white result would not show that the wheel
        // changed anything.
        assertNotEquals(Color.WHITE, colour)
        assertEquals(listOf(1) + rgb(colour), led())

        val bar = page.findViewById<SeekBar>(R.id.sb_itemLight_brightnessController_progress)
        val f = 0.1f + rnd.nextFloat() * 0.8f
        // A fraction of 0.1 to 0.9 of the track between the paddings; the bar's own progress is
        // then the expected value.
        touch(bar, bar.paddingLeft + f * (bar.width - bar.paddingLeft - bar.paddingRight) to 0f)
        host.idle(500)
        assertEquals(bar.progress / 10, SantiDeviceStandIn.getLedBrightness())

        // no custom colour saved yet: the card shows the default
        page = host.lightPage(1)
        assertEquals("Your custom colour", page.findViewById<TextView>(R.id.tv_itemLight_headingText).text)

        host.tapTimer(host.lightPage(2), R.id.ll_itemLight_timerInfinity)
        assertEquals(2, led()[0])

        // a preset timer: on now, off when 15 minutes have run out
        host.tapTimer(host.lightPage(0), R.id.ll_itemLight_timer15m)
        assertEquals(1, led()[0])
        // 14 minutes 59 seconds in, the light is still on; two seconds later it is off.
        host.idle(15 * 60_000L - 1000)
        assertEquals(1, led()[0])
        host.idle(2000)
        assertEquals(0, led()[0])

        // the custom timer through DurationPicker
        host.tapTimer(host.lightPage(0), R.id.ll_itemLight_timerCustomSetting)
        val picker = host.top() as DurationPickerActivity
        val seconds = 5 + rnd.nextInt(20)
        val sec = picker.findViewById<NumberPicker>(R.id.np_durationPicker_secContainer_sec)
        // Each drag goes from 95% to 5% of the wheel's height; at most 100 drags bound the loop if
        // the wheel never reaches the target.
        for (i in 0 until 100) {      // a finger drags the seconds wheel up until it shows them
            if (sec.value >= seconds) break
            touch(sec, sec.width / 2f to sec.height * 0.95f, sec.width / 2f to sec.height * 0.5f, sec.width / 2f to sec.height * 0.05f)
        }
        host.click(R.id.btn_durationPicker_ok)
        host.idle(1000)
        assertTrue(host.top() is MainActivity)
        assertEquals(1, led()[0])
        // Uses the wheel's shown value, not the drawn one, since a drag can overshoot; with the
        // one second idled above, the checks fall one second before and one second after the end.
        host.idle(sec.value * 1000L - 2000)
        assertEquals(1, led()[0])
        host.idle(2000)
        assertEquals(0, led()[0])
    }

    @Test
    fun editCustomColour() {
        host.openHomeConnected()
        host.lightPage(1).findViewById<View>(R.id.ll_itemLight_heading).performClick()
        host.idle(500)
        val edit = host.top() as LightEditActivity
        val name = "Glow ${rnd.nextInt(1000)}"
        edit.findViewById<EditText>(R.id.et_lightEdit_name).setText(name)
        val colour = pickColour(edit.findViewById(R.id.cw_lightEdit_colorPicker))
        val bar = edit.findViewById<SeekBar>(R.id.sb_lightEdit_brightness)
        touch(bar, bar.paddingLeft + (0.1f + rnd.nextFloat() * 0.8f) * (bar.width - bar.paddingLeft - bar.paddingRight) to 0f)
        val brightness = bar.progress
        host.click(R.id.btn_lightEdit_save)

        assertTrue(host.top() is MainActivity)
        val page = host.lightPage(1)
        assertEquals(name, page.findViewById<TextView>(R.id.tv_itemLight_headingText).text.toString())
        assertEquals(colour, page.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).circleColor)
        // the card's light goes to the device
        host.tapTimer(page, R.id.ll_itemLight_timerInfinity)
        assertEquals(listOf(1) + rgb(colour), led())
        assertEquals(brightness, SantiDeviceStandIn.getLedBrightness())
    }
}
