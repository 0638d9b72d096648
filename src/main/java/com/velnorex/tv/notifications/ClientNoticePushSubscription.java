package com.velnorex.tv.notifications;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Suscripción al topic FCM por el que el panel avisa que hay avisos nuevos
 * ({@code action=refresh_client_notices}, atendido por ClientNoticeManager.handlePush).
 */
public final class ClientNoticePushSubscription {

    private static final String TAG = "ClientNoticePush";
    static final String TOPIC = "client_notices";

    private ClientNoticePushSubscription() {
    }

    public static void sync(Context context) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "suscripción a " + TOPIC + " falló: " + (task.getException() != null
                            ? task.getException().getMessage() : "?"));
                }
            });
        } catch (Throwable t) {
            // Without Firebase (no Play services) notices still arrive through checkLatest.
            Log.w(TAG, "FCM no disponible: " + t.getMessage());
        }
    }
}
