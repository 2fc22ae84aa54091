/*
 * Builds a two-slide .pptx in the app cache from XML strings and checks it through
 * PptxPresentation.load and PptxPresentationView. testDeck assembles presentation.xml, its
 * relationships and two slides from the slide and shape helpers; MainActivityTest uses the same
 * deck. The tests check what the loader parses (titles, text, autofit, transitions, entrance
 * timing). They also check what the view draws and reports to its listener as the looper clock
 * runs, how taps and Back, Forward and Home move between slides, and that a part with a DOCTYPE is
 * rejected.
 */
package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParserException;

/** A deck built here goes through PptxPresentation.load and PptxPresentationView. */
@RunWith(RobolectricTestRunner.class)
public class PptxPresentationTest {
    /**
     * Namespace declarations for the a, r and p prefixes, placed on each root element.
     */
    private static final String NS = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
            + " xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"";
    /**
     * Relationship type that marks a target as a slide.
     */
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide";

    /**
     * Also serves as the folder for the built decks and extracted media.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsSlidesTextTransitionAndEntranceTimeline() throws Exception {
        PptxPresentation deck = load(testDeck());

        assertEquals(2, deck.slides.size());
        PptxPresentation.Slide first = deck.slides.get(0);
        assertEquals("Opening", first.title());
        // Each a:p becomes one line of the body shape's text, joined with a newline; shapes are
        // indexed in spTree order.
        assertEquals("Welcome to the gallery\nTap to begin", first.shapes.get(1).text);
        // The body has normAutofit and the title an empty bodyPr, which gives NORMAL and NONE.
        assertEquals(PptxAutofit.Mode.NORMAL, first.shapes.get(1).textBody.autofitMode);
        assertEquals(PptxAutofit.Mode.NONE, first.shapes.get(0).textBody.autofitMode);
        // The first slide's transition has no effect: a cut that advances after 3 s.
        assertFalse(first.transition.isCrossfade());
        assertEquals(3000L, first.transition.advanceAfterMs);
        // Slide one has no advClick, so a tap on the background advances.
        assertTrue(first.transition.advancesOnBackgroundTap());
        assertSame(PptxEntranceTimeline.EMPTY, first.entranceTimeline);

        PptxPresentation.Slide second = deck.slides.get(1);
        // The p14 transition with dur wins over the earlier one without it.
        assertTrue(second.transition.isCrossfade());
        // With p14:dur at 800 ms, the fade is half done at 400 ms, giving alpha 128.
        assertEquals(128, second.transition.crossfadeAlphaAt(400L));
        assertFalse(second.transition.hasTimedAdvance());
        assertFalse(second.transition.advancesOnBackgroundTap());
        // Only the body, shape id 3, is marked animated; the title's fade waits on a click and
        // does not count.
        PptxEntranceTimeline timeline = second.entranceTimeline;
        assertTrue(timeline.animatedShapeIds().iterator().hasNext());
        assertTrue(second.shapes.get(1).entranceAnimated);
        assertFalse(second.shapes.get(0).entranceAnimated);
        // The fade starts at 200 + 50 ms of nested delays and lasts 500 ms.
        assertFalse(timeline.revealsShapeBy(3, 249L));
        // 500 ms is 250 ms into the fade, half of its 500 ms, so alpha is 128; the fade ends at
        // 250 + 500 = 750 ms.
        assertEquals(128, timeline.alphaAt(3, 500L));
        assertFalse(timeline.isComplete(749L));
        assertTrue(timeline.isComplete(750L));
    }

    @Test
    public void drawsSlidesAndAdvancesOnTimeAndOnBackgroundTap() throws Exception {
        // A plain Activity hosts the view at 640 by 360, so each pixel spans 19050 EMU of the
        // 12192000 by 6858000 slide.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PptxPresentationView view = new PptxPresentationView(activity);
        RecordingListener listener = new RecordingListener();
        view.setListener(listener);
        activity.setContentView(view, new ViewGroup.LayoutParams(640, 360));
        view.setPresentation(load(testDeck()));
        // Idling lets layout and the first slide's callbacks run.
        ShadowLooper.idleMainLooper();
        assertEquals(640, view.getWidth());

        // The title run is drawn in the bundled face, not under a family name the platform resolves.
        List<String> faces = new ArrayList<>();
        // This Canvas subclass records the face of every TypefaceSpan in each drawn text run
        // instead of drawing it; a span without a Typeface object reports its family name.
        view.draw(new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)) {
            @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart,
                                              int contextEnd, float x, float y, boolean isRtl, Paint paint) {
                for (TypefaceSpan run : ((Spanned) text).getSpans(start, end, TypefaceSpan.class)) {
                    faces.add(run.getTypeface() == null ? run.getFamily()
                            : shadowOf(run.getTypeface()).getFontDescription().getFamilyName());
                }
            }
        });
        // One entry is expected: the title run, the only run with a latin typeface, bold Cambria.
        assertEquals(List.of("fonts/Cambria-Bold.ttf"), faces);
        // After the first idle, slide 0 has been reported as changed and as rendered once each.
        assertEquals("[changed 0, rendered 0]", listener.events.toString());

        // advTm on the first slide moves on by itself; the second slide fades in.
        ShadowLooper.idleMainLooper(3000L, TimeUnit.MILLISECONDS);
        // Drawing again after the 3000 ms advTm lets the second slide render.
        view.draw(new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)));
        // The event list is also the assertion text, so a failure shows the recorded order.
        assertTrue(listener.events.toString(), listener.events.contains("changed 1"));
        assertTrue(listener.events.contains("rendered 1"));
        assertTrue(listener.errors.isEmpty());

        // A tap that no shape takes advances from the first slide (advClick defaults to true).
        view.navigateBack();
        assertTrue(view.stateDescription().contains("index=1/2"));
        // The title starts at y 457200 EMU, which is 24 px, so y 20 lies above every shape, on the
        // background.
        tap(view, 320f, 20f);
        assertTrue(view.stateDescription().contains("index=2/2"));

        // Back after Home returns to the slide just left, and Forward then redoes Home.
        view.navigateHome();
        // Home left slide 2, so Back returns there.
        view.navigateBack();
        assertTrue(view.stateDescription().contains("index=2/2"));
        // Forward after that Back repeats Home and lands on slide 1.
        view.navigateForward();
        assertTrue(view.stateDescription().contains("index=1/2"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsAHorizontalRuleThatHasNoHeight() throws Exception {
        // NATIVE graphics mode makes draw write real pixels into the bitmap.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PptxPresentationView view = new PptxPresentationView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(640, 360));
        view.setPresentation(load(testDeck()));
        ShadowLooper.idleMainLooper();
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        // The rule's y of 5029200 EMU divided by 19050 is 264 px, and x 320 lies between 44 and
        // 596 px. So the point is on the zero-height line's 76200 EMU (4 px) stroke in opaque
        // C00000.
        assertEquals(0xFFC00000, frame.getPixel(320, 264));
    }

    @Test
    public void rejectsAPartWithADocumentTypeDeclaration() {
        // The DOCTYPE is placed before slide 1's root only, and the parser's exception is expected
        // to reach the caller.
        assertThrows(XmlPullParserException.class, () -> load(testDeck("<!DOCTYPE p:sld>")));
    }

    private PptxPresentation load(File deck) throws Exception {
        // Extracted media go to a pptx-media folder in the cache.
        return PptxPresentation.load(deck, new File(context.getCacheDir(), "pptx-media"));
    }

    /**
     * A down and then an up 50 ms later at the same point, with no movement between them.
     */
    private static void tap(PptxPresentationView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two slides: a title, a body and a rule each; the second fades in and fades its body in. */
    File testDeck() throws Exception {
        // Package-visible so that MainActivityTest can build the same deck.
        return testDeck("");
    }

    private File testDeck(String prolog) throws Exception {
        // The prolog goes before slide 1's root element; advTm 3000 with no effect child makes a
        // timed cut.
        String opening = prolog + slide("Opening", "<a:p><a:r><a:t>Welcome to the gallery</a:t></a:r></a:p>"
                + "<a:p><a:r><a:t>Tap to begin</a:t></a:r></a:p>",
                "<p:transition advTm=\"3000\"/>", "");
        // Two transitions inside one mc:Choice; the second, with p14:dur=800, is the one the
        // loader is expected to keep.
        String transition = "<mc:AlternateContent xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\">"
                + "<mc:Choice xmlns:p14=\"http://schemas.microsoft.com/office/powerpoint/2010/main\" Requires=\"p14\">"
                + "<p:transition spd=\"slow\" advClick=\"0\"><p:fade/></p:transition>"
                + "<p:transition spd=\"slow\" p14:dur=\"800\" advClick=\"0\"><p:sndAc/><p:fade/></p:transition>"
                + "</mc:Choice></mc:AlternateContent>";
        // In the main sequence, node 3 starts onBegin after 200 ms, beside an indefinite cond, and
        // node 4 adds 50 ms. Node 4's fade on shape 3 then lasts 500 ms, while node 6 fades shape
        // 2 in only on click.
        String timing = "<p:timing><p:tnLst><p:par><p:cTn id=\"1\" nodeType=\"tmRoot\"><p:childTnLst>"
                + "<p:seq><p:cTn id=\"2\" nodeType=\"mainSeq\"><p:childTnLst><p:par><p:cTn id=\"3\">"
                + "<p:stCondLst><p:cond delay=\"indefinite\"/><p:cond evt=\"onBegin\" delay=\"200\"/></p:stCondLst>"
                + "<p:childTnLst><p:par><p:cTn id=\"4\"><p:stCondLst><p:cond delay=\"50\"/></p:stCondLst><p:childTnLst>"
                + "<p:animEffect transition=\"in\" filter=\"fade\"><p:cBhvr><p:cTn id=\"5\" dur=\"500\"/>"
                + "<p:tgtEl><p:spTgt spid=\"3\"/></p:tgtEl></p:cBhvr></p:animEffect>"
                + "</p:childTnLst></p:cTn></p:par></p:childTnLst></p:cTn></p:par>"
                + "<p:par><p:cTn id=\"6\"><p:stCondLst><p:cond evt=\"onClick\"/></p:stCondLst><p:childTnLst>"
                + "<p:animEffect transition=\"in\" filter=\"fade\"><p:cBhvr><p:cTn id=\"7\" dur=\"500\"/>"
                + "<p:tgtEl><p:spTgt spid=\"2\"/></p:tgtEl></p:cBhvr></p:animEffect>"
                + "</p:childTnLst></p:cTn></p:par>"
                + "</p:childTnLst></p:cTn></p:seq></p:childTnLst></p:cTn></p:par></p:tnLst></p:timing>";
        String rooms = slide("Rooms", "<a:p><a:r><a:t>Maps, coins and clocks</a:t></a:r></a:p>",
                transition, timing);
        // Each call makes a new temp file in the cache, so every test gets its own deck.
        File file = File.createTempFile("deck", ".pptx", context.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The slide size of 12192000 by 6858000 EMU sets the scale used when drawing.
            put(zip, "ppt/presentation.xml", "<p:presentation " + NS + "><p:sldIdLst>"
                    + "<p:sldId id=\"256\" r:id=\"rId1\"/><p:sldId id=\"257\" r:id=\"rId2\"/>"
                    + "</p:sldIdLst><p:sldSz cx=\"12192000\" cy=\"6858000\"/></p:presentation>");
            // The second slide's target is an absolute package path.
            put(zip, "ppt/_rels/presentation.xml.rels",
                    "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + REL + "\" Target=\"slides/slide1.xml\"/>"
                    + "<Relationship Id=\"rId2\" Type=\"" + REL + "\" Target=\"/ppt/slides/slide2.xml\"/>"
                    + "</Relationships>");
            put(zip, "ppt/slides/slide1.xml", opening);
            put(zip, "ppt/slides/slide2.xml", rooms);
        }
        return file;
    }

    private static String slide(String title, String body, String transition, String timing) {
        // In tree order, each slide holds a bold Cambria title (id 2), the body (id 3) with
        // normAutofit at 90000, and connector id 4, a zero-height line with a 76200 EMU C00000
        // stroke.
        return "<p:sld " + NS + "><p:cSld><p:spTree>"
                + shape(2, "Title 1", "<a:bodyPr/>", 457200, "<a:p><a:r><a:rPr b=\"1\"><a:latin typeface=\"Cambria\"/>"
                        + "</a:rPr><a:t>" + title + "</a:t></a:r></a:p>")
                + shape(3, "Body 2", "<a:bodyPr><a:normAutofit fontScale=\"90000\"/></a:bodyPr>", 1981200, body)
                + "<p:cxnSp><p:nvCxnSpPr><p:cNvPr id=\"4\" name=\"Rule\"/></p:nvCxnSpPr><p:spPr><a:xfrm>"
                + "<a:off x=\"838200\" y=\"5029200\"/><a:ext cx=\"10515600\" cy=\"0\"/></a:xfrm><a:prstGeom prst=\"line\"/>"
                + "<a:ln w=\"76200\"><a:solidFill><a:srgbClr val=\"C00000\"/></a:solidFill></a:ln></p:spPr></p:cxnSp>"
                + "</p:spTree></p:cSld>" + transition + timing + "</p:sld>";
    }

    private static String shape(int id, String name, String bodyProperties, int y, String paragraphs) {
        // Every shape shares x and size and differs only in y: 457200 for the title, 1981200 for
        // the body.
        return "<p:sp><p:nvSpPr><p:cNvPr id=\"" + id + "\" name=\"" + name + "\"/></p:nvSpPr><p:spPr>"
                + "<a:xfrm><a:off x=\"838200\" y=\"" + y + "\"/><a:ext cx=\"10515600\" cy=\"1325563\"/></a:xfrm>"
                + "</p:spPr><p:txBody>" + bodyProperties + paragraphs + "</p:txBody></p:sp>";
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws Exception {
        // Writes the XML as UTF-8 into a new zip entry.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Records callbacks as short strings in arrival order; render errors go to their own list so a
     * test can check that it stays empty.
     */
    private static final class RecordingListener implements PptxPresentationView.Listener {
        final List<String> events = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public void onSlideChanged(@NonNull PptxPresentation.Slide slide, int slideIndex,
                                   @NonNull String stateDescription) {
            events.add("changed " + slideIndex);
        }

        @Override
        public void onSlideRendered(@NonNull PptxPresentation.Slide slide, int slideIndex,
                                    @NonNull String stateDescription) {
            events.add("rendered " + slideIndex);
        }

        @Override
        public void onMediaRequested(@NonNull PptxPresentation.Slide slide,
                                     @NonNull PptxPresentation.Shape shape,
                                     @NonNull PptxPresentation.ActionType action) {
            events.add("media");
        }

        @Override
        public void onSwipeNavigate(boolean forward) {
            events.add("swipe");
        }

        @Override
        public void onRenderError(@NonNull String message) {
            errors.add(message);
        }
    }
}
