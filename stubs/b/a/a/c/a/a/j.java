package b.a.a.c.a.a;

import android.bluetooth.le.ScanRecord;

/**
 * Replacement for the outside BLE scanner library's scan record (obfuscated name kept): b() the
 * advertised name.
 */
public class j {
    private final ScanRecord record;

    j(ScanRecord record) {
        this.record = record;
    }

    public String b() {
        return record.getDeviceName();
    }
}
