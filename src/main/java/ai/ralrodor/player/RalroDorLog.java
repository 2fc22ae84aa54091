package ai.ralrodor.player;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The local diagnostic log: each event goes to logcat and to a bounded in-memory ring whose
 * newest entries travel with a diagnostics upload. Safe to call from any thread.
 */
final class RalroDorLog {
    private static final String TAG = "RalroDor";
    /** Entries kept for {@link #recentEntries()}; older ones drop first. */
    static final int CAPACITY = 200;
    /** Longest text {@link #safe} keeps. */
    static final int MAX_CHARS = 1000;

    /**
     * Covers newline, carriage return and tab, plus the Unicode line and paragraph separators, so
     * one event stays on one line.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}\\u2028\\u2029]+");
    /** {@code Bearer <credential>} in a header echo or an exception message. */
    private static final Pattern BEARER = Pattern.compile("(?i)(bearer\\s+)[^\\s\"',;]+");
    /** {@code token=…}, {@code "password":"…"} and the like. */
    private static final Pattern SECRET_VALUE = Pattern.compile(
            "(?i)((?:token|password|passwd|secret|authorization|api[_-]?key|pin)[\"']?\\s*[:=]\\s*[\"']?)"
                    + "[^\\s\"',;&]+");
    private static final Deque<String> RECENT = new ArrayDeque<>();

    private RalroDorLog() {
    }

    static void info(String event, String detail) {
        String line = safe(detail);
        Log.i(TAG, safe(event) + " " + line);
        remember("I", event, line);
    }

    static void warn(String event, String detail) {
        String line = safe(detail);
        Log.w(TAG, safe(event) + " " + line);
        remember("W", event, line);
    }

    /** Oldest first. */
    static List<String> recentEntries() {
        synchronized (RECENT) {
            return new ArrayList<>(RECENT);
        }
    }

    /**
     * One clean line for a log, an upload or an acknowledgement: never null, control characters
     * folded to a space, credential values redacted, trimmed and cut to {@link #MAX_CHARS}.
     * Blank or null input gives {@code ""}.
     */
    static String safe(String value) {
        if (value == null) return "";
        String clean = CONTROL.matcher(value).replaceAll(" ");
        clean = BEARER.matcher(clean).replaceAll("$1<redacted>");
        // The length cut comes after redaction, so it cannot split a credential and leave part of
        // it unredacted.
        clean = SECRET_VALUE.matcher(clean).replaceAll("$1<redacted>").trim();
        return clean.length() > MAX_CHARS ? clean.substring(0, MAX_CHARS) : clean;
    }

    private static void remember(String level, String event, String detail) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The detail was already passed through safe by the caller; only the event is cleaned
        // here.
        String entry = format.format(new Date()) + " " + level + " " + safe(event) + " " + detail;
        // The ring is its own lock, the same one recentEntries copies under.
        synchronized (RECENT) {
            RECENT.addLast(entry);
            while (RECENT.size() > CAPACITY) {
                RECENT.removeFirst();
            }
        }
    }
}
