/*
 * Covers recording, saving, editing, playing, copying and deleting sounds the user made, checking
 * the screens, the phoneSounds table and the files on disk. record opens the record tab with a
 * generated microphone tone and hands control to a stop callback once the recording screen shows.
 * choosePicture, pickPicture and takePhoto answer the permission request and the gallery and
 * camera intents the app sends, and assertShows checks the size of the picture shown. phoneSound
 * reads a table row back as strings, so tests compare type, imageUri, fileUri and duration. Names,
 * pictures and tones come from rnd, whose seed is printed.
 */
package com.zenvavan.android.sounds

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.PlaySoundActivity
import com.zenvavan.android.activities.SoundEditActivity
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.start.openHomeConnected
import com.zenvavan.android.utils.WaveFormView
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin

/**
 * Recording and editing sounds from the launcher with the device stand-in connected: recording on the record tab,
 * editing and deleting a recorded sound, on names, pictures and sounds made up for the run. The
 * record steps time the recording with System.currentTimeMillis, so that clock is the host's clock
 * here too (the fragments are instrumented).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zenvavan.android.fragments"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // pictures are encoded and decoded for real
class RecordedSoundsTest {

    /** Made when a test first needs it: a recording made up for the run comes before it. */
    private val host by lazy { AndroidHost() }
    /**
     * The seed is printed before use, so a failing run's names, pictures and tones can be
     * repeated.
     */
    private val rnd = Random(System.nanoTime().also { println("sounds seed $it") })

    @After
    fun tearDown() = host.shutdown()

    /**
     * The suffix runs from 100 to 999, so names like Song 512 stay within the 12 characters the
     * name field keeps.
     */
    private fun madeUpName(prefix: String) = prefix + " " + (100 + rnd.nextInt(900))

    /** A picture of a size and colour made up for the run. */
    private fun madeUpBitmap() = Bitmap.createBitmap(32 + rnd.nextInt(64), 32 + rnd.nextInt(64), Bitmap.Config.ARGB_8888)
        .apply { eraseColor(Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))) }

    /** A picture made up for the run, as the gallery hands it over. */
    private fun picture(): Uri {
        // The picture is written as a PNG in the app's cache and handed over as a file Uri. That
        // Uri string is what the tests later expect in imageUri.
        val file = File(host.app.cacheDir, "picture${rnd.nextInt(1000)}.png")
        file.outputStream().use { madeUpBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Taps the picture button [id] (allowing the storage permission it asks for) and then [choice]. */
    private fun choosePicture(id: Int, choice: String) {
        host.tap(id)
        // If the button is still on screen and the choice has not appeared, the first tap is taken
        // to have raised the storage permission request. It is allowed, and the button is tapped
        // again.
        if (host.view(id) != null && host.screenTexts().none { it == choice }) {
            host.answerPermissions(allow = true)
            host.tap(id)
        }
        host.tapText(choice)
    }

    /** Picks [uri] in the gallery through the picture button [id]. */
    private fun pickPicture(id: Int, uri: Uri) {
        choosePicture(id, "Choose from gallery")
        // Answers the gallery intent as a picker would: RESULT_OK with the Uri as data.
        host.answerExternal(Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Takes a photo through the picture button [id]: the camera writes it where the app asks. Returns where. */
    private fun takePhoto(id: Int): Uri {
        choosePicture(id, "Take a photo")
        // The camera intent is the last external launch, and its EXTRA_OUTPUT is where the app
        // expects the photo.
        val camera = host.external.last()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // A JPEG is written at that Uri through the content resolver, and the answer is RESULT_OK
        // with no data, since the photo sits at the output Uri.
        host.app.contentResolver.openOutputStream(photo)!!.use { madeUpBitmap().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        host.answerExternal(Activity.RESULT_OK, null)
        return photo
    }

    /** Asserts the image view [id] shows the picture at [uri]: scaled to 512 px wide, as chosen pictures are, or as it is. */
    private fun assertShows(id: Int, uri: Uri, scaled: Boolean = true) {
        // inJustDecodeBounds reads only the stored width and height, not the pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        host.app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, size) }
        val shown = ((host.view(id) as ImageView).drawable as BitmapDrawable).bitmap
        // Scaled pictures are 512 wide, with the height kept in proportion and truncated: 64x48
        // gives 512x384 and 40x70 gives 512x896. Unscaled pictures keep their own size.
        val expected = if (scaled) 512 to (size.outHeight * (512.0 / size.outWidth)).toInt() else size.outWidth to size.outHeight
        assertEquals(expected, shown.width to shown.height)
    }

    /** The phoneSounds row named [name] as column to value, or null. */
    private fun phoneSound(name: String): Map<String, String?>? =
        DataBaseHelper(host.app).readableDatabase.rawQuery("SELECT * FROM phoneSounds WHERE displayName = ?", arrayOf(name)).use {
            // Only the first matching row is read. Every column comes back through getString, so a
            // type of 1 compares as the string "1".
            if (it.moveToFirst()) it.columnNames.associateWith { c -> it.getString(it.getColumnIndexOrThrow(c)) } else null
        }

    /**
     * The record tab: a microphone hearing a tone, the record button tapped; [stop] runs once the
     * recording screen has shown for a second. Returns when the recording has ended.
     */
    private fun record(stop: () -> Unit) {
        host.openHomeConnected()
        host.openSounds()
        // Tab 2 is the record tab.
        host.tapTab(R.id.rv_tabs, 2)
        val hz = 200 + rnd.nextInt(800)
        // A sine tone at 200 to 999 Hz, sampled at 8000 Hz with amplitude 8000. At 500 Hz, sample
        // 4 is 8000 * sin(pi/2) = 8000.
        host.microphone { n -> (8000 * sin(n * 2 * PI * hz / 8000)).toInt().toShort() }
        // The watcher is posted before the record tap, so it polls every 100 ms while the host
        // idles. It calls stop one second after the end button first appears.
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
    fun recordsAnMp3AndSavesItWithACheckedNameAndPictureIntoThePhoneTab() {
        // The recording lasts 3 to 7 counted seconds.
        val seconds = 3 + rnd.nextInt(5)
        var bars = emptyList<Float>()
        record {
            // the user watches the counter and taps stop when it shows the seconds
            val watch = Handler(Looper.getMainLooper())
            watch.post(object : Runnable {
                override fun run() {
                    // Reads the seconds after the counter's last colon (00:00:05 gives 5) and
                    // keeps polling until they reach seconds.
                    if (host.text(R.id.tv_soundRecordStepRecording_duration).substringAfterLast(':').toInt() < seconds) watch.postDelayed(this, 100)
                    else {
                        // The waveform's amplitude list is read by reflection before stop is
                        // tapped, while the recording screen still shows.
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
        // The save step proposes a name starting with Recording.
        assertTrue(name.text.toString(), name.text.startsWith("Recording "))

        // Each bad name must show its error, and save must create no recording. The type check
        // ignores a row that is not a recording, such as the bundled Monsoon.
        for ((typed, error) in listOf("Bad/Name" to "Use letters, numbers and spaces only",
                "Monsoon" to "A sound with this name already exists")) {
            name.setText(typed)
            assertEquals(error, host.text(R.id.et_soundRecordStepSave_inputTextError))
            host.tap(R.id.btn_soundRecordStepSave_save)
            assertNull(phoneSound(typed)?.takeIf { it["type"] == "1" })
        }
        name.setText("A name longer than twelve")
        // The field keeps only the first 12 characters, leaving A name longe.
        assertEquals("A name longe", name.text.toString())
        val chosen = madeUpName("Song")
        name.setText(chosen)
        // A valid name clears the error view.
        assertNull(host.view(R.id.et_soundRecordStepSave_inputTextError))
        val picture = picture()
        pickPicture(R.id.ll_soundRecordStepSave_imageBtn, picture)
        assertShows(R.id.iv_soundRecordStepSave_image, picture)
        host.tap(R.id.btn_soundRecordStepSave_save)
        host.idle(1000)

        val row = phoneSound(chosen)!!
        // Type 1 marks the row as a recording, and imageUri is the picked file's Uri string.
        assertEquals("1", row["type"])
        assertEquals(picture.toString(), row["imageUri"])
        // fileUri is a file Uri, so its path is read straight from disk.
        val mp3 = File(Uri.parse(row["fileUri"]).path!!).readBytes()
        assertTrue((mp3[0].toInt() and 0xFF) == 0xFF && (mp3[1].toInt() and 0xE0) == 0xE0)   // an MPEG audio frame
        // The duration in ms must fall from one second under to two over the counted seconds; for
        // 5 s that is 4000 to 7000.
        assertTrue(row["duration"], row["duration"]!!.toLong() in (seconds - 1) * 1000L..(seconds + 2) * 1000L)
        // Saving ends on the phone tab, which lists the new name.
        assertTrue(host.top() is SoundViewActivity)
        assertEquals(0, host.soundTab())
        assertNotNull(host.row(R.id.vp_soundPhone_soundList, chosen))
    }

    @Test
    fun cancellingARecordingAsksBeforeItIsDiscarded() {
        // Stop is tapped as soon as the one-second wait ends.
        record { host.view(R.id.ib_soundRecordStepRecording_recordEndBtn)!!.performClick() }
        host.top().onBackPressed()                                  // back on the save step asks too
        host.idle(200)
        host.tap(R.id.btn_dialogSoundConfirm_save)                  // keep it
        assertNotNull(host.view(R.id.btn_soundRecordStepSave_save))
        host.tap(R.id.btn_soundRecordStepSave_cancel)
        host.tap(R.id.btn_dialogSoundConfirm_cancel)                // discard it
        host.idle(500)
        // After the discard the record tab is idle again, and no recording row exists.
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
        // The ten-minute limit is 600,000 ms, and up to 2 s more is accepted.
        assertTrue(phoneSound(name.text.toString())!!["duration"]!!.toLong() in 600_000L..602_000L)
    }

    @Test
    fun editRenamesAndRepicturesARecordedSound() {
        val old = madeUpName("Rec")
        // addRecording returns the recording's file, whose size and existence the tests check.
        val file = addRecording(old)
        host.openHomeConnected()
        host.openSounds()
        host.row(R.id.vp_soundPhone_soundList, old)!!.findViewById<View>(R.id.ll_itemSound_editBtn).performClick()
        host.idle(500)
        assertTrue(host.top() is SoundEditActivity)
        assertEquals(old, host.text(R.id.tv_soundEdit_soundName))
        // The size text is the file length in KiB with one decimal; 2048 bytes shows 2.0kb.
        assertEquals(String.format("%.1fkb", file.length() / 1024f), host.text(R.id.tv_soundEdit_soundSize))

        val name = host.view(R.id.et_soundEdit_inputText) as EditText
        name.setText("Bad*Name")
        assertEquals("Use letters, numbers and spaces only", host.text(R.id.et_soundEdit_inputTextError))
        host.tap(R.id.btn_soundEdit_save)
        // With a bad name, save leaves the edit screen open.
        assertTrue(host.top() is SoundEditActivity)
        val renamed = madeUpName("Dream")
        name.setText(renamed)
        val picture = picture()
        pickPicture(R.id.ll_soundEdit_imageBtn, picture)
        host.tap(R.id.btn_soundEdit_save)
        host.idle(500)

        assertTrue(host.top() is SoundViewActivity)
        // Renaming replaces the row: nothing remains under the old name, and the new name has the
        // picked picture.
        assertNull(phoneSound(old))
        assertEquals(picture.toString(), phoneSound(renamed)!!["imageUri"])
        assertNotNull(host.row(R.id.vp_soundPhone_soundList, renamed))
        assertNull(host.row(R.id.vp_soundPhone_soundList, old))

        host.row(R.id.vp_soundPhone_soundList, renamed)!!.findViewById<View>(R.id.ll_itemSound_editBtn).performClick()
        host.idle(500)
        // Reopened, the saved picture shows at its own size, not rescaled to 512 wide.
        assertShows(R.id.iv_soundEdit_image, picture, scaled = false)
        choosePicture(R.id.ll_soundEdit_imageBtn, "Take a photo")
        host.answerExternal(Activity.RESULT_CANCELED, null)       // a cancelled photo keeps the picture
        host.tap(R.id.btn_soundEdit_save)
        host.idle(500)
        // After the cancelled photo and a save, the row still holds the gallery picture.
        assertEquals(picture.toString(), phoneSound(renamed)!!["imageUri"])

        host.row(R.id.vp_soundPhone_soundList, renamed)!!.findViewById<View>(R.id.ll_itemSound_editBtn).performClick()
        host.idle(500)
        val photo = takePhoto(R.id.ll_soundEdit_imageBtn)
        // A new photo is shown scaled, like any chosen picture.
        assertShows(R.id.iv_soundEdit_image, photo)
        host.tap(R.id.btn_soundEdit_save)
        host.idle(500)
        assertEquals(photo.toString(), phoneSound(renamed)!!["imageUri"])
    }

    @Test
    fun aPhotoTakenOnTheSaveStepShowsAndIsSaved() {
        record { host.view(R.id.ib_soundRecordStepRecording_recordEndBtn)!!.performClick() }
        val name = madeUpName("Nap")
        (host.view(R.id.et_soundRecordStepSave_inputText) as EditText).setText(name)
        val photo = takePhoto(R.id.ll_soundRecordStepSave_imageBtn)
        // The photo taken on the save step shows scaled before saving.
        assertShows(R.id.iv_soundRecordStepSave_image, photo)
        host.tap(R.id.btn_soundRecordStepSave_save)
        host.idle(1000)
        assertEquals(photo.toString(), phoneSound(name)!!["imageUri"])
    }

    @Test
    fun aPhotoCancelledOnTheSaveStepLeavesTheRecordingPicture() {
        record { }                                                   // the time limit ends it
        host.tap(R.id.btn_dialogSoundTimeLimit_save)
        host.idle(500)
        val name = madeUpName("Nap")
        (host.view(R.id.et_soundRecordStepSave_inputText) as EditText).setText(name)
        choosePicture(R.id.ll_soundRecordStepSave_imageBtn, "Take a photo")
        host.answerExternal(Activity.RESULT_CANCELED, null)
        host.tap(R.id.btn_soundRecordStepSave_save)
        host.idle(1000)
        // With no picture chosen and the photo cancelled, the row keeps the app's default
        // recording drawable Uri.
        assertEquals("android.resource://${host.app.packageName}/drawable/sound_recording", phoneSound(name)!!["imageUri"])
    }

    @Test
    fun aPlayingRecordingIsPublishedSoHomeOpensItsPlayScreen() {
        val name = madeUpName("Rec")
        addRecording(name)                                          // after the ten bundled sounds
        host.openHomeConnected()
        host.openSounds()
        host.playFor(host.row(R.id.vp_soundPhone_soundList, name)!!, R.id.ll_itemSound_timerInfinity)
        assertEquals(name, host.nowPlaying())                       // the media session publishes it
        assertEquals(STATE_PLAYING, host.playback(STATE_PLAYING))   // ExoPlayer's threads have read it
        host.top().onBackPressed()
        host.idle(300)
        // The second back leaves the sounds screen for Home.
        host.top().onBackPressed()
        host.idle(500)
        host.tap(R.id.fl_home_soundImageContainer)                  // Home's picture of what plays
        assertTrue(host.top() is PlaySoundActivity)
        assertEquals(name, host.text(R.id.tv_soundPlay_title))
    }

    @Test
    fun deletingARecordedSoundAsksFirstThenRemovesIt() {
        val name = madeUpName("Rec")
        val file = addRecording(name)
        host.openHomeConnected()
        host.openSounds()
        host.row(R.id.vp_soundPhone_soundList, name)!!.findViewById<View>(R.id.ll_itemSound_binBtn).performClick()
        host.idle(200)
        // Cancelling the delete dialog keeps both the file and the list row.
        host.tap(R.id.btn_dialogDeleteFileConfirm_cancel)
        assertTrue(file.exists())
        assertNotNull(host.row(R.id.vp_soundPhone_soundList, name))

        host.row(R.id.vp_soundPhone_soundList, name)!!.findViewById<View>(R.id.ll_itemSound_binBtn).performClick()
        host.idle(200)
        host.tap(R.id.btn_dialogDeleteFileConfirm_delete)
        host.idle(500)
        // Confirming removes the file on disk, the table row and the list row.
        assertFalse(file.exists())
        DataBaseHelper(host.app).readableDatabase.rawQuery(
            "SELECT * FROM phoneSounds WHERE displayName = ?", arrayOf(name)).use { assertEquals(0, it.count) }
        assertNull(host.row(R.id.vp_soundPhone_soundList, name))
    }


    @Test
    fun copyingARecordedSoundUploadsTheRecording() {
        val name = madeUpName("Rec")
        val file = addRecording(name)
        host.openHomeConnected()
        host.openSounds()
        host.row(R.id.vp_soundPhone_soundList, name)!!.findViewById<View>(R.id.ll_itemSound_copyBtn).performClick()
        // Waits only for the success dialog, for up to 20 s.
        host.idleUntil(20_000) { host.view(R.id.btn_dialogTransferFileSucc_ok) != null }
        // The device must receive the recording file's bytes unchanged, under its display name.
        assertArrayEquals(file.readBytes(), SantiDeviceStandIn.getFileContent(name))
    }
}
