package unnamed;

public class IntensityMapper {
    private static final IntensityMapper instance = new IntensityMapper();

    private IntensityMapper() { }

    public static IntensityMapper getInstance() {
        return instance;
    }

    /**
     * A pen reading of 0..255 as an intensity of 0..1; readings outside that range are clamped.
     */
    public float map(int reading) {
        // Example: 128 gives about 0.502; 300 gives 1 and -5 gives 0.
        return Math.max(0f, Math.min(1f, reading / 255f));
    }
}
