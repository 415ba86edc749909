/*
 * Drives the app end to end under Robolectric through one AndroidHost per test. Every test calls
 * start() to launch from the launcher with permissions allowed, then walks the More menu, the
 * password-guarded hidden menu, the log view with its upload, profile onboarding or the account
 * screens. The private helpers act on the host's front view or activity and then advance the clock
 * a little so the app can react, which lets each test read as a chain of taps and assertions.
 * Preferences written before start() are how tests set a stored firmware version or a hidden-menu
 * switch. Waits that hang on other threads (log reading, HTTP upload) go through waitFor, which
 * spins the main looper against a real-time limit instead of moving the clock.
 */
package com.zenvavan.android.menus

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.viewpager2.widget.ViewPager2
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.EventMonitorActivity
import com.zenvavan.android.activities.GetStartedActivity
import com.zenvavan.android.activities.HiddenMenuActivity
import com.zenvavan.android.activities.LogcatActivity
import com.zenvavan.android.activities.MainActivity
import com.zenvavan.android.activities.OnboardingActivity
import com.zenvavan.android.activities.SettingsActivity
import com.zenvavan.android.activities.SignUpActivity
import com.zenvavan.android.start.santiItem
import com.zenvavan.android.start.tapConnect
import com.zenvavan.android.utils.UploadServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The More menu, the hidden menu, the log view and upload, the profile onboarding and the account
 * screens, each from the launcher with the device stand-in powered on.
 */
@RunWith(RobolectricTestRunner::class)
class MenusTest {

    /**
     * Built on first use; tearDown touches it after every test, so each test ends with its own
     * host shut down.
     */
    private val host by lazy { AndroidHost() }

    /**
     * A fresh directory for each test, handed to the upload server so that uploaded files land
     * where the test can read them back.
     */
    @get:Rule
    val uploads = TemporaryFolder()

    @After
    fun tearDown() = host.shutdown()

    /** Launcher, permissions allowed, 3 s on: MainActivity's Connect tab (or what the app opens instead). */
    private fun start() {
        host.launch()
        host.answerPermissions(allow = true)
        // Three seconds of clock let the launch settle on its first screen, which is MainActivity
        // normally and GetStartedActivity when the profile switch is on.
        host.idle(3000)
    }

    /**
     * The cast is unchecked. A missing view fails with its resource entry name instead of a null
     * pointer, so the failure says which view was absent.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> find(id: Int): T =
        (host.view(id) ?: throw AssertionError("not shown: " + host.app.resources.getResourceEntryName(id))) as T

    /**
     * Used for checks of absence, where find would throw.
     */
    private fun shown(id: Int) = host.view(id) != null

    /** Taps the shown view [id] (a dialog's before its activity's). */
    private fun click(id: Int) {
        find<View>(id).performClick()
        // 100 ms of clock let posted click handlers, dialogs and activity starts run before the
        // next step.
        host.idle(100)
    }

    private fun back() {
        // Back goes to the front activity, so it leaves whatever screen the last step opened.
        host.top().onBackPressed()
        host.idle(100)
    }

    /** Holds a finger on [id] for [ms] of clock time (0: a tap, released at once). */
    private fun hold(id: Int, ms: Long) {
        val v = find<View>(id)
        val down = SystemClock.uptimeMillis()
        // The down and the up share one down time and the point (1, 1) inside the view, so the
        // view sees them as a single gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // The clock moves, not real time, so a 5001 ms hold costs no waiting. With 0, the up
        // follows the down at the same instant, which makes it a plain tap.
        if (ms > 0) host.idle(ms)
        // The up's event time is read after idling, so its gap from the down equals the time held.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        host.idle(100)
    }

    /** More > hold the version > type [password] > OK. */
    private fun enterHiddenMenu(password: String) {
        click(R.id.ll_topBar_more)
        // The long press on the version text is what opens the password dialog; a tap does not, as
        // hiddenMenuNeedsALongHoldAndTheExactPassword checks.
        hold(R.id.tv_more_firmwareVersion, 5001)
        find<EditText>(R.id.dialogHiddenMenu_inputText).setText(password)
        // A right password leaves HiddenMenuActivity in front. A wrong one keeps the dialog open
        // with its error shown.
        click(R.id.dialogHiddenMenu_ok)
    }

