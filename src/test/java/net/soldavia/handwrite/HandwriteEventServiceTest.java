/*
 * Robolectric tests that use Host to play the handwriting app and the pens against
 * HandwriteEventService. Each test starts the service with REGISTER, may bind it and send
 * handwriting start or stop transactions, and feeds in scan results and GATT events. It then
 * checks the active scans, the GATT connections opened, the calls the StylusService logged and the
 * PairActivity text. setUp clears the static objects first, so no test sees another test's
 * service, manager or screen.
 */
package net.soldavia.handwrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import garrelor.bluetooth.ConnectedAddresses;
import net.soldavia.scribahwp.PairActivity;
import net.soldavia.scribahwp.R;

@RunWith(RobolectricTestRunner.class)
public class HandwriteEventServiceTest {
    /**
     * The interface token the binder expects; any other token is refused.
     */
    private static final String TOKEN = "net.soldavia.handwrite.IHandwriteEvent";
    private static final String SERIAL = "00:11:22:33:44:55";

    private ServiceController<HandwriteEventService> service;
    private IBinder binder;
    private Host.Pen pen;

    @Before
    public void setUp() throws Exception {
        // Has to run before any service starts, because Robolectric keeps static objects between
        // tests.
        Host.reset();
        pen = new Host.Pen(SERIAL, "Garrelor Pen");
    }

