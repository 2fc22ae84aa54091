/*
 * Exercises the URL policy helpers. Some content URLs are accepted and come back trimmed, and
 * others are refused with IllegalArgumentException. Two URLs either share an origin or do not. A
 * redirect location is either resolved against a base URL or refused with IOException. Each
 * refused case runs through the same try, fail and catch pattern, so a value that gets through
 * fails the test with that value in the message.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;

import org.junit.Test;

public class RalroDorUrlsTest {
    @Test
    public void contentUrlPolicy() {
        // Surrounding spaces are trimmed before the checks, so the accepted value is returned
        // without them.
        assertEquals("https://cdn.example.org/a.pptx", RalroDorUrls.requireContentUrl(" https://cdn.example.org/a.pptx "));
        // Scheme and host letter case are returned exactly as given, not normalized, and a
        // loopback host with an odd port is accepted.
        assertEquals("HTTP://LocalHost:9/x", RalroDorUrls.requireContentUrl("HTTP://LocalHost:9/x"));
        // Refused inputs are null, a URL longer than 2048 characters, a space in the host, a file
        // URL, embedded user credentials, and an address in the 10.x private range.
        for (String url : new String[] {
                null, "https://example.org/" + "a".repeat(2048), "https://exa mple.org/", "file:///sdcard/a.pptx",
                "https://user:pw@example.org/a", "http://10.0.2.2:8080/a"}) {
            try {
                RalroDorUrls.requireContentUrl(url);
                fail("accepted " + url);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    @Test
    public void originsAndRedirects() throws Exception {
        URL config = new URL("https://portal.example.org/api/device/state");
        // Hosts compare without regard to case, and an explicit 443 matches the implied https
        // port; a different port, scheme or host each breaks the match.
        assertTrue(RalroDorUrls.sameOrigin(config, new URL("https://PORTAL.example.org:443/apk/1.apk")));
        assertFalse(RalroDorUrls.sameOrigin(config, new URL("https://portal.example.org:8443/apk")));
        assertFalse(RalroDorUrls.sameOrigin(config, new URL("http://portal.example.org/apk")));
        assertFalse(RalroDorUrls.sameOrigin(config, new URL("https://cdn.example.org/apk")));

        // A relative location resolves against the base path, so 2.apk replaces the last segment
        // 1.
        assertEquals(new URL("https://portal.example.org/apk/2.apk"),
                RalroDorUrls.resolve(new URL("https://portal.example.org/apk/1"), "2.apk"));
        // A redirect that downgrades the scheme to http, or a location with no usable host, is
        // refused rather than followed.
        for (String location : new String[] {"http://cdn.example.org/x", "bogus://"}) {
            try {
                RalroDorUrls.resolve(config, location);
                fail("followed " + location);
            } catch (IOException expected) {
                // rejected
            }
        }
    }
}
