/*
 * Edits the sleep-mode settings on a working copy. The copy is loaded from shared prefs in
 * onCreate, changed through the switches, the volume bar and three picker activities, and written
 * back only on save. Every edit sets mChanged, which back and the top-bar back button check before
 * leaving. Saving commits the prefs and starts SleepModeService with MSG_UPDATE_SETTINGS and every
 * value, plus the two sound thresholds derived from the level. While bound, a dropped Santi link
 * sends the user to MainActivity. Binding, receivers and the top bar follow the same lifecycle
 * pattern as the settings menu.
 */
package com.zenvavan.android.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.SaveChangesDialog
import com.zenvavan.android.dialogs.SleepModeSettingsDialog
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

/**
 * Sleep mode settings: sound detection and its level, the sound played on a detection (with its
 * duration and volume) and the light shown on a detection (with its duration). The values are
 * kept in the settings prefs SleepModeService syncs from, and on save they are also sent to the
 * service as MSG_UPDATE_SETTINGS so a running sleep mode and the device take them at once.
 * Leaving with unsaved changes asks whether to save them.
 */
class SleepModeSettingsActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val TAG = "SleepModeSettingsAct"

        /**
         * Request codes that onActivityResult uses to tell which picker answered; any other code
         * is ignored.
         */
        private const val REQUEST_CODE_SOUND_SELECTOR = 1
        private const val REQUEST_CODE_LIGHT_SELECTOR = 2
        private const val REQUEST_CODE_SOUND_LEVEL_PICKER = 3

        /** Labels of the sound detection levels 0..2 ("pref_key_sound_detection_level"). */
        private val SOUND_LEVEL_NAMES = arrayOf("Low", "Medium", "High")
    }

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: LinearLayout
    /**
     * Each switch sits in a container that shows a shadow background while that switch is on.
     */
    private lateinit var mSoundDetectionSwitchContainer: FrameLayout
    private lateinit var mSoundDetectionSwitch: ToggleButton
    private lateinit var mSoundLevel: LinearLayout
    private lateinit var mSoundLevelValue: TextView
    private lateinit var mAudioSwitchContainer: FrameLayout
    private lateinit var mAudioSwitch: ToggleButton
    private lateinit var mAudioSound: LinearLayout
    private lateinit var mAudioSoundValue: TextView
    private lateinit var mAudioVolume: SeekBar
    private lateinit var mAudioVolumeValue: TextView
    private lateinit var mLightSwitchContainer: FrameLayout
    private lateinit var mLightSwitch: ToggleButton
    private lateinit var mLightColor: LinearLayout
    private lateinit var mLightColorSwatch: View
    private lateinit var mLightColorValue: TextView
    private lateinit var mBtnSave: Button

    /** Set by SleepModeSettingsConnection. */
    var mSystemControlServiceBound = false
    /**
     * Public, unlike the other fields, and handed along with this activity to
     * SleepModeSettingsConnection.
     */
    var mSystemControlService: SystemControlService? = null
    /**
     * Bound in onStart and unbound in onStop; because it holds this activity, it is created per
     * instance.
     */
    private val mConnection = SleepModeSettingsConnection(this)

    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private var mIgnoreTemperatureAlert = true

    // The settings being edited; loadSettings() fills them with the same defaults the service uses.
    private var mSoundDetection = 0
    /**
     * Index into SOUND_LEVEL_NAMES and into the threshold table in saveSettings: 0, 1, or anything
     * else.
     */
    private var mSoundDetectionLevel = 2
    private var mAudioEnable = 0
    /**
     * Plus-separated id whose first part is a numeric type, as in the default "3+1+nightfall".
     */
    private var mAudioMediaId: String? = null
    private var mAudioDisplayName: String? = null
    /**
     * Milliseconds; 0 or less is shown as "no limit".
     */
    private var mAudioDuration = 0L
    private var mAudioVolumeLevel = 4
    private var mLightEnable = 0
    private var mLightBrightness = 2
    /**
     * Colour channels handed to Color.rgb, which expects each in 0..255.
     */
    private var mLightRed = 0xFF
    private var mLightGreen = 0
    private var mLightBlue = 0
    /**
     * Empty or null makes updateUI show the hex code of the colour instead.
     */
    private var mLightName: String? = ""
    private var mLightDuration = 0L

    /** True once the user has changed something that is not saved yet. */
    private var mChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_mode_settings)

        initTopBar()
        mRoot = findViewById(R.id.fl_sleepModeSettings_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.ll_sleepModeSettings_wrapper)

        mSoundDetectionSwitchContainer = findViewById(R.id.fl_sleepModeSettings_soundDetection_switchContainer)
        mSoundDetectionSwitch = findViewById(R.id.tb_sleepModeSettings_soundDetection_switch)
        mSoundLevel = findViewById(R.id.ll_sleepModeSettings_soundLevel)
        mSoundLevelValue = findViewById(R.id.tv_sleepModeSettings_soundLevel_value)
        mAudioSwitchContainer = findViewById(R.id.fl_sleepModeSettings_audio_switchContainer)
        mAudioSwitch = findViewById(R.id.tb_sleepModeSettings_audio_switch)
        mAudioSound = findViewById(R.id.ll_sleepModeSettings_audioSound)
        mAudioSoundValue = findViewById(R.id.tv_sleepModeSettings_audioSound_value)
        mAudioVolume = findViewById(R.id.sb_sleepModeSettings_audioVolume)
        mAudioVolumeValue = findViewById(R.id.tv_sleepModeSettings_audioVolume_value)
        mLightSwitchContainer = findViewById(R.id.fl_sleepModeSettings_light_switchContainer)
        mLightSwitch = findViewById(R.id.tb_sleepModeSettings_light_switch)
        mLightColor = findViewById(R.id.ll_sleepModeSettings_lightColor)
        mLightColorSwatch = findViewById(R.id.v_sleepModeSettings_lightColor_swatch)
        mLightColorValue = findViewById(R.id.tv_sleepModeSettings_lightColor_value)
        mBtnSave = findViewById(R.id.btn_sleepModeSettings_save)

        // The working copy must be loaded before updateUI copies it onto the views.
        loadSettings()
        updateUI()

        // Listeners are set after the stored values are shown, so showing them marks nothing changed.
        mSoundDetectionSwitch.setOnCheckedChangeListener { _, checked ->
            mSoundDetection = if (checked) 1 else 0
            // Every switch change refreshes the whole screen, so the dependent row and the switch
            // shadow follow at once.
            mChanged = true
            updateUI()
        }
        mAudioSwitch.setOnCheckedChangeListener { _, checked ->
            mAudioEnable = if (checked) 1 else 0
            mChanged = true
            updateUI()
        }
        mLightSwitch.setOnCheckedChangeListener { _, checked ->
            mLightEnable = if (checked) 1 else 0
            mChanged = true
            updateUI()
        }
        // The volume bar sits in a scroll view, which must not take the drag from it.
        mAudioVolume.setOnTouchListener(SleepModeTouchListener)
        mAudioVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // updateUI sets the progress from code, which also fires this callback with
                // fromUser false; the check keeps that from marking the screen changed.
                if (fromUser) {
                    mAudioVolumeLevel = progress
                    mChanged = true
                    // Only the number label needs changing here, so the full updateUI is skipped.
                    mAudioVolumeValue.text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        mSoundLevel.setOnClickListener(this)
        mAudioSound.setOnClickListener(this)
        mLightColor.setOnClickListener(this)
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
        // Unlike the menu, this screen leaves for MainActivity as soon as the link fails or drops.
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // The device is read only for the log line.
                        val bleDevice = data.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac})")
                        updateTopBarIconGroup(null, 258)
                    }
                    "com.zenvavan.android.ACTION_CONNECT_FAIL",
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> goToMainActivity(3)
                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        val analogData = data.getParcelableExtra<AnalogData>("EXTRA_ANALOG_DATA") as AnalogData
                        updateTopBarIconGroup(analogData, null)
                        // As in the menu, the first reading after creation skips the temperature
                        // check.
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
                    // Closes the sampling dialog once the countdown has expired.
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

    /**
     * On a return visit the bound service is queried again, because the link may have dropped
     * while the screen was paused.
     */
    override fun onResume() {
        super.onResume()
        // On the first start the binding is not complete yet; SleepModeSettingsConnection checks then.
        if (mSystemControlServiceBound) {
            mSystemControlService?.let {
                if (it.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    it.biGetAnalogData()
                } else {
                    // Any open update dialog is closed before the screen is left for MainActivity
                    // on tab 3.
                    hideUpdateAvailableDialog()
                    goToMainActivity(3)
                }
            }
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
        // Cleared so the next onResume waits for SleepModeSettingsConnection instead of using the
        // old binding.
        mSystemControlServiceBound = false
    }

    override fun onBackPressed() {
        // With unsaved edits the dialog decides, and it finishes the screen itself; otherwise the
        // screen closes normally.
        if (mChanged) {
            showSaveChangesDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Goes through onBackPressed so the top-bar back button gets the same unsaved-changes
            // check as the system back button.
            R.id.ll_topBar_back -> onBackPressed()
            // Leaves for tab 4 of MainActivity without the save prompt.
            R.id.ll_topBar_more -> goToMainActivity(4)
            R.id.ll_sleepModeSettings_soundLevel -> {
                // Offers the indexes 0 to 2, labelled by SOUND_LEVEL_NAMES, with the current level
                // preselected.
                val intent = Intent(this, NumberPickerActivity::class.java).apply {
                    putExtra(NumberPickerActivity.EXTRA_MIN_VALUE, 0)
                    putExtra(NumberPickerActivity.EXTRA_MAX_VALUE, SOUND_LEVEL_NAMES.size - 1)
                    putExtra(NumberPickerActivity.EXTRA_DISPLAY_VALUES, SOUND_LEVEL_NAMES)
                    putExtra(NumberPickerActivity.EXTRA_SELECTED_VALUE, mSoundDetectionLevel)
                }
                startActivityForResult(intent, REQUEST_CODE_SOUND_LEVEL_PICKER)
            }
            R.id.ll_sleepModeSettings_audioSound -> {
                // Santi sounds have media ids of type 3; they open on the Santi page.
                val type = mAudioMediaId?.split("+")?.get(0)?.toIntOrNull()
                val intent = Intent(this, SoundSelectorActivity::class.java).apply {
                    putExtra(SoundSelectorActivity.EXTRA_NAME_MEDIA_ID, mAudioMediaId)
                    putExtra(SoundSelectorActivity.EXTRA_NAME_DURATION, mAudioDuration)
                    putExtra(SoundSelectorActivity.EXTRA_NAME_REQ_ACT_TAB,
                        if (type == 3) SoundSelectorActivity.SOUND_SANTI_INDEX else SoundSelectorActivity.SOUND_PHONE_INDEX)
                }
                startActivityForResult(intent, REQUEST_CODE_SOUND_SELECTOR)
            }
            R.id.ll_sleepModeSettings_lightColor -> {
                val intent = Intent(this, LightSelectorActivity::class.java).apply {
                    putExtra(LightSelectorActivity.EXTRA_NAME_LIGHT_RED, mLightRed)
                    putExtra(LightSelectorActivity.EXTRA_NAME_LIGHT_GREEN, mLightGreen)
                    putExtra(LightSelectorActivity.EXTRA_NAME_LIGHT_BLUE, mLightBlue)
                    putExtra(LightSelectorActivity.EXTRA_NAME_BRIGHTNESS, mLightBrightness)
                    putExtra(LightSelectorActivity.EXTRA_NAME_DURATION, mLightDuration)
                    // A null name is sent as an empty string.
                    putExtra(LightSelectorActivity.EXTRA_NAME_LIGHT_NAME, mLightName ?: "")
                }
                startActivityForResult(intent, REQUEST_CODE_LIGHT_SELECTOR)
            }
            R.id.btn_sleepModeSettings_save -> {
                // While sleep mode runs, the new settings change it at once, so that is confirmed first.
                if (mSharedPref!!.getInt("pref_key_sleep_mode", 0) == 1) {
                    val dialog = SleepModeSettingsDialog()
                    dialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
                        override fun onComplete(result: Int) {
                            // Any result other than RESULT_OK keeps the screen open with the edits
                            // unsaved.
                            if (result == SleepModeSettingsDialog.RESULT_OK) {
                                saveSettings()
                                finish()
                            }
                        }
                    })
                    dialog.show(supportFragmentManager, TAG)
                } else {
                    saveSettings()
                    finish()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or one that returns no data, leaves the working copy and mChanged
        // untouched.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_CODE_SOUND_LEVEL_PICKER -> {
                // Each read below falls back to the current value, so a missing extra keeps what
                // was there.
                mSoundDetectionLevel = data.getIntExtra(NumberPickerActivity.EXTRA_SELECTED_VALUE, mSoundDetectionLevel)
            }
            REQUEST_CODE_SOUND_SELECTOR -> {
                mAudioMediaId = data.getStringExtra(SoundSelectorActivity.EXTRA_NAME_MEDIA_ID) ?: mAudioMediaId
                // The title is read under a literal key instead of a SoundSelectorActivity
                // constant.
                mAudioDisplayName = data.getStringExtra("extra_name_title") ?: mAudioDisplayName
                mAudioDuration = data.getLongExtra(SoundSelectorActivity.EXTRA_NAME_DURATION, mAudioDuration)
            }
            REQUEST_CODE_LIGHT_SELECTOR -> {
                mLightRed = data.getIntExtra(LightSelectorActivity.EXTRA_NAME_LIGHT_RED, mLightRed)
                mLightGreen = data.getIntExtra(LightSelectorActivity.EXTRA_NAME_LIGHT_GREEN, mLightGreen)
                mLightBlue = data.getIntExtra(LightSelectorActivity.EXTRA_NAME_LIGHT_BLUE, mLightBlue)
                mLightBrightness = data.getIntExtra(LightSelectorActivity.EXTRA_NAME_BRIGHTNESS, mLightBrightness)
                mLightDuration = data.getLongExtra(LightSelectorActivity.EXTRA_NAME_DURATION, mLightDuration)
                // Unlike the other fields, a missing name is cleared rather than kept, so the
                // swatch falls back to its hex label.
                mLightName = data.getStringExtra(LightSelectorActivity.EXTRA_NAME_LIGHT_NAME) ?: ""
            }
            else -> return
        }
        mChanged = true
        updateUI()
    }

    /** Reads the stored settings with the keys and defaults SleepModeService's sync uses. */
    private fun loadSettings() {
        // mSharedPref comes from BaseActivity and must be set before onCreate reaches here; the
        // assertion throws if it is not.
        val pref = mSharedPref!!
        mSoundDetection = pref.getInt("pref_key_sound_detection", 0)
        mSoundDetectionLevel = pref.getInt("pref_key_sound_detection_level", 2)
        mAudioEnable = pref.getInt("pref_key_sleep_audio_enable", 0)
        mAudioMediaId = pref.getString("pref_key_sleep_audio_media_id", "3+1+nightfall")
        mAudioDisplayName = pref.getString("pref_key_sleep_audio_display_name", "")
        // 15 * 60 * 1000 = 900,000 ms, which is shown as "0:15:00".
        mAudioDuration = pref.getLong("pref_key_sleep_audio_duration", 15 * 60 * 1000L)
        mAudioVolumeLevel = pref.getInt("pref_key_sleep_audio_volume", 4)
        mLightEnable = pref.getInt("pref_key_sleep_light_enable", 0)
        mLightBrightness = pref.getInt("pref_key_sleep_mode_light_brightness", 2)
        mLightRed = pref.getInt("pref_key_sleep_mode_light_red", 0xFF)
        mLightGreen = pref.getInt("pref_key_sleep_mode_light_green", 0x00)
        mLightBlue = pref.getInt("pref_key_sleep_mode_light_blue", 0x00)
        mLightName = pref.getString("pref_key_sleep_mode_light_name", "")
        mLightDuration = pref.getLong("pref_key_sleep_light_duration", 15 * 60 * 1000L)
    }

    /**
     * Stores the settings and hands them to SleepModeService. The level maps to the same thresholds
     * as in the service's sync: 0 gives (7, 10000 ms), 1 gives (5, 5000 ms), others (3, 3000 ms).
     */
    private fun saveSettings() {
        // commit writes synchronously, so the prefs hold the new values before the service is
        // started below.
        mSharedPref!!.edit().apply {
            putInt("pref_key_sound_detection", mSoundDetection)
            putInt("pref_key_sound_detection_level", mSoundDetectionLevel)
            putInt("pref_key_sleep_audio_enable", mAudioEnable)
            putString("pref_key_sleep_audio_media_id", mAudioMediaId)
            putString("pref_key_sleep_audio_display_name", mAudioDisplayName)
            putLong("pref_key_sleep_audio_duration", mAudioDuration)
            putInt("pref_key_sleep_audio_volume", mAudioVolumeLevel)
            putInt("pref_key_sleep_light_enable", mLightEnable)
            putInt("pref_key_sleep_mode_light_brightness", mLightBrightness)
            putInt("pref_key_sleep_mode_light_red", mLightRed)
            putInt("pref_key_sleep_mode_light_green", mLightGreen)
            putInt("pref_key_sleep_mode_light_blue", mLightBlue)
            putString("pref_key_sleep_mode_light_name", mLightName)
            putLong("pref_key_sleep_light_duration", mLightDuration)
        }.commit()
        // Cleared before the service call so that a later back press after saving needs no prompt.
        mChanged = false

        // The else branch covers level 2 and any other stored value, so 5 also gets (3, 3000 ms).
        val levelThreshold = when (mSoundDetectionLevel) { 0 -> 7; 1 -> 5; else -> 3 }
        val timeThreshold = when (mSoundDetectionLevel) { 0 -> 10000; 1 -> 5000; else -> 3000 }
        Intent(this, SleepModeService::class.java).apply {
            putExtra(SleepModeService.EXTRA_REQUEST, SleepModeService.MSG_UPDATE_SETTINGS)
            // Passes the current sleep-mode state read from prefs, because the service also
            // receives this request when sleep mode is off.
            putExtra(SleepModeService.EXTRA_SLEEP_MODE, mSharedPref!!.getInt("pref_key_sleep_mode", 0))
            putExtra(SleepModeService.EXTRA_SOUND_DETECTION, mSoundDetection)
            putExtra(SleepModeService.EXTRA_SOUND_DETECTION_LEVEL_THRESHOLD, levelThreshold)
            putExtra(SleepModeService.EXTRA_SOUND_DETECTION_TIME_THRESHOLD, timeThreshold)
            putExtra(SleepModeService.EXTRA_AUDIO_ENABLE, mAudioEnable)
            putExtra(SleepModeService.EXTRA_AUDIO_MEDIA_ID, mAudioMediaId)
            putExtra(SleepModeService.EXTRA_AUDIO_DISPLAY_NAME, mAudioDisplayName)
            putExtra(SleepModeService.EXTRA_AUDIO_DURATION, mAudioDuration)
            putExtra(SleepModeService.EXTRA_AUDIO_VOLUME, mAudioVolumeLevel)
            putExtra(SleepModeService.EXTRA_LIGHT_ENABLE, mLightEnable)
            putExtra(SleepModeService.EXTRA_LIGHT_BRIGHTNESS, mLightBrightness)
            putExtra(SleepModeService.EXTRA_LIGHT_RED, mLightRed)
            putExtra(SleepModeService.EXTRA_LIGHT_GREEN, mLightGreen)
            putExtra(SleepModeService.EXTRA_LIGHT_BLUE, mLightBlue)
            putExtra(SleepModeService.EXTRA_LIGHT_NAME, mLightName)
            putExtra(SleepModeService.EXTRA_LIGHT_DURATION, mLightDuration)
            // While sleep mode is on the device's event config (sound detection and the sound's
            // file) is written too; else it reaches the device when sleep mode starts.
            putExtra(SleepModeService.EXTRA_DONT_SEND, mSharedPref!!.getInt("pref_key_sleep_mode", 0) == 0)
            // Inside apply, this is the Intent, so the service is started with the intent just
            // built.
            startService(this)
        }
        Log.d(TAG, "[LOG_SLEEP_MODE] settings saved and sent to SleepModeService")
    }

    /**
     * The screen is finished once the dialog completes, whatever the result; only RESULT_SAVE
     * stores the edits first.
     */
    private fun showSaveChangesDialog() {
        val dialog = SaveChangesDialog()
        dialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                if (result == SaveChangesDialog.RESULT_SAVE) {
                    saveSettings()
                }
                // Either way the screen is left; cancel drops the changes.
                finish()
            }
        })
        dialog.show(supportFragmentManager, TAG)
    }

    private fun updateUI() {
        // Setting isChecked calls the change listener only when the state differs. After a toggle
        // the values already match, so the listeners' own call to updateUI does not loop.
        mSoundDetectionSwitch.isChecked = mSoundDetection == 1
        mAudioSwitch.isChecked = mAudioEnable == 1
        mLightSwitch.isChecked = mLightEnable == 1
        // Background resource 0 removes the shadow.
        mSoundDetectionSwitchContainer.setBackgroundResource(if (mSoundDetection == 1) R.drawable.switch_shadow else 0)
        mAudioSwitchContainer.setBackgroundResource(if (mAudioEnable == 1) R.drawable.switch_shadow else 0)
        mLightSwitchContainer.setBackgroundResource(if (mLightEnable == 1) R.drawable.switch_shadow else 0)

        // coerceIn keeps an out-of-range stored level from indexing past the array; for example, 5
        // is shown as "High" and -1 as "Low".
        mSoundLevelValue.text = SOUND_LEVEL_NAMES[mSoundDetectionLevel.coerceIn(0, SOUND_LEVEL_NAMES.size - 1)]
        // A display name of "Rain" with 900,000 ms reads "Rain (0:15:00)"; a null name leaves only
        // the bracketed part.
        mAudioSoundValue.text = "${mAudioDisplayName ?: ""} (${durationText(mAudioDuration)})"
        mAudioVolume.progress = mAudioVolumeLevel
        mAudioVolumeValue.text = mAudioVolumeLevel.toString()
        mLightColorSwatch.setBackgroundColor(Color.rgb(mLightRed, mLightGreen, mLightBlue))
        // For red 255, green 0 and blue 0, the label is "#FF0000".
        val lightName = if (mLightName.isNullOrEmpty()) String.format("#%02X%02X%02X", mLightRed, mLightGreen, mLightBlue) else mLightName
        mLightColorValue.text = "$lightName (${durationText(mLightDuration)})"

        // A switched-off feature's row is dimmed to 40% but keeps its click listener, so it can
        // still be edited.
        mSoundLevel.alpha = if (mSoundDetection == 1) 1f else 0.4f
        mAudioSound.alpha = if (mAudioEnable == 1) 1f else 0.4f
        mLightColor.alpha = if (mLightEnable == 1) 1f else 0.4f
    }

    /** 0 plays without a limit; otherwise hours, minutes and seconds, e.g. 5,430,000 ms gives "1:30:30". */
    private fun durationText(milliseconds: Long): String {
        // Negative values are treated like 0.
        if (milliseconds <= 0L) return "no limit"
        val seconds = milliseconds / 1000
        // Hours are not wrapped, so 90,000,000 ms gives "25:00:00".
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
    }

    /**
     * Uses the same flags as the menu's More button: it reuses MainActivity, closes this screen
     * and asks for the given tab.
     */
    private fun goToMainActivity(tab: Int) {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("extra_name_req_act_tab", tab)
        }
        startActivity(intent)
    }

    /**
     * Same top-bar setup as the settings menu, bound to this layout's top bar.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.cl_sleepModeSettings_topBar)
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
     * Same inset handling as the menu: the top bar drops by the status-bar inset, and the settings
     * list clears both the top bar and the navigation bar.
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
            setMarginTop(mWrapper, insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt())
            setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
            insets
        }
    }
}
