/*
 * Gathers the UUID strings for a Bluetooth Low Energy device's GATT services and characteristics
 * in two nested holder classes, so other code can refer to them by name instead of repeating the
 * literals. Four service UUIDs are listed. Every characteristic except the descriptor shares the
 * tail of one of those service UUIDs.
 */
package com.clj.model;

public class UUIDs {

    /**
     * SERVICES is a non-static inner class, but its members are compile-time String constants.
     * They are therefore read as UUIDs.SERVICES.NAME without creating any instance.
     */
    public class SERVICES {

        public static final String SLUMBERBUM_SYSTEM_SERVICE_UUID =
                "00001000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_FILE_SERVICE_UUID =
                "00002000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_AUDIO_SERVICE_UUID =
                "00000000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_OTA_SERVICE_UUID =
                "00003000-5E66-4B24-8874-4C09DE1C2005";
    }

    /**
     * Apart from the descriptor, each value is a service UUID with its leading hex digit changed
     * to a digit from 1 to 5. For example, the file service 00002000-… yields 10002000-… through
     * 50002000-…, so a new entry that follows this pattern keeps the tail of its service.
     */
    public class CHARACTERISTICS {

        /**
         * This value is in the Bluetooth base UUID form with short id 0x2902, the standard Client
         * Characteristic Configuration descriptor, which a client writes to turn notifications or
         * indications on for a characteristic.
         */
        public static final String CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
                "00002902-0000-1000-8000-00805f9b34fb";

        public static final String SLUMBERBUM_SETTING_CHARACTERISTIC =
                "10001000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_SYSTEM_EVENTS_CHARACTERISTIC =
                "30001000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_SYSTEM_EVENT_CONFIG_CHARACTERISTIC =
                "20001000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_SYSTEM_ANALOGUES_CHARACTERISTIC =
                "50001000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_LED_CHARACTERISTIC =
                "40001000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_FILE_INFO_CHARACTERISTIC =
                "30002000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_FILE_SYSTEM_INFO_CHARACTERISTIC =
                "20002000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_FILE_CREATE_CHARACTERISTIC =
                "40002000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_FILE_CONTENT_CHARACTERISTIC =
                "50002000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_AUDIO_CHARACTERISTIC =
                "10000000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_AUDIO_STATUS_CHARACTERISTIC =
                "20000000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_FILE_COMMAND_CHARACTERISTIC =
                "10002000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_OTA_VERSION_CHARACTERISTIC =
                "10003000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_OTA_STATUS_CHARACTERISTIC =
                "30003000-5E66-4B24-8874-4C09DE1C2005";

        public static final String SLUMBERBUM_OTA_SCHEDULE_CHARACTERISTIC =
                "20003000-5E66-4B24-8874-4C09DE1C2005";

    }
}
