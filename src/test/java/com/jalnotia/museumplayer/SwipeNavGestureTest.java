package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;

import com.jalnotia.museumplayer.SwipeNavGesture.Outcome;
import org.junit.Test;

public class SwipeNavGestureTest {
    // At density 2 a swipe needs 128 px of horizontal travel and 300 px/s (150 dp/s).

    private static Outcome classify(float dx, float dy, long durationMs) {
        return SwipeNavGesture.classify(true, 1000f, 500f, 1000f + dx, 500f + dy, durationMs, 2f);
    }

    @Test
    public void eachThresholdTurnsTheTouchIntoATap() {
        assertEquals(Outcome.TAP, classify(-127f, 0f, 100L));
        assertEquals(Outcome.TAP, classify(150f, 120f, 100L)); // 120 x 1.5 = 180 > 150
        assertEquals(Outcome.TAP, classify(-300f, 0f, 1001L));
        assertEquals(Outcome.TAP, classify(-300f, 0f, 0L));
        assertEquals(Outcome.TAP, classify(128f, 0f, 500L)); // 128 dp/s
        assertEquals(Outcome.TAP, classify(Float.NaN, 0f, 300L));
        assertEquals(Outcome.TAP,
                SwipeNavGesture.classify(true, 1000f, 500f, 500f, 500f, 300L, Float.NaN));
    }

    @Test
    public void leftAndRightSwipesGoForwardAndBackOncePerDownAndDisqualifiedTouchesTap() {
        SwipeNavGesture.Tracker tracker = new SwipeNavGesture.Tracker();
        tracker.down(1000f, 500f, 10_000L);
        assertEquals(Outcome.FORWARD, tracker.up(true, 600f, 500f, 10_300L, 2f));
        assertEquals(Outcome.TAP, tracker.up(true, 600f, 500f, 10_400L, 2f));

        tracker.down(1000f, 500f, 20_000L);
        tracker.additionalPointer();
        assertEquals(Outcome.TAP, tracker.up(true, 600f, 500f, 20_300L, 2f));

        tracker.down(1000f, 500f, 30_000L);
        tracker.cancel();
        assertEquals(Outcome.TAP, tracker.up(true, 1400f, 500f, 30_300L, 2f));

        tracker.down(1000f, 500f, 40_000L);
        assertEquals(Outcome.TAP, tracker.up(false, 1400f, 500f, 40_300L, 2f));

        // A fresh down clears an earlier disqualification.
        tracker.additionalPointer();
        tracker.down(1000f, 500f, 50_000L);
        assertEquals(Outcome.BACK, tracker.up(true, 1400f, 500f, 50_300L, 2f));
    }
}
