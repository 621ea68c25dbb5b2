/*
 * Drives a full session: start, bind, handwriting started, one pen found and connected, a series
 * of pressure readings, handwriting stopped and destroy. It then prints, in order, each call the
 * StylusService logged.
 */
package net.soldavia.handwrite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app as the handwriting app and a pen would use it, and prints what the StylusService
 * received. The pen's readings (0..255) come from -Dreadings, e.g. -Dreadings=40,128,200,250.
 */
@RunWith(RobolectricTestRunner.class)
public class HandwriteExample {
    @Test
    public void run() throws Exception {
        ServiceController<HandwriteEventService> service = Host.start(true);
        IBinder binder = service.get().onBind(new Intent());
        Host.handwrite(binder, Host.HANDWRITE_STARTED, "net.soldavia.handwrite.IHandwriteEvent");

        Host.Pen pen = new Host.Pen("00:11:22:33:44:55", "Garrelor Pen");
        Host.scanned(pen);
        pen.accept();
        // Each reading is trimmed, so "40, 128" works too; a value that is not a number throws
        // NumberFormatException and ends the run.
        for (String reading : System.getProperty("readings", "40,128,200,250").split(",")) {
            pen.press(Integer.parseInt(reading.trim()));
        }
        // Runs the work still queued on the main looper, so its calls are logged before the stop.
        shadowOf(Looper.getMainLooper()).idle();

        Host.handwrite(binder, Host.HANDWRITE_STOPPED, "net.soldavia.handwrite.IHandwriteEvent");
        service.destroy();

        System.out.println("The StylusService received:");
        for (String call : Host.received()) {
            System.out.println("  " + call);
        }
    }
}
