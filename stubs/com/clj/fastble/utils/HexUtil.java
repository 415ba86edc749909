/*
 * Stand-in for FastBle's com.clj.fastble.utils.HexUtil (FastBle is not served by any registry).
 */
package com.clj.fastble.utils;

public class HexUtil {

    /**
     * Lower-case hex, two digits per byte; "" for null.
     */
    public static String encodeHexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
