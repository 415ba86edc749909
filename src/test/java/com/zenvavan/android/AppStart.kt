package com.zenvavan.android

import com.zenvavan.android.ota.FirmwareServerStandIn
import com.zenvavan.android.utils.UploadServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app from its launcher, SplashActivity, in Robolectric
 * with the device stand-in powered on (firmware 1.30) and the firmware server stand-in on
 * 127.0.0.1 holding a made-up firmware 1.31, allows the permissions it asks for, lets the main looper run
 * and prints which activity shows and the texts on its screen; saves the screen to
 * target/start.png (on a phone-sized screen). Not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")   // a phone's screen: the layouts size some views in pixels
class AppStart {
    @Test
    fun start() {
        UploadServerStandIn.start(File("target/uploads"))   // the log upload's server, on 127.0.0.1
        val host = AndroidHost()
        FirmwareServerStandIn.setFirmware(1, 31, ByteArray(4096) { (it * 31 + 7).toByte() })
        host.launch()
        host.answerPermissions(allow = true)
        host.idle(3000)
        println("Showing: " + host.top().javaClass.name)
        host.screenTexts().forEach { println("  " + it) }
        host.savePng(File("target/start.png"))
        host.shutdown()
    }
}
