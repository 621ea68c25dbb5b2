package b.a.a.c.a.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * Replacement for the outside BLE scanner library's scan result (obfuscated name kept): a() the
 * device, b() its scan record, c() the RSSI.
 */
public class k {
    private final ScanResult result;

    k(ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice a() {
        return result.getDevice();
    }

    public j b() {
        return new j(result.getScanRecord());
    }

    public int c() {
        return result.getRssi();
    }
}
