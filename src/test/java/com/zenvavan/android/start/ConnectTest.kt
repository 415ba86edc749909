/*
 * Drives the Connect tab of MainActivity through AndroidHost against SantiDeviceStandIn and checks
 * the device card's texts, the page MainActivity shows, its dialogs and the settings intents it
 * sends. Card reads go through host.santiItem(), so they need the card on screen. Switching the
 * device's power, Bluetooth or GPS off before launch steers the app into its empty-scan and
 * settings paths, and each settings screen is checked as the action of the last intent in
 * host.external.
 */
package com.zenvavan.android.start

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.MainActivity
import com.zenvavan.android.dialogs.BTPermissionConfirmDialog
import com.zenvavan.android.dialogs.ConfirmDisconnectDialog
import com.zenvavan.android.dialogs.LocationSettingsDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Find the stand-in, connect with a progress dialog, "Let's go" to Home, disconnect; the
 * bluetooth-off and location-off dialogs.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * JUnit makes a new ConnectTest for every test method, so each test starts from its own host.
     */
    private val host = AndroidHost()

    @After
    fun end() = host.shutdown()

    /**
     * Text of view id inside the device card; the !! fails the test with a NullPointerException
     * when no card is shown.
     */
    private fun card(id: Int) = (host.santiItem()!!.findViewById<View>(id) as TextView).text.toString()

    @Test
    fun scanConnectLetsGoAndDisconnect() {
        // One 2,000,000-byte file is put on the device before connecting, which the card below
        // counts as 1 files.
        SantiDeviceStandIn.addFile("Monsoon", ByteArray(2_000_000))
        host.openConnectTab()
        assertEquals("2005 Santi The Sloth", card(R.id.tv_itemSanti_info_name))
        assertEquals("Connect", card(R.id.tv_itemSanti_connectText))

        host.tapConnect()
        assertEquals("1 files", card(R.id.tv_itemSanti_info_fileCnt))
        assertEquals("14 MB free", card(R.id.tv_itemSanti_info_availableSpace))
        assertEquals("Disconnect", card(R.id.tv_itemSanti_connectText))

        host.click(R.id.btn_connect_letsGo)
        assertEquals(MainActivity.FRAGMENT_HOME_INDEX, host.tab())

        host.click(R.id.ib_main_bottombarConnect)
        // The result is ignored here: if the card never comes within 2 s, the !! on the next line
        // fails the test.
        host.idleUntil(2000) { host.santiItem() != null }
        host.idle(1000)   // the rescan's list settles before the user taps
        host.santiItem()!!.findViewById<View>(R.id.ll_itemSanti_disconnectIcon).performClick()
        host.idle(100)
        host.dialog(ConfirmDisconnectDialog::class.java)!!.requireView()
            .findViewById<View>(R.id.btn_dialogConfirmDisconnect_disconnect).performClick()
        host.idle(500)
        // Confirming the dialog ends the connection and sends the app back to the Connect page.
        assertFalse(SantiDeviceStandIn.isConnected())
        assertEquals(MainActivity.FRAGMENT_CONNECT_INDEX, host.tab())
        assertEquals("Connect", card(R.id.tv_itemSanti_connectText))
    }

    @Test
    fun disconnectQuestionSurvivesTheScreenBeingRecreated() {
        host.openConnectTab()
        host.tapConnect()
        host.santiItem()!!.findViewById<View>(R.id.ll_itemSanti_disconnectIcon).performClick()
        host.idle(100)
        fun question() = host.dialog(ConfirmDisconnectDialog::class.java)!!.requireView()
            .findViewById<TextView>(R.id.tv_dialogConfirmDisconnect_text).text.toString()
        // Read before recreating, so the check below compares the dialog shown after recreation
        // with the one shown before.
        val asked = question()

        host.activities.last().recreate()   // a rotation, as the system does it
        host.idle(100)

        assertEquals(asked, question())
    }

    @Test
    fun noDeviceFoundOffersTryAgain() {
        SantiDeviceStandIn.setPowered(false)
        host.launch()
        host.answerPermissions(allow = true)
        host.idle(17000)   // the scan gives up after 15 s
        assertTrue(host.top().findViewById<View>(R.id.ll_connect_noAvailableSantis).isShown)

        SantiDeviceStandIn.setPowered(true)
        host.click(R.id.btn_connect_noAvailableSantis_tryAgain)
        // Powered again, a tap on Try again rescans and the card must appear within 2 s;
        // idleUntil's result is the assertion.
        assertTrue(host.idleUntil(2000) { host.santiItem() != null })
    }

    @Test
    fun bluetoothOffDialogOpensBluetoothSettings() {
        // Bluetooth is off on the default adapter before launch, so the app shows
        // BTPermissionConfirmDialog instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        host.launch()
        host.answerPermissions(allow = true)
        host.idle(3000)
        assertNull(host.santiItem())   // no scan without bluetooth
        host.dialog(BTPermissionConfirmDialog::class.java)!!.requireView()
            .findViewById<View>(R.id.btn_dialogBluetoothPermission_ok).performClick()
        host.idle(100)
        assertNull(host.dialog(BTPermissionConfirmDialog::class.java))
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.external.last().action)
    }

    @Test
    fun locationOffDialogAfterEmptyScanOpensLocationSettings() {
        val locations = host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is off and the device unpowered, so LocationSettingsDialog only comes after the
        // empty scan ends.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        SantiDeviceStandIn.setPowered(false)
        host.launch()
        host.answerPermissions(allow = true)
        host.idle(17000)   // the scan gives up after 15 s
        host.dialog(LocationSettingsDialog::class.java)!!.requireView()
            .findViewById<View>(R.id.btn_dialogLocationSettings_ok).performClick()
        host.idle(100)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.last().action)
    }
}
