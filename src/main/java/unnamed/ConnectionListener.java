package unnamed;

import android.bluetooth.BluetoothDevice;

/**
 * Hears the pen's connection: a requested drop is onDisconnected, any other drop is
 * onTemporarilyDisconnected.
 */
public interface ConnectionListener extends PressureListener {
    void onConnected(BluetoothDevice device);
    void onDisconnected(BluetoothDevice device);
    /**
     * Also heard when a connection attempt fails, since the status is not checked.
     */
    void onTemporarilyDisconnected(BluetoothDevice device);
    void onRssiRead(BluetoothDevice device, int rssi);
}
