package com.jalnotia.museumplayer;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Android-free rules for PowerPoint text inheritance.
 *
 * Text styles are flattened into two shapes that this class knows how to combine:
 *
 *  - a {@link Level} per paragraph level, and
 *  - a {@link Resolver} that keeps every slide-layout and slide-master placeholder and answers
 *    "what does the slide inherit here?" for a given placeholder type + index.
 *
 * Title and ctrTitle placeholders use the title style list; the other placeholder types fall back
 * to the body levels. Values an entry explicitly sets win over what it inherits.
 *
 * The class depends on nothing but {@code java.util}.
 */
public final class PptxTextStyles {

    /** Default body anchor and insets. */
    public static final String DEFAULT_ANCHOR = "t";
    public static final float DEFAULT_INSET_LEFT_EMU = 91440f;
    public static final float DEFAULT_INSET_RIGHT_EMU = 91440f;
    public static final float DEFAULT_INSET_TOP_EMU = 45720f;
    public static final float DEFAULT_INSET_BOTTOM_EMU = 45720f;

    /** Marker used for levels/paragraphs that explicitly render without a bullet. */
    public static final String BULLET_NONE = "";

    /** Number of outline levels (lvl attribute 0..8). */
    public static final int LEVELS = 9;

    private PptxTextStyles() {
    }

    /** Paragraph spacing: exactly one of the two is set (points, or percent of the line height). */
    public static final class Spacing {
        public final Float points;
        public final Float percent;

        private Spacing(Float points, Float percent) {
            this.points = points;
            this.percent = percent;
        }

        public static Spacing ofPoints(float points) {
            return new Spacing(points, null);
        }

        public static Spacing ofPercent(float percent) {
            return new Spacing(null, percent);
        }
    }

    /**
     * The resolved shape of one outline level. {@code null} means "nothing has said this yet".
     */
    public static final class Level {
        public Float sizePoints;
        public Boolean bold;
        public Boolean italic;
        public Boolean underline;
        public String typeface;
        public String color;
        public String alignment;
        public Spacing lineSpacing;
        public Spacing spaceBefore;
        public Spacing spaceAfter;
        public Float marginLeftEmu;
        public Float indentEmu;
        public String bullet;         // glyph/char; "" = no bullet; null = unknown
        public String bulletFont;

        /**
         * Field-wise precedence: any property present in {@code override} wins, anything it
         * leaves unset falls through to {@code base}.
         */
        public static Level merge(Level base, Level override) {
            // Returns the non-null argument itself rather than a copy, so a caller mutating the
            // result may mutate a shared source level.
            if (base == null) return override;
            if (override == null) return base;
            Level out = new Level();
            // An explicit false or 0 in override still wins; only null falls through.
            out.sizePoints = override.sizePoints != null ? override.sizePoints : base.sizePoints;
            out.bold = override.bold != null ? override.bold : base.bold;
            out.italic = override.italic != null ? override.italic : base.italic;
            out.underline = override.underline != null ? override.underline : base.underline;
            out.typeface = override.typeface != null ? override.typeface : base.typeface;
            out.color = override.color != null ? override.color : base.color;
            out.alignment = override.alignment != null ? override.alignment : base.alignment;
            out.lineSpacing = override.lineSpacing != null ? override.lineSpacing : base.lineSpacing;
            out.spaceBefore = override.spaceBefore != null ? override.spaceBefore : base.spaceBefore;
            out.spaceAfter = override.spaceAfter != null ? override.spaceAfter : base.spaceAfter;
            out.marginLeftEmu = override.marginLeftEmu != null ? override.marginLeftEmu : base.marginLeftEmu;
            out.indentEmu = override.indentEmu != null ? override.indentEmu : base.indentEmu;
            // An empty bullet in override is non-null, so "no bullet" overrides an inherited
            // glyph.
            out.bullet = override.bullet != null ? override.bullet : base.bullet;
            out.bulletFont = override.bulletFont != null ? override.bulletFont : base.bulletFont;
            return out;
        }

        /** True when there is an actual drawn bullet char (not "no bullet", not unknown). */
        public boolean hasBullet() {
            // Empty means explicitly no bullet and null means unknown, so both count as not drawn.
            return bullet != null && !bullet.isEmpty();
        }
    }

