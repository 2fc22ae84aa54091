package com.jalnotia.museumplayer;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Set;

/**
 * Serves a bundle's HTML item from its extracted files under the {@link WebBundleRoute} origin.
 * Only the bundle's integrity-checked files are answered; every other request, on that origin or
 * any other, gets an empty 404, and navigation off the origin is cancelled. Failure and
 * readiness are reported as MainActivity's RemoteSignageWebViewClient does: a main-frame error,
 * an HTTP status of 400 or more or a lost renderer fails the page; a finished page is ready once
 * it has been drawn.
 */
final class WebBundleWebViewClient extends WebViewClient {
    private final File directory;
    private final Set<String> extractedFiles;
    private final Runnable loaded;
    private final Runnable failed;
    /**
     * Set by any failure and never cleared, so neither onPageFinished nor a pending draw callback
     * can report this page as loaded afterwards.
     */
    private boolean mainFrameFailed;

    WebBundleWebViewClient(File directory, Set<String> extractedFiles, Runnable loaded,
            Runnable failed) {
        this.directory = directory;
        this.extractedFiles = extractedFiles;
        this.loaded = loaded;
        this.failed = failed;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Only paths listed in extractedFiles are served. A null request, a URL off the origin, or
        // an unlisted path all fall through to the 404.
        String source = WebBundleRoute.sourceOf(request == null ? null : request.getUrl());
        if (source != null && extractedFiles.contains(source)) {
            // guessContentTypeFromName returns null for names it does not know, so those files are
            // served as application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(source);
            try {
                return new WebResourceResponse(type == null ? "application/octet-stream" : type,
                        null, 200, "OK", Collections.emptyMap(),
                        new FileInputStream(new File(directory, source)));
            } catch (IOException missing) {
                // Falls through to the 404 below.
            }
        }
        // Returning a response instead of null keeps WebView from fetching the request itself.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation. Any URL that sourceOf does not map into the
        // bundle counts as off the origin.
        return WebBundleRoute.sourceOf(request == null ? null : request.getUrl()) == null;
    }

    /**
     * The String overload gets the same rule, for WebView versions that call only this form.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return WebBundleRoute.sourceOf(url == null ? null : Uri.parse(url)) == null;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request != null && request.isForMainFrame()) {
            mainFrameFailed = true;
            failed.run();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse response) {
        if (request != null && request.isForMainFrame()
                && response != null && response.getStatusCode() >= 400) {
            mainFrameFailed = true;
            failed.run();
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true keeps the app process alive after the renderer is gone. The failure is
        // posted, so it runs after this callback returns.
        mainFrameFailed = true;
        if (view != null) {
            view.post(failed);
        } else {
            failed.run();
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A finish for any URL outside the bundle origin never counts as loaded.
        if (mainFrameFailed || WebBundleRoute.sourceOf(url == null ? null : Uri.parse(url)) == null) {
            return;
        }
        // The callback fires once the content at this point has been drawn, so loaded never runs
        // on a blank frame.
        view.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                // Checked again because a failure can arrive between onPageFinished and the draw.
                if (!mainFrameFailed) {
                    loaded.run();
                }
            }
        });
    }
}
