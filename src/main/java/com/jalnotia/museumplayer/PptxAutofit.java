package com.jalnotia.museumplayer;

/**
 * Text-body autofit: which {@code a:bodyPr} child asks for it, and the runtime shrink that makes
 * a {@code normAutofit} body fit its box as drawn.
 *
 * <p>The shrink comes on top of the authored {@code fontScale}/{@code lnSpcReduction}, which the
 * parser has already applied. Pure Java, no Android types.
 */
final class PptxAutofit {
    /** The smallest runtime scale; below it text is unreadable, so it is drawn overflowing. */
    static final float MIN_SCALE = 0.25f;
    /** Halvings of the search interval; 0.75 / 2^7 keeps the fit within about 0.6 %. */
    private static final int SEARCH_STEPS = 7;

    private PptxAutofit() {}

    /** OOXML's three autofit choices; only NORMAL shrinks text. */
    enum Mode { NONE, NORMAL, SHAPE }

    /** Measures the stacked text height, in pixels, with every size multiplied by a scale. */
    interface HeightMeasurer {
        /**
         * The height must not shrink as the scale grows, or the bisection in resolveScale can miss
         * the fitting scale.
         */
        float heightAtScale(float scale);
    }

    /**
     * @param elementLocalName local name of a {@code a:bodyPr} child; null or any other element
     *                         gives NONE.
     */
    static Mode modeOf(String elementLocalName) {
        if ("normAutofit".equals(elementLocalName)) return Mode.NORMAL;
        // The shape grows to fit its text in PowerPoint; the view keeps the authored box and
        // draws the text unscaled.
        if ("spAutoFit".equals(elementLocalName)) return Mode.SHAPE;
        return Mode.NONE;
    }

    /**
     * The largest scale in [{@link #MIN_SCALE}, 1] whose measured height fits the available
     * height, found by bisection. Text that fits at 1, a mode other than NORMAL, and an
     * unmeasurable height (NaN) give 1; text that overflows even at the minimum gives the minimum.
     */
    static float resolveScale(Mode mode, float availableHeight, HeightMeasurer measurer) {
        // The negated test also sends a NaN height, and any box under 1 px, to the unscaled path.
        if (mode != Mode.NORMAL || measurer == null || !(availableHeight >= 1f)) return 1f;
        float full = measurer.heightAtScale(1f);
        // The negated test keeps a NaN measurement unscaled.
        if (!(full > availableHeight)) return 1f;
        // Invariant: fits is either MIN_SCALE or a scale that was measured to fit, and overflows
        // always overflows.
        float fits = MIN_SCALE;
        float overflows = 1f;
        for (int step = 0; step < SEARCH_STEPS; step++) {
            float candidate = (fits + overflows) / 2f;
            // A NaN height counts as overflowing, so the search moves towards smaller text.
            if (measurer.heightAtScale(candidate) <= availableHeight) fits = candidate;
            else overflows = candidate;
        }
        // MIN_SCALE is never measured, so it is returned even when the text still overflows at
        // that size.
        return fits;
    }
}
