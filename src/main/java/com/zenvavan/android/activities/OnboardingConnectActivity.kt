/*
 * Runs the onboarding screen that scans for Santi devices, lists them and lets the user continue
 * once one is connected. onCreate builds the views and the two broadcast receivers. onStart binds
 * SystemControlService and SleepModeService, and the scan starts as soon as the
 * SystemControlService connection arrives. onResume registers the receivers, which turn scan,
 * connect and sleep-mode broadcasts into changes to the device pager, the Let's Go button and
 * dialogs. The steps are undone in mirror order: receivers are unregistered in onPause, services
 * are unbound in onStop, and pager and tab listeners are removed in onDestroy.
 */
package com.zenvavan.android.activities

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.clj.fastble.data.BleDevice
import com.clj.model.FileSystemInfo
import com.clj.model.SoundMotionData
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zenvavan.android.R
import com.zenvavan.android.adapters.SantiAdapter
import com.zenvavan.android.dialogs.BTPermissionConfirmDialog
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.ConfirmDisconnectDialog
import com.zenvavan.android.santilib.model.Santi
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

import java.util.ArrayList

/**
 * Implements View.OnClickListener so one onClick handles the previous arrow, the next arrow and
 * the Let's Go button, told apart by view id.
 */
class OnboardingConnectActivity : BaseActivity(), View.OnClickListener {
    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mSearching: LinearLayout
    private lateinit var mAvailableSantis: ViewPager2
    private lateinit var mPaginationDots: TabLayout
    private lateinit var mPaginationPrev: ImageView
    private lateinit var mPaginationNext: ImageView
    private lateinit var mLetsGoButton: Button


    /**
     * The list instance given to SantiAdapter in onCreate. Nothing in this class adds to it
     * directly, yet ACTION_SCAN_FINISHED reads its size to choose between the pager and the
     * searching view.
     */
    lateinit var mAvailableSantiList: ArrayList<Santi>

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every call goes
     * through a safe call.
     */
    var mSystemControlService: SystemControlService? = null
    /**
     * Set true only in onServiceConnected and false in both onServiceDisconnected and
     * unbindSystemControlService. The disconnect dialog checks it before calling into the service.
     */
    var mSystemControlServiceBound: Boolean = false
    private lateinit var mSleepModeService: SleepModeService
    private var mSleepModeServiceBound: Boolean = false
    private lateinit var mSantiControlIntentFilter: IntentFilter
    private lateinit var mSantiControlReceiver: BroadcastReceiver
    private lateinit var mSleepModeIntentFilter: IntentFilter
    private lateinit var mSleepModeReceiver: BroadcastReceiver

    /**
     * Keeps the prev and next arrows in step with the pager position, so an arrow is never shown
     * where no page lies in that direction.
     */
    private val mAvailableSantisCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            // With a single device, position 0 is also size - 1, so both arrows are hidden.
            // onPageScrolled reports the leftmost visible page during a drag, so the arrows can
            // change before the scroll settles.
            if (mAvailableSantiList.size <= 1) {
                mPaginationPrev.visibility = View.INVISIBLE
                mPaginationNext.visibility = View.INVISIBLE
            } else if (position == mAvailableSantiList.size - 1) {
                mPaginationPrev.visibility = View.VISIBLE
                mPaginationNext.visibility = View.INVISIBLE
            } else if (position == 0) {
                mPaginationPrev.visibility = View.INVISIBLE
                mPaginationNext.visibility = View.VISIBLE
            } else {
                mPaginationPrev.visibility = View.VISIBLE
                mPaginationNext.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Registered in onCreate and cleared in onDestroy. Every callback is empty, so tab selection
     * is left entirely to TabLayoutMediator.
     */
    private val mPaginationDotsCallback = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_connect)
        // Must exist before the SantiAdapter below is built, because the adapter is given this
        // same instance.
        mAvailableSantiList = ArrayList()

