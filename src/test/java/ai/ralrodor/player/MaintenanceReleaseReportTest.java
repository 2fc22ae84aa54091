/*
 * Checks how MaintenanceReleaseReport.of chooses a kind from an elevation flag, a list of stuck
 * packages and a list of re-enabled packages, and what it puts in packages and body. Stuck
 * packages decide the kind ahead of re-enabled ones. Names are trimmed, blanks and nulls are
 * dropped, duplicates are removed, and the list is capped at six. Each listed package gets one adb
 * shell su 0 pm enable line.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class MaintenanceReleaseReportTest {

    @Test
    public void stuckPackagesWinAndGetOneAdbCommandEachWordedByElevation() {
        // Not elevated, with stuck packages present, so the re-enabled list is ignored for the
        // kind. The padded name comes back trimmed.
        MaintenanceReleaseReport plain = MaintenanceReleaseReport.of(false,
                Arrays.asList(" com.android.settings ", "com.android.vending"),
                Collections.singletonList("com.example.reenabled"));
        assertEquals(MaintenanceReleaseReport.Kind.PACKAGES_STUCK_NO_ELEVATION, plain.kind);
        assertEquals(Arrays.asList("com.android.settings", "com.android.vending"), plain.packages);
        assertTrue(plain.body.endsWith("ADB:\nadb shell su 0 pm enable com.android.settings\n"
                + "adb shell su 0 pm enable com.android.vending"));

        // A null re-enabled list is accepted. With elevation, the kind and title change, but the
        // ADB line keeps the same wording.
        MaintenanceReleaseReport elevated = MaintenanceReleaseReport.of(true,
                Collections.singletonList("com.android.settings"), null);
        assertEquals(MaintenanceReleaseReport.Kind.PACKAGES_STUCK_DESPITE_ELEVATION, elevated.kind);
        assertNotEquals(plain.title, elevated.title);
        assertTrue(elevated.body.endsWith("ADB:\nadb shell su 0 pm enable com.android.settings"));
    }

    @Test
    public void reenabledPackagesAreNamedElseTheReleaseIsQuiet() {
        // The blank and null stuck entries are all dropped. With nothing stuck, the re-enabled
        // names decide the kind and are joined with ", ".
        MaintenanceReleaseReport reenabled = MaintenanceReleaseReport.of(true,
                Arrays.asList("", null, "  "), Arrays.asList("com.a", "com.b"));
        assertEquals(MaintenanceReleaseReport.Kind.PACKAGES_REENABLED, reenabled.kind);
        assertTrue(reenabled.body.contains("re-enabled: com.a, com.b."));

        // Both lists null gives LOCK_RELEASED with an empty package list.
        MaintenanceReleaseReport quiet = MaintenanceReleaseReport.of(false, null, null);
        assertEquals(MaintenanceReleaseReport.Kind.LOCK_RELEASED, quiet.kind);
        assertTrue(quiet.packages.isEmpty());
    }

    @Test
    public void listIsDedupedBeforeItIsCappedAtSix() {
        // " p1" trims to p1 and is removed as a duplicate, leaving seven distinct names, and the
        // cap of six cuts p7. Capping first would instead have left only p1 to p4.
        MaintenanceReleaseReport report = MaintenanceReleaseReport.of(false, Arrays.asList(
                "p1", "p1", " p1", "p2", "p3", "p4", "p5", "p6", "p7"), null);
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4", "p5", "p6"), report.packages);
        assertTrue(report.body.endsWith("pm enable p6"));
    }
}
