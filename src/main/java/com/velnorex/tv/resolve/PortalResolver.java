package com.velnorex.tv.resolve;

import android.net.Uri;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GET a una URL del portal de canales.
 * La respuesta trae la URL del .m3u8 en {@code url} más los headers
 * que el manifest y cada segmento necesitan en cada GET.
 *
 * <p>Síncrono. El host destino está restringido a {@code mtd.llc}
 * (o sus subdominios). No retries, no fallbacks — si falla,
 * el llamador decide qué hacer.
 */
public final class PortalResolver {

    private static final String HOST_ROOT    = "mtd.llc";
    private static final String HOST_SUFFIX  = ".mtd.llc";

    private final OkHttpClient client;
    private final String userAgent;
    private final Gson gson = new Gson();

    public PortalResolver(OkHttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    public PortalStream resolve(String portalUrl) throws IOException {
        final String host = Uri.parse(portalUrl).getHost();
        // Unlike DefaultUrlResolver, a missing or disallowed host is an error, not a pass-through.
        if (host == null || !isHostAllowed(host)) {
            throw new IOException("Portal: host no permitido (" + host + ")");
        }

        final Request.Builder rb = new Request.Builder()
                .url(portalUrl)
                .get();
        // A null or blank value leaves the client's default User-Agent in place.
        if (userAgent != null && !userAgent.trim().isEmpty()) {
            rb.header("User-Agent", userAgent);
        }

        try (Response r = client.newCall(rb.build()).execute()) {
            final int code = r.code();
            if (code >= 400) {
                throw new IOException("Portal: HTTP " + code + " en " + portalUrl);
            }
            final ResponseBody body = r.body();
            if (body == null) throw new IOException("Portal: body vacío");

            // string() reads the whole body once; the response itself is closed by
            // try-with-resources.
            final String json = body.string();
            if (json == null || json.trim().isEmpty()) {
                throw new IOException("Portal: body vacío (string)");
            }

            final PortalResponse pr;
            try {
                // Any Gson failure, runtime errors included, becomes IOException so callers handle
                // one exception type.
                pr = gson.fromJson(json, PortalResponse.class);
            } catch (Throwable t) {
                throw new IOException("Portal: JSON inválido: " + t.getMessage());
            }
            if (pr == null || pr.url == null || pr.url.trim().isEmpty()) {
                throw new IOException("Portal: respuesta sin 'url'");
            }

            final String manifest = pr.url.trim();
            // The trimmed url feeds both the stream and the expiry scan; headers stay as returned
            // and may be null.
            final long expiresAtMs = PortalStream.parseEarliestExpiryMs(pr.headers, manifest);

            return new PortalStream(portalUrl, manifest, pr.headers, expiresAtMs);
        }
    }

    private boolean isHostAllowed(String host) {
        // Case-insensitive: "mtd.llc" and its subdomains match, "xmtd.llc" does not.
        final String h = host.toLowerCase(Locale.ROOT);
        return h.equals(HOST_ROOT) || h.endsWith(HOST_SUFFIX);
    }
}
