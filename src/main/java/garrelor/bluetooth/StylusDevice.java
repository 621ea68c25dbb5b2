package garrelor.bluetooth;

import android.bluetooth.BluetoothDevice;

import unnamed.DeviceConnection;

/**
 * A pen found by a scan. Two pens are the same when their Bluetooth addresses are.
 */
public class StylusDevice {
    /**
     * Only setState moves a device between these two states.
     */
    public enum DeviceState {
        GARRELOR_DEVICE_STATE_CONNECTED,
        GARRELOR_DEVICE_STATE_DISCONNECTED
    }

    private final BluetoothDevice bluetoothDevice;
    private final boolean previouslyConnected;
    /**
     * A new device starts disconnected whatever previouslyConnected says.
     */
    private DeviceState state = DeviceState.GARRELOR_DEVICE_STATE_DISCONNECTED;

    /**
     * The connection and the RSSI of the scan are not kept: the pen is connected through
     * StylusManager, which reads the RSSI again once connected.
     */
    public StylusDevice(DeviceConnection connection, BluetoothDevice bluetoothDevice, int rssi, boolean previouslyConnected) {
        this.bluetoothDevice = bluetoothDevice;
        this.previouslyConnected = previouslyConnected;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean wasPreviouslyConnected() {
        return previouslyConnected;
    }

    /**
     * The pen's Bluetooth address.
     */
    public String getSerialNumber() {
        return bluetoothDevice.getAddress();
    }

    @Override
    public boolean equals(Object other) {
        // Comparing by address makes two scan results for the same pen equal, so a list or set
        // keeps one of them.
        return other instanceof StylusDevice && getSerialNumber().equals(((StylusDevice) other).getSerialNumber());
    }

    @Override
    public int hashCode() {
        // Uses the same address as equals, so equal devices hash alike.
        return getSerialNumber().hashCode();
    }
}