    /** Taps the link (the clickable span) in the text [id]. */
    private fun tapLink(id: Int) {
        // Calling the span's onClick needs no touch over the link's characters. single() fails the
        // test if the text holds no link or more than one.
        val text = find<TextView>(id)
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java).single().onClick(text)
        host.idle(100)
    }

    /**
     * Runs what the main looper is handed (the clock stands) until [done] holds: work on other
     * threads (logcat, HTTP) takes real time, and the log view takes its lines one by one.
     */
    private fun waitFor(done: () -> Boolean) {
        // The limit is 90 s of real time, because the clock stands while this loop runs.
        val end = System.nanoTime() + 90_000_000_000
        while (!done()) {
            assertTrue("timed out", System.nanoTime() < end)
            // Runs the tasks already queued on the main looper without moving the clock, including
            // results that other threads posted.
            shadowOf(Looper.getMainLooper()).idle()
            // Gives the worker threads a turn between polls so the busy loop does not starve them.
            Thread.yield()
        }
    }

    /**
     * The whole text of the log view at this moment; it grows as lines arrive.
     */
    private fun logView() = find<TextView>(R.id.logcat_view).text.toString()

    /**
     * Class names of the activities the host keeps, in the host's order; the account test reads
     * the list from bottom to top.
     */
    private fun screens() = host.activities.map { it.get().javaClass.simpleName }

    @Test
    fun moreShowsTheVersionItsLinksAndScreensAndOpensTheHiddenMenu() {
        // a connection before left the device's firmware version in the settings
        host.app.getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE).edit()
            .putInt("pref_key_santi_app_maj_version", 1).putInt("pref_key_santi_app_min_version", 5).commit()
        start()
        click(R.id.ll_topBar_more)
        // The stored major 1 and minor 5 are shown as two-digit fields, so the text ends with
        // v01.05.
        assertTrue(find<TextView>(R.id.tv_more_firmwareVersion).text.endsWith(" v01.05"))

        // Each link is expected to leave the app as an ACTION_VIEW intent that the host records,
        // with the given address as its data; the latest intent is checked after each tap.
        for ((id, url) in listOf(
                R.id.tv_more_menuItemHelp to "https://support.example/servicedesk/customer/portals",
                R.id.tv_more_menuItemPrivacy to "https://shop.company.example/policies/privacy-policy",
                R.id.tv_more_menuItemDisclaimer to "https://shop.company.example/policies/privacy-policy",
                R.id.tv_more_menuItemAbout to "http://www.company.example/")) {
            click(id)
            assertEquals(Intent.ACTION_VIEW, host.external.last().action)
            assertEquals(url, host.external.last().dataString)
        }
        // Each of these items is expected to answer with a toast whose text is its own resource
        // entry name followed by " clicked...".
        for (id in listOf(R.id.tv_more_menuItemAddEditProfiles, R.id.tv_more_menuItemSleepStats, R.id.tv_more_menuItemLogout)) {
            click(id)
            assertEquals(host.app.resources.getResourceEntryName(id) + " clicked...", ShadowToast.getTextOfLatestToast())
        }

        click(R.id.tv_more_menuItemSettings)
        assertTrue(host.top() is SettingsActivity)
        // Back from Settings returns to MainActivity, where enterHiddenMenu opens More again.
        back()

        enterHiddenMenu("cypha000")
        assertTrue(host.top() is HiddenMenuActivity)
    }

    @Test
    fun hiddenMenuKeepsItsSwitchesAndOpensItsScreens() {
        start()
        enterHiddenMenu("cypha000")
        // Each switch click is expected to write its hidden-menu preference at once, so both are
        // checked before any screen changes.
        click(R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer_switch)
        click(R.id.hiddenMenu_profileContainer_profileEnableContainer_switchContainer_switch)
        val prefs = host.app.getSharedPreferences("pref_key_file_hidden_menu", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("pref_key_hidden_menu_ota_test_api", false))
        assertTrue(prefs.getBoolean("pref_key_hidden_menu_profile_on", false))

        // Each button should put its screen on top. back() then returns to the hidden menu for the
        // next button.
        for ((id, screen) in listOf(
                R.id.hiddenMenu_logcatContainer_btn_start to LogcatActivity::class.java,
                R.id.hiddenMenu_logcatContainer_btn_dump to LogcatActivity::class.java,
                R.id.hiddenMenu_eventMonitorContainer_btn_start to EventMonitorActivity::class.java,
                R.id.hiddenMenu_profileContainer_btn_signUp to SignUpActivity::class.java)) {
            click(id)
            assertEquals(screen, host.top().javaClass)
            // Start and dump both open the log screen. The dump extra must read true only for the
            // dump button, and false (or absent) for start.
            if (screen == LogcatActivity::class.java) assertEquals(id == R.id.hiddenMenu_logcatContainer_btn_dump,
                host.top().intent.getBooleanExtra(LogcatActivity.EXTRA_NAME_LOGCAT_DUMP, false))
            back()
        }
        // back on the menu, the switches show what the prefs keep
        assertTrue(find<ToggleButton>(R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer_switch).isChecked)
        assertTrue(find<ToggleButton>(R.id.hiddenMenu_profileContainer_profileEnableContainer_switchContainer_switch).isChecked)
    }

    @Test
    fun logViewShowsTheLogLiveAndDumpedAndUploadsTheDump() {
        // Uploaded files are expected under the TempFile folder of this test's temporary
        // directory.
        UploadServerStandIn.start(uploads.root)
        start()
        enterHiddenMenu("cypha000")
        click(R.id.hiddenMenu_logcatContainer_btn_start)
        var logged = 0L   // the view clears the log before it streams, so the line is logged until it shows
        waitFor {
            // logged starts at 0, so the first round logs at once. After that a new line goes out
            // every 100 ms of real time until one shows in the view.
            if (System.nanoTime() - logged > 100_000_000) Log.i("MenusTest", "logged while the live view is open")
                .also { logged = System.nanoTime() }
            logView().contains("logged while the live view is open")
        }
        back()

        click(R.id.hiddenMenu_logcatContainer_btn_dump)
        var before = ""   // the dump has ended when the view stops growing for 0.2 s
        var changed = System.nanoTime()
        // The marker keeps the wait from ending on a view that stays quiet for 0.2 s before the
        // dump has begun; without it, an empty view would end the wait at once.
        waitFor {
            val now = logView()
            if (now != before) { before = now; changed = System.nanoTime() }
            "[LOG_LOGCAT] dumpEnabled: true" in now && System.nanoTime() - changed > 200_000_000
        }
        click(R.id.logcat_btn_upload)
        // The loop keeps spinning while there is no toast yet or while another toast is the
        // latest.
        waitFor { ShadowToast.getTextOfLatestToast()?.endsWith(" upload success") == true }
        val name = ShadowToast.getTextOfLatestToast().removeSuffix(" upload success")
        // The reported name must be logcat_, eight digits, an underscore, six digits and .txt.
        assertTrue(name.matches(Regex("logcat_\\d{8}_\\d{6}\\.txt")))
        // The server's copy must equal the view's text, so the upload carried exactly what the
        // dump showed.
        assertEquals(logView(), File(uploads.root, "TempFile/$name").readText())
    }

    @Test
    fun profileOnboardingStepsToAConnectedDeviceAndHome() {
        // the hidden menu's profile switch is on
        host.app.getSharedPreferences("pref_key_file_hidden_menu", Context.MODE_PRIVATE).edit()
            .putBoolean("pref_key_hidden_menu_profile_on", true).commit()
        start()
        // With the profile switch on, the launch opens GetStartedActivity instead of MainActivity.
        assertTrue(host.top() is GetStartedActivity)
        click(R.id.getStarted_btn)
        assertTrue(host.top() is OnboardingActivity)

        val pager = find<ViewPager2>(R.id.onboarding_viewPager)
        // Each button should move the pager one page forward: Next on the name page, Skip on
        // gender and birthday, then pagination Next to page 4, where the device list is expected.
        for ((id, page) in listOf(R.id.profileNameImage_nextBtn to 1, R.id.profileGender_skipBtn to 2,
                R.id.profileBirthday_skipBtn to 3, R.id.onboarding_pagination_next to 4)) {
            click(id)
            host.idle(1000)
            assertEquals(page, pager.currentItem)
        }
        // Up to 3 s of clock for the scan to list the device.
        assertTrue(host.idleUntil(3000) { host.santiItem() != null })
        host.tapConnect()   // the progress dialog comes and goes as the device's init ends
        assertTrue(SantiDeviceStandIn.isConnected())

        click(R.id.btn_connect_letsGo)
        assertTrue(host.top() is MainActivity)
        // Lets go leaves onboarding for MainActivity, opened on page 0.
        assertEquals(0, find<ViewPager2>(R.id.vp_main).currentItem)   // Home
    }

    @Test
    fun accountScreensOpenOneAnother() {
        start()
        enterHiddenMenu("cypha000")
        click(R.id.hiddenMenu_profileContainer_btn_signUp)
        // The sign-up text's link puts LoginActivity above SignUpActivity.
        tapLink(R.id.signUp_spannableString)
        assertEquals(listOf("MainActivity", "HiddenMenuActivity", "SignUpActivity", "LoginActivity"), screens())
        click(R.id.login_goToSingUp)   // back to the sign-up screen below, closing login
        assertEquals(listOf("MainActivity", "HiddenMenuActivity", "SignUpActivity"), screens())
        tapLink(R.id.signUp_spannableString)
        // Forgot-password is also a link inside the text, so it goes through tapLink.
        tapLink(R.id.login_forgotPwd)
        assertEquals("ResetPasswordActivity", screens().last())
    }

    @Test
    fun hiddenMenuNeedsALongHoldAndTheExactPassword() {
        start()
        click(R.id.ll_topBar_more)
        hold(R.id.tv_more_firmwareVersion, 0)   // a tap: nothing
        assertFalse(shown(R.id.dialogHiddenMenu_inputText))

        hold(R.id.tv_more_firmwareVersion, 5001)
        // A trailing space must be refused, because the password is compared exactly and not
        // trimmed.
        find<EditText>(R.id.dialogHiddenMenu_inputText).setText("cypha000 ")
        click(R.id.dialogHiddenMenu_ok)
        assertTrue(shown(R.id.dialogHiddenMenu_inputTextError))
        // A wrong password leaves MainActivity in front, with the error shown in the dialog.
        assertTrue(host.top() is MainActivity)

        find<EditText>(R.id.dialogHiddenMenu_inputText).setText("cypha000")   // an edit clears the error
        assertFalse(shown(R.id.dialogHiddenMenu_inputTextError))
        click(R.id.dialogHiddenMenu_ok)
        assertTrue(host.top() is HiddenMenuActivity)
    }

    @Test
    fun failedUploadShowsItsError() {
        UploadServerStandIn.start(uploads.root)
        UploadServerStandIn.stop()   // the server is down
        start()
        enterHiddenMenu("cypha000")
        click(R.id.hiddenMenu_logcatContainer_btn_dump)
        click(R.id.logcat_btn_upload)
        // The failure toast is expected to name the connection exception. waitFor's real-time
        // limit covers the failed connection attempt.
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("ConnectException") == true }
        // No TempFile folder means the server wrote nothing.
        assertFalse(File(uploads.root, "TempFile").exists())
    }

    @Test
    fun otaTestApiSwitchMakesTheVersionCheckAskForTheTestPlatform() {
        start()
        enterHiddenMenu("cypha000")
        // Only the test-API preference changes before connecting, so the version check's query is
        // what shows its effect.
        click(R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer_switch)
        back()   // to the Connect tab
        assertTrue(host.idleUntil(3000) { host.santiItem() != null })
        host.tapConnect()
        // Up to 5 s of clock for the version checker to log a query that asks for platform
        // AndroidTest.
        assertTrue(host.idleUntil(5000) {
            ShadowLog.getLogsForTag("[SANTI]VersionChecker").any { "IsLatest?platform=AndroidTest&" in it.msg } })
    }
}
