package unnamed;

/**
 * Hears the haptic zones of the pressure: each change of zone, and a squeeze as it starts (zone 2),
 * ends (zone 2 left) and is released (zone 0 reached after it).
 */
public interface SqueezeListener {
    void onSqueezeZoneChanged(int zone);
    void onSqueezeStarted();
    void onSqueezeEnded();
    /**
     * Comes once per squeeze, after onSqueezeEnded, on reaching zone 0.
     */
    void onSqueezeReleased();
}
