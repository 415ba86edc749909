/*
 * Shows the Santi devices reported by a bound SystemControlService and sends connect, disconnect
 * and rescan requests from a horizontal list. The fragment binds the service in onStart and
 * unbinds it in onStop. It registers a broadcast receiver for the service's scan, connect, init
 * and file-system actions in onResume and unregisters it in onPause. Scan results go to the
 * SantiAdapter through delayed AvailableSantisUpdater runnables on one Handler, which also switch
 * between the searching, empty and list views. A progress dialog is shown when a connect starts
 * and is dismissed on failure, on disconnect or when init ends.
 */
package com.zenvavan.android.fragments

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.data.BleDevice
import com.clj.model.FileSystemInfo
import com.zenvavan.android.R
import com.zenvavan.android.activities.MainActivity
import com.zenvavan.android.adapters.SantiAdapter
import com.zenvavan.android.dialogs.BTPermissionConfirmDialog
import com.zenvavan.android.dialogs.BaseDialogFragment
import com.zenvavan.android.dialogs.ConfirmDisconnectDialog
import com.zenvavan.android.dialogs.LocationSettingsDialog
import com.zenvavan.android.dialogs.ProgressBarDialog
import com.zenvavan.android.santilib.model.Santi
import com.zenvavan.android.services.SystemControlService
import com.zenvavan.android.utils.DotAnimatedTextView

import kotlin.math.abs
import kotlin.math.sign

/**
 * Lists the Santis found by [SystemControlService] and lets the user connect to one.
 */
class ConnectFragment : BaseFragment(), View.OnClickListener {

    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause, so it only
     * receives broadcasts while the fragment is resumed.
     */
    private var mSantiControlReceiver: BroadcastReceiver? = null
    /**
     * Holds the ten actions the receiver's when-branch handles; it stays null until onCreateView
     * builds it.
     */
    private var mSantiControlIntentFilter: IntentFilter? = null
    /**
     * The empty, searching and list views are switched together, so that after each scan state
     * change exactly one of the three is visible.
     */
    lateinit var mNoAvailableSantis: LinearLayout
    lateinit var mSearching: LinearLayout
    lateinit var mDots: DotAnimatedTextView
    lateinit var mAvailableSantis: RecyclerView
    /**
     * This is the list handed to SantiAdapter at construction. Item click callbacks read entries
     * from it by adapter position, and the delayed rescan check reads its size.
     */
    lateinit var mAvailableSantiList: ArrayList<Santi>
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected; every call into the
     * service goes through ?. on this reference.
     */
    var mSystemControlService: SystemControlService? = null
    /**
     * Guards the service calls made from clicks, the fling listener, onResume and the dialogs. It
     * is cleared both by the system callback and by unbindSystemControlService.
     */
    var mSystemControlServiceBound: Boolean = false
    lateinit var mBtnLetsGo: Button
    /**
     * Created in onCreateView on the main thread, so the runnables posted to it can touch views;
     * onDestroy clears all of its callbacks.
     */
    var mHandler: Handler? = null
    /**
     * Keeps the latest pending updater so that a newer scan broadcast can cancel it before posting
     * its own.
     */
    var mAvailableSantisUpdater: AvailableSantisUpdater? = null
    /**
     * Refers only to the dialog from the latest connect start, because showProgressBarDialog
     * overwrites it each time.
     */
    private var mProgressBarDialog: ProgressBarDialog? = null
    private lateinit var mBtnVisitHelp: Button
    private lateinit var mBtnTryAgain: Button
    /**
     * Written by the layout manager on every horizontal scroll and read by the fling listener to
     * tell whether the list is pinned at an end.
     */
    var mIsOverScrolled = false


    /**
     * The same instance is passed to bindService and unbindService, which both must receive the
     * identical connection object.
     */
    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d(TAG, "SystemControlService::onServiceConnected")
            mSystemControlServiceBound = true

