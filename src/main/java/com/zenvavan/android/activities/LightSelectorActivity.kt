/*
 * Lets the user pick a light colour, brightness and timer for a connected device, and hands the
 * choice back to the calling activity as a result. The caller's colour, brightness, duration and
 * name arrive as intent extras. They are shown as a two-entry pager: a "current colour" page built
 * from those extras and a "custom colour" page read from the local database. While the screen is
 * open, the light service's present light is saved and the previewed colour is sent to the device.
 * The saved light is restored before the activity leaves. Services are bound in onStart and
 * unbound in onStop, and broadcast receivers are registered in onResume and unregistered in
 * onPause.
 */
package com.zenvavan.android.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.adapters.LightAdapter
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.db.TableUsers
import com.zenvavan.android.santilib.model.Light
import com.zenvavan.android.santilib.model.LightBundle
import com.zenvavan.android.services.LightControlService
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

/**
 * Implements View.OnClickListener so that the top bar's back and "more" views can share one click
 * handler.
 */
class LightSelectorActivity : BaseActivity(), View.OnClickListener {
    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mViewPager: ViewPager2
    /**
     * The list handed to LightAdapter at creation; the click and change handlers read colour,
     * brightness, duration and name from it by pager position.
     */
    private lateinit var mLightList: ArrayList<Light>

    /**
     * Colour channels (0..255) of the current-colour page; they are set from the intent and then
     * overwritten by every colour change from the adapter.
     */
    private var mLightRed = 0
    private var mLightGreen = 0
    private var mLightBlue = 0
    /**
     * Brightness in the device scale; pager entries hold it multiplied by 10, so 4 here is shown
     * as 40 and every value read back is divided by 10.
     */
    private var mBrightness = 4
    /**
     * Timer in milliseconds from the caller; updateDataSet puts it on the current-colour page when
     * mLightName is empty and on the custom page otherwise.
     */
    private var mLightDuration = 0L
    private var mLightName: String? = null

    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSystemControlService: SystemControlService? = null
    private var mSystemControlServiceBound = false

    private var mLightControlService: LightControlService? = null
    private var mLightControlServiceBound = false

    /**
     * Light the service reported when it connected; restorePreviousLight sends it back so that
     * leaving this screen undoes the preview.
     */
    private var mCurrentLightBundle: LightBundle? = null

    private var mDataBaseHelper: DataBaseHelper? = null
    private var mDB: SQLiteDatabase? = null

    private var mSleepModeService: SleepModeService? = null
    private var mSleepModeServiceBound = false

    /**
     * Starts true so the first analog-data broadcast only refreshes the top bar; every later one
     * also goes through checkTemperature. Nothing shown sets it back to true.
     */
    private var mIgnoreTemperatureAlert = true
    /**
     * Pager position waiting for a duration-picker result; -999 means no pick is pending, and
     * onActivityResult ignores results while it holds that value.
     */
    private var mTempPosition = -999

    /**
     * On connect, either refreshes the top bar and asks for analog data when the device link is
     * up, or sends the user back to MainActivity's tab 3 when it is not.
     */
    private val mSystemControlServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            val binder = iBinder as SystemControlService.LocalBinder
            mSystemControlServiceBound = true
            mSystemControlService = binder.service
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    //bi get data
                    mSystemControlService?.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()
                    val gotoScan = Intent(applicationContext, MainActivity::class.java)
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
                    // stacking a new one; the tab extra picks which tab it shows.
                    gotoScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    gotoScan.putExtra("extra_name_req_act_tab", 3)
                    startActivity(gotoScan)
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    /**
     * On connect, saves the device's present light for later restore, rebuilds the pager entries,
     * then previews this screen's colour on the device in light mode 1.
     */
    private val mLightControlServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            val binder = iBinder as LightControlService.LocalBinder
            mLightControlServiceBound = true
            mLightControlService = binder.service
            // Must run before biSetLight2 below; otherwise the saved light would be the preview
            // itself and restorePreviousLight could not undo it.
            mCurrentLightBundle = mLightControlService?.biGetLight()
            Log.d(TAG, "[LOG_LIGHT] onServiceConnected: Current Light(back to this when exists) brightness: ${mCurrentLightBundle?.brightness}, mode: ${mCurrentLightBundle?.lightMode}, red: ${mCurrentLightBundle?.lightRed}, green: ${mCurrentLightBundle?.lightGreen}, blue: ${mCurrentLightBundle?.lightBlue}, dur: ${mCurrentLightBundle?.lightDuration}")
            updateDataSet()

