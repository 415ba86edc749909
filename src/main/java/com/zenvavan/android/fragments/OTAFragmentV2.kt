/*
 * Runs a firmware update for a connected BLE device by starting OTAService with the device and
 * version bundle, then showing the service's progress and result broadcasts in dialogs. onCreate
 * reads the arguments and builds the broadcast receiver and filter. onCreateView creates the three
 * dialogs, wires their buttons and keeps the activity's fragment manager. onResume registers the
 * receiver, shows the progress dialog and starts the service, and onPause unregisters it. Dialog
 * buttons either restart the download or return to MainActivity.
 */
package com.zenvavan.android.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.clj.fastble.data.BleDevice
import com.zenvavan.android.R
import com.zenvavan.android.activities.MainActivity
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.OTADialog
import com.zenvavan.android.dialogs.OTAFailDialog
import com.zenvavan.android.dialogs.OTAInstallSuccDialog
import com.zenvavan.android.ota.VersionBundle
import com.zenvavan.android.services.OTAService

/**
 * OTA fragment: shows the update dialogs and communicates with the update service.
 */
class OTAFragmentV2: Fragment() {
    /**
     * Sent to OTAService on the first start and on every retry from the fail dialog.
     */
    private var mConnectedDevice: BleDevice? = null
    private var mVersionBundle: VersionBundle? = null
    private var mFragmentManager: FragmentManager? = null
    /**
     * Set in onCreateView. The receiver reads these fields when each broadcast arrives, so it
     * always acts on the latest dialog instances.
     */
    private var mOTADialog: OTADialog? = null
    private var mOTAFailDialog: OTAFailDialog? = null
    private var mOTAInstallSuccDialog: OTAInstallSuccDialog? = null

    private var mOTAServiceReceiver: BroadcastReceiver? = null
    private var mOTAServiceIntentFilter: IntentFilter? = null

