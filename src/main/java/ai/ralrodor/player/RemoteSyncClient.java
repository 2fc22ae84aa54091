package ai.ralrodor.player;

import android.content.Context;
import android.content.Intent;

import com.jalnotia.museumplayer.WebBundleArchive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the management portal: the conventions every portal request shares ({@link #open},
 * {@link #readBounded}) and the sync pass ({@link #syncOnce}) that follows the portal's desired
 * state.
 *
 * <p>One pass: GET the config URL (the heartbeat), feed its HTTP outcome to the revocation
 * ledger, hand the body to the self-updater, parse it, download changed content into
 * {@code filesDir/managed-content}, commit it, tell the running player
 * ({@link #ACTION_DESIRED_STATE_COMMITTED}), confirm the apply once the renderer shows it, and
 * POST the status to {@link #STATUS_PATH} on the config URL's origin while an acknowledgement is
 * pending. A failure keeps the last committed state and is recorded as the last error.</p>
 *
 * <p>Right after the parse, the pass runs the operator's new commands on its own worker thread
 * (see {@link RemoteControlDispatch}) and answers a new {@code diagnosticsRequestId}
 * ({@link RemoteDiagnosticsUpload}).</p>
 *
 * <p>An {@code album} content object has the shape of a {@code museum-player-bundle/v1}
 * manifest (see ContentBundle) whose file items name a {@code url} (with optional
 * {@code sha256} and {@code bytes}) instead of a {@code source}; each is downloaded into the
 * bundle ZIP. {@code web} items keep their {@code url}.</p>
 */
final class RemoteSyncClient {
    /** Broadcast to this package after a new desired state is committed or playback falls back. */
    static final String ACTION_DESIRED_STATE_COMMITTED = "ai.ralrodor.player.DESIRED_STATE_COMMITTED";
    /** On a revocation's broadcast: the unlock dialog's wording from {@link RevocationRecovery}. */
    static final String EXTRA_UNLOCK_MESSAGE = "ai.ralrodor.player.UNLOCK_MESSAGE";
    /** Status and acknowledgement endpoint, on the config URL's origin. */
    static final String STATUS_PATH = "/api/device/status";
    /** Remote command results ({@link RemoteCommandResult}), on the config URL's origin. */
    static final String COMMAND_RESULT_PATH = "/api/device/command-result";
    /**
     * Screenshots: the encoded image as the body, its content type, and
     * {@code ?commandId=&width=&height=}, on the config URL's origin.
     */
    static final String SCREENSHOT_PATH = "/api/device/screenshot";
    /**
     * Cap on the heartbeat body, 8 MiB or 8,388,608 bytes. An HTTP 200 with a longer body still
     * counts as ACCEPTED for the revocation ledger, but the pass stops with a "portal unreachable"
     * error.
     */
    static final int MAX_STATE_BYTES = 8 * 1024 * 1024;
    /** Cap for one downloaded file. */
    static final long MAX_CONTENT_BYTES = 384L * 1024 * 1024;
    static final String CONTENT_DIRECTORY = "managed-content";
    /**
     * Successful POST replies are read up to 8 KiB and then dropped. A longer reply makes post
     * throw even though the portal accepted the request.
     */
    private static final int MAX_REPLY_BYTES = 8 * 1024;
    /**
     * The download loop makes at most four requests, following three redirects. A fourth redirect
     * ends in "too many redirects".
     */
    private static final int MAX_REDIRECTS = 3;
    /**
     * The lock is static, so passes from every caller in the process run one at a time.
     */
    private static final Object PASS_LOCK = new Object();

    private RemoteSyncClient() {
    }

    /** An unconnected request with timeouts, manual redirects and the credential set. */
    static HttpURLConnection open(URL url, String method, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(method);
        // Redirects are handled by hand so that download can check each target and drop the token
        // when the origin changes.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "RalroDor-Android/1");
        // A null or empty token sends no Authorization header at all.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /** Reads and closes the stream; more than maxBytes is an error. */
    static byte[] readBounded(InputStream in, int maxBytes) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // This is checked before writing, so the result never exceeds maxBytes. A body of
                // exactly maxBytes is accepted.
                if (out.size() + read > maxBytes) {
                    throw new IOException("response exceeds " + maxBytes + " bytes");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Runs one sync pass if the device is paired and returns the delay until the next one.
     * Passes never overlap; this never throws.
     */
    static long syncOnce(Context context) {
        // The application context is used so that a pass holds no Activity.
        Context app = context.getApplicationContext();
        // The lock covers the whole pass, including remote commands and downloads. A second caller
        // blocks until the pass ends and then runs its own pass.
        synchronized (PASS_LOCK) {
            try {
                pass(app);
            } catch (Exception error) {
                DeviceStateStore.recordSync(app, "sync failed: " + RalroDorLog.safe(
                        error.getClass().getSimpleName() + " " + error.getMessage()));
                SyncProgress.stage("error");
            }
            // The snapshot is taken after the pass, so the delay reflects any command attempt made
            // during it.
            DeviceStateStore.Snapshot after = DeviceStateStore.snapshot(app);
            return RemoteControlPacing.nextPollDelayMs(after.remoteCommandAttemptEpochMs,
                    System.currentTimeMillis(), after.pollSeconds);
        }
    }

    private static void pass(Context context) throws IOException, JSONException {
        DeviceStateStore.Snapshot snapshot = DeviceStateStore.snapshot(context);
        // An unpaired device sends nothing, not even the heartbeat, but syncOnce still returns a
        // delay.
        if (!snapshot.configured) {
            return;
        }
        SyncProgress.reset("heartbeat");
        URL configUrl = new URL(snapshot.configUrl);
        String body = heartbeat(context, configUrl, snapshot.token);
        // heartbeat has already recorded why there is no body.
        if (body == null) {
            SyncProgress.stage("error");
            return;
        }
        // The self-updater sees the raw body before parsing, so even a body that parse rejects
        // reaches it.
        ApkSelfUpdater.observeDesiredState(context, body);
        RemoteDesiredState desired;
        try {
            desired = RemoteDesiredState.parse(body, snapshot.deviceId);
        } catch (JSONException | RuntimeException error) {
            fail(context, "desired state rejected: " + error.getMessage());
            return;
        }
        // Commands and diagnostics run before the content check, so they are serviced even when
        // the content fetch later fails.
        runRemoteCommands(context, desired, snapshot, configUrl);
        if (desired.diagnosticsRequestId != null) {
            RemoteDiagnosticsUpload.maybeUpload(context, configUrl, desired.diagnosticsRequestId);
        }
        // When the fingerprint is unchanged there is no fetch or commit, but confirmApply and
        // acknowledge still run on every pass.
        if (!desired.fingerprint.equals(snapshot.desiredFingerprint)) {
            DeviceStateStore.Content content;
            try {
                content = fetchContent(context, desired, snapshot, configUrl);
            } catch (IOException | JSONException | RuntimeException error) {
                // Nothing is committed, so the last committed state stays in effect.
                fail(context, "content not updated: " + error.getMessage());
                return;
            }
            SyncProgress.stage("committing");
            // The state is committed before the broadcast, so the player reads the new state when
            // it is notified.
            if (!DeviceStateStore.commitDesired(context, desired, content)) {
                fail(context, "desired state could not be stored");
                return;
            }
            RalroDorLog.info("sync", "committed revision=" + desired.revision + " content=" + content.type);
            notifyPlayer(context);
        }
        // Apply is confirmed before acknowledging, so the posted status includes an apply
        // recognised in this pass.
        confirmApply(context);
        acknowledge(context, configUrl);
        SyncProgress.stage("idle");
    }

    /**
     * GETs the desired state and records what the answer says about the credential: 2xx
     * accepted, 401/403 rejected, anything else inconclusive. Returns the body, or null after
     * recording the failure.
     */
    private static String heartbeat(Context context, URL configUrl, String token) {
        // -1 means no response was received, which maps to INCONCLUSIVE.
        int status = -1;
        String body = null;
        String error;
        try {
            HttpURLConnection connection = open(configUrl, "GET", token);
            connection.setRequestProperty("Accept", "application/json");
            try {
                status = connection.getResponseCode();
                error = "portal answered HTTP " + status;
                // Only 200 reads a body. Another 2xx such as 204 still marks the credential
                // ACCEPTED, but returns null and is recorded as "portal answered HTTP 204".
                if (status == HttpURLConnection.HTTP_OK) {
                    body = new String(readBounded(connection.getInputStream(), MAX_STATE_BYTES),
                            StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException failure) {
            error = "portal unreachable: " + failure.getClass().getSimpleName();
        }
        EnrollmentRevocation.Signal signal = status >= 200 && status < 300
                ? EnrollmentRevocation.Signal.ACCEPTED
                : status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN
                ? EnrollmentRevocation.Signal.REJECTED
                : EnrollmentRevocation.Signal.INCONCLUSIVE;
        // This is read before the attempt is recorded, so a change from confirmed to not confirmed
        // can be detected.
        boolean wasRevoked = DeviceStateStore.revocationLedger(context).confirmed;
        if (DeviceStateStore.recordConfigAttempt(context, signal, System.currentTimeMillis())) {
            // The confirmed revocation releases the kiosk in the snapshot; the player re-applies it,
            // then shows what the reconcile recovered in its unlock dialog.
            notifyPlayer(context);
            RevocationRecovery.Report recovery = reconcileRevocation(context);
            if (recovery != null) {
                // Trimming keeps an empty paragraph from leaving blank lines at either end of the
                // dialog text.
                context.sendBroadcast(playerNotice(context).putExtra(EXTRA_UNLOCK_MESSAGE,
                        (recovery.homeParagraph() + "\n\n" + recovery.stuckPackagesParagraph()).trim()));
            }
        } else if (wasRevoked && !DeviceStateStore.revocationLedger(context).confirmed) {
            // The restored edge locks the kiosk again in the snapshot; the player re-applies it.
            notifyPlayer(context);
        }
        // The error is recorded only when there is no body. A successful pass records its outcome
        // later, in acknowledge or fail.
        if (body == null) {
            DeviceStateStore.recordSync(context, error);
        }
        return body;
    }

    private static DeviceStateStore.Content fetchContent(Context context, RemoteDesiredState desired,
            DeviceStateStore.Snapshot snapshot, URL configUrl) throws IOException, JSONException {
        RemoteDesiredState.Content content = desired.content;
        // Unchanged content (a policy or name change) is kept, not fetched again.
        if (desired.contentFingerprint.equals(snapshot.contentFingerprint) && snapshot.content.isReady()) {
            return snapshot.content;
        }
        // URL content needs no download; the URL itself is the stored content.
        if ("url".equals(content.type)) {
            return new DeviceStateStore.Content("url", "", content.url);
        }
        // An unknown type becomes "unassigned" rather than failing the pass.
        if (!"pptx".equals(content.type) && !"htmlbundle".equals(content.type) && !"album".equals(content.type)) {
            return new DeviceStateStore.Content("unassigned", "", "");
        }
        SyncProgress.stage("downloading");
        File directory = new File(context.getFilesDir(), CONTENT_DIRECTORY);
        // mkdirs runs only when no directory exists. A plain file at this path makes it fail, and
        // that fails the pass.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("content directory is unavailable");
        }
        // The id is the type plus the first 32 characters of the content fingerprint, for example
        // "album-" followed by 32 characters. A fingerprint shorter than 32 throws and is reported
        // as "content not updated".
        String id = content.type + "-" + desired.contentFingerprint.substring(0, 32);
        File target = new File(directory, id + ("pptx".equals(content.type) ? ".pptx" : ".zip"));
        // Partial files live in the cache, so an interrupted download leaves nothing here to prune.
        File staged = File.createTempFile("staged-", ".part", context.getCacheDir());
        // download holds the raw fetch, and staged holds what is renamed into place. pptx is
        // fetched straight into staged.
        File download = File.createTempFile("download-", ".part", context.getCacheDir());
        try {
            if ("album".equals(content.type)) {
                buildAlbum(content.album, staged, download, id, desired.name, configUrl, snapshot.token);
            } else {
                SyncProgress.itemsTotal(1);
                SyncProgress.itemStarted(id);
                File fetched = "pptx".equals(content.type) ? staged : download;
                // A positive declared size becomes the cap. Zero or a negative size falls back to
                // 384 MiB, which is 402,653,184 bytes.
                long limit = content.bytes > 0 ? content.bytes : MAX_CONTENT_BYTES;
                String sha256 = download(content.url, fetched, limit, configUrl, snapshot.token);
                if ("htmlbundle".equals(content.type)) {
                    // An htmlbundle must always match its sha256. Its size is checked only when
                    // bytes is positive.
                    if (!sha256.equals(content.sha256) || (content.bytes > 0 && fetched.length() != content.bytes)) {
                        throw new IOException("htmlbundle download does not match its sha256 or size");
                    }
                    // A "PK\3\4" header means a ZIP, which is repackaged. Anything else is wrapped
                    // as a single HTML page.
                    if (isZip(fetched)) {
                        WebBundleArchive.repackage(fetched, staged, id, desired.name, content.entry);
                    } else {
                        WebBundleArchive.wrapSingleHtml(fetched, staged, id, desired.name, content.entry);
                    }
                }
                SyncProgress.itemDone();
            }
            if (!staged.renameTo(target)) {
                throw new IOException("content file could not be stored");
            }
            return new DeviceStateStore.Content(content.type, target.getAbsolutePath(), "");
        } finally {
            staged.delete();
            download.delete();
        }
    }

    /**
     * Writes the album as a museum-player-bundle/v1 ZIP: each non-web item's url is downloaded
     * to {@code media/<index><ext>} and becomes its source, with an integrity entry.
     */
    private static void buildAlbum(JSONObject album, File output, File download, String bundleId,
            String title, URL configUrl, String token) throws IOException, JSONException {
        // The album is copied through a string, so removing url, sha256 and bytes below leaves the
        // desired state's object untouched.
        JSONObject manifest = new JSONObject(album.toString());
        JSONArray items = manifest.optJSONArray("items");
        // An empty album is an error rather than an empty bundle.
        if (items == null || items.length() == 0) {
            throw new IOException("album has no items");
        }
        SyncProgress.itemsTotal(items.length());
        JSONArray integrity = new JSONArray();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                SyncProgress.itemStarted(item.optString("id"));
                // Web items are neither downloaded nor rewritten, but they still count toward item
                // progress.
                if (!"web".equals(item.optString("type"))) {
                    String url = item.getString("url");
                    long bytes = item.optLong("bytes", 0L);
                    // Every item reuses the same temporary file, and each download overwrites the
                    // previous one.
                    String sha256 = download(url, download, bytes > 0 ? bytes : MAX_CONTENT_BYTES,
                            configUrl, token);
                    // sha256 is optional for album items and is compared without regard to case.
                    if ((item.has("sha256") && !sha256.equalsIgnoreCase(item.getString("sha256")))
                            || (bytes > 0 && download.length() != bytes)) {
                        throw new IOException("album item " + index + " does not match its sha256 or size");
                    }
                    if ("video".equals(item.optString("type"))) {
                        // A video the device cannot decode fails the whole album before it reaches
                        // the bundle.
                        CodecCapabilities.requireDecodableVideo(download);
                    }
                    // Entries are named by index, not by id. Item 2 from a path ending "/clip.MP4"
                    // with any query becomes "media/2.mp4".
                    String source = "media/" + index + extension(url);
                    zip.putNextEntry(new ZipEntry(source));
                    Files.copy(download.toPath(), zip);
                    zip.closeEntry();
                    integrity.put(new JSONObject().put("source", source).put("sha256", sha256));
                    // url, sha256 and bytes give way to source, so the item takes the bundle
                    // manifest's shape.
                    item.remove("url");
                    item.remove("sha256");
                    item.remove("bytes");
                    item.put("source", source);
                }
                SyncProgress.itemDone();
            }
            // These keys overwrite any the portal sent.
            manifest.put("version", 1)
                    .put("schemaVersion", "museum-player-bundle/v1")
                    .put("bundleId", bundleId)
                    .put("integrity", new JSONObject().put("algorithm", "sha256").put("entries", integrity));
            // A portal-supplied title wins; the desired name only fills an absent title.
            if (!manifest.has("title")) {
                manifest.put("title", title);
            }
            // The manifest is written last because the integrity entries are known only after
            // every media item has been copied.
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /**
     * GETs url into destination and returns the SHA-256 hex of what was written. Up to three
     * redirects are followed, each target checked by the URL policy; the token is sent only to
     * the config URL's origin.
     */
    private static String download(String url, File destination, long maxBytes, URL configUrl, String token)
            throws IOException {
        URL current = new URL(RalroDorUrls.requireContentUrl(url));
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection connection = open(current, "GET",
                    RalroDorUrls.sameOrigin(configUrl, current) ? token : null);
            try {
                int status = connection.getResponseCode();
                // A 3xx without a Location header falls through to the non-200 error.
                if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
                    current = RalroDorUrls.resolve(current, connection.getHeaderField("Location"));
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("download returned HTTP " + status);
                }
                // This is -1 when the length is unknown, which never trips this check. The running
                // count below still enforces the cap.
                long declared = connection.getContentLengthLong();
                if (declared > maxBytes) {
                    throw new IOException("download exceeds its size limit");
                }
                SyncProgress.expectedBytes(declared);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written = 0;
                try (InputStream input = connection.getInputStream();
                        OutputStream output = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        written += read;
                        // The partial file is left behind for the caller's finally to delete.
                        if (written > maxBytes) {
                            throw new IOException("download exceeds its size limit");
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        SyncProgress.downloadedBytes(read);
                    }
                }
                return ApkSelfUpdater.hex(digest.digest());
            } catch (NoSuchAlgorithmException error) {
                throw new IOException("SHA-256 is unavailable", error);
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * Marks the pending state applied once the renderer shows exactly it (visible when kiosk
     * locked, as DeviceDiagnostics judges conformance); when the renderer failed on it, falls
     * back to the last-known-good content or records the apply error.
     */
    private static void confirmApply(Context context) {
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        if (!state.pendingApply) {
            return;
        }
        PlayerRuntimeStatus.Snapshot runtime = PlayerRuntimeStatus.snapshot();
        // kioskLocked is passed because a locked kiosk must also be visible to count as applied.
        if (runtime.matches(state, state.policy.kioskLocked)) {
            DeviceStateStore.markApplied(context, state.desiredRevision, state.desiredFingerprint);
        } else if (runtime.failed && !state.playbackFallback
                && runtime.desiredRevision == state.desiredRevision
                && runtime.desiredFingerprint.equals(state.desiredFingerprint)) {
            if (DeviceStateStore.activatePreviousFallback(context, runtime.rendererState)) {
                notifyPlayer(context);
            } else {
                DeviceStateStore.recordApplyError(context, runtime.rendererState);
            }
        }
    }

    /** Posts the status while an acknowledgement is pending; otherwise records a clean sync. */
    private static void acknowledge(Context context, URL configUrl) throws IOException, JSONException {
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        // A self-unlock staged by a confirmed revocation goes out once, with the next status.
        JSONObject selfUnlock = DeviceStateStore.pendingSelfUnlockReport(context);
        // With nothing to report, the pass records a clean sync and makes no request.
        if (!state.pendingAck && selfUnlock == null) {
            DeviceStateStore.recordSync(context, null);
            return;
        }
        SyncProgress.stage("acknowledging");
        JSONObject status = DeviceStateStore.sanitizedStatus(context)
                .put("selfUpdate", ApkSelfUpdater.lastOutcome(context))
                .putOpt("selfUnlockReport", selfUnlock);
        // The status goes to the config URL's scheme, host and port; the config path and query are
        // dropped.
        int code = post(onOrigin(configUrl, STATUS_PATH), state.token, status);
        if (code >= 200 && code < 300) {
            DeviceStateStore.ackSucceeded(context);
            // The self-unlock report is cleared only after a 2xx, so a failed post sends it again
            // on the next pass.
            if (selfUnlock != null) DeviceStateStore.selfUnlockReported(context);
        } else {
            // ackSucceeded is not called, so the acknowledgement stays pending and is retried on
            // the next pass.
            DeviceStateStore.recordSync(context, "status post returned HTTP " + code);
        }
    }

    /**
     * After a confirmed revocation, hands back what this install locked down: with root, the
     * disabled packages are re-enabled (and not recorded for a relock) and Android Home is given
     * back to an external launcher. What was recovered is logged and stamped onto the staged
     * self-unlock report. Runs on the sync thread, since the root calls block on su.
     */
    private static RevocationRecovery.Report reconcileRevocation(Context context) {
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(context);
        if (!RevocationRecovery.shouldAttempt(state.storedKioskLocked,
                DevicePolicyController.isDeviceOwner(context)
                        || !RootPackageLockdown.observeDisabledLockdownTargets(context).isEmpty(),
                !RootPackageLockdown.persistedReleased(context).isEmpty())) {
            // null means there is nothing to recover, and the caller then sends no unlock message.
            return null;
        }
        boolean elevated = RootPackageLockdown.canElevate(context);
        List<String> reEnabled = elevated
                ? RootPackageLockdown.releaseDisabledPackages(context.getPackageName())
                : Collections.emptyList();
        // This is observed after the release, so it lists only the packages that are still
        // disabled.
        List<String> stuck = RootPackageLockdown.observeDisabledLockdownTargets(context);
        RevocationRecovery.Report report = RevocationRecovery.of(elevated, stuck, reEnabled,
                RootPackageLockdown.restoreExternalHomeIfRootAvailable(context));
        RalroDorLog.warn("revocation_recovery", report.auditSummary);
        DeviceStateStore.updateSelfUnlockRecovery(context, report.auditSummary);
        return report;
    }

    /** POSTs a JSON body with a fixed length; returns the HTTP status. The reply is read and ignored. */
    private static int post(URL url, String token, JSONObject body) throws IOException {
        return post(url, token, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** POSTs bytes of the given content type; as above. */
    private static int post(URL url, String token, String contentType, byte[] bytes) throws IOException {
        HttpURLConnection connection = open(url, "POST", token);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // The body goes out with a Content-Length rather than chunked.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            // Non-2xx replies are not read; only the status matters.
            if (status >= 200 && status < 300) {
                readBounded(connection.getInputStream(), MAX_REPLY_BYTES);
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }

    private static void fail(Context context, String error) {
        DeviceStateStore.recordSync(context, error);
        SyncProgress.stage("error");
        RalroDorLog.warn("sync", error);
    }

    private static void notifyPlayer(Context context) {
        context.sendBroadcast(playerNotice(context));
    }

    private static Intent playerNotice(Context context) {
        return new Intent(ACTION_DESIRED_STATE_COMMITTED).setPackage(context.getPackageName());
    }

    private static boolean isZip(File file) throws IOException {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // Files shorter than four bytes are treated as not a ZIP.
            return in.read(head) == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        }
    }

    /** The URL path's extension when it is short and plain, such as ".jpg"; otherwise "". */
    private static String extension(String url) throws IOException {
        String path = new URL(url).getPath();
        int dot = path.lastIndexOf('.');
        // The dot must follow the last slash, so "/v1.2/photo" yields "" and "/a.tar.gz" yields
        // ".gz".
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot).toLowerCase(Locale.US) : "";
        // Only one to eight lowercase letters or digits after the dot are kept. Anything else
        // gives an unnamed extension.
        return extension.matches("\\.[a-z0-9]{1,8}") ? extension : "";
    }

    /**
     * Services the heartbeat's operator commands on this worker thread (they wait on the UI
     * thread) while the policy allows remote control: each new id is recorded, then run and its
     * result posted.
     */
    private static void runRemoteCommands(Context context, RemoteDesiredState desired,
            DeviceStateStore.Snapshot snapshot, URL configUrl) {
        // Each call reads a fresh snapshot, so marks made during dispatch are seen by later
        // commands.
        RemoteControlDispatch.Store store = new RemoteControlDispatch.Store() {
            @Override public String lastServicedCommandId() {
                return DeviceStateStore.snapshot(context).remoteCommandId;
            }

            @Override public long lastAttemptEpochMs() {
                return DeviceStateStore.snapshot(context).remoteCommandAttemptEpochMs;
            }

            @Override public boolean markServiced(String commandId, long attemptEpochMs) {
                return DeviceStateStore.markRemoteCommandServiced(context, commandId, attemptEpochMs);
            }
        };
        // The remote-control flag comes from the freshly parsed state, not from the stored policy.
        RemoteControlDispatch.dispatchAll(store, new CommandExecutor(snapshot.deviceId, snapshot.token, configUrl),
                desired.commands, desired.policy.remoteControlEnabled, System.currentTimeMillis());
    }

    private static URL onOrigin(URL configUrl, String file) throws IOException {
        // A port of -1 keeps the scheme's default port. Path, query and user info are replaced by
        // file.
        return new URL(configUrl.getProtocol(), configUrl.getHost(), configUrl.getPort(), file);
    }

    /**
     * Runs one operator command on the live window and posts its result, failed or not; a
     * result that cannot be posted fails the command.
     */
    private static final class CommandExecutor implements RemoteControlDispatch.Executor {
        private final String deviceId;
        private final String token;
        private final URL configUrl;

        CommandExecutor(String deviceId, String token, URL configUrl) {
            this.deviceId = deviceId;
            this.token = token;
            this.configUrl = configUrl;
        }

        @Override public void execute(RemoteCommand command) throws Exception {
            boolean ok = true;
            String detail;
            try {
                detail = switch (command.kind) {
                    case SCREENSHOT -> uploadScreenshot(command);
                    case TAP -> RemoteControlSurface.tap(command);
                    case NAV -> RemoteControlSurface.navigate(command);
                };
            } catch (Exception error) {
                ok = false;
                detail = command.describe() + " failed: " + error.getMessage();
            }
            RalroDorLog.info("remote_command", "id=" + command.id + " " + command.describe() + " ok=" + ok);
            JSONObject result = RemoteCommandResult.buildAck(deviceId, command.id, ok, detail,
                    System.currentTimeMillis());
            // Throwing here instead of posting leaves the command's outcome to
            // RemoteControlDispatch.
            if (RemoteCommandResult.serializedBytes(result) > RemoteCommandResult.MAX_PAYLOAD_BYTES
                    || !RemoteCommandResult.hasNoCredentialShapedKey(result)) {
                throw new IOException("command result refused");
            }
            int status = post(onOrigin(configUrl, COMMAND_RESULT_PATH), token, result);
            if (status < 200 || status >= 300) {
                throw new IOException("command result post returned HTTP " + status);
            }
        }

        private String uploadScreenshot(RemoteCommand command) throws Exception {
            RemoteControlSurface.Capture capture = RemoteControlSurface.capture(command);
            int status = post(onOrigin(configUrl, SCREENSHOT_PATH + "?commandId=" + command.id
                    + "&width=" + capture.width + "&height=" + capture.height), token, capture.contentType, capture.bytes);
            if (status < 200 || status >= 300) {
                throw new IOException("screenshot upload returned HTTP " + status);
            }
            // For example "image/png 1080x1920", followed by the capture's detail when it has one.
            return capture.contentType + " " + capture.width + "x" + capture.height
                    + (capture.detail.isEmpty() ? "" : " " + capture.detail);
        }
    }
}
