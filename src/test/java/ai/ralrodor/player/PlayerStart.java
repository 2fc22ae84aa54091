/*
 * Every input comes from a player.* system property: the portal URL, which activity class to
 * build, the intent extras, device owner, the installed APK's signer, a boot broadcast, a pairing
 * code, the run length and the screenshot path. After setup, one second runs before any pairing
 * code is typed; the run then continues for player.seconds. Each pass of run starts the requested
 * services, runs each new pending job once, gives focus to the current activity, idles the main
 * looper for 20 ms and draws a frame.
 */
package ai.ralrodor.player;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host: Robolectric stands in for Android. It builds the player activity from
 * the manifest with the intent extras given as system properties, runs the main looper, the
 * services the app starts and the app's own threads for a number of seconds, then prints the texts
 * on screen, with a dialog that is showing, and saves a PNG of the screen. Not part of the default
 * test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = {HostWebView.class, HostDevicePolicy.class, HostPackageManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {
    // Each NAME is read from the property player.NAME and stored under the extra name held in the
    // field NAME_EXTRA of the standalone MainActivity; for example, player.REMOTE_URL fills the
    // extra named by REMOTE_URL_EXTRA.
    private static final String[] EXTRAS = {"PPTX_PATH", "BUNDLE_PATH", "BUNDLE_ASSET", "REMOTE_URL"};
    // Service controllers keyed by class name, so repeated starts go to the one instance already
    // created.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // One counter shared by all services, incremented for each onStartCommand.
    private int startId;
    // IDs of jobs already run; a pending job runs only the first time its ID is seen.
    private final Set<Integer> ranJobs = new HashSet<>();
    private ActivityController<? extends Activity> controller;
    // The activity that last received window focus; comparing it with controller.get() detects a
    // recreation.
    private Activity focused;
    private Bitmap frame;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        keystore.AndroidKeyStoreStandIn.install();
        String portal = System.getProperty("player.portal");
        // Placed under PORTAL_URL_KEY in the app's restrictions, the way a managed configuration
        // would supply it.
        if (portal != null) {
            Bundle restrictions = new Bundle();
            restrictions.putString(DevicePairingClient.PORTAL_URL_KEY, portal);
            shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        }
        // The value "standalone" picks the MainActivity from the other package; any other value,
        // or none, picks this package's MainActivity.
        boolean standalone = "standalone".equals(System.getProperty("player.activity"));
        Class<? extends Activity> type = standalone
                ? com.jalnotia.museumplayer.MainActivity.class : MainActivity.class;
        Intent intent = new Intent(app, type);
        for (String name : EXTRAS) {
            String value = System.getProperty("player." + name);
            if (value != null) {
                intent.putExtra(extraName(name), value);
            }
        }
        if (Boolean.getBoolean("player.deviceOwner")) {
            // What `dpm set-device-owner` does when a kiosk is provisioned.
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(DevicePolicyController.admin(app));
        }
        String installedApk = System.getProperty("player.installedApk");
        if (installedApk != null) {
            // The installed build's signer, which Android keeps from the APK it installed.
            PackageManager packages = app.getPackageManager();
            // The app's own package takes the signers that HostPackageManager reads from the given
            // APK's JAR signature.
            shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                    packages.getPackageArchiveInfo(installedApk, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        }
        if (Boolean.getBoolean("player.boot")) {
            // Sent only to the app's own package, before the activity is built.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        }
        controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        String code = System.getProperty("player.pairingCode");
        // One second runs first, so the pairing screen is up before the code is entered.
        run(1000);
        if (code != null) {
            EditText input = activity.findViewById(com.jalnotia.museumplayer.R.id.pairing_code_input);
            Button submit = activity.findViewById(com.jalnotia.museumplayer.R.id.pairing_submit_button);
            input.setText(code);
            submit.performClick();
        }
        // player.seconds defaults to 5, so a run with no settings lasts about 6 s including the
        // first second.
        run(Long.getLong("player.seconds", 5) * 1000);
        // Uses controller.get() rather than the local activity, which a content commit may have
        // replaced.
        printTexts(controller.get().getWindow().getDecorView());
        // Only the most recently created dialog is checked, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            printTexts(dialog.getWindow().getDecorView());
        }
        PlayerRuntimeStatus.Snapshot status = PlayerRuntimeStatus.snapshot();
        DeviceStateStore.Snapshot state = DeviceStateStore.snapshot(app);
        System.out.println("[player] " + status.rendererState + (status.currentItem.isEmpty() ? "" : " " + status.currentItem)
                + "; applied revision " + state.appliedRevision
                + (state.lastApplyError.isEmpty() ? "" : "; apply error " + state.lastApplyError));
        Bitmap bitmap = draw();
        File png = new File(System.getProperty("player.screenshot", "target/player-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    private static String extraName(String name) throws ReflectiveOperationException {
        // Reads a public static String constant by reflection; a name with no matching field
        // throws NoSuchFieldException.
        return (String) com.jalnotia.museumplayer.MainActivity.class.getField(name + "_EXTRA").get(null);
    }

    /**
     * Lets real time pass, running the main looper, drawing frames and starting the services the
     * app asked for (one instance per service, as Android keeps it).
     */
    private void run(long millis) throws InterruptedException {
        // Runs against a wall-clock deadline. Each pass moves the looper's clock by 20 ms while
        // real time moves by at least the 20 ms sleep, which gives the app's threads time to run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent service;
            // Every queued startService intent is handled before jobs are looked at.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
            }
            for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
                // add returns false for an ID already seen, so each job runs at most once however
                // long it stays pending.
                if (ranJobs.add(job.getId())) {
                    runJob(job);
                }
            }
            if (focused != controller.get()) {
                // The window on top gets input focus, also after a recreate.
                focused = controller.get();
                // Tells the current activity it has window focus.
                controller.windowFocusChanged(true);
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            draw();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // The intent must name an explicit component, whose class is loaded by name.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
            System.out.println("[host] service " + name);
        }
        // Starts are delivered with flags 0 and a fresh start ID each time.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs a scheduled job once, as the scheduler does when its constraints are first met. */
    @SuppressWarnings("unchecked")
    private static void runJob(JobInfo job) {
        System.out.println("[host] job " + job.getId() + " " + job.getService().getClassName());
        try {
            JobService service = Robolectric.buildService(
                    (Class<? extends JobService>) Class.forName(job.getService().getClassName())).create().get();
            // The parameters carry only the job's ID and extras; the return value of onStartJob is
            // ignored.
            service.onStartJob(new JobParameters(null, "", job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Bitmap draw() {
        // The activity may have been recreated, as a commit of new content does.
        View screen = controller.get().getWindow().getDecorView();
        // Each side is kept at least 1, because createBitmap rejects 0; before layout the decor
        // view measures 0 by 0.
        int width = Math.max(1, screen.getWidth());
        int height = Math.max(1, screen.getHeight());
        // One frame buffer is reused for every frame of the same size.
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Cleared to transparent, so nothing from the previous frame shows through.
        frame.eraseColor(0);
        screen.draw(new Canvas(frame));
        return frame;
    }

    // Hidden views are skipped along with their whole subtree. WebViews print their recorded URL
    // and non-empty TextViews, buttons included, print their text, depth first in child order.
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("[web] " + ((WebView) view).getUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[text] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
