/*
 * Stand-in for FastBle's com.clj.fastble.scan.BleScanRuleConfig (FastBle is not served by any
 * registry): which advertised names a scan reports (exact, or contained when fuzzy), whether to
 * auto-connect, and how long a scan runs.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private String[] mDeviceNames = null;
    private boolean mFuzzy = false;
    private boolean mAutoConnect = false;
    private long mScanTimeOut = 10000;

    public String[] getDeviceNames() {
        return mDeviceNames;
    }

    public boolean isFuzzy() {
        return mFuzzy;
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig mConfig = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... name) {
            mConfig.mFuzzy = fuzzy;
            mConfig.mDeviceNames = name;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            mConfig.mAutoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            mConfig.mScanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return mConfig;
        }
    }
}
