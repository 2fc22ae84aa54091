package com.jalnotia.museumplayer;

/**
 * Foreground-vs-background luminance rules.
 *
 * {@link #readableAgainst} keeps an authored color when it differs enough in luminance from one
 * fixed backdrop, and otherwise picks light or dark text depending on that backdrop.
 *
 * <p>Pure Java, static, no allocation.
 */
final class SlideContrast {
    /** Minimum luminance difference between text and backdrop for the authored color to stay. */
    static final float MIN_READABLE_LUMINANCE_GAP = 40f;
    static final int LIGHT_TEXT = 0xFFFFFFFF;
    static final int DARK_TEXT = 0xFF051627;
    /** A fill below this alpha is treated as no fill: its backdrop is the media beneath the text. */
    static final int MIN_OPAQUE_FILL_ALPHA = 16;

    private SlideContrast() {}

    /**
     * Keeps the authored color when it reads against the backdrop; otherwise snaps to whichever of
     * light/dark reads — the backdrop, not the foreground, decides which family is correct.
     */
    static int readableAgainst(int authoredColor, int backdropColor) {
        // The comparison is on weighted luminance only, so two distinct hues of similar brightness
        // count as unreadable; example: white text at 255 against the 160 threshold-dark grey
        // needs a grey below 215.
        if (Math.abs(luminance(authoredColor) - luminance(backdropColor)) >= MIN_READABLE_LUMINANCE_GAP) {
            return authoredColor;
        }
        // The fallback ignores the authored color entirely; a dark backdrop, luminance under 160,
        // gets white text.
        return isDarkArgb(backdropColor) ? LIGHT_TEXT : DARK_TEXT;
    }

    /** The family an author implies by leaving text default: light on dark slide backgrounds. */
    static int defaultTextColor(int slideFillColor, int backdropColor) {
        return isDarkArgb(effectiveBackdrop(slideFillColor, backdropColor)) ? LIGHT_TEXT : DARK_TEXT;
    }

    /**
     * Nearly transparent fills draw nothing, so their backdrop is whatever media shows through.
     * Other fills are the backdrop themselves.
     */
    static int effectiveBackdrop(int slideFillColor, int mediaBackdropColor) {
        // Unsigned shift reads the alpha byte as 0..255; example: alpha 0x0F is 15, below 16, so
        // the media color is used.
        return (slideFillColor >>> 24) < MIN_OPAQUE_FILL_ALPHA ? mediaBackdropColor : slideFillColor;
    }

    static boolean isDarkArgb(int color) {
        return luminance(color) < 160f;
    }

    static float luminance(int color) {
        // Weights 0.299, 0.587 and 0.114 give a 0..255 range; alpha is ignored.
        return ((color >> 16) & 0xff) * 0.299f + ((color >> 8) & 0xff) * 0.587f
                + (color & 0xff) * 0.114f;
    }
}