    companion object {
        private const val TAG = "OTAFragmentV2"
        /**
         * The same keys name both the fragment arguments and the service intent extras, so the
         * service receives the values under these names.
         */
        const val EXTRA_CONNECTED_DEVICE = "CONNECTED_DEVICE"
        const val EXTRA_FW_VERSION = "EXTRA_FW_VERSION"
        private const val DIALOG_OTA = "dialog_ota"
        private const val DIALOG_OTA_FAIL = "dialog_ota_fail"
        private const val DIALOG_OTA_INSTALL_SUCC = "dialog_ota_install_succ"

        fun newInstance(connectedDevice: BleDevice, versionBundle: VersionBundle): Fragment {
            val bundle = Bundle().apply {
                putParcelable(EXTRA_CONNECTED_DEVICE, connectedDevice)
                putParcelable(EXTRA_FW_VERSION, versionBundle)
            }

            return OTAFragmentV2().apply {
                arguments = bundle
            }
        }

        fun newInstance(connectedDevice: BleDevice, versionBundle: VersionBundle, startOTAService: Boolean): Fragment {
            val bundle = Bundle().apply {
                putParcelable(EXTRA_CONNECTED_DEVICE, connectedDevice)
                putParcelable(EXTRA_FW_VERSION, versionBundle)
            }

            return OTAFragmentV2().apply {
                arguments = bundle
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws when no arguments were set, and the cast throws when a key is
        // missing, so this fragment must be built through newInstance.
        mConnectedDevice = requireArguments().getParcelable<BleDevice>(EXTRA_CONNECTED_DEVICE) as BleDevice
        mVersionBundle = requireArguments().getParcelable<VersionBundle>(EXTRA_FW_VERSION) as VersionBundle

        // Lists the two actions that the receiver's when branches handle. Any other action never
        // reaches onReceive through this filter.
        mOTAServiceIntentFilter = IntentFilter().apply {
            addAction("com.zenvavan.android.ACTION_OTA_PROGRESS")
            addAction("com.zenvavan.android.ACTION_OTA_RESULT")
        }

        mOTAServiceReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                when (data.action) {
                    "com.zenvavan.android.ACTION_OTA_PROGRESS" -> {
                        // The default step 1 matches no branch, so a progress broadcast without a
                        // step is only logged.
                        val step = data.getIntExtra("EXTRA_OTA_STEP", 1)
                        // -999 marks a missing progress value. For example, a step 3 broadcast
                        // without progress still switches the text to installing but leaves the
                        // bar unchanged.
                        val progress = data.getIntExtra("EXTRA_OTA_PROGRESS", -999)

                        Log.d(TAG, "<-- OTAService.ACTION_OTA_PROGRESS(step: $step, progress: $progress)")

                        when (step) {
                            2 -> {
                                // download bin file
                                if (mOTADialog != null && mOTADialog!!.isVisible) {
                                    if (progress != -999) {
                                        mOTADialog?.updateProgress(progress)
                                    }
                                }
                            }
                            3 -> {
                                // install
                                if (mOTADialog != null && mOTADialog!!.isVisible) {
                                    mOTADialog?.updateText(resources.getString(R.string.dialogOTAInstalling_text))
                                    if (progress != -999) {
                                        mOTADialog?.updateProgress(progress)
                                    }
                                }
                            }
                        }
                    }

                    "com.zenvavan.android.ACTION_OTA_RESULT" -> {
                        // The dialog is reset to the download text and 0 before it is dismissed,
                        // so a retry shows it again in its starting state.
                        if (mOTADialog != null && mOTADialog!!.isVisible) {
                            mOTADialog!!.updateText(resources.getString(R.string.dialogOTADownloading_text))
                            mOTADialog!!.updateProgress(0)
                            mOTADialog!!.dismiss()
                        }

                        // show the relevant dialog
                        when (data.getIntExtra("EXTRA_OTA_RESULT", 0)) {
                            0 -> {
                                // The isAdded check stops the same dialog instance from being
                                // shown twice when repeated result broadcasts arrive.
                                if (mOTAInstallSuccDialog != null && mFragmentManager != null && !mOTAInstallSuccDialog!!.isAdded) {
                                    mOTAInstallSuccDialog!!.show(mFragmentManager!!, DIALOG_OTA_INSTALL_SUCC)
                                }
                            }
                            else -> {
                                if (mOTAFailDialog != null && mFragmentManager != null && !mOTAFailDialog!!.isAdded) {
                                    mOTAFailDialog!!.show(mFragmentManager!!, DIALOG_OTA_FAIL)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView()")

        val view = inflater.inflate(R.layout.fragment_ota, parent, false)

        // A fresh dialog is created on each view creation. Earlier instances stay only if they are
        // still attached to the fragment manager.
        mOTADialog = OTADialog()
        mOTADialog?.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                // Only the positive button acts here. Other results do nothing in this listener.
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    // send request 112 to the OTA service, then return to MainActivity after a short delay
                    val stopService = Intent(activity, OTAService::class.java).apply {
                        // This intent carries only request code 112 and no device or version
                        // extras, unlike the start requests.
                        putExtra("EXTRA_REQUEST", 112)
                    }

                    requireActivity().startService(stopService)

                    // Handler() binds to the current thread's looper, the main thread here. The
                    // service request is issued 200 ms before MainActivity is brought forward.
                    Handler().postDelayed( {
                        val restoreActivity = Intent(requireActivity(), MainActivity::class.java).apply {
                            // CLEAR_TOP with SINGLE_TOP removes the activities above an existing
                            // MainActivity and delivers this intent to that instance instead of
                            // creating a new one.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            putExtra("extra_name_req_act_tab", 3)
                        }

                        startActivity(restoreActivity)
                    }, 200)
                }
            }
        })

        mOTAInstallSuccDialog = OTAInstallSuccDialog()
        mOTAInstallSuccDialog?.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                // Only result 0 navigates. Any other result leaves the user on this screen.
                if (result == 0) {
                    val backToMainActivity = Intent(requireActivity(), MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra("extra_name_req_act_tab", 3)
                    }

                    startActivity(backToMainActivity)
                }
            }
        })

        mOTAFailDialog = OTAFailDialog()
        mOTAFailDialog?.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                // Result 0 repeats what onResume does: show the progress dialog and send the same
                // start request. Any other result returns to MainActivity.
                if (result == 0) {
                    // Try to download update again.
                    if (mOTADialog != null && mFragmentManager != null && !mOTADialog!!.isAdded) {
                        mOTADialog!!.show(mFragmentManager!!, DIALOG_OTA)
                    }

                    val dlUpdateIntent = Intent(activity, OTAService::class.java).apply {
                        putExtra(EXTRA_CONNECTED_DEVICE, mConnectedDevice)
                        putExtra(EXTRA_FW_VERSION, mVersionBundle)
                    }
                    requireActivity().startService(dlUpdateIntent)

                } else {
                    // Go back to MainActivity.
                    val backToMainActivity = Intent(requireActivity(), MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra("extra_name_req_act_tab", 3)
                    }

                    startActivity(backToMainActivity)
                }
            }
        })

        // This is the activity's manager, not the child fragment manager, so the dialogs are
        // attached to the activity.
        mFragmentManager = requireActivity().supportFragmentManager

        return view
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart()")
    }

    override fun onResume() {
        super.onResume()

        // Register the broadcast receiver to receive the update progress and result
        requireActivity().registerReceiver(mOTAServiceReceiver, mOTAServiceIntentFilter)

        // Show the OTA dialog
        if (mOTADialog != null && mFragmentManager != null && !mOTADialog!!.isAdded) {
            mOTADialog!!.show(mFragmentManager!!, DIALOG_OTA)
        }

        // Start downloading firmware
        val dlUpdateIntent = Intent(activity, OTAService::class.java).apply {
            putExtra(EXTRA_CONNECTED_DEVICE, mConnectedDevice)
            putExtra(EXTRA_FW_VERSION, mVersionBundle)
        }
        requireActivity().startService(dlUpdateIntent)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause()")

        // This must mirror the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        requireActivity().unregisterReceiver(mOTAServiceReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
    }
}
