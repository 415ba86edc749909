/*
 * Runs the home screen: it shows the sound to play next, a play/pause button, a pop-up volume bar,
 * a sleep-mode switch with its elapsed time, and a circular ring for light brightness and mode.
 * SleepModeService and LightControlService are bound in onStart and unbound in onStop, and two
 * broadcast receivers are registered in onResume and unregistered in onPause, so every service
 * call checks a bound flag first. Media state arrives through update(). Before onActivityCreated
 * it is only held in the mEventMedia fields, and onCreateView, onResume and a runnable posted 200
 * ms after resume copy it into the views. Light state lives in mBrightness, mLightMode and the RGB
 * fields: the service fills them, the ring and a tap change them, and bSetLights sends them back.
 */
package com.zenvavan.android.fragments

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.viewModels

import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.zenvavan.android.R
import com.zenvavan.android.activities.PlaySoundActivity
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.StopSleepModeDialog
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.model.LightBundle
import com.zenvavan.android.services.LightControlService
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.uamp.MediaItemData
import com.zenvavan.android.uamp.utils.Event
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.utils.CircularSeekBar
import com.zenvavan.android.utils.VerticalSeekBar
import com.zenvavan.android.viewmodels.NavigateViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel.NowPlayingMetadata

/**
 * Implements View.OnClickListener so that one onClick, switching on the view id, serves every
 * clickable view registered in onCreateView.
 */
class HomeFragment : BaseFragment(), View.OnClickListener {
    private lateinit var mScreenTop: ConstraintLayout
    private lateinit var mSoundImageContainer: FrameLayout
    private lateinit var mSoundImage: ImageView
    private lateinit var mSantiMusic: ImageView
    private lateinit var mVolController: LinearLayout
    /**
     * Declared without private, unlike the other views, so it can be reached from outside this
     * class.
     */
    lateinit var mVolControllerVol: VerticalSeekBar
    private lateinit var mVolPlus: ImageView
    private lateinit var mVolMinus: ImageView
    private lateinit var mVolBtn: LinearLayout
    private lateinit var mPlayButton: ImageButton
    private lateinit var mViewSoundButton: Button
    private lateinit var mPlaySoundStatus: TextView
    private lateinit var mPlaySoundName: TextView
    private lateinit var mSleepModeSwitch: ToggleButton
    private lateinit var mSleepModeSwitchContainer: FrameLayout
    private lateinit var mLastSleepTimeHour: TextView
    private lateinit var mLastSleepTimeMin: TextView
    private lateinit var mLightRing: CircularSeekBar
    private lateinit var mLightControllerImageWithText: LinearLayout
    private lateinit var mLightControllerText: TextView
    private lateinit var mLightControllerImage: ImageView

    /**
     * Volume that update() received before onActivityCreated; onResumeDelayRunnable applies it and
     * resets it to null, except when it holds -999.
     */
    private var mEventMediaVolume: Int? = null

    /**
     * Last now-playing metadata. It is kept after being shown, because the play button, the image
     * tap and isPlaying all read it.
     */
    private var mEventMediaItem: NowPlayingMetadata? = null
    /**
     * Drawable id of the media button. The play-arrow id means nothing is playing, and any other
     * non-null id is treated as playing.
     */
    private var mEventMediaRes: Int? = null
    /**
     * Media list held from update() until onCreateView reads it through contentIfNotHandled.
     */
    private var mEventMediaItems: Event<List<MediaItemData>>? = null

    /**
     * Item that the play button and the image tap act on, taken from the first entry of the media
     * list. It is set to null when the button state reports playing, and those actions then fall
     * back to mEventMediaItem.
     */
    private var mReadyToPlayMediaItemData:MediaItemData? = null
    /**
     * Holds the runnables posted in onResume; onPause removes all of them, so none runs while the
     * fragment is paused.
     */
    private val mDelayOnResume = Handler()

    /**
     * Set true only in onServiceConnected and false on unbind or disconnect; it must be checked
     * before touching the lateinit service, which stays unset until the first connection.
     */
    private var mSleepModeServiceBound: Boolean = false
    private var mLightControlServiceBound: Boolean = false
    /**
     * Brightness step; the ring shows it times 10, and the default 4 matches the default used when
     * reading the broadcast extra.
     */
    private var mBrightness: Int = 4
    /**
     * 1 draws the ring as on with the RGB colour, 2 as party mode, and any other value as off; a
     * tap switches only between 0 and 1.
     */
    private var mLightMode: Int = 0
    /**
     * RGB parts are combined with Color.rgb to tint the ring, its pointer and the logged colour.
     */
    private var mRed: Int = 0
    private var mGreen: Int = 0
    private var mBlue: Int = 0

    private lateinit var mSleepModeService: SleepModeService
    private lateinit var mLightControlService: LightControlService

    /**
     * Opened in onCreate and closed in onDestroy; stays null if the fragment has no context at
     * onCreate.
     */
    private var mDataBaseHelper: DataBaseHelper? = null

    /**
     * Used only by updatePlayScreen, and only to count the rows of the play table.
     */
    private var mDB: SQLiteDatabase? = null