    /** Started with REGISTER, bound, and told that handwriting started. */
    private void startHandwriting() throws Exception {
        service = Host.start(true);
        binder = service.get().onBind(new Intent());
        Host.handwrite(binder, Host.HANDWRITE_STARTED, TOKEN);
        // Runs what the start and the transaction posted to the main looper before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int activeScans() {
        // Counts the scans that the shadow scanner holds as running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    private static String pairText() {
        // Reads the status text of the screen created last. getInstance is null, and this throws,
        // when no screen was created.
        return ((TextView) PairActivity.getInstance().findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void startWithBluetoothOnScansAndRegisters() throws Exception {
        Host.start(true);
        shadowOf(Looper.getMainLooper()).idle();

        // One scan and only the registration call, with no connection yet.
        assertEquals(1, activeScans());
        assertEquals(Arrays.asList("registerPackage(net.soldavia.scribahwp)"), Host.received());
    }

    @Test
    public void startWithBluetoothOffOpensPairActivityAndStops() {
        service = Host.start(false);

        // With Bluetooth off, the service opens the pairing screen and stops itself. The screen
        // built from that same intent shows the bluetooth_off text.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PairActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Robolectric.buildActivity(PairActivity.class, started).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bluetooth_off), pairText());
    }

    @Test
    public void handwriteStopStopsTheScanAndResetsThePen() throws Exception {
        startHandwriting();
        Host.scanned(pen);
        pen.accept();
        assertEquals(1, activeScans());

        Host.handwrite(binder, Host.HANDWRITE_STOPPED, TOKEN);

        // The stop ends the scan, closes the pen's GATT link and forgets the connected pen.
        assertEquals(0, activeScans());
        assertTrue(shadowOf(pen.gatt()).isClosed());
        assertNull(service.get().stylusManager.connectedDevice);

        // A start with Bluetooth turned off meanwhile tears the manager down; a stop after it is still taken.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        service.startCommand(0, 2);
        Host.handwrite(binder, Host.HANDWRITE_STOPPED, TOKEN);
    }

    @Test
    public void aWrongInterfaceTokenIsRefused() throws Exception {
        service = Host.start(true);
        binder = service.get().onBind(new Intent());
        Host.scanned(pen);
        pen.accept();

        // The transaction throws SecurityException and the pen stays connected, so the stop was
        // not carried out.
        assertThrows(SecurityException.class, () -> Host.handwrite(binder, Host.HANDWRITE_STOPPED, "net.soldavia.handwrite.IStylusEvent"));
        assertFalse(shadowOf(pen.gatt()).isClosed());
    }

    @Test
    public void scanKeepsGarrelorPensAndConnectsTheFirst() throws Exception {
        startHandwriting();
        Robolectric.buildActivity(PairActivity.class).setup();
        Host.Pen second = new Host.Pen("00:11:22:33:44:66", "GARRELOR 2");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.searching), pairText());

        // Of four advertisers, the heart strap and the one with no name are dropped. The two pens
        // are listed in scan order, and only the first gets a GATT connection.
        Host.scanned(new Host.Pen("00:11:22:33:44:77", "Heart strap"), new Host.Pen("00:11:22:33:44:88", ""), pen, second);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pens_found,
                "\n" + SERIAL + "\n00:11:22:33:44:66"), pairText());
        assertEquals(1, shadowOf(pen.device).getBluetoothGatts().size());
        assertTrue(shadowOf(second.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void pairActivityShowsThatNoPenWasFound() {
        Robolectric.buildActivity(PairActivity.class).setup().get().onDevicesFound(Collections.emptyList());

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_pens), pairText());
    }

    @Test
    public void connectAndDisconnectReachStylusServiceAndPairActivity() throws Exception {
        // An unrelated default preference set beforehand. It is checked after the connect to show
        // that storing the connected address leaves other preferences in place.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("other", true).apply();
        startHandwriting();
        Robolectric.buildActivity(PairActivity.class).setup();
        Host.scanned(pen);

        pen.accept();
        // Index 0 is the registerPackage call made at start.
        assertEquals("notifyDeviceConnected(" + SERIAL + ")", Host.received().get(1));
        assertEquals("Pen " + SERIAL + " connected", pairText());
        assertEquals(SERIAL, ConnectedAddresses.getConnectedAddresses(RuntimeEnvironment.getApplication())[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("other", false));

        // Handwriting started again drops the pen on purpose.
        Host.handwrite(binder, Host.HANDWRITE_STARTED, TOKEN);
        // Both the StylusService and the screen hear of the drop.
        assertEquals("notifyDeviceDisconnected(" + SERIAL + ")", Host.received().get(2));
        assertEquals("Pen " + SERIAL + " disconnected", pairText());
    }

    @Test
    public void eachTemporaryDropReconnectsUntilTwoRetriesInARowFail() throws Exception {
        startHandwriting();
        Host.scanned(pen);
        pen.accept();

        // Three drops, each followed by a reconnect that the pen accepts; the 100 ms idles let the
        // delayed reconnect attempt run.
        for (int reconnect = 1; reconnect <= 3; reconnect++) {
            pen.drop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pen.accept();
        }
        // A fourth drop is followed by refused attempts. After the first refusal the service still
        // reports nothing, and after the second it reports the pen disconnected.
        pen.drop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pen.refuse();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(Host.received().contains("notifyDeviceDisconnected(" + SERIAL + ")"));
        pen.refuse();

        // One link at first, three reconnects and two refused attempts give 1 + 3 + 2 = 6 GATT
        // connections.
        assertEquals(6, shadowOf(pen.device).getBluetoothGatts().size());
        List<String> received = Host.received();
        assertEquals("notifyDeviceDisconnected(" + SERIAL + ")", received.get(received.size() - 1));
    }

    @Test
    public void pressureSetsTheBrushSizeOnlyWhileHandwriting() throws Exception {
        startHandwriting();
        Host.scanned(pen);
        pen.accept();

        pen.press(128);
        Host.handwrite(binder, Host.HANDWRITE_STOPPED, TOKEN);
        // Sent after the stop, so it must not change the brush.
        pen.press(128);

        // Reading 128 maps to about 0.502; (0.502 − 0.15) / 0.75 ≈ 0.469, and its square, ≈ 0.220,
        // is the one brush size expected.
        float band = (128 / 255f - 0.15f) / 0.75f;
        assertEquals(Arrays.asList("registerPackage(net.soldavia.scribahwp)", "notifyDeviceConnected(" + SERIAL + ")",
                "setBrushSize(" + band * band + ")"), Host.received());
    }

    @Test
    public void destroyStopsTheScanResetsThePenAndUnbinds() throws Exception {
        startHandwriting();
        Host.scanned(pen);
        pen.accept();
        // Lets any delayed work from the connection run out before the service is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        service.destroy();

        assertEquals(0, activeScans());
        assertTrue(shadowOf(pen.gatt()).isClosed());
        // Destroy unbinds the StylusService connection and clears the static reference to it.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertNull(HandwriteEventService.stylusService);
    }
}
