/*
 * Lets the user start and stop a sleep-mode monitor run by a bound SleepModeService and shows its
 * sound and motion events, while a second bound SystemControlService supplies connection,
 * analog-data and low-battery broadcasts for the top bar. Both services are bound in onStart and
 * unbound in onStop. The two broadcast receivers are built once in onCreate, registered in
 * onResume and unregistered in onPause, so events reach the views only while the activity is in
 * the foreground. Service handles and bound flags are written by the ServiceConnection callbacks
 * and read by onResume, onClick and initSleepMode, which act only when the matching flag is true.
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
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.github.anastr.speedviewlib.ProgressiveGauge
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

/**
 * Implements View.OnClickListener itself, so one onClick handles the back, more and sleep-mode
 * buttons by view id.
 */
class EventMonitorActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mInnerWrapper: LinearLayout
    private lateinit var mCryDetectionBaseline: TextView
    private lateinit var mCryDetectionState: TextView
    private lateinit var mCryDetectionLevel: ProgressiveGauge
    private lateinit var mCryDetectionButton: Button

    /**
     * Local copy of whether sleep mode runs. It is set by the button, by initSleepMode from the
     * service, and by the stopped broadcast, and it decides whether the next click stops or starts
     * the service.
     */
    private var mIsSleepModeOn = false
    /**
     * Starts true, so the first analog-data broadcast this activity instance receives skips
     * checkTemperature. It is set false there and never set back, so every later reading is
     * checked.
     */
    private var mIgnoreTemperatureAlert = true
    /**
     * The filters and receivers are created in onCreate and dereferenced with !! in onResume, so
     * onCreate must have run first.
     */
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null

    /**
     * Assigned only in onServiceConnected. Reading it earlier throws
     * UninitializedPropertyAccessException, which is why onClick and initSleepMode test
     * mSleepModeServiceBound first.
     */
    private lateinit var mSleepModeService: SleepModeService
    private var mSleepModeServiceBound = false

    /**
     * Nullable and cleared on disconnect, so the ?. calls on it become no-ops while no service is
     * attached.
     */
    private var mSystemControlService: SystemControlService? = null
    private var mSystemControlServiceBound = false

    /**
     * BIND_AUTO_CREATE starts the service if needed. The handle arrives later, asynchronously, in
     * mConnection.onServiceConnected.
     */
    private fun bindSystemControlService() {
        val intent = Intent(this, SystemControlService::class.java)
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }
    /**
     * The flag is cleared here because Android does not call onServiceDisconnected for an unbind
     * the client asks for.
     */
    private fun unbindSystemControlService() {
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    /**
     * Binding is asynchronous, and mSleepModeServiceConnection receives the handle.
     */
    private fun bindSleepModeService() {
        val intent = Intent(this, SleepModeService::class.java)
        bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
    }
    /**
     * Clears the flag itself for the same reason as unbindSystemControlService.
     */
    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }

    /** Defines callbacks for SystemControlService binding, passed to bindService()  */
    private val mConnection = object : ServiceConnection {

        // The cast to LocalBinder throws ClassCastException unless the binder is that class. If
        // the device already reports a connection, the top bar is refreshed and analog data is
        // requested; otherwise hideUpdateAvailableDialog is called.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // we've bound to SystemControlService, cast the IBinder and get SystemControlService instance
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.service
            mSystemControlServiceBound = true

            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                }
                else {
                    hideUpdateAvailableDialog()
                }
            }
        }

        // Called when the service's process dies, not on our own unbind. Nulling the handle stops
        // further calls through it.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    private val mSleepModeServiceConnection = object : ServiceConnection {

        // initSleepMode is repeated here because the call in onResume usually runs before this
        // asynchronous bind completes, while the bound flag is still false.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to SleepModeService, cast the IBinder and get SleepModeService instance
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true

            initSleepMode()
        }

        // Only the flag is reset. The lateinit handle stays assigned, and every reader checks the
        // flag before using it.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    /**
     * setContentView must precede the findViewById calls, and initTopBar must run before the click
     * listeners are set, because it assigns mTopBarBack and mTopBarMore.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_event_monitor)

        initTopBar()

        mRoot = findViewById(R.id.eventMonitor_root)
        setBackground(mRoot)

        mWrapper = findViewById(R.id.eventMonitor_wrapper)
        mInnerWrapper = findViewById(R.id.eventMonitor_innerWrapper)
        mCryDetectionBaseline = findViewById(R.id.eventMonitor_cryDetectionContainer_baselineContainer_state)
        mCryDetectionState = findViewById(R.id.eventMonitor_cryDetectionContainer_stateContainer_state)
        mCryDetectionLevel = findViewById(R.id.eventMonitor_cryDetectionContainer_levelContainer_state)
        mCryDetectionButton = findViewById(R.id.eventMonitor_cryDetectionContainer_btn)

        // These top-bar views were assigned by initTopBar above.
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)
        mCryDetectionButton.setOnClickListener(this)

        // Initialize Intent Filter for registering broadcast
        mSantiControlIntentFilter = IntentFilter()
        // Only the actions added here reach mSantiControlReceiver, and only while it is registered
        // between onResume and onPause.
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")

        // Receives the SystemControlService broadcasts; extras in the intent are read here.
        mSantiControlReceiver = object : BroadcastReceiver() {
            // Extras are cast with as, so an intent whose extra is missing or of another type
            // throws rather than being skipped.
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac})")
                        updateTopBarIconGroup(null, 258)
                    }

                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                    }

                    "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                    }

                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        // Each reading first goes to updateTopBarIconGroup with a null second
                        // argument.
                        val analogData = data.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)")
                        updateTopBarIconGroup(analogData, null)
                        // The first reading after creation skips checkTemperature, and only later
                        // readings are checked.
                        if (mIgnoreTemperatureAlert) {
                            mIgnoreTemperatureAlert = false
                        }
                        else {
                            checkTemperature(analogData)
                        }
                    }

                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }
                }
            }
        }

        mSleepModeIntentFilter = IntentFilter()
        // Sound, motion, sampling-tick, sampling-expired and stopped events from SleepModeService
        // are all routed to mSleepModeReceiver.
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_STOPPED")

        // Every event carrying SoundMotionData ends in updateEventState, which picks the view to
        // change from its eventActive code.
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        // monitor
                        val soundMotionData = data.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundMotionData)")
                        updateEventState(soundMotionData)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        // monitor
                        val soundMotionData = data.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $soundMotionData)")
                        // Only motion events also pass through checkSoundAndMotion, and they do so
                        // before the view update.
                        checkSoundAndMotion(soundMotionData)
                        updateEventState(soundMotionData)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_STOPPED" -> {
                        Log.d(TAG, "<--  SleepModeService.ACTION_SLEEP_MODE_STOPPED")
                        // Keeps the local flag and button label in step when the service stops on
                        // its own, so the next click starts rather than stops.
                        mIsSleepModeOn = false
                        mCryDetectionButton.text = resources.getString(R.string.eventMonitor_sleepMode_on)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // The millisecond value is only logged. The seconds value, defaulting to 0
                        // when the extra is missing, is passed with the constant 20 to the
                        // progress dialog.
                        val msec = data.getLongExtra("EXTRA_MILLISECONDS", 0L)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $msec)")
                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val msec = data.getLongExtra("EXTRA_MILLISECONDS", 0L)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $msec)")
                        hideSleepModeSamplingDialog()
                    }

                }
            }
        }
        // Runs last because its listeners use mTopBar, mWrapper and mInnerWrapper, which were
        // assigned above.
        setupInsets()
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()

        // Paired with the unbinds in onStop, so each start/stop cycle holds exactly one binding
        // per service.
        bindSystemControlService()
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()

        // On the first resume the bind has usually not completed, so this does nothing and the
        // connection callback repeats it.
        initSleepMode()

        // On later resumes the service is still bound from onStart, so the top bar is refreshed
        // here without waiting for a callback.
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                }
                else {
                    hideUpdateAvailableDialog()
                }
            }
        }

        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out of these receivers, and the
        // ContextCompat form also applies that flag on older platform versions.
        ContextCompat.registerReceiver(this, mSantiControlReceiver!!, mSantiControlIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mSleepModeReceiver!!, mSleepModeIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        // Each unregister matches a register in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two must stay paired.
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver( mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        // Unbinding in onStop matches binding in onStart. After this, the flags are false until
        // the next connection callback.
        unbindSystemControlService()
        unbindSleepModeService()
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.ll_topBar_back -> { super.onBackPressed() }
            R.id.ll_topBar_more -> {
                val intent = Intent(this, MainActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity by finishing the
                // activities above it. The tab extra is then delivered through onNewIntent instead
                // of a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("extra_name_req_act_tab", 4)
                startActivity(intent)
            }
            R.id.eventMonitor_cryDetectionContainer_btn -> {
                // Clicks are ignored until the sleep-mode service is bound. The local flag and
                // label flip right away, without waiting for the service to confirm.
                if (mSleepModeServiceBound) {
                    if (mIsSleepModeOn) {
                        mSleepModeService.biStopSleepMode()
                        mIsSleepModeOn = false
                        mCryDetectionButton.text = resources.getString(R.string.eventMonitor_sleepMode_on)
                    }
                    else {
                        mSleepModeService.biStartSleepMode()
                        mIsSleepModeOn = true
                        mCryDetectionButton.text = resources.getString(R.string.eventMonitor_sleepMode_off)
                    }
                }
            }
        }
    }

    /**
     * Fills the top-bar fields this activity inherits from this layout's ids. It hides the left
     * logo, label and centre logo, and shows the back button and icon group.
     */
    override fun initTopBar() {
        mTopBar = findViewById<ConstraintLayout>(R.id.cl_eventMonitor_topBar)
        mTopBarLogoLeft = findViewById<ImageView>(R.id.iv_topBar_logoLeft)
        mTopBarBack = findViewById<LinearLayout>(R.id.ll_topBar_back)
        mTopBarLabel = findViewById<TextView>(R.id.tv_topBar_label)
        mTopBarLogoCenter = findViewById<ImageView>(R.id.iv_topBar_logoCenter)
        mTopBarIconGroup = findViewById<LinearLayout>(R.id.ll_topBar_iconGroup)
        mTopBarMore = findViewById<LinearLayout>(R.id.ll_topBar_more)

        mTopBarMoreImage = findViewById<ImageView>(R.id.iv_topBar_moreImage)
        mTopBarMoreText = findViewById<TextView>(R.id.tv_topBar_moreText)
        mTopBarTemperature = findViewById<TextView>(R.id.tv_topBar_temperature)
        mTopBarBluetooth = findViewById<ImageView>(R.id.iv_topBar_bluetooth)
        mTopBarBattery = findViewById<ImageView>(R.id.iv_topBar_battery)

        mTopBarLogoLeft.visibility = View.GONE
        mTopBarBack.visibility = View.VISIBLE
        mTopBarLabel.visibility = View.GONE
        mTopBarLogoCenter.visibility = View.GONE
        mTopBarIconGroup.visibility = View.VISIBLE

        // Dims the More item's image and text to 0.4 alpha with the bottom-bar icon colour.
        mTopBarMoreImage.setAlpha(0.4f)
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        mTopBarMoreText.setAlpha(0.4f)
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    /**
     * These flags let the layout draw behind the status and navigation bars, so the three
     * listeners below turn the system insets back into margins.
     */
    override fun setupInsets() {
        mRoot.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // Only the top inset is applied, pushing the top bar below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(mTopBar, OnApplyWindowInsetsListener { view, inset ->
            setMarginTop(mTopBar, inset.systemWindowInsetTop)

            // clients must return the inset (we didn't consume any insets)
            inset
        })

        // Only the bottom inset is applied, lifting the wrapper above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper, OnApplyWindowInsetsListener { view, inset ->
            setMarginBottom(mWrapper, inset.systemWindowInsetBottom)

            // clients must return the inset (we didn't consume any insets)
            inset
        })

        ViewCompat.setOnApplyWindowInsetsListener(mInnerWrapper, OnApplyWindowInsetsListener { view, inset ->
            inset.let {
                // The top margin sums the status-bar inset, the top-bar height and the extra
                // margin. For example, 63 + 168 + 48 gives 279 px. Each dimension is converted
                // from float pixels with toInt, which truncates.
                setMarginTop(mInnerWrapper, it.systemWindowInsetTop +
                        resources.getDimension(R.dimen.topBar_height).toInt() +
                        resources.getDimension(R.dimen.eventMonitor_innerWrapper_marginTop).toInt()
                )
            }
            // clients must return the inset (we didn't consume any insets)
            inset
        })
    }

    /**
     * The single eventActive code picks which view changes. Codes 11 to 13 set the baseline label,
     * 14 to 16 set the state label, and 17 moves the gauge to noiseSample, so each event updates
     * one view. Any other code changes nothing.
     */
    private fun updateEventState(soundMotionData: SoundMotionData) {
        when(soundMotionData.eventActive) {
            SOUND_EVENT_SAMPLING_START -> {
                mCryDetectionBaseline.setBackgroundColor(ContextCompat.getColor(this, R.color.eventMonitor_color_samplingStart))
                mCryDetectionBaseline.text = resources.getString(R.string.eventMonitor_cryDetectionContainer_baselineContainer_state_running)
            }

            SOUND_EVENT_CRY_DETECTION_START -> {
                mCryDetectionBaseline.setBackgroundColor(ContextCompat.getColor(this, R.color.eventMonitor_color_cryDetectionStart))
                mCryDetectionBaseline.text = resources.getString(R.string.eventMonitor_cryDetectionContainer_baselineContainer_state_stopped)
            }

            // A canceled sampling looks the same as the start of cry detection: same colour, same
            // stopped text.
            SOUND_EVENT_SAMPLING_CANCELED -> {
                mCryDetectionBaseline.setBackgroundColor(ContextCompat.getColor(this, R.color.eventMonitor_color_cryDetectionStart))
                mCryDetectionBaseline.text = resources.getString(R.string.eventMonitor_cryDetectionContainer_baselineContainer_state_stopped)
            }

            SOUND_EVENT_STATE_IDLE -> {
                mCryDetectionState.setBackgroundColor(ContextCompat.getColor(this, R.color.eventMonitor_color_stateIdle))
                mCryDetectionState.text = resources.getString(R.string.eventMonitor_cryDetectionContainer_stateContainer_stateIdle)
            }

            SOUND_EVENT_STATE_PENDING -> {
                mCryDetectionState.setBackgroundColor(ContextCompat.getColor(this, R.color.eventMonitor_color_statePending))
                mCryDetectionState.text = resources.getString(R.string.eventMonitor_cryDetectionContainer_stateContainer_statePending)
            }

            SOUND_EVENT_STATE_ACTIVE -> {
                mCryDetectionState.setBackgroundColor(ContextCompat.getColor(this, R.color.eventMonitor_color_stateActive))
                mCryDetectionState.text = resources.getString(R.string.eventMonitor_cryDetectionContainer_stateContainer_stateActive)
            }

            SOUND_EVENT_CRY_DETECTION_VAL -> {
                // noiseSample is converted with toFloat for the gauge, so an event with code 17
                // sets only the level and leaves both labels as they were.
                mCryDetectionLevel.speedTo(soundMotionData.noiseSample.toFloat())
            }
        }
    }

    /**
     * Reads the running state from the service and sets the flag and button label to match. Before
     * binding completes it does nothing.
     */
    private fun initSleepMode() {
        if (mSleepModeServiceBound) {
            if (mSleepModeService.biIsSleepModeOn()) {
                mIsSleepModeOn = true
                mCryDetectionButton.text = resources.getString(R.string.eventMonitor_sleepMode_off)
            }
            else {
                mIsSleepModeOn = false
                mCryDetectionButton.text = resources.getString(R.string.eventMonitor_sleepMode_on)
            }
        }
    }

    /**
     * These codes are compared against SoundMotionData.eventActive in updateEventState, and no two
     * share a value.
     */
    companion object {
        private const val SOUND_EVENT_CRY_DETECTION_START = 12
        private const val SOUND_EVENT_CRY_DETECTION_VAL = 17
        private const val SOUND_EVENT_SAMPLING_CANCELED = 13
        private const val SOUND_EVENT_SAMPLING_START = 11
        private const val SOUND_EVENT_STATE_ACTIVE = 16
        private const val SOUND_EVENT_STATE_IDLE = 14
        private const val SOUND_EVENT_STATE_PENDING = 15
        private const val TAG = "EventMonitorActivity"
    }
}