    override fun layoutId() = R.layout.fragment_home

    /**
     * Built through the InjectorUtils factory; here it is used only to start playback of a media
     * id.
     */
    private val mNavigateViewModel: NavigateViewModel by viewModels {
        InjectorUtils.provideNavigateViewModel(requireContext())
    }

    /**
     * Opens the database and routes the hardware volume keys to the music stream while this
     * activity is in front.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mDataBaseHelper = context?.let { DataBaseHelper(it) }
        mDB = mDataBaseHelper?.writableDatabase

        activity?.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ):View? {
        // All lookups below go through mRootLayout, so they come after the base call.
        super.onCreateView(inflater, container, savedInstanceState)
        Log.d(TAG, "onCreateView()")

        mScreenTop = mRootLayout.findViewById(R.id.cl_home_top) as ConstraintLayout
        mSoundImageContainer = mRootLayout.findViewById(R.id.fl_home_soundImageContainer) as FrameLayout
        mSoundImage = mRootLayout.findViewById(R.id.iv_home_soundImage) as ImageView
        mSantiMusic = mRootLayout.findViewById(R.id.iv_home_santiMusic) as ImageView
        mPlayButton = mRootLayout.findViewById(R.id.ib_home_playBtn) as ImageButton
        mViewSoundButton = mRootLayout.findViewById(R.id.btn_home_viewSound) as Button
        mPlaySoundStatus = mRootLayout.findViewById(R.id.ll_home_playScreen_heading_soundStatus) as TextView
        mPlaySoundName = mRootLayout.findViewById(R.id.ll_home_playScreen_heading_soundName) as TextView

        mSleepModeSwitchContainer = mRootLayout.findViewById(R.id.fl_home_sleepMode_switchContainer) as FrameLayout

        mSleepModeSwitch = mRootLayout.findViewById(R.id.tb_home_sleepMode_switch) as ToggleButton

        // The listener also runs when code sets isChecked, so initSleepMode, the stop broadcast
        // and the dialog all pass through it. CompoundButton calls it only when the checked state
        // actually changes.
        mSleepModeSwitch.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        mSleepModeSwitchContainer.setBackgroundResource(R.drawable.switch_shadow)

                        if (mSleepModeServiceBound && !mSleepModeService.biIsSleepModeOn()) {
                            // Without a bound service, the switch and the shadow still change but
                            // sleep mode does not start; one already on is left running.
                            mSleepModeService.biStartSleepMode()
                            mLastSleepTimeHour.text = "0h"
                            mLastSleepTimeMin.text = "0m"
                        }
                    } else if (mSleepModeServiceBound && !mSleepModeService.biIsSleepModeOn()) {
                        // already stopped (the stop broadcast, or the state read on bind)
                        mSleepModeSwitchContainer.setBackgroundResource(0)
                    } else {
                        // Reached when the service is bound and sleep mode is still on, or when no
                        // service is bound; the dialog then either stops sleep mode or sets the
                        // switch back on.
                        showStopSleepModeDialog()
                    }
                }
            }
        )

        mLastSleepTimeHour = mRootLayout.findViewById(R.id.tv_home_lastSleepTime_hour) as TextView
        mLastSleepTimeMin = mRootLayout.findViewById(R.id.tv_home_lastSleepTime_min) as TextView

        mLightRing = mRootLayout.findViewById(2131362131) as CircularSeekBar
        mLightRing.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        mLightRing.setOnSeekBarChangeListener(
            object : CircularSeekBar.OnCircularSeekBarChangeListener {
                // Dragging is ignored; brightness is sent only once the touch ends.
                override fun onProgressChanged(
                    circularSeekBar: CircularSeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                }

                override fun onStopTrackingTouch(seekBar: CircularSeekBar?) {
                    Log.d(TAG, "onStopTrackingTouch(brightness: ${seekBar?.progress})")
                    seekBar?.let {
                        // Integer division keeps only the tens: progress 47 gives brightness 4,
                        // and progress 9 gives 0.
                        mBrightness = it.progress / 10
                        if (mLightControlServiceBound) {
                            // Only the brightness is sent. When unbound, the value stays in
                            // mBrightness and goes out with the next bSetLights.
                            mLightControlService.biSetBrightness(mBrightness)
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: CircularSeekBar?) {
                    Log.d(TAG, "onStopTrackingTouch(brightness: ${seekBar?.progress})")
                }
            }
        )

        mLightControllerImageWithText = mRootLayout.findViewById(R.id.ll_home_lightController_imageWithText) as LinearLayout
        mLightControllerText = mRootLayout.findViewById(R.id.iv_home_lightController_text) as TextView
        mLightControllerImage = mRootLayout.findViewById(R.id.iv_home_lightController_image) as ImageView

        mVolController = mRootLayout.findViewById(R.id.ll_home_volController) as LinearLayout
        mVolControllerVol = mRootLayout.findViewById(R.id.vsb_home_volController_vol) as VerticalSeekBar
        // Every onProgressChanged call sends the volume, because fromUser is not checked, so
        // changes made by code through setProgress2 are sent as well if they reach this listener.
        mVolControllerVol.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                    Log.d(TAG, "onProgressChanged()")
                    context?.let {
                        // The connection is fetched on each change, and the command's result
                        // callback is ignored.
                        val mediaBrowser = MusicServiceConnection.getInstance(
                            it,
                            ComponentName(it, MusicService::class.java)
                        )

                        val bundle = Bundle()
                        bundle.putInt("com.example.android.uamp.command.extra.volume", progress)

                        mediaBrowser.sendCommand("com.example.android.uamp.COMMAND.SET_VOLUME", bundle) { _, _ -> }
                    }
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

        // The plus and minus buttons move the bar one step, clamped to 0 through 10 in onClick.
        mVolPlus = mRootLayout.findViewById(R.id.iv_home_volController_plus) as ImageView
        mVolMinus = mRootLayout.findViewById(R.id.iv_home_volController_minus) as ImageView

        mVolBtn = mRootLayout.findViewById(R.id.ll_home_volBtn) as LinearLayout

        // Each registered view ends up in onClick, which picks the action by view id.
        mScreenTop.setOnClickListener(this)
        mSoundImageContainer.setOnClickListener(this)
        mPlayButton.setOnClickListener(this)
        mViewSoundButton.setOnClickListener(this)
        mVolPlus.setOnClickListener(this)
        mVolMinus.setOnClickListener(this)
        mVolBtn.setOnClickListener(this)
        mLightControllerImageWithText.setOnClickListener(this)

        // The filters and receivers are built here but only take effect after onResume registers
        // them.
        mSleepModeIntentFilter = IntentFilter()
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_CURRENT")
        mSleepModeIntentFilter?.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_STOPPED")

        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when(intent.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_CURRENT" -> {
                        // Seconds and milliseconds are only logged; the screen shows hours and
                        // minutes, e.g. hour 1 and min 5 show "1h" and "5m".
                        val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val hour = intent.getIntExtra("EXTRA_HOUR", 0)
                        val min = intent.getIntExtra("EXTRA_MIN", 0)
                        val sec = intent.getIntExtra("EXTRA_SEC", 0)

                        Log.d(TAG, "<-- [BR]ACTION_CURRENT_SLEEP_MODE_TIMER(" +
                                "hour: $hour, " +
                                "min: $min, " +
                                "sec: $sec, " +
                                "milliseconds: $milliseconds)")

                        mLastSleepTimeHour.text = String.format("%dh", hour)
                        mLastSleepTimeMin.text = String.format("%dm", min)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_STOPPED" -> {
                        Log.d(TAG, "<-- [BR]ACTION_SLEEP_MODE_STOPPED")

                        // This reaches the switch listener only if the switch was checked. With a
                        // bound service that now reports off, the listener just clears the shadow
                        // and shows no dialog.
                        mSleepModeSwitch.isChecked = false
                    }
                }
            }
        }

        mLightControlIntentFilter = IntentFilter()
        mLightControlIntentFilter?.addAction("com.zenvavan.android.ACTION_LIGHT_CHANGE")
        mLightControlIntentFilter?.addAction("com.zenvavan.android.ACTION_BRIGHTNESS_CHANGE")

        mLightControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when(intent.action) {
                    "com.zenvavan.android.ACTION_LIGHT_CHANGE" -> {
                        Log.d(TAG, "[BR] <-- LightControlService.ACTION_LIGHT_CHANGE")

                        // The broadcast replaces the whole local light state, using 4 and 0 when
                        // an extra is missing, and then redraws the ring.
                        mBrightness = intent.getIntExtra("EXTRA_LIGHT_BRIGHTNESS", 4)
                        mLightMode = intent.getIntExtra("EXTRA_LIGHT_MODE", 0)
                        mRed = intent.getIntExtra("EXTRA_LIGHT_RED", 0)
                        mGreen = intent.getIntExtra("EXTRA_LIGHT_GREEN", 0)
                        mBlue = intent.getIntExtra("EXTRA_LIGHT_BLUE", 0)

                        Log.d(TAG,
                            "brightness: $mBrightness, mode: $mLightMode, red: $mRed green: $mGreen blue: $mBlue, " +
                                    "color: 0x${Integer.toHexString(Color.rgb(mRed, mGreen, mBlue))}")

                        updateLightRing()
                    }

                    "com.zenvavan.android.ACTION_BRIGHTNESS_CHANGE" -> {
                        Log.d(TAG, "[BR] <-- LightControlService.ACTION_BRIGHTNESS_CHANGE")

                        mBrightness = intent.getIntExtra("EXTRA_LIGHT_BRIGHTNESS", 4)
                        // Brightness 0 is skipped, which also avoids division by zero. Otherwise
                        // the ring is moved only if it is outside that tens band: with brightness
                        // 4, progress 47 gives 47/40 = 1 and stays, while 30 or 80 give 0 or 2 and
                        // become 40.
                        if ((mBrightness != 0) && ((mLightRing.progress / (mBrightness * 10)) != 1)) {
                            mLightRing.progress = mBrightness * 10
                        }
                    }
                }
            }
        }

        // Applies a media list that update() received before onCreateView; only its first item is
        // used. The subtitle "album_recommend" selects the recommended label, and anything else
        // selects last played.
        mEventMediaItems?.contentIfNotHandled?.let {
            if (it.isNotEmpty()) {
                if (it[0].subtitle == "album_recommend") {
                    mPlaySoundStatus.text = resources.getString(R.string.recommended)
                    mPlaySoundName.text = it[0].title
                    mSoundImage.setImageURI(Uri.parse(it[0].albumArtUri.toString()))
                    mReadyToPlayMediaItemData = it[0]
                } else {
                    mPlaySoundStatus.text = resources.getString(R.string.last_played)
                    mPlaySoundName.text = it[0].title
                    mSoundImage.setImageURI(Uri.parse(it[0].albumArtUri.toString()))
                    mReadyToPlayMediaItemData = it[0]
                }
            }
        }

        return mRootLayout
    }

    /**
     * Once this flag is set, update() writes to the views directly instead of holding values for
     * later.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated()")
        
        mIsActivityCreatedCalled = true
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause()")
        // The runnables are removed first, so none touches the views after this point; the
        // receivers registered in onResume are released here.
        mDelayOnResume.removeCallbacksAndMessages(null)
        requireActivity().unregisterReceiver(mSleepModeReceiver)
        requireActivity().unregisterReceiver(mLightControlReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")

        // Pairs with the binds in onStart. The bound flags are cleared by hand, because
        // onServiceDisconnected is only called when a connection is lost, not on unbind.
        unbindSleepModeService()
        unbindLightControlService()

    }
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()

        // Binding completes asynchronously. The calls to initSleepMode and initLights in onResume
        // may find the services unbound on the first start, and the connection callbacks then
        // repeat them.
        bindSleepModeService()
        bindLightControlService()
    }

    /**
     * Order on resume: play-area visibility from the database, switch state, shadow, receivers,
     * held media metadata and button state, light state and ring, then the delayed runnables.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        updatePlayScreen()

        initSleepMode()

        // Sets the shadow to match the switch directly, because the listener does not run when
        // initSleepMode leaves the state unchanged.
        if (mSleepModeSwitch.isChecked) {
            mSleepModeSwitchContainer.setBackgroundResource(R.drawable.switch_shadow)
        } else {
            mSleepModeSwitchContainer.setBackgroundResource(0)
        }

        requireActivity().registerReceiver(mSleepModeReceiver, mSleepModeIntentFilter)
        requireActivity().registerReceiver(mLightControlReceiver, mLightControlIntentFilter)


        // Title is shown only when non-empty, and the image only when the art URI string is
        // non-empty.
        mEventMediaItem?.let {
            if ((it.title != null) && (it.title!!.isNotEmpty())) {
                mPlaySoundName.text = mEventMediaItem?.title
            }

            if (it.albumArtUri.toString().isNotEmpty()) {
                mSoundImage.setImageURI(Uri.parse(it.albumArtUri.toString()))
            }
        }

        // The play-arrow id means not playing: the last-played label and a green play icon are
        // shown. Any other id hides the label and shows the pause icon.
        mEventMediaRes?.let {
            if (it == R.drawable.ic_play_arrow_black_24dp) {
                mPlaySoundStatus.text = resources.getString(R.string.last_played)
                mPlaySoundStatus.visibility = View.VISIBLE

                mPlayButton.setImageResource(R.drawable.ic_play_green)
            } else {
                mPlaySoundStatus.text = resources.getString(R.string.empty)
                mPlaySoundStatus.visibility = View.GONE

                mPlayButton.setImageResource(R.drawable.ic_pause_green)
            }
        }

        initLights()

        updateLightRing()

        // After 200 ms, the held volume, metadata and button state are applied again over what
        // this method set.
        mDelayOnResume.postDelayed(onResumeDelayRunnable(), 200)
        // the device's volume is asked for then too, as Sound home does
        mDelayOnResume.postDelayed(VolumeQueryRunnable(this), 200)
    }

    override fun onDestroy() {
        // The helper is closed before super.onDestroy.
        mDataBaseHelper?.close()

        super.onDestroy()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The ready item takes priority over the current metadata. The play timer is reset to
            // 0 only when isPlaying, judged from the state last given to update(), says this id is
            // not the one playing.
            R.id.ib_home_playBtn -> {
                if ( mReadyToPlayMediaItemData != null) {
                    mNavigateViewModel.playMediaId(mReadyToPlayMediaItemData!!.mediaId)

                    if (!isPlaying(mReadyToPlayMediaItemData!!.mediaId)) {
                        setPlayTimer(0)
                    }

                } else {
                    mEventMediaItem?.let {
                        Log.d(TAG, "[LOG_AUDIO] +++ id: ${it.id}")
                        if (it.id!!.isNotEmpty()) {
                            mNavigateViewModel.playMediaId(it.id!!)

                            if (!isPlaying(it.id!!)) {
                                setPlayTimer(0)
                            }
                        }
                    }
                }
            }

            // While the volume panel is open, a tap on the image only closes it. Otherwise it
            // opens the play screen for the ready item, or for the current item if there is none.
            R.id.fl_home_soundImageContainer -> {
                if (mVolController.visibility == View.VISIBLE) {
                    mVolController.visibility = View.GONE
                    mVolBtn.visibility = View.VISIBLE

                } else if (mReadyToPlayMediaItemData != null) {
                    context?.let {
                        val intent = Intent(context, PlaySoundActivity::class.java)

                        /* inflate sound play screen from last-played  */
                        intent.putExtra("extra_name_media_id", mReadyToPlayMediaItemData!!.mediaId)
                        intent.putExtra("extra_name_title", mReadyToPlayMediaItemData!!.title)
                        // The cast picks the Parcelable overload of putExtra for the art URI.
                        intent.putExtra("extra_name_albumart_uri",(mReadyToPlayMediaItemData!!.albumArtUri as Parcelable))

