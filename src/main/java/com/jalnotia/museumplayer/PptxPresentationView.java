/*
 * Renders parsed PowerPoint slides onto a View canvas and turns taps and swipes into slide
 * navigation, animation triggers and media requests. Each draw maps slide coordinates (EMU) into a
 * content rectangle chosen by the viewport mode. It then paints the background and each visible
 * shape in z order: unit-box geometry first, then its laid-out text. Navigation goes through
 * navigateTo, goBack and goForward, which share the history and forward stacks. They snapshot the
 * outgoing frame for a crossfade before changing slideIndex, then reset per-slide state through
 * clearSlideState. Entrance timelines, trigger fades and crossfades animate by re-invalidating
 * from onDraw until they finish, and a Listener hears about slide changes, first renders, media
 * taps, swipes and image failures.
 */
package com.jalnotia.museumplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A native canvas that draws parsed PPTX slides and handles taps on their
 * shapes. It is not a WebView; it positions only text produced by the parser.
 */
public final class PptxPresentationView extends View {
    /**
     * Receives the view's outward events; on a swipe or a media tap the view itself neither
     * changes slide nor plays anything, it only reports here.
     */
    public interface Listener {
        /**
         * Fires after every navigation, restart, new presentation and tapped trigger, with the
         * text from stateDescription, so it can fire several times for one slide.
         */
        void onSlideChanged(@NonNull PptxPresentation.Slide slide,
                            int slideIndex,
                            @NonNull String stateDescription);

        /**
         * Fires once per slide visit, on the first draw with a non-zero size after
         * notifySlideChanged reset renderedSlideIndex; the offscreen draw made for a crossfade
         * capture does not count.
         */
        void onSlideRendered(@NonNull PptxPresentation.Slide slide,
                             int slideIndex,
                             @NonNull String stateDescription);

        /**
         * Fires for a tap on a media shape or a media action; shape is the shape carrying the
         * media entry, which can differ from the one tapped, and action is always one of the four
         * media types.
         */
        void onMediaRequested(@NonNull PptxPresentation.Slide slide,
                              @NonNull PptxPresentation.Shape shape,
                              @NonNull PptxPresentation.ActionType action);

        /** Horizontal-swipe navigation outcome; fires only when navigation is
         *  detected (forward = next slide). */
        void onSwipeNavigate(boolean forward);

        /**
         * Receives a key of the form pptx-image-<code>:<entry>, where code is missing, bounds or
         * pixels; each key is sent at most once per presentation.
         */
        void onRenderError(@NonNull String message);
    }

    /**
     * How the slide maps into the view: CONTAIN fits it whole with bars, COVER fills the view and
     * crops the overflow evenly, FILL stretches x and y separately; see updateContentRect.
     */
    public enum ViewportMode {
        CONTAIN,
        COVER,
        FILL
    }

    /**
     * Deliberate behaviour changes for testing, echoed in lower case by stateDescription.
     * BROKEN_BRANCH stops jump-to-slide actions from navigating and SUPPRESS_ANIMATION stops
     * tapped triggers from starting effects; in both cases the tap is still consumed and the
     * listener still notified.
     */
    public enum TestMutation {
        NONE,
        BROKEN_BRANCH,
        SUPPRESS_ANIMATION,
        FREEZE_VIDEO,
        MUTE_AUDIO
    }

    /**
     * Painted over the whole view before the slide, so it shows as the bars around a CONTAIN
     * slide.
     */
    private static final int BACKDROP = Color.rgb(4, 13, 22);
    /**
     * Slide fill used when the slide's background color is blank or unparseable.
     */
    private static final int DEFAULT_SLIDE_FILL = Color.rgb(14, 31, 52);
    /**
     * Line height multiplier for paragraphs with no authored spacing; autofit leaves it unchanged
     * and shrinks such lines only through the text size.
     */
    private static final float DEFAULT_LINE_SPACING_MULTIPLIER = 0.96f;
    /** Nominal single-spaced line height, in ems, used for percentage line spacing. */
    private static final float POWERPOINT_SINGLE_LINE_FACTOR = 1.2f;
    /** Keep generous but bounded room for package images. */
    private static final int IMAGE_CACHE_BYTES = 24 * 1024 * 1024;
    /**
     * Shared 0..1 box that geometry, images and placeholders are drawn into after the shape
     * transform is concatenated; it must never be modified.
     */
    private static final RectF UNIT_RECT = new RectF(0f, 0f, 1f, 1f);

