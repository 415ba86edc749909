/*
 * Shows a screen with one switch that turns motion detection on or off in the sleep-mode service,
 * plus a top bar that reflects the device link and analog readings. The activity binds two local
 * services in onStart and unbinds them in onStop. Each connection callback reads current state
 * once binding completes, and onResume repeats those reads on later returns to the foreground. Two
 * broadcast receivers are registered in onResume and unregistered in onPause. They route
 * connection, analog-data, low-battery, detection and sampling-timer events into dialogs and
 * top-bar helpers inherited from BaseActivity.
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
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

class MotionEventActivity : BaseActivity(), View.OnClickListener {
    companion object {
        private const val TAG = "MotionEventActivity"
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mHeader: LinearLayout
    private lateinit var mSwitch: ToggleButton
    private lateinit var mSwitchContainer: FrameLayout

    /**
     * Built once in onCreate and reused on every onResume registration; nullable only because they
     * are assigned after construction.
     */
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSantiControlReceiver: BroadcastReceiver? = null

    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null

    /**
     * Set by the connection callback and cleared on disconnect or unbind, so onResume only queries
     * the service after a binding has completed within the current start cycle.
     */
    private var mSystemControlService: SystemControlService? = null
    private var mSystemControlServiceBound = false

    /**
     * Declared lateinit, so it may be read only after mSleepModeServiceConnection has assigned it;
     * every read outside that callback is guarded by mSleepModeServiceBound.
     */
    private lateinit var mSleepModeService: SleepModeService
    private var mSleepModeServiceBound = false

    /**
     * Starts true so the first analog reading after onCreate skips checkTemperature; it is never
     * set back, so later resumes of the same instance check every reading.
     */
    private var mIgnoreTemperatureAlert = true

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            // The cast assumes the service hands back its own LocalBinder, as an in-process bound
            // service does.
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()
            mSystemControlService?.let {
                // When the device is linked, the top bar is updated with null data and the fixed
                // value 258, and the service is asked for analog data; a reply sent as
                // ACTION_ANALOG_DATA_RECEIVED is handled by the receiver built in onCreate.
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    it.biGetAnalogData()
                } else {
                    // No link: any update dialog is closed first so it does not stay over the
                    // screen. CLEAR_TOP with SINGLE_TOP then reuses an existing MainActivity and
                    // removes the activities above it, this one included, passing the tab extra 3.
                    hideUpdateAvailableDialog()
                    val intent = Intent(applicationContext, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("extra_name_req_act_tab", 3)
                    }
                    startActivity(intent)
                }
            }
        }

        // Android calls this only when the service is lost unexpectedly, not on unbindService,
        // which is why unbindSystemControlService clears the flag itself.
        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
            // A service value of 1 turns the switch on and any other value turns it off. Changing
            // isChecked also fires the listener from onCreate, which writes the same value back to
            // the service.
            if (mSleepModeService.biGetMotionDetection() == 1) {
                mSwitch.isChecked = true
                Log.d(TAG, "MotionEventEnabled: true")
            } else {
                mSwitch.isChecked = false
                Log.d(TAG, "MotionEventEnabled: false")
            }
            // Repeated here because the listener runs only when the checked state actually
            // changes; an unchanged switch would otherwise keep whatever background it had.
            if (mSwitch.isChecked) {
                mSwitchContainer.setBackgroundResource(R.drawable.switch_shadow)
            } else {
                mSwitchContainer.setBackgroundResource(0)
            }
        }

        // Only the flag is cleared; mSleepModeService keeps its last reference, so every read must
        // stay behind the flag.
        override fun onServiceDisconnected(name: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; binding is asynchronous, so the reference
     * exists only after mConnection.onServiceConnected runs.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Must follow a bindSystemControlService call; Android throws IllegalArgumentException when
     * unbinding a connection that was never bound.
     */
    private fun unbindSystemControlService() {
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    private fun bindSleepModeService() {
        Intent(this, SleepModeService::class.java).also { intent ->
            bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Pairs with bindSleepModeService under the same rule.
     */
    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }

    /**
     * Finds views and builds listeners, filters and receivers only; nothing is bound or registered
     * until onStart and onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_motion_event)

        // Must come before the click listeners and setupInsets, which read the top-bar views it
        // assigns.
        initTopBar()

        mRoot = findViewById(R.id.fl_motionEventSettings_root)
        setBackground(mRoot)

        mWrapper = findViewById(R.id.cl_motionEventSettings_wrapper)

        mHeader = findViewById(R.id.ll_motionEventSettings_header)

        mSwitchContainer = findViewById(R.id.tb_motionEventSettings_motionEvent_switchContainer)
        mSwitch = findViewById(R.id.tb_motionEventSettings_motionEvent_switch)
        // A user toggle sends 1 or 0 to the sleep-mode service when it is bound. While unbound,
        // the switch and its shadow still change but the service is not told, and the next binding
        // or resume resets the switch from the service.
        mSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                if (mSleepModeServiceBound) {
                    mSleepModeService.biSetMotionDetection(if (isChecked) 1 else 0)
                }
                if (isChecked) {
                    mSwitchContainer.setBackgroundResource(R.drawable.switch_shadow)
                } else {
                    mSwitchContainer.setBackgroundResource(0)
                }
            }
        })

        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)

        mSantiControlIntentFilter = IntentFilter().also {
            it.addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            it.addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            it.addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            it.addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            it.addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        mSantiControlReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, data: Intent) {
                when(data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_FAIL",
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // Failure or disconnect returns to MainActivity with the same flags and
                        // tab extra used when binding finds no link.
                        val intent = Intent(context, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("extra_name_req_act_tab", 3)
                        }
                        startActivity(intent)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // A missing extra ends in a TypeCastException thrown from onReceive; the
                        // device is otherwise only logged before the top bar gets the same
                        // null/258 update as on binding.
                        val bleDevice = data.getParcelableExtra<BleDevice?>("EXTRA_BLEDEVICE")
                            ?: throw TypeCastException("null cannot be cast to non-null type com.clj.fastble.data.BleDevice")
                        Log.d(TAG,"<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac})")
                        updateTopBarIconGroup(null, 258)
                    }
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        // Each reading goes to the top bar with no second value, the reverse of
                        // the connect path, which passes null data and 258.
                        val analogData: AnalogData = data.getParcelableExtra<AnalogData?>("EXTRA_ANALOG_DATA")
                            ?: throw TypeCastException("null cannot be cast to non-null type com.clj.model.AnalogData")
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)")
                        updateTopBarIconGroup(analogData, null)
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

        mSleepModeIntentFilter = IntentFilter().also {
            it.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            it.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            it.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            it.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }
        mSleepModeReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, data: Intent) {
                when(data.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        // Sound and motion events carry the same SoundMotionData type under
                        // different extra keys and share one handler.
                        val soundMotionData : SoundMotionData = data.getParcelableExtra<SoundMotionData?>("EXTRA_SOUND_DETECTION")
                            ?: throw TypeCastException("null cannot be cast to non-null type com.clj.model.SoundMotionData")
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundMotionData)")
                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val soundMotionData : SoundMotionData = data.getParcelableExtra<SoundMotionData?>("EXTRA_MOTION_DETECTION")
                            ?: throw TypeCastException("null cannot be cast to non-null type com.clj.model.SoundMotionData")
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $soundMotionData)")
                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // Missing extras default to 0. Only sec reaches the dialog, after a fixed
                        // first argument of 20; milliseconds is only logged.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")
                        updateProgressOfSleepModeSamplingDialog(
                            20, sec
                        )
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        // Expiry just hides the sampling dialog; both extras are only logged.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")
                        hideSleepModeSamplingDialog()
                    }
                }
            }
        }

        // Runs last because its listeners read mTopBar, mHeader and mWrapper, all assigned above.
        setupInsets()
    }

    /**
     * Binding here and unbinding in onStop keeps both services bound only while the activity is
     * visible.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        bindSystemControlService()
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()

        // Right after onStart the connection callback has normally not run yet, so this is skipped
        // and onServiceConnected does the same work. After a pause without a stop, the flag is
        // already true and this block refreshes the link state.
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    it.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()
                    val intent = Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("extra_name_req_act_tab", 3)
                    }
                    startActivity(intent)
                }
            }
        }
        // Receivers are active only between onResume and onPause; the two register and unregister
        // pairs must stay balanced, or unregisterReceiver throws.
        registerReceiver(mSantiControlReceiver, mSantiControlIntentFilter)
        registerReceiver(mSleepModeReceiver, mSleepModeIntentFilter)
        // Same switch and shadow sync as the sleep-mode connection callback, for resumes where the
        // service is already bound.
        if (mSleepModeServiceBound) {
            if (mSleepModeService.biGetMotionDetection() == 1) {
                mSwitch.isChecked = true
                Log.d(TAG, "MotionEventEnabled: true")
            } else {
                mSwitch.isChecked = false
                Log.d(TAG, "MotionEventEnabled: false")
            }
            if (mSwitch.isChecked) {
                mSwitchContainer.setBackgroundResource(R.drawable.switch_shadow)
            } else {
                mSwitchContainer.setBackgroundResource(0)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        // Both unbinds rely on the binds in onStart having been made for this instance.
        unbindSystemControlService()
        unbindSleepModeService()
    }

    /**
     * A null view or an unknown id matches no branch and does nothing. The more button opens
     * MainActivity with tab extra 4 and the same clear-top flags.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ll_topBar_back -> { super.onBackPressed() }
            R.id.ll_topBar_more -> {
                val intent = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("extra_name_req_act_tab", 4)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Points BaseActivity's top-bar fields at this layout's views so the inherited update helpers
     * draw here. It shows the back button and icon group, hides the logos and label, and dims the
     * more button to 0.4 alpha in the bottom-bar icon colour.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_motionEventSettings_topBar)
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
        mTopBarBack.visibility = View.VISIBLE
        mTopBarLabel.visibility = View.GONE
        mTopBarLogoCenter.visibility = View.GONE
        mTopBarIconGroup.visibility = View.VISIBLE
        mTopBarMoreImage.alpha = 0.4f
        mTopBarMoreImage.setColorFilter(
            ContextCompat.getColor(this, R.color.colorBottomBarIcon)
        )
        mTopBarMoreText.alpha = 0.4f
        mTopBarMoreText.setTextColor(
            ContextCompat.getColor(this, R.color.colorBottomBarIcon)
        )
    }

    /**
     * Lays content out behind the status and navigation bars, then pushes individual views back in
     * with margins taken from the insets.
     */
    override fun setupInsets() {
        mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // The top bar's top margin equals the status-bar inset.
        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _, compat: WindowInsetsCompat ->
            setMarginTop(mTopBar, compat.systemWindowInsetTop)
            compat
        }

        // The header sits below the status bar and the top bar. For example, a 24 px inset, a 56
        // px bar height and a 16 px header margin give 96 px. getDimension returns float pixels,
        // which toInt truncates.
        ViewCompat.setOnApplyWindowInsetsListener(mHeader) { _, insets: WindowInsetsCompat ->
            setMarginTop(
                mHeader,
                insets.systemWindowInsetTop +
                        resources.getDimension(R.dimen.topBar_height).toInt() +
                        resources.getDimension(R.dimen.motionEventSettings_header_marginTop).toInt()
            )
            // The insets are returned unconsumed, so other views still receive them.
            insets
        }

        // The wrapper's bottom margin equals the navigation-bar inset, keeping its content above
        // that bar.
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets: WindowInsetsCompat ->
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }
}
