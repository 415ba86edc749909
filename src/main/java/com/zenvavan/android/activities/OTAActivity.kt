/*
 * Hosts an OTAFragmentV2 built from the BleDevice and VersionBundle in its launching intent, and
 * keeps an inherited top bar in step with the device. Two bound services and two broadcast
 * receivers feed it. Services are bound in onStart and unbound in onStop, and receivers are
 * registered in onResume and unregistered in onPause; each pair must stay matched. Whenever the
 * device is found not connected (on bind, on resume, or by a disconnect or connect-fail
 * broadcast), the activity hands control back to MainActivity. Sleep mode broadcasts about sound,
 * motion and sampling timers go to dialog helpers inherited from BaseActivity.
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
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.fragments.OTAFragmentV2
import com.zenvavan.android.ota.VersionBundle
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

class OTAActivity : BaseActivity() {
    companion object {
        private const val TAG = "OTAActivity"
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout

    /**
     * Both are null until onCreate builds them, and the receiver is registered only between
     * onResume and onPause.
     */
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSantiControlReceiver: BroadcastReceiver? = null

    private var mSystemControlService: SystemControlService? = null
    /**
     * Set true in onServiceConnected and false on unbind or disconnect; onResume reads it to
     * decide whether mSystemControlService can be queried yet.
     */
    private var mSystemControlServiceBound = false

    /**
     * Binding is asynchronous, so the service reference arrives later in
     * mConnection.onServiceConnected, not when this returns. BIND_AUTO_CREATE starts the service
     * if it is not already running.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private val mConnection = object : ServiceConnection {
        // The bind started in onStart usually completes after onResume has run, so this callback
        // repeats onResume's connection check to cover a fresh start of the screen. With the
        // device connected it refreshes the top bar icons and requests analog data, whose answer
        // comes back as ACTION_ANALOG_DATA_RECEIVED. Otherwise it hides the update dialog and
        // returns to MainActivity.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            // The cast holds only for a binder from SystemControlService in this same process; any
            // other IBinder throws ClassCastException.
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()

            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()

                    val intent = Intent(applicationContext, MainActivity::class.java).apply {
                        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
                        // MainActivity, this one included. The intent then goes to that instance
                        // through onNewIntent instead of creating a new one.
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra("extra_name_req_act_tab", 3)
                    }
                    startActivity(intent)
                }
            }
        }

        // Android calls this only when the service connection is lost unexpectedly, not on
        // unbindService, so the flag is also reset in unbindSystemControlService.
        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    private fun unbindSystemControlService() {
        // Must pair with the bind in onStart, because unbinding a connection that is not bound
        // throws IllegalArgumentException.
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    //sound and motion detection
    private lateinit var mSleepModeService: SleepModeService
    /**
     * mSleepModeService is lateinit and assigned only once the bind callback runs; reading it
     * while this is false throws UninitializedPropertyAccessException.
     */
    private var mSleepModeServiceBound = false

    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    /**
     * Uses the same asynchronous bind as bindSystemControlService, but its callback only stores
     * the service and makes no connection check.
     */
    private fun bindSleepModeService() {
        Intent(this, SleepModeService::class.java).also { intent ->
            bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE) //creation
        }
    }

    /**
     * Paired with bindSleepModeService in onStart; it resets the flag itself, since unbinding does
     * not call onServiceDisconnected.
     */
    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }

    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ota)

        //setup top bar
        initTopBar()

        //setup wrapper
        mRoot = findViewById(R.id.fl_ota_root)
        setBackground(mRoot)

        mWrapper = findViewById(R.id.cl_ota_wrapper)

        //fragment setup
        if (supportFragmentManager.findFragmentById(R.id.fl_ota_fragmentContainer) == null) {
            // The launching intent must carry both extras; a missing one makes getParcelableExtra
            // return null and the non-null cast throw.
            val device = intent.getParcelableExtra<BleDevice>("CONNECTED_DEVICE") as BleDevice
            val ver = intent.getParcelableExtra<VersionBundle>("EXTRA_FW_VERSION") as VersionBundle

            val fragment = OTAFragmentV2.newInstance(device, ver)
            if (fragment != null) {
                supportFragmentManager.beginTransaction().add(R.id.fl_ota_fragmentContainer, fragment).commit()
            }
        }

        //setup broadcast receiver
        mSantiControlIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        // Runs on the main thread for each broadcast matching mSantiControlIntentFilter; actions
        // not listed in the when are ignored.
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when(intent.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        val device = intent.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice

                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS" +
                                "(connected Santi mac: " + device.mac + ")")

                        // Makes the same call as the bind and resume paths for a connected device:
                        // null data with 258, while the analog-data branch below passes data with
                        // null.
                        updateTopBarIconGroup(null, 258)
                    }

                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED",
                    "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                        // A failed connect and a disconnect are handled alike: both leave this
                        // screen for MainActivity with the same flags and tab extra as the bind
                        // and resume paths.
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_DISCONNECTED or ACTION_CONNECT_FAIL")

                        //back to main activity
                        Intent(context, MainActivity::class.java).also { main ->
                            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            main.putExtra("extra_name_req_act_tab", 3)
                            startActivity(main)
                        }
                    }

                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        val data = intent.getParcelableExtra<AnalogData>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED" +
                                "(analog data: $data)")

                        // Passes the received analog data with a null second argument, the reverse
                        // of the connect-success call.
                        updateTopBarIconGroup(data, null)
                    }

                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }
                }
            }
        }

        //setup broadcast receiver
        mSleepModeIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }
        // Sound and motion broadcasts differ only in their extra key, and both end in
        // checkSoundAndMotion.
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when(intent.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        var data = intent.getParcelableExtra<SoundMotionData>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: " + data + ")")

                        checkSoundAndMotion(data)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        var data = intent.getParcelableExtra<SoundMotionData>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: " + data + ")")

                        checkSoundAndMotion(data)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // Both extras default to 0 when absent. milliseconds is only logged, and
                        // only sec reaches the dialog, behind a fixed first argument of 20.
                        val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING" +
                                "(sec: " + sec + ", milliseconds: " + milliseconds + ")")

                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" +
                                "(sec: " + sec + ", milliseconds: " + milliseconds + ")")

                        hideSleepModeSamplingDialog()
                    }
                }
            }
        }

        // Called last because it reads mRoot, mWrapper and the mTopBar assigned in initTopBar.
        setupInsets()
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()

        // bind SystemControlService
        bindSystemControlService()
        // bind SleepModeService
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()

        // This is true only when resuming from a pause without a stop. onStop unbinds, and the
        // rebind from onStart has usually not completed by now; the bind callback covers that
        // case.
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()

                    val intent = Intent(applicationContext, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra("extra_name_req_act_tab", 3)
                    }
                    startActivity(intent)
                }
            }
        }

        // Receivers listen only while the activity is in the foreground, so a disconnect broadcast
        // sent while paused is missed until this resume rechecks the connection.
        registerReceiver(mSantiControlReceiver, mSantiControlIntentFilter)

        registerReceiver(mSleepModeReceiver, mSleepModeIntentFilter)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; this relies on onResume having registered both first.
        unregisterReceiver(mSantiControlReceiver)

        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")

        // unbind SystemControlService
        unbindSystemControlService()
        // unbind SleepModeService
        unbindSleepModeService()
    }

    /**
     * Assigns the top bar views inherited from BaseActivity and must run before setupInsets, which
     * reads mTopBar. Only the back button and icon group are shown, and the more button is dimmed
     * to 0.4 alpha in the bottom bar icon color.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_ota_topBar)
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

        mTopBarLogoLeft.setVisibility(View.GONE)
        mTopBarBack.setVisibility(View.VISIBLE)
        mTopBarLabel.setVisibility(View.GONE)
        mTopBarLogoCenter.setVisibility(View.GONE)
        mTopBarIconGroup.setVisibility(View.VISIBLE)
        mTopBarMoreImage.setAlpha(0.4f)
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        mTopBarMoreText.setAlpha(0.4f)
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    override fun setupInsets() {
        // These flags let the layout draw under the status and navigation bars, so the two
        // listeners below add those bars' sizes back as margins.
        mRoot.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        ViewCompat.setOnApplyWindowInsetsListener(mTopBar, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                // For example, a top inset of 63 pixels gives the top bar a 63-pixel top margin,
                // keeping it below the status bar. The insets are returned unconsumed.
                setMarginTop(mTopBar, insets.systemWindowInsetTop)
                return insets
            }
        })

        ViewCompat.setOnApplyWindowInsetsListener(mWrapper, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                // Likewise, a bottom inset of 126 pixels lifts the wrapper by a 126-pixel bottom
                // margin so its content clears the navigation bar.
                setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
                return insets
            }
        })
    }
}
