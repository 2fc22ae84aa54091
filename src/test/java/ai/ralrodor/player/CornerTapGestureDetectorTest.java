/*
 * Unit-tests CornerTapGestureDetector, which counts touches in one corner of the viewport. The
 * REQUIRED_TAPS-th tap within the gap limit fires and resets the streak. A late tap restarts the
 * count at one, and a tap outside the corner or a reset call clears it.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CornerTapGestureDetectorTest {
    // At density 2 the corner of a 1920 x 1080 viewport spans x 1728..1920 and y 0..192.
    private final CornerTapGestureDetector detector = new CornerTapGestureDetector();

    /**
     * Every tap uses a 1920 x 1080 viewport at density 2, so only the coordinates and the time
     * vary.
     */
    private boolean tap(float x, float y, long atMs) {
        return detector.onTouchDown(x, y, atMs, 1920, 1080, 2f);
    }

    @Test
    public void tenthCornerTapFiresOnceAndTheStreakStartsFresh() {
        for (int i = 0; i < CornerTapGestureDetector.REQUIRED_TAPS - 1; i++) {
            // Taps 1.5 s apart on the corner's inner edges, x 1728 and y 192, still count, so both
            // bounds are inclusive.
            assertFalse(tap(1728f, 192f, i * 1500L));
        }
        assertEquals(9, detector.streak());
        assertTrue(tap(1920f, 0f, 9 * 1500L));
        assertEquals(0, detector.streak());
        // A tap just after firing, in the same corner, starts a fresh streak at one and does not
        // fire again.
        assertFalse(tap(1900f, 10f, 9 * 1500L + 100L));
        assertEquals(1, detector.streak());
    }

    @Test
    public void gapOverMaxRestartsTheCountWithThisTap() {
        tap(1900f, 10f, 1_000L);
        tap(1900f, 10f, 2_000L);
        assertFalse(tap(1900f, 10f, 2_000L + CornerTapGestureDetector.MAX_GAP_MS + 1L));
        assertEquals(1, detector.streak());
    }

    @Test
    public void tapOutsideTheCornerOrResetDropsTheStreak() {
        tap(1900f, 10f, 1_000L);
        tap(1900f, 10f, 1_100L);
        // x 1727 is one pixel left of the corner, so the streak drops to zero, not one.
        assertFalse(tap(1727f, 10f, 1_200L));
        assertEquals(0, detector.streak());
        tap(1900f, 10f, 1_300L);
        assertFalse(tap(1900f, 193f, 1_400L));
        assertEquals(0, detector.streak());

        for (int i = 0; i < CornerTapGestureDetector.REQUIRED_TAPS - 1; i++) {
            tap(1900f, 10f, 2_000L + i);
        }
        detector.reset();
        assertFalse(tap(1900f, 10f, 2_100L));
        assertEquals(1, detector.streak());
    }
}
