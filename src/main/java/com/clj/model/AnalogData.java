/*
 * Holds one snapshot of four device readings and lets Android pass it between components as a
 * Parcelable: temperature and battery voltage as floats, battery state and charge state as ints.
 * writeToParcel writes the fields in a fixed order, and CREATOR rebuilds an instance through the
 * private Parcel constructor, which reads them back in that same order.
 */
package com.clj.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AnalogData implements Parcelable  {

    private float mTemperature;
    private float mBatteryVoltage;
    private int mBatteryState;
    private int mChargeState;

    /**
     * Battery state and charge state are not set here or in the two-value constructor, so they
     * keep the int default of 0.
     */
    public AnalogData() {
        mTemperature = 0;
        mBatteryVoltage = 0;
    }

    public AnalogData(float temp, float voltage) {
        mTemperature = temp;
        mBatteryVoltage = voltage;
    }

    public void setTemperature(float temp) {
        mTemperature = temp;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public void setBatteryVoltage(float voltage) {
        mBatteryVoltage = voltage;
    }

    public float getBatteryVoltage() {
        return mBatteryVoltage;
    }

    public void setBatteryState(int state) {
        mBatteryState = state;
    }

    public int getBatteryState() {
        return mBatteryState;
    }

    public void setChargeState(int state) {
        mChargeState = state;
    }

    public int getChargeState() {
        return mChargeState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(mTemperature);
        out.writeFloat(mBatteryVoltage);
        out.writeInt(mBatteryState);
        out.writeInt(mChargeState);
    }

    public static final Creator<AnalogData> CREATOR
            = new Creator<AnalogData>() {

        @Override
        public AnalogData createFromParcel(Parcel in) {
            return new AnalogData(in);
        }

        @Override
        public AnalogData[] newArray(int size) {
            return new AnalogData[size];
        }
    };

    private AnalogData(Parcel in) {
        mTemperature = in.readFloat();
        mBatteryVoltage = in.readFloat();
        mBatteryState = in.readInt();
        mChargeState = in.readInt();
    }
}
