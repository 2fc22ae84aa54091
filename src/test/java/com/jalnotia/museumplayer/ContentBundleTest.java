/*
 * Exercises ContentBundle.load on zips built in a temporary folder: a web upload repackaged by
 * WebBundleArchive, an album described by a manifest, and archives the loader must refuse. zip
 * writes the archives, and bundle adds a manifest.json whose integrity block holds one SHA-256 per
 * file. Those hashes come from WebBundleArchive's own digest and hex helpers, so they match the
 * format the loader compares against. Loads extract into a root directory under the same folder,
 * and the tests read the extracted files back to check their content.
 */
package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentBundleTest {
    /**
     * Public so that MainActivityTest can set it on its own instance before calling bundle.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void loadsWhatWebBundleArchiveWrites() throws Exception {
        // Both files sit under a site/ folder; the loaded item shows they end up under web/.
        File upload = zip("upload.zip", "site/index.html", "<h1>Hall</h1>", "site/app.js", "go()");
        File bundle = new File(tmp.getRoot(), "bundle.zip");
        WebBundleArchive.repackage(upload, bundle, "tour", "Tour", null);
        File root = new File(tmp.getRoot(), "root");
        // A directory already in the root lets the test check that loading clears old content; it
        // must be gone afterwards.
        assertTrue(new File(root, "stale").mkdirs());

        ContentBundle.Bundle loaded = ContentBundle.load(bundle, root);

        // A single upload yields one HTML item, and that item is also the entry item.
        assertEquals(1, loaded.items.size());
        ContentBundle.Item item = loaded.entryItem();
        assertSame(loaded.items.get(0), item);
        assertEquals(ContentBundle.Type.HTML, item.type);
        assertEquals("web/index.html", item.source);
        assertEquals("<h1>Hall</h1>", read(item.sourceFile));
        // With nothing setting them, a repackaged upload gets no controls, no user navigation,
        // audio autoplay, contain, auto orientation and opaque black.
        assertFalse(item.showControls);
        assertFalse(item.allowUserNavigation);
        assertTrue(item.autoplayAudio);
        assertEquals(ContentBundle.StretchMode.CONTAIN, item.stretchMode);
        assertEquals(ContentBundle.Orientation.AUTO, item.orientation);
        assertEquals(0xff000000, item.style.backgroundColor);
        // extractedFiles holds bundle-relative paths of the extracted files only, not the stale
        // directory.
        assertEquals(Set.of("web/index.html", "web/app.js"), loaded.extractedFiles);
        assertFalse(new File(root, "stale").exists());
    }

    @Test public void loadsAnAlbumWithDefaultsEntryItemAndNextLinks() throws Exception {
        // Defaults fill in whatever an item leaves unset, and an item's own value wins: site's
        // fill beats the default cover.
        JSONObject manifest = manifest()
                .put("entryItemId", "film")
                .put("defaults", new JSONObject().put("durationMs", 8000).put("stretchMode", "cover")
                        .put("background", "#112233").put("showControls", false))
                .put("items", new JSONArray()
                        .put(new JSONObject().put("id", "intro").put("type", "image")
                                .put("source", "media/intro.png"))
                        .put(new JSONObject().put("id", "film").put("type", "video")
                                .put("source", "media/film.mp4").put("nextItemId", "intro")
                                .put("advanceOnVideoEnd", true).put("orientation", "portrait")
                                .put("borderColor", "#80FF0000").put("borderWidthDp", 4)
                                .put("borderRadiusDp", 12.5))
                        .put(new JSONObject().put("id", "site").put("type", "web")
                                .put("url", "https://museum.example/hall").put("stretchMode", "fill")));
        // Only the two media files are zipped; the web item needs none, and bundle adds integrity
        // entries for both files.
        File album = bundle(manifest, "media/intro.png", "png", "media/film.mp4", "mp4");

        ContentBundle.Bundle loaded = ContentBundle.load(album, new File(tmp.getRoot(), "root"));

        assertEquals(3, loaded.items.size());
        ContentBundle.Item intro = loaded.itemById("intro");
        // entryItemId picks film, the second item, rather than the first one in the list.
        ContentBundle.Item film = loaded.entryItem();
        ContentBundle.Item site = loaded.items.get(2);
        assertSame(loaded.items.get(1), film);
        // nextItemId is kept as an id and resolved through itemById; intro has none, so it stays
        // null.
        assertSame(intro, loaded.itemById(film.nextItemId));
        assertNull(intro.nextItemId);
        assertEquals("png", read(intro.sourceFile));
        assertEquals(8000L, intro.durationMs);
        assertEquals(ContentBundle.StretchMode.COVER, intro.stretchMode);
        assertFalse(intro.showControls);
        assertTrue(intro.autoplay);
        assertFalse(intro.autoplayAudio);
        assertTrue(intro.allowUserNavigation);
        // The hex text is kept as written, while the colour gains full alpha: #112233 becomes
        // 0xff112233.
        assertEquals("#112233", intro.style.backgroundHex);
        assertEquals(0xff112233, intro.style.backgroundColor);
        // No border width is set in the defaults or on intro, so it is 0.
        assertEquals(0f, intro.style.borderWidthDp, 0f);
        assertTrue(film.advanceOnVideoEnd);
        assertEquals(ContentBundle.Orientation.PORTRAIT, film.orientation);
        // Eight hex digits are read as ARGB, so #80FF0000 gives alpha 0x80 over red.
        assertEquals(0x80ff0000, film.style.borderColor);
        assertEquals(4f, film.style.borderWidthDp, 0f);
        assertEquals(12.5f, film.style.borderRadiusDp, 0f);
        assertEquals(ContentBundle.Type.WEB, site.type);
        // A web item keeps its URL and has no extracted file.
        assertEquals("https://museum.example/hall", site.remoteUrl);
        assertNull(site.sourceFile);
        assertEquals(ContentBundle.StretchMode.FILL, site.stretchMode);
        assertNull(loaded.itemById("missing"));
    }

    /**
     * Each refusal is recognised by a fragment of the exception message, so rewording a message in
     * the loader can break these cases.
     */
    @Test public void refusesUnsafePathsWrongHashesAndMissingManifests() throws Exception {
        JSONObject oneImage = manifest().put("items", new JSONArray().put(new JSONObject()
                .put("id", "a").put("type", "image").put("source", "a.png")));
        // The expected message names the path escape, even though this manifest has no items and
        // no integrity block.
        File escaping = zip("escape.zip", "../evil.png", "x", "manifest.json",
                manifest().put("items", new JSONArray()).toString());
        assertRefused(escaping, "escapes its root");
        // Nothing may land beside the temporary root either.
        assertFalse(new File(tmp.getRoot(), "evil.png").exists());

        // Copying through the JSON text keeps oneImage free of this integrity block for the later
        // cases; the recorded digest does not match the zipped bytes.
        JSONObject wrongHash = new JSONObject(oneImage.toString()).put("integrity", new JSONObject()
                .put("algorithm", "sha256").put("entries", new JSONArray().put(new JSONObject()
                        .put("source", "a.png").put("sha256", "00".repeat(32)))));
        assertRefused(bundle(wrongHash, "a.png", "png"), "fails its integrity check");

        // zip is used here rather than bundle, so no manifest is added.
        assertRefused(zip("bare.zip", "a.png", "png"), "no manifest.json");
        // Integrity lists a.png only, so the extra file is refused by name.
        assertRefused(zip("extra.zip", "a.png", "png", "extra.js", "x", "manifest.json",
                new JSONObject(oneImage.toString()).put("integrity", integrity("a.png", "png"))
                        .toString()), "no integrity entry: extra.js");
        JSONObject badType = new JSONObject(oneImage.toString());
        // Type names are matched case-sensitively: IMAGE is unknown where image loads.
        badType.getJSONArray("items").getJSONObject(0).put("type", "IMAGE");
        assertRefused(bundle(badType, "a.png", "png"), "unknown: IMAGE");
        JSONObject badSource = new JSONObject(oneImage.toString());
        // The manifest points at b.png while only a.png is zipped.
        badSource.getJSONArray("items").getJSONObject(0).put("source", "b.png");
        assertRefused(bundle(badSource, "a.png", "png"), "not in the bundle");
    }

    private void assertRefused(File input, String reason) {
        // Every refusal loads into the same refused/root path. The message is also passed as the
        // assertion text, so a failure shows the actual message.
        Exception refused = assertThrows(Exception.class,
                () -> ContentBundle.load(input, new File(tmp.getRoot(), "refused/root")));
        assertTrue(refused.getMessage(), refused.getMessage().contains(reason));
    }

    /**
     * Every manifest in these tests starts from this schema version string.
     */
    static JSONObject manifest() throws Exception {
        return new JSONObject().put("schemaVersion", "museum-player-bundle/v1");
    }

    /** Zips the files with a copy of the manifest, adding their integrity when it has none. */
    File bundle(JSONObject manifest, String... files) throws Exception {
        // Working on a copy leaves the caller's manifest untouched when integrity is added.
        JSONObject copy = new JSONObject(manifest.toString());
        if (!copy.has("integrity")) {
            copy.put("integrity", integrity(files));
        }
        // files alternate name and content, so the manifest is appended as one more pair.
        String[] all = Arrays.copyOf(files, files.length + 2);
        all[files.length] = "manifest.json";
        all[files.length + 1] = copy.toString();
        // The name counts what the temporary root already holds, so each call gets a fresh file
        // name; in an empty root the first is album-0.zip.
        return zip("album-" + tmp.getRoot().list().length + ".zip", all);
    }

    private static JSONObject integrity(String... files) throws Exception {
        JSONArray entries = new JSONArray();
        // Steps over name/content pairs and hashes the content's UTF-8 bytes, the same bytes zip
        // writes.
        for (int i = 0; i < files.length; i += 2) {
            byte[] bytes = files[i + 1].getBytes(StandardCharsets.UTF_8);
            entries.put(new JSONObject().put("source", files[i])
                    .put("sha256", WebBundleArchive.hex(WebBundleArchive.newDigest().digest(bytes))));
        }
        return new JSONObject().put("algorithm", "sha256").put("entries", entries);
    }

    private File zip(String name, String... namesAndContents) throws IOException {
        File out = new File(tmp.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            // Arguments come as entry name and text pairs, and each text is written as UTF-8.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out;
    }

    /**
     * Decodes the extracted file as UTF-8 so it can be compared with the zipped text.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
