/*
 * Runs a firmware update as a started service: it downloads a firmware image from the URL in a
 * VersionBundle, then uploads it to a connected BLE device, and reports progress through
 * broadcasts and a foreground notification. Start intents from onStartCommand, callbacks from
 * FWDownloader and FWUploader, and BLE responses from BleWrapper are all turned into Messages on
 * one background HandlerThread. There, EventHandler dispatches first on mState and then on
 * msg.what. mState moves from STATE_DOWNLOAD to STATE_UPLOAD after a clean download, and back
 * again on an upload retry. mAction, mState, mProgress and mResult record the last reported status
 * so that a repeated start request can replay it.
 */
package com.zenvavan.android.services

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.clj.BleWrapper
import com.clj.fastble.data.BleDevice
import com.zenvavan.android.R
import com.zenvavan.android.activities.OTAActivity
import com.zenvavan.android.ota.FWDownloader
import com.zenvavan.android.ota.FWUploader
import com.zenvavan.android.ota.VersionBundle

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Not bindable, since onBind returns null; clients drive it only with start intents whose
 * EXTRA_REQUEST carries a public MSG_ code, or no code at all for the initial start.
 */
class OTAService : Service() {

    // looper of the background thread the event handler runs on
    private var mEventLooper: Looper? = null
    /**
     * Set in onCreate and cleared in onDestroy; every sender checks it for null first, so
     * callbacks that arrive after destruction are dropped instead of being posted.
     */
    internal var mEventHandler: EventHandler? = null

    // represents the device currently connected
    private var mConnectedDevice: BleDevice? = null
    /**
     * Kept whole, not just its URL and CRC, so the notification intent can reopen OTAActivity with
     * it.
     */
    private var mVersionBundle: VersionBundle? = null

    /**
     * Cached from the start intent so MSG_TRY_AGAIN and later MSG_START_DOWNLOAD requests can
     * restart the download without the bundle.
     */
    private var mDownloadUrl: String? = null
    /**
     * Handed to FWUploader before each upload starts.
     */
    private var mCRC: String? = null

    // keeps a reference of the user's shared preferences
    private lateinit var mSharedPref: SharedPreferences

    private var mBleWrapper: BleWrapper? = null
    /**
     * Forwards every BLE response into the event handler; the same instance is unregistered in
     * onDestroy, so it must stay the one passed to setListener.
     */
    private var mBleListener: BleWrapper.Listener? = null

    /**
     * Non-null only while a download is in flight, because MSG_DOWNLOAD_FINISHED clears it;
     * MSG_CANCEL uses that to choose between cancelling the worker and stopping the service
     * outright.
     */
    private var mFWDownloader: FWDownloader? = null
    /**
     * Same lifetime rule as mFWDownloader, cleared by MSG_UPLOAD_FINISHED.
     */
    private var mFWUploader: FWUploader? = null

    /**
     * Never changed in this class, so every FWDownloader is built with false.
     */
    private var mIsOTATestApiOn = false

    // all things notification
    val mNotiBuilder: NotificationCompat.Builder =
        NotificationCompat.Builder(this, "notification channel for alerts")

    /**
     * Together with mState, mProgress and mResult this is the last reported status, which
     * onStartCommand sends again on a fresh start request.
     */
    private var mAction: String? = null

    /**
     * Selects which branch of EventHandler handles a message; it is changed only inside
     * handleMessage, on the handler thread.
     */
    private var mState = STATE_DOWNLOAD
    /**
     * -999 marks that no progress value exists yet; real values stay within 0..100.
     */
    private var mProgress = OTA_NO_PROGRESS
    /**
     * -999 until there is a final outcome; 0 is stored after a successful upload.
     */
    private var mResult = OTA_NO_RESULT