                        context?.startActivity(intent)
                    }

                } else { /* inflate sound play screen from current-playing */
                    mEventMediaItem?.let {
                        Log.d(TAG, "[LOG_AUDIO] +++. id: ${it.id}")
                        if (it.id!!.isNotEmpty()) {
                            val intent = Intent(context, PlaySoundActivity::class.java)

                            intent.putExtra("extra_name_media_id", it.id)
                            intent.putExtra("extra_name_title", it.title)
                            intent.putExtra("extra_name_albumart_uri",(it.albumArtUri as Parcelable))

                            context?.startActivity(intent)
                        }
                    }
                }
            }

            // The panel replaces the volume button. A tap on the image or the top area swaps them
            // back.
            R.id.ll_home_volBtn -> {
                mVolController.visibility = View.VISIBLE
                mVolBtn.visibility = View.GONE
            }

            R.id.iv_home_volController_plus -> {
                // Clamped to 10: progress 10 plus 1 gives 11, which becomes 10.
                var vol = mVolControllerVol.progress + 1
                if (vol > 10) {
                    vol = 10
                }
                mVolControllerVol.setProgress2(vol)
            }

            R.id.iv_home_volController_minus -> {
                val vol = mVolControllerVol.progress - 1
                // Clamped to 0: progress 0 minus 1 gives -1, which becomes 0.
                mVolControllerVol.setProgress2(if (vol >= 0) vol else 0)
            }

            R.id.cl_home_top -> {
                if (mVolController.visibility == View.VISIBLE) {
                    mVolController.visibility = View.GONE
                    mVolBtn.visibility = View.VISIBLE
                }
            }

            R.id.btn_home_viewSound -> {
                val intent = Intent(context, SoundViewActivity::class.java)
                // Brings an existing SoundViewActivity to the front instead of stacking a new one,
                // and asks for tab 0.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("extra_name_req_act_tab", 0)
                startActivity(intent)
            }

            R.id.ll_home_lightController_imageWithText -> {
                // Only mode 1 turns off; from 0 or party mode 2 a tap turns the light on. The ring
                // is redrawn locally, then the full state is sent.
                if (mLightMode == 1) {
                    mLightMode = 0
                    Log.d(TAG, "### LIGHT OFF")
                } else {
                    mLightMode = 1
                    Log.d(TAG, "### LIGHT ON")
                }

                updateLightRing()
                bSetLights()
            }
        }
    }

    /**
     * Handles view-model events by what code. Each case either updates the views, once
     * mIsActivityCreatedCalled is set, or holds the value for onCreateView, onResume or
     * onResumeDelayRunnable.
     */
    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        when(what) {
            WHAT_VM_MEDIA_VOLUME -> {
                val value = obj as Int
                Log.d(TAG, "<-- [LOG_VM] WHAT_VM_MEDIA_VOLUME(vol: $value)")

                if (mIsActivityCreatedCalled) {
                    // -999 carries no volume
                    if ( value != -999) {
                        mVolControllerVol.setProgress2(value)
                    }
                } else {
                    Log.d(TAG, "[LOG_VM] mIsActivityCreatedCalled: $mIsActivityCreatedCalled")
                    // Held for onResumeDelayRunnable, which applies it after resume.
                    mEventMediaVolume = value
                }
            }

            WHAT_VM_MEDIA_ITEMS -> {
                Log.d(TAG, "<-- [LOG_VM] WHAT_VM_MEDIA_ITEMS")
                @Suppress("UNCHECKED_CAST")
                val list = obj as List<MediaItemData>
                Log.d(TAG, "[LOG_VM] size: ${list.size}, $list")
                if (mIsActivityCreatedCalled) {
                    if (list.isNotEmpty()) {
                        // Same choice as in onCreateView: the first item only, labelled
                        // recommended or last played by its subtitle.
                        if (list[0].subtitle == "album_recommend") {
                            mPlaySoundStatus.text = activity?.resources?.getString(R.string.recommended)
                            mPlaySoundName.text = list[0].title
                            mSoundImage.setImageURI(Uri.parse(list[0].albumArtUri.toString()))
                            mReadyToPlayMediaItemData = list[0]
                        } else {
                            mPlaySoundStatus.text = activity?.resources?.getString(R.string.last_played)
                            mPlaySoundName.text = list[0].title
                            mSoundImage.setImageURI(Uri.parse(list[0].albumArtUri.toString()))
                            mReadyToPlayMediaItemData = list[0]
                        }
                    }

                } else {
                    // Wrapped in an Event so that onCreateView applies it through
                    // contentIfNotHandled.
                    mEventMediaItems = Event(list)
                }
            }

            WHAT_VM_MEDIA_ITEM -> {
                Log.d(TAG, "<-- [LOG_VM] WHAT_VM_MEDIA_ITEM")
                val metadata = obj as NowPlayingMetadata
                Log.d(TAG, "[LOG_VM] $metadata")

                if (mIsActivityCreatedCalled) {
                    // The metadata is stored in both branches; only the views depend on the flag.
                    mEventMediaItem = metadata
                    if ((mEventMediaItem!!.title != null) && (mEventMediaItem!!.title!!.isNotEmpty())) {
                        mPlaySoundName.text = mEventMediaItem?.title
                    }

                    if (mEventMediaItem!!.albumArtUri.toString().isNotEmpty()) {
                        mSoundImage.setImageURI(Uri.parse(mEventMediaItem!!.albumArtUri.toString()))
                    }

                } else {
                    Log.d(TAG, "[LOG_VM] mIsActivityCreatedCalled: $mIsActivityCreatedCalled")
                    mEventMediaItem = metadata
                }
            }

            WHAT_VM_MEDIA_BUTTON_RES -> {
                Log.d(TAG, "<-- [LOG_VM] WHAT_VM_MEDIA_BUTTON_RES")

                if (mIsActivityCreatedCalled) {
                    // A null value is ignored in both branches, so the last button state stays.
                    obj?.let {
                        mEventMediaRes = obj as Int?
                        if (mEventMediaRes == R.drawable.ic_play_arrow_black_24dp) {
                            Log.d(TAG, "[LOG_AUDIO LOG_VM] \$\$\$ mNowPlayingViewModel.mediaButtonRes: ic_play_arrow_black_24dp(NOT playing)")

                            mPlaySoundStatus.text = activity?.resources?.getString(R.string.last_played)
                            mPlaySoundStatus.visibility = View.VISIBLE
                            mPlayButton.setImageResource(R.drawable.ic_play_green)

                        } else {
                            Log.d(TAG, "[LOG_AUDIO LOG_VM] \$\$\$ mNowPlayingViewModel.mediaButtonRes: ic_pause_arrow_black_24dp(playing)")

                            // While something plays, the ready item is dropped, so the play button
                            // and the image tap act on the now-playing item.
                            mReadyToPlayMediaItemData = null

                            mPlaySoundStatus.text = activity?.resources?.getString(R.string.empty)
                            mPlaySoundStatus.visibility = View.GONE
                            mPlayButton.setImageResource(R.drawable.ic_pause_green)
                        }
                    }

                } else {
                    Log.d(TAG, "[LOG_VM] mIsActivityCreatedCalled: $mIsActivityCreatedCalled")
                    obj?.let {
                        // Before creation the value is only stored and logged; onResume and the
                        // delayed runnable apply it later.
                        mEventMediaRes = obj as Int?
                        if (mEventMediaRes == R.drawable.ic_play_arrow_black_24dp) {
                            Log.e(TAG, "[LOG_AUDIO LOG_VM] \$\$\$ mNowPlayingViewModel.mediaButtonRes: ic_play_arrow_black_24dp(NOT playing)")
                        } else {
                            Log.e(TAG, "[LOG_AUDIO LOG_VM] \$\$\$ mNowPlayingViewModel.mediaButtonRes: ic_pause_arrow_black_24dp(playing)")
                        }
                    }
                }
            }
        }
    }

    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance.
            val binder = service as SleepModeService.LocalBinder
            // The cast expects the service's own LocalBinder, which assumes the service runs in
            // this process.
            mSleepModeService = binder.getService()

            mSleepModeServiceBound = true

            Log.d(TAG, "## SleepModeService Connected")
            // If sleep mode is on while the switch is off, this checks the switch. In the
            // listener, the service then reports on, so only the shadow is set and nothing
            // restarts.
            initSleepMode()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    private fun bindSleepModeService() {
        Intent(activity, SleepModeService::class.java).also {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            requireActivity().bindService(it, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindSleepModeService() {
        // Must follow a bindService with this same connection; unbindService rejects a connection
        // that is not registered.
        requireActivity().unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }

    /**
     * Queries every row of the play table, and only the row count matters. Rows mean a sound
     * exists, so the image, play button and labels are shown. Zero rows show the intro image and
     * the view-sound button instead. If mDB is null nothing changes.
     */
    private fun updatePlayScreen() {
        val selectByNameCursor = mDB?.query(
            "play", // Table to Query
            null, // all columns
            null, // Columns for the "where" clause
            null, // Values for the "where" clause
            null, // group by rows
            null, // filter by row groups
            null, // sort order
            null // limit
        )

        selectByNameCursor?.let {
            if (it.count > 0) { // DB is not empty
                mSoundImageContainer.visibility = View.VISIBLE
                mPlayButton.visibility = View.VISIBLE

                mVolController.visibility = View.GONE
                mVolBtn.visibility = View.VISIBLE

                mSantiMusic.visibility = View.GONE
                mViewSoundButton.visibility = View.GONE

                mPlaySoundStatus.visibility = View.VISIBLE
                mPlaySoundName.visibility = View.VISIBLE

            } else { // DB is empty
                mSoundImageContainer.visibility = View.INVISIBLE
                mPlayButton.visibility = View.GONE

                mVolController.visibility = View.GONE
                mVolBtn.visibility = View.VISIBLE

                mSantiMusic.visibility = View.VISIBLE
                mViewSoundButton.visibility = View.VISIBLE

                mPlaySoundStatus.visibility = View.GONE
                mPlaySoundName.visibility = View.GONE
            }

            // Closed inside the let, so a cursor is closed whenever one was returned.
            it.close()
        }
    }

    private lateinit var mSleepModeReceiver: BroadcastReceiver
    private var mSleepModeIntentFilter: IntentFilter? = null

    /**
     * Does nothing until the service is bound.
     */
    private fun initSleepMode () {
        if (mSleepModeServiceBound) {
            if (mSleepModeService.biIsSleepModeOn()) {
                mSleepModeSwitch.isChecked = true
                // The returned value is not used here; the time text comes from the TIMER_CURRENT
                // broadcasts.
                mSleepModeService.biGetElapsedTime()
            } else {
                // If the switch was on, this runs the listener with false. The service reports
                // off, so only the shadow is cleared.
                mSleepModeSwitch.isChecked = false
            }
        }
    }

    private val mLightControlServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as LightControlService.LocalBinder
            mLightControlService = binder.getService()
            mLightControlServiceBound = true
            Log.d(TAG, "## LightControlService Connected")

            // The service's stored light is read first, so the ring is drawn from its state rather
            // than from the local defaults.
            initLights()
            updateLightRing()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mLightControlServiceBound = false
        }
    }

    private lateinit var mLightControlReceiver: BroadcastReceiver
    private var mLightControlIntentFilter: IntentFilter? = null

    private fun bindLightControlService() {
        Intent(activity, LightControlService::class.java).also {
            requireActivity().bindService(it, mLightControlServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindLightControlService() {
        requireActivity().unbindService(mLightControlServiceConnection)
        mLightControlServiceBound = false
    }

    /**
     * Copies the service's LightBundle into the local fields. When unbound, the fields keep their
     * defaults or the values from the last broadcast.
     */
    private fun  initLights() {
        if (mLightControlServiceBound) {
            val lightBundle = mLightControlService.biGetLight()

            mBrightness = lightBundle.getBrightness()
            mLightMode = lightBundle.getLightMode()
            mRed = lightBundle.getLightRed()
            mGreen = lightBundle.getLightGreen()
            mBlue = lightBundle.getLightBlue()

            Log.d(TAG,
                "brightness: $mBrightness, mode: $mLightMode, red: $mRed green: $mGreen blue: $mBlue, " +
                        "color: 0x${Integer.toHexString(Color.rgb(mRed, mGreen, mBlue))}")
        }
    }

    /**
     * Draws the ring and the toggle from mLightMode. Mode 1 shows an on icon and colours the ring
     * and pointer with the RGB values. Mode 2 shows the party icon and switches the ring to party
     * mode. Any other mode shows the off icon, a white pointer and a grey ring. Party mode is set
     * false in the other two branches so it never stays on.
     */
    private fun updateLightRing() {
        if (mLightMode == 1) {
            mLightRing.setPartyMode(false)

            mLightControllerText.text = context?.resources?.getString(R.string.on)
            val tintingImage = context?.resources?.getDrawable(R.drawable.ic_light_on)

            val wrappedDrawable: Drawable = DrawableCompat.wrap(tintingImage!!)
            DrawableCompat.setTint(wrappedDrawable, Color.rgb(mRed, mGreen, mBlue))
            mLightControllerImage.setImageResource(R.drawable.ic_light_on)

            // Same tens-band check as the brightness broadcast: brightness 3 with progress 35
            // stays, and progress 70 becomes 30.
            if ((mBrightness != 0) && ((mLightRing.progress / (mBrightness * 10)) != 1)) {
                mLightRing.progress = mBrightness * 10
            }

            mLightRing.setCircleProgressColor(Color.rgb(mRed, mGreen, mBlue))
            mLightRing.setPointerColor(Color.rgb(mRed, mGreen, mBlue))

        } else if (mLightMode == 2) {
            mLightControllerText.text = context?.resources?.getString(R.string.on)
            mLightControllerImage.setImageResource(R.drawable.ic_light_on_icon_party)
            if ((mBrightness != 0) && ((mLightRing.progress / (mBrightness * 10)) != 1)) {
                mLightRing.progress = mBrightness * 10
            }

            mLightRing.setPartyMode(true)

        }  else {
            mLightRing.setPartyMode(false)

            mLightControllerText.text = context?.resources?.getString(R.string.off)
            mLightControllerImage.setImageResource(R.drawable.ic_light_off)
            if ((mBrightness != 0) && ((mLightRing.progress / (mBrightness * 10)) != 1)) {
                mLightRing.progress = mBrightness * 10
            }
            mLightRing.setPointerColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
            mLightRing.setCircleProgressColor(Color.rgb(192, 192, 192))
        }
    }

    /**
     * Returns false when the button state is the play arrow, or when a non-empty current id
     * differs from mediaId; true otherwise, including before any button state arrives. Example: a
     * pause state with current id "a" and mediaId "b" gives false.
     */
    private fun isPlaying(mediaId: String) : Boolean {
        mEventMediaRes?.let {
            if (it == R.drawable.ic_play_arrow_black_24dp) {
                return false
            } else {
                mEventMediaItem?.let {
                    if (it.id!!.isNotEmpty()) {
                        if (it.id != mediaId) return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Sends the timer in seconds as a long through the music service connection and ignores the
     * reply; requireContext throws if the fragment is detached.
     */
    private fun setPlayTimer(playTimerInSeconds: Long) {
        val mediaBrowser = MusicServiceConnection.getInstance(
            requireContext(),
            ComponentName(requireContext(), MusicService::class.java)
        )

        val extras = Bundle()
        extras.putLong("com.example.android.uamp.command.extra.play_timer", playTimerInSeconds)

        mediaBrowser.sendCommand("com.example.android.uamp.COMMAND.SET_PLAY_TIMER", extras) { _, _ -> }
    }

    private fun showStopSleepModeDialog() {
        val confirmResult = StopSleepModeDialog()
        confirmResult.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                // Result 0 clears the shadow and stops sleep mode if bound; the switch is already
                // unchecked at this point. Any other result checks the switch again, and the
                // listener, with the service still on, only restores the shadow.
                if (result == 0) {
                    mSleepModeSwitchContainer.setBackgroundResource(0)
                    if (mSleepModeServiceBound) {
                        mSleepModeService.biStopSleepMode()
                    }
                } else {
                    mSleepModeSwitch.isChecked = true
                }
            }
        })
        confirmResult.show(parentFragmentManager, "HomeFragment")
    }

    /**
     * Sends the full local light state in one bundle with duration 0, so the service gets mode,
     * brightness and colour together.
     */
    private fun bSetLights() {
        if (mLightControlServiceBound) {
            val lightBundle = LightBundle()

            lightBundle.setBrightness(mBrightness)
            lightBundle.setLightMode(mLightMode)
            lightBundle.setLightRed(mRed)
            lightBundle.setLightGreen(mGreen)
            lightBundle.setLightBlue(mBlue)
            lightBundle.setLightDuration(0L)

            mLightControlService.biSetLight(lightBundle)
        }
    }

    /**
     * Sends only the RGB values through a separate service call, leaving brightness and mode out
     * of the bundle.
     */
    private fun bSetLightColor() {
        if (mLightControlServiceBound) {
            val lightBundle = LightBundle()

            lightBundle.setLightRed(mRed)
            lightBundle.setLightGreen(mGreen)
            lightBundle.setLightBlue(mBlue)

            mLightControlService.biSetLightColor(lightBundle)
        }
    }

    /**
     * Runs 200 ms after onResume. It applies a held volume and clears it, then shows the stored
     * metadata and button state again using the same rules as onResume.
     */
    private inner class onResumeDelayRunnable : Runnable {
        override fun run() {
            if (mEventMediaVolume != null) {
                // A held -999 is neither applied nor cleared, so it stays held until update()
                // replaces it.
                if ( mEventMediaVolume != -999) {
                    mVolControllerVol.setProgress2(mEventMediaVolume!!)
                    mEventMediaVolume = null
                }
            }

            if (mEventMediaItem != null) {
                mEventMediaItem?.let {
                    if ((it.title != null) && (it.title!!.isNotEmpty())) {
                        mPlaySoundName.text = mEventMediaItem?.title
                    }

                    if (it.albumArtUri.toString().isNotEmpty()) {
                        mSoundImage.setImageURI(Uri.parse(it.albumArtUri.toString()))
                    }
                }
            }

            if (mEventMediaRes != null) {
                mEventMediaRes?.let {

                    if (it == R.drawable.ic_play_arrow_black_24dp) {
                        mPlaySoundStatus.text = resources.getString(R.string.last_played)
                        mPlaySoundStatus.visibility = View.VISIBLE

                        mPlayButton.setImageResource(R.drawable.ic_play_green)
                    } else {
                        mPlaySoundStatus.text = resources.getString(R.string.empty)
                        mPlaySoundStatus.visibility = View.GONE

                        mPlayButton.setImageResource(R.drawable.ic_pause_green)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "HomeFragment"
    }
}
