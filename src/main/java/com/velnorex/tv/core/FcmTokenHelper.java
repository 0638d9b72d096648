package com.velnorex.tv.core;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Token FCM del dispositivo: lo cachea en memoria (lo setean App y PushMessagingService
 * cuando llega o se renueva) y lo pide a Firebase cuando todavía no se tiene.
 */
public final class FcmTokenHelper {

    private static final String TAG = "FcmTokenHelper";

    /** Recibe el token en el hilo principal; null si no se pudo obtener. */
    public interface TokenCallback {
        void onToken(@Nullable String token);
    }

    private static volatile String cachedToken;

    private FcmTokenHelper() {}

    public static void setCachedToken(@Nullable String token) {
        if (token != null && !token.isEmpty()) cachedToken = token;
    }

    /** Devuelve el token cacheado o lo pide a Firebase. */
    public static void fetchToken(TokenCallback callback) {
        String token = cachedToken;
        if (token != null) {
            AppExecutors.main(() -> callback.onToken(token));
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                String result = task.isSuccessful() ? task.getResult() : null;
                if (result != null) {
                    setCachedToken(result);
                } else {
                    Log.w(TAG, "getToken falló: " + (task.getException() != null
                            ? task.getException().getMessage() : "result null"));
                }
                AppExecutors.main(() -> callback.onToken(result));
            });
        } catch (Throwable t) {
            Log.w(TAG, "FCM no disponible: " + t.getMessage());
            AppExecutors.main(() -> callback.onToken(null));
        }
    }
}
