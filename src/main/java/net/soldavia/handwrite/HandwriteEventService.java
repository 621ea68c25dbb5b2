/*
 * Keeps a Bluetooth stylus connected and relays its events to a remote StylusEvent service.
 * onStartCommand prepares the StylusManager, opens the pairing screen and stops when Bluetooth is
 * off, and otherwise starts a scan and binds the remote service unless a client is already bound.
 * onBind also scans and returns handwriteListener, whose start and stop calls toggle the
 * handwriting flag and scanning. A non-empty scan connects its first device, and connection,
 * disconnection and pressure events are forwarded through the static stylusService, which each
 * callback checks for null. cleanup, run from onDestroy, removes the listener and releases the
 * binding.
 */
package net.soldavia.handwrite;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

import net.soldavia.scribahwp.PairActivity;
import net.soldavia.scribahwp.R;
import garrelor.bluetooth.StylusDevice;
import garrelor.bluetooth.StylusListener;
import garrelor.bluetooth.StylusManager;

/**
 * Bridges a Garrelor Bluetooth stylus to a StylusService in the package named by hw_package_name.
 * Clients bind here to get a HandwriteEvent binder, and device events are forwarded to the bound
 * StylusEvent.
 */
public class HandwriteEventService extends Service {

    public static final String TAG = HandwriteEventService.class.getCanonicalName();
    /**
     * Static, so it is shared by every instance of the service. It is null until
     * onServiceConnected and is cleared again on disconnect, on unbind, or after a failed pressure
     * call.
     */
    protected static StylusEvent stylusService;
    /**
     * A non-null value marks a live binding; unbindStylusService uses it as its only test for
     * whether there is anything to release.
     */
    protected static StylusServiceConnection stylusConnection;
    /**
     * Set in onCreate and cleared in cleanup. onDevicesScanned passes it to
     * StylusManager.getInstance, so after cleanup that call gets null.
     */
    protected static HandwriteEventService instance;
    /**
     * True between onBind and onUnbind; while true, onStartCommand does not bind the remote
     * service.
     */
    private boolean bound = false;
    /**
     * Recomputed on every start command, but only read in onServiceConnected, so the value current
     * when the connection arrives decides whether the package is registered.
     */
    private boolean registering = false;
    /**
     * Pressure is forwarded only while this is true; handwriteListener sets and clears it.
     */
    private boolean handwriting = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    protected StylusManager stylusManager;
    private static float defaultBrushSize = 0.2f;

