/*
 * Runs the now-playing screen for one sound: its title, its album art with a blurred copy behind
 * it, a play/pause button, a 0–10 volume panel, a sleep-timer panel and three tabs that open
 * SoundViewActivity. The sound to show comes from intent extras in onCreate and is replaced in
 * onNewIntent. Playback, volume and timer changes go out through NavigateViewModel and
 * NowPlayingViewModel, and those view models' LiveData observers set the button icon, the seek bar
 * position and the highlighted timer choice. Both services are bound from onStart to onStop, and
 * two broadcast receivers built in onCreate are registered only from onResume to onPause. Device
 * connection and analog-data broadcasts update the top bar or send the user back to MainActivity,
 * and sleep-mode broadcasts drive the sampling dialog.
 */
package com.zenvavan.android.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.get
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.clj.fastble.data.BleDevice
import com.zenvavan.android.R
import com.zenvavan.android.adapters.TabAdapter
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.model.Tab
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.utils.BlurBuilder
import com.zenvavan.android.utils.VerticalSeekBar
import com.zenvavan.android.viewmodels.MediaItemViewModel
import com.zenvavan.android.viewmodels.NavigateViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel

/**
 * Activity for getting Sound play interface
 * */
class PlaySoundActivity: BaseActivity() {

    /**
     * Built by InjectorUtils the first time it is read; this screen uses it to start playback by
     * media id and to observe rootMediaId.
     */
    private val mNavigateViewModel by viewModels<NavigateViewModel> {
        InjectorUtils.provideNavigateViewModel(this@PlaySoundActivity)
    }
    private val mMediaItemViewModel by viewModels<MediaItemViewModel> {
        InjectorUtils.provideMediaItemViewModel(this@PlaySoundActivity, "__RECENT__")
    }
    /**
     * Source of the play/pause state, volume and play timer that the observers in onCreate
     * display, and the target of setVolume and setPlayTimer calls from the controls.
     */
    private val mNowPlayingViewModel by viewModels<NowPlayingViewModel> {
        InjectorUtils.provideNowPlayingViewModel(this@PlaySoundActivity)
    }

    /**
     * Opened writable in onCreate; the helper that owns it is closed in onDestroy.
     */
    private var mDB: SQLiteDatabase? = null
    private var mDataBaseHelper: DataBaseHelper? = null

    // intent receiver from SleepModeService
    private var mSleepModeReceiver: BroadcastReceiver? = null
    /**
     * Holds the four sleep-mode actions added in onCreate; it is paired with mSleepModeReceiver
     * when that receiver is registered in onResume.
     */
    private var mSleepModeIntentFilter: IntentFilter? = null
    /**
     * Assigned only in onSleepModeServiceConnection's onServiceConnected, so reading it before the
     * first connection throws UninitializedPropertyAccessException.
     */
    private lateinit var mSleepModeService: SleepModeService
    /**
     * True from onServiceConnected until an unexpected disconnect or unbindSleepModeService.
     */
    private var mSleepModeServiceBound = false

    // intent receiver from SystemControlService
    private var mSantiControlReceiver: BroadcastReceiver? = null
    /**
     * Holds the five connection, analog-data and battery actions added in onCreate, used with
     * mSantiControlReceiver in onResume.
     */
    private var mSantiControlIntentFilter: IntentFilter? = null
    /**
     * Null until the first connection and again after an unexpected disconnect, which is why every
     * use checks it or uses a safe call.
     */
    private var mSystemControlService: SystemControlService? = null
    /**
     * onResume reads this to repeat the connection check itself; on a fresh start the service is
     * usually not bound yet, so the check happens in onServiceConnected instead.
     */
    private var mSystemControlServiceBound = false
    /**
     * Makes the first ACTION_ANALOG_DATA_RECEIVED after creation skip checkTemperature; nothing
     * here sets it back to true, so only one reading per activity instance is skipped.
     */
    private var mIgnoreTemperatureAlert = true

    /**
     * Tabs in display order; each Tab's index is sent to SoundViewActivity as
     * extra_name_req_act_tab and matches the child position that updateTab colours.
     */
    private val mTabList = arrayListOf(
        Tab(0, SOUND_PHONE),
        Tab(1, SOUND_SANTI),
        Tab(2, SOUND_RECORD)
    )
    private val mTabsScrollCallback = object : RecyclerView.OnScrollListener() {}
    /**
     * Set once the first global layout has highlighted a tab; before that the RecyclerView may
     * have no item views, so onResume skips highlighting while it is false.
     */
    private var mIsTabsInitialized = false

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mTabContainer: LinearLayout
    private lateinit var mTabs: RecyclerView
    private lateinit var mSoundImageContrainer: FrameLayout
    private lateinit var mBlurredBackground: ImageView
    private lateinit var mSoundImage: ImageView
    private lateinit var mSoundName: TextView
    private lateinit var mPlayBtn: ImageButton
    private lateinit var mSndImgWithPlayBtn: ConstraintLayout

