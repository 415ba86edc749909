package com.zenvavan.android.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.santilib.db.DataBaseContract
import com.zenvavan.android.santilib.db.DataBaseHelper
import com.zenvavan.android.santilib.db.TableUsers
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.utils.CustomColorPicker

/**
 * Edits the user's custom colour (the light tab's second page): its name, colour and brightness.
 * The colour is the first customColor row of the user, or white at brightness 4 when none is
 * stored yet; save updates that row or adds it. Brightness is kept on the 0..10 scale the table
 * uses.
 */
class LightEditActivity : BaseActivity(), View.OnClickListener {
    companion object {
        private const val TAG = "LightEditActivity"
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: LinearLayout
    private lateinit var mName: EditText
    private lateinit var mColorPicker: CustomColorPicker
    private lateinit var mBrightness: SeekBar
    private lateinit var mBrightnessText: TextView
    private lateinit var mBtnSave: Button

    private var mDataBaseHelper: DataBaseHelper? = null
    private var mDB: SQLiteDatabase? = null

    /** 0 while the user has no stored custom colour. */
    private var mCustomColorID = 0
    private var mColor = Color.rgb(255, 255, 255)

    private var mIgnoreTemperatureAlert = true
    private var mSystemControlService: SystemControlService? = null
    private var mSystemControlServiceBound = false
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mSystemControlServiceBound = true
            mSystemControlService = (service as SystemControlService.LocalBinder).getService()
            updateConnectionState()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light_edit)

        initTopBar()
        mRoot = findViewById(R.id.fl_lightEdit_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.ll_lightEdit_wrapper)
        mName = findViewById(R.id.et_lightEdit_name)
        mColorPicker = findViewById(R.id.cw_lightEdit_colorPicker)
        mBrightness = findViewById(R.id.sb_lightEdit_brightness)
        mBrightnessText = findViewById(R.id.tv_lightEdit_brightness_value)
        mBtnSave = findViewById(R.id.btn_lightEdit_save)

        mDataBaseHelper = DataBaseHelper(this)
        mDB = mDataBaseHelper?.writableDatabase
        loadCustomColor()

        mColorPicker.setColorChangeListener { color -> mColor = color }
        mBrightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                mBrightnessText.text = "${progress * 10}%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        mBrightnessText.text = "${mBrightness.progress * 10}%"

        mBtnSave.setOnClickListener(this)
        mTopBarBack.setOnClickListener(this)
        mTopBarMore.setOnClickListener(this)

        mSantiControlIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> updateTopBarIconGroup(null, 258)
                    "com.zenvavan.android.ACTION_CONNECT_FAIL",
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> updateTopBarIconGroup()
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        val analogData = data.getParcelableExtra<AnalogData>("EXTRA_ANALOG_DATA") as AnalogData
                        updateTopBarIconGroup(analogData, null)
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
        if (mSystemControlServiceBound) {
            updateConnectionState()
        }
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
        mSystemControlServiceBound = false
    }

    override fun onDestroy() {
        super.onDestroy()
        mDataBaseHelper?.close()
    }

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

    /** Shows the user's stored custom colour, or the light tab's default one. */
    private fun loadCustomColor() {
        var name = resources.getString(R.string.your_custom_colour)
        var brightness = 4
        val cursor = mDB?.rawQuery(
            "SELECT * FROM ${DataBaseContract.CustomColorEntry.TABLE_NAME} WHERE ${DataBaseContract.CustomColorEntry.COLUMN_NAME_USER_EMAIL} = ?",
            arrayOf(TableUsers.DEFAULT_USER_EMAIL)
        )
        cursor?.use {
            if (it.moveToFirst()) {
                mCustomColorID = it.getInt(it.getColumnIndexOrThrow(DataBaseContract.CustomColorEntry.COLUMN_NAME_CUSTOM_COLOR_ID))
                name = it.getString(it.getColumnIndexOrThrow(DataBaseContract.CustomColorEntry.COLUMN_NAME_NAME))
                mColor = it.getInt(it.getColumnIndexOrThrow(DataBaseContract.CustomColorEntry.COLUMN_NAME_COLOR))
                brightness = it.getInt(it.getColumnIndexOrThrow(DataBaseContract.CustomColorEntry.COLUMN_NAME_BRIGHTNESS))
            }
        }
        Log.d(TAG, "[LOG_LIGHT] customColorID: $mCustomColorID, name: $name, color: 0x${Integer.toHexString(mColor)}, brightness: $brightness")
        mName.setText(name)
        mColorPicker.setRgb(mColor)
        mBrightness.progress = brightness
    }

    private fun saveCustomColor() {
        val values = ContentValues().apply {
            put(DataBaseContract.CustomColorEntry.COLUMN_NAME_NAME, mName.text.toString())
            put(DataBaseContract.CustomColorEntry.COLUMN_NAME_COLOR, mColor)
            put(DataBaseContract.CustomColorEntry.COLUMN_NAME_BRIGHTNESS, mBrightness.progress)
            put(DataBaseContract.CustomColorEntry.COLUMN_NAME_USER_EMAIL, TableUsers.DEFAULT_USER_EMAIL)
        }
        if (mCustomColorID != 0) {
            mDB?.update(DataBaseContract.CustomColorEntry.TABLE_NAME, values,
                "${DataBaseContract.CustomColorEntry.COLUMN_NAME_CUSTOM_COLOR_ID} = ?", arrayOf(mCustomColorID.toString()))
        } else {
            mCustomColorID = mDB?.insert(DataBaseContract.CustomColorEntry.TABLE_NAME, null, values)?.toInt() ?: 0
        }
        Log.d(TAG, "[LOG_LIGHT] custom colour saved(customColorID: $mCustomColorID)")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_topBar_back -> super.onBackPressed()
            R.id.ll_topBar_more -> {
                val intent = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("extra_name_req_act_tab", 4)
                }
                startActivity(intent)
            }
            R.id.btn_lightEdit_save -> {
                saveCustomColor()
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_lightEdit_topBar)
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

    override fun setupInsets() {
        mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _, insets ->
            setMarginTop(mTopBar, insets.systemWindowInsetTop)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets ->
            setMarginTop(mWrapper, insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt())
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }
}
