/*
 * Tests the HOME-selection rules in HomeComponents without Android: which resolved activities can
 * be candidates, and which launcher chooseLauncher picks from flattened component names.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class HomeComponentsTest {
    @Test
    public void disabledUnnamedAndPlatformActivitiesAreNotCandidates() {
        assertFalse(HomeComponents.isSelectableCandidate("com.example.launcher", "com.example.launcher.Home", false));
        assertFalse(HomeComponents.isSelectableCandidate(" ", "com.example.launcher.Home", true));
        assertFalse(HomeComponents.isSelectableCandidate("com.example.launcher", null, true));
        // The platform's resolver activity in package android is not a candidate.
        assertFalse(HomeComponents.isSelectableCandidate("android", "com.android.internal.app.ResolverActivity", true));
    }

    @Test
    public void chooseLauncherTakesTheFirstWellFormedForeignCandidate() {
        // The player's own alias, null, and entries without a package or class are skipped, and
        // the first remaining entry wins over later ones.
        assertEquals("com.example.launcher/.Home", HomeComponents.chooseLauncher(Arrays.asList(
                "ai.ralrodor.player/ai.ralrodor.player.HomeLauncherAlias", null, "pkg/", "/Home",
                "com.example.launcher/.Home", "com.other/.Home"), "ai.ralrodor.player"));
        // A list holding only the player's own component, or no list at all, gives null.
        assertNull(HomeComponents.chooseLauncher(Arrays.asList(
                "ai.ralrodor.player/ai.ralrodor.player.HomeLauncherAlias"), "ai.ralrodor.player"));
        assertNull(HomeComponents.chooseLauncher(null, "ai.ralrodor.player"));
    }
}
