/*
 * An Android activity that chooses one piece of content and plays it full screen: a PPTX deck, an
 * extracted album or HTML bundle shown item by item, a remote web page, or a pairing or idle
 * screen. Content comes from intent extras, or from DeviceStateStore when the running class is the
 * managed shell. Slow work (PPTX parsing, bundle extraction, poster decoding) runs on a
 * single-thread executor and hands results to the UI thread, where each callback first checks
 * activityDestroyed, the bundle load sequence or the item generation. showBundleItem tears down
 * the previous item, renders the next one by type and arms a render timeout. completeBundleItem
 * reports readiness and may schedule a timed advance, while the nav bar and swipes all route
 * through perform().
 */
package com.jalnotia.museumplayer;

import ai.ralrodor.player.DevicePairingClient;
import ai.ralrodor.player.DeviceStateStore;
import ai.ralrodor.player.RalroDorUrls;
import ai.ralrodor.player.PlayerRuntimeStatus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Full-screen content player host for presentations, content bundles and web signage.
 */
public class MainActivity extends Activity
        implements PptxPresentationView.Listener {

    /**
     * Intent extras read by loadInitialContent outside the managed shell, checked in this order:
     * bundle asset name, bundle file path, PPTX file path, remote URL. The first non-blank value
     * wins and is trimmed before use.
     */
    public static final String BUNDLE_ASSET_EXTRA =
            "com.jalnotia.museumplayer.BUNDLE_ASSET";
    public static final String BUNDLE_PATH_EXTRA =
            "com.jalnotia.museumplayer.BUNDLE_PATH";
    public static final String PPTX_PATH_EXTRA =
            "ai.ralrodor.player.PPTX_PATH";
    public static final String REMOTE_URL_EXTRA =
            "ai.ralrodor.player.REMOTE_URL";
    public static final String TEST_MUTATION_EXTRA =
            "com.jalnotia.museumplayer.TEST_MUTATION";

    /**
     * Single background thread, so PPTX parsing, bundle extraction and poster decoding run one at
     * a time in submission order. onDestroy calls shutdownNow, which drops queued tasks and
     * interrupts the running one.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler for delayed UI work: timed item advance, the render timeout and the
     * focus retry in completeBundleItem. onDestroy removes every callback and message posted to
     * it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private FrameLayout stage;
    private PptxPresentationView presentationView;
    private TextView diagnostics;
    private PptxPresentation presentation;
    private PptxPresentationView.TestMutation mutation =
            PptxPresentationView.TestMutation.NONE;
    private LinearLayout mediaControls;
    private MediaPlayer mediaPlayer;
    private Surface mediaSurface;
    private TextureView videoSurfaceView;
    private ImageView videoPosterView;
    private FrameLayout bundleFrame;
    private LinearLayout bundleControls;
    private TextView bundleStatusView;
    /**
     * The loaded bundle, the item on screen and its index. The index stays -1 until the first item
     * is shown and always lies within the item list afterwards, because showBundleItem wraps it
     * with floorMod.
     */
    private ContentBundle.Bundle contentBundle;
    private ContentBundle.Item bundleItem;
    private int bundleItemIndex = -1;
    /**
     * Per-item video flags, reset by showBundleItem. The frame flag latches once playback output
     * has been seen for 450 ms. The completed flag marks that the player reported the end of the
     * video. The start time is the uptime of the last start, or 0 when the video has not started.
     */
    private boolean bundleVideoFrameRendered;
    private boolean bundleVideoCompleted;
    private long bundleVideoStartedAt;
    /**
     * Pending 45-second render timeout for the current item, or null once it is cancelled by
     * completion, failure or an item change.
     */
    private Runnable bundleRenderTimeout;
    /**
     * Armed by onSlideChanged and cleared by the first following onSlideRendered, so each slide
     * change produces at most one ready report.
     */
    private boolean pptxAwaitingFrame;
    /**
     * Status words shown in the diagnostics line and the bundle status label. bundleStatus also
     * gates the render timeout, which only fires while it is "loading" or "starting".
     */
    private String bundleStatus = "idle";
    private String bundleAdvance = "manual";
    private String pptxState = "loading";
    private String mediaStatus = "idle";
    /**
     * The media file behind the PPTX-embedded player. A later media command for the same file
     * reuses the existing player instead of building a new one.
     */
    private File activeMediaFile;
    /**
     * True while a content bundle drives the stage. Loading a standalone PPTX, a remote URL or the
     * fixture clears it, which makes completeBundleItem a no-op.
     */
    private boolean bundleMode;
    /**
     * Pending timer-based advance posted by completeBundleItem. It is kept so an item change or
     * onStop can remove it before it fires.
     */
    private Runnable scheduledAdvance;
    /**
     * The one live WebView, if any. destroyActiveWebView clears it before a replacement is built,
     * and every WebView callback compares itself against it so a page that has since been replaced
     * cannot report status.
     */
    private WebView activeWebView;
    /**
     * Last URL passed to renderRemoteUrl. It is recorded before validation, so a Home reload
     * retries the same URL even after a failed attempt.
     */
    private String shownRemoteUrl;
    /**
     * Incremented on every showBundleItem call. Async callbacks capture the value they started
     * with and drop their result if it has changed. For example, a poster decoded for generation 4
     * is recycled unused once the user has moved on to generation 5.
     */
    private long bundleGeneration;
    /**
     * True while a video plays at zero volume only because its audio is not allowed to autoplay.
     * The first Play, Replay or media command lifts it through enableMediaAudioForUserGesture.
     */
    private boolean mediaMutedUntilUserGesture;
    /**
     * Volatile because loader-thread code reads it through isCurrentBundleLoad while the UI thread
     * sets it in onDestroy.
     */
    private volatile boolean activityDestroyed;
    /**
     * Static, so extraction is serialized across every instance of this activity, including a new
     * instance created by recreate while the old one still has work queued.
     */
    private static final Object BUNDLE_EXTRACTION_LOCK = new Object();
    /**
     * Static counter: each bundle load takes the next number, and only the load holding the latest
     * number applies its result. For example, if loads 7 and 8 are both queued, load 7 sees 8 as
     * current and returns before extracting anything.
     */
    private static final AtomicLong BUNDLE_LOAD_SEQUENCE = new AtomicLong();
    // On-screen navigation bar that replaces the hardware system bar on
    // an immersive touch kiosk.
    private boolean swipeNavEnabled;
    private int navBarInsetPx;          // applied player-bottom inset, 0 when hidden
    private LinearLayout touchNavBar;
    /**
     * Android-back and leave-kiosk buttons. They are created hidden and are shown only through
     * setSystemNavButtonsVisible.
     */
    private Button systemBackButton;

    private Button systemHomeButton;
    private TextView versionLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView. If the decor view has no insets controller yet, the null
        // check makes this a no-op.
        makeImmersive();
        // Read before the presentation view is built, so setTestMutation and the initial
        // diagnostics text both see the same value.
        mutation = requestedTestMutation();

        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.rgb(4, 13, 22));
        // Keep newly added content above the on-screen nav bar.
        stage.setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override public void onChildViewAdded(View parent, View child) {
                        applyNavBarInsetTo(child);
                    }
                    @Override public void onChildViewRemoved(View parent, View child) { }
                });
        // The presentation view goes in first and therefore sits lowest. Content added later at
        // index 0 goes beneath it and beneath every overlay.
        presentationView = new PptxPresentationView(this);
        presentationView.setListener(this);
        presentationView.setTestMutation(mutation);
        presentationView.setContentDescription("PPTX presentation surface");
        stage.addView(presentationView, fullFrame());

        diagnostics = new TextView(this);
        diagnostics.setId(R.id.diagnostics);
        diagnostics.setTextColor(Color.WHITE);
        diagnostics.setTextSize(11);
        diagnostics.setPadding(dp(8), dp(6), dp(8), dp(6));
        diagnostics.setBackgroundColor(Color.argb(215, 17, 16, 14));
        diagnostics.setText("loading local PPTX; mutation="
                + mutation.name().toLowerCase(Locale.US));
        diagnostics.setContentDescription("presentation diagnostics");
        // Top-start overlay that shows the status line built by updateDiagnostics. The managed
        // shell hides it in loadManagedContent.
        stage.addView(diagnostics, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));

        // Added after the diagnostics view, so the nav bar and version label stack above all
        // earlier stage children.
        installTouchNavBar();
        setContentView(stage);
        // Called last, because the loaders add views to stage and some of them expect the content
        // view to be set.
        loadInitialContent();
    }

    /** On-screen navigation bar with Back, Home and Forward, plus hidden
     *  Android back and leave-kiosk buttons, and the build version label. */
    private void installTouchNavBar() {
        touchNavBar = new LinearLayout(this);
        touchNavBar.setId(R.id.touch_nav_bar);
        touchNavBar.setOrientation(LinearLayout.HORIZONTAL);
        touchNavBar.setGravity(Gravity.CENTER);
        touchNavBar.setPadding(dp(5), dp(6), dp(5), dp(6));
        touchNavBar.setBackgroundColor(Color.argb(205, 0, 0, 0));
        // Hidden by default, so refreshNavBarInset computes no inset until
        // setTouchNavBarVisible(true) is called.
        touchNavBar.setVisibility(View.GONE);
        touchNavBar.setContentDescription(
                "on-screen navigation bar");
        Button back = controlButton("< Back", R.id.touch_nav_back);
        back.setOnClickListener(view -> navigateContentBack());
        Button home = controlButton("Home", R.id.touch_nav_home);
        home.setOnClickListener(view -> navigateContentHome());
        Button forward = controlButton("Forward >", R.id.touch_nav_forward);
        forward.setOnClickListener(view -> navigateContentForward());
        // Template margins. Each later button gets its own copy through the copy constructor, so
        // every view owns a separate params object with the same 4 dp start and end margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dp(4));
        params.setMarginEnd(dp(4));
        touchNavBar.addView(back, params);
        touchNavBar.addView(home,
                new LinearLayout.LayoutParams(params));
        touchNavBar.addView(forward,
                new LinearLayout.LayoutParams(params));
        systemBackButton = controlButton(
                "↩ Android back", R.id.touch_nav_system_back);
        systemBackButton.setOnClickListener(view -> pressSystemBack());
        systemBackButton.setVisibility(View.GONE);
        systemHomeButton = controlButton(
                "⌂ Leave kiosk", R.id.touch_nav_system_home);
        systemHomeButton.setOnClickListener(view -> leaveKiosk());
        systemHomeButton.setVisibility(View.GONE);
        touchNavBar.addView(systemBackButton,
                new LinearLayout.LayoutParams(params));
        touchNavBar.addView(systemHomeButton,
                new LinearLayout.LayoutParams(params));
        // Full-width bar pinned to the bottom. Its measured height feeds the content inset.
        stage.addView(touchNavBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The bar's height is only known after layout, so every relayout re-posts an inset
        // refresh. refreshNavBarInset returns early when the result matches the inset already
        // applied, so repeated layouts cause no further margin changes.
        touchNavBar.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        scheduleNavBarInsetRefresh());
        // Build identifier for remote verification, in the bottom-end corner.
        versionLabel = new TextView(this);
        versionLabel.setText("0.6.4 (23)");
        versionLabel.setTextSize(9);
        versionLabel.setTextColor(Color.argb(150, 255, 255, 255));
        versionLabel.setPadding(dp(8), 0, dp(8), dp(3));
        versionLabel.setContentDescription("player build version");
        // Purely informational: non-clickable and unfocusable so it never
        // competes with the navigation buttons.
        versionLabel.setClickable(false);
        versionLabel.setFocusable(false);
        versionLabel.setVisibility(View.GONE);
        stage.addView(versionLabel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
    }

    /** Shows or hides the Android back and leave-kiosk buttons on the nav bar. */
    protected void setSystemNavButtonsVisible(boolean visible) {
        // Showing or hiding these buttons can change the bar's measured size, so the inset is
        // recomputed afterwards.
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (systemBackButton != null) systemBackButton.setVisibility(visibility);
        if (systemHomeButton != null) systemHomeButton.setVisibility(visibility);
        scheduleNavBarInsetRefresh();
    }

    /**
     * Runs the activity's normal back handling. If that throws, finish closes the activity
     * instead, so the button always has an effect.
     */
    private void pressSystemBack() {
        try {
            onBackPressed();
        } catch (RuntimeException ignored) {
            finish();
        }
    }

    /**
     * Asks the package manager which activity answers the HOME intent, using no resolution flags.
     * A RuntimeException from resolution or from starting either activity leaves the current
     * screen untouched.
     */
    private void leaveKiosk() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo resolution =
                    getPackageManager().resolveActivity(home, 0);
            // If this app is itself the home screen, open Settings instead.
            if (resolution != null && resolution.activityInfo != null
                    && getPackageName().equals(
                    resolution.activityInfo.packageName)) {
                Intent settings = new Intent(Settings.ACTION_SETTINGS);
                settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settings);
            } else {
                startActivity(home);
            }
        } catch (RuntimeException unavailable) {
            // Keep the current screen alive if no home or settings destination exists.
        }
    }

    /** Enable or disable swipe navigation on the rendered content. */
    protected void setSwipeNavEnabled(boolean enabled) {
        // Stored for SurfaceSwipeNavListener on bundle images, which reads it on every touch, and
        // also passed to the presentation view for its own swipe handling.
        swipeNavEnabled = enabled;
        if (presentationView != null) {
            presentationView.setSwipeNavEnabled(enabled);
        }
    }

    /** Show or hide the on-screen navigation bar and the build version label. */
    protected void setTouchNavBarVisible(boolean visible) {
        // The nav bar and version label always share visibility, and the inset refresh then adds
        // or removes bottom margin on content.
        if (touchNavBar != null) {
            touchNavBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (versionLabel != null) {
            versionLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        scheduleNavBarInsetRefresh();
    }

    /**
     * Removing before posting collapses a burst of requests into one refresh. Posting defers the
     * work until after the current layout pass, so the bar and stage heights are measured values.
     */
    private void scheduleNavBarInsetRefresh() {
        if (stage == null) return;
        stage.removeCallbacks(navBarInsetTask);
        stage.post(navBarInsetTask);
    }

    private final Runnable navBarInsetTask = this::refreshNavBarInset;

    private void refreshNavBarInset() {
        // Skipped during early setup, before the bar exists, and after onDestroy.
        if (stage == null || touchNavBar == null || activityDestroyed) return;
        // NavBarInset computes the bottom margin from the bar's visibility, its height and the
        // stage height. The result is cached in navBarInsetPx.
        int desired = NavBarInset.contentBottomInsetPx(
                touchNavBar.getVisibility() == View.VISIBLE,
                touchNavBar.getHeight(), stage.getHeight());
        if (desired == navBarInsetPx) return;
        navBarInsetPx = desired;
        // Reapplies the new inset to every current stage child, including ones added before the
        // bar changed size. Exempt views are filtered inside applyNavBarInsetTo.
        for (int index = 0; index < stage.getChildCount(); index++) {
            applyNavBarInsetTo(stage.getChildAt(index));
        }
    }

    private void applyNavBarInsetTo(View child) {
        // The nav bar, the version label and the video surface are exempt.
        if (child == null || child == touchNavBar || child == versionLabel
                || child == videoSurfaceView) return;
        // Views whose params carry no margins are left as they are. The margin is only written,
        // and a relayout only requested, when it actually differs from navBarInsetPx.
        ViewGroup.LayoutParams raw = child.getLayoutParams();
        if (!(raw instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) raw;
        if (params.bottomMargin == navBarInsetPx) return;
        params.bottomMargin = navBarInsetPx;
        child.setLayoutParams(raw);
    }

    /** True when a raw touch point lies within the visible navigation bar. */
    protected boolean isInsideTouchNavBar(float rawX, float rawY) {
        // Compares raw screen coordinates with the bar's on-screen rectangle, with inclusive
        // edges. For example, for a bar at y=1000 with height 80, rawY 1080 counts as inside and
        // 1081 does not. A hidden bar never contains a point.
        if (touchNavBar == null
                || touchNavBar.getVisibility() != View.VISIBLE) return false;
        int[] location = new int[2];
        touchNavBar.getLocationOnScreen(location);
        return rawX >= location[0]
                && rawX <= location[0] + touchNavBar.getWidth()
                && rawY >= location[1]
                && rawY <= location[1] + touchNavBar.getHeight();
    }

    /** The single on-screen Back: step back a slide in a presentation, back one
     *  item in a bundle, or one page back in an embedded page or web signage. */
    protected final void navigateContentBack() {
        // canGoBack is passed only for Back; Forward passes canGoForward and Home passes false, so
        // page history is consulted only in the direction requested.
        perform(ContentNavigation.Action.BACK,
                activeWebView != null && activeWebView.canGoBack());
    }

    /** Forward continues an embedded-page history when one exists. */
    protected final void navigateContentForward() {
        perform(ContentNavigation.Action.FORWARD,
                activeWebView != null && activeWebView.canGoForward());
    }

    /** Home restarts the resolved content: the first presentation slide,
     *  first album item, the remote URL, or a single item from the start. */
    protected final void navigateContentHome() {
        perform(ContentNavigation.Action.HOME, false);
    }

    /** Resolve the content-specific target in one place so the nav-bar buttons
     *  and the swipe gesture can never drift apart in behavior. */
    private void perform(ContentNavigation.Action action, boolean webHasHistory) {
        // ContentNavigation.select chooses the target from what is on screen. It is told whether
        // the presentation view is attached, whether a bundle is loaded and how many items it has,
        // whether a WebView is live, and whether that WebView has history in the requested
        // direction.
        switch (ContentNavigation.select(action,
                presentationView.getParent() != null,
                bundleMode && contentBundle != null, bundleItemCount(),
                activeWebView != null, webHasHistory)) {
            case PRESENTATION_SLIDE:
                if (action == ContentNavigation.Action.BACK) {
                    presentationView.navigateBack();
                } else if (action == ContentNavigation.Action.FORWARD) {
                    presentationView.navigateForward();
                } else {
                    presentationView.navigateHome();
                }
                break;
            case BUNDLE_ITEM:
                // Forward follows nextBundleIndex() (linked next item or the
                // following one); Back steps one item; Home is the first item.
                if (action == ContentNavigation.Action.BACK) {
                    // showBundleItem wraps the index with floorMod, so Back from the first of five
                    // items shows the fifth (index -1 becomes 4).
                    showBundleItem(bundleItemIndex - 1, "nav-back");
                } else if (action == ContentNavigation.Action.FORWARD) {
                    showBundleItem(nextBundleIndex(), "nav-forward");
                } else {
                    showBundleItem(0, "home");
                }
                break;
            case RESTART_SINGLE_ITEM:
                // Index 0 of the bundle's item list, which restarts the item and its media from
                // the beginning.
                showBundleItem(0, "home-restart");
                break;
            case PAGE_HISTORY:
                if (action == ContentNavigation.Action.BACK) {
                    // Reached only when webHasHistory was true, and only BACK or FORWARD ever pass
                    // true, so activeWebView is non-null here and the else branch is always
                    // Forward.
                    activeWebView.goBack();
                } else {
                    activeWebView.goForward();
                }
                break;
            case PAGE_IN_DOCUMENT:
                // Without page history, Back and Forward become left/right
                // keys delivered to the document itself.
                sendPageKey(action == ContentNavigation.Action.BACK
                        ? KeyEvent.KEYCODE_DPAD_LEFT
                        : KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            case REMOTE_URL_RELOAD:
                // Reload restarts the URL last shown.
                renderRemoteUrl(shownRemoteUrl);
                break;
            default:
                break;
        }
    }

    /**
     * Returns 0 both when no bundle is loaded and when its item list is null, so ContentNavigation
     * never sees a missing list.
     */
    private int bundleItemCount() {
        return contentBundle == null || contentBundle.items == null
                ? 0 : contentBundle.items.size();
    }

    private void sendPageKey(int keyCode) {
        WebView page = activeWebView;
        if (page == null) return;
        // The WebView may already be torn down while content is replaced;
        // navigation must stay non-fatal.
        try {
            // Focus first so the WebView routes the key events to the focused document. The down
            // event and the up event share a down time, and the up event's event time is taken
            // after the down has been dispatched.
            page.requestFocus();
            long now = SystemClock.uptimeMillis();
            page.dispatchKeyEvent(
                    new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            page.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_UP, keyCode, 0));
        } catch (RuntimeException ignored) {
        }
    }

    private void makeImmersive() {
        // Hides both status and navigation bars. A swipe from the screen edge shows them
        // transiently, and they hide again on their own.
        WindowInsetsController controller = getWindow().getDecorView()
                .getWindowInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.statusBars()
                    | WindowInsets.Type.navigationBars());
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private PptxPresentationView.TestMutation requestedTestMutation() {
        // Test mutations are disabled in this build.
        return PptxPresentationView.TestMutation.NONE;
    }

    private void loadInitialContent() {
        // The managed shell ignores intent extras entirely and takes its content from device
        // state.
        if (isRalroDorManagedShell()) {
            loadManagedContent();
            return;
        }
        String assetPath = getIntent().getStringExtra(BUNDLE_ASSET_EXTRA);
        String bundlePath = getIntent().getStringExtra(BUNDLE_PATH_EXTRA);
        String pptxPath = getIntent().getStringExtra(PPTX_PATH_EXTRA);
        String remoteUrl = getIntent().getStringExtra(REMOTE_URL_EXTRA);
        if (assetPath != null && !assetPath.trim().isEmpty()) {
            loadBundleFromAsset(assetPath.trim());
        } else if (bundlePath != null && !bundlePath.trim().isEmpty()) {
            loadBundleFromFile(new File(bundlePath.trim()));
        } else if (pptxPath != null && !pptxPath.trim().isEmpty()) {
            loadStandalonePptx(new File(pptxPath.trim()));
        } else if (remoteUrl != null && !remoteUrl.trim().isEmpty()) {
            renderRemoteUrl(remoteUrl.trim());
        } else {
            // With no extra present, the screen is locked to landscape and the packaged fixture
            // deck is played.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            loadStandaloneFixture();
        }
    }

    private void loadManagedContent() {
        // The snapshot is read once and drives every branch below. The chosen loader reports its
        // own later loading, ready or error status.
        DeviceStateStore.Snapshot snapshot = DeviceStateStore.snapshot(this);
        PlayerRuntimeStatus.bind(this, snapshot);
        DeviceStateStore.Content content = DeviceStateStore.playbackContent(this);
        PlayerRuntimeStatus.loading(this, "selecting-content");
        diagnostics.setVisibility(View.GONE);
        // Branch order matters. An unpaired device always gets the pairing screen, even if stale
        // content is stored. Album and htmlbundle, pptx and url content are only opened when
        // content.isReady() is true. Anything else keeps an idle screen and reports an error
        // status.
        if (!snapshot.configured) {
            showPairingScreen();
            PlayerRuntimeStatus.ready(this, "idle-unpaired");
        } else if ("unassigned".equals(content.type)) {
            showRalroDorIdle(snapshot.deviceName);
            PlayerRuntimeStatus.ready(this, "idle-unassigned");
        } else if (rendersAsContentBundle(content.type)
                && content.isReady()) {
            loadBundleFromFile(new File(content.path));
        } else if ("pptx".equals(content.type) && content.isReady()) {
            loadStandalonePptx(new File(content.path));
        } else if ("url".equals(content.type) && content.isReady()) {
            renderRemoteUrl(content.url);
        } else {
            showRalroDorIdle("Keeping the last safe screen");
            PlayerRuntimeStatus.error(this, "desired-content-not-ready");
        }
    }

    private boolean isRalroDorManagedShell() {
        // Compares the runtime class name, so this is true only when the running instance's class
        // is exactly ai.ralrodor.player.MainActivity. For an instance of this class itself it is
        // false.
        return "ai.ralrodor.player.MainActivity".equals(getClass().getName());
    }

    static boolean rendersAsContentBundle(String type) {
        // Album and htmlbundle content both load through ContentBundle. A null type matches
        // neither and returns false.
        return "album".equals(type) || "htmlbundle".equals(type);
    }

    private void loadStandalonePptx(File file) {
        // Clearing bundleMode first makes bundle callbacks still in flight, such as
        // completeBundleItem, return without acting.
        bundleMode = false;
        if (isRalroDorManagedShell()) {
            PlayerRuntimeStatus.loading(this, "pptx-loading");
        }
        loader.execute(() -> {
            // Each deck gets its own directory under managed-pptx-media, keyed by the source
            // file's path hash. The directory is emptied before parsing, so media from an earlier
            // extraction cannot mix into this one.
            File contentRoot = new File(getFilesDir(), "managed-pptx-media");
            File root = null;
            try {
                if (!file.isFile()) {
                    throw new IOException("PPTX file does not exist");
                }
                // root stays null when the file check throws. In that case the catch block has no
                // directory to delete.
                root = runtimeRoot(contentRoot, file);
                resetRuntimeDirectory(root, contentRoot);
                PptxPresentation loaded = PptxPresentation.load(file, root);
                // Pruning runs only after a successful parse, so the new root is in the keep set
                // and older PPTX roots that device state no longer references are removed.
                pruneRuntimeDirectories(contentRoot, "pptx", root);
                runOnUiThread(() -> {
                    if (activityDestroyed) return;
                    presentation = loaded;
                    presentationView.setViewportMode(PptxPresentationView.ViewportMode.CONTAIN);
                    presentationView.setPresentation(loaded);
                });
            } catch (Exception error) {
                // A failed parse deletes its half-written directory. deleteRuntimeTree only acts
                // inside contentRoot.
                if (root != null) deleteRuntimeTree(root, contentRoot);
                runOnUiThread(() -> {
                    if (activityDestroyed) return;
                    showRalroDorIdle("Content update could not be opened");
                    if (isRalroDorManagedShell()) {
                        PlayerRuntimeStatus.error(this, "pptx-error:" + concise(error));
                    }
                });
            }
        });
    }

    /** Full-screen RalroDor idle screen with a one-line status message. */
    private void showRalroDorIdle(String subtitle) {
        // The presentation is detached and the WebView destroyed, so the idle screen is not drawn
        // over live content.
        detachFromParent(presentationView);
        destroyActiveWebView();
        LinearLayout idle = new LinearLayout(this);
        idle.setOrientation(LinearLayout.VERTICAL);
        idle.setGravity(Gravity.CENTER);
        idle.setPadding(dp(36), dp(36), dp(36), dp(36));
        idle.setBackgroundColor(Color.rgb(255, 79, 0));
        TextView mark = new TextView(this);
        mark.setText("□");
        mark.setTextColor(Color.WHITE);
        mark.setTextSize(48);
        mark.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText("RalroDor");
        title.setTextColor(Color.WHITE);
        title.setTextSize(42);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView message = new TextView(this);
        // A null subtitle shows "Ready".
        message.setText(subtitle == null ? "Ready" : subtitle);
        message.setTextColor(Color.argb(220, 255, 255, 255));
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(12), 0, 0);
        idle.addView(mark);
        idle.addView(title);
        idle.addView(message);
        // Index 0 keeps the idle screen beneath the diagnostics, nav bar and any other overlay.
        stage.addView(idle, 0, fullFrame());
    }

    private void showPairingScreen() {
        // Same teardown as the idle screen, so pairing input is not covered by content.
        detachFromParent(presentationView);
        destroyActiveWebView();
        LinearLayout pairing = new LinearLayout(this);
        pairing.setOrientation(LinearLayout.VERTICAL);
        pairing.setGravity(Gravity.CENTER);
        pairing.setPadding(dp(36), dp(36), dp(36), dp(36));
        pairing.setBackgroundColor(Color.rgb(255, 79, 0));

        TextView title = new TextView(this);
        title.setText("RalroDor");
        title.setTextColor(Color.WHITE);
        title.setTextSize(36);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        TextView prompt = new TextView(this);
        prompt.setText("Enter the 8-digit pairing code from the portal");
        prompt.setTextColor(Color.argb(220, 255, 255, 255));
        prompt.setTextSize(15);
        prompt.setGravity(Gravity.CENTER);
        prompt.setPadding(0, dp(14), 0, dp(10));

        EditText code = new EditText(this);
        code.setId(R.id.pairing_code_input);
        // Numeric keyboard only. Length and format checks are left to DevicePairingClient.submit.
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setHint("00000000");
        code.setGravity(Gravity.CENTER);
        code.setTextSize(28);
        code.setTextColor(Color.WHITE);
        code.setHintTextColor(Color.argb(140, 255, 255, 255));
        code.setBackgroundColor(Color.argb(60, 255, 255, 255));
        code.setPadding(dp(16), dp(8), dp(16), dp(8));
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
                dp(260), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView status = new TextView(this);
        status.setId(R.id.pairing_status);
        status.setTextColor(Color.argb(230, 255, 235, 210));
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(10), 0, 0);

        Button pair = controlButton("Pair this screen", R.id.pairing_submit_button);
        pair.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        pair.setTextColor(Color.rgb(255, 79, 0));
        LinearLayout.LayoutParams pairParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pairParams.topMargin = dp(14);
        pair.setOnClickListener(view -> {
            // A null editable becomes an empty string, and surrounding spaces are trimmed before
            // submission.
            String entered = code.getText() == null ? "" : code.getText().toString().trim();
            // Disabled until a result arrives, so a second tap cannot start a parallel pairing
            // attempt.
            pair.setEnabled(false);
            status.setText("Pairing...");
            DevicePairingClient.submit(this, entered, new DevicePairingClient.Callback() {
                @Override public void onSuccess() {
                    // Results are handed to the UI thread and dropped once the activity is
                    // destroyed. Success recreates the activity, so onCreate runs
                    // loadManagedContent again against the now configured device state.
                    runOnUiThread(() -> {
                        if (activityDestroyed) return;
                        status.setText("Paired. Loading your content...");
                        recreate();
                    });
                }

                @Override public void onFailure(String message) {
                    runOnUiThread(() -> {
                        if (activityDestroyed) return;
                        // Failure re-enables the button and shows the client's message in place,
                        // so the user can correct the code and retry.
                        pair.setEnabled(true);
                        status.setText(message);
                    });
                }
            });
        });

        pairing.addView(title);
        pairing.addView(prompt);
        pairing.addView(code, codeParams);
        pairing.addView(pair, pairParams);
        pairing.addView(status);
        stage.addView(pairing, 0, fullFrame());
    }

    private void renderRemoteUrl(String url) {
        // Stored before validation, so a Home reload retries this URL even if the attempt below
        // fails.
        shownRemoteUrl = url;
        bundleMode = false;
        if (isRalroDorManagedShell()) {
            PlayerRuntimeStatus.loading(this, "web-loading");
        }
        detachFromParent(presentationView);
        destroyActiveWebView();
        try {
            // requireContentUrl signals rejection by throwing. The catch below turns a rejected
            // URL and a WebView that cannot be created into the same idle screen.
            String trustedUrl = RalroDorUrls.requireContentUrl(url);
            String scheme = Uri.parse(trustedUrl).getScheme();
            // Only http and https pass, and the scheme comparison ignores case, so HTTPS is
            // accepted.
            if (!"https".equalsIgnoreCase(scheme)
                    && !"http".equalsIgnoreCase(scheme)) {
                throw new IllegalArgumentException("unsupported web signage URL");
            }
            WebView web = new WebView(this);
            activeWebView = web;
            web.setContentDescription("RalroDor web signage surface");
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // File, content and cross-file access are all turned off. JavaScript, DOM storage and
            // media playback without a user gesture stay on for signage pages.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            // Never load insecure subresources into a secure page.
            settings.setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setSafeBrowsingEnabled(true);
            // Both status callbacks act only while this WebView is still the active one. A page
            // replaced mid-load therefore cannot report ready or error on behalf of its successor.
            web.setWebViewClient(new RemoteSignageWebViewClient(
                    () -> {
                        if (!activityDestroyed
                                && activeWebView == web
                                && isRalroDorManagedShell()) {
                            PlayerRuntimeStatus.ready(this, "web-ready");
                        }
                    },
                    () -> {
                        if (!activityDestroyed
                                && activeWebView == web
                                && isRalroDorManagedShell()) {
                            PlayerRuntimeStatus.error(this, "web-load-error");
                        }
                    }));
            // Inserted at index 0, beneath the diagnostics and nav bar overlays.
            stage.addView(web, 0, fullFrame());
            web.loadUrl(trustedUrl);
        } catch (RuntimeException error) {
            showRalroDorIdle("Web content is unavailable on this device");
            if (isRalroDorManagedShell()) {
                PlayerRuntimeStatus.error(this, "webview-unavailable");
            }
        }
    }

    /**
     * Keeps navigation inside the content-URL policy and turns WebView events into a single ready
     * or failed signal. mainFrameFailed latches on a main-frame load error, an HTTP status of 400
     * or more, renderer loss or a safe-browsing hit. It is never cleared, so after any of these
     * the client reports no ready for that WebView.
     */
    private static final class RemoteSignageWebViewClient
            extends WebViewClient {
        private final Runnable loaded;
        private final Runnable failed;
        private boolean mainFrameFailed;

        RemoteSignageWebViewClient(Runnable loaded, Runnable failed) {
            this.loaded = loaded;
            this.failed = failed;
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation, so only URLs the policy accepts load in
            // place. A null request or URL is refused.
            return !isAllowed(request == null ? null : request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload applies the same policy check, for WebView versions that still
            // call it.
            return !isAllowed(url == null ? null : Uri.parse(url));
        }

        @Override
        public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored. Only a failure of the main document counts as a
            // failed page.
            if (request != null && request.isForMainFrame()) {
                mainFrameFailed = true;
                failed.run();
            }
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request,
                WebResourceResponse response) {
            // Only main-frame statuses of 400 or more count. For example, 404 fails the page while
            // 304 does not.
            if (request != null && request.isForMainFrame()
                    && response != null && response.getStatusCode() >= 400) {
                mainFrameFailed = true;
                failed.run();
            }
        }

        @Override
        public boolean onRenderProcessGone(
                WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView that the app handled the renderer loss, so the app
            // process is not killed. The failure is posted through the view so it runs after this
            // callback returns.
            mainFrameFailed = true;
            if (view != null) {
                view.post(failed);
            } else {
                failed.run();
            }
            return true;
        }

        @Override
        public void onSafeBrowsingHit(
                WebView view, WebResourceRequest request, int threatType,
                SafeBrowsingResponse response) {
            mainFrameFailed = true;
            // backToSafety(true) leaves the flagged page and sends a report. The page is then
            // treated as failed.
            if (response != null) response.backToSafety(true);
            if (view != null) {
                view.post(failed);
            } else {
                failed.run();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Also skips pages whose final URL falls outside the policy, so a redirect target the
            // policy rejects is never reported ready.
            if (mainFrameFailed || !isAllowed(url == null ? null : Uri.parse(url))) {
                return;
            }
            // Waits until the WebView's next drawn frame reflects the loaded document, then
            // re-checks the failure latch, since an error can arrive in between. The request id 0
            // is not inspected.
            view.postVisualStateCallback(
                    0L, new WebView.VisualStateCallback() {
                        @Override public void onComplete(long requestId) {
                            if (!mainFrameFailed) loaded.run();
                        }
                    });
        }

        private static boolean isAllowed(Uri url) {
            // Null URLs are refused outright. Others go through the same policy check used for the
            // initial load.
            return url != null
                    && isAllowedRemoteNavigation(url.toString());
        }
    }

    private void loadStandaloneFixture() {
        bundleMode = false;
        // The packaged deck is copied into the files directory on every call, overwriting any
        // previous copy, and parsed with its media under pptx-media. Any failure is shown only in
        // the diagnostics text.
        loader.execute(() -> {
            try {
                PptxPresentation loaded = PptxPresentation.load(
                        copyAssetToFiles("museum-tour.pptx", "museum-tour.pptx"),
                        new File(getFilesDir(), "pptx-media"));
                runOnUiThread(() -> {
                    presentation = loaded;
                    presentationView.setViewportMode(
                            PptxPresentationView.ViewportMode.CONTAIN);
                    presentationView.setPresentation(loaded);
                });
            } catch (Exception error) {
                runOnUiThread(() -> diagnostics.setText(
                        "fatal load error: " + concise(error)));
            }
        });
    }

    private void loadBundleFromAsset(String assetName) {
        // The sequence number is taken on the calling thread. If a newer load starts before this
        // task gets the lock, the check inside returns before the asset is even copied.
        long requestId = BUNDLE_LOAD_SEQUENCE.incrementAndGet();
        loader.execute(() -> {
            try {
                synchronized (BUNDLE_EXTRACTION_LOCK) {
                    if (!isCurrentBundleLoad(requestId)) return;
                    // The asset is copied to bundle-input-<sanitized name> inside the lock, so two
                    // loads of the same asset never write that file at once.
                    loadBundleArchiveLocked(copyAssetToFiles(
                            assetName, "bundle-input-" + safeLeafName(assetName)),
                            requestId);
                }
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!isCurrentBundleLoad(requestId)) return;
                    diagnostics.setText("bundle load error: " + concise(error));
                });
            }
        });
    }

    private void loadBundleFromFile(File input) {
        // Same sequencing as the asset path. The existence check runs outside the lock, and
        // loadBundleArchiveLocked re-checks the sequence before extracting.
        long requestId = BUNDLE_LOAD_SEQUENCE.incrementAndGet();
        if (isRalroDorManagedShell()) {
            PlayerRuntimeStatus.loading(this, "album-loading");
        }
        loader.execute(() -> {
            try {
                if (!input.isFile()) {
                    throw new IOException("bundle file does not exist");
                }
                synchronized (BUNDLE_EXTRACTION_LOCK) {
                    loadBundleArchiveLocked(input, requestId);
                }
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Errors from a superseded load are dropped, so they cannot overwrite the
                    // status of the newer load.
                    if (!isCurrentBundleLoad(requestId)) return;
                    diagnostics.setText("bundle load error: " + concise(error));
                    if (isRalroDorManagedShell()) {
                        PlayerRuntimeStatus.error(this, "album-error:" + concise(error));
                    }
                });
            }
        });
    }

    /**
     * Must be called while holding BUNDLE_EXTRACTION_LOCK. The sequence is checked three times:
     * before extracting (no wasted work), after extracting (no stale post), and on the UI thread
     * (a newer load may have started while the runnable was queued). An extraction error deletes
     * that root and is rethrown to the caller's error handler.
     */
    private void loadBundleArchiveLocked(File input, long requestId)
            throws Exception {
            if (!isCurrentBundleLoad(requestId)) return;
            File contentRoot = new File(getFilesDir(), "bundle-content");
            File root = runtimeRoot(contentRoot, input);
            final ContentBundle.Bundle loaded;
            try {
                loaded = ContentBundle.load(input, root);
                pruneRuntimeDirectories(contentRoot, "album", root);
            } catch (Exception error) {
                deleteRuntimeTree(root, contentRoot);
                throw error;
            }
            if (!isCurrentBundleLoad(requestId)) return;
            runOnUiThread(() -> {
                if (!isCurrentBundleLoad(requestId)) return;
                contentBundle = loaded;
                bundleMode = true;
                installBundleControls();
                ContentBundle.Item entry = loaded.entryItem();
                // indexOf returns -1 when the entry item is missing from the list, and Math.max
                // turns that into the first item.
                showBundleItem(Math.max(0, loaded.items.indexOf(entry)), "initial");
            });
    }

    private boolean isCurrentBundleLoad(long requestId) {
        // Both values can be read from any thread: the flag is volatile and the counter is atomic.
        return !activityDestroyed && BUNDLE_LOAD_SEQUENCE.get() == requestId;
    }

    private File copyAssetToFiles(String assetName, String fileName)
            throws IOException {
        // The destination's leaf name is sanitized, so an asset path containing slashes still
        // yields one file directly in the files directory. An existing file is overwritten. Data
        // is copied in 32 KiB chunks.
        File destination = new File(getFilesDir(), safeLeafName(fileName));
        try (InputStream input = getAssets().open(assetName);
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        return destination;
    }

    private static String safeLeafName(String value) {
        // Replaces each character outside letters, digits, dot, underscore and hyphen with an
        // underscore. For example, "tours/main bundle.zip" becomes "tours_main_bundle.zip". Null
        // or empty input gives "bundle.zip".
        String name = value == null ? "bundle.zip"
                : value.replaceAll("[^A-Za-z0-9._-]", "_");
        return name.isEmpty() ? "bundle.zip" : name;
    }

    // Each source file gets its own runtime directory, named by a hash of its
    // canonical path.
    private static File runtimeRoot(File contentRoot, File input)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] source = input.getCanonicalPath().getBytes(StandardCharsets.UTF_8);
        StringBuilder name = new StringBuilder(64);
        for (byte value : digest.digest(source)) {
            name.append(String.format(Locale.US, "%02x", value));
        }
        // Keeps the first 24 hex characters, which is 96 bits of the SHA-256 digest. The same
        // canonical path always maps to the same directory, which is what lets
        // addRuntimeRootToKeep recompute roots from device state.
        return new File(contentRoot, name.substring(0, 24));
    }

    /**
     * Keeps the active root plus the roots of device state's current and previous content when
     * they are of the same kind. Every other child of contentRoot is deleted. A contentRoot that
     * cannot be listed leaves nothing to prune.
     */
    private void pruneRuntimeDirectories(
            File contentRoot, String expectedType, File activeRoot)
                throws Exception {
        Set<String> keep = new HashSet<>();
        keep.add(activeRoot.getCanonicalPath());
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(this);
        addRuntimeRootToKeep(keep, contentRoot, expectedType, state.content);
        addRuntimeRootToKeep(
                keep, contentRoot, expectedType, state.previousContent);
        File[] children = contentRoot.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (!keep.contains(child.getCanonicalPath())) {
                deleteRuntimeTree(child, contentRoot);
            }
        }
    }

    private static void addRuntimeRootToKeep(
            Set<String> keep, File contentRoot, String expectedType,
            DeviceStateStore.Content content) throws Exception {
        // Content of another type, or content with no path, contributes nothing to the keep set.
        // Album and htmlbundle count as one type: both are extracted under the same contentRoot.
        if (content == null || !(expectedType.equals(content.type)
                || rendersAsContentBundle(expectedType) && rendersAsContentBundle(content.type))
                || content.path.isEmpty()) return;
        // Roots are recomputed only for sources that still exist as files. A deleted source adds
        // nothing, so its extraction directory gets pruned.
        File source = new File(content.path);
        if (source.isFile()) {
            keep.add(runtimeRoot(contentRoot, source).getCanonicalPath());
        }
    }

    // Start every extraction from an empty runtime directory.
    private static void resetRuntimeDirectory(File root, File contentRoot)
            throws IOException {
        deleteRuntimeTree(root, contentRoot);
        // mkdirs also returns false when the directory already exists, so only a directory still
        // missing afterwards is an error.
        if (!root.mkdirs() && !root.isDirectory()) {
            throw new IOException("could not create runtime extraction directory");
        }
    }

    /**
     * Deletes recursively, but only when the target's canonical path lies strictly under
     * allowedRoot. The trailing separator rules out allowedRoot itself and sibling names such as
     * bundle-content2. Recursion passes each directory as the bound for its children, so a child
     * directory that resolves outside it is skipped. If canonical paths cannot be resolved,
     * nothing is deleted. Failed deletes are not reported.
     */
    private static void deleteRuntimeTree(File target, File allowedRoot) {
        try {
            String expectedPrefix =
                    allowedRoot.getCanonicalFile().getPath() + File.separator;
            String candidate = target.getCanonicalFile().getPath();
            if (!candidate.startsWith(expectedPrefix)) return;
        } catch (IOException ignored) {
            return;
        }
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteRuntimeTree(child, target);
                else child.delete();
            }
        }
        target.delete();
    }

    private void installBundleControls() {
        // Built once per activity. showBundleItem toggles children 0 to 2 by position, so
        // Previous, Next and Play must remain the first three children added.
        if (bundleControls != null) return;
        bundleControls = new LinearLayout(this);
        bundleControls.setOrientation(LinearLayout.HORIZONTAL);
        bundleControls.setGravity(Gravity.CENTER_VERTICAL);
        bundleControls.setPadding(dp(5), dp(3), dp(5), dp(3));
        bundleControls.setBackgroundColor(Color.argb(205, 0, 0, 0));

        Button previous = controlButton("Previous", R.id.bundle_previous);
        // Previous and Next reuse showBundleItem's wrap-around, so Previous on the first item goes
        // to the last one.
        previous.setOnClickListener(view -> showBundleItem(bundleItemIndex - 1, "previous"));
        Button next = controlButton("Next", R.id.bundle_next);
        next.setOnClickListener(view -> showBundleItem(nextBundleIndex(), "next"));
        Button play = controlButton("Play", R.id.bundle_play);
        play.setOnClickListener(view -> startCurrentBundleMedia());
        bundleStatusView = new TextView(this);
        bundleStatusView.setId(R.id.bundle_status);
        bundleStatusView.setTextColor(Color.WHITE);
        bundleStatusView.setTextSize(11);
        bundleStatusView.setPadding(dp(5), 0, dp(3), 0);
        bundleStatusView.setContentDescription("bundle playback status");
        bundleControls.addView(previous);
        bundleControls.addView(next);
        bundleControls.addView(play);
        bundleControls.addView(bundleStatusView);
        stage.addView(bundleControls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
    }

    private void showBundleItem(int requestedIndex, String reason) {
        // Does nothing when no bundle is loaded or the bundle has no items.
        if (activityDestroyed || contentBundle == null
                || contentBundle.items.isEmpty()) return;
        // The previous item's timers and media are torn down before the generation changes, so
        // nothing from the old item survives into the new one.
        cancelScheduledAdvance();
        cancelBundleRenderTimeout();
        stopMedia();
        // Bumping the generation invalidates every callback captured for the previous item.
        bundleGeneration++;
        // floorMod wraps in both directions. With 5 items, a request for 5 shows index 0 and a
        // request for -1 shows index 4.
        bundleItemIndex = Math.floorMod(requestedIndex, contentBundle.items.size());
        bundleItem = contentBundle.items.get(bundleItemIndex);
        if (isRalroDorManagedShell()) {
            PlayerRuntimeStatus.currentItem(this, bundleItem.id);
            PlayerRuntimeStatus.loading(this, "album-item-loading:" + bundleItem.id);
        }
        bundleStatus = "loading";
        bundleVideoFrameRendered = false;
        bundleVideoCompleted = false;
        bundleVideoStartedAt = 0L;
        bundleAdvance = advanceRule(bundleItem);
        pptxState = "loading";
        applyRequestedOrientation(bundleItem.orientation);
        prepareBundleFrame(bundleItem);
        if (bundleControls != null) {
            bundleControls.setVisibility(bundleItem.showControls ? View.VISIBLE : View.GONE);
            // Only the first three children (Previous, Next, Play) follow allowUserNavigation. The
            // status text is left enabled.
            for (int index = 0; index < Math.min(3, bundleControls.getChildCount()); index++) {
                bundleControls.getChildAt(index).setEnabled(bundleItem.allowUserNavigation);
            }
        }
        updateBundleStatusLabel(reason);
        updateDiagnostics("loading");
        // Armed before rendering, because a renderer such as the static HTML fallback completes
        // synchronously and must be able to cancel the timeout it just armed.
        scheduleBundleRenderTimeout(bundleItem, bundleGeneration);
        switch (bundleItem.type) {
            case IMAGE -> renderBundleImage(bundleItem);
            case VIDEO -> renderBundleVideo(bundleItem, bundleGeneration);
            case HTML -> renderBundleHtml(bundleItem, bundleGeneration);
            case PPTX -> renderBundlePptx(bundleItem, bundleGeneration);
            case WEB -> renderBundleWeb(bundleItem, bundleGeneration);
            default -> {
                // "unsupported" is neither loading nor starting, so the pending render timeout
                // later fires without failing the item again.
                bundleStatus = "unsupported";
                updateDiagnostics("unsupported");
                if (isRalroDorManagedShell()) {
                    PlayerRuntimeStatus.error(this, "unsupported-bundle-item");
                }
            }
        }
    }

    private int nextBundleIndex() {
        // Returns 0 before any item is shown. A nextItemId link wins when it names an item in the
        // list. Otherwise the following index is returned, for example 5 for the last of five
        // items, which showBundleItem wraps to 0.
        if (contentBundle == null || bundleItem == null) return 0;
        if (bundleItem.nextItemId != null) {
            ContentBundle.Item target = contentBundle.itemById(bundleItem.nextItemId);
            int targetIndex = contentBundle.items.indexOf(target);
            if (targetIndex >= 0) return targetIndex;
        }
        return bundleItemIndex + 1;
    }

    private void prepareBundleFrame(ContentBundle.Item item) {
        detachFromParent(presentationView);
        destroyActiveWebView();
        // One frame is reused for every item. Its children are cleared each time, and it is
        // re-added at index 0 whenever something detached it.
        if (bundleFrame == null) {
            bundleFrame = new FrameLayout(this);
            // Borders inset the contained content rather than growing outside
            // the frame.
            bundleFrame.setClipChildren(true);
            bundleFrame.setClipToPadding(true);
        }
        bundleFrame.removeAllViews();
        if (bundleFrame.getParent() == null) {
            stage.addView(bundleFrame, 0, fullFrame());
        }
        GradientDrawable frameStyle = new GradientDrawable();
        frameStyle.setColor(item.style.backgroundColor);
        frameStyle.setCornerRadius(dpFloat(item.style.borderRadiusDp));
        // The border width is converted from dp, rounded and clamped at 0, then reused as padding
        // so content sits inside the stroke. For example, 2 dp at density 2.625 gives 5.25, so 5
        // px of stroke and padding.
        int borderPx = Math.max(0, Math.round(dpFloat(item.style.borderWidthDp)));
        if (borderPx > 0) frameStyle.setStroke(borderPx, item.style.borderColor);
        bundleFrame.setBackground(frameStyle);
        bundleFrame.setPadding(borderPx, borderPx, borderPx, borderPx);
    }

    private void renderBundleImage(ContentBundle.Item item) {
        ImageView image = new ImageView(this);
        image.setContentDescription("bundle image surface");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Two passes: the first reads only the image dimensions, the second decodes with a
        // power-of-two sample size that brings the longer side to 2048 px or less. For example,
        // 6000×4000 tries 1 (6000), then 2 (3000), and stops at 4 (1500×1000).
        BitmapFactory.decodeFile(item.sourceFile.getAbsolutePath(), bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth / sample,
                bounds.outHeight / sample) > 2048) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(item.sourceFile.getAbsolutePath(), options);
        // Covers files that cannot be decoded. The frame is left empty and the item is marked an
        // error.
        if (bitmap == null) {
            bundleStatus = "error";
            updateDiagnostics("image-decode-error");
            if (isRalroDorManagedShell()) {
                PlayerRuntimeStatus.error(this, "album-image-decode-error");
            }
            return;
        }
        image.setImageBitmap(bitmap);
        // Only bundle images carry this swipe listener. Other item types rely on their own
        // surfaces or on the nav bar.
        image.setOnTouchListener(new SurfaceSwipeNavListener());
        switch (item.stretchMode) {
            case COVER -> image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            case FILL -> image.setScaleType(ImageView.ScaleType.FIT_XY);
            default -> image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        bundleFrame.addView(image, fullFrame());
        // Posted so the check runs after layout. If the item changed or the view still has no
        // size, nothing completes here, and a still-loading item is later failed by the render
        // timeout.
        image.post(() -> {
            if (!activityDestroyed && bundleItem == item && image.getDrawable() != null
                    && image.getWidth() > 0 && image.getHeight() > 0) {
                completeBundleItem("ready");
            }
        });
    }

    /**
     * Local HTML is served from the bundle's extracted files by WebBundleWebViewClient at the
     * address built by WebBundleRoute.urlFor. Any RuntimeException while creating or configuring
     * the WebView falls back to rendering the file as static text.
     */
    private void renderBundleHtml(ContentBundle.Item item, long generation) {
        try {
            WebView web = new WebView(this);
            activeWebView = web;
            web.setContentDescription("bundle HTML surface");
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            // Network loads are blocked, so JavaScript and DOM storage only
            // see the extracted local item.
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setBlockNetworkLoads(true);
            // Per webMediaRequiresGesture, page media may start on its own only when the item
            // allows both autoplay and audible autoplay.
            settings.setMediaPlaybackRequiresUserGesture(
                    webMediaRequiresGesture(
                            item.autoplay, item.autoplayAudio));
            web.setWebViewClient(new WebBundleWebViewClient(
                    contentBundle.directory, contentBundle.extractedFiles,
                    () -> {
                        // Ready requires that the WebView, item and generation are all still
                        // current and that the view is shown with a nonzero size, so an off-screen
                        // page never reports ready.
                        if (!activityDestroyed && activeWebView == web
                                && bundleItem == item && bundleGeneration == generation
                                && web.isShown() && web.getWidth() > 0
                                && web.getHeight() > 0) {
                            completeBundleItem("ready");
                        }
                    },
                    () -> {
                        if (!activityDestroyed && activeWebView == web
                                && bundleItem == item && bundleGeneration == generation) {
                            bundleStatus = "error";
                            updateDiagnostics("html-error");
                            if (isRalroDorManagedShell()) {
                                PlayerRuntimeStatus.error(this, "album-html-error");
                            }
                        }
                    }));
            bundleFrame.addView(web, fullFrame());
            web.loadUrl(WebBundleRoute.urlFor(item.source));
        } catch (RuntimeException error) {
            renderStaticHtmlFallback(item);
        }
    }

    /**
     * Remote pages inside a bundle use the same navigation policy client as renderRemoteUrl.
     * Unlike local HTML there is no static fallback: a WebView that cannot be created marks the
     * item as failed.
     */
    private void renderBundleWeb(ContentBundle.Item item, long generation) {
        try {
            WebView web = new WebView(this);
            activeWebView = web;
            web.setContentDescription("bundle web signage surface");
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setMediaPlaybackRequiresUserGesture(
                    webMediaRequiresGesture(
                            item.autoplay, item.autoplayAudio));
            settings.setSafeBrowsingEnabled(true);

            web.setWebViewClient(new RemoteSignageWebViewClient(
                    () -> {
                        if (!activityDestroyed
                                && activeWebView == web
                                && bundleItem == item
                                && bundleGeneration == generation
                                && web.isShown()
                                && web.getWidth() > 0
                                && web.getHeight() > 0) {
                            // Keep page media muted until the first user gesture.
                            if (!item.autoplayAudio) {
                                // The injected script mutes every audio and video element now, and
                                // any added later through a MutationObserver on the whole
                                // document. The first pointerdown or keydown, caught in the
                                // capture phase once, unmutes all of them and stops further
                                // muting.
                                web.evaluateJavascript(
                                        "(()=>{let user=false;"
                                        + "const media="
                                        + "()=>document.querySelectorAll("
                                        + "'audio,video');"
                                        + "const mute=()=>{if(!user)media()."
                                        + "forEach(e=>e.muted=true)};"
                                        + "const enable=()=>{user=true;"
                                        + "media().forEach(e=>e.muted=false)};"
                                        + "mute();"
                                        + "new MutationObserver(mute).observe("
                                        + "document.documentElement,"
                                        + "{childList:true,subtree:true});"
                                        + "addEventListener('pointerdown',"
                                        + "enable,{capture:true,once:true});"
                                        + "addEventListener('keydown',enable,"
                                        + "{capture:true,once:true})})()",
                                        null);
                            }
                            completeBundleItem("ready");
                        }
                    },
                    () -> {
                        if (!activityDestroyed
                                && activeWebView == web
                                && bundleItem == item
                                && bundleGeneration == generation) {
                            bundleStatus = "error";
                            updateDiagnostics("web-error");
                            if (isRalroDorManagedShell()) {
                                PlayerRuntimeStatus.error(this, "album-web-error");
                            }
                        }
                    }));
            bundleFrame.addView(web, fullFrame());
            web.loadUrl(item.remoteUrl);
        } catch (RuntimeException error) {
            bundleStatus = "error";
            updateDiagnostics("webview-unavailable");
            if (isRalroDorManagedShell()) {
                PlayerRuntimeStatus.error(this, "album-webview-unavailable");
            }
        }
    }

    private void renderStaticHtmlFallback(ContentBundle.Item item) {
        TextView fallback = new TextView(this);
        fallback.setContentDescription("bundle HTML surface");
        fallback.setTextColor(Color.rgb(221, 232, 236));
        fallback.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] {
                        Color.rgb(6, 24, 39),
                        Color.rgb(13, 43, 69),
                        Color.rgb(14, 129, 145)}));
        fallback.setTextSize(18);
        fallback.setLineSpacing(dp(6), 1.05f);
        fallback.setGravity(Gravity.CENTER_VERTICAL);
        fallback.setPadding(dp(28), dp(24), dp(28), dp(24));
        try {
            // Reads at most 8 MiB. Script and style blocks are removed along with their contents,
            // the backreference requiring the matching closing tag. Structural wrapper tags are
            // then dropped while their content is kept, and the rest is rendered by Html.fromHtml
            // in legacy mode.
            String source = readUtf8(item.sourceFile, 8 * 1024 * 1024)
                    .replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                    .replaceAll("(?is)</?(html|head|body|main|section|article|footer)[^>]*>", "");
            fallback.setText(Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY));
        } catch (IOException error) {
            // A read failure, including a file over the size limit, marks the item as failed
            // instead of completing it.
            fallback.setText("Local HTML item could not be read.");
            bundleStatus = "error";
            updateDiagnostics("html-static-error");
            if (isRalroDorManagedShell()) {
                PlayerRuntimeStatus.error(this, "album-html-static-error");
            }
            return;
        }
        bundleFrame.addView(fallback, fullFrame());
        // Static text is complete as soon as it is added, so the item completes at once with
        // status static-ready.
        completeBundleItem("static-ready");
    }

    private static String readUtf8(File file, int maximumBytes) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each write, so a file of exactly maximumBytes is accepted
                // and one byte more throws.
                if (output.size() + read > maximumBytes) {
                    throw new IOException("local HTML exceeds rendering limit");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private void renderBundlePptx(ContentBundle.Item item, long generation) {
        // The view is attached before parsing starts, so slide callbacks can fire as soon as
        // setPresentation runs. The item completes through onSlideRendered, not here.
        presentationView.setViewportMode(viewportModeFor(item.stretchMode));
        bundleFrame.addView(presentationView, fullFrame());
        loader.execute(() -> {
            try {
                // Parses on the loader thread, with media extracted to a per-item directory inside
                // the bundle directory. Results for an item that is no longer current are
                // discarded.
                PptxPresentation loaded = PptxPresentation.load(
                        item.sourceFile,
                        new File(contentBundle.directory, "pptx-media-" + item.id));
                runOnUiThread(() -> {
                    if (!activityDestroyed && bundleItem == item && generation == bundleGeneration) {
                        presentation = loaded;
                        presentationView.setPresentation(loaded);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (bundleItem == item && generation == bundleGeneration) {
                        bundleStatus = "error";
                        updateDiagnostics("pptx-error:" + concise(error));
                        if (isRalroDorManagedShell()) {
                            PlayerRuntimeStatus.error(this, "album-pptx-error:" + concise(error));
                        }
                    }
                });
            }
        });
    }

    private void renderBundleVideo(ContentBundle.Item item, long generation) {
        // Keep the TextureView transparent so the poster frame stays visible
        // until playback output arrives.
        videoSurfaceView = new TextureView(this);
        videoSurfaceView.setOpaque(false);
        videoSurfaceView.setContentDescription("bundle video surface");
        bundleFrame.addView(videoSurfaceView, fullFrame());
        // The poster decode starts in parallel with surface creation. Whichever finishes first
        // shows something.
        loadBundleVideoPoster(item, generation);
        videoSurfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The player can only be built once the texture exists, so preparation starts from
                // this callback.
                prepareBundleVideo(item, generation, texture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                // Once playback has run for a moment, drop the poster and
                // report the item as playing.
                if (bundleItem != item || generation != bundleGeneration
                        || bundleVideoFrameRendered || mediaPlayer == null) return;
                try {
                    // Output counts as real playback only 450 ms after the last start. For
                    // example, started at uptime 10000, an update at 10300 is ignored and one at
                    // 10460 completes the item. The frame flag makes this happen once per item.
                    if (mediaPlayer.isPlaying() && bundleVideoStartedAt > 0L
                            && SystemClock.uptimeMillis() - bundleVideoStartedAt
                                    >= 450L) {
                        bundleVideoFrameRendered = true;
                        final ImageView readyPoster = videoPosterView;
                        videoPosterView = null;
                        // The poster is removed in a later post, outside the texture callback, and
                        // its drawable is cleared.
                        bundleFrame.post(() -> {
                            detachFromParent(readyPoster);
                            if (readyPoster != null) {
                                readyPoster.setImageDrawable(null);
                            }
                        });
                        bundleStatus = "playing";
                        mediaStatus = mediaMutedUntilUserGesture
                                ? "playing-muted" : "playing";
                        completeBundleItem("playing");
                    }
                } catch (IllegalStateException ignored) {
                    // A stop or replacement during content transition supersedes
                    // this observation.
                }
            }
        });
    }

    private void loadBundleVideoPoster(
            ContentBundle.Item item, long generation) {
        loader.execute(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap frame = null;
            try {
                retriever.setDataSource(item.sourceFile.getAbsolutePath());
                // Takes the sync frame closest to time 0 as the poster.
                frame = retriever.getFrameAtTime(
                        0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    throw new IOException("video poster frame is unavailable");
                }
                Bitmap ready = frame;
                runOnUiThread(() -> {
                    // A poster for an item no longer shown, or one that arrives after real frames,
                    // is recycled at once.
                    if (activityDestroyed || bundleItem != item
                            || generation != bundleGeneration
                            || bundleVideoFrameRendered) {
                        ready.recycle();
                        return;
                    }
                    ImageView poster = new ImageView(this);
                    videoPosterView = poster;
                    poster.setContentDescription("bundle video poster frame");
                    poster.setImageBitmap(ready);
                    applyImageScale(poster, item.stretchMode);
                    bundleFrame.addView(poster, fullFrame());
                    poster.post(() -> {
                        // The poster completes the item only when the video does not autoplay or
                        // has already finished. Autoplaying videos complete through the texture
                        // update instead.
                        if (bundleItem == item && generation == bundleGeneration
                                && (!item.autoplay || bundleVideoCompleted)
                                && poster.getDrawable() != null
                                && poster.getWidth() > 0
                                && poster.getHeight() > 0) {
                            bundleStatus = "ready";
                            mediaStatus = bundleVideoCompleted
                                    ? "poster-complete" : "poster-ready";
                            completeBundleItem(mediaStatus);
                        }
                    });
                });
            } catch (Exception error) {
                if (frame != null) frame.recycle();
                runOnUiThread(() -> {
                    if (bundleItem == item && generation == bundleGeneration) {
                        // A video whose first frame cannot be read is failed immediately instead
                        // of waiting for the render timeout.
                        failBundleItem("album-video-poster-error");
                    }
                });
            } finally {
                try {
                    // Released in finally, so the retriever is freed on success, on error and on
                    // the stale path alike.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        });
    }

    private static void applyImageScale(
            ImageView image, ContentBundle.StretchMode mode) {
        // Same mapping as renderBundleImage: COVER crops to fill, FILL stretches, and anything
        // else fits the whole picture inside.
        switch (mode) {
            case COVER -> image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            case FILL -> image.setScaleType(ImageView.ScaleType.FIT_XY);
            default -> image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    private void prepareBundleVideo(
            ContentBundle.Item item, long generation,
            SurfaceTexture texture) {
        try {
            // The player is created per item on this texture. Every listener checks the item and
            // generation, so events from a superseded player are ignored.
            mediaSurface = new Surface(texture);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(item.sourceFile.getAbsolutePath());
            mediaPlayer.setSurface(mediaSurface);
            mediaPlayer.setOnPreparedListener(player -> {
                if (bundleItem != item || generation != bundleGeneration) return;
                // Looping is turned off when the item advances on video end, because a looping
                // player never reports completion.
                player.setLooping(item.loop && !item.advanceOnVideoEnd);
                mediaMutedUntilUserGesture = !item.autoplayAudio;
                // Audio that may not autoplay starts at zero volume and is lifted by the first
                // Play or Replay.
                player.setVolume(
                        item.autoplayAudio ? 1f : 0f,
                        item.autoplayAudio ? 1f : 0f);
                // The real video dimensions are only known once the player is prepared, so the
                // surface is sized here.
                fitBundleVideo(videoSurfaceView, player.getVideoWidth(),
                        player.getVideoHeight(), item.stretchMode);
                if (item.autoplay) {
                    player.start();
                    bundleVideoStartedAt = SystemClock.uptimeMillis();
                    bundleStatus = "starting";
                    mediaStatus = item.autoplayAudio ? "playing" : "playing-muted";
                } else {
                    bundleStatus = "loading";
                    mediaStatus = "poster-loading";
                }
                if (item.showControls) installMediaControls();
                updateDiagnostics("video-prepared");
            });
            mediaPlayer.setOnCompletionListener(player -> {
                if (bundleItem != item || generation != bundleGeneration) return;
                bundleVideoCompleted = true;
                bundleStatus = "complete";
                updateDiagnostics("video-complete");
                // Advancing on video end replaces the item. Otherwise a visible poster shown
                // before any real frames turns into the completed state.
                if (item.advanceOnVideoEnd) {
                    showBundleItem(nextBundleIndex(), "video-end");
                } else if (!bundleVideoFrameRendered && videoPosterView != null
                        && videoPosterView.getDrawable() != null
                        && videoPosterView.getWidth() > 0
                        && videoPosterView.getHeight() > 0) {
                    mediaStatus = "poster-complete";
                    completeBundleItem("poster-complete");
                }
            });
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                if (bundleItem == item && generation == bundleGeneration) {
                    bundleStatus = "error";
                    mediaStatus = "error:" + what + "/" + extra;
                    updateDiagnostics("video-error");
                    if (isRalroDorManagedShell()) {
                        PlayerRuntimeStatus.error(this, "album-video-error");
                    }
                }
                // Returning true marks the error as handled, so the completion listener is not
                // also called for it.
                return true;
            });
            mediaStatus = "preparing";
            // Prepared asynchronously. A setDataSource IOException is caught below and marks the
            // item as failed.
            mediaPlayer.prepareAsync();
        } catch (IOException error) {
            bundleStatus = "error";
            mediaStatus = "error:io";
            updateDiagnostics("video-error");
            if (isRalroDorManagedShell()) {
                PlayerRuntimeStatus.error(this, "album-video-error");
            }
        }
    }

    private void fitBundleVideo(
            TextureView videoView, int videoWidth, int videoHeight,
            ContentBundle.StretchMode stretchMode) {
        if (videoView == null || videoWidth <= 0 || videoHeight <= 0
                || bundleFrame == null) return;
        // Posted and checked again, so the fit runs only while this view is still in the frame and
        // the frame has a size.
        bundleFrame.post(() -> {
            if (videoView.getParent() != bundleFrame || bundleFrame.getWidth() <= 0
                    || bundleFrame.getHeight() <= 0) return;
            // The area excludes the border padding. FILL stretches the surface to the area, COVER
            // uses the larger scale and CONTAIN the smaller one, and the result is centered. For
            // example, for a 1000×500 area and a 1920×1080 video, CONTAIN gives scale 0.463,
            // 889×500 at left offset 55. COVER gives 1000×563 at top offset -31, with the overflow
            // clipped by the frame.
            int areaLeft = bundleFrame.getPaddingLeft();
            int areaTop = bundleFrame.getPaddingTop();
            int areaWidth = bundleFrame.getWidth() - areaLeft - bundleFrame.getPaddingRight();
            int areaHeight = bundleFrame.getHeight() - areaTop - bundleFrame.getPaddingBottom();
            if (stretchMode == ContentBundle.StretchMode.FILL) {
                setVideoLayout(videoView, areaWidth, areaHeight, areaLeft, areaTop);
                return;
            }
            float scale = stretchMode == ContentBundle.StretchMode.COVER
                    ? Math.max(areaWidth / (float) videoWidth,
                    areaHeight / (float) videoHeight)
                    : Math.min(areaWidth / (float) videoWidth,
                    areaHeight / (float) videoHeight);
            int width = Math.max(1, Math.round(videoWidth * scale));
            int height = Math.max(1, Math.round(videoHeight * scale));
            setVideoLayout(videoView, width, height,
                    areaLeft + (areaWidth - width) / 2,
                    areaTop + (areaHeight - height) / 2);
        });
    }

    private static void setVideoLayout(
            TextureView videoView, int width, int height, int left, int top) {
        // Existing FrameLayout params are reused. Their default gravity places the view by its
        // left and top margins.
        FrameLayout.LayoutParams params = videoView.getLayoutParams()
                instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) videoView.getLayoutParams()
                : new FrameLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        params.leftMargin = left;
        params.topMargin = top;
        videoView.setLayoutParams(params);
    }


    private void completeBundleItem(String status) {
        if (!bundleMode || bundleItem == null) return;
        // Readiness waits for window focus and retries every 200 ms while the same item and
        // generation are shown.
        if (!hasWindowFocus()) {
            ContentBundle.Item item = bundleItem;
            long generation = bundleGeneration;
            uiHandler.postDelayed(() -> {
                if (!activityDestroyed && bundleItem == item
                        && bundleGeneration == generation) {
                    completeBundleItem(status);
                }
            }, 200L);
            return;
        }
        cancelBundleRenderTimeout();
        bundleStatus = status;
        // Timed advance applies when durationMs is above 0, except for videos that advance on
        // their own end. For example, an image with 8000 ms moves on 8 s after it is ready.
        if (bundleItem.durationMs > 0
                && (bundleItem.type != ContentBundle.Type.VIDEO
                || !bundleItem.advanceOnVideoEnd)) {
            long generation = bundleGeneration;
            scheduledAdvance = () -> {
                if (!activityDestroyed && bundleMode && bundleItem != null
                        && generation == bundleGeneration) {
                    showBundleItem(nextBundleIndex(), "timer");
                }
            };
            uiHandler.postDelayed(scheduledAdvance, bundleItem.durationMs);
        }
        updateBundleStatusLabel("ready");
        updateDiagnostics(pptxState);
        // "starting" is not reported as ready.
        if (isRalroDorManagedShell() && !"starting".equals(status)) {
            PlayerRuntimeStatus.ready(this, "album-"
                    + bundleItem.type.name().toLowerCase(Locale.US) + "-" + status);
        }
    }

    private void startCurrentBundleMedia() {
        // Applies only to a bundle video item whose player exists. Start does nothing if the video
        // is already playing. Errors from a player in the wrong state are ignored.
        if (!bundleMode || bundleItem == null
                || bundleItem.type != ContentBundle.Type.VIDEO
                || mediaPlayer == null) return;
        try {
            if (!mediaPlayer.isPlaying()) {
                enableMediaAudioForUserGesture();
                mediaPlayer.start();
                // Restarts the 450 ms window that onSurfaceTextureUpdated waits for before
                // dropping the poster.
                bundleVideoStartedAt = SystemClock.uptimeMillis();
                bundleStatus = "playing";
                mediaStatus = mediaMutedUntilUserGesture
                        ? "playing-muted" : "playing";
                updateDiagnostics("video-playing");
            }
        } catch (IllegalStateException ignored) {
        }
    }

    private void applyRequestedOrientation(ContentBundle.Orientation orientation) {
        // In the managed shell, a portrait or landscape device policy overrides the item's own
        // orientation. Any other policy falls through to the item setting. Unspecified lets the
        // system choose.
        if (isRalroDorManagedShell()) {
            String managedOrientation =
                    DeviceStateStore.snapshot(this).policy.orientation;
            if ("portrait".equals(managedOrientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
            if ("landscape".equals(managedOrientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            }
        }
        switch (orientation) {
            case PORTRAIT -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            case LANDSCAPE -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            default -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private static PptxPresentationView.ViewportMode viewportModeFor(
            ContentBundle.StretchMode stretchMode) {
        // Same three-way mapping as the image scale types, with CONTAIN as the fallback.
        return switch (stretchMode) {
            case COVER -> PptxPresentationView.ViewportMode.COVER;
            case FILL -> PptxPresentationView.ViewportMode.FILL;
            default -> PptxPresentationView.ViewportMode.CONTAIN;
        };
    }

    /**
     * Diagnostics label that mirrors the advance condition used in completeBundleItem.
     */
    private static String advanceRule(ContentBundle.Item item) {
        if (item.type == ContentBundle.Type.VIDEO && item.advanceOnVideoEnd) {
            return "video-end";
        }
        return item.durationMs > 0 ? "timer" : "manual";
    }

    static boolean webMediaRequiresGesture(
            boolean autoplay, boolean autoplayAudio) {
        // Returns false only when both autoplay and audible autoplay are allowed. Every other
        // combination requires a user gesture.
        return !autoplay || !autoplayAudio;
    }

    /** True when the URL passes the RalroDor content-URL policy. */
    static boolean isAllowedRemoteNavigation(String value) {
        try {
            // Any RuntimeException from the URL check counts as a rejection.
            RalroDorUrls.requireContentUrl(value);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void updateBundleStatusLabel(String detail) {
        // Renders as "id · status · detail", for example "intro · loading · next". The detail part
        // is omitted when it is null or empty.
        if (bundleStatusView == null || bundleItem == null) return;
        bundleStatusView.setText(bundleItem.id + " · " + bundleStatus
                + (detail == null || detail.isEmpty() ? "" : " · " + detail));
    }

    @Override
    public void onSlideChanged(
            PptxPresentation.Slide slide, int index, String state) {
        // A slide change stops any embedded video and arms pptxAwaitingFrame, so the next rendered
        // frame is reported once.
        if (activityDestroyed) return;
        stopMedia();
        pptxState = state;
        pptxAwaitingFrame = true;
        updateDiagnostics(state);
        if (isRalroDorManagedShell()) {
            PlayerRuntimeStatus.loading(this, bundleMode ? "album-pptx-frame-loading" : "pptx-frame-loading");
        }
    }

    @Override
    public void onSlideRendered(
            PptxPresentation.Slide slide, int index, String state) {
        // Frames that arrive without a preceding slide change are ignored.
        if (activityDestroyed || !pptxAwaitingFrame) return;
        pptxAwaitingFrame = false;
        pptxState = state;
        // The first frame of a still-loading PPTX bundle item completes that item, which reports
        // its own status, so the generic frame-ready report is skipped.
        if (bundleMode && bundleItem != null
                && bundleItem.type == ContentBundle.Type.PPTX
                && "loading".equals(bundleStatus)) {
            completeBundleItem("ready");
            return;
        }
        updateDiagnostics(state);
        if (isRalroDorManagedShell()) {
            PlayerRuntimeStatus.ready(this, bundleMode ? "album-pptx-frame-ready" : "pptx-frame-ready");
        }
    }

    @Override
    public void onMediaRequested(PptxPresentation.Slide slide, PptxPresentation.Shape shape,
                                 PptxPresentation.ActionType actionType) {
        // Under the FREEZE_VIDEO mutation, media requests only record a frozen state and start
        // nothing.
        if (mutation == PptxPresentationView.TestMutation.FREEZE_VIDEO) {
            mediaStatus = "frozen-control";
            updateDiagnostics(presentationView.stateDescription());
            return;
        }
        String entry = PptxPresentation.effectiveMediaEntry(shape);
        if (presentation == null || entry == null) {
            mediaStatus = "missing-media";
            updateDiagnostics(presentationView.stateDescription());
            if (isRalroDorManagedShell()) {
                PlayerRuntimeStatus.error(this, "pptx-media-missing");
            }
            return;
        }
        File file = presentation.mediaFile(entry);
        if (file == null || !file.isFile()) {
            mediaStatus = "unresolved-media";
            updateDiagnostics(presentationView.stateDescription());
            if (isRalroDorManagedShell()) {
                PlayerRuntimeStatus.error(this, "pptx-media-unresolved");
            }
            return;
        }
        // A command for the file that is already playing is handled on the existing player.
        if (handleExistingPptxMediaCommand(file, actionType)) {
            return;
        }
        // Pause or stop with no matching player is recorded and nothing is created.
        if (actionType == PptxPresentation.ActionType.MEDIA_PAUSE
                || actionType == PptxPresentation.ActionType.MEDIA_STOP) {
            mediaStatus = actionType == PptxPresentation.ActionType.MEDIA_STOP
                    ? "stopped-no-active-media" : "paused-no-active-media";
            updateDiagnostics(presentationView.stateDescription());
            return;
        }
        stopMedia();
        mediaStatus = "preparing";
        videoSurfaceView = new TextureView(this);
        videoSurfaceView.setOpaque(true);
        videoSurfaceView.setContentDescription("pptx embedded video surface");
        // The shape's bounds are shifted by the view's left and top offsets inside its parent. The
        // size is clamped to at least 1 px, and the surface is inserted at index 1, just above the
        // stage's bottom child.
        RectF bounds = presentationView.screenBounds(shape);
        bounds.offset(presentationView.getLeft(), presentationView.getTop());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, Math.round(bounds.width())), Math.max(1, Math.round(bounds.height())));
        params.leftMargin = Math.round(bounds.left);
        params.topMargin = Math.round(bounds.top);
        stage.addView(videoSurfaceView, 1, params);
        videoSurfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The embedded player is prepared once the texture exists.
                preparePptxMedia(file, texture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        updateDiagnostics(presentationView.stateDescription());
    }

    private void preparePptxMedia(File file, SurfaceTexture texture) {
        try {
            mediaSurface = new Surface(texture);
            mediaPlayer = new MediaPlayer();
            // Recorded so later commands for this file reuse this player.
            activeMediaFile = file;
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setSurface(mediaSurface);
            mediaPlayer.setOnPreparedListener(player -> {
                // Embedded videos loop and start as soon as they are prepared.
                player.setLooping(true);
                // Only the mute test mutation silences embedded video.
                mediaMutedUntilUserGesture =
                        mutation == PptxPresentationView.TestMutation.MUTE_AUDIO;
                player.setVolume(
                        mediaMutedUntilUserGesture ? 0f : 1f,
                        mediaMutedUntilUserGesture ? 0f : 1f);
                mediaStatus = mediaMutedUntilUserGesture
                        ? "playing-muted-control"
                        : "playing";
                player.start();
                // Media controls appear unless a bundle item hides its controls.
                if (!bundleMode || bundleItem == null || bundleItem.showControls) {
                    installMediaControls();
                }
                updateDiagnostics(presentationView.stateDescription());
                if (isRalroDorManagedShell()) {
                    PlayerRuntimeStatus.ready(this, bundleMode ? "album-pptx-video-playing" : "pptx-video-playing");
                }
            });
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                mediaStatus = "error:" + what + "/" + extra;
                updateDiagnostics(presentationView.stateDescription());
                if (isRalroDorManagedShell()) {
                    PlayerRuntimeStatus.error(this, "pptx-media-error:" + what + "/" + extra);
                }
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (IOException error) {
            mediaStatus = "error:io";
            updateDiagnostics(presentationView.stateDescription());
            if (isRalroDorManagedShell()) {
                PlayerRuntimeStatus.error(this, "pptx-media-error:" + concise(error));
            }
        }
    }

    private boolean handleExistingPptxMediaCommand(
            File file, PptxPresentation.ActionType actionType) {
        // Returns false when there is no player or the request names a different file, so the
        // caller builds a new player.
        if (mediaPlayer == null || activeMediaFile == null
                || !activeMediaFile.equals(file)) {
            return false;
        }
        try {
            switch (actionType) {
                case MEDIA_PAUSE -> {
                    if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                    mediaStatus = "paused";
                }
                case MEDIA_STOP -> {
                    // Stop pauses and rewinds to 0 but keeps the prepared player for a later Play.
                    if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                    mediaStatus = "stopped";
                }
                case MEDIA_PLAY -> {
                    // Reuse the prepared player for the same media file.
                    enableMediaAudioForUserGesture();
                    if (!mediaPlayer.isPlaying()) mediaPlayer.start();
                    mediaStatus = "playing";
                }
                // Other action types toggle between playing and paused.
                default -> {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        mediaStatus = "paused";
                    } else {
                        enableMediaAudioForUserGesture();
                        mediaPlayer.start();
                        mediaStatus = "playing";
                    }
                }
            }
            updateDiagnostics(presentationView.stateDescription());
            return true;
        } catch (IllegalStateException error) {
            // The player may be mid-transition; report the failure without
            // leaving the presentation.
            failPptxMedia("pptx-media-command-state");
            // Still returns true after a failure, so the caller does not build a second player for
            // the same command.
            return true;
        }
    }

    @Override
    public void onRenderError(String state) {
        pptxState = state;
        updateDiagnostics(state);
        if (isRalroDorManagedShell()) {
            PlayerRuntimeStatus.error(this, state);
        }
    }

    @Override
    public void onSwipeNavigate(boolean forward) {
        // Swipes from the presentation view take the same path as the nav-bar buttons.
        if (forward) navigateContentForward();
        else navigateContentBack();
    }

    private void failPptxMedia(String reason) {
        // Marks the embedded media as failed without leaving the presentation.
        mediaStatus = "error";
        updateDiagnostics(presentationView.stateDescription());
        if (isRalroDorManagedShell()) {
            PlayerRuntimeStatus.error(this, reason);
        }
    }

    private void installMediaControls() {
        // Nothing is built without a player. The controls are built once per player, because
        // stopMedia removes them and clears the field.
        if (mediaPlayer == null) return;
        if (mediaControls != null) return;
        mediaControls = new LinearLayout(this);
        mediaControls.setOrientation(LinearLayout.HORIZONTAL);
        mediaControls.setGravity(Gravity.CENTER);
        mediaControls.setPadding(dp(6), dp(6), dp(6), dp(6));
        mediaControls.setBackgroundColor(Color.argb(210, 0, 0, 0));
        Button pause = controlButton(
                mediaPlayer.isPlaying() ? "Pause" : "Play", R.id.media_pause);
        pause.setOnClickListener(view -> toggleMedia(pause));
        Button replay = controlButton("Replay", R.id.media_replay);
        replay.setOnClickListener(view -> replayMedia());
        Button seek = controlButton("+2 sec", R.id.media_seek);
        seek.setOnClickListener(view -> seekMedia());
        mediaControls.addView(pause);
        mediaControls.addView(replay);
        mediaControls.addView(seek);
        stage.addView(mediaControls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    private void toggleMedia(Button pause) {
        // For direct bundle videos, toggling also updates bundleStatus, and starting restarts the
        // 450 ms playback window. Audio is unmuted before starting.
        if (mediaPlayer == null) return;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaStatus = "paused";
                if (isDirectBundleVideo()) bundleStatus = "ready";
                pause.setText("Play");
            } else {
                enableMediaAudioForUserGesture();
                mediaPlayer.start();
                if (isDirectBundleVideo()) {
                    bundleVideoStartedAt = SystemClock.uptimeMillis();
                }
                mediaStatus = isMediaMuted() ? "playing-muted" : "playing";
                if (isDirectBundleVideo()) bundleStatus = "playing";
                pause.setText("Pause");
            }
            updateDiagnostics(presentationView.stateDescription());
        } catch (IllegalStateException error) {
            mediaStatus = "error:state";
            updateDiagnostics(presentationView.stateDescription());
        }
    }

    private void replayMedia() {
        // Replay rewinds to 0, unmutes and starts, restarting the playback window for bundle
        // videos.
        if (mediaPlayer == null) return;
        try {
            enableMediaAudioForUserGesture();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            if (isDirectBundleVideo()) {
                bundleVideoStartedAt = SystemClock.uptimeMillis();
            }
            mediaStatus = isMediaMuted() ? "playing-muted" : "playing";
            if (isDirectBundleVideo()) bundleStatus = "playing";
            updateDiagnostics(presentationView.stateDescription());
        } catch (IllegalStateException error) {
            mediaStatus = "error:state";
            updateDiagnostics(presentationView.stateDescription());
        }
    }

    private void seekMedia() {
        if (mediaPlayer == null) return;
        try {
            // Seeks 2000 ms ahead, capped at the duration. For example, 9000 ms into a 10000 ms
            // clip seeks to 10000. A negative duration counts as 0, so the target becomes 0.
            int duration = Math.max(0, mediaPlayer.getDuration());
            mediaPlayer.seekTo(Math.min(duration,
                    mediaPlayer.getCurrentPosition() + 2_000));
            updateDiagnostics(presentationView.stateDescription());
        } catch (IllegalStateException error) {
            mediaStatus = "error:state";
            updateDiagnostics(presentationView.stateDescription());
        }
    }

    private boolean isDirectBundleVideo() {
        return bundleMode && bundleItem != null
                && bundleItem.type == ContentBundle.Type.VIDEO;
    }

    private boolean isMediaMuted() {
        return mediaMutedUntilUserGesture;
    }

    private void enableMediaAudioForUserGesture() {
        // Unmutes only when muted and the MUTE_AUDIO mutation is off. The flag is then cleared so
        // unmuting happens once.
        if (mediaPlayer == null || !mediaMutedUntilUserGesture
                || mutation == PptxPresentationView.TestMutation.MUTE_AUDIO) return;
        try {
            mediaPlayer.setVolume(1f, 1f);
            mediaMutedUntilUserGesture = false;
        } catch (IllegalStateException ignored) {
        }
    }

    private Button controlButton(String label, int id) {
        // Shared button style. The resource id lets the buttons be found by id.
        Button button = new Button(this);
        button.setId(id);
        button.setText(label);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(255, 79, 0)));
        return button;
    }

    private void stopMedia() {
        if (mediaPlayer != null) {
            try {
                // The player is stopped, reset and released before its surface is released. Errors
                // from stopping a player in the wrong state are ignored.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            activeMediaFile = null;
        }
        if (mediaSurface != null) {
            mediaSurface.release();
            mediaSurface = null;
        }
        // Removes the video surface, poster and controls from whatever parent holds them.
        detachFromParent(videoSurfaceView);
        videoSurfaceView = null;
        detachFromParent(videoPosterView);
        videoPosterView = null;
        mediaMutedUntilUserGesture = false;
        detachFromParent(mediaControls);
        mediaControls = null;
        // Error and frozen states are kept across teardown, so diagnostics still show the last
        // failure.
        if (!"frozen-control".equals(mediaStatus)
                && !mediaStatus.startsWith("error")) {
            mediaStatus = "idle";
        }
    }

    private void destroyActiveWebView() {
        WebView web = activeWebView;
        // The field is cleared first, so callbacks that compare against activeWebView treat this
        // page as stale.
        activeWebView = null;
        if (web == null) return;
        try {
            // Teardown failures in the WebView must not take down the player.
            web.stopLoading();
            // A plain client replaces the status client, so remaining events no longer report. The
            // view is detached before it is destroyed.
            web.setWebViewClient(new WebViewClient());
            web.clearHistory();
            web.removeAllViews();
            detachFromParent(web);
            web.destroy();
        } catch (RuntimeException ignored) {
        }
    }

    private void cancelScheduledAdvance() {
        // Removes any pending timed advance so it cannot fire after an item change or onStop.
        if (scheduledAdvance != null) {
            uiHandler.removeCallbacks(scheduledAdvance);
            scheduledAdvance = null;
        }
    }

    private void scheduleBundleRenderTimeout(
            ContentBundle.Item item, long generation) {
        bundleRenderTimeout = () -> {
            // Fires only if the same item and generation are still showing and the status is still
            // loading or starting.
            if (!activityDestroyed && bundleItem == item
                    && bundleGeneration == generation
                    && ("loading".equals(bundleStatus)
                    || "starting".equals(bundleStatus))) {
                failBundleItem(
                        "album-item-render-timeout:" + item.id);
            }
        };
        // Report the item as failed if it has not rendered within 45 seconds.
        uiHandler.postDelayed(bundleRenderTimeout, 45_000L);
    }

    private void cancelBundleRenderTimeout() {
        if (bundleRenderTimeout != null) {
            uiHandler.removeCallbacks(bundleRenderTimeout);
            bundleRenderTimeout = null;
        }
    }

    private void failBundleItem(String reason) {
        // The failure reason also becomes mediaStatus, so diagnostics show it.
        cancelBundleRenderTimeout();
        bundleStatus = "error";
        mediaStatus = reason;
        updateDiagnostics(reason);
        if (isRalroDorManagedShell()) {
            PlayerRuntimeStatus.error(this, reason);
        }
    }

    private void updateDiagnostics(String state) {
        // Bundle items get a detailed status line. For PPTX items the state argument overrides
        // pptxState. Other content shows only the state and the media status.
        if (bundleMode && bundleItem != null) {
            String pptx = bundleItem.type == ContentBundle.Type.PPTX
                    ? "; pptx=" + (state == null ? pptxState : state) : "";
            diagnostics.setText("mode=bundle; item=" + bundleItem.id
                    + "; type=" + bundleItem.type.name().toLowerCase(Locale.US)
                    + "; status=" + bundleStatus
                    + "; fit=" + bundleItem.stretchMode.name().toLowerCase(Locale.US)
                    + "; orientation=" + bundleItem.orientation.name().toLowerCase(Locale.US)
                    + "; background=" + bundleItem.style.backgroundHex.toLowerCase(Locale.US)
                    + "; border=" + bundleItem.style.borderColorHex.toLowerCase(Locale.US)
                    + "; borderWidthDp=" + Math.round(bundleItem.style.borderWidthDp)
                    + "; durationMs=" + bundleItem.durationMs
                    + "; autoplay=" + bundleItem.autoplay
                    + "; audio=" + (bundleItem.autoplayAudio ? "audible" : "muted")
                    + "; advance=" + bundleAdvance
                    + pptx + "; media=" + mediaStatus);
        } else {
            diagnostics.setText((state == null ? "loading" : state)
                    + "; media=" + mediaStatus);
        }
    }

    private static void detachFromParent(View child) {
        // Does nothing for a null view or one that has no ViewGroup parent.
        if (child == null) return;
        ViewParent parent = child.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(child);
        }
    }

    /**
     * A new MATCH_PARENT params object on each call, so views never share params.
     */
    private FrameLayout.LayoutParams fullFrame() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected int dp(float dp) {
        // Rounds to whole pixels. For example, dp(8) at density 2.625 gives 21.
        return Math.round(dpFloat(dp));
    }

    /** Fractional dp so corner radii and border widths can retain sub-pixel
     *  precision. */
    private float dpFloat(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private static String concise(Exception error) {
        // Uses the trimmed message, or the exception's simple class name when the message is
        // missing or blank.
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName() : message.trim();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the activity is no longer visible, timers and media stop. The WebView stays alive.
        cancelScheduledAdvance();
        cancelBundleRenderTimeout();
        stopMedia();
    }

    @Override
    protected void onDestroy() {
        // The flag is set first, so callbacks that arrive during teardown return early. All posted
        // handler work is then removed.
        activityDestroyed = true;
        uiHandler.removeCallbacksAndMessages(null);
        cancelScheduledAdvance();
        cancelBundleRenderTimeout();
        destroyActiveWebView();
        // shutdownNow drops queued loader tasks and interrupts the running one.
        loader.shutdownNow();
        super.onDestroy();
    }

    /** Converts one-finger swipes on the rendered surface into content
     *  navigation; an additional pointer or a cancel ends the pending gesture. */
    private final class SurfaceSwipeNavListener implements View.OnTouchListener {
        private final SwipeNavGesture.Tracker tracker =
                new SwipeNavGesture.Tracker();

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false when swipes are disabled means this view receives none of
                    // the gesture's later events.
                    if (!swipeNavEnabled) return false;
                    tracker.down(event.getX(), event.getY(),
                            event.getEventTime());
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    tracker.additionalPointer();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    tracker.cancel();
                    return true;
                case MotionEvent.ACTION_UP:
                    // The tracker decides from the end point and time, using the display density
                    // to scale its thresholds. Any other action is consumed.
                    SwipeNavGesture.Outcome outcome = tracker.up(swipeNavEnabled,
                            event.getX(), event.getY(), event.getEventTime(),
                            getResources().getDisplayMetrics().density);
                    if (outcome == SwipeNavGesture.Outcome.FORWARD) {
                        navigateContentForward();
                    } else if (outcome == SwipeNavGesture.Outcome.BACK) {
                        navigateContentBack();
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
