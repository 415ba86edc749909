/*
 * Runs a firmware update for a connected BLE device as a message-driven state machine. It
 * downloads the file, uploads it to the device, tells the device to schedule the update,
 * reconnects through a bound service, then reads back the update result and offers a success or
 * failure dialog. Every event is turned into a Message and posted to one EventHandler, so all
 * transitions and UI changes run on that handler's looper; this covers dialog buttons, downloader
 * and uploader callbacks, and BleWrapper responses. The handler switches first on mState and then
 * on msg.what, so a code only acts in the states that list it. onCreate must run before
 * onCreateView and onResume because it builds the handler and preferences they use, while onStart
 * binds SystemControlService and onStop unbinds it.
 */
package com.zenvavan.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.clj.BleWrapper;
import com.clj.fastble.data.BleDevice;
import com.zenvavan.android.R;
import com.zenvavan.android.dialogs.OTADialog;
import com.zenvavan.android.dialogs.OTAFailDialog;
import com.zenvavan.android.dialogs.OTAProgressDialogFragment;
import com.zenvavan.android.dialogs.OTASuccDialog;
import com.zenvavan.android.ota.FWDownloader;
import com.zenvavan.android.ota.FWUploader;
import com.zenvavan.android.ota.VersionBundle;
import com.zenvavan.android.ota.VersionChecker;
import com.zenvavan.android.services.SystemControlService;

/**
 * Expects arguments built by a newInstance factory, because onCreate reads getArguments()
 * directly. It also expects a FragmentActivity host, because onCreateView asks the activity for
 * its support FragmentManager. Ending the update finishes that activity rather than removing the
 * fragment.
 */
public class OTAFragment extends Fragment {

    private static final String TAG = "[SANTI]OTAFragment";

    /** Host Fragment와의 상호작용을 위한 Parameter */
    public static final String EXTRA_CONNECTED_DEVICE = "CONNECTED_DEVICE";

    /**
     * Optional argument key for a VersionBundle that supplies the download URL and CRC; only the
     * two-argument newInstance stores it.
     */
    public static final String EXTRA_FW_VERSION = "EXTRA_FW_VERSION";

    public static final int MSG_CONNECTING = 0x31; // 49 decimal
    public static final int MSG_CONNECT_FINISHED = 0x32; // 50 decimal
    public static final int MSG_DISCONNECTED = 0x33; // 51 decimal

    /** Update Dialog */
    private static final String DIALOG_OTA = "dialog_ota";

    /**
     * Tags passed to the FragmentManager when the success and failure dialogs are shown; the
     * progress dialog uses DIALOG_OTA.
     */
    private static final String DIALOG_OTA_SUCC = "dialog_ota_succ";
    private static final String DIALOG_OTA_FAIL = "dialog_ota_fail";

    /** DialogFragment 의 Request Code */
    private static final int DIALOG_REQUEST_OTA = 0;

    /** EventHandler 의 상태 */
    private static final int STATE_PRE_IDLE = 0;
    /**
     * Values of mState. Because handleMessage dispatches on state before message code, one code
     * can mean different things: MSG_CANCEL in DOWNLOAD cancels a running download, while in
     * PRE_CONNECT it finishes the activity at once.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_DOWNLOAD = 2;
    private static final int STATE_UPLOAD = 3;
    private static final int STATE_PRE_CONNECT = 4;
    private static final int STATE_CONNECT = 5;
    private static final int STATE_RESULT = 6;
    private static final int STATE_POST_RESULT = 7;

    /** 메시지 */
    private static final int MSG_START_VERSION_CHECK = 0;
    /**
     * Private codes are grouped by stage in blocks of sixteen: version check from 0, download from
     * 16, upload from 32, and user actions from 112. They share the handler queue with the
     * BleWrapper WHAT_ codes forwarded by mBleListener.
     */
    private static final int MSG_VERSION_CHECKING_FINISHED = 1;

    private static final int MSG_START_DOWNLOAD = 16;
    private static final int MSG_DOWNLOADING = 17;
    private static final int MSG_DOWNLOAD_FINISHED = 18;
    private static final int MSG_DOWNLOAD_CANCELED = 19;

    private static final int MSG_START_UPLOAD = 32;
    private static final int MSG_UPLOADING = 33;
    private static final int MSG_UPLOAD_FINISHED = 34;
    private static final int MSG_UPLOAD_CANCELED = 35;

    /**
     * Posted with a delay after a successful upload and again after a link drop in PRE_CONNECT;
     * each time it asks the bound service to connect.
     */
    public static final int MSG_START_CONNECT = 48;

    /**
     * MSG_START_RESULT is posted one second after the reconnect succeeds and schedules the first
     * OTA result request.
     */
    public static final int MSG_START_RESULT = 64;
    public static final int MSG_RESULT_FINISHED = 65;

