package com.zenvavan.android

import com.zenvavan.android.utils.UploadServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app from its launcher, SplashActivity, in Robolectric
 * with the device stand-in powered on, allows the permissions it asks for, lets the main looper run
 * and prints which activity shows and the texts on its screen; saves the screen to
 * target/start.png. Not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        UploadServerStandIn.start(File("target/uploads"))   // the log upload's server, on 127.0.0.1
        val host = AndroidHost()
        host.launch()
        host.answerPermissions(allow = true)
        host.idle(3000)
        println("Showing: " + host.top().javaClass.name)
        host.screenTexts().forEach { println("  " + it) }
        host.savePng(File("target/start.png"))
        host.shutdown()
    }
}
