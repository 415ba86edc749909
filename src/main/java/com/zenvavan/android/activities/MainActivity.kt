/*
 * Hosts the main five-page screen: a ViewPager2 with swiping turned off, so pages change only from
 * code, plus a top bar and bottom bar that follow the current page. It binds SystemControlService
 * in onStart and unbinds it in onDestroy, and that service's connection state decides whether the
 * home, sound and light pages may be shown or the pager is sent to the connect page. Two broadcast
 * receivers, registered only between onResume and onPause, turn service broadcasts into top-bar
 * updates, page changes and dialogs. LiveData from two view models is forwarded to the home and
 * sound fragments through BaseFragment.update, which is why those two pages must stay at indices 0
 * and 1.
 */
package com.zenvavan.android.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.fragments.BaseFragment
import com.zenvavan.android.fragments.ConnectFragment
import com.zenvavan.android.fragments.HomeFragment
import com.zenvavan.android.fragments.LightHomeFragment
import com.zenvavan.android.fragments.MoreFragment
import com.zenvavan.android.fragments.SoundHomeFragment
import com.zenvavan.android.ota.VersionBundle
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.uamp.MediaItemData
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.viewmodels.MediaItemViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel

/**
 * Implements View.OnClickListener itself, so one onClick handles the top-bar More item and the
 * four bottom-bar buttons, dispatching on the view id.
 */
