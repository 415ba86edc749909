/*
 * Shows a password-reset screen with a single send button while keeping a shared top bar in step
 * with a Bluetooth device reported by two bound services. Binding lasts from onStart to onStop,
 * and the broadcast receivers are registered only between onResume and onPause, so service events
 * reach the screen only while it is in the foreground. Each receiver routes its broadcasts to
 * top-bar updates, temperature and battery dialogs, sleep-mode sampling progress, or navigation
 * back to MainActivity. A lost or failed connection always leaves this screen for MainActivity.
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
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

class ResetPasswordActivity : BaseActivity(), View.OnClickListener {
	private lateinit var mRoot: FrameLayout
	private lateinit var mWrapper: ConstraintLayout
	private lateinit var mContent: LinearLayout
	private lateinit var mSendLinkBtn: Button

	/**
	 * Set in the connection callback and cleared on disconnect or unbind, so it stays null until
	 * the asynchronous bind completes.
	 */
	private var mSystemControlService: SystemControlService? = null
	private var mSystemControlServiceBound = false
	private var mSantiControlIntentFilter: IntentFilter? = null
	private var mSantiControlReceiver: BroadcastReceiver? = null
	/**
	 * Starts true, so the first analog reading this instance receives updates the top bar without
	 * a temperature check. Every later reading goes through checkTemperature, and the flag is
	 * never set back to true.
	 */
	private var mIgnoreTemperatureAlert = true

	/**
	 * Assigned only in the connection callback, so reading it before the bind completes throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var mSleepModeService: SleepModeService
	private var mSleepModeServiceBound = false
	private var mSleepModeIntentFilter: IntentFilter? = null
	private var mSleepModeReceiver: BroadcastReceiver? = null

	// Defines callbacks for service binding, passed to bindService()
	private val mConnection = object : ServiceConnection {
		// The connection usually arrives after onResume has already run with the bound flag false.
		// This callback therefore repeats onResume's connected check so the first state refresh is
		// not lost.
		override fun onServiceConnected(className: ComponentName, service: IBinder) {
			mSystemControlServiceBound = true

			// Cast the IBinder and get the SystemControlService instance
			val biBinder = service as SystemControlService.LocalBinder
			mSystemControlService = biBinder.getService()

			// Get analog data now
			mSystemControlService?.let {
				if (it.biIsConnected()) {
					// Passes no analog data with the same fixed second argument used on every
					// connected path, then requests a reading that comes back as
					// ACTION_ANALOG_DATA_RECEIVED.
					updateTopBarIconGroup(null, 258)
					it.biGetAnalogData()
				} else {
					hideUpdateAvailableDialog()
				}
			}
		}

		// Android calls this only when the service is lost unexpectedly, not on a normal unbind.
		// That is why the unbind helpers clear the flag themselves.
		override fun onServiceDisconnected(arg0: ComponentName) {
			mSystemControlServiceBound = false
			mSystemControlService = null
		}
	}

	private fun bindSystemControlService() {
		// bind the SystemControlService
		Intent(this, SystemControlService::class.java).also {
			bindService(it, mConnection, Context.BIND_AUTO_CREATE)
		}
	}

	/**
	 * Must pair with the bind made in onStart, because unbindService throws
	 * IllegalArgumentException for a connection that is not bound.
	 */
	private fun unbindSystemControlService() {
		// Unbind SystemControlService
		unbindService(mConnection)
		mSystemControlServiceBound = false
	}

	private val mSleepModeServiceConnection = object : ServiceConnection {	// Defines callbacks for service binding, passed to bindService()

		override fun onServiceConnected(className: ComponentName, service: IBinder) {
			// Cast the IBinder and get the SleepModeService instance
			val binder = service as SleepModeService.LocalBinder
			mSleepModeService = binder.getService()
			mSleepModeServiceBound = true
		}

		override fun onServiceDisconnected(arg0: ComponentName) {
			mSleepModeServiceBound = false
		}
	}

	private fun bindSleepModeService() {
		// bind the Sleep Mode Service
		Intent(this, SleepModeService::class.java).also {
			bindService(it, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
		}
	}

	private fun unbindSleepModeService() {
		// Unbind SleepModeService
		unbindService(mSleepModeServiceConnection)
		mSleepModeServiceBound = false
	}

	/**
	 * setContentView must run before any findViewById, and initTopBar must run before setupInsets,
	 * which attaches a listener to mTopBar. The filters and receivers are only built here;
	 * registering them is left to onResume.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_reset_password)

		initTopBar()

		mRoot = findViewById(R.id.resetPassword_root)
		setBackground(mRoot)

		mWrapper = findViewById(R.id.resetPassword_wrapper)
		mContent = findViewById(R.id.resetPassword_Content)
		mSendLinkBtn = findViewById(R.id.resetPassword_btn)
		mSendLinkBtn.setOnClickListener(this)

		// Setup intent filters
		// * SystemControlService intent filter
		mSantiControlIntentFilter = IntentFilter().apply {
			addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
			addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
			addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
			addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
			addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
		}
		// * BroadcastReceiver for SystemControlService
		mSantiControlReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context?, intent: Intent) {
				when (intent.action) {
					"com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
						// A missing or wrong-typed extra makes this cast throw, because the result
						// is cast to a non-null type.
						val bleDevice = intent.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
						Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac})")
						updateTopBarIconGroup(null, 258)
					}
					"com.zenvavan.android.ACTION_CONNECT_FAIL", "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
						// CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
						// MainActivity in the task, this one included, and hands the intent to
						// that instance instead of creating a new one. The extra passes the value
						// 3 under the tab key.
						val intentMain = Intent(context, MainActivity::class.java).apply {
							addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
							putExtra("extra_name_req_act_tab", 3)
						}
						startActivity(intentMain)
					}
					"com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
						val analogData = intent.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
						Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)")
						updateTopBarIconGroup(analogData, null)

						if (mIgnoreTemperatureAlert == true) {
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

		// Setup intent filters
		// * SleepModeService intent filter
		mSleepModeIntentFilter = IntentFilter().apply {
			addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
			addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
			addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
			addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
		}
		// * BroadcastReceiver for SleepModeService
		mSleepModeReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context?, intent: Intent) {
				when (intent.action) {
					"com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
						val soundMotionData = intent.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
						Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundMotionData)")
						checkSoundAndMotion(soundMotionData)
					}
					"com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
						val soundMotionData = intent.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
						Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $soundMotionData)")
						checkSoundAndMotion(soundMotionData)
					}
					"com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
						// Missing extras default to 0. The millisecond value is only logged; the
						// dialog receives the fixed 20 together with the received seconds.
						val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
						val sec = intent.getIntExtra("EXTRA_SEC", 0)
						Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")
						updateProgressOfSleepModeSamplingDialog(20, sec)
					}
					"com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
						val sec = intent.getIntExtra("EXTRA_SEC", 0)
						val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
						Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")
						hideSleepModeSamplingDialog()

					}
				}
			}
		}

		setupInsets()
	}

	/**
	 * Both services are bound with BIND_AUTO_CREATE, which starts a service if it is not already
	 * running. Their connection callbacks fire later on the main thread.
	 */
	override fun onStart() {
		Log.d(TAG, "onStart()")
		super.onStart()
		bindSystemControlService()
		bindSleepModeService()
	}

	override fun onResume() {
		super.onResume()
		// Check connection state
		if (mSystemControlServiceBound) {
			mSystemControlService?.let {
				if (it.biIsConnected()) {
					updateTopBarIconGroup(null, 258)
					it.biGetAnalogData()
				} else {
					hideUpdateAvailableDialog()
				}
			}
		}

		// Register SystemControlService intent filter
		ContextCompat.registerReceiver(this, mSantiControlReceiver, mSantiControlIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)

		// Register SleepModeService intent filter
		ContextCompat.registerReceiver(this, mSleepModeReceiver, mSleepModeIntentFilter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
	}

	/**
	 * Unregistering here mirrors the registration in onResume. Calling unregisterReceiver on a
	 * receiver that is not registered throws.
	 */
	override fun onPause() {
		super.onPause()
		Log.d(TAG, "onPause")
		unregisterReceiver(mSantiControlReceiver)
		unregisterReceiver(mSleepModeReceiver)
	}    // onPause()

	override fun onStop() {
		super.onStop()
		Log.d(TAG, "onStop()")

		// Unbind SystemControlService
		unbindSystemControlService()

		// unbind SleepModeService
		unbindSleepModeService()
	}

	/**
	 * Only the reset button is matched, and its click is only logged.
	 */
	override fun onClick(v: View?) {
		when(v?.id) {
			R.id.resetPassword_btn -> {
				Log.e(TAG, "resetPassword_btn clicked...")
			}
		}
	}

	/**
	 * Fills the base-class top-bar fields from this layout, then leaves only the centre logo and
	 * the "more" control visible. The "more" control is dimmed to 40% alpha and tinted with the
	 * bottom-bar icon colour.
	 */
	override fun initTopBar() {
		mTopBar = findViewById(R.id.resetPassword_topBar)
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
	 * The layout flags let the root draw behind the status and navigation bars, and each listener
	 * then restores spacing from the reported insets. Each listener returns the insets unchanged,
	 * so they are not consumed and later views still receive them.
	 */
	override fun setupInsets() {
		mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

		ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _, insets ->
			mTopBar.setMarginTop(insets.systemWindowInsetTop)
			insets
		}

		ViewCompat.setOnApplyWindowInsetsListener(mContent) { _, insets ->
			var mContentOffset: Int = 0

			// getDimension returns pixels as a float and toInt truncates it. For example, a 24 px
			// top inset plus a 56 dp bar at density 2.0 (112 px) gives a 136 px top margin, which
			// places the content below both the status bar and the top bar.
			mContentOffset = insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt()
			mContent.setMarginTop(mContentOffset)
			insets
		}

		ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, insets ->
			mWrapper.setMarginBottom(insets.systemWindowInsetBottom)
			insets
		}
	}

	companion object {
		private const val TAG = "ResetPasswordActivity"
	}

}
