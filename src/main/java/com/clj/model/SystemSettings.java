/*
 * Holds four int settings: volume, LED brightness, fade duration and sleep mode. Each starts at 0
 * and, being private, changes only through its setter. There is no constructor with arguments and
 * no Parcelable support.
 */
package com.clj.model;

public class SystemSettings {

    private int mVolume = 0;
    private int mLEDBrightness = 0;
    private int mFadeDuration = 0;
    private int mSleepMode = 0;

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setLEDBrightness(int brightness) {
        mLEDBrightness = brightness;
    }

    public int getLEDBrightness() {
        return mLEDBrightness;
    }

    public void setFadeDuration(int fadeDuration) {
        mFadeDuration = fadeDuration;
    }

    public int getFadeDuration() {
        return mFadeDuration;
    }

    public void setSleepMode(int sleepMode) {
        mSleepMode = sleepMode;
    }

    public int getSleepMode() {
        return mSleepMode;
    }
}
