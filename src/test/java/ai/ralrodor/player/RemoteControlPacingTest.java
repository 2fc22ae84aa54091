/*
 * Checks the poll delay rule. If a request was served within the active window, polling runs every
 * two seconds. Otherwise the delay is the given interval in seconds, with a ten-second floor.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RemoteControlPacingTest {
    private static final long NOW = 1_700_000_000_000L;
    private static final long WINDOW = RemoteControlPacing.ACTIVE_WINDOW_MS;

    @Test
    public void aRecentServedRequestPollsEveryTwoSecondsForAMinuteElseTheIntervalOfAtLeastTen() {
        // A last-served time of 0 lies far outside the window, so interval 3 is raised to the
        // floor: 3 s becomes 10 000 ms.
        assertEquals(10_000L, RemoteControlPacing.nextPollDelayMs(0L, NOW, 3));
        assertEquals(2_000L, RemoteControlPacing.nextPollDelayMs(NOW - WINDOW + 1L, NOW, 30));
        // The window is half-open: a request exactly WINDOW ms old already falls back to 30 × 1000
        // ms.
        assertEquals(30_000L, RemoteControlPacing.nextPollDelayMs(NOW - WINDOW, NOW, 30));
        // A clock that went backwards falls back to the ordinary cadence.
        assertEquals(30_000L, RemoteControlPacing.nextPollDelayMs(NOW + 1L, NOW, 30));
    }
}