    /** Body inset/anchor values; the override's set fields win. */
    public static final class BodyProperties {
        public String anchor;
        public Float insetLeftEmu;
        public Float insetTopEmu;
        public Float insetRightEmu;
        public Float insetBottomEmu;

        public static BodyProperties merge(BodyProperties base, BodyProperties override) {
            if (base == null) return override;
            if (override == null) return base;
            BodyProperties out = new BodyProperties();
            out.anchor = override.anchor != null ? override.anchor : base.anchor;
            out.insetLeftEmu = override.insetLeftEmu != null ? override.insetLeftEmu : base.insetLeftEmu;
            out.insetTopEmu = override.insetTopEmu != null ? override.insetTopEmu : base.insetTopEmu;
            out.insetRightEmu = override.insetRightEmu != null ? override.insetRightEmu : base.insetRightEmu;
            out.insetBottomEmu = override.insetBottomEmu != null ? override.insetBottomEmu : base.insetBottomEmu;
            return out;
        }
    }

    /**
     * Text-style inheritance for one presentation: slide-layout placeholders, the slide master's
     * placeholders and text style lists, and the presentation-wide default style.
     * {@link #resolve} merges them in inheritance order.
     */
    public static final class Resolver {
        public static final Resolver EMPTY = new Resolver(null, null, null, null);

        private final Map<String, Level[]> layoutPlaceholders; // type + idx -> levels
        private final Map<String, Level[]> masterPlaceholders; // type + idx -> levels
        private final Map<String, Level[]> masterTextStyles;   // style list -> levels
        private final Level[] presentationDefaults;

        public Resolver(Map<String, Level[]> layoutPlaceholders,
                        Map<String, Level[]> masterPlaceholders,
                        Map<String, Level[]> masterTextStyles,
                        Level[] presentationDefaults) {
            this.layoutPlaceholders = layoutPlaceholders != null ? layoutPlaceholders : Collections.emptyMap();
            this.masterPlaceholders = masterPlaceholders != null ? masterPlaceholders : Collections.emptyMap();
            this.masterTextStyles = masterTextStyles != null ? masterTextStyles : Collections.emptyMap();
            this.presentationDefaults = presentationDefaults;
        }

        /**
         * Resolves the inherited level for {@code level} of the placeholder at the slide's
         * {@code (placeholderType, placeholderIndex)} key. When no source has anything, an empty
         * level is returned.
         */
        public Level resolve(String placeholderType, String placeholderIndex, int level) {
            // A negative level reads as level 0 and anything above 8 as level 8, so out-of-range
            // lvl values never miss every source at once.
            int clamped = level < 0 ? 0 : Math.min(level, LEVELS - 1);
            // Inheritance runs weakest to strongest: presentation defaults, then the master style
            // list, then the master placeholder, then the layout placeholder; each later merge
            // overrides the earlier ones field by field.
            Level resolved = Level.merge(at(presentationDefaults, clamped),
                    atWithLevelOneFallback(masterTextStyles.get(styleList(placeholderType)), clamped));
            // With no placeholder type, only the defaults and the "other" style list take part,
            // because styleList(null) is "other".
            if (placeholderType != null) {
                resolved = Level.merge(resolved, at(masterLevels(placeholderType), clamped));
                resolved = Level.merge(resolved, at(layoutLevels(placeholderType, placeholderIndex), clamped));
            }
            // A fresh empty Level instead of null lets callers read fields without a null check;
            // every field is still null there.
            return resolved != null ? resolved : new Level();
        }

        private Level[] masterLevels(String placeholder) {
            String type = normalizeType(placeholder);
            // Master placeholders are looked up with an empty index only, so a master entry stored
            // under a concrete idx is never matched.
            Level[] exact = masterPlaceholders.get(key(type, null));
            if (exact != null) return exact;
            // Example: a "pic" master entry missing falls back to the "body" master entry.
            return masterPlaceholders.get(key(placeholderFamily(type), null));
        }

        private Level[] layoutLevels(String placeholder, String index) {
            String type = normalizeType(placeholder);
            // Lookup order is type+idx, type alone, family+idx, family alone; the first non-null
            // array wins and is not merged with the others.
            Level[] exact = layoutPlaceholders.get(key(type, index));
            if (exact == null) exact = layoutPlaceholders.get(key(type, null));
            if (exact != null) return exact;
            String family = placeholderFamily(type);
            exact = layoutPlaceholders.get(key(family, index));
            return exact != null ? exact : layoutPlaceholders.get(key(family, null));
        }

