/*
 * Provides a shared base activity that loads settings from two preference files, keeps the top-bar
 * status icons in step with device readings, and shows alert dialogs for device events. onCreate
 * opens both preference files, and onResume copies the temperature-warning flag, its two
 * thresholds and the profile flag into fields that checkTemperature later compares against each
 * reading. Subclasses pass AnalogData into updateTopBarIconGroup and checkTemperature, and pass
 * SoundMotionData into checkSoundAndMotion; these methods then pick icons or open dialogs. Most
 * alert dialogs live in nullable fields so that repeated events reuse one instance, while the
 * update-available, OTA-success and service-changed dialogs are built fresh on each call. The
 * lateinit top-bar fields must be assigned by the subclass before any top-bar update runs, because
 * reading them earlier throws.
 */
package com.zenvavan.android.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.BleServiceChangedDialog
import com.zenvavan.android.dialogs.LowBatteryDialog
import com.zenvavan.android.dialogs.MotionAlertDialog
import com.zenvavan.android.dialogs.OTASuccDialog
import com.zenvavan.android.dialogs.SleepModeSamplingDialog
import com.zenvavan.android.dialogs.SoundAlertDialog
import com.zenvavan.android.dialogs.TemperatureWarningAboveDialog
import com.zenvavan.android.dialogs.TemperatureWarningBelowDialog
import com.zenvavan.android.dialogs.UpdateAvailableDialog
import com.zenvavan.android.ota.VersionBundle
import com.zenvavan.android.services.SystemControlService

/**
 * Base activity that handles the top bar, the settings preferences and the alert dialogs.
 */
abstract class BaseActivity: AppCompatActivity(), View.OnClickListener {

    /**
     * TAG is both the log tag and the fragment tag passed to every dialog's show call, so all
     * dialogs from this class share one tag in the fragment manager.
     */
    companion object {
        private const val TAG = "BaseActivity"
    }

    /** UI widgets for top bar group */
    protected lateinit var mTopBar: ConstraintLayout
    /**
     * Like every lateinit field here, reading this before the subclass assigns it throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mTopBarBack: LinearLayout
    protected lateinit var mTopBarLogoCenter: ImageView
    protected lateinit var mTopBarLogoLeft: ImageView
    protected lateinit var mTopBarLabel: TextView
    protected lateinit var mTopBarMore: LinearLayout
    protected lateinit var mTopBarMoreImage: ImageView
    protected lateinit var mTopBarMoreText: TextView
    protected lateinit var mTopBarIconGroup: LinearLayout
    /**
     * Of the top-bar widgets, this class itself writes only this field and the battery and
     * Bluetooth icons below.
     */
    protected lateinit var mTopBarTemperature: TextView
    protected lateinit var mTopBarBattery: ImageView
    protected lateinit var mTopBarBluetooth: ImageView

    /**
     * Stays null until onCreate, yet onResume and the delayed sleep-mode check dereference it with
     * !!, so both rely on onCreate having run first.
     */
    protected var mSharedPref: SharedPreferences? = null
    /**
     * Read only for the profile flag in onResume.
     */
    private var mSharedPrefHiddenMenu: SharedPreferences? = null

    //==============================================================================================
    // Settings values: profile flag and temperature warning
    //==============================================================================================
    protected var mIsProfileOn = false
    /**
     * Filled from preferences on each onResume and compared with readings in checkTemperature.
     */
    protected var mIsTempWarningOn = false
    /**
     * Defaults to 17 when the preference is unset, and the upper threshold defaults to 25.
     */
    protected var mTempBelowVal = 0
    protected var mTempAboveVal = 0

    //==============================================================================================
    // Variables and object of dialog for which is related to new firmware available
    //==============================================================================================
    /** dialog which is for reminding new firmware is available */
    private var mUpdateAvailableDialog: UpdateAvailableDialog? = null

    /** dialog which shows a process of "Sleep Mode Sampling ..." */
    private var mSleepModeSamplingDialog: SleepModeSamplingDialog? = null

    /** dialog which is for reminding battery is low */
    private var mLowBatteryDialog: LowBatteryDialog? = null

