/*
 * Runs one firmware download on its own looper thread. onLooperPrepared builds the handler and
 * then calls onReady, execute() posts MSG_START so download() runs on that thread, and download()
 * streams the HTTP body into a .part file that is renamed to fw_ota.bin only when complete. Every
 * listener callback therefore arrives on the downloader thread, not the caller's. cancel() and
 * isRunning() reach it through volatile flags, and the thread quits after its one download.
 */
package com.zenvavan.android.ota;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the latest firmware from the firmware server's DownloadLatestFirmware URL into the
 * app's files directory as fw_ota.bin, where FWUploader reads it, on its own looper thread.
 * onProgress reports whole percents; onCompleted(result, exitPending) reports 0, 0 on success,
 * -1, 0 on failure and -1, 1 when cancel() stopped it. execute() and cancel() may be called only
 * after onReady().
 */
public class FWDownloader extends HandlerThread {
    private static final String TAG = "[SANTI]FWDownloader";
    private static final String OTA_BIN_FILE = "fw_ota.bin";

    private static final int MSG_START = 0;

    private Context mContext;
    private String mUrl;
    private Boolean mUseTestApi;

    public interface Listener {
        void onReady();

        void onProgress(int percent);

        void onCompleted(int result, int exitPending);
    }

    private Listener mListener;

    private Handler mHandler;

    /**
     * These flags are written and read both by the caller's thread and by the looper thread, hence
     * volatile.
     */
    private volatile boolean mRunning = false;
    private volatile int mExitPending = 0;

    public FWDownloader(Context context, String url, Boolean useTestApi) {
        super(TAG);
        mContext = context.getApplicationContext();
        mUrl = url;
        mUseTestApi = useTestApi;
        Log.d(TAG, "[LOG_OTA] url: " + mUrl + ", mUseTestApi: " + mUseTestApi);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onLooperPrepared() {
        // The handler exists only from here on, which is why execute() needs onReady() first.
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_START) {
                    Log.i(TAG, "<-- MSG_START");
                    download();
                }
            }
        };

        if (mListener != null) {
            mListener.onReady();
        }
    }

    public void execute() {
        mRunning = true;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Takes effect at the next block read; the download then ends with exitPending 1.
     */
    public void cancel() {
        mExitPending = 1;
    }

    private void download() {
        int result = -1;
        File target = new File(mContext.getFilesDir(), OTA_BIN_FILE);
        // The body goes to this side file first, so a failed or cancelled download never
        // overwrites fw_ota.bin with partial bytes.
        File part = new File(mContext.getFilesDir(), OTA_BIN_FILE + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // A connect or read stall over 15 s throws, and the catch leaves result at -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + code);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            int percent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[4096];
                int n;
                // The flag is checked before each read, so a cancel during a blocked read lands
                // once that read returns or times out.
                while (mExitPending == 0 && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Long arithmetic avoids overflow; done 4096 of total 200000 gives 409600 /
                    // 200000 = 2, and onProgress fires only when this whole percent changes.
                    // Without a Content-Length (total -1) it stays 0.
                    int p = total > 0 ? (int) (done * 100 / total) : 0;
                    if (p != percent && mListener != null) {
                        percent = p;
                        mListener.onProgress(percent);
                    }
                }
            }
            // Success needs no cancel, at least one byte, a count equal to Content-Length when one
            // was sent (800 of 1000 fails), and a rename that works.
            if (mExitPending == 0 && done > 0 && (total < 0 || done == total) && part.renameTo(target)) {
                result = 0;
            }
            Log.d(TAG, "downloaded " + done + " of " + total + " bytes to " + target);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part name is gone; otherwise this removes the partial
            // bytes.
            part.delete();
        }

        mRunning = false;
        if (mListener != null) {
            mListener.onCompleted(result, mExitPending);
        }
        // Ends the looper once queued messages are handled, so another download needs a new
        // FWDownloader.
        quitSafely();
    }
}
