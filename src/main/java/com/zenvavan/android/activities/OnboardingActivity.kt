/*
 * Runs a five-page onboarding flow in a ViewPager2. Pages change only through the prev/next arrows
 * and through ProfileViewModel updates, which processOnboardingData maps to a page index. The
 * activity binds to SystemControlService and SleepModeService in onStart and unbinds in onDestroy,
 * and the two ServiceConnection objects keep each service reference and a bound flag in fields.
 * Two receivers turn the services' broadcasts into top-bar updates and dialogs; they are
 * registered in onResume and unregistered in onPause, so events sent while paused are not handled
 * here. Window insets are applied by hand because the root view is laid out behind the system
 * bars.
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
import android.widget.ImageView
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
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zenvavan.android.R
import com.zenvavan.android.fragments.ConnectFragment
import com.zenvavan.android.fragments.ProfileBirthdayFragment
import com.zenvavan.android.fragments.ProfileGenderFragment
import com.zenvavan.android.fragments.ProfileGestationFragment
import com.zenvavan.android.fragments.ProfileNameImageFragment
import com.zenvavan.android.ota.VersionBundle
import com.zenvavan.android.santilib.model.ProfileData
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.viewmodels.ProfileViewModel

class OnboardingActivity : BaseActivity() {
    companion object {
        private const val TAG = "OnboardingActivity"
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mViewPager: ViewPager2
    private lateinit var mPagination: LinearLayout
    private lateinit var mPaginationItems: TabLayout
    private lateinit var mPaginationPrev: ImageView
    private lateinit var mPaginationNext: ImageView

    /**
     * Page order and page count come from this list. The adapter returns these exact instances by
     * position, so index 4 is ConnectFragment, and both the page numbers in processOnboardingData
     * and the last-page test in mVewPagerCallback depend on this order.
     */
    private val mFragments = arrayListOf<Fragment>(ProfileNameImageFragment(),
                                                   ProfileGenderFragment(),
                                                   ProfileBirthdayFragment(),
                                                   ProfileGestationFragment(),
                                                   ConnectFragment())

    /**
     * True until the first ACTION_ANALOG_DATA_RECEIVED is handled. That first reading only
     * refreshes the top bar and skips checkTemperature, and every later reading is checked.
     * Nothing shown sets it back to true, so the skip happens once per activity instance.
     */
    private var mIgnoreTemperatureAlert = true

    /**
     * Obtained through viewModels(), so the instance is scoped to this activity and kept across
     * configuration changes.
     */
    private val mProfileViewModel: ProfileViewModel by viewModels()

    // Sleep Mode service
    private lateinit var mSleepModeService: SleepModeService
    /**
     * Set only by mSleepModeServiceConnection. Because mSleepModeService is lateinit, read it only
     * after this flag has turned true; reading it before the first connection throws.
     */
    private var mSleepModeServiceBound: Boolean = false

    // Listen to global status events from SystemControlService
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSantiControlIntentFilter: IntentFilter? = null

    // Listen to events from SleepModeService
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null

    // SystemControlService reference, set while bound
    private var mSystemControlService: SystemControlService? = null
    private var mSystemControlServiceBound: Boolean = false

    // Connection to SystemControlService
    private val mConnection = object : ServiceConnection {
        // Runs on the main thread once bindService completes, which can be after onResume has
        // already run. The same connected/not-connected check as in onResume is repeated here so
        // the top bar is brought up to date as soon as the binder arrives. The cast relies on the
        // service handing back its LocalBinder, which works only for a service running in this
        // process.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            mSystemControlService = (service as SystemControlService.LocalBinder).getService()
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {
                    updateTopBarIconGroup()
                    hideUpdateAvailableDialog()
                }
            }
        }

        // Android calls this only when the connection is lost unexpectedly, not on unbindService.
        // That is why the unbind helpers clear the flag themselves.
        override fun onServiceDisconnected(name: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    // A LocalBinder listener. Gets the SleepModeService from its LocalBinder
    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        // mSleepModeService keeps its last reference; only the flag records the loss.
        override fun onServiceDisconnected(name: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed and keeps it alive while this binding exists.
     * The result arrives asynchronously through mConnection.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also {
            bindService(it, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Must be paired with an earlier bindSystemControlService, because unbindService throws
     * IllegalArgumentException for a connection that is not registered. mSystemControlService
     * itself is left set.
     */
    private fun unbindSystemControlService() {
        // Unbind from the service
        unbindService(mConnection)

        mSystemControlServiceBound = false
    }

    private fun bindSleepModeService() {
        // Bind to SleepModeService
        Intent(this, SleepModeService::class.java).also {
            bindService(it, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * The same pairing rule applies here as for the SystemControlService binding;
     * mSleepModeService also keeps its reference.
     */
    private fun unbindSleepModeService() {
        // Unbind from the service
        unbindService(mSleepModeServiceConnection)

        mSleepModeServiceBound = false
    }

    /**
     * Assigns the top-bar views, which are not declared in this class, from this layout's ids,
     * then sets the onboarding look. Only the centered logo is visible, the icon group starts
     * hidden, and the "more" image and text are tinted with colorBottomBarIcon at 40% opacity.
     * This must run before setupInsets, which reads mTopBar.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.onboarding_topBar)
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
        mTopBarBack.visibility = View.GONE
        mTopBarLabel.visibility = View.GONE
        mTopBarLogoCenter.visibility = View.VISIBLE
        mTopBarIconGroup.visibility = View.GONE
        mTopBarMoreImage.alpha = 0.4f
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        mTopBarMoreText.alpha = 0.4f
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    /**
     * Order matters here. The view model is seeded before it is observed, initTopBar runs before
     * setupInsets, and every view field is assigned before the receivers and the page callback can
     * fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // Initialize ProfileData
        mProfileViewModel.update(ProfileData(0, -1, 0, "", "",
            "", -1, "", 0,
            "", "", ""))
        // Observing after the seed means the observer receives the seeded value once the activity
        // is started. Updates are tied to this activity's lifecycle and stop after destroy.
        mProfileViewModel.data.observe(this, Observer<ProfileData> {
            processOnboardingData(it)
        })

        initTopBar()

        mRoot = findViewById(R.id.onboarding_root)
        setBackground(mRoot)

        mWrapper = findViewById(R.id.onboarding_wrapper)
        mViewPager = findViewById(R.id.onboarding_viewPager)

        val mAdapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = mFragments.size

            override fun createFragment(position: Int): Fragment = mFragments[position]
        }
        mViewPager.adapter = mAdapter
        // Swiping is disabled, so pages move only through onClick and processOnboardingData;
        // setCurrentItem still works while user input is off.
        mViewPager.isUserInputEnabled = false
        // mVewPagerCallback is a property initialized during construction, before onCreate, so it
        // is non-null here even though it is declared further down.
        mViewPager.registerOnPageChangeCallback(mVewPagerCallback)

        mPagination = findViewById(R.id.onboarding_pagination)

        mPaginationItems = findViewById(R.id.onboarding_pagination_items)
        // The mediator creates one tab per adapter page and keeps tab selection in sync with the
        // pager. The empty lambda leaves each tab without text or icon.
        TabLayoutMediator(mPaginationItems, mViewPager) { tab, position ->
        }.attach()

        mPaginationPrev = findViewById(R.id.onboarding_pagination_prev)
        mPaginationNext = findViewById(R.id.onboarding_pagination_next)

        // The activity itself is the click listener; onClick dispatches on the view id.
        mPaginationPrev.setOnClickListener(this)
        mPaginationNext.setOnClickListener(this)

        // Both filters are built once here and reused by every onResume registration.
        mSantiControlIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
            addAction("com.zenvavan.android.ACTION_FW_UPDATED")
            addAction("com.zenvavan.android.ACTION_BLE_SERVICE_CHANGED")
            addAction("com.zenvavan.android.ACTION_NEW_FW_VERSION_FOUND")
        }

        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_FW_UPDATED" -> {
                        // A missing date extra only yields null in the log line; the success
                        // dialog is shown either way.
                        intent.getStringExtra("EXTRA_FW_UPDATED_DATE").also {
                            Log.d(TAG, "<-- SystemControlService.ACTION_FW_UPDATED(date: $it)")
                        }

                        showFWUpdateSuccDialog()
                    }
                    "com.zenvavan.android.ACTION_BLE_SERVICE_CHANGED" -> {
                        Log.d(TAG, "<-- SystemControlService.ACTION_BLE_SERVICE_CHANGED")

                        // The safe cast turns a missing or differently typed extra into null, and
                        // the dialog is then skipped.
                        val bleDevice = intent.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as? BleDevice
                        bleDevice?.let {
                            showBleServiceChangedDialog(it)
                        }
                    }
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        (intent.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice).also {
                            Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${it.mac})")
                        }

                        // Passes the same arguments as the connected branches in
                        // onServiceConnected and onResume. A connection reported by broadcast and
                        // one found at bind time therefore update the top bar the same way.
                        updateTopBarIconGroup(null, 258)
                    }
                    "com.zenvavan.android.ACTION_NEW_FW_VERSION_FOUND" -> {
                        val bleDevice = intent.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as? BleDevice
                        val versionBundle = intent.getParcelableExtra<Parcelable>("EXTRA_FW_VERSION") as? VersionBundle
                        Log.d(TAG, "<-- SystemControlService.ACTION_NEW_FW_VERSION_FOUND(" +
                                "current: ${versionBundle?.currentAppMajVer}.${versionBundle?.currentAppMinVer}, " +
                                "new: ${versionBundle?.newAppMajVer}.${versionBundle?.newAppMinVer}, " +
                                "url: ${versionBundle?.downloadUrl}, " +
                                "crc: ${versionBundle?.crc}" +
                                ")")

                        // The log above tolerates nulls, but the dialog is shown only when both
                        // casts succeed.
                        if (bleDevice != null && versionBundle != null) {
                            showUpdateAvailableDialog(bleDevice, versionBundle)
                        }
                    }
                    "com.zenvavan.android.ACTION_CONNECT_FAIL",
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // updateTopBarIconGroup with no arguments is the call this class uses for
                        // every not-connected state. A failed or lost connection also calls
                        // hideSleepModeSamplingDialog.
                        updateTopBarIconGroup()

                        hideSleepModeSamplingDialog()
                    }
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        (intent.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData).also {
                            Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $it)")

                            // The reading is passed with a null second argument, the reverse of
                            // the connect branches, which pass null data and 258.
                            updateTopBarIconGroup(it, null)

                            // Example: on the first reading the flag is true, so it is cleared and
                            // checkTemperature is skipped. The second reading finds false and is
                            // checked.
                            if (mIgnoreTemperatureAlert) {
                                mIgnoreTemperatureAlert = false
                            } else {
                                checkTemperature(it)
                            }
                        }
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> showLowBatteryDialog()
                }
            }
        }

        mSleepModeIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
        }

        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // Both extras default to 0 when absent. Only sec feeds the dialog,
                        // together with the constant 20; millisecs is only logged.
                        intent.getLongExtra("EXTRA_MILLISECONDS", 0).also { millisecs ->
                            intent.getIntExtra("EXTRA_SEC", 0).also { sec ->
                                Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $millisecs)")
                                updateProgressOfSleepModeSamplingDialog(20, sec)
                            }
                        }
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        intent.getLongExtra("EXTRA_MILLISECONDS", 0).also { millisecs ->
                            intent.getIntExtra("EXTRA_SEC", 0).also { sec ->
                                Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $millisecs)")
                            }
                        }

                        // Expiry calls hideSleepModeSamplingDialog, as a failed or lost connection
                        // does in the other receiver.
                        hideSleepModeSamplingDialog()
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        (intent.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData).also {
                            Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $it)")
                            // Sound and motion broadcasts carry the same SoundMotionData type
                            // under different extra keys, and both go to checkSoundAndMotion.
                            checkSoundAndMotion(it)
                        }
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        (intent.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData).also {
                            Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $it)")
                            checkSoundAndMotion(it)
                        }
                    }
                }
            }
        }

        // Must come after initTopBar and after mRoot and mWrapper are assigned, since setupInsets
        // reads all three.
        setupInsets()
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")

        super.onStart()
        // Binding is asynchronous, so the connections can report after onResume. For that reason
        // onServiceConnected repeats the status check made in onResume.
        bindSystemControlService()
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        // Checks connection status
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()
                    updateTopBarIconGroup()
                }
            }
        }

        // Registered as not exported, so broadcasts from other apps are not delivered to these
        // receivers. The !! relies on onCreate having built both filters.
        ContextCompat.registerReceiver(this, mSantiControlReceiver, mSantiControlIntentFilter!!,
                                       ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mSleepModeReceiver, mSleepModeIntentFilter!!,
                                       ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        // Undoes the two registrations from onResume. Unregistering a receiver that is not
        // registered throws, so these calls must stay paired with onResume.
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()

        Log.d(TAG, "onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")

        // Releases both service bindings, then detaches the tab listeners added by
        // TabLayoutMediator and the page callback.
        unbindSystemControlService()
        unbindSleepModeService()

        mPaginationItems.clearOnTabSelectedListeners()
        mViewPager.unregisterOnPageChangeCallback(mVewPagerCallback)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.onboarding_pagination_prev -> {
                // ViewPager2 clamps the target to the adapter range. mVewPagerCallback also hides
                // the arrow at the first or last page, so neither click moves past the ends.
                mViewPager.setCurrentItem(mViewPager.currentItem - 1, true)
            }
            R.id.onboarding_pagination_next -> {
                mViewPager.setCurrentItem(mViewPager.currentItem + 1, true)
            }
        }
    }

    private val mVewPagerCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            Log.e(TAG, "onPageScrolled(viewpage size: ${mViewPager.childCount}, position: $position)")
            val itemCount = mViewPager.adapter?.itemCount

            itemCount?.let {
                // With the five fragments, itemCount is 5. Position 0 hides the back arrow,
                // position 4 (itemCount - 1) hides the forward arrow, and positions 1 to 3 show
                // both. Branches are tested in order, so with a single page, position 0 takes the
                // first branch. INVISIBLE keeps each arrow's space, so the pagination row does not
                // shift.
                when (position) {
                    0 -> {
                        mPaginationPrev.visibility = View.INVISIBLE
                        mPaginationNext.visibility = View.VISIBLE
                    }
                    it - 1 -> {
                        mPaginationPrev.visibility = View.VISIBLE
                        mPaginationNext.visibility = View.INVISIBLE
                    }
                    else -> {
                        mPaginationPrev.visibility = View.VISIBLE
                        mPaginationNext.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * The flags lay the root out under the status and navigation bars. The two listeners then give
     * that space back: the top inset goes to setMarginTop for mTopBar and the bottom inset to
     * setMarginBottom for mWrapper. Each listener returns the insets unconsumed so dispatch
     * continues to other views.
     */
    override fun setupInsets() {
        mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                   View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                   View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            insets
        }

        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets ->
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }

    /**
     * Maps a step and action from the view model to the page to show, using setCurrentItem's
     * smooth scroll. For steps 0 and 1, action 0 or 1 moves to the next page, 1 or 2. For step 2,
     * only action 0 moves on, to page 3. Any other action jumps to stepToJump. Example: step 1
     * with action 1 shows page 2, while step 2 with action 1 shows page stepToJump. Any other step
     * value leaves the pager unchanged.
     */
    private fun processOnboardingData(data: ProfileData) {
        when(data.step) {
            0 -> {
                if (data.action == 0 || data.action == 1) {
                    mViewPager.setCurrentItem(1)
                } else {
                    mViewPager.setCurrentItem(data.stepToJump)
                }
            }
            1 -> {
                if (data.action == 0 || data.action == 1) {
                    mViewPager.setCurrentItem(2)
                } else {
                    mViewPager.setCurrentItem(data.stepToJump)
                }
            }
            2 -> {
                if (data.action == 0) {
                    mViewPager.setCurrentItem(3)
                } else {
                    mViewPager.setCurrentItem(data.stepToJump)
                }
            }
        }
    }
}
