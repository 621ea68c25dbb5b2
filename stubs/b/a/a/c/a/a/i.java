package b.a.a.c.a.a;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

/**
 * Replacement for the outside BLE scanner library's scan filter (obfuscated name kept): devices that
 * advertise one service UUID. a_2 is its builder.
 */
public class i {
    final ScanFilter filter;

    private i(ScanFilter filter) {
        this.filter = filter;
    }

    public static class a_2 {
        private final ScanFilter.Builder builder = new ScanFilter.Builder();

        public a_2 a(ParcelUuid serviceUuid) {
            builder.setServiceUuid(serviceUuid);
            return this;
        }

        public i a() {
            return new i(builder.build());
        }
    }
}
