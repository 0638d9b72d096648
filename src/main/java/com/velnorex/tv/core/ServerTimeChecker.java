package com.velnorex.tv.core;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Compara el reloj del dispositivo con la hora del servidor.
 *
 * <p>{@link #check()} es bloqueante (hace un request HTTP): llamarlo fuera del hilo
 * principal. Con un desfase mayor a {@link #MAX_DRIFT_MS} devuelve {@link Result#MISMATCH};
 * si el servidor no responde, {@link Result#UNKNOWN} (la app no bloquea al usuario por eso).
 */
public final class ServerTimeChecker {

    private static final String TAG = "ServerTimeChecker";

    private static final String URL_HORA = "http://backend.example/app/apis-protect/hora.php";

    /** Desfase tolerado entre el reloj del dispositivo y el del servidor. */
    public static final long MAX_DRIFT_MS = 60L * 60_000L;

    public enum Result { OK, MISMATCH, UNKNOWN }

    /** Último desfase medido: positivo cuando el reloj del dispositivo está atrasado. */
    private static volatile long lastDriftMs = 0L;

    private static final OkHttpClient CLIENT = HttpClients.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();

    private ServerTimeChecker() {}

    /** Pide la hora al servidor y la compara con la del dispositivo. Bloqueante. */
    public static Result check() {
        Request request = new Request.Builder().url(URL_HORA).get().build();
        long sentAt = System.currentTimeMillis();
        try (Response response = CLIENT.newCall(request).execute()) {
            long receivedAt = System.currentTimeMillis();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                Log.w(TAG, "hora.php HTTP " + response.code());
                return Result.UNKNOWN;
            }
            long serverMs = new JSONObject(body.string()).optLong("server_ms", -1L);
            if (serverMs <= 0) return Result.UNKNOWN;

            // La hora del servidor corresponde, aprox., a la mitad del viaje de ida y vuelta.
            long deviceMs = sentAt + (receivedAt - sentAt) / 2;
            long drift = serverMs - deviceMs;
            lastDriftMs = drift;
            return Math.abs(drift) > MAX_DRIFT_MS ? Result.MISMATCH : Result.OK;
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo obtener la hora del servidor: " + t.getMessage());
            return Result.UNKNOWN;
        }
    }

    /** Desfase del último {@link #check()} en ms; positivo = el dispositivo va atrasado. */
    public static long getDriftMs() {
        return lastDriftMs;
    }
}
