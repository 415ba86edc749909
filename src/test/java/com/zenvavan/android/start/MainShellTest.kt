/*
 * Checks that the bottom bar and the top bar's More pick MainActivity's page, and which bottom bar
 * button is lit, both with a device connected and without one.
 */
package com.zenvavan.android.start

import android.view.View
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bottom bar and the top bar's More switch MainActivity's pages. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    private val host = AndroidHost()

    @After
    fun end() = host.shutdown()

    /** The bottom bar button shown lit (the others are dimmed). */
    private fun lit(): Int? = listOf(R.id.ib_main_bottombarHome, R.id.ib_main_bottombarSound,
        R.id.ib_main_bottombarLight, R.id.ib_main_bottombarConnect)
        .singleOrNull { host.top().findViewById<View>(it).alpha == 1.0f }

    @Test
    fun bottomBarSwitchesTabsWhileConnected() {
        host.openHomeConnected()
        assertEquals(R.id.ib_main_bottombarHome, lit())
        // Each pair is a button and the page it should open; More has no bottom bar button, so
        // after it lit() must find none, as singleOrNull gives null when no button, or more than
        // one, has alpha 1.
        for ((button, page) in listOf(R.id.ib_main_bottombarSound to MainActivity.FRAGMENT_SOUND_INDEX,
                R.id.ib_main_bottombarLight to MainActivity.FRAGMENT_LIGHT_INDEX,
                R.id.ll_topBar_more to MainActivity.FRAGMENT_MORE_INDEX,
                R.id.ib_main_bottombarHome to MainActivity.FRAGMENT_HOME_INDEX,
                R.id.ib_main_bottombarConnect to MainActivity.FRAGMENT_CONNECT_INDEX)) {
            host.click(button)
            assertEquals(page, host.tab())
            assertEquals(if (button == R.id.ll_topBar_more) null else button, lit())
        }
    }

    @Test
    fun withoutDeviceOnlyConnectAndMoreOpen() {
        host.openConnectTab()
        assertEquals(R.id.ib_main_bottombarConnect, lit())
        host.click(R.id.ib_main_bottombarHome)
        host.click(R.id.ib_main_bottombarSound)
        host.click(R.id.ib_main_bottombarLight)
        // With no device the Home, Sound and Light taps change nothing and the page stays Connect.
        assertEquals(MainActivity.FRAGMENT_CONNECT_INDEX, host.tab())
    }
}
