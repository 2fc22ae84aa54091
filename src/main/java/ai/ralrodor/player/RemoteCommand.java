package ai.ralrodor.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One operator command from the portal's pending command queue.
 *
 * <p>The parser is strict and quiet: an unknown kind or a malformed value
 * causes the command to be dropped. Only screenshot, nav and tap commands
 * exist.
 */
final class RemoteCommand {
    enum Kind {
        SCREENSHOT("screenshot"),
        NAV("nav"),
        TAP("tap");

        final String wire;

        Kind(String wire) {
            this.wire = wire;
        }
    }

    enum Direction {
        FORWARD("forward"),
        BACK("back"),
        HOME("home");

        final String wire;

        Direction(String wire) {
            this.wire = wire;
        }
    }

    /**
     * Commands beyond this count in one response are ignored.
     */
    static final int MAX_COMMANDS_PER_RESPONSE = 4;

    final String id;
    final Kind kind;
    final Direction direction;
    final int x;
    final int y;
    final ScreenshotBudget.Format format;

    private RemoteCommand(String id, Kind kind, Direction direction, int x,
            int y, ScreenshotBudget.Format format) {
        this.id = id;
        this.kind = kind;
        this.direction = direction;
        this.x = x;
        this.y = y;
        this.format = format;
    }

    static RemoteCommand screenshot(String id) {
        // JPEG by default; PNG only when explicitly requested.
        return screenshot(id, ScreenshotBudget.Format.JPEG_DEFAULT);
    }

    static RemoteCommand screenshot(String id, ScreenshotBudget.Format format) {
        // Non-tap commands carry -1 coordinates. Non-nav commands carry a null direction, which
        // describe never reads for them.
        return new RemoteCommand(id, Kind.SCREENSHOT, null, -1, -1, format);
    }

    static RemoteCommand nav(String id, Direction direction) {
        return new RemoteCommand(
                id, Kind.NAV, direction, -1, -1,
                ScreenshotBudget.Format.JPEG_DEFAULT);
    }

    static RemoteCommand tap(String id, int x, int y) {
        return new RemoteCommand(
                id, Kind.TAP, null, x, y,
                ScreenshotBudget.Format.JPEG_DEFAULT);
    }

    String describe() {
        switch (kind) {
            case NAV:
                return "nav:" + direction.wire;
            case TAP:
                return "tap:" + x + "," + y;
            case SCREENSHOT:
            // The screenshot description omits the format.
            default:
                return kind.wire;
        }
    }

    /**
     * Parse the whole {@code pending_commands} array, dropping anything that
     * does not validate. A malformed batch degrades to an empty list, not a
     * crash.
     *
     * @return at most {@link #MAX_COMMANDS_PER_RESPONSE} commands, in array
     *     order.
     */
    static List<RemoteCommand> parseAll(Object rawPendingCommands) {
        // Null, JSON null or any non-array value gives an empty list.
        if (!(rawPendingCommands instanceof JSONArray)) {
            return Collections.emptyList();
        }
        final JSONArray array = (JSONArray) rawPendingCommands;
        final List<RemoteCommand> commands = new ArrayList<>();
        // The cap counts accepted commands, not array entries. With six entries where the first is
        // invalid, entries two through five are returned.
        for (int i = 0;
                i < array.length() && commands.size() < MAX_COMMANDS_PER_RESPONSE;
                i++) {
            final RemoteCommand command = parseOne(array.opt(i));
            if (command != null) {
                commands.add(command);
            }
        }
        return commands;
    }

    /**
     * Parse and validate one queued command. Returns {@code null} for anything
     * that does not validate.
     */
    static RemoteCommand parseOne(Object rawCommand) {
        if (!(rawCommand instanceof JSONObject)) return null;
        final JSONObject command = (JSONObject) rawCommand;

        final Object rawId = command.opt("id");
        // The id must be a JSON string. Numeric ids are rejected, not converted.
        if (!(rawId instanceof String)) return null;
        final String id = ((String) rawId).trim();
        // The id must have the same shape as a diagnostics request id.
        if (!DiagnosticsDispatch.isValidRequestId(id)) return null;

        final Object rawKind = command.opt("kind");
        if (!(rawKind instanceof String)) return null;
        // Locale.US keeps case folding independent of the device locale.
        final String kind = ((String) rawKind).trim()
                .toLowerCase(Locale.US);

        if (Kind.SCREENSHOT.wire.equals(kind)) {
            return parseScreenshot(id, command);
        }
        if (Kind.NAV.wire.equals(kind)) {
            return parseNav(id, command);
        }
        if (Kind.TAP.wire.equals(kind)) {
            return parseTap(id, command);
        }
        // Unknown kinds are ignored rather than treated as an error.
        return null;
    }

    private static RemoteCommand parseScreenshot(String id, JSONObject command) {
        // An absent or JSON-null format means JPEG. A present non-string or unknown format drops
        // the command instead of defaulting.
        if (!command.has("format") || command.isNull("format")) {
            return screenshot(id, ScreenshotBudget.Format.JPEG_DEFAULT);
        }
        final Object rawFormat = command.opt("format");
        if (!(rawFormat instanceof String)) return null;
        final String format = ((String) rawFormat).trim().toLowerCase(Locale.US);
        if ("jpeg".equals(format) || "jpg".equals(format)) {
            return screenshot(id, ScreenshotBudget.Format.JPEG_DEFAULT);
        }
        if ("png".equals(format)) {
            return screenshot(id, ScreenshotBudget.Format.PNG_REQUESTED);
        }
        return null;
    }

    private static RemoteCommand parseNav(String id, JSONObject command) {
        final Object rawDirection = command.opt("direction");
        if (!(rawDirection instanceof String)) return null;
        final String direction =
                ((String) rawDirection).trim().toLowerCase(Locale.US);
        // Matching is exact after trimming and lowercasing, so " Home" is accepted.
        for (Direction candidate : Direction.values()) {
            if (candidate.wire.equals(direction)) {
                return nav(id, candidate);
            }
        }
        return null;
    }

    private static RemoteCommand parseTap(String id, JSONObject command) {
        final Integer x = wholePixel(command.opt("x"));
        final Integer y = wholePixel(command.opt("y"));
        // Both coordinates must validate, otherwise the whole tap is dropped.
        return x != null && y != null ? tap(id, x, y) : null;
    }

    /**
     * JSON numbers may be fractional, so a malformed {@code 5.5} would
     * otherwise truncate to {@code 5} and inject a tap at a coordinate nobody
     * requested. Accept only finite whole pixels from 0 to 65535.
     */
    private static Integer wholePixel(Object value) {
        if (!(value instanceof Number)) return null;
        final Number number = (Number) value;
        final double rawValue = number.doubleValue();
        // This rejects NaN, infinities and fractions such as 5.5, while 5.0 is accepted as 5.
        if (!Double.isFinite(rawValue) || Math.rint(rawValue) != rawValue) {
            return null;
        }
        final long whole = number.longValue();
        // The range is inclusive, from 0 to 65535. Both -1 and 65536 give null.
        return whole < 0L || whole > 0xFFFFL ? null : (int) whole;
    }
}
