/*
 * Carries five ints about sound and motion event activity: an event-active value, separate sound
 * and motion event counts, a noise sample and a motion sample. It implements Parcelable.
 * writeToParcel emits the five fields in declaration order, and CREATOR passes the Parcel to the
 * private constructor, which reads them back in that order.
 */
package com.clj.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SoundMotionData implements Parcelable {

    /**
     * These fields are package-private, so classes in com.clj.model can reach them directly and
     * bypass the setters.
     */
    int mEventActive;
    int mSoundEventCount;
    int mMotionEventCount;
    int mNoiseSample;
    int mMotionSample;

    public SoundMotionData() {
        mEventActive = 0;
        mSoundEventCount = 0;
        mMotionEventCount = 0;
        mNoiseSample = 0;
        mMotionSample = 0;
    }

    /**
     * Arguments follow the field order. For example, new SoundMotionData(1, 4, 2, 30, 7) gives
     * event active 1, sound event count 4, motion event count 2, noise sample 30 and motion sample
     * 7.
     */
    public SoundMotionData(int mEventActive, int mSoundEventCount,
                           int mMotionEventCount, int mNoiseSample, int mMotionSample) {
        this.mEventActive = mEventActive;
        this.mSoundEventCount = mSoundEventCount;
        this.mMotionEventCount = mMotionEventCount;
        this.mNoiseSample = mNoiseSample;
        this.mMotionSample = mMotionSample;
    }

    public void setEventActive(int active) {
        mEventActive = active;
    }

    public int getEventActive() {
        return mEventActive;
    }

    public void setSoundEventCount(int count) {
        mSoundEventCount = count;
    }

    public int getSoundEventCount() {
        return mSoundEventCount;
    }

    public void setMotionEventCount(int count) {
        mMotionEventCount = count;
    }

    public int getMotionEventCount() {
        return mMotionEventCount;
    }

    public void setNoiseSample(int sample) {
        mNoiseSample = sample;
    }

    public int getNoiseSample() {
        return mNoiseSample;
    }

    public void setMotionSample(int sample) {
        mMotionSample = sample;
    }

    public int getMotionSample() {
        return mMotionSample;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // These five ints in this exact sequence form the Parcel layout, and the reader in the
        // private constructor depends on it.
        out.writeInt(mEventActive);
        out.writeInt(mSoundEventCount);
        out.writeInt(mMotionEventCount);
        out.writeInt(mNoiseSample);
        out.writeInt(mMotionSample);
    }

    public static final Creator<SoundMotionData> CREATOR
            = new Creator<SoundMotionData>() {

        @Override
        public SoundMotionData createFromParcel(Parcel in) {
            return new SoundMotionData(in);
        }

        @Override
        public SoundMotionData[] newArray(int size) {
            return new SoundMotionData[size];
        }
    };

    private SoundMotionData(Parcel in) {
        mEventActive =  in.readInt();
        mSoundEventCount = in.readInt();
        mMotionEventCount = in.readInt();
        mNoiseSample = in.readInt();
        mMotionSample = in.readInt();
    }
}
