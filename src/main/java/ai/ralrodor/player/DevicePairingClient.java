package ai.ralrodor.player;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs this screen with the management portal: the 8-digit code from the pairing screen is
 * posted as {@code {"code":"…"}} to {@code <portal>/api/device/pair}, and the portal's answer
 * ({@code deviceId}, {@code token}, {@code configUrl}, {@code name}, {@code pollSeconds}) is
 * enrolled in {@link DeviceStateStore}.
 *
 * <p>The portal address is a device setting, not part of the app: the app's managed
 * configuration (the restrictions an EMM or device owner sets, read through
 * {@link RestrictionsManager#getApplicationRestrictions()}) under {@link #PORTAL_URL_KEY},
 * for example {@code https://portal.example} or a stand-in at {@code http://127.0.0.1:8080}.
 * It must pass {@link RalroDorUrls#requireContentUrl}.</p>
 */
public final class DevicePairingClient {
    /** Managed-configuration key holding the portal's base URL. */
    static final String PORTAL_URL_KEY = "portal_url";
    static final String PAIR_PATH = "/api/device/pair";
    /**
     * Cap on the pairing answer's body: 64 × 1024 = 65,536 bytes.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    public interface Callback {
        void onSuccess();

        void onFailure(String message);
    }

    private DevicePairingClient() {
    }

    /**
     * Checks the code, then pairs on a worker thread. The callback runs exactly once, on the
     * calling thread for a malformed code and on the worker otherwise. On success the device is
     * enrolled and a sync is on its way.
     */
    public static void submit(Context context, String code, Callback callback) {
        // The worker thread keeps only the application context, never the caller's.
        Context app = context.getApplicationContext();
        // The whole string must be exactly eight ASCII digits, such as "01234567". The code stays
        // a string, so leading zeros survive.
        if (code == null || !code.matches("[0-9]{8}")) {
            callback.onFailure("The pairing code has 8 digits.");
            return;
        }
        new Thread(() -> {
            String failure;
            try {
                failure = pair(app, code);
            } catch (IOException error) {
                failure = "Could not reach the portal (" + error.getClass().getSimpleName() + ").";
            } catch (JSONException | RuntimeException error) {
                failure = "The portal's answer was not usable (" + RalroDorLog.safe(error.getMessage()) + ").";
            }
            if (failure == null) {
                callback.onSuccess();
            } else {
                RalroDorLog.warn("pairing", "failed=" + failure);
                callback.onFailure(failure);
            }
        }, "ralrodor-pairing").start();
    }

    /** Returns null once the device is enrolled, else the message to show. */
    private static String pair(Context context, String code) throws IOException, JSONException {
        String portal = portalUrl(context);
        if (portal.isEmpty()) {
            return "No portal address is set for this screen (managed configuration "
                    + PORTAL_URL_KEY + ").";
        }
        URL url = new URL(new URL(RalroDorUrls.requireContentUrl(portal)), PAIR_PATH);
        byte[] request = new JSONObject().put("code", code).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = RemoteSyncClient.open(url, "POST", null);
        JSONObject answer;
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The request is sent with a fixed Content-Length instead of chunked streaming.
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            // These three statuses mean the portal refused the code itself. Any other non-200
            // status is shown as worth retrying.
            if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_FORBIDDEN
                    || status == HttpURLConnection.HTTP_NOT_FOUND) {
                return "The portal did not accept this pairing code.";
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return "The portal answered HTTP " + status + "; try again.";
            }
            answer = new JSONObject(new String(
                    RemoteSyncClient.readBounded(connection.getInputStream(), MAX_RESPONSE_BYTES),
                    StandardCharsets.UTF_8));
        } finally {
            // This runs on every path, including the early returns for refused or failed statuses.
            connection.disconnect();
        }
        String deviceId = answer.optString("deviceId", "").trim();
        String token = answer.optString("token", "").trim();
        String configUrl = RalroDorUrls.requireContentUrl(answer.optString("configUrl", ""));
        // optInt falls back to 20 when pollSeconds is absent or not numeric.
        int pollSeconds = answer.optInt("pollSeconds", 20);
        // The device id must be 1 to 128 characters after trimming. The token only has to be
        // non-empty.
        if (deviceId.isEmpty() || deviceId.length() > 128 || token.isEmpty()) {
            return "The portal's answer was incomplete.";
        }
        if (!DeviceStateStore.enroll(context, deviceId, token, configUrl,
                answer.optString("name", ""), pollSeconds)) {
            return "This screen could not store its pairing.";
        }
        RalroDorLog.info("pairing", "paired device=" + deviceId);
        // The first sync follows right away: the guard service polls as soon as it is started
        // or nudged, and the watchdog job is armed with the new interval.
        RalroDorSyncJobService.schedule(context, pollSeconds);
        RalroDorManagementService.ensureRunning(context);
        return null;
    }

    private static String portalUrl(Context context) {
        // A missing service or missing restrictions read as "", which leads to the "No portal
        // address" message.
        RestrictionsManager restrictions = context.getSystemService(RestrictionsManager.class);
        Bundle values = restrictions == null ? null : restrictions.getApplicationRestrictions();
        String value = values == null ? null : values.getString(PORTAL_URL_KEY);
        return value == null ? "" : value.trim();
    }
}
