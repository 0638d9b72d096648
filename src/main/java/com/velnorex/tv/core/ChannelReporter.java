/*
 * Reports a broken channel to the server once the user confirms it. reportWithConfirmation shows a
 * confirmation dialog. Its positive button calls send, which reads the user, device and TV mode on
 * the calling thread. send then posts a JSON payload on the I/O pool and turns the reply into a
 * toast, shown through Activities.runOnUiSafe. Each path, including a thrown exception, ends with
 * a message passed on for that toast.
 */
package com.velnorex.tv.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.velnorex.tv.Canal;
import com.velnorex.tv.PreferencesManager;
import com.velnorex.tv.StreamInfo;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * "Reportar canal caído": pide confirmación y avisa al servidor qué canal no funciona, con el
 * usuario, el dispositivo y la versión de la app.
 */
public final class ChannelReporter {

    private static final String TAG = "ChannelReporter";
    private static final String URL = "https://api.streaming.example/pd/api/api.php/channels/report";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private ChannelReporter() {
    }

    public static void reportWithConfirmation(Activity activity, Canal canal, String appVersion) {
        // Returns without showing anything when the activity is gone, the channel is null or it
        // has no name, since the name appears in both the dialog and the payload.
        if (!Activities.isAlive(activity) || canal == null || canal.getName() == null) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Reportar canal caído")
                .setMessage("¿Avisamos que \"" + canal.getName() + "\" no está funcionando?")
                .setPositiveButton("Reportar", (d, w) -> send(activity, canal, appVersion))
                .setNegativeButton("Cancelar", null)
                .create();
        // applyTv installs the show listener, so it must run before show() for the dialog to be
        // registered and focused on TV.
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    private static void send(Activity activity, Canal canal, String appVersion) {
        // The preferences and TV mode are read here, before the pool hop, and the lambda captures
        // the values.
        PreferencesManager pm = new PreferencesManager(activity);
        String usuario = pm.getUserEmail();
        String deviceId = pm.getDeviceID();
        boolean tv = TvDetection.isTvMode(activity);
        // Only the first stream is reported; a null or empty list sends a JSON null stream_url.
        StreamInfo first = canal.getStreams() != null && !canal.getStreams().isEmpty()
                ? canal.getStreams().get(0) : null;
        AppExecutors.io(() -> {
            String message;
            try {
                JSONObject payload = new JSONObject()
                        .put("usuario", usuario)
                        .put("device_id", deviceId)
                        .put("canal_id", canal.getId())
                        .put("canal", canal.getName())
                        .put("stream_url", first != null ? first.getUrl() : JSONObject.NULL)
                        .put("app_version", appVersion != null ? appVersion : "")
                        .put("platform", tv ? "android_tv" : "android");
                Request request = new Request.Builder()
                        .url(URL)
                        .post(RequestBody.create(payload.toString(), JSON))
                        .build();
                try (Response response = HttpClients.shared().newCall(request).execute()) {
                    String body = response.body() != null ? response.body().string() : "";
                    // An empty body becomes an empty object, so status is "" and the error branch
                    // is taken.
                    JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    String status = json.optString("status", "");
                    // Success needs both a 2xx code and status "ok". "duplicate" is matched
                    // whatever the HTTP code.
                    if (response.isSuccessful() && "ok".equals(status)) {
                        message = "Gracias, ya avisamos que \"" + canal.getName() + "\" está caído.";
                    } else if ("duplicate".equals(status)) {
                        // The server keeps one open report per user and channel.
                        message = "Ya habías reportado este canal; lo estamos revisando.";
                    } else {
                        // The server's message is preferred; without it a 500 reads "No se pudo
                        // enviar el reporte (HTTP 500)."
                        message = "No se pudo enviar el reporte (" + json.optString("message",
                                "HTTP " + response.code()) + ").";
                    }
                }
            } catch (Exception e) {
                // This catches payload building, network failures and a body that is not JSON.
                Log.w(TAG, "reporte falló: " + e.getMessage());
                message = "No se pudo enviar el reporte. Revisá tu conexión.";
            }
            // message is assigned in several branches, so it is copied into an effectively final
            // local for the lambda.
            String shown = message;
            Activities.runOnUiSafe(activity,
                    () -> Toast.makeText(activity, shown, Toast.LENGTH_LONG).show());
        });
    }
}
