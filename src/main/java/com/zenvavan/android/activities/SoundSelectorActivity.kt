/*
 * Hosts a two-page sound-source picker, phone and Santi, built from a horizontal tab row and a
 * ViewPager2 whose pages come from SleepModeAudioFragmentStateAdapter. The launching Intent's
 * extras pick the starting page and give both pages the same media id and duration. While started,
 * it binds SystemControlService and SleepModeService. While resumed, it listens for their
 * broadcasts and passes analog data, sound and motion readings and sampling-timer ticks to the top
 * bar and dialog helpers inherited from BaseActivity. Whenever the device link is found down,
 * whether at bind time, on resume or through a disconnect or failure broadcast, it sends the user
 * to MainActivity with tab extra 3.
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
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.get
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.adapters.SleepModeAudioFragmentStateAdapter
import com.zenvavan.android.adapters.TabAdapter
import com.zenvavan.android.santilib.model.SleepModeAudio
import com.zenvavan.android.santilib.model.Tab
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

/**
 * Handles top bar clicks itself through View.OnClickListener; the back and more views are wired to
 * it in onCreate, after initTopBar has looked them up.
 */
class SoundSelectorActivity: BaseActivity(), View.OnClickListener {

    /**
     * The two indices are both tab positions in mTabList and page positions in the pager, so the
     * two orders must stay the same. EXTRA_NAME_REQ_ACT_TAB is used for incoming page requests and
     * also for the tab requested from MainActivity.
     */
    companion object {
        private const val TAG = "SoundSelectorActivity"
        const val SOUND_PHONE_INDEX = 0
        const val SOUND_SANTI_INDEX = 1
        const val SOUND_PHONE = "PHONE"
        const val SOUND_SANTI = "SANTI"
        const val EXTRA_NAME_MEDIA_ID = "extra_name_media_id"
        const val EXTRA_NAME_DURATION = "extra_name_duration"
        const val EXTRA_NAME_REQ_ACT_TAB = "extra_name_req_act_tab"
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mTabs: RecyclerView
    private lateinit var mSoundSources: ViewPager2
    /**
     * Each Tab's index must equal its position here, because a tap passes mIndex straight to the
     * pager and the page callback finds tabs by child position.
     */
    private val mTabList: ArrayList<Tab> = arrayListOf(
            Tab(SOUND_PHONE_INDEX, SOUND_PHONE),
            Tab(SOUND_SANTI_INDEX, SOUND_SANTI)
    )
    // The first analog data received skips the temperature check,
    // later ones are checked and may show the warning dialog.
    private var mIgnoreTemperatureAlert: Boolean = true

    /**
     * Both bound flags become true only inside onServiceConnected. They become false on unbind or
     * on an unexpected disconnect, because Android does not call onServiceDisconnected after a
     * normal unbindService.
     */
    private var mSleepModeServiceBound = false
    /**
     * Assigned only once SleepModeService has bound; reading it earlier throws because it is
     * lateinit.
     */
    private lateinit var mSleepModeService: SleepModeService
    /**
     * Filters and receivers are built once in onCreate and registered only between onResume and
     * onPause, so broadcasts sent while the activity is paused are not seen here.
     */
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSystemControlServiceBound = false
    private var mSystemControlService: SystemControlService? = null
    /**
     * Holds one SleepModeAudio per pager page, in SOUND_PHONE_INDEX then SOUND_SANTI_INDEX order.
     */
    private var mSleepModeAudioList: ArrayList<SleepModeAudio>? = null

    /**
     * Binding is asynchronous, so the link check that onResume cannot make on a fresh bind is
     * repeated here once the binder arrives. If the device is connected, the top bar is refreshed
     * and analog data is requested; if not, the activity leaves for MainActivity.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            // The cast expects SystemControlService to return its LocalBinder; getService then
            // yields the service instance.
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()
            // When service is disconnected from Santi, go back to MainActivity
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {
                    // Any update dialog is hidden before MainActivity is started with tab extra 3,
                    // using the same flags as the disconnect broadcast path.
                    hideUpdateAvailableDialog()
                    val intent = Intent(applicationContext, MainActivity::class.java).also {
                        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        it.putExtra(EXTRA_NAME_REQ_ACT_TAB, 3)
                    }
                    startActivity(intent)
                }
            }
        }
        // Called only when the connection is lost unexpectedly; clearing the reference and flag
        // makes onResume skip its link check.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    /**
     * Only stores the service and sets the flag; unlike the SystemControlService connection, it
     * makes no link check.
     */
    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }
        // On an unexpected loss, the lateinit field keeps its last instance, and only the flag
        // records the loss.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    private val mVewPagerCallback = object : ViewPager2.OnPageChangeCallback() {
        // ViewPager2 reports the index of the first visible page on every scroll frame. So while
        // dragging from page 0 toward page 1, position stays 0 and the phone tab stays highlighted
        // until the pager settles on page 1. Positions other than the two indices are ignored.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            Log.d(TAG, "ViewPager position: $position")
            when (position) {
                SOUND_PHONE_INDEX -> {
                    // mTabs[index] is the RecyclerView child at that position, read through the
                    // androidx ViewGroup.get extension. Each branch gives the active tab the
                    // active text color and a visible indicator; the other tab gets the plain
                    // color and an indicator that is invisible but still takes its space.
                    mTabs[SOUND_PHONE_INDEX].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(ContextCompat.getColor(applicationContext, R.color.itemTab_textColorActive))
                    mTabs[SOUND_SANTI_INDEX].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(ContextCompat.getColor(applicationContext, R.color.itemTab_textColor))
                    mTabs[SOUND_PHONE_INDEX].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.VISIBLE
                    mTabs[SOUND_SANTI_INDEX].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                }
                SOUND_SANTI_INDEX -> {
                    mTabs[SOUND_PHONE_INDEX].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(ContextCompat.getColor(applicationContext, R.color.itemTab_textColor))
                    mTabs[SOUND_SANTI_INDEX].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(ContextCompat.getColor(applicationContext, R.color.itemTab_textColorActive))
                    mTabs[SOUND_PHONE_INDEX].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                    mTabs[SOUND_SANTI_INDEX].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Called from onStart and paired with an unbind in onStop, so the connection spans the visible
     * lifetime; BIND_AUTO_CREATE creates the service if it is not running.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindSystemControlService() {
        // The flag is cleared here because unbindService does not trigger onServiceDisconnected;
        // the next onStart rebinds and the callback sets it again.
        unbindService(mConnection)
        mSystemControlServiceBound = false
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
     * The order of steps matters. initTopBar must fill the inherited top bar fields before click
     * listeners are set on them, and setupInsets needs mRoot, mTopBar and mWrapper, so it runs
     * last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_selector)

        // A missing page extra selects page 0, the phone page, and a missing duration falls back
        // to 900000; the media id may be null.
        val requestedTabIndex = intent.getIntExtra(EXTRA_NAME_REQ_ACT_TAB, 0)
        val receivedMediaId = intent.getStringExtra(EXTRA_NAME_MEDIA_ID)
        val receivedDuration = intent.getLongExtra(EXTRA_NAME_DURATION, 900000)
        Log.d(TAG, "[LOG_SLEEP_MODE] requestedTabIndex: $requestedTabIndex, receivedMediaId: $receivedMediaId, receivedDuration: $receivedDuration")

        initTopBar()

        mRoot = findViewById(R.id.fl_soundSelector_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.cl_soundSelector_wrapper)

        mTabs = findViewById(R.id.rv_tabs)
        mTabs.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // The click lambda reads mSoundSources only when a tab is tapped, after it has been
        // assigned below. The page change then drives the tab highlight through mVewPagerCallback.
        val adapter = TabAdapter(mTabList, this) { tab ->
            Log.d(TAG, "Tab(index: ${tab.mIndex}, name: ${tab.mText} is clicked")
            mSoundSources.setCurrentItem(tab.mIndex, false)
        }
        mTabs.adapter = adapter

        mSoundSources = findViewById(R.id.vp_soundSelector_sources)
        mSoundSources.registerOnPageChangeCallback(mVewPagerCallback)
        mSleepModeAudioList = ArrayList()
        mSleepModeAudioList?.add(SleepModeAudio(receivedMediaId, receivedDuration)) // SOUND_PHONE_INDEX
        mSleepModeAudioList?.add(SleepModeAudio(receivedMediaId, receivedDuration)) // SOUND_SANTI_INDEX
        val fragmentAdapter = SleepModeAudioFragmentStateAdapter(this, supportFragmentManager, mSleepModeAudioList!!)
        mSoundSources.adapter = fragmentAdapter
        // Applied after the adapter is set, so the pager has pages to select; with the default
        // extra it stays on the phone page.
        mSoundSources.setCurrentItem(requestedTabIndex, false)

        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)

        // broadcast receiver for Santi control
        mSantiControlIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_SOUND_MOTION_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        // Runs on the main thread as a dynamically registered receiver, so it can update the top
        // bar and show dialogs directly.
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac})")
                        // Passing null data with 258 updates the icon group without an analog
                        // reading, the same call made after a successful bind.
                        updateTopBarIconGroup(null, 258)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED",
                    "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                        // MainActivity is launched if disconnection is detected
                        val intent = Intent(context, MainActivity::class.java).also {
                            // With CLEAR_TOP and SINGLE_TOP, if a MainActivity already exists in
                            // the task, the activities above it are finished and it receives this
                            // intent through onNewIntent instead of being created again.
                            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            it.putExtra(EXTRA_NAME_REQ_ACT_TAB, 3)
                        }
                        startActivity(intent)
                    }
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        // This local val shadows the Intent parameter, so from here on data is the
                        // AnalogData reading.
                        val data = data.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $data)")
                        // 1: update top bar icon group
                        updateTopBarIconGroup(data, null)
                        // 2: check temperature, skipping the first reading
                        if (mIgnoreTemperatureAlert) {
                            // The flag flips only once per activity instance. For readings A, B
                            // and C, A only updates the top bar, while B and C also go through
                            // checkTemperature, even across later pauses and resumes.
                            mIgnoreTemperatureAlert = false
                        } else {
                            checkTemperature(data)
                        }
                    }
                    "com.zenvavan.android.ACTION_SOUND_MOTION_DATA_RECEIVED" -> {
                        val data = data.getParcelableExtra<Parcelable>("EXTRA_SOUND_MOTION_DATA") as SoundMotionData
                        Log.d(TAG, "<-- SystemControlService.ACTION_SOUND_MOTION_DATA_RECEIVED(sound motion data: $data)")
                        // Device-side sound and motion readings get the same check as the
                        // SleepModeService detections below.
                        checkSoundAndMotion(data)
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }
                }
            }
        }

        // broadcast receiver for SleepModeService
        mSleepModeIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }
        // Detections from SleepModeService are checked like device readings, and timer ticks drive
        // the sampling dialog.
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        val data = data.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $data)")
                        checkSoundAndMotion(data)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val data = data.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $data)")
                        checkSoundAndMotion(data)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // Both counts default to 0 when absent. Only sec reaches the dialog,
                        // together with the fixed value 20; the millisecond value is only logged.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")
                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> { // when timer is expired
                        // Here the counts are read only for the log line; expiry itself just
                        // dismisses the sampling dialog.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")
                        // dismiss sound sampling dialog
                        hideSleepModeSamplingDialog()
                    }
                }
            }
        }

        // Runs last because it needs mRoot, mTopBar and mWrapper, all assigned above.
        setupInsets()
    }

    /**
     * Reached when this activity is relaunched while on top, for example through SINGLE_TOP. A
     * missing extra selects page 0, and a null intent leaves the page unchanged. getIntent is not
     * replaced here, so a recreation later reads the original extras again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val requestedTabIndex = intent?.getIntExtra(EXTRA_NAME_REQ_ACT_TAB, 0)
        requestedTabIndex?.let { mSoundSources.setCurrentItem(it, false) }
    }

    /**
     * Each bind here is matched by one unbind in onStop; both connections call back
     * asynchronously, usually after onResume has already run.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        bindSystemControlService()
        bindSleepModeService()
    }

    /**
     * Rechecks the device link and registers both receivers with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach them. onPause undoes each registration, so each receiver has
     * exactly one registration while resumed.
     */
    override fun onResume() {
        super.onResume()
        // On the first resume after onStart, the flag is usually still false because the bind
        // callback has not arrived yet. This check therefore matters mainly when resuming from a
        // pause without a stop, and mConnection covers the fresh-bind case with the same logic.
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) { // If connected
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else { // When service is disconnected from Santi, go back to MainActivity
                    hideUpdateAvailableDialog()
                    val intent = Intent(this, MainActivity::class.java).also {
                        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        it.putExtra(EXTRA_NAME_REQ_ACT_TAB, 3)
                    }
                    startActivity(intent)
                }
            }
        }

        // Santi control receiver
        ContextCompat.registerReceiver(this, mSantiControlReceiver, mSantiControlIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
        // sleep mode receiver
        ContextCompat.registerReceiver(this, mSleepModeReceiver, mSleepModeIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Only the page callback is removed here; onPause has already unregistered the receivers and
     * onStop has already unbound the services.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
        mSoundSources.unregisterOnPageChangeCallback(mVewPagerCallback)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // Must pair with the registrations in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        // Keeps binds and unbinds paired across start and stop cycles; unbinding a connection that
        // is not bound throws IllegalArgumentException.
        unbindSystemControlService()
        unbindSleepModeService()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // back button
            R.id.ll_topBar_back -> {
                super.onBackPressed()
            }
            // more button
            R.id.ll_topBar_more -> {
                // The more button leaves for MainActivity with tab extra 4, reusing an existing
                // instance in the same way as the disconnect path.
                val intent = Intent(this, MainActivity::class.java).also {
                    it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    it.putExtra(EXTRA_NAME_REQ_ACT_TAB, 4)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Looks up the inherited top bar views in this layout and sets which of them show. The back
     * button and icon group are visible, the logos and label are hidden, and the more image and
     * text are dimmed to 40% opacity in the bottom bar icon color.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_soundSelector_topBar)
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

        // Toolbar Item Visibility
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

    override fun setupInsets() {
        // Lets content draw behind the status and navigation bars. The listeners below then push
        // the top bar down and the wrapper up by the system window insets; for example, a 24 px
        // top inset becomes a 24 px top margin on mTopBar.
        mRoot.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets ->
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }
}
