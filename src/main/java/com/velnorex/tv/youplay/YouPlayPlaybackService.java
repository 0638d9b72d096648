/*
 * Runs the foreground service that owns the playback notification; all notification content comes
 * from YouPlayPlaybackBridge.buildNotification. Static helpers turn start, stop, dismiss and
 * update requests into intents. onStartCommand routes the control actions to the bridge and treats
 * every other action, start and update included, as a refresh that also keeps a one-second tick
 * going. The static appContext, set by start and onCreate and cleared in onDestroy, decides
 * whether requestUpdate and art loading do anything.
 */
package com.velnorex.tv.youplay;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

/**
 * Mantiene una notificacion persistente en el area de notificaciones mientras un
 * video de YouPlay se esta reproduciendo. Muestra el titulo del stream, su
 * duracion (o el indicador "En vivo" si se esta reproduciendo el flujo en directo)
 * y los botones de reproduccion (anterior, play/pausa, siguiente y cerrar).
 */
public final class YouPlayPlaybackService extends Service {

    /**
     * The static helpers and the notification's PendingIntents send these actions. ACTION_START
     * and ACTION_UPDATE both take the default branch of onStartCommand.
     */
    public static final String ACTION_START = "com.velnorex.tv.youplay.PLAYBACK_START";
    public static final String ACTION_STOP = "com.velnorex.tv.youplay.PLAYBACK_STOP";
    public static final String ACTION_UPDATE = "com.velnorex.tv.youplay.PLAYBACK_UPDATE";
    public static final String ACTION_PLAY_PAUSE = "com.velnorex.tv.youplay.PLAYBACK_PLAY_PAUSE";
    public static final String ACTION_PREVIOUS = "com.velnorex.tv.youplay.PLAYBACK_PREVIOUS";
    public static final String ACTION_NEXT = "com.velnorex.tv.youplay.PLAYBACK_NEXT";
    public static final String ACTION_DISMISS = "com.velnorex.tv.youplay.PLAYBACK_DISMISS";

    /**
     * startForeground and the notify fallback use the same id, so each refresh replaces the single
     * notification.
     */
    private static final int NOTIFICATION_ID = 42042;

    /**
     * The application context is shared with the bridge. It is null before start or onCreate runs
     * and after onDestroy.
     */
    private static Context appContext;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared by the stop path and by onDestroy, so a tick that is already queued exits without
     * refreshing or reposting.
     */
    private volatile boolean running;

    /**
     * Rebuilds the notification once a second, which keeps the position text moving, and reposts
     * itself until running is cleared.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            refreshNotification();
            mainHandler.postDelayed(this, 1000L);
        }
    };

    @Nullable
    public static Context appContext() {
        return appContext;
    }

    /**
     * Publishes the application context before starting, so requestUpdate and art loading work at
     * once. On Android 8 and later it starts as a foreground service, which the default branch
     * satisfies by calling startForeground. Start failures are swallowed.
     */
    public static void start(@NonNull Context ctx) {
        Context app = ctx.getApplicationContext();
        appContext = app;
        Intent intent = new Intent(app, YouPlayPlaybackService.class);
        intent.setAction(ACTION_START);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        } catch (Throwable ignored) {
            // Si el sistema rechaza el servicio, se ignora.
        }
    }

    /**
     * Stopping goes through an intent, so the service tears itself down in onStartCommand.
     */
    public static void stop(@NonNull Context ctx) {
        Context app = ctx.getApplicationContext();
        Intent intent = new Intent(app, YouPlayPlaybackService.class);
        intent.setAction(ACTION_STOP);
        try {
            app.startService(intent);
        } catch (Throwable ignored) {
        }
    }

    /** Cierra la sesion de YouPlay desde el dismiss de la notificacion. */
    public static void dismissSession(@NonNull Context ctx) {
        Context app = ctx.getApplicationContext();
        Intent intent = new Intent(app, YouPlayPlaybackService.class);
        intent.setAction(ACTION_DISMISS);
        try {
            app.startService(intent);
        } catch (Throwable ignored) {
        }
    }

    /** Refresca el texto/botones de la notificacion desde cualquier hilo. */
    public static void requestUpdate() {
        // Does nothing until a context is published. Otherwise each call passes through
        // onStartCommand's default branch, which also re-arms the ticks.
        Context app = appContext;
        if (app == null) {
            return;
        }
        Intent intent = new Intent(app, YouPlayPlaybackService.class);
        intent.setAction(ACTION_UPDATE);
        try {
            app.startService(intent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A null intent has no action and falls through to the default refresh branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_DISMISS.equals(action)) {
            // The bridge closes the session first; then the foreground notification is removed and
            // the service stops.
            YouPlayPlaybackBridge.dismissPlaybackSession();
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_PLAY_PAUSE.equals(action)) {
            // The bridge applies the toggle in a posted task, so this refresh still shows the old
            // state. The task's own update request follows with the new one.
            YouPlayPlaybackBridge.handlePlayPause();
            refreshNotification();
            return START_NOT_STICKY;
        }
        if (ACTION_NEXT.equals(action)) {
            YouPlayPlaybackBridge.handleNext();
            refreshNotification();
            return START_NOT_STICKY;
        }
        if (ACTION_PREVIOUS.equals(action)) {
            YouPlayPlaybackBridge.handlePrevious();
            refreshNotification();
            return START_NOT_STICKY;
        }
        // Handles ACTION_START, ACTION_UPDATE and any unrecognised action.
        running = true;
        refreshNotification();
        scheduleTicks();
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(@Nullable Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        mainHandler.removeCallbacks(tickRunnable);
        // Clearing appContext makes requestUpdate a no-op, so late player events do not start the
        // service again.
        appContext = null;
        super.onDestroy();
    }

    private void refreshNotification() {
        Notification notification = YouPlayPlaybackBridge.buildNotification(this);
        try {
            // Calling startForeground on every refresh keeps foreground status and updates the
            // content at the same time. If it throws, the notification is still posted through the
            // manager.
            startForeground(NOTIFICATION_ID, notification);
        } catch (Throwable ignored) {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        }
    }

    private void scheduleTicks() {
        // Removing any pending tick first stops repeated start or update intents from stacking
        // several tick chains.
        mainHandler.removeCallbacks(tickRunnable);
        mainHandler.postDelayed(tickRunnable, 1000L);
    }

    private void stopForegroundAndSelf() {
        running = false;
        mainHandler.removeCallbacks(tickRunnable);
        try {
            // STOP_FOREGROUND_REMOVE exists from API 24, and older versions use the boolean
            // overload. The explicit cancel below also removes a notification that was posted by
            // the notify fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                //noinspection deprecation
                stopForeground(true);
            }
        } catch (Throwable ignored) {
        }
        try {
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        } catch (Throwable ignored) {
        }
        stopSelf();
    }
}
