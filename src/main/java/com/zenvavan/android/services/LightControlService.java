/*
 * Keeps a BLE-connected light in a known state and serves it to bound clients. Clients reach the
 * service through LocalBinder and call the bi* methods. Those methods wrap a LightBundle in a
 * Message for EventHandler. BleWrapper responses are reposted onto the same handler, so client
 * requests and device events run one at a time on one looper. EventHandler dispatches on mState
 * (pre-idle, idle, light on, party), writes LED data and brightness through BleWrapper, mirrors
 * the values in the m* fields and reports changes with ACTION_LIGHT_CHANGE or
 * ACTION_BRIGHTNESS_CHANGE broadcasts. Until WHAT_INIT_END arrives, every other message is logged
 * and dropped.
 */
package com.zenvavan.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.clj.BleWrapper;
import com.clj.model.LEDData;
import com.clj.model.SystemSettings;
import com.zenvavan.android.santilib.model.LightBundle;

public class LightControlService extends Service {
    private static final String TAG = "LightControlService";

    /**
     * What codes for messages queued on EventHandler by the bi* methods and by the handler itself;
     * BleWrapper responses arrive on the same handler under their own what codes, so each state
     * handler's switch mixes both kinds.
     */
    public static final int MSG_INIT = 0;
    public static final int MSG_ON_TIMER_EXPIRED = 1;
    public static final int MSG_LIGHT_ON = 2;
    public static final int MSG_LIGHT_OFF = 3;
    public static final int MSG_LIGHT_ON_PARTY = 4;
    public static final int MSG_LIGHT_BRIGHTNESS = 5;
    public static final int MSG_LIGHT_EDIT_SET = 6;
    public static final int MSG_LIGHT_EDIT_CLEAR = 7;
    public static final int MSG_LIGHT_COLOR = 8;

    /**
     * Values of mState; EventHandler.handleMessage picks the per-state handler from it.
     */
    public static final int STATE_PRE_IDLE             = 1;
    public static final int STATE_IDLE                 = 2;
    public static final int STATE_LIGHT_ON             = 3;
    public static final int STATE_LIGHT_PARTY          = 4;
    public static final int STATE_LIGHT_EDIT           = 5;

    /**
     * Light modes as carried by LightBundle.getLightMode and compared with the mode read from the
     * device; biSetLight routes requests on them.
     */
    public static final int LIGHT_OFF = 0;
    public static final int LIGHT_ON = 1;
    public static final int LIGHT_PARTY = 2;

    /**
     * A duration of 0 means the light stays as set: the handlers schedule no MSG_ON_TIMER_EXPIRED
     * for it, nor for the -999 value used when no timed light is active.
     */
    public static final int LIGHT_INFINIT = 0;
    public static final long LIGHT_INFINIT_LONG = 0L;

    /**
     * Brightness written on the very first initialization, together with white at 255 on every
     * channel.
     */
    public static final int DEFAULT_BRIGHTNESS = 4;

    /**
     * Current state of the handler's state machine; only code running on EventHandler changes it,
     * and biIsLightPartyMode reads it.
     */
    private int mState;
    private int mStateBack;

    // Binders
    private final IBinder mBinder = new LocalBinder();

    /**
     * Binder returned by onBind; a client in the same process casts it and calls getService to
     * call the bi* methods directly.
     */
    public class LocalBinder extends Binder {
        public LightControlService getService() {
            // Return this instance so clients can call public methods
            return LightControlService.this;
        }
    }

    /**
     * ACTION_LIGHT_CHANGE carries every EXTRA_LIGHT_* value taken from the fields, while
     * ACTION_BRIGHTNESS_CHANGE carries only EXTRA_LIGHT_BRIGHTNESS.
     */
    public static final String ACTION_LIGHT_CHANGE = "com.zenvavan.android.ACTION_LIGHT_CHANGE";
    public static final String ACTION_BRIGHTNESS_CHANGE = "com.zenvavan.android.ACTION_BRIGHTNESS_CHANGE";
    public static final String EXTRA_LIGHT_BRIGHTNESS = "EXTRA_LIGHT_BRIGHTNESS";
    public static final String EXTRA_LIGHT_MODE = "EXTRA_LIGHT_MODE";
    public static final String EXTRA_LIGHT_RED = "EXTRA_LIGHT_RED";
    public static final String EXTRA_LIGHT_GREEN = "EXTRA_LIGHT_GREEN";
    public static final String EXTRA_LIGHT_BLUE = "EXTRA_LIGHT_BLUE";
    public static final String EXTRA_LIGHT_DURATION = "EXTRA_LIGHT_DURATION";
    public static final String EXTRA_LIGHT_NAME = "EXTRA_LIGHT_NAME";

    /**
     * Last known light values, from a device read or from the latest request the handler wrote;
     * biGetLight, biGetBrightness and the broadcasts report these rather than querying the device.
     */
    private int mBrightness;
    private int mLightMode;
    private int mLightRed;
    private int mLightGreen;
    private int mLightBlue;
    
    /**
     * Name and duration of the current timed light; onCreate and the light-on timer expiry reset
     * them to an empty name and -999.
     */
    private String mLightName;
    private long mLightDuration;

