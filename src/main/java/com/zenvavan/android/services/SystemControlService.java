/*
 * Runs a Bluetooth LE device-control state machine as an Android service. Client calls, start
 * intents, wrapper callbacks and a Bluetooth-off receiver all become Messages on one EventHandler,
 * and handleMessage picks the action first by mState and then by msg.what. Requests go down to the
 * BleWrapper. The wrapper's results come back through its listener, update the shared SantiLab
 * device list, and go out to the app as broadcasts that mostly carry that list. The usual path
 * runs IDLE, SCAN, CONNECT on connect success, INIT between the init start and end events,
 * CONNECT_SCAN while scanning with a device connected, and DISCONNECT after link loss. After init
 * ends, analog reads, callback registrations and a firmware version check are scheduled, and each
 * analog reading is checked for low battery and temperature.
 */
package com.zenvavan.android.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.clj.BleWrapper;
import com.clj.fastble.data.BleDevice;
import com.clj.model.AnalogData;
import com.clj.model.FileSystemInfo;
import com.zenvavan.android.R;
import com.zenvavan.android.ota.VersionBundle;
import com.zenvavan.android.ota.VersionChecker;
import com.zenvavan.android.santilib.model.Santi;
import com.zenvavan.android.santilib.model.SantiLab;

import java.util.ArrayList;

/**
 * Bound clients reach this instance through LocalBinder. The public methods that trigger work only
 * post a message and return, so their effect depends on the state the handler is in when it takes
 * the message off the queue. The getters instead read the wrapper or SantiLab directly on the
 * calling thread.
 */
public class SystemControlService extends Service {
    private static final String TAG = "SystemControlService";

    /**
     * Repeat period of the low-battery broadcast: with a value of 4, showLowBatteryAlert sends on
     * the 1st, 5th, 9th and later every 4th consecutive low reading.
     */
    private static final int MAX_LOW_BATTERY_ALERT_CNT = 4;

    /**
     * Obtained in onCreate from BleWrapper.get with the Application. Scans, connects, reads and
     * callback registrations all go through it, and its getConnectedDevice is what the handlers
     * consult to see whether a link is up.
     */
    private BleWrapper mBleWrapper;
    /**
     * Held so that onDestroy can pass the same listener object to unsetListener.
     */
    private BleWrapper.Listener mBleListener;
    /**
     * Single queue that serializes all state-machine work. It is set to null in onDestroy, so the
     * posting public methods may only be called between onCreate and onDestroy.
     */
    private EventHandler mEventHandler;
    /**
     * Settings file read for the temperature-warning switch and range, and for the
     * firmware-updated flag, date and device MAC that the version check clears.
     */
    private SharedPreferences mSharedPref;
    /**
     * Separate settings file, consulted only for the OTA test-API switch passed to VersionChecker.
     */
    private SharedPreferences mSharedPrefHiddenMenu;
    private BleDevice mConnectedDevice;
    /**
     * Counts consecutive low-battery readings since the last alert broadcast. At 0, the next low
     * reading broadcasts at once.
     */
    private int mLowBatteryAlertCnt = 0;
    private boolean mIsBleServiceChanged = false;

    /**
     * Created 1500 ms after init ends, and set back to null in its own onComplete.
     */
    private VersionChecker mVersionChecker;

    /**
     * Holds one of the STATE_ values. It is written only in onCreate and in handleMessage.
     */
    private int mState;

    /**
     * Listens for adapter power changes. Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mBluetoothReceiver = null;
    private IntentFilter mBluetoothIntentFilter = null;

    /**
     * Broadcast messages, BleService to Client
     */
    public static final String ACTION_INIT_START                    = "com.zenvavan.android.ACTION_INIT_START";
    /**
     * INIT_START and INIT_END bracket STATE_INIT. INIT_END carries the connected device under
     * EXTRA_BLEDEVICE, and that device may be null.
     */
    public static final String ACTION_INIT_END                      = "com.zenvavan.android.ACTION_INIT_END";
    /**
     * The three scan broadcasts all carry the SantiLab list, nested in a Bundle stored under
     * EXTRA_BLEDEVICES.
     */
    public static final String ACTION_SCAN_STARTED                  = "com.zenvavan.android.ACTION_SCAN_STARTED";
    public static final String ACTION_SCAN_ON_SCANNING              = "com.zenvavan.android.ACTION_SCAN_ON_SCANNING";
    public static final String ACTION_SCAN_FINISHED                 = "com.zenvavan.android.ACTION_SCAN_FINISHED";
    /**
     * CONNECT_STARTED has no extras. SUCCESS, DISCONNECTED and FAIL carry the device under
     * EXTRA_BLEDEVICE plus the nested list.
     */
    public static final String ACTION_CONNECT_STARTED               = "com.zenvavan.android.ACTION_CONNECT_STARTED";
    public static final String ACTION_CONNECT_SUCCESS               = "com.zenvavan.android.ACTION_CONNECT_SUCCESS";
    public static final String ACTION_CONNECT_DISCONNECTED          = "com.zenvavan.android.ACTION_CONNECT_DISCONNECTED";
    public static final String ACTION_CONNECT_FAIL                  = "com.zenvavan.android.ACTION_CONNECT_FAIL";
    /**
     * Carries the FileSystemInfo plus the nested list. Its space value has already been divided by
     * 1,000,000 when the connected device was found in SantiLab.
     */
    public static final String ACTION_FILE_SYSTEM_RECEIVED          = "com.zenvavan.android.ACTION_FILE_SYSTEM_RECEIVED";
    /**
     * Sent after INIT_END instead of the delayed reads and registrations, when the init-end
     * message has arg1 0xFFFFFFFF and arg2 1.
     */
    public static final String ACTION_BLE_SERVICE_CHANGED           = "com.zenvavan.android.ACTION_BLE_SERVICE_CHANGED";
    public static final String ACTION_ANALOG_DATA_RECEIVED          = "com.zenvavan.android.ACTION_ANALOG_DATA_RECEIVED";
    /**
     * Carries the AnalogData that triggered it. How often it is sent is governed by
     * mLowBatteryAlertCnt.
     */
    public static final String ACTION_LOW_BATTERY_ALERT             = "com.zenvavan.android.ACTION_LOW_BATTERY_ALERT";
    /**
     * NEW_FW_VERSION_FOUND carries the device and a VersionBundle. FW_UPDATED carries the stored
     * update date.
     */
    public static final String ACTION_NEW_FW_VERSION_FOUND          = "com.zenvavan.android.ACTION_NEW_FW_VERSION_FOUND";
    public static final String ACTION_FW_UPDATED                    = "com.zenvavan.android.ACTION_FW_UPDATED";
    public static final String ACTION_SOUND_MOTION_DATA_RECEIVED    = "com.zenvavan.android.ACTION_SOUND_MOTION_DATA_RECEIVED";


    /**
     * Int extra on a start intent naming the MSG_ code to post. onStartCommand posts nothing for
     * intents that lack it.
     */
    public static final String EXTRA_REQUEST                        = "EXTRA_REQUEST";
    public static final String EXTRA_BLEDEVICE                      = "EXTRA_BLEDEVICE";
    /**
     * Used at two levels: as the Intent extra key of a Bundle, and inside that Bundle as the key
     * of the Santi list. Receivers therefore call getBundleExtra and then getParcelableArrayList
     * with this same key.
     */
    public static final String EXTRA_BLEDEVICES                     = "EXTRA_BLEDEVICES";
    /**
     * FileSystemInfo and AnalogData go into the Intent directly, not inside a Bundle.
     */
    public static final String EXTRA_FILESYSTEM_INFO                = "EXTRA_FILESYSTEM_INFO";
    public static final String EXTRA_ANALOG_DATA                    = "EXTRA_ANALOG_DATA";
    public static final String EXTRA_FW_VERSION                     = "EXTRA_FW_VERSION";
    /**
     * Taken from the pref_key_fw_updated_date setting. It is an empty string when none was stored.
     */
    public static final String EXTRA_FW_UPDATED_DATE                = "EXTRA_FW_UPDATED_DATE";
    public static final String EXTRA_SOUND_MOTION_DATA              = "EXTRA_SOUND_MOTION_DATA";

