package com.jalnotia.museumplayer;

import java.util.Locale;

/**
 * How a slide is entered and left, from its {@code p:transition}: the outgoing-frame crossfade
 * the view draws for a fade, the timed advance ({@code advTm}) and the click advance
 * ({@code advClick}).
 *
 * <p>Pure Java, no Android types.
 */
final class PptxSlideTransition {
    /** OOXML's {@code spd} durations: fast (the schema default), med and slow. */
    private static final long FAST_MS = 500L;
    private static final long MEDIUM_MS = 750L;
    private static final long SLOW_MS = 1_000L;

    /** A slide without {@code p:transition}: a cut, no timed advance, advance on click. */
    static final PptxSlideTransition ABSENT = new PptxSlideTransition(false, 0L, -1L, true);

    private final boolean crossfade;
    private final long durationMs;
    /** Milliseconds after slide entry to move on; negative when the slide waits. */
    final long advanceAfterMs;
    private final boolean advanceOnClick;

    private PptxSlideTransition(boolean crossfade, long durationMs, long advanceAfterMs,
                                boolean advanceOnClick) {
        this.crossfade = crossfade;
        this.durationMs = durationMs;
        this.advanceAfterMs = advanceAfterMs;
        this.advanceOnClick = advanceOnClick;
    }

    /**
     * Blank, null and malformed values take their defaults; nothing throws.
     *
     * @param type     local name of the transition's effect element, {@code ""} for none
     * @param spd      raw {@code spd}: slow, med or fast
     * @param dur      raw {@code dur} in ms; when parseable it wins over {@code spd}
     * @param advClick raw {@code advClick}; absent means true
     * @param advTm    raw {@code advTm} in ms; absent or unparseable means no timed advance
     */
    static PptxSlideTransition resolve(String type, String spd, String dur, String advClick,
                                       String advTm) {
        // Only a fade is drawn; every other effect (and a bare transition) is a cut.
        boolean fade = "fade".equals(trimmed(type));
        // A dur of "0" is valid and wins over spd, and a zero duration draws no crossfade. A
        // negative or malformed dur falls back to spd.
        long duration = nonNegativeMs(dur);
        if (duration < 0L) duration = speedMs(spd);
        String click = trimmed(advClick).toLowerCase(Locale.US);
        // Only "0" and "false" turn click advance off. Blank, "1", "true" and any other text keep
        // it on.
        boolean onClick = !("0".equals(click) || "false".equals(click));
        return new PptxSlideTransition(fade, duration, nonNegativeMs(advTm), onClick);
    }

    boolean isCrossfade() {
        return crossfade;
    }

    /**
     * Alpha of the outgoing frame drawn over the new slide: 255 at the start, falling linearly
     * to 0 at the transition's duration; always 0 for a cut or a zero duration.
     */
    int crossfadeAlphaAt(long elapsedMs) {
        if (!crossfade || durationMs <= 0L || elapsedMs >= durationMs) return 0;
        if (elapsedMs <= 0L) return 255;
        // With duration 500 and elapsed 125: 255 * 0.75 = 191.25, which rounds to 191.
        return Math.round(255f * (1f - elapsedMs / (float) durationMs));
    }

    boolean hasTimedAdvance() {
        return advanceAfterMs >= 0L;
    }

    /** Whether a tap that no shape takes moves to the next slide. */
    boolean advancesOnBackgroundTap() {
        return advanceOnClick;
    }

    private static long speedMs(String spd) {
        switch (trimmed(spd).toLowerCase(Locale.US)) {
            case "slow":
                return SLOW_MS;
            case "med":
                return MEDIUM_MS;
            default:
                // A blank or unknown spd takes the schema default.
                return FAST_MS;
        }
    }

    /** @return the value in ms, or -1 when blank, malformed or negative. */
    private static long nonNegativeMs(String value) {
        String text = trimmed(value);
        if (text.isEmpty()) return -1L;
        try {
            // Every negative value folds to -1, so "-5" reads the same as a missing value.
            return Math.max(-1L, Long.parseLong(text));
        } catch (NumberFormatException malformed) {
            return -1L;
        }
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }
}
