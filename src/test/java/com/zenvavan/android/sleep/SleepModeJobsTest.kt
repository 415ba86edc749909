/*
 * Runs the sleep-mode features end to end: the Home switch, the light and sound alerts, the
 * settings screens and the event monitor. Every test starts at Home with the device connected
 * through the home() extension, often after seeding settings in prefs. Tests then tap through the
 * host, advance the looper clock, and check both the screen texts and what the simulated device
 * holds: sleep mode, LED bytes and the event configuration. The services package reads the
 * looper's clock, so idling minutes on the looper is enough to drive timers and elapsed-time
 * displays. The tap, back and home extensions at the end give these steps a short form on
 * AndroidHost.
 */
package com.zenvavan.android.sleep

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.NumberPicker
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import android.support.v4.media.session.PlaybackStateCompat
import com.clj.fastble.SantiDeviceStandIn
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.github.anastr.speedviewlib.ProgressiveGauge
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.EventMonitorActivity
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.start.openHomeConnected
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The sleep-mode jobs from the launcher with the device stand-in connected. The services
 * package is instrumented so its wall clock (System.currentTimeMillis) is the looper's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zenvavan.android.services"])
class SleepModeJobsTest {

    /**
     * One host per test instance; prefs below is read from its app.
     */
    private val host = AndroidHost()
    /**
     * The settings file that tests seed before home() and read after saving the settings screens.
     */
    private val prefs = host.app.getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE)

    @After
    fun tearDown() = host.shutdown()

    private fun texts() = host.screenTexts()
    private fun sleepSwitch() = host.view(R.id.tb_home_sleepMode_switch) as ToggleButton

    @Test
    fun homeSwitchStartsSleepModeShowsElapsedTimeAndStopsAfterTheDialog() {
        host.home()
        host.tap(R.id.tb_home_sleepMode_switch)
        host.idle(500)
        assertEquals(1, SantiDeviceStandIn.getSleepMode())
        assertEquals(5000, le16(SantiDeviceStandIn.getEventConfig(), 5))   // motion time threshold
        // A foreground notification shows that the sleep service was started in the foreground.
        assertNotNull(shadowOf(host.service(SleepModeService::class.java)).lastForegroundNotification)

        host.idle(60_000)   // the device counts the minutes, Home shows them
        // Elapsed time shows as separate hour and minute texts: 0h and 1m after one minute.
        assertTrue(texts().containsAll(listOf("0h", "1m")))

        host.tap(R.id.tb_home_sleepMode_switch)
        assertTrue(texts().contains("Stop sleep mode?"))
        host.tap(R.id.btn_dialogStopSleepMode_cancel)   // kept on, with its time
        assertTrue(sleepSwitch().isChecked && texts().contains("1m"))
        assertEquals(1, SantiDeviceStandIn.getSleepMode())

        host.tap(R.id.tb_home_sleepMode_switch)
        host.tap(R.id.btn_dialogStopSleepMode_stop)
        host.idle(500)
        assertEquals(0, SantiDeviceStandIn.getSleepMode())
        // Stopping must also take the service out of the foreground.
        assertTrue(shadowOf(host.service(SleepModeService::class.java)).isForegroundStopped)
        assertFalse(texts().contains("Stop sleep mode?"))
    }

    @Test
    fun samplingDialogThenASoundEventAlertsAndTheConfiguredLightAndSoundReact() {
        // Seeds sound detection, a blue light at brightness 6 and the nightfall sound, the light
        // and the sound each lasting one minute.
        prefs.edit().putInt("pref_key_sound_detection", 1).putInt("pref_key_sleep_light_enable", 1)
            .putInt("pref_key_sleep_mode_light_red", 0).putInt("pref_key_sleep_mode_light_green", 0)
            .putInt("pref_key_sleep_mode_light_blue", 255).putInt("pref_key_sleep_mode_light_brightness", 6)
            .putLong("pref_key_sleep_light_duration", 60_000L).putInt("pref_key_sleep_audio_enable", 1)
            .putString("pref_key_sleep_audio_media_id", "0+1+nightfall").putLong("pref_key_sleep_audio_duration", 60_000L)
            .commit()
        host.home()
        val media = MusicServiceConnection.getInstance(host.app, ComponentName(host.app, MusicService::class.java))
        // Counts as playing only if the session reports playing and the current item is the
        // configured media id.
        fun playing() = media.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING &&
                media.nowPlaying.value?.description?.mediaId == "0+1+nightfall"
        host.tap(R.id.tb_home_sleepMode_switch)
        host.idle(500)
        // LED bytes are mode, red, green and blue; blue 255 reads as -1 as a signed byte.
        assertArrayEquals(byteArrayOf(1, 0, 0, -1), SantiDeviceStandIn.getLed())
        assertTrue(playing())

        // enabling sound detection makes the device sample the room for 20 s
        host.idle(2000)
        assertTrue(texts().contains("Analysing the room…"))
        host.idle(5000)
        assertTrue(texts().contains("Please remain quiet…"))
        host.idle(16_000)
        // About 23 s in, no status text ends in an ellipsis, so sampling is over.
        assertFalse(texts().any { it.endsWith("…") })

        host.idle(40_000)   // the light's and the sound's minute is over
        assertEquals(0, SantiDeviceStandIn.getLed()[0].toInt())
        assertFalse(playing())
        // A sound event brings back the configured light and sound along with the alert dialog.
        SantiDeviceStandIn.reportSoundEvent()
        host.idle(500)
        assertTrue(texts().contains("Sound detected"))
        assertArrayEquals(byteArrayOf(1, 0, 0, -1), SantiDeviceStandIn.getLed())
        assertEquals(6, SantiDeviceStandIn.getLedBrightness())
        // Playback is checked by polling for up to 3 s of clock.
        assertTrue(host.idleUntil(3000) { playing() })
        host.tap(R.id.btn_dialogSoundAlert_ok)
        assertFalse(texts().contains("Sound detected"))
    }

    @Test
    fun settingsChosenOnTheScreensAreKeptAndUsedByTheNextSleepMode() {
        host.home()
        host.tap(R.id.ll_topBar_more)
        host.tap(R.id.tv_more_menuItemSettings)
        host.tap(R.id.tv_settings_menuItemSleepMode)

        host.tap(R.id.tb_sleepModeSettings_soundDetection_switch)
        host.tap(R.id.ll_sleepModeSettings_soundLevel)
        val picker = host.view(R.id.np_numberPicker_numberPicker) as NumberPicker
        // Each scroll of a third of the picker's height moves the wheel until its value reaches 0,
        // which the screen then labels Low.
        while (picker.value > 0) picker.scrollBy(0, picker.height / 3)   // drag the wheel to "Low"
        host.tap(R.id.btn_numberPicker_ok)
        assertTrue(texts().contains("Low"))

        host.tap(R.id.tb_sleepModeSettings_light_switch)
        host.tap(R.id.ll_sleepModeSettings_lightColor)
        val pages = host.view(R.id.vp_lightSelector_viewPager) as ViewPager2
        pages.currentItem = 1   // the custom colour card
        host.idle(100)
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child; the custom colour
        // card is the holder at adapter position 1.
        val card = (pages.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView
        card.findViewById<View>(R.id.ll_itemLight_timerOpen).performClick()
        card.findViewById<View>(R.id.ll_itemLight_timer30m).performClick()
        host.idle(500)

        host.tap(R.id.tb_sleepModeSettings_audio_switch)
        host.tap(R.id.ll_sleepModeSettings_audioSound)
        (host.view(R.id.rv_tabs) as RecyclerView).getChildAt(0).performClick()   // PHONE
        host.idle(500)
        host.tap(R.id.ll_itemSound_playBtn)
        host.tap(R.id.ll_itemSound_timer1h)
        // After play and the 1 h timer, the chosen sound's row ends with (1:00:00).
        assertTrue(texts().any { it.endsWith(" (1:00:00)") })   // the first phone sound, for an hour

        host.tap(R.id.btn_sleepModeSettings_save)
        host.idle(300)
        assertEquals(0, SantiDeviceStandIn.getEventConfig()[0].toInt())   // sleep mode is off: so is the device's sound detection
        // The saved media id begins with 0+, matching the phone sound chosen above.
        assertTrue(prefs.getString("pref_key_sleep_audio_media_id", "")!!.startsWith("0+"))

        host.tap(R.id.tv_settings_menuItemMotionEvent)
        host.tap(R.id.tb_motionEventSettings_motionEvent_switch)
        host.back()
        host.tap(R.id.tv_settings_menuItemTemperature)
        host.tap(R.id.tb_temperatureSettings_tempContainer_headingContainer_switch)
        host.back()
        // Byte 4 of the event configuration turns 1 as soon as the motion switch is set, before
        // any sleep mode starts.
        assertEquals(1, SantiDeviceStandIn.getEventConfig()[4].toInt())
        assertTrue(prefs.getBoolean("pref_key_temperature_waring", false))

        host.back()
        host.tap(R.id.ib_main_bottombarHome)   // the next sleep mode takes the light and the motion detection
        host.tap(R.id.tb_home_sleepMode_switch)
        host.idle(300)
        // The light chosen in settings shows on the device as mode 1 with every channel at 255,
        // read as -1 in signed bytes.
        assertArrayEquals(byteArrayOf(1, -1, -1, -1), SantiDeviceStandIn.getLed())
        // level Low: threshold 7 over 10 s, sound detection on, one hour of sound
        val config = SantiDeviceStandIn.getEventConfig()
        // Layout read here: byte 0 is detection on, bytes 1–2 the time in ms, byte 3 the threshold
        // and bytes 9–10 the sound time in seconds, each pair 16-bit little-endian.
        assertEquals(listOf(1, 10000, 7, 3600), listOf(config[0].toInt(), le16(config, 1), config[3].toInt(), le16(config, 9)))
        assertTrue(host.idleUntil(3000) { texts().contains("Sampling the room") })   // sound detection came on with it
        // A motion event is reported because motion detection was switched on in settings.
        SantiDeviceStandIn.reportMotionEvent()
        host.idle(200)
        assertTrue(texts().contains("Motion detected"))
    }

    @Test
    fun eventMonitorStartsCryDetectionAndFollowsTheDeviceStates() {
        prefs.edit().putInt("pref_key_sound_detection", 1).commit()
        host.home()
        host.top().startActivity(Intent(host.app, EventMonitorActivity::class.java))   // as the hidden menu does
        host.idle(100)
        assertTrue(texts().contains("Turn sleep mode on"))

        // The cry-detection button turns sleep mode on from the monitor screen.
        host.tap(R.id.eventMonitor_cryDetectionContainer_btn)
        host.idle(2000)
        assertEquals(1, SantiDeviceStandIn.getSleepMode())
        assertTrue(texts().contains("Turn sleep mode off"))
        assertTrue(texts().contains("Running"))   // baseline sampling (11)
        // Two more device reports follow. After the second, the state must read Pending and the
        // gauge must show its second argument, 42.
        SantiDeviceStandIn.reportEvent(15, 0, 0)
        host.idle(100)
        SantiDeviceStandIn.reportEvent(17, 42, 0)
        host.idle(100)
        assertTrue(texts().contains("Pending"))
        assertEquals(42f, gauge(), 0f)
        host.idle(20_000)
        assertTrue(texts().contains("Stopped"))   // baseline done (12)

        host.tap(R.id.eventMonitor_cryDetectionContainer_btn)
        host.idle(300)
        assertEquals(0, SantiDeviceStandIn.getSleepMode())
        assertTrue(texts().contains("Turn sleep mode on"))
    }

    /**
     * The gauge's current value is read from its private mSpeed field by reflection.
     */
    private fun gauge(): Float = ProgressiveGauge::class.java.getDeclaredField("mSpeed")
        .apply { isAccessible = true }.getFloat(host.view(R.id.eventMonitor_cryDetectionContainer_levelContainer_state))

    /**
     * Two bytes from at onward as an unsigned little-endian number; for example 0x88 then 0x13
     * gives 0x1388 = 5000.
     */
    private fun le16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)
}

/** Taps the shown view with [id], in a dialog or on the front screen, and lets the app react. */
fun AndroidHost.tap(id: Int) {
    // !! fails the test at once if the view is not shown.
    view(id)!!.performClick()
    idle(100)
}

/** The system back button on the front screen. */
fun AndroidHost.back() {
    top().onBackPressed()
    idle(100)
}

/** Launcher to Home with the stand-in connected, then the 2 s the sleep service takes to sync after init. */
fun AndroidHost.home() {
    openHomeConnected()
    // 3 s of clock leave a margin over the 2 s the sync takes.
    idle(3000)
}
