package com.zenvavan.android;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's part for MediaMetadataRetriever: Robolectric has no media extractors, so the
 * duration of an MP3 file (the app records and bundles MPEG Layer III) is read here as Android's
 * extractor reads it, from the frame headers. Other keys and sources give null.
 */
@Implements(MediaMetadataRetriever.class)
public class Mp3MetadataShadow {
    private static final int[] BITRATE_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATE_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATE_V1 = {44100, 48000, 32000};

    private File mFile;

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        mFile = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || mFile == null) {
            return null;
        }
        try {
            long ms = durationMs(Files.readAllBytes(mFile.toPath()));
            return ms < 0 ? null : Long.toString(ms);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void release() {
    }

    /** Sums the samples of the Layer III frames; -1 when no frame is found. */
    static long durationMs(byte[] d) {
        int i = 0;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {   // ID3v2 tag, syncsafe size
            i = 10 + ((d[6] & 0x7F) << 21 | (d[7] & 0x7F) << 14 | (d[8] & 0x7F) << 7 | (d[9] & 0x7F));
        }
        double seconds = 0;
        boolean found = false;
        while (i + 4 <= d.length) {
            int h = (d[i] & 0xFF) << 24 | (d[i + 1] & 0xFF) << 16 | (d[i + 2] & 0xFF) << 8 | (d[i + 3] & 0xFF);
            int version = (h >> 19) & 3;              // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int bitrateIndex = (h >> 12) & 15;
            int rateIndex = (h >> 10) & 3;
            if ((h & 0xFFE00000) != 0xFFE00000 || version == 1 || ((h >> 17) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                i++;
                continue;
            }
            boolean v1 = version == 3;
            int rate = RATE_V1[rateIndex] >> (v1 ? 0 : version == 2 ? 1 : 2);
            int kbps = (v1 ? BITRATE_V1 : BITRATE_V2)[bitrateIndex];
            int samples = v1 ? 1152 : 576;
            i += samples / 8 * kbps * 1000 / rate + ((h >> 9) & 1);
            seconds += samples / (double) rate;
            found = true;
        }
        return found ? Math.round(seconds * 1000) : -1;
    }
}
