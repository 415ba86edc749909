/*
 * Stand-in for the Santi BLE device itself (a device: not here). The FastBle replacement's
 * BleManager reaches it as if over the air. It advertises as "Santi The Sloth" with one MAC, takes
 * one central at a time and answers the app's GATT protocol: firmware revision and OTA version
 * (kept consistent), system settings, event config, sound/motion events, LED, analog data, the
 * file system with one notified entry per stored file, file upload (create, content, end) and
 * delete, audio control and status, OTA schedule and status. Multi-byte values are little-endian.
 *
 * Device behaviour worked out from the app: while sleep mode is on the settings' bytes 2..3 count
 * the minutes since it began (notified each minute); enabling sound detection starts a 20 s
 * baseline sampling (event 11, then 12; 13 when disabled meanwhile); a stored file played once
 * stops after its duration; an uploaded fw_ota.bin is refused as the file closes (end write fails)
 * unless its CRC-32 matches the create command's tail; OTA schedule "now" reboots the device (link
 * dropped, silent for 3 s) and installs it (status 0x5A, app version minor + 1), else reports
 * 0xA5..0xA9.
 *
 * Static hooks for a run or a test: reset(), setPowered(), reportSoundEvent(),
 * reportMotionEvent(), reportEvent(), setTemperature(), setBattery(), setFirmwareVersion(),
 * setFirmwareRevision(), addFile(), and getters for the state the app writes (LED, settings, event config, files, audio).
 */
package com.clj.fastble;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

public final class SantiDeviceStandIn {

    public static final String NAME = "Santi The Sloth";
    public static final String MAC = "C4:5A:17:00:20:05";

    /** What the device's end of a connection reports to the central. */
    interface Link {
        void onNotify(UUID service, UUID characteristic, byte[] value);

        void onDisconnected();
    }

    static final UUID DEVICE_INFO = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    static final UUID FW_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    static final UUID AUDIO_SERVICE = custom("00000000");
    static final UUID AUDIO_CONTROL = custom("10000000");
    static final UUID AUDIO_STATUS = custom("20000000");
    static final UUID SYSTEM_SERVICE = custom("00001000");
    static final UUID SETTINGS = custom("10001000");
    static final UUID EVENT_CONFIG = custom("20001000");
    static final UUID EVENTS = custom("30001000");
    static final UUID LED = custom("40001000");
    static final UUID ANALOG = custom("50001000");
    static final UUID FILE_SERVICE = custom("00002000");
    static final UUID FILE_COMMAND = custom("10002000");
    static final UUID FILE_SYSTEM = custom("20002000");
    static final UUID FILE_ENTRY = custom("30002000");
    static final UUID FILE_CREATE = custom("40002000");
    static final UUID FILE_CONTENT = custom("50002000");
    static final UUID OTA_SERVICE = custom("00003000");
    static final UUID OTA_VERSION = custom("10003000");
    static final UUID OTA_SCHEDULE = custom("20003000");
    static final UUID OTA_STATUS = custom("30003000");

    private static UUID custom(String prefix) {
        return UUID.fromString(prefix + "-5E66-4B24-8874-4C09DE1C2005");
    }

    static final int MTU_MAX = 247;
    private static final int FLASH_SIZE = 16 * 1024 * 1024;
    private static final int PACKET_DATA = 124;
    private static final String OTA_FILE = "fw_ota.bin";
    private static final long REBOOT_MS = 3000;
    private static final long SAMPLING_MS = 20000;
    private static final int OTA_OK = 0x5A, OTA_ERROR_FILE_SIZE = 0xA6, OTA_ERROR_FILE_CRC = 0xA7,
            OTA_ERROR_NOT_FOUND = 0xA9;

    private static final class StoredFile {
        final int id;
        final String name;
        final byte[] data;
        final int duration;

        StoredFile(int id, String name, byte[] data) {
            this.id = id;
            this.name = name;
            this.data = data;
            this.duration = mp3Seconds(data);
        }
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Runnable SLEEP_MINUTE = SantiDeviceStandIn::sleepMinute;
    private static final Runnable SAMPLING_DONE = SantiDeviceStandIn::samplingDone;
    private static final Runnable PLAYBACK_ENDED = SantiDeviceStandIn::playbackEnded;
    private static final Runnable REBOOT = SantiDeviceStandIn::reboot;

