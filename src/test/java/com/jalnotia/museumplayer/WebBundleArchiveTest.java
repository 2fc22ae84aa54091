package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric supplies Android's org.json, which the manifest is written with. */
@RunWith(RobolectricTestRunner.class)
public class WebBundleArchiveTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static final String PAGE = "<html><body>Hall A</body></html>";

    @Test
    public void repackageStripsTheWrapperFolderAndDescribesEveryFile() throws Exception {
        File source = zip("site/", null, "site/index.html", PAGE, "site/css/a.css", "body{}",
                "__MACOSX/site/._index.html", "x", "site/.DS_Store", "x");
        File out = new File(folder.getRoot(), "bundle.zip");
        WebBundleArchive.repackage(source, out, ".my bundle", " Hall\nA ", null);

        Map<String, byte[]> files = read(out);
        assertEquals(Arrays.asList("web/index.html", "web/css/a.css", "manifest.json"),
                new ArrayList<>(files.keySet()));
        assertEquals(PAGE, new String(files.get("web/index.html"), StandardCharsets.UTF_8));
        JSONObject manifest = manifest(files);
        assertEquals("w.my-bundle", manifest.getString("bundleId"));
        assertEquals("Hall A", manifest.getString("title"));
        JSONObject item = manifest.getJSONArray("items").getJSONObject(0);
        assertEquals(manifest.getString("entryItemId"), item.getString("id"));
        assertEquals("html", item.getString("type"));
        assertEquals("web/index.html", item.getString("source"));
        assertIntegrity(manifest, files, 2);
    }

    @Test
    public void entryDocumentDecidesTheRootAndMustBeHtml() throws Exception {
        // A document at the root wins although the other files share one folder.
        File out = new File(folder.getRoot(), "root.zip");
        WebBundleArchive.repackage(zip("index.html", PAGE, "site/index.html", "inner"), out,
                "b", null, "");
        assertEquals(Arrays.asList("web/index.html", "web/site/index.html", "manifest.json"),
                new ArrayList<>(read(out).keySet()));
        assertFalse(manifest(read(out)).has("title"));

        // A backslashed entry name is matched inside the single wrapper folder.
        WebBundleArchive.repackage(zip("wrap/pages/start.html", PAGE), out, "b", null,
                "pages\\start.html");
        assertEquals("web/pages/start.html", manifest(read(out))
                .getJSONArray("items").getJSONObject(0).getString("source"));

        refused("no index.html at its root", () -> WebBundleArchive.repackage(
                zip("a/index.html", PAGE, "b/x.css", "x"), out, "b", null, null));
        assertFalse(out.exists());
        refused("must be an HTML document", () -> WebBundleArchive.repackage(
                zip("app.js", "x"), out, "b", null, "app.js"));
    }

    @Test
    public void entryPathsThatCouldEscapeTheBundleAreRefused() throws Exception {
        WebBundleArchive.Limits limits = WebBundleArchive.DEFAULT;
        assertEquals("a/b/c", WebBundleArchive.safeEntryPath("a\\b/c/", limits));
        String[][] cases = {
                {"a\\..\\x.html", "escapes its root"},
                {"a//x.html", "escapes its root"},
                {"/x.html", "absolute path"},
                {"C:/x.html", "drive or stream"},
                {"a\0.html", "NUL"},
                {"/", "root ZIP directory"},
                {new String(new char[513]).replace('\0', 'a'), "too long"},
                {String.join("/", Collections.nCopies(25, "d")), "nested too deeply"},
        };
        for (String[] c : cases) {
            refused(c[1], () -> WebBundleArchive.safeEntryPath(c[0], limits));
        }
        File out = new File(folder.getRoot(), "evil.zip");
        refused("escapes its root", () -> WebBundleArchive.repackage(
                zip("index.html", PAGE, "../evil.html", "x"), out, "b", null, null));
        assertFalse(out.exists());
    }

    @Test
    public void symlinksAndUntrustworthyCentralDirectoriesAreRefused() throws Exception {
        File good = zip("link.html", PAGE);
        int central = readInt(good, -6);
        File out = new File(folder.getRoot(), "out.zip");
        refused("symbolic link entry: link.html", () -> WebBundleArchive.repackage(
                patch(good, central + 38, 0120777 << 16), out, "b", null, "link.html"));
        // Permission bits alone never match.
        WebBundleArchive.rejectSymlinkEntries(patch(good, central + 38, 0100777 << 16));

        refused("ZIP64", () -> WebBundleArchive.rejectSymlinkEntries(patch(good, -6, -1)));
        refused("out of bounds", () -> WebBundleArchive.rejectSymlinkEntries(
                patch(good, -6, (int) good.length())));
        File text = folder.newFile("notes.zip");
        Files.write(text.toPath(), new byte[100]);
        refused("not a readable ZIP", () -> WebBundleArchive.rejectSymlinkEntries(text));
        Files.write(text.toPath(), new byte[21]);
        refused("truncated", () -> WebBundleArchive.rejectSymlinkEntries(text));
    }

    @Test
    public void archivesOutsideTheLimitsAreRefusedAndLeaveNoOutput() throws Exception {
        File out = new File(folder.getRoot(), "out.zip");
        byte[] ten = new byte[10];
        refused("more than 2 ZIP entries", () -> repackage(limits(2, 100, 1000, 1000),
                zip("index.html", PAGE, "a.css", "x", "b.css", "x"), out));
        refused("implausibly many", () -> repackage(limits(1, 100, 1000, 1000),
                zip("d1/", null, "d2/", null, "d3/", null, "d4/", null, "index.html", PAGE), out));
        refused("contains no files", () -> repackage(WebBundleArchive.DEFAULT, zip("d/", null), out));
        refused("duplicate entry: index.html", () -> repackage(WebBundleArchive.DEFAULT,
                zip("Index.html", PAGE, "index.html", PAGE), out));
        refused("per-file limit: index.html", () -> repackage(limits(10, 9, 1000, 1000),
                zip("index.html", ten), out));
        refused("total extracted size", () -> repackage(limits(10, 10, 15, 1000),
                zip("index.html", ten, "a.bin", ten), out));
        assertFalse(out.exists());
        // Ratios are judged above the floor, per entry and then over the whole upload.
        refused("100:1 at big.bin", () -> repackage(limits(10, 1 << 20, 1 << 20, 1000),
                zip("index.html", PAGE, "big.bin", new byte[100_000]), out));
        assertFalse(out.exists());
        refused("100:1 at archive", () -> repackage(limits(10, 1 << 20, 1 << 20, 50_000),
                zip("index.html", new byte[40_000], "a.bin", new byte[40_000],
                        "b.bin", new byte[40_000]), out));
        assertFalse(out.exists());
    }

    @Test
    public void wrapSingleHtmlStoresTheUploadAsTheOnlyEntry() throws Exception {
        File source = folder.newFile("page.html");
        Files.write(source.toPath(), PAGE.getBytes(StandardCharsets.UTF_8));
        File out = new File(folder.getRoot(), "wrapped.zip");
        WebBundleArchive.wrapSingleHtml(source, out, "wall-1", "   ", "kiosk.htm");

        Map<String, byte[]> files = read(out);
        assertEquals(Arrays.asList("web/kiosk.htm", "manifest.json"), new ArrayList<>(files.keySet()));
        assertEquals(PAGE, new String(files.get("web/kiosk.htm"), StandardCharsets.UTF_8));
        JSONObject manifest = manifest(files);
        assertEquals("wall-1", manifest.getString("bundleId"));
        assertFalse(manifest.has("title"));
        assertIntegrity(manifest, files, 1);

        File other = new File(folder.getRoot(), "other.zip");
        refused("escapes its root", () -> WebBundleArchive.wrapSingleHtml(source, other, "b", null,
                "../page.html"));
        refused("per-file limit", () -> WebBundleArchive.wrapSingleHtml(source, other, "b", null,
                null, limits(1, PAGE.length() - 1, 1000, 1000)));
        refused("is missing", () -> WebBundleArchive.wrapSingleHtml(
                new File(folder.getRoot(), "gone.html"), other, "b", null, null));
        Files.write(source.toPath(), new byte[0]);
        refused("is empty", () -> WebBundleArchive.wrapSingleHtml(source, other, "b", null, null));
        assertFalse(other.exists());
    }

    private static WebBundleArchive.Limits limits(int entries, long entryBytes, long totalBytes,
            long ratioFloorBytes) {
        return new WebBundleArchive.Limits(entries, entryBytes, totalBytes, 100, ratioFloorBytes,
                512, 24);
    }

    private static void repackage(WebBundleArchive.Limits limits, File source, File out)
            throws Exception {
        WebBundleArchive.repackage(source, out, "b", null, null, limits);
    }

    private static void refused(String message, ThrowingRunnable call) {
        IOException error = assertThrows(IOException.class, call);
        assertTrue(error.getMessage(), error.getMessage().contains(message));
    }

    /** Name and content pairs; a content of null writes a directory entry. */
    private File zip(Object... namesAndContents) throws IOException {
        File file = File.createTempFile("upload", ".zip", folder.getRoot());
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object content = namesAndContents[i + 1];
                if (content != null) {
                    zos.write(content instanceof byte[] ? (byte[]) content
                            : ((String) content).getBytes(StandardCharsets.UTF_8));
                }
                zos.closeEntry();
            }
        }
        return file;
    }

    /** A copy with one little-endian int rewritten; a negative offset counts from the end. */
    private File patch(File zip, int at, int value) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(zip.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        bytes.putInt(at < 0 ? bytes.limit() + at : at, value);
        File file = File.createTempFile("patched", ".zip", folder.getRoot());
        Files.write(file.toPath(), bytes.array());
        return file;
    }

    private static int readInt(File zip, int at) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(zip.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        return bytes.getInt(at < 0 ? bytes.limit() + at : at);
    }

    private static Map<String, byte[]> read(File zip) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                try (InputStream in = file.getInputStream(entry)) {
                    files.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        return files;
    }

    private static JSONObject manifest(Map<String, byte[]> files) throws Exception {
        return new JSONObject(new String(files.get("manifest.json"), StandardCharsets.UTF_8));
    }

    private static void assertIntegrity(JSONObject manifest, Map<String, byte[]> files, int count)
            throws Exception {
        JSONArray entries = manifest.getJSONObject("integrity").getJSONArray("entries");
        assertEquals(count, entries.length());
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(files.get(entry.getString("source")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            assertEquals(hex.toString(), entry.getString("sha256"));
        }
    }
}
