/*
 * Relaunches the app from SplashActivity so its catalog is reloaded, and leaves a persisted flag
 * that can be read once. schedule writes the flag first. It then starts the activity directly on
 * the foreground activity's UI thread, or through an alarm about 800 ms later when no activity is
 * in front or that start fails. consumePending returns the flag and clears it.
 */
package com.velnorex.tv.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.velnorex.tv.SplashActivity;

public final class RemoteAppRestart {
    private static final String TAG = "RemoteAppRestart";
    private static final String PREFS = "remote_control";
    private static final String KEY_CATALOG_REFRESH = "catalog_refresh_pending";
    /**
     * The fixed request code makes each fallback replace the previous pending launch, because
     * FLAG_CANCEL_CURRENT cancels the earlier PendingIntent.
     */
    private static final int REQUEST_CODE = 874220;

    private RemoteAppRestart() { }

    public static void schedule(Context context) {
        Context app = context.getApplicationContext();
        // The flag is written before any launch, so it survives even if the restart itself fails.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_CATALOG_REFRESH, true)
                .apply();

        // NEW_TASK with CLEAR_TASK discards the existing task, so the splash screen becomes the
        // only activity.
        Intent intent = new Intent(app, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("force_catalog_refresh", true);
        Activity foreground = EventoPushDispatcher.getCurrentActivity();
        if (foreground != null) {
            foreground.runOnUiThread(() -> {
                try {
                    foreground.startActivity(intent);
                    Log.i(TAG, "Catálogo remoto: reinicio en primer plano aplicado");
                } catch (Throwable t) {
                    Log.w(TAG, "Reinicio foreground falló: " + t.getMessage());
                    scheduleFallback(app, intent);
                }
            });
            return;
        }
        scheduleFallback(app, intent);
    }

    /**
     * Returns true once per pending flag; several schedule calls before it collapse into a single
     * true.
     */
    public static boolean consumePending(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean pending = prefs.getBoolean(KEY_CATALOG_REFRESH, false);
        if (pending) {
            prefs.edit().remove(KEY_CATALOG_REFRESH).apply();
        }
        return pending;
    }

    private static void scheduleFallback(Context app, Intent intent) {
        int flags = PendingIntent.FLAG_CANCEL_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pending = PendingIntent.getActivity(app, REQUEST_CODE, intent, flags);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Without an alarm service, the activity is started at once; the NEW_TASK flag set above
        // allows this from an application context.
        if (alarms == null) {
            app.startActivity(intent);
            return;
        }
        // ELAPSED_REALTIME does not wake the device; on API 23 and later, setAndAllowWhileIdle
        // also lets the alarm fire while the device is idle.
        long triggerAt = SystemClock.elapsedRealtime() + 800L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarms.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME, triggerAt, pending);
        } else {
            alarms.set(AlarmManager.ELAPSED_REALTIME, triggerAt, pending);
        }
        Log.i(TAG, "Reinicio remoto programado para renovar el catálogo");
    }
}
