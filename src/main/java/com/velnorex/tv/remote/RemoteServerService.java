package com.velnorex.tv.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velnorex.tv.R;

/**
 * Servicio foreground que mantiene vivo el {@link RemoteKeyboardServer} — el
 * socket por el que el teléfono controla la Play Digital por LAN — con la
 * pantalla apagada o la app fuera de primer plano. Además retiene un wake
 * lock parcial de CPU mientras vive.
 *
 * <p>Cada paso de arranque se aísla y se loguea por separado, para que un
 * fallo en uno no impida los demás.</p>
 *
 * <p>Si el sistema mata el servicio, se vuelve a arrancar (START_STICKY).</p>
 */
public final class RemoteServerService extends Service {

    private static final String TAG = "PDRemoteService";
    private static final String CHANNEL_ID = "play_digital_remote_server";
    private static final int NOTIF_ID = 0xF11E;

    private PowerManager.WakeLock cpuLock;

    /** Arranca el servicio foreground que mantiene vivo el servidor remoto. */
    public static void start(Context ctx) {
        if (ctx == null) return;
        try {
            Intent i = new Intent(ctx, RemoteServerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 a service started this way must call startForeground shortly
                // after it starts.
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo iniciar el servicio: " + t.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // startForeground runs first, before the slower steps, to meet the deadline that
            // startForegroundService sets.
            startForeground(NOTIF_ID, buildNotification());
        } catch (Throwable t) {
            // Si el sistema niega el foreground, el servidor se arranca igual.
            Log.w(TAG, "startForeground falló: " + t.getMessage());
        }
        acquireCpuLock();
        try {
            // onCreate runs once per service instance, so repeated start() calls only reach
            // onStartCommand and do not start the server again.
            RemoteKeyboardServer.get().start(getApplicationContext());
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo iniciar el servidor remoto: " + t.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reiniciar si el sistema mata el servicio.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCpuLock();
    }

    private void acquireCpuLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            // A partial lock keeps the CPU running with the screen off. Since it has no timeout,
            // it stays held until onDestroy.
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "velnorex:remote-server");
            cpuLock.setReferenceCounted(false);
            cpuLock.acquire();
        } catch (Throwable t) {
            Log.w(TAG, "cpuLock falló: " + t.getMessage());
        }
    }

    private void releaseCpuLock() {
        try {
            // isHeld avoids releasing a lock that was never acquired or has already been released.
            if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        } catch (Throwable ignored) {}
        cpuLock = null;
    }

    private Notification buildNotification() {
        ensureChannel();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("PLAY DIGITAL")
                .setContentText("Control remoto activo")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Control remoto",
                NotificationManager.IMPORTANCE_MIN);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }
}
