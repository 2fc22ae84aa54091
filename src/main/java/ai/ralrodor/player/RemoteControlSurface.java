package ai.ralrodor.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Applies remote control commands to this app's own window.
 *
 * <p>Everything here acts on {@link MainActivity}'s window: screenshots, synthesized taps and
 * navigation.
 */
final class RemoteControlSurface {
    private static final long CAPTURE_DEADLINE_MS = 4000L;
    private static final long MAIN_THREAD_DEADLINE_MS = 2000L;
    private static final long TAP_DURATION_MS = 50L;

    static final class Capture {
        final byte[] bytes;
        final String contentType;
        final int width;
        final int height;
        final String detail;

        Capture(byte[] bytes, String contentType, int width, int height, String detail) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.width = width;
            this.height = height;
            this.detail = detail;
        }
    }

    /** Receives PixelCopy's completion callback off the main thread. */
    private static final ExecutorService CALLBACK_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ralrodor-pixelcopy");
        thread.setDaemon(true);
        return thread;
    });

    /** The currently bound activity, held weakly. */
    private static volatile WeakReference<MainActivity> bound = new WeakReference<>(null);

    private RemoteControlSurface() {}

    /** Registers the live activity. */
    static void bind(MainActivity activity) {
        bound = new WeakReference<>(activity);
    }

    /** Clears the binding if it still refers to this activity. */
    static void unbind(MainActivity activity) {
        // Only clears when the same instance is bound, so a late unbind from an old activity
        // cannot detach a newer one.
        if (bound.get() == activity) bound = new WeakReference<>(null);
    }

    /** True only on the main thread while {@link #tap} is dispatching a synthesized event. */
    static boolean isInjectedTouch() {
        return injectingOnMainThread;
    }

    /**
     * Plain static field: it is written and read only on the main thread inside tap's dispatch.
     */
    private static boolean injectingOnMainThread;

    private static MainActivity activity() throws IOException {
        MainActivity activity = bound.get();
        if (activity == null) throw new IOException("no-foreground-window");
        return activity;
    }

    /**
     * Captures the full window at native resolution and encodes it within the screenshot budget.
     *
     * <p>{@link PixelCopy} is tried first; if it fails, the view tree is drawn into a bitmap instead
     * and the detail notes the fallback.
     */
    static Capture capture(RemoteCommand command) throws Exception {
        MainActivity activity = activity();
        int[] geometry = onMainThread(() -> {
            View decor = activity.getWindow().getDecorView();
            return new int[]{decor.getWidth(), decor.getHeight()};
        }, "capture-geometry");
        int width = geometry[0];
        int height = geometry[1];
        // A window that has not been laid out yet reports zero size, and createBitmap would reject
        // it.
        if (width <= 0 || height <= 0) throw new IOException("window-not-laid-out");

        String detail = "";
        Bitmap raw;
        try {
            raw = pixelCopy(activity, width, height);
        } catch (Exception error) {
            detail = "pixelcopy-unavailable:" + concise(error) + ";drew-view-tree";
            raw = drawViewTree(activity, width, height);
        }
        try {
            return encode(raw, command, width, height, detail);
        } finally {
            // The raw bitmap is recycled after encoding, whether it succeeded or threw; the
            // Capture keeps only encoded bytes.
            raw.recycle();
        }
    }

    private static Bitmap pixelCopy(MainActivity activity, int width, int height) throws Exception {
        // Capacity 1 is enough because PixelCopy delivers one result per request.
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            onMainThread(() -> {
                View decor = activity.getWindow().getDecorView();
                if (!decor.isAttachedToWindow()) throw new IOException("window-not-attached");
                int[] offset = new int[2];
                decor.getLocationInWindow(offset);
                // Offsetting by the decor's window position makes the source rectangle cover
                // exactly the decor in window coordinates.
                Rect source = new Rect(offset[0], offset[1], offset[0] + decor.getWidth(),
                        offset[1] + decor.getHeight());
                PixelCopy.request(
                        PixelCopy.Request.Builder.ofWindow(decor).setSourceRect(source).setDestinationBitmap(bitmap).build(),
                        CALLBACK_EXECUTOR,
                        copyResult -> result.offer(copyResult.getStatus() == PixelCopy.SUCCESS ? Boolean.TRUE : copyResult.getStatus()));
                return null;
            }, "pixelcopy-request");
            // This wait happens on the caller thread, after the main-thread request returns, so
            // the UI thread is not blocked for the copy.
            Object status = result.poll(CAPTURE_DEADLINE_MS, TimeUnit.MILLISECONDS);
            if (status == null) throw new IOException("timeout");
            if (!Boolean.TRUE.equals(status)) throw new IOException("status-" + status);
            return bitmap;
        } catch (Exception error) {
            // On any failure the bitmap is recycled here, and the caller's fallback allocates its
            // own.
            bitmap.recycle();
            throw error;
        }
    }

    private static Bitmap drawViewTree(MainActivity activity, int width, int height) throws Exception {
        return onMainThread(() -> {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Drawing the view tree must happen on the UI thread; it runs under the 2 s
            // main-thread deadline.
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
            return bitmap;
        }, "draw-view-tree");
    }

    /** Encodes the first {@link ScreenshotBudget} attempt (of at most four) whose size fits the budget. */
    private static Capture encode(Bitmap raw, RemoteCommand command, int width, int height, String fallbackDetail)
            throws IOException {
        ScreenshotBudget.Format preferred = command.format;
        for (int index = 0; index < ScreenshotBudget.MAX_ATTEMPTS; index++) {
            ScreenshotBudget.Attempt attempt = ScreenshotBudget.attempt(index, preferred);
            // A null attempt means the budget has no more options, so the loop can end before
            // four.
            if (attempt == null) break;
            byte[] encoded = compress(raw, attempt.isPng() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    attempt.quality);
            // An oversized encoding tries the next, smaller attempt; if none fit, the error below
            // is thrown.
            if (!ScreenshotBudget.withinBudget(encoded.length)) continue;
            String detail = fallbackDetail;
            String contentType = attempt.contentType;
            // Only later attempts note the downgrade, e.g. "did-not-fit;sent-image/jpeg-q70", with
            // the quality omitted for PNG.
            if (index != 0) {
                detail = join(detail, "did-not-fit;sent-" + attempt.contentType
                        + (attempt.isPng() ? "" : "-q" + attempt.quality));
            }
            // When the budget suggests it, also encode PNG and ship whichever is smaller.
            if (ScreenshotBudget.shouldAlsoTryPng(preferred, encoded.length)) {
                byte[] png = compress(raw, Bitmap.CompressFormat.PNG, 100);
                if (ScreenshotBudget.preferPng(encoded.length, png.length)) {
                    encoded = png;
                    contentType = "image/png";
                    detail = join(detail, "png-was-smaller");
                }
            }
            return new Capture(encoded, contentType, width, height, detail);
        }
        throw new IOException("screenshot-exceeds-8MiB-at-native-resolution");
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (!bitmap.compress(format, quality, output)) throw new IOException("encode-failed");
            return output.toByteArray();
        }
    }

    /**
     * Taps the live window at the command's coordinates.
     *
     * <p>A down/up pair with touchscreen source is dispatched to the activity on the main thread;
     * {@link #isInjectedTouch} reports true while it is being dispatched. Coordinates the geometry
     * check refuses are reported as an error instead.
     */
    static String tap(RemoteCommand command) throws Exception {
        MainActivity activity = activity();
        return onMainThread(() -> {
            View decor = activity.getWindow().getDecorView();
            int width = decor.getWidth();
            int height = decor.getHeight();
            // Geometry is read on the main thread in the same task as dispatch, so the check
            // matches the size at the moment of the tap.
            String refusal = RemoteTapGeometry.refusalDetail(command.x, command.y, width, height);
            if (!refusal.isEmpty()) throw new IOException(refusal);
            long now = SystemClock.uptimeMillis();
            float pointX = command.x;
            float pointY = command.y;
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pointX, pointY, 0);
            // Both events share a down time; the up is stamped 50 ms later so it reads as a short
            // press.
            MotionEvent up = MotionEvent.obtain(now, now + TAP_DURATION_MS, MotionEvent.ACTION_UP, pointX, pointY, 0);
            down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // Set just around dispatch and reset in finally, so an exception while handling the
            // event cannot leave the flag stuck true.
            injectingOnMainThread = true;
            try {
                activity.dispatchTouchEvent(down);
                activity.dispatchTouchEvent(up);
            } finally {
                injectingOnMainThread = false;
                // Obtained events are pooled, so they are recycled even when dispatch throws.
                down.recycle();
                up.recycle();
            }
            return "tap:" + command.x + "," + command.y + " of " + width + "x" + height;
        }, "tap");
    }

    /** Performs one remote navigation in the given direction. */
    static String navigate(RemoteCommand command) throws Exception {
        MainActivity activity = activity();
        return onMainThread(() -> {
            activity.performRemoteNavigation(command.direction);
            return "nav:" + command.direction.wire;
        }, "navigate");
    }

    private interface MainThreadWork<T> { T run() throws Exception; }

    /**
     * Runs work on the UI thread and returns its result, bounded by a deadline.
     *
     * <p>The queue holds either the value or the error; exceptions are rethrown, other throwables
     * are reported as a failure.
     */
    @SuppressWarnings("unchecked")
    private static <T> T onMainThread(MainThreadWork<T> work, String what) throws Exception {
        MainActivity activity = activity();
        // Holds one {value, error} pair, so a null result and a failure can be told apart.
        BlockingQueue<Object[]> result = new ArrayBlockingQueue<>(1);
        activity.runOnUiThread(() -> {
            try {
                result.offer(new Object[]{work.run(), null});
            } catch (Throwable error) {
                result.offer(new Object[]{null, error});
            }
        });
        // On timeout the work may still run later on the UI thread; its offer then lands in a
        // queue nobody reads.
        Object[] outcome = result.poll(MAIN_THREAD_DEADLINE_MS, TimeUnit.MILLISECONDS);
        if (outcome == null) throw new IOException(what + "-timeout");
        Object error = outcome[1];
        if (error instanceof Exception) throw (Exception) error;
        // Errors that are not Exceptions, such as OutOfMemoryError, are wrapped so callers only
        // see Exceptions.
        if (error instanceof Throwable) throw new IOException(what + "-failed");
        return (T) outcome[0];
    }

    private static String join(String first, String second) {
        // Null or empty first yields second alone, so details never begin with ";".
        return first == null || first.isEmpty() ? second : first + ";" + second;
    }

    private static String concise(Exception error) {
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) return error.getClass().getSimpleName();
        String clean = message.replace('\r', ' ').replace('\n', ' ').trim();
        // Line breaks are flattened and the message is cut to 60 chars so it fits in a one-line
        // detail.
        return clean.length() > 60 ? clean.substring(0, 60) : clean;
    }
}