            // No lightDuration is set on this preview bundle, unlike the bundles built in
            // setLight.
            val lightBundle = LightBundle()
            lightBundle.lightMode = 1
            lightBundle.lightRed = mLightRed
            lightBundle.lightGreen = mLightGreen
            lightBundle.lightBlue = mLightBlue
            lightBundle.brightness = mBrightness
            mLightControlService?.biSetLight2(lightBundle)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mLightControlServiceBound = false
            mLightControlService = null
        }
    }

    /**
     * Keeps a reference to the sleep-mode service; the shown code only tracks whether it is bound.
     */
    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            val binder = iBinder as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    private val mViewPagerCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Binding is asynchronous: the bound flag and service field are only set later in
     * mSystemControlServiceConnection, not when this returns.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mSystemControlServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Clears the flag at once, because onServiceDisconnected is not called for a deliberate
     * unbind.
     */
    private fun unbindSystemControlService() {
        unbindService(mSystemControlServiceConnection)
        mSystemControlServiceBound = false
    }

    private fun bindLightControlService() {
        Intent(this, LightControlService::class.java).also { intent ->
            bindService(intent, mLightControlServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Clearing the flag here makes restorePreviousLight a no-op afterwards, so onStop must restore
     * before it calls this.
     */
    private fun unbindLightControlService() {
        unbindService(mLightControlServiceConnection)
        mLightControlServiceBound = false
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

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light_selector)

        // Defaults when the caller passes nothing: pure red (255, 0, 0) at brightness 2.
        mLightRed = intent.getIntExtra(EXTRA_NAME_LIGHT_RED, 255)
        mLightGreen = intent.getIntExtra(EXTRA_NAME_LIGHT_GREEN, 0)
        mLightBlue = intent.getIntExtra(EXTRA_NAME_LIGHT_BLUE, 0)
        mBrightness = intent.getIntExtra(EXTRA_NAME_BRIGHTNESS, 2)

        // Default of 900000 ms is 15 minutes, the same value the 15-minute timer button returns.
        mLightDuration = intent.getLongExtra(EXTRA_NAME_DURATION, 900000)
        // May be null when the extra is absent; updateDataSet dereferences it with !!.
        mLightName = intent.getStringExtra(EXTRA_NAME_LIGHT_NAME)

        initTopBar()

        mDataBaseHelper = DataBaseHelper(this)
        // The writable database is kept open until onDestroy closes the helper; updateDataSet
        // queries it on every resume and service connect.
        mDB = mDataBaseHelper?.writableDatabase

        mLightList = arrayListOf()

        mRoot = findViewById(R.id.fl_lightSelector_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.cl_lightSelector_wrapper)

        mViewPager = findViewById(R.id.vp_lightSelector_viewPager)
        // Keeps one page on each side bound, so the neighbouring page that peeks in at the right
        // edge is already laid out.
        mViewPager.offscreenPageLimit = 1
        // ViewPager2's first child is its internal RecyclerView. Extra right padding of
        // page_margin plus page_peekOffset, with clipToPadding off, leaves part of the next page
        // visible.
        val recyclerView = mViewPager.getChildAt(0) as RecyclerView
        recyclerView.setPadding(0, 0, recyclerView.resources.getDimensionPixelOffset(R.dimen.page_margin) + recyclerView.resources.getDimensionPixelOffset(R.dimen.page_peekOffset), 0)
        recyclerView.clipToPadding = false
        // The adapter calls back into this activity for timer clicks, colour edits and brightness
        // edits. It starts with the empty mLightList, which updateDataSet fills through update().
        val lightAdapter = LightAdapter(
            mLightList,
            mViewPager.context,
            { view, position, id -> onLightClick(view, position, id) },
            { color -> onLightChange(color) },
            { brightness -> onBrightnessChange(brightness) },
            true
        )
        mViewPager.adapter = lightAdapter
        mViewPager.registerOnPageChangeCallback(mViewPagerCallback)

        //top bar
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)

        // Device-connection actions this screen reacts to; the receiver is only registered between
        // onResume and onPause.
        mSantiControlIntentFilter = IntentFilter()
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_SOUND_MOTION_DATA_RECEIVED")
        mSantiControlIntentFilter?.addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val action = intent.action
                action?.let {
                    when (it) {
                        "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                            // The cast to non-null BleDevice throws if the broadcast has no
                            // EXTRA_BLEDEVICE extra.
                            val bleDevice = intent.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                            Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac})")
                            updateTopBarIconGroup(null, 258)
                        }
                        "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                            // A lost connection and a failed connection both send the user back to
                            // MainActivity's tab 3, the same as the not-connected branch of the
                            // service callbacks.
                            val gotoScan = Intent(context, MainActivity::class.java)
                            gotoScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            gotoScan.putExtra("extra_name_req_act_tab", 3)
                            startActivity(gotoScan)
                        }
                        "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                            val gotoScan = Intent(context, MainActivity::class.java)
                            gotoScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            gotoScan.putExtra("extra_name_req_act_tab", 3)
                            startActivity(gotoScan)
                        }
                        "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                            val analogData = intent.getParcelableExtra<AnalogData>("EXTRA_ANALOG_DATA") as AnalogData
                            Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)")
                            updateTopBarIconGroup(analogData, null)
                            // The first reading after creation is only displayed; temperature
                            // checks start with the second one.
                            if (mIgnoreTemperatureAlert) {
                                mIgnoreTemperatureAlert = false
                            } else {
                                checkTemperature(analogData)
                            }
                        }
                        "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                            showLowBatteryDialog()
                        }
                        "com.zenvavan.android.ACTION_SOUND_MOTION_DATA_RECEIVED" -> {
                            val soundMotionData = intent.getParcelableExtra<SoundMotionData>("EXTRA_SOUND_MOTION_DATA") as SoundMotionData
                            Log.d(TAG, "<-- SystemControlService.ACTION_SOUND_MOTION_DATA_RECEIVED(sound motion data: $soundMotionData)")
                            checkSoundAndMotion(soundMotionData)
                        }
                    }
                }
            }
        }

        // Sleep-mode actions; sound and motion detections both go to checkSoundAndMotion, the same
        // as the device receiver's sound-motion action.
        mSleepModeIntentFilter = IntentFilter()
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        val soundMotionData = intent.getParcelableExtra<SoundMotionData>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundMotionData)")
                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val soundMotionData = intent.getParcelableExtra<SoundMotionData>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $soundMotionData)")
                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0L)
                        val sec = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")
                        // An expired sampling timer closes the sampling dialog; its sec and
                        // milliseconds extras are only logged.
                        hideSleepModeSamplingDialog()
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0L)
                        val sec = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")
                        // Each sampling tick moves the sampling dialog's progress to the service's
                        // current second, with 20 as the first argument.
                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }
                }
            }
        }
        // Must run after mRoot, mWrapper and the top bar views are assigned, since setupInsets
        // uses all three.
        setupInsets()
    }

    /**
     * Services are bound on every start because onStop unbinds them; their callbacks, not this
     * method, apply the preview.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        bindSystemControlService()
        bindLightControlService()
        bindSleepModeService()
    }

    /**
     * On the first resume the services are usually still connecting, so the bound checks fail and
     * onServiceConnected does this work. On later resumes, such as returning from the duration
     * picker, this block repeats the connection check and the preview.
     */
    override fun onResume() {
        super.onResume()
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    //bi get data
                    mSystemControlService?.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()
                    val gotoScan = Intent(this, MainActivity::class.java)
                    gotoScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    gotoScan.putExtra("extra_name_req_act_tab", 3)
                    startActivity(gotoScan)
                }
            }
        }
        // Registered here and unregistered in onPause, so broadcasts are only handled while the
        // screen is in the foreground.
        registerReceiver(mSantiControlReceiver, mSantiControlIntentFilter)
        registerReceiver(mSleepModeReceiver, mSleepModeIntentFilter)

        updateDataSet()

        // Re-sends the preview that restorePreviousLight undid in onStop, using the latest colour
        // and brightness fields.
        if (mLightControlServiceBound) {
            val lightBundle = LightBundle()
            lightBundle.lightMode = 1
            lightBundle.lightRed = mLightRed
            lightBundle.lightGreen = mLightGreen
            lightBundle.lightBlue = mLightBlue
            lightBundle.brightness = mBrightness
            mLightControlService?.biSetLight2(lightBundle)
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    /**
     * The restore has to come before the unbinds: unbindLightControlService clears the bound flag
     * that restorePreviousLight checks.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        restorePreviousLight()
        unbindSystemControlService()
        unbindLightControlService()
        unbindSleepModeService()
    }

    /**
     * Closing the helper also closes mDB, so no query may follow this.
     */
    override fun onDestroy() {
        mDataBaseHelper?.close()
        super.onDestroy()
    }

    /**
     * Back goes to the base-class back handling without setting a result. "More" restores the
     * saved light and opens MainActivity on tab 4 after 300 ms.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_topBar_back -> super.onBackPressed()
            R.id.ll_topBar_more -> {
                restorePreviousLight()
                Handler().postDelayed({
                    val gotoMoreTab = Intent(this, MainActivity::class.java)
                    gotoMoreTab.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    gotoMoreTab.putExtra("extra_name_req_act_tab", 4)
                    startActivity(gotoMoreTab)
                }, 300)
            }

        }
    }

    /**
     * Finishes the picker flow that the custom-timer click starts: turns the picked hours, minutes
     * and seconds into milliseconds and returns the chosen page's light.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_AUDIO_DURATION_PICKER) {
            data?.let {
                val hour = it.getIntExtra("NumberPickerActivity.EXTRA_HOUR", 0)
                val min = it.getIntExtra("NumberPickerActivity.EXTRA_MIN", 0)
                val sec = it.getIntExtra("NumberPickerActivity.EXTRA_SEC", 0)
                Log.d(TAG, "[LOG_SLEEP_MODE] <-- REQUEST_CODE_AUDIO_DURATION_PICKER(hour: $hour, min: $min, sec: $sec)")
                // Example: 1 h 30 min 0 s gives (3600 + 1800 + 0) * 1000 = 5400000 ms.
                val duration = (((hour * 3600) + (min * 60) + sec) * 1000).toLong()
                // Results that arrive while no position is pending, for example after a cancel
                // followed by an unrelated result, are ignored.
                if (mTempPosition != -999) {
                    val intent = Intent()
                    // The current-colour page returns the live RGB and brightness fields with an
                    // empty name; other pages return values unpacked from their list entry along
                    // with its custom name.
                    if (mTempPosition == CURRENT_COLOR_INDEX) {
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, mLightRed)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, mLightGreen)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightBlue)
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mBrightness)
                        intent.putExtra(EXTRA_NAME_DURATION, duration)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, "")
                    } else {
                        // Unpacks the packed ARGB int: for 0xFF3366CC, red = 0x33 (51), green =
                        // 0x66 (102) and blue = 0xCC (204).
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, (mLightList[mTempPosition].color shr 16) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, (mLightList[mTempPosition].color shr 8) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightList[mTempPosition].color and 0xff)
                        // List brightness is ten times the device value, so 40 goes back as 4.
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mLightList[mTempPosition].brightness / 10)
                        intent.putExtra(EXTRA_NAME_DURATION, duration)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, mLightList[mTempPosition].customColorName)
                    }
                    // Cleared before finishing, so a repeated result cannot reuse the old
                    // position.
                    mTempPosition = -999
                    // Unlike the fixed-timer buttons, this path does not call restorePreviousLight
                    // before finishing; the restore happens in onStop.
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * Looks up the shared top-bar views that the base class uses. It shows the back button and the
     * icon group, hides the logos and label, and dims the "more" icon and text to 40% opacity.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_lightSelector_topBar)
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
     * Lays the content out behind the status and navigation bars, then pushes the top bar down by
     * the top inset and the wrapper up by the bottom inset, so neither is drawn under the system
     * bars.
     */
    override fun setupInsets() {
        mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            // Returns the insets unconsumed so that other views still receive them.
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets ->
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }

    /**
     * Rebuilds both pager entries from the fields and the database, and hands them to the adapter;
     * mLightList is never assigned here, only passed through adapter.update.
     */
    private fun updateDataSet() {
        Log.d(TAG, "[LOG_LIGHT] updateDataSet() E")
        val lightArrayList = arrayListOf<Light>()
        // Only one page carries the caller's timer: an empty name means the caller chose the
        // current colour, so that page gets mLightDuration and the custom page gets -999. A
        // non-empty name flips this.
        val currentColorTimer = if (mLightName!!.isEmpty()) mLightDuration else -999L
        // Entry 0 (CURRENT_COLOR_INDEX) packs the RGB fields with Color.rgb and stores brightness
        // times 10, for example 2 becomes 20.
        lightArrayList.add(Light(CURRENT_COLOR_INDEX, Color.rgb(mLightRed, mLightGreen, mLightBlue), mBrightness * 10, "demo@sample.example", CURRENT_COLOR_INDEX, "", currentColorTimer, false))
        val customColorTimer = if (mLightName!!.isNotEmpty()) mLightDuration else -999L

        // Joins the users table with its custom colours for the default user's email.
        val cursorCustomColor: Cursor? = mDB?.rawQuery("SELECT * FROM users INNER JOIN customColor ON users.email = customColor.userEmail WHERE users.email = '${TableUsers.DEFAULT_USER_EMAIL}'", null)
        if (cursorCustomColor != null && cursorCustomColor.count > 0) {
            // Only the first matching row becomes the custom page; any further rows are ignored.
            if (cursorCustomColor.moveToNext()) {
                val aCustomColorID = cursorCustomColor.getInt(cursorCustomColor.getColumnIndexOrThrow("customColorID"))
                val aUserEmail = cursorCustomColor.getString(cursorCustomColor.getColumnIndexOrThrow("userEmail"))
                val aCustomColorName = cursorCustomColor.getString(cursorCustomColor.getColumnIndexOrThrow("name"))
                val aCustomColor = cursorCustomColor.getInt(cursorCustomColor.getColumnIndexOrThrow("color"))
                val aCustomBrightness = cursorCustomColor.getInt(cursorCustomColor.getColumnIndexOrThrow("brightness"))
                Log.d(
                    TAG, "[LOG_LIGHT]aCustomColorID: $aCustomColorID, aUserEmail: $aUserEmail, aCustomColorName: $aCustomColorName, aCustomColor: $aCustomColor, aCustomBrightness: $aCustomBrightness"
                )
                // Brightness is stored in device units in the table and scaled by 10 here, the
                // same as for the current page.
                val light = Light(CUSTOM_COLOR_INDEX, aCustomColor, aCustomBrightness * 10, aUserEmail, aCustomColorID, aCustomColorName, customColorTimer, false)
                lightArrayList.add(light)
            }
            cursorCustomColor.close()
        } else {
            cursorCustomColor?.close()
            val light = Light(CUSTOM_COLOR_INDEX, Color.rgb(255, 255, 255), 40, "demo@sample.example", 0, resources?.getString(R.string.your_custom_colour), customColorTimer, false)
            lightArrayList.add(light)
        }
        Log.d(TAG, "[LOG_SLEEP_MODE] $lightArrayList")
        // The adapter set in onCreate is assumed; update() gets a fresh list on each call.
        val lightAdapter = mViewPager.adapter as LightAdapter
        lightAdapter.update(lightArrayList)
        Log.d(TAG, "[LOG_SLEEP_MODE] updateDataSet() X")
    }

    /**
     * Handles the four fixed timer buttons and the custom-timer button of a page. Fixed timers
     * restore the saved light, then after 300 ms return that page's colour, brightness, name and a
     * fixed duration as the result.
     */
    private fun onLightClick(view: View, position: Int, id: Int) {
        when (id) {
            // 900000 ms, that is 15 minutes.
            R.id.ll_itemLight_timer15m -> {
                restorePreviousLight()
                Handler().postDelayed({
                    val intent = Intent()
                    // Position 0 returns the live fields. Any other position unpacks the channels
                    // from its list entry, divides its brightness by 10 and passes on its custom
                    // name.
                    if (position == CURRENT_COLOR_INDEX) {
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, mLightRed)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, mLightGreen)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightBlue)
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mBrightness)
                        intent.putExtra(EXTRA_NAME_DURATION, 900000L)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, "")
                    } else {
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, (mLightList[position].color shr 16) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, (mLightList[position].color shr 8) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightList[position].color and 0xff)
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mLightList[position].brightness / 10)
                        intent.putExtra(EXTRA_NAME_DURATION, 900000L)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, mLightList[position].customColorName)
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }, 300)
            }
            // 1800000 ms, that is 30 minutes.
            R.id.ll_itemLight_timer30m -> {
                restorePreviousLight()
                Handler().postDelayed({
                    val intent = Intent()
                    if (position == CURRENT_COLOR_INDEX) {
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, mLightRed)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, mLightGreen)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightBlue)
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mBrightness)
                        intent.putExtra(EXTRA_NAME_DURATION, 1800000L)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, "")
                    } else {
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, (mLightList[position].color shr 16) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, (mLightList[position].color shr 8) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightList[position].color and 0xff)
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mLightList[position].brightness / 10)
                        intent.putExtra(EXTRA_NAME_DURATION, 1800000L)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, mLightList[position].customColorName)
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }, 300)
            }
            // 3600000 ms, that is one hour.
            R.id.ll_itemLight_timer1h -> {
                restorePreviousLight()
                Handler().postDelayed({
                    val intent = Intent()
                    if (position == CURRENT_COLOR_INDEX) {
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, mLightRed)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, mLightGreen)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightBlue)
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mBrightness)
                        intent.putExtra(EXTRA_NAME_DURATION, 3600000L)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, "")
                    } else {
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, (mLightList[position].color shr 16) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, (mLightList[position].color shr 8) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightList[position].color and 0xff)
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mLightList[position].brightness / 10)
                        intent.putExtra(EXTRA_NAME_DURATION, 3600000L)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, mLightList[position].customColorName)
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }, 300)
            }
            // Opens the duration picker preset to the page's current duration, and records the
            // page so that onActivityResult knows which light to return.
            R.id.ll_itemLight_timerCustomSetting -> {
                Log.d(TAG, "[LOG_SLEEP_MODE] ll_itemLight_timerCustomSetting clicked...")
                Log.d(TAG, "[LOG_SLEEP_MODE] duration: ${mLightList[position].duration}")
                val gotoDurationPicker = Intent(this, DurationPickerActivity::class.java)
                // Splits milliseconds into h/m/s: 5400000 ms gives 5400 s, then 1 h, 30 min and 0
                // s. A negative duration such as -999 gives negative fields (0, 0, 0 after integer
                // division).
                val durationInSeconds = (mLightList[position].duration / 1000).toInt()
                val hour = durationInSeconds / 3600
                val min = (durationInSeconds % 3600) / 60
                val sec = (durationInSeconds % 3600) % 60
                gotoDurationPicker.putExtra("NumberPickerActivity.EXTRA_HOUR", hour)
                gotoDurationPicker.putExtra("NumberPickerActivity.EXTRA_MIN", min)
                gotoDurationPicker.putExtra("NumberPickerActivity.EXTRA_SEC", sec)
                startActivityForResult(gotoDurationPicker, REQUEST_CODE_AUDIO_DURATION_PICKER)
                // Set after the picker has been launched; the result is delivered later on the
                // main thread, so it is in place before onActivityResult reads it.
                mTempPosition = position
            }
            // A duration of 0 is what this button returns; the caller reads that value.
            R.id.ll_itemLight_timerInfinity -> {
                restorePreviousLight()
                Handler().postDelayed({
                    val intent = Intent()
                    if (position == CURRENT_COLOR_INDEX) {
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, mLightRed)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, mLightGreen)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightBlue)
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mBrightness)
                        intent.putExtra(EXTRA_NAME_DURATION, 0L)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, "")
                    } else {
                        intent.putExtra(EXTRA_NAME_LIGHT_RED, (mLightList[position].color shr 16) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_GREEN, (mLightList[position].color shr 8) and 0xff)
                        intent.putExtra(EXTRA_NAME_LIGHT_BLUE, mLightList[position].color and 0xff)
                        intent.putExtra(EXTRA_NAME_BRIGHTNESS, mLightList[position].brightness / 10)
                        intent.putExtra(EXTRA_NAME_DURATION, 0L)
                        intent.putExtra(EXTRA_NAME_LIGHT_NAME, mLightList[position].customColorName)
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }, 300)
            }
        }
    }

    /**
     * Called by the adapter when a colour is edited. It splits the packed int into channels, may
     * send the new colour to the device, and updates page 0 of the adapter's data.
     */
    private fun onLightChange(color: Int) {
        val colorHex = Integer.toHexString(color)
        val r = (color shr 16) and 0xff
        val g = (color shr 8) and 0xff
        val b = color and 0xff
        Log.d(TAG, "onLightChange: int:$color, 0x$colorHex, r: $r, g: $g, b: $b")
        // Brightness is read back from the service only while page 0 is showing and the light
        // service is bound; otherwise it is 0, and that 0 is stored in mBrightness below.
        val brightness = if (mViewPager.currentItem == CURRENT_COLOR_INDEX && mLightControlServiceBound) {
            mLightControlService?.biGetBrightness() ?: 0
        } else {
            0
        }
        // The live device preview only follows edits made on the current-colour page.
        if (mViewPager.currentItem == CURRENT_COLOR_INDEX && mLightControlServiceBound) {
            mLightRed = r
            mLightGreen = g
            mLightBlue = b
            mBrightness = brightness
            val lightBundle = LightBundle()
            lightBundle.lightMode = 1
            lightBundle.lightRed = r
            lightBundle.lightGreen = g
            lightBundle.lightBlue = b
            lightBundle.brightness = brightness
            mLightControlService?.biSetLight2(lightBundle)
        }
        // The fields are updated on every path, so a later onResume or timer click uses this
        // colour even when no preview was sent.
        mLightRed = r
        mLightGreen = g
        mLightBlue = b
        mBrightness = brightness
        // Copies each entry before changing it, so the adapter gets a new list instead of a
        // mutated one. Only the colour of entry 0 is replaced; its brightness entry is left as it
        // was.
        val updatedLightArrayList = mLightList.map { it.copy() }
        Log.d(TAG, "[LOG_LIGHT] Current mLightList: $mLightList")
        updatedLightArrayList[CURRENT_COLOR_INDEX].color = color
        Log.d(TAG, "[LOG_LIGHT] To be updated mLightList: $updatedLightArrayList")
        val lightAdapter = mViewPager.adapter as LightAdapter
        lightAdapter.update(updatedLightArrayList)
    }

    /**
     * Takes brightness on the list scale (ten times the device value) from the adapter.
     */
    private fun onBrightnessChange(brightness: Int) {
        Log.d(TAG, "onBrightnessChange(brightness: $brightness) E")
        if (mLightControlServiceBound) {
            // Sent to the device whatever page is showing, unlike colour changes, which are
            // limited to page 0.
            mLightControlService?.biSetBrightness2(brightness / 10)
        }
        // Integer division drops the remainder: 47 becomes 4.
        mBrightness = (brightness / 10)
        val updatedLightArrayList = mLightList.map { it.copy() }
        Log.d(TAG, "[LOG_SLEEP_MODE] Current mLightList: $mLightList")
        // The list keeps the unscaled value, so entry 0 holds 47 while mBrightness holds 4.
        updatedLightArrayList[CURRENT_COLOR_INDEX].brightness = brightness
        Log.d(TAG, "[LOG_SLEEP_MODE] To be updated mLightList: $updatedLightArrayList")
        val lightAdapter = mViewPager.adapter as LightAdapter
        lightAdapter.update(updatedLightArrayList)
        Log.d(TAG, "onBrightnessChange() X")
    }

    /**
     * Sends a list entry's colour, brightness and duration to the device as one bundle. When the
     * entry is the custom page, it copies that colour into entries 0 and 2 of the adapter data.
     */
    private fun setLight(position: Int, duration: Long) {
        if (mLightControlServiceBound) {
            val lightBundle = LightBundle()
            // Position 2 is sent in light mode 2; every other position uses mode 1.
            if (position == 2) {
                lightBundle.lightMode = 2
            } else {
                lightBundle.lightMode = 1
            }
            // Channels are unpacked from the entry's packed int, and brightness is divided back to
            // device units.
            lightBundle.lightRed = (mLightList[position].color shr 16) and 0xff
            lightBundle.lightGreen = (mLightList[position].color shr 8) and 0xff
            lightBundle.lightBlue = mLightList[position].color and 0xff
            lightBundle.brightness = mLightList[position].brightness / 10
            lightBundle.lightDuration = duration
            mLightControlService?.biSetLight2(lightBundle)

            // Entry 2 is written here, so this branch needs the list to hold at least three
            // entries; updateDataSet builds only two.
            if (position == CUSTOM_COLOR_INDEX) {
                val updatedLightArrayList = mLightList.map { it.copy() }
                Log.d(TAG, "[LOG_LIGHT] Current mLightList: $mLightList")
                updatedLightArrayList[CURRENT_COLOR_INDEX].color = mLightList[position].color
                updatedLightArrayList[CURRENT_COLOR_INDEX].brightness = mLightList[position].brightness
                updatedLightArrayList[2].color = mLightList[position].color
                updatedLightArrayList[2].brightness = mLightList[position].brightness
                Log.d(TAG, "[LOG_LIGHT] To be updated mLightList: $updatedLightArrayList")
                val lightAdapter = mViewPager.adapter as LightAdapter
                lightAdapter.update(updatedLightArrayList)
            }
        }
    }

    /**
     * Sends back the light saved when the service connected. It does nothing when the service is
     * not bound, so it has to run before the unbind in onStop.
     */
    private fun restorePreviousLight() {
        if (mLightControlServiceBound) {
            Log.d(
                TAG, "[LOG_LIGHT] Back to previous light brightness: ${mCurrentLightBundle?.brightness}, mode: ${mCurrentLightBundle?.lightMode}, red: ${mCurrentLightBundle?.lightRed}, green: ${mCurrentLightBundle?.lightGreen}, blue: ${mCurrentLightBundle?.lightBlue}, dur: ${mCurrentLightBundle?.lightDuration}"
            )
            // Uses biSetLight, not biSetLight2 as the preview paths do, and passes the saved
            // bundle as it is, which may be null if the service reported none.
            mLightControlService?.biSetLight(mCurrentLightBundle)
        }
    }

    /**
     * The extra keys are public so that callers can pass the starting light in and read the chosen
     * one from the result with the same names.
     */
    companion object {
        private const val TAG = "LightSelectorActivity"

        private const val REQUEST_CODE_AUDIO_DURATION_PICKER = 1

        /**
         * Pager positions of the two entries built by updateDataSet: the current colour first,
         * then the custom colour.
         */
        const val CURRENT_COLOR_INDEX = 0
        const val CUSTOM_COLOR_INDEX = 1

        const val EXTRA_NAME_LIGHT_RED = "extra_name_light_red"
        const val EXTRA_NAME_LIGHT_GREEN = "extra_name_light_green"
        const val EXTRA_NAME_LIGHT_BLUE = "extra_name_light_blue"
        const val EXTRA_NAME_BRIGHTNESS = "extra_name_brightness"
        const val EXTRA_NAME_DURATION = "extra_name_duration"
        const val EXTRA_NAME_LIGHT_NAME = "extra_name_light_name"
    }
}
