/*
 * Launch screen. If BleWrapper already has a connected device, it goes straight to MainActivity
 * tab 0. It closes itself when it is a duplicate launcher instance. Otherwise it shows the splash
 * layout and checks permissions. init starts the three services and, after 1500 ms, opens
 * GetStartedActivity or MainActivity. init runs when permissions pass at once, when every
 * requested permission is granted, or when the user picks the negative button in either permission
 * dialog.
 */
package com.zenvavan.android.activities

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat

import com.clj.BleWrapper
import com.zenvavan.android.R
import com.zenvavan.android.services.LightControlService
import com.zenvavan.android.services.SleepModeService
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.utils.Permission

/**
 * - Shows the splash screen.
 * - Show permission request dialog if needed.
 */
class SplashActivity : BaseActivity() {

    private lateinit var mRoot: FrameLayout
    private lateinit var mWrapper: ConstraintLayout
    private var mBleWrapper: BleWrapper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Log.d(TAG, "onCreate()")

        // retrieve this application BleWrapper instance
        // to check whether a connection is still established
        mBleWrapper = BleWrapper.get(application)
        // A non-null connected device means a link is already up, so the splash and permission
        // flow are skipped. The return keeps onCreate from reaching the lateinit view fields.
        if (mBleWrapper?.connectedDevice != null) {
            Log.e(TAG, "Santi is connected")
            Intent(applicationContext, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("extra_name_req_act_tab", 0)
                startActivity(this)
            }
            finish()
            return
        } else {
            // When this instance is not the task root but came from the launcher with ACTION_MAIN,
            // an existing task is already running. Finishing here leaves that task's activities in
            // front.
            if (!isTaskRoot) {
                val intent: Intent = intent
                val action = intent.action
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    if (action != null && action == Intent.ACTION_MAIN) {
                        finish()
                        return
                    }
                }
            }
        }

        mRoot = findViewById(R.id.cl_splash_root)
        setBackground(mRoot)

        mWrapper = findViewById(R.id.cl_splash_wrapper)
        // This must come after both lateinit views are assigned, because setupInsets reads mRoot
        // and mWrapper.
        setupInsets()

        // When this returns false, init waits for onRequestPermissionsResult.
        if (Permission.checkAndRequestPermissions(this)) {
            init()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for any other request code are ignored.
        if (requestCode == Permission.permissionCode) {
            val permissionDenied = HashMap<String, Int>()
            var index = 0
            // index pairs each grant result with the permission at the same position. Keying by
            // name collapses duplicate names into one entry.
            grantResults.forEach {
                if (it == PackageManager.PERMISSION_DENIED) {
                    permissionDenied[permissions[index]] = it
                }
                index += 1
            }

            Log.d(TAG, "Permission denied count: ${permissionDenied.size}")

            // Show the denied permissions dialog
            if (permissionDenied.size > 0) {
                // Only one denied permission picks which dialog appears, and HashMap iteration
                // order is unspecified. For example, two denials give two entries, but only the
                // first one iterated is checked.
                val (permissionName, _) = permissionDenied.entries.iterator().next()
                val rationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)
                // After a denial, a false rationale means the system will not prompt again. In
                // that case the only path forward is the app's settings screen.
                if (rationale) {
                    Permission.showDialog(
                        this, "",
                        resources.getString(R.string.permission_message),
                        resources.getString(R.string.permission_positive_text),
                        DialogInterface.OnClickListener { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            // Requesting again leads back into this callback with the new results.
                            Permission.checkAndRequestPermissions(this)
                        },
                        resources.getString(R.string.permission_negative_text),
                        DialogInterface.OnClickListener { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            // The negative choice still runs init, even though permissions are
                            // missing.
                            init()
                        },
                        false
                    )
                } else {
                    Permission.showDialog(
                        this, "",
                        resources.getString(R.string.permission_message_never_ask_again_checked),
                        resources.getString(R.string.permission_positive_text_never_ask_again_checked),
                        DialogInterface.OnClickListener { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null)
                            )
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            // The settings screen opens in its own task and the splash closes, so
                            // init does not run on this path.
                            finish()
                        },
                        resources.getString(R.string.permission_negative_text),
                        DialogInterface.OnClickListener { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            init()
                        },

                        false
                    )
                }
            } else {
                Log.d(TAG, "All required permissions are allowed")
                init()
            }
        }
    }

    /**
     * The splash screen has no top bar to set up.
     */
    override fun initTopBar() {}

    /**
     * Start services and open [MainActivity] after a short delay.
     */
    private fun init() {
        // Start services.
        startService(Intent(this, SystemControlService::class.java))
        startService(Intent(this, LightControlService::class.java))
        startService(Intent(this, SleepModeService::class.java))

        // The 1500 ms delay keeps the splash visible before MainActivity opens on tab 3, or the
        // profile onboarding (GetStartedActivity) when the hidden menu's profile switch is on.
        Handler().postDelayed(Runnable {
            Intent(this@SplashActivity, if (mIsProfileOn) GetStartedActivity::class.java else MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("extra_name_req_act_tab", 3)
                this@SplashActivity.startActivity(this)
            }
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish()
        }, 1500)
    }

    override fun setupInsets() {
        // These flags let the layout extend behind the status and navigation bars. The insets
        // listener below then pushes the wrapper's content up from the bottom edge.
        mRoot.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // Window Insets API
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { _, compat ->
            setMarginBottom(mWrapper, compat.systemWindowInsetBottom)
            // The bottom system-window inset becomes the wrapper's bottom margin. For example, a
            // 48 px navigation bar gives a 48 px margin. The insets are then returned unchanged
            // for further dispatch.
            compat
        }
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
