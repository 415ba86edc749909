/*
 * Stand-in for FastBle's com.clj.fastble.BleManager (FastBle is not served by any registry), with
 * only the members the app calls. It carries each scan, connect, read, write, notify and MTU
 * request over to the device stand-in (SantiDeviceStandIn) and answers on the main looper. GATT
 * requests run one at a time, in the order made; a null or unconnected device gets the failure
 * callback; a write is never split and reports onWriteSuccess(1, 1, data) once. As on a phone,
 * scan and connect need the Bluetooth adapter switched on.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    /** Air time of one GATT request and its answer. */
    private static final long OPERATION_MS = 10;
    /** A scan sees an advertising device this often. */
    private static final long ADVERTISING_INTERVAL_MS = 300;
    private static final long CONNECT_TIMEOUT_MS = 10000;
    private static final int STATUS_REMOTE_TERMINATED = 19;

    private static BleManager sInstance;

    public static synchronized BleManager getInstance() {
        if (sInstance == null) {
            sInstance = new BleManager();
        }
        return sInstance;
    }

    private interface Operation {
        void run(Runnable done);
    }

    /** The central's end of one connection. */
    private final class Connection implements SantiDeviceStandIn.Link {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            mMain.post(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(key(service, characteristic));
                if (mConnections.get(device.getMac()) == this && cb != null) {
                    cb.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onDisconnected() {
            mMain.post(() -> {
                if (mConnections.remove(device.getMac()) == this) {
                    callback.onDisConnected(false, device, null, STATUS_REMOTE_TERMINATED);
                }
            });
        }
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Operation> mQueue = new ArrayDeque<>();
    private boolean mBusy = false;
    private final Map<String, Connection> mConnections = new LinkedHashMap<>();

    private BleScanRuleConfig mScanRule = new BleScanRuleConfig();
    private volatile BleScanState mScanState = BleScanState.STATE_IDLE;
    private BleScanCallback mScanCallback;
    private List<BleDevice> mScanResults;
    private final Runnable mScanTick = this::scanTick;
    private final Runnable mScanTimeout = this::finishScan;

    private BleManager() {
    }

    /**
     * This stub does nothing here, so every other call works without it; FastBle's init keeps the
     * application and sets up the Bluetooth adapter and the manager's state, which its other calls
     * rely on.
     */
    public void init(Application app) {
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRule = config;
    }

    public BleScanState getScanSate() {
        return mScanState;
    }

    public void scan(BleScanCallback callback) {
        mMain.post(() -> {
            if (!isBlueEnable() || mScanState == BleScanState.STATE_SCANNING) {
                callback.onScanStarted(false);
                return;
            }
            mScanState = BleScanState.STATE_SCANNING;
            mScanCallback = callback;
            mScanResults = new ArrayList<>();
            callback.onScanStarted(true);
            mMain.postDelayed(mScanTick, ADVERTISING_INTERVAL_MS);
            if (mScanRule.getScanTimeOut() > 0) {
                mMain.postDelayed(mScanTimeout, mScanRule.getScanTimeOut());
            }
        });
    }

    public void cancelScan() {
        mMain.post(this::finishScan);
    }

    private void scanTick() {
        if (mScanState != BleScanState.STATE_SCANNING) {
            return;
        }
        if (SantiDeviceStandIn.isAdvertising()) {
            BleDevice seen = new BleDevice(SantiDeviceStandIn.NAME, SantiDeviceStandIn.MAC);
            mScanCallback.onLeScan(seen);
            if (matchesRule(seen.getName()) && !inResults(seen.getMac())) {
                mScanResults.add(seen);
                mScanCallback.onScanning(seen);
            }
        }
        mMain.postDelayed(mScanTick, ADVERTISING_INTERVAL_MS);
    }

    private void finishScan() {
        if (mScanState != BleScanState.STATE_SCANNING) {
            return;
        }
        mMain.removeCallbacks(mScanTick);
        mMain.removeCallbacks(mScanTimeout);
        mScanState = BleScanState.STATE_IDLE;
        BleScanCallback callback = mScanCallback;
        mScanCallback = null;
        callback.onScanFinished(mScanResults);
    }

    private boolean matchesRule(String name) {
        String[] names = mScanRule.getDeviceNames();
        if (names == null || names.length == 0) {
            return true;
        }
        for (String n : names) {
            if (mScanRule.isFuzzy() ? name.contains(n) : name.equals(n)) {
                return true;
            }
        }
        return false;
    }

    private boolean inResults(String mac) {
        for (BleDevice d : mScanResults) {
            if (d.getMac().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        mMain.post(callback::onStartConnect);
        enqueue(done -> {
            if (device == null || !isBlueEnable()) {
                callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_OTHER,
                        device == null ? "Not Found Device Exception Occurred!" : "Bluetooth not enable!"));
                done.run();
                return;
            }
            if (mConnections.containsKey(device.getMac())) {
                callback.onConnectSuccess(device, null, 0);
                done.run();
                return;
            }
            tryConnect(device, callback, SystemClock.uptimeMillis() + CONNECT_TIMEOUT_MS, done);
        });
    }

    /** Keeps trying while the device is silent, as a pending connect does, until the deadline. */
    private void tryConnect(BleDevice device, BleGattCallback callback, long deadline, Runnable done) {
        Connection connection = new Connection(device, callback);
        if (device.getMac().equals(SantiDeviceStandIn.MAC) && SantiDeviceStandIn.connect(connection)) {
            mConnections.put(device.getMac(), connection);
            callback.onConnectSuccess(device, null, 0);
            done.run();
        } else if (SystemClock.uptimeMillis() >= deadline) {
            callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            done.run();
        } else {
            mMain.postDelayed(() -> tryConnect(device, callback, deadline, done), ADVERTISING_INTERVAL_MS);
        }
    }

    public void disconnect(BleDevice device) {
        mMain.post(() -> {
            if (device != null) {
                disconnect(mConnections.remove(device.getMac()));
            }
        });
    }

    public void disconnectAllDevice() {
        mMain.post(() -> {
            List<Connection> all = new ArrayList<>(mConnections.values());
            mConnections.clear();
            for (Connection c : all) {
                disconnect(c);
            }
        });
    }

    private void disconnect(Connection connection) {
        if (connection != null) {
            SantiDeviceStandIn.disconnect(connection);
            connection.callback.onDisConnected(true, connection.device, null, 0);
        }
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection c : new ArrayList<>(mConnections.values())) {
            devices.add(c.device);
        }
        return devices;
    }

    /**
     * This stub accepts any size and the device caps it at its maximum; FastBle itself fails a
     * request above 512 or below 23 through onSetMTUFailure without sending it.
     */
    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        enqueue(done -> {
            if (connection(device) == null) {
                callback.onSetMTUFailure(notConnected());
            } else {
                callback.onMtuChanged(SantiDeviceStandIn.requestMtu(mtu));
            }
            done.run();
        });
    }

    public void read(BleDevice device, String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        enqueue(done -> {
            byte[] value = null;
            if (connection(device) == null) {
                callback.onReadFailure(notConnected());
            } else if ((value = SantiDeviceStandIn.read(UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid))) == null) {
                callback.onReadFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support read!"));
            } else {
                callback.onReadSuccess(value);
            }
            done.run();
        });
    }

    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        byte[] value = data.clone();
        enqueue(done -> {
            if (connection(device) == null) {
                callback.onWriteFailure(notConnected());
            } else if (!SantiDeviceStandIn.write(UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid), value)) {
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! (write refused)"));
            } else {
                callback.onWriteSuccess(1, 1, value);
            }
            done.run();
        });
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        enqueue(done -> {
            Connection connection = connection(device);
            UUID service = UUID.fromString(serviceUuid);
            UUID characteristic = UUID.fromString(characteristicUuid);
            if (connection == null) {
                callback.onNotifyFailure(notConnected());
            } else if (!SantiDeviceStandIn.setNotify(service, characteristic, true)) {
                callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support notify!"));
            } else {
                connection.notifyCallbacks.put(key(service, characteristic), callback);
                callback.onNotifySuccess();
            }
            done.run();
        });
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
        mMain.post(mQueue::clear);
    }

    /** For SantiDeviceStandIn.reset(): forgets every request, connection and scan at once. */
    void clear() {
        mMain.removeCallbacksAndMessages(null);
        mQueue.clear();
        mBusy = false;
        mConnections.clear();
        mScanState = BleScanState.STATE_IDLE;
        mScanCallback = null;
    }

    private void enqueue(Operation operation) {
        mMain.post(() -> {
            mQueue.add(operation);
            runNext();
        });
    }

    private void runNext() {
        if (mBusy || mQueue.isEmpty()) {
            return;
        }
        mBusy = true;
        Operation operation = mQueue.poll();
        mMain.postDelayed(() -> operation.run(() -> {
            mBusy = false;
            runNext();
        }), OPERATION_MS);
    }

    private Connection connection(BleDevice device) {
        return device == null ? null : mConnections.get(device.getMac());
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!");
    }

    private static String key(UUID service, UUID characteristic) {
        return service + "/" + characteristic;
    }

    private static boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
