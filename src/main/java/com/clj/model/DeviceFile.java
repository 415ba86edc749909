package com.clj.model;

/**
 * One entry of the device's file list, as notified on the file entry characteristic: the file id,
 * its size in bytes, its duration and the raw 12-byte (zero-padded) name.
 */
public class DeviceFile {

    private int mFileId;
    private int mSize;
    private int mDuration;
    private byte[] mFileName;

    public DeviceFile(int fileId, int size, int duration, byte[] fileName) {
        mFileId = fileId;
        mSize = size;
        mDuration = duration;
        mFileName = fileName;
    }

    public int getFileId() {
        return mFileId;
    }

    public byte[] getFileName() {
        return mFileName;
    }
}
