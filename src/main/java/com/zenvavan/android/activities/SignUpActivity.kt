/*
 * Runs a sign-up screen with a form, a button and a text link to the login screen, while keeping
 * the top bar in step with a Bluetooth device through SystemControlService and reacting to
 * SleepModeService events. Both services are bound in onStart and unbound in onStop. The two
 * broadcast receivers are built once in onCreate, registered in onResume and unregistered in
 * onPause, so their events reach this screen only while it is in the foreground. Device broadcasts
 * update the top bar, check temperature, show a low battery dialog, or send the user back to
 * MainActivity when the link fails or drops. Sleep mode broadcasts drive sound and motion checks
 * and the sampling dialog.
 */
package com.zenvavan.android.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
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
import androidx.core.view.WindowInsetsCompat
import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

/**
 * Listens for its own button clicks; the top bar fields and the dialog and check helpers it calls
 * come from BaseActivity.
 */
class SignUpActivity : BaseActivity(), View.OnClickListener {
   private lateinit var mSignUpImg: ImageView
   private lateinit var mRoot: FrameLayout
   private lateinit var mWrapper: ConstraintLayout
   private lateinit var mFormContainer: LinearLayout
   private lateinit var mSignUpBtn: Button
   private lateinit var mSantiControlReceiver: BroadcastReceiver
   private lateinit var mSantiControlIntentFilter: IntentFilter
   private var mSystemControlService: SystemControlService? = null
   /**
    * Set true only inside the connection callback, not by bindService, because binding completes
    * asynchronously; set false again on disconnect or unbind.
    */
   private var mSystemControlServiceBound = false

   /**
    * Assigned only once the binding connects, so reading it earlier throws
    * UninitializedPropertyAccessException.
    */
   private lateinit var mSleepModeService: SleepModeService
   private var mSleepModeServiceBound = false
   private lateinit var mSleepModeReceiver: BroadcastReceiver
   private lateinit var mSleepModeIntentFilter: IntentFilter

   /**
    * Starts true so the first analog reading after creation skips checkTemperature; no shown code
    * sets it back to true.
    */
   private var mIgnoreTemperatureAlert = true

   private val mSleepModeServiceConnection = object : ServiceConnection {
      override fun onServiceConnected(className: ComponentName, service: IBinder) {
         val binder = service as SleepModeService.LocalBinder
         mSleepModeService = binder.getService()
         mSleepModeServiceBound = true
      }
      override fun onServiceDisconnected(className: ComponentName) {
         mSleepModeServiceBound = false
      }
   }
   /**
    * Repeats the connected check from onResume, because on first start the binding is usually not
    * connected yet when onResume runs, and this callback is where the service first becomes
    * usable.
    */
   private val mConnection = object: ServiceConnection {
      override fun onServiceConnected(className: ComponentName, service: IBinder) {
         mSystemControlServiceBound = true
         val binder: SystemControlService.LocalBinder = service as SystemControlService.LocalBinder
         mSystemControlService = binder.getService()
         if (mSystemControlService != null) {
            val isConnected = mSystemControlService!!.biIsConnected()
            if (isConnected) {
               // 258: connected state of the top bar bluetooth icon
               updateTopBarIconGroup(null, 258)
               mSystemControlService?.biGetAnalogData()
            } else hideUpdateAvailableDialog()
         }
      }

      override fun onServiceDisconnected(className: ComponentName) {
         mSystemControlServiceBound = false
         // Cleared here so onResume's null check skips the service until it reconnects.
         mSystemControlService = null
      }
   }
   private fun bindSystemControlService() {
      val intent = Intent(this, SystemControlService::class.java)
      bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
   }
   private fun unbindSystemControlService() {
      // Called from onStop to balance the bind in onStart; unbinding without a matching bind
      // throws IllegalArgumentException.
      unbindService(mConnection)
      mSystemControlServiceBound = false
   }
   private fun bindSleepModeService() {
      val intent = Intent(this, SleepModeService::class.java)
      bindService(intent, mSleepModeServiceConnection, Context.BIND_AUTO_CREATE)
   }
   private fun unbindSleepModeService() {
      unbindService(mSleepModeServiceConnection)
      mSleepModeServiceBound = false
   }

