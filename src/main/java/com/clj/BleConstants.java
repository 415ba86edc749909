package com.clj;

/**
 * UUIDs of the device's audio service and of its audio status characteristic (read and
 * notified), in the form BleWrapper passes to BleManager.
 */
public class BleConstants {

    public static final String UUID_SERVICE_001 = "00000000-5E66-4B24-8874-4C09DE1C2005";

    public static final String UUID_CHAR_AUDIO_READ = "20000000-5E66-4B24-8874-4C09DE1C2005";
}
