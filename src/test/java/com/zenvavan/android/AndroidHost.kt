package com.zenvavan.android

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.clj.BleWrapper
import com.clj.fastble.SantiDeviceStandIn
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.zenvavan.android.activities.SplashActivity
import com.zenvavan.android.ota.FirmwareServerStandIn
import com.zenvavan.android.services.LightControlService
import com.zenvavan.android.services.OTAService
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.time.Duration

/**
 * Plays the part of the Android system for the app inside Robolectric: it creates the services the
 * app starts or binds, opens the activities the app starts (through the manifest, following each
 * started intent, delivering results and CLEAR_TOP), answers permission requests as a user would,
 * and runs the main looper. Tests and the start command drive the app through it.
 */
class AndroidHost {

    val app = RuntimeEnvironment.getApplication()
    private val services = LinkedHashMap<Class<out Service>, ServiceController<out Service>>()
    /** Services nothing can bind (onBind null): the system destroys them when they stop themselves. */
    private val startedOnly = HashSet<Class<out Service>>()
    val activities = ArrayList<ActivityController<out Activity>>()
    /** Intents for other apps' screens that the app started. */
    val external = ArrayList<Intent>()
    /** The request codes of the activities the app started, matched as Robolectric matches them; -1 for a plain start. */
    private val requestCodes = HashMap<Intent.FilterComparison, Int>()
    /** The start intents of the services the app started, in order. */
    val startedServices = ArrayList<Intent>()