    /**
     * [State] Initial state
     */
    private static final int STATE_IDLE         = 0x01;
    /**
     * [State] Scanning for devices
     */
    private static final int STATE_SCAN         = 0x02;
    /**
     * [State] Scanning while a device is connected
     */
    private static final int STATE_CONNECT_SCAN = 0x03;
    /**
     * [State] Connected to device
     */
    private static final int STATE_CONNECT      = 0x04;
    private static final int STATE_CONNECT_POST = 0x05;
    /**
     * [State] Device disconnected
     */
    private static final int STATE_DISCONNECT   = 0x06;
    /**
     * [State] Device initialisation in progress
     */
    private static final int STATE_INIT         = 0x07;

    /**
     * [Msg] Init request
     */
    public static final int MSG_INIT                = 0x00;

    /**
     * [Msg] Start scan request
     */
    public static final int MSG_SCAN_START          = 0x01;

    /**
     * [Msg] Stop scan request
     */
    public static final int MSG_SCAN_STOP           = 0x02;

    /**
     * [Msg] Connect device request
     */
    public static final int MSG_CONNECT_CONNECT     = 0x03;

    /**
     * [Msg] Disconnect device request
     */
    public static final int MSG_CONNECT_DISCONNECT  = 0x04;

    /**
     * [Msg] OTA scheduled request
     */
    public static final int MSG_OTA_SCHEDULED       = 0x05;

    /**
     * [Msg] OTA connect request
     */
    public static final int MSG_OTA_CONNECT         = 0x06;

    /**
     * [Msg] Trigger Get Analog data request
     */
    public static final int MSG_GET_ANALOG_DATA     = 0x07;

    /**
     * [Msg] Broadcast the current scan list request
     */
    public static final int MSG_SEND_ON_SCANNING     = 0x08;


    /**
     * Sets up the handler, the wrapper listener, the settings, the notification channel and the
     * Bluetooth receiver, in that order. The handler exists before the listener is installed, so
     * wrapper callbacks always have a queue to go to.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate()");

        // Every new service instance starts idle, even when the wrapper already reports a
        // connected device.
        mState = STATE_IDLE;

        // A service's onCreate runs on the main thread, whose looper exists, so the handler
        // normally uses the main looper.
        Looper myLooper = Looper.myLooper();
        if (myLooper != null) {
            mEventHandler = new EventHandler(myLooper);
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                mEventHandler = new EventHandler(mainLooper);
            } else {
                // With no looper the handler stays null, and the listener then drops every wrapper
                // event.
                mEventHandler = null;
            }
        }

        // The wrapper is obtained with the Application rather than the service as its context.
        mBleWrapper = BleWrapper.get(getApplication());
        mConnectedDevice = mBleWrapper.getConnectedDevice();

        // Each wrapper event is re-posted with its what, arg1, arg2 and obj unchanged. Wrapper
        // WHAT_ codes and this class's MSG_ codes therefore share one msg.what space in
        // handleMessage and must not collide.
        mBleListener = new BleWrapper.Listener() {
            @Override
            public void onResponse(int response, int arg1, int arg2, Object obj) {
                // Events that still arrive after onDestroy has nulled the handler are dropped
                // here.
                if (mEventHandler != null) {
                    Message msg = mEventHandler.obtainMessage(response, arg1, arg2, obj);
                    mEventHandler.sendMessage(msg);
                }
            }
        };
        mBleWrapper.setListener(mBleListener);

        // The temperature and firmware-update keys read later live in the first file; the OTA test
        // switch lives in the second.
        mSharedPref = getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE);
        mSharedPrefHiddenMenu = getSharedPreferences("pref_key_file_hidden_menu", Context.MODE_PRIVATE);

        AlertNotifications.Companion.createNotificationChannel(this);

        // Only ACTION_STATE_CHANGED is filtered, so the receiver sees adapter power changes and
        // nothing else.
        mBluetoothIntentFilter = new IntentFilter();
        //List of actions to filter
        mBluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        mBluetoothReceiver = new BluetoothBroadcastReceiver();
        registerReceiver(mBluetoothReceiver, mBluetoothIntentFilter);

        // deleteChannels runs only on O and later. The connect and disconnect notifications are
        // posted later by the handler through the same helper.
        if (!SystemControlHandleNotifications.isPreAndroidO()) {
            SystemControlHandleNotifications.O.deleteChannels(this);
        }
    }

    /**
     * Lets components drive the state machine with startService. The request is queued like a
     * bound client's call, and the intent itself becomes msg.obj.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg;
        int request;

        super.onStartCommand(intent, flags, startId);

        Log.d(TAG, "onStartCommand()");

        // The default 0xFFFFFFFF - 998 marks a missing extra. Any other value, including
        // MSG_INIT's 0, is posted as msg.what.
        request = intent.getIntExtra(EXTRA_REQUEST, 0xFFFFFFFF - 998);
        if (request != (0xFFFFFFFF - 998)) {
            msg = mEventHandler.obtainMessage(request, intent);
            mEventHandler.sendMessage(msg);
        }

        // With START_NOT_STICKY, a killed service is not recreated just to resume, and this intent
        // is not redelivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * Every bind gets the same LocalBinder, so all clients share this one state machine.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return mBinder;
    }

    /**
     * Shuts down in an order that keeps stale work from running. The listener is removed first so
     * no new events are queued. Then pending messages and delayed runnables are dropped, such as
     * the post-init reads, the registration retries and the Bluetooth-off check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");

        mBleWrapper.unsetListener(mBleListener);

        // A null token removes every pending message and every posted Runnable on this handler.
        mEventHandler.removeCallbacksAndMessages(null);
        mEventHandler = null;

        unregisterReceiver(mBluetoothReceiver);
    }

    /**
     * In-process binding: a client casts the IBinder from onServiceConnected to LocalBinder and
     * calls getService to use the public methods directly.
     */
    public class LocalBinder extends Binder {
        public SystemControlService getService() {
            return SystemControlService.this;
        }
    }
    private final IBinder mBinder = new SystemControlService.LocalBinder();

    /**
     * Handler bound to the looper chosen in onCreate. Every state transition after onCreate
     * happens inside it.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        /**
         * Two-level dispatch: the outer switch picks the state, and the inner switch picks the
         * event. Most states log unlisted messages as unknown and ignore them; CONNECT instead
         * falls through to CONNECT_SCAN. Several cases change mState and then post MSG_SCAN_START
         * again, so the same request is handled a second time under the new state.
         */
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            Bundle bundle;

