/*
 * Tests MusicService the way the app reaches it. connect builds the service, registers its browser
 * binder for bindService and waits for MusicServiceConnection to connect. connectDevice starts
 * SystemControlService and connects it to SantiDeviceStandIn. children subscribes to one browse
 * node just long enough to read its items. Commands and transport calls complete only as the main
 * looper is idled, so each test idles before it checks. setUp resets SantiDeviceStandIn and the
 * process-wide singletons and registers a receiver for the init-end broadcast; tearDown
 * unregisters it and destroys the built services, newest first.
 */
package com.example.android.uamp.media

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.BroadcastReceiver
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat

import com.clj.BleWrapper
import com.clj.fastble.SantiDeviceStandIn
import com.example.android.uamp.common.MusicServiceConnection
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.model.SantiLab
import com.zenvavan.android.services.SystemControlService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

import java.time.Duration

/**
 * The media service as the screens reach it, through MusicServiceConnection: browsing the phone,
 * device and recent albums, playing a phone sound and a sound stored on the device, the volume
 * and the sleep timer.
 */
@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {

    private lateinit var app: Application
    /**
     * Every service controller built, in creation order, so tearDown can destroy them in reverse.
     */
    private val services = mutableListOf<ServiceController<*>>()
    /**
     * Broadcasts caught by receiver. connectDevice waits here for ACTION_INIT_END.
     */
    private val received = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            received += intent
        }
    }

    @Before
    fun setUp() {
        SantiDeviceStandIn.reset()
        // process-wide singletons: each test starts as a fresh app process would
        BleWrapper::class.java.getDeclaredField("sBleWrapper").apply { isAccessible = true }.set(null, null)
        MusicServiceConnection::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        PersistentStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

        app = RuntimeEnvironment.getApplication()
        // Grants the Bluetooth and location permissions before any service is built, and turns the
        // shadow adapter on for connectDevice's scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Because the receiver is not exported, only the app's own ACTION_INIT_END broadcasts
        // reach received.
        app.registerReceiver(receiver, IntentFilter(SystemControlService.ACTION_INIT_END),
            Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        app.unregisterReceiver(receiver)
        // Reversed, so a service built later, such as MusicService after SystemControlService, is
        // destroyed first.
        services.reversed().forEach { it.destroy() }
    }

    @Test
    fun browsingThePhoneAlbumListsTheSeededSounds() {
        val connection = connect()

        val titles = children(connection, "album_phone").map { it.description.title.toString() }

        assertTrue(titles.toString(), titles.containsAll(listOf("Monsoon", "Campfire", "Little Star")))
        // Checking index 0 makes the album's order matter, not just which titles it contains.
        assertEquals("Little Star", titles[0])
    }

    @Test
    fun browsingTheSantiAlbumListsTheDeviceFiles() {
        // Both files are added before connectDevice. The exact-list assertion below also checks
        // that they keep the order in which they were added.
        SantiDeviceStandIn.addFile("Monsoon", ByteArray(20_000))
        SantiDeviceStandIn.addFile("Lullaby", ByteArray(10_000))
        connectDevice()
        val connection = connect()

        val titles = children(connection, "album_santi").map { it.description.title.toString() }

        assertEquals(listOf("Monsoon", "Lullaby"), titles)
    }

    @Test
    fun playingAPhoneSoundReachesExoPlayerAndIsSavedInThePlayTable() {
        val connection = connect()
        val monsoon = children(connection, "album_phone").first { it.description.title == "Monsoon" }

        connection.transportControls.playFromMediaId(monsoon.mediaId, null)
        // Allows up to 10 s of looper time before the check below; idleUntil itself never fails.
        idleUntil(10_000) { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }

        assertEquals(PlaybackStateCompat.STATE_PLAYING, connection.playbackState.value?.state)
        assertEquals(monsoon.mediaId, connection.nowPlaying.value?.description?.mediaId)
        // The part of the media id after '+' is the phone sound id used in the query. For an id
        // a+b, the query uses b.
        val phoneSoundId = monsoon.mediaId!!.split("+")[1]
        DataBaseHelper(app).readableDatabase.rawQuery(
            "SELECT * FROM play WHERE phoneSoundID = ?", arrayOf(phoneSoundId)).use {
            // Exactly one play row for this sound.
            assertEquals(1, it.count)
        }
        val recent = children(connection, "__RECENT__")
        // The recent node lists the sound just played first.
        assertEquals(monsoon.mediaId, recent[0].mediaId)
    }

    @Test
    fun playingADeviceSoundWritesTheAudioControlToTheDevice() {
        // addFile returns the file's id on the device, which byte 2 of the audio status must match
        // below.
        val fileId = SantiDeviceStandIn.addFile("Lullaby", ByteArray(10_000))
        connectDevice()
        val connection = connect()
        val lullaby = children(connection, "album_santi").single()

        connection.transportControls.playFromMediaId(lullaby.mediaId, null)
        idleUntil(2000) { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }

        // Expects 2 in byte 0 and the played file's id in byte 2 of the audio status held by
        // SantiDeviceStandIn.
        assertEquals(2, SantiDeviceStandIn.getAudioStatus()[0].toInt())
        assertEquals(fileId, SantiDeviceStandIn.getAudioStatus()[2].toInt())
        assertEquals(lullaby.mediaId, connection.nowPlaying.value?.description?.mediaId)
        DataBaseHelper(app).readableDatabase.rawQuery(
            "SELECT * FROM play WHERE santiSoundFileName = 'Lullaby'", null).use {
            assertEquals(1, it.count)
        }
    }

    @Test
    fun reloadingTheCatalogKeepsTheUserOfEachDevicePlay() {
        SantiDeviceStandIn.addFile("Lullaby", ByteArray(10_000))
        connectDevice()
        val connection = connect()
        connection.transportControls.playFromMediaId(children(connection, "album_santi").single().mediaId, null)
        idleUntil(2000) { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }
        // Returns the userEmail of every Lullaby play row, one string per row, so two readings
        // compare row by row.
        fun users() = DataBaseHelper(app).readableDatabase.rawQuery(
            "SELECT userEmail FROM play WHERE santiSoundFileName = 'Lullaby'", null).use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) }
        }
        val played = users()
        assertEquals(1, played.size)

        // the catalog reloads with the device connected, then with it gone
        for (connected in listOf(true, false)) {
            if (!connected) {
                // Idling 500 ms after the power-off gives the app time to see the device go before
                // the refresh.
                SantiDeviceStandIn.setPowered(false)
                idle(500)
            }
            // An empty bundle names no album. The reply is ignored; the check is made on the
            // database.
            connection.sendCommand(MusicService.COMMAND_REFRESH, Bundle.EMPTY) { _, _ -> }
            idle(200)
            assertEquals("connected: $connected", played, users())
        }
    }

    @Test
    fun setVolumeAndGetVolumeChangeAndReadTheDeviceVolume() {
        connectDevice()
        val connection = connect()

        var setResult = 0
        // Sets the volume to 7 and captures the reply's result code. A separate command then reads
        // the volume back.
        connection.sendCommand(MusicService.COMMAND_SET_VOLUME,
            Bundle().apply { putInt(MusicService.COMMAND_EXTRA_VOLUME, 7) }) { code, _ -> setResult = code }
        idle(500)
        var volume = -1
        // The reply carries the volume under COMMAND_EXTRA_VOLUME. result!! fails the test if the
        // service replies without a bundle.
        connection.sendCommand(MusicService.COMMAND_GET_VOLUME, null) { _, result ->
            volume = result!!.getInt(MusicService.COMMAND_EXTRA_VOLUME)
        }
        idle(100)

        assertEquals(Activity.RESULT_OK, setResult)
        // Checks both the volume held by SantiDeviceStandIn and the value the service reports
        // back.
        assertEquals(7, SantiDeviceStandIn.getVolume())
        assertEquals(7, volume)
    }

    @Test
    fun setPlayTimerPausesWhenItRunsOut() {
        val connection = connect()
        val monsoon = children(connection, "album_phone").first { it.description.title == "Monsoon" }
        connection.transportControls.playFromMediaId(monsoon.mediaId, null)
        idleUntil(10_000) { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }

        // The timer is 60 000 ms of clock time. Idling 59 000 ms leaves one second before it runs
        // out.
        connection.sendCommand(MusicService.COMMAND_SET_PLAY_TIMER,
            Bundle().apply { putLong(MusicService.COMMAND_EXTRA_PLAY_TIMER, 60_000L) }) { _, _ -> }
        idle(59_000)
        // ExoPlayer's own thread may be between loops of the short sound (buffering): not paused yet
        assertNotEquals(PlaybackStateCompat.STATE_PAUSED, connection.playbackState.value?.state)
        // Up to 2 s more covers the 60 s mark plus a late loop on the player's thread.
        idleUntil(2_000) { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PAUSED }

        assertEquals(PlaybackStateCompat.STATE_PAUSED, connection.playbackState.value?.state)
        var timer = -1L
        connection.sendCommand(MusicService.COMMAND_GET_PLAY_TIMER, null) { _, result ->
            timer = result!!.getLong(MusicService.COMMAND_EXTRA_PLAY_TIMER)
        }
        idle(100)
        // Once the timer has run out, reading it back returns 0.
        assertEquals(0L, timer)
    }

    @Test
    fun refreshReloadsThePhoneAlbum() {
        val connection = connect()
        var titles = emptyList<String>()
        // The subscription stays open, so titles is replaced by every later load, including the
        // one the refresh triggers.
        connection.subscribe("album_phone", object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                titles = children.map { it.description.title.toString() }
            }
        })
        idle(200)
        // Writes the row straight into phoneSounds. Only the refresh below can make it appear in
        // titles.
        DataBaseHelper(app).writableDatabase.insert("phoneSounds", null, ContentValues().apply {
            put("fileName", "rec_1.mp3")
            put("fileUri", "/rec/rec_1.mp3")
            put("type", 1)
            put("displayName", "My Recording")
        })

        // COMMAND_EXTRA_ALBUM names the album to reload.
        connection.sendCommand(MusicService.COMMAND_REFRESH,
            Bundle().apply { putString(MusicService.COMMAND_EXTRA_ALBUM, "album_phone") }) { _, _ -> }
        idle(200)

        assertTrue(titles.toString(), "My Recording" in titles)
    }

    @Test
    fun removeMediaItemDeletesAPhoneSoundAndReloadsThePhoneAlbum() {
        val connection = connect()
        var items = emptyList<MediaBrowserCompat.MediaItem>()
        connection.subscribe("album_phone", object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                items = children.toList()
            }
        })
        idle(200)
        // The seeded phone album must contain Heartbeat; first throws otherwise.
        val heartbeat = items.first { it.description.title == "Heartbeat" }

        var result = 0
        // Sends both the media id and the file URI taken from the item's extras. The URI is null
        // if the extras lack it.
        connection.sendCommand(MusicService.COMMAND_REMOVE_MEDIAITEM, Bundle().apply {
            putString(MusicService.COMMAND_EXTRA_MEDIAID, heartbeat.mediaId)
            putString(MusicService.COMMAND_EXTRA_MEDIA_URI, heartbeat.description.extras
                ?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        }) { code, _ -> result = code }
        idle(200)

        assertEquals(Activity.RESULT_OK, result)
        // items comes from the still-open subscription, so the reload after removal has replaced
        // it.
        assertTrue(items.none { it.description.title == "Heartbeat" })
        DataBaseHelper(app).readableDatabase.rawQuery(
            "SELECT * FROM phoneSounds WHERE displayName = 'Heartbeat'", null).use {
            // The row is gone from phoneSounds, not just hidden from the album.
            assertEquals(0, it.count)
        }
    }

    /** Starts MusicService, lets bindService reach it and connects the app's browser to it. */
    private fun connect(): MusicServiceConnection {
        val component = ComponentName(app, MusicService::class.java)
        val controller = Robolectric.buildService(MusicService::class.java).create()
        services += controller
        val binder = controller.get()
            .onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        // setUp cleared the singleton, so this call builds a connection to this test's service.
        val connection = MusicServiceConnection.getInstance(app, component)
        // The browser connects asynchronously, as the main looper runs. The assertion below fails
        // the test if 1 s was not enough.
        idleUntil(1000) { connection.isConnected.value == true }
        assertEquals(true, connection.isConnected.value)
        return connection
    }

    /** Scans for the device stand-in and connects to it as the connect screen does. */
    private fun connectDevice() {
        // Creates and starts SystemControlService with no flags and start id 1.
        val controller = Robolectric.buildService(SystemControlService::class.java).create().startCommand(0, 1)
        services += controller
        val service = controller.get()
        // Scans for 1 s of looper time, then connects the last device in SantiLab's list.
        service.biStartScan()
        idle(1000)
        service.biConnect(SantiLab.get().getSantiList()!!.last().bleDevice)
        // Waits for the init-end broadcast, then allows 100 ms for work posted after it.
        idleUntil(1000) { received.any { it.action == SystemControlService.ACTION_INIT_END } }
        idle(100)
        assertTrue(SantiDeviceStandIn.isConnected())
    }

    /**
     * Subscribes and waits up to 1 s for the first load, then unsubscribes so later loads cannot
     * overwrite the result. Fails, naming the parent id, if nothing arrived.
     */
    private fun children(connection: MusicServiceConnection, parentId: String): List<MediaBrowserCompat.MediaItem> {
        var items: List<MediaBrowserCompat.MediaItem>? = null
        val callback = object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                items = children.toList()
            }
        }
        connection.subscribe(parentId, callback)
        idleUntil(1000) { items != null }
        connection.unsubscribe(parentId, callback)
        assertNotNull("no children of $parentId", items)
        return items!!
    }

    private fun idle(ms: Long) {
        // Advances the main looper's clock by ms and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Lets the main looper run (and other threads catch up) until [done] or [maxMs] pass. */
    private fun idleUntil(maxMs: Long, done: () -> Boolean) {
        // t counts looper time only. Each pass idles 10 ms and sleeps 2 ms of real time so other
        // threads can run, so maxMs 1000 means at most 100 passes. On timeout it returns quietly
        // and leaves the check to the caller.
        var t = 0L
        while (t < maxMs && !done()) {
            idle(10)
            Thread.sleep(2)
            t += 10
        }
    }
}
