/*
 * Shows this app's logcat output in a scrolling text view. An intent extra picks either a one-time
 * dump or a live stream, and only the dump mode shows a button that uploads the displayed text as
 * a multipart file. While on screen, the activity binds two services between onStart and onStop
 * and registers two broadcast receivers between onResume and onPause. Those receivers pass device
 * connection, analog data, low battery, sound, motion and sampling-timer events to the top bar and
 * dialog helpers inherited from BaseActivity. onCreate builds the receivers and their filters, so
 * onResume depends on it having run first.
 */
package com.zenvavan.android.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.utils.VolleyMultipartRequest
import com.zenvavan.android.viewmodels.LogCatViewModel

import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

// <editor-fold desc="LogcatActivity class">
class LogcatActivity : BaseActivity(), View.OnClickListener {
    // <editor-fold desc="Companion">
    companion object {
        /**
         * Used by the lifecycle logs and the upload length log; onCreate copies it into a local
         * that the two receivers capture.
         */
        private const val TAG = "HiddenMenuActivity"
        /**
         * Key of the boolean extra read in onCreate; a missing extra counts as false, which
         * selects the live stream and hides the upload button.
         */
        const val EXTRA_NAME_LOGCAT_DUMP = "extra_name_logcat_dump"
        /**
         * Parts of the upload file name, joined in onClick as prefix, delimiter, timestamp, a dot
         * and the extension, giving a name shaped like logcat_yyyyMMdd_HHmmss.txt.
         */
        const val FILE_NAME_PREFIX = "logcat"
        const val FILE_NAME_DELIMITER = "_"
        const val FILE_NAME_EXT = "txt"
        const val DIR = "log"
    }
    // </editor-fold>

    // <editor-fold desc="Variables">
    private val mLogCatViewModel : LogCatViewModel by viewModels()
    /**
     * Set once in onCreate; decides which LiveData is observed and whether the upload button stays
     * visible.
     */
    private var mDumpEnabled: Boolean = false
    private var mFilePath: String? = null
    /**
     * Assigned only in the upload click handler just before uploadFile, whose request body and
     * success toast both read it, so uploadFile must not run before that assignment.
     */
    private lateinit var mFileName: String
    private var mOutputStream: FileOutputStream? = null
    /**
     * Created on the first upload and reused by later ones; stopped and cleared in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null

    // View
    private var mRoot: FrameLayout? = null
    /**
     * Assigned in onCreate before setupInsets, which attaches an insets listener to it.
     */
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mLogCatView : TextView
    private lateinit var mUploadBtn : Button

    // Activity state
    // The first temperature reading after start does not raise an alert
    private var mIgnoreTemperatureAlert = true

    // Service
    private var mSystemControlService: SystemControlService? = null
    /**
     * True only between onServiceConnected and unbind or disconnect; onResume checks it together
     * with the service reference before querying the service.
     */
    private var mSystemControlServiceBound = false
    /**
     * Both filters and receivers are built once in onCreate, registered in every onResume and
     * unregistered in every onPause.
     */
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSleepModeService: SleepModeService? = null
    private var mSleepModeServiceBound = false
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null
    // </editor-fold>

    // <editor-fold desc="Override Activity method">
    override fun onCreate(savedInstanceState: Bundle?) {
        // Local copy so the receiver objects below log under the same tag.
        val mLoggingTag = TAG
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logcat)

        // Read before the views are set up because it selects the observed stream and the button
        // visibility further down.
        mDumpEnabled = intent.getBooleanExtra(EXTRA_NAME_LOGCAT_DUMP, false)
        Log.d(mLoggingTag, "[LOG_LOGCAT] dumpEnabled: $mDumpEnabled")

        // <editor-fold desc="Top bar">
        // Setup top bar
        initTopBar()
        // </editor-fold>

        // <editor-fold desc="Logcat view">
        // Setup root
        mRoot = findViewById(R.id.logcat_root)
        // The root view is also reused by setupInsets to set the system UI layout flags.
        setBackground(mRoot!!)

        // Setup wrapper
        mWrapper = findViewById(R.id.logcat_wrapper)

