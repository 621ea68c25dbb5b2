/*
 * Drives StylusManager with a simulated pen and records what one StylusListener hears. The tests
 * check how raw pressure bytes become reported pressure, when a squeeze starts and ends, when a
 * haptic buzz is sent, how RSSI is read and which scan lists are reported. setUp resets Host,
 * enables the Bluetooth adapter and starts a scan. Most tests then call connect(), which links the
 * first scanned pen so they begin from a connected manager with an empty record.
 */
package net.soldavia.handwrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import garrelor.bluetooth.ConnectedAddresses;
import garrelor.bluetooth.StylusDevice;
import garrelor.bluetooth.StylusListener;
import garrelor.bluetooth.StylusManager;
import unnamed.DeviceConnection;

/**
 * StylusManager's rules for pressure, squeeze, haptic zones, RSSI and scan results, as a
 * StylusListener hears them.
 */
@RunWith(RobolectricTestRunner.class)
public class StylusManagerTest {
    /**
     * Pressure, squeeze and RSSI events as text, with pressure rounded to three decimals so float
     * results compare as plain strings.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * One snapshot per onDevicesScanned call; a test reads the count to see how many lists the
     * manager actually reported.
     */
    private final List<List<StylusDevice>> scans = new ArrayList<>();
    private StylusManager manager;
    private Host.Pen pen;

    private final StylusListener listener = new StylusListener() {
        public void onPressureChanged(float pressure) { heard.add(String.format("pressure %.3f", pressure)); }
        public void onDeviceConnected(StylusDevice device) { }
        public void onDeviceDisconnected(StylusDevice device) { }
        public void onSqueezeChanged(boolean squeezeOn) { heard.add("squeeze " + squeezeOn); }
        // Copies the list so a later change to the manager's own list cannot alter what was
        // recorded.
        public void onDevicesScanned(List<StylusDevice> devices) { scans.add(new ArrayList<>(devices)); }
        public void onDevicePressure(StylusDevice device, float pressure) { }
        public void onDeviceRssi(StylusDevice device, int rssi) { heard.add("rssi " + rssi); }
        public void onSqueezeZoneChanged(StylusDevice device, int zone) { }
        public void onSqueezeStarted(StylusDevice device) { }
        public void onSqueezeEnded(StylusDevice device) { }
        public void onSqueezeReleased(StylusDevice device) { }
    };

    @Before
    public void setUp() throws Exception {
        // Host is reached only through static calls, so its state is reset before each test.
        Host.reset();
        // The adapter is switched on in the Robolectric shadow before startScan runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pen = new Host.Pen("00:11:22:33:44:55", "Garrelor Pen");
        manager = StylusManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addListener(listener);
        manager.startScan();
    }

    private void connect() {
        Host.scanned(pen);
        // Connects to the first device of the first reported scan, so Host.scanned must have
        // produced a report by this point.
        manager.connectDevice(scans.get(0).get(0));
        pen.accept();
        // Events from connecting are dropped, leaving only those caused by the test's own
        // readings.
        heard.clear();
    }

    @Test
    public void pressureSnapsAtTheThresholdsThenAveragesThreeReadingsAndCurves() {
        connect();

        // 38 is below 0.15 of 255 and gives 0, 230 is above 0.9 and gives 1, 128 maps to 0.469.
        pen.press(38, 230, 128, 128);

        // Each value equals the square of the running average of up to the last three readings.
        // For example, (0+1)/2 = 0.5 gives 0.250, (0+1+0.469)/3 = 0.490 gives 0.240, and
        // (1+0.469+0.469)/3 = 0.646 gives 0.418, once the first reading has left the window.
        assertEquals(Arrays.asList("pressure 0.000", "pressure 0.250", "pressure 0.240", "pressure 0.418"), heard);
    }

    @Test
    public void aSixteenBitMeasurementIsReadWhole() {
        connect();

        // Flags bit 0 set: 256 in 16 bits, full pressure and so a squeeze (read as 8 bits it is 0).
        pen.measurement.setValue(new byte[] {1, 0, 1});
        // The GATT callback is called directly, standing for a notification arriving from the pen.
        shadowOf(pen.gatt()).getGattCallback().onCharacteristicChanged(pen.gatt(), pen.measurement);

        // The bytes are flags, then a little-endian value with low byte 0 and high byte 1; only a
        // squeeze line is heard, with no pressure line.
        assertEquals(Arrays.asList("squeeze true"), heard);
    }

    @Test
    public void squeezeLocksTheBrushAtThePressureFromBeforeIt() {
        connect();

        // Averages 0.469, 0.735, then 0.823 (past 0.8: squeeze), 1 (held at 0.735), 0.667 (released).
        pen.press(128, 255, 255, 255, 0);

        // The reading that starts the squeeze reports no pressure itself; after release the
        // average 0.667 squares to 0.444.
        assertEquals(Arrays.asList("pressure 0.220", "pressure 0.540", "squeeze true", "pressure 0.540",
                "squeeze false", "pressure 0.444"), heard);
    }

    @Test
    public void aZoneChangeOfSteadyPressureBuzzesThePenAfter300ms() {
        connect();

        pen.press(128);
        // Idling 299 ms, then 1 ms more, pins the buzz to exactly 300 ms after the reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertFalse(pen.buzzed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        assertTrue(pen.buzzed());
    }

    @Test
    public void movingPressureGivesNoZoneUpdate() {
        connect();

        pen.press(38, 230);
        // The readings snap to 0 and then 1, and even a full second later no buzz has been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(pen.buzzed());
    }

    @Test
    public void aBuzzFailsWithoutConnection() {
        // This test skips connect(), so no pen is linked and sendBuzz reports false.
        assertFalse(DeviceConnection.getInstance(RuntimeEnvironment.getApplication()).sendBuzz(true));
    }

    @Test
    public void rssiIsReadOnceConnected() {
        Host.scanned(pen);
        manager.connectDevice(scans.get(0).get(0));
        // The RSSI is set before the pen accepts, so the read made on connection returns -42.
        // heard is not cleared here, which shows that connecting adds only the rssi line.
        shadowOf(pen.gatt()).setRssi(-42);

        pen.accept();

        assertEquals(Arrays.asList("rssi -42"), heard);
        assertEquals(-42, manager.rssi);
    }

    @Test
    public void scanReportsOnlyChangedListsAndMarksSavedPens() {
        ConnectedAddresses.addConnectedAddress(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55");
        Host.Pen other = new Host.Pen("00:11:22:33:44:66", "Garrelor Two");

        Host.scanned(pen, other);
        Host.scanned(pen, other);
        Host.scanned(other);

        // The second scan repeats the first and is not reported, so three scans give two lists.
        assertEquals(2, scans.size());
        // The address saved above marks the first pen as previously connected, while the unsaved
        // second pen is not; list order follows the scan.
        assertTrue(scans.get(0).get(0).wasPreviouslyConnected());
        assertFalse(scans.get(0).get(1).wasPreviouslyConnected());
        assertEquals(other.device, scans.get(1).get(0).getBluetoothDevice());
    }
}
