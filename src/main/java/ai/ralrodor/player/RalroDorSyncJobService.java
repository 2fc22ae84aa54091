package ai.ralrodor.player;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * The management watchdog: a persisted periodic job that restarts the guard service and, while
 * the guard is not running, runs a sync pass itself.
 */
public final class RalroDorSyncJobService extends JobService {
    /** The id DeviceDiagnostics reports as management_watchdog_job_id. */
    static final int JOB_ID = 4608586;

    /**
     * Arms the watchdog at the poll interval, raised to the platform's minimum period (15
     * minutes). A job already pending at that period is left as it is, so repeated calls do not
     * restart its clock. Never throws.
     */
    public static void schedule(Context context, int pollSeconds) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // pollSeconds 60 gives 60,000 ms, below the 900,000 ms minimum, so the period is
            // 900,000.
            long period = Math.max(JobInfo.getMinPeriodMillis(), TimeUnit.SECONDS.toMillis(pollSeconds));
            JobInfo pending = scheduler.getPendingJob(JOB_ID);
            // A different interval falls through, and schedule() replaces the job with the same
            // id.
            if (pending != null && pending.getIntervalMillis() == period) {
                return;
            }
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, RalroDorSyncJobService.class))
                    .setPeriodic(period)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        } catch (RuntimeException error) {
            RalroDorLog.warn("sync_job", "scheduled=false class=" + error.getClass().getSimpleName());
        }
    }

    public static boolean isScheduled(Context context) {
        try {
            return context.getSystemService(JobScheduler.class).getPendingJob(JOB_ID) != null;
        } catch (RuntimeException error) {
            return false;
        }
    }

    @Override public boolean onStartJob(JobParameters params) {
        // Tries the guard first; when it is up, the job has nothing left to do.
        RalroDorManagementService.ensureRunning(this);
        if (RalroDorManagementService.isRunning()) {
            return false;
        }
        // onStartJob runs on the main thread, so the pass runs on its own thread, and returning
        // true keeps the job alive until jobFinished.
        new Thread(() -> {
            RemoteSyncClient.syncOnce(this);
            jobFinished(params, false);
        }, "ralrodor-sync-job").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Not rescheduled; the next period runs the next pass.
        return false;
    }
}
