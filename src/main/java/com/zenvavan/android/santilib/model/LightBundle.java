/*
 * Holds one light setting (brightness, a mode, red, green and blue values, a duration and a name)
 * and carries it between components as a Parcelable. A bundle can be made with defaults, copied
 * from another bundle, or rebuilt from a Parcel through CREATOR. writeToParcel and the private
 * Parcel constructor must handle the same fields in the same order: int, int, three ints, long,
 * string. Adding or reordering a field in only one of them shifts every later value.
 */
package com.zenvavan.android.santilib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LightBundle implements Parcelable{

    private static final String TAG = "[SANTI]" + LightBundle.class.getSimpleName();

    private int mBrightness;

    private int mLightMode;

    private int mLightRed, mLightGreen, mLightBlue;

    private long mLightDuration;

    private String mLightName;

    public LightBundle() {
        mBrightness = 0;
        mLightMode = 0;
        mLightRed = 0;
        mLightGreen = 0;
        mLightBlue = 0;
        // Duration defaults to -999L rather than 0, so a bundle whose duration was never set can
        // be told apart from one set to zero.
        mLightDuration = -999L;
        mLightName = "";
    }

    /**
     * Copies every field. The name is the same String object, but String is immutable, so a later
     * setter on either bundle never changes the other.
     */
    public LightBundle(LightBundle lightBundle){
        mBrightness = lightBundle.mBrightness;
        mLightMode = lightBundle.mLightMode;
        mLightRed = lightBundle.mLightRed;
        mLightGreen = lightBundle.mLightGreen;
        mLightBlue = lightBundle.mLightBlue;
        mLightDuration = lightBundle.mLightDuration;
        mLightName = lightBundle.mLightName;
    }

    /**
     * Private, so outside code rebuilds bundles through CREATOR, which Parcel looks up when
     * reading a LightBundle.
     */
    private LightBundle(Parcel in){
        mBrightness = in.readInt();

        mLightMode = in.readInt();

        mLightRed = in.readInt();
        mLightGreen = in.readInt();
        mLightBlue = in.readInt();

        mLightDuration = in.readLong();

        // Parcel.readString returns null when a null name was written, so after a round trip
        // getLightName can be null even though the default constructor uses an empty string.
        mLightName = in.readString();
    }

    public void setBrightness(int brightness) {
        mBrightness = brightness;
    }

    public int getBrightness() {
        return mBrightness;
    }

    public void setLightMode(int lightMode) {
        mLightMode = lightMode;
    }
    public int getLightMode() {
        return mLightMode;
    }

    public void setLightRed(int lightRedValue){
        mLightRed = lightRedValue;
    }
    public int getLightRed(){
        return mLightRed;
    }

    public void setLightGreen(int lightGreenValue){
        mLightGreen = lightGreenValue;
    }
    public int getLightGreen(){
        return mLightGreen;
    }

    public void setLightBlue(int lightBlueValue){
        mLightBlue = lightBlueValue;
    }
    public int getLightBlue(){
        return mLightBlue;
    }

    public void setLightDuration(long lightDuration) {
        mLightDuration = lightDuration;
    }
    public long getLightDuration(){
        return mLightDuration;
    }

    public void setLightName(String lightName){
        mLightName = lightName;
    }
    public String getLightName(){
        return mLightName;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBrightness);

        dest.writeInt(mLightMode);

        dest.writeInt(mLightRed);
        dest.writeInt(mLightGreen);
        dest.writeInt(mLightBlue);

        dest.writeLong(mLightDuration);

        dest.writeString(mLightName);
    }

    public static final Parcelable.Creator<LightBundle> CREATOR = new Parcelable.Creator<LightBundle>(){

        @Override
        public LightBundle createFromParcel(Parcel source) {
            return new LightBundle(source);
        }

        @Override
        public LightBundle[] newArray(int size) {
            return new LightBundle[size];
        }
    };
}
