/*
 * Stand-in for TAndroidLame's LameBuilder (com.naman14.androidlame, not served by any registry):
 * collects the encoder settings the app sets and builds an AndroidLame, which hands the MP3
 * encoding to de.sciss:jump3r (a pure-Java LAME port).
 */
package com.naman14.androidlame;

public class LameBuilder {

    int inSampleRate = 44100;
    int outChannels = 2;
    /** kbit/s, constant bit rate. */
    int outBitrate = 128;
    /** 0 keeps the input sample rate. */
    int outSampleRate = 0;
    /** LAME's 0 (best) to 9 (fastest). */
    int quality = 5;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutChannels(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
