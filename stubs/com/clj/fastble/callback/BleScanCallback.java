/*
 * Stand-in for FastBle's com.clj.fastble.callback.BleScanCallback (FastBle is not served by any
 * registry): scan callbacks BleManager.scan reports to, on the main looper. onLeScan is called
 * for every advertisement seen, onScanning once per matching device.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