    /**
     * Produced by the dialog listeners set in onCreateView. The OTADialog positive button sends
     * MSG_CANCEL, button 0 of the success dialog sends MSG_OK, button 0 of the fail dialog sends
     * MSG_TRY_AGAIN, and any other fail-dialog button sends MSG_CANCEL.
     */
    private static final int MSG_CANCEL = 112;
    private static final int MSG_OK = 113;
    private static final int MSG_TRY_AGAIN = 114;

    /** Progress 값 */
    private static final int OTA_STEP_VERSION_CHECK = 0;
    /**
     * Percent weights of the stages on a single progress bar; with version check at 0 they add up
     * to 100. Download maps onto 0 to 10, upload onto 10 to 90, and a successful reconnect sets
     * 95.
     */
    private static final int OTA_STEP_DOWNLOAD = 10;
    private static final int OTA_STEP_UPLOAD = 80;
    private static final int OTA_STEP_CONNECT = 5;
    private static final int OTA_STEP_RESULT = 5;

    /** OTA Update Result **/
    public static final int OTA_UPDATE_SUCCESS = 0x5A; // 90 decimal
    /**
     * Compared in checkResult with the integer in msg.obj of a WHAT_OTA_RESULT_SUCCESS response;
     * only OTA_UPDATE_SUCCESS leads to the success dialog.
     */
    public static final int OTA_UPDATE_ERROR = 0xA5; // 165 decimal
    public static final int OTA_UPDATE_ERROR_FILE_SIZE = 0xA6; // 166 decimal
    public static final int OTA_UPDATE_ERROR_FILE_CRC = 0xA7; // 167 decimal
    public static final int OTA_UPDATE_ERROR_OTA_VERSION = 0xA8; // 168 decimal
    public static final int OTA_UPDATE_ERROR_OTA_NOT_FOUND = 0xA9; // 169 decimal
    public static final int OTA_UPDATE_ERROR_FLASH_ERROR = 0xAA; // 170 decimal

    /** Result Retry Cnt **/
    private static final int MAX_RESULT_RETRY_CNT = 1;

    /**
     * Filled from the EXTRA_FW_VERSION bundle in onCreate or from a finished version check. Every
     * download restart reuses mDownloadUrl, and mCRC is given to each new FWUploader.
     */
    private String mDownloadUrl;
    private String mCRC;

    private Dialog mOTAProgressDialog;
    private OTAProgressDialogFragment mOTAProgressDialogFragment;
    private OTADialog mOTADialog;
    private OTASuccDialog mOTASuccDialog;
    private OTAFailDialog mOTAFailDialog;
    /**
     * The host activity's support FragmentManager, taken in onCreateView; every dialog here is
     * shown through it.
     */
    private FragmentManager mFragmentManager;

    private TextView mStateTextView;
    private ProgressBar mSateProgressBar;
    private ImageView mSantiImageView;
    private Button mCancelButton;

    /**
     * Holds one of the STATE_ values. It is set in onCreate and afterwards only inside
     * handleMessage, so reads and writes stay on the handler's looper.
     */
    private int mState;

    private VersionChecker mVersionChecker;
    private FWDownloader mFWDownloader;
    private FWUploader mFWUploader;

    /**
     * Counts the extra OTA result requests made after a WHAT_OTA_RESULT_FAIL. It is set to zero
     * only in onCreate, so its value carries into a new pass started by try again.
     */
    private int mResultRetryCnt;

    /**
     * Single queue for every event; it is null only when onCreate finds no looper at all.
     */
    private EventHandler mEventHandler;

    private BleDevice mConnectedDevice;
    private BleWrapper mBleWrapper;

    /**
     * Forwards BleWrapper responses into mEventHandler; it is registered after a successful upload
     * and removed in onDestroy.
     */
    private BleWrapper.Listener mBleListener;

    /**
     * Name of the private preferences file. onResume reads the OTA test API switch from it, and
     * that flag is passed to VersionChecker and FWDownloader.
     */
    private static final String PREF_HIDDEN_MENU = "pref_key_file_hidden_menu";
    private SharedPreferences mSharedPrefHiddenMenu;
    /**
     * Stays false until the first onResume reads the preference.
     */
    private Boolean mIsOTATestApiOn = false;