    private StylusListener stylusListener = new StylusListener() {

        @Override
        public void onPressureChanged(float brushSize) {
            // A RemoteException drops the remote reference, so later pressure events are skipped
            // until a new connection sets stylusService again.
            if (stylusService != null && handwriting) {
                try {
                    stylusService.setBrushSize(brushSize);
                } catch (RemoteException e) {
                    Log.e(TAG, "Error for brushSizeChange:", e);
                    stylusService = null;
                }
            }
        }

        @Override
        public void onDeviceConnected(StylusDevice device) {
            Log.i(TAG, "Garrelor Device connected!");
            try {
                // The pairing screen is told about the device only inside this check, so without a
                // connected remote service it gets no connection event either.
                if (stylusService != null && device != null) {
                    stylusService.notifyDeviceConnected(device.getSerialNumber());
                    if (isPairActive()) {
                        PairActivity.getInstance().onDeviceConnected(device);
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Exception while sending connection:", e);
            }
        }

        @Override
        public void onDevicePressure(StylusDevice device, float pressure) {
        }

        @Override
        public void onSqueezeZoneChanged(StylusDevice device, int zone) {
        }

        @Override
        public void onDevicesScanned(List<StylusDevice> devices) {
            // The pairing screen receives the full list, even when it is empty, before the size
            // check.
            if (isPairActive()) {
                PairActivity.getInstance().onDevicesFound(devices);
            }
            // Only the first device is connected. With several pens in range, which one is chosen
            // depends on the list order that StylusManager returns.
            if (devices.size() > 0) {
                StylusDevice device = devices.get(0);
                Log.i(TAG, "found device while scanning: " + devices.get(0).getSerialNumber());
                // The manager may have been nulled by cleanup while a scan result was still
                // pending, so it is fetched again here.
                if (stylusManager == null) {
                    stylusManager = StylusManager.getInstance(instance);
                }
                // connect to the first device found
                stylusManager.connectDevice(device);
            }
        }

        @Override
        public void onSqueezeChanged(boolean squeezeOn) {
        }

        @Override
        public void onDeviceDisconnected(StylusDevice device) {
            Log.i(TAG, "Garrelor Device disconnected!!");
            try {
                // Same rule as onDeviceConnected: without a remote service the pairing screen also
                // misses the disconnect.
                if (stylusService != null && device != null) {
                    stylusService.notifyDeviceDisconnected(device.getSerialNumber());
                    if (isPairActive()) {
                        PairActivity.getInstance().onDeviceDisconnected(device);
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Exception while sending connection:", e);
            }
        }

        @Override
        public void onDeviceRssi(StylusDevice device, int rssi) {
        }

        @Override
        public void onSqueezeStarted(StylusDevice device) {
        }

        @Override
        public void onSqueezeEnded(StylusDevice device) {
        }

        @Override
        public void onSqueezeReleased(StylusDevice device) {
        }
    };

    private boolean isBluetoothEnabled() {
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm.getAdapter();
        // A null adapter means the device has no Bluetooth hardware, which is treated the same as
        // Bluetooth being switched off.
        return ba != null && ba.isEnabled();
    }

    protected boolean isPairActive() {
        return PairActivity.getInstance() != null && PairActivity.getInstance().isActive();
    }

    /**
     * Safe to call repeatedly: the manager is reused if present. The listener is added once, and
     * any current connection is dropped on each call.
     */
    protected void setupStylusManager() {
        Log.i(TAG, "setupStylusManager");

        if (stylusManager == null) {
            stylusManager = StylusManager.getInstance(this);
        }

        stylusManager.addListener(stylusListener);
        // Dropping any current connection here means a following startScan begins from a
        // disconnected state.
        stylusManager.disconnect();
    }

    /**
     * Order matters: scanning stops and the listener is removed before the reset, so no callback
     * fires against a half-torn-down manager. Then the StylusService binding is released.
     */
    public void cleanup() {
        Log.i(TAG, "cleanup...");
        if (stylusManager != null) {
            stylusManager.stopScan();
            stylusManager.removeListener(stylusListener);
            stylusManager.reset();
            stylusManager.connectedDevice = null;
            stylusManager = null;
        }
        instance = null;
        unbindStylusService();
    }


    protected void bindStylusService() {
        // Any earlier binding is released first, so the fresh connection object is the only one.
        unbindStylusService();
        stylusConnection = new StylusServiceConnection();
        Intent intent = new Intent();
        // The target package comes from the hw_package_name resource, while the class name is
        // fixed. BIND_AUTO_CREATE starts that service if it is not already running.
        intent.setClassName(getString(R.string.hw_package_name), "net.soldavia.handwrite.StylusService");
        // A false result is only logged. stylusConnection stays set, so a later unbind still calls
        // unbindService, and the catch there absorbs the resulting error.
        boolean bindSuccessful = bindService(intent, stylusConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "stylus service bind success: " + bindSuccessful);
    }

    protected void unbindStylusService() {
        if (stylusConnection != null) {
            try {
                // unbindService throws if the connection was never registered, so the catch keeps
                // cleanup running in that case.
                unbindService(stylusConnection);
            } catch (Throwable e) {
                Log.e(TAG, "error while unbinding stylus service:", e);
            }
            Log.i(TAG, "stylus service unbound.");
            // Both fields are cleared even when unbinding failed, so the next bindStylusService
            // starts fresh.
            stylusService = null;
            stylusConnection = null;
        }
    }

    public class StylusServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface yields the local object when the service runs in this process and a
            // Binder proxy otherwise.
            stylusService = StylusEvent.StylusEventBinder.asInterface(service);
            Log.i(TAG, "stylus service connected!");
            try {
                if (registering) {
                    // The package name sent is fixed, and it is sent only when the start intent
                    // carried the REGISTER extra.
                    stylusService.registerPackage("net.soldavia.scribahwp");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays registered, so the system can call onServiceConnected again
            // if the remote service restarts.
            stylusService = null;
            Log.i(TAG, "stylus service disconnected.");
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        bound = true;
        setupStylusManager();

        // A scan runs only when no device is connected yet. Any failure is caught so the binder is
        // still returned to the client.
        if (stylusManager.connectedDevice == null) {
            try {
                stylusManager.startScan();
                Log.i(TAG, "started scanning...");
            } catch (Throwable t) {
                Log.e(TAG, "error while scanning: ", t);
            }
        }

        // Every client receives this same binder object.
        return handwriteListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // cleanup runs before super.onDestroy so the listener and the remote binding are released
        // while the service is still alive.
        cleanup();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The manager is set up before the Bluetooth check, so on the no-Bluetooth path cleanup
        // immediately removes the listener added here.
        setupStylusManager();
        Log.i(TAG, "onStartCommand");
        registering = intent != null && intent.hasExtra("REGISTER");

        if (!isBluetoothEnabled()) {
            Log.i(TAG, "no bluetooth, stopping...");
            Intent i = new Intent();
            i.setClass(this, PairActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // cleanup runs before stopSelf so no scan or binding outlives the stopped service.
            cleanup();
            startActivity(i);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        if (stylusManager != null) {
            Log.i(TAG, "start scanning...");
            // An existing connection is reset before scanning, so every start command rescans from
            // scratch.
            if (stylusManager.connectedDevice != null) {
                stylusManager.reset();
            }
            stylusManager.startScan();
        }

        // When a client is bound, the remote service is not rebound here. bindStylusService itself
        // first releases any earlier binding.
        if (!bound) {
            bindStylusService();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // The default result is false, so a later client goes through onBind again, which reruns
        // setup and scanning.
        return super.onUnbind(intent);
    }

    /**
     * Remote calls to these methods arrive on Binder threads rather than the main thread, and they
     * share the static and instance fields with the listener callbacks.
     */
    private final HandwriteEvent.HandwriteEventBinder handwriteListener =
            new HandwriteEvent.HandwriteEventBinder() {

                @Override
                public void onHandwriteStopped() {
                    Log.i(TAG, "handwrite stopped");
                    // cleanup may have nulled the manager, and then there is nothing to stop. The
                    // listener stays registered, so a later scan can still reconnect.
                    if (stylusManager != null) {
                        stylusManager.stopScan();
                        stylusManager.reset();
                        stylusManager.connectedDevice = null;
                    }
                    // Clearing the flag stops onPressureChanged from forwarding brush sizes.
                    handwriting = false;
                }

                @Override
                public void onHandwriteStarted() {
                    Log.i(TAG, "handwrite started");
                    // The flag is set before setup, so pressure events that arrive as soon as a
                    // device connects are forwarded.
                    handwriting = true;
                    setupStylusManager();
                    // Scanning starts only when no device is connected; an existing connection is
                    // left in place.
                    if (stylusManager.connectedDevice == null) {
                        stylusManager.startScan();
                        Log.i(TAG, "started scanning...");
                    }
                }

            };
}
