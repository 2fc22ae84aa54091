/*
 * Checks with Robolectric that a boot-completed broadcast to BootReceiver leaves the
 * RalroDorSyncJobService job pending and persisted and starts RalroDorManagementService. It then
 * checks that a later schedule call with a longer poll changes that job's period.
 */
package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootArmsTheWatchdogJobAndStartsTheGuardService() {
        Application context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);

        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        JobInfo job = scheduler.getPendingJob(RalroDorSyncJobService.JOB_ID);
        assertTrue(job.isPersisted());
        assertEquals(RalroDorSyncJobService.class.getName(), job.getService().getClassName());
        // Right after boot, the period equals the platform minimum for periodic jobs, the shortest
        // interval JobScheduler accepts.
        assertEquals(JobInfo.getMinPeriodMillis(), job.getIntervalMillis());
        assertTrue(RalroDorSyncJobService.isScheduled(context));
        // getNextStartedService returns the first service start Robolectric recorded, so boot
        // itself must have started the management service.
        assertEquals(RalroDorManagementService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());

        // A slower poll than the platform minimum re-arms the watchdog at that pace.
        RalroDorSyncJobService.schedule(context, 3600);
        // 3600 seconds is 3,600,000 ms, above the platform minimum, so the job pending under the
        // same JOB_ID now runs hourly.
        assertEquals(TimeUnit.HOURS.toMillis(1),
                scheduler.getPendingJob(RalroDorSyncJobService.JOB_ID).getIntervalMillis());
    }
}
