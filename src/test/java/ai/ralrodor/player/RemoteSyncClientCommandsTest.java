/*
 * Drives operator commands and diagnostics requests end to end. A command or request is queued on
 * the portal, one sync pass fetches and handles it, and the test reads back what the device posted
 * under screen-1. Setup installs the test key store, points the device at the portal and pairs it,
 * so every test starts paired. Commands that touch the UI run their pass on a worker thread while
 * the main looper is pumped. The policy, already-serviced and diagnostics checks call the pass
 * directly on the test thread.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalnotia.museumplayer.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;
import portal.ManagementPortalStandIn;

/** Operator commands and diagnostics requests from the portal stand-in, through the sync pass. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSyncClientCommandsTest {
    /**
     * The Robolectric application, used for preferences, assets and the state store.
     */
    private Application context;
    /**
     * Local portal server, started fresh in each setUp and stopped in tearDown.
     */
    private ManagementPortalStandIn portal;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        portal = ManagementPortalStandIn.start(0);
        DevicePairingClientTest.pointAt(context, portal.baseUrl());
        // pair returns null when pairing succeeds; every later lookup assumes the device is
        // registered as screen-1.
        assertNull(DevicePairingClientTest.pair(context, portal.mintPairingCode()));
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /**
     * A three-slide deck from the app's assets is served and synced first, so the shell already
     * shows a presentation at slide 1 when commands arrive.
     */
    @Test
    public void navTapAndScreenshotReachTheLiveShell() throws Exception {
        try (InputStream deck = context.getAssets().open("museum-tour.pptx")) {
            portal.putFile("tour.pptx", deck.readAllBytes());
        }
        portal.setContent("{\"type\":\"pptx\",\"file\":\"tour.pptx\"}");
        RemoteSyncClient.syncOnce(context);
        MainActivity shell = MainActivityTest.start();
        TextView diagnostics = shell.findViewById(R.id.diagnostics);
        // The shell loads the deck asynchronously, so the test waits until diagnostics reports
        // slide 1 of 3.
        MainActivityTest.await(() -> diagnostics.getText().toString().contains("index=1/3"));

        String nav = portal.queueCommand("{\"kind\":\"nav\",\"direction\":\"forward\"}");
        // The nav result detail echoes kind and direction, and the shell's diagnostics move from
        // slide 1 to slide 2 of 3.
        assertEquals("nav:forward", syncOnWorker(nav).getString("detail"));
        assertTrue(diagnostics.getText().toString(), diagnostics.getText().toString().contains("index=2/3"));

        // MotionEvent.obtain copies each event, because dispatched events are recycled after the
        // listener returns.
        List<MotionEvent> touches = new ArrayList<>();
        View probe = new View(shell);
        probe.setOnTouchListener((view, event) -> touches.add(MotionEvent.obtain(event)));
        // The probe covers the whole window on top of the content, so it receives the injected
        // tap.
        shell.addContentView(probe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MainActivityTest.idle();
        // The tap at (30, 40) yields exactly two events, ending in ACTION_UP, and the first
        // carries those raw coordinates to within half a pixel.
        assertTrue(syncOnWorker(portal.queueCommand("{\"kind\":\"tap\",\"x\":30,\"y\":40}")).getBoolean("ok"));
        assertEquals(2, touches.size());
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(30f, touches.get(0).getRawX(), 0.5f);
        assertEquals(40f, touches.get(0).getRawY(), 0.5f);

        String screenshot = portal.queueCommand("{\"kind\":\"screenshot\"}");
        JSONObject result = syncOnWorker(screenshot);
        assertTrue(result.toString(), result.getBoolean("ok"));
        View decor = shell.getWindow().getDecorView();
        // The portal records a screenshot upload as a saved file path and a WIDTHxHEIGHT size,
        // separated by a space.
        String[] saved = portal.received("screen-1", "screenshot " + screenshot).split(" ");
        assertEquals(decor.getWidth() + "x" + decor.getHeight(), saved[1]);
        // Decoding with ImageIO proves the saved bytes are a real image whose size matches the
        // decor view, not just the reported size.
        BufferedImage image = ImageIO.read(new File(saved[0]));
        assertNotNull(image);
        assertEquals(decor.getWidth(), image.getWidth());
        assertEquals(decor.getHeight(), image.getHeight());
    }

    /**
     * While policy disables remote control, the pass neither runs nor answers the command, and the
     * serviced command id stays empty.
     */
    @Test
    public void aCommandRunsOnlyWhenAllowedAndNew() throws Exception {
        portal.setPolicy("{\"remoteControlEnabled\":false}");
        String first = portal.queueCommand("{\"kind\":\"nav\",\"direction\":\"home\"}");
        RemoteSyncClient.syncOnce(context);
        assertNull(portal.received("screen-1", "command-result " + first));
        assertEquals("", DeviceStateStore.snapshot(context).remoteCommandId);

        portal.setPolicy("{}");
        // Remote control is allowed again, but the id is already marked serviced at time 1, so the
        // command stays unanswered.
        DeviceStateStore.markRemoteCommandServiced(context, first, 1L);
        RemoteSyncClient.syncOnce(context);
        assertNull(portal.received("screen-1", "command-result " + first));

        // A new one runs; its failure is the result.
        String second = portal.queueCommand("{\"kind\":\"tap\",\"x\":65000,\"y\":65000}");
        // Coordinates 65000,65000 lie outside the window.
        RemoteSyncClient.syncOnce(context);
        JSONObject result = new JSONObject(portal.received("screen-1", "command-result " + second));
        assertFalse(result.getBoolean("ok"));
        // The failure detail starts with the kind and coordinates followed by "failed: ", and the
        // command still counts as serviced.
        assertTrue(result.getString("detail"), result.getString("detail").startsWith("tap:65000,65000 failed: "));
        assertEquals(second, DeviceStateStore.snapshot(context).remoteCommandId);
    }

    /**
     * The diagnostics report echoes the request id and must not contain the stored device token
     * anywhere in its text.
     */
    @Test
    public void aDiagnosticsRequestUploadsOnceWithoutTheToken() throws Exception {
        String request = portal.requestDiagnostics();
        RemoteSyncClient.syncOnce(context);
        String report = portal.received("screen-1", "diagnostics");
        assertEquals(request, new JSONObject(report).getString("requestId"));
        assertFalse(report.contains(DeviceStateStore.snapshot(context).token));

        // Past the request spacing, the same id is not answered again.
        context.getSharedPreferences("ralrodor_device_state_v1", Context.MODE_PRIVATE).edit()
                .putLong("diagnostics_attempt_ms", 1L).commit();
        // assertSame shows the portal still holds the very same report object, so no second upload
        // replaced it.
        RemoteSyncClient.syncOnce(context);
        assertSame(report, portal.received("screen-1", "diagnostics"));
    }

    /** Runs a pass on a worker, as the service does, while the main looper runs; returns the command's result. */
    private JSONObject syncOnWorker(String commandId) throws Exception {
        // The previous command's spacing is moved into the past.
        context.getSharedPreferences("ralrodor_device_state_v1", Context.MODE_PRIVATE).edit()
                .putLong("remote_command_attempt_ms", 0L).commit();
        // The worker runs the pass while await keeps the main looper turning until the worker
        // ends, so UI work the pass hands to the main thread can finish.
        Thread worker = new Thread(() -> RemoteSyncClient.syncOnce(context));
        worker.start();
        MainActivityTest.await(() -> !worker.isAlive());
        // The result is read from what the portal stored for this command id under screen-1.
        return new JSONObject(portal.received("screen-1", "command-result " + commandId));
    }
}