    private static boolean sPowered;
    private static long sSilentUntil;
    private static Link sLink;
    private static final Set<UUID> sNotifying = new HashSet<>();

    private static int sBootMinor, sBootMajor, sAppMinor, sAppMajor;
    private static boolean sOwnRevision;
    private static String sRevision;
    private static int sVolume, sBrightness, sFade, sSleepMode;
    private static long sSleepStart;
    private static byte[] sEventConfig;
    private static boolean sSampling;
    private static byte[] sLed;
    private static float sTemperature, sVoltage;
    private static int sBatteryState, sChargeState;
    private static int sSoundCount, sMotionCount;
    private static final List<StoredFile> sFiles = new ArrayList<>();
    private static String sUploadName;
    private static byte[] sUploadTail, sUploadData;
    private static int sUploadReceived;
    private static byte[] sFirmware, sFirmwareTail;
    private static boolean sInstallAtReset;
    private static int sOtaStatus;
    private static byte[] sAudio;

    static {
        factoryState();
    }

    private SantiDeviceStandIn() {
    }

    // ---------------------------------------------------------------- hooks for a run or a test

    /**
     * Back to the factory state: powered, not connected, no files, firmware 1.30. The phone side
     * (BleManager) forgets its requests and connections too, so a test starts from fresh air.
     */
    public static synchronized void reset() {
        dropLink();
        BleManager.getInstance().clear();
        sHandler.removeCallbacksAndMessages(null);
        factoryState();
    }

    private static void factoryState() {
        sPowered = true;
        sSilentUntil = 0;
        sBootMinor = 0;
        sBootMajor = 1;
        sAppMinor = 30;
        sAppMajor = 1;
        sOwnRevision = false;
        sVolume = 5;
        sBrightness = 4;
        sFade = 0;
        sSleepMode = 0;
        sEventConfig = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF};
        sSampling = false;
        sLed = new byte[4];
        sTemperature = 23.5f;
        sVoltage = 3.9f;
        sBatteryState = 0;
        sChargeState = 0;
        sSoundCount = 0;
        sMotionCount = 0;
        sFiles.clear();
        sUploadName = null;
        sFirmware = null;
        sInstallAtReset = false;
        sOtaStatus = OTA_ERROR_NOT_FOUND;
        sAudio = new byte[4];
    }

    /**
     * Switching off drops the connection and stops advertising. Switching on again installs a
     * firmware scheduled for the next reset.
     */
    public static synchronized void setPowered(boolean on) {
        if (!on) {
            dropLink();
            stopRunningState();
        } else if (!sPowered && sInstallAtReset) {
            install();
        }
        sPowered = on;
    }

    /** The microphone crossed its threshold: counts a sound event and notifies it (event 1). */
    public static synchronized void reportSoundEvent() {
        sSoundCount++;
        notifyEvent(1, 600, 0);
    }

    /** The motion sensor crossed its threshold: counts a motion event and notifies it (event 2). */
    public static synchronized void reportMotionEvent() {
        sMotionCount++;
        notifyEvent(2, 0, 40);
    }

    /** Notifies any event record: 1 sound, 2 motion, 3 both, 11..17 sampling and monitor states. */
    public static synchronized void reportEvent(int eventActive, int noiseSample, int motionSample) {
        notifyEvent(eventActive, noiseSample, motionSample);
    }

    /** Sets the measured temperature in degrees Celsius and notifies the analog data. */
    public static synchronized void setTemperature(float celsius) {
        sTemperature = celsius;
        notifyCentral(SYSTEM_SERVICE, ANALOG, analog());
    }

    /**
     * Sets the battery voltage (4.2 full, 3.2 and below low) and the charge state (0 none,
     * 1 charging, 2 full), and notifies the analog data.
     */
    public static synchronized void setBattery(float volts, int chargeState) {
        sVoltage = volts;
        sChargeState = chargeState;
        notifyCentral(SYSTEM_SERVICE, ANALOG, analog());
    }