            // The cast expects the service's own LocalBinder; any other IBinder makes it throw
            // ClassCastException.
            val binder = service as SystemControlService.LocalBinder
            mSystemControlService = binder.getService()
            // Shows whatever list the service already holds before a new scan starts, so the user
            // does not see an empty list while waiting.
            mSystemControlService?.biGetSantiList()?.let {
                (mAvailableSantis.adapter as SantiAdapter).update(it)
            }

            mSystemControlService?.biStartScan()
        }

        // Android calls this only when the service connection is lost unexpectedly, not on a
        // normal unbind.
        override fun onServiceDisconnected(className: ComponentName) {
            Log.d(TAG, "SystemControlService::onServiceDisconnected")
            mSystemControlServiceBound = false
            mSystemControlService = null
        }
    }

    /**
     * Binding is asynchronous: mConnection is called later, and the bound flag stays false until
     * then. BIND_AUTO_CREATE creates the service if it is not running.
     */
    private fun bindSystemControlService() {
        Intent(context, SystemControlService::class.java).also { intent ->
            context?.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * The flag is cleared here because onServiceDisconnected does not run on a normal unbind.
     */
    private fun unbindSystemControlService() {
        context?.unbindService(mConnection)
        mSystemControlServiceBound = false
    }

    override fun layoutId() = R.layout.fragment_connect

    /**
     * The list is created before onCreateView, which hands it to the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDataSet()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        mHandler = Handler()

        mNoAvailableSantis = mRootLayout.findViewById(R.id.ll_connect_noAvailableSantis)
        mSearching = mRootLayout.findViewById(R.id.ll_connect_searching)
        mDots = mRootLayout.findViewById(R.id.tv_connect_searching_dots)

        // A horizontal layout manager whose scrollHorizontallyBy records whether the last scroll
        // reached an end of the list.
        mAvailableSantis = mRootLayout.findViewById<RecyclerView>(R.id.vp_connect_availableSantis)
            .apply {
                layoutManager = object : LinearLayoutManager(this?.context, HORIZONTAL, false) {
                    override fun scrollHorizontallyBy(
                        dx: Int,
                        recycler: RecyclerView.Recycler,
                        state: RecyclerView.State
                    ): Int {
                        // super returns the distance actually scrolled. For example, dx 40 with
                        // scrolled 40 gives false, while dx 40 with scrolled 0 at the last item
                        // gives true.
                        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
                        // Over-scrolled when the list could not consume the whole scroll.
                        mIsOverScrolled = dx.minus(scrolled) != 0
                        return scrolled
                    }
                }
                // The 200 px right padding, together with clipToPadding false, lets items draw
                // into the padding, so the last item can scroll clear of the right edge.
                setPadding(0, 0, 200, 0)
                clipToPadding = false
                // The callback receives the clicked child's view id together with the item
                // position, and dispatches on that id.
                adapter = SantiAdapter(mAvailableSantiList, context) { view: View, position: Int, id: Int ->
                    when (id) {
                        R.id.ll_itemSanti_edit -> {
                            Toast.makeText(
                                context,
                                "Edit button clicked(position: $position)",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // The device is looked up by the mac of the list entry, and biConnect
                        // receives whatever the lookup returns, null included.
                        R.id.ll_itemSanti_connectIcon -> {
                            if (mSystemControlServiceBound) {
                                val bleDevice = mSystemControlService?.biGetBleDeviceByMac(
                                    (mAvailableSantiList[position]).mac
                                )
                                mSystemControlService?.biConnect(bleDevice)
                            }
                        }
                        // A disconnect is only requested after the user confirms it in the dialog.
                        R.id.ll_itemSanti_disconnectIcon -> {
                            val santi = mAvailableSantiList[position]
                            showConfirmDisconnectDialog(position, santi)
                        }
                    }
                }
            } as RecyclerView

        // Intercepts only fast flings made while the list is pinned at an end, turning them into a
        // capped fling plus a rescan.
        mAvailableSantis.onFlingListener = object: RecyclerView.OnFlingListener() {
            override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                // For example, velocityX -6000 while over-scrolled is capped to -4500, flung, and
                // a scan starts; returning true stops RecyclerView's own fling. A velocityX of
                // 3000 returns false, and RecyclerView flings normally.
                if (abs(velocityX) > MAX_VELOCITY_Y && mIsOverScrolled) {
                    // sign gives plus or minus 1.0, so the direction is kept while the magnitude
                    // becomes MAX_VELOCITY_Y.
                    val velocityX_ = (MAX_VELOCITY_Y * sign(velocityX.toDouble())).toInt()// Cap at max.
                    mAvailableSantis.fling(velocityX_, velocityY)
                    if (mSystemControlServiceBound) {
                        mSystemControlService?.biStartScan()
                        Log.d(TAG, "biStartScan() in ConnectFragment by onFling")
                    }
                    return true
                }
                return false
            }
        }


        // Action names must match the when-branches in the receiver below; an action added here
        // without a branch is silently ignored.
        mSantiControlIntentFilter = IntentFilter().apply {
                        addAction("com.zenvavan.android.ACTION_SCAN_STARTED")
                        addAction("com.zenvavan.android.ACTION_SCAN_FINISHED")
                        addAction("com.zenvavan.android.ACTION_SCAN_ON_SCANNING")
                        addAction("com.zenvavan.android.ACTION_CONNECT_STARTED")
                        addAction("com.zenvavan.android.ACTION_CONNECT_SUCCESS")
                        addAction("com.zenvavan.android.ACTION_CONNECT_FAIL")
                        addAction("com.zenvavan.android.ACTION_CONNECT_DISCONNECTED")
                        addAction("com.zenvavan.android.ACTION_INIT_START")
                        addAction("com.zenvavan.android.ACTION_INIT_END")
                        addAction("com.zenvavan.android.ACTION_FILE_SYSTEM_RECEIVED")
                    }
        // Runs on the main thread, because it is registered through a Context without a Handler,
        // so it updates views directly.
        mSantiControlReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                data.let { intent ->
                    intent.action?.let {
                        when (it) {
                            "com.zenvavan.android.ACTION_SCAN_STARTED" -> {
                                Log.d(TAG, "<-- SystemControlService.ACTION_SCAN_STARTED")
                                mBtnLetsGo.visibility = View.GONE
                                // The Santi list is nested in a Bundle extra stored under the same
                                // key as the list itself.
                                val scanResList: ArrayList<Santi> =
                                    intent.getBundleExtra("EXTRA_BLEDEVICES")?.getParcelableArrayList<Santi>(
                                        "EXTRA_BLEDEVICES"
                                    ) as ArrayList<Santi>
                                // A one-second follow-up is scheduled only when the service
                                // already reports devices at scan start.
                                if (scanResList.size > 0) {
                                    mHandler?.postDelayed({
                                        // If no Santi is listed yet, ask the service for the scan results again.
                                        if (mAvailableSantiList.size <= 0 && mSystemControlServiceBound) {
                                            mSystemControlService?.biSendOnScanning()
                                        }
                                    }, 1000L)
                                }
                                (mAvailableSantis.adapter as SantiAdapter).update(arrayListOf())
                                // Switches to the searching state with the list hidden but still
                                // laid out, since it is INVISIBLE rather than GONE.
                                mAvailableSantis.visibility = View.INVISIBLE
                                mSearching.visibility = View.VISIBLE
                                mNoAvailableSantis.visibility = View.GONE
                                mDots.let { dota ->
                                    dota.showDotsAnimation()
                                }
                            }
                            "com.zenvavan.android.ACTION_SCAN_ON_SCANNING" -> {
                                val scanResList: ArrayList<Santi> =
                                    intent.getBundleExtra("EXTRA_BLEDEVICES")?.getParcelableArrayList<Santi>(
                                        "EXTRA_BLEDEVICES"
                                    ) as ArrayList<Santi>
                                Log.d(
                                    TAG,
                                    "<-- SystemControlService.ACTION_SCAN_ON_SCANNING(${scanResList.toString()})"
                                )
                                // Debounces the list updates: each broadcast cancels the pending
                                // updater and reschedules one 500 ms later. Broadcasts at 0, 200
                                // and 400 ms therefore give a single update at 900 ms with the
                                // third list.
                                mHandler?.let { handler ->
                                    handler.removeCallbacks(mAvailableSantisUpdater)
                                    mAvailableSantisUpdater = AvailableSantisUpdater(scanResList)
                                    handler.postDelayed(mAvailableSantisUpdater, 500L)
                                }
                            }
                            "com.zenvavan.android.ACTION_SCAN_FINISHED" -> {
                                Log.d(TAG, "<-- SystemControlService.ACTION_SCAN_FINISHED")
                                val scanResList: ArrayList<Santi> =
                                    intent.getBundleExtra("EXTRA_BLEDEVICES")?.getParcelableArrayList<Santi>(
                                        "EXTRA_BLEDEVICES"
                                    ) as ArrayList<Santi>
                                // Cancels any pending partial update and posts the final list with
                                // no delay, so it runs on the next pass of the main loop rather
                                // than inline.
                                mHandler?.let { handler ->
                                    handler.removeCallbacks(mAvailableSantisUpdater)
                                    mAvailableSantisUpdater =
                                        AvailableSantisUpdater(scanResList)
                                    handler.postDelayed(mAvailableSantisUpdater, 0L)
                                }
                            }
                            "com.zenvavan.android.ACTION_CONNECT_STARTED" -> {
                                Log.d(TAG, "<-- SystemControlService.ACTION_CONNECT_STARTED")
                                // This dialog stays up through a connect success and closes on
                                // ACTION_CONNECT_FAIL, ACTION_CONNECT_DISCONNECTED or
                                // ACTION_INIT_END.
                                showProgressBarDialog()
                            }
                            "com.zenvavan.android.ACTION_CONNECT_SUCCESS" -> {
                                // On success the list is refreshed and the Let's go button becomes
                                // available; the progress dialog stays until init ends.
                                val bleDevice =
                                    intent.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                                val santiList: ArrayList<Santi> = intent.getBundleExtra(
                                    "EXTRA_BLEDEVICES"
                                )?.getParcelableArrayList<Santi>("EXTRA_BLEDEVICES") as ArrayList<Santi>
                                Log.d(
                                    TAG,
                                    "<-- SystemControlService.ACTION_CONNECT_SUCCESS(connected Santi mac: ${bleDevice.mac},${"Santi List: ${santiList.toString()}"})"
                                )
                                (mAvailableSantis.adapter as SantiAdapter).update(santiList)
                                mBtnLetsGo.visibility = View.VISIBLE
                            }
                            "com.zenvavan.android.ACTION_CONNECT_FAIL" -> {
                                // A failed connect refreshes the list and closes the progress
                                // dialog but leaves the Let's go button as it was.
                                val bleDevice =
                                    intent.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                                val santiList: ArrayList<Santi> = intent.getBundleExtra(
                                    "EXTRA_BLEDEVICES"
                                )?.getParcelableArrayList<Santi>("EXTRA_BLEDEVICES") as ArrayList<Santi>
                                Log.d(
                                    TAG,
                                    "<-- SystemControlService.ACTION_CONNECT_FAIL(connected Santi mac: ${bleDevice.mac},${"Santi List: ${santiList.toString()}"})"
                                )
                                (mAvailableSantis.adapter as SantiAdapter).update(santiList)
                                hideProgressBarDialog()
                            }
                            "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED" -> {
                                // A disconnect hides the Let's go button again, so it is shown
                                // only between a connect success and a disconnect or the next
                                // resume.
                                val bleDevice =
                                    intent.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                                val santiList: ArrayList<Santi> = intent.getBundleExtra(
                                    "EXTRA_BLEDEVICES"
                                )?.getParcelableArrayList<Santi>("EXTRA_BLEDEVICES") as ArrayList<Santi>
                                Log.d(
                                    TAG,
                                    "<-- SystemControlService.ACTION_CONNECT_DISCONNECTED(disconnected Santi mac: ${bleDevice.mac},${"Santi List: ${santiList.toString()}"})"
                                )
                                (mAvailableSantis.adapter as SantiAdapter).update(santiList)
                                mBtnLetsGo.visibility = View.GONE
                                hideProgressBarDialog()
                            }
                            "com.zenvavan.android.ACTION_INIT_START" -> {
                                Log.d(TAG, "<-- SystemControlService.ACTION_INIT_START")
                            }
                            "com.zenvavan.android.ACTION_INIT_END" -> {
                                // The end of init closes the dialog that was opened at connect
                                // start.
                                val bleDevice =
                                    intent.getParcelableExtra<BleDevice>("EXTRA_BLEDEVICE") as BleDevice
                                Log.d(
                                    TAG,
                                    "<-- SystemControlService.ACTION_INIT_END(connected Santi mac: ${bleDevice.mac}"
                                )
                                hideProgressBarDialog()
                            }
                            "com.zenvavan.android.ACTION_FILE_SYSTEM_RECEIVED" -> {
                                // Only logs the file system figures and refreshes the list from
                                // the accompanying extra.
                                val fileSystemInfo =
                                    intent.getParcelableExtra<FileSystemInfo>("EXTRA_FILESYSTEM_INFO") as FileSystemInfo
                                Log.d(
                                    TAG,
                                    "<-- SystemControlService.ACTION_FILE_SYSTEM_RECEIVED(files: ${fileSystemInfo.noOfFiles}, space: ${fileSystemInfo.space})"
                                )
                                val santiList: ArrayList<Santi> = intent.getBundleExtra(
                                    "EXTRA_BLEDEVICES"
                                )?.getParcelableArrayList<Santi>("EXTRA_BLEDEVICES") as ArrayList<Santi>
                                (mAvailableSantis.adapter as SantiAdapter).update(santiList)
                            }
                        }
                    }
                }
            }
        }

        // All three buttons share the fragment's onClick, which dispatches on the view id.
        mBtnVisitHelp = mRootLayout.findViewById(R.id.btn_connect_noAvailableSantis_visitHelp)
        mBtnTryAgain = mRootLayout.findViewById(R.id.btn_connect_noAvailableSantis_tryAgain)
        mBtnLetsGo = mRootLayout.findViewById(R.id.btn_connect_letsGo)

        mBtnVisitHelp.setOnClickListener(this)
        mBtnTryAgain.setOnClickListener(this)
        mBtnLetsGo.setOnClickListener(this)

        return mRootLayout
    }

    override fun onStart() {
        Log.d(TAG, "onStart()")
        super.onStart()
        // The fragment rebinds on every start, pairing with the unbind in onStop.
        bindSystemControlService()

        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A null adapter means the device has no Bluetooth; a disabled adapter means it is off. In
        // both cases the user is offered the Bluetooth settings.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled) {
            showBTPermissionConfirmDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        // Hidden on every resume until a connect success broadcast shows it again.
        mBtnLetsGo.visibility = View.GONE

        context?.let { ctx ->
            val receiver = mSantiControlReceiver
            val filter = mSantiControlIntentFilter
            if (receiver != null && filter != null) {
                // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
                ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        }

        // Because binding completes asynchronously, this flag may still be false on a fresh start;
        // onServiceConnected then starts the scan instead. On a resume while still bound, this
        // branch resets the views and rescans.
        if (mSystemControlServiceBound) {
            mAvailableSantis.visibility = View.INVISIBLE
            mSearching.visibility = View.VISIBLE
            mNoAvailableSantis.visibility = View.GONE
            mDots.let { dota ->
                dota.showDotsAnimation()
            }
            mSystemControlService?.biStartScan()
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause()")
        // Pairs with the registration in onResume.
        context?.unregisterReceiver(mSantiControlReceiver)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        unbindSystemControlService()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
        // Passing null removes every pending updater and the one-second rescan check, so none of
        // them runs after destroy.
        mHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * This fragment ignores update messages from the base class.
     */
    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {}

    override fun onClick(v: View?) {
        when (v?.id) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance instead of
            // stacking a new one, and the extra asks for tab 0.
            R.id.btn_connect_letsGo -> {
                Intent(context, MainActivity::class.java).also {
                    it.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    it.putExtra("extra_name_req_act_tab", 0)
                    startActivity(it)
                }
            }
            R.id.btn_connect_noAvailableSantis_visitHelp -> {
                // Opens the help page with whichever app handles ACTION_VIEW for the URI.
                val uri = Uri.parse("https://support.example/servicedesk/customer/portals");
                startActivity(Intent(Intent.ACTION_VIEW, uri));
            }
            // Restarts a scan only while the service is bound; otherwise the button does nothing.
            R.id.btn_connect_noAvailableSantis_tryAgain -> {
                if (mSystemControlServiceBound) {
                    mSystemControlService?.biStartScan()
                }
            }
        }
    }

    /**
     * Creates the empty list that the adapter shares from construction onward.
     */
    private fun initDataSet() {
        mAvailableSantiList = arrayListOf()
    }

    /**
     * A result of 0 opens the system Bluetooth settings; any other result just closes the dialog.
     */
    private fun showBTPermissionConfirmDialog() {
        val dialog: BaseDialogFragment = BTPermissionConfirmDialog()
        dialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                if (result == 0) {
                    Intent().also {
                        it.action = Settings.ACTION_BLUETOOTH_SETTINGS
                        startActivity(it)
                    }
                }
            }
        })
        dialog.show(requireFragmentManager(), TAG)
    }

    /**
     * index and santi are passed only to the dialog; biDisconnect takes no device argument.
     */
    fun showConfirmDisconnectDialog(index: Int, santi: Santi) {
        val dialog: BaseDialogFragment = ConfirmDisconnectDialog(index, santi)
        dialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                if (result == 0) {
                    if (mSystemControlServiceBound) {
                        mSystemControlService?.biDisconnect()
                    }
                }
            }
        })
        dialog.show(requireFragmentManager(), TAG)
    }

    /**
     * Each call creates a new dialog, so hideProgressBarDialog can only dismiss the latest one.
     */
    fun showProgressBarDialog() {
        mProgressBarDialog = ProgressBarDialog()
        mProgressBarDialog?.show(requireFragmentManager(), TAG)
    }

    fun hideProgressBarDialog() {
        mProgressBarDialog?.dismiss()
    }

    /**
     * A result of 0 opens the system location settings; any other result does nothing.
     */
    private fun showLocationSettingsDialog() {
        val dialog: BaseDialogFragment =
            LocationSettingsDialog()
        dialog.setOnCompleteListener(object : BaseDialogFragment.OnCompleteListener {
            override fun onComplete(result: Int) {
                if (result == 0) {
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    context?.startActivity(intent)
                }
            }
        })
        dialog.show(requireFragmentManager(), TAG)
    }

    /**
     * A Runnable that carries one scan result list, so that a posted update applies exactly the
     * list it was built with.
     */
    inner class AvailableSantisUpdater(santiList: ArrayList<Santi>): Runnable {

        private val santiList: ArrayList<Santi>
        init {
            this.santiList = santiList
        }

        override fun run() {
            Log.d(TAG, "AvailableSantisUpdater($santiList)")
            (mAvailableSantis.adapter as SantiAdapter).update(santiList)

            // A non-empty list shows the list view. An empty one shows the empty view and checks
            // whether GPS is off.
            if (santiList.size > 0) {
                mAvailableSantis.visibility = View.VISIBLE
                mSearching.visibility = View.GONE
                mNoAvailableSantis.visibility = View.GONE
            }
            else {
                mAvailableSantis.visibility = View.INVISIBLE
                mSearching.visibility = View.GONE
                mNoAvailableSantis.visibility = View.VISIBLE

                // The activity is read when the runnable runs, not when it is posted.
                val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // The location settings dialog appears only when GPS is off and the scan found
                // nothing.
                if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                    showLocationSettingsDialog()
                }
            }
            // The dots stop in both branches, ending the animation started at scan start or on
            // resume.
            mDots.stopAnimation()
        }
    }

    companion object {
        private const val TAG = "ConnectFragment"
        /**
         * The cap, in pixels per second, applied to horizontal fling velocity by the fling
         * listener.
         */
        const val MAX_VELOCITY_Y = 4500
    }

}
