/*
 * Holds the result of a firmware version check: an update flag, the major and minor bootloader and
 * app versions on the device and those of the new firmware, a download URL, a CRC string and a
 * message. It can be copied field by field. It passes between Android components as a Parcelable,
 * with writeToParcel and the private Parcel constructor using one fixed field order.
 */
package com.zenvavan.android.ota;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionBundle implements android.os.Parcelable {
    private static final String TAG = "[SANTI]VersionBundle";

    int mIsUpdateRequired;
    int mCurrentBootLoaderMinVer;
    int mCurrentBootloaderMajVer;
    int mCurrentAppMinVer;
    int mCurrentAppMajVer;
    int mNewBootLoaderMinVer;
    int mNewBootloaderMajVer;
    int mNewAppMinVer;
    int mNewAppMajVer;
    /**
     * Null until set; Parcel.writeString and readString carry a null String through as null.
     */
    String mDownloadUrl;
    String mCRC;
    String mMessage;

    /**
     * Every int starts at 0 and every String at null, which VersionChecker then fills in step by
     * step.
     */
    public VersionBundle() {
        mIsUpdateRequired = 0;
        mCurrentBootLoaderMinVer = 0;
        mCurrentBootloaderMajVer = 0;
        mCurrentAppMinVer = 0;
        mCurrentAppMajVer = 0;
        mNewBootLoaderMinVer = 0;
        mNewBootloaderMajVer = 0;
        mNewAppMinVer = 0;
        mNewAppMajVer= 0;
        mDownloadUrl = null;
        mCRC = null;
        mMessage = null;
    }

    /**
     * Copies all twelve fields; the Strings are shared, which matters little since String is
     * immutable.
     */
    public VersionBundle(VersionBundle src) {
        mIsUpdateRequired = src.mIsUpdateRequired;
        mCurrentBootLoaderMinVer = src.mCurrentBootLoaderMinVer;
        mCurrentBootloaderMajVer = src.mCurrentBootloaderMajVer;
        mCurrentAppMinVer = src.mCurrentAppMinVer;
        mCurrentAppMajVer = src.mCurrentAppMajVer;
        mNewBootLoaderMinVer = src.mNewBootLoaderMinVer;
        mNewBootloaderMajVer = src.mNewBootloaderMajVer;
        mNewAppMinVer = src.mNewAppMinVer;
        mNewAppMajVer = src.mNewAppMajVer;
        mDownloadUrl = src.mDownloadUrl;
        mCRC = src.mCRC;
        mMessage = src.mMessage;
    }

    /**
     * Reads nine ints, then three Strings, in exactly the order writeToParcel writes them. A field
     * added to one must be added at the same position in the other, or every later value shifts.
     */
    private VersionBundle(Parcel in) {
        mIsUpdateRequired = in.readInt();
        mCurrentBootLoaderMinVer = in.readInt();
        mCurrentBootloaderMajVer = in.readInt();
        mCurrentAppMinVer = in.readInt();
        mCurrentAppMajVer = in.readInt();
        mNewBootLoaderMinVer = in.readInt();
        mNewBootloaderMajVer = in.readInt();
        mNewAppMinVer = in.readInt();
        mNewAppMajVer = in.readInt();
        mDownloadUrl = in.readString();
        mCRC = in.readString();
        mMessage = in.readString();
    }

    public void setIsUpdateRequired(int isUpdateRequired) { mIsUpdateRequired = isUpdateRequired; }
    public int getIsUpdateRequired() { return mIsUpdateRequired; }
    public void setCurrentBootLoaderMinVer(int ver) { mCurrentBootLoaderMinVer = ver; }
    public int getCurrentBootLoaderMinVer() { return mCurrentBootLoaderMinVer; }
    public void setCurrentBootLoaderMajVer(int ver) { mCurrentBootloaderMajVer = ver; }
    public int getCurrentBootLoaderMajVer() { return mCurrentBootloaderMajVer; }
    public void setCurrentAppMinVer(int ver) { mCurrentAppMinVer = ver; }
    public int getCurrentAppMinVer() { return mCurrentAppMinVer; }
    public void setCurrentAppMajVer(int ver) { mCurrentAppMajVer = ver; }
    public int getCurrentAppMajVer() { return mCurrentAppMajVer; }
    public void setNewBootLoaderMinVer(int ver) { mNewBootLoaderMinVer = ver; }
    public int getNewBootLoaderMinVer() { return mNewBootLoaderMinVer; }
    public void setNewBootLoaderMajVer(int ver) { mNewBootloaderMajVer = ver; }
    public int getNewBootLoaderMajVer() { return mNewBootloaderMajVer; }
    public void setNewAppMinVer(int ver) { mNewAppMinVer = ver; }
    public int getNewAppMinVer() { return mNewAppMinVer; }
    /**
     * Writes mNewAppMajVer; callers must use this exact method name.
     */
    public void setNewappMajVer(int ver) { mNewAppMajVer = ver; }
    public int getNewAppMajVer() { return mNewAppMajVer; }
    public void setDownloadUrl(String url) { mDownloadUrl = url; }
    public String getDownloadUrl() { return mDownloadUrl; }
    public void setCRC(String crc) { mCRC = crc; }
    public String getCRC() { return mCRC; }
    public void setMessage(String message) { mMessage = message; }
    public String getMessage() { return mMessage; }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout that VersionBundle(Parcel) reads back.
        dest.writeInt(mIsUpdateRequired);
        dest.writeInt(mCurrentBootLoaderMinVer);
        dest.writeInt(mCurrentBootloaderMajVer);
        dest.writeInt(mCurrentAppMinVer);
        dest.writeInt(mCurrentAppMajVer);
        dest.writeInt(mNewBootLoaderMinVer);
        dest.writeInt(mNewBootloaderMajVer);
        dest.writeInt(mNewAppMinVer);
        dest.writeInt(mNewAppMajVer);
        dest.writeString(mDownloadUrl);
        dest.writeString(mCRC);
        dest.writeString(mMessage);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild bundles from a Parcel.
     * createFromParcel delegates to the private constructor, and newArray only allocates an array
     * of nulls.
     */
    public static final Creator<VersionBundle> CREATOR = new Creator<VersionBundle>() {
        @Override
        public VersionBundle createFromParcel(Parcel in) {
            return new VersionBundle(in);
        }

        @Override
        public VersionBundle[] newArray(int size) {
            return new VersionBundle[size];
        }
    };
}
