/*
 * Shows the login screen and, while it is visible, mirrors the state of two bound background
 * services in its top bar and dialogs. onCreate inflates the layout, turns the forgot-password
 * string into a clickable link, and builds two broadcast receivers with their filters. onStart
 * binds SystemControlService and SleepModeService, onResume registers the receivers, and onPause
 * and onStop undo these steps in reverse order. Connection and analog-data broadcasts update the
 * top bar and drive temperature and battery warnings, a failed or lost connection returns the user
 * to MainActivity, and sleep-mode broadcasts feed the sound, motion and sampling-progress
 * handlers.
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

import com.clj.fastble.data.BleDevice
import com.clj.model.AnalogData
import com.clj.model.SoundMotionData
import com.zenvavan.android.R
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService

/**
 * Acts as its own View.OnClickListener, so onCreate registers this instance for both the sign-up
 * link and the login button, and onClick tells them apart by view id.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    private lateinit var mRoot: FrameLayout // Layout root
    private lateinit var mWrapper: ConstraintLayout // Wrapper of layout
    private lateinit var mGoToSingUp: LinearLayout // Login goto sign up
    private lateinit var mFormContainer: LinearLayout // Login form container
    private lateinit var mLoginBtn: Button // Login button
    private lateinit var mLoginImg: ImageView // Login image

    /**
     * Assigned only when mSleepModeServiceConnection connects, so reading it before that callback
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mSleepModeService: SleepModeService
    /**
     * Set true in the connection callback rather than by bindService, because binding completes
     * asynchronously.
     */
    private var mSleepModeServiceBound = false

    private var mSystemControlService: SystemControlService? = null
    /**
     * Checked by onResume to decide whether the service reference can be queried yet.
     */
    private var mSystemControlServiceBound = false

    /**
     * Never set back to true, so only the first analog reading of this activity instance is
     * skipped, even across pause and resume.
     */
    private var mIgnoreTemperatureAlert: Boolean = true

    /**
     * Receivers and filters are built in onCreate and are nullable only because they are declared
     * before it runs; onResume and onPause rely on them being set.
     */
    private var mSantiControlReceiver: BroadcastReceiver? = null
    private var mSantiControlIntentFilter: IntentFilter? = null
    private var mSleepModeReceiver: BroadcastReceiver? = null
    private var mSleepModeIntentFilter: IntentFilter? = null

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the result arrives later through
     * mConnection, not on return.
     */
    private fun bindSystemControlService() {
        Intent(this, SystemControlService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Must follow a matching bindSystemControlService with the same connection object; onStop
     * pairs it with onStart. The flag is cleared here because onServiceDisconnected is not called
     * for a normal unbind.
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

    private fun unbindSleepModeService() {
        unbindService(mSleepModeServiceConnection)
        mSleepModeServiceBound = false
    }

    // Defines callbacks for service binding, passed to bindService()
    private val mConnection = object : ServiceConnection {
        // Repeats the refresh done in onResume, because on a fresh start onResume usually runs
        // before binding completes and skips it; this callback then does the work.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to the service, cast the IBinder and get the service instance
            mSystemControlServiceBound = true
            // Works only for an in-process service that returns its LocalBinder; any other binder
            // makes this cast throw.
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()

            if (mSystemControlService != null) {
                if (mSystemControlService!!.biIsConnected()) {
                    // 258: connection state code passed to the top bar
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()
                }
            }
        }

        // Called only when the service's process stops unexpectedly; nulling the reference makes
        // the checks in onResume skip the service until it reconnects.
        override fun onServiceDisconnected(className: ComponentName) {
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    /**
     * Unlike mConnection, this connection pulls no state on connect; it only stores the service
     * and marks it bound.
     */
    private val mSleepModeServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to the service, cast the IBinder and get the service instance
            val binder = service as SleepModeService.LocalBinder
            mSleepModeService = binder.getService()
            mSleepModeServiceBound = true
        }

        // mSleepModeService cannot be nulled because it is lateinit, so only the flag records the
        // loss.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mSleepModeServiceBound = false
        }
    }

    /**
     * View lookups and initTopBar must run before setupInsets, which attaches listeners to those
     * views; that is why setupInsets is the last step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        initTopBar()

        mRoot = findViewById(R.id.login_root)
        setBackground(mRoot)
        mWrapper = findViewById(R.id.login_wrapper)
        mGoToSingUp = findViewById(R.id.login_goToSingUp)
        mFormContainer = findViewById(R.id.login_formContainer)
        mLoginBtn = findViewById(R.id.login_btn_login)
        mLoginImg = findViewById(R.id.login_img)
        // Setting y before layout stores a translation of 100 px, because the view's top is still
        // 0; after layout the image sits 100 px below its laid-out position.
        mLoginImg.y = 100f

        mGoToSingUp.setOnClickListener(this)
        mLoginBtn.setOnClickListener(this)

        //=== Handle forgot password link ===
        // Get reference to text view
        val forgotPasswordLink = findViewById<TextView>(R.id.login_forgotPwd)
        //
        // Create a span string
        val plainSpannableString = resources.getString(R.string.login_forgotPwd)
        // A SpannableString is needed because a plain String cannot carry the click and underline
        // spans set below.
        val spannableString = SpannableString(plainSpannableString)
        // Click on the forgot password string
        val forgotPasswordClicked = object : ClickableSpan() {
            override fun onClick(widget: View) {
                Log.e(TAG, "text link clicked")

                // Move to forgot password activity on link clicked
                startForgotPasswordActivity()
            }

            // Make underline removed
            override fun updateDrawState(ds: TextPaint) {
                // The base call applies the link colour from the paint before the underline flag
                // is changed.
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        //
        // Set span string to string clicked
        spannableString.setSpan(forgotPasswordClicked, 0, plainSpannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Set span string to be underlined
        spannableString.setSpan(UnderlineSpan(), 0, plainSpannableString.length, 0)
        //
        // Link the span text to the Forgot Password view
        forgotPasswordLink.text = spannableString
        // Without LinkMovementMethod the TextView does not route touches to the ClickableSpan, so
        // onClick would never run.
        forgotPasswordLink.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops a coloured background from flashing over the link when it
        // is tapped.
        forgotPasswordLink.highlightColor = Color.TRANSPARENT

        //
        // --- Bluetooth ---------------------------------------//
        //
        mSantiControlIntentFilter = IntentFilter().apply {
            // Action strings must match the services' broadcasts exactly; an action absent from
            // this filter never reaches the receiver.
            addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
            addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
            addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
            addAction("com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED")
            addAction("com.zenvavan.android.ACTION_LOW_BATTERY_ALERT")
        }
        mSantiControlReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                        // The broadcast must carry a BleDevice under this key; a missing extra
                        // makes the cast throw.
                        val extraBleDevice = intent.getParcelableExtra<Parcelable>("EXTRA_BLEDEVICE") as BleDevice
                        Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: " + extraBleDevice.mac + ")")

                        updateTopBarIconGroup(null, 258)
                    }

                    "com.zenvavan.android.ACTION_CONNECT_FAIL",
                    "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                        // CLEAR_TOP with SINGLE_TOP finishes every activity above an existing
                        // MainActivity, including this one, and hands the intent to that instance
                        // instead of creating a new one.
                        val goToBleChooser = Intent(context, MainActivity::class.java).apply {
                            this.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
                            this.putExtra(
                                "extra_name_req_act_tab",
                                3
                            )
                        }

                        startActivity(goToBleChooser)
                    }

                    "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED" -> {
                        // The extra must be an AnalogData; the cast throws on a missing or
                        // different value.
                        val extraAnalogData = intent.getParcelableExtra<Parcelable>("EXTRA_ANALOG_DATA") as AnalogData
                        Log.d(TAG, "<-- SystemControlService.ACTION_ANALOG_DATA_RECEIVED(analog data: $extraAnalogData)")

                        // The top-bar update takes either analog data or a state code; here only
                        // the data is passed. The connection branches pass only the code.
                        updateTopBarIconGroup(extraAnalogData, null)

                        // Skip the temperature check for the first reading received
                        // after this activity starts; check every later reading.
                        if (mIgnoreTemperatureAlert) {
                            // For example, the first reading only clears the flag, while the
                            // second and every later reading reach checkTemperature.
                            mIgnoreTemperatureAlert = false
                        } else {
                            checkTemperature(extraAnalogData)
                        }
                    }

                    "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT" -> {
                        showLowBatteryDialog()
                    }
                }
            }
        }

        //
        // --- Sleep mode ----------------------------------------//
        //
        mSleepModeIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING")
            addAction("com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED")
        }
        mSleepModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "com.zenvavan.android.ACTION_SLEEP_MODE_SOUND_DETECTED" -> {
                        val extraSoundDetection = intent.getParcelableExtra<Parcelable>("EXTRA_SOUND_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_SOUND_DETECTED(sound motion data: $extraSoundDetection)")

                        // Sound and motion broadcasts carry the same SoundMotionData type and go
                        // to the same check.
                        checkSoundAndMotion(extraSoundDetection)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_MOTION_DETECTED" -> {
                        val extraMotionDetection = intent.getParcelableExtra<Parcelable>("EXTRA_MOTION_DETECTION") as SoundMotionData
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_MOTION_DETECTED(sound motion data: $extraMotionDetection)")

                        checkSoundAndMotion(extraMotionDetection)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING" -> {
                        // Both extras default to 0 when absent; milliseconds is only logged, and
                        // only sec reaches the dialog.
                        val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING(sec: $sec, milliseconds: $milliseconds)")

                        updateProgressOfSleepModeSamplingDialog(20, sec)
                    }

                    "com.zenvavan.android.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED" -> {
                        val milliseconds = intent.getLongExtra("EXTRA_MILLISECONDS", 0)
                        val sec = intent.getIntExtra("EXTRA_SEC", 0)
                        Log.d(TAG, "<-- SleepModeService.ACTION_SLEEP_MODE_TIMER_SAMPLING_EXPIRED(sec: $sec, milliseconds: $milliseconds)")

                        hideSleepModeSamplingDialog()
                    }
                }
            }
        }

        // Insets are requested after the views exist; the listeners apply margins whenever the
        // window dispatches insets.
        setupInsets()
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        // Bound in onStart and unbound in onStop, so the services stay connected while the
        // activity is visible, including while it is paused.
        bindSystemControlService()
        bindSleepModeService()
    }

    override fun onResume() {
        super.onResume()
        // On the first start this is usually false because binding has not completed;
        // onServiceConnected then does the same refresh.
        if (mSystemControlServiceBound) {
            if (mSystemControlService != null) {
                if (mSystemControlService!!.biIsConnected()) {
                    updateTopBarIconGroup(null, 258)
                    mSystemControlService?.biGetAnalogData()
                } else {
                    hideUpdateAvailableDialog()
                }
            }
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Registering only while
        // resumed means broadcasts sent while the activity is paused or stopped are not seen.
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
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // Each unregister must match the registration made in onResume; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(mSantiControlReceiver)
        unregisterReceiver(mSleepModeReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        unbindSystemControlService()
        unbindSleepModeService()
    }

    /**
     * A null view gives a null id, which matches no branch and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.login_goToSingUp -> {
                Log.e(TAG, "login_goToSingUp clicked...")

                // Open new activity, and clear any activities on the stack
                val goToSignUpIntent = Intent(this@LoginActivity, SignUpActivity::class.java)
                // Reuses a SignUpActivity already on the stack and finishes the activities above
                // it instead of stacking a second copy.
                goToSignUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(goToSignUpIntent)
            }
            R.id.login_btn_login -> {
                Log.e(TAG, "login_btn_login clicked...")
            }
        }
    }

    /**
     * Fills the top-bar fields used by the top-bar updates and by setupInsets, which reads
     * mTopBar; it must run before either.
     */
    override fun initTopBar() {
        mTopBar = findViewById(R.id.login_topBar)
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

        //
        // Prepare items
        //
        mTopBarLogoLeft.visibility = View.GONE
        // Only the centre logo stays visible; the back control, label and icon group start hidden
        // on this screen.
        mTopBarBack.visibility = View.GONE
        mTopBarLabel.visibility = View.GONE

        mTopBarLogoCenter.visibility = View.VISIBLE

        mTopBarIconGroup.visibility = View.GONE

        // The "more" image and its text are both dimmed to 40% opacity and tinted with the same
        // colour, so they appear as one inactive control.
        mTopBarMoreImage.alpha = 0.4f
        mTopBarMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.colorBottomBarIcon))

        mTopBarMoreText.alpha = 0.4f
        mTopBarMoreText.setTextColor(ContextCompat.getColor(this, R.color.colorBottomBarIcon))
    }

    /**
     * Each listener recomputes a margin from the current insets, so values adjust when the system
     * bars change, such as after rotation.
     */
    override fun setupInsets() {
        // Lay the content out behind the status and navigation bars
        mRoot.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // Assign window inset listener to top bar
        ViewCompat.setOnApplyWindowInsetsListener(
            mTopBar
        ) { _, insets ->
            // Set top margin of layout to the top bar
            setMarginTop(
                mTopBar,
                insets.systemWindowInsetTop
            )

            // Returning the insets unconsumed lets them continue to the other listeners set below.
            insets
        }

        // Assign window inset listener to sign up link text view
        ViewCompat.setOnApplyWindowInsetsListener(mGoToSingUp) { _, insets ->
            // Set top margin of link text view to the login form container,
            // takes into account the height of the status bar and the top bar
            setMarginTop(
                mGoToSingUp,
                insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height)
                    .toInt() + resources.getDimension(R.dimen.login_goToSignUp_marginTop)
                    .toInt()
            )

            // Each dimension is truncated to pixels separately; for example, an inset of 72, a top
            // bar of 168.5 and a margin of 48.7 give 72 + 168 + 48 = 288.
            insets
        }

        // Assign window inset listener to login form container
        ViewCompat.setOnApplyWindowInsetsListener(
            mFormContainer
        ) { _, insets ->
            // Set top margin of layout to the top bar
            setMarginTop(
                mFormContainer,
                insets.systemWindowInsetTop + resources.getDimension(R.dimen.topBar_height).toInt()
            )

            // The form starts directly below the status bar plus the top bar, with no extra
            // margin.
            insets
        }

        // Assign window inset listener to wrapper
        ViewCompat.setOnApplyWindowInsetsListener(
            mWrapper
        ) { _, insets ->
            // Set bottom margin of layout to handle soft navigation
            // bar on gesture navigation
            setMarginBottom(
                mWrapper,
                insets.systemWindowInsetBottom
            )

            // The bottom margin keeps the wrapper's content above the navigation bar, whose inset
            // is zero when no bar takes up space.
            insets
        }
    }

    /**
     * Uses the same CLEAR_TOP and SINGLE_TOP flags as the sign-up navigation, so an existing
     * ResetPasswordActivity on the stack is reused.
     */
    private fun startForgotPasswordActivity() {
        // Create and start forgot password intent
        val forgotPasswordIntent = Intent(this@LoginActivity, ResetPasswordActivity::class.java)

        // Clear the activities above it and reuse the top instance
        forgotPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        startActivity(forgotPasswordIntent)
    }

    companion object {
        /**
         * Log tag shared by every log call in this activity and its anonymous receivers and
         * listeners.
         */
        private const val TAG = "LoginActivity"
    }
}
