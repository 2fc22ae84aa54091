package ai.ralrodor.player;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnotia.museumplayer.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The managed player: the content player under the class name that takes its managed path, joined
 * to the kiosk policy, the crash-loop guard, remote control and maintenance mode.
 *
 * <p>Maintenance mode opens with ten taps in the top-right corner and the technician PIN; the
 * session releases the kiosk lock (and, with root, the disabled packages) until the technician
 * relocks or the session times out.
 */
public class MainActivity extends com.jalnotia.museumplayer.MainActivity {
    /**
     * Static, so it outlives recreate(): only the first onCreate in a process sees the
     * compareAndSet succeed.
     */
    private static final AtomicBoolean PROCESS_STARTED = new AtomicBoolean();
    /** Runs the PIN check and the su-backed lockdown calls in order, off the main thread. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ralrodor-maintenance");
        thread.setDaemon(true);
        return thread;
    });
    /** What the running session's release found; null until that run finishes. */
    private static volatile MaintenanceReleaseReport releaseReport;
    /** A session was begun and its end not yet handled; main thread only. */
    private static boolean sessionOpen;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CornerTapGestureDetector cornerTaps = new CornerTapGestureDetector();
    private final Runnable sessionCheck = this::syncMaintenance;
    private CornerTapFeedbackView cornerFeedback;
    private LinearLayout pinOverlay;
    private EditText pinInput;
    private Button pinSubmit;
    private TextView pinStatus;
    private LinearLayout maintenancePanel;
    private TextView maintenanceBanner;
    private boolean touchEnabled = true;
    private boolean gestureGated;
    private boolean uiFocusReported;
    /**
     * The fallback choice the content was loaded with; a committed change to it forces recreate().
     */
    private boolean loadedFallback;

