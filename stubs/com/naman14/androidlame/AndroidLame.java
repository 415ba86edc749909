/*
 * Stand-in for TAndroidLame's AndroidLame (com.naman14.androidlame, not served by any registry):
 * encodes 16-bit PCM to MP3 with de.sciss:jump3r (a pure-Java LAME port), using its LAME modules
 * directly (not its javax.sound based LameEncoder, which Android lacks).
 */
package com.naman14.androidlame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class AndroidLame {

    private final Lame mLame;
    private final LameGlobalFlags mFlags;
    private int[] mLeft = new int[0];
    private int[] mRight = new int[0];

    AndroidLame(LameBuilder builder) {
        mLame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        mLame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(mLame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, mLame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(mLame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        mFlags = mLame.lame_init();
        // The input has as many channels as the output (the app passes its mono buffer as both
        // sides, of which mono encoding reads the left).
        mFlags.num_channels = builder.outChannels;
        mFlags.in_samplerate = builder.inSampleRate;
        if (builder.outSampleRate > 0) {
            mFlags.out_samplerate = builder.outSampleRate;
        }
        mFlags.mode = builder.outChannels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        mFlags.brate = builder.outBitrate;
        mFlags.quality = builder.quality;
        id3.id3tag_init(mFlags);
        mFlags.write_id3tag_automatic = false;
        mFlags.findReplayGain = true;
        if (mLame.lame_init_params(mFlags) < 0) {
            throw new IllegalArgumentException("Unsupported MP3 settings: " + builder.inSampleRate
                    + " Hz, " + builder.outChannels + " channel(s), " + builder.outBitrate + " kbit/s");
        }
    }

    /**
     * Encodes {@code samples} 16-bit samples per channel from the two buffers into
     * {@code mp3buf}. Returns the number of MP3 bytes written (0 while LAME buffers input), or a
     * negative LAME error code (-1: mp3buf too small).
     */
    public int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (mLeft.length < samples) {
            mLeft = new int[samples];
            mRight = new int[samples];
        }
        // LAME's int input is full-scale 32-bit, so each 16-bit sample goes to the upper half.
        for (int i = 0; i < samples; i++) {
            mLeft[i] = bufferLeft[i] << 16;
            mRight[i] = bufferRight[i] << 16;
        }
        return mLame.lame_encode_buffer_int(mFlags, mLeft, mRight, samples, mp3buf, 0, mp3buf.length);
    }

    /** Writes the frames still buffered to {@code mp3buf}; returns their byte count. */
    public int flush(byte[] mp3buf) {
        return mLame.lame_encode_flush(mFlags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        mLame.lame_close(mFlags);
    }
}