    /** The installed app firmware version; the revision string follows it. */
    public static synchronized void setFirmwareVersion(int appMajor, int appMinor) {
        sAppMajor = appMajor;
        sAppMinor = appMinor;
    }

    /**
     * Gives the Device Information firmware revision a string of its own instead of following the
     * installed version (revision and OTA version then disagree); null leaves it unreadable.
     * reset() makes it follow the version again.
     */
    public static synchronized void setFirmwareRevision(String revision) {
        sOwnRevision = true;
        sRevision = revision;
    }

    /** Stores a sound file as if uploaded earlier, returning its id. */
    public static synchronized int addFile(String name, byte[] content) {
        return storeFile(name, content).id;
    }

    public static synchronized boolean isPowered() {
        return sPowered;
    }

    public static synchronized boolean isConnected() {
        return sLink != null;
    }

    /** [mode 0 off/1 on/2 party][red][green][blue] */
    public static synchronized byte[] getLed() {
        return sLed.clone();
    }

    /** [volume][LED brightness][fade or sleep minutes u16][sleep mode] */
    public static synchronized byte[] getSystemSettings() {
        return settings();
    }

    public static synchronized int getVolume() {
        return sVolume;
    }

    public static synchronized int getLedBrightness() {
        return sBrightness;
    }

    public static synchronized int getSleepMode() {
        return sSleepMode;
    }

    /** The 11-byte event config as last written. */
    public static synchronized byte[] getEventConfig() {
        return sEventConfig.clone();
    }

    public static synchronized List<String> getFileNames() {
        List<String> names = new ArrayList<>();
        for (StoredFile f : sFiles) {
            names.add(f.name);
        }
        return names;
    }

    /** The stored bytes of the named file, or null. */
    public static synchronized byte[] getFileContent(String name) {
        StoredFile f = findFile(name);
        return f == null ? null : f.data.clone();
    }

    /** [status 0 off/1 stream/2 file/0x80 error][playback 0/1 paused/2 playing][file][repeat] */
    public static synchronized byte[] getAudioStatus() {
        return sAudio.clone();
    }

    public static synchronized String getFirmwareRevision() {
        return sOwnRevision ? sRevision : sAppMajor + "." + sAppMinor;
    }

    public static synchronized int getOtaStatus() {
        return sOtaStatus;
    }

    // ---------------------------------------------------------------- the air side (BleManager)

    static synchronized boolean isAdvertising() {
        return sPowered && SystemClock.uptimeMillis() >= sSilentUntil;
    }

    static synchronized boolean connect(Link link) {
        if (!isAdvertising() || (sLink != null && sLink != link)) {
            return false;
        }
        sLink = link;
        sNotifying.clear();
        return true;
    }

    static synchronized void disconnect(Link link) {
        if (sLink == link) {
            sLink = null;
            sNotifying.clear();
        }
    }

    static synchronized int requestMtu(int mtu) {
        return Math.min(mtu, MTU_MAX);
    }

    static synchronized boolean setNotify(UUID service, UUID characteristic, boolean enable) {
        boolean notifiable = (service.equals(SYSTEM_SERVICE) && (characteristic.equals(SETTINGS)
                || characteristic.equals(EVENTS) || characteristic.equals(LED) || characteristic.equals(ANALOG)))
                || (service.equals(FILE_SERVICE) && characteristic.equals(FILE_ENTRY))
                || (service.equals(AUDIO_SERVICE) && characteristic.equals(AUDIO_STATUS));
        if (notifiable) {
            if (enable) {
                sNotifying.add(characteristic);
            } else {
                sNotifying.remove(characteristic);
            }
        }
        return notifiable;
    }

