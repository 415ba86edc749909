/*
 * Lets the user rename a phone sound and pick a new cover image, then writes both to the
 * phoneSounds table and asks the music service to refresh its phone album. onCreate reads the
 * sound's extras, fills the views and builds two broadcast receivers. onStart and onStop bind and
 * unbind the two services, while onResume and onPause register and unregister the receivers, so
 * broadcasts reach this screen only while it is in the foreground. mBackgroundImageUri is the
 * shared state: it starts as the incoming art URI, camera or gallery picks replace it, and
 * saveSound stores it. Whenever the device link is found down, the screen jumps back to
 * MainActivity tab 3.
 */
package com.zenvavan.android.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.zenvavan.android.R
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.utils.BitmapHelper
import com.zenvavan.android.utils.Permission

import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Edit screen for a single phone sound; top-bar fields and helpers it uses but does not declare,
 * such as mTopBar, setBackground, updateTopBarIconGroup and checkTemperature, come from the base
 * class.
 */
class SoundEditActivity : BaseActivity(), View.OnClickListener {
    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private lateinit var mImageBtn: LinearLayout
    private lateinit var mSoundImage: ImageView
    /**
     * String form of the image URI that saveSound writes to the imageUri column; it starts as the
     * received album-art URI and is replaced before the camera launches or after a gallery pick.
     */
    private lateinit var mBackgroundImageUri: String
    private lateinit var mSoundInfo: LinearLayout
    private lateinit var mSoundName: TextView
    private lateinit var mSoundDuration: TextView
    private lateinit var mSoundSize: TextView
    private lateinit var mSoundFileName: EditText
    private lateinit var mSaveButton: Button
    /**
     * Parsed as a Uri whose path is read as a local file, only to measure the size shown in
     * mSoundSize.
     */
    private lateinit var mReceivedMediaUri: String
    private lateinit var mInputFieldError: TextView
    /**
     * Expected to contain a '+'; the text after the first '+' is the phoneSoundID that saveSound
     * updates, and null makes saveSound do nothing.
     */
    private var mReceivedMediaId: String? = null
    private var mReceivedTitle: String? = null
    private var mReceivedAlbumArtUri: Uri? = null
    private var mReceivedDuration: Long = 0L
    /**
     * Snapshot of mBackgroundImageUri taken just before the camera starts, so a capture that does
     * not return RESULT_OK can put the previous image back.
     */
    private var mImageUriBeforePhoto: String? = null

    /**
     * Opened writable once in onCreate and reused by saveSound; closing the helper in onDestroy
     * closes it.
     */
    private var mDB: SQLiteDatabase? = null
    private var mDataBaseHelper: DataBaseHelper? = null

    // SantiControlService
    private var mSystemControlService: SystemControlService? = null
    /**
     * Set only in onServiceConnected and cleared on unbind, so it is false between onStop and the
     * next connection callback.
     */
    private var mSystemControlServiceBound = false
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSantiControlIntentFilter: IntentFilter? = null

    // SleepModeService
    private lateinit var mSleepModeService: SleepModeService
    private var mSleepModeServiceBound = false
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null

    // false: normal case, true: ignore
    private var mIgnoreTemperatureAlert: Boolean = true      // ignore when the very first data received

