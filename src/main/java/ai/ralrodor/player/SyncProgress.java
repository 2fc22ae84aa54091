/*
 * Keeps one process-wide record of sync progress in static fields guarded by a single lock. A run
 * starts with reset; after that, stage, itemsTotal, itemStarted, itemDone and the byte counters
 * update the record, and each call stamps updatedAt with the wall clock. snapshot copies every
 * field under the same lock, so a reader never sees a half-applied update.
 */
package ai.ralrodor.player;

/**
 * Thread-safe, process-wide progress of the current sync, read through immutable snapshots.
 */
public final class SyncProgress {
    public static final class Snapshot {
        public final String stage;
        public final int itemsDone;
        public final int itemsTotal;
        public final long bytesDone;
        public final long bytesTotal;
        public final String currentItem;
        public final long updatedAt;

        private Snapshot(String stage, int itemsDone, int itemsTotal, long bytesDone,
                         long bytesTotal, String currentItem, long updatedAt) {
            this.stage = stage;
            this.itemsDone = itemsDone;
            this.itemsTotal = itemsTotal;
            this.bytesDone = bytesDone;
            this.bytesTotal = bytesTotal;
            this.currentItem = currentItem;
            this.updatedAt = updatedAt;
        }
    }

    private static final Object LOCK = new Object();
    private static String stage = "idle";
    private static int itemsDone;
    private static int itemsTotal;
    private static long bytesDone;
    private static long bytesTotal;
    /**
     * Once false, this stays false until the next reset, and snapshot then reports bytesTotal as
     * -1.
     */
    private static boolean bytesTotalKnown = true;
    private static String currentItem = "";
    private static long updatedAt;

    private SyncProgress() {
    }

    static void reset(String initialStage) {
        synchronized (LOCK) {
            stage = initialStage;
            itemsDone = 0;
            itemsTotal = 0;
            bytesDone = 0;
            bytesTotal = 0;
            bytesTotalKnown = true;
            currentItem = "";
            updatedAt = System.currentTimeMillis();
        }
    }

    static void stage(String value) {
        synchronized (LOCK) {
            stage = value;
            updatedAt = System.currentTimeMillis();
        }
    }

    static void itemsTotal(int value) {
        synchronized (LOCK) {
            itemsTotal = Math.max(0, value);
            updatedAt = System.currentTimeMillis();
        }
    }

    static void itemStarted(String filename) {
        synchronized (LOCK) {
            currentItem = concise(filename);
            updatedAt = System.currentTimeMillis();
        }
    }

    static void itemDone() {
        synchronized (LOCK) {
            // The count is capped at itemsTotal, so itemDone before itemsTotal is set leaves it at
            // 0. With a total of 3 and 3 done, a further call keeps it at 3.
            itemsDone = Math.min(itemsTotal, itemsDone + 1);
            currentItem = "";
            updatedAt = System.currentTimeMillis();
        }
    }

    static void expectedBytes(long value) {
        synchronized (LOCK) {
            // A negative size marks the whole total as unknown. Later sizes still add up but stay
            // hidden: 100, then -1, then 50 sums to 150 internally, while snapshot shows -1.
            if (value < 0) {
                bytesTotalKnown = false;
            } else {
                bytesTotal += value;
            }
            updatedAt = System.currentTimeMillis();
        }
    }

    static void downloadedBytes(long value) {
        synchronized (LOCK) {
            // Negative deltas are ignored, so bytesDone never decreases. Nothing caps it at
            // bytesTotal.
            bytesDone += Math.max(0, value);
            updatedAt = System.currentTimeMillis();
        }
    }

    static Snapshot snapshot() {
        synchronized (LOCK) {
            return new Snapshot(stage, itemsDone, itemsTotal, bytesDone,
                    bytesTotalKnown ? bytesTotal : -1, currentItem, updatedAt);
        }
    }

    /**
     * Returns an empty string for null and turns CR and LF into spaces before trimming. The result
     * is cut to its first 128 characters, so a 200-character name keeps 128.
     */
    private static String concise(String value) {
        if (value == null) return "";
        String cleaned = value.replace('\r', ' ').replace('\n', ' ').trim();
        return cleaned.length() <= 128 ? cleaned : cleaned.substring(0, 128);
    }
}