    private EventHandler mEventHandler;
    private BleWrapper mBleWrapper;
    private BleWrapper.Listener mBleListener;
    private SharedPreferences mSharedPref;
    /**
     * Write posted when leaving party mode for a plain light, kept so that an off request handled
     * in the light-on state can cancel it before it runs.
     */
    private LightBrightnessWriter mPendingWriter;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // Initialize State
        mState = STATE_PRE_IDLE;
        mStateBack = STATE_PRE_IDLE;

        // -999 marks no light duration yet; the timer checks in the handlers treat it like
        // LIGHT_INFINIT_LONG.
        mLightDuration = -999L;     // -999L
        mLightName = "";

        // Setup message queue
        final Looper appLooper = Looper.myLooper();
        // The handler uses the creating thread's looper and falls back to the main looper; it
        // stays null only if neither exists, and then the listener drops every BLE response.
        if (appLooper != null)
            mEventHandler = new EventHandler(appLooper);
        else {
            final Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null)
                mEventHandler = new EventHandler(mainLooper);
            else
                mEventHandler = null;
        }

        // Setup BLE wrapper
        mBleWrapper = BleWrapper.get(getApplication());
        // Each BleWrapper response is reposted as a Message with the response as what, the two
        // params as arg1 and arg2 and the data as obj, so device events pass through the same
        // state machine and queue as client requests.
        mBleListener = new BleWrapper.Listener() {
            @Override
            public void onResponse(int response, int param0, int param1, Object data) {
                if (mEventHandler == null)
                    return;

                final Message msg = mEventHandler.obtainMessage(response, param0, param1, data);
                mEventHandler.sendMessage(msg);
            }
        };
        // Registered after the handler is created, so the listener's null check finds it in place.
        mBleWrapper.setListener(mBleListener);

        // Default Shared Preference
        mSharedPref = getSharedPreferences("pref_key_file_settings", Context.MODE_PRIVATE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand()");
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service for
        // this start request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        // Unregister first so no further responses become messages, then clear every queued
        // message and runnable, including pending expiry timers, read retries and mPendingWriter.
        mBleWrapper.unsetListener(mBleListener);
        mEventHandler.removeCallbacksAndMessages(null);
        mEventHandler = null;
    }

    /**
     * Only requests the read; the handlers expect the result later as WHAT_LED_DATA_RECEIVED or
     * WHAT_LED_DATA_READ_FAIL.
     */
    private void getLightsFromSanti() {
        mBleWrapper.readLEDData();
    }

    /**
     * Takes the brightness from the wrapper's cached settings at once, then asks for a fresh read;
     * a result handled as WHAT_SYSTEM_SETTINGS_RECEIVED overwrites mBrightness and broadcasts it.
     */
    private void getLightBrightnessFromSanti() {
        updateBrightness(mBleWrapper.getSystemSettings());
        mBleWrapper.readSystemSettings();
    }

    /**
     * With backup true, the bundle's mode, colour, duration and name become the stored state
     * before the write, so biGetLight and later broadcasts reflect them; with false only the
     * device is written.
     */
    private void setLightsToSanti(LightBundle light, boolean backup) {
        if (backup) {
            mLightMode = light.getLightMode();
            mLightRed = light.getLightRed();
            mLightGreen = light.getLightGreen();
            mLightBlue = light.getLightBlue();
            mLightDuration = light.getLightDuration();
            mLightName = light.getLightName();

            mBleWrapper.writeLEDData(mLightMode, mLightRed, mLightGreen, mLightBlue);
        } else {
            mBleWrapper.writeLEDData(light.getLightMode(), light.getLightRed(), light.getLightGreen(), light.getLightBlue());
        }
    }

    /**
     * Writes the new colour under the stored mLightMode, so a colour change never switches the
     * light on, off or into party mode. Example: stored mode LIGHT_PARTY and a bundle holding
     * 255,0,0 writes party mode in red.
     */
    private void setLightColorToSanti(LightBundle light, boolean backup) {
        if (backup) {
            mLightRed = light.getLightRed();
            mLightGreen = light.getLightGreen();
            mLightBlue = light.getLightBlue();
            mLightDuration = light.getLightDuration();
            mLightName = light.getLightName();

            mBleWrapper.writeLEDData(mLightMode, mLightRed, mLightGreen, mLightBlue);
        } else {
            mBleWrapper.writeLEDData(mLightMode, light.getLightRed(), light.getLightGreen(), light.getLightBlue());
        }
    }

    /**
     * Sets the brightness on the wrapper's SystemSettings object and writes the whole settings
     * object, so its other values are written back along with it.
     */
    private void setLightBrightnessToSanti(LightBundle light, boolean backup) {
        if (backup) {
            mBrightness = light.getBrightness();
            mBleWrapper.getSystemSettings().setLEDBrightness(mBrightness);
            mBleWrapper.writeSystemSettingsToBle();
        } else {
            mBleWrapper.getSystemSettings().setLEDBrightness(light.getBrightness());
            mBleWrapper.writeSystemSettingsToBle();
        }
    }

    /**
     * Snapshot of all stored light fields; receivers get the values as they are at the moment of
     * the call.
     */
    private void broadcast(String action) {
        Intent intent = new Intent(action);

        intent.putExtra(EXTRA_LIGHT_BRIGHTNESS, mBrightness);
        intent.putExtra(EXTRA_LIGHT_MODE, mLightMode);
        intent.putExtra(EXTRA_LIGHT_RED, mLightRed);
        intent.putExtra(EXTRA_LIGHT_GREEN, mLightGreen);
        intent.putExtra(EXTRA_LIGHT_BLUE, mLightBlue);
        intent.putExtra(EXTRA_LIGHT_DURATION, mLightDuration);
        intent.putExtra(EXTRA_LIGHT_NAME, mLightName);

        sendBroadcast(intent);
    }

    private void broadcastBrightness() {
        Intent intent = new Intent(ACTION_BRIGHTNESS_CHANGE);

        intent.putExtra(EXTRA_LIGHT_BRIGHTNESS, mBrightness);

        sendBroadcast(intent);
    }

    /**
     * Copies device-read LED data into the fields; duration and name are left alone because this
     * data carries neither.
     */
    private void updateLights(LEDData ledData) {
        mLightMode = ledData.getMode();
        mLightRed = ledData.getRed();
        mLightGreen = ledData.getGreen();
        mLightBlue = ledData.getBlue();

        Log.d(TAG, "[updateLights] mode: " + mLightMode + ", red: " + mLightRed + ", green: " + mLightGreen + ", blue: " + mLightBlue);

        // An all-zero colour is stored as white: a device report of 0,0,0 leaves the fields at
        // 255,255,255, so biGetLight and the broadcasts never report black after a read. The
        // device itself is not written here.
        if ((mLightRed == 0) && (mLightGreen == 0) && (mLightBlue == 0)) {
            mLightRed = 255;
            mLightGreen = 255;
            mLightBlue = 255;
            Log.d(TAG, "## red, green and bule are 0, so these are changed to 255");
        }
    }

    /**
     * Mirrors a request's brightness, mode and colour; unlike setLightsToSanti with backup, it
     * leaves duration and name untouched.
     */
    private void updateLights(LightBundle light) {
        mBrightness = light.getBrightness();
        mLightMode = light.getLightMode();
        mLightRed = light.getLightRed();
        mLightGreen = light.getLightGreen();
        mLightBlue = light.getLightBlue();
    }

    private void updateLightColor(LightBundle light) {
        mLightRed = light.getLightRed();
        mLightGreen = light.getLightGreen();
        mLightBlue = light.getLightBlue();
    }

    private void updateBrightness(SystemSettings systemSettings) {
        mBrightness = systemSettings.getLEDBrightness();

        Log.d(TAG, "[updateBrightness] brightness: " + mBrightness);
    }

    private void updateBrightness(LightBundle light) {
        mBrightness = light.getBrightness();
    }

    /**
     * Routes a request by its mode to MSG_LIGHT_OFF, MSG_LIGHT_ON or MSG_LIGHT_ON_PARTY. The same
     * bundle object travels as the message obj, is handled later on the handler's thread and may
     * be changed in place when a party timer expires. Unknown modes are only logged.
     */
    public void biSetLight(LightBundle light) {
        switch (light.getLightMode()) {
            case LIGHT_OFF: {
                // MSG_LIGHT_OFF
                final Message msg = mEventHandler.obtainMessage(MSG_LIGHT_OFF, light);
                mEventHandler.sendMessage(msg);
                break;
            }

            case LIGHT_ON: {
                // MSG_LIGHT_ON
                final Message msg = mEventHandler.obtainMessage(MSG_LIGHT_ON, light);
                mEventHandler.sendMessage(msg);
                break;
            }

            case LIGHT_PARTY: {
                // MSG_LIGHT_ON_PARTY
                final Message msg = mEventHandler.obtainMessage(MSG_LIGHT_ON_PARTY, light);
                mEventHandler.sendMessage(msg);
                break;
            }

            default: {
                Log.d(TAG, "unknown Light Mode: " + light.getLightMode());
                break;
            }
        }
    }

    public void biSetLight2(LightBundle light) {
        // A stored sleep-mode preference of 1 drops the request entirely: nothing is queued,
        // written or broadcast. Any other value, or a missing value, goes through biSetLight.
        if (mSharedPref.getInt("pref_key_sleep_mode", 0) == 1) {
            Log.d(TAG, "SleepMode is ON, so sending light to device is discarded.");
            return;
        }
        biSetLight(light);
    }

    /**
     * Colour-only change; every handler writes it under the stored mode, so the bundle's mode is
     * ignored.
     */
    public void biSetLightColor(LightBundle light) {
        // MSG_LIGHT_COLOR 로 끌고 가야함
        final Message msg = mEventHandler.obtainMessage(MSG_LIGHT_COLOR, light);
        mEventHandler.sendMessage(msg);
    }

    public void biSetEditLight(LightBundle light) {
        // MSG_LIGHT_EDIT_SET 로 넘어감
        final Message msg = mEventHandler.obtainMessage(MSG_LIGHT_EDIT_SET, light);
        mEventHandler.sendMessage(msg);
    }

    public void biClearEditLight() {
        // MSG_LIGHT_EDIT_CLEAR 로 넘어감
        final Message msg = mEventHandler.obtainMessage(MSG_LIGHT_EDIT_CLEAR);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Builds a fresh bundle from the stored fields on each call, so changing the result does not
     * affect the service.
     */
    public LightBundle biGetLight() {
        LightBundle light = new LightBundle();

        light.setBrightness(mBrightness);
        light.setLightMode(mLightMode);
        light.setLightRed(mLightRed);
        light.setLightGreen(mLightGreen);
        light.setLightBlue(mLightBlue);
        light.setLightDuration(mLightDuration);
        light.setLightName(mLightName);

        return light;
    }

    /**
     * Only mode, duration and name are filled in; the remaining bundle fields keep whatever a new
     * LightBundle starts with.
     */
    public LightBundle biGetLightDurationAndName() {
        LightBundle light = new LightBundle();

        light.setLightMode(mLightMode);
        light.setLightDuration(mLightDuration);
        light.setLightName(mLightName);

        return light;
    }

    /**
     * Wraps the value in a bundle with only brightness set; the brightness handlers read nothing
     * else from it.
     */
    public void biSetBrightness(int brightness) {
        LightBundle light = new LightBundle();
        light.setBrightness(brightness);

        final Message msg = mEventHandler.obtainMessage(MSG_LIGHT_BRIGHTNESS, light);
        mEventHandler.sendMessage(msg);
    }

    /**
     * Same sleep-mode gate as biSetLight2: a stored value of 1 discards the brightness request.
     */
    public void biSetBrightness2(int brightness) {
        if (mSharedPref.getInt("pref_key_sleep_mode", 0) == 1) {
            Log.d(TAG, "SleepMode is ON, so sending brightness to device is discarded");
            return;
        }
        biSetBrightness(brightness);
    }

    public int biGetBrightness() {
        return mBrightness;
    }

    /**
     * Reports the state machine's state rather than mLightMode. It becomes party on a party
     * request or when the device reports party mode. It leaves party on a plain-light or off
     * request, on timer expiry or on disconnect.
     */
    public boolean biIsLightPartyMode() {
        return mState == STATE_LIGHT_PARTY;
    }

    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message, whether from a client or from BleWrapper, is interpreted by the
            // handler for the current state; a state without a handler only logs the message.
            switch (mState) {
                case STATE_PRE_IDLE:
                    handlePreIdleMessage(msg);
                    break;
                case STATE_IDLE:
                    handleIdleMessage(msg);
                    break;
                case STATE_LIGHT_ON:
                    handleLghtOnMessage(msg);
                    break;
                case STATE_LIGHT_PARTY:
                    handleLightPartyMessage(msg);
                    break;
                // TODO: STATE_LIGHT_EDIT 처리하기
                case STATE_LIGHT_EDIT:
                default:
                    Log.w(TAG, "Unknown State...:  " + mState);
                    break;
            }
        }

        private void handlePreIdleMessage(Message msg) {
            switch (msg.what) {
                // Initialization is the only message acted on before idle; client requests that
                // arrive earlier are logged and lost.
                case BleWrapper.WHAT_INIT_END:
                    Log.i(TAG, "<-- PRE_IDLE::WHAT_INIT_END");
                    // The state changes before anything is queued, so the first-use MSG_LIGHT_ON
                    // and the read results are handled by the idle handler.
                    mState = STATE_IDLE;

                    // First use: switch the light on in white, otherwise read the current state from the device
                    if (mSharedPref.getBoolean("pref_key_is_app_using_light_first_time", true)) {
                        Log.d(TAG, "[LIGHT] ${Prefs.PREF_KEY_IS_APP_USING_LIGHT_FIRST_TIME} is true");
                        SharedPreferences.Editor editor = mSharedPref.edit();
                        editor.putBoolean("pref_key_is_app_using_light_first_time", false);
                        // The flag is cleared with commit before sending, so a later
                        // WHAT_INIT_END, such as after a reconnect, reads the device instead of
                        // forcing white again.
                        editor.commit();

                        // White at 255 on each channel, DEFAULT_BRIGHTNESS and an infinite
                        // duration, so no expiry timer is scheduled.
                        LightBundle light = new LightBundle();
                        light.setBrightness(DEFAULT_BRIGHTNESS);
                        light.setLightMode(LIGHT_ON);
                        light.setLightRed(255);
                        light.setLightGreen(255);
                        light.setLightBlue(255);
                        light.setLightDuration(LIGHT_INFINIT_LONG);
                        light.setLightName("");

                        final Message msg2 = mEventHandler.obtainMessage(MSG_LIGHT_ON, light);
                        mEventHandler.sendMessage(msg2);
                    } else {
                        // Both reads are asynchronous; their results arrive as separate messages
                        // in the idle state, and the LED data may move the state to light on or
                        // party.
                        getLightsFromSanti();
                        getLightBrightnessFromSanti();
                    }
                    break;
                default:
                    Log.w(TAG, "<-- PRE_IDLE::Unknown message type 0x" + Integer.toHexString(msg.what));
                    break;
            }
        }

        private void handleIdleMessage(Message msg) {
            switch (msg.what) {
                case BleWrapper.WHAT_LED_DATA_RECEIVED:
                    Log.i(TAG, "<-- IDLE::WHAT_LED_DATA_RECEIVED");
                    updateLights((LEDData)msg.obj);
                    broadcast(ACTION_LIGHT_CHANGE);
                    // The state follows the device: LIGHT_ON or LIGHT_PARTY moves out of idle,
                    // while LIGHT_OFF or any other mode stays idle.
                    if (mLightMode == LIGHT_ON)
                        mState = STATE_LIGHT_ON;
                    else if (mLightMode == LIGHT_PARTY)
                        mState = STATE_LIGHT_PARTY;
                    break;
                case BleWrapper.WHAT_SYSTEM_SETTINGS_RECEIVED:
                    Log.i(TAG, "<-- IDLE::WHAT_SYSTEM_SETTINGS_RECEIVED");
                    updateBrightness((SystemSettings)msg.obj);
                    broadcastBrightness();
                    break;

                case MSG_LIGHT_ON: {
                    Log.i(TAG, "<-- IDLE::MSG_LIGHT_ON");
                    // Any pending expiry is dropped first, so a timer from an earlier timed
                    // request cannot turn this new light off.
                    mEventHandler.removeMessages(MSG_ON_TIMER_EXPIRED);

                    LightBundle light = (LightBundle)msg.obj;
                    Log.d(TAG, "brightness: " + light.getBrightness() + ", mode: " + light.getLightMode() + ", red: " +
                            light.getLightRed() + ", green: " + light.getLightGreen() + ", blue: " + light.getLightBlue() +
                            ", dur: " + light.getLightDuration());

                    mState = STATE_LIGHT_ON;

                    // The LED write stores mode, colour, duration and name, and the brightness
                    // write stores brightness; updateLights then mirrors the same values again
                    // before the broadcast reports them.
                    setLightsToSanti(light, true);
                    setLightBrightnessToSanti(light, true);
                    updateLights(light);
                    broadcast(ACTION_LIGHT_CHANGE);

                    // Any duration other than 0 and -999 starts a timer in milliseconds, the
                    // Handler's delay unit: a duration of 600000 sends MSG_ON_TIMER_EXPIRED,
                    // carrying this bundle, ten minutes later.
                    if (light.getLightDuration() != LIGHT_INFINIT_LONG &&
                            light.getLightDuration() != -999L) {
                        final Message msg2 = mEventHandler.obtainMessage(MSG_ON_TIMER_EXPIRED, light);
                        mEventHandler.sendMessageDelayed(msg2, light.getLightDuration());
                    }
                    break;
                }

                case MSG_LIGHT_ON_PARTY: {
                    Log.i(TAG, "<-- IDLE::MSG_LIGHT_ON_PARTY");
                    mEventHandler.removeMessages(MSG_ON_TIMER_EXPIRED);

                    LightBundle light = (LightBundle)msg.obj;
                    Log.d(TAG, "brightness: " + light.getBrightness() + ", mode: " + light.getLightMode() + ", red: " +
                            light.getLightRed() + ", green: " + light.getLightGreen() + ", blue: " + light.getLightBlue() +
                            ", dur: " + light.getLightDuration());

                    // Moving to party before the writes means a party request in the party state
                    // later only restarts the timer.
                    mState = STATE_LIGHT_PARTY;

                    setLightsToSanti(light, true);
                    setLightBrightnessToSanti(light, true);
                    updateLights(light);
                    broadcast(ACTION_LIGHT_CHANGE);

                    if (light.getLightDuration() != LIGHT_INFINIT_LONG &&
                            light.getLightDuration() != -999L) {
                        final Message msg2 = mEventHandler.obtainMessage(MSG_ON_TIMER_EXPIRED, light);
                        mEventHandler.sendMessageDelayed(msg2, light.getLightDuration());
                    }
                    break;
                }

                // Only the brightness changes; mode and colour stay as stored and no broadcast is
                // sent here.
                case MSG_LIGHT_BRIGHTNESS: {
                    Log.i(TAG, "<-- IDLE::MSG_LIGHT_BRIGHTNESS");
                    LightBundle light = (LightBundle)msg.obj;
                    setLightBrightnessToSanti(light, true);
                    updateBrightness(light);
                    break;
                }

                // Only the colour changes, under the stored mode, and no broadcast is sent here.
                case MSG_LIGHT_COLOR: {
                    Log.i(TAG, "<-- IDLE::MSG_LIGHT_COLOR");
                    LightBundle light = (LightBundle)msg.obj;
                    setLightColorToSanti(light, true);
                    updateLightColor(light);
                    break;
                }

                // A failed settings read is retried after 300 ms, and each further failure
                // schedules one more retry, so retries go on while reads keep failing.
                case BleWrapper.WHAT_SYSTEM_SETTINGS_READ_FAIL:
                    Log.e(TAG, "<-- IDLE::WHAT_SYSTEM_SETTINGS_READ_FAIL");
                    // TODO: 300이라는 시간을 한곳으로 모아서(config?) 관리해야함.
                    mEventHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getLightBrightnessFromSanti();
                        }
                    }, 300);
                    break;
                // A failed LED read is retried after 300 ms in the same way, and each failure
                // schedules one more read.
                case BleWrapper.WHAT_LED_DATA_READ_FAIL:
                    Log.e(TAG, "<-- IDLE::WHAT_LED_DATA_READ_FAIL");
                    mEventHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getLightsFromSanti();
                        }
                    }, 300);
                    break;
                case BleWrapper.WHAT_CONNECT_DISCONNECTED: {
                    Log.i(TAG, "<-- IDLE::BleWrapper.WHAT_CONNECT_DISCONNECTED");
                    // Back to pre-idle, so the next WHAT_INIT_END repeats initialization; requests
                    // arriving in the meantime are dropped by that state.
                    mState = STATE_PRE_IDLE;
                    break;
                }
                default:
                    Log.w(TAG, "<-- IDLE::Unknown message type 0x" + Integer.toHexString(msg.what));
                    break;
            }
        }

        private void handleLghtOnMessage(Message msg) {
            switch (msg.what) {
                // A new plain light while one is on keeps the state and replaces mode, colour,
                // brightness and any timer.
                case MSG_LIGHT_ON: {
                    Log.i(TAG, "<-- LIGHT_ON::MSG_LIGHT_ON");
                    mEventHandler.removeMessages(MSG_ON_TIMER_EXPIRED);

                    LightBundle light = (LightBundle)msg.obj;
                    Log.d(TAG, "brightness: " + light.getBrightness() + ", mode: " + light.getLightMode() + ", red: " +
                            light.getLightRed() + ", green: " + light.getLightGreen() + ", blue: " + light.getLightBlue() +
                            ", dur: " + light.getLightDuration());

                    // LightOn 에서 LightOn 은 Update Light 만 해준다.
                    setLightsToSanti(light, true);
                    setLightBrightnessToSanti(light, true);
                    updateLights(light);
                    broadcast(ACTION_LIGHT_CHANGE);

                    if (light.getLightDuration() != LIGHT_INFINIT_LONG &&
                            light.getLightDuration() != -999L) {
                        final Message msg2 = mEventHandler.obtainMessage(MSG_ON_TIMER_EXPIRED, light);
                        mEventHandler.sendMessageDelayed(msg2, light.getLightDuration());
                    }
                    break;
                }

                case MSG_LIGHT_ON_PARTY: {
                    Log.i(TAG, "<-- LIGHT_ON::MSG_LIGHT_ON_PARTY");
                    mEventHandler.removeMessages(MSG_ON_TIMER_EXPIRED);

                    LightBundle light = (LightBundle)msg.obj;
                    Log.d(TAG, "brightness: " + light.getBrightness() + ", mode: " + light.getLightMode() + ", red: " +
                            light.getLightRed() + ", green: " + light.getLightGreen() + ", blue: " + light.getLightBlue() +
                            ", dur: " + light.getLightDuration());

                    // Switches to party before writing, so the party handler owns any timer
                    // started below.
                    mState = STATE_LIGHT_PARTY;

                    setLightsToSanti(light, true);
                    setLightBrightnessToSanti(light, true);
                    updateLights(light);
                    broadcast(ACTION_LIGHT_CHANGE);

                    if (light.getLightDuration() != LIGHT_INFINIT_LONG &&
                            light.getLightDuration() != -999L) {
                        final Message msg2 = mEventHandler.obtainMessage(MSG_ON_TIMER_EXPIRED, light);
                        mEventHandler.sendMessageDelayed(msg2, light.getLightDuration());
                    }
                    break;
                }

                case MSG_LIGHT_OFF: {
                    Log.i(TAG, "<-- LIGHT_ON::MSG_LIGHT_OFF");
                    mEventHandler.removeMessages(MSG_ON_TIMER_EXPIRED);
                    // Cancels a LightBrightnessWriter posted when leaving party mode, so an off
                    // request arriving within its 300 ms delay is not overwritten by the delayed
                    // on write.
                    mEventHandler.removeCallbacks(mPendingWriter);

                    LightBundle light = (LightBundle)msg.obj;
                    Log.d(TAG, "brightness: " + light.getBrightness() + ", mode: " + light.getLightMode() + ", red: " +
                            light.getLightRed() + ", green: " + light.getLightGreen() + ", blue: " + light.getLightBlue() +
                            ", dur: " + light.getLightDuration());

                    mState = STATE_IDLE;

                    // The bundle came from biSetLight with mode LIGHT_OFF, so the device receives
                    // off together with the bundle's colour and brightness.
                    setLightsToSanti(light, true);
                    setLightBrightnessToSanti(light, true);
                    updateLights(light);
                    broadcast(ACTION_LIGHT_CHANGE);
                    break;
                }

                case MSG_ON_TIMER_EXPIRED: {
                    Log.i(TAG, "<-- LIGHT_ON::MSG_ON_TIMER_EXPIRED");
                    // The timer's bundle is not used here; the off write is built from the stored
                    // colour and brightness, so colour or brightness changes made since the timer
                    // started are kept.
                    mState = STATE_IDLE;

                    mLightDuration = -999L;
                    mLightName = "";

                    LightBundle light = new LightBundle();

                    light.setLightMode(LIGHT_OFF);
                    light.setLightRed(mLightRed);
                    light.setLightGreen(mLightGreen);
                    light.setLightBlue(mLightBlue);
                    light.setBrightness(mBrightness);

                    // Only LED data is written; the brightness on the device stays as it is.
                    setLightsToSanti(light, true);
                    updateLights(light);
                    broadcast(ACTION_LIGHT_CHANGE);
                    break;
                }

                case MSG_LIGHT_BRIGHTNESS: {
                    Log.i(TAG, "<-- LIGHT_ON::MSG_LIGHT_BRIGHTNESS");
                    LightBundle light = (LightBundle)msg.obj;
                    setLightBrightnessToSanti(light, true);
                    updateBrightness(light);
                    break;
                }

                case MSG_LIGHT_COLOR: {
                    Log.i(TAG, "<-- LIGHT_ON::MSG_LIGHT_COLOR");
                    LightBundle light = (LightBundle)msg.obj;
                    setLightColorToSanti(light, true);
                    updateLightColor(light);
                    break;
                }

                // Device reads here update the fields and broadcast, but they do not change the
                // state even if the device reports another mode.
                case BleWrapper.WHAT_LED_DATA_RECEIVED:
                    Log.i(TAG, "<-- LIGHT_ON::WHAT_LED_DATA_RECEIVED");
                    updateLights((LEDData)msg.obj);
                    broadcast(ACTION_LIGHT_CHANGE);
                    break;
                case BleWrapper.WHAT_SYSTEM_SETTINGS_RECEIVED:
                    Log.i(TAG, "<-- LIGHT_ON::WHAT_SYSTEM_SETTINGS_RECEIVED");
                    updateBrightness((SystemSettings)msg.obj);
                    broadcastBrightness();
                    break;

                case BleWrapper.WHAT_SYSTEM_SETTINGS_READ_FAIL:
                    Log.e(TAG, "<-- LIGHT_ON::WHAT_SYSTEM_SETTINGS_READ_FAIL");
                    mEventHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getLightBrightnessFromSanti();
                        }
                    }, 300);
                    break;
                case BleWrapper.WHAT_LED_DATA_READ_FAIL:
                    Log.e(TAG, "<-- LIGHT_ON::WHAT_LED_DATA_READ_FAIL");
                    mEventHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getLightsFromSanti();
                        }
                    }, 300);
                    break;
                case BleWrapper.WHAT_CONNECT_DISCONNECTED: {
                    Log.i(TAG, "<-- LIGHT_ON::BleWrapper.WHAT_CONNECT_DISCONNECTED");
                    mState = STATE_PRE_IDLE;
                    break;
                }
                default:
                    Log.w(TAG, "<-- LIGHT_ON::Unknown message type 0x" + Integer.toHexString(msg.what));
                    break;
            }
        }

        private void handleLightPartyMessage(Message msg) {
            switch (msg.what) {
                case MSG_LIGHT_ON: {
                    Log.i(TAG, "<-- LIGHT_PARTY::MSG_LIGHT_ON");
                    mEventHandler.removeMessages(MSG_ON_TIMER_EXPIRED);

                    LightBundle light = (LightBundle)msg.obj;
                    Log.d(TAG, "mode: " + light.getLightMode() + ", red: " +
                            light.getLightRed() + ", green: " + light.getLightGreen() + ", blue: " + light.getLightBlue() +
                            ", dur: " + light.getLightDuration());

                    // The state changes at once while the device write waits: the
                    // LightBrightnessWriter runs after 300 ms and then writes, stores and
                    // broadcasts the new light.
                    mState = STATE_LIGHT_ON;

                    // Write the light and its brightness to the device after a short delay
                    mPendingWriter = new LightBrightnessWriter(light);
                    mEventHandler.postDelayed(
                            mPendingWriter,
                            300);

                    if (light.getLightDuration() != LIGHT_INFINIT_LONG &&
                            light.getLightDuration() != -999L) {
                        final Message msg2 = mEventHandler.obtainMessage(MSG_ON_TIMER_EXPIRED, light);
                        mEventHandler.sendMessageDelayed(msg2, light.getLightDuration());
                    }
                    break;
                }

                // A further party request in party mode writes nothing to the device and leaves
                // the fields unchanged; it only cancels the expiry timer and, for a timed request,
                // restarts it.
                case MSG_LIGHT_ON_PARTY: {
                    Log.i(TAG, "<-- LIGHT_PARTY::MSG_LIGHT_ON_PARTY");
                    mEventHandler.removeMessages(MSG_ON_TIMER_EXPIRED);

                    LightBundle light = (LightBundle)msg.obj;
                    Log.d(TAG, "mode: " + light.getLightMode() + ", red: " +
                            light.getLightRed() + ", green: " + light.getLightGreen() + ", blue: " + light.getLightBlue() +
                            ", dur: " + light.getLightDuration());

                    if (light.getLightDuration() != LIGHT_INFINIT_LONG &&
                            light.getLightDuration() != -999L) {
                        final Message msg2 = mEventHandler.obtainMessage(MSG_ON_TIMER_EXPIRED, light);
                        mEventHandler.sendMessageDelayed(msg2, light.getLightDuration());
                    }
                    break;
                }

                case MSG_LIGHT_OFF: {
                    Log.i(TAG, "<-- LIGHT_PARTY::MSG_LIGHT_OFF");
                    mEventHandler.removeMessages(MSG_ON_TIMER_EXPIRED);

                    LightBundle light = (LightBundle)msg.obj;
                    Log.d(TAG, "mode: " + light.getLightMode() + ", red: " +
                            light.getLightRed() + ", green: " + light.getLightGreen() + ", blue: " + light.getLightBlue() +
                            ", dur: " + light.getLightDuration());

                    mState = STATE_IDLE;
                    setLightsToSanti(light, true);
                    setLightBrightnessToSanti(light, true);
                    updateLights(light);
                    broadcast(ACTION_LIGHT_CHANGE);
                    break;
                }

                case MSG_ON_TIMER_EXPIRED: {
                    Log.i(TAG, "<-- LIGHT_PARTY::MSG_ON_TIMER_EXPIRED");
                    // Unlike the light-on expiry, this reuses the bundle carried by the timer,
                    // which is the same object passed to biSetLight. Its mode is set to off in
                    // place, and the backup write stores its colour, duration and name. The
                    // broadcast follows without updateLights, so mBrightness keeps its value.
                    LightBundle light = (LightBundle)msg.obj;

                    light.setLightMode(LIGHT_OFF);

                    mState = STATE_IDLE;
                    setLightsToSanti(light, true);
                    broadcast(ACTION_LIGHT_CHANGE);
                    break;
                }

                case MSG_LIGHT_BRIGHTNESS: {
                    Log.i(TAG, "<-- LIGHT_PARTY::MSG_LIGHT_BRIGHTNESS");
                    LightBundle light = (LightBundle)msg.obj;
                    setLightBrightnessToSanti(light, true);
                    updateBrightness(light);
                    break;
                }

                case MSG_LIGHT_COLOR: {
                    Log.i(TAG, "<-- LIGHT_PARTY::MSG_LIGHT_COLOR");
                    LightBundle light = (LightBundle)msg.obj;
                    setLightColorToSanti(light, true);
                    updateLightColor(light);
                    break;
                }
                case BleWrapper.WHAT_LED_DATA_RECEIVED:
                    Log.i(TAG, "<-- LIGHT_PARTY::WHAT_LED_DATA_RECEIVED");
                    updateLights((LEDData) msg.obj);
                    broadcast(ACTION_LIGHT_CHANGE);
                    break;
                case BleWrapper.WHAT_SYSTEM_SETTINGS_RECEIVED:
                    Log.i(TAG, "<-- LIGHT_PARTY::WHAT_SYSTEM_SETTINGS_RECEIVED");
                    updateBrightness((SystemSettings) msg.obj);
                    broadcastBrightness();
                    break;

                case BleWrapper.WHAT_SYSTEM_SETTINGS_READ_FAIL:
                    Log.e(TAG, "<-- LIGHT_PARTY::WHAT_SYSTEM_SETTINGS_READ_FAIL");
                    // TODO: 300이라는 시간을 한곳으로 모아서(config?) 관리해야함.
                    mEventHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getLightBrightnessFromSanti();
                        }
                    }, 300);
                    break;
                case BleWrapper.WHAT_LED_DATA_READ_FAIL:
                    Log.e(TAG, "<-- LIGHT_PARTY::WHAT_LED_DATA_READ_FAIL");
                    mEventHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getLightsFromSanti();
                        }
                    }, 300);
                    break;
                case BleWrapper.WHAT_CONNECT_DISCONNECTED: {
                    Log.i(TAG, "<-- LIGHT_PARTY::BleWrapper.WHAT_CONNECT_DISCONNECTED");
                    mState = STATE_PRE_IDLE;
                    break;
                }
                default:
                    Log.w(TAG, "<-- LIGHT_PARTY::Unknown message type 0x" + Integer.toHexString(msg.what));
                    break;
            }
        }
    }

    /**
     * Deferred write used when going from party to a plain light: when run, it writes LED data and
     * brightness from the captured bundle, mirrors them in the fields and broadcasts, as the
     * immediate light-on paths do.
     */
    private class LightBrightnessWriter implements Runnable {
        private LightBundle mLightBundle;

        public LightBrightnessWriter(LightBundle lightBundle) {
            mLightBundle = lightBundle;
        }

        @Override
        public void run() {
            Log.d(TAG, "==== LightBrightnessWriter");
            setLightsToSanti(mLightBundle, true);
            setLightBrightnessToSanti(mLightBundle, true);
            updateLights(mLightBundle);
            broadcast(ACTION_LIGHT_CHANGE);
        }
    }
}