class MainActivity :
    BaseActivity(),
    View.OnClickListener {
    /**
     * Starts true, so the first analog reading after creation only updates the top bar and clears
     * this flag; every later reading also goes through checkTemperature. Nothing in this class
     * sets it back to true, so one reading per activity instance is skipped.
     */
    private var mIgnoreTemperatureAlert: Boolean = true
    /**
     * Both receivers are created in onCreate and stay null until then; they are registered only
     * while the activity is resumed.
     */
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private lateinit var mRoot: ConstraintLayout
    private lateinit var mBottomBar: LinearLayout
    private lateinit var mViewPager: ViewPager2
    internal lateinit var mBottomBarHome: ImageButton
    internal lateinit var mBottomBarSound: ImageButton
    internal lateinit var mBottomBarLight: ImageButton
    internal lateinit var mBottomBarConnect: ImageButton
    /**
     * Built in onCreate; onResume dereferences them with !!, so registration depends on onCreate
     * having run first.
     */
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSleepModeIntentFilter: IntentFilter? = null

    // Service binding
    internal var mSystemControlService: SystemControlService? = null
    /**
     * Assigned only in mSleepModeServiceConnection's onServiceConnected; reading it before that
     * throws UninitializedPropertyAccessException, so check mSleepModeServiceBound first.
     */
    private lateinit var mSleepModeService: SleepModeService
    /**
     * These flags become true only inside the connection callbacks, not when bindService is
     * called. Until the asynchronous callback arrives they stay false, and onClick ignores
     * bottom-bar taps.
     */
    private var mSystemControlServiceBound = false
    private var mSleepModeServiceBound = false
    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the result arrives later through
     * mConnection, which sets the bound flag and the service reference.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }
    /**
     * Clears the flag here because onServiceDisconnected is not called when the client itself
     * unbinds; mSystemControlService keeps its last value.
     */
    private fun unbindSystemControlService() {
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }
    /**
     * Same pattern as the system control binding, with the result delivered to
     * mSleepModeServiceConnection.
     */
    private fun bindSleepModeService() {
        Intent(this, SleepModeService::class.java).also { intent ->
            bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }
    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }
    // System control service handling
    private val mConnection: ServiceConnection = object : ServiceConnection {
        // Casts the binder to the service's LocalBinder, which works only for an in-process
        // binding. It then syncs the UI with the device: when connected it refreshes the top bar
        // and requests analog data; otherwise it resets the top-bar icons, hides the update dialog
        // and jumps to the connect page.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.service
            mSystemControlService?.let {
                if(it.biIsConnected()) {
                    // Same argument pair as the ACTION_CONNECT_SUCCESS branch of the receiver, so
                    // both paths update the top bar the same way.
                    updateTopBarIconGroup(null, 0x0102)
                    // refresh connected device
                    mSystemControlService?.biGetAnalogData()
                }else {
                    updateTopBarIconGroup()

                    hideUpdateAvailableDialog()
                    mViewPager.setCurrentItem(FRAGMENT_CONNECT_INDEX,false)
                }
            }
        }
        // Called only when the connection to the service is lost, not on unbind; clearing the
        // reference turns the ?. calls elsewhere into no-ops until a reconnect.
        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }
    private val mSleepModeServiceConnection = object : ServiceConnection {
        // Unlike mConnection, this callback only stores the service and sets the flag; it touches
        // no UI.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }
        // Leaves mSleepModeService holding the last instance; only the flag shows that it is gone.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    companion object {
        private const val TAG = "MainActivity"

        /**
         * Pager positions, which must match the order of mFragments. Code below also uses the
         * literal 3 for the connect page.
         */
        const val FRAGMENT_HOME_INDEX = 0
        const val FRAGMENT_SOUND_INDEX = 1
        const val FRAGMENT_LIGHT_INDEX = 2
        const val FRAGMENT_CONNECT_INDEX = 3
        const val FRAGMENT_MORE_INDEX = 4
        /**
         * Intent extra holding the requested tab index, read in onCreate and onNewIntent; when it
         * is missing the value is 0, the home page.
         */
        const val EXTRA_NAME_REQ_ACT_TAB = "extra_name_req_act_tab"

    }

    /**
     * Fills the top-bar view fields inherited from BaseActivity. It must run before
     * updateBottombar, the page callback and setupInsets, which all use them. The More item starts
     * dimmed with the same 0.4 alpha and tint that updateBottombar applies for any non-More page.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_main_topBar)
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

        mTopBarLogoLeft.visibility = View.VISIBLE
        mTopBarBack.visibility = View.GONE
        mTopBarLabel.visibility = View.GONE
        mTopBarLogoCenter.visibility = View.GONE
        mTopBarIconGroup.visibility = View.VISIBLE

        mTopBarMoreImage.alpha = 0.4f
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        mTopBarMoreText.alpha = 0.4f
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    /**
     * One instance per page, replaced in onCreate by the pager's restored fragments when the
     * activity is recreated. The list order must match the FRAGMENT_*_INDEX
     * constants, and the update calls below rely on index 0 being home and index 1 being sound.
     */
    private val mFragments: ArrayList<Fragment> = arrayListOf(HomeFragment(), SoundHomeFragment(), LightHomeFragment(), ConnectFragment(), MoreFragment())
    // AAC test
    internal val mMediaItemViewModel by viewModels<MediaItemViewModel> {
        // The factory lambda runs once, on first access to the lazy viewModels delegate, which
        // here is the observe call in onCreate.
        InjectorUtils.provideMediaItemViewModel(
            this,
            "__RECENT__"
        )
    }
    // NowPlaying
    private val mNowPlayingViewModel by viewModels<NowPlayingViewModel> {
        InjectorUtils.provideNowPlayingViewModel(this)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Defaults to 0, so a launch without the extra opens the home page.
        val requestActivityTab = intent.getIntExtra(EXTRA_NAME_REQ_ACT_TAB, 0)

        // top bar
        initTopBar()

        // root and background
        mRoot = findViewById(R.id.cl_main_root)
        setBackground(mRoot)

        // bottom bar
        mBottomBar = findViewById(R.id.ll_main_bottomBar)
        mViewPager = findViewById(R.id.vp_main)
        // FragmentStateAdapter tags the fragments it adds as "f" plus the item id, and the default
        // item id is the position. After recreation the fragment manager already holds the
        // restored fragments under those tags. Putting them back into the list makes the update
        // calls below reach the fragments actually on screen.
        for (i in mFragments.indices) {
            supportFragmentManager.findFragmentByTag("f$i")?.let { mFragments[i] = it }
        }
        mViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = mFragments.size
            override fun createFragment(position: Int): Fragment = mFragments[position]
        }
        // With swiping off, pages change only through setCurrentItem calls in this class, each
        // made with smoothScroll false.
        mViewPager.isUserInputEnabled = false
        mViewPager.registerOnPageChangeCallback(mVewPagerCallback)

        mBottomBarHome = mBottomBar.findViewById(R.id.ib_main_bottombarHome)
        mBottomBarSound = mBottomBar.findViewById(R.id.ib_main_bottombarSound)
        mBottomBarLight = mBottomBar.findViewById(R.id.ib_main_bottombarLight)
        mBottomBarConnect = mBottomBar.findViewById(R.id.ib_main_bottombarConnect)

        // The index is passed on unchecked; the default 0 opens the home page.
        mViewPager.setCurrentItem(requestActivityTab, false)

        mTopBarMore.setOnClickListener(this)
        mBottomBarHome.setOnClickListener(this)
        mBottomBarSound.setOnClickListener(this)
        mBottomBarLight.setOnClickListener(this)
        mBottomBarConnect.setOnClickListener(this)

        // Highlights the home button at start-up, whatever requestActivityTab is; later page
        // changes re-highlight through the page callback.
        updateBottombar(mBottomBarHome)

        // Create the Intent Filter(s) needed by receiver(s)
        mSantiControlIntentFilter = IntentFilter().also {
            it.addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            it.addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            it.addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            it.addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            it.addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
            it.addAction("com.zenvavan.android.ACTION_NEW_FW_VERSION_FOUND")
            it.addAction("com.zenvavan.android.ACTION_FW_UPDATED")
            it.addAction("com.zenvavan.android.ACTION_BLE_SERVICE_CHANGED")
        }
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when(data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // Non-null cast: the broadcast must carry a BleDevice under
                        // EXTRA_BLEDEVICE, or onReceive throws. The device is used only for the
                        // log line.
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac})")
                        updateTopBarIconGroup(null, 0x0102)
                    }

                    "com.zenvavan.android.ACTION_CONNECT_FAIL", "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // 3 is FRAGMENT_CONNECT_INDEX. A failed connect and a disconnect both land
                        // on the connect page and close the sleep-mode sampling and
                        // update-available dialogs.
                        mViewPager.setCurrentItem(3,false)
                        updateTopBarIconGroup()

                        hideSleepModeSamplingDialog()
                        hideUpdateAvailableDialog()
                    }

                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        val analogData = data.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: ${analogData})")

                        // Passes the reading with a null second argument, the reverse of the
                        // connect-success call.
                        updateTopBarIconGroup(analogData, null)

                        // Example: the first reading after onCreate only flips the flag; the
                        // second and every later one is checked.
                        if(mIgnoreTemperatureAlert) {
                            mIgnoreTemperatureAlert = false
                        } else {
                            checkTemperature(analogData)
                        }
                    }

                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }

                    "com.zenvavan.android.ACTION_NEW_FW_VERSION_FOUND" -> {
                        // Safe casts, unlike the connect-success branch: a missing or mistyped
                        // extra logs nulls and shows no dialog instead of throwing.
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as? BleDevice
                        val fwVersion = data.getParcelableExtra<Parcelable>("EXTRA_FW_VERSION") as? VersionBundle
                        Log.d(TAG, "<-- SystemControlService.ACTION_NEW_FW_VERSION_FOUND(current: ${fwVersion?.currentAppMajVer}.${fwVersion?.currentAppMinVer}, new: ${fwVersion?.newAppMajVer}.${fwVersion?.newAppMinVer}, url: ${fwVersion?.downloadUrl}, crc: ${fwVersion?.crc})")
                        if(bleDevice != null && fwVersion != null) {
                            showUpdateAvailableDialog(bleDevice, fwVersion)
                        }
                    }

                    "com.zenvavan.android.ACTION_FW_UPDATED" -> {
                        // The date is used only in the log; the success dialog is shown even when
                        // the extra is absent and the value is null.
                        val updatedDate = data.getStringExtra("EXTRA_FW_UPDATED_DATE")
                        Log.d(TAG, "<-- SystemControlService.ACTION_FW_UPDATED(date: ${updatedDate})")

                        showFWUpdateSuccDialog()
                    }

                    "com.zenvavan.android.ACTION_BLE_SERVICE_CHANGED" -> {
                        Log.d(TAG, "<-- SystemControlService.ACTION_BLE_SERVICE_CHANGED")
                        // Shows the dialog only when the device extra is present.
                        val bleDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as? BleDevice
                        bleDevice?.let { showBleServiceChangedDialog(it) }
                    }
                }
            }
        }

        // Sleep-mode actions go to a separate receiver with its own filter. It is registered and
        // unregistered together with the first receiver.
        mSleepModeIntentFilter = IntentFilter().also {
            it.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            it.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            it.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            it.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when(data.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        // Sound and motion broadcasts carry the same SoundMotionData type under
                        // different extra keys, and both feed checkSoundAndMotion; the non-null
                        // cast throws if the extra is missing.
                        val soundMotionData = data.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: ${soundMotionData})")
                        checkSoundAndMotion(soundMotionData)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val soundMotionData = data.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: ${soundMotionData})")
                        checkSoundAndMotion(soundMotionData)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // Both extras default to 0. milliseconds is only logged; the dialog
                        // progress gets the fixed first argument 20 and sec.
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: ${sec}, milliseconds: ${milliseconds})")
                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val milliseconds = data.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = data.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: ${sec}, milliseconds: ${milliseconds})")
                        // Expiry only hides the sampling dialog. The same dialog is also hidden on
                        // disconnect and when the connect page opens with no device connected.
                        hideSleepModeSamplingDialog()
                    }
                }
            }
        }

        // AAC test
        mMediaItemViewModel.mediaItems.observe(this, Observer<List<MediaItemData>> { mediaItemList ->
            Log.e(TAG, "[LOG_AUDIO LOG_VM] mediaItemList of recent songs:  $mediaItemList")
            // update the media item list in the home and sound fragments
            (mFragments[0] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_ITEMS, 0, 0, mediaItemList as Any)
            (mFragments[1] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_ITEMS, 0, 0, mediaItemList as Any)
        })
        // NowPlaying
        mNowPlayingViewModel.mediaButtonRes.observe(this, Observer<Int> { mediaButtonRes ->
            if (mediaButtonRes == R.drawable.ic_play_arrow_black_24dp) {
                // A button resource equal to the play-arrow drawable is logged as not playing, and
                // any other value as playing; either way the value goes to both fragments.
                Log.e(TAG, "[LOG_AUDIO LOG_VM] mediaButtonRes:  NOT playing")
            } else {
                Log.e(TAG, "[LOG_AUDIO LOG_VM] mediaButtonRes:  playing")
            }
            (mFragments[0] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_BUTTON_RES, 0, 0, mediaButtonRes as Any)
            (mFragments[1] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_BUTTON_RES, 0, 0, mediaButtonRes as Any)
        })
        // Metadata goes only to pages 0 and 1, the home and sound fragments.
        mNowPlayingViewModel.mediaMetadata.observe(this, Observer<NowPlayingViewModel.NowPlayingMetadata> { metadata ->
            Log.e(TAG, "[LOG_AUDIO LOG_VM] mediaMetadata: $metadata")
            (mFragments[0] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_ITEM, 0, 0, metadata as Any)
            (mFragments[1] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_ITEM, 0, 0, metadata as Any)
        })
        // A volume of -999 is dropped and never forwarded; every other value reaches both
        // fragments.
        mNowPlayingViewModel.volume.observe(this, Observer<Int> { volume ->
            if(volume != -999) {
                Log.e(TAG, "[LOG_AUDIO LOG_VM] volume:  $volume")
                (mFragments[0] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_VOLUME, 0, 0, volume as Any)
                (mFragments[1] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_VOLUME, 0, 0, volume as Any)
            }
        })

        // Runs last, after mRoot, mTopBar and mBottomBar are assigned, because setupInsets reads
        // all three.
        setupInsets()
    }

    /**
     * Example: an intent without the extra switches to page 0, and one carrying 2 opens the lights
     * page; only a null intent leaves the page unchanged.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val requestActivityTab = intent?.getIntExtra(EXTRA_NAME_REQ_ACT_TAB, 0)
        requestActivityTab?.let {
            mViewPager.setCurrentItem(it,false)
        }
    }

    /**
     * Binds both services on every start; the results arrive asynchronously through the two
     * ServiceConnection objects.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()

        // S1: Bind to Local Service
        bindSystemControlService()
        bindSleepModeService()
    }

    override fun  onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        // Re-syncs with the device because broadcasts sent while paused were not received. On the
        // first resume the binding callback has normally not run yet, so mConnection's
        // onServiceConnected performs the same sync instead.
        if (mSystemControlServiceBound) {
            mSystemControlService?.also {
                if(it.biIsConnected()) {
                    updateTopBarIconGroup(null, 0x0102)

                    // refresh connected device
                    mSystemControlService?.biGetAnalogData()
                }else {
                    hideUpdateAvailableDialog()

                    mViewPager.setCurrentItem(3,false)
                    updateTopBarIconGroup()
                }
            }
        }

        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. These registrations pair with
        // unregisterReceiver in onPause, so each receiver is registered once per resumed period.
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
    }

    /**
     * Unbinds both services and removes the page callback, so the pager no longer calls into this
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")

        // S2: Unbind from Local Service
        unbindSystemControlService()
        unbindSleepModeService()

        mViewPager.unregisterOnPageChangeCallback(mVewPagerCallback)
    }

    // View.OnClickListener
    override fun onClick(v: View?) {
        // Home, sound and light need a bound service and a connected device; otherwise a tap does
        // nothing. Connect needs only the binding, and More always works.
        when(v?.id) {
            R.id.ib_main_bottombarHome -> {
                // check connection
                if(!mSystemControlServiceBound) { return }

                if(mSystemControlService?.biIsConnected() == true) {
                    mViewPager.setCurrentItem(FRAGMENT_HOME_INDEX,false)
                }
            }

            R.id.ib_main_bottombarSound -> {
                if(!mSystemControlServiceBound) { return }

                if(mSystemControlService?.biIsConnected() == true) {
                    mViewPager.setCurrentItem(FRAGMENT_SOUND_INDEX,false)
                }
            }

            R.id.ib_main_bottombarLight -> {
                if(!mSystemControlServiceBound) { return }

                if(mSystemControlService?.biIsConnected() == true) {
                    mViewPager.setCurrentItem(FRAGMENT_LIGHT_INDEX,false)
                }
            }

            R.id.ib_main_bottombarConnect -> {
                if(!mSystemControlServiceBound) { return }

                // The first tap on connect opens the page; a tap while already on page 3 starts a
                // scan through the service instead.
                if(mViewPager.currentItem != 3) {
                    mViewPager.setCurrentItem(FRAGMENT_CONNECT_INDEX,false)
                } else {
                    mSystemControlService?.biStartScan()
                    Log.d(TAG, "biStartScan() in MainActivity")
                }
            }

            R.id.ll_topBar_more -> {
                mViewPager.setCurrentItem(FRAGMENT_MORE_INDEX,false)
            }
        }
    }

    /**
     * Used as the page-change hook: with swiping off and every jump non-smooth, position is the
     * target page. Each branch sets the top-bar logo or label and the bottom-bar highlight for
     * that page.
     */
    private val mVewPagerCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            Log.e(TAG,"onPageScrolled(position: $position)")
            when(position) {
                FRAGMENT_HOME_INDEX -> {
                    mTopBarLogoLeft.visibility = View.VISIBLE
                    mTopBarLabel.visibility = View.GONE
                    updateBottombar(mBottomBarHome)
                }

                FRAGMENT_SOUND_INDEX -> {
                    mTopBarLogoLeft.visibility = View.GONE
                    mTopBarLabel.visibility = View.VISIBLE
                    mTopBarLabel.text = resources.getString(R.string.sounds)
                    updateBottombar(mBottomBarSound)

                    // push the current media item list to the home and sound fragments
                    val items = mMediaItemViewModel.mediaItems.value
                    // Opening the sound page re-sends the current media item list to both
                    // fragments, even if the LiveData has not changed since; a null value sends
                    // nothing.
                    items?.let {
                        (mFragments[0] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_ITEMS, 0, 0, it as Any)
                        (mFragments[1] as BaseFragment).update(BaseFragment.WHAT_VM_MEDIA_ITEMS, 0, 0, it as Any)
                    }
                }

                FRAGMENT_LIGHT_INDEX -> {
                    mTopBarLogoLeft.visibility = View.GONE
                    mTopBarLabel.visibility = View.VISIBLE
                    mTopBarLabel.text = resources.getString(R.string.lights)
                    updateBottombar(mBottomBarLight)
                }

                FRAGMENT_CONNECT_INDEX -> {
                    // With no connected device, the sleep-mode sampling dialog is closed when the
                    // connect page appears.
                    mSystemControlService?.let {
                        if (!it.biIsConnected()) {
                            hideSleepModeSamplingDialog()
                        }
                    }
                    // The label change is posted 100 ms later on the main thread, while the bottom
                    // bar updates at once. With no bound service the ?. skips the dialog check,
                    // but the label still changes.
                    Handler().postDelayed({
                        mTopBarLogoLeft.visibility = View.GONE
                        mTopBarLabel.visibility = View.VISIBLE
                        mTopBarLabel.text = resources.getString(R.string.connect)
                    },100)
                    updateBottombar(mBottomBarConnect)
                }

                FRAGMENT_MORE_INDEX -> {
                    mTopBarLogoLeft.visibility = View.GONE
                    mTopBarLabel.visibility = View.VISIBLE
                    mTopBarLabel.text = resources.getString(R.string.more_options)
                    // null marks the top-bar More item as active instead of any bottom-bar button.
                    updateBottombar(null)
                }
            }

        }
    }

    /**
     * A null argument means the More page: the More item turns green at full alpha, while any
     * button dims it to 0.4. All four bottom buttons are then reset to alpha 0.3 with the icon
     * tint, and only the given button is raised to 1.0 with the accent tint. The buttons are
     * looked up by the same ids as the mBottomBar* fields.
     */
    internal fun updateBottombar(activeImageButton: ImageButton?) {
        when(activeImageButton){
            null -> {
                mTopBarMoreImage.alpha = 1.0f
                mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorGreen))
                mTopBarMoreText.alpha = 1.0f
                mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorGreen))
            }

            else -> {
                mTopBarMoreImage.alpha = 0.4f
                mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
                mTopBarMoreText.alpha = 0.4f
                mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
            }
        }

        val homeIb = findViewById<ImageButton>(R.id.ib_main_bottombarHome)
        val soundIb = findViewById<ImageButton>(R.id.ib_main_bottombarSound)
        val lightIb = findViewById<ImageButton>(R.id.ib_main_bottombarLight)
        val connectIb = findViewById<ImageButton>(R.id.ib_main_bottombarConnect)
        homeIb.alpha = 0.3f
        soundIb.alpha = 0.3f
        lightIb.alpha = 0.3f
        connectIb.alpha = 0.3f
        homeIb.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        soundIb.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        lightIb.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        connectIb.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        activeImageButton?.alpha = 1.0f
        activeImageButton?.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
    }

    /**
     * The layout flags let the content draw behind the status and navigation bars. The two
     * listeners then push the top bar down by the top inset and raise the bottom bar by the bottom
     * inset. Returning the insets unconsumed lets other views receive them too.
     */
    override fun setupInsets() {
        val root = mRoot
        val top = mTopBar
        val bottom = mBottomBar
        root.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        ViewCompat.setOnApplyWindowInsetsListener(top) { v, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(bottom) { v, insets ->
            setMarginBottom(mBottomBar, insets.systemWindowInsetBottom)
            insets
        }
    }

}
