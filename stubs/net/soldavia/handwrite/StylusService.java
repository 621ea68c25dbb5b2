/*
 * Each overridden call only writes one info line of its name and arguments, with numbers printed
 * as Java string concatenation prints them, and asBinder returns the object itself.
 */
package net.soldavia.handwrite;

import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the handwriting app's StylusService, another program: it logs every call it receives,
 * with its arguments, under the tag "StylusService".
 */
public class StylusService extends StylusEvent.StylusEventBinder {
    public static final String TAG = "StylusService";

    private void received(String call) {
        Log.i(TAG, call);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void registerPackage(String packageName) {
        received("registerPackage(" + packageName + ")");
    }

    @Override
    public void sendAction(String arg) {
        received("sendAction(" + arg + ")");
    }

    @Override
    public void requestInfo(String arg) {
        received("requestInfo(" + arg + ")");
    }

    @Override
    public void sendCommand(String arg) {
        received("sendCommand(" + arg + ")");
    }

    @Override
    public void sendIntCommand(String action, int param) {
        received("sendIntCommand(" + action + ", " + param + ")");
    }

    @Override
    public void setFloatParameter(String key, float value) {
        received("setFloatParameter(" + key + ", " + value + ")");
    }

    @Override
    public void setIntParameter(String key, int value) {
        received("setIntParameter(" + key + ", " + value + ")");
    }

    @Override
    public void stopStylus() {
        received("stopStylus()");
    }

    @Override
    public void notifyDeviceConnected(String serial) {
        received("notifyDeviceConnected(" + serial + ")");
    }

    @Override
    public void notifyDeviceDisconnected(String serial) {
        received("notifyDeviceDisconnected(" + serial + ")");
    }

    @Override
    public void startStylus() {
        received("startStylus()");
    }

    @Override
    public void setHandwriting(boolean isHandwriting) {
        received("setHandwriting(" + isHandwriting + ")");
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        received("setEnabled(" + isEnabled + ")");
    }

    @Override
    public void setBrushSize(float brushSize) {
        received("setBrushSize(" + brushSize + ")");
    }

    @Override
    public void setPosition(int x, int y) {
        received("setPosition(" + x + ", " + y + ")");
    }

    @Override
    public void setOffset(int x, int y) {
        received("setOffset(" + x + ", " + y + ")");
    }

    @Override
    public void setScale(int x, int y) {
        received("setScale(" + x + ", " + y + ")");
    }
}
