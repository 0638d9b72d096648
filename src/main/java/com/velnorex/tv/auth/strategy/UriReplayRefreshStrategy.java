package com.velnorex.tv.auth.strategy;

import com.velnorex.tv.auth.AuthRecoveryContext;
import com.velnorex.tv.auth.AuthRecoveryResult;
import com.velnorex.tv.auth.CookieStore;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Vuelve a pedir la URL original del stream y persiste el jar de cookies.
 *
 * <p>Prerrequisitos:
 * <ol>
 *   <li>No hay {@code cookieUrl} declarado (en ese caso aplica
 *       {@link CookieUrlRefreshStrategy}).</li>
 *   <li>Hay una URI original en el contexto.</li>
 *   <li>La URI no pertenece a {@code cvattv.com.ar}.</li>
 * </ol>
 *
 * <p>Por defecto envía el User-Agent de un Chrome desktop.
 */
public final class UriReplayRefreshStrategy implements AuthRefreshStrategy {

    public static final String NAME = "uri_replay";

    /** User-Agent por defecto de un Chrome desktop. */
    public static final String DEFAULT_BROWSER_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
          + "(KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36";

    private final OkHttpClient httpClient;
    private final String userAgent;

    public UriReplayRefreshStrategy(OkHttpClient httpClient) {
        this(httpClient, DEFAULT_BROWSER_UA);
    }

    public UriReplayRefreshStrategy(OkHttpClient httpClient, String userAgent) {
        this.httpClient = httpClient;
        this.userAgent = userAgent;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public boolean isApplicable(AuthRecoveryContext context) {
        // A declared cookieUrl always wins, so this strategy and the cookie_url one never both
        // apply to the same context.
        if (context.hasCookieUrl()) return false;
        if (!context.hasOriginalUri()) return false;
        // Plain substring match: a URI containing that text anywhere, including in the path or
        // query, is excluded.
        return context.originalUri == null
                || !context.originalUri.contains("cvattv.com.ar");
    }

    @Override
    public AuthRecoveryResult execute(AuthRecoveryContext context, CookieStore store) {
        long start = System.currentTimeMillis();
        if (!isApplicable(context)) {
            return AuthRecoveryResult.notApplicable();
        }
        try {
            Request req = new Request.Builder()
                    .url(context.originalUri)
                    .header("User-Agent", userAgent)
                    .build();
            int code;
            // try-with-resources closes the response even when reading the code or closing the
            // body throws.
            try (Response resp = httpClient.newCall(req).execute()) {
                code = resp.code();
                // Se cierra el stream del cuerpo sin leerlo; los errores al cerrar se ignoran.
                ResponseBody body = resp.body();
                if (body != null) {
                    try { body.byteStream().close(); } catch (Throwable ignored) { }
                }
            }
            // Persisting happens before the status is judged, so cookies set by an error response
            // are stored too.
            store.persist();
            long latency = System.currentTimeMillis() - start;
            // Any code below 400 counts, so 3xx responses that reach this point qualify.
            boolean success = code < 400;
            // size() counts every cookie in the jar, including ones present before this request. A
            // reply that set nothing still passes if the jar was already non-empty.
            boolean hasCookies = store.size() > 0;
            // Sólo HTTP < 400 con cookies en el jar cuenta como éxito.
            if (success && hasCookies) {
                return AuthRecoveryResult.success(latency, code);
            }
            // An HTTP failure is an error even with cookies in the jar. An OK response with an
            // empty jar falls through to noCookiesSet.
            if (!success) {
                return AuthRecoveryResult.error(latency,
                        new IllegalStateException("uri replay devolvió HTTP " + code));
            }
            return AuthRecoveryResult.noCookiesSet(latency, code);
        } catch (Throwable t) {
            return AuthRecoveryResult.error(System.currentTimeMillis() - start, t);
        }
    }
}
