/*
 * Turns a desired-state response body into an immutable snapshot after checking the schema tag,
 * the enrolled device id, the revision range and each policy field, with defaults for absent ones.
 * The content object's type decides which content fields are required. Private helpers each read
 * one field and throw a JSONException carrying invalid's prefix on a wrong type, blank value,
 * overlong string or out-of-range number. Commands are parsed by RemoteCommand.parseAll. Two
 * SHA-256 hex fingerprints, one over the whole root and one over the content, let callers tell
 * when state has changed.
 */
package ai.ralrodor.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Canonical v1 desired-state envelope accepted by the player. */
final class RemoteDesiredState {
    static final String SCHEMA = "ralrodor-device-state/v1";

    final String deviceId;
    final String name;
    final long revision;
    /**
     * Hash of the re-serialized root rather than the raw body, so whitespace in the body does not
     * affect it.
     */
    final String fingerprint;
    final String contentFingerprint;
    final DeviceStateStore.Policy policy;
    final Content content;
    /**
     * Null when the policy lacks the field or it is not a valid request id.
     */
    final String diagnosticsRequestId;
    final List<RemoteCommand> commands;

    private RemoteDesiredState(String deviceId, String name, long revision, String fingerprint,
            String contentFingerprint, DeviceStateStore.Policy policy, Content content,
            String diagnosticsRequestId, List<RemoteCommand> commands) {
        this.deviceId = deviceId;
        this.name = name;
        this.revision = revision;
        this.fingerprint = fingerprint;
        this.contentFingerprint = contentFingerprint;
        this.policy = policy;
        this.content = content;
        this.diagnosticsRequestId = diagnosticsRequestId;
        this.commands = commands;
    }

    static RemoteDesiredState parse(String body, String expectedDeviceId) throws JSONException {
        // Length is checked in chars before parsing, against the cap the state read uses in bytes.
        if (body == null || body.length() > RemoteSyncClient.MAX_STATE_BYTES) throw invalid("response is empty or too large");
        // Malformed JSON throws JSONException here, before any field is checked.
        JSONObject root = new JSONObject(body);
        String schema = requiredString(root, "schema", 80);
        if (!SCHEMA.equals(schema)) throw invalid("unsupported schema");
        String deviceId = requiredString(root, "deviceId", 128);
        // Compared after trimming; a null expectedDeviceId never matches, so parsing fails.
        if (!deviceId.equals(expectedDeviceId)) throw invalid("deviceId does not match enrollment");
        // Only whole numbers are accepted: 3.0 gives 3, while 3.5 and -1 are rejected.
        long revision = requiredLong(root, "revision", 0, Integer.MAX_VALUE);
        String name = optionalString(root, "name", "RalroDor screen", 120);

        JSONObject policyObject = requiredObject(root, "policy");
        String orientation = optionalString(policyObject, "orientation", "auto", 20);
        // Case-sensitive, so "Landscape" is rejected.
        if (!"auto".equals(orientation) && !"landscape".equals(orientation) && !"portrait".equals(orientation))
            throw invalid("policy.orientation must be auto, landscape, or portrait");
        boolean alwaysOn = optionalBoolean(policyObject, "alwaysOn", true);
        // The cast cannot overflow because the range is limited to 0..100.
        int volume = (int) optionalLong(policyObject, "volume", 70, 0, 100);
        boolean kioskLocked = optionalBoolean(policyObject, "kioskLocked", false);
        boolean touchEnabled = optionalBoolean(policyObject, "touchEnabled", true);
        boolean touchNavigationEnabled = optionalBoolean(policyObject, "touchNavEnabled", false);
        boolean systemNavigationEnabled = optionalBoolean(policyObject, "systemNavEnabled", false);
        boolean swipeNavigationEnabled = optionalBoolean(policyObject, "swipeNavEnabled", false);
        // Stays null both when the key is absent and when it holds JSON null.
        String maintenancePinHash = optionalNullableString(policyObject, "maintenancePinHash", 512);
        boolean debuggingAllowed = optionalBoolean(policyObject, "debuggingAllowed", true);
        boolean remoteControlEnabled = optionalBoolean(policyObject, "remoteControlEnabled", true);
        DeviceStateStore.Policy policy = new DeviceStateStore.Policy(orientation, alwaysOn, volume, kioskLocked,
                touchEnabled, touchNavigationEnabled, systemNavigationEnabled, swipeNavigationEnabled,
                maintenancePinHash, debuggingAllowed, remoteControlEnabled);
        // A malformed id is dropped to null instead of failing the whole parse.
        String diagnosticsRequestId = optionalRequestId(policyObject, "diagnosticsRequestId");
        // Commands are read from the root, not from the policy object.
        List<RemoteCommand> commands = RemoteCommand.parseAll(root.opt("commands"));

        JSONObject contentObject = requiredObject(root, "content");
        String type = requiredString(contentObject, "type", 24);
        Content content;
        switch (type) {
            case "url":
            case "pptx":
                content = new Content(type, RalroDorUrls.requireContentUrl(requiredString(contentObject, "url", 2048)), null);
                break;
            case "htmlbundle": {
                String bundleUrl = RalroDorUrls.requireContentUrl(requiredString(contentObject, "url", 2048));
                // Bundles need a digest; url and pptx content carry only the URL.
                String bundleDigest = requiredDigest(contentObject, "sha256");
                String entry = optionalString(contentObject, "entry", "index.html", 256);
                // An absent size defaults to 0.
                long bytes = optionalLong(contentObject, "bytes", 0, 0, Integer.MAX_VALUE);
                content = new Content(type, bundleUrl, null, bundleDigest, entry, bytes);
                break;
            }
            case "album":
                // Album content has an empty url and must supply an album object.
                content = new Content(type, "", requiredObject(contentObject, "album"));
                break;
            case "unassigned":
                content = new Content(type, "", null);
                break;
            default:
                throw invalid("content.type is unsupported");
        }

        // URL and PPTX content fingerprints are scoped to the revision, so a new revision changes
        // the content fingerprint even when the content object is unchanged.
        String contentFingerprintInput = "url".equals(type) || "pptx".equals(type)
                ? contentObject.toString() + "#deviceRevision=" + revision
                : contentObject.toString();
        // The whole-state fingerprint covers policy and commands as well, so it changes with any
        // field, while the content fingerprint changes only with the content input.
        return new RemoteDesiredState(deviceId, name, revision, sha256(root.toString()),
                sha256(contentFingerprintInput), policy, content, diagnosticsRequestId, commands);
    }

