package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebBundleWebViewClientTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void servesOnlyTheListedBundleFilesOnItsOrigin() throws Exception {
        File dir = tmp.getRoot();
        write(new File(dir, "web/hall one.html"), "<p>hall</p>");
        write(new File(dir, "secret.txt"), "not listed");
        AtomicInteger failures = new AtomicInteger();
        WebBundleWebViewClient client = new WebBundleWebViewClient(dir,
                Set.of("web/hall one.html"), () -> { }, failures::incrementAndGet);

        WebResourceResponse page = client.shouldInterceptRequest(null,
                request(WebBundleRoute.urlFor("web/hall one.html"), true));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("<p>hall</p>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));

        assertEquals(404, client.shouldInterceptRequest(null,
                request(WebBundleRoute.urlFor("secret.txt"), false)).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(null,
                request("https://museum.example/web/hall%20one.html", false)).getStatusCode());

        assertFalse(client.shouldOverrideUrlLoading(null, WebBundleRoute.urlFor("web/next.html")));
        assertTrue(client.shouldOverrideUrlLoading(null, "https://museum.example/"));

        WebResourceResponse missing = new WebResourceResponse("text/plain", "utf-8", 404,
                "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        client.onReceivedHttpError(null, request(WebBundleRoute.urlFor("a.png"), false), missing);
        assertEquals(0, failures.get());
        client.onReceivedHttpError(null, request(WebBundleRoute.urlFor("web/x.html"), true), missing);
        assertEquals(1, failures.get());
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
