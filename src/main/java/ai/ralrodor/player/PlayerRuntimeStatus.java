/*
 * Publishes what the on-screen renderer is doing, so other code can check whether the desired
 * content is really playing. Each renderer Context is bound to the desired revision, fingerprint
 * and content fingerprint it was started for. Status updates from a Context whose binding no
 * longer matches DeviceStateStore are logged and dropped. Accepted updates overwrite one set of
 * process-wide fields guarded by LOCK, so the last accepted update wins. snapshot copies those
 * fields, and Snapshot.matches compares them with a desired device state.
 */
package ai.ralrodor.player;

import android.content.Context;

import java.util.WeakHashMap;

/** Current renderer state. */
public final class PlayerRuntimeStatus {
    private static final Object LOCK = new Object();
    /**
     * Weak keys let a destroyed Context be collected without an explicit unbind.
     */
    private static final WeakHashMap<Context, Binding> BINDINGS =
            new WeakHashMap<>();
    private static boolean activityVisible;
    private static boolean uiFocusConfirmed;
    private static boolean ready;
    private static boolean failed;
    /**
     * Starts at -1, with rendererState "not-started", until the first update or rebind is
     * accepted.
     */
    private static long desiredRevision = -1L;
    private static String desiredFingerprint = "";
    private static String rendererState = "not-started";
    private static String currentItem = "";
    private static long updatedAt;

    private PlayerRuntimeStatus() {}

    public static void bind(Context context, DeviceStateStore.Snapshot desired) {
        synchronized (LOCK) {
            // Replaces any earlier binding for this Context.
            BINDINGS.put(context, new Binding(desired.desiredRevision,
                    desired.desiredFingerprint, desired.contentFingerprint));
        }
    }

    public static boolean rebindIfSameContent(Context context,
            DeviceStateStore.Snapshot desired) {
        synchronized (LOCK) {
            final Binding old = BINDINGS.get(context);
            // A missing binding or changed content returns false and leaves all state alone. A
            // null desired content fingerprint never equals the stored "" or any other value, so
            // it also returns false.
            if (old == null
                    || !old.contentFingerprint.equals(desired.contentFingerprint)) {
                return false;
            }
            BINDINGS.put(context, new Binding(desired.desiredRevision,
                    desired.desiredFingerprint, desired.contentFingerprint));
            // The published revision and fingerprint move with the binding, so a renderer still
            // showing the same content keeps matching the new revision without reporting again.
            desiredRevision = desired.desiredRevision;
            desiredFingerprint = desired.desiredFingerprint;
            updatedAt = System.currentTimeMillis();
            return true;
        }
    }

    public static void unbind(Context context) {
        synchronized (LOCK) {
            BINDINGS.remove(context);
        }
    }

    public static void activityVisible(boolean visible) {
        synchronized (LOCK) {
            activityVisible = visible;
            updatedAt = System.currentTimeMillis();
        }
    }

    public static void uiFocusConfirmed() {
        synchronized (LOCK) {
            // Nothing in this class sets it back to false once confirmed.
            uiFocusConfirmed = true;
            updatedAt = System.currentTimeMillis();
        }
    }

    public static void currentItem(Context context, String item) {
        synchronized (LOCK) {
            // The item is dropped if the binding is stale; a Context with no binding is always
            // accepted.
            if (!bindingIsCurrent(context)) return;
            currentItem = concise(item == null ? "" : item);
            updatedAt = System.currentTimeMillis();
        }
    }

    public static void loading(Context context, String state) {
        update(context, false, false, state == null ? "loading" : state);
    }

    public static void ready(Context context, String state) {
        update(context, true, false, state == null ? "ready" : state);
    }

    public static void error(Context context, String state) {
        update(context, false, true, state == null ? "error" : state);
    }