    companion object {

        private const val TAG = "OTAService"

        // extras used to start the service and to configure the communication
        const val EXTRA_REQUEST = "EXTRA_REQUEST"
        const val EXTRA_CONNECTED_DEVICE = "CONNECTED_DEVICE"
        const val EXTRA_FW_VERSION = "EXTRA_FW_VERSION"

        // extras and action used in broadcast intents
        const val ACTION_OTA_PROGRESS = "com.zenvavan.android.ACTION_OTA_PROGRESS"
        const val ACTION_OTA_RESULT = "com.zenvavan.android.ACTION_OTA_RESULT"
        /**
         * Carries STATE_DOWNLOAD or STATE_UPLOAD, not one of the OTA_STEP_ weights.
         */
        const val EXTRA_OTA_STEP = "EXTRA_OTA_STEP"
        const val EXTRA_OTA_ERROR = "EXTRA_OTA_ERROR"
        const val EXTRA_OTA_PROGRESS = "EXTRA_OTA_PROGRESS"
        /**
         * The handler sends 0 for success and -1 for failure.
         */
        const val EXTRA_OTA_RESULT = "EXTRA_OTA_RESULT"

        // notification id
        private const val NOTI_ID = 100

        private const val OTA_STEP_VERSION_CHECK = 0
        /**
         * The download covers the first 10 points of the overall 0..100 progress and the upload
         * covers the remaining 90; see MSG_DOWNLOADING and MSG_UPLOADING for the arithmetic.
         */
        private const val OTA_STEP_DOWNLOAD = 10
        private const val OTA_STEP_UPLOAD = 90
        private const val OTA_PROGRESS_MAX = 100
        /**
         * Base offset added to download progress; with 0, the download range starts at 0.
         */
        private const val OTA_PROGRESS_CURRENT = 0
        /**
         * Equals the default that onStartCommand uses for a missing EXTRA_REQUEST, which is how an
         * intent without a request is recognised as the initial start.
         */
        private const val OTA_NO_PROGRESS = -999
        private const val OTA_NO_RESULT = -999

        /**
         * STATE_IDLE has no branch in EventHandler, so any message arriving in that state matches
         * nothing and is ignored.
         */
        const val STATE_IDLE = 1
        const val STATE_DOWNLOAD = 2
        const val STATE_UPLOAD = 3

        /**
         * The high nibble groups the codes: 0x1_ for download, 0x2_ for upload and 0x7_ for client
         * requests; only the public ones are meant to arrive as EXTRA_REQUEST.
         */
        const val MSG_START_DOWNLOAD = 0x10
        private const val MSG_DOWNLOADING = 0x11
        private const val MSG_DOWNLOAD_FINISHED = 0x12
        private const val MSG_START_UPLOAD = 0x20
        private const val MSG_UPLOADING = 0x21
        private const val MSG_UPLOAD_FINISHED = 0x22
        const val MSG_CANCEL = 0x70
        const val MSG_OK = 0x71
        const val MSG_TRY_AGAIN = 0x72
    }

