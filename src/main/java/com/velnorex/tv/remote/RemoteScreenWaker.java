package com.velnorex.tv.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velnorex.tv.R;
import com.velnorex.tv.core.EventoPushDispatcher;

/**
 * Despierta la TV y trae la app al frente cuando llega un comando del control
 * remoto con la pantalla apagada o la app fuera de primer plano.
 *
 * <p>La pantalla se enciende con un wake lock
 * {@link PowerManager#FULL_WAKE_LOCK} combinado con
 * {@link PowerManager#ACQUIRE_CAUSES_WAKEUP} y
 * {@link PowerManager#ON_AFTER_RELEASE}.</p>
 *
 * <p>Si no hay Activity en primer plano, se publica una notificación con
 * <b>full-screen intent</b> que abre {@link RemoteWakeActivity}.</p>
 *
 * <p>El wake es mejor-esfuerzo: cualquier fallo se loguea y no corta el
 * procesamiento del comando.</p>
 */
public final class RemoteScreenWaker {

    private static final String TAG = "PDRemoteWaker";

    /** Cuánto mantenemos la pantalla encendida tras un comando remoto. */
    private static final long SCREEN_HOLD_MS = 2 * 60 * 1000L;

    /** Anti-spam: los comandos llegan en ráfaga (cada tecla = un mensaje);
     *  no re-disparamos el full-screen intent más seguido que esto. El
     *  {@link #acquireScreenLock} sí se repite (acquire sobre un lock que ya
     *  se tiene sólo resetea el timeout). */
    private static final long THROTTLE_MS = 2500L;

    private static final String CHANNEL_ID = "play_digital_remote_wake";
    private static final int WAKE_NOTIF_ID = 0xF00D;

    /** Uptime del último full-screen wake (0 = nunca). */
    private static long lastWakeAt = 0L;
    /** Wake lock de pantalla compartido, creado una sola vez. */
    private static PowerManager.WakeLock screenLock;

    private RemoteScreenWaker() {}

    /** Llamar por cada comando recibido. */
    public static void wakeIfNeeded(Context ctx) {
        try {
            // The lock is taken before the foreground check, so the screen is turned on or kept on
            // even when the app is already in front.
            acquireScreenLock(ctx);
            // App en primer plano: no hace falta traerla al frente.
            if (EventoPushDispatcher.getCurrentActivity() != null) return;
            long now = SystemClock.uptimeMillis();
            // uptimeMillis does not follow wall-clock changes. Example: commands at 10000, 11000
            // and 13000 ms fire the notification at 10000 and 13000 only.
            if (now - lastWakeAt < THROTTLE_MS) return;
            lastWakeAt = now;
            fullScreenWake(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "wake falló: " + t.getMessage());
        }
    }

    /**
     * Synchronized so two commands arriving together cannot both create a wake lock.
     */
    private static synchronized void acquireScreenLock(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (screenLock == null) {
                screenLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        "velnorex:remote-screen");
                // Not reference counted, so repeated acquire calls need no matching release calls
                // and a single timeout ends the lock.
                screenLock.setReferenceCounted(false);
            }
            // Each acquire restarts the two-minute window. The lock is never released explicitly
            // here, only by its timeout.
            screenLock.acquire(SCREEN_HOLD_MS);
        } catch (Throwable t) {
            Log.w(TAG, "screenLock falló: " + t.getMessage());
        }
    }

    private static void fullScreenWake(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            ensureChannel(nm);
            // CLEAR_TASK together with NEW_TASK starts RemoteWakeActivity in a fresh task,
            // finishing whatever that task held before.
            Intent i = new Intent(ctx, RemoteWakeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists from API 23. Newer Android versions require an explicit
                // mutability flag on every PendingIntent.
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The fixed request code with UPDATE_CURRENT reuses one PendingIntent for every wake
            // and refreshes its Intent.
            PendingIntent fs = PendingIntent.getActivity(ctx, 1001, i, piFlags);
            Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("PLAY DIGITAL")
                    .setContentText("Reactivando con el control…")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(fs, true)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    // La notificación se retira sola a los 3 s.
                    .setTimeoutAfter(3000L)
                    .build();
            // The fixed id replaces any earlier wake notification instead of stacking a new one.
            nm.notify(WAKE_NOTIF_ID, n);
            Log.i(TAG, "Full-screen wake disparado");
        } catch (Throwable t) {
            Log.w(TAG, "fullScreenWake falló: " + t.getMessage());
        }
    }

    private static void ensureChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Once created, a channel keeps its importance. Changing IMPORTANCE_HIGH later needs a new
        // CHANNEL_ID.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Reactivar con el control",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Enciende la TV cuando usás el control desde el teléfono.");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }
}