    /** The value of a readable characteristic, or null. */
    static synchronized byte[] read(UUID service, UUID characteristic) {
        if (service.equals(DEVICE_INFO) && characteristic.equals(FW_REVISION)) {
            String revision = getFirmwareRevision();
            return revision == null ? null : revision.getBytes(StandardCharsets.US_ASCII);
        }
        if (service.equals(OTA_SERVICE)) {
            if (characteristic.equals(OTA_VERSION)) {
                return new byte[] {(byte) sBootMinor, (byte) sBootMajor, (byte) sAppMinor, (byte) sAppMajor};
            }
            if (characteristic.equals(OTA_STATUS)) {
                return new byte[] {(byte) sOtaStatus};
            }
        } else if (service.equals(SYSTEM_SERVICE)) {
            if (characteristic.equals(SETTINGS)) {
                return settings();
            }
            if (characteristic.equals(EVENT_CONFIG)) {
                return sEventConfig.clone();
            }
            if (characteristic.equals(LED)) {
                return sLed.clone();
            }
            if (characteristic.equals(ANALOG)) {
                return analog();
            }
        } else if (service.equals(FILE_SERVICE) && characteristic.equals(FILE_SYSTEM)) {
            return le(9).putInt(FLASH_SIZE).putInt(FLASH_SIZE - used()).put((byte) sFiles.size()).array();
        } else if (service.equals(AUDIO_SERVICE) && characteristic.equals(AUDIO_STATUS)) {
            return sAudio.clone();
        }
        return null;
    }

