/*
 * Holds one GATT link to the pen and turns its callbacks into ConnectionListener calls. connect
 * closes any earlier link and opens a new one. Once connected, the services are discovered,
 * measurement notifications are switched on and the RSSI is read once, and after that each
 * notification becomes one onPressureData reading. The disconnecting flag is set by disconnect and
 * cleared by connect, and it decides whether a drop is reported as requested or temporary.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * The GATT connection to the pen. The pen offers the heart rate service: each notification of its
 * measurement is one pressure reading, and a write of its control point buzzes the pen.
 */
public class DeviceConnection {
    /**
     * Standard Bluetooth UUIDs built on the base UUID: the measurement is notified, sendBuzz
     * writes the control point, and CLIENT_CONFIG is the descriptor whose write turns
     * notifications on.
     */
    private final static UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    private final static UUID MEASUREMENT_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    private final static UUID CONTROL_POINT_UUID = UUID.fromString("00002A39-0000-1000-8000-00805f9b34fb");
    private final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created by the first getInstance call and shared by every caller after it.
     */
    private static DeviceConnection instance = null;

    private Context context;
    private ConnectionListener listener;
    private BluetoothGatt gatt;
    private boolean disconnecting = false;

    private DeviceConnection() { }

    /**
     * Keeps the latest context given.
     */
    public static synchronized DeviceConnection getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceConnection();
        }
        // Replaced on every call, so connectGatt uses the context given last.
        instance.context = context;
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void connect(BluetoothDevice device) {
        // Closing first means at most one link is held, and clearing the flag makes an unrequested
        // drop of the new link count as temporary.
        close();
        disconnecting = false;
        // autoConnect is false, so this is one direct attempt, and a failed attempt arrives as
        // STATE_DISCONNECTED.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * The drop that follows is reported as onDisconnected, not as a temporary one.
     */
    public void disconnect() {
        if (gatt != null) {
            disconnecting = true;
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Writes 1 (on) or 0 (off) to the control point; false when there is no connection or the
     * write was not accepted.
     */
    public boolean sendBuzz(boolean on) {
        // A null gatt, or services not yet discovered, gives null here and so returns false.
        BluetoothGattService service = gatt == null ? null : gatt.getService(HEART_RATE_SERVICE_UUID);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic controlPoint = service.getCharacteristic(CONTROL_POINT_UUID);
        controlPoint.setValue(new byte[] {(byte) (on ? 1 : 0)});
        return gatt.writeCharacteristic(controlPoint);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The listener is called without a null check, so setListener has to come before
            // connect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onConnected(gatt.getDevice());
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // States other than connected and disconnected are ignored.
                if (disconnecting) {
                    listener.onDisconnected(gatt.getDevice());
                } else {
                    listener.onTemporarilyDisconnected(gatt.getDevice());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(HEART_RATE_SERVICE_UUID);
            // Without the service, notifications stay off and no RSSI is read.
            if (service != null) {
                BluetoothGattCharacteristic measurement = service.getCharacteristic(MEASUREMENT_UUID);
                // Notifications need both the local switch and the descriptor written to the pen.
                gatt.setCharacteristicNotification(measurement, true);
                BluetoothGattDescriptor clientConfig = measurement.getDescriptor(CLIENT_CONFIG_UUID);
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(clientConfig);
                gatt.readRemoteRssi();
            }
        }

        /**
         * A heart rate measurement: a flags byte, then the value, 16 bits when bit 0 of the flags is
         * set, else 8 bits.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Bytes {0, 128} give flags 0, so one unsigned byte is read at offset 1, giving 128.
            // Bytes {1, 0x2C, 0x01} give 300, read little-endian from offset 1.
            int format = (flags & 1) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
            listener.onPressureData(characteristic.getIntValue(format, 1));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            listener.onRssiRead(gatt.getDevice(), rssi);
        }
    };
}
