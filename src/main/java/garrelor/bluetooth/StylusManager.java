/*
 * Runs one shared stylus session over Bluetooth LE. It scans for advertising devices, connects to
 * the one a client picks, and turns incoming pressure readings into listener events. Scans last
 * five seconds and restart while no device is connected, and batched results are filtered by name
 * before they go to listeners. Raw pressure is mapped, clamped to a working range and averaged
 * over the last three samples. The result goes out either as plain intensity or, when squeeze
 * detection is on, through squeeze state changes. Connection, filter and haptics callbacks reach
 * this class once addListener has registered it, and haptic buzzes are chained on the main thread.
 */
package garrelor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.ConnectionListener;
import unnamed.DeviceConnection;
import unnamed.HapticsController;
import unnamed.IntensityMapper;
import unnamed.PressureCurve;
import unnamed.PressureFilter;
import unnamed.PressureListener;
import unnamed.SqueezeDetector;
import unnamed.SqueezeListener;

public class StylusManager implements ConnectionListener, PressureListener, SqueezeListener {
    final private static String TAG = StylusManager.class.getName();

    private final static UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");

    private static StylusManager instance = null;
    private static DeviceConnection connection = null;

    private static HapticsController hapticsController = HapticsController.getInstance();
    private static SqueezeDetector squeezeDetector = SqueezeDetector.getInstance();
    private static PressureFilter pressureFilter = PressureFilter.getInstance();
    private static IntensityMapper intensityMapper = IntensityMapper.getInstance();

    /**
     * Device last chosen by connectDevice; disconnect and reset leave it set, so its state, not
     * null, shows whether a link is up.
     */
    public StylusDevice connectedDevice;
    /**
     * Last value reported by onRssiRead; -1 until a reading arrives.
     */
    public int rssi = -1;

    private boolean scanning = false;
    /**
     * Latest batch of matching devices, and the batch last sent to listeners, which is used to
     * skip repeat notifications.
     */
    private List<StylusDevice> scannedDevices = new ArrayList<>();
    private List<StylusDevice> previousDevices = new ArrayList<>();
    /**
     * Bound to the looper of the thread that builds the manager; it runs scan timeouts, reconnect
     * retries and zone updates.
     */
    private final Handler handler = new Handler();

    /**
     * Readings at or below lowThreshold count as zero, and those within deadZone of 1 count as
     * full; see updatePressure.
     */
    private final float lowThreshold = 0.15f;
    private final float deadZone = 0.1f;

    /**
     * Last averaged value reported; it starts at 0.5, so the first sample is reported unless it
     * averages to exactly 0.5.
     */
    private float smoothedPressure = 0.5f;
    private ArrayList<Float> pressureHistory = new ArrayList<>();
    private final int historySize = 3;
    private float averagePressure = 0f;

    /**
     * buzzCount holds the pulses still to send after the current one; readyToBuzz is true when no
     * buzz chain is running, so the next buzz fires at once.
     */
    private boolean hapticsEnabled = true;
    private Handler hapticsHandler = new Handler(Looper.getMainLooper());
    private int buzzCount = 0;
    private boolean readyToBuzz = true;

    private boolean squeezing = false;
    private float pressureMax = 1.0f;
    private float pressureMin = 0.0f;
    /**
     * True while a zoneRunnable post is waiting, so pressure changes within 300 ms schedule only
     * one haptics update.
     */
    private boolean zoneUpdatePending = false;
    /**
     * Reconnect tries since the last successful connection.
     */
    private int connectAttempts = 0;

    private ArrayList<StylusListener> listeners = new ArrayList<>();

    private StylusManager() { }

    /**
     * Creates the singleton on the first call; every call replaces the shared connection with the
     * one obtained for the given context.
     */
    public static synchronized StylusManager getInstance(Context context) {
        if (instance == null) {
            instance = new StylusManager();
        }

        connection = DeviceConnection.getInstance(context);

        return instance;
    }

