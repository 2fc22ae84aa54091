package ai.ralrodor.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Classifies what allowlist revocation actually restored. Pure logic — no android.*,
 * so the recovery wording and the screen-usability decision can be unit-tested directly.
 *
 * <p>The box is reported as usable only when no package is still disabled AND Android Home
 * is confirmed reachable. Otherwise the report says so, and the wording points the operator
 * to the maintenance PIN pad or to the ADB form of the release command.
 */
final class RevocationRecovery {

    /** Max package names kept in a report. */
    static final int MAX_LISTED_PACKAGES = 6;

    private RevocationRecovery() {
    }

    /** How much of the lockdown survived the revocation release attempts. */
    enum Kind {
        /** No package still disabled, none re-enabled, and Android Home verified reachable. */
        SCREEN_USABLE,
        /** No package still disabled, some re-enabled, and Android Home verified reachable. */
        RESTORED,
        /** Packages still disabled and no elevation available. */
        STUCK_NO_ELEVATION,
        /** Packages still disabled even though elevation is available. */
        STUCK_DESPITE_ELEVATION,
        /** Android Home does NOT return here — the player would just re-present after "Home". */
        HOME_STILL_RALRODOR,
        /** No package still disabled, but Android Home reachability was not measured. */
        UNMEASURED;
    }

    /** Android Home reachability as far as this process could determine it. */
    enum Home {
        EXTERNAL_VERIFIED,
        STILL_RALRODOR,
        UNMEASURED;
    }

    /** Full outcome of one revocation reconcile, for dialog wording and the diagnostic log. */
    static final class Report {
        final Kind kind;
        final List<String> packages;
        final Home home;
        /** True iff no package is still disabled AND Android Home was confirmed reachable. */
        final boolean screenUsable;
        /** Audit line for the diagnostic log: kind, home, booleans, and the package names. */
        final String auditSummary;

        private Report(Kind kind, List<String> packages, Home home,
                boolean screenUsable, String auditSummary) {
            this.kind = kind;
            // The wrapped list is a fresh one built by clean or an empty list, so nothing outside
            // holds a mutable reference to it.
            this.packages = Collections.unmodifiableList(packages);
            this.home = home;
            this.screenUsable = screenUsable;
            this.auditSummary = auditSummary;
        }

        /** Home-availability wording for the unlock dialog. */
        String homeParagraph() {
            return switch (home) {
                case EXTERNAL_VERIFIED ->
                        "Kiosk lock is off and Android Home is available again. Press Home to leave the player.";
                case STILL_RALRODOR ->
                        "Kiosk lock is off, but Android Home on this box still returns to the player: "
                                + "this screen could not hand Home back. Use the maintenance PIN pad, "
                                + "or set a launcher over ADB.";
                case UNMEASURED ->
                        "Kiosk lock is off. This screen could NOT confirm that Android Home is "
                                + "reachable from here, so do not assume it is. Use the maintenance "
                                + "PIN pad, or check over ADB.";
            };
        }

        /** ADB recovery instructions for packages still disabled; empty when none are stuck. */
        String stuckPackagesParagraph() {
            // Text is produced only for the two stuck kinds. Every other kind carries re-enabled
            // packages, which must not appear as ADB restore commands.
            if (packages.isEmpty()
                    || (kind != Kind.STUCK_NO_ELEVATION && kind != Kind.STUCK_DESPITE_ELEVATION)) {
                return "";
            }
            StringBuilder paragraph = new StringBuilder(
                    "These packages are still disabled on this box, so Settings and a normal "
                            + "launcher may be unreachable. Restore them over ADB:");
            for (String name : packages) {
                paragraph.append("\nadb shell su 0 ")
                        .append(RootPackageLockdown.releaseCommand(name));
            }
            return paragraph.toString();
        }
    }

