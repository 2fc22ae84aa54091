/*
 * Checks the screenshot encoding plan. Each format has a fixed schedule of four attempts. A small
 * default JPEG is also tried as PNG. There is a byte budget, and a rule decides when the PNG
 * replaces the JPEG.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.ralrodor.player.ScreenshotBudget.Format;
import org.junit.Test;

public class ScreenshotBudgetTest {

    /**
     * Renders each attempt as its format plus quality, for example jpeg85, and asserts that the
     * index just past MAX_ATTEMPTS yields null, which ends the schedule.
     */
    private static String schedule(Format format) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ScreenshotBudget.MAX_ATTEMPTS; i++) {
            ScreenshotBudget.Attempt attempt = ScreenshotBudget.attempt(i, format);
            out.append(attempt.isPng() ? "png" : "jpeg").append(attempt.quality).append(' ');
        }
        assertNull(ScreenshotBudget.attempt(ScreenshotBudget.MAX_ATTEMPTS, format));
        return out.toString().trim();
    }

    @Test
    public void eachFormatStepsDownItsOwnScheduleOfFourAttempts() {
        assertEquals("jpeg85 jpeg75 jpeg60 jpeg45", schedule(Format.JPEG_DEFAULT));
        // A requested PNG is tried once at 100, then falls back to JPEG at descending qualities.
        assertEquals("png100 jpeg90 jpeg75 jpeg60", schedule(Format.PNG_REQUESTED));
    }

    @Test
    public void onlySmallMeasuredDefaultJpegsAlsoTryPng() {
        int threshold = ScreenshotBudget.PNG_COMPARISON_THRESHOLD_BYTES;
        // Only JPEG_DEFAULT qualifies, with a size from 1 up to and including the threshold; a
        // size of 0 never qualifies.
        assertTrue(ScreenshotBudget.shouldAlsoTryPng(Format.JPEG_DEFAULT, threshold));
        assertFalse(ScreenshotBudget.shouldAlsoTryPng(Format.JPEG_DEFAULT, threshold + 1));
        assertFalse(ScreenshotBudget.shouldAlsoTryPng(Format.JPEG_DEFAULT, 0));
        assertFalse(ScreenshotBudget.shouldAlsoTryPng(Format.PNG_REQUESTED, 1000));
    }

    @Test
    public void pngReplacesJpegOnlyWhenStrictlySmallerAndWithinBudget() {
        int max = ScreenshotBudget.MAX_IMAGE_BYTES;
        // The budget runs from 1 to MAX_IMAGE_BYTES inclusive, so an empty image is never within
        // it.
        assertTrue(ScreenshotBudget.withinBudget(max));
        assertFalse(ScreenshotBudget.withinBudget(max + 1));
        assertFalse(ScreenshotBudget.withinBudget(0));

        // PNG wins only when strictly smaller and within budget. A JPEG size of 0 lets any
        // in-budget PNG win, and a PNG of size 0 never wins.
        assertTrue(ScreenshotBudget.preferPng(1000, 999));
        assertFalse(ScreenshotBudget.preferPng(1000, 1000));
        assertTrue(ScreenshotBudget.preferPng(0, 5000));
        assertFalse(ScreenshotBudget.preferPng(0, max + 1));
        assertFalse(ScreenshotBudget.preferPng(1000, 0));
    }
}
