/*
 * Shows and edits a temperature-alert setting: an on/off switch and a two-thumb range bar whose
 * values are committed to shared preferences each time they change. While the screen is started it
 * is bound to two services, and while it is resumed it holds two non-exported broadcast receivers.
 * The system-control receiver refreshes the top bar from analog data, passes every report after
 * the first to checkTemperature, and sends the user back to MainActivity when the link drops or
 * fails. The sleep-mode receiver forwards sound and motion data and drives the sampling progress
 * dialog. onResume reloads the stored switch and range values and redraws the enabled or disabled
 * styling.
 */
package com.zenvavan.android.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.utils.RangeSeekBar

class TemperatureActivity : BaseActivity(), View.OnClickListener {
    companion object {
        private const val TAG = "SoundEventActivity"
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mHeader: LinearLayout
    private lateinit var mTempContainerText: TextView
    private lateinit var mSwitchContainer: FrameLayout
    private lateinit var mSwitch: ToggleButton
    private lateinit var mValBelowText: TextView
    private lateinit var mValBelow: TextView
    private lateinit var mValAboveText: TextView
    private lateinit var mValAbove: TextView
    private lateinit var mTempRangeSeekBar: RangeSeekBar<Int>
    private lateinit var mLabelBelow: TextView
    private lateinit var mLabelAbove: TextView

    /**
     * Starts true so that the first ACTION_ANALOG_DATA_RECEIVED after creation only updates the
     * top bar and is not checked. It is set false then and never set back to true here, so later
     * pause/resume cycles of the same instance do not skip a report again.
     */
    private var mIgnoreTemperatureAlert = true
    /**
     * Set true only in onServiceConnected. Binding is asynchronous, so this can still be false on
     * the first onResume; in that case onServiceConnected runs the same connected/not-connected
     * check that onResume would have run.
     */
    private var mSystemControlServiceBound = false
    private var mSystemControlService: SystemControlService? = null
    private var mSystemControlIntentFilter: IntentFilter? = null
    private var mSystemControlReceiver: BroadcastReceiver? = null
    /**
     * On connect, takes the service from the in-process binder and checks the device link. If the
     * link is down, it hides the update dialog and returns to MainActivity with tab extra 3. If
     * the link is up, it sets the top bar's BLE state and calls biGetAnalogData on the service.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            // The cast only succeeds if the bound service returns its LocalBinder; any other
            // binder type throws ClassCastException here.
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()
            mSystemControlService?.let {
                when (it.biIsConnected()) {
                    false -> {
                        hideUpdateAvailableDialog()

                        val intent = Intent(applicationContext, MainActivity::class.java).apply {
                            // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task
                            // is reused and receives the intent through onNewIntent. Activities
                            // above it, including this one, are finished.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            putExtra("extra_name_req_act_tab", 3)
                        }
                        startActivity(intent)
                    }

                    true -> {
                        updateTopBarIconGroup(bleState = 258)
                        mSystemControlService?.biGetAnalogData()
                    }
                }
            }
        }

        // Android calls this only when the service connection is lost unexpectedly, not after
        // unbindService. That is why the unbind helpers clear the bound flag themselves.
        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }
    private fun unbindSystemControlService() {
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    private var mSleepModeServiceBound = false
    private var mSleepModeService: SleepModeService? = null
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null
    /**
     * Only stores the SleepModeService instance and the bound flag; the sleep-mode events this
     * screen reacts to come through mSleepModeReceiver instead.
     */
    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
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
     * Receivers and filters are only built here; they are registered in onResume and unregistered
     * in onPause, so they exist before the first onResume needs them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temperature)

        // Must run before the top-bar click listeners and setupInsets below, because both use the
        // top-bar views that this call assigns.
        initTopBar()
        mRoot = findViewById(R.id.fl_temperatureSettings_root)
        setBackground(mRoot)

        mWrapper = findViewById(R.id.cl_temperatureSettings_wrapper)
        mHeader = findViewById(R.id.ll_temperatureSettings_header)

        mTempContainerText = findViewById(R.id.tv_temperatureSettings_tempContainer_text)
        mValBelowText = findViewById(R.id.tv_temperatureSettings_tempContainer_valBelowText)
        mValBelow = findViewById(R.id.tv_temperatureSettings_tempContainer_valBelow)
        mValAboveText = findViewById(R.id.tv_temperatureSettings_tempContainer_valAboveText)
        mValAbove = findViewById(R.id.tv_temperatureSettings_tempContainer_valAbove)
        mTempRangeSeekBar = findViewById(R.id.rsb_temperatureSettings_tempContainer_rangeSeekBar)
        mLabelBelow = findViewById(R.id.ll_temperatureSettings_tempContainer_labelContainer_below)
        mLabelAbove = findViewById(R.id.ll_temperatureSettings_tempContainer_labelContainer_above)

