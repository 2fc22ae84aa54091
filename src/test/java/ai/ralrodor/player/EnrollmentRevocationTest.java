/*
 * Tests EnrollmentRevocation.observe, which folds each credential signal into a Ledger. Spaced
 * rejections count up to a confirmed revocation, and a rejection too soon after the last counted
 * one returns the same instance. ACCEPTED clears the ledger, and INCONCLUSIVE leaves it as it was.
 */
package ai.ralrodor.player;

import static ai.ralrodor.player.EnrollmentRevocation.Signal.ACCEPTED;
import static ai.ralrodor.player.EnrollmentRevocation.Signal.INCONCLUSIVE;
import static ai.ralrodor.player.EnrollmentRevocation.Signal.REJECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnrollmentRevocationTest {
    /**
     * All-zero, unconfirmed ledger used as the cleared state to compare against.
     */
    private static final EnrollmentRevocation.Ledger CLEAR = new EnrollmentRevocation.Ledger(0, 0, 0, false);

    @Test
    public void spacedRejectionsConfirmAndBurstsCountOnce() {
        EnrollmentRevocation.Ledger ledger = EnrollmentRevocation.observe(CLEAR, REJECTED, 100_000);
        assertEquals(1, ledger.count);
        assertEquals(100_000, ledger.firstObservedMs);
        // Within the spacing: the same ledger comes back, so nothing is written.
        assertSame(ledger, EnrollmentRevocation.observe(ledger, REJECTED, 129_999));
        // At 130,000, exactly 30,000 ms after the first rejection, the second one counts.
        ledger = EnrollmentRevocation.observe(ledger, REJECTED, 130_000);
        assertEquals(2, ledger.count);
        assertFalse(ledger.confirmed);
        assertEquals("", EnrollmentRevocation.reason(ledger));
        // A clock that went backwards still counts.
        ledger = EnrollmentRevocation.observe(ledger, REJECTED, 50_000);
        assertTrue(ledger.confirmed);
        // The first observation time stays at 100,000, while lastCountedMs takes the earlier clock
        // value.
        assertEquals(100_000, ledger.firstObservedMs);
        assertEquals(50_000, ledger.lastCountedMs);
        // Once confirmed, the reason names the number of counted rejections, here three.
        assertEquals("credential-rejected-x3", EnrollmentRevocation.reason(ledger));
        // A confirmed ledger stays as it is under further rejections.
        assertSame(ledger, EnrollmentRevocation.observe(ledger, REJECTED, 999_000));
    }

    @Test
    public void acceptanceClearsAndInconclusiveLeavesTheLedger() {
        EnrollmentRevocation.Ledger confirmed = new EnrollmentRevocation.Ledger(1, 90_000, 3, true);
        // sameAs compares contents, so it holds for an equal ledger whether or not the same
        // instance comes back.
        assertTrue(EnrollmentRevocation.observe(confirmed, INCONCLUSIVE, 200_000).sameAs(confirmed));
        EnrollmentRevocation.Ledger restored = EnrollmentRevocation.observe(confirmed, ACCEPTED, 200_000);
        assertTrue(restored.sameAs(CLEAR));
        EnrollmentRevocation.Ledger suspected = new EnrollmentRevocation.Ledger(1, 90_000, 2, false);
        // ACCEPTED also clears a suspected ledger that is not yet confirmed.
        assertTrue(EnrollmentRevocation.observe(suspected, ACCEPTED, 200_000).sameAs(CLEAR));
        assertFalse(suspected.sameAs(confirmed));
    }
}