    /**
     * A committed desired state: re-apply the policy, and reload unless the content and the
     * fallback choice are the same.
     */
    private final BroadcastReceiver commitReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            DeviceStateStore.Snapshot snapshot = DeviceStateStore.snapshot(MainActivity.this);
            // The policy is applied before the reload decision. rebindIfSameContent runs only when
            // the fallback choice is unchanged.
            applyPolicy(snapshot);
            if (snapshot.playbackFallback != loadedFallback
                    || !PlayerRuntimeStatus.rebindIfSameContent(MainActivity.this, snapshot)) {
                // On this path the unlock message is not shown.
                recreate();
                return;
            }
            String unlockMessage = intent.getStringExtra(RemoteSyncClient.EXTRA_UNLOCK_MESSAGE);
            if (unlockMessage != null) {
                // The unlock dialog after a revocation: what the player could hand back.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(unlockMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Counted before the content loads, so a start that crashes while loading still counts.
        boolean processStart = PROCESS_STARTED.compareAndSet(false, true);
        // Runs before super.onCreate, once per process, not once per recreate.
        if (processStart) CrashLoopGuard.onProcessStart(this);
        super.onCreate(savedInstanceState);
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(this);
        loadedFallback = state.playbackFallback;
        // Sync runs whenever the player starts.
        RalroDorManagementService.ensureRunning(this);
        // A session does not outlive its process, so packages released by one are restored now.
        if (processStart) restorePendingRelease(state.enrollmentRevoked);
        cornerFeedback = new CornerTapFeedbackView(this);
        addContentView(cornerFeedback, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Views added later draw on top, so the PIN overlay covers the banner.
        installMaintenanceBanner();
        installPinOverlay();
        // Not exported, so only broadcasts from this app can trigger a reload.
        registerReceiver(commitReceiver,
                new IntentFilter(RemoteSyncClient.ACTION_DESIRED_STATE_COMMITTED),
                RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlayerRuntimeStatus.activityVisible(true);
        RemoteControlSurface.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lock task can only start while the activity is in the foreground.
        applyPolicy(DeviceStateStore.snapshot(this));
        syncMaintenance();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reported once per activity instance; a recreated activity reports again.
        if (!hasFocus || uiFocusReported) return;
        uiFocusReported = true;
        PlayerRuntimeStatus.uiFocusConfirmed();
        CrashLoopGuard.onUiFocused(this);
    }

    @Override
    protected void onStop() {
        RemoteControlSurface.unbind(this);
        PlayerRuntimeStatus.activityVisible(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops a pending session check from running on a destroyed
        // activity.
        unregisterReceiver(commitReceiver);
        handler.removeCallbacks(sessionCheck);
        PlayerRuntimeStatus.unbind(this);
        super.onDestroy();
    }

    /**
     * Corner taps are read before the touch gate, since only maintenance lifts the gate. The gate
     * decides once per gesture and spares the PIN overlay, the on-screen nav bar and remote taps.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean injected = RemoteControlSurface.isInjectedTouch();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Remote-injected taps are not counted as visitor interaction.
            if (!injected) ApkSelfUpdater.noteVisitorInteraction();
            // Stamped on every touch down, whether the gesture is gated or not.
            MaintenancePinController.touchSession(SystemClock.elapsedRealtime());
            readCornerTap(event);
            // Decided only on ACTION_DOWN; the move and up events follow that decision, so a
            // gesture is never half-delivered.
            gestureGated = !touchEnabled && !injected
                    && pinOverlay.getVisibility() != View.VISIBLE
                    && !isInsideTouchNavBar(event.getRawX(), event.getRawY());
        }
        // Consuming the event keeps it from the content.
        if (gestureGated) return true;
        return super.dispatchTouchEvent(event);
    }

    /** Remote NAV commands take the same routes as the on-screen nav bar. */
    void performRemoteNavigation(RemoteCommand.Direction direction) {
        switch (direction) {
            case FORWARD -> navigateContentForward();
            case BACK -> navigateContentBack();
            case HOME -> navigateContentHome();
        }
    }

    private void applyPolicy(DeviceStateStore.Snapshot snapshot) {
        DeviceStateStore.Policy policy = snapshot.policy;
        setTouchNavBarVisible(policy.touchNavEnabled);
        setSystemNavButtonsVisible(policy.systemNavEnabled);
        setSwipeNavEnabled(policy.swipeNavEnabled);
        touchEnabled = policy.touchEnabled;
        DevicePolicyController.Verification verification = DevicePolicyController.apply(this, snapshot);
        // Root is tried only when the kiosk is locked, HOME does not already match and device
        // owner is not held.
        if (policy.kioskLocked && !verification.homePolicyMatches && !DevicePolicyController.isDeviceOwner(this)) {
            // Without device owner, a box with root still gives HOME to the kiosk.
            Context app = getApplicationContext();
            String own = getPackageName();
            WORKER.execute(() -> {
                // The su-backed calls run on the worker, off the main thread.
                if (RootPackageLockdown.canElevate(app)) RootPackageLockdown.claimHomeIfRootAvailable(own);
            });
        }
    }

    private void readCornerTap(MotionEvent event) {
        View decor = getWindow().getDecorView();
        boolean complete = cornerTaps.onTouchDown(event.getX(), event.getY(), event.getEventTime(),
                decor.getWidth(), decor.getHeight(), getResources().getDisplayMetrics().density);
        // The completing tap resets the streak, so it is shown as the full count.
        int streak = complete ? CornerTapGestureDetector.REQUIRED_TAPS : cornerTaps.streak();
        if (streak > 0) {
            cornerFeedback.pulse(event.getRawX(), event.getRawY(), streak,
                    CornerTapGestureDetector.REQUIRED_TAPS);
        }
        // A completed streak during an active session only pulses; the PIN overlay stays closed.
        if (complete && !MaintenancePinController.isMaintenanceModeActive()) {
            pinInput.setText("");
            pinStatus.setText("");
            pinSubmit.setEnabled(true);
            pinOverlay.setVisibility(View.VISIBLE);
            pinInput.requestFocus();
        }
    }

    private void submitPin() {
        String pin = pinInput.getText() == null ? "" : pinInput.getText().toString().trim();
        // Disabled until the verdict arrives, so only one check runs per press.
        pinSubmit.setEnabled(false);
        pinStatus.setText("Checking…");
        Context app = getApplicationContext();
        WORKER.execute(() -> {
            MaintenancePinController.Verdict verdict = MaintenancePinController.verify(app, pin);
            runOnUiThread(() -> {
                // A verdict that arrives after the activity is destroyed is dropped.
                if (!isDestroyed()) onVerdict(verdict);
            });
        });
    }

    private void onVerdict(MaintenancePinController.Verdict verdict) {
        pinSubmit.setEnabled(true);
        pinInput.setText("");
        switch (verdict.result) {
            case OK -> {
                pinOverlay.setVisibility(View.GONE);
                beginMaintenance();
            }
            case WRONG_PIN -> pinStatus.setText("Wrong PIN.");
            case LOCKED_OUT -> pinStatus.setText("Too many wrong PINs. Try again in "
                    + Math.max(1, (verdict.lockoutRemainingMs + 59_999) / 60_000) + " min.");
            case NOT_CONFIGURED -> pinStatus.setText(
                    "No maintenance PIN is set for this screen. Set one in the RalroDor portal.");
        }
    }

    /** Starts the session, which releases the kiosk lock, then releases disabled packages. */
    private void beginMaintenance() {
        // Cleared first, so the banner shows the pending text until this session's release
        // finishes.
        releaseReport = null;
        sessionOpen = true;
        MaintenancePinController.beginSession(SystemClock.elapsedRealtime());
        RalroDorLog.info("maintenance", "session=begin");
        // Applied after beginSession, so the reapplied policy sees the open session.
        applyPolicy(DeviceStateStore.snapshot(this));
        syncMaintenance();
        Context app = getApplicationContext();
        String own = getPackageName();
        WORKER.execute(() -> {
            boolean elevated = RootPackageLockdown.canElevate(app);
            List<String> released = elevated
                    ? RootPackageLockdown.releaseDisabledPackages(own)
                    : Collections.emptyList();
            // Recorded so that relock, or the next process start, disables them again.
            if (!released.isEmpty()) RootPackageLockdown.persistReleased(app, released);
            releaseReport = MaintenanceReleaseReport.of(elevated,
                    RootPackageLockdown.observeDisabledLockdownTargets(app), released);
            runOnUiThread(() -> {
                if (!isDestroyed()) syncMaintenance();
            });
        });
    }

    /** Shows the banner while a session runs; once it has ended (relock or timeout), locks again. */
    private void syncMaintenance() {
        // Removed first, so at most one check is ever pending.
        handler.removeCallbacks(sessionCheck);
        if (MaintenancePinController.isMaintenanceModeActive()) {
            MaintenanceReleaseReport report = releaseReport;
            String text = report == null
                    ? "Maintenance Mode Active\n" + MaintenanceReleaseReport.pendingBody()
                    : report.title + "\n" + report.body;
            if (DeviceStateStore.snapshot(this).maintenancePinIsDefault) {
                text += "\n" + MaintenancePinFloor.badge();
            }
            maintenanceBanner.setText(text);
            maintenancePanel.setVisibility(View.VISIBLE);
            long remaining = MaintenancePinController.sessionRemainingMs(SystemClock.elapsedRealtime());
            // At least one second between checks, so a session at or past expiry does not re-post
            // immediately.
            handler.postDelayed(sessionCheck, Math.max(1_000L, remaining));
            return;
        }
        maintenancePanel.setVisibility(View.GONE);
        // The flag makes the end-of-session work run once, however often this method runs.
        if (sessionOpen) {
            sessionOpen = false;
            releaseReport = null;
            DeviceStateStore.Snapshot snapshot = DeviceStateStore.snapshot(this);
            applyPolicy(snapshot);
            RalroDorLog.info("maintenance", "session=end reason="
                    + MaintenancePinController.lastSessionEnd());
            // Queued after applyPolicy has put the lock back.
            restorePendingRelease(snapshot.enrollmentRevoked);
        }
    }

    private void restorePendingRelease(boolean enrollmentRevoked) {
        Context app = getApplicationContext();
        WORKER.execute(() -> RootPackageLockdown.restoreAnyPendingRelease(app, enrollmentRevoked));
    }

    private void installMaintenanceBanner() {
        maintenancePanel = new LinearLayout(this);
        maintenancePanel.setOrientation(LinearLayout.VERTICAL);
        maintenancePanel.setPadding(dp(14), dp(10), dp(14), dp(10));
        maintenancePanel.setBackgroundColor(Color.rgb(255, 193, 7));
        maintenancePanel.setVisibility(View.GONE);
        maintenanceBanner = new TextView(this);
        maintenanceBanner.setId(R.id.maintenance_mode_banner);
        maintenanceBanner.setTextColor(Color.BLACK);
        maintenanceBanner.setTextSize(14);
        Button relock = new Button(this);
        relock.setId(R.id.maintenance_relock_button);
        relock.setText("Re-lock");
        relock.setOnClickListener(view -> {
            MaintenancePinController.endSession(MaintenancePinController.SessionEnd.TECHNICIAN_RELOCK);
            syncMaintenance();
        });
        maintenancePanel.addView(maintenanceBanner);
        maintenancePanel.addView(relock, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addContentView(maintenancePanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private void installPinOverlay() {
        pinOverlay = new LinearLayout(this);
        pinOverlay.setId(R.id.maintenance_pin_overlay);
        pinOverlay.setOrientation(LinearLayout.VERTICAL);
        pinOverlay.setGravity(Gravity.CENTER);
        pinOverlay.setBackgroundColor(Color.argb(235, 0, 0, 0));
        // Clickable, so touches stop here instead of reaching the content behind.
        pinOverlay.setClickable(true);
        pinOverlay.setVisibility(View.GONE);
        TextView title = new TextView(this);
        title.setText("Maintenance PIN");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        pinInput = new EditText(this);
        pinInput.setId(R.id.maintenance_pin_input);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setGravity(Gravity.CENTER);
        pinInput.setTextColor(Color.WHITE);
        pinInput.setBackgroundColor(Color.argb(70, 255, 255, 255));
        pinSubmit = new Button(this);
        pinSubmit.setId(R.id.maintenance_pin_submit);
        pinSubmit.setText("Unlock");
        pinSubmit.setOnClickListener(view -> submitPin());
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(view -> pinOverlay.setVisibility(View.GONE));
        pinStatus = new TextView(this);
        pinStatus.setTextColor(Color.rgb(255, 205, 160));
        pinStatus.setGravity(Gravity.CENTER);
        pinStatus.setPadding(0, dp(10), 0, 0);
        pinOverlay.addView(title);
        pinOverlay.addView(pinInput, new LinearLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.WRAP_CONTENT));
        pinOverlay.addView(pinSubmit, new LinearLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.WRAP_CONTENT));
        pinOverlay.addView(cancel, new LinearLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.WRAP_CONTENT));
        pinOverlay.addView(pinStatus);
        addContentView(pinOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
