package com.velnorex.tv.util;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilidades para los JWT que viajan en las URLs de edge ({@code .../tok_<jwt>/...}).
 */
public final class JwtUtils {

    /** Margen: una entrada que vence dentro de este plazo ya no se usa. */
    private static final long EDGE_SAFETY_MARGIN_MS = 60_000L;

    private static final Pattern JWT =
            Pattern.compile("eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");
    private static final Pattern TOK_SEGMENT = Pattern.compile("/tok_[^/]*");

    private JwtUtils() {}

    /** {@code exp} del primer JWT de la URL, en ms; 0 si no hay JWT o no trae exp. */
    public static long extractExpMillis(String url) {
        if (url == null) return 0L;
        Matcher m = JWT.matcher(url);
        if (!m.find()) return 0L;
        String[] parts = m.group().split("\\.");
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            long exp = json.optLong("exp", 0L);
            return exp > 0L ? exp * 1000L : 0L;
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** True si una entrada con este vencimiento todavía se puede usar (con margen). */
    public static boolean isEdgeCacheUsable(long expMs) {
        return expMs > 0L && System.currentTimeMillis() + EDGE_SAFETY_MARGIN_MS < expMs;
    }

    /**
     * Clave estable de una URL: sin query ni fragmento y con los segmentos {@code tok_...}
     * normalizados, así el mismo canal da la misma clave aunque cambie el token.
     */
    public static String stableKeyOf(String url) {
        if (url == null) return "";
        String s = url;
        int cut = s.indexOf('#');
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('?');
        if (cut >= 0) s = s.substring(0, cut);
        return TOK_SEGMENT.matcher(s).replaceAll("/tok_");
    }
}
