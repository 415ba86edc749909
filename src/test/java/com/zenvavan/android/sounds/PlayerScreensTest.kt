package com.zenvavan.android.sounds

import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.DurationPickerActivity
import com.zenvavan.android.activities.MainActivity
import com.zenvavan.android.activities.PlaySoundActivity
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.light.touch
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.start.click
import com.zenvavan.android.start.openHomeConnected
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random

/**
 * The player screens from the launcher with the device stand-in connected: Home's player, the volume
 * on the three screens, Sound home, the play screen and the duration picker.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerScreensTest {

    private val host = AndroidHost()
    /**
     * The seed is printed before use, so a failing run's random choices can be repeated.
     */
    private val rnd = Random(System.nanoTime().also { println("sounds seed $it") })
    /** Bundled sounds, the phone tab's cards. */
    private val bundled = listOf("Nightfall", "White Waves", "Monsoon", "Jungle Rains", "Campfire", "Heartbeat", "Pink Skies")

    @After
    fun tearDown() = host.shutdown()

    /** The play screen's timer shown selected: the preset's ms (0 forever) or -1 for the custom one. */
    private fun selectedTimer(): Long? {
        // Each check compares a control with its selected look. The three presets use the text
        // colour. Forever and custom use the drawable's constantState, which drawables loaded from
        // the same resource share.
        val play = host.top() as PlaySoundActivity
        val selected = ContextCompat.getColor(play, R.color.playTimer_selected)
        fun text(id: Int) = play.findViewById<TextView>(id).currentTextColor == selected
        fun image(id: Int, res: Int) =
            play.findViewById<ImageView>(id).drawable.constantState == ContextCompat.getDrawable(play, res)!!.constantState
        // listOfNotNull keeps only the matches: a selected 1h text gives [3600000], 0 stands for
        // forever and -1 for custom.
        val shown = listOfNotNull(
            0L.takeIf { image(R.id.ll_playSound_timerInfinity_image, R.drawable.ic_infinity_purple) },
            3_600_000L.takeIf { text(R.id.ll_playSound_timer1h_text) },
            1_800_000L.takeIf { text(R.id.ll_playSound_timer30m_text) },
            900_000L.takeIf { text(R.id.ll_playSound_timer15m_text) },
            (-1L).takeIf { image(R.id.iv_playSound_timerCustomSetting_image, R.drawable.ic_custom_settings_purple) })
        // At most one control may look selected, and none yields null.
        assertTrue(shown.toString(), shown.size <= 1)
        return shown.firstOrNull()
    }

    /** A finger drags the picker's wheel up until it shows at least [value]; returns what it shows. */
    private fun spin(pickerId: Int, value: Int): Int {
        val picker = host.view(pickerId) as NumberPicker
        // At most 100 drags are made, and the loop stops once the value reaches the target. A drag
        // may overshoot the target, so the value actually shown is returned.
        for (i in 0 until 100) {
            if (picker.value >= value) break
            // Each drag runs down the picker's centre line from 70% to 30% of its height: an
            // upward swipe.
            touch(picker, picker.width / 2f to picker.height * 0.7f, picker.width / 2f to picker.height * 0.5f,
                picker.width / 2f to picker.height * 0.3f)
            // Waits 300 ms after each drag before the value is checked again.
            host.idle(300)
        }
        return picker.value
    }

    @Test
    fun homeOffersViewSoundsUntilASoundIsPlayedThenShowsItWithPlayPause() {
        host.openHomeConnected()
        assertNotNull(host.view(R.id.btn_home_viewSound))       // nothing played yet
        assertNull(host.view(R.id.ib_home_playBtn))

        host.openSounds()
        assertEquals(0, host.soundTab())
        // The sound plays with the forever timer.
        host.playFor(host.row(R.id.vp_soundPhone_soundList, bundled[rnd.nextInt(bundled.size)])!!,
            R.id.ll_itemSound_timerInfinity)
        assertTrue(host.top() is PlaySoundActivity)
        assertEquals(STATE_PLAYING, host.playback(STATE_PLAYING))
        // Two backs, first from the play screen and then from the sounds screen, return to Home.
        host.top().onBackPressed()
        host.idle(300)
        host.top().onBackPressed()
        host.idle(500)
        assertTrue(host.top() is MainActivity)
        // Once a sound has played, Home drops the view-sounds button while playback continues.
        assertNull(host.view(R.id.btn_home_viewSound))
        assertEquals(STATE_PLAYING, host.playback(STATE_PLAYING))

        host.tap(R.id.ib_home_playBtn)                          // pause
        assertEquals(STATE_PAUSED, host.playback(STATE_PAUSED))
        // While paused, the heading reads Last played, and the name matches what the media session
        // publishes.
        assertEquals("Last played", host.text(R.id.ll_home_playScreen_heading_soundStatus))
        val shown = host.text(R.id.ll_home_playScreen_heading_soundName)
        assertEquals(host.nowPlaying(), shown)
        host.tap(R.id.ib_home_playBtn)                          // play again
        assertEquals(STATE_PLAYING, host.playback(STATE_PLAYING))

        // Tapping Home's sound picture opens the play screen on the same title.
        host.tap(R.id.fl_home_soundImageContainer)
        assertTrue(host.top() is PlaySoundActivity)
        assertEquals(shown, host.text(R.id.tv_soundPlay_title))
    }

    @Test
    fun volumeSliderAndButtonsWriteTheDeviceAndEachScreenReadsItBack() {
        host.openHomeConnected()
        host.click(R.id.ll_home_volBtn)
        val home = host.view(R.id.vsb_home_volController_vol) as SeekBar
        // The slider opens at the device's current volume.
        assertEquals(SantiDeviceStandIn.getVolume(), home.progress)
        // Picks a level from 1 to 8 that differs from the current one, so the later +1 and the two
        // -1 steps stay inside 0 to 10 and each one shows. For example, 8 goes to 9, then 7, then
        // back to 8.
        val dragged = (1..8).filter { it != home.progress }.let { it[rnd.nextInt(it.size)] }
        home.progress = dragged                                  // the finger leaves the slider there
        host.idle(500)
        // After the idle the device holds the dragged level.
        assertEquals(dragged, SantiDeviceStandIn.getVolume())
        host.tap(R.id.iv_home_volController_plus)
        host.idle(300)
        assertEquals(dragged + 1, SantiDeviceStandIn.getVolume())

        // The bottom bar switches to Sound home, whose slider must show the level set on Home.
        host.click(R.id.ib_main_bottombarSound)
        host.idle(500)
        host.click(R.id.ll_soundHome_volBtn)
        assertEquals(dragged + 1, (host.view(R.id.vsb_soundHome_volController_vol) as SeekBar).progress)
        host.tap(R.id.iv_soundHome_volController_minus)
        host.tap(R.id.iv_soundHome_volController_minus)
        host.idle(300)
        assertEquals(dragged - 1, SantiDeviceStandIn.getVolume())

        host.tap(R.id.fl_soundHome_soundImageContainer)          // the first tap closes the panel
        host.tap(R.id.fl_soundHome_soundImageContainer)
        host.idle(500)
        assertTrue(host.top() is PlaySoundActivity)
        host.tap(R.id.ll_playSound_volBtn)
        // The play screen's slider opens at the level that Sound home left.
        assertEquals(dragged - 1, (host.view(R.id.vsb_playSound_volController_vol) as SeekBar).progress)
        host.tap(R.id.iv_playSound_volController_plus)
        host.idle(300)
        // Plus brings the device back to the dragged level.
        assertEquals(dragged, SantiDeviceStandIn.getVolume())

        host.top().onBackPressed()                               // back on Home: the device keeps its volume
        host.idle(500)
        host.click(R.id.ib_main_bottombarHome)
        host.idle(500)
        assertEquals(dragged, SantiDeviceStandIn.getVolume())
        // The Home SeekBar, kept from the start, must show the final level after the return.
        assertEquals(dragged, home.progress)
    }

    @Test
    fun volumeButtonsStayWithinZeroToTen() {
        host.openHomeConnected()
        host.click(R.id.ll_home_volBtn)
        val slider = host.view(R.id.vsb_home_volController_vol) as SeekBar
        // The slider is set straight to the top; plus must not move it or the device past 10.
        slider.progress = 10
        host.tap(R.id.iv_home_volController_plus)
        host.idle(300)
        assertEquals(10, slider.progress)
        assertEquals(10, SantiDeviceStandIn.getVolume())
        // At the bottom, minus must not go below 0.
        slider.progress = 0
        host.tap(R.id.iv_home_volController_minus)
        host.idle(300)
        assertEquals(0, slider.progress)
        assertEquals(0, SantiDeviceStandIn.getVolume())
    }

    @Test
    fun soundHomeTabsOpenTheSoundsScreenOnTheTabAndTheListPlays() {
        host.openHomeConnected()
        host.click(R.id.ib_main_bottombarSound)
        host.idle(500)
        assertEquals("Most popular", host.text(R.id.tv_soundHome_playListHeading))   // nothing played yet
        // Tabs 1 and 2 of Sound home each open the sounds screen on the same tab index; back
        // returns to Sound home for the next one.
        for (tab in listOf(1, 2)) {
            host.tapTab(R.id.rv_soundHome_tab, tab)
            assertTrue(host.top() is SoundViewActivity)
            assertEquals(tab, host.soundTab())
            host.top().onBackPressed()
            host.idle(300)
        }

        val title = bundled[rnd.nextInt(bundled.size)]
        // Finds the row in Sound home's list whose name view shows the title, and taps it.
        host.row(R.id.rv_soundHome_playList, title, R.id.tv_itemSoundSimple_soundName)!!.performClick()
        host.idle(1000)
        assertTrue(host.top() is PlaySoundActivity)
        assertEquals(title, host.text(R.id.tv_soundPlay_title))
        assertEquals(STATE_PLAYING, host.playback(STATE_PLAYING))
        // A play row joined to the phone sound with this displayName shows the play was stored,
        // after which the heading switches to Recently played.
        DataBaseHelper(host.app).readableDatabase.rawQuery("SELECT * FROM play, phoneSounds " +
                "WHERE play.phoneSoundID = phoneSounds.phoneSoundID AND displayName = ?", arrayOf(title)).use {
            assertTrue(it.count > 0)
        }
        host.top().onBackPressed()
        host.idle(500)
        assertEquals("Recently played", host.text(R.id.tv_soundHome_playListHeading))
    }

    @Test
    fun playScreenPlaysPausesSetsTheTimerPresetsAndOpensTheTabs() {
        host.openHomeConnected()
        host.openSounds()
        host.playFor(host.row(R.id.vp_soundPhone_soundList, bundled[rnd.nextInt(bundled.size)])!!,
            R.id.ll_itemSound_timerInfinity)
        assertTrue(host.top() is PlaySoundActivity)
        assertEquals(0, host.markedTab(R.id.rv_playSound_tab))     // a phone sound's media id: the PHONE tab
        assertEquals(STATE_PLAYING, host.playback(STATE_PLAYING))
        // The forever timer shows as selected from the start.
        assertEquals(0L, selectedTimer())
        host.tap(R.id.ib_soundPlay_playBtn)
        assertEquals(STATE_PAUSED, host.playback(STATE_PAUSED))
        host.tap(R.id.ib_soundPlay_playBtn)
        assertEquals(STATE_PLAYING, host.playback(STATE_PLAYING))

        // The three presets run in an order shuffled by rnd. Each round opens the timer panel,
        // taps a preset, and expects both the play timer and the selected control to match it.
        for ((button, ms) in listOf(R.id.ll_playSound_timer15m to 900_000L, R.id.ll_playSound_timer1h to 3_600_000L,
                R.id.ll_playSound_timer30m to 1_800_000L).shuffled(rnd)) {
            host.tap(R.id.ll_playSound_timerOpen)
            host.tap(button)
            assertEquals(ms, host.playTimer())
            assertEquals(ms, selectedTimer())
        }

        // Tab 1 of the play screen opens the sounds screen on the device tab.
        host.tapTab(R.id.rv_playSound_tab, 1)
        assertTrue(host.top() is SoundViewActivity)
        assertEquals(1, host.soundTab())
    }

    @Test
    fun durationPickerReturnsItsTimeToThePhoneListAndThePlayScreen() {
        host.openHomeConnected()
        host.openSounds()
        val card = host.row(R.id.vp_soundPhone_soundList, bundled[rnd.nextInt(bundled.size)])!!
        // The custom-timer button on the card opens the duration picker.
        host.playFor(card, R.id.ll_itemSound_timerCustomSetting)
        assertTrue(host.top() is DurationPickerActivity)
        // Minutes and seconds aim at 1 to 40, and the values actually shown are kept, since a drag
        // may pass the target.
        val min = spin(R.id.np_durationPicker_minContainer_min, 1 + rnd.nextInt(40))
        val sec = spin(R.id.np_durationPicker_secContainer_sec, 1 + rnd.nextInt(40))
        host.tap(R.id.btn_durationPicker_ok)
        host.idle(500)
        assertTrue(host.top() is PlaySoundActivity)             // the list plays the sound with that timer
        // For example, 5 min 12 s gives (5*60+12)*1000 = 312,000 ms, and the custom control is the
        // one marked, as -1.
        assertEquals((min * 60 + sec) * 1000L, host.playTimer())
        assertEquals(-1L, selectedTimer())

        host.tap(R.id.ll_playSound_timerOpen)
        host.tap(R.id.ll_playSound_timerCustomSetting)
        assertEquals(listOf(0, min, sec), listOf(R.id.np_durationPicker_hourContainer_hour,
            R.id.np_durationPicker_minContainer_min, R.id.np_durationPicker_secContainer_sec)
            .map { (host.view(it) as NumberPicker).value })   // it opens on the running timer
        // Hours are spun to at least 1 on top of the kept minutes and seconds; 1 h 5 min 12 s
        // gives 3,912,000 ms.
        val hours = spin(R.id.np_durationPicker_hourContainer_hour, 1)
        host.tap(R.id.btn_durationPicker_ok)
        host.idle(500)
        assertTrue(host.top() is PlaySoundActivity)
        assertEquals((hours * 3600 + min * 60 + sec) * 1000L, host.playTimer())
        assertEquals(-1L, selectedTimer())
    }
}
