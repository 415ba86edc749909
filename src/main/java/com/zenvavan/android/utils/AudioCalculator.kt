package com.zenvavan.android.utils

import kotlin.math.abs

/**
 * Measures 16-bit PCM audio.
 */
class AudioCalculator {

    /**
     * The peak amplitude (0 to 32768) of 16-bit signed samples, each two bytes with the high
     * byte first, the layout the recorder builds its buffer in.
     */
    fun getAmplitude(buffer: ByteArray): Int {
        var peak = 0
        var i = 0
        while (i + 1 < buffer.size) {
            val sample = ((buffer[i].toInt() shl 8) or (buffer[i + 1].toInt() and 0xff)).toShort()
            val value = abs(sample.toInt())
            if (value > peak) peak = value
            i += 2
        }
        return peak
    }
}
