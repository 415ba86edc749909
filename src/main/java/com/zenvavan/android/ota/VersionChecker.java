/*
 * Finds out on its own HandlerThread whether the connected device needs new firmware and, if so,
 * where to download it and which CRC it should have. execute schedules MSG_START one second later.
 * That step reads the device's version bytes over BLE, saves the app version to shared
 * preferences, and asks the firmware server whether that version is the latest. If it is not, it
 * fetches the latest firmware's checksum. Each path ends by posting MSG_END with the shared
 * VersionBundle, with 0 in arg1 for an available update and -1 otherwise. MSG_END reports through
 * Listener.onComplete or, after the first -1, runs the whole check once more.
 */
package com.zenvavan.android.ota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker extends HandlerThread {
    private static final String TAG = "[SANTI]VersionChecker";
    private static final int MSG_START = 0;
    private static final int MSG_END = 1;

    /**
     * Extra runs allowed after a -1 result. mRetryCnt is reset only in the constructor, so each
     * instance retries at most once in its whole life.
     */
    private static final int MAX_RETRY_CNT = 1;

    private String mQueryString = "";

    /**
     * One bundle per instance, filled step by step and passed as msg.obj each time. The listener
     * receives this same object, including any message left from an earlier failed run.
     */
    private VersionBundle mVersionBundle;

    private Context mContext;
    private int mRetryCnt = 0;
    private BleDevice mConnectedDevice;
    /**
     * When true, the platform parameter in every server URL is AndroidTest instead of Android.
     */
    private Boolean mUseTestApi;
    /** The firmware server's address: the system property santi.firmware.api, else the real server. */
    private final String mFirmwareApi = System.getProperty("santi.firmware.api", "https://firmware-api.example");

    public interface Listener {
        void onReady();

        /**
         * result 0 means an update was found and the bundle holds its download URL and CRC. -1
         * covers both an up-to-date device (empty message) and failures (message holds the error
         * text).
         */
        void onComplete(int result, int arg, Object obj);
    }

    private Listener mListener;

    private Handler mHandler;

    public VersionChecker(Context context, BleDevice connectedDevice, Boolean useTestApi) {
        super(TAG);
        mContext = context;
        mVersionBundle = new VersionBundle();
        mConnectedDevice = connectedDevice;
        mRetryCnt = 0;
        mUseTestApi = useTestApi;
        Log.d(TAG, "[LOG_OTA] mUseTestApi: " + mUseTestApi);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onLooperPrepared() {
        // Bound to this HandlerThread's looper, so MSG_START, MSG_END and the listener calls made
        // from them run on this thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case MSG_START:
                        Log.i(TAG, "<-- MSG_START");
                        getCurrentFWVersion();
                        break;
                    case MSG_END:
                        Log.i(TAG, "<-- MSG_END(Result: " + ((msg.arg1 == 0) ? "SUCCESS" : "FAIL") + ")");
                        // With no listener set, MSG_END does nothing: no report and no retry.
                        if (mListener != null) {
                            if (msg.arg1 == 0) {
                                mListener.onComplete(msg.arg1, msg.arg2, msg.obj);
                            } else {
                                // Any -1 result, including an up-to-date device, is retried once.
                                // The first time, mRetryCnt goes from 0 to 1 and execute runs
                                // again after one second; the next -1 finds 1 >= 1 and is
                                // reported.
                                if (mRetryCnt >= MAX_RETRY_CNT) {
                                    mListener.onComplete(msg.arg1, msg.arg2, msg.obj);
                                } else {
                                    ++mRetryCnt;
                                    execute();
                                    Log.d(TAG, "mRetryCnt: " + mRetryCnt);
                                }
                            }
                        }
                        break;
                    default:
                        Log.w(TAG, "<-- Unknown message type 0x" + Integer.toHexString(msg.what));
                        break;
                }
            }
        };

        if (mListener != null) {
            // Only from here on is mHandler set, so execute may be called after onReady.
            mListener.onReady();
        }
    }

    private void queryIsLatestVersion() {
        // A new Volley queue is made for each request. Volley delivers both callbacks on the main
        // thread, and results reach this thread only through mHandler.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);

        String url;
        // E.g. app major 2 and minor 5 give firmwareVersion=v2.5; only the app version is sent,
        // never the bootloader version.
        if (!mUseTestApi)
            url = mFirmwareApi + "/api/firmware/IsLatest?platform=Android&firmwareVersion=v" + mVersionBundle.getCurrentAppMajVer() + "." + mVersionBundle.getCurrentAppMinVer();
        else
            url = mFirmwareApi + "/api/firmware/IsLatest?platform=AndroidTest&firmwareVersion=v" + mVersionBundle.getCurrentAppMajVer() + "." + mVersionBundle.getCurrentAppMinVer();

        Log.d(TAG, "url for queryIsLatestVersion: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String msg = jsonObject.getString("message");
                            Log.d(TAG, "is latest: " + msg);
                            // The message field is compared with the text true; any other value
                            // leads on to queryLatestFirmware.
                            if (msg.equals("true")) {
                                // An up-to-date device ends with -1 and an empty message, which is
                                // what sets it apart from a failure that also ends with -1.
                                mVersionBundle.setMessage(new String());
                                Message message = mHandler.obtainMessage(MSG_END, -1, 0, mVersionBundle);
                                mHandler.sendMessage(message);
                            } else {
                                queryLatestFirmware();
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON or lacks message ends the check with -1 and
                            // the exception text as message.
                            e.printStackTrace();
                            mVersionBundle.setMessage(e.toString());
                            Message message = mHandler.obtainMessage(MSG_END, -1, 0, mVersionBundle);
                            mHandler.sendMessage(message);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
                // A network or HTTP error likewise ends with -1 and the error text.
                mVersionBundle.setMessage(error.toString());
                Message message = mHandler.obtainMessage(MSG_END, -1, 0, mVersionBundle);
                mHandler.sendMessage(message);
            }
        });

        requestQueue.add(stringRequest);
    }

    private void queryLatestFirmware() {
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);

        String url;
        if (!mUseTestApi)
            url = mFirmwareApi + "/api/firmware?platform=Android";
        else
            url = mFirmwareApi + "/api/firmware?platform=AndroidTest";

        Log.d(TAG, "url for queryLatestFirmware: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // filename must be present for parsing to succeed, but it is only
                            // logged; the bundle keeps just the checksum, as CRC.
                            String filename = jsonObject.getString("filename");
                            Log.d(TAG, "filename: " + filename);
                            String crc = jsonObject.getString("firmwareFileChecksum");
                            Log.d(TAG, "crc: " + crc);
                            String url;
                            // The download URL depends only on the platform, not on filename.
                            if (!mUseTestApi)
                                url = mFirmwareApi + "/api/firmware/DownloadLatestFirmware?platform=Android";
                            else
                                url = mFirmwareApi + "/api/firmware/DownloadLatestFirmware?platform=AndroidTest";

                            Log.d(TAG, "url for queryLatestFirmware2: " + url);
                            mVersionBundle.setDownloadUrl(url);
                            mVersionBundle.setCRC(crc);
                            // The only path in this class that ends with result 0.
                            Message message = mHandler.obtainMessage(MSG_END, 0, 0, mVersionBundle);
                            mHandler.sendMessage(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mVersionBundle.setMessage(e.toString());
                            Message message = mHandler.obtainMessage(MSG_END, -1, 0, mVersionBundle);
                            mHandler.sendMessage(message);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
                mVersionBundle.setMessage(error.toString());
                Message message = mHandler.obtainMessage(MSG_END, -1, 0, mVersionBundle);
                mHandler.sendMessage(message);
            }
        });

        requestQueue.add(stringRequest);
    }

    private void getCurrentFWVersion() {
        // FastBle read of the characteristic named by the second UUID, within the service named by
        // the first.
        BleManager.getInstance().read(
                mConnectedDevice,
                "00003000-5E66-4B24-8874-4C09DE1C2005",
                "10003000-5E66-4B24-8874-4C09DE1C2005",
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {

                        // Each byte is padded to four bytes big-endian, so it reads as unsigned 0
                        // to 255: byte 0xFF gives 255, not -1. The first four bytes are, in order,
                        // bootloader minor, bootloader major, app minor and app major, so at least
                        // four are needed.
                        mVersionBundle.setCurrentBootLoaderMinVer(ByteBuffer.wrap(new byte[] {0, 0, 0, data[0]}).getInt());
                        mVersionBundle.setCurrentBootLoaderMajVer(ByteBuffer.wrap(new byte[] {0, 0, 0, data[1]}).getInt());
                        mVersionBundle.setCurrentAppMinVer(ByteBuffer.wrap(new byte[] {0, 0, 0, data[2]}).getInt());
                        mVersionBundle.setCurrentAppMajVer(ByteBuffer.wrap(new byte[] {0, 0, 0, data[3]}).getInt());

                        Log.d(TAG, "[CURRENT] bootLoaderMajVer: " + mVersionBundle.getCurrentBootLoaderMajVer() + ", bootloaderMinVer: " + mVersionBundle.getCurrentBootLoaderMinVer()
                                                + ", appMajVer: " + mVersionBundle.getCurrentAppMajVer() + ", appMinVer: " + mVersionBundle.getCurrentAppMinVer());

                        // save current app. version to the preferences
                        SharedPreferences.Editor spEditor = mContext.getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE).edit();
                        // Only the app version is saved, and commit writes it synchronously before
                        // the server query begins.
                        spEditor.putInt("pref_key_santi_app_maj_version", mVersionBundle.getCurrentAppMajVer());
                        spEditor.putInt("pref_key_santi_app_min_version", mVersionBundle.getCurrentAppMinVer());
                        spEditor.commit();

                        // The server is queried only after a successful read, using the app
                        // version just stored.
                        queryIsLatestVersion();
                    }

                    @Override
                    public void onReadFailure(final BleException exception) {
                        Log.e(TAG, exception.toString());
                        // A failed BLE read ends with -1 and the exception text, and it counts
                        // toward the single retry like any other -1.
                        mVersionBundle.setMessage(exception.toString());
                        Message message = mHandler.obtainMessage(MSG_END, -1, 0, mVersionBundle);
                        mHandler.sendMessage(message);
                    }
                });
    }

    public void execute() {

        Message msg = mHandler.obtainMessage(MSG_START);
        // Every start, including the retry from MSG_END, waits 1000 ms. mHandler must already
        // exist, so this needs onReady first.
        mHandler.sendMessageDelayed(msg, 1000L);
    }

}
