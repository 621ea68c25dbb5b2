package unnamed;

public class HapticsController {
    private static final HapticsController instance = new HapticsController();

    private SqueezeListener listener;
    /**
     * Starts in zone 0, so a first reading below 1/3 reports nothing.
     */
    private int zone = 0;
    /**
     * Remembers reaching zone 2, so the release comes once on reaching zone 0, even by way of zone
     * 1.
     */
    private boolean squeezed = false;

    private HapticsController() { }

    public static HapticsController getInstance() {
        return instance;
    }

    public void setListener(SqueezeListener listener) {
        this.listener = listener;
    }

    /**
     * Zone 0 is below 1/3 of the pressure, zone 1 below 2/3 and zone 2 above. The listener hears a
     * change of zone first, then a squeeze starting on entering zone 2, ending on leaving it and
     * being released on reaching zone 0 after it.
     */
    public void setPressure(float pressure) {
        // Example: 0.5 gives zone 1 and 0.7 zone 2; exactly 1/3 is already zone 1.
        int newZone = pressure < 1f / 3 ? 0 : pressure < 2f / 3 ? 1 : 2;
        if (newZone == zone) {
            return;
        }
        int oldZone = zone;
        zone = newZone;

        // setListener must have been called before the first change of zone.
        listener.onSqueezeZoneChanged(zone);
        if (zone == 2) {
            squeezed = true;
            listener.onSqueezeStarted();
        } else if (oldZone == 2) {
            listener.onSqueezeEnded();
        }
        if (zone == 0 && squeezed) {
            squeezed = false;
            listener.onSqueezeReleased();
        }
    }
}