    /**
     * Volume panel; it and mVolBtn are shown alternately, with onClick and onResume keeping
     * exactly one of the pair visible.
     */
    private lateinit var mVolController: LinearLayout
    private lateinit var mVolControllerVol: VerticalSeekBar
    private lateinit var mVolPlus: ImageView
    private lateinit var mVolMinus: ImageView
    private lateinit var mVolBtn: LinearLayout

    /**
     * Current play timer in milliseconds, where 0 selects the infinity choice; updated by the
     * playTimer observer and the duration picker result, and used to seed the picker.
     */
    private var mPlayTimer: Long = 0
    /**
     * Timer choices panel; it and mTimerOpen are shown alternately, the same way as the volume
     * pair.
     */
    private lateinit var mTimerContainer: LinearLayout
    private lateinit var mTimerOpen: LinearLayout
    private lateinit var mTimerInfinity: LinearLayout
    private lateinit var mTimerInfinityImage: ImageView
    private lateinit var mTimer1h: LinearLayout
    private lateinit var mTimer1hText: TextView
    private lateinit var mTimer30m: LinearLayout
    private lateinit var mTimer30mText: TextView
    private lateinit var mTimer15m: LinearLayout
    private lateinit var mTimer15mText: TextView
    private lateinit var mTimerCustom: LinearLayout
    private lateinit var mTimerCustomImage: ImageView

    // Received media Id, title and album art uri
    private var mReceivedMediaId: String? = null
    private var mReceivedTitle: String? = null
    private var mReceivedAlbumArtUri: Uri? = null

    /**
     * Looks up the shared top-bar views for this layout, then shows only the back button and the
     * icon group, hiding the left logo, label and centre logo.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.playSound_topBar)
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

        // The "more" icon and text are dimmed to 40% opacity and tinted with the bottom-bar icon
        // colour, so they read as inactive on this screen.
        mTopBarMoreImage.alpha = (0.4).toFloat()
        mTopBarMoreImage.setColorFilter(
            ContextCompat.getColor(
                this,
                R.color.colorBottomBarIcon
            )
        )
        mTopBarMoreText.alpha = (0.4).toFloat()
        mTopBarMoreText.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorBottomBarIcon
            )
        )
    }

    /**
     * Handles binding to SystemControlService: on connect it stores the service and either
     * refreshes the top bar or leaves for MainActivity when no device is connected.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        // Called when the connection with the service is established
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast only succeeds when the binder is SystemControlService's LocalBinder, that
            // is, when the service returns that binder type to this process.
            val binder: SystemControlService.LocalBinder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()
            mSystemControlServiceBound = true

            if (mSystemControlService != null) {
                // A connected device refreshes the top-bar icons and requests analog data;
                // readings that arrive as ACTION_ANALOG_DATA_RECEIVED are handled by
                // mSantiControlReceiver below.
                if (mSystemControlService!!.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {

                    hideUpdateAvailableDialog()

                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and
                    // finishes the activities above it, this one included, passing tab 3 as the
                    // requested tab.
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("extra_name_req_act_tab", 3)
                    startActivity(intent)
                }

            }
        }

        // Called when the connection with the service disconnects unexpectedly
        override fun onServiceDisconnected(className: ComponentName) {
            // Only runs when the connection drops unexpectedly, not on unbindService, so the
            // explicit unbind below clears the flag itself.
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the result arrives later through
     * mConnection, not during this call.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Called from onStop, pairing with the bind in onStart.
     */
    private fun unbindSystemControlService() {
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    /**
     * Only records the SleepModeService instance and bound flag; the sleep-mode events themselves
     * reach this screen as broadcasts through mSleepModeReceiver.
     */
    private val mSleepModeServiceConnection = object : ServiceConnection {
        // Called when the connection with the service is established
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Cast the IBinder and get the SleepModeService instance
            val binder: SleepModeService.LocalBinder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        // Called when the connection with the service disconnects unexpectedly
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
     * Order matters here: the extras are read before any view setup because the blur, title and
     * tab-highlight code all use them, and the receivers are only built here, with registration
     * left to onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        setContentView(R.layout.activity_play_sound)

        mReceivedMediaId = intent.getStringExtra(EXTRA_NAME_MEDIA_ID)
        mReceivedTitle = intent.getStringExtra(EXTRA_NAME_TITILE)
        // A Uri extra; if it is absent the image views receive null.
        mReceivedAlbumArtUri = intent.getParcelableExtra(EXTRA_NAME_ALBUMART_URI)

        Log.e(TAG, "[LOG_AUDIO] ...mediaId: $mReceivedMediaId")
        Log.e(TAG, "[LOG_AUDIO] ...title: $mReceivedTitle")
        Log.e(TAG, "[LOG_AUDIO] ...albumartUri: $mReceivedAlbumArtUri")

        mDataBaseHelper = DataBaseHelper(this)
        mDB = mDataBaseHelper?.writableDatabase

        initTopBar()

        mRoot = findViewById(R.id.fl_playSound_root)
        // Applies the base-class background to the root frame.
        setBackground(mRoot)
        mWrapper = findViewById(R.id.cl_playSound_wrapper)
        mTabContainer = findViewById(R.id.ll_playSound_tabContainer)
        mTabs = findViewById(R.id.rv_playSound_tab)
        mTabs.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Each tab click opens SoundViewActivity; REORDER_TO_FRONT brings an existing instance
        // forward instead of stacking a new one, passing the clicked tab's index.
        mTabs.adapter = TabAdapter(mTabList, this@PlaySoundActivity) { tab ->
            Log.d(TAG, "Tab(index: ${tab.mIndex}, name: ${tab.mText} is clicked")
            val intent: Intent = Intent(this, SoundViewActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra("extra_name_req_act_tab", tab.mIndex)
            startActivity(intent)
        }
        // Tab item views exist only after the RecyclerView lays out, so the first highlight waits
        // for a global layout pass.
        mTabs.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val mediaId = mReceivedMediaId!!
                    // The media id's first "+"-separated field picks the tab: "3+abc" gives
                    // cols[0] = "3" and highlights tab 1, "0…" or "1…" highlights tab 0, and any
                    // other number leaves the colours as they are.
                    val cols: Array<String> = mediaId.split("+").toTypedArray()
                    when (Integer.parseInt(cols[0])) {
                        0, 1 -> updateTab(0)
                        3 -> updateTab(1)
                    }

                    // Removing the listener makes this run once; later highlights come from
                    // onResume, gated by mIsTabsInitialized.
                    mTabs.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    mIsTabsInitialized = true
                }
            }
        )
        mSoundImageContrainer = findViewById(R.id.fl_playSound_soundImageContainer)

