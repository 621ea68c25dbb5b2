/*
 * Callbacks a client implements to hear about scan results, connect and disconnect, signal
 * strength, pressure as device values and as output intensity, and squeeze state, zone, start, end
 * and release events.
 */
package garrelor.bluetooth;

import java.util.List;

public interface StylusListener {
    void onPressureChanged(float pressure);
    void onDeviceConnected(StylusDevice device);
    void onDeviceDisconnected(StylusDevice device);
    void onSqueezeChanged(boolean squeezeOn);
    void onDevicesScanned(List<StylusDevice> devices);
    void onDevicePressure(StylusDevice device, float pressure);
    void onDeviceRssi(StylusDevice device, int rssi);
    void onSqueezeZoneChanged(StylusDevice device, int zone);
    void onSqueezeStarted(StylusDevice device);
    void onSqueezeEnded(StylusDevice device);
    void onSqueezeReleased(StylusDevice device);
}
