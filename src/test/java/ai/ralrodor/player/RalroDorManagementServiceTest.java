/*
 * Checks under Robolectric that the management service reports itself running once it is created
 * and started. While running it shows a foreground notification whose text is the guard
 * description string. Once destroyed it reports that it is no longer running. The service
 * controller drives create, start and destroy on the test thread, in that order.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.jalnotia.museumplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RalroDorManagementServiceTest {
    @Test
    public void theGuardRunsInTheForegroundUntilDestroyed() {
        // Start flags 0 and start id 1; the service is inspected only after both onCreate and
        // onStartCommand have run.
        ServiceController<RalroDorManagementService> controller =
                Robolectric.buildService(RalroDorManagementService.class).create().startCommand(0, 1);
        RalroDorManagementService service = controller.get();
        assertTrue(RalroDorManagementService.isRunning());
        // The shadow keeps the last notification passed to startForeground, so this shows what the
        // guard put on screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.foreground_guard_description),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // isRunning is static, so this check covers the service's teardown as well as its startup.
        controller.destroy();
        assertFalse(RalroDorManagementService.isRunning());
    }
}
