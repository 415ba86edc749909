package com.clj;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.clj.model.AnalogData;
import com.clj.model.AudioStatus;
import com.clj.model.DeviceFile;
import com.clj.model.EventConfigs;
import com.clj.model.FileSystemInfo;
import com.clj.model.LEDData;
import com.clj.model.SoundMotionData;
import com.clj.model.SystemSettings;
import com.clj.utils.AppHelper;
import com.clj.utils.Timer;
import com.google.common.primitives.Bytes;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.clj.utils.AppHelper.toUnit32;
import static com.clj.utils.AppHelper.toUnit32Long;
import static com.clj.utils.AppHelper.toUnit8Byte;

public class BleWrapper {

	/**
	 * Single shared instance, created lazily by get(). Every caller of get() receives the same
	 * wrapper and so shares the same listeners, cached models and upload counters.
	 */
	private static BleWrapper sBleWrapper;
	private Context mAppContext;

	private static final String TAG = "[SANTI]BleWrapper";

	private BleManager mBleManager;
	/**
	 * Assigned only by setConnectedDevice, together with mConnectedDevice. The connection
	 * callbacks clear mConnectedDevice but leave this copy as it was.
	 */
	private BleDevice mConnectedDeviceBkup;
	/**
	 * Device targeted by every read, write, notify and MTU request. connectDevice(BleDevice) sets
	 * it on success and clears it on failure or disconnect. initBleListeners and
	 * setConnectedDevice also assign it, and the parameterless connectDevice reuses it without
	 * changing it.
	 */
	private BleDevice mConnectedDevice;
	/**
	 * Built with the no-argument Handler constructor in the constructor, so it posts to the Looper
	 * of the thread that first calls get(). All delayed reader and writer runnables run on that
	 * thread.
	 */
	private Handler mHandler;
	private Handler mResponseHandler;

	/**
	 * Last posted runnable of each kind, kept so that the next request can cancel it with
	 * removeCallbacks before it posts a replacement.
	 */
	private LightWriter mLightWriter = null;
	private LightReader mLightReader = null;
	private AudioWriter mAudioWriter = null;
	private AudioReader mAudioReader = null;
	private SystemSettingsWriter mSystemSettingsWriter = null;
	private SystemSettingsReader mSystemSettingsReader = null;
	private Reconnector mReconnector = null;
	/**
	 * Listener slots. unsetListener writes null into a slot instead of removing it, and broadcast
	 * purges the nulls after its loop. A listener can therefore unregister itself from inside
	 * onResponse without shifting the indices the loop is walking.
	 */
	private ArrayList<Listener> mListeners;

	private AudioStatus mAudioStatus;
	/**
	 * Shared model instances that the decode methods overwrite in place and the getters return.
	 * Broadcasts pass the same instance, so a listener that keeps the reference sees later values.
	 */
	private AnalogData mAnalogData;
	private EventConfigs mEventConfigs;
	/**
	 * File list built from notifications in getAllFileList, with the newest entry at index 0 and
	 * one entry per file id. forceFileReload empties it before asking the device to send the list
	 * again.
	 */
	private ArrayList<DeviceFile> mArrDeviceFiles;
	private SoundMotionData mSoundMotionData;
	private FileSystemInfo mFileSystemInfo;
	private SystemSettings mSystemSettings;
	/**
	 * One-shot timer armed by the five-argument writeLEDData. Its expiry writes mode and all three
	 * colours as zero.
	 */
	private Timer mLEDTimer;

	/**
	 * Placeholder for arg1 or arg2 when a broadcast has nothing to carry in that slot.
	 */
	public static final int NONE = -999;
    public static final int SUCCESS = 0;
	public static final int FAIL = -1;

	/**
	 * Message codes passed as the what argument. Listeners tell events apart only by these values,
	 * so the values must stay distinct. Each group counts up from its base; for example, the
	 * connect group runs from 257 to 260.
	 */
	public static final int WHAT_CONNECT_STARTED = 257;
	public static final int WHAT_CONNECT_SUCCESS = WHAT_CONNECT_STARTED + 1;
	public static final int WHAT_CONNECT_FAIL = WHAT_CONNECT_SUCCESS + 1;
	public static final int WHAT_CONNECT_DISCONNECTED = WHAT_CONNECT_FAIL + 1;

	public static final int WHAT_OTA_SCHEDULE_SUCCESS = 288;
	public static final int WHAT_OTA_SCHEDULE_FAIL = WHAT_OTA_SCHEDULE_SUCCESS + 1;

	public static final int WHAT_OTA_RESULT_SUCCESS = 304;
	public static final int WHAT_OTA_RESULT_FAIL = WHAT_OTA_RESULT_SUCCESS + 1;

	public static final int WHAT_UPLOAD_STARTED = 273;
	public static final int WHAT_UPLOAD_PROGRESS = WHAT_UPLOAD_STARTED + 1;
	public static final int WHAT_UPLOAD_SUCCESS = WHAT_UPLOAD_PROGRESS + 1;
	public static final int WHAT_UPLOAD_FAIL = WHAT_UPLOAD_SUCCESS + 1;

	public static final int WHAT_INIT_START = 320;
	public static final int WHAT_INIT_END = WHAT_INIT_START + 1;
	public static final int WHAT_MTU_CHANGED = WHAT_INIT_END + 1;
	public static final int WHAT_MTU_FAIL = WHAT_MTU_CHANGED + 1;

	public static final int WHAT_ANALOG_DATA_RECEIVED = WHAT_MTU_FAIL + 1;
	public static final int WHAT_EVENT_CONFIG_DATA_RECEIVED = WHAT_ANALOG_DATA_RECEIVED + 1;
	public static final int WHAT_SOUND_MOTION_DATA_RECEIVED = WHAT_EVENT_CONFIG_DATA_RECEIVED + 1;
	public static final int WHAT_FILE_INFO_RECEIVED = WHAT_SOUND_MOTION_DATA_RECEIVED + 1;
	public static final int WHAT_FILE_SYSTEM_RECEIVED = WHAT_FILE_INFO_RECEIVED + 1;
	public static final int WHAT_SYSTEM_SETTINGS_RECEIVED = WHAT_FILE_SYSTEM_RECEIVED + 1;

	/**
	 * Counts on from WHAT_SYSTEM_SETTINGS_RECEIVED. 320 plus nine steps gives 329, and adding 8
	 * gives 337, one above WHAT_LED_DATA_RECEIVED at 336.
	 */
	public static final int WHAT_AUDIO_PLAY_STATUS_RECEIVED = WHAT_SYSTEM_SETTINGS_RECEIVED + 8;
	public static final int WHAT_LED_DATA_RECEIVED = 336;

	/**
	 * 336 + 32 = 368, so this group runs from 368 to 371, clear of the scan group at 352 to 354.
	 */
	public static final int WHAT_LED_DATA_READ_FAIL = WHAT_LED_DATA_RECEIVED + 32;
	public static final int WHAT_SYSTEM_SETTINGS_READ_FAIL = WHAT_LED_DATA_READ_FAIL + 1;
	public static final int WHAT_REGISTER_AUDIO_CALLBACK_FAIL = WHAT_SYSTEM_SETTINGS_READ_FAIL + 1;
	public static final int WHAT_REGISTER_LED_CALLBACK_FAIL = WHAT_REGISTER_AUDIO_CALLBACK_FAIL + 1;

	public static final int WHAT_SCAN_STARTED = 352;
	public static final int WHAT_SCAN_ON_SCANNING = WHAT_SCAN_STARTED + 1;
	public static final int WHAT_SCAN_FINISHED = WHAT_SCAN_ON_SCANNING + 1;

	/**
	 * ASCII text read from the Device Information service's Firmware Revision String
	 * characteristic in checkIfServiceChanged. It is set to null when either read in that check
	 * fails.
	 */
	private String mFirmwareRevisionString = null;

	public static final long TIMER_ENDLESS = -999;

	public static final int MIN_AUDIO_VOLUME = 0;
	public static final int MAX_AUDIO_VOLUME = 10;

	public static final int ON = 1;
	public static final int OFF = 0;

	/**
	 * Choices for sendScheduleOTA. OTA_SCHEDULE_NOW selects one command byte and any other value
	 * selects the other.
	 */
	public static final int OTA_SCHEDULE_NOW = 0;
	public static final int OTA_SCHEDULE_POR = 1;

	/**
	 * Sent as arg2 with WHAT_INIT_END and FAIL when the firmware revision string differs from the
	 * version read from the OTA characteristic.
	 */
	public static final int SERVICE_CHANGED = 1;

	public static final int CHARGE_STATE_PUGGED_IN_CHARGING = 1;
	public static final int CHARGE_STATE_PUGGED_IN_CHARGING_COMPLETE = 2;

	private Application mApplication = null;

	/**
	 * Single callback for all results. what is one of the WHAT_ codes; arg1 and arg2 carry
	 * counters, status or NONE; obj carries a decoded model, a device, a list or an error text,
	 * depending on the code.
	 */
	public interface Listener {
		void onResponse(int what, int arg1, int arg2, Object obj);
	}

	/**
	 * Adds without checking for duplicates. A listener added twice is called twice per broadcast,
	 * and unsetListener clears only its first slot.
	 */
	public void setListener(Listener listener) {
		mListeners.add(listener);
		Log.d(TAG, "Number of listeners is " + mListeners.size());
	}

	/**
	 * Nulls the slot rather than removing it. The logged size still counts that slot until the
	 * next broadcast purges it.
	 */
	public void unsetListener(Listener listener) {
		int index = mListeners.indexOf(listener);
		if (index >= 0) {
			mListeners.set(index, null);
		}
		Log.d(TAG, "Number of listeners is " + mListeners.size());
	}

