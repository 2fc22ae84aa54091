package ai.ralrodor.player;

/**
 * Decision logic for the kiosk-escape gesture: {@link #REQUIRED_TAPS} taps
 * inside a fixed top-right corner region, each within {@link #MAX_GAP_MS} of
 * the previous one. The event time is passed in, so the class has no Android
 * dependency.
 */
final class CornerTapGestureDetector {
    static final int REQUIRED_TAPS = 10;
    static final long MAX_GAP_MS = 1500L;
    private static final float CORNER_SIZE_DP = 96f;

    private int count;
    private long lastTapAtMs = -1L;

    /**
     * @return {@code true} exactly once when this down event completes a
     *         full streak (and resets, so a further continued streak starts
     *         fresh rather than re-firing on every extra tap).
     */
    boolean onTouchDown(float x, float y, long eventTimeMs,
                        int viewportWidth, int viewportHeight, float density) {
        // At density 2 the corner is 192 px square, anchored at the top-right of the viewport.
        float cornerSize = CORNER_SIZE_DP * density;
        boolean inCorner = x >= viewportWidth - cornerSize && x <= viewportWidth
                && y >= 0f && y <= cornerSize;
        // Any tap outside the corner drops the whole streak.
        if (!inCorner) {
            reset();
            return false;
        }
        // A gap over 1500 ms restarts the count; this tap then becomes the first of a new streak.
        if (lastTapAtMs < 0L || eventTimeMs - lastTapAtMs > MAX_GAP_MS) {
            count = 0;
        }
        lastTapAtMs = eventTimeMs;
        count++;
        // The reset happens before returning true, so the eleventh tap counts as 1 and does not
        // fire again.
        if (count >= REQUIRED_TAPS) {
            reset();
            return true;
        }
        return false;
    }

    int streak() {
        return count;
    }

    void reset() {
        count = 0;
        lastTapAtMs = -1L;
    }
}
