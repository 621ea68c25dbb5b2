package unnamed;

public class SqueezeDetector {
    private static final SqueezeDetector instance = new SqueezeDetector();

    /** A squeeze starts at this share of the range between the lowest and highest pressure. */
    private static final float SQUEEZE_LEVEL = 0.8f;

    private boolean squeezing = false;
    private float squeezePressure = 0f;

    private SqueezeDetector() { }

    public static SqueezeDetector getInstance() {
        return instance;
    }

    /**
     * Squeeze detection has no off switch.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * While not squeezing, the average is remembered as the pressure to hold once a squeeze starts.
     */
    public boolean isSqueezing(float averagePressure, float maxPressure, float minPressure) {
        // Example: with min 0.2 and max 0.7 the threshold is 0.2 + 0.8 × 0.5 = 0.6.
        squeezing = averagePressure >= minPressure + SQUEEZE_LEVEL * (maxPressure - minPressure);
        if (!squeezing) {
            // If the very first call is already squeezing, the held pressure stays 0.
            squeezePressure = averagePressure;
        }
        return squeezing;
    }

    /**
     * The pressure from just before the squeeze started.
     */
    public float getSqueezePressure() {
        return squeezePressure;
    }

    public boolean isPressureLocked() {
        // Follows the last result of isSqueezing: locked while that call returned true.
        return squeezing;
    }
}
