/*
 * Hosts a screen of developer switches and shortcut buttons, and keeps its top bar and dialogs in
 * step with two bound services. The two switches save their state to a private preferences file
 * when flipped, and onResume reads that state back into the widgets. onStart binds
 * SystemControlService and SleepModeService and onStop unbinds them. onResume registers two
 * receivers and onPause unregisters them. The receivers turn service broadcasts into top-bar
 * updates, temperature and battery dialogs, sleep-sampling progress, or a return to MainActivity.
 */
package com.zenvavan.android.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

/**
 * Serves as the click listener for its own buttons, so every click handled here passes through
 * onClick and is matched by view id.
 */
class HiddenMenuActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mLogcatStartBtn: Button
    private lateinit var mLogcatDumpBtn: Button
    private lateinit var mEventMonitorStartBtn: Button
    private lateinit var mSignUpBtn: Button

    /**
     * Assigned once in onCreate. Later reads use !!, so they depend on onCreate having run first.
     */
    private var mSharedPrefHiddenMenu: SharedPreferences? = null
    /**
     * Written by the OTA switch listener and reloaded from preferences on every onResume, so the
     * saved value wins after the screen comes back.
     */
    private var mIsOTATestApiOn: Boolean = false

    // 溫度警告不顯示
    private var mIgnoreTemperatureAlert = true

    // System control service 物件
    private var mSystemControlService: SystemControlService? = null
    // Tags if system control service binding has been bond
    private var mSystemControlServiceBound: Boolean = false
    // System control service connection
    private val mConnection = object : ServiceConnection {
        // Runs after bindService in onStart. The cast works only if the binder is the service's
        // own LocalBinder. A connected device triggers a top-bar update and an analog-data
        // request; otherwise the update-available dialog is hidden.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Set first so that the onResume check sees the binding as live as soon as the service
            // reference exists.
            mSystemControlServiceBound = true
            mSystemControlService = (service as SystemControlService.LocalBinder).getService()

            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    // Update top bar connection status as connected
                    updateTopBarIconGroup(null, 258)

                    // Get the latest analog data from the binded service
                    mSystemControlService?.biGetAnalogData()
                }
                else {
                    hideUpdateAvailableDialog()
                }
            }
        }

        // Called when the bound service is lost unexpectedly, not when this activity unbinds,
        // which is why the unbind function clears the flag itself.
        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    // Function to bind system control service
    private fun bindSystemControlService() {
        // BIND_AUTO_CREATE starts the service if it is not already running and keeps it alive
        // while this binding exists.
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }
    // Function to unbind system control service
    private fun unbindSystemControlService() {
        // Paired with the bind in onStart. The flag is cleared here because onServiceDisconnected
        // is not called for an explicit unbind.
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    // System control service intent filter
    private var mSantiControlIntentFilter: IntentFilter? = null
    // System control broadcast receiver
    private var mSantiControlReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        // Registered in onResume without a handler, so it runs on the main thread and may touch
        // views directly.
        override fun onReceive(context: Context?, intent: Intent) {
            when(intent.action) {
                "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                    // The non-null cast expects the sender to include a BleDevice under this key;
                    // a missing extra throws here.
                    val device = intent.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                    Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${device.mac})")

                    // Update top bar connection status as connected
                    updateTopBarIconGroup(null, 258)
                }
                "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                    // Same rule as above: the broadcast must carry an AnalogData extra, or the
                    // cast throws before the top bar is touched.
                    val data = intent.getParcelableExtra<AnalogData>("EXTRA_ANALOG_DATA") as AnalogData
                    Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $data)")

                    // Update top bar icon group when new analog data comes
                    updateTopBarIconGroup(data, null)

                    // 溫度警告不顯示於首次確認
                    if (mIgnoreTemperatureAlert) {
                        // The flag starts true and is only ever cleared here. The top bar is still
                        // refreshed with the first reading, but only that first reading in this
                        // activity instance skips the temperature check.
                        mIgnoreTemperatureAlert = false
                        // Leaving onReceive here is what skips checkTemperature for that first
                        // reading.
                        return
                    }

                    // When new analog data comes, check temperature alert
                    checkTemperature(data)
                }
                "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED",
                "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                    // CLEAR_TOP with SINGLE_TOP means that if MainActivity is already in the task,
                    // the activities above it, this one included, are finished. The existing
                    // MainActivity then gets the intent through onNewIntent instead of a new
                    // instance being made. The extra carries 3 under the tab key.
                    val intentToMainAct = Intent(context, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra("extra_name_req_act_tab", 3)
                    }
                    startActivity(intentToMainAct)
                }
                "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                    // Low-battery alerts are handled only while this screen is resumed, because
                    // that is the only time the receiver is registered.
                    showLowBatteryDialog()
                }
            }
        }
    }

    // Sleep mode service
    private lateinit var mSleepModeService: SleepModeService

    // Tags if sleep mode service binding has been bond
    private var mSleepModeServiceBound = false
    // Sleep mode service connection
    private val mSleepModeServiceConnection = object : ServiceConnection {
        // Mirrors the system control connection, but only stores the service and sets the flag;
        // nothing is requested from it on connect.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Cast the IBinder and get the SleepModeService instance
            val binder = service as SleepModeService.LocalBinder
            // The lateinit field gets its value only here, so reading it before the first
            // connection would throw UninitializedPropertyAccessException.
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        // Only the flag is cleared; the last service reference stays assigned.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    // Function to bind sleep mode service
    private fun bindSleepModeService() {
        Intent(this, SleepModeService::class.java).also { intent ->
            bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }
    // Function to unbind sleep mode service
    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }

    // Sleep mode service intent filter
    private var mSleepModeIntentFilter: IntentFilter? = null
    // Sleep mode broadcast receiver
    private var mSleepModeReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        // Registered and unregistered together with the system control receiver, so sleep-mode
        // events also reach this screen only while it is resumed.
        override fun onReceive(context: Context?, intent: Intent) {
            when(intent.action) {
                "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                    // Sound and motion events share the SoundMotionData type and
                    // checkSoundAndMotion. They differ only in the action and the extra key, so
                    // each cast must use the key that matches its action.
                    val soundData = intent.getParcelableExtra<SoundMotionData>("EXTRA_SOUND_DETECTION") as SoundMotionData
                    Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundData)")

                    // 在 Sleep Mode Timer Sampling 狀態中，聲音偵測到推薦睡眠溫度
                    checkSoundAndMotion(soundData)
                }
                "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                    // Uses EXTRA_MOTION_DETECTION; reading the sound key here would find no extra
                    // and the cast would throw.
                    val motionData = intent.getParcelableExtra<SoundMotionData>("EXTRA_MOTION_DETECTION") as SoundMotionData
                    Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $motionData)")

                    // 在 Sleep Mode Timer Sampling 狀態中，加速度計偵測到推薦睡眠溫度
                    checkSoundAndMotion(motionData)
                }
                "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                    // Both values default to 0 when the extra is absent. The milliseconds value is
                    // only logged.
                    val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                    val sec = intent.getIntExtra("EXTRA_SEC", 0)
                    // Only sec goes on to the progress dialog, with 20 as the first argument. For
                    // example, a broadcast with EXTRA_SEC 7 calls the update with (20, 7).
                    Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")

                    // 更新 Sleep Mode Sampling 進度條
                    updateProgressOfSleepModeSamplingDialog(20, sec)
                }
                "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                    // On expiry the extras are only logged; the dialog is hidden whatever their
                    // values are.
                    val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                    val sec = intent.getIntExtra("EXTRA_SEC", 0)
                    Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")

                    // 在 Sleep Mode Timer Sampling 狀態結束時，隱藏 Sleep Mode Sampling 彈跳視窗
                    hideSleepModeSamplingDialog()
                }
            }
        }
    }

    /**
     * These three views are found in onCreate before setupInsets runs, because the inset listeners
     * read them.
     */
    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mHeader: LinearLayout

    /**
     * Order matters here. The layout must be set before any findViewById, the preferences must
     * exist before a switch can fire, initTopBar must run before its views get click listeners,
     * and the root, wrapper and header must be assigned before setupInsets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hidden_menu)

        // MODE_PRIVATE keeps this file readable only by this app. Both switch keys live in it.
        mSharedPrefHiddenMenu = getSharedPreferences("pref_key_file_hidden_menu", Context.MODE_PRIVATE)

        // Fills the top-bar fields used further down, including mTopBarBack and mTopBarMore.
        initTopBar()

        mRoot = findViewById(R.id.hiddenMenu_root)
        // The background is applied to the root container that also receives the system UI layout
        // flags in setupInsets.
        setBackground(mRoot)
        mWrapper = findViewById(R.id.hiddenMenu_wrapper)
        mHeader = findViewById(R.id.hiddenMenu_header)

        val otaApiTestSwitch = findViewById<ToggleButton>(
            R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer_switch)
        // commit writes to disk at once on the main thread. This listener also fires when onResume
        // sets isChecked to a different value, which saves the value that was just read back
        // again.
        otaApiTestSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mIsOTATestApiOn = isChecked
                mSharedPrefHiddenMenu!!.edit().run {
                    putBoolean("pref_key_hidden_menu_ota_test_api", isChecked)
                    commit()
                }
                // The shadow drawable marks the switch as on; resource id 0 removes the container
                // background.
                if (isChecked) {
                    findViewById<FrameLayout>(R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer)
                        .setBackgroundResource(R.drawable.switch_shadow)
                } else {
                    findViewById<FrameLayout>(R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer)
                        .setBackgroundResource(0)
                }
            }
        })

        val profileOnSwitch = findViewById<ToggleButton>(
            R.id.hiddenMenu_profileContainer_profileEnableContainer_switchContainer_switch)
        // Same pattern as the OTA switch, but it stores mIsProfileOn under its own preference key
        // and shades its own container.
        profileOnSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mIsProfileOn = isChecked
                mSharedPrefHiddenMenu!!.edit().run {
                    putBoolean("pref_key_hidden_menu_profile_on", isChecked)
                    commit()
                }
                if (isChecked) {
                    findViewById<FrameLayout>(R.id.hiddenMenu_profileContainer_profileEnableContainer_switchContainer)
                        .setBackgroundResource(R.drawable.switch_shadow)
                } else {
                    findViewById<FrameLayout>(R.id.hiddenMenu_profileContainer_profileEnableContainer_switchContainer)
                        .setBackgroundResource(0)
                }
            }
        })

        // logcat buttons
        mLogcatStartBtn = findViewById(R.id.hiddenMenu_logcatContainer_btn_start)
        // Opens LogcatActivity with the dump flag set to true; the start button opens it with
        // false.
        mLogcatDumpBtn = findViewById(R.id.hiddenMenu_logcatContainer_btn_dump)

        // event monitor start button
        mEventMonitorStartBtn = findViewById(R.id.hiddenMenu_eventMonitorContainer_btn_start)

        // sign up button
        mSignUpBtn = findViewById(R.id.hiddenMenu_profileContainer_btn_signUp)

        // Click event listening
        mTopBarBack.setOnClickListener(this)
        // All six listeners point at this activity, so a new button also needs a matching branch
        // in onClick.
        mTopBarMore.setOnClickListener(this)
        mLogcatStartBtn.setOnClickListener(this)
        mLogcatDumpBtn.setOnClickListener(this)
        mEventMonitorStartBtn.setOnClickListener(this)
        mSignUpBtn.setOnClickListener(this)

        // Intent filter for system control service
        mSantiControlIntentFilter = IntentFilter().apply {
            // These five actions match the branches in the system control receiver's when. An
            // action added here without a branch is received but ignored.
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        // Intent filter for sleep mode service
        mSleepModeIntentFilter = IntentFilter().apply {
            // These four actions match the branches of the sleep-mode receiver.
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }

        // Runs last, after mRoot, mHeader, mWrapper and the top bar views have been assigned.
        setupInsets()
    }

    /**
     * Each bind here is paired with an unbind in onStop. The connection callbacks arrive later, so
     * the bound flags can still be false in the onResume that follows.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")

        super.onStart()

        // Bind system control service when it starts
        bindSystemControlService()
        // Bind sleep mode service when it starts
        bindSleepModeService()
    }

    /**
     * The service refresh below also appears in onServiceConnected, so it runs whether the binding
     * finishes before or after this point. Both receivers are then registered as not exported, so
     * broadcasts from other apps cannot reach them; onPause undoes this.
     */
    override fun onResume() {
        super.onResume()

        // A missing key reads as false. The !! requires that onCreate has already created the
        // preferences object.
        mIsOTATestApiOn = mSharedPrefHiddenMenu
            ?.getBoolean("pref_key_hidden_menu_ota_test_api", false)!!
        Log.d(TAG, "[LOG_HIDDEN] mIsOTATestApiOn: $mIsOTATestApiOn")
        mIsProfileOn = mSharedPrefHiddenMenu
            ?.getBoolean("pref_key_hidden_menu_profile_on", false)!!
        Log.d(TAG, "[LOG_HIDDEN] mIsProfileOn: $mIsProfileOn")

        // Get the latest analog data from the binded service
        if (mSystemControlServiceBound) {
            // Runs only when a binding from an earlier connection is still marked live; otherwise
            // onServiceConnected does the same work later.
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    // Update top bar connection status as connected
                    updateTopBarIconGroup(null, 258)

                    // Get the latest analog data from the binded service
                    mSystemControlService?.biGetAnalogData()
                }
                else {
                    // Without a connected device, the update-available dialog is hidden on this
                    // path as well.
                    hideUpdateAvailableDialog()
                }
            }
        }
        // Register santi control broadcast receiver
        ContextCompat.registerReceiver(this, mSantiControlReceiver,
            mSantiControlIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Register sleep mode broadcast receiver
        ContextCompat.registerReceiver(this, mSleepModeReceiver,
            mSleepModeIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Setting isChecked runs the listener only when the value differs from the widget's state.
        // The explicit background block below covers the case where nothing changed and the
        // listener stayed silent.
        findViewById<ToggleButton>(
            R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer_switch).apply {
            isChecked = mIsOTATestApiOn
        }
        // The widget's state is read back from the switch itself, so the shading matches what the
        // switch shows.
        if (findViewById<ToggleButton>(
                R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer_switch).isChecked) {
            findViewById<FrameLayout>(R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer)
                .setBackgroundResource(R.drawable.switch_shadow)
        } else {
            findViewById<FrameLayout>(R.id.hiddenMenu_otaContainer_otaApiContainer_switchContainer)
                .setBackgroundResource(0)
        }

        // Same two-step sync for the profile switch, using mIsProfileOn loaded above.
        findViewById<ToggleButton>(
            R.id.hiddenMenu_profileContainer_profileEnableContainer_switchContainer_switch).apply {
            isChecked = mIsProfileOn
        }
        if (findViewById<ToggleButton>(
                R.id.hiddenMenu_profileContainer_profileEnableContainer_switchContainer_switch).isChecked) {
            findViewById<FrameLayout>(R.id.hiddenMenu_profileContainer_profileEnableContainer_switchContainer)
                .setBackgroundResource(R.drawable.switch_shadow)
        } else {
            findViewById<FrameLayout>(R.id.hiddenMenu_profileContainer_profileEnableContainer_switchContainer)
                .setBackgroundResource(0)
        }
    }

    /**
     * Unregisters the receivers registered in onResume. Broadcasts sent while this screen is
     * paused, for example with another activity on top, are not delivered here.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        // Unregister santi control broadcast receiver
        unregisterReceiver(mSantiControlReceiver)

        // Unregister sleep mode broadcast receiver
        unregisterReceiver(mSleepModeReceiver)
    }

    /**
     * Undoes both binds from onStart, so the services are released whenever the screen is no
     * longer visible.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        unbindSystemControlService()
        unbindSleepModeService()
    }

    /**
     * A null view gives a null id, which matches no branch, so nothing happens.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ll_topBar_back -> {
                // Calls the superclass directly instead of any override of onBackPressed in this
                // activity.
                super.onBackPressed()
            }
            R.id.ll_topBar_more -> {
                // Same navigation flags as the disconnect path, but passes 4 under the tab key.
                val intentToMainAct = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("extra_name_req_act_tab", 4)
                }
                startActivity(intentToMainAct)
            }
            R.id.hiddenMenu_logcatContainer_btn_start -> {
                // Passes false for the dump flag; the dump button below passes true to the same
                // activity.
                val intentToLogcatAct = Intent(this, LogcatActivity::class.java).apply {
                    putExtra("extra_name_logcat_dump", false)
                }
                startActivity(intentToLogcatAct)
            }
            R.id.hiddenMenu_logcatContainer_btn_dump -> {
                val intentToLogcatAct = Intent(this, LogcatActivity::class.java).apply {
                    putExtra("extra_name_logcat_dump", true)
                }
                startActivity(intentToLogcatAct)
            }
            // Starts EventMonitorActivity with no extras.
            R.id.hiddenMenu_eventMonitorContainer_btn_start -> {
                val intentToEventMonitorAct = Intent(this, EventMonitorActivity::class.java)
                startActivity(intentToEventMonitorAct)
            }
            // Starts SignUpActivity with no extras, whatever the state of the profile switch.
            R.id.hiddenMenu_profileContainer_btn_signUp -> {
                val intentToSignUpAct = Intent(this, SignUpActivity::class.java)
                startActivity(intentToSignUpAct)
            }
        }
    }

    /**
     * Assigns the shared top-bar fields from this layout, then shows only the back button and the
     * icon group. The more button is dimmed to 40% opacity and tinted with the bottom-bar icon
     * color.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_hiddenMenu_topBar)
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

        mTopBarLogoLeft.visibility = View.GONE // ImageView
        mTopBarBack.visibility = View.VISIBLE // LinearLayout
        mTopBarLabel.visibility = View.GONE // TextView
        mTopBarLogoCenter.visibility = View.GONE // ImageView
        mTopBarIconGroup.visibility = View.VISIBLE // LinearLayout
        mTopBarMoreImage.run {
            // Alpha and tint are set together on the image and the text so the two parts of the
            // more button look the same.
            alpha = 0.4f
            setColorFilter(ContextCompat.getColor(
                this@HiddenMenuActivity, R.color.colorBottomBarIcon))
        }
        mTopBarMoreText.run { // TextView
            alpha = 0.4f
            setTextColor(ContextCompat.getColor(this@HiddenMenuActivity, R.color.colorBottomBarIcon)) }
    }

    /**
     * The layout flags let the content draw behind the status and navigation bars. The three
     * listeners then push views back out by the inset sizes. For example, with a 63 px top inset,
     * topBar_height of 147 px and a header margin of 21 px, the header gets a top margin of 63 +
     * 147 + 21 = 231 px.
     */
    override fun setupInsets() {
        // lay out the content behind the system bars
        mRoot.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )

        // setup top bar insets
        ViewCompat.setOnApplyWindowInsetsListener(
            mTopBar, object : OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                    setMarginTop(mTopBar, insets.systemWindowInsetTop)
                    // Returns the insets unconsumed so they stay available to other views in the
                    // dispatch.
                    return insets
                }
            })

        // header follows top bar
        ViewCompat.setOnApplyWindowInsetsListener(
            mHeader, object : OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                    // Each getDimension result is truncated with toInt on its own, so 147.6 px
                    // adds 147 px before summing.
                    setMarginTop(mHeader, insets.systemWindowInsetTop +
                            resources.getDimension(R.dimen.topBar_height).toInt() +
                            resources.getDimension(R.dimen.hiddenMenu_header_marginTop).toInt())
                    return insets
                }
            })

        // setup wrapper insets
        ViewCompat.setOnApplyWindowInsetsListener(
            mWrapper, object : OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                    // Only the bottom inset is applied, which lifts the wrapper above the
                    // navigation bar.
                    setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
                    return insets
                }
            })
    }

    companion object {
        /**
         * Tag used by every log line in this activity, including the [LOG_HIDDEN] preference logs.
         */
        private const val TAG = "HiddenMenuActivity"
    }


}