        // On/Off Switch
        mSwitchContainer = findViewById(R.id.fl_temperatureSettings_tempContainer_headingContainer_switchContainer)
        mSwitch = findViewById(R.id.tb_temperatureSettings_tempContainer_headingContainer_switch)
        // Also fires when onResume assigns isChecked and the stored value differs from the current
        // state. The value is written with commit(), which writes synchronously on the UI thread.
        // The key string must match wherever this setting is read.
        mSwitch.setOnCheckedChangeListener { _, checked ->
            // Save the state of the temperature warning switch
            mIsTempWarningOn = checked
            mSharedPref!!.edit().apply {
                putBoolean("pref_key_temperature_waring", checked)
            }.commit()

            // This styling mirrors the block in onResume; change both together, or the screen will
            // look different after a toggle than after a resume.
            if (checked) {
                mSwitchContainer.setBackgroundResource(R.drawable.switch_shadow)
                mTempRangeSeekBar.setEnabled(true)

                mTempContainerText.setTextColor(Color.WHITE)
                mValBelowText.setTextColor(Color.WHITE)
                mValBelow.setTextColor(Color.WHITE)
                mValAboveText.setTextColor(Color.WHITE)
                mValAbove.setTextColor(Color.WHITE)
                mLabelBelow.setTextColor(Color.WHITE)
                mLabelAbove.setTextColor(Color.WHITE)
            } else {
                // Resource id 0 removes the shadow background.
                mSwitchContainer.setBackgroundResource(0)
                mTempRangeSeekBar.setEnabled(false)

                mTempContainerText.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
                mValBelowText.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
                mValBelow.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
                mValAboveText.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
                mValAbove.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
                mLabelBelow.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
                mLabelAbove.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
            }
        }


