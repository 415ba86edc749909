package com.zenvavan.android.sounds

import android.view.View
import android.widget.TextView
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.PlaySoundActivity
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.start.openHomeConnected
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random

/**
 * The phone and device sound tabs from the launcher with the device stand-in connected: the phone tab's cards (timers,
 * copy to the device) and the device tab's (list, play, delete), on sounds made up for the run.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneAndDeviceSoundsTest {

    private val host = AndroidHost()
    /**
     * The seed is printed before use, so a failing run's draws can be replayed by seeding with
     * that number.
     */
    private val rnd = Random(System.nanoTime().also { println("sounds seed $it") })
    /** Bundled sounds (title to file name) whose titles fit the device's 12-byte names. */
    private val bundled = listOf("Nightfall" to "nightfall", "White Waves" to "white_waves", "Monsoon" to "monsoon",
        "Jungle Rains" to "jungle_rains", "Campfire" to "campfire", "Heartbeat" to "heartbeat", "Pink Skies" to "pink_noise")

    @After
    fun tearDown() = host.shutdown()

    /** The bytes the app uploads for a bundled sound (raw/<file>_santi). */
    private fun santiFile(file: String): ByteArray = host.app.resources.run {
        // getIdentifier looks the resource up by name, so white_waves reads raw/white_waves_santi.
        // A missing name yields id 0, and openRawResource then throws.
        openRawResource(getIdentifier(file + "_santi", "raw", host.app.packageName)).use { it.readBytes() }
    }

    /** Runs the upload until its progress dialog ends in success or failure; returns the progress it showed. */
    private fun upload(): List<String> {
        // LinkedHashSet keeps each distinct progress text once, in the order it first showed, so a
        // dialog stuck on one value yields a single entry.
        val shown = LinkedHashSet<String>()
        // Polls for up to 20,000 ms. Each pass records the progress text if the dialog shows, and
        // returns true once either end dialog exists.
        host.idleUntil(20_000) {
            (host.view(R.id.tv_transferFile_progressContainer_progressText) as TextView?)?.let { shown.add(it.text.toString()) }
            host.view(R.id.btn_dialogTransferFileSucc_ok) != null || host.view(R.id.btn_dialogTransferFileFail_tryAgain) != null
        }
        return shown.toList()
    }

    /**
     * The suffix runs from 100 to 999, so a name like Lullaby 347 has 11 characters and fits the
     * device's 12-byte names.
     */
    private fun madeUpName(prefix: String) = prefix + " " + (100 + rnd.nextInt(900))

    @Test
    fun copyToTheDeviceUploadsWithProgressAndEndsOnTheDeviceTab() {
        // Picks one bundled title together with its raw file name.
        val (title, file) = bundled[rnd.nextInt(bundled.size)]
        host.openHomeConnected()
        host.openSounds()
        host.row(R.id.vp_soundPhone_soundList, title)!!.findViewById<View>(R.id.ll_itemSound_copyBtn).performClick()
        val progress = upload()
        // More than two distinct percentages show the dialog advanced during the transfer; the
        // assertion message lists what was seen.
        assertTrue(progress.toString(), progress.size > 2 && progress.all { it.endsWith("%") })
        // The device must hold exactly the bytes of the sound's _santi resource under its title.
        assertArrayEquals(santiFile(file), SantiDeviceStandIn.getFileContent(title))

        // Closing the success dialog lands on the device tab (index 1), where the copied title is
        // listed.
        host.tap(R.id.btn_dialogTransferFileSucc_ok)
        assertTrue(host.top() is SoundViewActivity)
        assertEquals(1, host.soundTab())
        assertNotNull(host.row(R.id.vp_soundSanti_soundList, title))
    }

    @Test
    fun phoneCardTimersPlayTheSoundForThatLong() {
        // A random preset paired with its length in milliseconds, e.g. 30 minutes is 1,800,000.
        val (button, ms) = listOf(R.id.ll_itemSound_timer1h to 3_600_000L, R.id.ll_itemSound_timer30m to 1_800_000L,
            R.id.ll_itemSound_timer15m to 900_000L)[rnd.nextInt(3)]
        host.openHomeConnected()
        host.openSounds()
        host.playFor(host.row(R.id.vp_soundPhone_soundList, bundled[rnd.nextInt(bundled.size)].first)!!, button)
        assertTrue(host.top() is PlaySoundActivity)
        assertEquals(ms, host.playTimer())
    }

    @Test
    fun copyingANameTheDeviceHoldsAsksBeforeOverwriting() {
        val (title, file) = bundled[rnd.nextInt(bundled.size)]
        // Random content of 1000 to 3999 bytes is stored under the bundled title before Home
        // opens, so the copy meets a name the device already holds.
        val old = ByteArray(1000 + rnd.nextInt(3000)).also { rnd.nextBytes(it) }
        SantiDeviceStandIn.addFile(title, old)
        host.openHomeConnected()
        host.openSounds()
        host.row(R.id.vp_soundPhone_soundList, title)!!.findViewById<View>(R.id.ll_itemSound_copyBtn).performClick()
        host.idle(200)
        // Cancelling the name-clash dialog must start no transfer: after 2 s there is no progress
        // view, and the old bytes remain.
        host.tap(R.id.btn_dialogFileAlreadyExistSanti_cancel)
        host.idle(2000)
        assertNull(host.view(R.id.tv_transferFile_progressContainer_progressText))
        assertArrayEquals(old, SantiDeviceStandIn.getFileContent(title))

        host.row(R.id.vp_soundPhone_soundList, title)!!.findViewById<View>(R.id.ll_itemSound_copyBtn).performClick()
        host.idle(200)
        // Overwrite starts the upload that replaces the old content.
        host.tap(R.id.btn_dialogFileAlreadyExistSanti_overwrite)
        upload()
        assertNotNull(host.view(R.id.btn_dialogTransferFileSucc_ok))
        assertArrayEquals(santiFile(file), SantiDeviceStandIn.getFileContent(title))
        // The content is replaced under the one name rather than added as a second entry.
        assertEquals(1, SantiDeviceStandIn.getFileNames().count { it == title })
    }

    @Test
    fun anUploadTheDeviceRefusesEndsInTheFailDialog() {
        val (title, _) = bundled[rnd.nextInt(bundled.size)]
        // The filler is 16,776,216 bytes (16 MiB less 1000) under a made-up name.
        SantiDeviceStandIn.addFile(madeUpName("Big"), ByteArray(16 * 1024 * 1024 - 1000))   // no room left
        host.openHomeConnected()
        host.openSounds()
        host.row(R.id.vp_soundPhone_soundList, title)!!.findViewById<View>(R.id.ll_itemSound_copyBtn).performClick()
        upload()
        assertNotNull(host.view(R.id.btn_dialogTransferFileFail_tryAgain))
        host.tap(R.id.btn_dialogTransferFileFail_tryAgain)          // the device is still full
        upload()
        assertNotNull(host.view(R.id.btn_dialogTransferFileFail_tryAgain))
        // Cancel closes the fail dialog, and the title never reaches the device.
        host.tap(R.id.btn_dialogTransferFileFail_cancel)
        assertNull(host.view(R.id.btn_dialogTransferFileFail_tryAgain))
        assertFalse(title in SantiDeviceStandIn.getFileNames())
    }

    @Test
    fun deviceTabListsPlaysAndDeletesTheDeviceFiles() {
        val names = listOf(madeUpName("Lullaby"), madeUpName("Rain"))
        // addFile returns each file's id, kept in the same order as names, to check which one the
        // device is asked to play.
        val ids = names.map { SantiDeviceStandIn.addFile(it, ByteArray(2000 + rnd.nextInt(4000)).also { b -> rnd.nextBytes(b) }) }
        host.openHomeConnected()
        host.openSounds()
        host.tapTab(R.id.rv_tabs, 1)
        assertNull(host.view(R.id.ll_soundSanti_emptyContainer))
        // Index 0 or 1 of the two files to play.
        val played = rnd.nextInt(2)
        host.playFor(host.row(R.id.vp_soundSanti_soundList, names[played])!!, R.id.ll_itemSound_timer1h)
        assertTrue(host.top() is PlaySoundActivity)
        assertEquals(1, host.markedTab(R.id.rv_playSound_tab))     // a device sound's media id: the SANTI tab
        val audio = SantiDeviceStandIn.getAudioStatus()
        assertEquals(listOf(2, ids[played]), listOf(audio[0].toInt(), audio[2].toInt()))   // the stored file plays
        assertEquals(3_600_000L, host.playTimer())
        // Back returns from the play screen to the device tab.
        host.top().onBackPressed()
        host.idle(500)

        // Deletes the file that was not played first and the played one second. Each pass confirms
        // the dialog, then checks the name is gone from both the device and the list.
        for (i in listOf(1 - played, played)) {
            host.row(R.id.vp_soundSanti_soundList, names[i])!!.findViewById<View>(R.id.ll_itemSound_binBtn).performClick()
            host.idle(200)
            host.tap(R.id.btn_dialogDeleteFileConfirm_delete)
            host.idle(500)
            assertFalse(names[i] in SantiDeviceStandIn.getFileNames())
            assertNull(host.row(R.id.vp_soundSanti_soundList, names[i]))
        }
        assertNotNull(host.view(R.id.ll_soundSanti_emptyContainer))   // nothing left on the device
    }

    @Test
    fun anEmptyDeviceTabLeadsToThePhoneTab() {
        host.openHomeConnected()
        host.openSounds()
        host.tapTab(R.id.rv_tabs, 1)
        // The empty tab's button switches the pager back to the phone tab, index 0.
        host.tap(R.id.btn_soundSanti_empty_button)
        assertEquals(0, host.soundTab())
    }
}
