/*
 * Hosts three sound-source pages (phone, Santi and record) in a ViewPager2 that ignores swipes, so
 * only the tab row and incoming intents change the page, and a page callback keeps the tab
 * highlight in step. While the activity is started it binds SystemControlService and
 * SleepModeService. While it is resumed it listens to their broadcasts to update the top-bar
 * icons, check temperature, show the battery and sleep-mode dialogs, and return to MainActivity
 * when the device link is down. Media item lists from a view model reach the page fragments
 * through BaseFragment.update with a message code. On the record page, back presses go to that
 * fragment rather than closing the activity.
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.adapters.TabAdapter
import com.zenvavan.android.fragments.BaseFragment
import com.zenvavan.android.fragments.SoundPhoneFragment
import com.zenvavan.android.fragments.SoundRecordFragment
import com.zenvavan.android.fragments.SoundSantiFragment
import com.zenvavan.android.santilib.model.Tab
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.viewmodels.MediaItemViewModelSoundView

/**
 * Fills the top-bar view fields inherited from BaseActivity in initTopBar. It also serves as the
 * click listener for the back and more areas, which is why onCreate passes this to
 * setOnClickListener.
 */
class SoundViewActivity : BaseActivity() {

    companion object {
        private const val TAG = "SoundViewActivity"

        /**
         * Holds a page index. onCreate and onNewIntent read it to pick the page, defaulting to 0,
         * the phone page. This activity also writes it when it starts MainActivity.
         */
        const val EXTRA_NAME_REQ_ACT_TAB = "extra_name_req_act_tab"

        /**
         * Each name and index pair follows the order of mTabList and mFragments, so an index is
         * also the pager position of that page.
         */
        const val SOUND_PHONE = "PHONE"
        const val SOUND_PHONE_INDEX = 0

        const val SOUND_SANTI = "SANTI"
        const val SOUND_SANTI_INDEX = 1

        const val SOUND_RECORD = "RECORD"
        const val SOUND_RECORD_INDEX = 2
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout

    private lateinit var mSoundSources: ViewPager2

    private lateinit var mTabs: RecyclerView
    /**
     * Tab indexes are passed straight to setCurrentItem by the tab click handler, so they must
     * equal the positions in mFragments.
     */
    private val mTabList: ArrayList<Tab> = arrayListOf(Tab(0, SOUND_PHONE), Tab(1, SOUND_SANTI), Tab(2, SOUND_RECORD))

    /**
     * The pager adapter returns these exact instances, so the observers and onClick can call
     * update on them by index. After recreation, onCreate swaps in the instances the fragment
     * manager restored.
     */
    private val mFragments: ArrayList<Fragment> = arrayListOf(SoundPhoneFragment(), SoundSantiFragment(), SoundRecordFragment())

    /**
     * Set and cleared by mConnection. It stays null until the asynchronous bind started in onStart
     * completes.
     */
    private var mSystemControlService: SystemControlService? = null
    private var mSystemControlServiceBound = false
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSantiControlIntentFilter: IntentFilter? = null

    /**
     * Assigned only in mSleepModeServiceConnection, and being lateinit, reading it before then
     * throws UninitializedPropertyAccessException. Check mSleepModeServiceBound first.
     */
    private lateinit var mSleepModeService: SleepModeService
    private var mSleepModeServiceBound = false
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null


    /**
     * Starts true, so the first analog sample after creation only refreshes the top bar and skips
     * checkTemperature. Nothing sets it back to true, so only a new activity instance skips a
     * sample again.
     */
    private var mIgnoreTemperatureAlert = true
    /* Media items */
    private val mMediaItemViewModel: MediaItemViewModelSoundView by viewModels {
        // The delegate creates the view model on first access, which happens when onCreate
        // attaches its observers.
        InjectorUtils.provideMediaItemViewModelSoundView(this, "/")
    }

    /* BEGIN Service */
    private val mConnection = object : ServiceConnection {
        // Runs asynchronously after bindSystemControlService. If the device is connected it
        // refreshes the top-bar icons and asks the service for analog data. Otherwise it hides the
        // update dialog and brings MainActivity forward. With CLEAR_TOP and SINGLE_TOP, an
        // existing MainActivity in the task receives the intent in onNewIntent, and the activities
        // above it, this one included, are finished.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            // Works only because the bound service hands back its LocalBinder in this process; any
            // other binder makes the cast throw ClassCastException.
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()

            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    it.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()
                    val intent = Intent(applicationContext, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra(EXTRA_NAME_REQ_ACT_TAB, 3)
                    }
                    startActivity(intent)
                }
            }
        }

        // The system calls this only when the connection is lost unexpectedly, not after
        // unbindService. The normal unbind path resets the flag in unbindSystemControlService.
        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    private val mSleepModeServiceConnection = object: ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    /**
     * Called from onStart. BIND_AUTO_CREATE starts the service if it is not running, and the
     * result arrives later in mConnection.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Must stay paired with the bind in onStart, because unbindService throws
     * IllegalArgumentException for a connection that was never bound.
     */
    private fun unbindSystemControlService() {
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    private fun bindSleepModeService() {
        Intent(this, SleepModeService::class.java).also { intent ->
            bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Paired with bindSleepModeService in the same onStart and onStop cycle.
     */
    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }
    /* END Service */

    override fun initTopBar() {
        // These lookups need the inflated layout, so onCreate calls initTopBar right after
        // setContentView.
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

        // On this screen the back area and the status icon group show, while both logos and the
        // label are hidden.
        mTopBarLogoLeft.visibility = LinearLayout.GONE
        mTopBarBack.visibility = LinearLayout.VISIBLE
        mTopBarLabel.visibility = LinearLayout.GONE
        mTopBarLogoCenter.visibility = LinearLayout.GONE
        mTopBarIconGroup.visibility = LinearLayout.VISIBLE

        // Dims the more icon and its text to 40% opacity and tints both with the bottom-bar icon
        // color.
        mTopBarMoreImage.alpha = 0.4f
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))

        mTopBarMoreText.alpha = 0.4f
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }


    /**
     * Builds the views in order: top bar, tabs, pager, receivers, view-model observers and then
     * insets. The receivers are only created here; onResume registers them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_view)

        // A missing extra gives 0, the phone page. The value is not range-checked, so callers must
        // send 0 to 2.
        val reqTab = intent.getIntExtra(EXTRA_NAME_REQ_ACT_TAB, 0)

        initTopBar()

        mRoot = findViewById(R.id.fl_soundView_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.cl_soundView_wrapper)

        mTabs = findViewById(R.id.rv_tabs)
        mTabs.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // A tab click jumps the pager to the tab's index without animation. Because swiping is
        // disabled just below, the tabs are the only in-screen way to switch pages.
        mTabs.adapter = TabAdapter(mTabList, this) { item: Tab ->
            Log.d(TAG, "Tab(index: ${item.mIndex}, name: ${item.mText} is clicked")
            mSoundSources.setCurrentItem(item.mIndex, false)
        }

        mSoundSources = findViewById(R.id.vp_soundView_sources)
        mSoundSources.isUserInputEnabled = false
        // Registered once here and unregistered in onDestroy, so it lives as long as the pager.
        mSoundSources.registerOnPageChangeCallback(mVewPagerCallback)
        // After recreation the pager reattaches the fragments it saved, so mFragments takes those.
        for (i in mFragments.indices) {
            // FragmentStateAdapter tags each fragment with "f" plus its item id, and the default
            // item id is the position, so "f0" to "f2" find the restored pages in order.
            supportFragmentManager.findFragmentByTag("f$i")?.let { mFragments[i] = it }
        }
        // Hands back the shared instances from mFragments instead of new fragments, so the pager
        // and the update calls in this activity act on the same objects.
        mSoundSources.adapter = object: FragmentStateAdapter(this) {
            override fun createFragment(position: Int): Fragment {
                return mFragments[position]
            }

            override fun getItemCount(): Int {
                return mFragments.size
            }
        }
        // Opens the requested page directly; an index outside 0 to 2 is clamped by ViewPager2.
        mSoundSources.setCurrentItem(reqTab, false)

        // Both areas are routed to onClick, which tells them apart by view id.
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)

        /* BEGIN | Setting up SantiControl.ACTION(s). */
        mSantiControlIntentFilter = IntentFilter()
        // These connection actions are delivered only between onResume and onPause, while the
        // receiver is registered.
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when(intent.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // The sender must include EXTRA_BLEDEVICE. A missing extra makes the
                        // non-null cast throw, which ends the broadcast handling with an
                        // exception.
                        val extraBleDevice = intent.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${extraBleDevice.mac})")
                        updateTopBarIconGroup(null, 258)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // Disconnection and connection failure both send the user to MainActivity
                        // with the same extra value, just like the not-connected branch of
                        // onServiceConnected.
                        val intent = Intent(context, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            putExtra(EXTRA_NAME_REQ_ACT_TAB, 3)
                        }
                        startActivity(intent)
                    }
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        val extraData = intent.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: ${extraData})")
                        // The top bar is updated from every sample, including the first one, which
                        // skips the temperature check.
                        updateTopBarIconGroup(extraData, null)

                        // Check BEGIN | Temperature status
                        // The first analog data after start is not checked
                        if (mIgnoreTemperatureAlert) {
                            mIgnoreTemperatureAlert = false
                            // Leaves onReceive only for this broadcast. The flag is already
                            // cleared, so the next sample reaches checkTemperature.
                            return
                        }

                        checkTemperature(extraData)
                        // Check End   | Temperature status
                    }
                    "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                        val intent = Intent(context, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            putExtra(EXTRA_NAME_REQ_ACT_TAB, 3)
                        }
                        startActivity(intent)
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        // Shows the dialog for every alert received; nothing here limits repeats.
                        showLowBatteryDialog()
                    }
                }
            }
        }
        /* END |   Setting up SantiControl.ACTION(s). */

        /* BEGIN | Setting up SleepMode.ACTION(s). */
        mSleepModeIntentFilter = IntentFilter()
        // Sleep-mode broadcasts, handled only while the activity is resumed.
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        mSleepModeReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when(intent.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        val extraMilliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val extraSec = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: ${extraSec}, milliseconds: ${extraMilliseconds})")
                        // The first argument is a fixed 20 on every tick; only the seconds from
                        // EXTRA_SEC change, with 0 when the extra is missing.
                        updateProgressOfSleepModeSamplingDialog(20, extraSec)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val extraMilliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val extraSec = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: ${extraSec}, milliseconds: ${extraMilliseconds})")
                        // Expiry only closes the sampling dialog; the time extras are logged and
                        // not used otherwise.
                        hideSleepModeSamplingDialog()
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        val extra = intent.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: ${extra})")
                        // Sound and motion events take the same path into checkSoundAndMotion and
                        // differ only in the extra key they read.
                        checkSoundAndMotion(extra)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val extra = intent.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: ${extra})")
                        checkSoundAndMotion(extra)
                    }
                }
            }
        }
        /* END | Setting up SleepMode.ACTION(s). */

        /* Media items */
        mMediaItemViewModel.mediaItems.observe(this, { mediaItemList ->
            Log.e(TAG,"[LOG_AUDIO LOG_VM] HomeFra mediaItemList of recent songs:  $mediaItemList")
            /* update the phone sounds page */
            var fragmentPhone = mFragments[0] as BaseFragment
            // The observer is bound to this activity's lifecycle, so it gets lists only while the
            // activity is at least started. The phone page receives them with WHAT_VM_MEDIA_ITEMS
            // and both int arguments set to 0.
            fragmentPhone.update(BaseFragment.WHAT_VM_MEDIA_ITEMS, 0, 0, mediaItemList as Any)
        })

        // Each emission of the Santi list updates two pages: the Santi page and the phone page.
        mMediaItemViewModel.mediaItemsSanti.observe(this, { mediaItemList ->
            Log.e(TAG,"[LOG_AUDIO LOG_VM] mediaItemList of recent songs:  $mediaItemList")
            /* update the Santi sounds page */
            var fragmentSanti = mFragments[1] as BaseFragment
            // The cast to BaseFragment throws if the page at index 1 is not one.
            fragmentSanti.update(BaseFragment.WHAT_VM_MEDIA_ITEMS, 0, 0, mediaItemList as Any)

            /* pass the Santi items to the phone sounds page as well */
            var fragmentPlayer = mFragments[0] as BaseFragment
            // Santi items go to both pages; the phone page takes them as Santi items.
            fragmentPlayer.update(BaseFragment.WHAT_VM_MEDIA_ITEMS_SANTI, 0, 0, mediaItemList)
        })

        // Setup the insets handlers to by-pass the transparent system bar caused by the edge-to-edge display
        setupInsets()
    }

    /**
     * Reached when another component restarts this instance, for example with SINGLE_TOP. The
     * intent property still holds the original intent, because setIntent is not called.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Set the Current Tab
        val reqTab = intent?.getIntExtra(EXTRA_NAME_REQ_ACT_TAB, 0)
        // A null intent leaves the page alone. An intent without the extra switches to page 0.
        reqTab?.let { mSoundSources.setCurrentItem(it, false) }
    }

    /**
     * Binding here and unbinding in onStop limits both service connections to the visible
     * lifetime.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()

        bindSystemControlService()
        bindSleepModeService()
    }


    /**
     * Runs the connection check of onServiceConnected again when the binding already finished
     * before resume. When it has not, the check happens only in the callback.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    it.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()
                    val intent = Intent(applicationContext, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra(EXTRA_NAME_REQ_ACT_TAB, 3)
                    }
                    startActivity(intent)
                }
            }
        }

        // RECEIVER_NOT_EXPORTED keeps both receivers closed to other apps. Broadcasts sent while
        // the activity is paused are not seen here.
        ContextCompat.registerReceiver(this, mSantiControlReceiver, mSantiControlIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mSleepModeReceiver, mSleepModeIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Removes the pager callback registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")

        mSoundSources.unregisterOnPageChangeCallback(mVewPagerCallback)
    }

    /**
     * Mirrors the registrations in onResume. Unregistering a receiver that is not registered
     * throws, so the two must stay paired.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    /**
     * Ends the bindings made in onStart.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")

        unbindSystemControlService()
        unbindSleepModeService()
    }

    /**
     * The top-bar back and more areas do the same thing on the record page and different things on
     * the other pages.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_topBar_back -> {
                // On the record page the click does not close anything. The record fragment gets
                // WHAT_BACK_PRESSED with zero ints and no object, and decides what follows.
                if (mSoundSources.currentItem == SOUND_RECORD_INDEX) {
                    var fragmentRecord = mFragments[2] as BaseFragment
                    fragmentRecord.update(BaseFragment.WHAT_BACK_PRESSED, 0, 0, null)
                } else {
                    super.onBackPressed()
                }
            }
            R.id.ll_topBar_more -> {
                // On the record page the more area also sends WHAT_BACK_PRESSED to the record
                // fragment. Elsewhere it opens MainActivity with page extra 4, using the same
                // flags as the other returns.
                if (mSoundSources.currentItem == SOUND_RECORD_INDEX) {
                    (mFragments[SOUND_RECORD_INDEX] as BaseFragment).update(BaseFragment.WHAT_BACK_PRESSED, 0, 0, null)
                } else {
                    val intent = Intent(this, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra(EXTRA_NAME_REQ_ACT_TAB, 4)
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Applies the same record-page rule to the system back button as to the top-bar back area.
     */
    override fun onBackPressed() {
        if (mSoundSources.currentItem == SOUND_RECORD_INDEX) {
            var fragmentRecord = mFragments[2] as BaseFragment
            fragmentRecord.update(BaseFragment.WHAT_BACK_PRESSED, 0, 0, null)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Public route to the default back handling that skips the record-page check. A caller can
     * close this activity without WHAT_BACK_PRESSED being sent again.
     */
    fun onReqBackPressed() {
        super.onBackPressed()
    }

    // Highlights the tab text and indicator of the page being shown
    private val mVewPagerCallback = object: ViewPager2.OnPageChangeCallback() {
        // Repaints every tab for each scroll callback, whether the page change was animated or
        // immediate. For example, position 1 gives tab 1 the active color and a visible indicator,
        // while tabs 0 and 2 get the normal color and INVISIBLE indicators that still take up
        // space. mTabs[i] reads the RecyclerView's child at index i, so all three tab views must
        // already be laid out as children in tab order, or the index throws. Positions outside 0
        // to 2 change nothing.
        override fun onPageScrolled(position: Int, offset: Float, offsetPx: Int) {
            Log.d(TAG, "ViewPager position: ${position}")
            when(position) {
                0 -> {
                    mTabs[0].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(resources.getColor(R.color.itemTab_textColorActive))

                    mTabs[1].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(resources.getColor(R.color.itemTab_textColor))

                    mTabs[2].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(resources.getColor(R.color.itemTab_textColor))

                    mTabs[0].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.VISIBLE
                    mTabs[1].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                    mTabs[2].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                }

                1 -> {
                    mTabs[0].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(resources.getColor(R.color.itemTab_textColor))

                    mTabs[1].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(resources.getColor(R.color.itemTab_textColorActive))

                    mTabs[2].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(resources.getColor(R.color.itemTab_textColor))

                    mTabs[0].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                    mTabs[1].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.VISIBLE
                    mTabs[2].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                }

                2 -> {
                    mTabs[0].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(resources.getColor(R.color.itemTab_textColor))

                    mTabs[1].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(resources.getColor(R.color.itemTab_textColor))

                    mTabs[2].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(resources.getColor(R.color.itemTab_textColorActive))

                    mTabs[0].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                    mTabs[1].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                    mTabs[2].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.VISIBLE
                }
            }
        }

    }
    /**
     * Setup the insets handlers to by-pass the transparent system bar caused by the edge-to-edge display
     */
    override fun setupInsets() {

        // Lets the content draw behind the status and navigation bars; the margins set below then
        // push it back out of them.
        mRoot.systemUiVisibility  = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // Turns the system bar insets into wrapper margins. For example, a 24 px status bar and a
        // 48 px navigation bar give a top margin of 24 and a bottom margin of 48. The insets are
        // returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets ->
            setMarginTop(mWrapper, insets.systemWindowInsetTop)
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)

            insets
        }
    }
}
