/*
 * Checks that a StylusEvent obtained through StylusEventBinder.asInterface over a StylusService
 * passes on each of its seventeen calls with its arguments. It does this by comparing
 * Host.received() against the same strings StylusService writes to its log, in call order.
 */
package net.soldavia.handwrite;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StylusEventTest {
    @Test
    public void eachCallCrossesProxyAndStubWithItsArgumentsInOrder() throws Exception {
        StylusEvent proxy = StylusEvent.StylusEventBinder.asInterface(new StylusService());

        proxy.registerPackage("net.soldavia.scribahwp");
        proxy.startStylus();
        proxy.stopStylus();
        proxy.notifyDeviceConnected("A1");
        proxy.notifyDeviceDisconnected("A2");
        proxy.setIntParameter("width", 3);
        // Java prints 0.5f as 0.5 and 0.25f as 0.25 when concatenated, which is how the expected
        // strings below spell them.
        proxy.setFloatParameter("alpha", 0.5f);
        proxy.sendIntCommand("undo", 2);
        proxy.sendCommand("clear");
        proxy.requestInfo("version");
        proxy.sendAction("save");
        proxy.setHandwriting(true);
        proxy.setEnabled(false);
        proxy.setBrushSize(0.25f);
        proxy.setPosition(1, 2);
        proxy.setOffset(3, 4);
        proxy.setScale(5, 6);

        // The list must match in order as well as content, so a call that is dropped, duplicated
        // or reordered on the way fails the test.
        assertEquals(Arrays.asList("registerPackage(net.soldavia.scribahwp)", "startStylus()", "stopStylus()",
                "notifyDeviceConnected(A1)", "notifyDeviceDisconnected(A2)", "setIntParameter(width, 3)",
                "setFloatParameter(alpha, 0.5)", "sendIntCommand(undo, 2)", "sendCommand(clear)", "requestInfo(version)",
                "sendAction(save)", "setHandwriting(true)", "setEnabled(false)", "setBrushSize(0.25)", "setPosition(1, 2)",
                "setOffset(3, 4)", "setScale(5, 6)"), Host.received());
    }
}