            switch (mState) {
                case STATE_IDLE:
                    switch (msg.what) {
                        // Starting from idle wipes the device list and any existing connection
                        // before a fresh scan. cancelScan comes before setScanRule and startScan,
                        // so a scan already running is stopped before the new one begins.
                        case MSG_SCAN_START:
                            Log.i(TAG, "<-- IDLE::MSG_START_SCAN");
                            mState = STATE_SCAN;
                            SantiLab.Companion.get().clear();
                            mBleWrapper.disconnectAllDevice();
                            mBleWrapper.cancelScan();
                            mBleWrapper.setScanRule();
                            mBleWrapper.startScan();
                            break;
                        // Connects straight to the given device without scanning. The state moves
                        // to SCAN, whose cases handle the connect started, success and fail
                        // events.
                        case MSG_OTA_CONNECT:
                            Log.i(TAG, "<-- IDLE::MSG_OTA_CONNECT");
                            mState = STATE_SCAN;
                            mBleWrapper.connectDevice((BleDevice) msg.obj);
                            break;
                        default:
                            Log.w(TAG, "<-- IDLE::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;
                // Scanning with no device connected. Here a connect success is the only event that
                // changes the state.
                case STATE_SCAN:
                    switch (msg.what) {
                        // A repeated start restarts the scan exactly as from IDLE, clearing the
                        // list again while the state stays SCAN.
                        case MSG_SCAN_START:
                            Log.i(TAG, "<-- SCAN::MSG_START_SCAN");
                            Log.d(TAG, "[SCAN] scanState: " + (mBleWrapper.getScanState().getCode() == -1 ? "IDLE" : "SCANNING"));
                            SantiLab.Companion.get().clear();
                            mBleWrapper.disconnectAllDevice();
                            mBleWrapper.cancelScan();
                            mBleWrapper.setScanRule();
                            mBleWrapper.startScan();
                            break;
                        // Stopping only cancels the scan. The state stays SCAN, so later connect
                        // results and scan requests are still handled here.
                        case MSG_SCAN_STOP:
                            Log.i(TAG, "<-- SCAN::MSG_SCAN_STOP");
                            mBleWrapper.cancelScan();
                            break;
                        // Any running scan is cancelled before the connect is issued. The outcome
                        // is handled by this state's WHAT_CONNECT_ cases.
                        case MSG_CONNECT_CONNECT:
                            Log.i(TAG, "<-- SCAN::MSG_CONNECT_CONNECT");
                            mBleWrapper.cancelScan();
                            BleDevice aDevice = (BleDevice) msg.obj;
                            mBleWrapper.connectDevice(aDevice);
                            break;
                        // Rebroadcasts the current list on request, without touching the scan.
                        case MSG_SEND_ON_SCANNING:
                            Log.i(TAG, "<-- SCAN::MSG_SEND_ON_SCANNING");

                            intent = new Intent(ACTION_SCAN_ON_SCANNING);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);

                            break;
                        case BleWrapper.WHAT_SCAN_STARTED:
                            Log.i(TAG, "<-- SCAN::WHAT_SCAN_STARTED");
                            intent = new Intent(ACTION_SCAN_STARTED);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);
                            break;
                        // Runs for each scan result, repeats included. A device is added only when
                        // getPos returns -999 for it, so a device reported many times appears
                        // once, and the full list is broadcast every time.
                        case BleWrapper.WHAT_SCAN_ON_SCANNING:
                            Log.i(TAG, "<-- SCAN::WHAT_SCAN_ON_SCANNING");
                            BleDevice aInputDevice = (BleDevice) msg.obj;
                            if (SantiLab.Companion.get().getPos(aInputDevice) == -999) {
                                Santi aInputSanti = new Santi(aInputDevice.getName(), aInputDevice.getMac(), 0, 0, 0, aInputDevice);
                                SantiLab.Companion.get().addSanti(aInputSanti);
                                Log.d(TAG,"New Santi added:" + aInputDevice.getDevice());

                                /** Find if connected device which has already broadcasting and update it's connected status **/
                                BleDevice aConnectedDevice = mBleWrapper.getConnectedDevice();
                                // After an addition, the wrapper's connected device, if listed, is
                                // flagged connected again so the broadcast below shows it.
                                if (aConnectedDevice != null) {
                                    int aPosition = SantiLab.Companion.get().getPos(aConnectedDevice);
                                    if (aPosition != -999) {
                                        Log.d(TAG,"Found connected device(aPosition: ${aPosition}, device: ${aConnectedDevice.device})");
                                        SantiLab.Companion.get().getSanti(aPosition).setConnected(1);
                                    }
                                }
                            }

                            Log.d(TAG,"Available Santi count: " + SantiLab.Companion.get().getCount());

                            intent = new Intent(ACTION_SCAN_ON_SCANNING);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);
                            break;
                        // Scan end leaves the state at SCAN and just broadcasts the final list.
                        case BleWrapper.WHAT_SCAN_FINISHED:
                            Log.i(TAG, "<-- SCAN::WHAT_SCAN_FINISHED");
                            intent = new Intent(ACTION_SCAN_FINISHED);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);
                            break;
                        case BleWrapper.WHAT_CONNECT_STARTED:
                            Log.i(TAG, "<-- SCAN::WHAT_CONNECT_STARTED)");
                            intent = new Intent(ACTION_CONNECT_STARTED);
                            sendBroadcast(intent);
                            break;
                        // Success moves to CONNECT, where the init events that follow are handled
                        // and lead on to INIT.
                        case BleWrapper.WHAT_CONNECT_SUCCESS:
                            Log.i(TAG, "<-- SCAN::WHAT_CONNECT_SUCCESS(" + ((BleDevice) msg.obj).getDevice() + ")");
                            mState = STATE_CONNECT;

                            SantiLab.Companion.get().setIsBluetoothSettingsDialogPopedUp(false);
                            BleDevice aConnectSuccessDevice = (BleDevice) msg.obj;
                            // getSanti returns null for a device not yet listed, for example one
                            // reached through MSG_OTA_CONNECT from IDLE without a scan. An entry
                            // is therefore created before it is flagged below.
                            if (SantiLab.Companion.get().getSanti(aConnectSuccessDevice) == null) {
                                Santi aNewSanti = new Santi(aConnectSuccessDevice.getName(), aConnectSuccessDevice.getMac(), 0, 0, 0, aConnectSuccessDevice);
                                SantiLab.Companion.get().addSanti(aNewSanti);
                                Log.e(TAG, aConnectSuccessDevice.getMac() + " does NOT exits in SantiLab, so it is just ADDED!");
                            }

                            // The wrapper's connected device is what biIsConnected,
                            // getConnectedDevice and later handlers read, so it is set before the
                            // broadcast.
                            mBleWrapper.setConnectedDevice(aConnectSuccessDevice);

                            // Flags are cleared first, so the device just connected is the one
                            // left marked.
                            SantiLab.Companion.get().clearAllConnected();
                            SantiLab.Companion.get().getSanti(aConnectSuccessDevice).setConnected(1);

