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
        assertEquals("https://cdn.example.org/a.pptx", RalroDorUrls.requireContentUrl(" https://cdn.example.org/a.pptx "));
        assertEquals("http://127.0.0.1:8765/content/1", RalroDorUrls.requireContentUrl("http://127.0.0.1:8765/content/1"));
        assertEquals("HTTP://LocalHost:9/x", RalroDorUrls.requireContentUrl("HTTP://LocalHost:9/x"));
        for (String url : new String[] {
                null, "", "http://example.org/a", "http://10.0.2.2:8080/a", "ftp://example.org/a",
                "file:///sdcard/a.pptx", "javascript:alert(1)", "https://user:pw@example.org/a",
                "https:///nohost", "https://exa mple.org/", "/relative/path",
                "https://example.org/" + "a".repeat(2048)}) {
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
        assertTrue(RalroDorUrls.sameOrigin(config, new URL("https://PORTAL.example.org:443/apk/1.apk")));
        assertFalse(RalroDorUrls.sameOrigin(config, new URL("https://portal.example.org:8443/apk")));
        assertFalse(RalroDorUrls.sameOrigin(config, new URL("http://portal.example.org/apk")));
        assertFalse(RalroDorUrls.sameOrigin(config, new URL("https://cdn.example.org/apk")));

        assertEquals(new URL("https://portal.example.org/apk/2.apk"),
                RalroDorUrls.resolve(new URL("https://portal.example.org/apk/1"), "2.apk"));
        assertEquals(new URL("https://cdn.example.org/x"),
                RalroDorUrls.resolve(config, "https://cdn.example.org/x"));
        for (String location : new String[] {"http://cdn.example.org/x", "file:///etc/passwd", "bogus://"}) {
            try {
                RalroDorUrls.resolve(config, location);
                fail("followed " + location);
            } catch (IOException expected) {
                // rejected
            }
        }
    }
}
