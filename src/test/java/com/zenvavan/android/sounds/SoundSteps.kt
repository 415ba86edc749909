package com.zenvavan.android.sounds

import android.content.ComponentName
import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.santilib.db.DataBaseHelper
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The steps through the sound screens that the sound tests share. */

/** The app's connection to its MusicService. */
val AndroidHost.music: MusicServiceConnection
    get() = MusicServiceConnection.getInstance(app, ComponentName(app, MusicService::class.java))

/** Taps the shown view with [id], a dialog's before the screen's, and lets the app react. */
fun AndroidHost.tap(id: Int) {
    view(id)!!.performClick()
    idle(200)
}

/** Taps the shown text [text] (a list row's in a dialog too) and lets the app react. */
fun AndroidHost.tapText(text: String) {
    fun find(v: View): View? {
        if (v is TextView && v.isShown && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }
    val v = windows().reversed().firstNotNullOf { find(it) }
    val row = generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is AdapterView<*> }
    if (row == null) v.performClick() else {
        val list = row.parent as AdapterView<*>
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
    }
    idle(200)
}

/** The text the shown view [id] holds. */
fun AndroidHost.text(id: Int): String = (view(id) as TextView).text.toString()

/** Home's "view sounds" to the sounds screen, closing the Bluetooth tip the phone tab shows once. */
fun AndroidHost.openSounds(): SoundViewActivity {
    tap(R.id.btn_home_viewSound)
    if (view(R.id.btn_dialogBluetoothSettings_cancel) != null) tap(R.id.btn_dialogBluetoothSettings_cancel)
    return top() as SoundViewActivity
}

/** The tab the sounds screen shows (0 phone, 1 device, 2 record). */
fun AndroidHost.soundTab(): Int = (top() as SoundViewActivity).findViewById<ViewPager2>(R.id.vp_soundView_sources).currentItem

/** The tab the tab strip [listId] marks as the current one (its indicator shows), or null. */
fun AndroidHost.markedTab(listId: Int): Int? {
    val list = view(listId) as RecyclerView
    return (0 until list.adapter!!.itemCount).firstOrNull {
        list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.v_itemTab_indicator)?.visibility == View.VISIBLE
    }
}

/** Taps tab [index] of the tab strip [listId]. */
fun AndroidHost.tapTab(listId: Int, index: Int) {
    (view(listId) as RecyclerView).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    idle(500)
}

/** The row of the list [listId] whose [nameId] shows [title], scrolled into view; null if none. */
fun AndroidHost.row(listId: Int, title: String, nameId: Int = R.id.tv_itemSound_soundName): View? {
    val list = view(listId) as RecyclerView
    for (i in 0 until list.adapter!!.itemCount) {
        list.scrollToPosition(i)
        idle(50)
        val v = list.findViewHolderForAdapterPosition(i)?.itemView ?: continue
        if (v.findViewById<TextView>(nameId).text.toString() == title) return v
    }
    return null
}

/** Opens a sound card's timer choices and taps [timerId] (one of ll_itemSound_timer*). */
fun AndroidHost.playFor(card: View, timerId: Int) {
    card.findViewById<View>(R.id.ll_itemSound_playBtn).performClick()
    card.findViewById<View>(timerId).performClick()
    idle(1000)
}

/** The play timer MusicService runs (ms, 0 for none), asked with GET_PLAY_TIMER. */
fun AndroidHost.playTimer(): Long {
    var timer = -1L
    music.sendCommand(MusicService.COMMAND_GET_PLAY_TIMER, null) { _, result ->
        timer = result!!.getLong(MusicService.COMMAND_EXTRA_PLAY_TIMER)
    }
    idle(100)
    return timer
}

/**
 * MusicService's playback state (PlaybackStateCompat.STATE_*) once it is [expected] or 10 s have
 * passed: ExoPlayer's own threads buffer a while when it starts and between the album's sounds.
 */
fun AndroidHost.playback(expected: Int): Int? {
    idleUntil(10_000) { music.playbackState.value?.state == expected }
    return music.playbackState.value?.state
}

/** The title of what MusicService plays now. */
fun AndroidHost.nowPlaying(): String? = music.nowPlaying.value?.description?.title?.toString()

/**
 * A recording made up for the run, as the record tab leaves one: an MP3 in the app's recordings
 * folder and its phoneSounds row (type 1) named [name]. Made before the host starts the app's
 * services, which load the sounds.
 */
fun addRecording(name: String): File {
    val app = RuntimeEnvironment.getApplication()
    val file = File(app.getExternalFilesDir("rec"), "Recording_${System.nanoTime()}.mp3")
    app.assets.open("heartbeat.mp3").use { input -> file.outputStream().use { input.copyTo(it) } }
    val duration = MediaMetadataRetriever().run {
        setDataSource(app, Uri.fromFile(file))
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    }
    DataBaseHelper(app).use {
        it.writableDatabase.insert("phoneSounds", null, ContentValues().apply {
            put("fileName", file.name)
            put("fileUri", Uri.fromFile(file).toString())
            put("type", 1)
            put("displayName", name)
            put("imageUri", "android.resource://${app.packageName}/drawable/sound_recording")
            put("duration", duration)
        })
    }
    return file
}
