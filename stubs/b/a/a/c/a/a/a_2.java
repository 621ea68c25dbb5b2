package b.a.a.c.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the outside BLE scanner library's scanner (obfuscated name kept): hands each scan
 * on to Android's BluetoothLeScanner. a() is the scanner, a(filters, settings, callback) starts a
 * scan and a(callback) stops it.
 */
public class a_2 {
    private static final a_2 instance = new a_2();

    private final Map<h, Scan> scans = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static a_2 a() {
        return instance;
    }

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    public void a(List<i> filters, l settings, h callback) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        for (i filter : filters) {
            scanFilters.add(filter.filter);
        }
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(settings.scanMode)
                .setReportDelay(settings.hardwareBatching ? settings.reportDelay : 0)
                .build();

        Scan scan = new Scan(callback, settings.reportDelay);
        scans.put(callback, scan);
        scanner().startScan(scanFilters, scanSettings, scan);
        if (!settings.hardwareBatching && settings.reportDelay > 0) {
            handler.postDelayed(scan, settings.reportDelay);
        }
    }

    public void a(h callback) {
        Scan scan = scans.remove(callback);
        if (scan != null) {
            handler.removeCallbacks(scan);
            scanner().stopScan(scan);
        }
    }

    /**
     * Hands Android's results on to the callback. Without the controller's batching, the results
     * are gathered, one per device, and handed on as a batch after each report delay.
     */
    private class Scan extends ScanCallback implements Runnable {
        private final h callback;
        private final long reportDelay;
        private final Map<String, k> gathered = new LinkedHashMap<>();

        Scan(h callback, long reportDelay) {
            this.callback = callback;
            this.reportDelay = reportDelay;
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.a(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            k found = new k(result);
            gathered.put(result.getDevice().getAddress(), found);
            callback.a(callbackType, found);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            List<k> batch = new ArrayList<>();
            for (ScanResult result : results) {
                batch.add(new k(result));
            }
            callback.a(batch);
        }

        @Override
        public void run() {
            List<k> batch = new ArrayList<>(gathered.values());
            gathered.clear();
            handler.postDelayed(this, reportDelay);
            callback.a(batch);
        }
    }
}