    /** Applies a write; false when the characteristic is not writable or the value is refused. */
    static synchronized boolean write(UUID service, UUID characteristic, byte[] v) {
        if (service.equals(SYSTEM_SERVICE)) {
            if (characteristic.equals(SETTINGS) && v.length == 5) {
                writeSettings(v);
                return true;
            }
            if (characteristic.equals(EVENT_CONFIG) && v.length == 11) {
                writeEventConfig(v);
                return true;
            }
            if (characteristic.equals(LED) && v.length == 4 && (v[0] & 0xFF) <= 2) {
                sLed = v.clone();
                return true;
            }
        } else if (service.equals(FILE_SERVICE)) {
            if (characteristic.equals(FILE_COMMAND)) {
                return fileCommand(v);
            }
            if (characteristic.equals(FILE_CREATE)) {
                return createFile(v);
            }
            if (characteristic.equals(FILE_CONTENT)) {
                return fileContent(v);
            }
        } else if (service.equals(AUDIO_SERVICE) && characteristic.equals(AUDIO_CONTROL) && v.length == 3) {
            return audioControl(v[0] & 0xFF, v[1] & 0xFF, v[2] & 0xFF);
        } else if (service.equals(OTA_SERVICE) && characteristic.equals(OTA_SCHEDULE) && v.length == 1) {
            if ((v[0] & 0xFF) == 0x55) {
                // answer the write first, then restart into the new firmware
                sHandler.postDelayed(REBOOT, 200);
                return true;
            }
            if ((v[0] & 0xFF) == 0xAA) {
                sInstallAtReset = true;
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- device internals

    private static void writeSettings(byte[] v) {
        sVolume = v[0] & 0xFF;
        sBrightness = v[1] & 0xFF;
        int sleepMode = v[4] & 0xFF;
        if (sleepMode != 0 && sSleepMode == 0) {
            sSleepStart = SystemClock.uptimeMillis();
            sFade = 0;
            sHandler.postDelayed(SLEEP_MINUTE, 60000);
        } else if (sleepMode == 0) {
            sHandler.removeCallbacks(SLEEP_MINUTE);
            sFade = (v[2] & 0xFF) | ((v[3] & 0xFF) << 8);
        }
        sSleepMode = sleepMode;
    }

    private static synchronized void sleepMinute() {
        if (sSleepMode == 0) {
            return;
        }
        sFade = (int) ((SystemClock.uptimeMillis() - sSleepStart) / 60000);
        notifyCentral(SYSTEM_SERVICE, SETTINGS, settings());
        sHandler.postDelayed(SLEEP_MINUTE, 60000);
    }

    private static void writeEventConfig(byte[] v) {
        boolean wasOn = sEventConfig[0] != 0;
        boolean on = v[0] != 0;
        sEventConfig = v.clone();
        if (on && !wasOn) {
            sSampling = true;
            notifyEvent(11, 0, 0);
            sHandler.postDelayed(SAMPLING_DONE, SAMPLING_MS);
        } else if (!on && sSampling) {
            sSampling = false;
            sHandler.removeCallbacks(SAMPLING_DONE);
            notifyEvent(13, 0, 0);
        }
    }

    private static synchronized void samplingDone() {
        if (sSampling) {
            sSampling = false;
            notifyEvent(12, 0, 0);
        }
    }

    private static void notifyEvent(int eventActive, int noise, int motion) {
        notifyCentral(SYSTEM_SERVICE, EVENTS, le(13).put((byte) eventActive).putInt(sSoundCount)
                .putInt(sMotionCount).putShort((short) noise).putShort((short) motion).array());
    }

    private static boolean fileCommand(byte[] v) {
        if (v.length == 2 && v[0] == 1) {
            for (StoredFile f : sFiles) {
                notifyCentral(FILE_SERVICE, FILE_ENTRY, entry(f));
            }
            return true;
        }
        if (v.length == 2 && v[0] == 2) {
            int id = v[1] & 0xFF;
            sFiles.removeIf(f -> f.id == id);
            if (sAudio[0] == 2 && (sAudio[2] & 0xFF) == id) {
                audioControl(0, 0, 0);
            }
            return true;
        }
        return false;
    }

    private static boolean createFile(byte[] v) {
        if (v.length != 20) {
            return false;
        }
        int length = ByteBuffer.wrap(v, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        String name = name(Arrays.copyOfRange(v, 4, 16));
        StoredFile old = findFile(name);
        int free = FLASH_SIZE - used() + (old == null ? 0 : old.data.length);
        if (length <= 0 || length > free || name.isEmpty()) {
            return false;
        }
        sUploadName = name;
        sUploadTail = Arrays.copyOfRange(v, 16, 20);
        sUploadData = new byte[length];
        sUploadReceived = 0;
        return true;
    }

    private static boolean fileContent(byte[] v) {
        if (sUploadName == null || v.length < 4) {
            return false;
        }
        long index = ByteBuffer.wrap(v, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        if (index == 0xFFFFFFFFL) {
            String name = sUploadName;
            sUploadName = null;
            if (sUploadReceived != sUploadData.length) {
                return false;
            }
            if (name.equals(OTA_FILE)) {
                if (!crcMatches(sUploadData, sUploadTail)) {
                    return false;
                }
                sFirmware = sUploadData;
                sFirmwareTail = sUploadTail;
            } else {
                notifyCentral(FILE_SERVICE, FILE_ENTRY, entry(storeFile(name, sUploadData)));
            }
            return true;
        }
        long offset = index * PACKET_DATA;
        int n = v.length - 4;
        if (offset + n > sUploadData.length) {
            return false;
        }
        System.arraycopy(v, 4, sUploadData, (int) offset, n);
        sUploadReceived = (int) Math.max(sUploadReceived, offset + n);
        return true;
    }

    private static StoredFile storeFile(String name, byte[] data) {
        StoredFile old = findFile(name);
        int id = 1;
        if (old != null) {
            sFiles.remove(old);
            id = old.id;
        } else {
            while (idUsed(id)) {
                id++;
            }
        }
        StoredFile f = new StoredFile(id, name, data.clone());
        sFiles.add(f);
        return f;
    }

    private static boolean audioControl(int mode, int file, int repeat) {
        sHandler.removeCallbacks(PLAYBACK_ENDED);
        if (mode == 0) {
            sAudio = new byte[4];
        } else if (mode == 1) {
            sAudio = new byte[] {1, 2, 0, (byte) repeat};
        } else if (mode == 2) {
            StoredFile f = null;
            for (StoredFile s : sFiles) {
                if (s.id == file) {
                    f = s;
                }
            }
            if (f == null) {
                sAudio = new byte[] {(byte) 0x80, 0, (byte) file, (byte) repeat};
            } else {
                sAudio = new byte[] {2, 2, (byte) file, (byte) repeat};
                if (repeat == 0 && f.duration > 0) {
                    sHandler.postDelayed(PLAYBACK_ENDED, f.duration * 1000L);
                }
            }
        } else {
            return false;
        }
        notifyCentral(AUDIO_SERVICE, AUDIO_STATUS, sAudio.clone());
        return true;
    }

    private static synchronized void playbackEnded() {
        sAudio = new byte[4];
        notifyCentral(AUDIO_SERVICE, AUDIO_STATUS, sAudio.clone());
    }

    private static synchronized void reboot() {
        dropLink();
        stopRunningState();
        sSilentUntil = SystemClock.uptimeMillis() + REBOOT_MS;
        install();
    }

    private static void install() {
        sInstallAtReset = false;
        if (sFirmware == null) {
            sOtaStatus = OTA_ERROR_NOT_FOUND;
            return;
        }
        if (sFirmware.length == 0) {
            sOtaStatus = OTA_ERROR_FILE_SIZE;
        } else if (!crcMatches(sFirmware, sFirmwareTail)) {
            sOtaStatus = OTA_ERROR_FILE_CRC;
        } else {
            sOtaStatus = OTA_OK;
            sAppMinor++;
        }
        sFirmware = null;
    }

    /** Whether the data's CRC-32 is the one a create command's tail holds (little-endian). */
    private static boolean crcMatches(byte[] data, byte[] tail) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue() == ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** What a restart clears: playback, sleep mode timer, sampling, an unfinished upload. */
    private static void stopRunningState() {
        sHandler.removeCallbacksAndMessages(null);
        sAudio = new byte[4];
        sSleepMode = 0;
        sSampling = false;
        sUploadName = null;
    }

    private static void dropLink() {
        Link link = sLink;
        sLink = null;
        sNotifying.clear();
        if (link != null) {
            link.onDisconnected();
        }
    }

    private static void notifyCentral(UUID service, UUID characteristic, byte[] value) {
        if (sLink != null && sNotifying.contains(characteristic)) {
            sLink.onNotify(service, characteristic, value);
        }
    }

    private static byte[] settings() {
        return le(5).put((byte) sVolume).put((byte) sBrightness).putShort((short) sFade).put((byte) sSleepMode).array();
    }

    private static byte[] analog() {
        return le(10).putFloat(sTemperature).putFloat(sVoltage).put((byte) sBatteryState).put((byte) sChargeState).array();
    }

    private static byte[] entry(StoredFile f) {
        byte[] name = Arrays.copyOf(f.name.getBytes(StandardCharsets.UTF_8), 12);
        return le(19).put((byte) f.id).putInt(f.data.length).putShort((short) f.duration).put(name).array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String name(byte[] field) {
        int end = 0;
        while (end < field.length && field[end] != 0) {
            end++;
        }
        return new String(field, 0, end, StandardCharsets.UTF_8);
    }

    private static StoredFile findFile(String name) {
        for (StoredFile f : sFiles) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static boolean idUsed(int id) {
        for (StoredFile f : sFiles) {
            if (f.id == id) {
                return true;
            }
        }
        return false;
    }

    private static int used() {
        int used = sFiles.stream().mapToInt(f -> f.data.length).sum();
        return used + (sFirmware == null ? 0 : sFirmware.length);
    }

    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** Whole seconds of a constant-bitrate MP3 from its first frame header, else 0. */
    private static int mp3Seconds(byte[] d) {
        int i = 0;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            i = 10 + ((d[6] & 0x7F) << 21 | (d[7] & 0x7F) << 14 | (d[8] & 0x7F) << 7 | (d[9] & 0x7F));
        }
        for (; i + 2 < d.length; i++) {
            if ((d[i] & 0xFF) == 0xFF && (d[i + 1] & 0xE0) == 0xE0) {
                int version = (d[i + 1] >> 3) & 3;
                int layer = (d[i + 1] >> 1) & 3;
                int index = (d[i + 2] >> 4) & 0xF;
                if (layer == 1 && version != 1 && index > 0 && index < 15) {
                    int kbps = version == 3 ? MPEG1_L3_KBPS[index] : MPEG2_L3_KBPS[index];
                    return (int) Math.min(0xFFFF, (d.length - i) * 8L / (kbps * 1000L));
                }
            }
        }
        return 0;
    }
}
