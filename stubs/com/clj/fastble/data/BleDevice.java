/*
 * Stand-in for FastBle's com.clj.fastble.data.BleDevice (FastBle is not served by any registry):
 * a device seen in a scan, known by its advertised name and MAC. Parcelable for intents.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {

    private final String mName;
    private final String mMac;
    private BluetoothDevice mDevice;

    public BleDevice(String name, String mac) {
        mName = name;
        mMac = mac;
    }

    protected BleDevice(Parcel in) {
        mName = in.readString();
        mMac = in.readString();
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    /**
     * The platform's handle for this MAC, or null where the platform has no Bluetooth adapter.
     */
    public BluetoothDevice getDevice() {
        if (mDevice == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                mDevice = adapter.getRemoteDevice(mMac);
            }
        }
        return mDevice;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mMac);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    @Override
    public String toString() {
        return "BleDevice{name=" + mName + ", mac=" + mMac + "}";
    }
}
