/*
 * Foreground service that keeps the game process running with an ongoing low-importance
 * notification and a partial wake lock while the game is minimized. GameActivity calls keep() when
 * it pauses and release() when it resumes or is destroyed; the static wanted and foreground flags
 * let release() and a start that is still pending agree on the outcome. onStartCommand always
 * enters the foreground first and then stops at once if wanted was cleared in the meantime, and
 * onDestroy resets foreground and releases the wake lock.
 */
package br.com.prinelin.mobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public final class GameSessionService extends Service {
    static final String CHANNEL = "armageddon-session";
    static final int ID = 1401;
    private PowerManager.WakeLock wake;
    /**
     * wanted is the source of truth: a start that arrives after release() enters the foreground,
     * as Android requires, and stops at once.
     */
    private static volatile boolean wanted = false;
    /**
     * True once a start has called startForeground. Android kills the app when a service started
     * with startForegroundService is stopped before that, so release() leaves a pending start to
     * enter the foreground and then stop itself.
     */
    private static volatile boolean foreground = false;

    /**
     * If startForegroundService throws, wanted is cleared so no later start of this service treats
     * the session as wanted.
     */
    static void keep(Activity activity) {
        wanted = true;
        try {
            activity.startForegroundService(new Intent(activity, GameSessionService.class));
        } catch (RuntimeException stop) {
            wanted = false;
        }
    }

    /**
     * Before the first startForeground this only clears wanted; the start that is still pending
     * sees that and stops itself in onStartCommand.
     */
    static void release(Context context) {
        wanted = false;
        if (foreground) context.stopService(new Intent(context, GameSessionService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "Sessão do jogo", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Mantém sua sessão enquanto o jogo está minimizado");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        // Tapping the notification opens LauncherActivity, which sends a running GameActivity back
        // to the front.
        PendingIntent open = PendingIntent.getActivity(
            this, ID, new Intent(this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle("Armageddon em segundo plano")
            .setContentText("Toque para voltar ao jogo")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build();
        startForeground(ID, notification);
        foreground = true;
        if (!wanted) { stopSelf(); return START_NOT_STICKY; }
        // The null check makes a repeated start reuse the lock already held instead of acquiring a
        // second one.
        if (wake == null) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Armageddon:session");
            wake.acquire();
        }
        return START_NOT_STICKY;
    }

    /**
     * Removing the task from recents ends the session service as well.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { stopSelf(); }

    @Override public void onDestroy() {
        foreground = false;
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
