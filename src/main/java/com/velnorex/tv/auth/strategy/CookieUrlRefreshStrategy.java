package com.velnorex.tv.auth.strategy;

import com.velnorex.tv.auth.AuthRecoveryContext;
import com.velnorex.tv.auth.AuthRecoveryResult;
import com.velnorex.tv.auth.CookieStore;
import com.velnorex.tv.net.CookieStoreImpl;

import okhttp3.OkHttpClient;

/**
 * Hidrata el {@link CookieStoreImpl} desde un JSON remoto indicado por
 * {@code cookieUrl} en el contexto.
 *
 * <p>La carga de las cookies la hace {@link CookieStoreImpl}; esta clase sólo
 * orquesta, registra latencia y encapsula el {@code Throwable} en un
 * {@link AuthRecoveryResult}.
 */
public final class CookieUrlRefreshStrategy implements AuthRefreshStrategy {

    public static final String NAME = "cookie_url";

    private final OkHttpClient httpClient;
    private final CookieStoreImpl concreteJar;
    private final String defaultUserAgent;

    /**
     * @param httpClient       cliente OkHttp usado para descargar el JSON
     * @param concreteJar      jar sobre el que se inyectan las cookies
     * @param defaultUserAgent fallback cuando el contexto no define uno propio
     */
    public CookieUrlRefreshStrategy(OkHttpClient httpClient,
                                    CookieStoreImpl concreteJar,
                                    String defaultUserAgent) {
        this.httpClient = httpClient;
        this.concreteJar = concreteJar;
        this.defaultUserAgent = defaultUserAgent;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public boolean isApplicable(AuthRecoveryContext context) {
        return context.hasCookieUrl();
    }

    @Override
    public AuthRecoveryResult execute(AuthRecoveryContext context, CookieStore store) {
        // The start time is taken before the applicability check, but the not-applicable result
        // carries no latency.
        long start = System.currentTimeMillis();
        if (!isApplicable(context)) {
            return AuthRecoveryResult.notApplicable();
        }
        try {
            // A null user-agent in the context falls back to the one given at construction; an
            // empty string is passed on as is.
            String ua = context.cookieUrlUserAgent != null
                    ? context.cookieUrlUserAgent : defaultUserAgent;
            boolean ok = concreteJar.hydrateFromJsonUrl(httpClient, context.cookieUrl, ua);
            long latency = System.currentTimeMillis() - start;
            // A false return from hydration maps to noCookiesSet and skips persist. The HTTP code
            // is null because this strategy never sees one.
            if (!ok) {
                return AuthRecoveryResult.noCookiesSet(latency, null);
            }
            store.persist();
            return AuthRecoveryResult.success(latency, null);
        } catch (Throwable t) {
            return AuthRecoveryResult.error(System.currentTimeMillis() - start, t);
        }
    }
}
