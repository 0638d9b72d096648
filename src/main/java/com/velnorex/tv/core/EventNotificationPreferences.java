package com.velnorex.tv.core;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Preferencia del usuario "avisos de eventos en vivo" (activada por defecto) y la
 * suscripción al topic FCM por el que llegan esos avisos.
 */
public final class EventNotificationPreferences {

    private static final String TAG = "EventNotifPrefs";
    private static final String PREFS = "event_notifications";
    private static final String KEY_ENABLED = "enabled";
    static final String TOPIC = "eventos";

    private EventNotificationPreferences() {}

    public static boolean isEnabled(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true);
    }

    /** Guarda la preferencia y ajusta la suscripción al topic. */
    public static void setEnabled(Context context, boolean enabled) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, enabled)
                .apply();
        syncFirebaseSubscription(context);
    }

    /** Suscribe o desuscribe del topic de eventos según la preferencia guardada. */
    public static void syncFirebaseSubscription(Context context) {
        boolean enabled = isEnabled(context);
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            (enabled ? fm.subscribeToTopic(TOPIC) : fm.unsubscribeFromTopic(TOPIC))
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "topic " + TOPIC + " (" + (enabled ? "sub" : "unsub") + ") falló: "
                                    + (task.getException() != null ? task.getException().getMessage() : "?"));
                        }
                    });
        } catch (Throwable t) {
            // Sin Firebase (sin Play services) los avisos no llegan, pero la app sigue.
            Log.w(TAG, "FCM no disponible: " + t.getMessage());
        }
    }
}
