/*
 * Carries three ints, a size, a space value and a file count, as a Parcelable. writeToParcel and
 * the protected Parcel constructor must agree on the order size, space, count, and CREATOR uses
 * that constructor to rebuild instances.
 */
package com.clj.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FileSystemInfo implements Parcelable {

    /**
     * These fields are package-private rather than private, so other classes in com.clj.model can
     * read and write them without the setters.
     */
    int mSize;
    int mSpace;
    int mNoOfFiles;

    public FileSystemInfo() {
        mSize = 0;
        mSpace = 0;
        mNoOfFiles = 0;
    }

    public FileSystemInfo(int mSize, int mSpace, int mNoOfFiles) {
        this.mSize = mSize;
        this.mSpace = mSpace;
        this.mNoOfFiles = mNoOfFiles;
    }

    /**
     * This constructor is protected rather than private, so a subclass can reuse the same read
     * order when it extends the Parcel format.
     */
    protected FileSystemInfo(Parcel in) {
        mSize = in.readInt();
        mSpace = in.readInt();
        mNoOfFiles = in.readInt();
    }

    public void setSize(int mSize) {
        this.mSize = mSize;
    }

    public int getSize() {
        return mSize;
    }

    public void setSpace(int mSpace) {
        this.mSpace = mSpace;
    }

    public int getSpace() {
        return mSpace;
    }

    public void setNoOfFiles(int mNoOfFiles) {
        this.mNoOfFiles = mNoOfFiles;
    }

    public int getNoOfFiles() {
        return mNoOfFiles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mSize);
        out.writeInt(mSpace);
        out.writeInt(mNoOfFiles);
    }

    public static final Parcelable.Creator<FileSystemInfo> CREATOR
            = new Parcelable.Creator<FileSystemInfo>() {

        @Override
        public FileSystemInfo createFromParcel(Parcel in) {
            return new FileSystemInfo(in);
        }

        @Override
        public FileSystemInfo[] newArray(int size) {
            return new FileSystemInfo[size];
        }
    };
}