    /**
     * The desired snapshot is read before taking LOCK, and the state is then checked against the
     * Context's binding under the lock.
     */
    private static void update(Context context, boolean nextReady,
            boolean nextFailed, String state) {
        final DeviceStateStore.Snapshot desired =
                DeviceStateStore.snapshot(context);
        String boundState = state;
        // Only a ready report gets the prefix, for example "ready" becomes "fallback:ready".
        // Loading and error reports are left unchanged.
        if (desired.playbackFallback && nextReady) {
            boundState = "fallback:" + boundState;
        }
        synchronized (LOCK) {
            final Binding binding = BINDINGS.get(context);
            // Stale when the binding's revision or fingerprint differs from the current desired
            // state. Ready, failed and rendererState then keep their previous values.
            if (binding != null
                    && (binding.revision != desired.desiredRevision
                    || !binding.fingerprint.equals(
                    desired.desiredFingerprint))) {
                RalroDorLog.info("renderer_stale_callback",
                        "state=" + concise(boundState)
                                + " boundRevision=" + binding.revision
                                + " desiredRevision="
                                + desired.desiredRevision);
                return;
            }
            // Without a binding, the current desired state is adopted as what is being rendered.
            desiredRevision = binding == null
                    ? desired.desiredRevision : binding.revision;
            desiredFingerprint = binding == null
                    ? desired.desiredFingerprint : binding.fingerprint;
            ready = nextReady;
            failed = nextFailed;
            rendererState = concise(boundState);
            updatedAt = System.currentTimeMillis();
        }
        RalroDorLog.info("renderer", "state=" + concise(boundState)
                + " revision=" + desiredRevision
                + " item=" + currentItem);
    }

    private static boolean bindingIsCurrent(Context context) {
        final Binding binding = BINDINGS.get(context);
        // Unbound contexts are treated as current, matching update.
        if (binding == null) return true;
        final DeviceStateStore.Snapshot desired =
                DeviceStateStore.snapshot(context);
        return binding.revision == desired.desiredRevision
                && binding.fingerprint.equals(desired.desiredFingerprint);
    }

    public static Snapshot snapshot() {
        synchronized (LOCK) {
            return new Snapshot(activityVisible, uiFocusConfirmed, ready,
                    failed, desiredRevision, desiredFingerprint,
                    rendererState, currentItem, updatedAt);
        }
    }

    private static String concise(String value) {
        // Example: "a\r\nb " becomes "a  b", then anything past 300 characters is cut off.
        final String oneLine = value.replace('\r', ' ').replace('\n', ' ').trim();
        return oneLine.length() > 300 ? oneLine.substring(0, 300) : oneLine;
    }

    public static final class Snapshot {
        public final boolean activityVisible;
        public final boolean uiFocusConfirmed;
        public final boolean ready;
        public final boolean failed;
        public final long desiredRevision;
        /**
         * Package-private, unlike the other fields, and read only by matches.
         */
        final String desiredFingerprint;
        public final String rendererState;
        public final String currentItem;
        public final long updatedAt;

        private Snapshot(boolean activityVisible, boolean uiFocusConfirmed,
                boolean ready, boolean failed,
                long desiredRevision, String desiredFingerprint,
                String rendererState, String currentItem,
                long updatedAt) {
            this.activityVisible = activityVisible;
            this.uiFocusConfirmed = uiFocusConfirmed;
            this.ready = ready;
            this.failed = failed;
            this.desiredRevision = desiredRevision;
            this.desiredFingerprint = desiredFingerprint;
            this.rendererState = rendererState;
            this.currentItem = currentItem;
            this.updatedAt = updatedAt;
        }

        boolean matches(DeviceStateStore.Snapshot desired) {
            // Defaults to requiring the player activity to be visible.
            return matches(desired, true);
        }

        boolean matches(DeviceStateStore.Snapshot desired,
                boolean requirePlayerVisible) {
            // Any fallback playback fails the match even when ready, as does a failure or a
            // revision or fingerprint that differs from the desired state.
            return (!requirePlayerVisible || activityVisible)
                    && !desired.playbackFallback
                    && ready
                    && !failed
                    && desiredRevision == desired.desiredRevision
                    && desiredFingerprint.equals(desired.desiredFingerprint);
        }
    }

    private static final class Binding {
        final long revision;
        final String fingerprint;
        final String contentFingerprint;

        Binding(long revision, String fingerprint,
                String contentFingerprint) {
            this.revision = revision;
            // Nulls become "" so the equals calls made on binding fields cannot throw.
            this.fingerprint = fingerprint == null ? "" : fingerprint;
            this.contentFingerprint = contentFingerprint == null
                    ? "" : contentFingerprint;
        }
    }
}
