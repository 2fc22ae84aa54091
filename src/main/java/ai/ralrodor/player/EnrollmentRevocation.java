package ai.ralrodor.player;

/**
 * Decides when the control plane has really revoked this device's enrollment.
 *
 * <p>One rejected credential proves little (a portal restart, a proxy, a clock slip), so
 * rejections are counted only when spaced {@link #MIN_SPACING_MS} apart, and
 * {@link #CONFIRM_COUNT} of them with no accepted request between confirm the revocation. Any
 * accepted request clears the ledger, which also lifts a confirmed revocation. Pure: callers
 * persist the returned ledger.</p>
 */
final class EnrollmentRevocation {
    /** Rejections closer together than this count once. */
    static final long MIN_SPACING_MS = 30_000L;
    /** Counted rejections that confirm the revocation. */
    static final int CONFIRM_COUNT = 3;

    /**
     * Ledger is immutable, so every ACCEPTED signal can return this one instance.
     */
    private static final Ledger CLEAR = new Ledger(0L, 0L, 0, false);

    private EnrollmentRevocation() {
    }

    /** What one config request told about the device's credential. */
    enum Signal {
        /** The portal accepted the token. */
        ACCEPTED,
        /** The portal refused the token (HTTP 401 or 403). */
        REJECTED,
        /** Nothing learned: network failure, server error, other statuses. */
        INCONCLUSIVE
    }

    static Ledger observe(Ledger before, Signal signal, long epochMs) {
        switch (signal) {
            case ACCEPTED:
                return CLEAR;
            case REJECTED:
                // A confirmed revocation stays as it is until an ACCEPTED signal clears it.
                if (before.confirmed) return before;
                long elapsed = epochMs - before.lastCountedMs;
                // A clock that went backwards counts, like a first rejection.
                if (before.count > 0 && elapsed >= 0L && elapsed < MIN_SPACING_MS) return before;
                int count = before.count + 1;
                // firstObservedMs is set only on the first counted rejection and is kept after
                // that.
                return new Ledger(before.count == 0 ? epochMs : before.firstObservedMs, epochMs, count,
                        count >= CONFIRM_COUNT);
            case INCONCLUSIVE:
            default:
                return before;
        }
    }

    /** The reason token stored with a confirmed revocation. */
    static String reason(Ledger ledger) {
        // For example "credential-rejected-x3". Unconfirmed ledgers give "".
        return ledger.confirmed ? "credential-rejected-x" + ledger.count : "";
    }

    static final class Ledger {
        final long firstObservedMs;
        final long lastCountedMs;
        final int count;
        final boolean confirmed;

        Ledger(long firstObservedMs, long lastCountedMs, int count, boolean confirmed) {
            this.firstObservedMs = firstObservedMs;
            this.lastCountedMs = lastCountedMs;
            this.count = count;
            this.confirmed = confirmed;
        }

        /**
         * Compares all four fields. A null argument never matches.
         */
        boolean sameAs(Ledger other) {
            return other != null
                    && firstObservedMs == other.firstObservedMs
                    && lastCountedMs == other.lastCountedMs
                    && count == other.count
                    && confirmed == other.confirmed;
        }
    }
}
