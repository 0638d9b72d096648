package com.velnorex.tv.youplay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velnorex.tv.PreferencesManager;
import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.core.HttpClients;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Token de acceso a la API YouPlay y al CDN de vídeo.
 *
 * <p>{@link #ensureToken} lo pide a {@code get-yt-token.json} con el usuario y el dispositivo de
 * la sesión ({@link PreferencesManager}) y lo guarda en memoria hasta poco antes de vencer. Los
 * clientes de {@link #apiClient} y {@link #exoHttpClient} lo mandan en el header
 * {@value #HEADER} de cada request.</p>
 */
public final class YouPlayCdnAuth {

    private static final String TAG = "YouPlayCdnAuth";

    static final String TOKEN_URL = "http://cdn.stream-host.example/get-yt-token.json";
    static final String HEADER = "xauthorization";

    /** Se renueva un minuto antes del vencimiento que informa el server. */
    private static final long RENEW_MARGIN_MS = 60_000L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static String cachedToken;
    private static String cachedFor;
    private static long cachedUntilMs;

    private YouPlayCdnAuth() {
    }

    /** Resultado de {@link #ensureToken}; siempre se invoca en el UI thread. */
    public interface Callback {
        void onReady(String token);

        void onFailed();
    }

    /**
     * Entrega un token vigente: el de memoria si sigue valiendo para el mismo usuario y
     * dispositivo, si no uno nuevo del server. Sin sesión guardada falla.
     */
    public static void ensureToken(@NonNull Context context, @NonNull Callback cb) {
        PreferencesManager prefs = new PreferencesManager(context);
        final String usuario = prefs.getUserEmail();
        final String device = prefs.getDeviceID();
        if (usuario.isEmpty() || device.isEmpty()) {
            MAIN.post(cb::onFailed);
            return;
        }
        final String owner = usuario + "|" + device;
        synchronized (YouPlayCdnAuth.class) {
            if (cachedToken != null && owner.equals(cachedFor)
                    && System.currentTimeMillis() < cachedUntilMs) {
                final String token = cachedToken;
                MAIN.post(() -> cb.onReady(token));
                return;
            }
        }
        AppExecutors.io(() -> {
            String token = fetchToken(usuario, device, owner);
            MAIN.post(() -> {
                if (token != null) cb.onReady(token);
                else cb.onFailed();
            });
        });
    }

    private static String fetchToken(String usuario, String device, String owner) {
        HttpUrl url = HttpUrl.parse(TOKEN_URL).newBuilder()
                .addQueryParameter("usuario", usuario)
                .addQueryParameter("device", device)
                .build();
        try (Response resp = HttpClients.shared().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = resp.body();
            if (!resp.isSuccessful() || body == null) {
                Log.w(TAG, "token HTTP " + resp.code());
                return null;
            }
            JSONObject json = new JSONObject(body.string());
            String token = json.optString("token", "");
            if (!json.optBoolean("ok", false) || token.isEmpty()) {
                Log.w(TAG, "token rechazado: " + json.optString("error", "?"));
                return null;
            }
            long ttlMs = json.optLong("expires_in", 0L) * 1000L;
            synchronized (YouPlayCdnAuth.class) {
                cachedToken = token;
                cachedFor = owner;
                cachedUntilMs = System.currentTimeMillis() + Math.max(0L, ttlMs - RENEW_MARGIN_MS);
            }
            return token;
        } catch (Throwable t) {
            Log.w(TAG, "token network err: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return null;
        }
    }

    /** Cliente para la API ({@link YouPlayApi}) que manda el token. */
    @NonNull
    public static OkHttpClient apiClient(@NonNull String token) {
        return HttpClients.shared().newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header(HEADER, token)
                        .build()))
                .build();
    }

    /**
     * Cliente del player (manifiestos y segmentos HLS del CDN): mismo header, lecturas más largas
     * y redirects del CDN seguidos.
     */
    @NonNull
    public static OkHttpClient exoHttpClient(@NonNull String token) {
        return HttpClients.shared().newBuilder()
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header(HEADER, token)
                        .build()))
                .build();
    }
}
