package ai.ralrodor.player;

import java.util.List;

/**
 * Which of the device's HOME activities count as a launcher that HOME can be handed to. Candidates
 * are {@code package/activity} strings, the form the package shell's resolver prints.
 */
final class HomeComponents {
    /**
     * Not instantiable; only the static checks are used.
     */
    private HomeComponents() {
    }

    /**
     * An enabled, fully named HOME activity that is a real launcher: the platform's chooser and
     * Settings' boot-time placeholder ({@code FallbackHome}) also answer HOME but are not.
     */
    static boolean isSelectableCandidate(String packageName, String activityName, boolean enabled) {
        // Whitespace-only names count as missing, like null or empty ones.
        if (!enabled || isBlank(packageName) || isBlank(activityName)) return false;
        return !"android".equals(packageName) && !activityName.endsWith(".FallbackHome");
    }

    /**
     * The first well-formed candidate outside {@code ownPackage}, in the order given (the package
     * manager's priority order); null when there is none.
     */
    static String chooseLauncher(List<String> candidates, String ownPackage) {
        if (candidates == null) return null;
        for (String candidate : candidates) {
            if (candidate == null) continue;
            // The first slash splits the string, so any later slash stays in the activity half.
            int slash = candidate.indexOf('/');
            // Both halves must be present, so "pkg/" and "/Activity" are skipped.
            if (slash <= 0 || slash == candidate.length() - 1) continue;
            // An exact, case-sensitive match skips only the player's own package, so HOME is never
            // handed back to it.
            if (!candidate.substring(0, slash).equals(ownPackage)) return candidate;
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
