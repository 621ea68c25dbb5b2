package unnamed;

/**
 * Hears the pen's pressure: each raw reading from the connection, and the zone of the filtered
 * pressure when it changes.
 */
public interface PressureListener {
    /**
     * The value parsed from the measurement, before mapping; the 16-bit form can exceed 255.
     */
    void onPressureData(int reading);
    void onZoneChanged(int zone);
}