    /** dialog which is for reminding current temperature is above or below a threshold */
    private var mTemperatureWarningAboveDialog: TemperatureWarningAboveDialog? = null
    /**
     * Neither temperature dialog field is cleared in this class, so once one of them is set its
     * show method does nothing more.
     */
    private var mTemperatureWarningBelowDialog: TemperatureWarningBelowDialog? = null

    /** dialog which is for reminding baby's motion detected */
    private var mMotionAlertDialog: MotionAlertDialog? = null

    /** dialog which is for reminding baby's noise detected */
    private var mSoundAlertDialog: SoundAlertDialog? = null

    //==============================================================================================
    // Implementation of AppCompatActivity
    //==============================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings and hidden-menu values live in two separate preference files.
        mSharedPref = getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE)
        mSharedPrefHiddenMenu = getSharedPreferences("pref_key_file_hidden_menu", Context.MODE_PRIVATE)
    }

    override fun onResume() {
        super.onResume()

        // The values are read again on every resume, so changes saved while another activity was
        // in front apply once this one returns.
        mIsTempWarningOn = mSharedPref!!.getBoolean("pref_key_temperature_waring",
            false)
        mTempBelowVal = mSharedPref!!.getInt("pref_key_temperature_below",
            17)
        mTempAboveVal = mSharedPref!!.getInt("pref_key_temperature_above",
            25)
        // The profile flag comes from the hidden-menu file, not from the settings file.
        mIsProfileOn = mSharedPrefHiddenMenu!!.getBoolean("pref_key_hidden_menu_profile_on", false)
        // Logged at error level.
        Log.e(TAG, "+++ mIsProfileOn: $mIsProfileOn")
    }

    abstract fun setupInsets()

    //==============================================================================================
    // Initial top bar group
    //==============================================================================================
    /** creates the behavior of title bar & sets up top bar group widgets */
    abstract fun initTopBar()

    //==============================================================================================
    // Set the Background
    //==============================================================================================
    /** set a vertical gradient background on the given view */
    protected fun setBackground(v: View?) {
        // Despite its name, this value is only the number of gradient color stops.
        val marginLayoutParams = 5
        val colors = IntArray(marginLayoutParams)
        colors[0] = ContextCompat.getColor(this, R.color.colorBackground1)
        colors[1] = ContextCompat.getColor(this, R.color.colorBackground2)
        colors[2] = ContextCompat.getColor(this, R.color.colorBackground3)
        colors[3] = ContextCompat.getColor(this, R.color.colorBackground4)
        colors[4] = ContextCompat.getColor(this, R.color.colorBackground5)
        // TOP_BOTTOM spreads the five colors evenly, with the first at the top edge and the last
        // at the bottom.
        val drawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, colors
        )
        // A null view is ignored.
        v?.background = drawable
    }

    fun View.setMarginTop(value: Int) {
        // The as cast throws ClassCastException when the view's parent does not supply margin
        // layout params.
        val params = this.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = value
        // Assigning layoutParams back is what makes the view request a new layout with the changed
        // margin.
        this.layoutParams = params
    }
    /**
     * On the JVM the member extension and this wrapper would both compile to setMarginTop(View,
     * int), so the wrapper gets its own JVM name to avoid the clash.
     */
    @JvmName("setMarginTopOf") fun setMarginTop(v: View, value: Int) = v.setMarginTop(value)

    fun View.setMarginBottom(value: Int) {
        val params = this.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = value
        this.layoutParams = params
    }
    /**
     * Renamed for the same JVM signature reason as setMarginTopOf.
     */
    @JvmName("setMarginBottomOf") fun setMarginBottom(v: View, value: Int) = v.setMarginBottom(value)

    /**
     * Empty default, so subclasses override it only when they handle clicks.
     */
    override fun onClick(v: View?) {}

    //==============================================================================================
    // Update the state of "top bar" group
    //==============================================================================================
    fun updateTopBarIconGroup(aData: AnalogData? = null, bleState: Int? = null) {
        if (aData != null) {
            // charge states 1 and 2 show the charging icon
            if ( aData.chargeState == 1
                || aData.chargeState == 2 ) {
                mTopBarBattery.setImageResource(R.drawable.ic_battery_charging)
            } else {
                Log.d(TAG, "voltage: ${aData.batteryVoltage}")
                // Voltage steps, checked from the top: for example, 3.9 V fails >= 4.2 but passes
                // >= 3.8 and shows the 80 icon, while anything below 2.2 V shows the 0 icon.
                if (aData.batteryVoltage >= 4.2) {
                    mTopBarBattery.setImageResource(R.drawable.ic_battery_100)
                } else if (aData.batteryVoltage >= 3.8) {
                    mTopBarBattery.setImageResource(R.drawable.ic_battery_80)
                } else if (aData.batteryVoltage >= 3.4) {
                    mTopBarBattery.setImageResource(R.drawable.ic_battery_60)
                } else if (aData.batteryVoltage >= 3.2) {
                    mTopBarBattery.setImageResource(R.drawable.ic_battery_40)
                } else if (aData.batteryVoltage >= 2.2) {
                    mTopBarBattery.setImageResource(R.drawable.ic_battery_20)
                } else {
                    mTopBarBattery.setImageResource(R.drawable.ic_battery_0)
                }
            }
            // toInt truncates toward zero, so 23.9 displays as 23°, and any reading whose integer
            // part is 0 leaves the previous text in place.
            if (aData.temperature.toInt() != 0) {
                mTopBarTemperature.text = "${aData.temperature.toInt()}\u00B0"
            }
        }
        if (bleState != null) {
            // 258 shows the connected icon, 259 and 260 the disconnected one
            when (bleState) {
                258 ->
                    mTopBarBluetooth.setImageResource(R.drawable.ic_bluetooth_green)
                259,
                260 ->
                    mTopBarBluetooth.setImageResource(R.drawable.ic_bluetooth_disconnected_red)
                else -> {}
            }
        }
    }

    /**
     * When Kotlin code calls updateTopBarIconGroup() with no arguments, it resolves to this
     * overload rather than the defaulted one, and the call resets all three widgets to the
     * not-connected look.
     */
    protected fun updateTopBarIconGroup() {
        Log.d(TAG, "updateTopBarIconGroup(NO Para)")
        mTopBarTemperature.text = resources.getString(R.string.empty)
        mTopBarBattery.setImageResource(R.drawable.ic_battery_not_connected)
        mTopBarBluetooth.setImageResource(R.drawable.ic_bluetooth_disconnected_red)
    }

    //==============================================================================================
    // Show & hide UI of "UpdateAvailableDialog" dialog
    //==============================================================================================
    protected fun showUpdateAvailableDialog(connectedDevice: BleDevice,
                                            versionBundle: VersionBundle) {
        // A new dialog is created on every call, and the field keeps only the latest one, so
        // hideUpdateAvailableDialog dismisses only that one.
        mUpdateAvailableDialog = UpdateAvailableDialog()
        mUpdateAvailableDialog?.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                // Only result 0 opens OTAActivity, with the device and version bundle as extras;
                // any other result does nothing.
                if (result == 0) {
                    val intent = Intent(applicationContext, OTAActivity::class.java)
                    intent.putExtra("CONNECTED_DEVICE", connectedDevice)
                    intent.putExtra("EXTRA_FW_VERSION", versionBundle)
                    startActivity(intent)
                }
            }
        })
        mUpdateAvailableDialog?.show(supportFragmentManager, TAG)
    }

    fun hideUpdateAvailableDialog() {
        mUpdateAvailableDialog?.dismiss()
    }

    //==============================================================================================
    // Show & hide UI of "Sleep Mode Sampling ..." dialog
    //==============================================================================================
    protected fun showSleepModeSamplingDialog() {
        // Reuses the stored dialog; the isAdded check stops the same fragment from being shown
        // again while it is still attached, which the fragment manager rejects.
        if (mSleepModeSamplingDialog == null) {
            mSleepModeSamplingDialog = SleepModeSamplingDialog()
            mSleepModeSamplingDialog?.show(supportFragmentManager, TAG)
        } else {
            if (!mSleepModeSamplingDialog!!.isAdded) {
                mSleepModeSamplingDialog?.show(supportFragmentManager, TAG)
            }
        }
    }

    protected fun hideSleepModeSamplingDialog() {
        mSleepModeSamplingDialog?.dismiss()
        // Clearing the field makes the next show build a fresh dialog instead of reusing the
        // dismissed one.
        mSleepModeSamplingDialog = null
    }

    protected fun updateProgressOfSleepModeSamplingDialog(maxTime: Int, currentTime: Int) {
        var heading: String
        // Heading bands by currentTime are 0..3, 4..15 and 16..18; anything else, negative values
        // included, falls to the activated heading.
        heading = if ( (0 <= currentTime)
            && (currentTime <= 3) ) {
            resources.getString(R.string.dialogSleepModeSampling_heading_analysingRoom)
        } else if ( (4 <= currentTime)
            && (currentTime <= 15) ) {
            resources.getString(R.string.dialogSleepModeSampling_heading_remainQuiet)
        } else if ( (16 <= currentTime)
            && (currentTime <= 18) ) {
            resources.getString(R.string.dialogSleepModeSampling_heading_settingThreshold)
        } else {
            resources.getString(R.string.dialogSleepModeSampling_heading_activated)
        }

        val dialog = mSleepModeSamplingDialog
        // The heading is worked out even when no visible dialog exists, but only a visible dialog
        // receives it.
        if (dialog != null && dialog.isVisible) {
            // Integer percent: maxTime 20 and currentTime 7 give 700 / 20 = 35.
            val progress = 100 * currentTime / maxTime
            dialog.updateProgress(progress, heading)
        }
    }

    //==============================================================================================
    // Show & hide UI of "LowBatteryDialog" dialog
    //==============================================================================================
    protected fun showLowBatteryDialog() {
        // Unlike the sleep-mode dialog, this field is never cleared, so later calls reuse the same
        // instance and reshow it only after it has been detached.
        if (mLowBatteryDialog == null) {
            mLowBatteryDialog = LowBatteryDialog()
            // The listener ignores the result.
            mLowBatteryDialog?.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
                override fun onComplete(result: Int) {}
            })
            mLowBatteryDialog?.show(supportFragmentManager, TAG)
        } else {
            if (!mLowBatteryDialog!!.isAdded) {
                mLowBatteryDialog?.show(supportFragmentManager, TAG)
            }
        }
    }

    //==============================================================================================
    // Show & hide UI of "TemperatureWarningAboveDialog" dialog
    //==============================================================================================
    private fun showTemperatureWarningAboveDialog() {
        // There is no isAdded branch here, unlike the low-battery, motion and sound dialogs.
        if (mTemperatureWarningAboveDialog == null) {
            mTemperatureWarningAboveDialog = TemperatureWarningAboveDialog()
            mTemperatureWarningAboveDialog?.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
                override fun onComplete(result: Int) {}
            })
            mTemperatureWarningAboveDialog?.show(supportFragmentManager, TAG)
        }
    }

    //==============================================================================================
    // Show & hide UI of "TemperatureWarningBelowDialog" dialog
    //==============================================================================================
    private fun showTemperatureWarningBelowDialog() {
        if (mTemperatureWarningBelowDialog == null) {
            mTemperatureWarningBelowDialog = TemperatureWarningBelowDialog()
            mTemperatureWarningBelowDialog?.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
                override fun onComplete(result: Int) {}
            })
            mTemperatureWarningBelowDialog?.show(supportFragmentManager, TAG)
        }
    }

    //==============================================================================================
    // Show & hide UI of "OTASuccDialog" dialog
    //==============================================================================================
    protected fun showFWUpdateSuccDialog() {
        // Not kept in a field, so every call stacks another dialog.
        val dialog = OTASuccDialog()
        dialog.setOnCompleteListener(object: BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {}
        })
        dialog.show(supportFragmentManager, TAG)
    }

    //==============================================================================================
    // Show UI of "BleServiceChangedDialog" dialog
    //==============================================================================================
    protected fun showBleServiceChangedDialog(connectedDevice: BleDevice) {
        val dialog = BleServiceChangedDialog()
        dialog.setOnCompleteListener(object: BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                // Result 0 first sends request code 4 to SystemControlService and then opens the
                // system Bluetooth settings screen.
                if (result == 0) {
                    val intent = Intent(applicationContext, SystemControlService::class.java)
                    intent.putExtra("EXTRA_REQUEST", 4)
                    startService(intent)

                    val intent_settings = Intent()
                    intent_settings.action = Settings.ACTION_BLUETOOTH_SETTINGS
                    startActivity(intent_settings)
                }
            }
        })
        dialog.show(supportFragmentManager, TAG)
    }

    //==============================================================================================
    // Check temperature
    //==============================================================================================
    protected fun checkTemperature(aData: AnalogData) {
        val aTemp = aData.temperature
        Log.d(TAG, "[checkTemperature] aTemp: $aTemp, mTempBelow: $mTempBelowVal, mTempAbove: $mTempAboveVal")
        // The two checks run independently on the truncated reading: 16.8 becomes 16, which is
        // below 17 and opens the below dialog, while 25.9 becomes 25, which is not above 25, so
        // the above dialog waits until 26.
        if (mIsTempWarningOn && aTemp.toInt() < mTempBelowVal) {
            showTemperatureWarningBelowDialog()
        }
        if (mIsTempWarningOn && aTemp.toInt() > mTempAboveVal) {
            showTemperatureWarningAboveDialog()
        }
    }

    //==============================================================================================
    // Show & hide UI of "MotionAlertDialog" dialog
    //==============================================================================================
    private fun showMotionDetectionDialog() {
        if (mMotionAlertDialog == null) {
            mMotionAlertDialog = MotionAlertDialog()
            mMotionAlertDialog?.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
                override fun onComplete(result: Int) {}
            })
            mMotionAlertDialog?.show(supportFragmentManager, TAG)
        } else {
            if (!mMotionAlertDialog!!.isAdded) {
                mMotionAlertDialog?.show(supportFragmentManager, TAG)
            }
        }
    }

    //==============================================================================================
    // Show & hide UI of "SoundAlertDialog" dialog
    //==============================================================================================
    private fun showSoundAlertDialog() {
        if (mSoundAlertDialog == null) {
            mSoundAlertDialog = SoundAlertDialog()
            mSoundAlertDialog?.setOnCompleteListener(object :
                BaseDialogFragment.OnCompleteListener {
                override fun onComplete(result: Int) {}
            })
            mSoundAlertDialog?.show(supportFragmentManager, TAG)
        } else {
            if (!mSoundAlertDialog!!.isAdded) {
                mSoundAlertDialog?.show(supportFragmentManager, TAG)
            }
        }
    }

    //==============================================================================================
    // Check sound event and motion event
    //==============================================================================================
    protected fun checkSoundAndMotion(soundMotionData: SoundMotionData) {
        Log.i(
            TAG, "evtActive: " + soundMotionData.eventActive +
                    ", soundEvtCnt: " + soundMotionData.soundEventCount +
                    ", motionEvtCnt: " + soundMotionData.motionEventCount +
                    ", noiseSample: " + soundMotionData.noiseSample +
                    ", motionSample: " + soundMotionData.motionSample
        )
        // Codes 1 and 2/3 open the sound and motion alerts, codes 11 to 13 drive the sampling
        // dialog, and any other value only produces the log line above.
        when (soundMotionData.eventActive) {
            1 -> {
                showSoundAlertDialog()
            }
            2, 3 -> {
                showMotionDetectionDialog()
            }
            11 -> {
                Log.d(TAG, "<-- SOUND_EVENT_SAMPLING_START")
                // Handler() binds to the calling thread's looper, so this delayed check runs 500
                // ms later on that same thread and reads the sleep-mode preference only then.
                Handler().postDelayed({
                    if (mSharedPref!!.getInt(
                            "pref_key_sleep_mode",
                            0
                        ) == 1
                    ) {
                        // The sampling dialog appears only when the stored sleep mode value is 1,
                        // and not once the activity has stopped and saved its state.
                        if (!supportFragmentManager.isStateSaved) showSleepModeSamplingDialog()
                    }
                }, 500)
            }
            12 -> {
                Log.d(TAG, "<-- SOUND_EVENT_CRY_DETECTION_START")
            }
            13 -> {
                Log.d(TAG, "<-- SOUND_EVENT_SAMPLING_CANCELED")
                // This dismisses the dialog and clears its field, so a later code 11 shows a new
                // dialog.
                hideSleepModeSamplingDialog()
            }
        }
    }
}