        // Runs right after setContentView, since its findViewById lookups need the inflated
        // layout.
        initTopBar()

        mRoot = findViewById(R.id.fl_onboardingConnect_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.cl_onboardingConnect_wrapper)
        mSearching = findViewById(R.id.ll_onboardingConnect_searching)
        mAvailableSantis = findViewById<ViewPager2>(R.id.vp_onboardingConnect_availableSantis).apply {
            offscreenPageLimit = 1   // 1 is enough for showing pages next to the center page
            // ViewPager2 keeps its pages in an internal RecyclerView as its first child, which is
            // the only place these padding settings can take effect.
            val recycler = getChildAt(0) as RecyclerView
            recycler.apply {
                // Right padding lets the next page peek in
                val padding = resources.getDimensionPixelOffset(R.dimen.page_peekOffset) +
                        resources.getDimensionPixelOffset(R.dimen.page_margin)
                setPadding(0, 0, padding, 0)
                // Without this the RecyclerView would clip children at its padding, and the
                // peeking part of the next page would not be drawn.
                clipToPadding = false
            }

            // Tapping a device card opens the disconnect confirmation for that position. The card
            // is read from mAvailableSantiList at the moment of the tap.
            adapter = SantiAdapter(mAvailableSantiList, context) { _, position, _ ->
                showConfirmDisconnectDialog(position, mAvailableSantiList[position])
            }
        }
        mAvailableSantis.registerOnPageChangeCallback(mAvailableSantisCallback)

        mPaginationDots = findViewById(R.id.tl_onboardingConnect_dots)
        mPaginationDots.addOnTabSelectedListener(mPaginationDotsCallback)
        // The empty configure block gives each adapter item an unlabeled tab, so the tabs act as
        // page dots. attach keeps tab selection and pager position in sync in both directions.
        TabLayoutMediator(mPaginationDots, mAvailableSantis) { _, _ -> }.attach()

        mPaginationPrev = findViewById(R.id.iv_onboardingConnect_prev)
        mPaginationNext = findViewById(R.id.iv_onboardingConnect_next)
        mLetsGoButton = findViewById(R.id.btn_onboardingConnect_letsGo)
        mPaginationPrev.setOnClickListener(this)
        mPaginationNext.setOnClickListener(this)
        mLetsGoButton.setOnClickListener(this)