        private static Level at(Level[] levels, int level) {
            // Arrays shorter than 9 are allowed; a missing slot, or a null entry in a slot, yields
            // null, which merge treats as nothing set.
            return levels == null || level < 0 || level >= levels.length ? null : levels[level];
        }

        /** Falls back to the first level when the requested one is missing. */
        private static Level atWithLevelOneFallback(Level[] levels, int level) {
            Level found = at(levels, level);
            if (found != null) return found;
            // Only the style list gets this fallback; placeholder arrays and presentation defaults
            // return null for a missing level.
            return levels == null || levels.length == 0 ? null : levels[0];
        }
    }

    /**
     * Point size for {@code scalePercent}/100 of a logical size. Non-positive inputs leave the
     * logical size unchanged.
     */
    public static float scaledPoints(float logicalPoints, float scalePercent) {
        // Example: 24 pt at 80% gives 19.2 pt; a scale of 0 or below keeps 24.
        if (logicalPoints <= 0f || scalePercent <= 0f) return logicalPoints;
        return logicalPoints * scalePercent / 100f;
    }

    /**
     * The logical line-spacing percent reduced by {@code reductionPercent}, clamped to at
     * least 1%.
     */
    public static float reducedLineSpacingPercent(float logicalPercent, float reductionPercent) {
        if (reductionPercent <= 0f) return logicalPercent;
        // Example: 90% reduced by 20 gives 70%; 10% reduced by 20 gives 1%.
        return Math.max(1f, logicalPercent - reductionPercent);
    }

    /** The style list a placeholder type picks its base levels from. */
    public static String styleList(String placeholderType) {
        String normalized = normalizeType(placeholderType);
        // A null type gives "other", but a blank type is normalized to "obj" first and so gives
        // "body".
        if (normalized == null) return "other";
        switch (normalized) {
            case "title":
            case "ctrTitle":
                return "title";
            case "body":
            case "subTitle":
            case "obj":
            case "tbl":
            case "chart":
            case "clipArt":
            case "dgm":
            case "media":
            case "pic":
                return "body";
            default:
                return "other";
        }
    }

    /** Placeholder family whose inherited formatting this type can share. */
    public static String placeholderFamily(String placeholderType) {
        String style = styleList(placeholderType);
        if ("title".equals(style)) return "title";
        if ("body".equals(style)) return "body";
        // Types outside title and body are their own family, so the family fallback repeats the
        // exact lookup for them.
        return normalizeType(placeholderType);
    }

    private static String normalizeType(String placeholderType) {
        if (placeholderType == null) return null;
        String normalized = placeholderType.trim();
        // A blank but non-null type is treated as "obj".
        return normalized.isEmpty() ? "obj" : normalized;
    }

    public static String key(String type, String index) {
        String normalizedType = normalizeType(type);
        // A null type also keys as "obj"; a null index becomes empty, so key("body", null) is
        // "body#".
        return (normalizedType != null ? normalizedType : "obj") + "#" + (index != null ? index : "");
    }

    /**
     * Resolves the OOXML theme-font references: {@code +mj-*} names the deck's major (heading)
     * family, {@code +mn-*} the minor (body) one. Concrete names pass through untouched.
     */
    public static String resolveTypeface(String rawTypeface, String majorFont, String minorFont) {
        if (rawTypeface == null) return null;
        String trimmed = rawTypeface.trim();
        if (trimmed.isEmpty()) return null;
        // Only names starting with '+' are theme references; anything else is returned trimmed.
        if (trimmed.charAt(0) != '+') return trimmed;
        String lower = trimmed.toLowerCase(Locale.US);
        // Prefix match after lowercasing, so "+mj-lt", "+MJ-ea" and the like all map to the major
        // font.
        if (lower.startsWith("+mj")) return blankToNull(majorFont);
        if (lower.startsWith("+mn")) return blankToNull(minorFont);
        // An unrecognized '+' reference resolves to null rather than passing through the raw
        // token.
        return null;
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
