package b.a.a.c.a.a;

/**
 * Replacement for the outside BLE scanner library's scan settings (obfuscated name kept): Android's
 * scan mode, the report delay between batches, and whether the controller batches the results
 * (otherwise the scanner batches them itself). a_2 is its builder.
 */
public class l {
    final int scanMode;
    final long reportDelay;
    final boolean hardwareBatching;

    private l(int scanMode, long reportDelay, boolean hardwareBatching) {
        this.scanMode = scanMode;
        this.reportDelay = reportDelay;
        this.hardwareBatching = hardwareBatching;
    }

    public static class a_2 {
        private int scanMode;
        private long reportDelay;
        private boolean hardwareBatching;

        public a_2 a(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public a_2 a(long reportDelay) {
            this.reportDelay = reportDelay;
            return this;
        }

        public a_2 a(boolean hardwareBatching) {
            this.hardwareBatching = hardwareBatching;
            return this;
        }

        public l a() {
            return new l(scanMode, reportDelay, hardwareBatching);
        }
    }
}