    override fun onCreate() {

        super.onCreate()

        Log.d(TAG, "onCreate()")

        // Private settings file where the successful-upload path records the update flag, the time
        // and the device MAC.
        mSharedPref = this.getSharedPreferences(
            "pref_key_file_settings",
            Context.MODE_PRIVATE
        )

        // The listener is registered before the handler exists, and onResponse copes with that
        // through its null check.
        mBleWrapper = BleWrapper.get(application)

        mBleListener = object : BleWrapper.Listener {
            override fun onResponse(
                id: Int,
                value: Int,
                result: Int,
                payload: Any?
            ) {
                if (mEventHandler != null) {
                    // The response id becomes msg.what and value/result become arg1/arg2, so BLE
                    // responses are matched against the same MSG_ constants as internal messages.
                    val message = mEventHandler!!.obtainMessage(id, value, result, payload)
                    mEventHandler!!.sendMessage(message)
                }
            }
        }
        mBleWrapper?.setListener(mBleListener)

        // A dedicated background thread runs handleMessage, so state changes, broadcasts and
        // notification updates stay off the main thread; it lives until onDestroy quits its
        // looper.
        val eventThread = HandlerThread(
            "ServiceStartArguments",
            Process.THREAD_PRIORITY_BACKGROUND
        )
        eventThread.start()

        // get the HandlerThread's Looper and use it for our Handler
        mEventLooper = eventThread.looper
        // Created only after start(), because looper returns null for a HandlerThread that is not
        // alive.
        mEventHandler = EventHandler(mEventLooper!!)

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        super.onStartCommand(intent, flags, startId)

        Log.d(TAG, "onStartCommand()")

        if (intent != null) {

            // Reads -999 when the extra is absent.
            val aRequest = intent.getIntExtra(EXTRA_REQUEST, -999)

            Log.d(TAG, "aRequest: $aRequest")

            // A missing request code means the initial start. The extras are read with !!, so an
            // initial intent lacking the device or the version bundle throws NullPointerException.
            if (aRequest == OTA_NO_PROGRESS) {

                mConnectedDevice = intent.getParcelableExtra<BleDevice>(EXTRA_CONNECTED_DEVICE)!!
                mVersionBundle = intent.getParcelableExtra<VersionBundle>(EXTRA_FW_VERSION)!!

                mDownloadUrl = intent.getParcelableExtra<VersionBundle>(EXTRA_FW_VERSION)!!.downloadUrl
                mCRC = intent.getParcelableExtra<VersionBundle>(EXTRA_FW_VERSION)!!.getCRC()

                // sending an initial message to start the download job
                if (mEventHandler != null) {
                    // The URL travels in msg.obj; the handler turns a null URL into a failed
                    // download.
                    val message = mEventHandler!!.obtainMessage(MSG_START_DOWNLOAD, mDownloadUrl)
                    mEventHandler!!.sendMessage(message)
                }

                // Replays the previously recorded status; on the very first start this is
                // STATE_DOWNLOAD with both -999 sentinels.
                val bi1 = Intent(mAction)
                bi1.putExtra(EXTRA_OTA_STEP, mState)
                bi1.putExtra(EXTRA_OTA_PROGRESS, mProgress)
                bi1.putExtra(EXTRA_OTA_RESULT, mResult)
                sendBroadcast(bi1)
            } else {

                // Later requests are only relayed to the handler thread, and what each one does
                // depends on mState at the moment it is handled.
                when (aRequest) {
                    MSG_START_DOWNLOAD -> {
                        if (mEventHandler != null) {
                            val message = mEventHandler!!.obtainMessage(MSG_START_DOWNLOAD, mDownloadUrl)
                            mEventHandler!!.sendMessage(message)
                        }
                    }
                    MSG_CANCEL -> {
                        if (mEventHandler != null) {
                            val message = mEventHandler!!.obtainMessage(MSG_CANCEL)
                            mEventHandler!!.sendMessage(message)
                        }
                    }
                    MSG_OK -> {
                        if (mEventHandler != null) {
                            val message = mEventHandler!!.obtainMessage(MSG_OK)
                            mEventHandler!!.sendMessage(message)
                        }
                    }
                    MSG_TRY_AGAIN -> {
                        if (mEventHandler != null) {
                            val message = mEventHandler!!.obtainMessage(MSG_TRY_AGAIN)
                            mEventHandler!!.sendMessage(message)
                        }
                    }
                    else -> Log.w(TAG, "Unknown request 0x" + Integer.toHexString(aRequest))
                }
            }
        }

        // The system will not recreate the service after killing it, so an interrupted update
        // needs a new start request.
        return Service.START_NOT_STICKY

    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "onBind()")
        return null
    }

    override fun onDestroy() {

        super.onDestroy()

        Log.d(TAG, "onDestroy()")

        // Order matters here. The BLE listener is removed and pending messages are dropped before
        // the handler reference is cleared, so callbacks from the workers cancelled below find
        // mEventHandler null and send nothing.
        mBleWrapper?.unsetListener(mBleListener)
        mEventHandler?.removeCallbacksAndMessages(null)
        mEventHandler = null
        mFWDownloader?.cancel()
        mFWUploader?.cancel()
        // Quitting last ends the HandlerThread, and messages posted to it afterwards are not
        // delivered.
        mEventLooper?.quit()
    }

    //region STATE_DOWNLOAD: methods
    private fun showNotification() {

        AlertNotifications.createNotificationChannel(this)

        // create and set the intent that will be launched when the user clicks the notification
        val aNotiIntent = Intent(applicationContext, OTAActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP delivers this intent to an existing OTAActivity instead of
        // stacking a new one.
        aNotiIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        aNotiIntent.putExtra(EXTRA_CONNECTED_DEVICE, mConnectedDevice)
        aNotiIntent.putExtra(EXTRA_FW_VERSION, mVersionBundle)

        // With request code 0 and FLAG_UPDATE_CURRENT, a later call replaces the extras of the
        // same PendingIntent; FLAG_IMMUTABLE stops receivers from altering it.
        val aPendingIntent = PendingIntent.getActivity(
            this, 0, aNotiIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        mNotiBuilder.setSmallIcon(R.drawable.ic_speaker)
            .setContentTitle(resources.getString(R.string.dialogOTADownloading_text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(aPendingIntent)
            .setOnlyAlertOnce(true)

        // Determinate bar on a 0..100 scale, matching the overall progress values computed in the
        // handler.
        mNotiBuilder.setProgress(100, 0 , false)

        // Promotes the service to the foreground; every later notify with NOTI_ID updates this
        // same notification.
        startForeground(NOTI_ID, mNotiBuilder.build())
    }
    //endregion

    // handler that receives messages from the thread
    // the methods run on the service thread
    inner class EventHandler(looper: Looper) : Handler(looper) {

        /**
         * Dispatches on mState first, so MSG_CANCEL and MSG_TRY_AGAIN mean different things in
         * each state, and a code that belongs to the other state falls through to the warning log.
         */
        override fun handleMessage(msg: Message) {

            when (mState) {
                STATE_DOWNLOAD -> when (msg.what) {
                    MSG_START_DOWNLOAD -> {

                        Log.i(TAG, "<-- DOWNLOAD::MSG_START_DOWNLOAD")

                        // Guards against a second start while a download runs; the repeated
                        // request is only logged.
                        if (mFWDownloader != null && mFWDownloader!!.isRunning) {

                            Log.w(TAG, "mFWDownloader is ALREADY running!")
                        } else if (msg.obj == null) {

                            // Without a URL the download ends as a failed one.
                            Log.w(TAG, "No download URL available")
                            // Routed through MSG_DOWNLOAD_FINISHED with result -1 and exitPending
                            // 0, which takes the failure branch there: a -1 result broadcast, then
                            // the service stops.
                            obtainMessage(MSG_DOWNLOAD_FINISHED, -1, 0).sendToTarget()
                        } else {

                            // Announces the download step without a progress extra, so receivers
                            // get only EXTRA_OTA_STEP.
                            sendBroadcast(
                                Intent(ACTION_OTA_PROGRESS)
                                    .putExtra(EXTRA_OTA_STEP, STATE_DOWNLOAD)
                            )

                            mAction = ACTION_OTA_PROGRESS
                            mProgress = OTA_PROGRESS_CURRENT
                            mResult = OTA_NO_RESULT

                            // Goes foreground before the worker exists, so the progress
                            // notifications below have a notification to update.
                            showNotification()

                            // msg.obj is cast to String; the null case was handled above.
                            mFWDownloader = FWDownloader(
                                applicationContext, msg.obj as String, mIsOTATestApiOn
                            )

                            if (mFWDownloader != null) {

                                // The listener is attached before start(), so no callback can be
                                // missed; each callback only posts a Message, leaving all state
                                // changes to this handler thread.
                                mFWDownloader!!.setListener(object : FWDownloader.Listener {
                                    override fun onReady() {
                                        // execute() is deferred until the downloader reports that
                                        // it is ready.
                                        mFWDownloader!!.execute()
                                    }

                                    override fun onProgress(progress: Int) {
                                        if (mEventHandler != null) {

                                            val message =
                                                mEventHandler!!.obtainMessage(
                                                    MSG_DOWNLOADING,
                                                    progress,
                                                    0
                                                )
                                            mEventHandler!!.sendMessage(message)
                                        }
                                    }

                                    // result and exitPending become arg1 and arg2;
                                    // MSG_DOWNLOAD_FINISHED reads 0/0 as success and an
                                    // exitPending of 1 as cancellation.
                                    override fun onCompleted(
                                        result: Int,
                                        exitPending: Int
                                    ) {
                                        if (mEventHandler != null) {

                                            val message =
                                                mEventHandler!!.obtainMessage(
                                                    MSG_DOWNLOAD_FINISHED,
                                                    result,
                                                    exitPending
                                                )
                                            mEventHandler!!.sendMessage(message)
                                        }
                                    }
                                })
                                mFWDownloader!!.start()
                                mFWDownloader!!.looper
                            }
                        }
                    }

                    MSG_CANCEL -> {

                        Log.i(TAG, "<-- DOWNLOAD::MSG_CANCEL")

                        if (mFWDownloader != null) {
                            // Cancellation is delegated to the worker, and what follows depends on
                            // the result it reports through MSG_DOWNLOAD_FINISHED; with no worker
                            // there is nothing to wait for, so the service stops at once.
                            mFWDownloader!!.cancel()
                        } else {
                            stopForeground(true)
                            stopSelf()
                        }
                    }

                    MSG_TRY_AGAIN -> {

                        if (mEventHandler != null) {
                            // Restarts with the cached URL; if a download is still running, the
                            // start guard only logs the request.
                            val aMessage = mEventHandler!!.obtainMessage(MSG_START_DOWNLOAD, mDownloadUrl)
                            mEventHandler!!.sendMessage(aMessage)
                        }
                    }

                    MSG_DOWNLOADING -> {

                        Log.i(TAG, "<-- DOWNLOAD::MSG_DOWNLOADING(progress: " + msg.arg1 + "%)")

                        // Maps the download percent into the first 10 points using integer
                        // division: arg1 55 gives 10*55/100 = 5, and arg1 100 gives 10.
                        val aProgress = OTA_STEP_DOWNLOAD * msg.arg1 / 100 + OTA_PROGRESS_CURRENT

                        sendBroadcast(
                            Intent(ACTION_OTA_PROGRESS)
                                .putExtra(EXTRA_OTA_STEP, STATE_DOWNLOAD)
                                .putExtra(EXTRA_OTA_PROGRESS, aProgress)
                        )

                        // Recorded so that a later start request replays this progress.
                        mAction = ACTION_OTA_PROGRESS
                        mProgress = aProgress
                        mResult = OTA_NO_RESULT

                        val aNotiMgr = NotificationManagerCompat.from(applicationContext)

                        mNotiBuilder.setProgress( 100, aProgress,false)
                        mNotiBuilder.setContentText(aProgress.toString() + "%")

                        aNotiMgr.notify(NOTI_ID, mNotiBuilder.build())
                    }

                    MSG_DOWNLOAD_FINISHED -> {

                        Log.i(TAG, "<-- DOWNLOAD::MSG_DOWNLOAD_FINISHED (result: " + msg.arg1 + ", exitPending: " + msg.arg2 + ")")

                        // Cleared before the result is examined, so a later MSG_CANCEL no longer
                        // targets a finished downloader.
                        mFWDownloader = null

                        // Success requires both result 0 and exitPending 0, and exitPending 1
                        // means cancel whatever the result is; anything else is a failure. mState
                        // changes before MSG_START_UPLOAD is queued, so that message is handled by
                        // the STATE_UPLOAD branch.
                        if (msg.arg1 == 0 && msg.arg2 == 0) {
                            mState = STATE_UPLOAD
                            if (mEventHandler != null) {
                                val message = mEventHandler!!.obtainMessage(
                                    MSG_START_UPLOAD
                                )
                                mEventHandler!!.sendMessage(message)
                            }
                        } else if (msg.arg2 == 1) {

                            // download canceled by the user
                            stopForeground(true)
                            stopSelf()

                        } else {

                            // download failed
                            sendBroadcast(
                                Intent(ACTION_OTA_RESULT)
                                    .putExtra(EXTRA_OTA_RESULT, -1)
                            )
                            stopForeground(true)
                            stopSelf()
                        }
                    }

                    else -> Log.w(TAG, "<-- DOWNLOAD::Unknown message type 0x" + Integer.toHexString(msg.what))
                }

                STATE_UPLOAD -> when (msg.what) {

                    MSG_START_UPLOAD -> {

                        Log.i(TAG, "<-- UPLOAD::MSG_START_UPLOAD")

                        // Announces the step change without progress, as the download start does.
                        sendBroadcast(
                            Intent(ACTION_OTA_PROGRESS)
                                .putExtra(EXTRA_OTA_STEP, STATE_UPLOAD)
                        )

                        mAction = ACTION_OTA_PROGRESS
                        mProgress = OTA_PROGRESS_CURRENT
                        mResult = OTA_NO_RESULT

                        val aNotiMgr = NotificationManagerCompat.from(applicationContext)

                        // Only the title changes here; the bar keeps its last download value until
                        // the first MSG_UPLOADING.
                        mNotiBuilder.setContentTitle(resources.getString(R.string.dialogOTAInstalling_text))

                        aNotiMgr.notify(NOTI_ID, mNotiBuilder.build())

                        mFWUploader = FWUploader(application, applicationContext, mConnectedDevice)

                        if (mFWUploader != null) {

                            // The CRC is set before the listener and start(), so it is in place by
                            // the time onReady calls execute().
                            mFWUploader!!.setCRC(mCRC)
                            mFWUploader!!.setListener(object : FWUploader.Listener {
                                override fun onReady() {
                                    mFWUploader!!.execute()
                                }

                                override fun onProgress(progress: Int) {
                                    if (mEventHandler != null) {
                                        val message =
                                            mEventHandler!!.obtainMessage(MSG_UPLOADING, progress, 0)
                                        mEventHandler!!.sendMessage(message)
                                    }
                                }

                                override fun onCompleted(result: Int, exitPending: Int) {
                                    if (mEventHandler != null) {
                                        val message = mEventHandler!!.obtainMessage(MSG_UPLOAD_FINISHED, result, exitPending)
                                        mEventHandler!!.sendMessage(message)
                                    }
                                }
                            })
                            mFWUploader!!.start()
                            mFWUploader!!.looper
                        }
                    }

                    MSG_CANCEL -> {

                        Log.i(TAG, "<-- UPLOAD::MSG_CANCEL")

                        if (mFWUploader != null) {
                            mFWUploader!!.cancel()
                        } else {
                            stopForeground(true)
                            stopSelf()
                        }
                    }

                    MSG_TRY_AGAIN -> {

                        Log.i(TAG, "<-- UPLOAD::MSG_TRY_AGAIN")

                        // Returning to STATE_DOWNLOAD before MSG_START_DOWNLOAD is queued makes a
                        // retry repeat the whole download, not just the upload.
                        mState = STATE_DOWNLOAD
                        if (mEventHandler != null) {
                            val message = mEventHandler!!.obtainMessage(MSG_START_DOWNLOAD, mDownloadUrl)
                            mEventHandler!!.sendMessage(message)
                        }
                    }

                    MSG_UPLOADING -> {

                        // Only every tenth percent is logged; the broadcast and the notification
                        // still update for every value.
                        if (msg.arg1 % 10 == 0) {
                            Log.i(TAG, "<-- UPLOAD::MSG_UPLOADING(progress: " + msg.arg1 + "%)")
                        }
                        // The upload fills points 10..100: arg1 0 gives 10, arg1 50 gives
                        // 50*90/100 + 10 = 55, and arg1 100 gives 100.
                        val aProgress = (msg.arg1 * OTA_STEP_UPLOAD) / OTA_PROGRESS_MAX + OTA_STEP_DOWNLOAD

                        sendBroadcast(
                            Intent(ACTION_OTA_PROGRESS)
                                .putExtra(EXTRA_OTA_STEP, STATE_UPLOAD)
                                .putExtra(EXTRA_OTA_PROGRESS, aProgress)
                        )

                        mAction = ACTION_OTA_PROGRESS
                        mProgress = aProgress
                        mResult = OTA_NO_RESULT

                        val aNotiMgr = NotificationManagerCompat.from(applicationContext)

                        mNotiBuilder.setProgress(100, aProgress,false)
                        mNotiBuilder.setContentText(aProgress.toString() + "%")

                        aNotiMgr.notify(NOTI_ID, mNotiBuilder.build())
                    }

                    MSG_UPLOAD_FINISHED -> {

                        Log.i(TAG, "<-- UPLOAD::MSG_UPLOAD_FINISHED (result: " + msg.arg1 + ", exitPending: " + msg.arg2 + ")")

                        // Cleared so that a later MSG_CANCEL in this state stops the service
                        // directly.
                        mFWUploader = null
                        if (msg.arg1 == 0 && msg.arg2 == 0) {

                            if (mBleWrapper != null) {
                                // The listener is set again before sendScheduleOTA(0), so any
                                // response to that call is routed into this handler.
                                mBleWrapper!!.setListener(mBleListener)
                                mBleWrapper!!.sendScheduleOTA(0)
                            }

                            // Saved with commit(), which writes synchronously, so the values are
                            // stored before the success broadcast goes out.
                            val prefEditor = mSharedPref.edit()

                            prefEditor.putBoolean("pref_key_fw_updated", true)
                            // KK is the hour as 0..11, paired with the a marker for AM/PM,
                            // formatted in the default locale.
                            prefEditor.putString(
                                "pref_key_fw_updated_date",
                                SimpleDateFormat("dd MMM yyyy KK:mm a").format(Date())
                            )

                            // An empty string is stored instead of null when no device is known.
                            if (mConnectedDevice != null) {
                                prefEditor.putString("pref_key_fw_updated_device_mac", mConnectedDevice?.mac)
                            } else {
                                prefEditor.putString("pref_key_fw_updated_device_mac", "")
                            }
                            prefEditor.commit()

                            sendBroadcast(
                                Intent(ACTION_OTA_RESULT)
                                    .putExtra(EXTRA_OTA_RESULT, 0)
                            )

                            // Final state: the action switches to the result broadcast and
                            // progress returns to the -999 sentinel.
                            mAction = ACTION_OTA_RESULT
                            mProgress = OTA_NO_PROGRESS
                            mResult = 0

                            val aNotiMgr = NotificationManagerCompat.from(applicationContext)

                            // The same notification is updated with the success title; the bar
                            // keeps its last value.
                            mNotiBuilder.setContentTitle(resources.getString(R.string.dialogOTASucc_text))
                            aNotiMgr.notify(NOTI_ID, mNotiBuilder.build())

                            if (mEventHandler != null) {
                                // Stopping is posted 500 ms later on this handler rather than done
                                // inline, so the success notification is shown before
                                // stopForeground(true) removes it; onDestroy's
                                // removeCallbacksAndMessages would drop this runnable if the
                                // service were destroyed first.
                                mEventHandler!!.postDelayed(
                                    object : Runnable {
                                        override fun run() {
                                            stopForeground(true)
                                            stopSelf()
                                        }
                                    },
                                    500L
                                )
                            }

                        } else if (msg.arg2 == 1) {

                            // update canceled by the user
                            stopForeground(true)
                            stopSelf()

                        } else {

                            // update failed
                            sendBroadcast(
                                Intent(ACTION_OTA_RESULT)
                                    .putExtra(EXTRA_OTA_RESULT, -1)
                            )

                            stopForeground(true)
                            stopSelf()
                        }
                    }

                    else -> Log.w(TAG, "<-- UPLOAD::Unknown message type 0x" + Integer.toHexString(msg.what))
                }
            }
        }
    }
}