                            intent = new Intent(ACTION_CONNECT_SUCCESS);
                            intent.putExtra(EXTRA_BLEDEVICE, aConnectSuccessDevice);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);

                            // The helper chooses the pre-O or the O notification path by platform
                            // version.
                            if (SystemControlHandleNotifications.isPreAndroidO()) {
                                SystemControlHandleNotifications.PreO.createNotification(SystemControlService.this);
                            } else {
                                SystemControlHandleNotifications.O.createNotification(SystemControlService.this);
                            }

                            // checkIfServiceChanged is called after each successful connect, in
                            // SCAN and in DISCONNECT alike.
                            mBleWrapper.checkIfServiceChanged();
                            break;
                        // msg.obj may be null, or may hold a device whose getDevice is null. The
                        // log lines cover both cases, and the broadcast passes obj through as it
                        // is.
                        case BleWrapper.WHAT_CONNECT_FAIL:
                            if (msg.obj != null) {
                                if (((BleDevice) msg.obj).getDevice() != null) {
                                    Log.i(TAG, "<-- SCAN::WHAT_CONNECT_FAIL(" + ((BleDevice) msg.obj).getDevice() + ")");
                                } else {
                                    Log.i(TAG, "<-- SCAN::WHAT_CONNECT_FAIL");
                                }
                            } else {
                                Log.i(TAG, "<-- SCAN::WHAT_CONNECT_FAIL");
                            }

                            BleDevice aConnectFailDevice = (BleDevice) msg.obj;
                            intent = new Intent(ACTION_CONNECT_FAIL);
                            intent.putExtra(EXTRA_BLEDEVICE, aConnectFailDevice);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);
                            break;
                        default:
                            Log.w(TAG, "<-- SCAN::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;
                // Connected, with no scan running. Each case here ends with return instead of
                // break, because a break out of the inner switch would run into the CONNECT_SCAN
                // block below.
                case STATE_CONNECT:
                    switch (msg.what) {
                        // The state changes first and the request is posted again, so the
                        // re-queued MSG_SCAN_START runs the CONNECT_SCAN case.
                        case MSG_SCAN_START:
                            Log.i(TAG, "<-- CONNECT::MSG_START_SCAN");
                            mState = STATE_CONNECT_SCAN;
                            msg = mEventHandler.obtainMessage(MSG_SCAN_START);
                            mEventHandler.sendMessage(msg);
                            return;
                        // The disconnect request leaves mState at CONNECT; the state changes only
                        // when a WHAT_CONNECT_DISCONNECTED event arrives. The notification
                        // switches to the disconnected one right away.
                        case MSG_CONNECT_DISCONNECT:
                            Log.i(TAG, "<-- CONNECT::MSG_CONNECT_DISCONNECT");
                            mBleWrapper.disconnectAllDevice();
                            stopForeground(true);
                            if (SystemControlHandleNotifications.isPreAndroidO()) {
                                SystemControlHandleNotifications.PreO.createNotificationDisconnected(SystemControlService.this);
                            } else {
                                SystemControlHandleNotifications.O.createNotificationDisconnected(SystemControlService.this);
                            }
                            return;
                        // Drops straight to IDLE and forgets the connected device, without calling
                        // disconnect on the wrapper and without a broadcast. From IDLE, otaConnect
                        // can then connect again.
                        case MSG_OTA_SCHEDULED:
                            Log.i(TAG, "<-- CONNECT::MSG_OTA_SCHEDULED");
                            mState = STATE_IDLE;
                            mBleWrapper.setConnectedDevice(null);

                            // The position is looked up only for the log line.
                            BleDevice aOtaDevice = (BleDevice) msg.obj;
                            int aOtaDevicePos = SantiLab.Companion.get().getPos(aOtaDevice);
                            Log.d(TAG,"Disconnected device position: " + aOtaDevicePos);
                            SantiLab.Companion.get().clearAllConnected();
                            stopForeground(true);
                            if (SystemControlHandleNotifications.isPreAndroidO()) {
                                SystemControlHandleNotifications.PreO.createNotificationDisconnected(SystemControlService.this);
                            } else {
                                SystemControlHandleNotifications.O.createNotificationDisconnected(SystemControlService.this);
                            }
                            return;
                        // The reading comes back later as WHAT_ANALOG_DATA_RECEIVED.
                        case MSG_GET_ANALOG_DATA:
                            Log.i(TAG, "<-- CONNECT::MSG_GET_ANALOG_DATA");
                            mBleWrapper.readAnalogueData2();
                            return;
                        // Each reading is broadcast first and then checked for low battery and
                        // temperature, so receivers get the data even when an alert follows.
                        case BleWrapper.WHAT_ANALOG_DATA_RECEIVED:
                            Log.i(TAG,"<-- CONNECT::WHAT_ANALOG_DATA_RECEIVED");
                            intent = new Intent(ACTION_ANALOG_DATA_RECEIVED);
                            intent.putExtra(EXTRA_ANALOG_DATA, (AnalogData)msg.obj);
                            sendBroadcast(intent);
                            showLowBatteryAlert((AnalogData)msg.obj);
                            showTemperatureWarningNoti((AnalogData)msg.obj);
                            return;
                        // A failed callback registration is retried after 300 ms. Each further
                        // failure event schedules one more retry, with no count limit here.
                        case BleWrapper.WHAT_REGISTER_AUDIO_CALLBACK_FAIL:
                            Log.e(TAG,"<-- CONNECT::WHAT_REGISTER_AUDIO_CALLBACK_FAIL");
                            mEventHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBleWrapper.registerAudioCallbacks();
                                }
                            }, 300);
                            return;
                        case BleWrapper.WHAT_REGISTER_LED_CALLBACK_FAIL:
                            Log.e(TAG,"<-- CONNECT::WHAT_REGISTER_LED_CALLBACK_FAIL");
                            mEventHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBleWrapper.registerLEDCallbacks();
                                }
                            }, 300);
                            return;
                        // On link loss the state becomes DISCONNECT. The wrapper record and the
                        // connected flags are cleared before the list is broadcast, so the
                        // broadcast shows no device connected.
                        case BleWrapper.WHAT_CONNECT_DISCONNECTED:
                            Log.i(TAG, "<-- CONNECT::BleWrapper.WHAT_CONNECT_DISCONNECTED ");
                            mState = STATE_DISCONNECT;
                            mBleWrapper.setConnectedDevice(null);

                            BleDevice aDisconnectedDevice = (BleDevice) msg.obj;
                            int aDisconnectedPos = SantiLab.Companion.get().getPos(aDisconnectedDevice);
                            Log.d(TAG,"Disconnected device position: " + aDisconnectedPos);
                            SantiLab.Companion.get().clearAllConnected();

                            intent = new Intent(ACTION_CONNECT_DISCONNECTED);
                            intent.putExtra(EXTRA_BLEDEVICE, aDisconnectedDevice);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);

                            // stopForeground(true) also removes the ongoing notification before
                            // the disconnected one is posted.
                            stopForeground(true);

                            if (SystemControlHandleNotifications.isPreAndroidO()) {
                                SystemControlHandleNotifications.PreO.createNotificationDisconnected(SystemControlService.this);
                            } else {
                                SystemControlHandleNotifications.O.createNotificationDisconnected(SystemControlService.this);
                            }
                            return;
                        // Init can start only from CONNECT. In every other state WHAT_INIT_START
                        // is logged as unknown.
                        case BleWrapper.WHAT_INIT_START:
                            Log.i(TAG, "<-- CONNECT::WHAT_INIT_START");
                            mState = STATE_INIT;
                            intent = new Intent(ACTION_INIT_START);
                            sendBroadcast(intent);
                            return;
                        // Unmatched messages break out of the inner switch only, and with no break
                        // after it control drops into the CONNECT_SCAN case while mState stays
                        // CONNECT. For example, MSG_SCAN_STOP received in CONNECT cancels the scan
                        // and sets CONNECT again.
                        default:
                            // Other messages are handled as in CONNECT_SCAN
                            break;
                    }
                // Scanning while a device stays connected. Scan end or a stop request returns to
                // CONNECT, and link loss goes to DISCONNECT.
                case STATE_CONNECT_SCAN:
                    switch (msg.what) {
                        case MSG_SCAN_START:
                            Log.i(TAG, "<-- CONNECT_SCAN::MSG_START_SCAN");
                            // Keeps the connected device's entry across the list wipe. A copy with
                            // the same name, MAC, file count, space, connected flag and device is
                            // made before clear and added back after it, so the new scan starts
                            // with only that entry.
                            BleDevice aBeforeScanSantiBleDevice = mBleWrapper.getConnectedDevice();
                            Santi aTmpSanti = null;
                            if (aBeforeScanSantiBleDevice != null && SantiLab.Companion.get().getSanti(aBeforeScanSantiBleDevice) != null) {
                                Santi aBeforeScanSanti = SantiLab.Companion.get().getSanti(aBeforeScanSantiBleDevice);
                                if (aBeforeScanSanti != null) {
                                    aTmpSanti = new Santi(aBeforeScanSanti.getName(), aBeforeScanSanti.getMac(), aBeforeScanSanti.getFileCnt(), aBeforeScanSanti.getAvailableSpace(), aBeforeScanSanti.getConnected(), aBeforeScanSanti.getBleDevice());
                                }
                            }
                            SantiLab.Companion.get().clear();
                            if (aTmpSanti != null) {
                                SantiLab.Companion.get().addSanti(aTmpSanti);
                            }

                            // With a device connected, the scan restarts without disconnecting.
                            // Otherwise the request goes to SCAN, whose MSG_SCAN_START also
                            // disconnects all devices and clears the list again.
                            if (aBeforeScanSantiBleDevice != null) {
                                Log.d(TAG, "Santi is already connected");
                                Log.d(TAG, "[CONNECT_SCAN] scanState: " + (mBleWrapper.getScanState().getCode() == -1 ? "IDLE" : "SCANNING"));
                                mBleWrapper.cancelScan();
                                mBleWrapper.setScanRule();
                                mBleWrapper.startScan();
                            } else {
                                Log.d(TAG, "No Santi is connected");
                                mState = STATE_SCAN;
                                msg = mEventHandler.obtainMessage(MSG_SCAN_START);
                                mEventHandler.sendMessage(msg);
                            }
                            break;
                        // Returns to CONNECT. The same code also runs for a stop received in
                        // CONNECT through the fall-through.
                        case MSG_SCAN_STOP:
                            Log.i(TAG, "<-- CONNECT_SCAN::MSG_SCAN_STOP");
                            mState = STATE_CONNECT;
                            mBleWrapper.cancelScan();
                            break;
                        // As in CONNECT, only the disconnect request is made here; the state
                        // changes when the disconnect event comes.
                        case MSG_CONNECT_DISCONNECT:
                            Log.i(TAG, "<-- CONNECT_SCAN::MSG_CONNECT_DISCONNECT");
                            mBleWrapper.disconnectAllDevice();
                            stopForeground(true);

                            if (SystemControlHandleNotifications.isPreAndroidO()) {
                                SystemControlHandleNotifications.PreO.createNotificationDisconnected(SystemControlService.this);
                            } else {
                                SystemControlHandleNotifications.O.createNotificationDisconnected(SystemControlService.this);
                            }
                            break;
                        case MSG_GET_ANALOG_DATA:
                            Log.i(TAG, "<-- CONNECT_SCAN::MSG_GET_ANALOG_DATA");
                            mBleWrapper.readAnalogueData2();
                            break;
                        case MSG_SEND_ON_SCANNING:
                            Log.i(TAG, "<-- CONNECT_SCAN::MSG_SEND_ON_SCANNING");

                            intent = new Intent(ACTION_SCAN_ON_SCANNING);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);

                            break;
                        case BleWrapper.WHAT_SCAN_STARTED:
                            Log.i(TAG, "<-- CONNECT_SCAN::WHAT_SCAN_STARTED");
                            intent = new Intent(ACTION_SCAN_STARTED);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);
                            break;
                        // Same add-once-and-broadcast logic as in SCAN. It also runs for scan
                        // results that reach CONNECT through the fall-through.
                        case BleWrapper.WHAT_SCAN_ON_SCANNING:
                            Log.i(TAG, "<-- CONNECT_SCAN::WHAT_SCAN_ON_SCANNING");
                            BleDevice aInputDevice = (BleDevice) msg.obj;
                            if (SantiLab.Companion.get().getPos(aInputDevice) == -999) {
                                Santi aInputSanti = new Santi(aInputDevice.getName(), aInputDevice.getMac(), 0, 0, 0, aInputDevice);
                                SantiLab.Companion.get().addSanti(aInputSanti);
                                Log.d(TAG,"New Santi added:" + aInputDevice.getDevice());

                                /** Find if connected device which has already broadcasting and update it's connected status **/
                                BleDevice aConnectedDevice = mBleWrapper.getConnectedDevice();

                                if (aConnectedDevice != null) {
                                    int aPosition = SantiLab.Companion.get().getPos(aConnectedDevice);
                                    if (aPosition != -999) {
                                        Log.d(TAG,"Found connected device(aPosition: ${aPosition}, device: ${aConnectedDevice.device})");
                                        SantiLab.Companion.get().getSanti(aPosition).setConnected(1);
                                    }
                                }
                            }

                            Log.d(TAG,"Available Santi count: " + SantiLab.Companion.get().getCount());

                            intent = new Intent(ACTION_SCAN_ON_SCANNING);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);
                            break;
                        // Scan end returns to CONNECT, unlike in SCAN, where the state stays
                        // unchanged.
                        case BleWrapper.WHAT_SCAN_FINISHED:
                            Log.i(TAG, "<-- CONNECT_SCAN::WHAT_SCAN_FINISHED");
                            mState = STATE_CONNECT;
                            intent = new Intent(ACTION_SCAN_FINISHED);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);
                            break;
                        // Same broadcast-then-check order as in CONNECT.
                        case BleWrapper.WHAT_ANALOG_DATA_RECEIVED:
                            Log.i(TAG,"<-- CONNECT_SCAN::WHAT_ANALOG_DATA_RECEIVED");
                            intent = new Intent(ACTION_ANALOG_DATA_RECEIVED);
                            intent.putExtra(EXTRA_ANALOG_DATA, (AnalogData)msg.obj);
                            sendBroadcast(intent);
                            showLowBatteryAlert((AnalogData)msg.obj);
                            showTemperatureWarningNoti((AnalogData)msg.obj);
                            break;
                        case BleWrapper.WHAT_REGISTER_AUDIO_CALLBACK_FAIL:
                            Log.e(TAG,"<-- CONNECT_SCAN::WHAT_REGISTER_AUDIO_CALLBACK_FAIL");
                            mEventHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBleWrapper.registerAudioCallbacks();
                                }
                            }, 300);
                            break;
                        case BleWrapper.WHAT_REGISTER_LED_CALLBACK_FAIL:
                            Log.e(TAG,"<-- CONNECT_SCAN::WHAT_REGISTER_LED_CALLBACK_FAIL");
                            mEventHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBleWrapper.registerLEDCallbacks();
                                }
                            }, 300);
                            break;
                        // Also cancels the running scan before clearing the connection, then does
                        // the same cleanup and broadcast as in CONNECT.
                        case BleWrapper.WHAT_CONNECT_DISCONNECTED:
                            Log.i(TAG, "<-- CONNECT_SCAN::BleWrapper.WHAT_CONNECT_DISCONNECTED");
                            mState = STATE_DISCONNECT;
                            mBleWrapper.cancelScan();
                            mBleWrapper.setConnectedDevice(null);

                            BleDevice aDisconnectedDevice = (BleDevice) msg.obj;
                            int aDisconnectedPos = SantiLab.Companion.get().getPos(aDisconnectedDevice);
                            Log.d(TAG,"Disconnected device position: " + aDisconnectedPos);
                            SantiLab.Companion.get().clearAllConnected();

                            intent = new Intent(ACTION_CONNECT_DISCONNECTED);
                            intent.putExtra(EXTRA_BLEDEVICE, aDisconnectedDevice);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);

                            stopForeground(true);

                            if (SystemControlHandleNotifications.isPreAndroidO()) {
                                SystemControlHandleNotifications.PreO.createNotificationDisconnected(SystemControlService.this);
                            } else {
                                SystemControlHandleNotifications.O.createNotificationDisconnected(SystemControlService.this);
                            }
                            break;
                        default:
                            Log.w(TAG, "<-- CONNECT_SCAN::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;
                // After a link loss. Only the connected flags were cleared, not the list, so a
                // client can reconnect to a listed device without scanning first.
                case STATE_DISCONNECT:
                    switch (msg.what) {
                        // A scan from here goes through SCAN's MSG_SCAN_START, which clears the
                        // list and disconnects all devices first.
                        case MSG_SCAN_START:
                            Log.i(TAG, "<-- DISCONNECT::MSG_START_SCAN");
                            mState = STATE_SCAN;
                            msg = mEventHandler.obtainMessage(MSG_SCAN_START);
                            mEventHandler.sendMessage(msg);
                            break;
                        // Connects without changing state. The result is handled by this state's
                        // WHAT_CONNECT_ cases.
                        case MSG_CONNECT_CONNECT:
                            Log.i(TAG, "<-- DISCONNECT::MSG_CONNECT_CONNECT");
                            BleDevice aConnectDisconnectDevice = (BleDevice) msg.obj;
                            mBleWrapper.connectDevice(aConnectDisconnectDevice);
                            break;
                        case BleWrapper.WHAT_CONNECT_STARTED:
                            Log.i(TAG, "<-- DISCONNECT::WHAT_CONNECT_STARTED");
                            intent = new Intent(ACTION_CONNECT_STARTED);
                            sendBroadcast(intent);
                            break;
                        // Moves to CONNECT and marks the device, as after a connect from SCAN.
                        case BleWrapper.WHAT_CONNECT_SUCCESS:
                            Log.i(TAG, "<-- DISCONNECT::WHAT_CONNECT_SUCCESS(" + ((BleDevice)msg.obj).getDevice() + ")");

                            mState = STATE_CONNECT;
                            SantiLab.Companion.get().setIsBluetoothSettingsDialogPopedUp(false);
                            BleDevice aDisconnectDisconnectSuccessDevice = (BleDevice) msg.obj;
                            mBleWrapper.setConnectedDevice(aDisconnectDisconnectSuccessDevice);

                            SantiLab.Companion.get().clearAllConnected();
                            SantiLab.Companion.get().getSanti(aDisconnectDisconnectSuccessDevice).setConnected(1);

                            intent = new Intent(ACTION_CONNECT_SUCCESS);
                            intent.putExtra(EXTRA_BLEDEVICE, aDisconnectDisconnectSuccessDevice);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);

                            if (SystemControlHandleNotifications.isPreAndroidO()) {
                                SystemControlHandleNotifications.PreO.createNotification(SystemControlService.this);
                            } else {
                                SystemControlHandleNotifications.O.createNotification(SystemControlService.this);
                            }

                            mBleWrapper.checkIfServiceChanged();
                            break;
                        case BleWrapper.WHAT_CONNECT_FAIL:
                            if (msg.obj != null) {
                                if (((BleDevice) msg.obj).getDevice() != null) {
                                    Log.i(TAG, "<-- DISCONNECT::WHAT_CONNECT_FAIL(" + ((BleDevice) msg.obj).getDevice() + ")");
                                } else {
                                    Log.i(TAG, "<-- DISCONNECT::WHAT_CONNECT_FAIL");
                                }
                            } else {
                                Log.i(TAG, "<-- DISCONNECT::WHAT_CONNECT_FAIL");
                            }

                            BleDevice aDisconnectDisconnectFailDevice = (BleDevice) msg.obj;
                            intent = new Intent(ACTION_CONNECT_FAIL);
                            intent.putExtra(EXTRA_BLEDEVICE, aDisconnectDisconnectFailDevice);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);
                            break;
                        // Behaves like MSG_CONNECT_CONNECT in this state.
                        case MSG_OTA_CONNECT:
                            Log.i(TAG, "<-- DISCONNECT::MSG_OTA_CONNECT");
                            mBleWrapper.connectDevice((BleDevice) msg.obj);
                            break;
                        default:
                            Log.w(TAG, "<-- DISCONNECT::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;
                // Entered from CONNECT on WHAT_INIT_START. It is left for CONNECT on
                // WHAT_INIT_END, or for IDLE on link loss.
                case STATE_INIT:
                    switch (msg.what) {
                        case BleWrapper.WHAT_INIT_END:
                            Log.i(TAG, "<-- INIT::WHAT_INIT_END");
                            mState = STATE_CONNECT;
                            // After init, clearAllConnected followed by setConnected leaves the
                            // connected device's entry as the marked one.
                            BleDevice aConnectedDevice = mBleWrapper.getConnectedDevice();
                            if (aConnectedDevice != null) {
                                Log.d(TAG,"Connected device position: " + SantiLab.Companion.get().getPos(aConnectedDevice).intValue());
                                SantiLab.Companion.get().clearAllConnected();
                                SantiLab.Companion.get().getSanti(aConnectedDevice).setConnected(1);
                                Log.d(TAG,"Is connected: " + SantiLab.Companion.get().getSanti(aConnectedDevice).getConnected());
                            }

                            // INIT_END goes out before any follow-up work, and the device it
                            // carries may be null.
                            intent = new Intent(ACTION_INIT_END);
                            intent.putExtra(EXTRA_BLEDEVICE, aConnectedDevice);
                            sendBroadcast(intent);

                            // 0xFFFFFFFF is -1 as a Java int, so this matches arg1 == -1 and arg2
                            // == 1. In that case only ACTION_BLE_SERVICE_CHANGED is sent, and none
                            // of the delayed steps below are scheduled.
                            if ((msg.arg1 == 0xFFFFFFFF) && (msg.arg2 == 1)) {
                                intent = new Intent(ACTION_BLE_SERVICE_CHANGED);
                                intent.putExtra(EXTRA_BLEDEVICE, aConnectedDevice);
                                sendBroadcast(intent);
                            } else {
                                // Follow-up work is timed from when INIT_END is handled: the
                                // analog read at 500 ms, audio callbacks at 1000 ms, LED callbacks
                                // at 1500 ms, and the version check also at 1500 ms. Messages due
                                // at the same time run in posting order, so the LED registration
                                // precedes the version check.
                                mEventHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBleWrapper.readAnalogueData2();
                                    }
                                }, 500);
                                mEventHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBleWrapper.registerAudioCallbacks();
                                    }
                                }, 1000);
                                mEventHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBleWrapper.registerLEDCallbacks();
                                    }
                                }, 1500);
                                // The version-check runnable and its listener capture this value,
                                // so they use the device present at init end, not at check time.
                                BleDevice finalAConnectedDevice = aConnectedDevice;
                                mEventHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The OTA test-API switch comes from the hidden-menu file
                                        // and defaults to false.
                                        Boolean aIsOTATestApiOn = mSharedPrefHiddenMenu.getBoolean("pref_key_hidden_menu_ota_test_api", false);
                                        Log.d(TAG, "aIsOTATestApiOn: " + aIsOTATestApiOn);
                                        mVersionChecker = new VersionChecker(getApplicationContext(), finalAConnectedDevice, aIsOTATestApiOn);
                                        // The checker signals onReady, which runs execute.
                                        // onComplete then either announces a newer version or, on
                                        // the other result path, checks whether a finished update
                                        // for this device still awaits its notice.
                                        mVersionChecker.setListener(new VersionChecker.Listener() {
                                            @Override
                                            public void onReady() {
                                                mVersionChecker.execute();
                                            }

                                            @Override
                                            public void onComplete(int res, int ns, Object obj) {
                                                Log.d(TAG, "VersionChecker::onComplete: arg1: " + res + ", arg2: " + ns);
                                                if (res == 0) {
                                                    if (ns != 1) {
                                                        Intent aIntent = new Intent(ACTION_NEW_FW_VERSION_FOUND);
                                                        aIntent.putExtra(EXTRA_BLEDEVICE, mBleWrapper.getConnectedDevice());
                                                        aIntent.putExtra(EXTRA_FW_VERSION, (VersionBundle)obj);
                                                        sendBroadcast(aIntent);
                                                    }
                                                } else {
                                                    /** Check if firmware is updated **/
                                                    boolean isFWUpdated = mSharedPref.getBoolean("pref_key_fw_updated", false);
                                                    // Missing values read as false and empty strings, so
                                                    // with nothing stored the condition below fails.
                                                    String date = mSharedPref.getString("pref_key_fw_updated_date", "");
                                                    String deviceMac = mSharedPref.getString("pref_key_fw_updated_device_mac", "");
                                                    Log.d(TAG, "is FW updated: " + isFWUpdated + ", date: " + date + ", mac: " + deviceMac);
                                                    Log.d(TAG, "current device mac: " + (finalAConnectedDevice != null ? finalAConnectedDevice.getMac() : null));

                                                    // The notice is produced only when the stored flag
                                                    // is set and its MAC matches the device captured at
                                                    // init end. For any other device the stored values
                                                    // are left as they are.
                                                    if (isFWUpdated == true && finalAConnectedDevice != null && deviceMac.equals(finalAConnectedDevice.getMac())) {
                                                        // All three values are reset and committed before
                                                        // the broadcast, so a stored update is announced
                                                        // once. commit writes synchronously.
                                                        SharedPreferences.Editor editor = mSharedPref.edit();

                                                        editor.putBoolean("pref_key_fw_updated", false);
                                                        editor.putString("pref_key_fw_updated_date", "");
                                                        editor.putString("pref_key_fw_updated_device_mac", "");
                                                        editor.commit();

                                                        Intent aIntent = new Intent(ACTION_FW_UPDATED);
                                                        aIntent.putExtra(EXTRA_FW_UPDATED_DATE, date);
                                                        sendBroadcast(aIntent);
                                                    }
                                                }
                                                // Cleared on both result paths, so each init end
                                                // builds a new checker.
                                                mVersionChecker = null;
                                            }
                                        });
                                        mVersionChecker.start();
                                        mVersionChecker.getLooper();
                                    }
                                }, 1500);
                            }
                            break;
                        // File-system info is accepted only during INIT. In other states it is
                        // logged as unknown.
                        case BleWrapper.WHAT_FILE_SYSTEM_RECEIVED:
                            Log.i(TAG, "<-- INIT::BleWrapper.WHAT_FILE_SYSTEM_RECEIVED");

                            FileSystemInfo aFs = (FileSystemInfo) msg.obj;

                            BleDevice aFsConnectedDevice = mBleWrapper.getConnectedDevice();

                            // The connected device's entry is updated only when it is listed.
                            // Otherwise the info is broadcast with its space unchanged.
                            if (aFsConnectedDevice != null) {
                                int aPosition = SantiLab.Companion.get().getPos(aFsConnectedDevice);
                                if (aPosition != -999) {
                                    Log.d(TAG,"Found connected device(aPosition: ${aPosition}, device: ${aConnectedDevice.device})");
                                    SantiLab.Companion.get().getSanti(aPosition).setConnected(1);
                                    SantiLab.Companion.get().getSanti(aPosition).setFileCnt(aFs.getNoOfFiles());
                                    // The division is applied to the FileSystemInfo object itself,
                                    // so the list entry and the broadcast both see the reduced
                                    // value. For example, a space of 64000000 becomes 64.
                                    aFs.setSpace(aFs.getSpace() / 1000000);
                                    SantiLab.Companion.get().getSanti(aPosition).setAvailableSpace(aFs.getSpace());
                                }
                            }

                            intent = new Intent(ACTION_FILE_SYSTEM_RECEIVED);
                            intent.putExtra(EXTRA_FILESYSTEM_INFO, aFs);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);
                            break;
                        // Registration failures during init get the same 300 ms retry as in the
                        // connected states.
                        case BleWrapper.WHAT_REGISTER_AUDIO_CALLBACK_FAIL:
                            Log.e(TAG,"<-- IDLE::WHAT_REGISTER_AUDIO_CALLBACK_FAIL");
                            mEventHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBleWrapper.registerAudioCallbacks();
                                }
                            }, 300);
                            break;
                        case BleWrapper.WHAT_REGISTER_LED_CALLBACK_FAIL:
                            Log.e(TAG,"<-- IDLE::WHAT_REGISTER_LED_CALLBACK_FAIL");
                            mEventHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBleWrapper.registerLEDCallbacks();
                                }
                            }, 300);
                            break;
                        // Link loss during init returns to IDLE rather than DISCONNECT, with the
                        // same cleanup, broadcast and notification change.
                        case BleWrapper.WHAT_CONNECT_DISCONNECTED:
                            Log.i(TAG, "<-- INIT::BleWrapper.WHAT_CONNECT_DISCONNECTED ");
                            mState = STATE_IDLE;
                            mBleWrapper.setConnectedDevice(null);

                            BleDevice aDisconnectedDevice = (BleDevice) msg.obj;
                            int aDisconnectedPos = SantiLab.Companion.get().getPos(aDisconnectedDevice);
                            Log.d(TAG,"Disconnected device position: " + aDisconnectedPos);
                            SantiLab.Companion.get().clearAllConnected();

                            intent = new Intent(ACTION_CONNECT_DISCONNECTED);
                            intent.putExtra(EXTRA_BLEDEVICE, aDisconnectedDevice);
                            bundle = new Bundle();
                            bundle.putParcelableArrayList(EXTRA_BLEDEVICES, SantiLab.Companion.get().getSantiList());
                            intent.putExtra(EXTRA_BLEDEVICES, bundle);
                            sendBroadcast(intent);

                            stopForeground(true);

                            if (SystemControlHandleNotifications.isPreAndroidO()) {
                                SystemControlHandleNotifications.PreO.createNotificationDisconnected(SystemControlService.this);
                            } else {
                                SystemControlHandleNotifications.O.createNotificationDisconnected(SystemControlService.this);
                            }
                            break;
                        default:
                            Log.w(TAG, "<-- INIT::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;
                // Catches any mState value that has no case above.
                default:
                    Log.w(TAG, "Unknown State(state: " + mState + ", msg: " + msg.what + ")");
                    break;
            }
        }
    }

    /**
     * Throttles the low-battery broadcast. A reading is low when getChargeState is 0 and the
     * voltage is at or below 3.2. A 0 V reading is skipped without touching the counter, and any
     * reading that is not low resets the counter to 0. With MAX 4, low readings 1 to 5 leave the
     * counter at 1, 2, 3, 4 and then 1, broadcasting on readings 1 and 5.
     */
    private void showLowBatteryAlert(AnalogData theAnalogData) {
        if ((theAnalogData.getChargeState() == 0) &&
                (theAnalogData.getBatteryVoltage() <= 3.2)) {
            /* a voltage of 0 is not a valid reading */
            if (theAnalogData.getBatteryVoltage() == 0) {
                Log.e(TAG, "+++ BatteryVoltage is 0, so it is ignored");
                return;
            }

            /* show popup every 4 times */
            Log.e(TAG, "+++ mLowBatteryAlertCnt(<=3.2): " + mLowBatteryAlertCnt);

            if (mLowBatteryAlertCnt == 0) {
                Intent aIntent = new Intent(ACTION_LOW_BATTERY_ALERT);
                aIntent.putExtra(EXTRA_ANALOG_DATA, theAnalogData);
                sendBroadcast(aIntent);
                mLowBatteryAlertCnt ++;
            } else {
                // Resetting to 1 rather than 0 makes each cycle after the first alert exactly MAX
                // readings long.
                if (mLowBatteryAlertCnt >= MAX_LOW_BATTERY_ALERT_CNT) {
                    mLowBatteryAlertCnt = 1;
                    Intent aIntent = new Intent(ACTION_LOW_BATTERY_ALERT);
                    aIntent.putExtra(EXTRA_ANALOG_DATA, theAnalogData);
                    sendBroadcast(aIntent);
                } else {
                    mLowBatteryAlertCnt ++;
                }
            }
        } else {
            mLowBatteryAlertCnt = 0;
            Log.e(TAG, "+++ mLowBatteryAlertCnt(>=3.2): " + mLowBatteryAlertCnt);
        }
    }

    /**
     * Shows a warning notification when the temperature is outside the configured range.
     * @param theAnalogData
     */
    private void showTemperatureWarningNoti(AnalogData theAnalogData){
        // The switch defaults to off, and the range defaults to 17 and 25 when unset. Math.round
        // rounds to the nearest int with halves going up, so with 17 a reading of 16.4 warns (16)
        // but 16.5 does not (17), and with 25 a reading of 25.5 warns (26). A notification is
        // posted for every out-of-range reading.
        if(mSharedPref != null) {
            boolean aBTemperatureWaringOn = mSharedPref.getBoolean("pref_key_temperature_waring", false);
            int aBTempBelow = mSharedPref.getInt("pref_key_temperature_below", 17);
            int aBTempAbove = mSharedPref.getInt("pref_key_temperature_above", 25);

            float aTemp = theAnalogData.getTemperature();
            Log.d(TAG, "[showTemperatureWarningNoti] aTemp: " + aTemp + ", mTempBelow: " + aBTempBelow + ", mTempAbove: " + aBTempAbove);

            if (aBTemperatureWaringOn) {
                if (Math.round(aTemp) < aBTempBelow) {
                    AlertNotifications.Companion.showTemperatureWarningNoti(this, getResources().getString(R.string.notification_tempWarningBelow_text));
                }
            }

            if (aBTemperatureWaringOn) {
                if (Math.round(aTemp) > aBTempAbove) {
                    AlertNotifications.Companion.showTemperatureWarningNoti(this, getResources().getString(R.string.notification_tempWarningAbove_text));
                }
            }
        } else {
            Log.w(TAG, "mSharedPrefis is null");
        }
    }

    /**
     * Acts only when the adapter turns off. The other power states are just logged.
     */
    private class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action= intent.getAction();

            switch(action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // ERROR is the default for a missing extra, and it matches none of the
                    // branches.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        Log.d(TAG, "<-- BluetoothAdapter.STATE_OFF");
                        // After 600 ms, if the wrapper still reports a connected device, a message
                        // carrying that device as obj is queued and dispatched by mState like a
                        // wrapper event. If a real disconnect event has already cleared the device
                        // by then, nothing is sent.
                        mEventHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (biIsConnected()) {
                                    // 260: WHAT_CONNECT_DISCONNECTED
                                    Message msg = mEventHandler.obtainMessage(260, 0, 0, mBleWrapper.getConnectedDevice());
                                    mEventHandler.sendMessage(msg);
                                    Log.e(TAG, "### Forced to disconnect");
                                } else {
                                    Log.e(TAG, "### already disconnected. doesn't need to force to disconnect");
                                }
                            }
                        }, 600);
                    } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        Log.d(TAG, "<-- BluetoothAdapter.STATE_TURNING_OFF");
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        Log.d(TAG, "<-- BluetoothAdapter.STATE_ON");
                    } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                        Log.d(TAG, "<-- BluetoothAdapter.STATE_TURNING_ON");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Trigger OTA scheduled.
     */
    public void otaScheduled(BleDevice theDevice) {
        // Handled only in CONNECT, which drops to IDLE. In any other state it is logged as
        // unknown.
        Message msg = mEventHandler.obtainMessage(MSG_OTA_SCHEDULED, theDevice);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Trigger OTA connect.
     */
    public void otaConnect(BleDevice theDevice) {
        // Handled in IDLE, which moves to SCAN, and in DISCONNECT. Other states log it as unknown.
        Message msg = mEventHandler.obtainMessage(MSG_OTA_CONNECT, theDevice);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Scan available Santi
     */
    public void biStartScan() {
        // The effect depends on state. IDLE and SCAN clear the list and disconnect before
        // scanning. CONNECT and CONNECT_SCAN keep the connected entry. DISCONNECT hands the
        // request to SCAN, and INIT ignores it.
        Message msg = mEventHandler.obtainMessage(MSG_SCAN_START);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Request a broadcast of the current scan list.
     */
    public void biSendOnScanning() {
        // Answered in SCAN and CONNECT_SCAN, and in CONNECT through the fall-through. Other states
        // ignore it.
        Message msg = mEventHandler.obtainMessage(MSG_SEND_ON_SCANNING);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Get Santi information list
     */
    public ArrayList<Santi> biGetSantiList() {
        // Returns SantiLab's list on the calling thread, without going through the handler.
        return SantiLab.Companion.get().getSantiList();
    }

    /**
     * Get Santi information using MAC address of BleDevice
     */
    public BleDevice biGetBleDeviceByMac(String theMace) {
        BleDevice aDevice = null;

        // A null MAC returns null without querying SantiLab.
        if (theMace != null) {
            aDevice = SantiLab.Companion.get().getSanti(theMace);
        }
        return aDevice;
    }

    /**
     * Connect to Santi
     */
    public void biConnect(BleDevice theDevice) {
        // Acted on only in SCAN and DISCONNECT. IDLE, CONNECT, CONNECT_SCAN and INIT log it and
        // drop it.
        Message msg = mEventHandler.obtainMessage(MSG_CONNECT_CONNECT, theDevice);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Disconnect from Santi
     */
    public void biDisconnect() {
        // Acted on only in CONNECT and CONNECT_SCAN. The state changes later, when the wrapper's
        // disconnect event arrives.
        Message msg = mEventHandler.obtainMessage(MSG_CONNECT_DISCONNECT);
        mEventHandler.sendMessage(msg);
    }

    /**
     * @return the connected device, or null
     */
    public BleDevice getConnectedDevice() {
        // Reads the wrapper directly, so the result can lead the state machine while events are
        // still queued.
        return mBleWrapper.getConnectedDevice();
    }

    /**
     * Check if a device is connected
     */
    public boolean biIsConnected() {
        // Also used by the Bluetooth-off check to decide whether to queue a disconnect message.
        return mBleWrapper.getConnectedDevice() != null;
    }

    /**
     * Get Analog DATA request
     */
    public void biGetAnalogData() {
        // Handled in CONNECT and CONNECT_SCAN. The reading comes back through
        // ACTION_ANALOG_DATA_RECEIVED.
        Message msg = mEventHandler.obtainMessage(MSG_GET_ANALOG_DATA);
        mEventHandler.sendMessage(msg);
    }
}
