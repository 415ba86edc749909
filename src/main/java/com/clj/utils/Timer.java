package com.clj.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A one-shot timer: start() runs the expired listener once after the set time in milliseconds,
 * on the looper of the thread that created the timer (the main looper if it has none). A negative
 * time never expires. stop() cancels it.
 */
public class Timer {

    public interface OnExpiredListener {
        void onExpired();
    }

    private final String mName;
    private long mTime;
    private int mRunning = 0;
    private OnExpiredListener mListener;
    private final Handler mHandler;

    private final Runnable mExpiry = new Runnable() {
        @Override
        public void run() {
            mRunning = 0;
            Log.d("Timer", mName + " expired");
            if (mListener != null) {
                mListener.onExpired();
            }
        }
    };

    public Timer(String name, long ms) {
        mName = name;
        mTime = ms;
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setOnExpiredListener(OnExpiredListener listener) {
        mListener = listener;
    }

    public void setTime(long ms) {
        mTime = ms;
    }

    public void start() {
        mHandler.removeCallbacks(mExpiry);
        mRunning = 1;
        if (mTime >= 0) {
            mHandler.postDelayed(mExpiry, mTime);
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mExpiry);
        mRunning = 0;
    }

    /**
     * @return 1 while started and not yet expired or stopped, else 0
     */
    public int isRunning() {
        return mRunning;
    }
}
