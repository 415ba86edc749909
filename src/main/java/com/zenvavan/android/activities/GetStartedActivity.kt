/*
 * Shows a get-started screen with one button that opens onboarding, while keeping its top bar and
 * dialogs in step with two bound services. From onStart to onStop it holds bindings to
 * SystemControlService and SleepModeService through two ServiceConnection objects. From onResume
 * to onPause it listens for their broadcasts with two receivers built once in onCreate. Connection
 * and analog-data broadcasts drive the top-bar icons, the temperature and low-battery checks, or a
 * return to MainActivity, while sleep-mode broadcasts drive the sound and motion checks and the
 * sampling dialog. setupInsets moves the top bar, inner wrapper and wrapper clear of the system
 * bars.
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
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

/**
 * Implements View.OnClickListener itself so the start button can take this as its listener; the
 * mTopBar fields and helpers such as updateTopBarIconGroup are not declared in this class.
 */
class GetStartedActivity : BaseActivity(), View.OnClickListener {


    companion object {
        private const val TAG = "SignUpActivity"
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mInnerWrapper: LinearLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mStartBtn: Button

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, which is why callers use
     * ?. even after checking the bound flag.
     */
    private var mSystemControlService: SystemControlService? = null
    private var mSystemControlServiceBound = false
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSantiControlIntentFilter: IntentFilter? = null
    /**
     * Starts true so the first analog reading skips checkTemperature; nothing here sets it back to
     * true, so the skip happens once per activity instance, not once per onStart.
     */
    private var mIgnoreTemperatureAlert = true

    /**
     * Assigned only in onServiceConnected; reading it before the first connection throws
     * UninitializedPropertyAccessException, so check mSleepModeServiceBound first.
     */
    private lateinit var mSleepModeService: SleepModeService
    private var mSleepModeServiceBound = false
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null

    private fun bindSystemControlService() {
        val intent = Intent(this, SystemControlService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running; the service arrives later
        // through mConnection, not when this call returns.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindSystemControlService() {
        // Must stay paired with the bind in onStart, because unbindService throws
        // IllegalArgumentException for a connection that is not registered.
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast only works when the service runs in this process and returns its
            // LocalBinder.
            val binder = (service as SystemControlService.LocalBinder)
            mSystemControlService = binder.getService()
            mSystemControlServiceBound = true
            // Repeats the refresh from onResume. On the first resume this callback has not run
            // yet, so the bound flag is still false there and the work happens here instead.
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    // update top-bar Bluetooth and battery icon with the connected status
                    updateTopBarIconGroup(null, 258)
                    it.biGetAnalogData()

                } else {
                    hideUpdateAvailableDialog()

                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Android calls this when the service's process dies, not on unbindService; clearing
            // both fields makes onResume skip the refresh.
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    private fun bindSleepModeService() {
        val intent = Intent(this, SleepModeService::class.java)
        bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }

    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = (service as SleepModeService.LocalBinder)
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_started)

        initTopBar()
        mRoot = findViewById(R.id.getStarted_root)
        setBackground(mRoot)

        mWrapper = findViewById(R.id.getStarted_wrapper)
        mInnerWrapper = findViewById(R.id.getStarted_innerWrapper)

        mStartBtn = findViewById(R.id.getStarted_btn)
        mStartBtn.setOnClickListener(this)

        // Built once and reused by each registerReceiver call in onResume, which is why onResume
        // can use !! on it.
        mSantiControlIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // The cast to a non-null type means a success broadcast without
                        // EXTRA_BLEDEVICE throws here.
                        val santi =
                                data.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(
                            "SignUpActivity",
                            "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${santi.mac})"
                        )
                        updateTopBarIconGroup(null, 258)

                    }
                    "com.zenvavan.android.ACTION_CONNECT_FAIL",
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // Failure and disconnect both go back to MainActivity. CLEAR_TOP with
                        // SINGLE_TOP reuses an existing MainActivity in the task through
                        // onNewIntent and finishes the activities above it, including this one.
                        val intent = Intent(context, MainActivity::class.java)
                            .apply {
                                addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                                // open MainActivity on tab 3
                                putExtra("extra_name_req_act_tab", 3)
                            }
                        startActivity(intent)
                    }
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        // update top-bar Bluetooth and battery icon from the analog data
                        val analogData =
                                data.getParcelableExtra<AnalogData>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(
                            "SignUpActivity",
                            "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)"
                        )
                        // Passes the reading first and null second, the reverse of the argument
                        // form used on connect success.
                        updateTopBarIconGroup(analogData, null)

