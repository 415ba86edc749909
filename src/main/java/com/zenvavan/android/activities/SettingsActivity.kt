/*
 * Shows the settings menu and keeps its top bar in step with the Santi link while the screen is
 * visible. The activity binds to SystemControlService in onStart and unbinds in onStop. It
 * registers its two broadcast receivers in onResume and unregisters them in onPause. Once bound,
 * the service is queried for the connection state. Connection and analog-data broadcasts update
 * the top bar, and sleep-mode broadcasts drive the sound, motion and sampling dialogs. Menu rows
 * only start the matching settings activity.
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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

/**
 * Settings menu opened from the More tab. Each row opens one settings screen: sleep mode, motion
 * event and temperature warning. Those screens leave for MainActivity themselves when no Santi is
 * connected, so this menu only shows the connection state in the top bar.
 */
class SettingsActivity : BaseActivity(), View.OnClickListener {
    companion object {
        private const val TAG = "SettingsActivity"
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: LinearLayout
    private lateinit var mMenuItemSleepMode: TextView
    private lateinit var mMenuItemMotionEvent: TextView
    private lateinit var mMenuItemTemperature: TextView

    /** The first analog reading after creation only refreshes the top bar. */
    private var mIgnoreTemperatureAlert = true

    /**
     * Set and cleared only by mConnection; null until the first bind completes and again after a
     * disconnect.
     */
    private var mSystemControlService: SystemControlService? = null
    /**
     * Lets onResume tell a finished binding from one still pending; onStop clears it because
     * unbinding does not call onServiceDisconnected.
     */
    private var mSystemControlServiceBound = false
    /**
     * The filters and receivers below are built once in onCreate, so the non-null assertions in
     * onResume depend on onCreate having run.
     */
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null

    /**
     * Bound in onStart with BIND_AUTO_CREATE, so the service is created if it is not yet running.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            mSystemControlService = (service as SystemControlService.LocalBinder).getService()
            // Covers the first start, when onResume ran before the binding existed and so skipped
            // this refresh.
            updateConnectionState()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        initTopBar()
        mRoot = findViewById(R.id.fl_settings_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.ll_settings_wrapper)

        mMenuItemSleepMode = findViewById(R.id.tv_settings_menuItemSleepMode)
        mMenuItemMotionEvent = findViewById(R.id.tv_settings_menuItemMotionEvent)
        mMenuItemTemperature = findViewById(R.id.tv_settings_menuItemTemperature)

        mMenuItemSleepMode.setOnClickListener(this)
        mMenuItemMotionEvent.setOnClickListener(this)
        mMenuItemTemperature.setOnClickListener(this)
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)

        mSantiControlIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        // Keeps the top bar current and raises the shared alerts; unlike the sub-screens, this
        // menu stays open when the link fails or drops.
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> updateTopBarIconGroup(null, 258)
                    "com.zenvavan.android.ACTION_CONNECT_FAIL",
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> updateTopBarIconGroup()
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        // The broadcast must carry an AnalogData under "EXTRA_ANALOG_DATA"; a
                        // missing extra makes the cast throw.
                        val analogData = data.getParcelableExtra<AnalogData>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)")
                        updateTopBarIconGroup(analogData, null)
                        // The flag starts true, so the first reading after onCreate never raises a
                        // temperature alert and every later one is checked.
                        if (mIgnoreTemperatureAlert) {
                            mIgnoreTemperatureAlert = false
                        } else {
                            checkTemperature(analogData)
                        }
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> showLowBatteryDialog()
                }
            }
        }

        mSleepModeIntentFilter = IntentFilter().apply {
            addAction(SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED)
            addAction(SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED)
            addAction(SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING)
            addAction(SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED)
        }
        // The same sleep-mode handling as the other screens, so detections and the sampling
        // countdown show here too.
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED ->
                        checkSoundAndMotion(data.getParcelableExtra<SoundMotionData>(SleepModeService.EXTRA_SOUND_DETECTION) as SoundMotionData)
                    SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED ->
                        checkSoundAndMotion(data.getParcelableExtra<SoundMotionData>(SleepModeService.EXTRA_MOTION_DETECTION) as SoundMotionData)
                    SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING ->
                        updateProgressOfSleepModeSamplingDialog(20, data.getIntExtra(SleepModeService.EXTRA_SEC, 0))
                    SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED -> hideSleepModeSamplingDialog()
                }
            }
        }

        // Runs last because it needs mRoot, mWrapper and the mTopBar set by initTopBar.
        setupInsets()
    }

    override fun onStart() {
        super.onStart()
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first start the binding is not complete yet, and onServiceConnected runs this.
        if (mSystemControlServiceBound) {
            updateConnectionState()
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of both receivers; each
        // registration is paired with an unregister in onPause.
        ContextCompat.registerReceiver(this, mSantiControlReceiver, mSantiControlIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mSleepModeReceiver, mSleepModeIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        unbindService(mConnection)
        // Stops the next onResume from querying a service whose binding is gone until
        // onServiceConnected runs again.
        mSystemControlServiceBound = false
    }

    /**
     * Does nothing while the service is null. When connected, it sets the icon group and calls
     * biGetAnalogData; otherwise it resets the icon group through the no-argument overload.
     */
    private fun updateConnectionState() {
        mSystemControlService?.let {
            if (it.biIsConnected()) {
                updateTopBarIconGroup(null, 258)
                it.biGetAnalogData()
            } else {
                updateTopBarIconGroup()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Calls the base back handling directly, since this screen has no unsaved state to
            // check.
            R.id.ll_topBar_back -> super.onBackPressed()
            R.id.ll_topBar_more -> {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and closes the
                // activities above it, this menu included; the extra asks for tab 4.
                val intent = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("extra_name_req_act_tab", 4)
                }
                startActivity(intent)
            }
            R.id.tv_settings_menuItemSleepMode -> startActivity(Intent(this, SleepModeSettingsActivity::class.java))
            R.id.tv_settings_menuItemMotionEvent -> startActivity(Intent(this, MotionEventActivity::class.java))
            R.id.tv_settings_menuItemTemperature -> startActivity(Intent(this, TemperatureActivity::class.java))
        }
    }

    /**
     * Binds the shared top-bar fields to this layout. It hides the logos and the label, shows back
     * and the icon group, and dims the More button to 40% alpha.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_settings_topBar)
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
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        mTopBarMoreText.alpha = 0.4f
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    /**
     * Lays the content out behind the status and navigation bars, then moves the top bar down by
     * the status-bar inset.
     */
    override fun setupInsets() {
        mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            insets
        }
        // The menu starts below the status bar and the top bar, and ends above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets ->
            setMarginTop(mWrapper, insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt())
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }
}
