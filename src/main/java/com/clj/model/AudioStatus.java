/*
 * Carries four integer fields of audio state as a Parcelable so the object can cross Android
 * component boundaries: status, playback state, selected file and repeat mode. It is filled
 * through the four-argument constructor or the setters. writeToParcel emits the four ints in
 * declaration order, and CREATOR hands the Parcel to the private constructor, which reads them
 * back in the same order.
 */
package com.clj.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioStatus implements Parcelable {

    private int mStatus;
    private int mPlaybackState;
    private int mFileCurrentlySelected;
    private int mRepeatMode;

    public AudioStatus() {
        mStatus = 0;
        mPlaybackState = 0;
        mFileCurrentlySelected = 0;
        mRepeatMode = 0;
    }

    /**
     * Arguments are stored exactly as given, with no range check; any meaning of the numbers is
     * left to the caller.
     */
    public AudioStatus(int status, int playbackstate, int fileSelected, int repeatMode) {
        mStatus = status;
        mPlaybackState = playbackstate;
        mFileCurrentlySelected = fileSelected;
        mRepeatMode = repeatMode;
    }

    public int getStatus() {
        return mStatus;
    }
    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }
    public void setPlaybackState(int mPlaybackState) {
        this.mPlaybackState = mPlaybackState;
    }

    public int getFileCurrentlySelected() {
        return mFileCurrentlySelected;
    }
    public void setFileCurrentlySelected(int mFileCurrentlySelected) {
        this.mFileCurrentlySelected = mFileCurrentlySelected;
    }

    public int getRepeatMode() {
        return mRepeatMode;
    }
    public void setRepeatMode(int repeatMode) {
        this.mRepeatMode = repeatMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the Parcel layout the private constructor relies on, so adding a field
        // means adding it at the same position in both places.
        out.writeInt(mStatus);
        out.writeInt(mPlaybackState);
        out.writeInt(mFileCurrentlySelected);
        out.writeInt(mRepeatMode);
    }

    public static final Creator<AudioStatus> CREATOR
            = new Creator<AudioStatus>() {

        @Override
        public AudioStatus createFromParcel(Parcel in) {
            return new AudioStatus(in);
        }

        @Override
        public AudioStatus[] newArray(int size) {
            return new AudioStatus[size];
        }
    };

    private AudioStatus(Parcel in) {
        mStatus = in.readInt();
        mPlaybackState = in.readInt();
        mFileCurrentlySelected = in.readInt();
        mRepeatMode = in.readInt();
    }
}
