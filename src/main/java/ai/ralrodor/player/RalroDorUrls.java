package ai.ralrodor.player;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/**
 * The content-URL policy shared by desired state, web signage and self-update downloads:
 * https to any host, plain http only to this device's loopback (as res/xml/network_security_config
 * allows cleartext), no embedded credentials.
 */
public final class RalroDorUrls {
    /** Longest URL accepted, as RemoteDesiredState bounds its URL fields. */
    static final int MAX_LENGTH = 2048;

    private RalroDorUrls() {
    }

    /**
     * Returns the trimmed URL when it passes the policy.
     *
     * @throws IllegalArgumentException when it does not
     */
    public static String requireContentUrl(String url) {
        // Null is treated as empty and rejected.
        String value = url == null ? "" : url.trim();
        if (value.isEmpty() || value.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("content URL is empty or too long");
        }
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("content URL is malformed");
        }
        // Scheme and host are compared lowercased, but the trimmed input is returned with its case
        // unchanged.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        // Opaque URIs such as mailto: have no host and are rejected here.
        if (host.isEmpty()) {
            throw new IllegalArgumentException("content URL has no host");
        }
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("content URL carries credentials");
        }
        if ("https".equals(scheme) || ("http".equals(scheme) && isLoopback(host))) {
            return value;
        }
        throw new IllegalArgumentException("content URL must be https (http only for loopback)");
    }

    /** Same scheme, host and effective port. */
    static boolean sameOrigin(URL a, URL b) {
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && effectivePort(a) == effectivePort(b);
    }

    /** Resolves a redirect target against the current URL; the target must pass the policy too. */
    static URL resolve(URL base, String location) throws IOException {
        try {
            URL target = new URL(base, location);
            requireContentUrl(target.toString());
            return target;
        } catch (MalformedURLException | IllegalArgumentException error) {
            // Both failures become IOException, so callers handle a rejected redirect like a
            // failed request.
            throw new IOException("redirect target rejected: " + error.getMessage());
        }
    }

    private static boolean isLoopback(String host) {
        return "localhost".equals(host) || "127.0.0.1".equals(host);
    }

    private static int effectivePort(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }
}