        // Lists the SystemControlService actions this screen handles, and each one matches a
        // branch of mSantiControlReceiver. An action added here without a branch there is silently
        // ignored.
        mSantiControlIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_SCAN_STARTED")
            addAction("com.zenvavan.android.ACTION_SCAN_FINISHED")
            addAction("com.zenvavan.android.ACTION_SCAN_ON_SCANNING")
            addAction("com.zenvavan.android.ACTION_CONNECT_STARTED")
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_INIT_START")
            addAction("com.zenvavan.android.ACTION_INIT_END")
            addAction("com.zenvavan.android.ACTION_FILE_SYSTEM_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }

        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_SCAN_STARTED" -> {
                        Log.d(TAG, "<-- SystemControlService.ACTION_SCAN_STARTED")
                        // Shows the searching view in place of the pager until results arrive or
                        // the scan finishes.
                        mAvailableSantis.visibility = View.GONE
                        mSearching.visibility = View.VISIBLE
                    }
                    "com.zenvavan.android.ACTION_SCAN_ON_SCANNING" -> {
                        // The device list travels inside a nested Bundle under the same key,
                        // "EXTRA_BLEDEVICES", at both levels. The same two-step read recurs in the
                        // branches below.
                        val bleDeviceBundle = data.getBundleExtra("EXTRA_BLEDEVICES")
                        val bluetoothLeDeviceList: ArrayList<Santi> = (bleDeviceBundle?.getParcelableArrayList<Santi>(
                            "EXTRA_BLEDEVICES") ?: null) as ArrayList<Santi>

                        Log.d(TAG, "<-- SystemControlService.ACTION_SCAN_ON_SCANNING($bluetoothLeDeviceList)")

                        (mAvailableSantis.adapter as SantiAdapter).update(bluetoothLeDeviceList)
                    }
                    "com.zenvavan.android.ACTION_SCAN_FINISHED" -> {
                        Log.d(TAG, "<-- SystemControlService.ACTION_SCAN_FINISHED")

                        // With no devices the searching view stays up after the scan ends, since
                        // the pager would have nothing to show.
                        if (mAvailableSantiList.size > 0) {
                            mAvailableSantis.visibility = View.VISIBLE
                            mSearching.visibility = View.INVISIBLE
                        } else {
                            mAvailableSantis.visibility = View.INVISIBLE
                            mSearching.visibility = View.VISIBLE
                        }
                    }
                    "com.zenvavan.android.ACTION_CONNECT_STARTED" -> {
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_STARTED")
                    }
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // Use data to retrieve the stuff of BluetoothLeDevice that we passed
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        val bundle = data.getBundleExtra("EXTRA_BLEDEVICES")
                        val list = (bundle?.getParcelableArrayList<Santi>("EXTRA_BLEDEVICES")
                            ?: null) as ArrayList<Santi>

                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac},Santi List: $list)")

                        (mAvailableSantis.adapter as SantiAdapter).update(list)
                        // The Let's Go button becomes visible only here and is hidden again on
                        // ACTION_CONNECT_DISCONNECTED. ACTION_CONNECT_FAIL leaves it as it was.
                        mLetsGoButton.visibility = View.VISIBLE
                    }
                    "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                        // Use data to retrieve the stuff of BluetoothLeDevice that we passed
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        val bundle = data.getBundleExtra("EXTRA_BLEDEVICES")
                        val list = (bundle?.getParcelableArrayList<Santi>("EXTRA_BLEDEVICES")
                            ?: null) as ArrayList<Santi>
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_FAIL(connected Santi mac: ${bleDevice.mac},Santi List: $list)")

                        (mAvailableSantis.adapter as SantiAdapter).update(list)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // Use data to retrieve the stuff of BluetoothLeDevice that we passed
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        val bundle = data.getBundleExtra("EXTRA_BLEDEVICES")
                        val list = (bundle?.getParcelableArrayList<Santi>("EXTRA_BLEDEVICES")
                            ?: null) as ArrayList<Santi>

                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_DISCONNECTED(disconnected Santi mac: ${bleDevice.mac},Santi List: $list)")

                        (mAvailableSantis.adapter as SantiAdapter).update(list)
                        mLetsGoButton.visibility = View.GONE
                    }
                    "com.zenvavan.android.ACTION_INIT_START" -> {
                        Log.d(TAG, "<-- SystemControlService.ACTION_INIT_START")
                    }
                    "com.zenvavan.android.ACTION_INIT_END" -> {
                        // Use data to retrieve the stuff of BluetoothLeDevice that we passed
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice

                        Log.d(TAG, "<-- SystemControlService.ACTION_INIT_END(connected Santi mac: ${bleDevice.mac}")
                    }
                    "com.zenvavan.android.ACTION_FILE_SYSTEM_RECEIVED" -> {
                        // Only the device list from this broadcast updates the UI, while the file
                        // count and space are just logged.
                        val fileSystemInfo = data.getParcelableExtra<Parcelable>("EXTRA_FILESYSTEM_INFO") as FileSystemInfo

                        Log.d(TAG, "<-- SystemControlService.ACTION_FILE_SYSTEM_RECEIVED(files: ${fileSystemInfo.noOfFiles}, space: ${fileSystemInfo.space})")

                        val bleDeviceBundle =
                            data.getBundleExtra("EXTRA_BLEDEVICES")
                        val bluetoothLeDeviceList: ArrayList<Santi> = (bleDeviceBundle?.getParcelableArrayList<Santi>(
                            "EXTRA_BLEDEVICES") ?: null) as ArrayList<Santi>

                        (mAvailableSantis.adapter as SantiAdapter).update(bluetoothLeDeviceList)
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        // Low battery alerts are shown on this screen as well, not only the
                        // connection flow.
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

        // Both sound and motion broadcasts carry a SoundMotionData, each under its own extra key,
        // and both go to checkSoundAndMotion.
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        // Use data to retrieve the stuff of SoundMotionData that we passed
                        val soundMotionData = data.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData

                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundMotionData)")

                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        // Use data to retrieve the stuff of SoundMotionData that we passed
                        val soundMotionData = data.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData

                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $soundMotionData)")

                        checkSoundAndMotion(soundMotionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        // If either extra is missing, its value defaults to 0. Here both values
                        // are only logged before the sampling dialog is hidden.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0L)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)

                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")
                        hideSleepModeSamplingDialog()
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0L)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)

                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")
                        // Advances the sampling dialog with the seconds value from the broadcast,
                        // or 0 if the extra is absent.
                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }
                }
            }
        }

        setupInsets()
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        // Binding here and unbinding in onStop means a new bind, and so a new biStartScan, happens
        // each time the screen comes back into view.
        bindSystemControlService()
        bindSleepModeService()

        val bta = BluetoothAdapter.getDefaultAdapter()
        // getDefaultAdapter returns null on hardware without Bluetooth, so the dialog appears both
        // when Bluetooth is off and when there is no adapter at all.
        if (bta == null || !bta.isEnabled) {
            showBTPermissionConfirmDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app's own process or package reach
        // these receivers. Registering in onResume means broadcasts sent while the screen is
        // paused are missed.
        ContextCompat.registerReceiver(this, mSantiControlReceiver, mSantiControlIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mSleepModeReceiver, mSleepModeIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause()")
        // Must stay paired with the registrations in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        unbindSystemControlService()
        unbindSleepModeService()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
        // Removes the listener and callback added in onCreate so that neither outlives the
        // activity.
        mPaginationDots.clearOnTabSelectedListeners()
        mAvailableSantis.unregisterOnPageChangeCallback(mAvailableSantisCallback)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_onboardingConnect_prev -> {
                // The arrows at either end are hidden by mAvailableSantisCallback, so these taps
                // normally stay within the existing pages.
                mAvailableSantis.setCurrentItem(mAvailableSantis.currentItem - 1, true)
            }
            R.id.iv_onboardingConnect_next -> {
                mAvailableSantis.setCurrentItem(mAvailableSantis.currentItem + 1, true)
            }
            R.id.btn_onboardingConnect_letsGo -> {
                // CLEAR_TOP together with SINGLE_TOP removes any activities above an existing
                // MainActivity and hands it this intent through onNewIntent instead of creating a
                // new instance. Calling finish() then removes this screen from the back stack.
                val intent = Intent(this, MainActivity::class.java).apply {
                    flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("extra_name_req_act_tab", 3)
                }
                startActivity(intent)
                finish()
            }
        }
    }

    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_onboardingConnect_topBar)
        mTopBarLogoLeft = findViewById(R.id.iv_topBar_logoLeft)
        mTopBarBack = findViewById(R.id.ll_topBar_back)
        mTopBarLabel = findViewById(R.id.tv_topBar_label)
        mTopBarLogoCenter = findViewById(R.id.iv_topBar_logoCenter)
        mTopBarIconGroup = findViewById(R.id.ll_topBar_iconGroup)

        // Of the top bar parts, only the center logo stays visible on this screen.
        mTopBarLogoLeft.visibility = View.GONE
        mTopBarBack.visibility = View.GONE
        mTopBarLabel.visibility = View.GONE
        mTopBarLogoCenter.visibility = View.VISIBLE
        mTopBarIconGroup.visibility = View.GONE

        // Dims the More icon and text to 40% opacity and tints them with the bottom bar icon
        // color.
        mTopBarMoreImage.alpha = 0.4f
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        mTopBarMoreText.alpha = 0.4f
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    override fun setupInsets() {
        // These flags let the layout draw behind the status and navigation bars, so the insets
        // listener below has to pad mWrapper back into the visible area.
        mRoot.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )

        ViewCompat.setOnApplyWindowInsetsListener(mWrapper, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                // Turns the top and bottom system bar heights into margins on mWrapper. For
                // example, a 24px status bar gives a 24px top margin.
                setMarginTop(mWrapper, insets.systemWindowInsetTop)
                setMarginBottom(mWrapper, insets.systemWindowInsetBottom)

                // Returns the insets unconsumed, so they still reach other views in the hierarchy.
                return insets
            }
        })
    }

    private fun bindSystemControlService() {
        val intent = Intent(this, SystemControlService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. The result arrives asynchronously in
        // mConnection, not here.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindSystemControlService() {
        unbindService(mConnection)
        // The flag is reset here because onServiceDisconnected is only called when the connection
        // is lost unexpectedly, not on an explicit unbind.
        mSystemControlServiceBound = false
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val mConnection = object : ServiceConnection {

        // Starts a scan on every successful bind, which is what fills the pager once the receivers
        // are registered.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance.
            mSystemControlServiceBound = true
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()
            mSystemControlService?.biStartScan()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    private fun showBTPermissionConfirmDialog() {
        val btPermissionDialog = BTPermissionConfirmDialog()
        btPermissionDialog.setOnCompleteListener(object: BaseDialogFragment.OnCompleteListener {
            override fun onComplete(value: Int) {
                // A value of 0 from the dialog opens the system Bluetooth settings, and any other
                // value just dismisses it.
                if (value == 0) {
                    val intent = Intent().apply {
                        action = Settings.ACTION_BLUETOOTH_SETTINGS
                    }
                    startActivity(intent)
                }
            }
        })
        btPermissionDialog.show(supportFragmentManager, TAG)
    }

    internal fun showConfirmDisconnectDialog(position: Int, santi: Santi) {
        // Receives the tapped position and device for display. The disconnect call itself,
        // biDisconnect, takes no device argument.
        val confirmDisconnectDialog = ConfirmDisconnectDialog(position, santi)
        confirmDisconnectDialog.setOnCompleteListener(object: BaseDialogFragment.OnCompleteListener {
            override fun onComplete(value: Int) {
                if (value == 0) {
                    // Guards against a tap landing while the service is unbound, for example
                    // between onStop and the next onServiceConnected.
                    if (mSystemControlServiceBound) {
                        mSystemControlService?.biDisconnect()
                    }
                }
            }
        })
        confirmDisconnectDialog.show(supportFragmentManager, TAG)
    }

    private fun bindSleepModeService() {
        val intent = Intent(this, SleepModeService::class.java)
        // Uses its own ServiceConnection, so the two bindings are made and released independently.
        bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        // Reset here for the same reason as unbindSystemControlService, since
        // onServiceDisconnected does not fire on an explicit unbind.
        mSleepModeServiceBound = false
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val mSleepModeServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance.
            val binder = service as SleepModeService.LocalBinder
            // The lateinit field is assigned only here, so reading it before the first connection
            // throws UninitializedPropertyAccessException.
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the flag is cleared, so mSleepModeService still holds the last instance after
            // the connection is lost.
            mSleepModeServiceBound = false
        }
    }

    companion object {
        /**
         * Tags the log output and also serves as the fragment tag for every dialog shown from this
         * screen.
         */
        private const val TAG = "OnboardingConnectAct"
        private const val STATE_IDLE = 1
        private const val STATE_CONNECT = 2
        private const val STATE_SCAN = 3
    }
}
