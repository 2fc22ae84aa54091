package com.jalnotia.museumplayer;

import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content bundle: a ZIP with the item files and a root {@code manifest.json}, extracted into a
 * runtime directory and checked against the manifest's SHA-256 integrity entries.
 *
 * <p>The manifest is the {@code museum-player-bundle/v1} document that
 * {@link WebBundleArchive} writes; album bundles use the same schema:
 * <pre>
 * { "schemaVersion": "museum-player-bundle/v1",          required
 *   "entryItemId": "…",                                   optional, else the first item
 *   "defaults": { any item setting below },               optional
 *   "items": [ {                                          at least one
 *       "id": "…",             required; letters, digits, '.', '_', '-', starting with a letter
 *                              or digit (what WebBundleArchive.safeIdentifier keeps); unique
 *       "type": "image" | "video" | "html" | "pptx" | "web",            required
 *       "source": "path/in/zip",   every type but web; a file listed in integrity
 *       "url": "https://…",        web only, loaded as is
 *       "nextItemId": "…",         optional; the item that follows this one
 *       settings, each from the item, else from defaults, else the value in brackets:
 *       "durationMs" (0; above 0 advances after that many ms), "autoplay" (true),
 *       "autoplayAudio" (false), "loop" (false), "advanceOnVideoEnd" (false),
 *       "showControls" (true), "allowUserNavigation" (true),
 *       "orientation" "auto" | "portrait" | "landscape" (auto),
 *       "stretchMode" "contain" | "cover" | "fill" (contain),
 *       "background" "#rrggbb" | "#aarrggbb" (#000000), "borderColor" (#000000),
 *       "borderWidthDp" (0, none), "borderRadiusDp" (0) } ],
 *   "integrity": { "algorithm": "sha256",
 *                  "entries": [ { "source": "path/in/zip", "sha256": "64 hex" } ] } }
 * </pre>
 * Every file in the ZIP except {@code manifest.json} must have an integrity entry, and every
 * integrity entry must name a file in the ZIP. Other keys ({@code version}, {@code bundleId},
 * {@code title}) are ignored. Entry names follow {@link WebBundleArchive#safeEntryPath}, symlink
 * entries are refused, and sizes stay inside {@link #LIMITS}.
 */
final class ContentBundle {

    /**
     * The lowercase names are the manifest's "type" values, matched by named().
     */
    enum Type { IMAGE, VIDEO, HTML, PPTX, WEB }

    enum StretchMode { CONTAIN, COVER, FILL }

    enum Orientation { AUTO, PORTRAIT, LANDSCAPE }

    private static final String SCHEMA_VERSION = "museum-player-bundle/v1";
    private static final String MANIFEST = "manifest.json";

    /** Album media are larger than web files, so entries get more room than the web default. */
    private static final WebBundleArchive.Limits LIMITS = new WebBundleArchive.Limits(
            2_000, // maxEntries
            512L * 1024 * 1024, // maxEntryBytes
            1024L * 1024 * 1024, // maxTotalBytes
            100, // maxCompressionRatio
            1024 * 1024, // ratioFloorBytes
            512, // maxPathLength
            24); // maxPathDepth

    /**
     * 8 MiB (8,388,608 bytes), checked against the extracted file before the whole manifest is
     * read into memory.
     */
    private static final long MAX_MANIFEST_BYTES = 8L * 1024 * 1024;

    private ContentBundle() {
    }

    /** A loaded bundle, extracted into {@link #directory}. */
    static final class Bundle {
        /**
         * This is the root passed to load(), emptied and refilled by it.
         */
        final File directory;
        /** The integrity-checked paths inside the bundle, such as {@code web/index.html}. */
        final Set<String> extractedFiles;
        final List<Item> items;
        private final String entryItemId;

        private Bundle(File directory, Set<String> extractedFiles, List<Item> items, String entryItemId) {
            this.directory = directory;
            this.extractedFiles = extractedFiles;
            this.items = items;
            this.entryItemId = entryItemId;
        }

        /** The declared entry item, or null when none is declared or it is not in the list. */
        Item entryItem() {
            // entryItemId is not checked against the items at load time, so an id that names no
            // item gives null here rather than failing the load.
            return entryItemId == null ? null : itemById(entryItemId);
        }

        /**
         * Linear scan in manifest order; ids are unique after load(), so at most one item matches.
         */
        Item itemById(String id) {
            for (Item item : items) {
                if (item.id.equals(id)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Filled by item(). A WEB item has only remoteUrl, and the other types have only source and
     * sourceFile.
     */
    static final class Item {
        String id;
        Type type;
        String source;
        File sourceFile;
        String remoteUrl;
        String nextItemId;
        long durationMs;
        boolean autoplay;
        boolean autoplayAudio;
        boolean loop;
        boolean advanceOnVideoEnd;
        boolean showControls;
        boolean allowUserNavigation;
        StretchMode stretchMode;
        Orientation orientation;
        Style style;
    }

    /**
     * The colour ints are ARGB values from Color.parseColor, and the hex strings are kept as the
     * manifest wrote them.
     */
    static final class Style {
        int backgroundColor;
        int borderColor;
        float borderRadiusDp;
        float borderWidthDp;
        String backgroundHex;
        String borderColorHex;
    }

    /**
     * Empties root, extracts input into it and reads the manifest.
     *
     * @throws IOException or JSONException when the archive or its manifest breaks a rule above
     */
    static Bundle load(File input, File root) throws IOException, JSONException {
        // The root must be emptied first so that files from an earlier bundle never sit beside the
        // new ones. If the delete leaves root behind, mkdirs returns false and the load stops
        // here.
        deleteTree(root);
        if (!root.mkdirs()) {
            throw new IOException("bundle directory cannot be created");
        }
        Map<String, String> hashes = extract(input, root);
        // The manifest must be an actual file entry: checking the hashes map rules out a directory
        // named manifest.json or a missing one.
        if (!hashes.containsKey(MANIFEST)) {
            throw new IOException("bundle has no " + MANIFEST);
        }
        File manifestFile = new File(root, MANIFEST);
        if (manifestFile.length() > MAX_MANIFEST_BYTES) {
            throw new IOException(MANIFEST + " is too large");
        }
        JSONObject manifest = new JSONObject(new String(
                Files.readAllBytes(manifestFile.toPath()), StandardCharsets.UTF_8));
        // optString gives "" for a missing key, so an absent schemaVersion fails here too.
        if (!SCHEMA_VERSION.equals(manifest.optString("schemaVersion"))) {
            throw new IOException("bundle schemaVersion is not " + SCHEMA_VERSION);
        }
        // Verification runs before the items are read, because item() accepts only sources in the
        // verified set.
        Set<String> verified = verify(manifest.getJSONObject("integrity"), hashes);
        JSONObject defaults = manifest.optJSONObject("defaults");
        if (defaults == null) {
            defaults = new JSONObject();
        }
        JSONArray array = manifest.getJSONArray("items");
        if (array.length() == 0) {
            throw new IOException("bundle has no items");
        }
        List<Item> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // Items keep manifest order; the id set makes a repeated id fail the whole load.
        for (int i = 0; i < array.length(); i++) {
            Item item = item(array.getJSONObject(i), defaults, root, verified);
            if (!ids.add(item.id)) {
                throw new IOException("bundle item id is repeated: " + item.id);
            }
            items.add(item);
        }
        // isNull is true both for an absent key and for JSON null.
        String entry = manifest.isNull("entryItemId") ? null : manifest.getString("entryItemId");
        return new Bundle(root, Collections.unmodifiableSet(verified),
                Collections.unmodifiableList(items), entry);
    }

    /** Extracts every file entry and returns its SHA-256 by bundle path. */
    private static Map<String, String> extract(File input, File root) throws IOException {
        // Symlink entries are refused before anything is written under root.
        WebBundleArchive.rejectSymlinkEntries(input);
        Map<String, String> hashes = new HashMap<>();
        Set<String> seen = new HashSet<>();
        byte[] buffer = new byte[32 * 1024];
        long written = 0L;
        int count = 0;
        try (ZipFile zip = new ZipFile(input)) {
            for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
                ZipEntry entry = it.nextElement();
                // Directory entries count towards maxEntries as well, and they are counted before
                // their name is checked.
                if (++count > LIMITS.maxEntries) {
                    throw new IOException("bundle has more than " + LIMITS.maxEntries + " entries");
                }
                // Directory names go through safeEntryPath too, so a bad directory entry fails
                // even though nothing is written for it.
                String name = WebBundleArchive.safeEntryPath(entry.getName(), LIMITS);
                if (entry.isDirectory()) {
                    continue;
                }
                // Names are compared case-folded, so "A.png" and "a.png" are refused together. On
                // a case-insensitive file system one would otherwise overwrite the other after
                // being hashed.
                if (!seen.add(name.toLowerCase(Locale.US))) {
                    throw new IOException("bundle contains a duplicate entry: " + name);
                }
                File target = new File(root, name);
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("bundle entry cannot be extracted: " + name);
                }
                MessageDigest digest = WebBundleArchive.newDigest();
                long entryWritten = 0L;
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    // The limits count the bytes actually read, not the sizes the ZIP header
                    // declares. A chunk that would pass either limit is refused before it is
                    // written.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        entryWritten += n;
                        written += n;
                        if (entryWritten > LIMITS.maxEntryBytes) {
                            throw new IOException("bundle entry exceeds the per-file limit: " + name);
                        }
                        if (written > LIMITS.maxTotalBytes) {
                            throw new IOException("bundle exceeds the total extracted size limit");
                        }
                        digest.update(buffer, 0, n);
                        out.write(buffer, 0, n);
                    }
                }
                // getCompressedSize is -1 when unknown, and 0 cannot serve as a ratio divisor, so
                // the per-entry ratio check is skipped in both cases.
                if (entry.getCompressedSize() > 0L) {
                    WebBundleArchive.requireSaneRatio(
                            entryWritten, entry.getCompressedSize(), LIMITS, name);
                }
                // The hash covers exactly the bytes written to disk.
                hashes.put(name, WebBundleArchive.hex(digest.digest()));
            }
        }
        // The whole-archive ratio uses the ZIP file's length as the compressed size.
        if (input.length() > 0L) {
            WebBundleArchive.requireSaneRatio(written, input.length(), LIMITS, "archive");
        }
        return hashes;
    }

    /** Matches the integrity entries to the extracted files; returns the verified paths. */
    private static Set<String> verify(JSONObject integrity, Map<String, String> hashes)
            throws IOException, JSONException {
        // getString throws JSONException when the key is absent.
        if (!"sha256".equals(integrity.getString("algorithm"))) {
            throw new IOException("bundle integrity algorithm is not sha256");
        }
        JSONArray entries = integrity.getJSONArray("entries");
        Set<String> verified = new HashSet<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String source = WebBundleArchive.safeEntryPath(entry.getString("source"), LIMITS);
            // manifest.json cannot carry its own hash, so an integrity entry naming it is refused
            // as missing.
            String actual = MANIFEST.equals(source) ? null : hashes.get(source);
            if (actual == null) {
                throw new IOException("bundle integrity names a missing file: " + source);
            }
            // Only the declared hash is lowercased; the computed one is compared as hex returns
            // it.
            if (!actual.equals(entry.getString("sha256").toLowerCase(Locale.US))) {
                throw new IOException("bundle file fails its integrity check: " + source);
            }
            // A repeated integrity entry for the same file passes if its hash matches.
            verified.add(source);
        }
        // This second pass enforces the reverse rule: every extracted file except the manifest
        // must be listed.
        for (String name : hashes.keySet()) {
            if (!MANIFEST.equals(name) && !verified.contains(name)) {
                throw new IOException("bundle file has no integrity entry: " + name);
            }
        }
        return verified;
    }

    private static Item item(JSONObject json, JSONObject defaults, File root, Set<String> verified)
            throws IOException, JSONException {
        Item item = new Item();
        item.id = json.getString("id");
        // The id must come through safeIdentifier unchanged. Anything the sanitiser would alter is
        // refused, not rewritten.
        if (!item.id.equals(WebBundleArchive.safeIdentifier(item.id))) {
            throw new IOException("bundle item id is not a safe identifier: " + item.id);
        }
        item.type = named(Type.values(), json.getString("type"));
        if (item.type == Type.WEB) {
            // The url is only required to be present here.
            item.remoteUrl = json.getString("url");
        } else {
            item.source = WebBundleArchive.safeEntryPath(json.getString("source"), LIMITS);
            // The verified set never holds manifest.json or an unlisted file, so an item can point
            // only at an integrity-checked file.
            if (!verified.contains(item.source)) {
                throw new IOException("bundle item source is not in the bundle: " + item.source);
            }
            item.sourceFile = new File(root, item.source);
        }
        item.nextItemId = json.isNull("nextItemId") ? null : json.getString("nextItemId");
        // Each setting comes from the item when it has the key, else from the defaults.
        JSONObject settings = new JSONObject(defaults.toString());
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            settings.put(key, json.get(key));
        }
        // getLong throws on a non-numeric value, so a bad durationMs fails the load.
        item.durationMs = settings.has("durationMs") ? settings.getLong("durationMs") : 0L;
        item.autoplay = flag(settings, "autoplay", true);
        item.autoplayAudio = flag(settings, "autoplayAudio", false);
        item.loop = flag(settings, "loop", false);
        item.advanceOnVideoEnd = flag(settings, "advanceOnVideoEnd", false);
        item.showControls = flag(settings, "showControls", true);
        item.allowUserNavigation = flag(settings, "allowUserNavigation", true);
        item.stretchMode = named(StretchMode.values(), settings.optString("stretchMode", "contain"));
        item.orientation = named(Orientation.values(), settings.optString("orientation", "auto"));
        Style style = new Style();
        // The regex refuses colour names such as "red", which Color.parseColor would otherwise
        // accept. Eight digits are read as alpha first.
        style.backgroundHex = settings.optString("background", "#000000");
        style.backgroundColor = color(style.backgroundHex);
        style.borderColorHex = settings.optString("borderColor", "#000000");
        style.borderColor = color(style.borderColorHex);
        style.borderWidthDp = settings.has("borderWidthDp")
                ? (float) settings.getDouble("borderWidthDp") : 0f;
        style.borderRadiusDp = settings.has("borderRadiusDp")
                ? (float) settings.getDouble("borderRadiusDp") : 0f;
        item.style = style;
        return item;
    }

    private static boolean flag(JSONObject settings, String key, boolean fallback)
            throws JSONException {
        return settings.has(key) ? settings.getBoolean(key) : fallback;
    }

    /** Enum values are spelled as their lowercase names. */
    private static <E extends Enum<E>> E named(E[] values, String value) throws IOException {
        // The value is not lowercased, so "Image" is unknown while "image" matches.
        for (E candidate : values) {
            if (candidate.name().toLowerCase(Locale.US).equals(value)) {
                return candidate;
            }
        }
        throw new IOException("bundle value is unknown: " + value);
    }

    private static int color(String hex) throws IOException {
        if (!hex.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})")) {
            throw new IOException("bundle colour is not #rrggbb or #aarrggbb: " + hex);
        }
        return Color.parseColor(hex);
    }

    private static void deleteTree(File file) {
        // A symlink is deleted itself but never followed, so emptying root cannot remove files
        // outside it.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // A failed delete is ignored here; load() notices it through mkdirs.
        file.delete();
    }
}