    /**
     * Classifies one revocation reconcile.
     *
     * @param canElevate      whether elevation is available to run the re-enables
     * @param stuckPackages   packages still disabled
     * @param reEnabledPackages packages that were re-enabled
     * @param home confirmed home reachability, or null, which maps to {@link Home#UNMEASURED}
     */
    static Report of(boolean canElevate,
            List<String> stuckPackages,
            List<String> reEnabledPackages,
            Home home) {
        List<String> stuck = clean(stuckPackages);
        List<String> reEnabled = clean(reEnabledPackages);
        // A null home is treated as unmeasured, so an absent measurement can never count as
        // usable.
        Home effectiveHome = home == null ? Home.UNMEASURED : home;
        // Usability is computed separately from kind. Both SCREEN_USABLE and RESTORED set it, and
        // no other kind does.
        boolean usable = stuck.isEmpty() && effectiveHome == Home.EXTERNAL_VERIFIED;
        Kind kind;
        List<String> packages;
        // Still-disabled packages take precedence over any home result, so a verified Home with
        // stuck packages is still reported as stuck.
        if (!stuck.isEmpty()) {
            kind = canElevate ? Kind.STUCK_DESPITE_ELEVATION : Kind.STUCK_NO_ELEVATION;
            packages = stuck;
        } else if (effectiveHome == Home.UNMEASURED) {
            kind = Kind.UNMEASURED;
            packages = reEnabled;
        } else if (effectiveHome == Home.STILL_RALRODOR) {
            kind = Kind.HOME_STILL_RALRODOR;
            packages = reEnabled;
        } else {
            // Reaching this branch means the home is EXTERNAL_VERIFIED and nothing is stuck.
            // Whether anything was re-enabled only changes the kind.
            kind = reEnabled.isEmpty() ? Kind.SCREEN_USABLE : Kind.RESTORED;
            packages = reEnabled;
        }
        return new Report(kind, packages, effectiveHome, usable,
                summary(kind, effectiveHome, usable, canElevate, stuck, reEnabled));
    }

    /**
     * Whether a revocation reconcile is worth performing now: a lockdown this install
     * made, on a device that needs one, that is not already released.
     */
    static boolean shouldAttempt(boolean lockdownRanThisInstall,
            boolean deviceNeedsLockdown,
            boolean alreadyReleased) {
        // All three conditions are required. A lockdown from another install, or one already
        // released, is never reconciled again.
        return lockdownRanThisInstall && deviceNeedsLockdown && !alreadyReleased;
    }

    /**
     * Audit line: kind, home, the two booleans, and the still-disabled and re-enabled
     * package lists joined with {@code |} (empty when a list is empty).
     */
    private static String summary(Kind kind, Home home, boolean screenUsable, boolean canElevate,
            List<String> stuck, List<String> reEnabled) {
        // Locale.US keeps the audit line's formatting the same whatever the device locale. The
        // packageLockdown field is always the literal not-reapplied.
        return String.format(Locale.US,
                "kind=%s home=%s screenUsable=%s canElevate=%s stillDisabled=%s reEnabled=%s "
                        + "packageLockdown=not-reapplied",
                kind, home, screenUsable, canElevate,
                String.join("|", stuck), String.join("|", reEnabled));
    }

    /** Trims, drops blanks and duplicates, caps the list, and copies it. */
    private static List<String> clean(List<String> raw) {
        if (raw == null) {
            return Collections.emptyList();
        }
        // The set keeps first-seen order while dropping duplicates. Because names are trimmed
        // first, " a" and "a" count as one.
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String name : raw) {
            if (name == null) {
                continue;
            }
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
                unique.add(trimmed);
            }
        }
        List<String> capped = new ArrayList<>();
        for (String name : unique) {
            // The cap applies after de-duplication, so up to six distinct names are kept. For
            // example, nine names with three repeats keep the first six unique ones.
            if (capped.size() == MAX_LISTED_PACKAGES) {
                break;
            }
            capped.add(name);
        }
        return capped;
    }
}
