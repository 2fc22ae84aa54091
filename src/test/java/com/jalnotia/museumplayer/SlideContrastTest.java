package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlideContrastTest {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    @Test
    public void authoredColorStaysOnlyWhenItsLuminanceDiffersEnough() {
        assertEquals(WHITE, SlideContrast.readableAgainst(WHITE, 0xFFC0C0C0)); // gap 63
        // Too close: the backdrop decides the family, whatever the authored hue.
        assertEquals(SlideContrast.LIGHT_TEXT, SlideContrast.readableAgainst(0xFF303030, 0xFF202020));
        assertEquals(SlideContrast.DARK_TEXT, SlideContrast.readableAgainst(WHITE, 0xFFE0E0E0));
    }

    @Test
    public void nearlyTransparentFillLetsTheMediaDecideTheDefaultText() {
        assertEquals(BLACK, SlideContrast.effectiveBackdrop(0x0FFFFFFF, BLACK));
        assertEquals(0x10FFFFFF, SlideContrast.effectiveBackdrop(0x10FFFFFF, BLACK));
        assertEquals(SlideContrast.LIGHT_TEXT, SlideContrast.defaultTextColor(0x00000000, BLACK));
        assertEquals(SlideContrast.DARK_TEXT, SlideContrast.defaultTextColor(WHITE, BLACK));
    }
}