    /**
     * These paints are reused for every shape, so each use sets its color, alpha or width first,
     * and several methods put alpha back to 255 so the next user starts opaque.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint unavailablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path glyphPath = new Path();
    /**
     * Draws only the loading message; paragraphs get their own TextPaint in buildParagraphLayout.
     */
    private final TextPaint textPaint = new TextPaint(
            Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Shared by bullet measuring and bullet drawing, so each one sets size and typeface before
     * use.
     */
    private final TextPaint bulletPaint = new TextPaint(
            Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final BundledFonts bundledFonts = new BundledFonts();
    /**
     * Screen rectangle the slide occupies, in view pixels; in COVER mode it can extend past the
     * view edges.
     */
    private final RectF contentRect = new RectF();
    /**
     * Resolved background color of the slide being drawn; set at the start of onDraw and read
     * later by text contrast and glyph color, so it holds a valid value only from the first draw
     * of a slide on.
     */
    private int slideBackdrop = DEFAULT_SLIDE_FILL;

    /**
     * Slide indices left behind, newest last; goBack pops from the end.
     */
    private final ArrayDeque<Integer> history = new ArrayDeque<>();
    /**
     * Slides left by going back, newest last; any navigateTo clears it, like a browser's forward
     * list.
     */
    private final ArrayDeque<Integer> forward = new ArrayDeque<>();
    /**
     * Keys trigger-<shapeId> of triggers tapped on the current slide; they only feed
     * stateDescription and are cleared on every slide change.
     */
    private final Set<String> triggered = new HashSet<>();
    /**
     * Ids of initially hidden shapes that a tapped trigger revealed on this slide.
     */
    private final Set<Integer> revealedShapeIds = new HashSet<>();
    /**
     * Failure keys already sent to onRenderError, so an image that fails on every frame is
     * reported once.
     */
    private final Set<String> reportedImageFailures = new HashSet<>();
    /**
     * Effects started by tapped triggers and read by animationAlpha each frame; entries are
     * dropped only all together, when the slide state is cleared.
     */
    private final List<ActiveEffect> activeEffects = new ArrayList<>();
    /**
     * Decoded images keyed by absolute file path, bounded by total bytes rather than by count.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(IMAGE_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Weighs each entry by its pixel allocation; the floor of 1 keeps every entry counted
            // against the 24 MiB budget.
            return Math.max(1, value.getAllocationByteCount());
        }
    };

    /**
     * Follows one touch sequence from down to up to tell a horizontal swipe from a tap.
     */
    private final SwipeNavGesture.Tracker swipeTracker = new SwipeNavGesture.Tracker();
    private Listener listener;
    private PptxPresentation presentation;
    /**
     * Index into presentation.slides; every writer checks the range, and a new presentation resets
     * it to 0.
     */
    private int slideIndex;
    private boolean swipeNavEnabled;
    /**
     * Slide-space to pixel factors; equal except in FILL mode, and left at 1 when the view or
     * slide has no size.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    private ViewportMode viewportMode = ViewportMode.CONTAIN;
    private TestMutation mutation = TestMutation.NONE;
    /**
     * Slide whose first render was already reported; -1 makes the next draw report again.
     */
    private int renderedSlideIndex = -1;
    /**
     * Uptime at which the current slide's entrance timeline started, reset by clearSlideState.
     */
    private long entranceStartedAtMs;
    /**
     * True while timedAdvance is posted, so cancelTimedAdvance removes it only then.
     */
    private boolean timedAdvanceScheduled;
    /**
     * True while the outgoing snapshot is being faded out over the new slide.
     */
    private boolean transitionActive;
    /**
     * View-sized snapshot of the outgoing slide, reused between transitions while the size holds.
     */
    private Bitmap transitionFrame;
    /**
     * True while captureOutgoingFrame renders into the snapshot; it suppresses the crossfade
     * overlay and the rendered callback during that offscreen draw.
     */
    private boolean capturingFrame;
    private PptxSlideTransition transitionModel;
    private long transitionStartedAtMs;
    private final Paint transitionPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** Per-shape normAutofit outcomes, identity-keyed; cleared when the
     *  presentation or the view size changes. */
    private final Map<PptxPresentation.Shape, AutofitFit> autofitCache =
            new IdentityHashMap<>();

    /**
     * Fill of the shape whose text is being built; renderedText sets it so applyRunSpans, several
     * calls deeper, can find the backdrop for contrast correction.
     */
    private String currentShapeFill;

    public PptxPresentationView(@NonNull Context context) {
        this(context, null);
    }

    public PptxPresentationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setContentDescription("PPTX presentation surface");
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        unavailablePaint.setStyle(Paint.Style.STROKE);
        unavailablePaint.setStrokeWidth(2f);
        // Amber outline used for images that cannot be loaded.
        unavailablePaint.setColor(Color.rgb(255, 205, 72));
        glyphPaint.setStyle(Paint.Style.FILL);
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /** Enables swipe-to-navigate on the touch surface; off by default. */
    public void setSwipeNavEnabled(boolean enabled) {
        this.swipeNavEnabled = enabled;
    }

    /**
     * Replaces the presentation and resets everything tied to the old one: position, both stacks,
     * slide state, decoded images, reported failures and autofit results. A null value shows the
     * loading text, and notifySlideChanged then stays silent.
     */
    public void setPresentation(@Nullable PptxPresentation value) {
        presentation = value;
        slideIndex = 0;
        history.clear();
        forward.clear();
        clearSlideState();
        imageCache.evictAll();
        reportedImageFailures.clear();
        autofitCache.clear();
        // Recomputed at once because the new slide size may differ from the previous
        // presentation's.
        updateContentRect(getWidth(), getHeight());
        invalidate();
        notifySlideChanged();
    }

    /**
     * Null means CONTAIN; setting the mode already in use does nothing.
     */
    public void setViewportMode(@Nullable ViewportMode mode) {
        if (mode == null) {
            mode = ViewportMode.CONTAIN;
        }
        if (viewportMode == mode) {
            return;
        }
        viewportMode = mode;
        updateContentRect(getWidth(), getHeight());
        invalidate();
    }

    @NonNull
    public ViewportMode getViewportMode() {
        return viewportMode;
    }

    public void setTestMutation(@Nullable TestMutation value) {
        mutation = value == null ? TestMutation.NONE : value;
    }

    @NonNull
    public TestMutation getTestMutation() {
        return mutation;
    }

    /**
     * Returns to slide 0 with empty stacks and fresh slide state but keeps the image and autofit
     * caches, since the presentation is unchanged; no crossfade is started.
     */
    public void restart() {
        if (presentation == null) {
            return;
        }
        slideIndex = 0;
        history.clear();
        forward.clear();
        clearSlideState();
        invalidate();
        notifySlideChanged();
    }

    /**
     * Builds the one-line state sent to the listener, for example slide=Intro; index=2/5;
     * history=1; forward=0; triggers=trigger-10,trigger-7; mutation=none. Triggers are sorted as
     * strings, so trigger-10 precedes trigger-7 and the text does not depend on tap order.
     */
    @NonNull
    public String stateDescription() {
        if (presentation == null || presentation.slides.isEmpty()) {
            return "loading";
        }
        List<String> activeTriggers = new ArrayList<>(triggered);
        Collections.sort(activeTriggers);
        return "slide=" + presentation.slides.get(slideIndex).title()
                + "; index=" + (slideIndex + 1) + "/" + presentation.slides.size()
                + "; history=" + history.size()
                + "; forward=" + forward.size()
                + "; triggers=" + (activeTriggers.isEmpty() ? "none" : join(activeTriggers, ","))
                + "; mutation=" + mutation.name().toLowerCase(Locale.US);
    }

    public boolean canNavigateBack() {
        return !history.isEmpty();
    }

    public boolean canNavigateForward() {
        return !forward.isEmpty();
    }

    public void navigateBack() {
        goBack();
    }

    public void navigateForward() {
        // Forward first returns to a slide left by going back; otherwise it is the next slide.
        if (canNavigateForward()) goForward();
        else navigateTo(slideIndex + 1);
    }

    public void navigateHome() {
        navigateTo(0);
    }

    /**
     * Maps a shape's slide-space bounds into view pixels. Example: bounds left 1000 with scaleX
     * 0.1 and a content left of 150 gives a screen left of 250. The result is axis-aligned and
     * ignores the shape's rotation.
     */
    @NonNull
    public RectF screenBounds(@NonNull PptxPresentation.Shape shape) {
        RectF raw = shape.bounds;
        return new RectF(
                contentRect.left + (raw.left * scaleX),
                contentRect.top + (raw.top * scaleY),
                contentRect.left + (raw.right * scaleX),
                contentRect.top + (raw.bottom * scaleY));
    }

    /**
     * A size change invalidates the content rect, the captured snapshot and every autofit result
     * measured at the old pixel size.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        updateContentRect(width, height);
        releaseTransitionFrame();
        autofitCache.clear();
    }

    /**
     * Chooses the scale for the viewport mode and centers the scaled slide. Example: a 16000x9000
     * slide in a 1600x1200 view gives fit scales 0.1 and 0.1333; CONTAIN uses 0.1, a 1600x900 rect
     * at top 150; COVER uses 0.1333, a 2133x1200 rect at left -267; FILL uses both, filling the
     * view exactly.
     */
    private void updateContentRect(int width, int height) {
        // Without a presentation, assume a 16:9 slide in EMU.
        float sourceWidth = presentation == null ? PptxPresentation.DEFAULT_WIDTH : presentation.width;
        float sourceHeight = presentation == null ? PptxPresentation.DEFAULT_HEIGHT : presentation.height;
        // A zero view or slide size falls back to an unscaled rect, so later divisions by the
        // scale stay defined.
        if (width <= 0 || height <= 0 || sourceWidth <= 0f || sourceHeight <= 0f) {
            scaleX = 1f;
            scaleY = 1f;
            contentRect.set(0f, 0f, Math.max(0, width), Math.max(0, height));
            return;
        }

        float fitScaleX = width / sourceWidth;
        float fitScaleY = height / sourceHeight;
        switch (viewportMode) {
            case FILL:
                scaleX = fitScaleX;
                scaleY = fitScaleY;
                break;
            case COVER:
                scaleX = Math.max(fitScaleX, fitScaleY);
                scaleY = scaleX;
                break;
            case CONTAIN:
            default:
                scaleX = Math.min(fitScaleX, fitScaleY);
                scaleY = scaleX;
                break;
        }
        float displayWidth = sourceWidth * scaleX;
        float displayHeight = sourceHeight * scaleY;
        // Centering also works when the slide is larger than the view; the negative offset is what
        // crops COVER evenly on both sides.
        float left = (width - displayWidth) / 2f;
        float top = (height - displayHeight) / 2f;
        contentRect.set(left, top, left + displayWidth, top + displayHeight);
    }

    /**
     * Paints one frame: backdrop, slide fill, clipped background image and shapes, then the
     * crossfade overlay, then the once-per-visit render callback.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKDROP);
        if (presentation == null || presentation.slides.isEmpty()) {
            drawLoading(canvas);
            return;
        }

        // Recomputed every frame because the presentation or mode can change between a size change
        // and a draw.
        updateContentRect(getWidth(), getHeight());
        PptxPresentation.Slide slide = presentation.slides.get(slideIndex);
        // Must be set before any shape is drawn, because text and glyph colors are chosen against
        // it.
        slideBackdrop = safeColor(slide.backgroundFillColor, DEFAULT_SLIDE_FILL);
        fillPaint.setColor(slideBackdrop);
        fillPaint.setAlpha(Color.alpha(slideBackdrop));
        canvas.drawRect(contentRect, fillPaint);
        int save = canvas.save();
        // Clipped so shapes and COVER overflow stay inside the slide area; the crossfade below is
        // drawn after the restore and covers the whole view.
        canvas.clipRect(contentRect);
        if (!isBlank(slide.backgroundImageEntry)) {
            drawBitmapOnScreen(canvas, slide.backgroundImageEntry, contentRect, 0f, 0f, 0f, 0f, 255);
        }
        // Shapes draw back to front, each as geometry then text, so a shape's text sits over its
        // own fill but under higher shapes.
        for (PptxPresentation.Shape shape : orderedShapes(slide)) {
            if (!isShapeVisible(shape)) {
                continue;
            }
            drawShapeGeometry(canvas, shape);
            drawText(canvas, shape);
        }
        canvas.restoreToCount(save);
        drawSlideTransition(canvas);
        // Keeps frames coming until the entrance timeline finishes; trigger fades and the
        // crossfade request their own frames.
        if (!entranceTimeline().isComplete(entranceElapsedMs())) {
            postInvalidateOnAnimation();
        }
        // Skipped during a crossfade capture and while the view has no size, so the callback marks
        // the first real on-screen frame of the slide.
        if (listener != null && !capturingFrame && getWidth() > 0 && getHeight() > 0 && renderedSlideIndex != slideIndex) {
            renderedSlideIndex = slideIndex;
            listener.onSlideRendered(slide, slideIndex, stateDescription());
        }
    }

    /** Replays the outgoing frame above the freshly painted slide. */
    private void drawSlideTransition(@NonNull Canvas canvas) {
        if (!transitionActive || capturingFrame) {
            return;
        }
        Bitmap outgoing = transitionFrame;
        PptxSlideTransition transition = transitionModel;
        if (outgoing == null || outgoing.isRecycled() || transition == null) {
            transitionActive = false;
            return;
        }
        // The model turns the time since the crossfade began into an alpha; once it reaches 0 the
        // overlay stays off until the next navigation.
        int outgoingAlpha = transition.crossfadeAlphaAt(SystemClock.uptimeMillis() - transitionStartedAtMs);
        if (outgoingAlpha <= 0) {
            transitionActive = false;
            return;
        }
        transitionPaint.setAlpha(outgoingAlpha);
        // Drawn at the origin because the snapshot was taken at full view size; another frame is
        // requested until the alpha runs out.
        canvas.drawBitmap(outgoing, 0f, 0f, transitionPaint);
        postInvalidateOnAnimation();
    }

    /**
     * Shown when there is no presentation or it has no slides; the text grows with the view width
     * but never drops below 20 px.
     */
    private void drawLoading(@NonNull Canvas canvas) {
        textPaint.setColor(Color.WHITE);
        float textSize = Math.max(20f, getWidth() / 28f);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Loading local PowerPoint package…", getWidth() / 2f, getHeight() / 2f, textPaint);
    }

    /**
     * Sorts a copy by zIndex; Collections.sort is stable, so shapes with equal zIndex keep their
     * parsed order. Drawing and hit-testing both use this order.
     */
    @NonNull
    private List<PptxPresentation.Shape> orderedShapes(@NonNull PptxPresentation.Slide slide) {
        List<PptxPresentation.Shape> ordered = new ArrayList<>(slide.shapes);
        Collections.sort(ordered, new Comparator<PptxPresentation.Shape>() {
            @Override
            public int compare(PptxPresentation.Shape first, PptxPresentation.Shape second) {
                return Integer.compare(first.zIndex, second.zIndex);
            }
        });
        return ordered;
    }

    /**
     * Draws a shape's fill, outline, action-button glyph and image or media placeholder, each
     * faded by the shape's animation alpha.
     */
    private void drawShapeGeometry(@NonNull Canvas canvas, @NonNull PptxPresentation.Shape shape) {
        int animationAlpha = animationAlpha(shape.id);
        int save = canvas.save();
        // Order matters: translate to the content rect, scale to pixels, then apply the shape
        // transform, so every geometry call below draws in a 0..1 unit box. A straight line is
        // stroked before the shape transform, in slide space.
        canvas.translate(contentRect.left, contentRect.top);
        canvas.scale(scaleX, scaleY);
        // Geometry names are matched by substring, so any name containing line is treated as a
        // straight line here and in drawGeometry.
        boolean straightLine = lower(shape.geometry).contains("line")
                || lower(shape.geometry).startsWith("straightconnector");
        if (straightLine) drawStraightLine(canvas, shape, animationAlpha);
        canvas.concat(canvasMatrix(shape.transform));

        // An opaque parsed color takes its opacity from fillAlpha, while a color that already
        // carries alpha keeps it. Example: fill FF0000 with fillAlpha 50000 gives 128, and an
        // animation alpha of 128 brings it to 64.
        int fillColor = safeColor(shape.fillColor, Color.TRANSPARENT);
        int fillAlpha = Color.alpha(fillColor) == 255 ? alphaForFill(shape.fillAlpha) : Color.alpha(fillColor);
        fillAlpha = multiplyAlpha(fillAlpha, animationAlpha);
        if (fillAlpha > 0) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(withAlpha(fillColor, fillAlpha));
            drawGeometry(canvas, shape.geometry, fillPaint);
        }
        // Straight lines were already stroked in slide space above, so they are not stroked again
        // through the unit box.
        if (!straightLine && !isBlank(shape.lineColor) && shape.lineWidth > 0f) {
            int lineColor = safeColor(shape.lineColor, Color.TRANSPARENT);
            int lineAlpha = multiplyAlpha(Color.alpha(lineColor), animationAlpha);
            if (lineAlpha > 0) {
                strokePaint.setColor(withAlpha(lineColor, lineAlpha));
                strokePaint.setStrokeWidth(localLineWidth(shape));
                drawGeometry(canvas, shape.geometry, strokePaint);
            }
        }
        // Without an authored glyph color, the glyph contrasts with the shape fill laid over the
        // slide backdrop.
        drawActionButtonGlyph(canvas, shape, backdropFor(shape), animationAlpha);

        // The image, or else the placeholder of a media shape, is drawn last so it covers fill,
        // outline and glyph.
        if (!isBlank(shape.imageEntry)) {
            drawBitmapInUnitBox(canvas, shape.imageEntry, shape.cropLeft, shape.cropTop, shape.cropRight,
                    shape.cropBottom, animationAlpha);
        } else if (!isBlank(mediaEntry(shape))) {
            drawMediaPlaceholder(canvas, animationAlpha);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Strokes a straight line between its mapped end points in slide space: a horizontal or
     * vertical line has a flat unit box, which the shape transform would collapse to nothing.
     */
    private void drawStraightLine(@NonNull Canvas canvas, @NonNull PptxPresentation.Shape shape,
                                  int animationAlpha) {
        if (isBlank(shape.lineColor) || shape.lineWidth <= 0f) return;
        int lineColor = safeColor(shape.lineColor, Color.TRANSPARENT);
        int lineAlpha = multiplyAlpha(Color.alpha(lineColor), animationAlpha);
        if (lineAlpha <= 0) return;
        // Mapping the unit-box corners gives end points in slide space, so the line runs corner to
        // corner across the transformed box and follows any flip in the transform.
        float[] from = shape.transform.mapPoint(0f, 0f);
        float[] to = shape.transform.mapPoint(1f, 1f);
        strokePaint.setColor(withAlpha(lineColor, lineAlpha));
        // At least one screen pixel wide, as localLineWidth keeps the other strokes.
        strokePaint.setStrokeWidth(Math.max(shape.lineWidth, 1f / effectiveScale()));
        canvas.drawLine(from[0], from[1], to[0], to[1], strokePaint);
    }

    /**
     * Converts the parsed affine transform, x' = a·x + c·y + tx and y' = b·x + d·y + ty, into
     * Android's row-major 3x3 matrix; contains inverts the same mapping for hit-testing.
     */
    @NonNull
    private Matrix canvasMatrix(@NonNull PptxPresentation.AffineTransform transform) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{
                transform.a, transform.c, transform.tx,
                transform.b, transform.d, transform.ty,
                0f, 0f, 1f
        });
        return matrix;
    }

    /**
     * Picks the primitive by substring, checked in this order: line, ellipse-like, rounded or
     * action button, else rectangle, so any unknown preset draws as its box. The 0.12 corner
     * radius is in unit-box units and stretches with the shape's aspect.
     */
    private void drawGeometry(@NonNull Canvas canvas, @Nullable String geometry, @NonNull Paint paint) {
        String normalized = lower(geometry);
        if (normalized.contains("line")) {
            canvas.drawLine(0f, 0f, 1f, 1f, paint);
        } else if (normalized.contains("ellipse") || normalized.contains("oval")
                || normalized.contains("circle")) {
            canvas.drawOval(UNIT_RECT, paint);
        } else if (normalized.contains("round") || normalized.startsWith("actionbutton")) {
            canvas.drawRoundRect(UNIT_RECT, 0.12f, 0.12f, paint);
        } else {
            canvas.drawRect(UNIT_RECT, paint);
        }
    }

    /**
     * Draws the symbol of a PowerPoint action button shape in the unit box,
     * using the authored glyph color or one that contrasts with the backdrop.
     */
    private void drawActionButtonGlyph(@NonNull Canvas canvas,
                                       @NonNull PptxPresentation.Shape shape,
                                       int backdrop,
                                       int animationAlpha) {
        // Only the exact lower-cased names below draw a symbol; other action-button names keep
        // their rounded box with no glyph.
        String glyph = lower(shape.geometry);
        if (!glyph.startsWith("actionbutton")) {
            return;
        }
        // glyphPath is shared across shapes, so it is emptied before each symbol.
        glyphPath.reset();
        switch (glyph) {
            case "actionbuttonhome":
                addHome(glyphPath);
                break;
            case "actionbuttonbackprevious":
                // Coordinates are fractions of the unit box; each arrow triangle spans 0.27 to
                // 0.73 across its base.
                addTriangle(glyphPath, 0.62f, 0.27f, 0.62f, 0.73f, 0.32f, 0.5f);
                break;
            case "actionbuttonforwardnext":
                addTriangle(glyphPath, 0.38f, 0.27f, 0.38f, 0.73f, 0.68f, 0.5f);
                break;
            // Beginning and end add a bar beside the triangle, on the side the arrow points to.
            case "actionbuttonbeginning":
                addTriangle(glyphPath, 0.64f, 0.27f, 0.64f, 0.73f, 0.40f, 0.5f);
                glyphPath.addRect(0.28f, 0.27f, 0.34f, 0.73f, Path.Direction.CW);
                break;
            case "actionbuttonend":
                addTriangle(glyphPath, 0.36f, 0.27f, 0.36f, 0.73f, 0.60f, 0.5f);
                glyphPath.addRect(0.66f, 0.27f, 0.72f, 0.73f, Path.Direction.CW);
                break;
            case "actionbuttonup":
                addTriangle(glyphPath, 0.27f, 0.62f, 0.73f, 0.62f, 0.5f, 0.32f);
                break;
            case "actionbuttondown":
                addTriangle(glyphPath, 0.27f, 0.38f, 0.73f, 0.38f, 0.5f, 0.68f);
                break;
            default:
                return;
        }
        if (glyphPath.isEmpty()) {
            return;
        }
        // An authored glyph color that fails to parse becomes white; without one, white goes on a
        // dark backdrop and near-black on a light one.
        int color = shape.glyphColor != null ? safeColor(shape.glyphColor, Color.WHITE)
                : isDark(backdrop) ? Color.WHITE : Color.rgb(30, 30, 30);
        int alpha = multiplyAlpha(Color.alpha(color), animationAlpha);
        if (alpha <= 0) {
            return;
        }
        glyphPaint.setColor(withAlpha(color, alpha));
        canvas.drawPath(glyphPath, glyphPaint);
    }

    /**
     * Appends a closed triangle to the path, in unit-box coordinates.
     */
    private static void addTriangle(@NonNull Path path,
                             float x1, float y1,
                             float x2, float y2,
                             float x3, float y3) {
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
    }

    /**
     * Appends a house outline: apex at the top center, walls down to 0.76 and a door notch between
     * 0.40 and 0.60.
     */
    private static void addHome(@NonNull Path path) {
        path.moveTo(0.5f, 0.24f);
        path.lineTo(0.76f, 0.46f);
        path.lineTo(0.76f, 0.76f);
        path.lineTo(0.60f, 0.76f);
        path.lineTo(0.60f, 0.58f);
        path.lineTo(0.40f, 0.58f);
        path.lineTo(0.40f, 0.76f);
        path.lineTo(0.24f, 0.76f);
        path.lineTo(0.24f, 0.46f);
        path.close();
    }

    /**
     * Converts the authored stroke width into unit-box units, because the stroke is drawn after
     * the shape transform scales by its column lengths; localSize averages the x and y scale.
     * Example: a 2,000,000 by 1,000,000 EMU box has localSize 1,500,000, so a 12,700 EMU line
     * becomes about 0.0085. The minimum keeps at least one screen pixel after all scaling.
     */
    private float localLineWidth(@NonNull PptxPresentation.Shape shape) {
        float localSize = Math.max(1f,
                ((float) Math.hypot(shape.transform.a, shape.transform.b)
                        + (float) Math.hypot(shape.transform.c, shape.transform.d)) / 2f);
        float minimumScreenWidth = 1f / Math.max(1f, effectiveScale() * localSize);
        return Math.max(minimumScreenWidth, shape.lineWidth / localSize);
    }

    /**
     * Draws an image stretched to the unit box, so the shape transform sizes and rotates it. A
     * missing or undecodable image draws an amber box with a cross instead, at the same alpha.
     */
    private void drawBitmapInUnitBox(@NonNull Canvas canvas,
                                     @NonNull String entry,
                                     float cropLeft,
                                     float cropTop,
                                     float cropRight,
                                     float cropBottom,
                                     int alpha) {
        Bitmap bitmap = bitmapFor(entry);
        if (bitmap == null) {
            unavailablePaint.setAlpha(alpha);
            canvas.drawRect(UNIT_RECT, unavailablePaint);
            canvas.drawLine(0f, 0f, 1f, 1f, unavailablePaint);
            canvas.drawLine(1f, 0f, 0f, 1f, unavailablePaint);
            unavailablePaint.setAlpha(255);
            return;
        }
        imagePaint.setAlpha(alpha);
        Rect source = cropRect(bitmap, cropLeft, cropTop, cropRight, cropBottom);
        canvas.drawBitmap(bitmap, source, UNIT_RECT, imagePaint);
        imagePaint.setAlpha(255);
    }

    /** Crop values above 1 are read as 1/1000 of a percent; smaller values
     *  as plain 0..1 fractions. */
    @NonNull
    private static Rect cropRect(@NonNull Bitmap bitmap,
                                 float cropLeft,
                                 float cropTop,
                                 float cropRight,
                                 float cropBottom) {
        float left = cropFraction(cropLeft);
        float top = cropFraction(cropTop);
        float right = cropFraction(cropRight);
        float bottom = cropFraction(cropBottom);
        // Each fraction trims from its own edge. Example: a 1000 px wide bitmap with left and
        // right 25000 keeps columns 250 to 750.
        int sourceLeft = Math.round(bitmap.getWidth() * left);
        int sourceTop = Math.round(bitmap.getHeight() * top);
        int sourceRight = Math.round(bitmap.getWidth() * (1f - right));
        int sourceBottom = Math.round(bitmap.getHeight() * (1f - bottom));
        // When the trims meet or cross, for instance 0.6 from both sides, the whole bitmap is used
        // rather than an empty source.
        if (sourceRight <= sourceLeft || sourceBottom <= sourceTop) {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return new Rect(sourceLeft, sourceTop, sourceRight, sourceBottom);
    }

    /**
     * Each crop is clamped to 0..0.98, so one edge alone can never remove the whole image.
     * Example: 25000 becomes 0.25, 0.1 stays 0.1 and 99000 becomes 0.98.
     */
    private static float cropFraction(float value) {
        float fraction = value > 1f ? value / 100000f : value;
        return clamp(fraction, 0f, 0.98f);
    }

    /**
     * Draws an image into a rectangle already in view pixels, used for the slide background;
     * unlike drawBitmapInUnitBox it draws nothing when the image is unavailable.
     */
    private void drawBitmapOnScreen(@NonNull Canvas canvas,
                                    @NonNull String entry,
                                    @NonNull RectF destination,
                                    float cropLeft,
                                    float cropTop,
                                    float cropRight,
                                    float cropBottom,
                                    int alpha) {
        Bitmap bitmap = bitmapFor(entry);
        if (bitmap == null) {
            return;
        }
        imagePaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, cropRect(bitmap, cropLeft, cropTop, cropRight, cropBottom), destination, imagePaint);
        imagePaint.setAlpha(255);
    }

    /**
     * Resolves a package entry to a file and returns a cached bitmap or decodes one. Null comes
     * back for no presentation, a blank entry, a missing file, unreadable dimensions or failed
     * decoding, and each failure is reported once.
     */
    @Nullable
    private Bitmap bitmapFor(@NonNull String entry) {
        if (presentation == null || isBlank(entry)) {
            return null;
        }
        File file = presentation.mediaFile(entry);
        if (file == null || !file.isFile()) {
            reportImageFailure(entry, "missing");
            return null;
        }
        String key = file.getAbsolutePath();
        Bitmap cached = imageCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        // The first pass reads only the dimensions, so an oversized image is never decoded at full
        // size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(key, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            reportImageFailure(entry, "bounds");
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Doubles the sample until the largest side is at most 4096. Example: 10000 px gives 5000
        // at sample 2 and 2500 at sample 4, so 4 is used.
        int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (largestSide / sample > 4096) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(key, options);
        // Only successful decodes are cached; a failed one is retried on the next draw but
        // reported just once.
        if (bitmap != null) {
            imageCache.put(key, bitmap);
        } else {
            reportImageFailure(entry, "pixels");
        }
        return bitmap;
    }

    /**
     * Set.add returns false for a repeated key, keeping the listener from hearing the same failure
     * each frame; the key is remembered even when no listener is set.
     */
    private void reportImageFailure(@NonNull String entry, @NonNull String code) {
        String failureKey = "pptx-image-" + code + ":" + entry;
        if (reportedImageFailures.add(failureKey) && listener != null) {
            listener.onRenderError(failureKey);
        }
    }

    /**
     * Dark box with a play triangle for a shape that has media but no image; it only marks the
     * shape and starts nothing.
     */
    private void drawMediaPlaceholder(@NonNull Canvas canvas, int alpha) {
        fillPaint.setColor(Color.argb(alpha, 7, 16, 26));
        canvas.drawRect(UNIT_RECT, fillPaint);
        Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        playPaint.setColor(Color.argb(alpha, 240, 246, 250));
        Path play = new Path();
        play.moveTo(0.43f, 0.30f);
        play.lineTo(0.43f, 0.70f);
        play.lineTo(0.73f, 0.50f);
        play.close();
        canvas.drawPath(play, playPaint);
    }

    /**
     * Lays out the shape's paragraphs inside its screen bounds minus the text insets, applies
     * autofit, anchors the stack vertically and draws it, rotated about the bounds center by the
     * transform's angle. Shapes under one pixel in either direction are skipped.
     */
    private void drawText(@NonNull Canvas canvas, @NonNull PptxPresentation.Shape shape) {
        RenderedText rendered = renderedText(shape);
        if (!rendered.hasText) {
            return;
        }
        RectF bounds = screenBounds(shape);
        if (bounds.width() < 1f || bounds.height() < 1f) {
            return;
        }
        int animationAlpha = animationAlpha(shape.id);
        float left = bounds.left + rendered.leftMargin;
        float top = bounds.top + rendered.topMargin;
        // Both sizes floor at 1 px so the layout width and the autofit target stay positive when
        // insets exceed the box.
        float textWidth = Math.max(1f, bounds.width() - rendered.leftMargin - rendered.rightMargin);
        float textHeight = Math.max(1f, bounds.height() - rendered.topMargin - rendered.bottomMargin);

        // The autofit scale shrinks every size span and all vertical metrics
        // together. The fitted stack is measured once, then either
        // top-anchored or shifted for center/bottom anchoring.
        List<RenderedParagraph> paragraphs = autofitParagraphs(shape, rendered.paragraphs,
                textWidth, textHeight);
        List<StaticLayout> layouts = new ArrayList<>(paragraphs.size());
        float contentHeight = 0f;
        for (RenderedParagraph paragraph : paragraphs) {
            StaticLayout layout = buildParagraphLayout(paragraph, textWidth, animationAlpha);
            layouts.add(layout);
            contentHeight += paragraph.spaceBeforePixels
                    + paragraphHeight(paragraph, layout)
                    + paragraph.spaceAfterPixels;
        }
        // Content taller than the box gives a negative shift, so centered text overflows both
        // edges and bottom-anchored text overflows the top.
        if (rendered.verticalCenter) {
            top += (textHeight - contentHeight) / 2f;
        } else if (rendered.verticalBottom) {
            top += textHeight - contentHeight;
        }

        // Angle in degrees from the transform's first column: a shape turned 90 degrees has a = 0
        // and b > 0, giving 90. Angles within 0.1 degree are treated as none.
        float rotation = (float) Math.toDegrees(Math.atan2(shape.transform.b, shape.transform.a));
        int textSave = canvas.save();
        if (Math.abs(rotation) > 0.1f) {
            canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
        }
        float currentY = top;
        for (int i = 0; i < layouts.size(); i++) {
            RenderedParagraph paragraph = paragraphs.get(i);
            StaticLayout layout = layouts.get(i);
            currentY += paragraph.spaceBeforePixels;
            int paragraphSave = canvas.save();
            // Each paragraph is shifted by its left margin; its bullet is drawn afterwards in the
            // same rotated space, measured from the unindented text left.
            canvas.translate(left + paragraph.marginLeftPixels, currentY);
            layout.draw(canvas);
            canvas.restoreToCount(paragraphSave);
            drawBullet(canvas, paragraph, layout, left, currentY, animationAlpha);
            // Advances by the same quantities summed into contentHeight above, so anchoring and
            // drawing agree.
            currentY += paragraphHeight(paragraph, layout) + paragraph.spaceAfterPixels;
        }
        canvas.restoreToCount(textSave);
        // Puts the shared bullet paint back to opaque after any faded bullets.
        bulletPaint.setAlpha(255);
    }

    /** Applies the body's normAutofit outcome. The measured fit is cached per
     *  shape so redraws during animations do not re-measure the body. */
    @NonNull
    private List<RenderedParagraph> autofitParagraphs(@NonNull PptxPresentation.Shape shape,
                                                      @NonNull List<RenderedParagraph> paragraphs,
                                                      float textWidth, float textHeight) {
        // Only NORMAL autofit shrinks text; other modes and bodies without paragraphs pass through
        // unchanged.
        PptxAutofit.Mode mode = shape.textBody == null ? PptxAutofit.Mode.NONE : shape.textBody.autofitMode;
        if (mode != PptxAutofit.Mode.NORMAL || paragraphs.isEmpty()) {
            return paragraphs;
        }
        float scale = cachedAutofitScale(shape, paragraphs, textWidth, textHeight);
        // The negated test also rejects NaN, so a failed measurement leaves the text at full size.
        if (!(scale < 1f)) {
            return paragraphs;
        }
        List<RenderedParagraph> scaled = new ArrayList<>(paragraphs.size());
        for (RenderedParagraph paragraph : paragraphs) {
            scaled.add(scaleParagraph(paragraph, scale));
        }
        return scaled;
    }

    /**
     * Returns the fit for a shape, measured once per rounded pixel box size. A miss asks
     * PptxAutofit for a scale, passing a callback that measures the whole stack at each candidate,
     * and stores the answer keyed by the shape's identity.
     */
    private float cachedAutofitScale(@NonNull PptxPresentation.Shape shape,
                                     @NonNull final List<RenderedParagraph> paragraphs,
                                     final float textWidth, final float textHeight) {
        int width = Math.round(textWidth);
        int height = Math.round(textHeight);
        AutofitFit cached = autofitCache.get(shape);
        // Rounding lets subpixel differences between frames reuse the entry; a change of a whole
        // pixel measures again.
        if (cached != null && cached.widthPx == width && cached.heightPx == height) {
            return cached.scale;
        }
        float scale = PptxAutofit.resolveScale(PptxAutofit.Mode.NORMAL, textHeight,
                new PptxAutofit.HeightMeasurer() {
                    @Override
                    public float heightAtScale(float candidate) {
                        return measureStackedHeight(paragraphs, textWidth, candidate);
                    }
                });
        autofitCache.put(shape, new AutofitFit(width, height, scale));
        return scale;
    }

    /** Total stacked height exactly as drawText advances it — the measuring
     *  and drawing passes must not diverge. */
    private float measureStackedHeight(@NonNull List<RenderedParagraph> paragraphs,
                                       float textWidth, float scale) {
        float height = 0f;
        for (RenderedParagraph paragraph : paragraphs) {
            // Scale 1 reuses the paragraph as is; alpha 255 is used because opacity does not
            // affect layout.
            RenderedParagraph effective = scale == 1f ? paragraph : scaleParagraph(paragraph, scale);
            StaticLayout layout = buildParagraphLayout(effective, textWidth, 255);
            height += effective.spaceBeforePixels + paragraphHeight(effective, layout)
                    + effective.spaceAfterPixels;
        }
        return height;
    }

    /**
     * Returns a copy with run sizes, base size, line spacing, authored line height and paragraph
     * spacing multiplied by scale. Margins, indent, the multiplier, colors and bullet stay, so the
     * paragraph keeps its horizontal position. Example: scale 0.8 turns a 20 px base with 10 px
     * space before into 16 px and 8 px.
     */
    @NonNull
    private static RenderedParagraph scaleParagraph(@NonNull RenderedParagraph source, float scale) {
        return new RenderedParagraph(
                scaleTextSizeSpans(source.content, scale),
                source.alignment,
                source.baseTextSizePixels * scale,
                source.defaultColor,
                source.typeface,
                source.lineSpacingAdd * scale,
                source.lineSpacingMultiplier,
                source.authoredLineHeightPixels * scale,
                source.spaceBeforePixels * scale,
                source.spaceAfterPixels * scale,
                source.marginLeftPixels,
                source.indentPixels,
                source.bulletText,
                source.bulletTypeface,
                source.bulletColor);
    }

    /** The text run sizes are baked as AbsoluteSizeSpans in pixels;
     *  multiplying the span values shrinks them as if each run carried
     *  the recomputed smaller font. */
    @NonNull
    private static CharSequence scaleTextSizeSpans(@NonNull CharSequence content, float scale) {
        if (!(content instanceof Spanned)) {
            return content;
        }
        // A new builder copies the text and spans, so the source paragraph keeps its sizes. Spans
        // are replaced rather than edited because an AbsoluteSizeSpan's size is fixed when built.
        // Example: 24 px at scale 0.8 gives 19 px, and the floor keeps every run at least 1 px.
        SpannableStringBuilder scaled = new SpannableStringBuilder(content);
        int length = scaled.length();
        for (AbsoluteSizeSpan span : scaled.getSpans(0, length, AbsoluteSizeSpan.class)) {
            int spanStart = scaled.getSpanStart(span);
            int spanEnd = scaled.getSpanEnd(span);
            int spanFlags = scaled.getSpanFlags(span);
            scaled.removeSpan(span);
            scaled.setSpan(new AbsoluteSizeSpan(Math.max(1, Math.round(span.getSize() * scale))),
                    spanStart, spanEnd, spanFlags);
        }
        return scaled;
    }

    /**
     * Builds the paragraph's StaticLayout with a paint of its own, since the layout keeps the
     * paint it was given and each paragraph needs its own size, color, typeface and alpha. Font
     * padding is left out so heights match what paragraphHeight and the measure pass expect.
     */
    @NonNull
    private StaticLayout buildParagraphLayout(@NonNull RenderedParagraph paragraph,
                                              float textWidth, int animationAlpha) {
        // A left margin shortens the usable width; clamp so a degenerate
        // margin can never collapse the layout to zero width.
        float usableWidth = Math.max(1f, textWidth - paragraph.marginLeftPixels);
        TextPaint paragraphPaint = new TextPaint(
                Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paragraphPaint.setTextSize(paragraph.baseTextSizePixels);
        paragraphPaint.setColor(paragraph.defaultColor);
        paragraphPaint.setTextAlign(Paint.Align.LEFT);
        paragraphPaint.setTypeface(paragraph.typeface);
        paragraphPaint.setAlpha(animationAlpha);
        return StaticLayout.Builder
                .obtain(paragraph.content, 0, paragraph.content.length(),
                        paragraphPaint, Math.round(usableWidth))
                .setAlignment(paragraph.alignment)
                .setIncludePad(false)
                .setLineSpacing(paragraph.lineSpacingAdd, paragraph.lineSpacingMultiplier)
                .build();
    }

    /**
     * Uses the shape's full screen width, without text insets or autofit, as the upper bound when
     * clamping the hanging indent.
     */
    private float availableTextWidth(@NonNull PptxPresentation.Shape shape) {
        return Math.max(1f, screenBounds(shape).width());
    }

    /** Width of the bullet glyph plus a gap, in pixels, used to size the hanging
     *  indent. */
    private float bulletAdvancePixels(@NonNull String bullet, @NonNull Typeface typeface, float baseTextSize) {
        bulletPaint.setTextSize(baseTextSize);
        bulletPaint.setTypeface(typeface);
        return bulletPaint.measureText(bullet + " ");
    }

    /** Height of the paragraph: line count times the authored line height
     *  when the paragraph declared its spacing, otherwise the layout height. */
    private static float paragraphHeight(@NonNull RenderedParagraph paragraph, @NonNull StaticLayout layout) {
        // Example: three lines with a 36 px authored height give 108 px, whatever height the
        // layout itself measured.
        if (paragraph.authoredLineHeightPixels > 0f && layout.getLineCount() > 0) {
            return layout.getLineCount() * paragraph.authoredLineHeightPixels;
        }
        return layout.getHeight();
    }

    /**
     * Draws the bullet on the first line's baseline at the left margin plus the indent, floored at
     * the text left so a deep hanging indent cannot push it out of the box. Example: margin 40 px
     * and indent -20 px put it 20 px in. Paragraphs with no bullet text or no lines draw nothing.
     */
    private void drawBullet(@NonNull Canvas canvas,
                            @NonNull RenderedParagraph paragraph,
                            @NonNull StaticLayout layout,
                            float textLeft,
                            float paragraphTop,
                            int animationAlpha) {
        if (paragraph.bulletText == null || layout.getLineCount() == 0) {
            return;
        }
        bulletPaint.setTextSize(paragraph.baseTextSizePixels);
        bulletPaint.setColor(paragraph.bulletColor);
        bulletPaint.setTextAlign(Paint.Align.LEFT);
        bulletPaint.setTypeface(paragraph.bulletTypeface);
        bulletPaint.setAlpha(animationAlpha);
        float bulletLeft = textLeft + Math.max(0f, paragraph.marginLeftPixels + paragraph.indentPixels);
        canvas.drawText(paragraph.bulletText, bulletLeft, paragraphTop + layout.getLineBaseline(0), bulletPaint);
    }

    /**
     * Turns the shape's parsed body into drawable paragraphs plus insets and anchor.
     * currentShapeFill must be set before paragraphs are built, because run colors read it. A body
     * with no paragraphs but plain text becomes one default-styled paragraph.
     */
    @NonNull
    private RenderedText renderedText(@NonNull PptxPresentation.Shape shape) {
        this.currentShapeFill = shape.fillColor;
        PptxPresentation.TextBody parsed = shape.textBody == null ? PptxPresentation.TextBody.EMPTY : shape.textBody;
        int defaultColor = SlideContrast.defaultTextColor(safeColor(shape.fillColor, Color.TRANSPARENT), slideBackdrop);
        float pixelsPerPoint = pixelsPerPoint();
        List<RenderedParagraph> paragraphs = new ArrayList<>();
        for (PptxPresentation.Paragraph parsedParagraph : parsed.paragraphs) {
            paragraphs.add(renderedParagraph(shape, parsedParagraph, defaultColor, pixelsPerPoint));
        }
        if (paragraphs.isEmpty() && !isBlank(shape.text)) {
            paragraphs.add(plainTextParagraph(shape, defaultColor));
        }
        // The default inset is 1.8% of the shape's screen width, kept between 4 and 14 px, with
        // top and bottom capped at 8 px. Example: a 500 px wide shape gets 9 px left and right and
        // 8 px top and bottom.
        float defaultInset = Math.min(14f, Math.max(4f, screenBounds(shape).width() * 0.018f));
        float leftMargin = marginPixels(parsed.marginLeft, defaultInset, scaleX);
        float topMargin = marginPixels(parsed.marginTop, Math.min(8f, defaultInset), scaleY);
        float rightMargin = marginPixels(parsed.marginRight, defaultInset, scaleX);
        float bottomMargin = marginPixels(parsed.marginBottom, Math.min(8f, defaultInset), scaleY);
        String anchor = lower(parsed.verticalAnchor);
        // An absent anchor counts as centered; anything unrecognised, such as t, stays
        // top-anchored. drawText tests centering first, so it wins if both flags are set.
        boolean verticalCenter = anchor.isEmpty() || anchor.equals("ctr") || anchor.contains("center");
        boolean verticalBottom = anchor.equals("b") || anchor.contains("bottom");
        // Paragraphs whose runs were all empty do not count, so a body with nothing to show skips
        // all layout work.
        boolean hasText = false;
        for (RenderedParagraph paragraph : paragraphs) {
            if (paragraph.content.length() > 0) {
                hasText = true;
                break;
            }
        }
        return new RenderedText(paragraphs, hasText, leftMargin, topMargin, rightMargin, bottomMargin,
                verticalCenter, verticalBottom);
    }

    /**
     * Builds one paragraph from the shape's raw text with the size from defaultTextSize, the
     * default face and spacing, no margins and no bullet.
     */
    @NonNull
    private RenderedParagraph plainTextParagraph(@NonNull PptxPresentation.Shape shape, int defaultColor) {
        SpannableStringBuilder content = new SpannableStringBuilder();
        content.append(shape.text);
        return new RenderedParagraph(content, Layout.Alignment.ALIGN_NORMAL,
                defaultTextSize(shape), defaultColor, Typeface.DEFAULT, 0f,
                DEFAULT_LINE_SPACING_MULTIPLIER, 0f, 0f, 0f,
                0f, 0f, null, Typeface.DEFAULT, defaultColor);
    }

    /**
     * Converts one parsed paragraph. The first run's style, or the paragraph default when there
     * are no runs, sets the base size, face and bullet color; each run then adds its own spans on
     * top.
     */
    @NonNull
    private RenderedParagraph renderedParagraph(@NonNull PptxPresentation.Shape shape,
                                                @NonNull PptxPresentation.Paragraph parsed,
                                                int defaultColor,
                                                float pixelsPerPoint) {
        PptxPresentation.TextStyle paragraphStyle = parsed.defaultStyle == null
                ? PptxPresentation.TextStyle.EMPTY : parsed.defaultStyle;
        PptxPresentation.TextStyle firstRunStyle = parsed.runs.isEmpty()
                ? paragraphStyle : styleOf(parsed.runs.get(0));
        // Base size is the first run's points in pixels, at least 1 px; without a size the
        // shape-derived default is used and converted back to points for percentage spacing.
        float baseTextSize = firstRunStyle.fontSizePoints > 0f
                ? Math.max(1f, firstRunStyle.fontSizePoints * pixelsPerPoint)
                : defaultTextSize(shape);
        float baseSizePoints = pixelsPerPoint > 0f ? baseTextSize / pixelsPerPoint : baseTextSize;
        float lineAdd;
        float lineMultiplier;
        // Example: 20 pt text at 150% gives 1.2 × 20 × 1.5 = 36 pt per line. A multiplier of 0
        // marks authored spacing, and the same value becomes authoredLineHeightPixels so
        // paragraphHeight uses it for every line.
        if (parsed.lineSpacingPercent != null && parsed.lineSpacingPercent > 0f) {
            // A percentage is proportional to the paragraph's own font size.
            float lineHeightPoints = POWERPOINT_SINGLE_LINE_FACTOR * baseSizePoints
                    * (parsed.lineSpacingPercent / 100f);
            lineAdd = lineHeightPoints * pixelsPerPoint;
            lineMultiplier = 0f;
        } else if (parsed.lineSpacingPoints != null && parsed.lineSpacingPoints > 0f) {
            // A fixed point line height uses the same distance for every line.
            lineAdd = parsed.lineSpacingPoints * pixelsPerPoint;
            lineMultiplier = 0f;
        } else {
            // No authored spacing: the renderer's calibrated single-line height.
            lineAdd = 0f;
            lineMultiplier = DEFAULT_LINE_SPACING_MULTIPLIER;
        }
        // Margins are EMU scaled horizontally; a negative left margin is dropped, while a negative
        // indent is kept for hanging bullets.
        float marginLeftPixels = Math.max(0f, emuToPixels(parsed.marginLeftEmu));
        float indentPixels = emuToPixels(parsed.indentEmu);
        SpannableStringBuilder content = new SpannableStringBuilder();
        // Runs with null or empty text add no characters and get no spans.
        for (PptxPresentation.TextRun run : parsed.runs) {
            int start = content.length();
            content.append(run.text == null ? "" : run.text);
            int end = content.length();
            if (end == start) {
                continue;
            }
            PptxPresentation.TextStyle style = styleOf(run);
            applyRunSpans(content, start, end, style, defaultColor, pixelsPerPoint);
        }
        // A bullet widens the hanging indent by its own advance.
        float leadingMargin = Math.max(0f, indentPixels);
        // Only a non-negative indent gets the bullet's advance added; with a negative indent no
        // leading span is made and the bullet hangs left of the text. Example: indent 20 px and a
        // bullet plus space measuring 12 px give a 32 px first-line margin.
        if (parsed.bulletChar != null && indentPixels >= 0f && content.length() > 0) {
            leadingMargin += bulletAdvancePixels(parsed.bulletChar,
                    bulletTypefaceFor(parsed.bulletFont, firstRunStyle), baseTextSize);
        }
        // The margin applies to the first line only and stops one pixel short of the usable width,
        // so the layout always keeps room for text on that line.
        if (leadingMargin > 0f && content.length() > 0) {
            int margin = Math.round(Math.max(0f,
                    Math.min(leadingMargin, Math.max(1f, availableTextWidth(shape) - marginLeftPixels) - 1f)));
            content.setSpan(new LeadingMarginSpan.Standard(margin, 0), 0, content.length(), 0);
        }
        // Empty paragraphs carry no bullet, so drawBullet skips them.
        String bulletText = content.length() == 0 ? null : parsed.bulletChar;
        return new RenderedParagraph(
                content,
                alignmentFor(parsed.alignment),
                baseTextSize,
                safeColor(paragraphStyle.color, defaultColor),
                typefaceFor(firstRunStyle),
                lineAdd,
                lineMultiplier,
                lineMultiplier == 0f ? lineAdd : 0f,
                spacingPixels(parsed.spaceBeforePoints, parsed.spaceBeforePercent, baseSizePoints, pixelsPerPoint),
                spacingPixels(parsed.spaceAfterPoints, parsed.spaceAfterPercent, baseSizePoints, pixelsPerPoint),
                marginLeftPixels,
                indentPixels,
                bulletText,
                bulletTypefaceFor(parsed.bulletFont, firstRunStyle),
                safeColor(firstRunStyle.color, defaultColor)
        );
    }

    /**
     * Adds the spans for one run over start to end: contrast-corrected color, size, bold and
     * italic, underline and typeface.
     */
    private void applyRunSpans(@NonNull SpannableStringBuilder content,
                               int start,
                               int end,
                               @NonNull PptxPresentation.TextStyle style,
                               int defaultColor,
                               float pixelsPerPoint) {
        if (!isBlank(style.color)) {
            int color = safeColor(style.color, defaultColor);
            // Contrast is judged against the shape fill laid over the slide backdrop, reached
            // through currentShapeFill set in renderedText.
            int backdrop = SlideContrast.effectiveBackdrop(
                    safeColor(currentShapeFill, Color.TRANSPARENT), slideBackdrop);
            // Foreground-only contrast correction.
            color = SlideContrast.readableAgainst(color, backdrop);
            content.setSpan(new ForegroundColorSpan(color), start, end, 0);
        }
        if (style.fontSizePoints > 0f) {
            // Sizes become whole pixels with an 8 px floor; autofit may later scale them below it.
            content.setSpan(new AbsoluteSizeSpan(Math.max(8, Math.round(style.fontSizePoints * pixelsPerPoint))),
                    start, end, 0);
        }
        // Bold and italic combine into a single StyleSpan.
        int styleType = Typeface.NORMAL;
        if (style.isBold() && style.isItalic()) {
            styleType = Typeface.BOLD_ITALIC;
        } else if (style.isBold()) {
            styleType = Typeface.BOLD;
        } else if (style.isItalic()) {
            styleType = Typeface.ITALIC;
        }
        if (styleType != Typeface.NORMAL) {
            content.setSpan(new StyleSpan(styleType), start, end, 0);
        }
        if (style.isUnderline()) {
            content.setSpan(new UnderlineSpan(), start, end, 0);
        }
        // Only a run with a named face gets a typeface span; other runs use the paragraph paint's
        // face.
        if (!isBlank(style.typeface)) {
            content.setSpan(new TypefaceSpan(typefaceFor(style)), start, end, 0);
        }
    }

    /**
     * A null run and a null style both read as the empty style.
     */
    @NonNull
    private static PptxPresentation.TextStyle styleOf(@Nullable PptxPresentation.TextRun run) {
        return run == null || run.style == null ? PptxPresentation.TextStyle.EMPTY : run.style;
    }

    /**
     * Resolves the style's named face, bold and italic through the bundled fonts and the context's
     * assets.
     */
    @NonNull
    private Typeface typefaceFor(@NonNull PptxPresentation.TextStyle style) {
        return bundledFonts.typeface(assets(), style.typeface, style.isBold(), style.isItalic());
    }

    /** Bullet glyph face: an explicit buFont wins, else the run's own face so
     *  a bullet matches its text. */
    @NonNull
    private Typeface bulletTypefaceFor(@Nullable String bulletFont,
                                       @NonNull PptxPresentation.TextStyle runStyle) {
        if (isBlank(bulletFont)) {
            return typefaceFor(runStyle);
        }
        // A bullet glyph only ever uses the regular cut of its face.
        return bundledFonts.typeface(assets(), bulletFont, false, false);
    }

    /** The context's assets, or null when they are unavailable. */
    @Nullable
    private AssetManager assets() {
        try {
            return getContext() == null ? null : getContext().getAssets();
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Points win over percent, and percent is of the base size. Example: 50% of 20 pt at 2 px per
     * point gives 20 px. Negative values count as 0, and with neither value the space is 0.
     */
    private static float spacingPixels(@Nullable Float spacePoints,
                                       @Nullable Float spacePercent,
                                       float baseSizePoints,
                                       float pixelsPerPoint) {
        if (spacePoints != null) {
            return Math.max(0f, spacePoints) * pixelsPerPoint;
        }
        if (spacePercent != null) {
            return (Math.max(0f, spacePercent) / 100f) * baseSizePoints * pixelsPerPoint;
        }
        return 0f;
    }

    /**
     * EMU use the horizontal factor; null means 0.
     */
    private float emuToPixels(@Nullable Float emu) {
        return emu == null ? 0f : emu * scaleX;
    }

    /**
     * A quarter of the shape's screen height, kept between 11 and 38 px. Example: 80 px tall gives
     * 20 px, 200 px tall gives 38 px.
     */
    private float defaultTextSize(@NonNull PptxPresentation.Shape shape) {
        RectF bounds = screenBounds(shape);
        return Math.max(11f, Math.min(bounds.height() * 0.25f, 38f));
    }

    /**
     * One point is 12,700 EMU, so the slide width in points maps onto the content width. Example:
     * a 9,144,000 EMU slide is 720 pt, so a 1440 px content rect gives 2 px per point. Without a
     * presentation the factor is 1.
     */
    private float pixelsPerPoint() {
        if (presentation == null || presentation.width <= 0f) {
            return 1f;
        }
        // Fonts need one scalar. With contain viewport there is exactly one; for
        // fill/cover use the resulting linear object scale instead of letting x
        // and y describe different typographic sizes.
        if (scaleX == scaleY) {
            return contentRect.width() / (presentation.width / 12700f);
        }
        return effectiveScale() * 12700f;
    }

    /**
     * One scale for strokes and fonts: the shared factor, or the geometric mean in FILL mode.
     * Example: 0.1 and 0.1333 give about 0.1155.
     */
    private float effectiveScale() {
        if (scaleX == scaleY) {
            return scaleX;
        }
        return (float) Math.sqrt(Math.max(0f, scaleX) * Math.max(0f, scaleY));
    }

    /**
     * r or any name containing right aligns opposite, ctr or center centers, and everything else,
     * including null, aligns normal.
     */
    @NonNull
    private static Layout.Alignment alignmentFor(@Nullable String alignment) {
        String value = lower(alignment);
        if (value.equals("r") || value.contains("right")) {
            return Layout.Alignment.ALIGN_OPPOSITE;
        }
        if (value.equals("ctr") || value.contains("center")) {
            return Layout.Alignment.ALIGN_CENTER;
        }
        return Layout.Alignment.ALIGN_NORMAL;
    }

    /**
     * An entrance-animated shape stays hidden until the timeline reveals it, and an initially
     * hidden shape also needs a trigger reveal. Drawing and hit-testing share this check, so
     * hidden shapes cannot be tapped.
     */
    private boolean isShapeVisible(@NonNull PptxPresentation.Shape shape) {
        if (shape.entranceAnimated
                && !entranceTimeline().revealsShapeBy(shape.id, entranceElapsedMs())) {
            return false;
        }
        return !shape.initiallyHidden || revealedShapeIds.contains(shape.id);
    }

    /**
     * Falls back to the DEGRADED timeline when there is no valid current slide or it has none, so
     * callers never get null.
     */
    @NonNull
    private PptxEntranceTimeline entranceTimeline() {
        if (presentation == null || presentation.slides.isEmpty()
                || slideIndex < 0 || slideIndex >= presentation.slides.size()) {
            return PptxEntranceTimeline.DEGRADED;
        }
        PptxEntranceTimeline parsed = presentation.slides.get(slideIndex).entranceTimeline;
        return parsed == null ? PptxEntranceTimeline.DEGRADED : parsed;
    }

    private long entranceElapsedMs() {
        return PptxEntranceTimeline.elapsedSince(entranceStartedAtMs, SystemClock.uptimeMillis());
    }

    /**
     * Takes the lower of the entrance timeline's alpha and any running trigger fade on the shape.
     * Example: a 400 ms fade 100 ms in gives 64, even if the timeline says 255. Each unfinished
     * fade requests another frame.
     */
    private int animationAlpha(int shapeId) {
        int alpha = entranceTimeline().alphaAt(shapeId, entranceElapsedMs());
        long now = SystemClock.uptimeMillis();
        for (ActiveEffect effect : activeEffects) {
            if (effect.targetShapeId == shapeId && effect.fade) {
                float progress = clamp((now - effect.startedAtMs) / (float) effect.durationMs, 0f, 1f);
                alpha = Math.min(alpha, Math.round(255f * progress));
                if (progress < 1f) {
                    postInvalidateOnAnimation();
                }
            }
        }
        return alpha;
    }

    /**
     * Consumes every event so the whole gesture arrives here. On up, a swipe goes to the listener;
     * a tap is mapped into slide space and tested against shapes from top to bottom. The first
     * visible hit with a media action, a trigger or a handled action wins; a hit with none of
     * these lets the tap fall to the shape below.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swipeTracker.down(event.getX(), event.getY(), event.getEventTime());
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                swipeTracker.additionalPointer();
                return true;
            case MotionEvent.ACTION_CANCEL:
                swipeTracker.cancel();
                return true;
            case MotionEvent.ACTION_UP:
                // With no slides there is nothing to hit, and the tracker is reset so the next
                // gesture starts fresh.
                if (presentation == null || presentation.slides.isEmpty()) {
                    swipeTracker.cancel();
                    return true;
                }
                // Horizontal swipe takes the gesture before hotspot hit-testing.
                SwipeNavGesture.Outcome swipe = swipeTracker.up(swipeNavEnabled, event.getX(), event.getY(),
                        event.getEventTime(), getResources().getDisplayMetrics().density);
                // The view does not change slides on a swipe; the listener decides whether to
                // navigate.
                if (swipe != SwipeNavGesture.Outcome.TAP) {
                    if (listener != null) {
                        listener.onSwipeNavigate(swipe == SwipeNavGesture.Outcome.FORWARD);
                    }
                    return true;
                }
                if (scaleX <= 0f || scaleY <= 0f) {
                    return true;
                }
                // Inverts the screen mapping into slide units; taps in the bars or outside the
                // slide do nothing.
                float slideX = (event.getX() - contentRect.left) / scaleX;
                float slideY = (event.getY() - contentRect.top) / scaleY;
                if (slideX < 0f || slideY < 0f
                        || slideX > presentation.width || slideY > presentation.height) {
                    return true;
                }
                PptxPresentation.Slide slide = presentation.slides.get(slideIndex);
                List<PptxPresentation.Shape> ordered = orderedShapes(slide);
                // Walks the draw order backwards so the topmost shape gets the tap first.
                for (int i = ordered.size() - 1; i >= 0; i--) {
                    PptxPresentation.Shape shape = ordered.get(i);
                    if (!isShapeVisible(shape) || !contains(shape, slideX, slideY)) {
                        continue;
                    }
                    if (isMediaAction(shape)) {
                        requestMedia(slide, shape);
                        return true;
                    }
                    if (activateNativeTriggers(slide, shape)) {
                        return true;
                    }
                    if (handleAction(slide, shape)) {
                        return true;
                    }
                }
                // When no shape took the tap, a transition that advances on click moves to the
                // next slide; on the last slide navigateTo ignores it.
                if (slide.transition != null && slide.transition.advancesOnBackgroundTap()) {
                    navigateTo(slideIndex + 1);
                    return true;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Hit-tests in the shape's unit box by applying the inverse transform to the slide-space
     * point. A near-singular transform, such as a flat line, falls back to the axis-aligned
     * bounds. Ellipse-like shapes test the inscribed ellipse: a unit-box corner maps to (-1, -1),
     * distance 2, and misses.
     */
    private boolean contains(@NonNull PptxPresentation.Shape shape, float x, float y) {
        PptxPresentation.AffineTransform transform = shape.transform;
        float determinant = (transform.a * transform.d) - (transform.b * transform.c);
        if (Math.abs(determinant) < 0.000001f) {
            return shape.bounds.contains(x, y);
        }
        float tx = x - transform.tx;
        float ty = y - transform.ty;
        float localX = ((transform.d * tx) - (transform.c * ty)) / determinant;
        float localY = ((-transform.b * tx) + (transform.a * ty)) / determinant;
        String geometry = lower(shape.geometry);
        if (geometry.contains("ellipse") || geometry.contains("oval") || geometry.contains("circle")) {
            float normalizedX = (localX - 0.5f) / 0.5f;
            float normalizedY = (localY - 0.5f) / 0.5f;
            return normalizedX * normalizedX + normalizedY * normalizedY <= 1f;
        }
        return localX >= 0f && localX <= 1f && localY >= 0f && localY <= 1f;
    }

    /**
     * True for a shape with its own media entry or with any of the four media action types.
     */
    private boolean isMediaAction(@NonNull PptxPresentation.Shape shape) {
        if (!isBlank(mediaEntry(shape))) {
            return true;
        }
        PptxPresentation.ActionType action = actionFor(shape).type;
        return action == PptxPresentation.ActionType.MEDIA_TOGGLE
                || action == PptxPresentation.ActionType.MEDIA_PLAY
                || action == PptxPresentation.ActionType.MEDIA_PAUSE
                || action == PptxPresentation.ActionType.MEDIA_STOP;
    }

    /**
     * A media action on a shape without media targets the first shape in the slide's list that has
     * one, in list order rather than z order. Nothing is sent when the slide has no media or no
     * listener. An action that is not a media type, as on a shape that only carries media, is sent
     * as a toggle.
     */
    private void requestMedia(@NonNull PptxPresentation.Slide slide,
                              @NonNull PptxPresentation.Shape shape) {
        PptxPresentation.Shape target = shape;
        if (isBlank(mediaEntry(target))) {
            for (PptxPresentation.Shape candidate : slide.shapes) {
                if (!isBlank(mediaEntry(candidate))) {
                    target = candidate;
                    break;
                }
            }
        }
        if (isBlank(mediaEntry(target)) || listener == null) {
            return;
        }
        PptxPresentation.ActionType action = actionFor(shape).type;
        if (action != PptxPresentation.ActionType.MEDIA_PLAY
                && action != PptxPresentation.ActionType.MEDIA_PAUSE
                && action != PptxPresentation.ActionType.MEDIA_STOP
                && action != PptxPresentation.ActionType.MEDIA_TOGGLE) {
            action = PptxPresentation.ActionType.MEDIA_TOGGLE;
        }
        listener.onMediaRequested(slide, target, action);
    }

    /**
     * Starts every effect of the triggers bound to the tapped shape and records each trigger.
     * Reveal and entrance effects make their target visible, and each effect joins activeEffects
     * with a duration of at least 1 ms so the fade math never divides by zero. Returns true
     * whenever the shape has triggers, even with no effects, which stops the tap there.
     */
    private boolean activateNativeTriggers(@NonNull PptxPresentation.Slide slide,
                                           @NonNull PptxPresentation.Shape shape) {
        List<PptxPresentation.AnimationTrigger> shapeTriggers = slide.animationTriggersFor(shape.id);
        if (shapeTriggers.isEmpty()) {
            return false;
        }
        if (mutation == TestMutation.SUPPRESS_ANIMATION) {
            notifySlideChanged();
            return true;
        }
        boolean started = false;
        long now = SystemClock.uptimeMillis();
        for (PptxPresentation.AnimationTrigger trigger : shapeTriggers) {
            triggered.add("trigger-" + trigger.triggerShapeId);
            for (PptxPresentation.AnimationEffect effect : trigger.effects) {
                if (effect.reveal || effect.entrance) {
                    revealedShapeIds.add(effect.targetShapeId);
                }
                activeEffects.add(new ActiveEffect(
                        effect.targetShapeId,
                        effect.isFade(),
                        Math.max(1L, effect.durationMs),
                        now));
                started = true;
            }
        }
        if (started) {
            invalidate();
        }
        notifySlideChanged();
        return true;
    }

    /**
     * Carries out the shape's navigation action; false lets the tap reach lower shapes.
     * Out-of-range targets, such as PREVIOUS_SLIDE on the first slide, are ignored by navigateTo
     * but still consume the tap.
     */
    private boolean handleAction(@NonNull PptxPresentation.Slide slide,
                                 @NonNull PptxPresentation.Shape shape) {
        PptxPresentation.Action action = actionFor(shape);
        switch (action.type) {
            case NEXT_SLIDE:
                navigateTo(slideIndex + 1);
                return true;
            case PREVIOUS_SLIDE:
                navigateTo(slideIndex - 1);
                return true;
            case FIRST_SLIDE:
                navigateTo(0);
                return true;
            case LAST_SLIDE:
                navigateTo(presentation.slides.size() - 1);
                return true;
            case LAST_SLIDE_VIEWED:
                goBack();
                return true;
            case GOTO_SLIDE:
                if (mutation == TestMutation.BROKEN_BRANCH) {
                    notifySlideChanged();
                } else {
                    // A negative target index falls back to the shape's linkedSlideIndex.
                    navigateTo(action.targetSlideIndex >= 0
                            ? action.targetSlideIndex : shape.linkedSlideIndex);
                }
                return true;
            case EXTERNAL_URL:
            case END_SHOW:
                // Recognized, but intentionally inert.
                return true;
            default:
                return false;
        }
    }

    /**
     * The shape's own action wins; otherwise the first run in reading order that has an action,
     * else NONE.
     */
    @NonNull
    private PptxPresentation.Action actionFor(@NonNull PptxPresentation.Shape shape) {
        if (shape.action != null && shape.action.type != PptxPresentation.ActionType.NONE) {
            return shape.action;
        }
        if (shape.textBody != null) {
            for (PptxPresentation.Paragraph paragraph : shape.textBody.paragraphs) {
                for (PptxPresentation.TextRun run : paragraph.runs) {
                    if (run.style != null && run.style.action != null
                            && run.style.action.type != PptxPresentation.ActionType.NONE) {
                        return run.style.action;
                    }
                }
            }
        }
        return PptxPresentation.Action.NONE;
    }

    /**
     * Moves to the newest history entry and pushes the current slide onto forward. The crossfade
     * is captured before slideIndex changes, so the snapshot shows the slide being left. Example:
     * after 0 then 3, goBack returns to 0 with history empty and forward holding 3.
     */
    private void goBack() {
        if (history.isEmpty()) {
            return;
        }
        beginSlideTransition(history.peekLast());
        forward.addLast(slideIndex);
        slideIndex = history.removeLast();
        clearSlideState();
        invalidate();
        notifySlideChanged();
    }

    /**
     * Mirror of goBack: pops forward, pushes the current slide onto history and leaves the rest of
     * forward in place.
     */
    private void goForward() {
        if (forward.isEmpty()) {
            return;
        }
        beginSlideTransition(forward.peekLast());
        history.addLast(slideIndex);
        slideIndex = forward.removeLast();
        clearSlideState();
        invalidate();
        notifySlideChanged();
    }

    /**
     * Jumps to a slide, recording the current one and clearing forward. A missing presentation, an
     * out-of-range index or the current index are ignored, which makes next on the last slide and
     * previous on the first do nothing.
     */
    private void navigateTo(int index) {
        if (presentation == null || index < 0 || index >= presentation.slides.size() || index == slideIndex) {
            return;
        }
        beginSlideTransition(index);
        history.addLast(slideIndex);
        forward.clear();
        slideIndex = index;
        clearSlideState();
        invalidate();
        notifySlideChanged();
    }

    /**
     * Arms a crossfade when the target slide's transition is a crossfade and a snapshot of the
     * current view can be taken. Any earlier crossfade stops first, so only the latest navigation
     * fades.
     */
    private void beginSlideTransition(int targetSlideIndex) {
        transitionActive = false;
        if (presentation == null || targetSlideIndex < 0 || targetSlideIndex >= presentation.slides.size()) {
            return;
        }
        PptxSlideTransition model = presentation.slides.get(targetSlideIndex).transition;
        if (model == null || !model.isCrossfade()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || !captureOutgoingFrame(width, height)) {
            return;
        }
        transitionActive = true;
        transitionModel = model;
        transitionStartedAtMs = SystemClock.uptimeMillis();
    }

    /** Reuses one frame bitmap until the view size changes or it is released. */
    private boolean captureOutgoingFrame(int width, int height) {
        Bitmap frame = transitionFrame;
        if (frame != null && (frame.isRecycled() || frame.getWidth() != width || frame.getHeight() != height)) {
            releaseTransitionFrame();
            frame = null;
        }
        if (frame == null) {
            // An allocation failure, including running out of memory, just skips the crossfade.
            try {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError | RuntimeException unsupported) {
                transitionFrame = null;
                return false;
            }
            transitionFrame = frame;
        }
        // Rendering through draw while capturingFrame is true paints the current slide without the
        // overlay and without firing onSlideRendered; the finally block clears the flag even if
        // drawing throws.
        capturingFrame = true;
        try {
            frame.eraseColor(Color.TRANSPARENT);
            draw(new Canvas(frame));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        } finally {
            capturingFrame = false;
        }
    }

    /**
     * Stops any crossfade and frees the snapshot; the next transition allocates a new one.
     */
    private void releaseTransitionFrame() {
        transitionActive = false;
        Bitmap frame = transitionFrame;
        transitionFrame = null;
        if (frame != null && !frame.isRecycled()) {
            frame.recycle();
        }
    }

    /**
     * Resets what belongs to one visit of a slide: trigger keys, revealed shapes and running
     * effects. It also restarts the entrance clock and reschedules the timed advance for the
     * current slide, so it must run after slideIndex is set.
     */
    private void clearSlideState() {
        triggered.clear();
        revealedShapeIds.clear();
        activeEffects.clear();
        entranceStartedAtMs = SystemClock.uptimeMillis();
        scheduleTimedAdvance();
    }

    /**
     * Posts an advance when the current slide's transition has a timed advance, replacing any
     * earlier one.
     */
    private void scheduleTimedAdvance() {
        cancelTimedAdvance();
        if (presentation == null || slideIndex < 0 || slideIndex >= presentation.slides.size()) {
            return;
        }
        PptxSlideTransition model = presentation.slides.get(slideIndex).transition;
        if (model != null && model.hasTimedAdvance()) {
            timedAdvanceScheduled = true;
            postDelayed(timedAdvance, model.advanceAfterMs);
        }
    }

    private void cancelTimedAdvance() {
        if (timedAdvanceScheduled) {
            removeCallbacks(timedAdvance);
            timedAdvanceScheduled = false;
        }
    }

    /**
     * Runs on the view's thread via postDelayed; on the last slide navigateTo ignores it, and
     * otherwise the new slide's clearSlideState schedules its own advance.
     */
    private final Runnable timedAdvance = new Runnable() {
        @Override
        public void run() {
            timedAdvanceScheduled = false;
            if (presentation != null) {
                navigateTo(slideIndex + 1);
            }
        }
    };

    /**
     * Detaching drops the pending advance and the snapshot; nothing is rescheduled until the next
     * slide change.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelTimedAdvance();
        releaseTransitionFrame();
        super.onDetachedFromWindow();
    }

    /**
     * Resets renderedSlideIndex so the next frame reports onSlideRendered again, even when the
     * index is unchanged, as after a trigger tap.
     */
    private void notifySlideChanged() {
        renderedSlideIndex = -1;
        if (listener != null && presentation != null && !presentation.slides.isEmpty()) {
            listener.onSlideChanged(presentation.slides.get(slideIndex), slideIndex, stateDescription());
        }
    }

    @Nullable
    private static String mediaEntry(@NonNull PptxPresentation.Shape shape) {
        return PptxPresentation.effectiveMediaEntry(shape);
    }

    /**
     * Parses a hex color with or without a leading #; blank or invalid values give the fallback.
     * Example: FF0000 becomes opaque red.
     */
    private static int safeColor(@Nullable String value, int fallback) {
        if (isBlank(value)) {
            return fallback;
        }
        try {
            String normalized = value.charAt(0) == '#' ? value : '#' + value;
            return Color.parseColor(normalized);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Reads opacity in several scales by range: 0 or 1 as off or on, up to 100 as percent, up to
     * 255 as a byte, up to 100000 as thousandths of a percent. Example: 50 gives 128, 200 stays
     * 200, 50000 gives 128, and anything larger gives 255.
     */
    private static int alphaForFill(int parsedAlpha) {
        if (parsedAlpha <= 1) {
            return Math.max(0, parsedAlpha) * 255;
        }
        if (parsedAlpha <= 100) {
            return Math.round(parsedAlpha * 2.55f);
        }
        if (parsedAlpha <= 255) {
            return parsedAlpha;
        }
        if (parsedAlpha <= 100_000) {
            return Math.round((parsedAlpha / 100_000f) * 255f);
        }
        return clamp(parsedAlpha, 0, 255);
    }

    /**
     * Scales one alpha by another as fractions of 255. Example: 200 and 128 give 100.
     */
    private static int multiplyAlpha(int first, int second) {
        return Math.round(clamp(first, 0, 255) * (clamp(second, 0, 255) / 255f));
    }

    private static int withAlpha(int color, int alpha) {
        return Color.argb(clamp(alpha, 0, 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Color behind a shape's glyph: its fill laid over the slide backdrop.
     */
    private int backdropFor(@NonNull PptxPresentation.Shape shape) {
        return SlideContrast.effectiveBackdrop(
                safeColor(shape.fillColor, Color.TRANSPARENT), slideBackdrop);
    }

    private static boolean isDark(int color) {
        return SlideContrast.isDarkArgb(color);
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    private static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Locale.US keeps substring matches stable whatever the device locale.
     */
    @NonNull
    private static String lower(@Nullable String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @NonNull
    private static String join(@NonNull List<String> values, @NonNull String separator) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /** An authored inset wins outright; otherwise the renderer's default applies. */
    private float marginPixels(float marginEmu, float defaultInset, float pixelScale) {
        return marginEmu > 0 ? marginEmu * pixelScale : defaultInset;
    }

    /**
     * One trigger effect, started at an uptime in startedAtMs; only fade effects change alpha,
     * over durationMs.
     */
    private static final class ActiveEffect {
        final int targetShapeId;
        final boolean fade;
        final long durationMs;
        final long startedAtMs;

        ActiveEffect(int targetShapeId, boolean fade, long durationMs, long startedAtMs) {
            this.targetShapeId = targetShapeId;
            this.fade = fade;
            this.durationMs = durationMs;
            this.startedAtMs = startedAtMs;
        }
    }

    /** The normAutofit outcome for one shape, keyed by the pixel body size it
     *  was measured against so resolution changes invalidate it. */
    private static final class AutofitFit {
        final int widthPx;
        final int heightPx;
        final float scale;

        AutofitFit(int widthPx, int heightPx, float scale) {
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.scale = scale;
        }
    }

    /**
     * Result of renderedText: paragraphs with pixel insets and the vertical anchor flags.
     */
    private static final class RenderedText {
        final List<RenderedParagraph> paragraphs;
        final boolean hasText;
        final float leftMargin;
        final float topMargin;
        final float rightMargin;
        final float bottomMargin;
        final boolean verticalCenter;
        final boolean verticalBottom;

        RenderedText(@NonNull List<RenderedParagraph> paragraphs,
                     boolean hasText,
                     float leftMargin,
                     float topMargin,
                     float rightMargin,
                     float bottomMargin,
                     boolean verticalCenter,
                     boolean verticalBottom) {
            this.paragraphs = paragraphs;
            this.hasText = hasText;
            this.leftMargin = leftMargin;
            this.topMargin = topMargin;
            this.rightMargin = rightMargin;
            this.bottomMargin = bottomMargin;
            this.verticalCenter = verticalCenter;
            this.verticalBottom = verticalBottom;
        }
    }

    /**
     * Everything needed to lay out and draw one paragraph, in pixels. lineSpacingMultiplier is 0
     * when spacing was authored, and then authoredLineHeightPixels holds the per-line height;
     * otherwise that height is 0.
     */
    private static final class RenderedParagraph {
        final CharSequence content;
        final Layout.Alignment alignment;
        final float baseTextSizePixels;
        final int defaultColor;
        final Typeface typeface;
        final float lineSpacingAdd;
        final float lineSpacingMultiplier;
        final float authoredLineHeightPixels;
        final float spaceBeforePixels;
        final float spaceAfterPixels;
        final float marginLeftPixels;
        final float indentPixels;
        /** Bullet glyph, or null when none is drawn. */
        final String bulletText;
        final Typeface bulletTypeface;
        final int bulletColor;

        RenderedParagraph(@NonNull CharSequence content,
                          @NonNull Layout.Alignment alignment,
                          float baseTextSizePixels,
                          int defaultColor,
                          @NonNull Typeface typeface,
                          float lineSpacingAdd,
                          float lineSpacingMultiplier,
                          float authoredLineHeightPixels,
                          float spaceBeforePixels,
                          float spaceAfterPixels,
                          float marginLeftPixels,
                          float indentPixels,
                          @Nullable String bulletText,
                          @NonNull Typeface bulletTypeface,
                          int bulletColor) {
            this.content = content;
            this.alignment = alignment;
            this.baseTextSizePixels = baseTextSizePixels;
            this.defaultColor = defaultColor;
            this.typeface = typeface;
            this.lineSpacingAdd = lineSpacingAdd;
            this.lineSpacingMultiplier = lineSpacingMultiplier;
            this.authoredLineHeightPixels = authoredLineHeightPixels;
            this.spaceBeforePixels = spaceBeforePixels;
            this.spaceAfterPixels = spaceAfterPixels;
            this.marginLeftPixels = marginLeftPixels;
            this.indentPixels = indentPixels;
            this.bulletText = bulletText;
            this.bulletTypeface = bulletTypeface;
            this.bulletColor = bulletColor;
        }
    }
}