    /**
     * Runs the connection check when the binding arrives: with the link up it marks the top bar
     * connected and asks the service for analog data; otherwise it hides the dialog and returns to
     * MainActivity, as onResume and the disconnect broadcast also do.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true

            // The cast requires the binder to be SystemControlService.LocalBinder; any other
            // binder throws ClassCastException here.
            mSystemControlService = (service as SystemControlService.LocalBinder).service
            if (mSystemControlService != null) {
                if (mSystemControlService!!.biIsConnected()) {
                    updateTopBarIconGroup(null, 0b100000010) //BleConnectStatus.CONNECT_SUCCESS
                    mSystemControlService?.biGetAnalogData()
                } else {
                    // TODO: name it properly
                    hideUpdateAvailableDialog()
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is
                    // brought forward, the activities above it (this one included) are finished,
                    // and it receives the intent through onNewIntent instead of being created
                    // again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("extra_name_req_act_tab", 3) // TODO: review hard-code
                    startActivity(intent)
                }
            }
        }

        // Android calls this only when the service's process goes away, never on unbindService,
        // which is why the unbind helpers clear the flag themselves.
        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; called from onStart and paired
     * with unbindSystemControlService in onStop.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindSystemControlService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // this depends on the onStart and onStop pairing.
        unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    /**
     * Only stores the service reference and the bound flag; mSleepModeService is lateinit and
     * throws if read before this callback has run.
     */
    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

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
     * Order matters: views must be looked up before setupInsets runs at the end, and the receivers
     * built here are not registered until onResume.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_edit)

        mDataBaseHelper = DataBaseHelper(this)
        mDB = mDataBaseHelper!!.writableDatabase

        // Audio
        mReceivedMediaId = intent.getStringExtra(EXTRA_NAME_MEDIA_ID)
        mReceivedTitle = intent.getStringExtra(EXTRA_NAME_TITILE)
        mReceivedAlbumArtUri = intent.getParcelableExtra(EXTRA_NAME_ALBUMART_URI)
        mReceivedDuration = intent.getLongExtra(EXTRA_NAME_DURATION, 0L)
        mReceivedMediaUri = intent.getStringExtra(EXTRA_NAME_MEDIA_URI)

        Log.e(TAG, "mediaId: " + mReceivedMediaId)
        Log.e(TAG, "title: " + mReceivedTitle)
        Log.e(TAG, "albumartUri: " + mReceivedAlbumArtUri)
        Log.e(TAG, "mediaUri: " + mReceivedMediaUri)

        initTopBar()

        mRoot = findViewById(R.id.fl_soundEdit_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.cl_soundEdit_wrapper)
        mImageBtn = findViewById(R.id.ll_soundEdit_imageBtn)
        mSoundImage = findViewById(R.id.iv_soundEdit_image)
        // mBackgroundImageUri keeps the same art URI as text, so saving without picking an image
        // stores the original art.
        mSoundImage.setImageURI(mReceivedAlbumArtUri)
        mBackgroundImageUri = mReceivedAlbumArtUri.toString()
        mSoundInfo = findViewById(R.id.ll_soundEdit_soundInfo)
        mSoundName = findViewById(R.id.tv_soundEdit_soundName)
        mSoundName.text = mReceivedTitle // title of the sound
        mSoundDuration = findViewById(R.id.tv_soundEdit_soundDuration)
        mSoundDuration.text = getDuration(mReceivedDuration)

        mSoundSize = findViewById(R.id.tv_soundEdit_soundSize)
        val data = Uri.parse(mReceivedMediaUri)
        val file = File(data.path)
        val file_size = file.length()
        val file_size_string = getStringSizeLengthFile(file_size)

        mSoundSize.text = file_size_string

        mSoundFileName = findViewById(R.id.et_soundEdit_inputText)
        mSoundFileName.setText(mReceivedTitle, TextView.BufferType.EDITABLE)
        // Validating after every edit shows or clears the error label while the user types, not
        // only on save.
        mSoundFileName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                isInputFieldValid()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // keep the cursor at the end of the text on touch
        mSoundFileName.setOnTouchListener(object : View.OnTouchListener {
            // Passes the event to the view's own handling first (focus, keyboard, cursor), then
            // moves the cursor to the end; returning true consumes the event.
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                view!!.onTouchEvent(event)
                val editText = view as EditText?
                editText!!.setSelection(editText.text.toString().length)
                return true
            }
        })
        // The length filter keeps edits to at most 12 characters; it is set after setText above,
        // so a longer initial title stays whole until the user edits it, and a 16-character title
        // saved untouched fails the 12-character check in isInputFieldValid.
        var maxInputTextLength: Int = 12
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(maxInputTextLength)
        mSoundFileName.filters = filterArray
        mInputFieldError = findViewById(R.id.et_soundEdit_inputTextError)
        // Hidden until a validation fails; isInputFieldValid and the save branch in onClick toggle
        // it.
        mInputFieldError.visibility = View.GONE

        mSaveButton = findViewById(R.id.btn_soundEdit_save)

        // All four clicks go to onClick, which dispatches on the view id.
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)
        mSaveButton.setOnClickListener(this)
        mImageBtn.setOnClickListener(this)

        // setup the broadcast receiver
        // TODO: modulize the setup
        mSantiControlIntentFilter =  IntentFilter()
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
        mSantiControlIntentFilter!!.addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        // Handles device-link events from the control service; it only receives them between
        // onResume and onPause.
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // The as cast throws if the extra is missing or of another type, so the
                        // sender must include a BleDevice under this key.
                        val device =
                            intent.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(
                            TAG,
                            "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${device.mac})"
                        )
                        updateTopBarIconGroup(null, 0b100000010) //BleConnectStatus.CONNECT_SUCCESS
                    }
                    "com.zenvavan.android.ACTION_CONNECT_FAIL", "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // This local intent shadows the received one; connect failure and
                        // disconnect both return to MainActivity tab 3.
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.putExtra("extra_name_req_act_tab", 3) // TODO: review hard-code
                        startActivity(intent)
                    }
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        val analogData =
                            intent.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(
                            TAG,
                            "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)"
                        )
                        // The top bar is updated from every reading, including the one whose
                        // temperature check is skipped.
                        updateTopBarIconGroup(analogData, null) // automatically update

                        // The flag starts true and is never set back, so only the first reading
                        // this activity instance receives skips checkTemperature; every later
                        // reading is checked.
                        if (mIgnoreTemperatureAlert) {
                            mIgnoreTemperatureAlert = false
                        } else {
                            checkTemperature(analogData)
                        }
                    }
                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }
                }
            }
        }

        mSleepModeIntentFilter = IntentFilter()
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
        mSleepModeIntentFilter!!.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        // Handles sleep-mode events: sound and motion payloads both go to checkSoundAndMotion,
        // timer ticks update the sampling dialog and expiry hides it; the milliseconds extras are
        // only logged.
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        val soundData = intent.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundData)")
                        checkSoundAndMotion(soundData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val motionData = intent.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $motionData)")
                        checkSoundAndMotion(motionData)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = intent.getIntExtra("EXTRA_SEC", 0) // seconds left
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")
                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }
                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = intent.getIntExtra("EXTRA_SEC", 0) // seconds left
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")
                        hideSleepModeSamplingDialog()
                    }
                }
            }
        }
        // Must come last because it reads mRoot, mWrapper, mImageBtn, mSoundInfo and the top bar
        // set by initTopBar; lateinit fields read earlier would throw.
        setupInsets()
    }

    /**
     * When this instance is reused for a new sound, it reloads every field from the new extras and
     * overwrites any unsaved name the user typed; unlike onCreate, the art is set only when the
     * URI text is not empty.
     */
    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent()")

        if (intent != null) {
            // Audio
            mReceivedMediaId = intent.getStringExtra(EXTRA_NAME_MEDIA_ID)
            mReceivedTitle = intent.getStringExtra(EXTRA_NAME_TITILE)
            mReceivedAlbumArtUri = intent.getParcelableExtra(EXTRA_NAME_ALBUMART_URI)
            mReceivedDuration = intent.getLongExtra(EXTRA_NAME_DURATION, 0L)
            mReceivedMediaUri = intent.getStringExtra(EXTRA_NAME_MEDIA_URI)

            Log.e(TAG, "[LOG_AUDIO] ...mediaId: " + mReceivedMediaId)
            Log.e(TAG, "[LOG_AUDIO] ...title: " + mReceivedTitle)
            Log.e(TAG, "[LOG_AUDIO] ...albumartUri: " + mReceivedAlbumArtUri)
            Log.e(TAG, "[LOG_AUDIO] ...mediaUri: " + mReceivedMediaUri)

            if (mReceivedAlbumArtUri.toString().isNotEmpty()) {
                mSoundImage.setImageURI(mReceivedAlbumArtUri)
            }
            mBackgroundImageUri = mReceivedAlbumArtUri.toString()
            mSoundName.text = mReceivedTitle
            mSoundFileName.setText(mReceivedTitle, TextView.BufferType.EDITABLE)
            mSoundDuration.text = getDuration(mReceivedDuration)

            // Finds the same view again; the size is recomputed the same way as in onCreate.
            mSoundSize = findViewById(R.id.tv_soundEdit_soundSize)
            val data = Uri.parse(mReceivedMediaUri)
            val file = File(data.path)
            val file_size = file.length()
            val file_size_string = getStringSizeLengthFile(file_size)

            mSoundSize.text = file_size_string
        }
    }

    /**
     * Binding completes later on the main thread, so the flag in onResume can still be false just
     * after onStart; mConnection then performs the same connection check when the binding arrives.
     */
    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        bindSystemControlService()
        bindSleepModeService()
    }

    /**
     * onStop clears the bound flag, so this check only runs when resuming after onPause without
     * onStop, for example when a dialog-style activity covered the screen.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        if (mSystemControlServiceBound) {
            if (mSystemControlService != null) {
                if (mSystemControlService!!.biIsConnected()) {
                    updateTopBarIconGroup(null, 0b100000010) //BleConnectStatus.CONNECT_SUCCESS
                    mSystemControlService?.biGetAnalogData()
                } else {
                    // TODO: name it properly
                    hideUpdateAvailableDialog()
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("extra_name_req_act_tab", 3) // TODO: review hard-code
                    startActivity(intent)
                }
            }
        }

        // Registered here and unregistered in onPause, keeping the two calls paired on every
        // resume.
        registerReceiver(mSantiControlReceiver, mSantiControlIntentFilter)
        registerReceiver(mSleepModeReceiver, mSleepModeIntentFilter)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on the onResume registration.
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        unbindSystemControlService()
        unbindSleepModeService()
    }

    public override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
        // Closing the helper also closes mDB opened in onCreate.
        mDataBaseHelper?.close()
    }

    /**
     * Back calls the base back handling; more opens MainActivity tab 4; save validates, writes and
     * finishes; the image button checks storage permissions before showing the picker.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_topBar_back -> {
                super.onBackPressed()
            }
            R.id.ll_topBar_more -> {
                // TODO: show dropdown ui

                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("extra_name_req_act_tab", 4)
                startActivity(intent)
            }
            R.id.btn_soundEdit_save -> {
                // isInputFieldValid skips its checks for empty text and returns true, so the empty
                // case needs this separate check with its own message.
                if (!isInputFieldValid()) {
                    return
                }
                if (mSoundFileName.length() <= 0) {
                    mInputFieldError.setText(resources?.getString(R.string.form_error_min_length))
                    mInputFieldError.visibility = View.VISIBLE
                    mSoundFileName.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.ic_alert, 0
                    );
                    return
                }

                // saveSound writes to the database before finish; the refresh it may send only
                // logs its result, so closing does not wait on it.
                saveSound()

                finish()
            }
            R.id.ll_soundEdit_imageBtn -> {
                // check permissions
                val permissionsArray = listOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
                // check if permission is granted or not
                if (Permission.checkAndRequestPermissions(this, permissionsArray)) {
                    // The picker opens only when checkAndRequestPermissions returns true for both
                    // storage permissions.
                    showSelectImageDialog()
                }
            }
        }
    }

    /**
     * Camera results carry no URI, so the photo is decoded from the URI chosen before launch;
     * gallery results take the URI from the returned data; any other result only matters for the
     * camera.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    REQUEST_CODE_TAKE_PHOTO -> {
                        Log.d(
                            TAG,
                            "<-- REQUEST_CODE_TAKE_PHOTO(mBackgroundImageUri: $mBackgroundImageUri)"
                        )

                        var bitmap: Bitmap? = null
                        // ImageDecoder exists from API 28, so older devices fall back to
                        // MediaStore.Images.Media.getBitmap.
                        if (Build.VERSION.SDK_INT < 28) {
                            bitmap =
                                MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(mBackgroundImageUri))
                        } else {
                            val source =
                                ImageDecoder.createSource(contentResolver!!, Uri.parse(mBackgroundImageUri)!!)
                            bitmap = ImageDecoder.decodeBitmap(source)
                        }
                        // The decoded bitmap is scaled with BitmapHelper before display; only the
                        // URI, not this bitmap, is saved.
                        mSoundImage.setImageBitmap(BitmapHelper.scaleBitmap(bitmap, 512.0))
                    }
                    REQUEST_CODE_ADD_IMAGE_FROM_GALLERY -> {
                        val contentURI = data?.data
                        // The picked image's URI becomes the value saveSound will store.
                        mBackgroundImageUri = contentURI.toString()

                        Log.d(TAG, "<-- REQUEST_CODE_ADD_IMAGE_FROM_GALLERY(mBackgroundImageUri: $mBackgroundImageUri)")

                        var bitmap: Bitmap? = null
                        if (Build.VERSION.SDK_INT < 28) {
                            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, contentURI)
                        } else {
                            val source = ImageDecoder.createSource(contentResolver!!, contentURI!!)
                            bitmap = ImageDecoder.decodeBitmap(source)
                        }
                        mSoundImage.setImageBitmap(BitmapHelper.scaleBitmap(bitmap, 512.0))
                    }
                }
            }
            else -> {
                // A cancelled or failed capture restores the URI saved before launch; a cancelled
                // gallery pick needs nothing, since mBackgroundImageUri is only changed after a
                // successful pick.
                if (requestCode == REQUEST_CODE_TAKE_PHOTO && mImageUriBeforePhoto != null) {
                    mBackgroundImageUri = mImageUriBeforePhoto!!
                }
            }
        }
    }

    /**
     * Points the base class's top-bar fields at this layout's views, shows back and the icon
     * group, hides both logos and the label, and dims the more item to 0.4 alpha.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_soundEdit_topBar)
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
        mTopBarMoreImage.alpha = (0.4f)
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
        mTopBarMoreText.alpha = (0.4f)
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    /**
     * The layout flags draw content under the status and navigation bars, and each listener adds
     * the matching inset as a margin: for example a 63px status inset plus a 112px top bar gives
     * the image button a 175px top margin. The insets are returned unchanged so other views still
     * receive them.
     */
    override fun setupInsets() {
        // Lay out the content behind the status and navigation bars
        mRoot.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        ViewCompat.setOnApplyWindowInsetsListener(mTopBar, OnApplyWindowInsetsListener { v, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            insets
        })
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper, OnApplyWindowInsetsListener { v, insets ->
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        })
        ViewCompat.setOnApplyWindowInsetsListener(mImageBtn, OnApplyWindowInsetsListener { v, insets ->
            setMarginTop(mImageBtn, insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt())
            insets
        })
        ViewCompat.setOnApplyWindowInsetsListener(mSoundInfo, OnApplyWindowInsetsListener { v, insets ->
            setMarginTop(mSoundInfo, insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt())
            insets
        })
    }

    /**
     * Choices are matched by comparing the tapped text with the same string resources. For the
     * camera, mBackgroundImageUri is set to the output URI before launch, because onActivityResult
     * decodes from it.
     */
    private fun showSelectImageDialog() {
        val items = arrayOf<CharSequence>(
            resources.getString(R.string.dialogImageSelect_take_photo),
            resources.getString(R.string.dialogImageSelect_gallery),
            resources.getString(R.string.cancel)
        )

        var builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setTitle(resources.getString(R.string.dialogImageSelect_title))
        builder.setItems(items, DialogInterface.OnClickListener { dialog, item ->
            if (items[item] == resources.getString(R.string.dialogImageSelect_take_photo)) {
                val intent: Intent
                var aUri: Uri? = null
                // Stored so onActivityResult can restore the previous image if the capture is
                // cancelled.
                mImageUriBeforePhoto = mBackgroundImageUri

                // From Android N an empty JPEG entry is inserted into MediaStore and its content
                // URI is handed to the camera with read and write grants; older versions pass a
                // file URI in the app's img folder, named with a yyyyMMdd_HHmmss timestamp.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val values = ContentValues(1)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    aUri = contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    Log.d(TAG, "[LOG_AUDIO_EDIT] aUri(SDK >= Android N): $aUri")

                    mBackgroundImageUri = aUri.toString()
                    intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, aUri)
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO)
                } else {
                    intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                    aUri =
                        Uri.fromFile(File(getExternalFilesDir("img").toString(), "Santi_" + timeStamp + ".jpg"))
                    Log.d(TAG, "[LOG_AUDIO_EDIT] aUri(SDK < Android N): ${aUri.toString()}")

                    mBackgroundImageUri = aUri.toString()
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, aUri)
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO)
                }

                Log.d(TAG, "[LOG_AUDIO_EDIT] mBackgroundImageUri: $mBackgroundImageUri")
            } else if (items[item] == resources.getString(R.string.dialogImageSelect_gallery)) {
                val intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                startActivityForResult(intent, REQUEST_CODE_ADD_IMAGE_FROM_GALLERY)
            } else if (items[item] == "Cancel") {
                dialog.dismiss()
            }
        })
        var dialog = builder.create()
        dialog?.listView
        dialog?.show()
    }

    /**
     * Splits milliseconds into hours, minutes and seconds left over after the larger units:
     * 3,725,000 ms gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so 01:02:05. Zero or negative
     * input keeps 00:00:00, and hours are not capped, so 100 hours prints as 100.
     */
    private fun getDuration(millSecond: Long): String {
        var duration = "00:00:00"
        if (millSecond > 0) {
            duration = String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millSecond),
                TimeUnit.MILLISECONDS.toMinutes(millSecond) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millSecond)),
                TimeUnit.MILLISECONDS.toSeconds(millSecond) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millSecond))
            )
        }
        return duration
    }

    /**
     * The whole text must match the pattern: Java's \w covers only ASCII letters, digits and
     * underscore, so "Rain 2" passes while "Rain-2" or accented letters fail. Empty text skips
     * both checks and returns true, hiding the error and restoring the edit icon.
     */
    private fun isInputFieldValid(): Boolean {
        // validate input format
        var inputString = "[\\w ]+"
        if (mSoundFileName.length() > 0) {
            val specialCharacterPattern = Regex(inputString)
            var lastChar = mSoundFileName.text.toString()

            if (!specialCharacterPattern.matches(lastChar)) {
                mInputFieldError.setText(resources?.getString(R.string.form_error_pattern))
                mInputFieldError.visibility = View.VISIBLE
                mSoundFileName.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_alert, 0
                )
                return false
            }
            // validate maximum length
            if (mSoundFileName.length() > 12) {
                mInputFieldError.setText(resources?.getString(R.string.form_error_max_length))
                mInputFieldError.visibility = View.VISIBLE
                mSoundFileName.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_alert, 0
                )
                return false
            }
        }
        // validation passed
        mInputFieldError.visibility = View.GONE
        mSoundFileName.setCompoundDrawablesWithIntrinsicBounds(
            0, 0, R.drawable.ic_edit, 0
        )
        return true
    }

    /**
     * For a media id like "x+42", splitting on '+' gives ["x", "42"] and row 42 is updated; an id
     * without '+' makes fileSplit[1] throw IndexOutOfBoundsException.
     */
    private fun saveSound() {
        if (mReceivedMediaId != null) {
            // extract phone sound ID
            var fileSplit = mReceivedMediaId!!.split("+")
            var id = fileSplit[1]

            var cvs = ContentValues()
            cvs.put("displayName", mSoundFileName.text.toString())
            cvs.put("imageUri", mBackgroundImageUri)
            // update returns the number of rows changed; the refresh below is sent only when at
            // least one row was changed.
            val result = mDB?.update("phoneSounds", cvs, "phoneSoundID = ?", arrayOf(id))
            Log.d(TAG, "[LOG_AUDIO_EDIT] saveSound: $result are updated")

            // if the content of an entry is changed, refresh child of directory ID - album_phone
            if ((result != null) && (result > 0)) {
                // Takes the shared MusicServiceConnection instance and sends a refresh command
                // naming the album_phone directory; the callback only logs whether the command
                // returned RESULT_OK.
                val aMusicServiceConnection =
                    MusicServiceConnection.getInstance(
                        this,
                        ComponentName(this, MusicService::class.java)
                    )
                val aBundle = Bundle()
                aBundle.putString("com.example.android.uamp.command.extra.album", "album_phone")
                aMusicServiceConnection.sendCommand(
                    "com.example.android.uamp.COMMAND.REFRESH", aBundle
                ) { commandCode: Int, commandBundle: Bundle? ->
                    if (commandCode == Activity.RESULT_OK) {
                        Log.d(TAG, "[LOG_AUDIO_EDIT] successful refresh")
                    } else {
                        Log.d(TAG, "[LOG_AUDIO_EIDT] unsuccessful refresh")
                    }
                }
            }
        }
    }

    // TODO: consider to modulize the function
    private fun getStringSizeLengthFile(modifiedBkSize: Long):String {
        // Uses 1024-based steps with one decimal: 512 bytes gives 0.5kb, 1,572,864 gives 1.5mb.
        // Anything below 1 MiB, including zero, is shown in kb; sizes of 1 TiB and more return an
        // empty string. DecimalFormat follows the default locale, so the decimal separator can be
        // a comma.
        val df = DecimalFormat("0.0")
        val sizeKb = (1024.0f);
        val sizeMb = (sizeKb * 1024.0f)
        val sizeGb = (sizeMb * 1024.0f)
        val sizeTerra =(sizeGb * 1024.0f)

        var modifiedBkSizeInFloat = modifiedBkSize.toFloat()

        if(modifiedBkSizeInFloat < sizeMb)
            return df.format(modifiedBkSizeInFloat / sizeKb)+ "kb"
        else if(modifiedBkSizeInFloat < sizeGb)
            return df.format(modifiedBkSizeInFloat / sizeMb) + "mb"
        else if(modifiedBkSizeInFloat < sizeTerra)
            return df.format(modifiedBkSizeInFloat / sizeGb) + "gb"
        return ""
    }

    /**
     * The extra keys are what callers must use to pass the sound in; the two request codes tell
     * camera and gallery results apart in onActivityResult.
     */
    companion object {
        private const val TAG = "SoundEditActivity"
        const val EXTRA_NAME_MEDIA_ID = "extra_name_media_id"
        const val EXTRA_NAME_TITILE = "extra_name_title"
        const val EXTRA_NAME_ALBUMART_URI = "extra_name_albumart_uri"
        const val EXTRA_NAME_DURATION = "extra_duration"
        const val EXTRA_NAME_MEDIA_URI = "extra_media_uri"
        const val REQUEST_CODE_TAKE_PHOTO = 0
        const val REQUEST_CODE_ADD_IMAGE_FROM_GALLERY = 1
    }
}
