/*
 * Shows a NumberPicker whose range comes from the min and max extras, optionally labelled with
 * string extras, and hands the chosen integer back to the caller through setResult when OK is
 * pressed. The chosen value is kept in mSelectedValue, which is seeded from the intent and then
 * follows every wheel change. While the screen is alive it binds two services from onStart to
 * onStop, and it registers two broadcast receivers from onResume to onPause, so device, alert and
 * sampling updates reach the top bar and dialog helpers only while the screen is in the
 * foreground. Whenever the connection service says no device is linked, it returns the user to
 * MainActivity with tab extra 3; this happens on bind, on resume, and on connect-fail or
 * disconnect broadcasts.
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
 * Acts as its own click listener, so a single onClick dispatches back, more and OK by view id.
 */
class NumberPickerActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout

    private lateinit var mNumberPicker: NumberPicker

    private lateinit var mBtnOk: Button

    /**
     * Only this field is returned on OK. It starts from EXTRA_SELECTED_VALUE, is replaced by the
     * picker's clamped value, and then tracks each wheel move.
     */
    private var mSelectedValue: Int = 0

    /**
     * Stays true until the first analog-data broadcast. That reading only refreshes the top bar
     * and skips checkTemperature; later readings are checked. Nothing resets it on resume, so only
     * the first reading in this activity instance is skipped.
     */
    private var mIgnoreTemperatureAlert = true

    /**
     * The filters and receivers are built in onCreate and used in onResume and onPause, so the
     * non-null assertions at registration rely on onCreate having run first.
     */
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null

    /**
     * Set only in onServiceConnected. Binding is asynchronous, so the paired flag lets onResume
     * skip the link check until the binder has arrived.
     */
    private var mSystemControlService: SystemControlService? = null
    private var mSystemControlServiceBound: Boolean = false
    /**
     * On connect it checks the device link at once. If the device is linked, it refreshes the top
     * bar and asks for analog data. If not, it dismisses the update dialog and sends the user back
     * to MainActivity.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true

            // We've bound to the service, cast the IBinder and get the service instance
            val binder: SystemControlService.LocalBinder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()

            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()
                    val intent = Intent(applicationContext, MainActivity::class.java).apply {
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front
                        // and removes the activities above it, this one included, rather than
                        // stacking a new instance.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("extra_name_req_act_tab", 3)
                    }
                    startActivity(intent)
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }
    /**
     * The flag is cleared here because Android does not call onServiceDisconnected for a
     * deliberate unbind, only for a lost connection.
     */
    private fun unbindSystemControlService() {
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    /**
     * Assigned only in onServiceConnected, so reading it before the first connection throws
     * UninitializedPropertyAccessException. Check mSleepModeServiceBound first.
     */
    private lateinit var mSleepModeService: SleepModeService
    private var mSleepModeServiceBound: Boolean = false
    private val mSleepModeServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to the service, cast the IBinder and get the service instance
            val binder: SleepModeService.LocalBinder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        // Only the flag is cleared; the lateinit reference keeps pointing at the old service
        // instance.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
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

    /**
     * initTopBar must run before the click listeners and setupInsets, because it assigns the
     * mTopBar views they use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_picker)

        initTopBar()
        mRoot = findViewById(R.id.fl_numberPicker_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.cl_numberPicker_wrapper)

        // Missing min and max extras both default to 0, which gives a one-position wheel holding
        // only 0.
        val min = intent.getIntExtra(EXTRA_MIN_VALUE, 0)
        val max = intent.getIntExtra(EXTRA_MAX_VALUE, 0)
        // If labels are supplied, NumberPicker requires at least max - min + 1 of them or it
        // throws IllegalArgumentException. With min 1 and max 5 that means five labels, and the
        // first label is shown for value 1.
        val displayValues = intent.getStringArrayExtra(EXTRA_DISPLAY_VALUES)
        mSelectedValue = intent.getIntExtra(EXTRA_SELECTED_VALUE, 0)

        Log.d(TAG, "mSelectedValue: $mSelectedValue")

        mNumberPicker = findViewById(R.id.np_numberPicker_numberPicker)
        mNumberPicker.wrapSelectorWheel = false
        mNumberPicker.minValue = min
        mNumberPicker.maxValue = max
        mNumberPicker.value = mSelectedValue
        // For example, EXTRA_SELECTED_VALUE 9 with a range of 0..5 is shown and stored as 5.
        mSelectedValue = mNumberPicker.value
        // OK returns whatever is held here. If the wheel is never moved, that is the value passed
        // in through EXTRA_SELECTED_VALUE, clamped into min..max.
        mNumberPicker.setOnValueChangedListener { picker, oldVal, newVal ->
            mSelectedValue = newVal
        }

        mBtnOk = findViewById(R.id.btn_numberPicker_ok)

        Log.d(TAG, "min: $min, max: $max")
        // Labels change only what the wheel shows. The result sent back is still the integer
        // value, never the label string.
        if (displayValues != null) {
            for (value in displayValues) {
                Log.d(TAG, "$value")
            }
            mNumberPicker.displayedValues = displayValues
        }
        else {
            Log.d(TAG, "display values is null")
        }

        // mTopBarBack and mTopBarMore exist only because initTopBar ran above.
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)
        mBtnOk.setOnClickListener(this)

        mSantiControlIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_SOUND_MOTION_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        // Each handled action is read with a non-null cast, so every broadcast of those actions
        // must carry its parcelable extra of the named type.
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac})")
                        updateTopBarIconGroup(null, 258)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                        // A failed connect and a disconnect take the same route as the bind-time
                        // check: back to MainActivity with tab extra 3.
                        val intent = Intent(context, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("extra_name_req_act_tab", 3)
                        }
                        startActivity(intent)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        val intent = Intent(context, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("extra_name_req_act_tab", 3)
                        }
                        startActivity(intent)
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        val analogData = data.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)")
                        updateTopBarIconGroup(analogData, null)
                        // The first reading after creation is taken for display only; see
                        // mIgnoreTemperatureAlert.
                        if (mIgnoreTemperatureAlert) {
                            mIgnoreTemperatureAlert = false
                        } else {
                            checkTemperature(analogData)
                        }
                    }
                    "com.zenvavan.android.ACTION_SOUND_MOTION_DATA_RECEIVED" -> {
                        val soundMotionData = data.getParcelableExtra<Parcelable>("EXTRA_SOUND_MOTION_DATA") as SoundMotionData
                        Log.d(TAG, "<-- SystemControlService.ACTION_SOUND_MOTION_DATA_RECEIVED(sound motion data: $soundMotionData)")
                        checkSoundAndMotion(soundMotionData)
                    }
                    else -> {}
                }
            }
        }

        mSleepModeIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }
        // Sound and motion detections both end in checkSoundAndMotion, but each reads its data
        // from a different extra key.
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        val soundMotionData = data.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundMotionData)")
                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val soundMotionData = data.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $soundMotionData)")
                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // The milliseconds value is only logged. The seconds value, which defaults
                        // to 0 when absent, drives the sampling dialog's progress.
                        val millis = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $millis)")
                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val millis = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $millis)")
                        // When sampling expires, the sampling dialog is closed; neither received
                        // value is used beyond logging.
                        hideSleepModeSamplingDialog()
                    }
                    else -> {}
                }
            }
        }

        setupInsets()
    }

    /**
     * Bound here and unbound in onStop, so the connections last from visible to hidden.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        // Bind to Service
        bindSystemControlService()
        bindSleepModeService()
    }

    /**
     * Binding completes asynchronously, so on the first resume the flag is normally still false
     * and onServiceConnected does the link check instead. On later resumes the existing binding is
     * checked right here.
     */
    override fun onResume() {

        super.onResume()
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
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

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app. Registering here
        // and unregistering in onPause keeps the two calls paired across every pause and resume.
        ContextCompat.registerReceiver(this, mSantiControlReceiver, mSantiControlIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mSleepModeReceiver, mSleepModeIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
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
        // Unbind from the services
        unbindSystemControlService()
        unbindSleepModeService()
    }

    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.ll_topBar_back -> {
                // This finishes without setResult, so the caller receives RESULT_CANCELED with no
                // data and the wheel position is discarded.
                super.onBackPressed()
            }
            R.id.ll_topBar_more -> {
                // Same return route as the disconnect handling, but it asks MainActivity for tab
                // 4.
                val intent = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("extra_name_req_act_tab", 4)
                }
                startActivity(intent)
            }
            R.id.btn_numberPicker_ok -> {
                // The result uses the same key as the input extra, so a caller can pass the value
                // straight back in next time.
                val intent = Intent().apply {
                    putExtra(EXTRA_SELECTED_VALUE, mSelectedValue)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Assigns the shared top-bar fields from this layout, shows only the back control and the icon
     * group, and dims the more control's image and text to 0.4 alpha in the bottom-bar icon
     * colour.
     */
    override fun initTopBar() {

        mTopBar = findViewById(R.id.cl_numberPicker_topBar)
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
        mTopBarMoreImage.apply {
            alpha = 0.4f
            setColorFilter(ContextCompat.getColor(this@NumberPickerActivity, R.color.colorBottomBarIcon))
        }
        mTopBarMoreText.apply {
            alpha = 0.4f
            setTextColor(ContextCompat.getColor(this@NumberPickerActivity, R.color.colorBottomBarIcon))
        }
    }

    /**
     * The root is laid out behind the status and navigation bars. The top bar is then pushed down
     * by the top inset and the wrapper lifted by the bottom inset as margins. Each listener
     * returns the insets unchanged, so they keep propagating.
     */
    override fun setupInsets() {

        mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { v, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { v, insets ->
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }

    companion object {

        private const val TAG = "NumPickerActivity"

        /**
         * Used both as the incoming starting value and as the key of the returned result.
         */
        const val EXTRA_SELECTED_VALUE = "NumberPickerActivity.EXTRA_SELECTED_VALUE"

        const val EXTRA_MIN_VALUE = "NumberPickerActivity.EXTRA_MIN_VALUE"
        const val EXTRA_MAX_VALUE = "NumberPickerActivity.EXTRA_MAX_VALUE"
        const val EXTRA_DISPLAY_VALUES = "NumberPickerActivity.EXTRA_DISPLAY_VALUES"
    }
}