        mBlurredBackground = findViewById(R.id.iv_playSound_blurredBackground)
        // The background view first decodes the album art from the Uri, then its bitmap is blurred
        // and put back in the same view.
        mBlurredBackground.setImageURI(mReceivedAlbumArtUri)
        // The cast requires setImageURI to have produced a BitmapDrawable; the bitmap is passed to
        // BlurBuilder.blurRenderScript with 25.
        val drawable: BitmapDrawable = mBlurredBackground.drawable as BitmapDrawable
        val blurredBitmap: Bitmap = BlurBuilder.blurRenderScript(this, drawable.bitmap, 25)
        mBlurredBackground.setImageBitmap(blurredBitmap)

        mSoundName = findViewById(R.id.tv_soundPlay_title)
        mSoundName.text = mReceivedTitle
        mSoundImage = findViewById(R.id.iv_soundPlay_sndImg)
        mSoundImage.setImageURI(mReceivedAlbumArtUri)
        mSndImgWithPlayBtn = findViewById(R.id.ll_soundPlay_sndImgWithPlayBtn)
        mPlayBtn = findViewById(R.id.ib_soundPlay_playBtn)

        mVolController = findViewById(R.id.ll_playSound_volController)
        mVolControllerVol = findViewById(R.id.vsb_playSound_volController_vol)
        // Moving the vertical seek bar forwards each new position straight to the view model as
        // the volume.
        mVolControllerVol.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                    Log.d(TAG, "onProgressChanged()")
                    // fromUser is not checked, so every change this listener receives is
                    // forwarded, whether from a touch or not.
                    mNowPlayingViewModel.setVolume(progress)
                }

                override fun onStartTrackingTouch(seek: SeekBar) {
                    Log.d(TAG, "onStartTrackingTouch()")
                }

                override fun onStopTrackingTouch(seek: SeekBar) {
                    Log.d(TAG, "onStopTrackingTouch()")
                }
            }
        )
        // consume touches on the volume panel
        mVolController.setOnTouchListener { _, _ -> true }
        mVolPlus = findViewById(R.id.iv_playSound_volController_plus)
        mVolMinus = findViewById(R.id.iv_playSound_volController_minus)
        mVolBtn = findViewById(R.id.ll_playSound_volBtn)

        mTimerContainer = findViewById(R.id.ll_playSound_timerContainer)
        mTimerOpen = findViewById(R.id.ll_playSound_timerOpen)
        mTimerInfinity = findViewById(R.id.ll_playSound_timerInfinity)
        mTimerInfinityImage = findViewById(R.id.ll_playSound_timerInfinity_image)
        mTimer1h = findViewById(R.id.ll_playSound_timer1h)
        mTimer1hText = findViewById(R.id.ll_playSound_timer1h_text)
        mTimer30m = findViewById(R.id.ll_playSound_timer30m)
        mTimer30mText = findViewById(R.id.ll_playSound_timer30m_text)
        mTimer15m = findViewById(R.id.ll_playSound_timer15m)
        mTimer15mText = findViewById(R.id.ll_playSound_timer15m_text)
        mTimerCustom = findViewById(R.id.ll_playSound_timerCustomSetting)
        mTimerCustomImage = findViewById(R.id.iv_playSound_timerCustomSetting_image)

        // add click listeners
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)
        mPlayBtn.setOnClickListener(this)
        mSoundImageContrainer.setOnClickListener(this)
        mVolPlus.setOnClickListener(this)
        mVolMinus.setOnClickListener(this)
        mVolBtn.setOnClickListener(this)
        mTimerOpen.setOnClickListener(this)
        mTimerInfinity.setOnClickListener(this)
        mTimer1h.setOnClickListener(this)
        mTimer30m.setOnClickListener(this)
        mTimer15m.setOnClickListener(this)
        mTimerCustom.setOnClickListener(this)

        // Actions sent by SystemControlService that this screen reacts to while resumed.
        mSantiControlIntentFilter = IntentFilter()
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")

        // Reacts to device events: a successful connect refreshes the icons, a failed or dropped
        // connection returns to MainActivity tab 3, analog data updates the icons and the
        // temperature check, and a low-battery alert shows its dialog.
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // The extra is read as a Parcelable and cast to BleDevice; only the MAC
                        // address is used, and only for logging.
                        val bleDevice = intent.getParcelableExtra<Parcelable>(
                            "EXTRA_BLEDEVICE"
                        ) as BleDevice
                        val macAddress: String? = bleDevice.mac
                        Log.d(
                            TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected " +
                                    "Santi mac: $macAddress)"
                        )

                        updateTopBarIconGroup(null, 258)
                    }

                    "com.zenvavan.android.ACTION_CONNECT_FAIL",
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // Same return path as a disconnected service on connect: MainActivity
                        // reused with CLEAR_TOP and SINGLE_TOP and asked for tab 3.
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.putExtra("extra_name_req_act_tab", 3)
                        startActivity(intent)
                    }

                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        // The analog reading is passed to updateTopBarIconGroup with null in the
                        // second argument, the reverse of the connect case.
                        val data = intent.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(
                            TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED" +
                                    "(analog data: $data)"
                        )

                        updateTopBarIconGroup(data, null)

                        // The first reading after creation only clears the flag; every later
                        // reading goes to checkTemperature.
                        if (mIgnoreTemperatureAlert) {
                            mIgnoreTemperatureAlert = false
                        } else {
                            checkTemperature(data)
                        }
                    }

                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }

                }
            }
        }

        // Sleep-mode actions from SleepModeService that this screen handles while resumed.
        mSleepModeIntentFilter = IntentFilter()
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")

        // Motion and sound detections both go to checkSoundAndMotion; timer-sampling ticks update
        // the sampling dialog, and the expiry hides it.
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val data =
                            intent.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(
                            TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED" +
                                    "(sound motion data: $data)"
                        )

                        checkSoundAndMotion(data)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        val data =
                            intent.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(
                            TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED" +
                                    "(sound motion data: $data)"
                        )

                        checkSoundAndMotion(data)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // Missing extras default to 0; milliseconds is only logged, while sec
                        // drives the dialog.
                        val milliseconds: Long =
                            intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec: Int = intent.getIntExtra("EXTRA_SEC", 0)

                        Log.d(
                            TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING" +
                                    "(sec: $sec, milliseconds: $milliseconds)"
                        )

                        // The dialog update receives the fixed value 20 and the seconds from the
                        // broadcast.
                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val milliseconds: Long =
                            intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec: Int = intent.getIntExtra("EXTRA_SEC", 0)

                        Log.d(
                            TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" +
                                    "(sec: $sec, milliseconds: $milliseconds)"
                        )

                        hideSleepModeSamplingDialog()
                    }

                }
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // The observer does nothing with the value; it only subscribes to rootMediaId for this
        // activity's lifecycle.
        mNavigateViewModel.rootMediaId.observe(this, Observer<String?> { })
        // Translates the view model's button resource into this screen's icons: the black play
        // arrow becomes the white play icon, and any other value, null included, shows pause.
        mNowPlayingViewModel.mediaButtonRes.observe(
            this,
            object : Observer<Int?> {
                override fun onChanged(t: Int?) {
                    if (t == R.drawable.ic_play_arrow_black_24dp) {
                        mPlayBtn.setImageResource(R.drawable.ic_play_white_22_24)
                    } else
                        mPlayBtn.setImageResource(R.drawable.ic_pause_white_18_24)
                }
            }
        )

        // Moves the seek bar to the volume the view model reports after requestVolume.
        mNowPlayingViewModel.volume.observe(
            this,
            object : Observer<Int?> {
                override fun onChanged(t: Int?) {
                    Log.e(TAG, "[LOG_AUDIO] ...volume: $t")
                    // -999 is skipped, so that value never moves the seek bar.
                    if (t == -999) {
                        return
                    } else {
                        mVolControllerVol.setProgress2(t!!)
                    }
                }
            }
        )

        // Maps the reported timer to a highlighted button by exact millisecond value: 0 is
        // infinity, 3600000 is 1 h, 1800000 is 30 min, 900000 is 15 min, and anything else is
        // custom.
        mNowPlayingViewModel.playTimer.observe(
            this,
            object : Observer<Long?> {
                override fun onChanged(t: Long?) {
                    Log.d(TAG, "[LOG_AUDIO] ...playTimer: $t")
                    when (t) {
                        0L -> {
                            mPlayTimer = 0
                            updatePlayTimerUI(R.id.ll_playSound_timerInfinity)
                        }
                        3600000L -> {
                            mPlayTimer = 3600000
                            updatePlayTimerUI(R.id.ll_playSound_timer1h)
                        }
                        1800000L -> {
                            mPlayTimer = 1800000
                            updatePlayTimerUI(R.id.ll_playSound_timer30m)
                        }
                        900000L -> {
                            mPlayTimer = 900000
                            updatePlayTimerUI(R.id.ll_playSound_timer15m)
                        }
                        else -> {
                            // Any other value, e.g. 5400000 for 1 h 30 min, is kept and highlights
                            // the custom button; a picked duration of exactly 1:00:00 arrives as
                            // 3600000 and highlights the 1 h preset instead.
                            mPlayTimer = t!!
                            updatePlayTimerUI(R.id.ll_playSound_timerCustomSetting)
                        }
                    }
                }
            }
        )

        // Called last, after every view field it uses has been assigned.
        setupInsets()
    }

    /**
     * Swaps in the new sound's title and art without recreating the screen; the tab highlight is
     * redone by the onResume that follows, once mIsTabsInitialized is true.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent()")

        if (intent != null) {
            mReceivedMediaId = intent.getStringExtra(EXTRA_NAME_MEDIA_ID)
            mReceivedTitle = intent.getStringExtra(EXTRA_NAME_TITILE)
            mReceivedAlbumArtUri = intent.getParcelableExtra(EXTRA_NAME_ALBUMART_URI)

            Log.e(TAG, "[LOG_AUDIO] ...mediaId: $mReceivedMediaId")
            Log.e(TAG, "[LOG_AUDIO] ...title: $mReceivedTitle")
            Log.e(TAG, "[LOG_AUDIO] ...albumartUri: $mReceivedAlbumArtUri")

            mSoundName.setText(mReceivedTitle)
            // Same decode-then-blur sequence as onCreate, applied to the new Uri in both image
            // views.
            if (mReceivedAlbumArtUri.toString().length > 0) {
                mSoundImage.setImageURI(mReceivedAlbumArtUri)
                mBlurredBackground.setImageURI(mReceivedAlbumArtUri)
                val drawable: BitmapDrawable = mBlurredBackground.drawable as BitmapDrawable
                val blurredBitmap: Bitmap = BlurBuilder.blurRenderScript(this, drawable.bitmap, 25)
                mBlurredBackground.setImageBitmap(blurredBitmap)
            }
        }
    }

    /**
     * The services are bound here and unbound in onStop, so the connection callbacks only run
     * while the activity is started.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()

        bindSystemControlService()
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        // Registered here and unregistered in onPause, so broadcasts only reach the UI while it is
        // resumed; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(
            this,
            mSantiControlReceiver!!,
            mSantiControlIntentFilter!!,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            this,
            mSleepModeReceiver!!,
            mSleepModeIntentFilter!!,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Every resume starts with both panels closed and their open buttons visible.
        mVolController.visibility = View.GONE
        mVolBtn.visibility = View.VISIBLE

        mTimerContainer.visibility = View.GONE
        mTimerOpen.visibility = View.VISIBLE

        // Volume and timer are requested 200 ms after resume rather than at once; the answers
        // reach the volume and playTimer observers set up in onCreate.
        Handler().postDelayed(
            {
                mNowPlayingViewModel.requestVolume()
                mNowPlayingViewModel.requestPlayTimer()

            },
            200
        )

        // Repeats the connect-time check when the service is already bound, e.g. when coming back
        // from another screen, sending the user to MainActivity if the device dropped meanwhile.
        if (mSystemControlServiceBound) {
            if (mSystemControlService != null) {
                if (mSystemControlService!!.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {

                    hideUpdateAvailableDialog()

                    val intent = Intent(applicationContext, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("extra_name_req_act_tab", 3)
                    startActivity(intent)
                }
            }
        }

        // Re-applies the tab highlight from the current media id, using the same prefix rule as
        // the first layout pass.
        if (mIsTabsInitialized) {
            val mediaId = mReceivedMediaId!!
            val cols: Array<String> = mediaId.split("+").toTypedArray()
            when (Integer.parseInt(cols[0])) {
                0, 1 -> updateTab(0)
                3 -> updateTab(1)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")

        // Mirrors the two registrations in onResume.
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")

        // Mirrors the two binds in onStart.
        unbindSystemControlService()
        unbindSleepModeService()
    }

    override fun onDestroy() {
        // The helper is closed before super.onDestroy, after which mDB is no longer used.
        mDataBaseHelper?.close()

        super.onDestroy()
        Log.d(TAG, "onDestroy()")

    }

    /**
     * Routes every click registered in onCreate; the panel buttons first close the other panel so
     * that at most one of the volume and timer panels is open.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_topBar_back -> {
                // Calls the base back handling directly, just like pressing the system back
                // button.
                super.onBackPressed()
            }
            // Opens MainActivity with tab 4, reusing an existing instance through CLEAR_TOP and
            // SINGLE_TOP.
            R.id.ll_topBar_more -> {
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("extra_name_req_act_tab", 4)
                startActivity(intent)
            }
            // The play button first closes an open timer panel, otherwise an open volume panel,
            // and only when both are closed does it ask for playback.
            R.id.ib_soundPlay_playBtn -> {
                if (mTimerContainer.visibility == View.VISIBLE) {
                    mTimerContainer.visibility = View.GONE
                    mTimerOpen.visibility = View.VISIBLE
                } else {
                    if (mVolController.visibility == View.VISIBLE) {
                        mVolController.visibility = View.GONE
                        mVolBtn.visibility = View.VISIBLE
                    } else {
                        // Plays the id from the current metadata when it is non-empty, otherwise
                        // the id this screen was opened with; when there is no metadata at all,
                        // nothing plays.
                        val metadata = mNowPlayingViewModel.mediaMetadata.value
                        if (metadata != null) {
                            Log.d(TAG, "[LOG_AUDIO] +++.. id: ${metadata.id}")
                            if (metadata.id.length > 0) {
                                 mNavigateViewModel.playMediaId(metadata.id)
                            } else {
                                mReceivedMediaId?.let {
                                    mNavigateViewModel.playMediaId(it)
                                }
                            }
                        }
                    }
                }
            }
            // A tap on the artwork area closes whichever panel is open and leaves playback alone.
            R.id.fl_playSound_soundImageContainer -> {
                if (mVolController.visibility == View.VISIBLE) {
                    mVolController.visibility = View.GONE
                    mVolBtn.visibility = View.VISIBLE
                }
                if (mTimerContainer.visibility == View.VISIBLE) {
                    mTimerContainer.visibility = View.GONE
                    mTimerOpen.visibility = View.VISIBLE
                }
            }
            R.id.ll_playSound_volBtn -> {
                if (mTimerContainer.visibility == View.VISIBLE) {
                    mTimerContainer.visibility = View.GONE
                    mTimerOpen.visibility = View.VISIBLE
                }

                mVolController.visibility = View.VISIBLE
                mVolBtn.visibility = View.GONE
            }
            R.id.iv_playSound_volController_plus -> {
                // Clamped to 10: at progress 10 the next value is 11, which becomes 10, so the bar
                // stays put.
                var value = mVolControllerVol.progress + 1
                value = if (value <= 10) value else 10
                mVolControllerVol.setProgress2(value)
            }
            R.id.iv_playSound_volController_minus -> {
                // Clamped to 0 the same way: at progress 0 the value -1 becomes 0.
                var value = mVolControllerVol.progress - 1
                value = if (value >= 0) value else 0
                mVolControllerVol.setProgress2(value)
            }
            R.id.ll_playSound_timerOpen -> {
                if (mVolController.visibility == View.VISIBLE) {
                    mVolController.visibility = View.GONE
                    mVolBtn.visibility = View.VISIBLE
                }

                mTimerContainer.visibility = View.VISIBLE
                mTimerOpen.visibility = View.GONE
            }
            R.id.ll_playSound_timerTimer -> {
                Toast.makeText(this, "ll_playSound_timerTimer clicked...", Toast.LENGTH_SHORT).show()
            }
            // Each preset closes the panel, stores its duration in milliseconds in the view model
            // and requests the timer back, so the highlight updates through the playTimer
            // observer.
            R.id.ll_playSound_timerInfinity -> {
                mTimerContainer.visibility = View.GONE
                mTimerOpen.visibility = View.VISIBLE

                mNowPlayingViewModel.setPlayTimer(0)
                mNowPlayingViewModel.requestPlayTimer()
            }
            R.id.ll_playSound_timer1h -> {
                mTimerContainer.visibility = View.GONE
                mTimerOpen.visibility = View.VISIBLE

                mNowPlayingViewModel.setPlayTimer(3600000)
                mNowPlayingViewModel.requestPlayTimer()
            }
            R.id.ll_playSound_timer30m -> {
                mTimerContainer.visibility = View.GONE
                mTimerOpen.visibility = View.VISIBLE

                mNowPlayingViewModel.setPlayTimer(1800000)
                mNowPlayingViewModel.requestPlayTimer()
            }
            R.id.ll_playSound_timer15m -> {
                mTimerContainer.visibility = View.GONE
                mTimerOpen.visibility = View.VISIBLE

                mNowPlayingViewModel.setPlayTimer(900000)
                mNowPlayingViewModel.requestPlayTimer()
            }
            // Seeds the picker from mPlayTimer: 5400000 ms gives totalSeconds 5400, hours 1, mins
            // 30 and secs 0; with infinity selected (0) all three are 0.
            R.id.ll_playSound_timerCustomSetting -> {
                mTimerContainer.visibility = View.GONE
                mTimerOpen.visibility = View.VISIBLE

                val intent = Intent(this, DurationPickerActivity::class.java)
                val totalSeconds = (mPlayTimer / 1000).toInt()
                val hours = totalSeconds / 3600
                val mins = (totalSeconds % 3600) / 60
                val secs = totalSeconds % 60
                intent.putExtra("NumberPickerActivity.EXTRA_HOUR", hours)
                intent.putExtra("NumberPickerActivity.EXTRA_MIN", mins)
                intent.putExtra("NumberPickerActivity.EXTRA_SEC", secs)
                startActivityForResult(intent, REQUEST_CODE_AUDIO_DURATION_PICKER)
            }
        }
    }

    /**
     * Lets the layout draw under the status and navigation bars, then offsets individual views by
     * the system window insets; each listener returns the insets unchanged.
     */
    override fun setupInsets() {
        mRoot.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )

        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            insets
        }

        // The tab row sits below the inset, the top bar and a margin; with a 24 px inset, a 56 px
        // bar and a 10 px margin its top margin becomes 90 px.
        ViewCompat.setOnApplyWindowInsetsListener(mTabContainer) { _, insets ->
            setMarginTop(
                mTabContainer,
                insets.systemWindowInsetTop + this.resources.getDimension(R.dimen.topBar_height).toInt()
                        + this.resources.getDimension(R.dimen.tab_marginTop10).toInt()
            )
            insets
        }

        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets ->
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }

        // The artwork block is pushed down by twice the top inset, e.g. 48 px for a 24 px status
        // bar.
        ViewCompat.setOnApplyWindowInsetsListener(mSndImgWithPlayBtn) { _, insets ->
            setMarginTop(mSndImgWithPlayBtn, insets.systemWindowInsetTop * 2)
            insets
        }
    }

    /**
     * Handles only an OK result from the duration picker; other request codes, cancellations or a
     * null intent leave the timer unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_AUDIO_DURATION_PICKER) {
            if (data != null) {
                val hour: Int = data.getIntExtra("NumberPickerActivity.EXTRA_HOUR", 0)
                val min: Int = data.getIntExtra("NumberPickerActivity.EXTRA_MIN", 0)
                val sec: Int = data.getIntExtra("NumberPickerActivity.EXTRA_SEC", 0)
                Log.d(TAG, "[LOG_AUDIO] <-- REQUEST_CODE_AUDIO_DURATION_PICKER" +
                        "(hour: $hour, min: $min, sec: $sec)")

                // The seconds sum is computed as an Int and then multiplied by a Long, giving
                // milliseconds as a Long: 1 h 30 min 0 s gives 5400 × 1000 = 5400000. Missing
                // extras give 0, the infinity value.
                mPlayTimer = ((hour * 3600) + (min * 60) + sec) * 1000.toLong()
                // Unlike the preset buttons, no requestPlayTimer follows, so the highlight only
                // changes if the view model's playTimer LiveData reports the new value.
                mNowPlayingViewModel.setPlayTimer(mPlayTimer)
            }
        }
    }

    /**
     * Colours one of the three tab item views as active and shows only its indicator; mTabs[n] is
     * the RecyclerView's nth child, so all three items must already be laid out, and an index
     * outside 0..2 changes nothing.
     */
    private fun updateTab(index: Int) {
        when (index) {
            0 -> {
                mTabs[0].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(
                    this.resources.getColor(R.color.itemTab_textColorActive)
                )
                mTabs[1].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(
                    this.resources.getColor(R.color.itemTab_textColor)
                )
                mTabs[2].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(
                    this.resources.getColor(R.color.itemTab_textColor)
                )
                mTabs[0].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.VISIBLE
                mTabs[1].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                mTabs[2].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
            }
            1 -> {
                mTabs[0].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(
                    this.resources.getColor(R.color.itemTab_textColor)
                )
                mTabs[1].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(
                    this.resources.getColor(R.color.itemTab_textColorActive)
                )
                mTabs[2].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(
                    this.resources.getColor(R.color.itemTab_textColor)
                )
                mTabs[0].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                mTabs[1].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.VISIBLE
                mTabs[2].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
            }
            2 -> {
                mTabs[0].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(
                    this.resources.getColor(R.color.itemTab_textColor)
                )
                mTabs[1].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(
                    this.resources.getColor(R.color.itemTab_textColor)
                )
                mTabs[2].findViewById<TextView>(R.id.tv_itemTab_text).setTextColor(
                    this.resources.getColor(R.color.itemTab_textColorActive)
                )
                mTabs[0].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                mTabs[1].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.INVISIBLE
                mTabs[2].findViewById<View>(R.id.v_itemTab_indicator).visibility = View.VISIBLE
            }
        }
    }

    /**
     * First resets all five timer buttons to the deselected look, then gives the one matching
     * resId the white background and purple or selected colour; an unmatched id leaves them all
     * deselected.
     */
    private fun updatePlayTimerUI(resId: Int) {
        mTimerInfinity.background = ContextCompat.getDrawable(this,
            R.drawable.bg_circular_border_ripple)
        mTimerInfinityImage.setImageResource(R.drawable.ic_infinity)
        mTimer1h.background = ContextCompat.getDrawable(this,
            R.drawable.bg_circular_border_ripple)
        mTimer1hText.setTextColor(
            ContextCompat.getColor(this, R.color.playTimer_deselected))
        mTimer30m.background = ContextCompat.getDrawable(this,
            R.drawable.bg_circular_border_ripple)
        mTimer30mText.setTextColor(
            ContextCompat.getColor(this, R.color.playTimer_deselected))
        mTimer15m.background = ContextCompat.getDrawable(this,
            R.drawable.bg_circular_border_ripple)
        mTimer15mText.setTextColor(
            ContextCompat.getColor(this, R.color.playTimer_deselected))
        mTimerCustom.background = ContextCompat.getDrawable(this,
            R.drawable.bg_circular_border_ripple)
        mTimerCustomImage.setImageResource(R.drawable.ic_custom_settings)

        when (resId) {
            R.id.ll_playSound_timerInfinity -> {
                mTimerInfinity.background = ContextCompat.getDrawable(this,
                    R.drawable.bg_circular_borderless_white)
                mTimerInfinityImage.setImageResource(R.drawable.ic_infinity_purple)
            }
            R.id.ll_playSound_timer1h -> {
                mTimer1h.background = ContextCompat.getDrawable(this,
                    R.drawable.bg_circular_borderless_white)
                mTimer1hText.setTextColor(
                    ContextCompat.getColor(this, R.color.playTimer_selected))
            }
            R.id.ll_playSound_timer30m -> {
                mTimer30m.background = ContextCompat.getDrawable(this,
                    R.drawable.bg_circular_borderless_white)
                mTimer30mText.setTextColor(
                    ContextCompat.getColor(this, R.color.playTimer_selected))
            }
            R.id.ll_playSound_timer15m -> {
                mTimer15m.background = ContextCompat.getDrawable(this,
                    R.drawable.bg_circular_borderless_white)
                mTimer15mText.setTextColor(
                    ContextCompat.getColor(this, R.color.playTimer_selected))
            }
            R.id.ll_playSound_timerCustomSetting -> {
                mTimerCustom.background = ContextCompat.getDrawable(this,
                    R.drawable.bg_circular_borderless_white)
                mTimerCustomImage.setImageResource(R.drawable.ic_custom_settings_purple)
            }
        }
    }

    // companion settings
    companion object {
        /**
         * Log tag shared by every Log call in this class.
         */
        private const val TAG = "PlaySoundActivity"
        private const val SOUND_PHONE_INDEX = 0
        private const val SOUND_SANTI_INDEX = 1
        private const val SOUND_RECORD_INDEX = 2
        /**
         * Labels of the three tabs in mTabList, in display order.
         */
        private const val SOUND_PHONE = "PHONE"
        private const val SOUND_SANTI = "SANTI"
        private const val SOUND_RECORD = "RECORD"
        const val MAX_RECENTLY_PLAYED_SOUND_CNT = 5
        /**
         * Extra keys that callers use to pass the media id, title and album-art Uri when starting
         * this activity; they are read in onCreate and onNewIntent.
         */
        const val EXTRA_NAME_MEDIA_ID = "extra_name_media_id"
        const val EXTRA_NAME_TITILE = "extra_name_title"
        const val EXTRA_NAME_ALBUMART_URI = "extra_name_albumart_uri"
        /**
         * Request code that links the duration picker launched in onClick to its handling in
         * onActivityResult.
         */
        private const val REQUEST_CODE_AUDIO_DURATION_PICKER = 1
    }
}
