package com.velnorex.tv;

import android.content.Context;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.velnorex.tv.core.HttpClients;
import com.velnorex.tv.drm.ClearKeyProvider;
import com.velnorex.tv.net.CookieStoreImpl;
import com.velnorex.tv.resolve.DefaultUrlResolver;
import com.velnorex.tv.resolve.PortalResolver;
import com.velnorex.tv.resolve.PortalStream;
import com.velnorex.tv.resolve.PortalUrlDetector;
import com.velnorex.tv.resolve.RedirectCache;
import com.velnorex.tv.transport.HttpClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resuelve un stream del catálogo a una fuente que una pantalla de la multivista puede reproducir:
 * URL final (portal o redirect a la URL con token), los headers del stream para el manifiesto y
 * cada segmento, y el DRM ClearKey si el stream trae kid/key.
 *
 * <p>Síncrono: corre en el pool de la multivista, un resolver por intento de una pantalla.
 * {@link #cancel()} corta la llamada HTTP en curso.
 *
 * <p>Las cookies que dejan los orígenes (p. ej. un 401 que pide cookie) son de la cuenta: se
 * comparten entre las pantallas y los reintentos de la misma cuenta y dispositivo, nunca con
 * otra cuenta. Por eso el reintento tras un 401/403/409 puede pasar donde el primero falló.
 */
final class MultiviewSourceResolver {

    /** Tarro de cookies por cuenta (email + device). */
    private static final Map<String, CookieStoreImpl> JARS = new HashMap<>();
    /** Redirects a edges con token, compartidos por todas las pantallas. */
    private static final RedirectCache REDIRECTS = new RedirectCache();

    private final OkHttpClient client;
    private volatile Call call;
    private volatile boolean cancelled;

    MultiviewSourceResolver(Context context, String email, String device) {
        client = HttpClients.newBuilder()
                .cookieJar(jarFor(context, email, device))
                .build();
    }

    private static CookieStoreImpl jarFor(Context context, String email, String device) {
        String account = email + '\n' + device;
        synchronized (JARS) {
            CookieStoreImpl jar = JARS.get(account);
            if (jar == null) {
                jar = new CookieStoreImpl(context);
                JARS.put(account, jar);
            }
            return jar;
        }
    }

    /**
     * @param forcedUrl URL a resolver en lugar de la del stream (el reintento tras un fallo de
     *                  auth del player); null para la del stream.
     * @throws HttpFailure si el origen responde >= 400.
     * @throws ClearKeyProvider.InvalidClearKeyException si kid/key del stream no sirven.
     */
    Source resolve(StreamInfo stream, String forcedUrl)
            throws IOException, ClearKeyProvider.InvalidClearKeyException {
        // La clave se valida antes de tocar la red: sin clave válida no hay nada que reproducir.
        DefaultDrmSessionManager drm = ClearKeyProvider.drmSessionManager(
                stream.getKid(), stream.getKey());
        String url = forcedUrl != null ? forcedUrl : stream.getUrl();
        if (url == null || url.trim().isEmpty()) throw new IOException("Stream sin URL");
        url = url.trim();
        Map<String, String> headers = parseHeaders(stream.getHeaders());
        String userAgent = headers.containsKey("User-Agent")
                ? headers.get("User-Agent") : HttpClientFactory.DEFAULT_UA;

        checkCancelled();
        if (PortalUrlDetector.isPortalUrl(url)) {
            // El portal devuelve el .m3u8 firmado y los headers que pide cada GET.
            PortalStream portal = new PortalResolver(client, userAgent).resolve(url);
            url = portal.manifestUrl();
            headers.putAll(portal.headers());
        } else {
            url = new DefaultUrlResolver(client, REDIRECTS, userAgent).resolve(url, headers);
        }

        checkCancelled();
        url = probe(url, headers);
        checkCancelled();
        return new Source(url, dataSourceFactory(headers), drm);
    }

    /** Corta la resolución en curso; el resolver no se reusa después. */
    void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null) current.cancel();
    }

    /**
     * GET al manifiesto con los headers del stream, siguiendo redirects: devuelve la URL final
     * (la que lleva el token) o falla con el código del origen.
     */
    private String probe(String url, Map<String, String> headers) throws IOException {
        Request.Builder request = new Request.Builder().url(url).get();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        Call current = client.newCall(request.build());
        call = current;
        // Re-checked after publishing the call, so a cancel() in between still stops it.
        checkCancelled();
        try (Response response = current.execute()) {
            if (response.code() >= 400) throw new HttpFailure(response.code(), url);
            return response.request().url().toString();
        } finally {
            call = null;
        }
    }

    private DataSource.Factory dataSourceFactory(Map<String, String> headers) {
        // The headers go on every request: manifest, variants, segments and keys.
        return new OkHttpDataSource.Factory(client).setDefaultRequestProperties(headers);
    }

    /** headers es un objeto JSON nombre → valor; null o vacío = sin headers. */
    static Map<String, String> parseHeaders(String raw) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        if (raw == null || raw.trim().isEmpty()) return headers;
        try {
            JSONObject json = new JSONObject(raw.trim());
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                String value = json.optString(name, "").trim();
                if (!name.trim().isEmpty() && !value.isEmpty()) headers.put(name.trim(), value);
            }
        } catch (JSONException e) {
            throw new IOException("Headers del stream inválidos", e);
        }
        return headers;
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Resolución cancelada");
        }
    }

    static final class Source {
        final String url;
        final DataSource.Factory dataSourceFactory;
        /** Null si el stream no usa DRM. */
        final DefaultDrmSessionManager drm;

        Source(String url, DataSource.Factory dataSourceFactory, DefaultDrmSessionManager drm) {
            this.url = url;
            this.dataSourceFactory = dataSourceFactory;
            this.drm = drm;
        }
    }

    /** El origen respondió con un código HTTP de error. */
    static final class HttpFailure extends IOException {
        final int statusCode;

        HttpFailure(int statusCode, String url) {
            super("HTTP " + statusCode + " en " + url);
            this.statusCode = statusCode;
        }
    }
}
