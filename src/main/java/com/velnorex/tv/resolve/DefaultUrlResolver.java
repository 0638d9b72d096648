package com.velnorex.tv.resolve;

import android.net.Uri;

import com.velnorex.tv.util.JwtUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resolver genérico de URLs de canal con caché de redirects (RedirectCache).
 *
 * <p>Comportamiento:
 * <ul>
 *   <li>Consulta la caché por la clave estable de la URL. Si hay un redirect cacheado
 *       vigente, lo devuelve sin tocar la red.</li>
 *   <li>Si no hay caché, hace un GET siguiendo redirects hasta la URL final y, si el
 *       resultado es un edge {@code *.cvattv.com.ar/.../tok_xxx/...}, lo guarda en la caché
 *       usando el {@code exp} del JWT.</li>
 *   <li>No cachea cuando la respuesta no es un edge token (sin {@code tok_} o sin JWT con
 *       {@code exp}), porque no sabemos cuándo invalidarla.</li>
 * </ul>
 */
public final class DefaultUrlResolver {

    // ── Sufijos de host autorizados a recibir headers propagados ──
    private static final Set<String> ALLOW_SUFFIX = new HashSet<>(Arrays.asList(
            ".cvattv.com.ar",
            ".tvar.io",
            ".flow.com.ar",
            ".ar-cdn01.com",
            "mtd.llc"
    ));

    private final OkHttpClient client;
    private final RedirectCache cache;
    private final String userAgent;

    public DefaultUrlResolver(OkHttpClient client, RedirectCache cache, String userAgent) {
        this.client = client;
        this.cache = cache;
        this.userAgent = userAgent;
    }

    /**
     * Resuelve la URL reproducible para {@code seedUrl}. Usa la caché si hay un redirect
     * vigente para la clave estable; si no, hace un GET para resolver el edge real y lo
     * cachea (sólo si trae un JWT con {@code exp}).
     *
     * @throws IOException si hay error de red o HTTP >= 400.
     */
    public String resolve(String seedUrl, Map<String, String> upstreamHeaders) throws IOException {
        // The cache is checked before the host, so a cached URL is returned even when the seed
        // host is outside ALLOW_SUFFIX.
        final String key = JwtUtils.stableKeyOf(seedUrl);

        // 1) ¿Hay un redirect cacheado vigente para este canal/path? → no tocar la red.
        final String cached = cache.get(key);
        if (cached != null) return cached;

        // 2) No hay caché → resolver con GET y guardar si corresponde.
        final String host = Uri.parse(seedUrl).getHost();
        // A null host or one outside the list makes no request and caches nothing; seedUrl comes
        // back unchanged.
        if (host == null || !isHostAllowed(host)) {
            // Fuera de lista: no se propagan headers; se devuelve la URL tal cual.
            return seedUrl;
        }

        // The configured User-Agent is set first; upstream entries named User-Agent in any case
        // are skipped so they cannot replace it.
        final Request.Builder rb = new Request.Builder().url(seedUrl).get()
                .header("User-Agent", userAgent);
        if (upstreamHeaders != null) {
            for (Map.Entry<String, String> e : upstreamHeaders.entrySet()) {
                final String k = e.getKey();
                if ("User-Agent".equalsIgnoreCase(k)) continue;
                if ("xauthorization".equalsIgnoreCase(k)) continue;
                // header() replaces any earlier value of the same name, so a later upstream entry
                // wins.
                rb.header(k, e.getValue());
            }
        }

        try (Response r = client.newCall(rb.build()).execute()) {
            final int code = r.code();
            if (code >= 400) throw new IOException("HTTP " + code + " resolviendo " + seedUrl);
            // With redirects followed by the client, this is the last request's URL, not seedUrl.
            final String finalUrl = r.request().url().toString();

            // 3) Cachear sólo si es un edge token con JWT (tiene exp).
            if (finalUrl.contains("/tok_") && finalUrl.contains(".cvattv.com.ar")) {
                final long exp = JwtUtils.extractExpMillis(finalUrl);
                // An exp of zero or less means no usable expiry; the URL is still returned but not
                // cached.
                if (exp > 0L) cache.put(key, finalUrl, exp);
            }
            return finalUrl;
        }
    }

    /**
     * An entry starting with '.' matches subdomains only; one without it matches the exact host or
     * its subdomains, e.g. "a.mtd.llc" but not "xmtd.llc".
     */
    private boolean isHostAllowed(String host) {
        for (String sfx : ALLOW_SUFFIX) {
            if (sfx.startsWith(".")) {
                if (host.endsWith(sfx)) return true;
            } else if (host.equals(sfx) || host.endsWith("." + sfx)) {
                return true;
            }
        }
        return false;
    }
}
