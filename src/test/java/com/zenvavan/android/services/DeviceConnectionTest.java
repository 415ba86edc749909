/*
 * Tests SystemControlService and LightControlService directly under Robolectric against the
 * simulated device, with no activity on screen. setUp resets the device and clears the BLE wrapper
 * singleton, grants the Bluetooth and location permissions, turns the adapter on and registers a
 * receiver that records five service actions. Tests start services through start(), call their bi
 * methods and read results from the recorded broadcasts with last(). The main looper's clock moves
 * only through idle and idleUntil, so the services' delayed work runs only as far as a test lets
 * it. tearDown unregisters the receiver and destroys every started service.
 */
package com.zenvavan.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.clj.BleWrapper;
import com.clj.fastble.SantiDeviceStandIn;
import com.clj.model.AnalogData;
import com.clj.model.FileSystemInfo;
import com.zenvavan.android.santilib.model.Santi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device jobs through the services as SplashActivity starts them and the connect screen drives
 * them: scan finds the Santi stand-in, connect runs the whole init sequence, and the light service
 * writes reach the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {

    private Application mApp;
    /**
     * Every broadcast the receiver got, in arrival order; last() scans it so that the newest match
     * wins.
     */
    private final List<Intent> mReceived = new ArrayList<>();
    /**
     * Records each intent it gets; the IntentFilter built in setUp decides which actions arrive.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mReceived.add(intent);
        }
    };
    /**
     * Controllers of the started services, destroyed in tearDown so that no service outlives its
     * test.
     */
    private final List<ServiceController<?>> mServices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SantiDeviceStandIn.reset();
        // the wrapper is a process-wide singleton; each test starts as a fresh app process would
        Field wrapper = BleWrapper.class.getDeclaredField("sBleWrapper");
        wrapper.setAccessible(true);
        // The first null is the target, as the field is static; the second clears the value,
        // leaving no wrapper from an earlier test.
        wrapper.set(null, null);

        mApp = RuntimeEnvironment.getApplication();
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are the runtime permissions that recent Android
        // versions need for scanning and connecting, and fine location is granted with them.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The adapter must report itself on before a scan can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(SystemControlService.ACTION_SCAN_ON_SCANNING);
        filter.addAction(SystemControlService.ACTION_CONNECT_SUCCESS);
        filter.addAction(SystemControlService.ACTION_INIT_END);
        filter.addAction(SystemControlService.ACTION_FILE_SYSTEM_RECEIVED);
        filter.addAction(SystemControlService.ACTION_ANALOG_DATA_RECEIVED);
        // Not exported, so only the app's own broadcasts arrive. These five actions are the only
        // ones the tests look up with last().
        mApp.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        mApp.unregisterReceiver(mReceiver);
        // Destroyed in the order they were started.
        for (ServiceController<?> c : mServices) {
            c.destroy();
        }
    }

    @Test
    public void scanFindsTheSantiAndConnectsToIt() {
        SystemControlService service = start(SystemControlService.class);

        service.biStartScan();
        // One second of clock for the scan to broadcast its device list.
        idle(1000);

        Intent scanning = last(SystemControlService.ACTION_SCAN_ON_SCANNING);
        assertNotNull(scanning);
        ArrayList<Santi> list = scanning.getBundleExtra(SystemControlService.EXTRA_BLEDEVICES)
                .getParcelableArrayList(SystemControlService.EXTRA_BLEDEVICES);
        // The latest scan broadcast must list exactly one device, with the simulated device's name
        // and MAC.
        assertEquals(1, list.size());
        assertEquals("Santi The Sloth", list.get(0).getName());
        assertEquals(SantiDeviceStandIn.MAC, list.get(0).getMac());

        service.biConnect(list.get(0).getBleDevice());
        idle(200);

        assertNotNull(last(SystemControlService.ACTION_CONNECT_SUCCESS));
        assertTrue(SantiDeviceStandIn.isConnected());
        assertTrue(service.biIsConnected());
    }

    @Test
    public void connectRunsTheInitSequenceAndLightWritesReachTheDevice() {
        // One file of 2,000,000 bytes makes the file-system report checkable: one file, and free
        // space derived from its size.
        SantiDeviceStandIn.addFile("Monsoon", new byte[2_000_000]);
        SantiDeviceStandIn.setTemperature(25.0f);
        SantiDeviceStandIn.setBattery(3.7f, 0);
        SystemControlService service = start(SystemControlService.class);
        LightControlService light = start(LightControlService.class);

        service.biStartScan();
        idle(1000);
        Intent scanning = last(SystemControlService.ACTION_SCAN_ON_SCANNING);
        ArrayList<Santi> list = scanning.getBundleExtra(SystemControlService.EXTRA_BLEDEVICES)
                .getParcelableArrayList(SystemControlService.EXTRA_BLEDEVICES);
        service.biConnect(list.get(0).getBleDevice());

        // the version check goes out 1.5 s after INIT_END: stay short of it (no server here)
        idleUntil(SystemControlService.ACTION_INIT_END, 1000);
        assertNotNull(last(SystemControlService.ACTION_INIT_END));

        FileSystemInfo fs = last(SystemControlService.ACTION_FILE_SYSTEM_RECEIVED)
                .getParcelableExtra(SystemControlService.EXTRA_FILESYSTEM_INFO);
        assertEquals(1, fs.getNoOfFiles());
        // Free space is counted in whole millions of bytes of a 16 MiB store: (16,777,216 −
        // 2,000,000) / 1,000,000 = 14,777,216 / 1,000,000 = 14 after integer division.
        assertEquals((16 * 1024 * 1024 - 2_000_000) / 1_000_000, fs.getSpace());

        // Up to 700 ms more for the first analog reading after init.
        idleUntil(SystemControlService.ACTION_ANALOG_DATA_RECEIVED, 700);
        AnalogData analog = last(SystemControlService.ACTION_ANALOG_DATA_RECEIVED)
                .getParcelableExtra(SystemControlService.EXTRA_ANALOG_DATA);
        assertEquals(24.0f, analog.getTemperature(), 0.01f);   // the app shows one degree less
        assertEquals(3.7f, analog.getBatteryVoltage(), 0.01f);

        // first use: the light service switches the light on in white at brightness 4
        assertArrayEquals(new byte[] {1, (byte) 255, (byte) 255, (byte) 255}, SantiDeviceStandIn.getLed());
        assertEquals(LightControlService.DEFAULT_BRIGHTNESS, SantiDeviceStandIn.getLedBrightness());

        // A later write goes through the light service and must reach the device within 300 ms of
        // clock.
        light.biSetBrightness(7);
        idle(300);
        assertEquals(7, SantiDeviceStandIn.getLedBrightness());
    }

    private <T extends android.app.Service> T start(Class<T> serviceClass) {
        // Create, then startCommand with flags 0 and start id 1, as startService would. The
        // controller is kept for tearDown and the live service is returned.
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create().startCommand(0, 1);
        mServices.add(controller);
        return controller.get();
    }

    private void idle(long ms) {
        // idleFor moves the clock by ms and runs each task that falls due on the way, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void idleUntil(String action, long maxMs) {
        // Steps of 10 ms stop as soon as the action has been recorded, so the clock moves at most
        // about maxMs. Nothing fails here on a timeout; the caller's assertion does.
        for (long t = 0; t < maxMs && last(action) == null; t += 10) {
            idle(10);
        }
    }

    /**
     * Returns the latest recorded intent with that action, or null if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : mReceived) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }
}
