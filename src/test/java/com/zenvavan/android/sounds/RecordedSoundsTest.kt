package com.zenvavan.android.sounds

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.SoundEditActivity
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.start.openHomeConnected
import com.zenvavan.android.utils.WaveFormView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin

/**
 * J13 and J14 from the launcher with the device stand-in connected: recording on the record tab,
 * editing and deleting a recorded sound, on names, pictures and sounds made up for the run. The
 * record steps time the recording with System.currentTimeMillis, so that clock is the host's clock
 * here too (the fragments are instrumented).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zenvavan.android.fragments"])
class RecordedSoundsTest {

    /** Made when a test first needs it: a recording made up for the run comes before it. */
    private val host by lazy { AndroidHost() }
    private val rnd = Random(System.nanoTime().also { println("sounds seed $it") })

    @After
    fun tearDown() = host.shutdown()

    private fun madeUpName(prefix: String) = prefix + " " + (100 + rnd.nextInt(900))

    /** A picture made up for the run, as the gallery hands it over. */
    private fun picture(): Uri {
        val file = File(host.app.cacheDir, "picture${rnd.nextInt(1000)}.png")
        val bitmap = Bitmap.createBitmap(32 + rnd.nextInt(64), 32 + rnd.nextInt(64), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Taps the picture button [id] (allowing the storage permission it asks for) and picks [uri] in the gallery. */
    private fun pickPicture(id: Int, uri: Uri) {
        host.tap(id)
        if (host.view(id) != null && host.screenTexts().none { it == "Choose from gallery" }) {
            host.answerPermissions(allow = true)
            host.tap(id)
        }
        host.tapText("Choose from gallery")
        host.answerExternal(Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The phoneSounds row named [name] as column to value, or null. */
    private fun phoneSound(name: String): Map<String, String?>? =
        DataBaseHelper(host.app).readableDatabase.rawQuery("SELECT * FROM phoneSounds WHERE displayName = ?", arrayOf(name)).use {
            if (it.moveToFirst()) it.columnNames.associateWith { c -> it.getString(it.getColumnIndexOrThrow(c)) } else null
        }

    /**
     * The record tab: a microphone hearing a tone, the record button tapped; [stop] runs once the
     * recording screen has shown for a second. Returns when the recording has ended.
     */
    private fun record(stop: () -> Unit) {
        host.openHomeConnected()
        host.openSounds()
        host.tapTab(R.id.rv_tabs, 2)
        val hz = 200 + rnd.nextInt(800)
        host.microphone { n -> (8000 * sin(n * 2 * PI * hz / 8000)).toInt().toShort() }
        val watch = Handler(Looper.getMainLooper())
        watch.post(object : Runnable {
            override fun run() {
                if (host.view(R.id.ib_soundRecordStepRecording_recordEndBtn) != null) watch.postDelayed(stop, 1000)
                else watch.postDelayed(this, 100)
            }
        })
        host.tap(R.id.ib_soundRecordStepIdle_recordStartBtn)
        host.idle(500)
    }

    @Test
    fun j13_recordsAnMp3AndSavesItWithACheckedNameAndPictureIntoThePhoneTab() {
        val seconds = 2 + rnd.nextInt(5)
        var bars = emptyList<Float>()
        record {
            // the user watches the counter and taps stop when it shows the seconds
            val watch = Handler(Looper.getMainLooper())
            watch.post(object : Runnable {
                override fun run() {
                    if (host.text(R.id.tv_soundRecordStepRecording_duration) != "00:00:0$seconds") watch.postDelayed(this, 100)
                    else {
                        @Suppress("UNCHECKED_CAST")
                        bars = WaveFormView::class.java.getDeclaredField("mAmplitudes").apply { isAccessible = true }
                            .get(host.view(R.id.arv_soundRecordStepRecording_visualizer)) as List<Float>
                        host.view(R.id.ib_soundRecordStepRecording_recordEndBtn)!!.performClick()
                    }
                }
            })
        }
        assertTrue(bars.toString(), bars.size >= seconds && bars.all { it > 0f })   // the waveform drew the tone
        val name = host.view(R.id.et_soundRecordStepSave_inputText) as EditText
        assertTrue(name.text.toString(), name.text.startsWith("Recording "))

        for ((typed, error) in listOf("Bad/Name" to "Use letters, numbers and spaces only",
                "Monsoon" to "A sound with this name already exists")) {
            name.setText(typed)
            assertEquals(error, host.text(R.id.et_soundRecordStepSave_inputTextError))
            host.tap(R.id.btn_soundRecordStepSave_save)
            assertNull(phoneSound(typed)?.takeIf { it["type"] == "1" })
        }
        name.setText("A name longer than twelve")
        assertEquals("A name longe", name.text.toString())
        val chosen = madeUpName("Song")
        name.setText(chosen)
        assertNull(host.view(R.id.et_soundRecordStepSave_inputTextError))
        val picture = picture()
        pickPicture(R.id.ll_soundRecordStepSave_imageBtn, picture)
        host.tap(R.id.btn_soundRecordStepSave_save)
        host.idle(1000)

        val row = phoneSound(chosen)!!
        assertEquals("1", row["type"])
        assertEquals(picture.toString(), row["imageUri"])
        val mp3 = File(Uri.parse(row["fileUri"]).path!!).readBytes()
        assertTrue((mp3[0].toInt() and 0xFF) == 0xFF && (mp3[1].toInt() and 0xE0) == 0xE0)   // an MPEG audio frame
        assertTrue(row["duration"], row["duration"]!!.toLong() in (seconds - 1) * 1000L..(seconds + 2) * 1000L)
        assertTrue(host.top() is SoundViewActivity)
        assertEquals(0, host.soundTab())
        assertNotNull(host.row(R.id.vp_soundPhone_soundList, chosen))
    }

    @Test
    fun cancellingARecordingAsksBeforeItIsDiscarded() {
        record { host.view(R.id.ib_soundRecordStepRecording_recordEndBtn)!!.performClick() }
        host.top().onBackPressed()                                  // back on the save step asks too
        host.idle(200)
        host.tap(R.id.btn_dialogSoundConfirm_save)                  // keep it
        assertNotNull(host.view(R.id.btn_soundRecordStepSave_save))
        host.tap(R.id.btn_soundRecordStepSave_cancel)
        host.tap(R.id.btn_dialogSoundConfirm_cancel)                // discard it
        host.idle(500)
        assertNotNull(host.view(R.id.ib_soundRecordStepIdle_recordStartBtn))
        DataBaseHelper(host.app).readableDatabase.rawQuery("SELECT * FROM phoneSounds WHERE type = 1", null).use {
            assertEquals(0, it.count)
        }
    }

    @Test
    fun recordingStopsAtTheTenMinuteLimitAndOffersToSaveIt() {
        record { }                                                   // nobody taps stop
        assertNotNull(host.view(R.id.btn_dialogSoundTimeLimit_save))
        assertTrue(host.text(R.id.tv_soundRecordStepRecording_duration).startsWith("00:10:0"))   // checked each second
        host.tap(R.id.btn_dialogSoundTimeLimit_save)
        host.idle(500)
        val name = host.view(R.id.et_soundRecordStepSave_inputText) as EditText
        name.setText(madeUpName("Night"))
        host.tap(R.id.btn_soundRecordStepSave_save)
        host.idle(500)
        assertTrue(phoneSound(name.text.toString())!!["duration"]!!.toLong() in 600_000L..602_000L)
    }

    @Test
    fun j14_editRenamesAndRepicturesARecordedSound() {
        val old = madeUpName("Rec")
        val file = addRecording(old)
        host.openHomeConnected()
        host.openSounds()
        host.row(R.id.vp_soundPhone_soundList, old)!!.findViewById<View>(R.id.ll_itemSound_editBtn).performClick()
        host.idle(500)
        assertTrue(host.top() is SoundEditActivity)
        assertEquals(old, host.text(R.id.tv_soundEdit_soundName))
        assertEquals(String.format("%.1fkb", file.length() / 1024f), host.text(R.id.tv_soundEdit_soundSize))

        val name = host.view(R.id.et_soundEdit_inputText) as EditText
        name.setText("Bad*Name")
        assertEquals("Use letters, numbers and spaces only", host.text(R.id.et_soundEdit_inputTextError))
        host.tap(R.id.btn_soundEdit_save)
        assertTrue(host.top() is SoundEditActivity)
        val renamed = madeUpName("Dream")
        name.setText(renamed)
        val picture = picture()
        pickPicture(R.id.ll_soundEdit_imageBtn, picture)
        host.tap(R.id.btn_soundEdit_save)
        host.idle(500)

        assertTrue(host.top() is SoundViewActivity)
        assertNull(phoneSound(old))
        assertEquals(picture.toString(), phoneSound(renamed)!!["imageUri"])
        assertNotNull(host.row(R.id.vp_soundPhone_soundList, renamed))
        assertNull(host.row(R.id.vp_soundPhone_soundList, old))
    }

    @Test
    fun deletingARecordedSoundAsksFirstThenRemovesIt() {
        val name = madeUpName("Rec")
        val file = addRecording(name)
        host.openHomeConnected()
        host.openSounds()
        host.row(R.id.vp_soundPhone_soundList, name)!!.findViewById<View>(R.id.ll_itemSound_binBtn).performClick()
        host.idle(200)
        host.tap(R.id.btn_dialogDeleteFileConfirm_cancel)
        assertTrue(file.exists())
        assertNotNull(host.row(R.id.vp_soundPhone_soundList, name))

        host.row(R.id.vp_soundPhone_soundList, name)!!.findViewById<View>(R.id.ll_itemSound_binBtn).performClick()
        host.idle(200)
        host.tap(R.id.btn_dialogDeleteFileConfirm_delete)
        host.idle(500)
        assertFalse(file.exists())
        DataBaseHelper(host.app).readableDatabase.rawQuery(
            "SELECT * FROM phoneSounds WHERE displayName = ?", arrayOf(name)).use { assertEquals(0, it.count) }
        assertNull(host.row(R.id.vp_soundPhone_soundList, name))
    }

}
