package com.example.android.uamp.media

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent

import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat

import com.clj.BleWrapper
import com.example.android.uamp.media.extensions.toMediaQueueItem
import com.example.android.uamp.media.library.BrowseTree
import com.example.android.uamp.media.library.MusicSource
import com.example.android.uamp.media.library.SantiSource
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.AssetDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext
import com.zenvavan.android.R
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.db.TablePhoneSounds
import com.zenvavan.android.santilib.db.TablePlay
import com.zenvavan.android.santilib.db.TableSantiSounds

import java.io.File
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Most fields are lateinit or lazy and are first set in onCreate, so code that runs before
 * onCreate finishes must not read them; onDestroy releases the session, players, listeners, timer
 * and database in turn.
 */
open class MusicService : MediaBrowserServiceCompat() {

    /**
     * Assigned in onCreate to a SantiSource whose load runs in serviceScope, so readers go through
     * whenReady before touching its items.
     */
    internal lateinit var mediaSource: MusicSource
    private lateinit var packageValidator: PackageValidator

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; onDestroy
     * cancels it to abandon pending loads and saves.
     */
    private val serviceJob = SupervisorJob()
    /**
     * Dispatchers.Main means every block launched here, database writes included, runs on the main
     * thread.
     */
    internal val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    protected lateinit var mediaSession: MediaSessionCompat
    protected lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * Built only after mediaSource.load() returns, so it stays uninitialized for a while;
     * onGetRoot checks isInitialized before reading it.
     */
    internal lateinit var browseTree: BrowseTree

    /**
     * Set once startForeground has run, so onNotificationPosted does not repeat it for every
     * notification update.
     */
    private var isForegroundService = false

    /**
     * Playlist last given to preparePlaylist, in the order of the player's windows;
     * UampQueueNavigator and saveRecentSongToStorage index it by currentWindowIndex.
     */
    private var currentPlaylistItems: List<MediaMetadataCompat> = emptyList()

    /**
     * Read by UampPlaybackPreparer.onPrepare to resume the last song.
     */
    private lateinit var storage: PersistentStorage

    /**
     * Player the connector is bound to; it changes only through switchToPlayer, first called in
     * onCreate.
     */
    internal lateinit var currentPlayer: Player

    // Core Logic ---------------------------------------------------------------------------------

    override fun onCreate() {
        super.onCreate()

        // Stays null when applicationContext is null, and then every mDB?. call in the service is
        // skipped.
        mDataBaseHelper =
            applicationContext?.let {
                DataBaseHelper(
                    it
                )
            }
        mDB = mDataBaseHelper?.writableDatabase
        // Touching santiPlayer here creates it through its lazy initializer, which also attaches
        // UampSantiAvailabilityListener and playerListener.
        santiPlayer.setDB(mDB)

        // Build a PendingIntent that can be used to launch the UI.
        val sessionActivityPendingIntent =
            packageManager?.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
                PendingIntent.getActivity(this, 0, sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        or PendingIntent.FLAG_IMMUTABLE
                )
            }

        // Create a new MediaSession.
        mediaSession = MediaSessionCompat(this, "MusicService")
            .apply {
                setSessionActivity(sessionActivityPendingIntent)
                isActive = true
            }

        // Browsers that connect receive this token to build their MediaControllerCompat.
        sessionToken = mediaSession.sessionToken

        // Must be set before a player is bound, because playerListener calls it on BUFFERING and
        // READY.
        notificationManager =
            UampNotificationManager(this, mediaSession.sessionToken, PlayerNotificationListener())

        // The connector keeps the media session in sync with the current player.
        mediaSessionConnector = MediaSessionConnector(mediaSession).also { connector ->
            connector.setPlaybackPreparer(UampPlaybackPreparer())
            // The navigator reads currentPlaylistItems, so the published queue is whatever
            // preparePlaylist last stored.
            connector.setQueueNavigator(UampQueueNavigator(mediaSession))
        }

        // Reading isCastSessionAvailable creates castPlayer lazily; with a cast session the
        // service starts on castPlayer, otherwise on exoPlayer. previousPlayer is null, so nothing
        // is stopped, and mBleWrapper is not yet set, so the play-mode write inside switchToPlayer
        // is skipped on this call.
        switchToPlayer(
            null, if (castPlayer.isCastSessionAvailable) castPlayer else exoPlayer
        )
        // Needs currentPlayer, which switchToPlayer has just set.
        notificationManager.showNotificationForPlayer(currentPlayer)

        packageValidator = PackageValidator(this, R.xml.allowed_media_browser_callers)
        storage = PersistentStorage.getInstance(applicationContext)

        // Routes the COMMAND_* strings from the companion object to the handler lambdas further
        // down.
        mediaSessionConnector.registerCustomCommandReceiver(mAudioControlCommandReceiver)

        mBleWrapper = BleWrapper.get(application)
        mBleListener = object : BleWrapper.Listener {
            override fun onResponse(what: Int, arg1: Int, arg2: Int, obj: Any?) {
                // Codes not listed below are ignored.
                when (what) {
                    // Changed system settings make the audio status be read again.
                    BleWrapper.WHAT_SYSTEM_SETTINGS_RECEIVED -> {
                        Log.e("MusicService", "[LOG_AUDIO] mBleListener: WHAT_SYSTEM_SETTINGS_RECEIVED")
                        mBleWrapper?.readAudioStatus()
                    }
                    // Turns on notifications of the audio status once the device's services are
                    // set up, so later changes reach SantiPlayer.
                    BleWrapper.WHAT_INIT_END -> {
                        Log.e("MusicService", "[LOG_AUDIO] mBleListener: WHAT_INIT_END($arg1)")
                        if (arg1 == BleWrapper.SUCCESS) {
                            mBleWrapper?.registerAudioCallbacks()
                        }
                    }
                    // A file entry from the device (the list after connect, an upload, a delete)
                    // changes the device album.
                    BleWrapper.WHAT_FILE_INFO_RECEIVED -> serviceScope.launch(block = RemoveMediaItemReload(this@MusicService))
                    // Connection results are only logged; no state changes here.
                    BleWrapper.WHAT_CONNECT_SUCCESS -> {
                        Log.e("MusicService", "[LOG_AUDIO] mBleListener: WHAT_CONNECT_SUCCESS($obj)")
                    }
                    BleWrapper.WHAT_CONNECT_FAIL -> {
                        Log.e("MusicService", "[LOG_AUDIO] mBleListener: WHAT_CONNECT_FAIL($arg1)")
                    }
                }
            }
        }
        // onDestroy unsets this same instance, so mBleListener must not be replaced after
        // registration.
        mBleWrapper?.setListener(mBleListener)

        // mDB and mBleWrapper may be null here and are passed on as they are.
        mediaSource = SantiSource(applicationContext, mDB, mBleWrapper)
        // load() runs on the main dispatcher inside serviceScope; the BrowseTree is built from its
        // result only when it returns, and serviceJob.cancel() in onDestroy abandons it if still
        // running.
        serviceScope.launch {
            mediaSource.load()
            browseTree = BrowseTree(applicationContext, mediaSource)
        }