   /**
    * initTopBar must run before setupInsets, because the inset listeners use mTopBar, which
    * initTopBar assigns.
    */
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_sign_up)

      initTopBar()
      // initialize class variables
      mRoot = findViewById(R.id.signUp_root)
      setBackground(mRoot)

      mWrapper = findViewById(R.id.signUp_wrapper)
      mFormContainer = findViewById(R.id.signUp_formContainer)
      mSignUpBtn = findViewById(R.id.signUp_btn_signUp)
      mSignUpImg = findViewById(R.id.signUp_img)
      // Sets an absolute y offset of 100 pixels from the parent's top, not a margin.
      mSignUpImg.y = 100f
      mSignUpBtn.setOnClickListener(this)

      val signUpText = resources.getString(R.string.signUp_spannableString)
      val ss = SpannableString(signUpText)
      // The spans below need the string resource to be at least 19 characters long; a shorter
      // string makes setSpan throw.
      val clickable = object: ClickableSpan() {
         override fun onClick(widget: View) {
            Log.e("SignUpActivity", "text link clicked")
            startLoginActivity()
         }
         override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Turns off the underline the base class draws while keeping its link colour; the
            // range is still underlined by the UnderlineSpan added next.
            ds.isUnderlineText = false
         }
      }
      // the link part of the text starts at index 19
      ss.setSpan(clickable, 19, signUpText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      ss.setSpan(UnderlineSpan(), 19, signUpText.length, 0)
      (findViewById<View>(R.id.signUp_spannableString) as TextView).apply {
         text = ss
         // Without LinkMovementMethod the TextView does not route touches to the ClickableSpan, so
         // the link would not react.
         movementMethod = LinkMovementMethod.getInstance()
         // Hides the coloured background that would otherwise flash over the link while it is
         // pressed.
         highlightColor = Color.TRANSPARENT
      }

      mSantiControlIntentFilter = IntentFilter()
      mSantiControlIntentFilter.addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
      mSantiControlIntentFilter.addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
      mSantiControlIntentFilter.addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
      mSantiControlIntentFilter.addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
      mSantiControlIntentFilter.addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
      mSantiControlReceiver = object: BroadcastReceiver() {
         override fun onReceive(context: Context?, data: Intent) {
            when (data.action) {
               "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                  // The cast throws if the extra is missing, because null cannot be cast to the
                  // non-null BleDevice.
                  val connectedDevice = data.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                  Log.d("SignUpActivity", "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${connectedDevice.mac})")
                  updateTopBarIconGroup(null, 258)
               }
               "com.zenvavan.android.ACTION_CONNECT_FAIL", "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                  // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and closes
                  // this screen and any others above it; the tab extra is read by MainActivity.
                  val intent = Intent(context, MainActivity::class.java).apply {
                     addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                     addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                     putExtra("extra_name_req_act_tab", 3)
                  }
                  startActivity(intent)
               }
               "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                  val analogData = data.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                  Log.d("SignUpActivity", "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $analogData)")
                  updateTopBarIconGroup(analogData, null)
                  // Example: the first reading flips the flag to false with no check, and the
                  // second and later readings each call checkTemperature.
                  if (mIgnoreTemperatureAlert) mIgnoreTemperatureAlert = false else checkTemperature(analogData)
               }
               "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                  showLowBatteryDialog()
               }
            }
         }
      }

      mSleepModeIntentFilter = IntentFilter()
      mSleepModeIntentFilter.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
      mSleepModeIntentFilter.addAction(("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED"))
      mSleepModeIntentFilter.addAction(("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING"))
      mSleepModeIntentFilter.addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
      // Motion and sound events share checkSoundAndMotion; both extras carry SoundMotionData.
      mSleepModeReceiver = object: BroadcastReceiver() {
         override fun onReceive(c: Context?, i: Intent) {
            when(i.action) {
               "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                  val motionData = i.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                  Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $motionData)")
                  checkSoundAndMotion(motionData)
               }
               "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                  val soundData = i.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                  Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $soundData)")
                  checkSoundAndMotion(soundData)
               }
               "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                  // Missing extras default to 0; milliseconds is only logged.
                  val milliseconds = i.getLongExtra("EXTRA_MILLISECONDS", 0)
                  val sec = i.getIntExtra("EXTRA_SEC", 0)
                  Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")
                  // Passes the fixed value 20 with the seconds from the broadcast to update the
                  // sampling dialog.
                  updateProgressOfSleepModeSamplingDialog(20, sec)
               }
               "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                  val milliseconds = i.getLongExtra("EXTRA_MILLISECONDS", 0)
                  val sec = i.getIntExtra("EXTRA_SEC", 0)
                  Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")
                  hideSleepModeSamplingDialog()
               }
            }
         }
      }

      setupInsets()
   }

   /**
    * Binding here and unbinding in onStop keeps the services attached while the screen is visible,
    * including while paused.
    */
   override fun onStart() {
      Log.d("SignUpActivity", "onStart()")
      super.onStart()
      bindSystemControlService()
      bindSleepModeService()
   }

   override fun onResume() {
      super.onResume()
      // Both conditions are needed: the flag can still be true after the service reference was
      // cleared on disconnect.
      if (mSystemControlServiceBound && mSystemControlService != null) {
         val isConnected = mSystemControlService!!.biIsConnected()
         if (isConnected) {
            updateTopBarIconGroup(null, 258)
            mSystemControlService?.biGetAnalogData()
         } else hideUpdateAvailableDialog()
      }
      // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from inside the app.
      ContextCompat.registerReceiver(this, mSantiControlReceiver, mSantiControlIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
      ContextCompat.registerReceiver(this, mSleepModeReceiver, mSleepModeIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
   }

   override fun onPause() {
      super.onPause()
      Log.d("SignUpActivity", "onPause")
      // Balances the registration in onResume; unregistering a receiver that is not registered
      // throws IllegalArgumentException.
      unregisterReceiver(mSantiControlReceiver)
      unregisterReceiver(mSleepModeReceiver)
   }

   override fun onStop() {
      super.onStop()
      Log.d("SignUpActivity", "onStop()")
      unbindSystemControlService()
      unbindSleepModeService()
   }

   /**
    * Only the sign-up button id is matched; a null view or any other id does nothing, and the
    * button itself only logs.
    */
   override fun onClick(v: View?) {
      when(v?.id) {
         R.id.signUp_btn_signUp -> {
            Log.e("SignUpActivity", "signUp_btn_signUp clicked...")
         }
      }
   }

   /**
    * Fills the BaseActivity top bar fields from this layout, shows only the centre logo, hides the
    * back, label and icon group, and dims the more button to 40% with the bottom bar icon colour.
    */
   override fun initTopBar() {
      mTopBar = findViewById(R.id.signUp_topBar)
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
    * These flags let the layout draw under the status and navigation bars, which is why the
    * listeners below add the insets back as margins.
    */
   override fun setupInsets() {
      mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN


      // Each listener returns the insets unconsumed so the other two views still receive them.
      ViewCompat.setOnApplyWindowInsetsListener(mTopBar) { _: View, insets: WindowInsetsCompat ->
         setMarginTop(mTopBar, insets.systemWindowInsetTop)
         insets
      }
      ViewCompat.setOnApplyWindowInsetsListener(mFormContainer) { _: View, insets: WindowInsetsCompat ->
         setMarginTop(mFormContainer, insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt())
         insets
      }
      ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _: View, insets: WindowInsetsCompat ->
         setMarginBottom(mWrapper, insets.systemWindowInsetBottom)
         insets
      }
   }

   /**
    * CLEAR_TOP with SINGLE_TOP brings back a LoginActivity already in the task, closing the
    * activities above it, instead of stacking a new one.
    */
   private fun startLoginActivity() {
      val intent = Intent(this, LoginActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      startActivity(intent)
   }

   companion object {
      /**
       * Tag for the sleep mode log lines; the other log calls spell out the same text.
       */
      private const val TAG = "SignUpActivity"
   }
}
