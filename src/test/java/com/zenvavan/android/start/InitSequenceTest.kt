/*
 * Records, in arrival order, the SystemControlService broadcasts a connect produces and checks
 * their sequence in three cases: a normal connect, a firmware revision read that yields null, and
 * a firmware revision that ends in BLE_SERVICE_CHANGED and its dialog. The receiver is registered
 * when the test object is built, before the test's steps run, so every listed broadcast from the
 * first connect on lands in seen.
 */
package com.zenvavan.android.start

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.MainActivity
import com.zenvavan.android.dialogs.BleServiceChangedDialog
import com.zenvavan.android.dialogs.ProgressBarDialog
import com.zenvavan.android.services.SystemControlService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The connection and init sequence SystemControlService runs through BleWrapper. */
@RunWith(RobolectricTestRunner::class)
class InitSequenceTest {
    private val host = AndroidHost()
    /**
     * Action names without their prefix, in the order received; compared whole with assertEquals,
     * so an extra, missing or reordered broadcast fails.
     */
    private val seen = ArrayList<String>()

    init {
        val filter = IntentFilter()
        listOf(SystemControlService.ACTION_CONNECT_STARTED, SystemControlService.ACTION_CONNECT_SUCCESS,
            SystemControlService.ACTION_INIT_START, SystemControlService.ACTION_FILE_SYSTEM_RECEIVED,
            SystemControlService.ACTION_INIT_END, SystemControlService.ACTION_ANALOG_DATA_RECEIVED,
            SystemControlService.ACTION_BLE_SERVICE_CHANGED).forEach { filter.addAction(it) }
        host.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Keeps what follows the first ACTION_ in the action string, or the whole string
                // if it has none.
                seen.add(intent.action!!.substringAfter("ACTION_"))
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun end() = host.shutdown()

    @Test
    fun connectRunsTheInitSequence() {
        host.openConnectTab()
        host.tapConnect()
        // More time after connecting so the ANALOG_DATA_RECEIVED broadcast, which follows
        // INIT_END, is in the list.
        host.idle(600)
        assertEquals(listOf("CONNECT_STARTED", "CONNECT_SUCCESS", "INIT_START", "FILE_SYSTEM_RECEIVED", "INIT_END",
            "ANALOG_DATA_RECEIVED"), seen)   // the read during init is not passed on
    }

    @Test
    fun failedFirmwareRevisionReadStillEndsInit() {
        SantiDeviceStandIn.setFirmwareRevision(null)
        host.openConnectTab()
        // Taps the card's connect icon directly and waits 3 s, then expects the same sequence as a
        // normal connect and no ProgressBarDialog left open.
        host.santiItem()!!.findViewById<View>(R.id.ll_itemSanti_connectIcon).performClick()
        host.idle(3000)
        assertEquals(listOf("CONNECT_STARTED", "CONNECT_SUCCESS", "INIT_START", "FILE_SYSTEM_RECEIVED", "INIT_END",
            "ANALOG_DATA_RECEIVED"), seen)
        assertNull(host.dialog(ProgressBarDialog::class.java))
    }

    @Test
    fun serviceChangedShowsDialogWhoseOkDisconnects() {
        SantiDeviceStandIn.setFirmwareRevision("1.29")   // the OTA version says 1.30
        host.openConnectTab()
        host.tapConnect()
        // Here neither FILE_SYSTEM_RECEIVED nor ANALOG_DATA_RECEIVED comes; init ends and the
        // service change is reported.
        assertEquals(listOf("CONNECT_STARTED", "CONNECT_SUCCESS", "INIT_START", "INIT_END", "BLE_SERVICE_CHANGED"), seen)

        host.dialog(BleServiceChangedDialog::class.java)!!.requireView()
            .findViewById<View>(R.id.btn_dialogBleServiceChanged_ok).performClick()
        host.idle(200)
        assertFalse(SantiDeviceStandIn.isConnected())
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.external.last().action)
        assertTrue(host.top() is MainActivity)
        assertEquals(MainActivity.FRAGMENT_CONNECT_INDEX, host.tab())
    }
}
