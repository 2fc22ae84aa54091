package com.jalnotia.museumplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an uploaded web archive or self-contained HTML file into a player bundle:
 * the files are stored under {@code web/} and described by a {@code manifest.json}
 * with one HTML item and SHA-256 integrity entries.
 *
 * <p>The zip-entry policy, the entry planning and the manifest shape all live here,
 * so a caller only needs {@link #repackage} or {@link #wrapSingleHtml}.
 */
public final class WebBundleArchive {

    /** Every archive entry an uploaded web bundle keeps is served under this prefix. */
    public static final String WEB_PREFIX = "web/";

    /** The id of the single manifest item a web bundle exposes. */
    static final String ITEM_ID = "htmlbundle";

    /** The default name of the entry document. */
    public static final String DEFAULT_ENTRY = "index.html";

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int UNIX_FILE_TYPE_MASK = 0170000;
    private static final int UNIX_SYMLINK = 0120000;
    private static final int UNSIGNED_16 = 0xffff;
    private static final long UNSIGNED_32 = 0xffffffffL;

    /** The envelope an untrusted archive must fit inside to be converted. */
    public static final Limits DEFAULT = new Limits(
            2_000, // maxEntries
            64L * 1024 * 1024, // maxEntryBytes
            128L * 1024 * 1024, // maxTotalBytes
            100, // maxCompressionRatio
            1024 * 1024, // ratioFloorBytes (below this, ratios are not judged)
            512, // maxPathLength
            24); // maxPathDepth

    /**
     * Returns the archive path of the entry document under {@link #WEB_PREFIX}.
     *
     * @param entryName the document to serve, relative to the uploaded root (no leading slash)
     * @return the document path within the bundle, defaulting to index.html
     */
    public static String entrySource(String entryName) {
        return WEB_PREFIX + (entryName == null || entryName.isEmpty() ? DEFAULT_ENTRY : entryName);
    }

    private WebBundleArchive() {
    }

    /**
     * Converts an uploaded ZIP into a bundle written to outputFile.
     *
     * @param entryName the named HTML document to serve, relative and containing no '..'
     */
    public static void repackage(File source, File outputFile, String bundleId, String bundleTitle,
            String entryName) throws IOException, JSONException {
        repackage(source, outputFile, bundleId, bundleTitle, entryName, DEFAULT);
    }

    /**
     * @param entryName the named HTML document to serve, relative and containing no '..'
     */
    static void repackage(File source, File outputFile, String bundleId, String bundleTitle,
            String entryName, Limits limits) throws IOException, JSONException {
        if (source == null || !source.isFile()) {
            throw new IOException("Web bundle archive is missing");
        }
        entryName = requireEntryName(entryName, limits);
        try {
            // Symlink entries are refused before the archive is opened as a ZipFile.
            rejectSymlinkEntries(source);
            try (ZipFile zip = new ZipFile(source)) {
                List<Planned> entries = plan(zip, entryName, limits);
                try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile))) {
                    JSONArray integrity = copyEntries(zip, zos, entries, limits, source.length());
                    writeManifest(zos, bundleId, bundleTitle, entryName, integrity);
                }
            }
        } catch (Throwable t) {
            if (outputFile != null) {
                outputFile.delete();
            }
            throw t;
        }
    }

    /**
     * Wraps an uploaded self-contained {@code .html} file as the bundle's only entry.
     * Streams the file once, folding the integrity SHA-256 over the same bytes it
     * copies.
     *
     * @param entryName the named HTML document to serve, relative and containing no '..'
     */
    public static void wrapSingleHtml(File source, File outputFile, String bundleId,
            String bundleTitle, String entryName) throws IOException, JSONException {
        wrapSingleHtml(source, outputFile, bundleId, bundleTitle, entryName, DEFAULT);
    }

    /**
     * @param entryName the named HTML document to serve, relative and containing no '..'
     */
    static void wrapSingleHtml(File source, File outputFile, String bundleId, String bundleTitle,
            String entryName, Limits limits) throws IOException, JSONException {
        entryName = requireEntryName(entryName, limits);
        if (source == null || !source.isFile()) {
            throw new IOException("Self-contained HTML upload is missing");
        }
        // An empty file would produce a bundle whose only document has no content, so it is
        // refused before any output is created.
        if (source.length() == 0L) {
            throw new IOException("Self-contained HTML upload is empty");
        }
        // The size is checked before streaming; unlike archives, no ratio check applies because
        // the bytes are stored exactly as uploaded.
        if (source.length() > limits.maxEntryBytes) {
            throw new IOException("Self-contained HTML upload exceeds the per-file limit");
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile))) {
            zos.putNextEntry(new ZipEntry(entrySource(entryName)));
            MessageDigest digest = newDigest();
            byte[] buffer = new byte[32 * 1024];
            try (InputStream in = new FileInputStream(source)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, n);
                    zos.write(buffer, 0, n);
                }
            }
            zos.closeEntry();
            JSONArray integrity = new JSONArray();
            integrity.put(new JSONObject().put("source", entrySource(entryName))
                    .put("sha256", hex(digest.digest())));
            writeManifest(zos, bundleId, bundleTitle, entryName, integrity);
        } catch (Throwable t) {
            if (outputFile != null) {
                outputFile.delete();
            }
            throw t;
        }
    }

    /**
     * Plans where each kept entry goes under {@code web/}. A ZIP can either hold the
     * files at its root or inside a single wrapper folder with the entry inside it.
     */
    private static List<Planned> plan(ZipFile zip, String entryName, Limits limits) throws IOException {
        List<Planned> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> topLevel = new LinkedHashSet<>();
        boolean everyFileNested = true;
        int total = 0;
        for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
            ZipEntry entry = it.nextElement();
            // Entries skipped below still count here, so an archive stuffed with directories or
            // metadata files is stopped at four times the kept-entry limit (8,000 by default).
            if (++total > limits.maxEntries * 4) {
                throw new IOException("Web bundle has implausibly many ZIP entries");
            }
            String name = safeEntryPath(entry.getName(), limits);
            if (entry.isDirectory() || name.startsWith("__MACOSX/") || name.endsWith("/.DS_Store")
                    || ".DS_Store".equals(name)) {
                continue;
            }
            // Names are compared case-insensitively because two entries that differ only in case
            // would overwrite each other on a case-insensitive file system.
            if (!seen.add(name.toLowerCase(Locale.US))) {
                throw new IOException("Web bundle contains a duplicate entry: " + name);
            }
            // getSize is the declared size and may be -1 when unknown; the real byte count is
            // enforced again while copying.
            if (entry.getSize() > limits.maxEntryBytes) {
                throw new IOException("Web bundle entry exceeds the per-file limit: " + name);
            }
            if (entries.size() >= limits.maxEntries) {
                throw new IOException("Web bundle has more than " + limits.maxEntries + " ZIP entries");
            }
            int slash = name.indexOf('/');
            if (slash < 0) {
                everyFileNested = false;
            } else {
                topLevel.add(name.substring(0, slash));
            }
            entries.add(new Planned(entry, name));
        }
        if (entries.isEmpty()) {
            throw new IOException("Web bundle contains no files");
        }
        // The returned prefix is either empty or the one wrapper folder, and every kept entry is
        // stripped of it; a wrapper only qualifies when no file sits at the root.
        String base = rootPrefix(entries, topLevel, everyFileNested, entryName);
        for (Planned p : entries) {
            p.target = WEB_PREFIX + p.relative.substring(base.length());
        }
        return entries;
    }

    private static String rootPrefix(List<Planned> entries, Set<String> topLevel,
            boolean everyFileNested, String entryName) throws IOException {
        for (Planned p : entries) {
            // A document at the root wins even if every other file is inside one folder.
            if (entryName.equals(p.relative)) {
                return "";
            }
        }
        // With files at the root or in several folders, there is no single wrapper to strip, so
        // the entry must exist at the root.
        if (everyFileNested && topLevel.size() == 1) {
            String prefix = topLevel.iterator().next() + "/";
            for (Planned p : entries) {
                if ((prefix + entryName).equals(p.relative)) {
                    return prefix;
                }
            }
        }
        throw new IOException("Web bundle has no " + entryName + " at its root");
    }

    private static String requireEntryName(String entryName, Limits limits) throws IOException {
        if (entryName == null || entryName.trim().isEmpty()) {
            entryName = DEFAULT_ENTRY;
        } else {
            entryName = entryName.trim();
        }
        // The entry name goes through the same path rules as archive entries, so it is trimmed,
        // stripped of trailing slashes and has backslashes turned into slashes before comparison.
        String safeName = safeEntryPath(entryName, limits);
        if (!safeName.toLowerCase(Locale.US).endsWith(".html")
                && !safeName.toLowerCase(Locale.US).endsWith(".htm")) {
            throw new IOException("Web bundle entry must be an HTML document: " + entryName);
        }
        return safeName;
    }

    /** Copies the planned entries, folding their integrity digests over the same bytes. */
    private static JSONArray copyEntries(ZipFile zip, ZipOutputStream zos, List<Planned> entries,
            Limits limits, long archiveBytes) throws IOException, JSONException {
        JSONArray integrity = new JSONArray();
        byte[] buffer = new byte[32 * 1024];
        long written = 0L;
        for (Planned planned : entries) {
            MessageDigest digest = newDigest();
            zos.putNextEntry(new ZipEntry(planned.target));
            long entryWritten = 0L;
            try (InputStream in = zip.getInputStream(planned.entry)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Limits are checked on the bytes actually inflated, not the declared sizes,
                    // so a header that understates its size still stops here.
                    entryWritten += n;
                    written += n;
                    if (entryWritten > limits.maxEntryBytes) {
                        throw new IOException("Web bundle entry exceeds the per-file limit: "
                                + planned.relative);
                    }
                    // The total counts every kept entry copied so far; with default limits, 128
                    // MiB across all files.
                    if (written > limits.maxTotalBytes) {
                        throw new IOException("Web bundle exceeds the total extracted size limit");
                    }
                    digest.update(buffer, 0, n);
                    zos.write(buffer, 0, n);
                }
            }
            zos.closeEntry();
            long compressed = planned.entry.getCompressedSize();
            // A compressed size of zero or -1 (unknown) would break the division, so the per-entry
            // ratio is only judged when it is positive.
            if (compressed > 0L) {
                requireSaneRatio(entryWritten, compressed, limits, planned.relative);
            }
            integrity.put(new JSONObject().put("source", planned.target)
                    .put("sha256", hex(digest.digest())));
        }
        // The whole-archive ratio compares all extracted bytes with the uploaded file size,
        // catching many small entries that each stay under the per-entry floor.
        if (archiveBytes > 0L) {
            requireSaneRatio(written, archiveBytes, limits, "archive");
        }
        return integrity;
    }

    static void requireSaneRatio(long expanded, long onDisk, Limits limits, String subject)
            throws IOException {
        // Small outputs are never judged: with the default 1 MiB floor, a 900 KiB file compressed
        // to 1 KiB passes although its ratio is 900:1.
        if (expanded <= limits.ratioFloorBytes) {
            return;
        }
        // Integer division rounds down, so with a limit of 100 a 2 MiB entry compressed to 20,000
        // bytes gives 104 and fails, while 20,800 bytes gives 100 and passes.
        if (expanded / onDisk > limits.maxCompressionRatio) {
            throw new IOException("Web bundle compression ratio exceeds "
                    + limits.maxCompressionRatio + ":1 at " + subject);
        }
    }

    private static void writeManifest(ZipOutputStream zos, String bundleId, String bundleTitle,
            String entryName, JSONArray integrity) throws IOException, JSONException {
        // A web bundle disallows user navigation and hides on-screen controls by default.
        JSONObject defaults = new JSONObject()
                .put("orientation", "auto")
                .put("stretchMode", "contain")
                .put("background", "#000000")
                .put("allowUserNavigation", false)
                .put("showControls", false);
        JSONObject item = new JSONObject()
                .put("id", ITEM_ID)
                .put("type", "html")
                .put("source", entrySource(entryName))
                .put("durationMs", 0)
                .put("autoplay", true)
                .put("autoplayAudio", true)
                .put("advanceOnVideoEnd", false)
                .put("loop", false);
        JSONObject manifest = new JSONObject()
                .put("version", 1)
                .put("schemaVersion", "museum-player-bundle/v1")
                .put("bundleId", safeIdentifier(bundleId))
                .put("entryItemId", ITEM_ID)
                .put("defaults", defaults)
                .put("items", new JSONArray().put(item))
                .put("integrity", new JSONObject().put("algorithm", "sha256").put("entries", integrity));
        String title = safeTitle(bundleTitle);
        if (title != null) {
            manifest.put("title", title);
        }
        zos.putNextEntry(new ZipEntry("manifest.json"));
        zos.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * Rejects every way an entry name can escape the {@code web/} prefix: absolute
     * paths, up-traversal, drive or stream spellings, NUL bytes, over-depth nesting,
     * and over-length names. Backslashes are treated as separators. Returns the
     * accepted relative path.
     */
    static String safeEntryPath(String name, Limits limits) throws IOException {
        if (name == null || name.isEmpty()) {
            throw new IOException("Web bundle contains an empty ZIP entry name");
        }
        if (name.length() > limits.maxPathLength) {
            throw new IOException("Web bundle ZIP entry name is too long");
        }
        if (name.indexOf('\0') >= 0) {
            throw new IOException("Web bundle ZIP entry name contains a NUL");
        }
        // Backslashes become separators before any check, so "..\\x" is caught as up-traversal
        // just like "../x".
        String relative = name.replace('\\', '/');
        // Trailing slashes are dropped so directory entries produce the same path as their files
        // would use.
        while (relative.endsWith("/")) {
            relative = relative.substring(0, relative.length() - 1);
        }
        if (relative.isEmpty()) {
            throw new IOException("Web bundle contains a root ZIP directory entry");
        }
        if (relative.startsWith("/")) {
            throw new IOException("Web bundle ZIP entry is an absolute path: " + name);
        }
        // The limit -1 keeps empty segments, so "a//b" is refused instead of being collapsed.
        String[] segments = relative.split("/", -1);
        if (segments.length > limits.maxPathDepth) {
            throw new IOException("Web bundle ZIP entry is nested too deeply: " + name);
        }
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                throw new IOException("Web bundle ZIP entry escapes its root: " + name);
            }
            // A colon anywhere in a segment is refused, covering Windows drive letters such as
            // "C:" and alternate data stream names.
            if (segment.indexOf(':') >= 0) {
                throw new IOException("Web bundle ZIP entry names a drive or stream: " + name);
            }
        }
        // Returns the path rejoined with forward slashes and no trailing slash.
        return String.join("/", segments);
    }

    /**
     * Reads the central directory directly and refuses any entry whose Unix mode
     * marks it as a symbolic link. Archives without a findable end-of-central-directory
     * record, ZIP64 archives and out-of-bounds or oversized central directories are
     * refused too.
     */
    static void rejectSymlinkEntries(File source) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(source, "r")) {
            long length = raf.length();
            if (length < 22) {
                throw new IOException("Web bundle archive is truncated");
            }
            // The end-of-central-directory record is 22 bytes plus a comment of up to 65535 bytes,
            // so a tail of 66000 bytes always contains it when the file has one.
            int window = (int) Math.min(length, 66000L);
            byte[] tail = new byte[window];
            raf.seek(length - window);
            raf.readFully(tail);
            int eocd = -1;
            // Scans backwards from the last position a 22-byte record fits, so the record nearest
            // the end wins if the comment happens to contain the signature bytes.
            for (int i = window - 22; i >= 0; i--) {
                if (readInt(tail, i) == EOCD_SIGNATURE) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("Web bundle is not a readable ZIP archive");
            }
            // Offsets 12 and 16 of the record hold the central directory size and start offset;
            // masking keeps them as unsigned 32-bit values instead of negative ints.
            long size = readInt(tail, eocd + 12) & UNSIGNED_32;
            long offset = readInt(tail, eocd + 16) & UNSIGNED_32;
            // An all-ones size or offset is the ZIP64 marker, meaning the real values live in a
            // record this scan does not read.
            if (offset == UNSIGNED_32 || size == UNSIGNED_32) {
                throw new IOException("Web bundle uses ZIP64, which this player does not accept");
            }
            // Both the zero-size check and the bounds check run before the allocation, so a forged
            // size can never make the read run past the file or request a negative array.
            if (size <= 0 || offset + size > length) {
                throw new IOException("Web bundle central directory is out of bounds");
            }
            if (size > 8L * 1024 * 1024) {
                throw new IOException("Web bundle central directory is implausibly large");
            }
            byte[] central = new byte[(int) size];
            raf.seek(offset);
            raf.readFully(central);
            int pos = 0;
            // Each fixed central header is 46 bytes; the loop stops at the first block without the
            // central signature, so trailing bytes after the last header are ignored rather than
            // rejected.
            while (pos + 46 <= central.length && readInt(central, pos) == CENTRAL_SIGNATURE) {
                int nameLength = readShort(central, pos + 28);
                int extraLength = readShort(central, pos + 30);
                int commentLength = readShort(central, pos + 32);
                int externalAttributes = readInt(central, pos + 38);
                // The high 16 bits of the external attributes carry the Unix st_mode; only the
                // file-type bits are compared, so permission bits never affect the match.
                if ((externalAttributes >>> 16 & UNIX_FILE_TYPE_MASK) == UNIX_SYMLINK) {
                    // The name length comes from the archive, so it is clamped to the buffer to
                    // keep the message from reading past the end.
                    int nameEnd = Math.min(central.length, pos + 46 + nameLength);
                    String entryName = new String(central, pos + 46,
                            Math.max(0, nameEnd - pos - 46), StandardCharsets.UTF_8);
                    throw new IOException("Web bundle contains a symbolic link entry: " + entryName);
                }
                // Advances over the variable name, extra and comment fields to the next fixed
                // header.
                pos += 46 + nameLength + extraLength + commentLength;
            }
        }
    }

    /**
     * ZIP fields are little-endian.
     */
    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8)
                | ((b[offset + 2] & 0xff) << 16) | ((b[offset + 3] & 0xff) << 24);
    }

    private static int readShort(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
    }

    static MessageDigest newDigest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
    }

    static String hex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            out[i * 2] = digits[v >>> 4];
            out[i * 2 + 1] = digits[v & 0x0f];
        }
        return new String(out);
    }

    /**
     * Cleans a producer-supplied bundle id down to the player's safe character set,
     * making sure it starts with a letter or digit.
     */
    static String safeIdentifier(String value) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes a hyphen, so
        // "my bundle!" turns into "my-bundle-".
        String cleaned = (value == null ? "" : value).replaceAll("[^A-Za-z0-9._-]", "-");
        // A null, empty or punctuation-led id gets a "w" prefix, so "" becomes "w" and ".x"
        // becomes "w.x".
        if (cleaned.isEmpty()
                || !Character.isLetterOrDigit(cleaned.charAt(0))) {
            cleaned = "w" + cleaned;
        }
        // The cap applies after the prefix, so the result is at most 128 characters.
        return cleaned.length() > 128 ? cleaned.substring(0, 128) : cleaned;
    }

    private static String safeTitle(String title) {
        if (title == null) {
            return null;
        }
        // Line breaks become spaces so the title stays on one line; an all-blank title is left out
        // of the manifest.
        title = title.replace('\r', ' ').replace('\n', ' ').trim();
        if (title.isEmpty()) {
            return null;
        }
        return title.length() > 1024 ? title.substring(0, 1024) : title;
    }

    /** The envelope an untrusted archive must fit inside to be converted. */
    public static final class Limits {
        public final int maxEntries;
        public final long maxEntryBytes;
        public final long maxTotalBytes;
        public final long maxCompressionRatio;
        public final long ratioFloorBytes;
        public final int maxPathLength;
        public final int maxPathDepth;

        public Limits(int maxEntries, long maxEntryBytes, long maxTotalBytes,
                long maxCompressionRatio, long ratioFloorBytes, int maxPathLength, int maxPathDepth) {
            this.maxEntries = maxEntries;
            this.maxEntryBytes = maxEntryBytes;
            this.maxTotalBytes = maxTotalBytes;
            this.maxCompressionRatio = maxCompressionRatio;
            this.ratioFloorBytes = ratioFloorBytes;
            this.maxPathLength = maxPathLength;
            this.maxPathDepth = maxPathDepth;
        }
    }

    private static final class Planned {
        final ZipEntry entry;
        final String relative;
        String target;

        Planned(ZipEntry entry, String relative) {
            this.entry = entry;
            this.relative = relative;
        }
    }
}
