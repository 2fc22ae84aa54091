package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RemoteControlPacingTest {
    private static final long NOW = 1_700_000_000_000L;
    private static final long WINDOW = RemoteControlPacing.ACTIVE_WINDOW_MS;

    @Test
    public void idleDeviceWaitsTheConfiguredIntervalOfAtLeastTenSeconds() {
        assertEquals(30_000L, RemoteControlPacing.nextPollDelayMs(0L, NOW, 30));
        assertEquals(10_000L, RemoteControlPacing.nextPollDelayMs(0L, NOW, 3));
        assertEquals(30_000L, RemoteControlPacing.nextPollDelayMs(NOW - WINDOW, NOW, 30));
        assertFalse(RemoteControlPacing.isActive(0L, NOW));
        assertFalse(RemoteControlPacing.isActive(NOW - WINDOW, NOW));
    }

    @Test
    public void recentServedRequestPollsEveryTwoSecondsForAMinute() {
        assertEquals(2_000L, RemoteControlPacing.nextPollDelayMs(NOW, NOW, 30));
        assertEquals(2_000L, RemoteControlPacing.nextPollDelayMs(NOW - WINDOW + 1L, NOW, 30));
        assertTrue(RemoteControlPacing.isActive(NOW - WINDOW + 1L, NOW));
    }

    @Test
    public void clockThatWentBackwardsFallsBackToTheOrdinaryCadence() {
        assertEquals(30_000L, RemoteControlPacing.nextPollDelayMs(NOW + 1L, NOW, 30));
        assertFalse(RemoteControlPacing.isActive(NOW + 1L, NOW));
    }
}
