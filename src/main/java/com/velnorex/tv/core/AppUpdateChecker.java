package com.velnorex.tv.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Consulta la versión publicada de la app. La actualización es obligatoria cuando la versión
 * instalada quedó por debajo de la mínima que acepta el servidor.
 */
public final class AppUpdateChecker {

    private static final String URL = "https://api.streaming.example/pd/api/api.php/app/update";

    private final OkHttpClient client;

    public AppUpdateChecker(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Bloqueante (llamar fuera del hilo principal).
     *
     * @return URL del APK a instalar si esta versión ya no es aceptada; null si puede seguir.
     * @throws IOException sin conexión o respuesta no exitosa.
     * @throws JSONException respuesta ilegible.
     */
    public String requiredApkUrl(String packageName, String versionName, long versionCode)
            throws IOException, JSONException {
        HttpUrl url = HttpUrl.parse(URL).newBuilder()
                .addQueryParameter("package", packageName)
                .addQueryParameter("version_name", versionName)
                .addQueryParameter("version_code", String.valueOf(versionCode))
                .build();
        Request request = new Request.Builder().url(url).header("Cache-Control", "no-cache").build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("update check HTTP " + response.code());
            }
            JSONObject json = new JSONObject(response.body().string());
            long minVersionCode = json.optLong("min_version_code", 0L);
            String apkUrl = json.optString("apk_url", "").trim();
            // Only a version below the minimum is forced; newer releases above it stay optional.
            if (versionCode < minVersionCode && !apkUrl.isEmpty()) return apkUrl;
            return null;
        }
    }
}