    /** Returns the trimmed request id if it is a string of valid request-id shape, otherwise null. */
    private static String optionalRequestId(JSONObject object, String name) {
        Object value = object.opt(name);
        // Non-string values such as the number 42 yield null.
        if (!(value instanceof String)) return null;
        String requestId = ((String) value).trim();
        return DiagnosticsDispatch.isValidRequestId(requestId) ? requestId : null;
    }

    private static String requiredDigest(JSONObject object, String name) throws JSONException {
        // The 64-character limit is checked on the trimmed-length rule in requiredString, and
        // lowercasing lets uppercase hex pass and be stored normalized.
        String value = requiredString(object, name, 64).toLowerCase(Locale.US);
        if (!value.matches("[0-9a-f]{64}")) throw invalid(name + " must be a 64-character SHA-256 hex digest");
        return value;
    }

    private static JSONObject requiredObject(JSONObject object, String name) throws JSONException {
        Object value = object.opt(name);
        if (!(value instanceof JSONObject)) throw invalid(name + " must be an object");
        return (JSONObject) value;
    }

    private static String requiredString(JSONObject object, String name, int maxLength) throws JSONException {
        Object value = object.opt(name);
        // The length limit counts surrounding whitespace even though the trimmed value is
        // returned, so a 128-character id plus one trailing space fails.
        if (!(value instanceof String) || ((String) value).trim().isEmpty() || ((String) value).length() > maxLength) {
            throw invalid(name + " must be a non-empty string");
        }
        return ((String) value).trim();
    }

    private static String optionalString(JSONObject object, String name, String fallback, int maxLength) throws JSONException {
        // A key present with JSON null is not a String, so it throws rather than falling back.
        return !object.has(name) ? fallback : requiredString(object, name, maxLength);
    }

    /** A string or JSON null; absent or null yields null. */
    private static String optionalNullableString(JSONObject object, String name, int maxLength) throws JSONException {
        // Unlike optionalString, an explicit JSON null is accepted here as null.
        if (!object.has(name) || object.isNull(name)) return null;
        return requiredString(object, name, maxLength);
    }

    /** An absent value yields the fallback; a present non-boolean value is an error. */
    private static boolean optionalBoolean(JSONObject object, String name, boolean fallback) throws JSONException {
        if (!object.has(name)) return fallback;
        Object value = object.opt(name);
        // The string "true" is rejected; only a JSON boolean passes.
        if (!(value instanceof Boolean)) throw invalid(name + " must be true or false");
        return (Boolean) value;
    }

    private static long optionalLong(JSONObject object, String name, long fallback, long min, long max) throws JSONException {
        return object.has(name) ? requiredLong(object, name, min, max) : fallback;
    }

    private static long requiredLong(JSONObject object, String name, long min, long max) throws JSONException {
        Object value = object.opt(name);
        if (!(value instanceof Number)) throw invalid(name + " must be an integer");
        Number number = (Number) value;
        // Checked as a double so that 1e3 passes as 1000. The ranges used stay within
        // Integer.MAX_VALUE, where a double holds every integer exactly.
        double decimal = number.doubleValue();
        // Reject non-integral values instead of truncating them.
        if (!Double.isFinite(decimal) || Math.rint(decimal) != decimal || decimal < min || decimal > max) {
            throw invalid(name + " is out of range");
        }
        // longValue is safe here because the value was already proven integral and in range.
        return number.longValue();
    }

    private static JSONException invalid(String reason) {
        // Each failure reason gets a common prefix, so callers see one message shape for all
        // validation errors.
        return new JSONException("Invalid RalroDor desired state: " + reason);
    }

    private static String sha256(String value) throws JSONException {
        try {
            // Any failure to obtain the digest is reported as a desired-state error, so parse
            // throws only JSONException.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder out = new StringBuilder(64);
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            for (byte b : digest.digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.US, "%02x", b));
            return out.toString();
        } catch (Exception error) {
            throw invalid("SHA-256 is unavailable");
        }
    }

    /**
     * For non-bundle types the sha256 and entry fields are empty strings and bytes is 0.
     */
    static final class Content {
        final String type;
        final String url;
        final JSONObject album;
        final String sha256;
        final String entry;
        final long bytes;

        Content(String type, String url, JSONObject album) {
            this(type, url, album, "", "", 0);
        }

        Content(String type, String url, JSONObject album, String sha256, String entry, long bytes) {
            this.type = type;
            this.url = url;
            this.album = album;
            // Null is normalized to an empty string, so readers never see null here.
            this.sha256 = sha256 == null ? "" : sha256;
            this.entry = entry == null ? "" : entry;
            this.bytes = bytes;
        }
    }
}
