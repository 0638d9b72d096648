package com.velnorex.tv.transport;

import com.velnorex.tv.runtime.FeatureFlags;
import com.velnorex.tv.runtime.Metrics;
import com.velnorex.tv.runtime.RuntimeAssertion;
import com.velnorex.tv.runtime.StructuredEvent;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

/**
 * Adaptador Strangler de transporte. Elige entre el cliente legacy del caller y el
 * de la {@link HttpClientFactory}.
 *
 * <h3>Modos de operación (controlados por FeatureFlags):</h3>
 * <ol>
 *   <li><b>enabled=false, shadow=false (default):</b> el adaptador devuelve el cliente
 *       legacy tal cual y NO toca la factory.</li>
 *   <li><b>enabled=false, shadow=true:</b> se pide al factory una instancia equivalente,
 *       se COMPARAN atributos clave (cookie jar, timeouts, cantidad de interceptores) y se
 *       emite un {@link StructuredEvent} si difieren. Devuelve el legacy.</li>
 *   <li><b>enabled=true:</b> se usa el cliente de la factory y se incrementa la métrica
 *       {@code transport.factory_used}.</li>
 * </ol>
 *
 * <h3>Garantias defensivas:</h3>
 * <ul>
 *   <li>Si la factory no está conectada se hace RuntimeAssertion.violation y se devuelve
 *       el legacy.</li>
 *   <li>Si la factory tira se devuelve el legacy y se emite
 *       {@code transport.factory_threw} con ERROR.</li>
 * </ul>
 */
public final class HttpClientStranglerAdapter {

    private static final String TAG = "HttpStrangler";

    private final HttpClientFactory factory;

    public HttpClientStranglerAdapter(HttpClientFactory factory) {
        this.factory = factory;
    }

    /**
     * Devuelve el cliente a usar para el rol solicitado.
     *
     * @param role     identifica el consumidor (APP/BASE/COOKIE/DRM).
     * @param legacy   el cliente actual del caller legacy (fallback).
     * @return el cliente efectivo (factory o legacy según modo).
     */
    public OkHttpClient choose(HttpClientRole role, OkHttpClient legacy) {
        boolean enabled = FeatureFlags.safeGet("transport.factory.enabled", false);
        boolean shadow = FeatureFlags.safeGet("transport.factory.shadow", false);

        if (!enabled && !shadow) {
            Metrics.get().increment("transport.legacy_used");
            return legacy;
        }
        if (factory == null) {
            RuntimeAssertion.violation("transport.factory_not_wired",
                    "HttpClientStranglerAdapter consultado pero factory == null");
            Metrics.get().increment("transport.factory_missing_fallback_legacy");
            return legacy;
        }

        OkHttpClient fromFactory;
        try {
            fromFactory = factory.get(role);
        } catch (Throwable t) {
            StructuredEvent.of("transport.factory_threw")
                    .field("role", role)
                    .field("err_class", t.getClass().getSimpleName())
                    .field("err_msg", t.getMessage())
                    .error()
                    .emitTo(TAG);
            Metrics.get().increment("transport.factory_exception_fallback_legacy");
            return legacy;
        }
        if (shadow && !enabled) {
            // Modo "shadow": solo comparamos, devolvemos legacy.
            compareConfigs(role, legacy, fromFactory);
            return legacy;
        }
        if (shadow) {
            // Modo "shadow + enabled": tambien comparamos pero usamos factory.
            compareConfigs(role, legacy, fromFactory);
        }
        Metrics.get().increment("transport.factory_used");
        return fromFactory;
    }

    /**
     * Compara atributos clave de ambos clientes y emite StructuredEvent + métrica por
     * cada diferencia.
     */
    private void compareConfigs(HttpClientRole role, OkHttpClient legacy, OkHttpClient newClient) {

        // (1) cookieJar: presencia de un jar distinto de NO_COOKIES.
        boolean legacyHasJar = legacy.cookieJar() != null && legacy.cookieJar() != CookieJar.NO_COOKIES;
        boolean newHasJar = newClient.cookieJar() != null && newClient.cookieJar() != CookieJar.NO_COOKIES;
        if (legacyHasJar != newHasJar) {
            StructuredEvent.of("transport.shadow_diff").field("role", role)
                    .field("field", "cookie_jar").field("legacy", legacyHasJar).field("new", newHasJar).warn().emitTo(TAG);
            Metrics.get().increment("transport.shadow_diff.cookie_jar");
        }

        // (2) timeouts.
        compareTimeout(role, "connect", legacy.connectTimeoutMillis(), newClient.connectTimeoutMillis());
        compareTimeout(role, "read", legacy.readTimeoutMillis(), newClient.readTimeoutMillis());
        compareTimeout(role, "write", legacy.writeTimeoutMillis(), newClient.writeTimeoutMillis());
        compareTimeout(role, "call", legacy.callTimeoutMillis(), newClient.callTimeoutMillis());

        // (3) interception: comparar conteos de interceptores de app + red.
        int legInts = legacy.interceptors().size() + legacy.networkInterceptors().size();
        int newInts = newClient.interceptors().size() + newClient.networkInterceptors().size();
        if (legInts != newInts) {
            StructuredEvent.of("transport.shadow_diff").field("role", role)
                    .field("field", "interceptor_count").field("legacy", legInts).field("new", newInts).warn().emitTo(TAG);
            Metrics.get().increment("transport.shadow_diff.interceptor_count");
        }
    }

    private void compareTimeout(HttpClientRole role, String kind, int legacyMs, int newMs) {
        if (Math.abs(legacyMs - newMs) > 50) { // 50ms de tolerancia
            StructuredEvent.of("transport.shadow_diff").field("role", role)
                    .field("field", "timeout_" + kind + "_ms").field("legacy", legacyMs).field("new", newMs).warn().emitTo(TAG);
            Metrics.get().increment("transport.shadow_diff.timeout");
        }
    }
}