        val mediaController = mediaSession.controller
        // Uses the session's own controller; for SantiPlayer the provider builds the metadata
        // itself rather than asking the default provider.
        mediaSessionConnector.setMediaMetadataProvider(UAMPMediaMetadataProvider(mediaController))
        mediaSessionConnector.setMediaButtonEventHandler(UAMPMediaButtonEventHandler())
    }

    /**
     * Teardown runs session first, then coroutines, then each player with its listener, the sleep
     * timer, the cast listener and lastly the database.
     */
    override fun onDestroy() {
        mediaSession.run {
            isActive = false
            release()
        }

        // Cancel coroutines when the service is going away.
        serviceJob.cancel()

        // Free ExoPlayer resources.
        exoPlayer.removeListener(playerListener)
        exoPlayer.release()

        santiPlayer.removeListener(playerListener)
        santiPlayer.release()

        mediaSessionConnector.unregisterCustomCommandReceiver(mAudioControlCommandReceiver)
        mBleWrapper?.unsetListener(mBleListener)

        // Drops a pending sleep timer so mPLayTimerRunnable cannot run against released players.
        mHandler.removeCallbacks(mPLayTimerRunnable)

        castPlayer.setSessionAvailabilityListener(null)
        castPlayer.removeListener(playerListener)
        castPlayer.release()

        // Comes after serviceJob.cancel(): a save coroutine not yet started on the main thread is
        // cancelled before it can write to the closed database.
        mDataBaseHelper?.close()
    }

    /**
     * Known callers get the browsable or the recent root, unknown callers an empty root.
     */
    override fun onGetRoot(
        clientPackageName: String, clientUid: Int, rootHints: Bundle?
    ): BrowserRoot? {

        // Checks against the allowed_media_browser_callers list loaded in onCreate.
        val isKnownCaller = packageValidator.isKnownCaller(clientPackageName, clientUid)
        val rootExtras = Bundle().apply {
            // Unknown callers get search only once browseTree has loaded and allows it; before
            // that the flag is false for them.
            putBoolean(
                "android.media.browse.SEARCH_SUPPORTED",
                isKnownCaller || (this@MusicService::browseTree.isInitialized && browseTree.searchableByUnknownCaller)
            )
            // These keys advertise to browsers that read them how browsable and playable items are
            // laid out.
            putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
        }

        return if (isKnownCaller) {
            // Clients asking for the last-played item set EXTRA_RECENT; they get "__RECENT__",
            // which onLoadChildren answers from the play table.
            val isRecentRequest = rootHints?.getBoolean(BrowserRoot.EXTRA_RECENT) ?: false
            val browserRootPath = if (isRecentRequest) "__RECENT__" else "/"
            BrowserRoot(browserRootPath, rootExtras)
        } else {
            // Unknown callers still get a root; "@empty@" goes through the browseTree lookup in
            // onLoadChildren like any other id.
            BrowserRoot("@empty@", rootExtras)
        }
    }

    override fun onLoadChildren(
        parentMediaId: String,
        result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {

        // The recent root skips mediaSource readiness and queries the database synchronously on
        // the calling thread.
        if (parentMediaId == "__RECENT__") {
            val songs = loadRecentSongs()
            val mediaEntries = songs.map { song ->
                MediaBrowserCompat.MediaItem(
                    song.description,
                    song.getLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS").toInt()
                )
            }
            result.sendResult(mediaEntries)
            return
        }

        // whenReady returns true when it ran the lambda at once; false means it queued the lambda,
        // and the result must be detached below.
        if (!mediaSource.whenReady { hasJim ->

            if (hasJim) {
                // An id unknown to browseTree gives an empty list rather than null.
                val songs = browseTree[parentMediaId]?.map { song ->
                    MediaBrowserCompat.MediaItem(
                        song.description,
                        song.getLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS").toInt()
                    )
                } ?: emptyList()
                Log.e("MusicService", "[LOG_AUDIO] onLoadChildren: $songs")
                result.sendResult(songs)
            } else {
                // When the source reports failure through hasJim, controllers get the
                // NETWORK_FAILURE session event and the browser gets a null result.
                mediaSession.sendSessionEvent("com.example.android.uamp.media.session.NETWORK_FAILURE", null)
                Log.e("MusicService", "NETWORK_FAILURE")
                result.sendResult(null)
            }
        }
        // If the results are not ready, the service must "detach" the results before
        // the method returns. After the source is ready, the lambda above will run
        // and the caller will be notified that the results are ready.
        ) {
            result.detach()
        }
    }

    override fun onSearch(
        query: String, extras: Bundle?, result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {

        // Same ready-or-detach pattern as onLoadChildren; null extras are replaced by
        // Bundle.EMPTY.
        if (!mediaSource.whenReady { hasJim ->
                if (hasJim) {
                    // Search results are wrapped with the flags stored under
                    // METADATA_KEY_UAMP_FLAGS, as in onLoadChildren.
                    val resultsSent = mediaSource.search(query, extras ?: Bundle.EMPTY)
                    val mediaEntries = resultsSent.map { song ->
                        MediaBrowserCompat.MediaItem(
                            song.description,
                            song.getLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS").toInt()
                        )
                    }
                    result.sendResult(mediaEntries)
                }
            }) {
            result.detach()
        }
    }

    /**
     * Load the supplied list of songs and the song to play into the current player.
     */
    private fun preparePlaylist(
        metadataList: List<MediaMetadataCompat>,
        itemToPlay: MediaMetadataCompat?,
        playWhenReady: Boolean,
        playbackStartPositionMs: Long
    ) {
        Log.d("MusicService", "[LOG_AUDIO] +++ preparePlaylist() E")
        Log.d("MusicService", "[LOG_AUDIO] itemToPlay: $itemToPlay, " +
                "mediaId: " + itemToPlay?.description?.mediaId
        )
        Log.d("MusicService", "[LOG_AUDIO] playbackStartPositionMs: $playbackStartPositionMs")
        Log.d("MusicService", "[LOG_AUDIO] playWhenReady: $playWhenReady")

        Log.d("MusicService", "[LOG_AUDIO] START metadataList")
        for (item in metadataList) {
            Log.d("MusicService", "[LOG_AUDIO] +  " + item.description.mediaId)
        }
        Log.d("MusicService", "[LOG_AUDIO] END metadataList")

        // A null itemToPlay starts at window 0; indexOf gives -1 when itemToPlay is not an element
        // of metadataList.
        val initialWindowIndex = if (itemToPlay == null) 0 else metadataList.indexOf(itemToPlay)
        Log.d("MusicService", "[LOG_AUDIO] initialWindowIndex: $initialWindowIndex")

        // Items stored on the device (type 3) play on santiPlayer, the others where they played
        // before, or on ExoPlayer when that was santiPlayer.
        switchToPlayer(
            currentPlayer,
            if (itemToPlay?.description?.mediaId?.split("+")?.get(0) == "3") santiPlayer
            else if (currentPlayer == santiPlayer) exoPlayer else currentPlayer
        )

        // Stored before loading so its order matches the windows the player will report;
        // UampQueueNavigator looks descriptions up by window index.
        currentPlaylistItems = metadataList

        currentPlayer.playWhenReady = playWhenReady
        // stop(true) resets the player and drops its previous playlist before the new one is
        // loaded.
        currentPlayer.stop(true)
        // Only ExoPlayer needs media sources built here; SantiPlayer and castPlayer take the
        // metadata list itself.
        if (currentPlayer == exoPlayer) {
            val soundType = itemToPlay!!.description.mediaId!!.split("+").toTypedArray()

            // Children are added in list order, so when every item is type 0 or 1 the child index
            // matches the index in currentPlaylistItems.
            val concatenatedSource = ConcatenatingMediaSource()
            val assetDataSourceFactory: DataSource.Factory =
                DataSource.Factory { AssetDataSource(applicationContext) }
            // Produces DataSource instances through which media data is loaded.
            val mediaDataSourceFactory = FileDataSourceFactory()
            // A media id is "<type>+<id>+<fileName>": type 0 plays an asset, type 1 a recording.
            for (item in metadataList) {
                val soundTypeItem = item.description.mediaId!!.split("+").toTypedArray()
                if (soundTypeItem[0].toInt() == 0) {
                    concatenatedSource.addMediaSource(
                        ProgressiveMediaSource.Factory(assetDataSourceFactory)
                            .createMediaSource(Uri.parse("asset:///" + soundTypeItem[2] + ".mp3"))
                    )
                } else {
                    // Items of any other type add no child source.
                    if (soundTypeItem[0].toInt() == 1) {
                        concatenatedSource.addMediaSource(
                            ProgressiveMediaSource.Factory(
                                mediaDataSourceFactory, DefaultExtractorsFactory()
                            ).createMediaSource(
                                Uri.fromFile(File(getExternalFilesDir("rec").toString() + "/"
                                        + soundTypeItem[2]))
                            )
                        )
                    }
                }
            }
            // Handler() binds to the calling thread's looper; prepare, repeat-all and the seek to
            // initialWindowIndex at playbackStartPositionMs run 100 ms later on it, after the loop
            // has built every child.
            Handler().postDelayed({
                exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
                exoPlayer.prepare(concatenatedSource)
                exoPlayer.seekTo(initialWindowIndex, playbackStartPositionMs)
            }, 100)

        } else {
            if (currentPlayer == santiPlayer) {
                // SantiPlayer receives the metadata directly, and C.TIME_UNSET starts at the
                // window's default position, so playbackStartPositionMs is not applied on this
                // path.
                santiPlayer.prepare(metadataList)
                santiPlayer.seekTo(initialWindowIndex, C.TIME_UNSET)
            } else {
                // castPlayer gets the list as cast queue items with repeat off, unlike the
                // repeat-all ExoPlayer path.
                val items: Array<MediaQueueItem> = metadataList.map { item -> item.toMediaQueueItem() }.toTypedArray()
                castPlayer.loadItems(items, initialWindowIndex, playbackStartPositionMs, Player.REPEAT_MODE_OFF)
            }
        }

        Log.d("MusicService", "[LOG_AUDIO] +++ preparePlaylist() X")
    }

    /**
     * Stops the previous player with reset, so its playlist is dropped, and rebinds
     * mediaSessionConnector; nothing is loaded into the new player, which preparePlaylist does
     * after calling it.
     */
    private fun switchToPlayer(previousPlayer: Player?, newPlayer: Player) {
        Log.e("MusicService", "previousPlayer: $previousPlayer, newPlayer: $newPlayer")
        // Same player: nothing changes, so the device play-mode write below is sent only on a real
        // switch to exoPlayer.
        if (previousPlayer == newPlayer) {
            return
        }
        currentPlayer = newPlayer

        Log.i("MusicService", "[LOG_AUDIO] +++ currentPlayer by setPlayer: $currentPlayer")

        if (currentPlayer == exoPlayer) {
            previousPlayer?.stop(true)
            // Sends play mode 0x01 with file id 0 to the device when phone playback takes over;
            // the argument order matches the COMMAND_SET_PLAY_MODE handler.
            mBleWrapper?.setPlayMode(0x01, 0, 0, 0x64)
            mediaSessionConnector.setPlayer(newPlayer)
        } else {
            previousPlayer?.stop(true)
            mediaSessionConnector.setPlayer(newPlayer)
        }
    }

    /**
     * Builds the recently played sounds from the play table, or the recommended phone sounds
     * when nothing has been played yet.
     */
    private fun loadRecentSongs(): ArrayList<MediaMetadataCompat> {
        val metadataList = ArrayList<MediaMetadataCompat>()

        TablePlay.show(mDB)
        TablePhoneSounds.show(mDB)
        TableSantiSounds.show(mDB)

        val query: String
        // Three SELECTs with the same aliased columns are joined by UNION, which also drops
        // identical rows: plays of phone sounds keep phoneSounds.type; plays of santi sounds
        // linked to a phone sound take that sound's name, file and image with type forced to 3;
        // plays of santi sounds with no phone sound use the santi file name as displayName and
        // nulls for file, uri, image and duration. ORDER BY sorts the whole union, newest play
        // first.
        query =
            "SELECT playID, userEmail, play.phoneSoundID AS play_phoneSoundID, play.santiSoundFileName AS play_santiSoundFileName, dateTimePlayed, " +
                    "type, displayName, fileName, fileUri, imageUri, duration, " +
                    "null AS santiSounds_santiSoundFileName, null AS santiSounds_phoneSoundID, null AS fileID " +
                    "FROM play, phoneSounds " +
                    "WHERE play.phoneSoundID = phoneSounds.phoneSoundID " +
                    "UNION " +
                    "SELECT playID, userEmail, play.phoneSoundID AS play_phoneSoundID, play.santiSoundFileName AS play_santiSoundFileName," +
                    " dateTimePlayed, " +
                    "3 AS type, displayName, fileName, fileUri, imageUri, duration, " +
                    "santiSounds.santiSoundFileName AS santiSounds_santiSoundFileName, santiSounds.phoneSoundID AS santiSounds_phoneSoundID, " +
                    "fileID " +
                    "FROM play, santiSounds, phoneSounds " +
                    "WHERE play.santiSoundFileName = santiSounds.santiSoundFileName " +
                    "AND santiSounds.phoneSoundID = phoneSounds.phoneSoundID " +
                    "UNION " +
                    // Santi sounds that have no matching phone sound
                    "SELECT playID, userEmail, play.phoneSoundID AS play_phoneSoundID, play.santiSoundFileName AS play_santiSoundFileName," +
                    " dateTimePlayed, " +
                    "3 AS type, play.santiSoundFileName AS displayName, " +
                    "null AS fileName, null AS fileUri, null AS imageUri, null AS duration, " +
                    "santiSounds.santiSoundFileName AS santiSounds_santiSoundFileName, santiSounds.phoneSoundID AS santiSounds_phoneSoundID, " +
                    "fileID " +
                    "FROM play, santiSounds " +
                    "WHERE play.santiSoundFileName = santiSounds.santiSoundFileName " +
                    "AND santiSounds.phoneSoundID IS NULL " +
                    "ORDER BY dateTimePlayed DESC"
        // No cursor when mDB is null, and the method then returns an empty list.
        val c: Cursor? = mDB?.rawQuery(query, null)

        if (c != null) {
            Log.d(
                "MusicService", "[LOG_AUDIO_DB] columns of play, phoneSounds and santiSounds " +
                        Arrays.toString(c.columnNames)
            )
            Log.d(
                "MusicService",
                "[LOG_AUDIO_DB] count of play, phoneSounds and santiSounds : ${c.count}"
            )

            // With plays recorded the list is the play history; with none the else branch falls
            // back to recommended sounds.
            if (c.count > 0) {
                // Track numbers follow cursor order, so the most recent play is track 1.
                var trackNum: Long = 1
                while (c.moveToNext()) {
                    val fileUri =
                        c.getString(c.getColumnIndexOrThrow("fileUri"))
                    val type = c.getInt(c.getColumnIndexOrThrow("type"))
                    val soundID: Int
                    val fileName: String?
                    val category: String
                    // Types 0 and 1 are identified by phone sound id and grouped as album_phone;
                    // any other type, which is 3 in the union, uses fileID and album_santi.
                    // Example: a santi-only row with fileID 7 and fileName null gives media id
                    // "3+7+null", since Kotlin templates print null as "null".
                    if (type == 0 || type == 1) {
                        soundID = c.getInt(c.getColumnIndexOrThrow("play_phoneSoundID"))
                        fileName =
                            c.getString(c.getColumnIndexOrThrow("fileName"))
                        category = "album_phone"
                    } else {
                        soundID = c.getInt(c.getColumnIndexOrThrow("fileID"))
                        fileName =
                            c.getString(c.getColumnIndexOrThrow("fileName"))
                        category = "album_santi"
                    }
                    val displayName =
                        c.getString(c.getColumnIndexOrThrow("displayName"))
                    var artAlbumUri =
                        c.getString(c.getColumnIndexOrThrow("imageUri"))
                    // Rows without an image, including every santi-only row, fall back to this
                    // package's sound_recording drawable.
                    if (artAlbumUri == null) {
                        artAlbumUri = Uri.parse(
                            ContentResolver.SCHEME_ANDROID_RESOURCE
                                    + "://" + applicationContext!!.packageName + "/drawable/"
                                    + "sound_recording"
                        ).toString()
                    }
                    // Matched on the exact title, this overrides any stored or fallback image.
                    if (displayName == "Campfires") {
                        artAlbumUri = Uri.parse(
                            ContentResolver.SCHEME_ANDROID_RESOURCE
                                    + "://" + applicationContext!!.packageName + "/drawable/"
                                    + "sound_campfire"
                        ).toString()
                        Log.e(
                            "MusicService",
                            "[LOG_DB_SOUND] Campfires found in Santi, so url for sound image is replace with campfire."
                        )
                    }
                    // Read as a string and parsed with toLong below; null becomes 0 and
                    // non-numeric text throws NumberFormatException.
                    val duration =
                        c.getString(c.getColumnIndexOrThrow("duration"))
                    val userEmail = c.getString(c.getColumnIndexOrThrow("userEmail"))
                    val dateTimePlayed = c.getString(c.getColumnIndexOrThrow("dateTimePlayed"))

                    Log.d(
                        "MusicService",
                        "[LOG_DB_SOUND] +soundID: $soundID, fileName: $fileName, fileUri: $fileUri, " +
                                "type: $type, dispName: $displayName, imgUri: $artAlbumUri, " +
                                "duration: $duration, userEmail: $userEmail, " +
                                "dateTimePlayed: $dateTimePlayed"
                    )

                    // The media id "<type>+<id>+<fileName>" is what preparePlaylist and
                    // saveRecentSongToStorage split on "+", e.g. type 0, id 4, fileName rain gives
                    // "0+4+rain". NUM_TRACKS is the cursor's row count, and the flags key carries
                    // FLAG_PLAYABLE, which onLoadChildren reads back.
                    val mediaMetadataBuilder = MediaMetadataCompat.Builder()
                        .putString(
                            MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                            "$type+$soundID+$fileName"
                        )
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, displayName)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Slumber Bum")
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, category)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration?.toLong() ?: 0L)
                        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "")
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, fileUri)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artAlbumUri)
                        .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNum++)
                        .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, c.count.toLong())
                        .putLong(
                            "com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS",
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE.toLong()
                        )
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, displayName)
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "")
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artAlbumUri)
                        .putLong(
                            MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                            MediaDescriptionCompat.STATUS_DOWNLOADED
                        )

                    val metadata = mediaMetadataBuilder.build()
                    metadataList.add(metadata)
                }
                // The cursor is closed in both branches, here after the loop and below after the
                // fallback.
                c.close()
            } else {
                // Nothing played yet: offer the recommended phone sounds of type 0 instead.
                val selectionArgs = arrayOf("0")
                // Only phone sounds whose type is 0 are offered; a null mDB skips the fallback and
                // the list stays empty.
                val cc: Cursor? =
                    mDB?.query(
                        "phoneSounds", null, "type = ?", selectionArgs,
                        null, null, null, null
                    )
                if (cc != null) {
                    // Numbering restarts at 1 for the fallback list.
                    var trackNum: Long = 1
                    while (cc.moveToNext()) {
                        val id =
                            cc.getInt(cc.getColumnIndexOrThrow("phoneSoundID"))
                        val fileName =
                            cc.getString(cc.getColumnIndexOrThrow("fileName"))
                        val fileUri =
                            cc.getString(cc.getColumnIndexOrThrow("fileUri"))
                        val type =
                            cc.getInt(cc.getColumnIndexOrThrow("type"))
                        val displayName =
                            cc.getString(cc.getColumnIndexOrThrow("displayName"))
                        val imgUri =
                            cc.getString(cc.getColumnIndexOrThrow("imageUri"))
                        val duration =
                            cc.getString(cc.getColumnIndexOrThrow("duration"))

                        Log.d(
                            "MusicService",
                            "id: $id, fileName: $fileName, fileUri: $fileUri, " +
                                    "type: $type, dispName: $displayName, imgUri: $imgUri, duration: $duration"
                        )

                        // Unlike the history branch, a null imageUri is stored as is with no
                        // drawable fallback, and the subtitle carries the album name.
                        val mediaMetadataBuilder = MediaMetadataCompat.Builder()
                            .putString(
                                MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                                "$type+$id+$fileName"
                            )
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, displayName)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Slumber Bum")
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "album_recommend")
                            .putLong(
                                MediaMetadataCompat.METADATA_KEY_DURATION,
                                duration?.toLong() ?: 0L
                            )
                            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "")
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, fileUri)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imgUri)
                            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNum++)
                            .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, cc.count.toLong())
                            .putLong(
                                "com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS",
                                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE.toLong()
                            )
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, displayName)
                            .putString(
                                MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                                "album_recommend"
                            )
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "")
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imgUri)
                            .putLong(
                                MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                                MediaDescriptionCompat.STATUS_DOWNLOADED
                            )

                        val metadata = mediaMetadataBuilder.build()
                        metadataList.add(metadata)
                    }
                    cc.close()
                }
                c.close()
            }
        }
        return metadataList
    }

    /**
     * Records the item at the player's current window as the newest row of the play table, trims
     * the table and tells subscribers of "__RECENT__" to reload.
     */
    private fun saveRecentSongToStorage() {
        // Obtain the current song details *before* launching the save coroutine, otherwise
        // the current player may have been unloaded by the time the save routine runs.
        if (currentPlaylistItems.isEmpty()) {
            // This is considered normal if the service is destroyed without ever having played
            // anything.
            Log.w("MusicService", "[LOG_AUDIO] currentPlaylistItems is empty")
            return
        }

        // Guards against the player reporting a window the stored list lacks, e.g. window 3 with a
        // three-item list.
        if (currentPlayer.currentWindowIndex >= currentPlaylistItems.size) {
            // Log a warning rather than crashing.
            Log.w(
                "MusicService", "[LOG_AUDIO] currentPlayer.currentWindowIndex" +
                        "(${currentPlayer.currentWindowIndex}) is equal or greater " +
                        "than currentPlaylistItems.size(${currentPlaylistItems.size})"
            )
            return
        }

        val recentSong = currentPlaylistItems[currentPlayer.currentWindowIndex].description
        val currentPosition = currentPlayer.currentPosition

        Log.e("MusicService", "[LOG_AUDIO] +++ currentPlaylistItems")
        for (item in currentPlaylistItems) {
            Log.d("MusicService", "[LOG_AUDIO] +++ " + item.description.mediaId)
        }
        Log.e(
            "MusicService", "[LOG_AUDIO_DB] HomeFra mediaId to be saved as recent song: " +
                    "mediaId: " + recentSong.mediaId + ", " +
                    "title: " + recentSong.title + ", " +
                    "subtitle: " + recentSong.subtitle + ", " +
                    "mediaUri: " + recentSong.mediaUri + ", " +
                    "iconUri: " + recentSong.iconUri
        )

        // The block has no suspension point, so once started on the main dispatcher it runs to the
        // end in one go.
        serviceScope.launch {
            val soundTypeItem = recentSong.mediaId!!.split("+").toTypedArray()
            // Types 0 and 1 are keyed by phone sound id, the second part of the media id:
            // "0+4+rain" deletes and reinserts the row for phoneSoundID 4, so each sound appears
            // once, carrying its newest time.
            if (soundTypeItem[0].toInt() == 0
                || soundTypeItem[0].toInt() == 1
            ) {
                val selection = "userEmail=? AND phoneSoundID=?"
                // One fixed user value is used for both the delete and the insert.
                val selectionArgs = arrayOf("listener@mail.example", soundTypeItem[1].toInt().toString())
                val rowsDeleted: Int? = mDB?.delete("play", selection, selectionArgs)
                Log.d(
                    "MusicService", "$rowsDeleted rows from play are deleted(" +
                            "userEmail: listener@mail.example" +
                            ", soundID: ${soundTypeItem[1].toInt()})"
                )
                // This format sorts as text in time order, which the ORDER BY on dateTimePlayed in
                // loadRecentSongs and the trim below depend on.
                val dateTimePlayed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
                // Create a new map of values, where column names are the keys
                val cv = ContentValues().apply {
                    put("userEmail", "listener@mail.example")
                    put("phoneSoundID", soundTypeItem[1].toInt())
                    put("dateTimePlayed", dateTimePlayed)
                }
                val newRowId = mDB?.insert("play", null, cv)
                Log.d("MusicService", "aNewRowID: $newRowId")
            } else {
                // Santi sounds are stored by their file name
                val selection = "userEmail=? AND santiSoundFileName=?"
                // The title stands in for santiSoundFileName; loadRecentSongs joins play rows to
                // santiSounds on that column.
                val selectionArgs = arrayOf("listener@mail.example", recentSong.title.toString())
                val rowsDeleted: Int? = mDB?.delete("play", selection, selectionArgs)
                Log.d(
                    "MusicService", "$rowsDeleted rows from play are deleted(" +
                            "userEmail: listener@mail.example" +
                            ", fileName: ${recentSong.title})"
                )
                val dateTimePlayed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
                // Create a new map of values, where column names are the keys
                val cv = ContentValues().apply {
                    put("userEmail", "listener@mail.example")
                    put("santiSoundFileName", recentSong.title.toString())
                    put("dateTimePlayed", dateTimePlayed)
                }
                val newRowId = mDB?.insert("play", null, cv)
                Log.d("MusicService", "aNewRowID: $newRowId")
            }

            // Keep only the five most recent plays
            mDB?.execSQL("DELETE FROM play WHERE dateTimePlayed NOT IN ( SELECT dateTimePlayed FROM play ORDER BY " +
                    "dateTimePlayed DESC LIMIT 5)")
            Log.e("MusicService", "[LOG_AUDIO_DB] after a recent song added")
            TablePlay.show(mDB)

            // data set has changed
            notifyChildrenChanged("__RECENT__")
        }
    }

    /**
     * Command names and extra keys shared with controllers; AudioControlCommandReceiver matches
     * the COMMAND_* names exactly.
     */
    companion object {
        const val COMMAND_REFRESH =
            "com.example.android.uamp.COMMAND.REFRESH"
        // Messages & Response constants for Custom Command Message -----------------
        const val COMMAND_REMOVE_MEDIAITEM =
            "com.example.android.uamp.COMMAND.REMOVE_MEDIAITEM"
        const val COMMAND_ADD_MEDIAITEM = "com.example.android.uamp.COMMAND.ADD_MEDIAITEM"
        const val COMMAND_SET_VOLUME = "com.example.android.uamp.COMMAND.SET_VOLUME"
        const val COMMAND_EXTRA_VOLUME =
            "com.example.android.uamp.command.extra.volume"
        const val COMMAND_EXTRA_ALBUM = "com.example.android.uamp.command.extra.album"
        const val COMMAND_EXTRA_MEDIA_URI =
            "com.example.android.uamp.command.extra.mediauri"
        const val COMMAND_EXTRA_MEDIAID = "com.example.android.uamp.command.extra.mediaid"
        const val COMMAND_EXTRA_PLAY_MODE =
            "com.example.android.uamp.command.extra.play_mode"
        const val COMMAND_EXTRA_PLAY_FILE_ID = "com.example.android.uamp.command.extra.play_file_id"
        const val COMMAND_SET_PLAY_MODE = "com.example.android.uamp.COMMAND.SET_PLAY_MODE"
        const val COMMAND_EXTRA_PLAY_TIMER =
            "com.example.android.uamp.command.extra.play_timer"
        const val COMMAND_EXTRA_PLAY_TIMER_FORCED_UPDATE =
            "com.example.android.uamp.command.extra.play_timer_forced_update"
        const val COMMAND_SET_PLAY_TIMER =
            "com.example.android.uamp.COMMAND.SET_PLAY_TIMER"
        const val COMMAND_GET_VOLUME = "com.example.android.uamp.COMMAND.GET_VOLUME"
        const val COMMAND_GET_PLAY_TIMER =
            "com.example.android.uamp.COMMAND.GET_PLAY_TIMER"
    }

    /**
     * Set in onCreate from BleWrapper.get; while null, the BLE calls in this class are skipped.
     */
    internal var mBleWrapper: BleWrapper? = null
    private var mBleListener: BleWrapper.Listener? = null
    /**
     * Writable database opened in onCreate, shared with santiPlayer and SantiSource, and closed in
     * onDestroy.
     */
    internal var mDB: SQLiteDatabase? = null
    private var mDataBaseHelper: DataBaseHelper? = null

    /**
     * One instance, so onDestroy unregisters exactly the receiver onCreate registered.
     */
    private val mAudioControlCommandReceiver = AudioControlCommandReceiver()

    private inner class AudioControlCommandReceiver :
        MediaSessionConnector.CommandReceiver {

        override fun onCommand(
            player: Player, controlDispatcher: ControlDispatcher, command: String, extras: Bundle?, callback: ResultReceiver?
        ): Boolean {

            // Null extras become Bundle.EMPTY so handlers read defaults; unknown commands return
            // false, leaving them to other receivers registered with the connector.
            return when (command) {
                COMMAND_GET_PLAY_TIMER -> getPlayTimer(extras ?: Bundle.EMPTY, callback)
                COMMAND_GET_VOLUME -> getVolume(extras ?: Bundle.EMPTY, callback)
                COMMAND_REFRESH -> refreshMediaItems(extras ?: Bundle.EMPTY, callback)
                COMMAND_REMOVE_MEDIAITEM -> removeMediaItem(extras ?: Bundle.EMPTY, callback)
                COMMAND_ADD_MEDIAITEM -> addMediaItem(extras ?: Bundle.EMPTY, callback)
                COMMAND_SET_VOLUME -> setVolume(extras ?: Bundle.EMPTY, callback)
                COMMAND_SET_PLAY_MODE -> setPlayMode(extras ?: Bundle.EMPTY, callback)
                COMMAND_SET_PLAY_TIMER -> setPlayTimer(extras ?: Bundle.EMPTY, callback)
                else -> false
            }
        }
    }


    /**
     * Reloads the catalog and makes subscribers of "album_phone" reload.
     */
    private val refreshMediaItems: (Bundle, ResultReceiver?) -> Boolean = { _, cb ->
        serviceScope.launch(block = RemoveMediaItemReload(this))
        cb?.send(Activity.RESULT_OK, Bundle.EMPTY)
        true
    }

    /**
     * Deletes the item the extras name, on the phone or on the device.
     */
    private val removeMediaItem: (Bundle, ResultReceiver?) -> Boolean = RemoveMediaItemHandler(this)

    private val addMediaItem: (Bundle, ResultReceiver?) -> Boolean = { _, cb ->
        cb?.send(Activity.RESULT_OK, Bundle.EMPTY)
        true
    }



    /**
     * Replies with the device volume under COMMAND_EXTRA_VOLUME while a device is connected and
     * RESULT_CANCELED otherwise; a connected device without systemSettings gives RESULT_OK with no
     * volume key. Both cases return true.
     */
    private val getVolume: (Bundle, ResultReceiver?) -> Boolean = { _, cb ->

        if (mBleWrapper?.getConnectedDevice() != null) {
            val volume: Int? = mBleWrapper?.systemSettings?.volume
            val result = Bundle()
            volume?.let {
                result.putInt(COMMAND_EXTRA_VOLUME, it.toInt())
            }

            Log.e("MusicService", "[LOG_AUDIO] volume...: $volume")
            cb?.send(Activity.RESULT_OK, result)
        } else {
            cb?.send(Activity.RESULT_CANCELED, Bundle.EMPTY)
        }

        true
    }

    /**
     * A missing COMMAND_EXTRA_VOLUME reads as 0. The value is written to the device only when
     * connected, but the session extras publish it either way.
     */
    private val setVolume: (Bundle, ResultReceiver?) -> Boolean = { extras, cb ->

        val volume = extras.getInt(COMMAND_EXTRA_VOLUME)
        if (mBleWrapper?.getConnectedDevice() != null) {
            mBleWrapper?.systemSettings?.setVolume(volume)
            mBleWrapper?.writeSystemSettingsToBle()
            cb?.send(Activity.RESULT_OK, Bundle.EMPTY)
        } else {
            cb?.send(Activity.RESULT_CANCELED, Bundle.EMPTY)
        }

        // Publish the volume change through the session extras
        val bundle = Bundle()
        bundle.putInt("com.example.android.uamp.media.session.extra_volume_change", volume)
        mediaSession.setExtras(bundle)

        true
    }



    /**
     * Missing extras read as 0 for mode and file id; the write goes through mBleWrapper without a
     * connection check and is acknowledged with RESULT_OK.
     */
    private val setPlayMode: (Bundle, ResultReceiver?) -> Boolean = { extras, cb ->

        val playMode = extras.getInt(COMMAND_EXTRA_PLAY_MODE)
        val fileID = extras.getInt(COMMAND_EXTRA_PLAY_FILE_ID)

        mBleWrapper?.setPlayMode(playMode, fileID, 0, 0x64)
        cb?.send(Activity.RESULT_OK, Bundle.EMPTY)

        true
    }



    /**
     * Mirrors SantiPlayer's session availability through UampSantiAvailabilityListener.
     */
    private var isSantiAvailable = false
    private inner class UampSantiAvailabilityListener : SessionAvailabilityListener {
        override fun onCastSessionAvailable() {
            isSantiAvailable = true
        }
        override fun onCastSessionUnavailable() {
            isSantiAvailable = false
        }
    }



    /**
     * Replies with the last scheduled timer length in milliseconds, 0 when none is pending; it is
     * not the remaining time.
     */
    private val getPlayTimer: (Bundle, ResultReceiver?) -> Boolean = { _, cb ->

        val result = Bundle().apply {
            putLong(COMMAND_EXTRA_PLAY_TIMER, mPlayTimer)
        }

        Log.e("MusicService", "[LOG_AUDIO] playTimer...: $mPlayTimer")
        cb?.send(Activity.RESULT_OK, result)

        true
    }

    /**
     * Lengths are milliseconds handed to postDelayed, and 0 means no timer. A forced update
     * replaces the pending timer; otherwise a running timer is replaced only by a different
     * non-zero length.
     */
    private val setPlayTimer: (Bundle, ResultReceiver?) -> Boolean = { extras, cb ->

        val playTimer = extras.getLong(COMMAND_EXTRA_PLAY_TIMER)
        val isPlayTimerForcedUpdate = extras.getBoolean(COMMAND_EXTRA_PLAY_TIMER_FORCED_UPDATE, false)

        Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] setPlayTimer(timer: $playTimer, " +
                "forcedUpdate: $isPlayTimerForcedUpdate)")

        if (isPlayTimerForcedUpdate) {
            // Any pending run is removed first, so a forced 0 cancels the timer outright.
            mHandler.removeCallbacks(mPLayTimerRunnable)
            if (playTimer != 0L) {
                mHandler.postDelayed(mPLayTimerRunnable, playTimer)
                Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] Current PlayTimer($mPlayTimer) and " +
                        "force to RUN a new timer($playTimer)")
            } else {
                Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] Current PlayTimer($mPlayTimer) and " +
                        "force to run infinite")
            }
            mPlayTimer = playTimer
            cb?.send(Activity.RESULT_OK, Bundle.EMPTY)

        } else {
            // Examples: current 0, new 60000 starts it; current 60000, new 60000 leaves the
            // running timer alone without restarting it; current 60000, new 0 keeps it; current
            // 60000, new 30000 restarts it to fire 30000 ms from now.
            var needToRun = false
            if (mPlayTimer == 0L) {
                Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] Current PlayTimer($mPlayTimer) NOT running")
                if (playTimer == 0L) {
                    Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] New PlayTimer($playTimer) is infinite")
                    mHandler.removeCallbacks(mPLayTimerRunnable)
                } else {
                    Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] New PlayTimer($playTimer) is going to run")
                    needToRun = true
                }
            } else {
                Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] Current PlayTimer($mPlayTimer) ALREADY running")
                if (playTimer == mPlayTimer) {
                    Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] New PlayTimer is SAME AS current one")
                } else {
                    Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] New PlayTimer is DIFFERENT from current one")
                    if (playTimer == 0L) {
                        Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] New PlayTimer($playTimer) is canceled and Current PlayTimer being kept")
                    } else {
                        Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] New PlayTimer($playTimer) is going to run")
                        needToRun = true
                    }
                }
            }
            if (needToRun) {
                Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] PlayTimer CHANGED from $mPlayTimer to $playTimer")
                mHandler.removeCallbacks(mPLayTimerRunnable)
                mPlayTimer = playTimer
                mHandler.postDelayed(mPLayTimerRunnable, mPlayTimer)
                cb?.send(Activity.RESULT_OK, Bundle.EMPTY)
            } else {
                Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] PlayTimer NOT changed...")
            }
        }

        true
    }

    /**
     * Main-looper handler used for the sleep timer; its internal visibility lets other code in the
     * module post to it too.
     */
    internal val mHandler = Handler(Looper.getMainLooper())
    /**
     * Length of the pending timer in ms; 0 when none is scheduled or the last one has fired.
     */
    private var mPlayTimer: Long = 0

    /**
     * Pauses whichever player is current when it fires, not the one playing when it was set, and
     * clears mPlayTimer so the next non-forced request starts a fresh timer.
     */
    private val mPLayTimerRunnable: Runnable = object : Runnable {
        override fun run() {
            Log.d("MusicService", "[LOG_AUDIO LOG_PLAYTIMER] playTimer($mPlayTimer) expired")
            currentPlayer.playWhenReady = false
            mPlayTimer = 0
        }
    }

    /**
     * Configure ExoPlayer to handle audio focus for us.
     * See [Player.AudioComponent.setAudioAttributes] for details.
     */
    private val uAmpAudioAttributes = AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()

    // Creates and updates the notifications from the media session.
    private lateinit var notificationManager: UampNotificationManager

    /**
     * One listener instance is attached to all three players, so its callbacks act on
     * currentPlayer rather than on the reporting player.
     */
    private val playerListener = PlayerEventListener()

    // ExoPlayer with audio attributes, audio focus handling and pausing when audio becomes noisy.
    private val exoPlayer: ExoPlayer by lazy {
        SimpleExoPlayer.Builder(this).build().apply {
            setAudioAttributes(uAmpAudioAttributes, true)
            setHandleAudioBecomingNoisy(true)
            addListener(playerListener)
        }
    }


    /**
     * Created on first access, which onCreate forces through setDB.
     */
    private val santiPlayer: SantiPlayer by lazy {
        SantiPlayer(application).apply {
            setSessionAvailabilityListener(UampSantiAvailabilityListener())
            addListener(playerListener)
        }
    }


    /**
     * CastContext.getSharedInstance runs on first access, which onCreate forces through
     * isCastSessionAvailable.
     */
    private val castPlayer: CastPlayer by lazy {
        CastPlayer(CastContext.getSharedInstance(this)).apply {
            setSessionAvailabilityListener(UampCastSessionAvailabilityListener())
            addListener(playerListener)
        }
    }


    /**
     * Switching here loads nothing into the new player, and the previous one is stopped, so
     * playback resumes only on the next prepare; losing the cast session falls back to exoPlayer
     * whatever played before it.
     */
    private inner class UampCastSessionAvailabilityListener : SessionAvailabilityListener {
        override fun onCastSessionAvailable() {
            switchToPlayer(currentPlayer, castPlayer)
        }

        override fun onCastSessionUnavailable() {
            switchToPlayer(currentPlayer, exoPlayer)
        }
    }


    /**
     * Turns prepare and play requests from controllers into preparePlaylist calls; the media-id
     * and search paths wait for mediaSource.whenReady, so requests made while the catalog loads
     * run once it is ready.
     */
    inner class UampPlaybackPreparer : MediaSessionConnector.PlaybackPreparer {

        override fun onPrepare(playWhenReady: Boolean) {

            Log.e("MusicService", "[LOG_AUDIO] onPrepare(playWhenReady: $playWhenReady)")

            // Does nothing when storage has no recent song; otherwise the saved id is replayed
            // with its saved extras.
            val recentSong = storage.loadRecentSong() ?: return
            onPrepareFromMediaId(recentSong.mediaId!!, playWhenReady, recentSong.description.extras)
        }

        override fun onPrepareFromMediaId(
            mediaId: String, playWhenReady: Boolean, extras: Bundle?
        ) {

            Log.e("MusicService",
                "[LOG_AUDIO] onPrepareFromMediaId(mediaId: $mediaId, playWhenReady: $playWhenReady)")
            mediaSource.whenReady {
                // Looks up by media id first, then by the id inside extras; with neither matching
                // the request is ignored, and a found item starts at position 0.
                var itemToPlay: MediaMetadataCompat? = mediaSource.find { mediaItem ->
                    mediaItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
                }
                if (itemToPlay == null && extras != null) {
                    val extrasMediaId = extras.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                    itemToPlay = mediaSource.find { item ->
                        item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == extrasMediaId
                    }
                }
                if (itemToPlay != null) {
                    preparePlaylist(
                        buildPlaylist(itemToPlay),
                        itemToPlay,
                        playWhenReady,
                        0
                    )
                }
            }
        }

        override fun onPrepareFromSearch(
            query: String, playWhenReady: Boolean, extras: Bundle?
        ) {

            // Plays the first match with all results as the playlist; an empty result does
            // nothing.
            mediaSource.whenReady { _ ->
                val metadataList = mediaSource.search(query, extras ?: Bundle.EMPTY)
                if (metadataList.isNotEmpty()) {
                    preparePlaylist(
                        metadataList, metadataList[0], playWhenReady, 0
                    )
                }
            }
        }

        /**
         * Builds the playlist of all items of the same album as [item].
         */
        fun buildPlaylist(item: MediaMetadataCompat): List<MediaMetadataCompat> =
            mediaSource.filter {
                // Items without an album both read null and count as the same album; missing track
                // numbers read as 0 and sort first.
                it.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) ==
                        item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            }.sortedBy { it.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) }

        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        }

        /**
         * Custom commands go to AudioControlCommandReceiver; returning false leaves them unhandled
         * by the preparer.
         */
        override fun onCommand(
            player: Player, controlDispatcher: ControlDispatcher, command: String, extras: Bundle?, cb: ResultReceiver?
        ): Boolean {
            return false
        }

        /**
         * ACTION_PREPARE_FROM_URI is not listed, so the connector does not advertise URI playback.
         */
        override fun getSupportedPrepareActions(): Long {
            return (PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
                    or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    or PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
                    or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
        }
    }


    private inner class UampQueueNavigator(mediaSession: MediaSessionCompat
    ) : TimelineQueueNavigator(mediaSession) {

        override fun getMediaDescription(
            player: Player, windowIndex: Int
        ): MediaDescriptionCompat {

            // Called for each window of the player's timeline; the timeline must have no more
            // windows than currentPlaylistItems has items, or this index throws.
            return currentPlaylistItems[windowIndex].description
        }
    }

    private inner class UAMPMediaMetadataProvider(
        val controller: MediaControllerCompat
    ) : MediaSessionConnector.MediaMetadataProvider {
        /**
         * Default provider built from the session controller with a null metadata-extras prefix;
         * it serves ExoPlayer and CastPlayer.
         */
        val aDefaultMetadataProvider =
            MediaSessionConnector.DefaultMediaMetadataProvider(controller, null)

        override fun getMetadata(player: Player): MediaMetadataCompat {

            val metadata: MediaMetadataCompat
            // currentPlayer decides the source of metadata, not the player argument.
            if (currentPlayer != santiPlayer) {
                metadata = aDefaultMetadataProvider.getMetadata(currentPlayer)
            } else {
                Log.d("MusicService", "[LOG_AUDIO] UAMPMediaMetadataProvider(santiPlayer): " +
                        "currentPlayer.playbackState: ${santiPlayer.playbackState}, " +
                        "currentPlayer.currentWindowIndex: ${santiPlayer.currentWindowIndex}, " +
                        "currentPlaylistItems: ${santiPlayer.getMetadataList()}, " +
                        "mediaId: " + santiPlayer.getMetadataList()?.
                            get(santiPlayer.currentWindowIndex)?.description?.mediaId
                )
                // SantiPlayer metadata comes from its own list at its current window, but only
                // while READY or BUFFERING; in any other state, or with no list, an empty
                // MediaMetadataCompat is returned.
                metadata = if (currentPlayer.playbackState == Player.STATE_READY ||
                    currentPlayer.playbackState == Player.STATE_BUFFERING) {
                    if (santiPlayer.getMetadataList() != null) {
                        santiPlayer.getMetadataList()!![santiPlayer.currentWindowIndex]
                    } else {
                        MediaMetadataCompat.Builder().build()
                    }
                } else {
                    MediaMetadataCompat.Builder().build()
                }
            }

            return metadata
        }
    }

    /**
     * Moves the service in and out of the foreground as the notification is posted or cancelled.
     */
    private inner class PlayerNotificationListener : PlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(
            notificationId: Int, notification: Notification, ongoing: Boolean
        ) {
            // Only ongoing notifications promote the service; startForegroundService first makes
            // it a started service that outlives unbinding clients, then startForeground attaches
            // the notification.
            if (ongoing && !isForegroundService) {
                ContextCompat.startForegroundService(
                    applicationContext,
                    Intent(applicationContext, this@MusicService.javaClass)
                )
                startForeground(notificationId, notification)
                isForegroundService = true
            }
        }

        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            // stopForeground(true) also removes the notification, and stopSelf ends the started
            // state begun in onNotificationPosted.
            stopForeground(true)
            isForegroundService = false
            stopSelf()
        }
    }

    private inner class PlayerEventListener : Player.EventListener {

        override fun onPlayerStateChanged(
            playWhenReady: Boolean, playbackState: Int
        ) {

            Log.e("MusicService", "[LOG_AUDIO] onPlayerStateChanged(playWhenReady: " +
                "$playWhenReady, playbackState: $playbackState)")
            // Called for every state or playWhenReady change of any of the three players.
            when (playbackState) {
                Player.STATE_BUFFERING, Player.STATE_READY -> {
                    // Shows the notification for currentPlayer, not necessarily the player that
                    // reported.
                    notificationManager.showNotificationForPlayer(currentPlayer)
                    // Pausing or resuming while READY also arrives here, so the recent song is
                    // saved again each time.
                    if (playbackState == Player.STATE_READY) {
                        // Save the current media item as a recent song.
                        saveRecentSongToStorage()

                        if (!playWhenReady) {
                            // If playback is paused we remove the foreground state which allows the
                            // notification to be dismissed.
                            stopForeground(false)
                            isForegroundService = false
                        }
                    }
                }
                else -> {
                    // IDLE and ENDED hide the notification.
                    notificationManager.hideNotification()
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {

            Log.e("MusicService", "[LOG_AUDIO] onPlayerError($error)")
            var message = R.string.generic_error
            // Each branch reads only the cause accessor matching error.type, since the others
            // throw for a different type.
            when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> {
                    message = R.string.error_media_not_found
                    Log.e("MusicService", "TYPE_SOURCE: " + error.sourceException.message)
                }
                ExoPlaybackException.TYPE_RENDERER -> {
                    Log.e("MusicService", "TYPE_RENDERER: " + error.rendererException.message)
                }
                ExoPlaybackException.TYPE_UNEXPECTED -> {
                    Log.e("MusicService", "TYPE_UNEXPECTED: " + error.unexpectedException.message)
                }
                ExoPlaybackException.TYPE_REMOTE -> {
                    Log.e("MusicService", "TYPE_REMOTE: " + error.message)
                }
            }

            // Any player error hides the notification.
            notificationManager.hideNotification()
        }
    }

    private inner class UAMPMediaButtonEventHandler : MediaSessionConnector.MediaButtonEventHandler {
        override fun onMediaButtonEvent(
            player: Player, controlDispatcher: ControlDispatcher, mediaButtonEvent: Intent
        ): Boolean {

            Log.d("MusicService", "[LOG_AUDIO] ...onMediaButtonEvent(player: $player)")
            // Only key-down events of PAUSE and PLAY change playWhenReady; other keys, including
            // the play/pause toggle, are left to default processing.
            val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            if (event != null) {
                // Both the down and up events of PAUSE and PLAY are reported as handled below, so
                // the default handler sees neither.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                            Log.d("MusicService", "[LOG_AUDIO] ...KEYCODE_MEDIA_PAUSE")
                            player.playWhenReady = false
                        }
                        KeyEvent.KEYCODE_MEDIA_PLAY -> {
                            Log.d("MusicService", "[LOG_AUDIO] ...KEYCODE_MEDIA_PLAY")
                            player.playWhenReady = true
                        }
                    }
                }
            }

            // Return true to indicate the event was handled, or false for default processing.
            return event?.keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || event?.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
        }
    }
}
