/*
 * Runs a firmware upload over BLE on its own handler thread, streaming fw_ota.bin from the app's
 * files directory through the shared BleWrapper. BleWrapper responses reach mHandler through
 * mBleListener and are handled in the same switch as the local start, cancel and end messages, so
 * all upload state changes on this one thread. Callers start the thread, wait for
 * Listener.onReady, then call execute. Each progress response schedules the next packet 100 ms
 * later. Success, failure, disconnect or a pending cancel leads to MSG_END, which detaches from
 * BleWrapper and reports through onCompleted.
 */
package com.zenvavan.android.ota;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.clj.BleWrapper;
import com.clj.fastble.data.BleDevice;

import java.io.File;
import java.io.FileInputStream;

public class FWUploader extends HandlerThread {
    private static final String TAG = "[SANTI]FWUploader";
    private static final String OTA_BIN_FILE = "fw_ota.bin";

    /**
     * Local message codes share mHandler's what space with the BleWrapper WHAT_ codes handled in
     * the same switch.
     */
    private static final int MSG_START = 0;
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_END = 2;
    private static final int MSG_CANCEL = 3;

    private Context mContext;

    private BleWrapper mBleWrapper;
    private BleWrapper.Listener mBleListener;
    private BleDevice mConnectedDevice;

    public interface Listener {
        void onReady();

        void onProgress(int percent);

        /**
         * result is 0 on success, and -1 for a failed start, a failed transfer or a progress
         * response with arg1 -1. After a cancel or disconnect, result carries arg1 of the
         * triggering response and arg is 1; otherwise arg is 0.
         */
        void onCompleted(int result, int arg);
    }

    private Listener mListener;

    private Handler mHandler;

    /**
     * 1 from MSG_START until MSG_END and 0 otherwise; isRunning reads it.
     */
    private int mRunning;
    /**
     * Set to 1 by MSG_CANCEL; the upload stops only when the next progress response sees it.
     */
    private int mExitPending;
    /**
     * Last percent passed to onProgress, so a repeated percent is reported only once.
     */
    private int mProgress;
    private String mCRC;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public FWUploader(Application application, Context context, BleDevice connectedDevice) {
        super(TAG);
        mContext = context;
        mConnectedDevice = connectedDevice;
        mBleWrapper = BleWrapper.get(application);
        // The device argument stored above is replaced here by the one BleWrapper reports as
        // connected.
        mConnectedDevice = mBleWrapper.getConnectedDevice();
        mBleListener = new BleWrapper.Listener() {
            @Override
            public void onResponse(int what, int arg1, int arg2, Object obj) {
                // Copies what, arg1, arg2 and obj into a Message for mHandler, so each response is
                // handled on this HandlerThread in arrival order.
                Message msg = mHandler.obtainMessage(what, arg1, arg2, obj);
                mHandler.sendMessage(msg);
            }
        };

        mRunning = 0;
        mExitPending = 0;
        mProgress = 0;
        mCRC = null;
    }

