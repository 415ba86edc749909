/*
 * Stand-in for FastBle's com.clj.fastble.callback.BleWriteCallback (FastBle is not served by any
 * registry). Writes are not split: success is reported once as (1, 1, data).
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
