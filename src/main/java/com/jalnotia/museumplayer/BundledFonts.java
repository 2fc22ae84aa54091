package com.jalnotia.museumplayer;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Slide typefaces from the fonts shipped under {@code assets/fonts/}, named
 * {@code <Family>-<Cut>.ttf} with only the family's letters and digits and the cut Regular, Bold,
 * Italic or BoldItalic. A cut that is not shipped is synthesised from the family's Regular; a family
 * that is not shipped falls back to the platform's typeface.
 *
 * <p>Called for every paragraph on every frame: it never returns null, never throws, and keeps
 * each answer once the assets have been read.
 */
final class BundledFonts {
    private static final String DIRECTORY = "fonts";
    /**
     * CUTS is indexed by style: NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3. Its order must match
     * those Typeface constants.
     */
    private static final String[] CUTS = {"Regular", "Bold", "Italic", "BoldItalic"};

    private final Map<String, Typeface> loaded = new HashMap<>();
    /**
     * The listing is read lazily, once, on the first call that has assets.
     */
    private Map<String, String> shipped;

    @NonNull
    Typeface typeface(@Nullable AssetManager assets, @Nullable String family,
                      boolean bold, boolean italic) {
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        String name = family == null ? "" : family.trim();
        // Without assets nothing is cached, so a later call with assets still finds the bundle.
        if (assets == null) return platform(name, style);
        // The key is lower-cased, so "Arial" and "arial" share an entry, for example "arial#1".
        // Fallbacks are cached too, so a miss is never retried.
        String key = name.toLowerCase(Locale.US) + '#' + style;
        Typeface cached = loaded.get(key);
        if (cached == null) {
            cached = bundled(assets, name, style);
            if (cached == null) cached = platform(name, style);
            loaded.put(key, cached);
        }
        return cached;
    }

    @Nullable
    private Typeface bundled(@NonNull AssetManager assets, @NonNull String family, int style) {
        // File names keep only the letters and digits of a face name: "Calibri Light" is CalibriLight.
        String stem = family.replaceAll("[^A-Za-z0-9]", "");
        // A name with no letters or digits has no bundled file and falls back to the platform.
        if (stem.isEmpty()) return null;
        Typeface exact = fromAsset(assets, stem + '-' + CUTS[style] + ".ttf");
        if (exact != null) return exact;
        // For NORMAL the exact lookup already tried Regular, so it is not looked up again.
        Typeface regular = style == Typeface.NORMAL
                ? null : fromAsset(assets, stem + "-Regular.ttf");
        try {
            // The missing cut is synthesised from Regular.
            return regular == null ? null : Typeface.create(regular, style);
        } catch (RuntimeException unsupported) {
            return null;
        }
    }

    @Nullable
    private Typeface fromAsset(@NonNull AssetManager assets, @NonNull String fileName) {
        // The listing map makes the lookup case-insensitive and returns the asset's real name.
        String asset = shippedFiles(assets).get(fileName.toLowerCase(Locale.US));
        if (asset == null) return null;
        try {
            return Typeface.createFromAsset(assets, DIRECTORY + '/' + asset);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** Lower-cased file name to asset name: face names match without regard to case. */
    @NonNull
    private Map<String, String> shippedFiles(@NonNull AssetManager assets) {
        if (shipped == null) {
            shipped = new HashMap<>();
            try {
                String[] files = assets.list(DIRECTORY);
                if (files != null) {
                    for (String file : files) shipped.put(file.toLowerCase(Locale.US), file);
                }
            } catch (IOException | RuntimeException unreadable) {
                // No listing means no bundled fonts; every face comes from the platform.
            }
        }
        return shipped;
    }

    @NonNull
    private static Typeface platform(@NonNull String family, int style) {
        try {
            // An empty family uses the platform default for the style.
            Typeface result = family.isEmpty()
                    ? Typeface.defaultFromStyle(style) : Typeface.create(family, style);
            return result == null ? Typeface.DEFAULT : result;
        } catch (RuntimeException unavailable) {
            return Typeface.DEFAULT;
        }
    }
}
