/*
 * Shows three wheels for choosing an hour, minute and second count, preset from intent extras, and
 * returns the chosen values under the same extra keys when OK is tapped. While visible, the
 * activity keeps a top bar in sync with a device connection. It binds SystemControlService and
 * SleepModeService from onStart to onStop, and listens to their broadcasts from onResume to
 * onPause. Those broadcasts refresh the top bar, pass sound, motion and temperature data to
 * base-class checks, and update or hide a sampling dialog. Whenever the connection is reported
 * lost, it sends the user to MainActivity with tab extra 3.
 */
package com.zenvavan.android.activities

import android.app.Activity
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
import android.widget.NumberPicker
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
 * Acts as its own click listener: the back button, the more button and OK all route to onClick,
 * which branches on the view id.
 */
class DurationPickerActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val TAG = "DurPickerActivity"
        /**
         * These three keys are read from the starting intent and written again into the result
         * intent, so the caller sends and reads both through these constants.
         */
        const val EXTRA_HOUR = "NumberPickerActivity.EXTRA_HOUR"
        const val EXTRA_MIN = "NumberPickerActivity.EXTRA_MIN"
        const val EXTRA_SEC = "NumberPickerActivity.EXTRA_SEC"
    }

    private lateinit var mRoot: FrameLayout

    private lateinit var mWrapper: ConstraintLayout
    /**
     * Mirrors the hour wheel; set from the intent in onCreate, then only by the wheel's change
     * listener, and read when OK is tapped.
     */
    private var mSelectedHour = 0
    private var mSelectedMin = 0
    private var mSelectedSec = 0
    private lateinit var mHourPicker: NumberPicker
    private lateinit var mMinPicker: NumberPicker
    private lateinit var mSecPicker: NumberPicker
    private lateinit var mBtnOk: Button

    // Variable about top bar
    private var mIgnoreTemperatureAlert = true

    // Variables about System Control Service
    private var mSystemControlService: SystemControlService? = null
    /**
     * Set true only in onServiceConnected and cleared on disconnect or unbind; onResume reads it
     * to decide whether the service can be queried yet.
     */
    private var mSystemControlServiceBound = false
    private var mSantiControlIntentFilter: IntentFilter? = null
    /**
     * Created once in onCreate, then registered in each onResume and unregistered in each onPause.
     */
    private var mSantiControlReceiver: BroadcastReceiver? = null

    // Variables about service connection
    private val mConnection = object : ServiceConnection {
        // The cast to LocalBinder only holds because the service hands out that binder type in
        // this process; any other binder would throw ClassCastException here.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()

            mSystemControlService?.let {
                // Runs the same connected/lost check as onResume, so the top bar is refreshed
                // whichever of the two happens after binding completes.
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    // The reply comes back as ACTION_ANALOG_DATA_RECEIVED, whose handler skips the
                    // temperature check for this first reading.
                    mSystemControlService?.biGetAnalogData()   // get first analog for conn icon, battery / temperature
                } else {  // connection lost
                    hideUpdateAvailableDialog()
                    val intent = Intent(this@DurationPickerActivity.applicationContext, MainActivity::class.java).apply {
                        // With SINGLE_TOP and CLEAR_TOP, a running MainActivity is brought forward
                        // and gets the intent, and activities above it, this one included, are
                        // finished.
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        putExtra("extra_name_req_act_tab", 3)
                    }
                    startActivity(intent)
                }
            }
        }

        // Android calls this only when the service's process is lost, not on a normal unbind;
        // dropping the reference stops later calls on a dead service.
        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    // SleepModeService
    private lateinit var mSleepModeService: SleepModeService
    /**
     * mSleepModeService is lateinit and assigned only in the callback below, so reading it before
     * the connection arrives throws UninitializedPropertyAccessException.
     */
    private var mSleepModeServiceBound = false
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    // Methods about service binding
    private fun bindSystemControlService() {  // Binding System Contol Service
        // BIND_AUTO_CREATE starts the service if it isn't running; the binder arrives later
        // through mConnection, not on return from this call.
        Intent(this, SystemControlService::class.java).also { intent -> bindService(intent, mConnection, Context.BIND_AUTO_CREATE) }
    }

    private fun unbindSystemControlService() {  // Unbinding System Contol Service
        unbindService(mConnection)
        // The flag is cleared here by hand because onServiceDisconnected isn't called for an
        // ordinary unbind.
        mSystemControlServiceBound = false
    }

    private fun bindSleepModeService() {
        Intent(this, SleepModeService::class.java).also { intent -> bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE) }
    }

    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }

    // Methods about activity lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be inflated before any findViewById below, including those in
        // initTopBar.
        setContentView(R.layout.activity_duration_picker)

        //---Top Bar---
        initTopBar()

        //---Main Frame---
        mRoot = findViewById(R.id.fl_durationPicker_root)

        setBackground(mRoot)

        //---Wrapper---
        mWrapper = findViewById(R.id.cl_durationPicker_wrapper)

        // Get duration from intent
        val intent = intent
        // A missing extra gives 0, so an intent without extras opens the picker at 0:00:00.
        mSelectedHour = intent.getIntExtra(EXTRA_HOUR, 0)
        mSelectedMin = intent.getIntExtra(EXTRA_MIN, 0)
        mSelectedSec = intent.getIntExtra(EXTRA_SEC, 0)

        //---The Hour NumberPicker---
        mHourPicker = findViewById(R.id.np_durationPicker_hourContainer_hour)
        // With wrapping off, scrolling stops at the ends instead of jumping from 24 back to 0.
        mHourPicker.wrapSelectorWheel = false
        mHourPicker.minValue = 0
        mHourPicker.maxValue = 24
        mHourPicker.value = mSelectedHour
        // Only user scrolling fires this listener; the programmatic value set above doesn't, so
        // mSelectedHour keeps the intent's value until the wheel is moved.
        mHourPicker.setOnValueChangedListener { _, _, newValue ->
            mSelectedHour = newValue
        }

        //---The Min NumberPicker---
        mMinPicker = findViewById(R.id.np_durationPicker_minContainer_min)
        mMinPicker.wrapSelectorWheel = false
        mMinPicker.minValue = 0
        // The range is inclusive: 0 to 60 gives 61 selectable values.
        mMinPicker.maxValue = 60
        mMinPicker.value = mSelectedMin
        mMinPicker.setOnValueChangedListener { _, _, newValue ->
            mSelectedMin = newValue
        }

        //---The Sec NumberPicker---
        mSecPicker = findViewById(R.id.np_durationPicker_secContainer_sec)
        mSecPicker.wrapSelectorWheel = false
        mSecPicker.minValue = 0
        // Same inclusive 0 to 60 range as the minute wheel.
        mSecPicker.maxValue = 60
        mSecPicker.value = mSelectedSec
        mSecPicker.setOnValueChangedListener { _, _, newValue ->
            mSelectedSec = newValue
        }

        //---Button OK---
        mBtnOk = findViewById(R.id.btn_durationPicker_ok)

        //---Attach Listeners---
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)
        mBtnOk.setOnClickListener(this)

        // Filter for SystemControlReceiver
        mSantiControlIntentFilter = IntentFilter().apply {
            // These strings must match the branches of the receiver's when exactly; an action
            // added here without a branch is received and ignored.
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_SOUND_MOTION_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }

        // Broadcast receiver for SystemControlService
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // Assumes the sender always puts a BleDevice under EXTRA_BLEDEVICE; a
                        // missing extra makes this cast throw inside onReceive.
                        val mac = (data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice).mac
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: $mac)")

                        updateTopBarIconGroup(null, 258)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED",
                    "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {  // connection lost
                        // Same redirect as in onServiceConnected, taken for both a failed and a
                        // dropped connection.
                        val i = Intent(context, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            putExtra("extra_name_req_act_tab", 3)
                        }
                        startActivity(i)
                    }
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {  // Top bar - battery icon, temperature
                        val parcel = data.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $parcel)")

                        // Battery and temperature icons are refreshed for every reading, including
                        // the first.
                        updateTopBarIconGroup(parcel, null)

                        // Only the first reading after onCreate skips checkTemperature, because
                        // the flag is never set back to true; each later reading is checked.
                        if (mIgnoreTemperatureAlert) mIgnoreTemperatureAlert = false
                        else checkTemperature(parcel)
                    }
                    "com.zenvavan.android.ACTION_SOUND_MOTION_DATA_RECEIVED" -> {
                        val parcel = data.getParcelableExtra<Parcelable>("EXTRA_SOUND_MOTION_DATA") as SoundMotionData
                        Log.d(TAG, "<-- SystemControlService.ACTION_SOUND_MOTION_DATA_RECEIVED(sound motion data: $parcel)")
                        // Sound and motion readings from the control service go through the same
                        // check as the sleep-mode broadcasts below.
                        checkSoundAndMotion(parcel)
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }
                }
            }
        }

        // Filter for SleepModeReceiver
        mSleepModeIntentFilter = IntentFilter().apply {
            // Filter for the sleep-mode broadcasts; the receiver below handles each of these four
            // actions.
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }

        // Broadcast receiver for SleepModeService
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val parcel = data.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $parcel)")

                        // Motion and sound detections both end in checkSoundAndMotion, so they
                        // differ only in which extra key carries the data.
                        checkSoundAndMotion(parcel)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        val parcel = data.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $parcel)")

                        checkSoundAndMotion(parcel)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // The millisecond value is only logged; the dialog is driven by the
                        // seconds value alone.
                        val mills = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $mills)")

                        // The first argument is always 20 here; only sec changes from one
                        // broadcast to the next.
                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val mills = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        // EXTRA_SEC is read here just for the log line.
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: ${data.getIntExtra("EXTRA_SEC", 0)}, milliseconds: $mills)")
                        // Finish Sleep Sampling
                        hideSleepModeSamplingDialog()
                    }
                }
            }
        }

        // Must run after mTopBar, mRoot and mWrapper are assigned, since the inset listeners use
        // them.
        setupInsets()
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        // Binding here and unbinding in onStop keeps each bind paired with one unbind per visible
        // period.
        bindSystemControlService()
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()

        // On a first resume the binding is usually still pending, so this branch is skipped and
        // onServiceConnected performs the check instead.
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()   // get first analog for conn icon, battery / temperature
                } else {  // connection lost
                    hideUpdateAvailableDialog()
                    val intent = Intent(this@DurationPickerActivity, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        putExtra("extra_name_req_act_tab", 3)
                    }
                    startActivity(intent)
                }
            }
        }

        // Register SystemControlReceiver
        registerReceiver(mSantiControlReceiver, mSantiControlIntentFilter)

        // Register SleepModeReceiver
        registerReceiver(mSleepModeReceiver, mSleepModeIntentFilter)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        // Unregister SystemControlReceiver
        unregisterReceiver(mSantiControlReceiver)

        // Unregister SleepModeReceiver
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        // Both unbinds run on every stop and match the binds made in onStart.
        unbindSystemControlService()
        unbindSleepModeService()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            //---Top Bar---
            R.id.ll_topBar_back -> super.onBackPressed()
            R.id.ll_topBar_more -> {
                val i = Intent(this@DurationPickerActivity, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Same navigation as the connection-lost redirect, but with tab extra 4.
                    putExtra("extra_name_req_act_tab", 4)
                }
                startActivity(i)
            }
            R.id.btn_durationPicker_ok -> {
                val intent = Intent().apply {
                    putExtra(EXTRA_HOUR, mSelectedHour)
                    putExtra(EXTRA_MIN, mSelectedMin)
                    putExtra(EXTRA_SEC, mSelectedSec)
                }
                // The result must be set before finish so the caller receives the three values
                // along with RESULT_OK.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Assigns the base-class top bar fields; it has to run before onCreate attaches click
     * listeners to mTopBarBack and mTopBarMore.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_durationPicker_topBar)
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

        // Only the back button and the status icon group stay visible; the left logo, label and
        // center logo are hidden.
        mTopBarLogoLeft.visibility = View.GONE
        mTopBarBack.visibility = View.VISIBLE
        mTopBarLabel.visibility = View.GONE
        mTopBarLogoCenter.visibility = View.GONE
        mTopBarIconGroup.visibility = View.VISIBLE
        // The more button's image and text are dimmed to 40% opacity and tinted with the
        // bottom-bar icon color.
        mTopBarMoreImage.alpha = 0.4F
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        mTopBarMoreText.alpha = 0.4F
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    /**
     * The layout flags let content draw under the status and navigation bars, and the two
     * listeners then push the bar and wrapper back in.
     */
    override fun setupInsets() {
        @Suppress("DEPRECATION")
        mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // The top bar's top margin is set to the status bar height, so the bar sits just below it.
        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            // Insets are returned unconsumed, so other views in the hierarchy still receive them.
            insets
        }

        // The wrapper's bottom margin is set to the bottom inset, which keeps the OK button above
        // the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets ->
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }

}