    private SystemControlService mSystemControlService;
    /**
     * Set by the connection callbacks and cleared in unbindSystemControlService. Each call on
     * mSystemControlService is guarded by it, so connect and schedule requests are skipped while
     * the service is unbound.
     */
    private boolean mSystemControlServiceBound = false;
    /**
     * Receives the local binder of SystemControlService; the bindService call made in onStart
     * leads here once the service is connected.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mSystemControlServiceBound = true;

            // The cast expects the binder to be SystemControlService.LocalBinder; any other binder
            // type would throw ClassCastException.
            SystemControlService.LocalBinder binder = (SystemControlService.LocalBinder) service;
            mSystemControlService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service connection is lost unexpectedly, not on an
            // ordinary unbind, which is why unbindSystemControlService clears the flag itself.
            mSystemControlServiceBound = false;
            mSystemControlService = null;
        }
    };

    /**
     * Builds the fragment without a VersionBundle; mDownloadUrl and mCRC then stay null unless a
     * version check fills them.
     */
    public static OTAFragment newInstance(BleDevice connectedDevice) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONNECTED_DEVICE, connectedDevice);

        OTAFragment fragment = new OTAFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the fragment with the firmware version info that gives the download URL and CRC.
     */
    public static OTAFragment newInstance(BleDevice connectedDevice, VersionBundle versionBundle) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONNECTED_DEVICE, connectedDevice);
        args.putParcelable(EXTRA_FW_VERSION, versionBundle);

        OTAFragment fragment = new OTAFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device read from the arguments is replaced further down by BleWrapper's connected
        // device, so that later value is the one the update uses.
        mConnectedDevice = getArguments().getParcelable(EXTRA_CONNECTED_DEVICE);
        // The download URL and the CRC both come from the EXTRA_FW_VERSION bundle, which the
        // single-argument newInstance leaves out; then both stay null. The URL is used by every
        // download restart, and the CRC is handed to the uploader.
        VersionBundle versionBundle = getArguments().getParcelable(EXTRA_FW_VERSION);
        if (versionBundle != null) {
            mDownloadUrl = versionBundle.getDownloadUrl();
            mCRC = versionBundle.getCRC();
        }
        Log.d(TAG, "mDownloadUrl: " + mDownloadUrl);
        Log.d(TAG, "mCRC: " + mCRC);

        // No worker exists yet. The cancel branches test mFWDownloader and mFWUploader for null to
        // choose between cancelling a running job and finishing the activity.
        mVersionChecker = null;
        mFWDownloader = null;
        mResultRetryCnt = 0;

        // The update starts in DOWNLOAD, so the IDLE version-check branch is not entered from
        // here; the first MSG_START_DOWNLOAD comes from onResume.
        mState = STATE_DOWNLOAD;

        Looper looper;
        // Prefers the looper of the calling thread. For a fragment lifecycle call that is the main
        // looper, so handler callbacks and view updates share the UI thread.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new OTAFragment.EventHandler(looper);
            Log.d(TAG, "myLooper...");
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new OTAFragment.EventHandler(looper);
            Log.d(TAG, "MainLooper..");
        } else {
            mEventHandler = null;
        }

        mBleWrapper = BleWrapper.get(getActivity().getApplication());
        mConnectedDevice = mBleWrapper.getConnectedDevice();

        // Each BleWrapper response becomes a message with what = arg1, arg1 = arg2, arg2 = arg3
        // and obj passed through. So BleWrapper's first argument is the code that handleMessage
        // switches on.
        mBleListener = new BleWrapper.Listener() {
            @Override
            public void onResponse(int arg1, int arg2, int arg3, Object obj) {
                // obtainMessage reuses a pooled Message, so frequent responses do not allocate a
                // new one each time.
                Message msg = mEventHandler.obtainMessage(arg1, arg2, arg3, obj);
                mEventHandler.sendMessage(msg);
            }
        };

        /* Hidden Menu Preference */
        mSharedPrefHiddenMenu =
                getActivity().getSharedPreferences(PREF_HIDDEN_MENU, Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ota, container, false);

        // The dialogs are created anew with each view and attach only when shown. Their listeners
        // only post messages, so what a button does depends on mState when the message is handled.
        mOTADialog = new OTADialog();
        mOTADialog.setOnCompleteListener(which -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Cancel dialog button
                Message msg = mEventHandler.obtainMessage(MSG_CANCEL);
                mEventHandler.sendMessage(msg);
            }
        });

        mOTASuccDialog = new OTASuccDialog();
        mOTASuccDialog.setOnCompleteListener(which -> {
            // Only which == 0 is taken as the OK button; any other value is ignored.
            if (which == 0) {
                // OK button
                Message msg = mEventHandler.obtainMessage(MSG_OK);
                mEventHandler.sendMessage(msg);
            }
        });

        mOTAFailDialog = new OTAFailDialog();
        // Any value other than 0 is treated as cancel.
        mOTAFailDialog.setOnCompleteListener(which -> {
            if (which == 0) {
                // TryAgain button
                Message msg = mEventHandler.obtainMessage(MSG_TRY_AGAIN);
                mEventHandler.sendMessage(msg);
            } else {
                // Cancel button
                Message msg = mEventHandler.obtainMessage(MSG_CANCEL);
                mEventHandler.sendMessage(msg);
            }
        });

        mFragmentManager = getActivity().getSupportFragmentManager();

        return v;
    }

    /**
     * Unbinds on every stop, pairing with the bind in onStart; while the fragment is stopped, the
     * guarded connect and schedule calls are skipped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");

        unbindSystemControlService();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        bindSystemControlService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on each resume, so a change in the hidden menu takes effect for the next checker or
        // downloader that is created.
        mIsOTATestApiOn = mSharedPrefHiddenMenu.getBoolean("pref_key_hidden_menu_ota_test_api", false);

        // 1초 뒤에 FW Download를 시작한다.
        if (!mOTADialog.isAdded() && !mOTAFailDialog.isAdded()
                && !mEventHandler.hasMessages(MSG_START_DOWNLOAD)) {
            // The URL rides in obj and becomes the source of the next FWDownloader; a null URL, as
            // when no VersionBundle was given, is passed on unchanged.
            Message msg = mEventHandler.obtainMessage(MSG_START_DOWNLOAD, mDownloadUrl);
            // A resume posts a start only when no OTA dialog is up and no start is queued. It acts
            // only while mState is DOWNLOAD; in the other states MSG_START_DOWNLOAD falls to the
            // default case and is only logged.
            mEventHandler.sendMessageDelayed(msg, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    /**
     * Clears every pending message and posted Runnable, including delayed connect and result
     * requests, so none of them runs after destruction. Then it stops BleWrapper from calling the
     * listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mEventHandler.removeCallbacksAndMessages(null);
        mBleWrapper.unsetListener(mBleListener);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. mConnection receives the binder
     * asynchronously, so the bound flag stays false until onServiceConnected runs.
     */
    void bindSystemControlService() {
        Intent bindIntent = new Intent(getActivity(), SystemControlService.class);
        getActivity().bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clears the flag right away because onServiceDisconnected is not called on a deliberate
     * unbind. mSystemControlService keeps its last reference but is not used while the flag is
     * false.
     */
    void unbindSystemControlService() {
        getActivity().unbindService(mConnection);
        mSystemControlServiceBound = false;
    }

    /**
     * Maps a device result code to 0 for OTA_UPDATE_SUCCESS and to -1 for every other value. It
     * logs which known error it was, or the hex of an unknown one; for example, 0xA7 logs FILE_CRC
     * and returns -1.
     */
    private int checkResult(int result) {
        switch (result) {
            case OTA_UPDATE_SUCCESS :
                Log.d(TAG, "OTA_UPDATE_SUCCESS");
                return 0;

            case OTA_UPDATE_ERROR_FILE_SIZE:
                Log.d(TAG, "OTA_UPDATE_ERROR_FILE_SIZE");
                break;

            case OTA_UPDATE_ERROR_FILE_CRC:
                Log.d(TAG, "OTA_UPDATE_ERROR_FILE_CRC");
                break;

            case OTA_UPDATE_ERROR_OTA_VERSION:
                Log.d(TAG, "OTA_UPDATE_ERROR_OTA_VERSION");
                break;

            case OTA_UPDATE_ERROR_OTA_NOT_FOUND:
                Log.d(TAG, "OTA_UPDATE_ERROR_OTA_NOT_FOUND");
                break;

            case OTA_UPDATE_ERROR_FLASH_ERROR:
                Log.d(TAG, "OTA_UPDATE_ERROR_FLASH_ERROR");
                break;

            case OTA_UPDATE_ERROR:
                Log.d(TAG, "OTA_UPDATE_ERROR");
                break;

            default:
                Log.d(TAG, "Unknown result: 0x" + Integer.toHexString(result));
                break;
        }

        return -1;
    }

    /**
     * Runs on the looper chosen in onCreate; as an inner class it reads and writes the fragment's
     * fields directly.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            // The outer switch is on state and the inner one on msg.what. A code that a state does
            // not list falls to that state's default branch and is only logged, which is how stale
            // messages from an earlier stage are dropped.
            switch (mState) {
                case STATE_IDLE:
                    switch (msg.what) {
                        case MSG_START_VERSION_CHECK: {
                            Log.i(TAG, "<-- IDLE::MSG_START_VERSION_CHECK");

                            mStateTextView.setText(R.string.ota_version_checking);

                            // VersionChecker 시작
                            mVersionChecker = new VersionChecker(OTAFragment.this.getContext(),
                                    mConnectedDevice, mIsOTATestApiOn);
                            // The VersionChecker listener calls execute from onReady, and
                            // onComplete returns result, up-to-date flag and a VersionBundle
                            // through MSG_VERSION_CHECKING_FINISHED.
                            mVersionChecker.setListener(new VersionChecker.Listener() {
                                @Override
                                public void onReady() {
                                    mVersionChecker.execute();
                                }

                                @Override
                                public void onComplete(int result, int update, Object data) {
                                    // Packs the result into arg1, the up-to-date flag into arg2
                                    // and the VersionBundle into obj.
                                    Message msg = mEventHandler.obtainMessage(
                                            MSG_VERSION_CHECKING_FINISHED, result, update, data);
                                    mEventHandler.sendMessage(msg);
                                }
                            });
                            mVersionChecker.start();

                            Looper looper = mVersionChecker.getLooper();
                            break;
                        }

                        case MSG_VERSION_CHECKING_FINISHED:
                            // arg1: 0 = 성공, arg2: 1 = 최신 버전
                            if (msg.arg1 == 0) {
                                // Both log lines cast msg.obj to VersionBundle, so the checker
                                // must deliver one on success and on failure alike.
                                Log.i(TAG, "<-- IDLE::MSG_VERSION_CHECKING_FINISHED" +
                                        "(Result: SUCCESS, Up-to-date: " + msg.arg2 +
                                        ", Url: " + ((VersionBundle)msg.obj).getDownloadUrl() + ")");
                            } else {
                                Log.i(TAG, "<-- IDLE::MSG_VERSION_CHECKING_FINISHED" +
                                        "(Result: FAIL, Reason: " + ((VersionBundle)msg.obj).getMessage() + ")");
                            }

                            mVersionChecker = null;

                            // Only a successful check that reports an older version keeps the
                            // fragment open. Up-to-date and failed checks both finish the activity
                            // with RESULT_OK.
                            if (msg.arg1 == 0) {
                                if (msg.arg2 == 1) {
                                    // 최신 버전입니다.
                                    // 앱 내에서 업데이트를 진행하지 않습니다. OTAFragment를 종료합니다.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                } else {
                                    // 업데이트 정보를 저장하고 진행 Dialog를 표시합니다.
                                    mDownloadUrl = ((VersionBundle)msg.obj).getDownloadUrl();
                                    mCRC = ((VersionBundle)msg.obj).getCRC();

                                    // Skips the show when the progress dialog is already attached,
                                    // so it never appears twice.
                                    if (!mOTAProgressDialogFragment.isAdded()) {
                                        mOTAProgressDialogFragment.show(mFragmentManager, DIALOG_OTA);
                                    }
                                }
                            } else {
                                // 앱 내에서 업데이트를 진행하지 않습니다. OTAFragment를 종료합니다.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }

                            break;

                        case MSG_CANCEL: {
                            Log.i(TAG, "<-- IDLE::MSG_CANCEL");

                            // Removes queued messages and Runnables first, so nothing pending runs
                            // while the activity finishes.
                            mEventHandler.removeCallbacksAndMessages(null);
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                            break;
                        }

                        case MSG_OK: {
                            Log.i(TAG, "<-- IDLE::MSG_OK");

                            // FW Download를 시작한다.
                            mState = STATE_DOWNLOAD;
                            // Uses the URL stored from the version check.
                            msg = mEventHandler.obtainMessage(MSG_START_DOWNLOAD, mDownloadUrl);
                            mEventHandler.sendMessage(msg);

                            break;
                        }

                        default:
                            Log.w(TAG, "<-- IDLE::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;

                case STATE_DOWNLOAD:
                    switch (msg.what) {
                        case MSG_START_DOWNLOAD: {
                            Log.i(TAG, "<-- DOWNLOAD::MSG_START_DOWNLOAD");

                            // Shown each time a download starts, including restarts from try
                            // again.
                            mOTADialog.show(mFragmentManager, DIALOG_OTA);

                            // FWDownloader 시작
                            mFWDownloader = new FWDownloader(OTAFragment.this.getContext(), (String) msg.obj, mIsOTATestApiOn);
                            // The downloader was built from msg.obj, the URL in the posting
                            // message, rather than from mDownloadUrl directly. Its onReady
                            // callback calls execute, and its progress and completion return as
                            // messages.
                            mFWDownloader.setListener(new FWDownloader.Listener() {
                                @Override
                                public void onReady() {
                                    mFWDownloader.execute();
                                }

                                @Override
                                public void onProgress(int progress) {
                                    // Progress in percent goes in arg1; arg2 is 0.
                                    Message msg = mEventHandler.obtainMessage(MSG_DOWNLOADING, progress, 0);
                                    mEventHandler.sendMessage(msg);
                                }

                                @Override
                                public void onCompleted(int result, int exitPending) {
                                    // arg1 carries the result and arg2 the exitPending flag tested
                                    // when the message is handled.
                                    Message msg = mEventHandler.obtainMessage(MSG_DOWNLOAD_FINISHED, result, exitPending);
                                    mEventHandler.sendMessage(msg);
                                }
                            });
                            mFWDownloader.start();

                            Looper looper = mFWDownloader.getLooper();
                            break;
                        }

                        case MSG_DOWNLOADING: {
                            Log.i(TAG, "<-- DOWNLOAD::MSG_DOWNLOADING(progress: " + msg.arg1 + "%)");

                            // Scales download percent onto the 0 to 10 band: 50% gives 0 + 50 * 10
                            // / 100 = 5. Integer division drops remainders, so 15% gives 1.
                            int progress = OTA_STEP_VERSION_CHECK + (msg.arg1 * (OTA_STEP_DOWNLOAD - OTA_STEP_VERSION_CHECK) / 100);
                            mOTADialog.updateProgress(progress);
                            break;
                        }

                        case MSG_DOWNLOAD_FINISHED: {
                            Log.i(TAG, "<-- DOWNLOAD::MSG_DOWNLOAD_FINISHED (result: " +  msg.arg1 + ", exitPending: " + msg.arg2 + ")");

                            // Cleared before the branch, so a later MSG_CANCEL in this state
                            // finishes the activity instead of calling cancel on a finished
                            // downloader.
                            mFWDownloader = null;

                            // arg1: 0 = 성공, arg2: 1 = 종료 대기
                            if (msg.arg1 == 0 &&
                                    msg.arg2 == 0) {
                                // Only result 0 with no exit pending moves on. The state changes
                                // before MSG_START_UPLOAD is sent, so the UPLOAD branch handles
                                // that message.
                                mState = STATE_UPLOAD;
                                msg = mEventHandler.obtainMessage(MSG_START_UPLOAD);
                                mEventHandler.sendMessage(msg);
                            } else {
                                // exitPending 1 finishes the activity without a dialog, whatever
                                // the result. Any other failure swaps the progress dialog for the
                                // fail dialog, whose buttons lead to MSG_TRY_AGAIN or MSG_CANCEL
                                // in this same state.
                                if (msg.arg2 == 1) {
                                    getActivity().finish();
                                } else {
                                    if (mOTADialog.isVisible())
                                        mOTADialog.dismiss();

                                    mOTAFailDialog.show(mFragmentManager, DIALOG_OTA_FAIL);
                                }
                            }
                            break;
                        }

                        case MSG_CANCEL: {
                            Log.i(TAG, "<-- DOWNLOAD::MSG_CANCEL");

                            // While a download runs, the cancel is handed to it and the activity
                            // stays open here. With no downloader, as after a finished or failed
                            // download, the activity is finished.
                            if (mFWDownloader != null) {
                                mFWDownloader.cancel();
                            } else {
                                getActivity().finish();
                            }
                            break;
                        }

                        // The state stays DOWNLOAD, so the new MSG_START_DOWNLOAD is handled by
                        // the start branch above with the saved URL.
                        case MSG_TRY_AGAIN: {
                            // FW Download를 다시 시작한다.
                            msg = mEventHandler.obtainMessage(MSG_START_DOWNLOAD, mDownloadUrl);
                            mEventHandler.sendMessage(msg);
                            break;
                        }

                        default:
                            Log.w(TAG, "<-- DOWNLOAD::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;

                case STATE_UPLOAD:
                    switch (msg.what) {
                        case MSG_START_UPLOAD: {
                            Log.i(TAG, "<-- UPLOAD::MSG_START_UPLOAD");

                            // The same OTADialog stays up and switches its text for the install
                            // stage.
                            mOTADialog.updateText(getResources().getString(R.string.dialogOTAInstalling_text));

                            // FWUploader 시작
                            mFWUploader = new FWUploader(
                                    getActivity().getApplication(), OTAFragment.this.getContext(), mConnectedDevice);
                            // mCRC is null when no VersionBundle was given and no version check
                            // has run.
                            mFWUploader.setCRC(mCRC);
                            mFWUploader.setListener(new FWUploader.Listener() {
                                @Override
                                public void onReady() {
                                    mFWUploader.execute();
                                }

                                @Override
                                public void onProgress(int progress) {
                                    Message msg = mEventHandler.obtainMessage(MSG_UPLOADING, progress, 0);
                                    mEventHandler.sendMessage(msg);
                                }

                                @Override
                                public void onCompleted(int result, int exitPending) {
                                    Message msg = mEventHandler.obtainMessage(MSG_UPLOAD_FINISHED, result, exitPending);
                                    mEventHandler.sendMessage(msg);
                                }
                            });
                            mFWUploader.start();

                            Looper looper = mFWUploader.getLooper();
                            break;
                        }

                        case MSG_UPLOADING: {
                            // Logs only at multiples of ten; the bar is still updated for every
                            // value.
                            if ((msg.arg1 % 10) == 0) {
                                Log.i(TAG, "<-- UPLOAD::MSG_UPLOADING(" + "progress: " + msg.arg1 + "%)");
                            }

                            // Maps upload percent onto 10 to 90: 50% gives 10 + 50 * 80 / 100 =
                            // 50, and 100% gives 90.
                            int progress = OTA_STEP_DOWNLOAD + (msg.arg1 * OTA_STEP_UPLOAD / 100);
                            mOTADialog.updateProgress(progress);
                            break;
                        }

                        case MSG_UPLOAD_FINISHED: {
                            Log.i(TAG, "<-- UPLOAD::MSG_UPLOAD_FINISHED (result: " +  msg.arg1 + ", exitPending: " + msg.arg2 + ")");
                            // Cleared so that a cancel after completion finishes the activity.
                            mFWUploader = null;

                            // arg1: 0 = 성공, arg2: 1 = 종료 대기
                            if (msg.arg1 == 0 &&
                                    msg.arg2 == 0) {
                                // BLE responses are forwarded only from this point on, so connect
                                // and result events reach the handler only after a successful
                                // upload.
                                mBleWrapper.setListener(mBleListener);
                                // Asks the device to schedule the update with argument 0; the link
                                // events that follow drive the PRE_CONNECT branch.
                                mBleWrapper.sendScheduleOTA(0);
                                // If the state is still PRE_CONNECT when the 4-second
                                // MSG_START_CONNECT arrives, it asks the service to connect. If a
                                // disconnect has already moved the state to CONNECT, the CONNECT
                                // branch handles it instead.
                                mState = STATE_PRE_CONNECT;
                                msg = mEventHandler.obtainMessage(MSG_START_CONNECT);
                                mEventHandler.sendMessageDelayed(msg, 4000);

                                // Skipped when the service is not bound, for example while the
                                // fragment is stopped.
                                if (mSystemControlServiceBound) {
                                    mSystemControlService.otaScheduled(mConnectedDevice);
                                }
                            } else {
                                // Same failure handling as the download stage; try again from the
                                // fail dialog returns to DOWNLOAD below.
                                if (msg.arg2 == 1) {
                                    getActivity().finish();
                                } else {
                                    if (mOTADialog.isVisible())
                                        mOTADialog.dismiss();

                                    mOTAFailDialog.show(mFragmentManager, DIALOG_OTA_FAIL);
                                }
                            }
                            break;
                        }

                        case MSG_CANCEL: {
                            Log.i(TAG, "<-- UPLOAD::MSG_CANCEL");

                            // Cancels a running upload; with no uploader, the activity is
                            // finished.
                            if(mFWUploader != null) {
                                mFWUploader.cancel();
                            } else {
                                getActivity().finish();
                            }
                            break;
                        }

                        case MSG_TRY_AGAIN: {
                            // Try again after an upload failure fetches the file again rather than
                            // re-uploading the one already downloaded.
                            mState = STATE_DOWNLOAD;

                            // FW Download를 다시 시작한다.
                            msg = mEventHandler.obtainMessage(MSG_START_DOWNLOAD, mDownloadUrl);
                            mEventHandler.sendMessage(msg);
                            break;
                        }

                        default:
                            Log.w(TAG, "<-- UPLOAD::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;

                // A disconnect is what moves this stage to CONNECT. A connect failure retries
                // through the service after 1 second, and a connect success here is only logged.
                case STATE_PRE_CONNECT:
                    switch (msg.what) {
                        case BleWrapper.WHAT_CONNECT_SUCCESS:
                            Log.i(TAG, "<-- PRE_CONNECT::WHAT_CONNECT_SUCCESS");
                            break;

                        case BleWrapper.WHAT_CONNECT_FAIL:
                            Log.i(TAG, "<-- PRE_CONNECT::WHAT_CONNECT_FAIL");

                            // The Runnable is queued on the same handler, so onDestroy's
                            // removeCallbacksAndMessages drops it as well.
                            mEventHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (mSystemControlServiceBound) {
                                        mSystemControlService.otaConnect(mConnectedDevice);
                                    }
                                }
                            }, 1000);
                            break;

                        case BleWrapper.WHAT_CONNECT_DISCONNECTED:
                            Log.i(TAG, "<-- PRE_CONNECT::WHAT_CONNECT_DISCONNECTED");

                            // The new delayed MSG_START_CONNECT is handled in CONNECT. The earlier
                            // 4-second one, if still pending, also lands in CONNECT and triggers
                            // another connect request.
                            mState = STATE_CONNECT;
                            msg = mEventHandler.obtainMessage(MSG_START_CONNECT);
                            mEventHandler.sendMessageDelayed(msg, 1000);
                            break;

                        case MSG_START_CONNECT: {
                            Log.i(TAG, "<-- PRE_CONNECT::MSG_START_CONNECT");

                            if (mSystemControlServiceBound) {
                                mSystemControlService.otaConnect(mConnectedDevice);
                            }
                            break;
                        }

                        case MSG_CANCEL: {
                            Log.i(TAG, "<-- PRE_CONNECT::MSG_CANCEL");

                            getActivity().finish();
                            break;
                        }

                        default:
                            Log.w(TAG, "<-- PRE_CONNECT::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;

                case STATE_CONNECT:
                    switch (msg.what) {
                        case BleWrapper.WHAT_CONNECT_SUCCESS:
                            Log.i(TAG, "<-- CONNECT::WHAT_CONNECT_SUCCESS");

                            // A successful reconnect sets the bar to 10 + 80 + 5 = 95.
                            int progress = OTA_STEP_DOWNLOAD + OTA_STEP_UPLOAD + OTA_STEP_CONNECT;
                            mOTADialog.updateProgress(progress);

                            // MSG_START_RESULT is delayed one second, and its handler waits a
                            // further two seconds before asking for the result.
                            mState = STATE_RESULT;
                            msg = mEventHandler.obtainMessage(MSG_START_RESULT);
                            mEventHandler.sendMessageDelayed(msg, 1000);
                            break;

                        case BleWrapper.WHAT_CONNECT_FAIL:
                            Log.i(TAG, "<-- CONNECT::WHAT_CONNECT_FAIL");

                            // Each failure or disconnect in CONNECT schedules another connect
                            // attempt two seconds later, with no cap on attempts; MSG_CANCEL from
                            // the dialog ends the loop by finishing the activity.
                            mEventHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (mSystemControlServiceBound) {
                                        mSystemControlService.otaConnect(mConnectedDevice);
                                    }
                                }
                            }, 2000);
                            break;

                        case BleWrapper.WHAT_CONNECT_DISCONNECTED:
                            Log.i(TAG, "<-- CONNECT::WHAT_CONNECT_DISCONNECTED");

                            mEventHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (mSystemControlServiceBound) {
                                        mSystemControlService.otaConnect(mConnectedDevice);
                                    }
                                }
                            }, 2000);
                            break;

                        case MSG_START_CONNECT: {
                            Log.i(TAG, "<-- CONNECT::MSG_START_CONNECT");

                            if (mSystemControlServiceBound) {
                                mSystemControlService.otaConnect(mConnectedDevice);
                            }
                            break;
                        }

                        case MSG_CANCEL: {
                            Log.i(TAG, "<-- CONNECT::MSG_CANCEL");

                            getActivity().finish();
                            break;
                        }

                        default:
                            Log.w(TAG, "<-- CONNECT::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;

                case STATE_RESULT:
                    switch (msg.what) {
                        // msg.obj holds the device result code as an Integer. The progress dialog
                        // is dismissed before either result dialog appears.
                        case BleWrapper.WHAT_OTA_RESULT_SUCCESS:
                            Log.i(TAG, "<-- RESULT::WHAT_OTA_RESULT_SUCCESS(" + "result: 0x" + Integer.toHexString((int)msg.obj) + ")");

                            if (mOTADialog.isVisible())
                                mOTADialog.dismiss();

                            // On success the state stays RESULT, so the OK button's MSG_OK
                            // finishes the activity. On failure POST_RESULT takes over, so the
                            // fail dialog's buttons restart or cancel.
                            if (checkResult((int)msg.obj) == 0) {
                                mOTASuccDialog.show(mFragmentManager, DIALOG_OTA_SUCC);
                            } else {
                                mState = STATE_POST_RESULT;
                                mOTAFailDialog.show(mFragmentManager, DIALOG_OTA_FAIL);
                            }

                            break;

                        case BleWrapper.WHAT_OTA_RESULT_FAIL:
                            Log.i(TAG, "<-- RESULT::WHAT_OTA_RESULT_FAIL");

                            // 3초 뒤에 다시 Result 를 요청한다.
                            if (mResultRetryCnt >= MAX_RESULT_RETRY_CNT) {
                                // With MAX_RESULT_RETRY_CNT at 1, the first failure raises the
                                // count from 0 to 1 and asks again after 3 seconds. The second
                                // failure finds 1 >= 1 and shows the fail dialog.
                                mState = STATE_POST_RESULT;
                                if (mOTADialog.isVisible())
                                    mOTADialog.dismiss();
                                mOTAFailDialog.show(mFragmentManager, DIALOG_OTA_FAIL);
                            } else {
                                mResultRetryCnt++;
                                mEventHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        mBleWrapper.getOTAResult();
                                    }
                                }, 3000);
                                Log.d(TAG, "## mResultRetryCnt: " + mResultRetryCnt);
                            }

                            break;

                        // The answer to getOTAResult is handled in this same state as
                        // WHAT_OTA_RESULT_SUCCESS or WHAT_OTA_RESULT_FAIL.
                        case MSG_START_RESULT:
                            Log.i(TAG, "<-- RESULT::MSG_START_RESULT");

                            // 2초 뒤에 Result 를 요청한다.
                            mEventHandler.postDelayed(new Runnable() {
                                public void run() {
                                    mBleWrapper.getOTAResult();
                                }
                            }, 2000);
                            break;

                        // Reached from the success dialog's OK button.
                        case MSG_OK:
                            Log.i(TAG, "<-- RESULT::MSG_OK");

                            getActivity().finish();
                            break;

                        default:
                            Log.w(TAG, "<-- RESULT::Unknown message type 0x" + Integer.toHexString(msg.what));
                            break;
                    }
                    break;

                case STATE_POST_RESULT:
                    switch (msg.what) {
                        // Cancel from the fail dialog ends the update.
                        case MSG_CANCEL: {
                            Log.i(TAG, "<-- POST_RESULT::MSG_CANCEL");

                            getActivity().finish();
                            break;
                        }

                        // Both buttons restart the whole flow from download with the saved URL,
                        // and mResultRetryCnt keeps its value into the new pass.
                        case MSG_TRY_AGAIN:
                        case MSG_OK: {
                            Log.i(TAG, "<-- POST_RESULT::MSG_OK");

                            // FW Download를 다시 시작한다.
                            mState = STATE_DOWNLOAD;
                            msg = mEventHandler.obtainMessage(MSG_START_DOWNLOAD, mDownloadUrl);
                            mEventHandler.sendMessage(msg);

                            break;
                        }
                        // Any other code is logged with the state number rather than the message
                        // code.
                        default:
                            Log.w(TAG, "Unknown State...: " + " " + mState);
                            break;
                    }
                    break;

                // Reached only if mState holds a value that no branch lists, such as
                // STATE_PRE_IDLE.
                default:
                    Log.w(TAG, "Unknown State...: " + " " + mState);
                    break;
            }
        }
    }
}
