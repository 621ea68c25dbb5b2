package unnamed;

import java.util.ArrayList;

public class PressureFilter {
    private static final PressureFilter instance = new PressureFilter();

    private static final int SAMPLE_COUNT = 5;
    private static final float STEADY_RANGE = 0.05f;

    private final ArrayList<Float> samples = new ArrayList<>();
    /**
     * -1 matches no zone, so the first sample always reports its zone, also after reset.
     */
    private int zone = -1;
    private PressureListener listener;

    private PressureFilter() { }

    public static PressureFilter getInstance() {
        return instance;
    }

    public void setListener(PressureListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the last five samples. Their mean falls in one of four zones, the quarters of 0..1, and
     * the listener hears each change of zone.
     */
    public void addSample(float sample) {
        samples.add(sample);
        // Index 0 is the oldest, so once five are kept each new sample replaces the oldest.
        while (samples.size() > SAMPLE_COUNT) {
            samples.remove(0);
        }

        float mean = 0f;
        for (float s : samples) {
            mean += s;
        }
        // Example: samples 0.2, 0.4 and 0.6 give a mean of 0.4, zone 1.
        mean /= samples.size();

        // A mean of 1 would give 4; the min keeps it in zone 3.
        int newZone = Math.min(3, (int) (mean * 4));
        if (newZone != zone) {
            zone = newZone;
            listener.onZoneChanged(zone);
        }
    }

    /**
     * 0 (steady) while the kept samples lie within 0.05 of each other, else 1 (moving).
     */
    public int getMode() {
        // With no samples min stays 1 and max 0, so the range is negative and the mode is steady.
        float min = 1f;
        float max = 0f;
        for (float s : samples) {
            min = Math.min(min, s);
            max = Math.max(max, s);
        }
        return max - min <= STEADY_RANGE ? 0 : 1;
    }

    public void reset() {
        samples.clear();
        zone = -1;
    }
}