                        // the first analog data after start skips the temperature check
                        if (mIgnoreTemperatureAlert) {
                            mIgnoreTemperatureAlert = false
                        } else {
                            checkTemperature(analogData)
                        }
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }
                }
            }
        }

        mSleepModeIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        // The sound and motion branches differ only in the extra key they read;
                        // both pass the data to checkSoundAndMotion.
                        val soundMotionData =
                                data.getParcelableExtra<SoundMotionData>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(
                            "SignUpActivity",
                            "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundMotionData)"
                        )
                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val soundMotionData =
                                data.getParcelableExtra<SoundMotionData>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(
                            "SignUpActivity",
                            "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $soundMotionData)"
                        )
                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // A missing extra reads as 0. The milliseconds value is only logged, and
                        // the dialog gets sec together with the fixed value 20.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(
                            "SignUpActivity",
                            "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)"
                        )
                        updateProgressOfSleepModeSamplingDialog(
                            20,
                            sec
                        )
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        // Same extras as the sampling tick, but here they are only logged before
                        // the dialog is hidden.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(
                            "SignUpActivity",
                            "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)"
                        )
                        hideSleepModeSamplingDialog()
                    }
                }
            }
        }

        // Must run after initTopBar and the findViewById calls above, since it attaches listeners
        // to mTopBar, mRoot, mInnerWrapper and mWrapper.
        setupInsets()
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()

        // Binding in onStart and unbinding in onStop keeps both services attached while the
        // activity is visible, including while it is paused.
        bindSystemControlService()
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()

        // Only true once a connection has completed, which in practice means a later resume within
        // the same start, for example after a dialog or another window took focus.
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    // update top-bar Bluetooth and battery icon with the connected status
                    updateTopBarIconGroup(null, 258)
                    it.biGetAnalogData()

                } else {
                    hideUpdateAvailableDialog()
                }
            }
        }
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app. Registering
        // here and unregistering in onPause means no broadcast is handled while the activity is
        // paused.
        ContextCompat.registerReceiver(
            this,
            mSantiControlReceiver,
            mSantiControlIntentFilter!!,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            this,
            mSleepModeReceiver,
            mSleepModeIntentFilter!!,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        // Must mirror the two registrations in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")

        // Runs after onPause has removed the receivers, so no broadcast can reach a service
        // reference that is being released.
        unbindSystemControlService()
        unbindSleepModeService()
    }

    override fun onClick(v: View?) {
        // v may be null, and any view other than the start button is ignored.
        when (v?.id) {
            R.id.getStarted_btn -> {
                Log.e(TAG, "getStarted_btn clicked...")
                // CLEAR_TOP with SINGLE_TOP reuses an OnboardingActivity already in the task
                // instead of stacking a new one, and clears the activities above it.
                val intent = Intent(this, OnboardingActivity::class.java)
                    .apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    }
                startActivity(intent)
            }
        }
    }

    private fun startLoginActivity() {
        // Uses the same flag pattern as the start button, but targets LoginActivity.
        val intent = Intent(this, LoginActivity::class.java)
            .apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
        startActivity(intent)
    }


    /**
     * Looks up the shared top-bar views in this layout, then leaves only the centre logo and the
     * dimmed more-button visible.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.getStarted_topBar)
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

        mTopBarLogoLeft.visibility = View.GONE
        mTopBarBack.visibility = View.GONE
        mTopBarLabel.visibility = View.GONE
        mTopBarLogoCenter.visibility = View.VISIBLE

        // The icon group is hidden here, even though the service callbacks still send it
        // connection and analog updates.
        mTopBarIconGroup.visibility = View.GONE

        // With alpha 0.4 and the bottom-bar icon color, the more-button image and text look
        // disabled.
        mTopBarMoreImage.alpha = 0.4f
        mTopBarMoreImage.setColorFilter(
            ContextCompat.getColor(
                this,
                R.color.colorBottomBarIcon
            )
        )
        mTopBarMoreText.alpha = 0.4f
        mTopBarMoreText.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorBottomBarIcon
            )
        )
    }

    /**
     * Example: with a 63 px status bar and topBar_height resolving to 147.0 px, the top bar gets
     * top margin 63 and the inner wrapper 63 + 147 = 210. getDimension returns pixels as a float,
     * and toInt drops any fraction.
     */
    override fun setupInsets() {
        // draw activity layout_root under the status bar and navigation bar
        mRoot.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )


        // TopBar insets
        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { v, insets ->
            // top margin = status bar height
            v.setMarginTop(insets.systemWindowInsetTop)
            // Returning the insets unconsumed lets the same values keep dispatching, so the inner
            // wrapper and wrapper listeners also receive them.
            insets
        }

        // inner wrapper below the top bar
        ViewCompat.setOnApplyWindowInsetsListener(mInnerWrapper) { v, insets ->
            // top margin = status bar height + top bar height
            v.setMarginTop(insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt())
            // Because this adds the top bar height to the status bar inset, the content starts
            // just below the top bar, which sits directly under the status bar.
            insets
        }

        // Wrapper
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { v, insets ->
            // bottom margin = navigation bar height
            v.setMarginBottom(insets.systemWindowInsetBottom)
            // Only the bottom inset is used here, so the wrapper's content stays above the
            // navigation bar while the root still draws behind it.
            insets
        }
    }


}
