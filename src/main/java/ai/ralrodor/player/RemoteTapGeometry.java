package ai.ralrodor.player;

/**
 * Whether a remote-control tap may be executed against the current window.
 *
 * <p>Portal-injected tap coordinates are only meaningful relative to the geometry the
 * operator looked at. By the time a tap runs on the UI thread the window can have
 * rotated, resized, or gone away, and the event would then land on whatever sits at those
 * coordinates <em>now</em>.
 *
 * <p>Pure: decides only from the tap coordinates and the window geometry passed in.
 */
final class RemoteTapGeometry {

    private RemoteTapGeometry() {
    }

    /**
     * {@code true} only when the tap falls inside a non-empty current window on both axes. A
     * zero or negative dimension means no live window, and a coordinate of exactly the window
     * edge is already outside it.
     */
    static boolean isInsideWindow(int x, int y, int widthPx, int heightPx) {
        // Both axes must pass. With a width of 1920, x = 1919 is inside and x = 1920 is outside.
        return isInsideWindow(x, widthPx) && isInsideWindow(y, heightPx);
    }

    /**
     * Why {@link #isInsideWindow} refused, for the status detail. Pure twin of the
     * decision so the detail can never disagree with it. Empty when the tap is inside.
     */
    static String refusalDetail(int x, int y, int widthPx, int heightPx) {
        // Missing geometry is reported before the coordinate check, so an unlaid-out window never
        // produces a coordinate message.
        if (widthPx <= 0 || heightPx <= 0) {
            return "window-not-laid-out";
        }
        if (isInsideWindow(x, y, widthPx, heightPx)) {
            return "";
        }
        return "coordinate-outside-window:" + x + "," + y + " of " + widthPx + "x" + heightPx;
    }

    static boolean isInsideWindow(int coordinate, int dimensionPx) {
        // A dimension of zero or less rejects every coordinate, including 0.
        return dimensionPx > 0 && coordinate >= 0 && coordinate < dimensionPx;
    }
}
