/*
 * Sets the tap bounds: a point is inside only when 0 ≤ x < width and 0 ≤ y < height, so the right
 * and bottom edges are outside. A refusal detail names the point and the window size. A window
 * with a zero or negative dimension refuses every point as not laid out.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RemoteTapGeometryTest {

    @Test
    public void tapMustFallInsideTheWindowOnBothAxesWithTheEdgeOutside() {
        // 1919,1079 is the last pixel of a 1920x1080 window, so the detail is empty, which means
        // accepted.
        assertEquals("", RemoteTapGeometry.refusalDetail(1919, 1079, 1920, 1080));
        assertEquals("coordinate-outside-window:1920,5 of 1920x1080",
                RemoteTapGeometry.refusalDetail(1920, 5, 1920, 1080));
        assertFalse(RemoteTapGeometry.isInsideWindow(5, 1080, 1920, 1080));
        assertFalse(RemoteTapGeometry.isInsideWindow(5, -1, 1920, 1080));
    }

    @Test
    public void windowWithNoSizeRefusesEveryTapAsNotLaidOut() {
        assertFalse(RemoteTapGeometry.isInsideWindow(0, 0, 0, 1080));
        // The not-laid-out check comes first, even for a point that is also far outside the
        // window.
        assertEquals("window-not-laid-out", RemoteTapGeometry.refusalDetail(5000, 5000, 1920, 0));
        assertEquals("window-not-laid-out", RemoteTapGeometry.refusalDetail(0, 0, -1, 1080));
    }
}