    /**
     * Turns one mapped reading into listener events. Example: 0.5 lies between 0.15 and 0.9, so it
     * becomes (0.5 - 0.15) / 0.75 ≈ 0.467, while 0.1 becomes 0 and 0.95 becomes 1.
     */
    private void updatePressure(float pressure) {

        float clampedPressure;
        if (pressure <= lowThreshold) {
            clampedPressure = 0f;
        } else if (pressure >= 1.0 - deadZone) {
            clampedPressure = 1f;
        } else {
            clampedPressure = (pressure - lowThreshold) / (1 - lowThreshold - deadZone);
        }

        pressureFilter.addSample(clampedPressure);

        // Moving average over at most the last three clamped samples; for example 0, 0.3 and 0.6
        // average to 0.3. The list is never empty here because a sample was just added.
        pressureHistory.add(clampedPressure);
        while (pressureHistory.size() > historySize) {
            pressureHistory.remove(0);
        }
        averagePressure = 0;
        for (float p : pressureHistory) {
            averagePressure += p;
        }
        averagePressure /= pressureHistory.size();

        // Listeners get onDevicePressure only when the average moves, and such a change while the
        // filter is in mode 0 schedules a delayed haptics update if none is pending.
        if (averagePressure != smoothedPressure) {
            smoothedPressure = averagePressure;

            for (StylusListener listener: listeners) {
                listener.onDevicePressure(connectedDevice, averagePressure);
            }

            if (!zoneUpdatePending && pressureFilter.getMode() == 0) {
                handler.postDelayed(zoneRunnable, 300);
                zoneUpdatePending = true;
            }
        }

        // Squeeze is turned off
        if (!squeezeDetector.isEnabled()) {
            // The scaled value is stored back, so the next sample's change test compares against
            // it; with the default range of 0 to 1, scaling leaves it unchanged.
            smoothedPressure = scalePressure(smoothedPressure);
            float intensity = PressureCurve.apply(smoothedPressure);
            for (StylusListener listener: listeners) {
                listener.onPressureChanged(intensity);
            }

            return;
        }

        // Squeeze state is judged from the unscaled average and the current pressure range.
        boolean newSqueezing = squeezeDetector.isSqueezing(averagePressure, pressureMax, pressureMin);

        // No state change, squeezing
        if (newSqueezing == squeezing && newSqueezing) {
            float squeezeIntensity = PressureCurve.apply(squeezeDetector.getSqueezePressure());
            for (StylusListener listener : listeners) {
                listener.onPressureChanged(squeezeIntensity);
            }

            return;
        }

        // On entering a squeeze, listeners first get the squeeze pressure as device pressure and
        // then the new state; leaving a squeeze sends only the state.
        if (newSqueezing != squeezing) {

            if (newSqueezing) {
                for (StylusListener listener : listeners) {
                    listener.onDevicePressure(connectedDevice, squeezeDetector.getSqueezePressure());
                }
            }

            for (StylusListener listener: listeners) {
                listener.onSqueezeChanged(newSqueezing);
            }

            squeezing = newSqueezing;
        }

        // Reached after a state change or while not squeezing; output is held back while the
        // detector reports pressure as locked.
        if (!squeezeDetector.isPressureLocked()) {
            smoothedPressure = scalePressure(smoothedPressure);
            float intensity = PressureCurve.apply(smoothedPressure);
            for (StylusListener listener : listeners) {
                listener.onPressureChanged(intensity);
            }
        }
    }

    /**
     * Checks the address against the stored set; returns false when nothing has been stored.
     */
    private boolean isPreviouslyConnected(String address) {
        String[] connectedAddresses = ConnectedAddresses.getConnectedAddresses(connection.getContext());

        boolean isConnected = false;

        if (connectedAddresses != null) {
            for (String connectedAddress: connectedAddresses) {
                if (address.equals(connectedAddress)) {
                    isConnected = true;
                }
            }
        }
        return isConnected;
    }

    /**
     * Maps 0..1 onto pressureMin..pressureMax; for example 0.25 with a range of 0.2 to 0.8 gives
     * 0.25 * 0.6 + 0.2 = 0.35.
     */
    private float scalePressure(float rawPressure) {
        return rawPressure * (pressureMax - pressureMin) + pressureMin;
    }