    /** Boots the host with the device stand-in powered on and nothing connected yet. */
    init {
        SantiDeviceStandIn.reset()
        FirmwareServerStandIn.start()   // no firmware published until a run or test gives one
        // the wrapper and the media connection are process-wide singletons: each host starts as a
        // fresh app process would
        BleWrapper::class.java.getDeclaredField("sBleWrapper").apply { isAccessible = true }.set(null, null)
        MusicServiceConnection::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // The system hands each bound service's binder to the app: a service is created once, the
        // way the system keeps one instance, before anything binds it.
        for (cls in listOf(MusicService::class.java, SystemControlService::class.java,
                LightControlService::class.java, OTAService::class.java, SleepModeService::class.java)) {
            val controller = Robolectric.buildService(cls).create()
            services[cls] = controller
            val component = ComponentName(app, cls)
            val plain = Intent(app, cls)
            val binder = controller.get().onBind(plain)
            // MusicService binds through the media browser's intent (below): it lives while bound
            if (binder == null && cls != MusicService::class.java) startedOnly.add(cls)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(plain, component, binder)
            if (cls == MusicService::class.java) {
                val browse = Intent("android.media.browse.MediaBrowserService").setComponent(component)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, component, controller.get().onBind(browse))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(cls: Class<T>): T = services[cls]!!.get() as T

    /** Runs the launcher activity, SplashActivity, as the launcher starts it. */
    fun launch(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(app, SplashActivity::class.java))
        open(intent)
        return top()
    }

    /** The activity in front. */
    fun top(): Activity = activities.last().get()

    /**
     * Answers the app's last permission request as a user tapping "allow" (or "deny", optionally
     * with "don't ask again") on each.
     */
    fun answerPermissions(allow: Boolean, neverAskAgain: Boolean = false) {
        val activity = top()
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        else shadowOf(app).denyPermissions(*request.requestedPermissions)
        // after a denial (without "don't ask again") the system advises showing a rationale
        for (p in request.requestedPermissions) {
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(p, !allow && !neverAskAgain)
        }
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        idle(0)
    }

    /** Runs the main looper for [ms] of clock time, doing the system's part after each step. */
    fun idle(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 50L)
            settleThreads()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        } while (pump() || left > 0)
    }

    /**
     * Lets the app's own looper threads (services' handler threads, downloaders) finish the work
     * that is due before the clock moves on, as a phone's threads keep up with its clock.
     */
    private fun settleThreads() {
        for (looper in ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper() || !looper.thread.isAlive) continue
            val shadow = shadowOf(looper)
            try {
                if (!shadow.isIdle) shadow.idle()
            } catch (e: IllegalStateException) {
                // the looper is quitting
            }
        }
    }

    /**
     * Runs until [done] holds or [maxMs] pass; returns whether it holds. Meanwhile the clock runs at
     * most ten times as fast as real time, so threads that work in real time (servers, downloads)
     * keep up with it.
     */
    fun idleUntil(maxMs: Long, done: () -> Boolean): Boolean {
        val start = System.nanoTime()
        var t = 0L
        while (!done() && t < maxMs) {
            idle(50)
            t += 50
            val ahead = t / 10 - (System.nanoTime() - start) / 1_000_000
            if (ahead > 0 && !done()) Thread.sleep(ahead)
        }
        return done()
    }

    /** Starts the services the app started, opens the activities it started, closes finished ones. */
    private fun pump(): Boolean {
        var changed = false
        for (cls in startedOnly) {
            if (shadowOf(services[cls]!!.get()).isStoppedBySelf) {
                services[cls]!!.destroy()
                services[cls] = Robolectric.buildService(cls).create()   // the next start finds a new one
                changed = true
            }
        }
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(started.component!!.className)
            startedServices.add(started)
            services[cls]?.withIntent(started)?.startCommand(0, 1)
            changed = true
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivityForResult ?: break
            requestCodes[Intent.FilterComparison(started.intent)] = started.requestCode
            open(started.intent)
            changed = true
        }
        for (i in activities.indices.reversed()) {
            val c = activities[i]
            if (c.get().isFinishing) {
                activities.removeAt(i)
                val shadow = shadowOf(c.get())
                val caller = activities.getOrNull(i - 1)
                // a plain startActivity (or the launcher's start) owes no result
                val owed = (requestCodes[Intent.FilterComparison(c.get().intent)] ?: -1) >= 0
                if (caller != null && owed && (shadow.resultIntent != null || shadow.resultCode != Activity.RESULT_CANCELED)) {
                    shadowOf(caller.get()).receiveResult(c.get().intent, shadow.resultCode, shadow.resultIntent)
                }
                c.pause().stop().destroy()
                if (i == activities.size && activities.isNotEmpty()) activities.last().restart().resume()
                changed = true
            }
        }
        return changed
    }

    private fun open(intent: Intent) {
        val component = intent.component
        if (component == null || component.packageName != app.packageName) {
            external.add(intent)   // another app's screen (browser, settings): not part of this host
            return
        }
        val cls = Class.forName(component.className)
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val existing = activities.indexOfLast { it.get().javaClass == cls }
            if (existing >= 0) {
                val resumed = existing == activities.size - 1   // the others were paused and stopped
                while (activities.size > existing + 1) {
                    activities.removeAt(activities.size - 1).pause().stop().destroy()
                }
                val c = activities[existing]
                if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                    // the system pauses a resumed activity around onNewIntent
                    if (resumed) c.pause()
                    c.newIntent(intent)
                    if (!c.get().isFinishing) (if (resumed) c else c.restart()).resume()
                    return
                }
                activities.removeAt(existing).pause().stop().destroy()
            }
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) {
            val existing = activities.indexOfLast { it.get().javaClass == cls }
            if (existing >= 0) {   // the running one comes to the front and gets the intent
                val c = activities.removeAt(existing)
                val wasFront = existing == activities.size
                activities.lastOrNull()?.takeIf { !wasFront }?.pause()
                if (wasFront) c.pause()
                activities.add(c)
                c.newIntent(intent)
                if (wasFront) c.resume() else {
                    c.restart().resume()
                    activities[activities.size - 2].stop()
                }
                return
            }
        }
        activities.lastOrNull()?.let { if (!it.get().isFinishing) it.pause() }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent)
        activities.add(controller)
        controller.setup()
        activities.getOrNull(activities.size - 2)?.let { if (!it.get().isFinishing) it.stop() }
    }

    /** The windows on screen, the front activity's first, then dialogs and popups above it. */
    fun windows(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        // the activities behind the front one are stopped: their screens are not seen
        val behind = activities.dropLast(1).map { it.get().window.decorView }.toSet()
        return global.viewRootNames.map { global.getRootView(it) }.filter { it.isShown && it !in behind }
    }

    /** The shown view with this id, in the topmost window that has one (dialogs before the activity). */
    fun view(id: Int): View? = windows().reversed().firstNotNullOfOrNull { w -> w.findViewById<View>(id)?.takeIf { it.isShown } }

    /** The dialog fragment of [cls] showing over the front activity (or its fragments), or null. */
    fun <T : DialogFragment> dialog(cls: Class<T>): T? {
        fun find(fm: FragmentManager): T? = fm.fragments.filterIsInstance(cls).firstOrNull { it.dialog?.isShowing == true }
            ?: fm.fragments.firstNotNullOfOrNull { if (it.isAdded) find(it.childFragmentManager) else null }
        return (top() as? FragmentActivity)?.let { find(it.supportFragmentManager) }
    }

    /** The texts shown on screen, window by window. */
    fun screenTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().trim())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        windows().forEach { walk(it) }
        return out
    }

    /** Answers the last screen of another app (camera, gallery) the front activity started, as that app returns. */
    fun answerExternal(resultCode: Int, data: Intent?) {
        shadowOf(top()).receiveResult(external.removeAt(external.size - 1), resultCode, data)
        idle(100)
    }

    /**
     * The phone's microphone: records [sample] (the n-th sample's value) at the rate the app asks
     * for from its first read on. A read returns once its samples were spoken: the clock moves on
     * to then if it is not there yet.
     */
    fun microphone(sample: (Long) -> Short) {
        var n = 0L
        var start = -1L
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    if (start < 0) start = SystemClock.uptimeMillis()
                    for (i in 0 until size) data[offset + i] = sample(n++)
                    val wait = start + n * 1000 / record.sampleRate - SystemClock.uptimeMillis()
                    if (wait > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(wait))
                    return size
                }
            }
        }
    }

    /** Draws the front activity's window into a PNG (needs Robolectric's NATIVE graphics). */
    fun savePng(file: File) {
        val root = top().window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Closes every activity and service, as the system does when the process ends. */
    fun shutdown() {
        // the front activity is resumed; those behind it were paused and stopped when it opened
        activities.lastOrNull()?.pause()?.stop()
        for (c in activities.reversed()) c.destroy()
        activities.clear()
        for (c in services.values.reversed()) c.destroy()
    }
}

/**
 * The phone's MediaStore, which Robolectric lacks: an inserted image of a MIME type the phone knows
 * gets a content URI backed by a file, which the camera writes and the app reads; another type is
 * refused, as MediaStore does.
 */
class MediaStoreProvider : ContentProvider() {
    private val dir = Files.createTempDirectory("media").toFile()
    private var rows = 0L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val type = values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        require(type != null && type.startsWith("image/") && MimeTypeMap.getSingleton().hasMimeType(type)) { "Unsupported MIME type $type" }
        return ContentUris.withAppendedId(uri, ++rows)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
