package com.zenvavan.android.sleep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.ToggleButton
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.EventMonitorActivity
import com.zenvavan.android.services.SleepModeService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the sleep-mode jobs rest on: timers, the elapsed-time extra, event codes, settings writes. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zenvavan.android.services"])
class SleepModeRulesTest {

    private val host = AndroidHost()
    /**
     * This is the preferences file the tests write sleep settings into before Home opens, and the
     * one read back in the settings test.
     */
    private val prefs = host.app.getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE)

    @After
    fun tearDown() = host.shutdown()

    private fun texts() = host.screenTexts()
    /**
     * The light counts as on when the first LED byte is 1; the sleep-colour test reads bytes 1 to
     * 3 as red, green and blue.
     */
    private fun lightOn() = SantiDeviceStandIn.getLed()[0].toInt() == 1
    /**
     * Turning sleep mode on takes one tap, but turning it off also needs the stop dialog's button.
     * The 500 ms idle follows either path, so each call moves the clock on by half a second, which
     * the light-timer timings below count on.
     */
    private fun switchSleepMode(on: Boolean) {
        host.tap(R.id.tb_home_sleepMode_switch)
        if (!on) host.tap(R.id.btn_dialogStopSleepMode_stop)
        host.idle(500)
    }

    @Test
    fun theLightTimerOfAStoppedSleepModeIsCancelled() {
        // The light is enabled for 120,000 ms, two minutes. commit writes synchronously, so the
        // values are stored before host.home() runs.
        prefs.edit().putInt("pref_key_sleep_light_enable", 1).putLong("pref_key_sleep_light_duration", 120_000L).commit()
        host.home()
        switchSleepMode(true)
        assertTrue(lightOn())
        host.idle(30_000)
        switchSleepMode(false)
        assertFalse(lightOn())
        host.idle(30_000)
        // Timeline from the first start: 0.5 + 30 + 0.5 + 30 s gives 61 s.
        switchSleepMode(true)   // about 61 s after the first start

        // This is 131.5 s after the first start but only 70.5 s after the second. A two-minute
        // timer left over from the first start would already have turned the light off.
        host.idle(70_000)   // past the first start's two minutes
        assertTrue(lightOn())
        // This is 125.5 s after the second start, so its own two-minute timer has run out.
        host.idle(55_000)   // past the second start's two minutes
        assertFalse(lightOn())
    }

    @Test
    fun aSleepModeWithoutItsLightTurnsTheLightOffInTheSleepColour() {
        // Only the sleep colour and brightness are set; the sleep light stays disabled.
        prefs.edit().putInt("pref_key_sleep_mode_light_brightness", 3).putInt("pref_key_sleep_mode_light_red", 40)
            .putInt("pref_key_sleep_mode_light_green", 90).putInt("pref_key_sleep_mode_light_blue", 160).commit()
        host.home()
        switchSleepMode(true)
        // Byte 0 is 0 (light off). The mask undoes Kotlin's signed bytes, turning a stored 160,
        // which reads as -96, back into 160.
        assertEquals(listOf(0, 40, 90, 160), SantiDeviceStandIn.getLed().map { it.toInt() and 0xFF })
        assertEquals(3, SantiDeviceStandIn.getLedBrightness())
    }

    @Test
    fun theElapsedTimeIsBroadcastInMillisecondsAsTheReceiversReadThem() {
        // Every elapsed-time broadcast is collected in arrival order.
        val times = ArrayList<Intent>()
        host.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { times.add(intent) }
        }, IntentFilter(SleepModeService.ACTION_SLEEP_MODE_TIMER_CURRENT), Context.RECEIVER_NOT_EXPORTED)
        host.home()
        switchSleepMode(true)

        host.idle(60_000)   // the device's minute
        // After one minute the latest broadcast carries 60,000 in the milliseconds extra, not 60.
        assertEquals(60_000L, times.last().getLongExtra(SleepModeService.EXTRA_MILLISECONDS, -1))
        host.service(SleepModeService::class.java).biGetElapsedTime()   // as Home asks on resume
        host.idle(0)
        // Exactly two broadcasts are expected: one during the minute and one answering
        // biGetElapsedTime. No time passes between them, so both carry 60,000.
        assertEquals(2, times.size)
        assertEquals(60_000L, times.last().getLongExtra(SleepModeService.EXTRA_MILLISECONDS, -1))
    }

    @Test
    fun soundAndMotionAlertOnlyWhileSleepModeIsOnAndForTheEnabledDetection() {
        // Only sound detection is enabled; motion detection stays at its default.
        prefs.edit().putInt("pref_key_sound_detection", 1).commit()
        host.home()
        // A sound reported before sleep mode starts must raise no alert.
        SantiDeviceStandIn.reportSoundEvent()
        host.idle(200)
        assertFalse(texts().contains("Sound detected"))

        switchSleepMode(true)
        host.idle(23_000)   // past the sampling
        SantiDeviceStandIn.reportEvent(3, 600, 40)   // sound and motion; motion detection is off
        host.idle(200)
        // From an event that reports both sound and motion, only the enabled detection alerts.
        assertTrue(texts().contains("Sound detected"))
        assertFalse(texts().contains("Motion detected"))
    }

    @Test
    fun stoppingDuringTheSamplingClosesTheSamplingDialog() {
        prefs.edit().putInt("pref_key_sound_detection", 1).commit()
        host.home()
        switchSleepMode(true)
        // With sound detection on, starting sleep mode opens the sampling dialog, which is still
        // showing 5 s in.
        host.idle(5000)
        assertTrue(texts().contains("Please remain quiet…"))

        switchSleepMode(false)   // the device cancels its sampling (13)
        assertFalse(texts().contains("Please remain quiet…"))
        // Thirty more seconds is longer than the 23 s the detection test waits past sampling. It
        // must bring back neither a text ending in an ellipsis nor the activation message.
        host.idle(30_000)
        assertFalse(texts().any { it.endsWith("…") || it == "Sleep mode activated" })
    }

    @Test
    fun homeShowsASleepModeStoppedElsewhereAsOffWithoutAskingToStopIt() {
        host.home()
        switchSleepMode(true)
        // The event monitor opens on top of Home while sleep mode runs there.
        host.top().startActivity(Intent(host.app, EventMonitorActivity::class.java))
        host.idle(100)
        host.tap(R.id.eventMonitor_cryDetectionContainer_btn)   // "Turn sleep mode off"
        host.idle(300)
        // Back returns to Home after the monitor has stopped sleep mode.
        host.back()

        // Home must show the toggle as off and must not raise the stop dialog that its own toggle
        // would.
        assertFalse((host.view(R.id.tb_home_sleepMode_switch) as ToggleButton).isChecked)
        assertFalse(texts().contains("Stop sleep mode?"))
        assertEquals(0, SantiDeviceStandIn.getSleepMode())
    }

    @Test
    fun settingsSavedWhileSleepModeRunsAreConfirmedAndSentToTheDevice() {
        host.home()
        switchSleepMode(true)
        // Index 7 of the config sent at start holds motion level 8; after the update below it
        // reads 16.
        assertEquals(8, SantiDeviceStandIn.getEventConfig()[7].toInt())   // motion level at start
        host.tap(R.id.ll_topBar_more)
        host.tap(R.id.tv_more_menuItemSettings)

        host.tap(R.id.tv_settings_menuItemSleepMode)
        // Toggling the light and then leaving with unsaved changes raises the save dialog, and
        // saving writes the preference.
        host.tap(R.id.tb_sleepModeSettings_light_switch)
        host.back()
        assertTrue(texts().contains("Save changes?"))
        host.tap(R.id.btn_dialogSaveChanges_save)
        assertEquals(1, prefs.getInt("pref_key_sleep_light_enable", 0))

        host.tap(R.id.tv_settings_menuItemSleepMode)
        host.tap(R.id.tb_sleepModeSettings_audio_switch)
        // Saving through the screen's own button while sleep mode runs first asks whether to apply
        // the settings to the running mode.
        host.tap(R.id.btn_sleepModeSettings_save)
        assertTrue(texts().contains("Sleep mode is on. Apply the new settings to it now?"))
        host.tap(R.id.btn_dialogSleepModeSettings_ok)
        host.idle(300)
        assertEquals(1, prefs.getInt("pref_key_sleep_audio_enable", 0))
        val config = SantiDeviceStandIn.getEventConfig()   // the running update's motion level and time
        // Index 7 must carry the new level, and indices 5 and 6 the two values the test expects
        // the running update to send.
        assertEquals(listOf(16, 0x10, 0x27), listOf(config[7].toInt(), config[5].toInt(), config[6].toInt()))
    }
}
