package unnamed;

public class PressureCurve {
    /**
     * Squares the pressure, so light pressure gives a finer brush while 0 stays 0 and 1 stays 1.
     */
    public static float apply(float pressure) {
        // Example: 0.5 gives 0.25 and 0.1 gives 0.01.
        return pressure * pressure;
    }
}
