/*
 * Starts MainActivity through Robolectric with at most one intent extra and reads what it shows
 * from the diagnostics text view, whose text the tests match by prefix. Loading runs on another
 * thread, so await polls that text while idling the main looper. The remaining steps click
 * navigation views or advance the looper clock. The cases cover the built-in tour, a deck path, a
 * bundle path with a timed item and a web item, and remote URLs that are accepted or refused.
 */
package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The standalone player started by its intent extras, as the README's start command does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * With no extra, the built-in tour shows the first of three slides and asks for landscape.
     */
    @Test public void withNoExtraShowsTheMuseumTourInLandscape() throws Exception {
        MainActivity player = start(null, null);
        await(() -> diagnostics(player).contains("index=1/3"));
        assertTrue(diagnostics(player).startsWith("slide=Welcome to the Museum; index=1/3"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test public void showsADeckByPathAndForwardMovesToSlideTwo() throws Exception {
        // The deck comes from PptxPresentationTest's builder: two slides titled Opening and Rooms.
        MainActivity player = start(MainActivity.PPTX_PATH_EXTRA,
                new PptxPresentationTest().testDeck().getPath());
        await(() -> diagnostics(player).contains("index=1/2"));
        assertTrue(diagnostics(player).startsWith("slide=Opening;"));

        player.findViewById(R.id.touch_nav_forward).performClick();
        // The click takes effect at once, so slide two can be read with no waiting.
        assertTrue(diagnostics(player), diagnostics(player).startsWith("slide=Rooms; index=2/2"));
    }

    @Test public void showsABundleByPathNextMovesOnAndATimedItemAdvancesItself() throws Exception {
        ContentBundleTest bundles = new ContentBundleTest();
        // The rule only runs for this class, so the helper instance is pointed at this test's
        // temporary folder before bundle writes into it.
        bundles.tmp = tmp;
        JSONObject manifest = ContentBundleTest.manifest().put("items", new JSONArray()
                .put(new JSONObject().put("id", "hall").put("type", "html").put("source", "hall.html"))
                .put(new JSONObject().put("id", "photo").put("type", "image").put("source", "photo.png")
                        .put("durationMs", 2000))
                .put(new JSONObject().put("id", "shop").put("type", "web")
                        .put("url", "https://museum.example/shop")));
        MainActivity player = start(MainActivity.BUNDLE_PATH_EXTRA,
                bundles.bundle(manifest, "hall.html", "<h1>Hall</h1>", "photo.png", "png").getPath());
        await(() -> diagnostics(player).startsWith("mode=bundle; item=hall; type=html"));
        // An html item loads through WebBundleRoute's URL for its source path.
        assertEquals(WebBundleRoute.urlFor("hall.html"), shadowOf(webView(player)).getLastLoadedUrl());

        player.findViewById(R.id.bundle_next).performClick();
        assertTrue(diagnostics(player).startsWith("mode=bundle; item=photo; type=image"));
        // Idling 3000 ms passes the photo's 2000 ms duration, so the player moves on to the web
        // item by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(diagnostics(player), diagnostics(player).startsWith("mode=bundle; item=shop; type=web"));
        assertEquals("https://museum.example/shop", shadowOf(webView(player)).getLastLoadedUrl());
    }

    @Test public void aRemoteUrlGetsAWebViewAndARefusedOneTheIdleScreen() {
        MainActivity signage = start(MainActivity.REMOTE_URL_EXTRA, "https://museum.example/today");
        assertEquals("https://museum.example/today", shadowOf(webView(signage)).getLastLoadedUrl());

        // Only the scheme differs, http instead of https; the test expects no WebView and the
        // unavailable message in its place.
        MainActivity refused = start(MainActivity.REMOTE_URL_EXTRA, "http://museum.example/today");
        assertNull(webView(refused));
        assertNotNull(find(refused, view -> view instanceof TextView
                && "Web content is unavailable on this device".contentEquals(((TextView) view).getText())));
    }

    private static MainActivity start(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // With no extra the intent carries nothing, which gives the default tour.
        if (extra != null) intent.putExtra(extra, value);
        // With window focus an item completes, which starts its duration.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    private static String diagnostics(MainActivity player) {
        return ((TextView) player.findViewById(R.id.diagnostics)).getText().toString();
    }

    /** Waits for the loader thread, running the main looper meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times at 10 ms, about 10 s, after which the final assertion reports
        // the failure.
        for (int wait = 0; wait < 1000 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static WebView webView(MainActivity player) {
        return (WebView) find(player, view -> view instanceof WebView);
    }

    private static View find(MainActivity player, Predicate<View> match) {
        // Only shown views match, so a WebView that exists but is hidden does not count.
        return player.getWindow().getDecorView().findViewByPredicate(
                view -> view.isShown() && match.test(view));
    }
}
