package com.zenvavan.android.ota

import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The firmware update from the launcher, with the device stand-in on firmware 1.30 and the
 * firmware server stand-in holding a made-up image; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {

    private val host = AndroidHost()
    private val image = ByteArray(3000) { (it * 31 + 7).toByte() }

    @After
    fun tearDown() = host.shutdown()

    private fun shown(id: Int) = host.view(id) != null

    private fun click(id: Int) = host.view(id)!!.performClick()

    private fun text(id: Int) = (host.view(id) as TextView?)?.text?.toString()

    /** Taps the listed Santi's connect icon on the Connect tab. */
    private fun connect() {
        assertTrue(host.idleUntil(8000) { shown(R.id.ll_itemSanti_connectIcon) })
        click(R.id.ll_itemSanti_connectIcon)
    }

    /**
     * From the launcher to the update dialog the version check brings up. Waits on the server
     * (the version check, the download) allow 60 s of clock: its replies come in real time, and on
     * a busy machine the first takes seconds.
     */
    private fun startUntilUpdateOffered() {
        host.launch()
        host.answerPermissions(allow = true)
        connect()
        assertTrue(host.idleUntil(60000) { shown(R.id.btn_dialogUpdateAvailable_yesPlease) })
    }

    private fun openMore(): String? {
        click(R.id.ll_topBar_more)
        host.idle(300)
        return text(R.id.tv_more_firmwareVersion)
    }

    @Test
    fun anOlderDeviceIsUpdatedAndMoreShowsTheNewVersion() {
        FirmwareServerStandIn.setFirmware(1, 31, image)
        startUntilUpdateOffered()

        click(R.id.btn_dialogUpdateAvailable_yesPlease)
        val progress = HashSet<String>()
        assertTrue(host.idleUntil(60000) {
            text(R.id.tv_dialogOTA_progressContainer_progressText)?.let { progress.add(it) }
            shown(R.id.btn_dialogOTAInstallSucc_ok)
        })
        assertTrue(progress.size > 10)   // download, then the upload in steps

        // the device restarts into the new firmware, dropping the link: back on Connect, connect again
        assertTrue(host.idleUntil(3000) { host.top() is MainActivity })
        host.idle(3000)
        connect()
        assertEquals("1.31", SantiDeviceStandIn.getFirmwareRevision())
        assertTrue(host.idleUntil(60000) { shown(R.id.btn_dialogOTASucc_ok) })
        click(R.id.btn_dialogOTASucc_ok)
        assertEquals("Firmware v01.31", openMore())
    }

    @Test
    fun aDeviceOnTheServersVersionIsNotOfferedAnUpdate() {
        FirmwareServerStandIn.setFirmware(1, 30, image)
        host.launch()
        host.answerPermissions(allow = true)
        connect()

        assertFalse(host.idleUntil(15000) { shown(R.id.btn_dialogUpdateAvailable_yesPlease) })
        assertEquals("Firmware v01.30", openMore())
    }

    @Test
    fun aChecksumThatDoesNotMatchEndsInTheFailDialogAndRetryRunsAgain() {
        FirmwareServerStandIn.setFirmware(1, 31, image)
        startUntilUpdateOffered()
        // the server publishes another image after the app took the checksum: the download no
        // longer matches it, and the device refuses the uploaded file
        FirmwareServerStandIn.setFirmware(1, 31, image.copyOf(2000))

        click(R.id.btn_dialogUpdateAvailable_yesPlease)
        assertTrue(host.idleUntil(60000) { shown(R.id.btn_dialogOTAFail_tryAgain) })
        assertFalse(shown(R.id.btn_dialogOTAInstallSucc_ok))
        assertEquals("1.30", SantiDeviceStandIn.getFirmwareRevision())

        FirmwareServerStandIn.setFirmware(1, 31, image)
        click(R.id.btn_dialogOTAFail_tryAgain)
        assertTrue(host.idleUntil(60000) { shown(R.id.btn_dialogOTAInstallSucc_ok) })
        host.idle(1000)
        assertEquals("1.31", SantiDeviceStandIn.getFirmwareRevision())
    }

    @Test
    fun cancelStopsTheUpdateAndReturnsToConnect() {
        FirmwareServerStandIn.setFirmware(1, 31, image)
        startUntilUpdateOffered()

        click(R.id.btn_dialogUpdateAvailable_yesPlease)
        // cancelled halfway through the upload
        assertTrue(host.idleUntil(60000) { text(R.id.tv_dialogOTA_progressContainer_progressText) in setOf("50%", "51%", "53%", "54%") })
        click(R.id.btn_dialogOTA_cancel)
        host.idle(5000)

        assertTrue(host.top() is MainActivity)
        assertEquals(MainActivity.FRAGMENT_CONNECT_INDEX, host.top().findViewById<ViewPager2>(R.id.vp_main).currentItem)
        assertFalse(shown(R.id.btn_dialogOTAInstallSucc_ok) || shown(R.id.btn_dialogOTAFail_tryAgain))
        assertTrue(SantiDeviceStandIn.isConnected())   // no restart into new firmware
        assertEquals("1.30", SantiDeviceStandIn.getFirmwareRevision())
    }
}