	/**
	 * Calls each non-null listener in order, then removes all nulls. size() is re-read on every
	 * iteration, so listeners added during the loop are reached in the same pass.
	 */
	private void broadcast(int what, int arg1, int arg2, Object obj) {
		for (int i = 0; i < mListeners.size(); i++) {
			if (mListeners.get(i) != null) {
				mListeners.get(i).onResponse(what, arg1, arg2, obj);
			}
		}
		mListeners.removeAll(Collections.singleton(null));
	}

	/**
	 * Creates the instance on the first call. Later calls return it and ignore their argument, so
	 * the Application from the first call is the one kept.
	 */
	public static BleWrapper get(Application application) {
		if (sBleWrapper == null) {
			sBleWrapper = new BleWrapper(application);
		}
		return sBleWrapper;
	}

	/**
	 * Initialises BleManager with the application, creates the Handler on the calling thread and
	 * allocates empty model objects that later reads fill in place.
	 */
	private BleWrapper(Application app) {
		mAppContext = app.getApplicationContext();
		mBleManager = BleManager.getInstance();
		mApplication = app;
		mBleManager.init(app);

		mConnectedDevice = null;
		mHandler = new Handler();
		mListeners = new ArrayList<>();

		mAnalogData = new AnalogData();
		mEventConfigs = new EventConfigs();
		mArrDeviceFiles = new ArrayList<>();
		mSoundMotionData = new SoundMotionData();
		mFileSystemInfo = new FileSystemInfo();
		mSystemSettings = new SystemSettings();
		mLEDTimer = new Timer("LEDTimer", 0);
		// On expiry, queues an all-zero LED write through the debounced writeLEDData, which posts
		// a LightWriter after 100 ms.
		mLEDTimer.setOnExpiredListener(new Timer.OnExpiredListener() {
			@Override
			public void onExpired() {
				Log.d(TAG, "LED Timer onExpired()");
				writeLEDData(0, 0, 0, 0);
			}
		});

	}

	/**
	 * Adopts a device the library already reports as connected and starts the init chain at the
	 * MTU step, skipping the firmware check of checkIfServiceChanged. The first device whose
	 * lowercased name starts with either prefix wins. If none matches, mConnectedDevice keeps its
	 * earlier value, and the MTU step runs only when that value is non-null.
	 */
	public void initBleListeners() {
		List<BleDevice> listAllConnectedDevice = BleManager.getInstance().getAllConnectedDevice();

		if (listAllConnectedDevice != null && listAllConnectedDevice.size() > 0) {
			for (BleDevice device : listAllConnectedDevice) {
				if (device.getName().toLowerCase().startsWith("slumber") ||
					device.getName().toLowerCase().startsWith("santi")) {
					mConnectedDevice = device;
					break;
				}
			}
		}
		if(mConnectedDevice != null) {
			setMtuSize();
		}
	}

	public BleDevice getConnectedDevice() {
		return mConnectedDevice;
	}

	/**
	 * Sets both the working device and its backup copy; no connection is made.
	 */
	public void setConnectedDevice(BleDevice device) {
		mConnectedDevice = device;
		mConnectedDeviceBkup = device;
	}

