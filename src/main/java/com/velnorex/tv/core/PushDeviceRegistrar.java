/*
 * Registers this installation's push token with a remote endpoint and ties it to the signed-in
 * user email and the device ID read from PreferencesManager. sync checks its inputs on the
 * caller's thread. It skips the request when the same user, device and token were sent
 * successfully less than 12 hours ago, and otherwise posts a JSON payload through AppExecutors.io.
 * Only a successful HTTP response records the fingerprint and the time in a private preferences
 * file, so a failed attempt is retried on the next call.
 */
package com.velnorex.tv.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.velnorex.tv.BuildConfig;
import com.velnorex.tv.PreferencesManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class PushDeviceRegistrar {
    private static final String TAG = "PushDeviceRegistrar";
    private static final String URL = "https://api.streaming.example/pd/api/api.php/push/register";
    private static final String PREFS = "push_registration";
    private static final String KEY_FINGERPRINT = "fingerprint";
    private static final String KEY_SYNCED_AT = "synced_at";
    /**
     * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private static final long REFRESH_MS = 12L * 60L * 60L * 1000L;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private PushDeviceRegistrar() { }

    public static void sync(Context context, String token) {
        sync(context, token, false);
    }

    public static void sync(Context context, String token, boolean force) {
        Context app = context.getApplicationContext();
        PreferencesManager preferences = new PreferencesManager(app);
        String usuario = clean(preferences.getUserEmail());
        String deviceId = clean(preferences.getDeviceID());
        // A missing email or device ID, or a blank token, returns without touching preferences or
        // the network.
        if (usuario.isEmpty() || deviceId.isEmpty() || token.trim().isEmpty()) return;

        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The email is lowercased so a change in casing alone does not force a resend; any other
        // change to the email, device ID or token changes the hash and triggers a new request.
        String fingerprint = sha256(usuario.toLowerCase(Locale.ROOT) + "\n" + deviceId + "\n" + token);
        long syncedAt = prefs.getLong(KEY_SYNCED_AT, 0L);
        long age = System.currentTimeMillis() - syncedAt;
        // The request is skipped only when it is not forced, the fingerprint matches and the last
        // sync is between 0 and 12 hours old; a negative age, as after the clock moves back, also
        // forces a resend.
        if (!force
                && fingerprint.equals(prefs.getString(KEY_FINGERPRINT, ""))
                && age >= 0L
                && age < REFRESH_MS) {
            return;
        }

        AppExecutors.io(() -> {
            try {
                JSONObject payload = new JSONObject()
                        .put("usuario", usuario)
                        .put("device_id", deviceId)
                        .put("fcm_token", token)
                        .put("app_version_code", BuildConfig.VERSION_CODE)
                        .put("app_version_name", BuildConfig.VERSION_NAME)
                        .put("platform", TvDetection.isTvMode(app) ? "android_tv" : "android")
                        .put("model", clean(Build.MANUFACTURER + " " + Build.MODEL));

                Request request = new Request.Builder()
                        .url(URL)
                        .post(RequestBody.create(payload.toString(), JSON))
                        .build();
                try (Response response = HttpClients.shared().newCall(request).execute()) {
                    // A non-2xx status logs and returns before the fingerprint is saved.
                    if (!response.isSuccessful()) {
                        Log.w(TAG, "Registro push rechazado: HTTP " + response.code());
                        return;
                    }
                }

                prefs.edit()
                        .putString(KEY_FINGERPRINT, fingerprint)
                        .putLong(KEY_SYNCED_AT, System.currentTimeMillis())
                        .apply();
                Log.i(TAG, "Instalación vinculada al centro de notificaciones");
            } catch (Throwable t) {
                Log.w(TAG, "Registro push pendiente: " + t.getMessage());
            }
        });
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns 64 lowercase hex characters for the 32-byte digest; if hashing throws, it falls back
     * to the hex form of String.hashCode.
     */
    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
            return out.toString();
        } catch (Throwable ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