        // Setup logcat view
        mLogCatView = findViewById(R.id.logcat_view)
        // Lets the TextView scroll its own content as lines keep being appended, without a
        // surrounding ScrollView.
        mLogCatView.movementMethod = ScrollingMovementMethod()
        if (mDumpEnabled) {
            // Each emitted value is appended with a trailing newline; with this activity as
            // lifecycle owner, LiveData delivers values only while the activity is at least
            // started.
            mLogCatViewModel.logCatDump().observe(this,
                Observer {
                    mLogCatView.append("$it\n")
                }
            )
        }
        else {
            mLogCatViewModel.logCatOutput().observe(this,
                Observer {
                    mLogCatView.append("$it\n")
                }
            )
        }

        // Setup upload button
        mUploadBtn = findViewById(R.id.logcat_btn_upload)
        // In live mode the button is removed from layout, so the upload path can only be reached
        // in dump mode.
        if (!mDumpEnabled) {
            mUploadBtn.visibility = View.GONE
        }
        // </editor-fold>

        // Bind listener
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)
        mUploadBtn.setOnClickListener(this)

        // <editor-fold desc="Register Santi control broadcast">
        // Setup intent filter for broadcast
        mSantiControlIntentFilter = IntentFilter().apply {
            // Only these actions reach the receiver below; they must match the action strings that
            // the service broadcasts.
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }

        // Setup receiver for broadcast
        mSantiControlReceiver = object: BroadcastReceiver() {
            // Runs on the main thread while registered, that is, between onResume and onPause.
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // The extra is cast to a non-null type, so a broadcast without
                        // EXTRA_BLEDEVICE makes this cast throw.
                        val device : BleDevice =
                            intent.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(mLoggingTag, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(" +
                                "connected Santi mac: ${device.mac})")
                        // Passes no analog data and the same fixed value that onResume and
                        // onServiceConnected use for a connected device.
                        updateTopBarIconGroup(null, 258)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                    }
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                    }
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        val analogData : AnalogData =
                            intent.getParcelableExtra<AnalogData>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(mLoggingTag, "<-- SystemControlService" +
                                ".ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)")
                        // The top bar is refreshed with every reading, including the first one
                        // that skips the temperature check.
                        updateTopBarIconGroup(analogData, null)
                        // The first reading after the activity is created only clears the flag;
                        // every later reading goes on to checkTemperature. The flag is never set
                        // back to true, so resuming does not skip another reading.
                        if (mIgnoreTemperatureAlert) {
                            mIgnoreTemperatureAlert = false
                            return
                        }
                        checkTemperature(analogData)
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        // Handled the same way on every low battery broadcast, with no data read
                        // from the intent.
                        showLowBatteryDialog()
                    }
                }
            }
        }
        // </editor-fold>

        // <editor-fold desc="Register sleep mode broadcast">
        // Setup intent filter for broadcast
        mSleepModeIntentFilter = IntentFilter().apply {
            // Sleep mode events come from SleepModeService and are kept in a separate filter and
            // receiver from the connection events.
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }

        // Setup receiver for broadcast
        mSleepModeReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        // <editor-fold desc="ACTION_SLEEP_MODE_SOUND_DETECTED">
                        val soundMotionData : SoundMotionData =
                            intent.getParcelableExtra<SoundMotionData>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(mLoggingTag, "<-- SleepModeService" +
                                ".ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundMotionData)")
                        // Sound and motion broadcasts differ only in their extra key and share the
                        // same check.
                        checkSoundAndMotion(soundMotionData)
                        // </editor-fold>
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        // <editor-fold desc="ACTION_SLEEP_MODE_MOTION_DETECTED">
                        val soundMotionData : SoundMotionData =
                            intent.getParcelableExtra<SoundMotionData>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(mLoggingTag, "<-- SleepModeService" +
                                ".ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $soundMotionData)")
                        checkSoundAndMotion(soundMotionData)
                        // </editor-fold>
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // <editor-fold desc="ACTION_SLEEP_MODE_TIMER_SAMPLING">
                        val milliseconds: Long = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        // Both extras default to 0 when absent; milliseconds is only logged.
                        val sec: Int = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(mLoggingTag, "<-- SleepModeService" +
                                ".ACTION_SLEEP_MODE_TIMER_SAMPLING" +
                                "(sec: $sec, milliseconds: $milliseconds)")
                        val progress: Int = 20
                        // The dialog gets a fixed progress of 20 together with the seconds value
                        // from the broadcast.
                        updateProgressOfSleepModeSamplingDialog(progress, sec)
                        // </editor-fold>
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        // <editor-fold desc="ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED">
                        val milliseconds: Long = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec: Int = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(mLoggingTag, "<-- SleepModeService" +
                                ".ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" +
                                "(sec: $sec, milliseconds: $milliseconds)")
                        // Expiry only hides the dialog; the time values are logged but not used.
                        hideSleepModeSamplingDialog()
                        // </editor-fold>
                    }
                }
            }
        }
        // </editor-fold>

        setupInsets()
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        // Binding here pairs with unbinding in onStop; BIND_AUTO_CREATE starts each service if it
        // is not already running.
        bindSystemControlService()
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()
        // Binding is asynchronous, so on the first resume the flag is normally still false and
        // onServiceConnected does this same work later; this branch covers coming back to the
        // screen while still bound.
        if (mSystemControlServiceBound && mSystemControlService != null) {
            if (mSystemControlService!!.biIsConnected()) {
                updateTopBarIconGroup(null, 258)
                mSystemControlService?.biGetAnalogData()
            }
            else {
                hideUpdateAvailableDialog()
            }
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to these receivers.
        ContextCompat.registerReceiver(this, mSantiControlReceiver,
            mSantiControlIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mSleepModeReceiver,
            mSleepModeIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // Unregistering a receiver that is not registered throws, so this must stay paired with
        // the registration in onResume.
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        // Runs on every stop, regardless of the bound flags.
        unbindSystemControlService()
        unbindSleepModeService()
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatch threads; clearing the field makes a later upload
        // create a new queue.
        mRequestQueue?.stop()
        mRequestQueue = null
        super.onDestroy()
    }
    // </editor-fold>

    // <editor-fold desc="override onClick method">
    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        var id : Int? = v?.id
        if (id == R.id.ll_topBar_back) {
            super.onBackPressed()
        }
        else if (id == R.id.ll_topBar_more) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, finishes the
            // activities above it and hands it this intent, whose extra requests tab 4.
            val mainActIntent = Intent(this@LogcatActivity, MainActivity::class.java)
            mainActIntent.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("extra_name_req_act_tab", 4)
            }
            startActivity(mainActIntent)
        }
        else if (id == R.id.logcat_btn_upload) {
            // Uses the default locale and time zone; the name is rebuilt on each click, so two
            // uploads within the same second get the same file name.
            val mLogcatDateFormat : SimpleDateFormat =
                SimpleDateFormat("yyyyMMdd_HHmmss")
            mFileName = FILE_NAME_PREFIX + FILE_NAME_DELIMITER +
                    mLogcatDateFormat.format(Date()) + "." + FILE_NAME_EXT
            uploadFile()
        }
    }
    // </editor-fold>

    private fun bindSystemControlService() {
        // Binds with mConnection, which stores the service and sets the bound flag once the binder
        // arrives.
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindSystemControlService() {
        // The flag is cleared here because a voluntary unbind does not call onServiceDisconnected.
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    private val mConnection = object : ServiceConnection {
        // The cast to the service's LocalBinder holds only when the service runs in this same
        // process.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            val binder: SystemControlService.LocalBinder = service as
                    SystemControlService.LocalBinder
            mSystemControlService = binder.getService()
            // <editor-fold defaultstate="collapsed" desc="Santi's current state">
            if (mSystemControlService != null) {
                // Same state check as in onResume, here for a fresh bind: a connected device
                // refreshes the top bar and requests analog data, and that data arrives later as
                // an ACTION_ANALOG_DATA_RECEIVED broadcast.
                if (mSystemControlService!!.biIsConnected()) {
                    // Santi connected
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                }
                else {
                    // Santi not yet connected
                    hideUpdateAvailableDialog()
                }
            }
            // </editor-fold>
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Android calls this only when the service's connection is lost unexpectedly, not on
            // unbind, so both fields are reset here.
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    private fun bindSleepModeService() {
        Intent(this, SleepModeService::class.java).also { intent ->
            bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }

    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Stores the service and marks it bound; nothing else in this activity calls the sleep
            // mode service directly.
            val binder: SleepModeService.LocalBinder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the flag is cleared; mSleepModeService keeps its last reference.
            mSleepModeServiceBound = false
        }
    }

    /**
     * Builds a multipart POST whose only part is the whole visible log text. Success and failure
     * are reported through toasts, and the failure toast shows the error's message.
     */
    private fun uploadFile() {
        // The upload server's address: the system property santi.upload.api, else the real server.
        val aUrl = System.getProperty("santi.upload.api", "https://upload.example") + "/api/childprofile/UploadTempFile"
        val multipartRequest: VolleyMultipartRequest = object :
            VolleyMultipartRequest(
                Method.POST,
                aUrl,
                Response.Listener {
                    Toast.makeText(this@LogcatActivity, "$mFileName upload success",
                        Toast.LENGTH_SHORT).show()
                },
                Response.ErrorListener {
                    Toast.makeText(this@LogcatActivity, it.message,
                        Toast.LENGTH_LONG).show()
                }
            ) {
            // Each access reads the text view again and puts it under the part key TempFile, named
            // after mFileName and encoded with Kotlin's default UTF-8.
            override val byteData: HashMap<String, DataPart>
                get() {
                    val params = HashMap<String, DataPart>()
                    // This logs the character count, which can differ from the byte count sent
                    // when the text has non-ASCII characters.
                    Log.e(TAG, "length of uploaded file " +
                            "${mLogCatView.text.toString().length}")
                    params["TempFile"] = DataPart(mFileName,
                        mLogCatView.text.toString().toByteArray())
                    return params
                }
        }
        // All uploads from this screen share one request queue.
        val queue: RequestQueue = mRequestQueue ?: Volley.newRequestQueue(this).also { mRequestQueue = it }
        // Adding the request to the queue starts it asynchronously; the listeners above run once
        // it finishes.
        queue.add(multipartRequest)
    }

    // <editor-fold desc="Other">
    /**
     * @see      BaseActivity.initTopBar
     */
    override fun initTopBar() {
        // <editor-fold defaultstate="collapsed" desc="Get Child View">
        mTopBar = findViewById(R.id.cl_logcat_topBar)
        // These fields come from BaseActivity and must all be set here, because onCreate attaches
        // click listeners to mTopBarBack and mTopBarMore and setupInsets reads mTopBar.
        mTopBarLogoLeft = findViewById(R.id.iv_topBar_logoLeft)
        mTopBarBack = findViewById(R.id.ll_topBar_back)
        mTopBarLabel = findViewById(R.id.tv_topBar_label)
        mTopBarLogoCenter = findViewById(R.id.iv_topBar_logoCenter)
        mTopBarIconGroup = findViewById(R.id.ll_topBar_iconGroup)
        mTopBarMore = findViewById(R.id.ll_topBar_more)
            mTopBarMoreImage = findViewById(R.id.iv_topBar_moreImage)
            mTopBarMoreText = findViewById(R.id.tv_topBar_moreText)
        mTopBarTemperature = findViewById(R.id.tv_topBar_temperature)
        mTopBarBluetooth = findViewById(R.id.iv_topBar_bluetooth)
        mTopBarBattery = findViewById(R.id.iv_topBar_battery)
        // </editor-fold>

        mTopBarLogoLeft.visibility = View.GONE
        // Only the back button and the icon group stay visible on this screen, and the label and
        // logos are hidden.
        mTopBarBack.visibility = View.VISIBLE
        mTopBarLabel.visibility = View.GONE
        mTopBarLogoCenter.visibility = View.GONE

        mTopBarIconGroup.visibility = View.VISIBLE

        // Dims the more item to 40 percent opacity and tints both its image and text with the
        // bottom bar icon color.
        mTopBarMoreImage.alpha = 0.4f
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color
            .colorBottomBarIcon))
        mTopBarMoreText.alpha = 0.4f
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    /**
     * @see      BaseActivity.setupInsets
     */
    override fun setupInsets() {
        // These flags let the layout extend behind the status and navigation bars; the two
        // listeners below then add margins so the content stays clear of them.
        mRoot!!.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        ViewCompat.setOnApplyWindowInsetsListener(mTopBar,
            object : OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(v: View,
                                                 insets: WindowInsetsCompat): WindowInsetsCompat {
                    // The top bar's top margin follows the status bar inset; for example, a 63 px
                    // inset gives a 63 px margin, updated on every new inset pass.
                    setMarginTop(mTopBar, insets.systemWindowInsetTop)
                    // Leave the insets unchanged so they keep propagating through the hierarchy.
                    return insets
                }
            }
        )

        ViewCompat.setOnApplyWindowInsetsListener(mWrapper,
            object : OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(v: View,
                                                 insets: WindowInsetsCompat): WindowInsetsCompat {
                    // The wrapper's bottom margin follows the bottom system inset in the same way,
                    // keeping the log and upload button above the navigation bar.
                    setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
                    // Leave the insets unchanged so they keep propagating through the hierarchy.
                    return insets
                }
            }
        )
    }
    // </editor-fold>
}
// </editor-fold>