	/**
	 * Connects and keeps mConnectedDevice in step with the connection: it is set on success and
	 * cleared on failure and on disconnect. Every event is also broadcast, with the device as obj,
	 * or null when the connection starts.
	 */
	public void connectDevice(BleDevice device) {
		BleManager.getInstance().connect(device, new BleGattCallback() {
			@Override
			public void onStartConnect() {
				broadcast(WHAT_CONNECT_STARTED, 0, 0, null);
			}

			@Override
			public void onConnectFail(BleDevice bleDevice, BleException exception) {
				mConnectedDevice = null;
				broadcast(WHAT_CONNECT_FAIL, 0, 0, bleDevice);
				Log.e(TAG, "connectDevice::onConnectFail " + exception.toString());
			}

			@Override
			public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
				mConnectedDevice = device;
				broadcast(WHAT_CONNECT_SUCCESS, 0, 0, device);
			}

			@Override
			public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
				mConnectedDevice = null;
				broadcast(WHAT_CONNECT_DISCONNECTED, 0, 0, device);
			}
		});
	}

	/**
	 * Reconnects to the stored mConnectedDevice. Unlike the other overload, these callbacks only
	 * broadcast and never change mConnectedDevice.
	 */
	public void connectDevice() {
		BleManager.getInstance().connect(mConnectedDevice, new BleGattCallback() {
			@Override
			public void onStartConnect() {
				broadcast(WHAT_CONNECT_STARTED, 0, 0, null);
			}

			@Override
			public void onConnectFail(BleDevice bleDevice, BleException exception) {
				broadcast(WHAT_CONNECT_FAIL, 0, 0, bleDevice);
			}

			@Override
			public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
				broadcast(WHAT_CONNECT_SUCCESS, 0, 0, device);
			}

			@Override
			public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
				broadcast(WHAT_CONNECT_DISCONNECTED, 0, 0, device);
			}
		});
	}

	public void disconnectDevice(BleDevice device) {
		BleManager.getInstance().disconnect(device);
	}

	public void disconnectAllDevice() {
		BleManager.getInstance().disconnectAllDevice();
	}

	/**
	 * Writes a single command byte to the OTA characteristic: 85 when on equals OTA_SCHEDULE_NOW,
	 * 170 for any other value. Results are only logged, and no WHAT_OTA_SCHEDULE code is broadcast
	 * from here.
	 */
	public void sendScheduleOTA(int on) {
		final byte[] data = new byte[1];
		data[0] = toUnit8Byte(on == OTA_SCHEDULE_NOW ? 85 : 170);

		BleManager.getInstance().write(mConnectedDevice, "00003000-5E66-4B24-8874-4C09DE1C2005", "20003000-5E66-4B24-8874-4C09DE1C2005", data, new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite) {
				Log.d(TAG, "sendScheduleOTA sucess");
			}

			@Override
			public void onWriteFailure(BleException exception) {
				Log.e(TAG, "sendScheduleOTA fail");
			}
		});
	}

	/**
	 * Reads the OTA result characteristic and broadcasts its first byte in obj as an unsigned
	 * Integer, so 0xFF arrives as 255. On failure, the exception text goes in obj with
	 * WHAT_OTA_RESULT_FAIL.
	 */
	public void getOTAResult() {
		BleManager.getInstance().read(mConnectedDevice, "00003000-5E66-4B24-8874-4C09DE1C2005", "30003000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
			@Override
			public void onReadSuccess(byte[] data) {
				Log.d(TAG, "OTA Result: 0x" + AppHelper.bytesToHex(data));
				int result = data[0] & 0xFF;
				broadcast(WHAT_OTA_RESULT_SUCCESS, 0, 0, result);
			}

			@Override
			public void onReadFailure(BleException exception) {
				Log.e(TAG, exception.toString());
				broadcast(WHAT_OTA_RESULT_FAIL, 0, 0, exception.toString());
			}
		});
	}

	/**
	 * Loads the whole stream into fileBytes, resets the packet counters and sends a create-file
	 * command built from the file length, a 12-byte name field and the constant
	 * toUnit32(0x00000002). An empty stream sends and broadcasts nothing. Success only reports
	 * WHAT_UPLOAD_STARTED; packets go out when the caller calls transferNextPacket.
	 */
	public void beginFileTransfer(String fileName, InputStream inputStream) {
		totalPackets = 0;
		currentPacket = 0;
		fileBytes = new byte[0];

		fileBytes = AppHelper.readBytes(inputStream);

		if (fileBytes.length > 0) {
			// getBytes uses the platform default charset. The name field is fixed at 12 bytes, so
			// longer names are cut after byte 12 and shorter ones are padded with the byte
			// toUnit8Byte(0) returns. For "rain.mp3", bytes 0 to 7 hold the name and bytes 8 to 11
			// are padding.
			byte[] b_a = fileName.getBytes();
			byte[] b_file_name = new byte[12];
			byte[] mData2Send;

			byte empty = toUnit8Byte(0);

			b_file_name[0] = b_a.length > 0 ? b_a[0] : empty;
			b_file_name[1] = b_a.length > 1 ? b_a[1] : empty;
			b_file_name[2] = b_a.length > 2 ? b_a[2] : empty;
			b_file_name[3] = b_a.length > 3 ? b_a[3] : empty;
			b_file_name[4] = b_a.length > 4 ? b_a[4] : empty;
			b_file_name[5] = b_a.length > 5 ? b_a[5] : empty;
			b_file_name[6] = b_a.length > 6 ? b_a[6] : empty;
			b_file_name[7] = b_a.length > 7 ? b_a[7] : empty;
			b_file_name[8] = b_a.length > 8 ? b_a[8] : empty;
			b_file_name[9] = b_a.length > 9 ? b_a[9] : empty;
			b_file_name[10] = b_a.length > 10 ? b_a[10] : empty;
			b_file_name[11] = b_a.length > 11 ? b_a[11] : empty;

			Log.e("fileBytes.length", fileBytes.length + "");
			Log.e("fileBytes.total-packets", (fileBytes.length / packetSize) + "");
			Log.e("fileBytes.file-name", new String(b_file_name) + "");

			// index of the last packet
			totalPackets = fileBytes.length / packetSize;
			// With packetSize 124, a 300-byte file gives 300/124 = 2 with remainder 52, so indices
			// 0 to 2 and a 52-byte last packet. A 248-byte file gives 2 with remainder 0, which is
			// reduced to 1, so two full packets at indices 0 and 1. Without the decrement, an
			// exact multiple would produce an empty final packet.
			if ((fileBytes.length % packetSize) == 0) {
				totalPackets -= 1;
			}
			mData2Send = Bytes.concat(AppHelper.toUnit32(fileBytes.length), b_file_name, AppHelper.toUnit32(0x00000002));

			Log.d("createfilecommand", HexUtil.encodeHexStr(mData2Send));
			final byte[] mData2Send2 = mData2Send;
			BleManager.getInstance().write(mConnectedDevice, "00002000-5E66-4B24-8874-4C09DE1C2005", "40002000-5E66-4B24-8874-4C09DE1C2005", mData2Send2, new BleWriteCallback() {
				@Override
				public void onWriteSuccess(int current, int total, byte[] data) {
					// Passes the write callback's total and current counters as arg1 and arg2.
					broadcast(WHAT_UPLOAD_STARTED, total, current, null);
				}

				@Override
				public void onWriteFailure(BleException exception) {
					Log.e(TAG, "File Create Failed");
					// Clears the upload state, so a following transferNextPacket stops at its
					// empty-file check, then reports the library's description in obj.
					resetFileUpload();
					broadcast(WHAT_UPLOAD_FAIL, 0, 0, exception.getDescription());
					Log.e(TAG, "[<-- BLE::beginFileTransfer] " + exception.toString());
					reconnect(exception);
				}
			});
		}
	}

	/**
	 * Same flow as the two-argument overload, except that the field after the name comes from the
	 * CRC hex string instead of the constant.
	 */
	public void beginFileTransfer(String fileName, InputStream inputStream, String CRC) throws UnsupportedEncodingException {
		totalPackets = 0;
		currentPacket = 0;
		fileBytes = new byte[0];

		fileBytes = AppHelper.readBytes(inputStream);

		if (fileBytes.length > 0) {
			byte[] b_a = fileName.getBytes();
			byte[] b_file_name = new byte[12];
			byte[] mData2Send;

			byte empty = toUnit8Byte(0);

			b_file_name[0] = b_a.length > 0 ? b_a[0] : empty;
			b_file_name[1] = b_a.length > 1 ? b_a[1] : empty;
			b_file_name[2] = b_a.length > 2 ? b_a[2] : empty;
			b_file_name[3] = b_a.length > 3 ? b_a[3] : empty;
			b_file_name[4] = b_a.length > 4 ? b_a[4] : empty;
			b_file_name[5] = b_a.length > 5 ? b_a[5] : empty;
			b_file_name[6] = b_a.length > 6 ? b_a[6] : empty;
			b_file_name[7] = b_a.length > 7 ? b_a[7] : empty;
			b_file_name[8] = b_a.length > 8 ? b_a[8] : empty;
			b_file_name[9] = b_a.length > 9 ? b_a[9] : empty;
			b_file_name[10] = b_a.length > 10 ? b_a[10] : empty;
			b_file_name[11] = b_a.length > 11 ? b_a[11] : empty;

			Log.e("fileBytes.length", fileBytes.length + "");
			Log.e("fileBytes.total-packets", (fileBytes.length / packetSize) + "");
			Log.e("fileBytes.file-name", new String(b_file_name) + "");

			// index of the last packet
			totalPackets = fileBytes.length / packetSize;
			if ((fileBytes.length % packetSize) == 0) {
				totalPackets -= 1;
			}
			byte[] fileLength = AppHelper.toUnit32(fileBytes.length);
			Log.d(TAG, "str CRC: 0x" + CRC);
			// The CRC arrives as a hex string. Its decoded bytes pass through
			// AppHelper.reverseByteArray in place before being appended after the name field.
			byte[] crcBytes = AppHelper.hexStringToByteArray(CRC);
			AppHelper.reverseByteArray(crcBytes);

			mData2Send = Bytes.concat(fileLength, b_file_name, crcBytes);

			Log.d("createfilecommand", HexUtil.encodeHexStr(mData2Send));
			final byte[] mData2Send2 = mData2Send;
			BleManager.getInstance().write(mConnectedDevice, "00002000-5E66-4B24-8874-4C09DE1C2005", "40002000-5E66-4B24-8874-4C09DE1C2005", mData2Send2, new BleWriteCallback() {
				@Override
				public void onWriteSuccess(int current, int total, byte[] data) {
					broadcast(WHAT_UPLOAD_STARTED, total, current, null);
				}

				@Override
				public void onWriteFailure(BleException exception) {
					Log.e(TAG, "File Create Failed");
					resetFileUpload();
					broadcast(WHAT_UPLOAD_FAIL, 0, 0, exception.getDescription());
					Log.e(TAG, "[<-- BLE::beginFileTransfer2] " + exception.toString());
					reconnect(exception);
				}
			});
		}
	}

	/**
	 * Upload state shared by beginFileTransfer, both transferNextPacket methods, setCurrentPacket
	 * and resetFileUpload. currentPacket is the index of the next packet to send and is advanced
	 * only by the caller through setCurrentPacket. totalPackets is the index of the last packet,
	 * not a count.
	 */
	private byte[] fileBytes;
	private int currentPacket = 0;
	private int totalPackets = 0;
	/**
	 * Payload bytes per data packet. Each write puts the packet index in front of the payload.
	 */
	private int packetSize = 124;


	/**
	 * Entry point of the init chain. It broadcasts WHAT_INIT_START, reads the firmware revision
	 * string, then reads the OTA version characteristic and compares the two. A match, a revision
	 * of "0.30", or a failure of either read continues with setMtuSize. A mismatch ends the chain
	 * with WHAT_INIT_END, FAIL, SERVICE_CHANGED.
	 */
	public void checkIfServiceChanged() {
		broadcast(WHAT_INIT_START, NONE, NONE, null);

		BleManager.getInstance().read(mConnectedDevice, "0000180A-0000-1000-8000-00805F9B34FB", "00002A26-0000-1000-8000-00805F9B34FB", new BleReadCallback() {
			@Override
			public void onReadSuccess(byte[] data) {
				// Decoded as US-ASCII and later compared with equals, so the text must match the
				// built version string byte for byte.
				mFirmwareRevisionString = new String(data, StandardCharsets.US_ASCII);
				Log.e(TAG, "[Service Changed] Firmware Revision String in Santi: " + mFirmwareRevisionString);

				BleManager.getInstance().read(mConnectedDevice, "00003000-5E66-4B24-8874-4C09DE1C2005", "10003000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
					@Override
					public void onReadSuccess(byte[] data) {
						// Both bytes are read unsigned, through a big-endian int with three
						// leading zeros. The string puts the firmware byte first, then the build
						// byte: data[3] = 1 and data[2] = 22 give "1.22". At least four bytes are
						// required.
						int buildNo = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[2] }).getInt();
						int firmwareVersion = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[3] }).getInt();
						String version = firmwareVersion + "." + buildNo;
						Log.e(TAG, "[Service Changed] OTA Firmware Version in Santi: " + version);
						// When the revision is "0.30", the comparison is skipped and the chain
						// continues as if the service were unchanged.
						if (!mFirmwareRevisionString.equals("0.30")) {
							if(mFirmwareRevisionString.equals(version)) {
								Log.e(TAG, "[Service Changed] Service is NOT changed");
								setMtuSize();
							} else {
								Log.e(TAG, "[Service Changed] Service is Changed");
								broadcast(WHAT_INIT_END, FAIL, SERVICE_CHANGED, null);
							}
						} else {
							Log.e(TAG, "[Service Changed] INFO: Service Changed is available from v1.22");
							setMtuSize();
						}
					}

					@Override
					public void onReadFailure(BleException exception) {
						Log.e(TAG, exception.toString());
						mFirmwareRevisionString = null;
						setMtuSize();
					}
				});
			}

			@Override
			public void onReadFailure(BleException exception) {
				Log.e(TAG, exception.toString());
				Log.e(TAG, "+++ Is BLE service changed? unknown");
				mFirmwareRevisionString = null;
				setMtuSize();
			}
		});
	}

	/**
	 * Requests an MTU of 512 on mConnectedDevice. Success broadcasts the MTU the stack granted as
	 * arg1 and continues the init chain with readAnalogueData. Failure clears the upload state and
	 * ends the chain with WHAT_MTU_FAIL followed by WHAT_INIT_END FAIL.
	 */
	public void setMtuSize() {
		BleManager.getInstance().setMtu(mConnectedDevice, 512, new BleMtuChangedCallback() {
			@Override
			public void onSetMTUFailure(BleException exception) {
				resetFileUpload();
				broadcast(WHAT_MTU_FAIL, 0, 0, exception.getDescription());
				broadcast(WHAT_INIT_END, FAIL, NONE, null);
				Log.e(TAG, "[<-- BLE::setMtuSize] " + exception.toString());
				reconnect(exception);
			}

			@Override
			public void onMtuChanged(int mtu) {
				broadcast(WHAT_MTU_CHANGED, mtu, 0, null);
				readAnalogueData();
			}
		});
	}

	/**
	 * Sends exactly one packet, the one at currentPacket, framed as the toUnit32 index followed by
	 * up to packetSize bytes. With no file loaded it clears the state and returns. Once
	 * currentPacket passes totalPackets, it sends the end command instead.
	 */
	public void transferNextPacket() {
		if(fileBytes == null || fileBytes.length == 0) {
			resetFileUpload();
			return;
		}

		if(currentPacket > totalPackets) {
			sendEndFileCommand();
			return;
		}

		byte[] dataToSend;
		byte[] packet;
		byte[] mPacketNo;

		mPacketNo = toUnit32(currentPacket);

		// Only the last index takes the remainder. For a 300-byte file with totalPackets 2, packet
		// 2 carries bytes 248 to 299, while packet 1 covers bytes 124 to 247.
		if (currentPacket == totalPackets) {        // last part of the byte[]
			packet = Arrays.copyOfRange(fileBytes, (currentPacket * packetSize), fileBytes.length);
        } else {
			packet = Arrays.copyOfRange(fileBytes, (currentPacket * packetSize), (currentPacket * packetSize) + packetSize);
		}
		dataToSend = Bytes.concat(mPacketNo, packet);

		Log.d("packet : " + currentPacket, HexUtil.encodeHexStr(dataToSend));
		BleManager.getInstance().write(mConnectedDevice, "00002000-5E66-4B24-8874-4C09DE1C2005", "50002000-5E66-4B24-8874-4C09DE1C2005", dataToSend, new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite) {
				// An exception from the log call or from any listener is caught here and turned
				// into a progress broadcast with FAIL as arg1.
				try {
					Log.d("WriteSuccess packet", (currentPacket) + " of " + totalPackets + " with length of " + dataToSend.length);
					broadcast(WHAT_UPLOAD_PROGRESS, totalPackets, currentPacket, null);
				} catch (Exception e) {
					e.printStackTrace();
					broadcast(WHAT_UPLOAD_PROGRESS, FAIL, 0, null);
				}
			}

			@Override
			public void onWriteFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::transferNextPacket::FAIL] " + currentPacket + " of " + totalPackets + " with length of " + dataToSend.length);
				// The shared counter is decremented, and the decremented value is broadcast as
				// arg2. The packet is not resent here, and the upload state is kept.
				broadcast(WHAT_UPLOAD_PROGRESS, totalPackets, --currentPacket, null);
			}
		});
	}

	/**
	 * Uses the same framing as transferNextPacket. Progress is broadcast only when the write
	 * callback's current equals its total. A failed write clears the upload state and reports FAIL
	 * as arg1, with the exception text in obj.
	 */
	public void transferNextPacket2() {
		if(fileBytes == null || fileBytes.length == 0) {
			resetFileUpload();
			return;
		}

		if(currentPacket > totalPackets) {
			Log.e("packet", "**** " + currentPacket);
			sendEndFileCommand();
			return;
		}

		byte[] dataToSend;
		byte[] packet;
		byte[] mPacketNo;

		mPacketNo = toUnit32(currentPacket);

		if (currentPacket == totalPackets) {        // last part of the byte[]
			packet = Arrays.copyOfRange(fileBytes, (currentPacket * packetSize), fileBytes.length);
        } else {
			packet = Arrays.copyOfRange(fileBytes, (currentPacket * packetSize), (currentPacket * packetSize) + packetSize);
		}
		dataToSend = Bytes.concat(mPacketNo, packet);

		Log.d(TAG, "--> packet(currentPacketNo: " + currentPacket + ", length: " + dataToSend.length + "): " + HexUtil.encodeHexStr(dataToSend));
		BleManager.getInstance().write(mConnectedDevice, "00002000-5E66-4B24-8874-4C09DE1C2005", "50002000-5E66-4B24-8874-4C09DE1C2005", dataToSend, new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite) {
				try {
					Log.d(TAG, "+++ packet : (" + current + "/" + total + "): " + HexUtil.encodeHexStr(justWrite));
					// current and total are the library's counters for this one write, so progress
					// goes out only at the call where they are equal.
					if(total == current) {
						broadcast(WHAT_UPLOAD_PROGRESS, totalPackets, currentPacket, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					broadcast(WHAT_UPLOAD_PROGRESS, FAIL, 0, null);
				}
			}

			@Override
			public void onWriteFailure(BleException exception) {
				resetFileUpload();
				broadcast(WHAT_UPLOAD_PROGRESS, FAIL, 0, exception.toString());
				Log.e(TAG, "[<-- BLE::transferNextPacket] " + exception.toString());
			}
		});
	}

	/**
	 * Caller-driven cursor. The transfer methods read it but never advance it on success, so the
	 * caller chooses the next packet by setting it here.
	 */
	public void setCurrentPacket(int packetNo) {
		currentPacket = packetNo;
	}

	public int getCurrentPacket() {
		return currentPacket;
	}

	/**
	 * Ends the upload by writing to the packet characteristic an index of 0xFFFFFFFF followed by
	 * 16 bytes of toUnit8Byte(0). Only success or failure is broadcast; fileBytes and the counters
	 * are left as they are.
	 */
	public void sendEndFileCommand() {
		byte[] packetNo = toUnit32Long(0xFFFFFFFFL);
		byte P = toUnit8Byte(0);
		byte[] data = {
				P, P, P, P,
				P, P, P, P,
				P, P, P, P,
				P, P, P, P
		};
		byte[] endData = Bytes.concat(packetNo, data);

		Log.d("End File Bytes", HexUtil.encodeHexStr(endData));
		BleManager.getInstance().write(
				mConnectedDevice,
				"00002000-5E66-4B24-8874-4C09DE1C2005",
				"50002000-5E66-4B24-8874-4C09DE1C2005",
				endData,
				new BleWriteCallback() {
					@Override
					public void onWriteSuccess(int current, int total, byte[] justWrite) {
						Log.d(TAG, "+++ sendEndFileCommand : (" + current + "/" + total + "): " + HexUtil.encodeHexStr(justWrite));
						broadcast(WHAT_UPLOAD_SUCCESS, 0, 0, null);
					}

					@Override
					public void onWriteFailure(BleException exception) {
						broadcast(WHAT_UPLOAD_FAIL, 0, 0, exception.getDescription());
						Log.e(TAG, "[<-- BLE::sendEndFileCommand] " + exception.toString());
						reconnect(exception);
					}
				});
	}

	/**
	 * Clears the cached file list and writes the two-byte command {1, 1} to the file control
	 * characteristic. The file entries then arrive through the notification registered in
	 * getAllFileList, which rebuilds mArrDeviceFiles. Clearing first keeps entries for files no
	 * longer on the device from surviving the reload.
	 */
	private void forceFileReload() {
		mArrDeviceFiles.clear();

		final byte[] bytesData;
		bytesData = new byte[2];
		bytesData[0] = toUnit8Byte(1);
		bytesData[1] = toUnit8Byte(1);
		BleManager.getInstance().write(mConnectedDevice, "00002000-5E66-4B24-8874-4C09DE1C2005", "10002000-5E66-4B24-8874-4C09DE1C2005", bytesData, new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite) {
				Log.d("onWriteSuccess", "onWriteSuccess");
			}

			@Override
			public void onWriteFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::forceFileReload] " + exception.toString());
				reconnect(exception);
			}
		});
	}

	/**
	 * Init step after the MTU change. It subscribes to analogue notifications and then reads the
	 * characteristic once. The read runs whether the subscription succeeded or failed. Only a
	 * successful read moves the chain on to readEventConfigData; a failed read ends it with
	 * WHAT_INIT_END FAIL.
	 */
	public void readAnalogueData() {
		BleManager.getInstance().notify(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "50001000-5E66-4B24-8874-4C09DE1C2005", new BleNotifyCallback() {
			@Override
			public void onNotifySuccess() {
				Log.d("onNotifySuccess", "onNotifySuccess");
				forceReadAnalogueData();
			}

			@Override
			public void onNotifyFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::AnalogueData::onNotifyFailure] " + exception.toString());
				forceReadAnalogueData();
			}

			@Override
			public void onCharacteristicChanged(byte[] data) {
				// Each later notification updates mAnalogData and rebroadcasts it, outside the
				// init chain.
				setAnalogueDataInUI(data);
				broadcast(WHAT_ANALOG_DATA_RECEIVED, NONE, NONE, mAnalogData);
			}

			private void forceReadAnalogueData() {
				BleManager.getInstance().read(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "50001000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
					@Override
					public void onReadSuccess(byte[] data) {
						setAnalogueDataInUI(data);
						broadcast(WHAT_ANALOG_DATA_RECEIVED, NONE, NONE, mAnalogData);
						readEventConfigData();
					}

					@Override
					public void onReadFailure(BleException exception) {
						Log.e(TAG, "[<-- BLE::AnalogueData] " + exception.toString());
						broadcast(WHAT_INIT_END, FAIL, NONE, null);
					}
				});
			}
		});
	}

	/**
	 * One-off read of the analogue characteristic. It broadcasts the result but continues no
	 * chain, and a failed read is only logged.
	 */
	public void readAnalogueData2() {
		BleManager.getInstance().read(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "50001000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
			@Override
			public void onReadSuccess(byte[] data) {
				setAnalogueDataInUI(data);
				broadcast(WHAT_ANALOG_DATA_RECEIVED, NONE, NONE, mAnalogData);
				Log.d(TAG, "[<-- BLE::readAnalogueData2]" +
						"temp: " + mAnalogData.getTemperature() +
						", vol: " + mAnalogData.getBatteryVoltage() +
						", battery state: " + mAnalogData.getBatteryState() +
						", charge state: " + mAnalogData.getChargeState());
			}

			@Override
			public void onReadFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::readAnalogueData2] " + exception.toString());
			}
		});
	}

	/**
	 * Subscribes to the sound-and-motion characteristic, whose notifications update
	 * mSoundMotionData. Only after that subscription succeeds does it read the event config
	 * characteristic. Success continues with readSytemSettingsData, and either failure ends the
	 * chain with WHAT_INIT_END FAIL.
	 */
	private void readEventConfigData() {
		BleManager.getInstance().notify(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "30001000-5E66-4B24-8874-4C09DE1C2005", new BleNotifyCallback() {
			@Override
			public void onNotifySuccess() {
				BleManager.getInstance().read(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "20001000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
					@Override
					public void onReadSuccess(byte[] data) {
						setEventConfigData(data);
						broadcast(WHAT_EVENT_CONFIG_DATA_RECEIVED, NONE, NONE, mEventConfigs);
						readSytemSettingsData();
					}

					@Override
					public void onReadFailure(BleException exception) {
						Log.e(TAG, "[<-- BLE::readEventConfigData] " + exception.toString());
						broadcast(WHAT_INIT_END, FAIL, NONE, null);
					}
				});
			}

			@Override
			public void onNotifyFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::readEventConfigData::onNotifyFailure] " + exception.toString());
				broadcast(WHAT_INIT_END, FAIL, NONE, null);
			}

			@Override
			public void onCharacteristicChanged(byte[] data) {
				setSoundAndMotionDataInUI(data);
				broadcast(WHAT_SOUND_MOTION_DATA_RECEIVED, NONE, NONE, mSoundMotionData);
			}
		});
	}

	/**
	 * Subscribes to the system settings characteristic and then reads it; both notifications and
	 * the read decode into mSystemSettings. A successful read continues with getDeviceInfo.
	 */
	private void readSytemSettingsData() {
		BleManager.getInstance().notify(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "10001000-5E66-4B24-8874-4C09DE1C2005", new BleNotifyCallback() {
			@Override
			public void onNotifySuccess() {
				BleManager.getInstance().read(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "10001000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
					@Override
					public void onReadSuccess(byte[] data) {
						setSystemSettingsDataInUI(data);
						broadcast(WHAT_SYSTEM_SETTINGS_RECEIVED, NONE, NONE, mSystemSettings);
						getDeviceInfo();
					}

					@Override
					public void onReadFailure(BleException exception) {
						Log.e(TAG, "[<-- BLE::readSytemSettingsData] " + exception.toString());
						broadcast(WHAT_INIT_END, FAIL, NONE, null);
						reconnect(exception);
					}
				});
			}

			@Override
			public void onNotifyFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::readSytemSettingsData::onNotifyFailure] " + exception.toString());
				broadcast(WHAT_INIT_END, FAIL, NONE, null);
			}

			@Override
			public void onCharacteristicChanged(byte[] data) {
				setSystemSettingsDataInUI(data);
				broadcast(WHAT_SYSTEM_SETTINGS_RECEIVED, NONE, NONE, mSystemSettings);
			}
		});
	}

	/**
	 * Debounced read: cancels a pending SystemSettingsReader and posts a new one after 100 ms, so
	 * calls in quick succession produce a single read.
	 */
	public void readSystemSettings() {
		mHandler.removeCallbacks(mSystemSettingsReader);
		mSystemSettingsReader = new SystemSettingsReader();
		mHandler.postDelayed(mSystemSettingsReader, 100);
	}

	/**
	 * Limits scans to the listed device name, with setDeviceName's boolean flag set to true, turns
	 * auto-connect off and sets a 15000 ms scan timeout. The rule applies to scans started after
	 * initScanRule.
	 */
	public void setScanRule() {
		String[] deviceName = {"Santi The Sloth"};
		BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder()
				.setDeviceName(true, deviceName)
				.setAutoConnect(false)
				.setScanTimeOut(15000)
				.build();

		BleManager.getInstance().initScanRule(scanRule);
	}

	/**
	 * Broadcasts scan progress: each device found goes out as obj with WHAT_SCAN_ON_SCANNING, and
	 * the full result list goes out with WHAT_SCAN_FINISHED. WHAT_SCAN_STARTED is broadcast
	 * whatever the success flag says.
	 */
	public void startScan() {
		BleManager.getInstance().scan(new BleScanCallback() {
			@Override
			public void onScanStarted(boolean success) {
				broadcast(WHAT_SCAN_STARTED, NONE, NONE, null);
			}

			@Override
			public void onLeScan(BleDevice bleDevice) {
				super.onLeScan(bleDevice);
			}

			@Override
			public void onScanning(BleDevice bleDevice) {
				Log.d(TAG, "onScanning()...");
				broadcast(WHAT_SCAN_ON_SCANNING, SUCCESS, NONE, bleDevice);
			}

			@Override
			public void onScanFinished(List<BleDevice> scanResultList) {
				broadcast(WHAT_SCAN_FINISHED, SUCCESS, NONE, scanResultList);
			}
		});
	}

	/**
	 * Exceptions from the library's cancel are printed and swallowed, so they never reach the
	 * caller.
	 */
	public void cancelScan() {
		try {
			BleManager.getInstance().cancelScan();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public BleScanState getScanState() {
		return BleManager.getInstance().getScanSate();
	}

	/**
	 * Layout: byte 0 is the event flag, bytes 1 to 4 and 5 to 8 are little-endian 32-bit counts,
	 * and bytes 9 to 10 and 11 to 12 are little-endian 16-bit samples read unsigned. There is no
	 * length check, so at least 13 bytes are required or the indexing throws.
	 */
	private void setSoundAndMotionDataInUI(byte[] data) {
		int mEventActive = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[0]}).getInt();
		int mSoundEventCount = ByteBuffer.wrap(new byte[]{ data[1], data[2], data[3], data[4]}).order(ByteOrder.LITTLE_ENDIAN).getInt();
		int mMotionEventCount = ByteBuffer.wrap(new byte[]{ data[5], data[6], data[7], data[8]}).order(ByteOrder.LITTLE_ENDIAN).getInt();
		// Example of the zero-padded little-endian form: data[9] = 0x10 and data[10] = 0x02 give
		// 0x0210 = 528. Results always fall in 0 to 65535.
		int mNoiseSample = ByteBuffer.wrap(new byte[]{ data[9], data[10], 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();
		int mMotionSample = ByteBuffer.wrap(new byte[]{ data[11], data[12], 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();

		mSoundMotionData.setEventActive(mEventActive);
		mSoundMotionData.setSoundEventCount(mSoundEventCount);
		mSoundMotionData.setMotionEventCount(mMotionEventCount);
		mSoundMotionData.setNoiseSample(mNoiseSample);
		mSoundMotionData.setMotionSample(mMotionSample);

		Log.d(TAG, "[SLEEP_MODE] " +
				"[<-- BLE::SoundAndMotion] eventActive: " + mEventActive +
				", soundEventCount: " + mSoundEventCount +
				", motionEventCount: " + mMotionEventCount +
				", noiseSample: " + mNoiseSample +
				", motionSample: " + mMotionSample);
	}

	/**
	 * Layout shared with SystemSettingsWriter and changeVolume: a volume byte, a brightness byte,
	 * the fade duration as little-endian 16 bits and a sleep mode byte, so at least five bytes.
	 * Single bytes are read unsigned; 0xC8 gives 200.
	 */
	private void setSystemSettingsDataInUI(byte[] data) {
		int mVolume = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[0]}).getInt();
		int mLEDBrightness = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[1]}).getInt();
		int mFadeDuration = ByteBuffer.wrap(new byte[]{ data[2], data[3], 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();
		int mSleepMode = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[4]}).getInt();
		mSystemSettings.setVolume(mVolume);
		mSystemSettings.setLEDBrightness(mLEDBrightness);
		mSystemSettings.setFadeDuration(mFadeDuration);
		mSystemSettings.setSleepMode(mSleepMode);

		Log.d(TAG, "[SLEEP_MODE] " +
				"[<-- BLE::SystemSettings] vol: " + mVolume +
				", bright: " + mLEDBrightness +
				", fadeDur: " + mFadeDuration +
				", sleepMode: " + mSleepMode);
	}

	/**
	 * Init step: reads file-system info into mFileSystemInfo, broadcasts it and continues with
	 * getAllFileList. A frame that is not 9 bytes leaves the old values, which are still
	 * broadcast. A failed read ends the chain with WHAT_INIT_END FAIL.
	 */
	private void getDeviceInfo() {
		BleManager.getInstance().read(mConnectedDevice, "00002000-5E66-4B24-8874-4C09DE1C2005", "20002000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
			@Override
			public void onReadSuccess(byte[] data) {
				setDeviceInfo(data);
				broadcast(WHAT_FILE_SYSTEM_RECEIVED, NONE, NONE, mFileSystemInfo);
				getAllFileList();
			}

			@Override
			public void onReadFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::getDeviceInfo] " + exception.toString());
				broadcast(WHAT_INIT_END, FAIL, NONE, null);
			}
		});
	}

	/**
	 * Last init step. It subscribes to file-info notifications and, once subscribed, triggers
	 * forceFileReload and reports WHAT_INIT_END SUCCESS. The file entries arrive afterwards, one
	 * per notification, so WHAT_FILE_INFO_RECEIVED follows the end of init.
	 */
	private void getAllFileList() {
		BleManager.getInstance().notify(
				mConnectedDevice,
				"00002000-5E66-4B24-8874-4C09DE1C2005",
				"30002000-5E66-4B24-8874-4C09DE1C2005",
				new BleNotifyCallback() {
					@Override
					public void onNotifySuccess() {
						forceFileReload();
						broadcast(WHAT_INIT_END, SUCCESS, NONE, null);
					}

					@Override
					public void onNotifyFailure(BleException exception) {
						Log.e(TAG, "[<-- BLE::getAllFileList::onNotifyFailure] " + exception.toString());
						broadcast(WHAT_INIT_END, FAIL, NONE, null);
					}

					@Override
					public void onCharacteristicChanged(byte[] data) {
						Log.e("FileReceived", data.length + "");
						// Only 19-byte frames are decoded: an id byte, the size as 4 little-endian
						// bytes, the duration as 2 little-endian bytes, then a 12-byte name.
						// Frames of any other length are ignored.
						if (data.length == 19) {
							int fileId = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[0]}).getInt();
							int size = ByteBuffer.wrap(new byte[]{ data[1], data[2], data[3], data[4]}).order(ByteOrder.LITTLE_ENDIAN).getInt();
							int duration = ByteBuffer.wrap(new byte[]{ data[5], data[6], 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();
							byte[] fileName = { data[7], data[8], data[9], data[10], data[11], data[12], data[13], data[14], data[15], data[16], data[17], data[18]};

							String fileNameString;
							try {
								fileNameString = new String(fileName, "UTF-8");
								// The name field holds at most 12 bytes, so this one cut-off name
								// is swapped for the full 14-byte text before the DeviceFile is
								// built. All other names keep the raw 12 bytes, padding included.
								if(fileNameString.equals("Nature's Whi")) {
									fileName = "Nature's White".getBytes("UTF-8");
									Log.e(TAG, "Nature's Whi found and replaced with Nature's White");
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							DeviceFile deviceFile = new DeviceFile(fileId, size, duration, fileName);

							// Removes any cached entry with the same id before inserting the new
							// one at index 0. A resent file thus replaces its old entry, and the
							// newest entry comes first.
							for(int i = 0; i < mArrDeviceFiles.size(); i++) {
								if(mArrDeviceFiles.get(i).getFileId() == deviceFile.getFileId()) {
									Log.d(TAG, "FileId-" + mArrDeviceFiles.get(i).getFileId() + "is removed from ArrDeviceFiles");
									mArrDeviceFiles.remove(i);
								}
							}
							mArrDeviceFiles.add(0, deviceFile);

							broadcast(WHAT_FILE_INFO_RECEIVED, NONE, NONE, deviceFile);

							try {
								Log.d(TAG, "[<-- BLE::FileInfo] fileId: " + fileId +
										", size: " + size +
										", duration: " + duration +
										", fileName: " + new String(fileName, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Debounced write of the cached settings after 150 ms. Set the values on getSystemSettings()
	 * first, because the writer reads mSystemSettings when it runs, not when this method is
	 * called.
	 */
	public void writeSystemSettingsToBle() {
		mHandler.removeCallbacks(mSystemSettingsWriter);
		mSystemSettingsWriter = new SystemSettingsWriter();
		mHandler.postDelayed(mSystemSettingsWriter, 150);
	}

	/**
	 * Encodes mEventConfigs in the field order setEventConfigData decodes: sound enabled, time
	 * threshold, level threshold, the same three motion fields, file id and play duration. It
	 * writes immediately, without debounce, and broadcasts nothing.
	 */
	public void writeSoundMotionEventsToBle() {
		byte[] data = Bytes.concat(
				new byte[] {toUnit8Byte(mEventConfigs.getSoundEventEnabled())},
				AppHelper.toUnit16(mEventConfigs.getSoundTimeThreshold()),
				new byte[] {toUnit8Byte(mEventConfigs.getSoundLevelThreshold())},
				new byte[] {toUnit8Byte(mEventConfigs.getMotionEventEnabled())},
				AppHelper.toUnit16(mEventConfigs.getMotionTimeThreshold()),
				new byte[] {toUnit8Byte(mEventConfigs.getMotionLevelThreshold())},
				new byte[] {toUnit8Byte(mEventConfigs.getFileId())},
				AppHelper.toUnit16(mEventConfigs.getPlayDuration()));

		Log.d(TAG, "" + data.length);
		BleManager.getInstance().write(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "20001000-5E66-4B24-8874-4C09DE1C2005", data, new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite) {
				Log.d(TAG, "writeSoundMotionEventsToBle::onWriteSuccess");
			}

			@Override
			public void onWriteFailure(BleException exception) {
				Log.e(TAG, "[SLEEP_MODE] [<-- BLE::writeSoundMotionEventsToBle] " + exception.toString());
				reconnect(exception);
			}
		});

		Log.d(TAG, "[SLEEP_MODE] " +
				"[--> BLE::SoundMotion] " +
				"soundEventEnabled: " + mEventConfigs.getSoundEventEnabled() +
				", soundTimeThresold: " + mEventConfigs.getSoundTimeThreshold() +
				", soundLevelThresold: " + mEventConfigs.getSoundLevelThreshold() +
				", motionEventEnabled: " + mEventConfigs.getMotionEventEnabled() +
				", motionTimeThresold: " + mEventConfigs.getMotionTimeThreshold() +
				", motionLevelThresold: " + mEventConfigs.getMotionLevelThreshold() +
				", fileId: " + mEventConfigs.getFileId() +
				", playDuration: " + mEventConfigs.getPlayDuration());
	}

	/**
	 * Sends the two-byte delete command {2, id} to the same control characteristic that
	 * forceFileReload writes {1, 1} to.
	 */
	public void deleteFileById(int id2Delete) {
		byte[] data;
		data = new byte[2];
		data[0] = toUnit8Byte(2);
		data[1] = toUnit8Byte(id2Delete);
		BleManager.getInstance().write(mConnectedDevice, "00002000-5E66-4B24-8874-4C09DE1C2005", "10002000-5E66-4B24-8874-4C09DE1C2005", data, new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite) {
				// Reloading on success rebuilds mArrDeviceFiles, so the deleted file drops out of
				// it. The emptied list is reported too: no entry follows when none is left.
				forceFileReload();
				broadcast(WHAT_FILE_INFO_RECEIVED, NONE, NONE, null);
			}

			@Override
			public void onWriteFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::deleteFileById] " + exception.toString());
				reconnect(exception);
			}
		});
		Log.d(TAG, "[--> BLE::deleteFileById] fileId: " + id2Delete);
	}

	/**
	 * Posts an AudioWriter after 100 ms without cancelling any earlier pending one, so each call's
	 * write reaches the device.
	 */
	public void setPlayMode(int mode, int fileId, int repeatMode) {
		mAudioWriter = new AudioWriter(mode, fileId, repeatMode);
		mHandler.postDelayed(mAudioWriter, 100);
	}

	/**
	 * Same as the three-argument form, with a caller-chosen delay. Only mode 0 cancels the pending
	 * AudioWriter before posting its own; other modes leave any pending one in place.
	 */
	public void setPlayMode(int mode, int fileId, int repeatMode, long delay) {
		Log.e(TAG, "[LOG_AUDIO] setPlayMode: " +
				"mode: " + mode + ", fileId: " + fileId + ", delay: " + delay);
		if(mode == 0) {
			Log.e(TAG, "[LOG_AUDIO] setPlayMode: " + "callback removed");
			mHandler.removeCallbacks(mAudioWriter);
		}
		mAudioWriter = new AudioWriter(mode, fileId, repeatMode);
		mHandler.postDelayed(mAudioWriter, delay);
	}

	/**
	 * Debounced status read: a call within 100 ms of the previous one replaces it.
	 */
	public void readAudioStatus() {
		mHandler.removeCallbacks(mAudioReader);
		mAudioReader = new AudioReader();
		mHandler.postDelayed(mAudioReader, 100);
	}

	/**
	 * Subscribes to audio status notifications. On success, it does a first delayed read through
	 * readAudioStatus, so listeners get the current state without waiting for a change. Each
	 * notification is decoded as four unsigned bytes into a new AudioStatus, which goes out as
	 * obj.
	 */
	public void registerAudioCallbacks() {
		BleManager.getInstance().notify(mConnectedDevice, "00000000-5E66-4B24-8874-4C09DE1C2005", "20000000-5E66-4B24-8874-4C09DE1C2005", new BleNotifyCallback() {
			@Override
			public void onNotifySuccess() {
				Log.d(TAG, "[<-- BLE::registerAudioCallbacks::onNotifySuccess]");
				readAudioStatus();
			}

			@Override
			public void onNotifyFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::registerAudioCallbacks::onNotifyFailure] " + exception.toString());
				broadcast(WHAT_REGISTER_AUDIO_CALLBACK_FAIL, NONE, NONE, null);
			}

			@Override
			public void onCharacteristicChanged(byte[] data) {
				int status = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[0]}).getInt();
				int playbackState = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[1]}).getInt();
				int fileCurrentlySelected = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[2]}).getInt();
				int repeatMode = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[3]}).getInt();

				AudioStatus audioStatus = new AudioStatus(status, playbackState, fileCurrentlySelected, repeatMode);
				broadcast(WHAT_AUDIO_PLAY_STATUS_RECEIVED, NONE, NONE, audioStatus);

				Log.d(TAG, "[<-- BLE::registerAudioCallbacks::onCharacteristicChanged] " +
						"status: " + status +
						", playbackState: " + playbackState +
						", fileCurrentlySelected: " + fileCurrentlySelected +
						", repeatMode: " + repeatMode);

				Log.d(TAG, "status - 0: disabled, 1: streaming, 2: local file playback, 128 - 255: error state");
				Log.d(TAG, "PlaybackState - 0: n/a, 1:pause, 2: playing");
				Log.d(TAG, "fileCurrentlySelected - 0: streaming, 1 ~ ?: local file being played");
				Log.d(TAG, "repeatMode - 0: play file once, 1: repeat specified file, 2: repeat all files");
			}
		});
	}

	/**
	 * Writes five bytes to the system settings characteristic: the new volume, then 8, then three
	 * zero bytes. In the layout setSystemSettingsDataInUI decodes, those bytes fill brightness,
	 * the 16-bit fade duration and sleep mode, so this write sets those fields as well as the
	 * volume. mSystemSettings is not updated here.
	 */
	public void changeVolume(int newVolume) {
		final byte[] data;
		data = new byte[5];
		data[0] = toUnit8Byte(newVolume);
		data[1] = toUnit8Byte(8);
		data[2] = toUnit8Byte(0);
		data[3] = toUnit8Byte(0);
		data[4] = toUnit8Byte(0);

		BleManager.getInstance().write(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "10001000-5E66-4B24-8874-4C09DE1C2005", data, new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] data) {
				Log.d("changeVolume", "onWriteSuccess");
			}

			@Override
			public void onWriteFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::changeVolume] " + exception.toString());
				reconnect(exception);
			}
		});

		Log.d(TAG, "[--> BLE::Volume] volume: " + newVolume);
	}

	/**
	 * Subscribes to LED notifications. Each notification becomes a new LEDData broadcast with
	 * WHAT_LED_DATA_RECEIVED; success of the subscription itself is only logged.
	 */
	public void registerLEDCallbacks() {
		BleManager.getInstance().notify(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "40001000-5E66-4B24-8874-4C09DE1C2005", new BleNotifyCallback() {
			@Override
			public void onNotifySuccess() {
				Log.d(TAG, "[<-- BLE::registerLEDCallbacks::onNotifySuccess]");
			}

			@Override
			public void onNotifyFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::registerLEDCallbacks::onNotifyFailure] " + exception.toString());
				broadcast(WHAT_REGISTER_LED_CALLBACK_FAIL, NONE, NONE, null);
			}

			@Override
			public void onCharacteristicChanged(byte[] data) {
				int mode = ByteBuffer.wrap(new byte[]{ 0x00, 0x00, 0x00, data[0]}).getInt();
				int red = ByteBuffer.wrap(new byte[]{ 0x00, 0x00, 0x00, data[1]}).getInt();
				int green = ByteBuffer.wrap(new byte[]{ 0x00, 0x00, 0x00, data[2]}).getInt();
				int blue = ByteBuffer.wrap(new byte[]{ 0x00, 0x00, 0x00, data[3]}).getInt();

				LEDData mLEDData = new LEDData(mode, red, green, blue);
				broadcast(WHAT_LED_DATA_RECEIVED, NONE, NONE, mLEDData);
				Log.d(TAG, "[<-- BLE::LEDData in Notification]" +
						" mode: " + mode +
						", red: " + red +
						", green: " + green +
						", blue: " + blue);
			}
		});
	}

	/**
	 * Debounced LED read: a call within 100 ms of the previous one replaces it.
	 */
	public void readLEDData() {
		mHandler.removeCallbacks(mLightReader);
		mLightReader = new LightReader();
		mHandler.postDelayed(mLightReader, 100);
	}

	/**
	 * Debounced LED write: a newer call within 100 ms replaces the pending values, so only the
	 * last colour is sent. The LED timer's expiry also goes through this method.
	 */
	public void writeLEDData(int mode, int red, int green, int blue) {
		mHandler.removeCallbacks(mLightWriter);
		mLightWriter = new LightWriter(mode, red, green, blue);
		mHandler.postDelayed(mLightWriter, 100);
	}

	/**
	 * Writes caller-built bytes immediately, with no debounce and no timer. The success log
	 * indexes justWrite[0] to justWrite[3].
	 */
	public void writeLEDData(byte[] data) {
		Log.d(TAG, "writeLEDData2: " + AppHelper.bytesToHex(data));
		BleManager.getInstance().write(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "40001000-5E66-4B24-8874-4C09DE1C2005", data, new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite) {
				Log.d(TAG, "writeLEDData:" + "onWriteSuccess(" + "justWrite: " + AppHelper.bytesToHex(justWrite) + ")");
				Log.d(TAG, "[--> BLE::LEDData2] " +
						"mode: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[0]}).getInt() +
						", red: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[1]}).getInt() +
						", green: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[2]}).getInt() +
						", blue: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[3]}).getInt());
			}

			@Override
			public void onWriteFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::writeLEDData2] " + exception.toString());
				reconnect(exception);
			}
		});
	}

	/**
	 * Writes the four LED bytes immediately, then restarts mLEDTimer with duration. A newer call
	 * stops the old countdown before starting a new one. The timer starts whether or not the write
	 * succeeds.
	 */
	public void writeLEDData(int mode, int red, int green, int blue, long duration) {
		byte modeByte = toUnit8Byte(mode);
		byte redByte = toUnit8Byte(red);
		byte greenByte = toUnit8Byte(green);
		byte blueByte = toUnit8Byte(blue);

		BleManager.getInstance().write(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "40001000-5E66-4B24-8874-4C09DE1C2005", new byte[] { modeByte, redByte, greenByte, blueByte }, new BleWriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite) {
				Log.d(TAG, "writeLEDData::onWriteSuccess");
				Log.d(TAG, "[--> BLE::LEDData1] " +
						"mode: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[0]}).getInt() +
						", red: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[1]}).getInt() +
						", green: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[2]}).getInt() +
						", blue: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[3]}).getInt());
			}

			@Override
			public void onWriteFailure(BleException exception) {
				Log.e(TAG, "[<-- BLE::writeLEDData1] " + exception.toString());
				reconnect(exception);
			}
		});

		// turns the LED off when the timer expires
		mLEDTimer.stop();
		mLEDTimer.setTime(duration);
		mLEDTimer.start();
	}

	/**
	 * Returns the Timer's int running flag unchanged.
	 */
	public int isLEDTimerRunning() {
		return mLEDTimer.isRunning();
	}

	public void stopLEDTimer() {
		mLEDTimer.stop();
	}

	/**
	 * Only 11-byte frames are decoded; any other length leaves mEventConfigs unchanged, though
	 * readEventConfigData broadcasts it anyway. Single bytes are read here through little-endian
	 * with three trailing zeros, which gives the same unsigned value as the big-endian form used
	 * elsewhere; 0xFF gives 255.
	 */
	private void setEventConfigData(byte[] data) {
		if (data.length == 11) {
			int soundEnabled = ByteBuffer.wrap(new byte[]{0x00, 0x00, 0x00, data[0]}).getInt();
			int soundTimeThreshold = ByteBuffer.wrap(new byte[]{data[1], data[2], 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int soundLevelThreshold = ByteBuffer.wrap(new byte[]{data[3], 0x00, 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int motionEnabled = ByteBuffer.wrap(new byte[]{data[4], 0x00, 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int motionTimeThreshold = ByteBuffer.wrap(new byte[]{data[5], data[6], 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int motionLevelThreshold = ByteBuffer.wrap(new byte[]{data[7], 0x00, 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int fileId = ByteBuffer.wrap(new byte[]{data[8], 0x00, 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();
			// Bytes 9..10 are little-endian like the other 16-bit fields. For example, data[9] =
			// 0x2C and data[10] = 0x01 give 0x012C = 300.
			int playDuration = ByteBuffer.wrap(new byte[]{data[9], data[10], 0x00, 0x00}).order(ByteOrder.LITTLE_ENDIAN).getInt();

			mEventConfigs.setSoundEventEnabled(soundEnabled);
			mEventConfigs.setSoundTimeThreshold(soundTimeThreshold);
			mEventConfigs.setSoundLevelThreshold(soundLevelThreshold);
			mEventConfigs.setMotionEventEnabled(motionEnabled);
			mEventConfigs.setMotionTimeThreshold(motionTimeThreshold);
			mEventConfigs.setMotionLevelThreshold(motionLevelThreshold);
			mEventConfigs.setFileId(fileId);
			mEventConfigs.setPlayDuration(playDuration);
			Log.d(TAG, "[<-- BLE::SoundMotion] " +
					"soundEventEnable: " + soundEnabled +
					", soundTimeThreshold: " + soundTimeThreshold +
					", soundLevelThreshold: " + soundLevelThreshold +
					", motionEventEnabled: " + motionEnabled +
					", motionTimeThreshold: " + motionTimeThreshold +
					", motionLevelThreshold: " + motionLevelThreshold +
					", fileId: " + fileId +
					", playDuration: " + playDuration);
		}
	}

	/**
	 * 9-byte frame: size and space as signed little-endian 32-bit ints, then the file count as an
	 * unsigned byte. Any other length leaves mFileSystemInfo unchanged.
	 */
	private void setDeviceInfo(byte[] data) {
		if (data.length == 9) {
			int size = ByteBuffer.wrap(new byte[]{data[0], data[1], data[2], data[3]}).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int space = ByteBuffer.wrap(new byte[]{data[4], data[5], data[6], data[7]}).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int noOfFiles = ByteBuffer.wrap(new byte[]{0x00, 0x00, 0x00, data[8]}).getInt();

			mFileSystemInfo.setSize(size);
			mFileSystemInfo.setSpace(space);
			mFileSystemInfo.setNoOfFiles(noOfFiles);

			Log.d(TAG, "[<-- BLE::DeviceInfo] size: " + size + ", space: " + space + ", noOfFiles: " + noOfFiles);
		}
	}

	/**
	 * 10-byte frame: temperature and battery voltage as little-endian IEEE floats, then battery
	 * state and charge state as unsigned bytes. Other lengths are ignored, while callers still
	 * broadcast the previous mAnalogData.
	 */
	private void setAnalogueDataInUI(byte[] data) {
		if (data.length == 10) {
			float temperature = ByteBuffer.wrap(new byte[]{data[0], data[1], data[2], data[3]}).order(ByteOrder.LITTLE_ENDIAN).getFloat();
			float voltage = ByteBuffer.wrap(new byte[]{data[4], data[5], data[6], data[7]}).order(ByteOrder.LITTLE_ENDIAN).getFloat();
			int mBatteryState = ByteBuffer.wrap(new byte[]{0x00, 0x00, 0x00, data[8]}).getInt();
			int mChargeState = ByteBuffer.wrap(new byte[]{0x00, 0x00, 0x00, data[9]}).getInt();

			// Positive readings are lowered by one before they are stored: 24.5 becomes 23.5 and
			// 0.5 becomes -0.5. Zero and negative readings are stored unchanged.
			if(temperature > 0) {
				temperature -= 1;
				Log.d(TAG, "[<-- BLE::AnalogueData] 1 degree of temperature reduced");
			}
			mAnalogData.setTemperature(temperature);
			mAnalogData.setBatteryVoltage(voltage);
			mAnalogData.setBatteryState(mBatteryState);
			mAnalogData.setChargeState(mChargeState);

			Log.d(TAG, "[<-- BLE::AnalogueData] " +
					"Temperature: " + temperature +
					", BatteryVoltage: " + voltage +
					", BatteryState: " + mBatteryState +
					", ChargeState: " + mChargeState);
		}
	}

	private void setFileListAdapter() {
		//Dont resent to BLE
		mArrDeviceFiles.clear();
	}

	/**
	 * The getters return the live shared objects. Changes made through them are what
	 * writeSystemSettingsToBle and writeSoundMotionEventsToBle send.
	 */
	public AnalogData getAnalogData() {
		return mAnalogData;
	}

	public EventConfigs getEventConfigs() {
		return mEventConfigs;
	}

	public ArrayList<DeviceFile> getDeviceFileList() {
		return mArrDeviceFiles;
	}

	public SoundMotionData getSoundMotionData() {
		return mSoundMotionData;
	}

	public FileSystemInfo getFileSystemInfo() {
		return mFileSystemInfo;
	}

	public SystemSettings getSystemSettings() {
		return mSystemSettings;
	}

	/**
	 * After this, a call to transferNextPacket sees no file bytes and sends nothing.
	 */
	private void resetFileUpload() {
		// Called from failed create, MTU and transferNextPacket2 writes, and from either
		// transferNextPacket when no file is loaded.
		totalPackets = 0;
		currentPacket = 0;
		fileBytes = new byte[0];
	}

	/**
	 * Runnable posted by readSystemSettings. It makes one read of the settings characteristic and
	 * decodes it into mSystemSettings; a failure broadcasts WHAT_SYSTEM_SETTINGS_READ_FAIL.
	 */
	private class SystemSettingsReader implements Runnable {
		public SystemSettingsReader() {
		}

		@Override
		public void run() {
			Log.d(TAG, "=== SystemSettingsReader");
			BleManager.getInstance().read(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "10001000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
				@Override
				public void onReadSuccess(byte[] data) {
					setSystemSettingsDataInUI(data);
					broadcast(WHAT_SYSTEM_SETTINGS_RECEIVED, NONE, NONE, mSystemSettings);
				}

				@Override
				public void onReadFailure(BleException exception) {
					Log.e(TAG, "[<-- BLE::SystemSettingsReader] " + exception.toString());
					reconnect(exception);
					broadcast(WHAT_SYSTEM_SETTINGS_READ_FAIL, NONE, NONE, null);
				}
			});
		}
	}

	/**
	 * Encodes mSystemSettings at run time, not at post time, in the five-field layout
	 * setSystemSettingsDataInUI decodes. The success log also reads the model at callback time, so
	 * it can show values changed after the write.
	 */
	private class SystemSettingsWriter implements Runnable {
		public SystemSettingsWriter() {
		}

		@Override
		public void run() {
			Log.d(TAG, "=== SystemSettingsWriter");
			byte[] data = Bytes.concat(
					new byte[] {toUnit8Byte(mSystemSettings.getVolume())},
					new byte[] {toUnit8Byte(mSystemSettings.getLEDBrightness())},
					AppHelper.toUnit16(mSystemSettings.getFadeDuration()),
					new byte[] {toUnit8Byte(mSystemSettings.getSleepMode())});

			BleManager.getInstance().write(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "10001000-5E66-4B24-8874-4C09DE1C2005", data, new BleWriteCallback() {
				@Override
				public void onWriteSuccess(int current, int total, byte[] justWrite) {
					Log.d(TAG, "[SLEEP_MODE] " +
							"[--> BLE::SystemSettingsWriter] " +
							"vol: " + mSystemSettings.getVolume() +
							", bright: " + mSystemSettings.getLEDBrightness() +
							", fadeDur: " + mSystemSettings.getFadeDuration() +
							", sleepMode: " + mSystemSettings.getSleepMode());
				}

				@Override
				public void onWriteFailure(BleException exception) {
					Log.e(TAG, "[SLEEP_MODE] [<-- BLE::SystemSettingsWriter] " + exception.toString());
					reconnect(exception);
				}
			});
		}
	}

	/**
	 * Decodes four unsigned bytes, as the audio notification in registerAudioCallbacks does. A
	 * failed read is logged and not broadcast.
	 */
	private class AudioReader implements Runnable {
		public AudioReader() {
		}

		@Override
		public void run() {
			Log.d(TAG, "=== AudioReader");
			BleManager.getInstance().read(mConnectedDevice, "00000000-5E66-4B24-8874-4C09DE1C2005", "20000000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
				@Override
				public void onReadSuccess(byte[] data) {
					int status = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[0]}).getInt();
					int playbackState = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[1]}).getInt();
					int fileCurrentlySelected = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[2]}).getInt();
					int repeatMode = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, data[3]}).getInt();

					AudioStatus audioStatus = new AudioStatus(status, playbackState, fileCurrentlySelected, repeatMode);
					broadcast(WHAT_AUDIO_PLAY_STATUS_RECEIVED, NONE, NONE, audioStatus);

					Log.d(TAG, "[<-- BLE::AudioReader] status: " + status + ", playbackState: " + playbackState + ", fileCurrentlySelected: " + fileCurrentlySelected + ", repeatMode: " + repeatMode);
					Log.d(TAG, "status - 0: disabled, 1: streaming, 2: local file playback, 128 - 255: error state");
					Log.d(TAG, "playbackState - 0: n/a, 1:pause, 2: playing");
					Log.d(TAG, "fileCurrentlySelected - 0: streaming, 1 ~ ?: local file being played");
					Log.d(TAG, "repeatMode - 0: play file once, 1: repeat specified file, 2: repeat all files");
				}

				@Override
				public void onReadFailure(BleException exception) {
					Log.e(TAG, "[<-- BLE::AudioReader] " + exception.toString());
					reconnect(exception);
				}
			});
		}
	}

	/**
	 * Holds the play request captured at post time and writes it as three bytes, mode, file id and
	 * repeat mode, to the audio control characteristic.
	 */
	private class AudioWriter implements Runnable {
		private int mMode;
		private int mFileId;
		private int mRepeatMode;

		public AudioWriter(int mode, int fileId, int repeatMode) {
			mMode = mode; mFileId = fileId; mRepeatMode = repeatMode;
		}

		@Override
		public void run() {
			Log.d(TAG, "[LOG_AUDIO] === AudioWriter");

			byte[] data = new byte[3];
			data[0] = toUnit8Byte(mMode);
			data[1] = toUnit8Byte(mFileId);
			data[2] = toUnit8Byte(mRepeatMode);

			BleManager.getInstance().write(mConnectedDevice, "00000000-5E66-4B24-8874-4C09DE1C2005", "10000000-5E66-4B24-8874-4C09DE1C2005", data, new BleWriteCallback() {
				@Override
				public void onWriteSuccess(int current, int total, byte[] justWrite) {
					Log.d(TAG, "[LOG_AUDIO SLEEP_MODE] " +
							"[--> BLE::AudioWriter] mode: " + mMode +
							", fileId: " + mFileId +
							", repeatMode: " + mRepeatMode);
				}

				@Override
				public void onWriteFailure(BleException exception) {
					Log.e(TAG, "[LOG_AUDIO SLEEP_MODE] [<-- BLE::AudioWriter] " + exception.toString());
					reconnect(exception);
				}
			});
		}
	}

	/**
	 * Tears down only BleManager. This wrapper's fields, including mConnectedDevice and the cached
	 * models, are left as they are.
	 */
	public void destroyBle() {
		Log.d(TAG, "................................. 1");
		BleManager.getInstance().destroy();
	}

	// Automatic reconnection is disabled
	private void reconnect(BleException exception) {
	}

	/**
	 * Returns a new empty array on each call; no device read takes place.
	 */
	public byte[] getLEDData() {
		return new byte[0];
	}

	public byte[] getPartyMode() {
		return new byte[0];
	}

	/**
	 * Reads the four LED bytes once and broadcasts them as a new LEDData. A failure broadcasts
	 * WHAT_LED_DATA_READ_FAIL.
	 */
	private class LightReader implements Runnable {
		public LightReader() {
		}

		@Override
		public void run() {
			Log.d(TAG, "=== LightReader");
			BleManager.getInstance().read(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "40001000-5E66-4B24-8874-4C09DE1C2005", new BleReadCallback() {
				@Override
				public void onReadSuccess(byte[] data) {
					int mode = ByteBuffer.wrap(new byte[]{0x00, 0x00, 0x00, data[0]}).getInt();
					int red = ByteBuffer.wrap(new byte[]{0x00, 0x00, 0x00, data[1]}).getInt();
					int green = ByteBuffer.wrap(new byte[]{0x00, 0x00, 0x00, data[2]}).getInt();
					int blue = ByteBuffer.wrap(new byte[]{0x00, 0x00, 0x00, data[3]}).getInt();

					LEDData mLEDData = new LEDData(mode, red, green, blue);
					broadcast(WHAT_LED_DATA_RECEIVED, NONE, NONE, mLEDData);
					Log.d(TAG, "[SLEEP_MODE] " +
							"[<-- BLE::LightReader] mode: " + mode +
							", red: " + red +
							", green: " + green +
							", blue: " + blue);
				}

				@Override
				public void onReadFailure(BleException exception) {
					Log.e(TAG, "[SLEEP_MODE] [<-- BLE::LightReader] " + exception.toString());
					reconnect(exception);
					broadcast(WHAT_LED_DATA_READ_FAIL, NONE, NONE, null);
				}
			});
		}
	}

	/**
	 * Carries the values of the writeLEDData call that posted it. A later call removes this
	 * runnable before it runs, so only the last values are written.
	 */
	private class LightWriter implements Runnable {
		private int mMode;
		private int mRed;
		private int mGreen;
		private int mBlue;

		public LightWriter(int mode, int red, int green, int blue) {
			mMode = mode; mRed = red; mGreen = green; mBlue = blue;
		}

		@Override
		public void run() {
			Log.d(TAG, "=== LightWriter");

			byte modeByte = toUnit8Byte(mMode);
			byte redByte = toUnit8Byte(mRed);
			byte greenByte = toUnit8Byte(mGreen);
			byte blueByte = toUnit8Byte(mBlue);

			BleManager.getInstance().write(mConnectedDevice, "00001000-5E66-4B24-8874-4C09DE1C2005", "40001000-5E66-4B24-8874-4C09DE1C2005", new byte[] { modeByte, redByte, greenByte, blueByte }, new BleWriteCallback() {
				@Override
				public void onWriteSuccess(int current, int total, byte[] justWrite) {
					Log.d(TAG, "[SLEEP_MODE] " +
							"[--> BLE::LightWriter] mode: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[0]}).getInt() +
							", red: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[1]}).getInt() +
							", green: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[2]}).getInt() +
							", blue: " + ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, justWrite[3]}).getInt());
				}

				@Override
				public void onWriteFailure(BleException exception) {
					Log.e(TAG, "[SLEEP_MODE] [<-- BLE::LightWriter] " + exception.toString());
					reconnect(exception);
				}
			});
		}
	}

	/**
	 * Connects the device it was built with through connectDevice(BleDevice), whose callbacks then
	 * update mConnectedDevice.
	 */
	private class Reconnector implements Runnable {
		private BleDevice mBleDevice;

		public Reconnector(BleDevice bleDevice) { mBleDevice = bleDevice; }

		@Override
		public void run() {
			Log.d(TAG, "=== Reconnector");
			connectDevice(mBleDevice);
		}
	}
}