    /**
     * Runs 300 ms after it is posted. It sends the average current at run time, not at posting
     * time, to haptics if the filter is still in mode 0.
     */
    private Runnable zoneRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressureFilter.getMode() == 0) {
                hapticsController.setPressure(averagePressure);
            }
            zoneUpdatePending = false;
        }
    };

    /**
     * Only batched results are handled: startScan sets a one-second report delay, so matches
     * arrive through onBatchScanResults.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {

        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each scan result batch replaces the list; only names containing "garrelor", matched
            // without regard to case, are kept, and devices advertising no name are skipped.
            scannedDevices.clear();

            for (ScanResult result: results) {
                String name = result.getScanRecord().getDeviceName();
                Log.d(TAG, "device name: " + name);

                if (name != null && name.toLowerCase().contains("garrelor")) {
                    BluetoothDevice bluetoothDevice = result.getDevice();
                    int deviceRssi = result.getRssi();
                    // Marks devices whose address is in the stored set, so onConnected does not
                    // store them again.
                    boolean previouslyConnected = isPreviouslyConnected(bluetoothDevice.getAddress());
                    StylusDevice stylusDevice = new StylusDevice(connection, bluetoothDevice, deviceRssi, previouslyConnected);

                    scannedDevices.add(stylusDevice);
                }
            }

            // Listeners hear a batch only when it differs from the last one sent (List.equals, so
            // StylusDevice.equals) and only while no device is connected; otherwise
            // previousDevices is left as it was.
            if (!scannedDevices.equals(previousDevices)) {
                if (connectedDevice == null || connectedDevice.getState() == StylusDevice.DeviceState.GARRELOR_DEVICE_STATE_DISCONNECTED) {
                    for (StylusListener listener : listeners) {
                        listener.onDevicesScanned(scannedDevices);
                    }

                    previousDevices.clear();
                    previousDevices = new ArrayList<>(scannedDevices);
                }
            }
        }
    };

    /**
     * Static so the delayed timeout in startScan can call it; does nothing if the scan has already
     * been stopped.
     */
    public static void stopScanIfActive(StylusManager manager) {
        if (manager.scanning) {
            manager.stopScan();
        }
    }

    private ParcelUuid getServiceParcelUuid() {
        return new ParcelUuid(HEART_RATE_SERVICE_UUID);
    }

    public void disconnect() {
        connection.disconnect();
    }

    /**
     * Raw device readings are mapped by intensityMapper before the clamping and averaging in
     * updatePressure.
     */
    @Override
    public void onPressureData(final int pressure) {
        float scaledPressure = intensityMapper.map(pressure);
        updatePressure(scaledPressure);
    }

    /**
     * Stops any running scan first, then ignores a null or already connected device. The device is
     * stored before connecting so that the connection callbacks report it.
     */
    public void connectDevice(StylusDevice device) {
        stopScan();

        if (device == null) {
            return;
        }

        if (device.getState() == StylusDevice.DeviceState.GARRELOR_DEVICE_STATE_CONNECTED) {
            return;
        }

        connectedDevice = device;
        BluetoothDevice btDevice = connectedDevice.getBluetoothDevice();

        if (btDevice != null) {
            connection.connect(btDevice);
        } else {
            Log.e(TAG, "BT Device should not be NULL!");
        }
    }

    /**
     * Static so the delayed retry in onTemporarilyDisconnected can call it; it reconnects to the
     * device last chosen.
     */
    public static void reconnect(StylusManager manager) {
        manager.connectDevice(manager.connectedDevice);
        // Counted after the attempt. onTemporarilyDisconnected retries only while fewer than two
        // attempts have been made since the last connection.
        manager.connectAttempts++;
    }

    public void addListener(StylusListener listener) {
        // A listener added twice would hear every event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // Each call also registers the manager with the connection, pressure filter and haptics
        // controller, which is how their callbacks reach it.
        connection.setListener(this);
        pressureFilter.setListener(this);
        hapticsController.setListener(this);
    }

    /**
     * Ignores a null device. Resets the retry count and stores the address when this device had
     * not connected before.
     */
    @Override
    public void onConnected(BluetoothDevice device) {
        if (device != null) {
            Log.i(TAG, "connected with " + device.getName());
            connectedDevice.setState(StylusDevice.DeviceState.GARRELOR_DEVICE_STATE_CONNECTED);
            connectAttempts = 0;

            if (!connectedDevice.wasPreviouslyConnected()) {
                ConnectedAddresses.addConnectedAddress(connection.getContext(), device.getAddress());
            }

            for (StylusListener listener: listeners) {
                listener.onDeviceConnected(connectedDevice);
            }
        }
    }

    @Override
    public void onRssiRead(BluetoothDevice device, final int rssi) {
        if (device == null || connectedDevice == null) {
            return;
        }

        this.rssi = rssi;

        for (StylusListener listener: listeners) {
            listener.onDeviceRssi(connectedDevice, rssi);
        }
    }

    /**
     * Repeated calls while scanning do nothing. Only devices advertising the standard Heart Rate
     * service UUID pass the filter. After 5 seconds stopScanIfActive stops the scan, and stopScan
     * starts a new one while no device is connected, so scanning repeats in five-second rounds.
     */
    public void startScan() {
        if (scanning) {
            return;
        }

        final BluetoothLeScannerCompat bluetoothScanner = BluetoothLeScannerCompat.getScanner();

        final ScanSettings bluetoothScanSettings =
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(1000L)
                        .setUseHardwareBatchingIfSupported(false)
                        .build();

        final List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(
                new ScanFilter.Builder().setServiceUuid(getServiceParcelUuid()).build()
        );

        bluetoothScanner.startScan(scanFilters, bluetoothScanSettings, scanCallback);
        scanning = true;

        handler.postDelayed(() -> stopScanIfActive(this), 5000);
    }

    /**
     * Sends n pulses about 200 ms apart. Trace for n = 3: buzzCount becomes 2 and, if no chain is
     * running, the first pulse is posted at once. After each successful send the runnable calls
     * buzz again, lowering the count to 1 and then 0 and posting with a 200 ms delay because
     * readyToBuzz is false. When the count reaches 0, readyToBuzz is set again.
     */
    public void buzz(int n) {

        if (hapticsEnabled) {
            Log.d(TAG, "In Haptics Buzz");

            buzzCount = n;
            buzzCount--;

            if (readyToBuzz) {
                hapticsHandler.post(buzzRunnable);
                readyToBuzz = false;
            } else {
                hapticsHandler.postDelayed(buzzRunnable, 200);
            }
        } else {
            Log.i(TAG, "Haptics Buzz was not enabled");
        }
    }

    /**
     * The chain continues only while the remaining count is 1 or 2. A failed send logs and ends
     * the chain with readyToBuzz left false, so later buzz calls wait 200 ms.
     */
    private Runnable buzzRunnable = new Runnable() {
        @Override
        public void run() {
            boolean result = connection.sendBuzz(true);
            if (result) {
                if (buzzCount > 0) {
                    if (buzzCount == 2) {
                        buzz(2);
                    }
                    else if (buzzCount == 1) {
                        buzz(1);
                    }
                }
                else {
                    readyToBuzz = true;
                }
            } else {
                Log.e(TAG, "There was an error while creating buzz");
            }
        }
    };

    public void removeListener(StylusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Marks the device disconnected and tells listeners; unlike onTemporarilyDisconnected it makes
     * no retry.
     */
    @Override
    public void onDisconnected(BluetoothDevice device) {
        if (device != null) {
            Log.i(TAG, "Disconnected from " + device.getName());
            connectedDevice.setState(StylusDevice.DeviceState.GARRELOR_DEVICE_STATE_DISCONNECTED);

            for (StylusListener listener : listeners) {
                listener.onDeviceDisconnected(connectedDevice);
            }
        }
    }

    /**
     * Only acts while scanning; if no device is connected it at once starts a new scan, which also
     * posts a fresh five-second timeout.
     */
    public void stopScan() {
        if (scanning) {
            final BluetoothLeScannerCompat bluetoothScanner = BluetoothLeScannerCompat.getScanner();
            bluetoothScanner.stopScan(scanCallback);

            scanning = false;

            if (connectedDevice == null || connectedDevice.getState() == StylusDevice.DeviceState.GARRELOR_DEVICE_STATE_DISCONNECTED) {
                startScan();
            }
        }
    }

    /**
     * Relays zone changes without a buzz; onSqueezeZoneChanged adds a single pulse.
     */
    @Override
    public void onZoneChanged(int zone) {
        for (StylusListener listener: listeners) {
            listener.onSqueezeZoneChanged(connectedDevice, zone);
        }
    }

    /**
     * Retries after 100 ms while fewer than two attempts have been made since the last connection.
     * Counts run 0 and then 1 on the first two drops, so only a third drop without reconnecting
     * reaches listeners as onDeviceDisconnected.
     */
    @Override
    public void onTemporarilyDisconnected(BluetoothDevice device) {
        if (device != null) {
            Log.d(TAG, "Temporarily disconnected from " + device.getName());
            connectedDevice.setState(StylusDevice.DeviceState.GARRELOR_DEVICE_STATE_DISCONNECTED);

            if (connectedDevice != null && connectAttempts < 2) {
                handler.postDelayed(() -> reconnect(this), 100);
            } else {
                for (StylusListener listener : listeners) {
                    listener.onDeviceDisconnected(connectedDevice);
                }
            }
        }
    }

    /**
     * Does nothing until a device has been chosen. It keeps the connectedDevice reference but
     * marks it disconnected, clears scan results, resets the pressure filter and closes the
     * connection.
     */
    public void reset() {
        if (connectedDevice != null) {
            scannedDevices.clear();
            connectedDevice.setState(StylusDevice.DeviceState.GARRELOR_DEVICE_STATE_DISCONNECTED);
            pressureFilter.reset();
            connection.close();
        }
    }

    /**
     * buzz(1) sets the remaining count to 0, so one pulse is requested before listeners hear of
     * the zone.
     */
    @Override
    public void onSqueezeZoneChanged(int zone) {
        Log.d(TAG, "Squeeze Zone change buzz");
        buzz(1);

        for (StylusListener listener: listeners) {
            listener.onSqueezeZoneChanged(connectedDevice, zone);
        }
    }

    /**
     * The squeeze start, end and release callbacks only forward the event with the current device.
     */
    @Override
    public void onSqueezeStarted() {
        for (StylusListener listener: listeners) {
            listener.onSqueezeStarted(connectedDevice);
        }
    }

    @Override
    public void onSqueezeEnded() {
        for (StylusListener listener: listeners) {
            listener.onSqueezeEnded(connectedDevice);
        }
    }

    @Override
    public void onSqueezeReleased() {
        for (StylusListener listener: listeners) {
            listener.onSqueezeReleased(connectedDevice);
        }
    }
}
