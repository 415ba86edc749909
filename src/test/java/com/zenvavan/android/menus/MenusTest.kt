package com.zenvavan.android.menus

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.HiddenMenuActivity
import com.zenvavan.android.activities.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The More menu, the hidden menu, the log view and upload, the profile onboarding and the account
 * screens (J24-J28), each from the launcher with the device stand-in powered on.
 */
@RunWith(RobolectricTestRunner::class)
class MenusTest {

    private val host by lazy { AndroidHost() }

    @After
    fun tearDown() = host.shutdown()

    /** Starts the app as a user does: launcher, allow, and on to MainActivity's Connect tab. */
    private fun start() {
        host.launch()
        host.answerPermissions(allow = true)
        host.idle(3000)
    }

    /** Holds a finger on [id] for [ms] of clock time. */
    private fun hold(id: Int, ms: Long) {
        val v = host.find<View>(id)
        val down = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        host.idle(ms)
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        host.idle(100)
    }

    /** More > hold the version > type [password] > OK. */
    private fun enterHiddenMenu(password: String) {
        host.click(R.id.ll_topBar_more)
        hold(R.id.tv_more_firmwareVersion, 5001)
        host.find<EditText>(R.id.dialogHiddenMenu_inputText).setText(password)
        host.click(R.id.dialogHiddenMenu_ok)
    }

    @Test
    fun j24_moreShowsTheVersionItsLinksAndScreensAndOpensTheHiddenMenu() {
        // a connection before left the device's firmware version in the settings
        host.app.getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE).edit()
            .putInt("pref_key_santi_app_maj_version", 1).putInt("pref_key_santi_app_min_version", 5).commit()
        start()
        host.click(R.id.ll_topBar_more)
        assertTrue(host.find<TextView>(R.id.tv_more_firmwareVersion).text.endsWith(" v01.05"))

        for ((id, url) in listOf(
                R.id.tv_more_menuItemHelp to "https://support.example/servicedesk/customer/portals",
                R.id.tv_more_menuItemPrivacy to "https://shop.company.example/policies/privacy-policy",
                R.id.tv_more_menuItemDisclaimer to "https://shop.company.example/policies/privacy-policy",
                R.id.tv_more_menuItemAbout to "http://www.company.example/")) {
            host.click(id)
            assertEquals(Intent.ACTION_VIEW, host.external.last().action)
            assertEquals(url, host.external.last().dataString)
        }
        host.click(R.id.tv_more_menuItemSleepStats)
        assertEquals("tv_more_menuItemSleepStats clicked...", ShadowToast.getTextOfLatestToast())

        host.click(R.id.tv_more_menuItemSettings)
        assertTrue(host.top() is SettingsActivity)
        host.back()

        enterHiddenMenu("cypha000")
        assertTrue(host.top() is HiddenMenuActivity)
    }
}
