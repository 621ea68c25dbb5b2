/*
 * Shows, on one status line, whether Bluetooth is on and then what the scan and connection
 * callbacks report. Callers reach the live screen through the static getInstance and can check
 * isActive first. Each report goes through show, which hands the text to the UI thread.
 */
package net.soldavia.scribahwp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import garrelor.bluetooth.StylusDevice;

/**
 * Shows whether Bluetooth is on, the pens that a scan found, and which pen connected or
 * disconnected. HandwriteEventService tells it while it is active.
 */
public class PairActivity extends Activity {
    /**
     * Set in onCreate once status has been found, and cleared in onDestroy, so it is null while no
     * screen exists.
     */
    private static PairActivity instance;
    /**
     * True only between onResume and onPause.
     */
    private boolean active = false;
    private TextView status;

    public static PairActivity getInstance() {
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        status = findViewById(R.id.status);

        // getAdapter returns null on a device without Bluetooth, which then shows the same text as
        // Bluetooth switched off.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        status.setText(adapter != null && adapter.isEnabled() ? R.string.searching : R.string.bluetooth_off);
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Connection changes come from Bluetooth's threads, so the text is set on the UI thread.
     */
    private void show(String text) {
        runOnUiThread(() -> status.setText(text));
    }

    public void onDevicesFound(List<StylusDevice> devices) {
        if (devices.isEmpty()) {
            show(getString(R.string.no_pens));
            return;
        }
        // Each serial gets a newline in front of it, so pens A and B give a newline, A, a newline,
        // B as the format argument, one pen per line under the heading.
        StringBuilder serials = new StringBuilder();
        for (StylusDevice device : devices) {
            serials.append('\n').append(device.getSerialNumber());
        }
        show(getString(R.string.pens_found, serials));
    }

    public void onDeviceConnected(StylusDevice device) {
        show(getString(R.string.pen_connected, device.getSerialNumber()));
    }

    public void onDeviceDisconnected(StylusDevice device) {
        show(getString(R.string.pen_disconnected, device.getSerialNumber()));
    }
}
