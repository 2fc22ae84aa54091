package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Rules of the autofit search, the slide transition and the entrance timeline. */
public class PptxTimingAndAutofitTest {

    @Test
    public void autofitFindsTheLargestScaleThatFits() {
        // Text 300 px tall at full size in a 120 px box: the fit is 0.4.
        List<Float> measured = new ArrayList<>();
        float scale = PptxAutofit.resolveScale(PptxAutofit.Mode.NORMAL, 120f, candidate -> {
            measured.add(candidate);
            return 300f * candidate;
        });
        assertTrue(String.valueOf(scale), scale <= 0.4f && scale > 0.39f);
        assertEquals(8, measured.size());

        // Overflowing even at the minimum, the minimum is drawn.
        assertEquals(PptxAutofit.MIN_SCALE,
                PptxAutofit.resolveScale(PptxAutofit.Mode.NORMAL, 10f, candidate -> 1000f), 0f);
    }

    @Test
    public void autofitKeepsFullSizeWhenNothingToShrink() {
        PptxAutofit.HeightMeasurer tall = candidate -> 500f * candidate;
        assertEquals(1f, PptxAutofit.resolveScale(PptxAutofit.Mode.NORMAL, 500f, tall), 0f);
        // spAutoFit keeps the authored box and draws the text unscaled.
        assertEquals(PptxAutofit.Mode.SHAPE, PptxAutofit.modeOf("spAutoFit"));
        assertEquals(1f, PptxAutofit.resolveScale(PptxAutofit.Mode.SHAPE, 100f, tall), 0f);
        assertEquals(1f, PptxAutofit.resolveScale(PptxAutofit.Mode.NORMAL, Float.NaN, tall), 0f);
    }

    @Test
    public void fadeAlphaFallsFromOpaqueToZeroOverItsDuration() {
        PptxSlideTransition fade = PptxSlideTransition.resolve("fade", "slow", "1000", "", "");
        assertEquals(255, fade.crossfadeAlphaAt(0L));
        assertEquals(191, fade.crossfadeAlphaAt(250L));
        assertEquals(0, fade.crossfadeAlphaAt(1000L));
        assertEquals(0, PptxSlideTransition.resolve("fade", "", "0", "", "").crossfadeAlphaAt(0L));
    }

    @Test
    public void fadeDurationFallsBackToTheSpeed() {
        // At 400 ms: slow (1000 ms) is at 153, med (750 ms) at 119, fast (500 ms) at 51.
        assertEquals(153, PptxSlideTransition.resolve("fade", "slow", "", "", "").crossfadeAlphaAt(400L));
        assertEquals(119, PptxSlideTransition.resolve("fade", " MED ", "x", "", "").crossfadeAlphaAt(400L));
        assertEquals(51, PptxSlideTransition.resolve("fade", "", "-3", "", "").crossfadeAlphaAt(400L));
    }

    @Test
    public void otherEffectsCut() {
        PptxSlideTransition push = PptxSlideTransition.resolve("push", "slow", "900", "", "");
        assertFalse(push.isCrossfade());
        assertEquals(0, push.crossfadeAlphaAt(0L));
    }

    @Test
    public void advanceRules() {
        PptxSlideTransition timed = PptxSlideTransition.resolve("", "", "", "0", " 5000 ");
        assertTrue(timed.hasTimedAdvance());
        assertEquals(5000L, timed.advanceAfterMs);
        assertFalse(timed.advancesOnBackgroundTap());
        assertFalse(PptxSlideTransition.resolve("", "", "", "false", "").advancesOnBackgroundTap());
    }

    @Test
    public void entranceAlphaBeforeAfterAndOutsideTheEffect() {
        PptxEntranceTimeline.Builder builder = PptxEntranceTimeline.builder();
        builder.add(7, 500L, 1000L);
        builder.add(8, 0L, 0L);
        PptxEntranceTimeline timeline = builder.build();

        assertEquals(0, timeline.alphaAt(7, 499L));
        assertTrue(timeline.revealsShapeBy(7, 500L));
        assertEquals(255, timeline.alphaAt(7, 1500L));
        // A zero-length entrance is an appear; shapes outside the timeline are always opaque.
        assertEquals(255, timeline.alphaAt(8, 0L));
        assertEquals(255, timeline.alphaAt(99, 0L));
        assertTrue(timeline.revealsShapeBy(99, 0L));
    }

    @Test
    public void repeatedAndNegativeEntriesAreNormalised() {
        PptxEntranceTimeline.Builder builder = PptxEntranceTimeline.builder();
        builder.add(4, 2000L, 100L);
        builder.add(4, 1000L, 400L);
        builder.add(4, 3000L, 100L);
        builder.add(5, -50L, -10L);
        PptxEntranceTimeline timeline = builder.build();

        List<Integer> ids = new ArrayList<>();
        for (Integer id : timeline.animatedShapeIds()) ids.add(id);
        assertEquals(List.of(4, 5), ids);
        // The earliest entrance of a shape wins.
        assertEquals(128, timeline.alphaAt(4, 1200L));
        assertTrue(timeline.isComplete(1400L));
        assertEquals(255, timeline.alphaAt(5, 0L));
    }

    @Test
    public void emptyAndDegradedTimelinesShowEverythingAtOnce() {
        assertSame(PptxEntranceTimeline.EMPTY, PptxEntranceTimeline.builder().build());
        PptxEntranceTimeline.Builder builder = PptxEntranceTimeline.builder();
        builder.add(3, 100L, 100L);
        builder.degrade();
        PptxEntranceTimeline degraded = builder.build();
        assertSame(PptxEntranceTimeline.DEGRADED, degraded);
        assertTrue(degraded.isComplete(0L));
        assertTrue(degraded.revealsShapeBy(3, 0L));
        assertEquals(255, degraded.alphaAt(3, 0L));
    }
}
