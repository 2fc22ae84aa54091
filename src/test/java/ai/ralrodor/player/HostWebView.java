/*
 * Runs each loadUrl on a background thread named host-webview. The client's shouldInterceptRequest
 * answer is used first; failing that, a blocked-network setting turns the load into a failure;
 * otherwise an HttpURLConnection fetches the URL. Each outcome is printed with a "[web]" prefix
 * and posted back to the main looper, so client callbacks run as main-looper tasks. The client and
 * the offline flag are read on the calling thread before the fetch thread starts, so a later
 * change to either does not affect a load already under way.
 */
package ai.ralrodor.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command's WebView, for the main frame only: a loaded URL is asked of the view's
 * client ({@code shouldInterceptRequest}), else fetched as the WebView would, and the client hears
 * {@code onReceivedHttpError}, {@code onReceivedError} or {@code onPageFinished} on the main
 * looper. A posted visual-state callback runs on the main looper, as a drawn frame does.
 * Robolectric's own WebView shadow only records the URL.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /**
     * The real WebView this shadow is bound to: its settings are read, and it is passed to every
     * client callback.
     */
    @RealObject private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        // Called first, so the URL is already recorded before any callback about this load can
        // run.
        super.loadUrl(url, headers);
        WebViewClient client = getWebViewClient();
        // Captured here; the fetch thread only ever sees this value.
        boolean offline = view.getSettings().getBlockNetworkLoads();
        // One request object serves the intercept call and whichever callback follows, so the
        // client sees the same request in both.
        WebResourceRequest request = new MainFrameRequest(Uri.parse(url));
        new Thread(() -> {
            int status;
            String type;
            byte[] body;
            try {
                // With no client there is nothing to intercept, and the load falls through to the
                // offline check or a real fetch.
                WebResourceResponse answer = client == null ? null : client.shouldInterceptRequest(view, request);
                if (answer != null) {
                    status = answer.getStatusCode();
                    type = answer.getMimeType();
                    body = readAll(answer.getData());
                } else if (offline) {
                    // Thrown so that a blocked network takes the same path as a connection
                    // failure: a printed line and then onReceivedError.
                    throw new IOException("network loads are blocked");
                } else {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    status = connection.getResponseCode();
                    type = connection.getContentType();
                    // For a status of 400 or more, HttpURLConnection throws from getInputStream,
                    // so the body is read from the error stream instead; a 404 page, for example,
                    // comes from getErrorStream.
                    body = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                }
            } catch (IOException | RuntimeException failure) {
                System.out.println("[web] " + url + " failed " + failure);
                main().post(() -> {
                    if (client != null) {
                        client.onReceivedError(view, request, new HostError(String.valueOf(failure)));
                    }
                });
                return;
            }
            System.out.println("[web] " + url + " " + status + " " + type + " " + body.length);
            main().post(() -> {
                if (client == null) {
                    return;
                }
                // A status of 400 or more becomes onReceivedHttpError with a bare response holding
                // only the type and status, so 503 gives the reason "HTTP 503". Anything lower,
                // such as 200, counts as a finished page.
                if (status >= 400) {
                    client.onReceivedHttpError(view, request, new WebResourceResponse(type, null, status,
                            "HTTP " + status, Collections.emptyMap(), null));
                } else {
                    client.onPageFinished(view, url);
                }
            });
        }, "host-webview").start();
    }

    /**
     * The frame callback fires on the next Choreographer frame, and the completion is then posted
     * again so that it runs as an ordinary main-looper task.
     */
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // After the next frame's layout and draw, as a drawn frame answers it.
        Choreographer.getInstance().postFrameCallback(frame -> main().post(() -> callback.onComplete(requestId)));
    }

    /** The view takes the frame its parent lays out, as WebView's engine lets it. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    /**
     * Each call creates a new Handler, but all of them post to the one main-looper queue, so
     * posted tasks keep their order.
     */
    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * A null stream, such as an error response with no body, yields an empty array instead of
     * failing; any stream that is read is closed afterwards.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (in) {
            return in.readAllBytes();
        }
    }

    /**
     * Describes a plain top-level GET: it has no headers, no gesture and no redirect.
     */
    private static final class MainFrameRequest implements WebResourceRequest {
        private final Uri url;

        MainFrameRequest(Uri url) {
            this.url = url;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    /**
     * Every failure is reported as ERROR_CONNECT, whether the network was blocked, the intercept
     * threw or the connection failed; the description carries the exception's text.
     */
    private static final class HostError extends WebResourceError {
        private final String description;

        HostError(String description) {
            this.description = description;
        }

        @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        @Override public CharSequence getDescription() { return description; }
    }
}
