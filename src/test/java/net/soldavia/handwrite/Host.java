package net.soldavia.handwrite;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import garrelor.bluetooth.StylusManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import net.soldavia.scribahwp.PairActivity;
import unnamed.DeviceConnection;

/**
 * Plays the handwriting app (it starts, binds and tells the service, with the StylusService
 * stand-in bound in its place) and the pens (through Robolectric's Bluetooth shadows).
 */
class Host {
    /**
     * The transaction codes that the service's binder takes.
     */
    static final int HANDWRITE_STOPPED = 1;
    static final int HANDWRITE_STARTED = 2;

    /**
     * Robolectric keeps the app's static objects from test to test: each test starts with new ones
     * of the stylus SDK and no StylusService or pairing screen from an earlier test.
     */
    static void reset() throws ReflectiveOperationException {
        // Nulled so each getInstance builds a new object.
        ReflectionHelpers.setStaticField(StylusManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceConnection.class, "instance", null);
        // StylusManager's static helpers get new objects, not null, built through their private
        // no-argument constructors.
        for (String name : new String[] {"hapticsController", "squeezeDetector", "pressureFilter"}) {
            Field field = StylusManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, ReflectionHelpers.callConstructor(field.getType()));
        }
        ReflectionHelpers.setStaticField(PairActivity.class, "instance", null);
        HandwriteEventService.stylusService = null;
        HandwriteEventService.stylusConnection = null;
    }

    /** Starts the service with REGISTER, as the handwriting app does. */
    static ServiceController<HandwriteEventService> start(boolean bluetoothOn) {
        // Set before the service starts, because it checks Bluetooth on start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Binding to this component hands back the StylusService of this package, which logs each
        // call.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("net.soldavia.handwrite", "net.soldavia.handwrite.StylusService"),
                new StylusService());
        return Robolectric.buildService(HandwriteEventService.class, new Intent().putExtra("REGISTER", true))
                .create().startCommand(0, 1);
    }

    /** Sends code 1 (stopped) or 2 (started) over the binder that the service returned. */
    static void handwrite(IBinder binder, int code, String token) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The service checks this token first and throws SecurityException on a wrong one.
        data.writeInterfaceToken(token);
        binder.transact(code, data, reply, 0);
        // Rethrows an exception the service wrote into the reply, such as that SecurityException.
        reply.readException();
    }

    /** The calls that the StylusService stand-in received, in order. */
    static List<String> received() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StylusService.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Shows the pens to every scan under way, then waits for the scanner's batch of them. */
    static void scanned(Pen... pens) {
        // Every active scan callback hears every pen, in the order given.
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            for (Pen pen : pens) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, pen.advertisement);
            }
        }
        // Advances the main looper one second so the batched results are handled before returning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A pen advertising its name and the heart rate service, whose measurement carries pressure. */
    static class Pen {
        /**
         * Must match the service UUID that DeviceConnection looks up, or no pressure notifications
         * are set up.
         */
        static final UUID SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");

        final BluetoothDevice device;
        final ScanResult advertisement;
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

        Pen(String address, String name) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // Six header bytes, then the name: "Garrelor Pen" makes 18 bytes.
            byte[] record = new byte[6 + name.length()];
            System.arraycopy(new byte[] {3, 0x03, 0x0D, 0x18, (byte) (name.length() + 1), 0x09}, 0, record, 0, 6);
            System.arraycopy(name.getBytes(), 0, record, 6, name.length());
            // An empty name is left out of the advertisement.
            advertisement = new ScanResult(device, ScanRecord.parseFromBytes(name.isEmpty() ? Arrays.copyOf(record, 4) : record), -60, 0);

            // DeviceConnection writes this descriptor to turn on notifications, so each pen must
            // carry it.
            measurement.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(measurement);
            // The control point that sendBuzz writes.
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002A39-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }

        /** The newest GATT connection that the app opened to this pen. */
        BluetoothGatt gatt() {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            // Older clients stay in the list after a reconnect, so index 0 is the first
            // connection.
            return gatts.get(gatts.size() - 1);
        }

        /** Accepts the connection and offers the heart rate service. */
        void accept() {
            ShadowBluetoothGatt gatt = shadowOf(gatt());
            // Set before the connection is notified, because discovery starts from the connection
            // callback.
            gatt.addDiscoverableService(service);
            gatt.allowCharacteristicNotification(measurement);
            gatt.notifyConnection(device.getAddress());
        }

        /** Sends readings as 8-bit heart rate measurements. */
        void press(int... readings) {
            for (int reading : readings) {
                // Flags byte 0 selects the 8-bit form; the cast keeps the low 8 bits, so 256 would
                // arrive as 0.
                measurement.setValue(new byte[] {0, (byte) reading});
                // Calls the callback directly on the test thread, as a notification from the pen
                // would.
                shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), measurement);
            }
        }

        /** Drops the connection without the app asking for it. */
        void drop() {
            // The app did not ask for it, so DeviceConnection reports it as temporary.
            shadowOf(gatt()).notifyDisconnection(device.getAddress());
        }

        /** Fails the connection attempt under way, as a pen out of reach does. */
        void refuse() {
            // A failed attempt reports GATT_FAILURE with a disconnected state; DeviceConnection
            // only looks at the state.
            shadowOf(gatt()).getGattCallback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        }

        /** Whether the last write to the pen was a buzz (1). */
        boolean buzzed() {
            // Only the newest client's last write counts, so a buzz on an older connection is not
            // seen.
            return Arrays.equals(new byte[] {1}, shadowOf(gatt()).getLatestWrittenBytes());
        }
    }
}
