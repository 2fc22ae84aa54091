package com.jalnotia.museumplayer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The automatic fade-in entrances of a slide's main sequence, on a clock that starts when the
 * slide is entered: each animated shape is hidden until its start, fades from 0 to 255 over its
 * duration, and stays opaque after.
 *
 * <p>Shapes outside the timeline, and every shape on {@link #EMPTY} or {@link #DEGRADED}, draw
 * at full alpha. Pure Java, no Android types.
 */
final class PptxEntranceTimeline {
    /** A slide with no automatic fade entrances. */
    static final PptxEntranceTimeline EMPTY = new PptxEntranceTimeline(
            Collections.<Integer, long[]>emptyMap(), false);
    /** A timeline too deep to read; shapes keep their authored visibility. */
    static final PptxEntranceTimeline DEGRADED = new PptxEntranceTimeline(
            Collections.<Integer, long[]>emptyMap(), true);

    /** Shape id to {start, duration} in ms, in first-added order. */
    private final Map<Integer, long[]> entries;
    private final boolean degraded;
    private final long endMs;

    private PptxEntranceTimeline(Map<Integer, long[]> entries, boolean degraded) {
        this.entries = entries;
        this.degraded = degraded;
        long end = 0L;
        // endMs is the latest start plus duration: {0, 500} and {300, 1000} give 1300.
        for (long[] entry : entries.values()) end = Math.max(end, entry[0] + entry[1]);
        this.endMs = end;
    }

    static Builder builder() {
        return new Builder();
    }

    boolean isDegraded() {
        return degraded;
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    Iterable<Integer> animatedShapeIds() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** True once every entrance has finished; always true on EMPTY and DEGRADED. */
    boolean isComplete(long elapsedMs) {
        // Without entries the elapsed time is irrelevant, which keeps EMPTY and DEGRADED complete
        // from the first frame.
        return entries.isEmpty() || elapsedMs >= endMs;
    }

    /** False only for an animated shape whose entrance has not started yet. */
    boolean revealsShapeBy(int shapeId, long elapsedMs) {
        long[] entry = entries.get(shapeId);
        // At elapsed == start the shape is revealed, though alphaAt still gives 0.
        return entry == null || elapsedMs >= entry[0];
    }

    /** 0 before the shape's start, rising linearly to 255 at its end; 255 for other shapes. */
    int alphaAt(int shapeId, long elapsedMs) {
        long[] entry = entries.get(shapeId);
        if (entry == null) return 255;
        long sinceStart = elapsedMs - entry[0];
        if (sinceStart < 0L) return 0;
        // A zero duration returns 255 here, so the division below never sees 0.
        if (sinceStart >= entry[1]) return 255;
        // Start 200, duration 400, elapsed 400: 255 * 200 / 400 = 127.5, which rounds to 128.
        return Math.round(255f * sinceStart / entry[1]);
    }

    /** Milliseconds on the slide's clock; never negative, even if the clock went back. */
    static long elapsedSince(long startedAtMs, long nowMs) {
        return Math.max(0L, nowMs - startedAtMs);
    }

    /** Collects entrances while the parser walks the timing tree. */
    static final class Builder {
        private final Map<Integer, long[]> entries = new LinkedHashMap<>();
        private boolean degraded;

        private Builder() {}

        boolean isDegraded() {
            return degraded;
        }

        /** Marks the timeline unreadable; {@link #build()} then gives DEGRADED. */
        void degrade() {
            degraded = true;
        }

        /**
         * Negative times count as 0. When a shape has several entrances the earliest start wins,
         * since the shape is shown from then on.
         */
        void add(int shapeId, long startMs, long durationMs) {
            long[] entry = {Math.max(0L, startMs), Math.max(0L, durationMs)};
            long[] existing = entries.get(shapeId);
            // On equal starts the first-added entry is kept.
            if (existing == null || entry[0] < existing[0]) entries.put(shapeId, entry);
        }

        PptxEntranceTimeline build() {
            // Once degraded, the timeline is DEGRADED whatever entries were collected.
            if (degraded) return DEGRADED;
            if (entries.isEmpty()) return EMPTY;
            // The entries are copied so that later add calls cannot change a built timeline.
            return new PptxEntranceTimeline(
                    Collections.unmodifiableMap(new LinkedHashMap<>(entries)), false);
        }
    }
}
