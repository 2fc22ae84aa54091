package ai.ralrodor.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.jalnotia.museumplayer.R;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The foreground guard: keeps a notification up and runs the poll loop on its own thread, one
 * {@link RemoteSyncClient#syncOnce} pass after another at the pace that pass returns. Each start
 * request wakes the loop for a pass right away.
 */
public final class RalroDorManagementService extends Service {
    private static final String CHANNEL_ID = "ralrodor_management";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Static, so the watchdog can ask. It is false until a foreground start succeeds and false
     * again after onDestroy.
     */
    private static volatile boolean running;

    /**
     * One permit per start request; it starts empty.
     */
    private final Semaphore wake = new Semaphore(0);
    private volatile boolean stopped;

    /** Starts the guard, or wakes its loop when it runs. Never throws. */
    public static void ensureRunning(Context context) {
        try {
            context.startForegroundService(new Intent(context, RalroDorManagementService.class));
        } catch (RuntimeException error) {
            RalroDorLog.warn("management_service", "started=false class=" + error.getClass().getSimpleName());
        }
    }

    public static boolean isRunning() {
        return running;
    }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.foreground_guard_description))
                .setOngoing(true)
                .build();
        try {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (RuntimeException error) {
            // The platform refused the foreground start; the watchdog job syncs meanwhile.
            RalroDorLog.warn("management_service", "foreground=false class=" + error.getClass().getSimpleName());
            // running stays false, so the watchdog job runs sync passes itself.
            stopped = true;
            stopSelf();
            return;
        }
        running = true;
        new Thread(this::pollLoop, "ralrodor-management").start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request cuts the loop's current wait short.
        wake.release();
        return START_STICKY;
    }

    /** The platform's daily limit for data-sync services ran out; the watchdog restarts the guard. */
    @Override public void onTimeout(int startId, int foregroundServiceType) {
        stopSelf();
    }

    @Override public void onDestroy() {
        stopped = true;
        running = false;
        // Wakes the loop from its wait so it sees stopped now; a pass already running finishes
        // first.
        wake.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    private void pollLoop() {
        while (!stopped) {
            // Requests from before this pass are covered by it. Requests that arrive during the
            // pass stay as permits and trigger another pass at once.
            wake.drainPermits();
            long delayMs = RemoteSyncClient.syncOnce(this);
            try {
                // Whether woken or timed out, the next pass runs unless the service stopped.
                wake.tryAcquire(delayMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                return;
            }
        }
    }
}
