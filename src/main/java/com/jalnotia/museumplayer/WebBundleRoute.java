package com.jalnotia.museumplayer;

import android.net.Uri;

import java.util.List;

/**
 * The one origin a bundle's HTML is served under. {@link WebBundleWebViewClient} answers every
 * request on it from the extracted bundle, so the paths inside the bundle become URL paths:
 * {@code web/index.html} is {@code https://appassets.androidplatform.net/web/index.html}. The
 * host is the one WebView reserves for app-served content, so it never reaches the network.
 */
final class WebBundleRoute {

    private static final String SCHEME = "https";
    /**
     * Requests to this host are answered from the extracted bundle, never fetched.
     */
    private static final String HOST = "appassets.androidplatform.net";

    private WebBundleRoute() {
    }

    /**
     * Maps a bundle path to the URL to load, each segment percent-encoded.
     *
     * @throws IllegalArgumentException when source is null or blank
     */
    static String urlFor(String source) {
        if (source == null || source.trim().isEmpty()) {
            throw new IllegalArgumentException("bundle source is missing");
        }
        Uri.Builder url = new Uri.Builder().scheme(SCHEME).authority(HOST);
        // appendPath percent-encodes each segment, so a space becomes %20 while the slashes stay
        // path separators.
        for (String segment : source.split("/")) {
            url.appendPath(segment);
        }
        return url.build().toString();
    }

    /** The bundle path a URL names, or null when the URL is not on the bundle origin. */
    static String sourceOf(Uri url) {
        if (url == null || !SCHEME.equals(url.getScheme()) || !HOST.equals(url.getHost())
                || url.getPort() != -1) {
            return null;
        }
        List<String> segments = url.getPathSegments();
        // getPathSegments gives decoded segments, so the %20 written by urlFor reads back as a
        // space. A URL with no path gives null.
        return segments.isEmpty() ? null : String.join("/", segments);
    }
}