        mTempRangeSeekBar.setNotifyWhileDragging(true)
        mTempRangeSeekBar.setOnRangeSeekBarChangeListener(object : RangeSeekBar.OnRangeSeekBarChangeListener<Int> {
            // Each callback stores both bounds, relabels them, and commits both keys. For example,
            // values 18 and 26 give mTempBelowVal=18, mTempAboveVal=26, labels "18°" and "26°",
            // and store pref_key_temperature_below=18 and pref_key_temperature_above=26.
            override fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<Int>, below: Int, above: Int) {
                Log.d(TAG, "Temperature below: $below, above: $above")
                mTempBelowVal = below
                mTempAboveVal = above
                mValBelow.text = "$mTempBelowVal°"
                mValAbove.text = "$mTempAboveVal°"

                mSharedPref!!.edit().apply {
                    putInt("pref_key_temperature_below", mTempBelowVal)
                    putInt("pref_key_temperature_above", mTempAboveVal)
                }.commit()
            }
        })

        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)


        // Santi Control Service related
        mSystemControlIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        mSystemControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // The non-null cast throws if the broadcast lacks EXTRA_BLEDEVICE, so
                        // senders of ACTION_CONNECT_SUCCESS must always include it.
                        val bleDevice =
                            data.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac})")

                        updateTopBarIconGroup(bleState = 258)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // Disconnect and connect-fail both lead to MainActivity with tab extra 3,
                        // the same destination as the not-connected case on bind.
                        val intent = Intent(context, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            putExtra("extra_name_req_act_tab", 3)
                        }
                        startActivity(intent)
                    }

                    "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                        val intent = Intent(context, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            putExtra("extra_name_req_act_tab", 3)
                        }
                        startActivity(intent)
                    }

                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        val analogData =
                            data.getParcelableExtra<AnalogData>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)")

                        updateTopBarIconGroup(aData = analogData)

                        // For example, with reports A, B and C after creation, A only updates the
                        // top bar, while B and C also go through checkTemperature.
                        if (mIgnoreTemperatureAlert) {
                            // Skip the first temperature report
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


        // The four sleep-mode actions feed sound/motion checks and the sampling dialog, whether or
        // not the temperature switch is on.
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
                        val soundData = data.getParcelableExtra<SoundMotionData>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundData)")
                        checkSoundAndMotion(soundData)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val motionData = data.getParcelableExtra<SoundMotionData>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $motionData)")
                        checkSoundAndMotion(motionData)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // Both extras default to 0 when absent; milliseconds is only logged, and
                        // only sec drives the dialog progress.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")
                        // Progress is sec out of the 20-second sampling time.
                        updateProgressOfSleepModeSamplingDialog(maxTime = 20, currentTime = sec)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        // Expiry closes the sampling dialog; the time extras are read only for the
                        // log line.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")
                        hideSleepModeSamplingDialog()
                    }
                }
            }
        }

        // Runs last because it attaches listeners to mRoot, mHeader, mWrapper and the top bar, all
        // of which are assigned above.
        setupInsets()
    }

    /**
     * BIND_AUTO_CREATE starts a service that is not already running. Each bind here is paired with
     * an unbind in onStop, so the service bindings last from start to stop.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        bindSystemControlService()
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()

        // Covers a resume after a pause without a stop, when the binding already exists and
        // onServiceConnected will not run again.
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                when (it.biIsConnected()) {
                    false -> {
                        hideUpdateAvailableDialog()

                        val intent = Intent(this, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            putExtra("extra_name_req_act_tab", 3)
                        }
                        startActivity(intent)
                    }

                    true -> {
                        updateTopBarIconGroup(bleState = 258)
                        mSystemControlService?.biGetAnalogData()
                    }
                }
            }
        }

        // The non-null assertions hold because onCreate always assigns both receivers and filters.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to these receivers. Each
        // registration is undone in onPause.
        ContextCompat.registerReceiver(this, mSystemControlReceiver!!, mSystemControlIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mSleepModeReceiver!!, mSleepModeIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Setting isChecked triggers the switch listener only if the state actually changes. The
        // explicit styling below also covers the case where the state is unchanged and the
        // listener does not run.
        mSwitch.isChecked = mIsTempWarningOn
        if (mSwitch.isChecked) {
            mSwitchContainer.setBackgroundResource(R.drawable.switch_shadow)
            mTempRangeSeekBar.setEnabled(true)

            mTempContainerText.setTextColor(Color.WHITE)
            mValBelowText.setTextColor(Color.WHITE)
            mValBelow.setTextColor(Color.WHITE)
            mValAboveText.setTextColor(Color.WHITE)
            mValAbove.setTextColor(Color.WHITE)
            mLabelBelow.setTextColor(Color.WHITE)
            mLabelAbove.setTextColor(Color.WHITE)
        } else {
            mSwitchContainer.setBackgroundResource(0)
            mTempRangeSeekBar.setEnabled(false)

            mTempContainerText.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
            mValBelowText.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
            mValBelow.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
            mValAboveText.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
            mValAbove.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
            mLabelBelow.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
            mLabelAbove.setTextColor(ContextCompat.getColor(this, R.color.colorTextDisabled))
        }

        // Restores the stored bounds so the bar and the two labels below show the same numbers
        // after a resume.
        mTempRangeSeekBar.setSelectedMinValue(mTempBelowVal)
        mTempRangeSeekBar.setSelectedMaxValue(mTempAboveVal)

        mValBelow.text = mTempBelowVal.toString() + "°"
        mValAbove.text = mTempAboveVal.toString() + "°"
    }

    /**
     * Broadcasts sent while paused are not received, so analog reports from that period are
     * neither shown nor checked.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        unregisterReceiver(mSystemControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    /**
     * Matches the binds in onStart; unbinding without a prior bind would throw
     * IllegalArgumentException.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        unbindSystemControlService()
        unbindSleepModeService()
    }

    /**
     * The back button defers to the default back behavior. The More button goes to MainActivity
     * with tab extra 4 and the same clear-top/single-top flags as the disconnect paths.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_topBar_back -> {
                super.onBackPressed()
            }

            R.id.ll_topBar_more -> {
                val intent = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("extra_name_req_act_tab", 4)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Initialize the top bar
     */
    override fun initTopBar() {
        // Hides the left logo, label and center logo, shows the back button and icon group, and
        // dims the More button to 40% alpha with the bottom-bar icon color.
        mTopBar = findViewById(R.id.cl_temperatureSettings_topBar)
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

        mTopBarMoreImage.alpha = 0.4F
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        mTopBarMoreText.alpha = 0.4F
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    /**
     * Use this to make your activity full screen and have content
     * all the way down to bottom behind the system nav bar. To prevent
     * your keyboard from pushing up content laid out with it, you can
     * bind to the ViewCompat.onApplyWindowInsets() event and set an extra bottom
     * margin to the size of the keyboard.
     */
    override fun setupInsets() {
        // These flags let the layout extend under the status and navigation bars; the three
        // listeners below then push each view clear of those bars by the reported inset sizes.
        mRoot.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { view, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            // The insets are returned unchanged and not consumed, so other views still receive the
            // same values.
            insets
        }

        // Header top margin = status inset + top bar height + header margin. For example, a 24 px
        // inset, a 56 px bar and a 16 px margin give an 80 px margin, which keeps the header below
        // the top bar.
        ViewCompat.setOnApplyWindowInsetsListener(mHeader) { view, insets ->
            setMarginTop(mHeader, insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt() + resources.getDimension(
                R.dimen.temperatureSettings_header_marginTop).toInt())
            insets
        }

        // The bottom margin equals the navigation-bar inset, so the wrapper's content ends above
        // the system navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { view, insets ->
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }
}
