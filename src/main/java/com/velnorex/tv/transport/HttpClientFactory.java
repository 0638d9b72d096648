/*
 * Builds one OkHttpClient per role on first request and caches it until invalidate. Each client
 * starts from the cookie-jar base client and takes its timeouts from the HttpClients defaults. APP
 * gets user agent, auth header, fail-fast and an optional chaos interceptor, and BASE the same
 * without fail-fast. COOKIE gets only the user agent and DRM none. The Builder requires a session
 * provider and cookie jar before construction.
 */
package com.velnorex.tv.transport;

import com.velnorex.tv.core.ChaosInterceptor;
import com.velnorex.tv.core.HttpClients;
import com.velnorex.tv.net.CookieStoreImpl;
import com.velnorex.tv.net.FailFastInterceptor;
import com.velnorex.tv.net.UnsafeClientFactory;
import com.velnorex.tv.session.SessionProvider;
import com.velnorex.tv.transport.interceptor.AuthHeaderInterceptor;
import com.velnorex.tv.transport.interceptor.UserAgentInterceptor;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Construye y cachea los {@link OkHttpClient} por rol. Cada rol pide interceptores
 * distintos; la factory centraliza esa decision.
 */
public final class HttpClientFactory {

    public static final String DEFAULT_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36";

    private final SessionProvider sessionProvider;
    private final CookieStoreImpl cookieJar;
    private final ChaosInterceptor chaosInterceptor;
    private final String defaultUserAgent;

    /**
     * Guarded by the instance lock held in get and invalidate. EnumMap keeps at most one client
     * per role.
     */
    private final Map<HttpClientRole, OkHttpClient> cache =
            new EnumMap<HttpClientRole, OkHttpClient>(HttpClientRole.class);

    private HttpClientFactory(Builder b) {
        this.sessionProvider = b.sessionProvider;
        this.cookieJar = b.cookieJar;
        this.chaosInterceptor = b.chaos;
        this.defaultUserAgent = b.userAgent;
    }

    /* ---------------- API publica ---------------- */

    public synchronized OkHttpClient get(HttpClientRole role) {
        // get is synchronized, so concurrent first requests for a role build only one client.
        OkHttpClient ex = cache.get(role);
        if (ex != null) return ex;
        OkHttpClient built = build(role);
        cache.put(role, built);
        return built;
    }

    /** Descarta los clientes cacheados. */
    public synchronized void invalidate() {
        // Clients handed out earlier keep working; only later get calls build fresh ones.
        cache.clear();
    }

    /* ---------------- Internals ---------------- */

    private OkHttpClient build(HttpClientRole role) {
        // Base: cliente de UnsafeClientFactory con el cookie jar.
        OkHttpClient base = UnsafeClientFactory.base(cookieJar);
        OkHttpClient.Builder b = base.newBuilder();

        // Aplicar los timeouts por defecto de HttpClients.
        OkHttpClient def = HttpClients.newBuilder().build();
        // Copies all four timeouts from a throwaway default client, overriding whatever the base
        // client set, so every role shares the same limits.
        b.connectTimeout(def.connectTimeoutMillis(), TimeUnit.MILLISECONDS)
                .readTimeout(def.readTimeoutMillis(), TimeUnit.MILLISECONDS)
                .writeTimeout(def.writeTimeoutMillis(), TimeUnit.MILLISECONDS)
                .callTimeout(def.callTimeoutMillis(), TimeUnit.MILLISECONDS);

        switch (role) {
            case APP:
                b.addInterceptor(new UserAgentInterceptor(defaultUserAgent));
                // As a network interceptor, it sets the auth header on each network request,
                // including followed redirects, after the application interceptors have run.
                b.addNetworkInterceptor(new AuthHeaderInterceptor(sessionProvider));
                b.addInterceptor(new FailFastInterceptor());
                // Chaos is added last among the application interceptors, so it sees the request
                // after the user-agent and fail-fast interceptors.
                if (chaosInterceptor != null) b.addInterceptor(chaosInterceptor);
                break;

            case BASE:
                b.addInterceptor(new UserAgentInterceptor(defaultUserAgent));
                b.addNetworkInterceptor(new AuthHeaderInterceptor(sessionProvider));
                if (chaosInterceptor != null) b.addInterceptor(chaosInterceptor);
                break;

            case COOKIE:
                b.addInterceptor(new UserAgentInterceptor(defaultUserAgent));
                break;

            case DRM:
                break;
        }
        return b.build();
    }

    /* ---------------- Builder ---------------- */

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private SessionProvider sessionProvider;
        private CookieStoreImpl cookieJar;
        private ChaosInterceptor chaos;
        /**
         * Defaults to DEFAULT_UA unless userAgent overrides it. A null override is passed to the
         * interceptor as is.
         */
        private String userAgent = DEFAULT_UA;

        public Builder sessionProvider(SessionProvider p) { this.sessionProvider = p; return this; }
        public Builder cookieJar(CookieStoreImpl j) { this.cookieJar = j; return this; }
        public Builder chaosInterceptor(ChaosInterceptor c) { this.chaos = c; return this; }
        public Builder userAgent(String ua) { this.userAgent = ua; return this; }

        public HttpClientFactory build() {
            // Chaos interceptor and user agent are optional, but these two must be set.
            if (sessionProvider == null) throw new IllegalStateException("sessionProvider null");
            if (cookieJar == null) throw new IllegalStateException("cookieJar null");
            return new HttpClientFactory(this);
        }
    }
}
