/*
 * Holds a mode and three int colour channels, red, green and blue, set through the constructor or
 * the setters. It is a plain holder with no Parcelable support.
 */
package com.clj.model;

public class LEDData {

    private int mMode;

    private int mRed;

    private int mGreen;

    private int mBlue;

    public LEDData() {
        mMode = 0;
        mRed = 0;
        mGreen = 0;
        mBlue = 0;
    }

    /**
     * Values are stored as given; nothing limits the channels to a 0 to 255 colour range.
     */
    public LEDData(int mode, int r, int g, int b) {
        mMode = mode;
        mRed = r;
        mGreen = g;
        mBlue = b;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    public void setRed(int r) {
        mRed = r;
    }

    public int getRed() {
        return mRed;
    }

    public void setGreen(int g) {
        mGreen = g;
    }

    public int getGreen() {
        return mGreen;
    }

    public void setBlue(int b) {
        mBlue = b;
    }

    public int getBlue() {
        return mBlue;
    }

}
