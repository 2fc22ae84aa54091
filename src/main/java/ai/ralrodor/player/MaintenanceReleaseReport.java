package ai.ralrodor.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * What Maintenance Mode tells a person standing at the display when it lets
 * go of the kiosk lock.
 *
 * <p>There are three cases:
 *
 * <ol>
 *   <li><b>Packages are still disabled.</b> The report lists them and prints
 *       the ADB commands that restore them, worded by whether elevation was
 *       applied.</li>
 *   <li><b>Packages were re-enabled.</b> The report names them.</li>
 *   <li><b>Nothing was stuck at all.</b> Lockdowns are off and the screen is
 *       usable.</li>
 * </ol>
 */
final class MaintenanceReleaseReport {

    enum Kind {
        LOCK_RELEASED,
        PACKAGES_REENABLED,
        PACKAGES_STUCK_NO_ELEVATION,
        PACKAGES_STUCK_DESPITE_ELEVATION
    }

    /** Upper bound on the packages listed in one report. */
    static final int MAX_LISTED_PACKAGES = 6;

    final Kind kind;
    final List<String> packages;
    final String title;
    final String body;

    private MaintenanceReleaseReport(Kind kind, List<String> packages,
            String title, String body) {
        this.kind = kind;
        this.packages = Collections.unmodifiableList(packages);
        this.title = title;
        this.body = body;
    }

    /**
     * Decide what the release says.
     *
     * @param appliedElevated whether elevation was applied, which selects the
     *   wording for packages that are still disabled.
     * @param packagesStillDisabled the packages still disabled. Empty is the
     *   quiet success case.
     * @param packagesJustReenabled the packages this run re-enabled.
     */
    static MaintenanceReleaseReport of(boolean appliedElevated,
            List<String> packagesStillDisabled,
            List<String> packagesJustReenabled) {
        final List<String> stuck = clean(packagesStillDisabled);
        final List<String> reenabled = clean(packagesJustReenabled);

        // Stuck packages take precedence. When anything is still disabled, the re-enabled list is
        // not reported.
        if (!stuck.isEmpty()) {
            // appliedElevated only chooses between the two stuck wordings and kinds. The ADB
            // commands are the same in both.
            if (appliedElevated) {
                return new MaintenanceReleaseReport(
                        Kind.PACKAGES_STUCK_DESPITE_ELEVATION, stuck,
                        "Maintenance Mode: partly blocked",
                        "Kiosk lock is off, but these packages are still "
                                + "disabled at package level and this device "
                                + "refused to re-enable them. Restore them over "
                                + "ADB:\n"
                                + adbCommands(stuck));
            }
            return new MaintenanceReleaseReport(
                    Kind.PACKAGES_STUCK_NO_ELEVATION, stuck,
                    "Maintenance Mode: Settings still blocked",
                    "Kiosk lock is off, but these packages were disabled at "
                            + "package level during provisioning and this app "
                            + "has no root of its own on this device, so it "
                            + "cannot re-enable them. Restore them over ADB:\n"
                            + adbCommands(stuck));
        }

        // Reached only when nothing is stuck.
        if (!reenabled.isEmpty()) {
            return new MaintenanceReleaseReport(
                    Kind.PACKAGES_REENABLED, reenabled,
                    "Maintenance Mode Active",
                    "Lockdowns are off and these packages were re-enabled: "
                            + String.join(", ", reenabled)
                            + ". Fix Wi-Fi, or factory reset from Settings, "
                            + "then re-lock.");
        }

        // Null or all-blank inputs land here with an empty package list.
        return new MaintenanceReleaseReport(
                Kind.LOCK_RELEASED, Collections.<String>emptyList(),
                "Maintenance Mode Active",
                "Lockdowns are temporarily off. Fix Wi-Fi, or factory reset "
                        + "from Settings, then re-lock.");
    }

    /**
     * The line shown the instant the lock goes, before the run's outcome is
     * known.
     */
    static String pendingBody() {
        return "Kiosk lock released. Checking whether anything is still "
                + "disabled at package level…";
    }

    /** The exact, copy-pasteable repair. */
    private static String adbCommands(List<String> packages) {
        final StringBuilder commands = new StringBuilder();
        for (String pkg : packages) {
            // Commands are newline-separated with no trailing newline. Two packages give exactly
            // two lines.
            if (commands.length() > 0) commands.append('\n');
            commands.append("adb shell su 0 pm enable ").append(pkg);
        }
        return commands.toString();
    }

    /**
     * Order-preserving, blank-free and de-duplicated before the bounded
     * technician list is created.
     */
    private static List<String> clean(List<String> raw) {
        // A null input is treated as empty.
        if (raw == null) return Collections.emptyList();
        final LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String value : raw) {
            if (value == null) continue;
            final String trimmed = value.trim();
            // Duplicates are removed after trimming, so " a" and "a" count once, and the first
            // occurrence keeps its position.
            if (!trimmed.isEmpty()) unique.add(trimmed);
        }
        final ArrayList<String> result = new ArrayList<>();
        for (String value : unique) {
            // The cap applies after removing duplicates. Eight raw names containing two duplicates
            // give six entries, and further distinct names are dropped from both the list and the
            // ADB commands.
            if (result.size() == MAX_LISTED_PACKAGES) break;
            result.add(value);
        }
        return result;
    }
}
