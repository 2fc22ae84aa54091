package com.jalnotia.museumplayer;

/**
 * Decides whether a touch from down to up was a deliberate horizontal swipe or an ordinary tap.
 *
 * A touch counts as a swipe only when:
 *  - horizontal travel is at least {@link #MIN_SWIPE_DISTANCE_DP} density-independent pixels;
 *  - horizontal travel dominates vertical by at least {@link #MIN_HORIZONTAL_DOMINANCE}x;
 *  - the gesture finishes within {@link #MAX_SWIPE_DURATION_MS};
 *  - the horizontal velocity reaches {@link #MIN_SWIPE_VELOCITY_DP_PER_SECOND}.
 *
 * Pure Android-free logic (only {@code java.lang.Math}).
 */
final class SwipeNavGesture {
    static final float MIN_SWIPE_DISTANCE_DP = 64f;
    static final float MIN_HORIZONTAL_DOMINANCE = 1.5f;
    static final long MAX_SWIPE_DURATION_MS = 1000L;
    static final float MIN_SWIPE_VELOCITY_DP_PER_SECOND = 150f;

    private SwipeNavGesture() {}

    /** What a completed touch was: an ordinary tap, or a deliberate swipe direction. */
    enum Outcome { TAP, FORWARD, BACK }

    /**
     * Stateful twin of {@link #classify}: fed the pointer stream, it applies the same thresholds
     * and additionally disqualifies touches that saw an extra pointer or were cancelled.
     */
    static final class Tracker {
        private float downX;
        private float downY;
        private long downAtMs;
        private boolean tracking;
        private boolean disqualified;

        void down(float x, float y, long eventAtMs) {
            downX = x;
            downY = y;
            downAtMs = eventAtMs;
            tracking = true;
            disqualified = false;
        }

        /** Any additional pointer disqualifies the gesture from being a swipe. */
        void additionalPointer() {
            disqualified = true;
        }

        void cancel() {
            tracking = false;
            // Cancel clears tracking, so a later up without a fresh down is classified as a tap.
            disqualified = false;
        }

        Outcome up(boolean pointerDownWasValid, float x, float y, long eventAtMs, float density) {
            // The outcome depends on this flag and the saved down position; the stale downX and
            // downY from an earlier gesture are passed along but ignored once valid is false.
            boolean valid = pointerDownWasValid && tracking && !disqualified;
            long durationMs = eventAtMs - downAtMs;
            // State is reset before classifying, so one down produces at most one non-tap outcome.
            tracking = false;
            disqualified = false;
            return classify(valid, downX, downY, x, y, durationMs, density);
        }
    }

    /**
     * @param pointerDownWasValid false makes the touch a tap regardless of movement.
     * @param durationMs up time minus down time.
     * @param density pixels per dp.
     */
    static Outcome classify(
            boolean pointerDownWasValid,
            float downX, float downY,
            float upX, float upY,
            long durationMs,
            float density) {
        if (!pointerDownWasValid) return Outcome.TAP;
        if (density <= 0f || Float.isNaN(density)) return Outcome.TAP;
        // A zero or negative duration would make the velocity infinite or negative, so it is
        // rejected up front.
        if (durationMs <= 0L || durationMs > MAX_SWIPE_DURATION_MS) return Outcome.TAP;

        float dx = upX - downX;
        float dy = upY - downY;
        // NaN or infinite coordinates would make every comparison below false and could let a
        // bogus touch pass.
        if (!isFinite(dx) || !isFinite(dy)) return Outcome.TAP;

        float absDx = Math.abs(dx);
        float absDy = Math.abs(dy);

        // Example: at density 2, the swipe needs at least 128 px of horizontal travel.
        float minDistancePx = MIN_SWIPE_DISTANCE_DP * density;
        if (absDx < minDistancePx) return Outcome.TAP;

        // Example: 150 px across with 120 px down fails, since 120 × 1.5 is 180.
        if (absDx < absDy * MIN_HORIZONTAL_DOMINANCE) return Outcome.TAP;

        float dxDp = absDx / density;
        float durationSeconds = durationMs / 1000f;
        // Example: 128 px at density 2 over 500 ms is 64 dp in 0.5 s, which is 128 dp/s, below
        // 150, so a tap.
        float velocityDpPerSecond = dxDp / durationSeconds;
        if (velocityDpPerSecond < MIN_SWIPE_VELOCITY_DP_PER_SECOND) return Outcome.TAP;

        // Swipe left -> next item; swipe right -> previous item.
        return dx < 0f ? Outcome.FORWARD : Outcome.BACK;
    }

    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