    @Override
    protected void onLooperPrepared() {
        // The no-argument Handler binds to the looper of the thread running onLooperPrepared,
        // which is this HandlerThread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        Log.i(TAG, "<-- MSG_START....");
                        FWUploader.this.mRunning = 1;

                        try {
                            // The CRC is read here, so setCRC() must run before execute(). Any
                            // exception ends the upload through MSG_END with result -1.
                            mBleWrapper.beginFileTransfer(OTA_BIN_FILE, new FileInputStream(new File(mContext.getApplicationContext().getFilesDir(), OTA_BIN_FILE)), mCRC);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            Message end_msg = mHandler.obtainMessage(MSG_END, -1, 0);
                            mHandler.sendMessage(end_msg);
                        }

                        break;
                    case MSG_CANCEL:
                        Log.i(TAG, "<-- MSG_CANCEL");
                        // Only sets the flag; nothing stops here.
                        FWUploader.this.mExitPending = 1;
                        break;
                    case MSG_END:
                        Log.i(TAG, "<-- MSG_END");
                        FWUploader.this.mRunning = 0;
                        FWUploader.this.mProgress = 0;

                        // stop listen to the ble response
                        mBleWrapper.setListener(null);

                        // remove delayed messages from the handler
                        // which will stop the delayed transmission.
                        mHandler.removeCallbacksAndMessages(null);

                        if (mListener != null) {
                            // onCompleted runs on this HandlerThread, not on the thread that
                            // called execute.
                            mListener.onCompleted(msg.arg1, msg.arg2);
                        }
                        mBleWrapper.unsetListener(mBleListener);
                        break;
                    // response codes forwarded from BleWrapper
                    case BleWrapper.WHAT_UPLOAD_STARTED:
                        Log.i(TAG, "<-- WHAT_UPLOAD_STARTED");
                        // The wrapper reports that the transfer has begun, so the first packet is
                        // sent at once.
                        mBleWrapper.transferNextPacket();
                        break;
                    case BleWrapper.WHAT_UPLOAD_PROGRESS:
                        // A pending cancel ends the upload at this progress response, before any
                        // next packet is scheduled, with arg 1 in MSG_END.
                        if (FWUploader.this.mExitPending == 1) {
                            Message end_msg = mHandler.obtainMessage(MSG_END, msg.arg1, mExitPending);
                            mHandler.sendMessage(end_msg);
                            break;
                        }

                        // arg1 is taken as the packet total and arg2 as the packet just sent; arg1
                        // of -1 ends the upload with result -1 and arg 0, since a pending cancel
                        // was handled above.
                        if (msg.arg1 != -1) {
                            if (mListener != null) {
                                // Integer division, e.g. arg1 400: arg2 4 gives 400 / 400 = 1 and
                                // arg2 7 gives 700 / 400 = 1, so onProgress fires once for packets
                                // 4 to 7.
                                int percent = (msg.arg2 * 100) / msg.arg1;
                                if (mProgress != percent) {
                                    mProgress = percent;
                                    mListener.onProgress(mProgress);
                                }
                            }

                            // transfer the next packet after a short delay
                            mHandler.postDelayed(new NextPacketTransfer(++msg.arg2), 100);
                        } else {
                            Message end_msg = mHandler.obtainMessage(MSG_END, msg.arg1, mExitPending);
                            mHandler.sendMessage(end_msg);
                        }
                        break;
                    case BleWrapper.WHAT_UPLOAD_SUCCESS:
                        Log.i(TAG, "<-- WHAT_UPLOAD_SUCCESS");
                        // Success ends with result 0 and arg 0.
                        Message end_msg = mHandler.obtainMessage(MSG_END, 0, 0);
                        mHandler.sendMessage(end_msg);
                        break;
                    case BleWrapper.WHAT_UPLOAD_FAIL:
                        Log.i(TAG, "<-- WHAT_UPLOAD_FAIL");
                        Message fail_msg = mHandler.obtainMessage(MSG_END, -1, 0);
                        mHandler.sendMessage(fail_msg);
                        break;
                    case BleWrapper.WHAT_CONNECT_DISCONNECTED:
                        Log.i(TAG, "<-- CONNECT::WHAT_CONNECT_DISCONNECTED");
                        // remove delayed messages from the handler
                        // which will stop the delayed transmission.
                        mHandler.removeCallbacksAndMessages(null);

                        // Pending packet runnables are cleared above, then arg 1 marks the end,
                        // the same value a cancel produces.
                        Message disconnected_msg = mHandler.obtainMessage(MSG_END, msg.arg1, 1);
                        mHandler.sendMessage(disconnected_msg);
                        break;
                    default:
                        Log.w(TAG, "<-- Unknown message type 0x" + Integer.toHexString(msg.what));
                        break;
                }
            }
        };
        // Registered only after mHandler exists, so no forwarded response meets a null mHandler.
        mBleWrapper.setListener(mBleListener);

        if (mListener != null) {
            // execute and cancel post to mHandler, so they must wait until this call.
            mListener.onReady();
        }
    }

    public void execute() {
        Message msg = mHandler.obtainMessage(MSG_START);
        mHandler.sendMessage(msg);
    }

    public boolean isRunning() {
        return (mRunning == 1);
    }

    public void cancel() {
        Message msg = mHandler.obtainMessage(MSG_CANCEL);
        mHandler.sendMessage(msg);
    }

    /**
     * Posted with a 100 ms delay and run on this HandlerThread. It tells BleWrapper the packet
     * index to send next (arg2 + 1 of the progress response), then sends it. MSG_END and a
     * disconnect drop any still-pending instance.
     */
    private class NextPacketTransfer implements Runnable {
        private int mCurrentPacket;

        public NextPacketTransfer(int mCurrentPacket) {
            this.mCurrentPacket = mCurrentPacket;
        }

        @Override
        public void run() {
            mBleWrapper.setCurrentPacket(mCurrentPacket);
            mBleWrapper.transferNextPacket();
        }
    }

    /**
     * Set the CRC of the firmware file to upload.
     *
     * @param crc firmware crc
     */
    public void setCRC(String crc) {
        mCRC = crc;
    }
}
