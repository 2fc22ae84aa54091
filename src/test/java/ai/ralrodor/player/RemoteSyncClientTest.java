/*
 * Runs whole sync passes for a paired device and checks what each pass commits, reports and leaves
 * on disk. It covers the first unassigned pass and its application by the renderer, and then each
 * content type: url, pptx, html bundle and album. It also covers rejected bodies and failed
 * downloads that keep the last content. Repeated auth rejections release the kiosk and produce a
 * one-time report. A self-update whose bytes do not match the advertised hash is refused. Setup
 * pairs the device as screen-1 before each test, and state is read back through
 * DeviceStateStore.snapshot after each pass.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;
import portal.ManagementPortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteSyncClientTest {
    /**
     * Arbitrary bytes served as a deck and, in the update test, as the first APK body; only byte
     * equality is ever checked.
     */
    private static final byte[] DECK = "pptx bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Starts like a PNG signature followed by filler; it is copied into bundles and compared,
     * never decoded.
     */
    private static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private Application context;
    private ManagementPortalStandIn portal;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        portal = ManagementPortalStandIn.start(0);
        DevicePairingClientTest.pointAt(context, portal.baseUrl());
        assertNull(DevicePairingClientTest.pair(context, portal.mintPairingCode()));
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /**
     * Sets the portal's content and runs one pass. It fails unless the pass left lastError empty
     * and the committed content is ready, then returns that content.
     */
    private DeviceStateStore.Content syncContent(String contentJson) {
        portal.setContent(contentJson);
        RemoteSyncClient.syncOnce(context);
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        assertEquals("", state.lastError);
        assertTrue(state.content.isReady());
        return state.content;
    }

    @Test
    public void pairedDeviceFollowsTheStandInThroughEveryContentType() throws Exception {
        portal.putFile("deck.pptx", DECK);
        portal.putFile("site.zip", zip("index.html", "<h1>Hall</h1>", "css/site.css", "h1{}"));
        portal.putFile("a.png", PHOTO);
        portal.setName("Hall A");

        // Pairing starts unassigned; the first pass commits, tells the player and acknowledges.
        assertEquals(10_000L, RemoteSyncClient.syncOnce(context));
        // The first pass on a fresh pairing returned 10 000.
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        assertEquals("unassigned", state.content.type);
        assertEquals("Hall A", state.deviceName);
        assertFalse(state.pendingAck);
        // pendingApply stays true until the renderer reports the new state, and the status sent to
        // the portal carries the same flag.
        assertTrue(state.pendingApply);
        assertTrue(new JSONObject(portal.received("screen-1", "status")).getBoolean("pendingApply"));
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The commit broadcast is the most recent one sent, and it is limited to this app's own
        // package.
        assertEquals(RemoteSyncClient.ACTION_DESIRED_STATE_COMMITTED, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(context.getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());

        // Once the renderer shows the pending state, the next pass marks it applied and says so.
        PlayerRuntimeStatus.ready(context, "idle-unassigned");
        // With the runtime reporting ready, this pass copies desiredRevision into appliedRevision,
        // clears pendingApply and reports appliedRevision to the portal.
        RemoteSyncClient.syncOnce(context);
        state = DeviceStateStore.snapshot(context);
        assertFalse(state.pendingApply);
        assertEquals(state.desiredRevision, state.appliedRevision);
        assertEquals(state.desiredRevision,
                new JSONObject(portal.received("screen-1", "status")).getLong("appliedRevision"));

        // A url content type is committed with the URL exactly as served.
        assertEquals("https://example.org/signage",
                syncContent("{\"type\":\"url\",\"url\":\"https://example.org/signage\"}").url);

        DeviceStateStore.Content deck = syncContent("{\"type\":\"pptx\",\"file\":\"deck.pptx\"}");
        // Downloaded files are stored under a type prefix, here pptx-, and hold the exact served
        // bytes.
        assertTrue(new File(deck.path).getName().startsWith("pptx-"));
        assertArrayEquals(DECK, Files.readAllBytes(new File(deck.path).toPath()));

        // The served zip is repackaged: its entry is placed under web/ and the new manifest's
        // first item points at web/index.html.
        DeviceStateStore.Content site = syncContent("{\"type\":\"htmlbundle\",\"file\":\"site.zip\",\"entry\":\"index.html\"}");
        assertTrue(new File(site.path).getName().startsWith("htmlbundle-"));
        try (ZipFile bundle = new ZipFile(site.path)) {
            assertEquals("<h1>Hall</h1>", read(bundle, "web/index.html"));
            JSONObject manifest = new JSONObject(read(bundle, "manifest.json"));
            assertEquals("web/index.html", manifest.getJSONArray("items").getJSONObject(0).getString("source"));
        }

        // In the album, image items are copied to media/ by index and extension and lose their
        // url. Web items keep their url and get no integrity entry, so two items produce one
        // integrity entry.
        DeviceStateStore.Content album = syncContent("{\"type\":\"album\",\"album\":{\"defaults\":{\"durationMs\":8000},"
                + "\"items\":[{\"id\":\"photo\",\"type\":\"image\",\"file\":\"a.png\"},"
                + "{\"id\":\"site\",\"type\":\"web\",\"url\":\"https://example.org/\"}]}}");
        assertTrue(new File(album.path).getName().startsWith("album-"));
        try (ZipFile bundle = new ZipFile(album.path)) {
            JSONObject manifest = new JSONObject(read(bundle, "manifest.json"));
            assertEquals("museum-player-bundle/v1", manifest.getString("schemaVersion"));
            assertEquals(8000, manifest.getJSONObject("defaults").getInt("durationMs"));
            JSONObject photo = manifest.getJSONArray("items").getJSONObject(0);
            assertEquals("media/0.png", photo.getString("source"));
            assertFalse(photo.has("url"));
            assertEquals("https://example.org/", manifest.getJSONArray("items").getJSONObject(1).getString("url"));
            JSONArray integrity = manifest.getJSONObject("integrity").getJSONArray("entries");
            assertEquals(1, integrity.length());
            assertEquals("media/0.png", integrity.getJSONObject(0).getString("source"));
            assertArrayEquals(PHOTO, bundle.getInputStream(bundle.getEntry("media/0.png")).readAllBytes());
        }
        // The previous content, the html bundle, is kept as the rollback target.
        assertEquals("htmlbundle", DeviceStateStore.snapshot(context).previousContent.type);
        // The acknowledgement prunes content files that are neither live nor the rollback.
        assertFalse(new File(deck.path).exists());
        // The managed player shows the album.
        MainActivityTest.start();
        // The player is started and the test waits until runtime status names the album's first
        // item id.
        MainActivityTest.await(() -> "photo".equals(PlayerRuntimeStatus.snapshot().currentItem));
    }

    @Test
    public void aBadBodyOrAFailedDownloadKeepsTheLastContent() throws Exception {
        DeviceStateStore.Content last = syncContent("{\"type\":\"url\",\"url\":\"https://example.org/a\"}");
        long revision = DeviceStateStore.snapshot(context).desiredRevision;

        // A volume of 500 is rejected by validation, so the pass commits nothing from this state.
        portal.setPolicy("{\"volume\":500}");
        RemoteSyncClient.syncOnce(context);
        assertKept(last, revision, "desired state rejected");

        portal.setPolicy("{}");
        // The content points at a file the portal does not have, so the download fails with HTTP
        // 404.
        portal.setContent("{\"type\":\"pptx\",\"url\":\"" + portal.baseUrl() + "/files/missing.pptx\"}");
        RemoteSyncClient.syncOnce(context);
        assertKept(last, revision, "HTTP 404");

        portal.putFile("site.html", "<p>x</p>".getBytes(StandardCharsets.UTF_8));
        // The advertised sha256 does not match the served file's digest, so verification fails.
        portal.setContent("{\"type\":\"htmlbundle\",\"url\":\"" + portal.baseUrl() + "/files/site.html\",\"sha256\":\""
                + "0".repeat(64) + "\"}");
        RemoteSyncClient.syncOnce(context);
        assertKept(last, revision, "sha256");

        // With the portal stopped, the pass cannot connect and records an unreachable error.
        portal.stop();
        RemoteSyncClient.syncOnce(context);
        assertKept(last, revision, "unreachable");
    }

    /**
     * The last good content URL and desired revision must be unchanged, and lastError must mention
     * the expected cause.
     */
    private void assertKept(DeviceStateStore.Content last, long revision, String error) {
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        assertEquals(last.url, state.content.url);
        assertEquals(revision, state.desiredRevision);
        assertTrue(state.lastError, state.lastError.contains(error));
    }

    @Test
    public void repeatedRejectionsReleaseTheKioskAndTheNextAcknowledgementReportsItOnce() throws Exception {
        // The app is made device owner before the kiosk-lock policy is synced.
        becomeDeviceOwner();
        portal.setPolicy("{\"kioskLocked\":true}");
        RemoteSyncClient.syncOnce(context);
        assertTrue(DeviceStateStore.snapshot(context).policy.kioskLocked);

        // Revoking screen-1 makes the portal reject the device's token, which shows up later as a
        // 401.
        portal.revoke("screen-1");
        SharedPreferences stored = context.getSharedPreferences("ralrodor_device_state_v1", Context.MODE_PRIVATE);
        // Each round runs two passes but the count rises by exactly one, because rejections inside
        // the spacing window are not counted again.
        for (int attempt = 1; attempt <= EnrollmentRevocation.CONFIRM_COUNT; attempt++) {
            assertFalse(DeviceStateStore.snapshot(context).enrollmentRevoked);
            RemoteSyncClient.syncOnce(context);
            RemoteSyncClient.syncOnce(context);
            assertEquals(attempt, DeviceStateStore.revocationLedger(context).count);
            // Rejections count once per spacing: the ledger's last count is moved into the past.
            stored.edit().putLong("revocation_last_counted_ms", stored.getLong("revocation_last_counted_ms", 0L)
                    - EnrollmentRevocation.MIN_SPACING_MS).commit();
        }
        // After CONFIRM_COUNT counted rejections, enrollment is revoked, the kiosk lock is
        // cleared, and lastError records the 401.
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        assertTrue(state.enrollmentRevoked);
        assertFalse(state.policy.kioskLocked);
        assertTrue(state.lastError.contains("401"));
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The release goes out as a commit broadcast whose unlock message says the device still
        // returns to the player.
        Intent released = broadcasts.get(broadcasts.size() - 1);
        assertEquals(RemoteSyncClient.ACTION_DESIRED_STATE_COMMITTED, released.getAction());
        assertTrue(released.getStringExtra(RemoteSyncClient.EXTRA_UNLOCK_MESSAGE).contains("still returns to the player"));
        // No root here: the reconcile re-enables nothing and finds Home still with the player.
        String recovery = DeviceStateStore.pendingSelfUnlockReport(context).getString("recovery");
        assertTrue(recovery, recovery.startsWith("kind=HOME_STILL_RALRODOR home=STILL_RALRODOR screenUsable=false canElevate=false"));

        // Paired again, the first acknowledgement carries the self-unlock report, and only the first.
        assertNull(DevicePairingClientTest.pair(context, portal.mintPairingCode()));
        // Re-paired as screen-2, the first status carries the stored self-unlock report, which is
        // then cleared locally.
        RemoteSyncClient.syncOnce(context);
        JSONObject report = new JSONObject(portal.received("screen-2", "status")).getJSONObject("selfUnlockReport");
        assertEquals("enrollment-revoked", report.getString("cause"));
        assertEquals(EnrollmentRevocation.CONFIRM_COUNT, report.getInt("corroboratedRejections"));
        assertEquals(recovery, report.getString("recovery"));
        assertNull(DeviceStateStore.pendingSelfUnlockReport(context));
        portal.setName("Hall B");
        // A later pass after a name change sends a status with the new name and no report.
        RemoteSyncClient.syncOnce(context);
        JSONObject status = new JSONObject(portal.received("screen-2", "status"));
        assertEquals("Hall B", status.getString("deviceName"));
        assertFalse(status.has("selfUnlockReport"));
    }

    @Test
    public void anAdvertisedUpdateWhoseBytesDoNotMatchItsHashIsRefusedAndReported() throws Exception {
        becomeDeviceOwner();
        portal.putFile("player.apk", DECK);
        // The update is advertised for this package with force set, a version, minSdk 34 and a
        // signer digest.
        portal.advertiseUpdate("file=player.apk&packageName=" + context.getPackageName() + "&versionCode=24"
                + "&versionName=0.6.5&minSdk=34&force=true&signerSha256=" + "ab".repeat(32), null);
        // Replaced after the advertisement, the served bytes no longer match the advertised hash.
        portal.putFile("player.apk", PHOTO);
        RemoteSyncClient.syncOnce(context);
        // The install step runs off the pass's thread, so this polls up to 1000 times at 10 ms
        // (about 10 s) until the outcome is no longer none.
        for (int wait = 0; wait < 1000 && "none".equals(ApkSelfUpdater.lastOutcome(context)); wait++) {
            Thread.sleep(10);
        }
        // The outcome names the rejection and the device-owner silent route, and the staged APK is
        // deleted.
        assertEquals("rejected:HASH_MISMATCH via DEVICE_OWNER_SILENT", ApkSelfUpdater.lastOutcome(context));
        assertFalse(new File(context.getFilesDir(), "self-update/pending-update.apk").exists());

        portal.setName("Hall B");
        RemoteSyncClient.syncOnce(context);
        // The next status reports the update outcome string unchanged.
        assertEquals("rejected:HASH_MISMATCH via DEVICE_OWNER_SILENT",
                new JSONObject(portal.received("screen-1", "status")).getString("selfUpdate"));
    }

    private void becomeDeviceOwner() {
        // The Robolectric shadow makes the app's admin component the device owner without any
        // provisioning.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(DevicePolicyController.admin(context));
    }

    /**
     * Builds an in-memory zip from name and text arguments taken in pairs, each text written as
     * UTF-8.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Reads one entry as UTF-8; a missing entry fails the test because getEntry returns null.
     */
    private static String read(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }
}
