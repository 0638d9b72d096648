package com.velnorex.tv.resolve;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resultado tras una consulta exitosa al endpoint de canales.
 *
 * <p>{@code sourceUrl} es la URL del portal; {@code manifestUrl} es la URL
 * firmada del .m3u8 y {@code expiresAtMs} su vencimiento más temprano conocido.
 */
public final class PortalStream {
    /**
     * Eight or more digits are required, so shorter numbers after "expired=" are ignored.
     */
    private static final Pattern EXPIRED = Pattern.compile("expired=(\\d{8,})");
    /**
     * Values below this are taken as seconds and scaled, e.g. 1234567890 becomes 1234567890000 ms.
     */
    private static final long MS_THRESHOLD = 1_000_000_000_000L; // 1e12

    private final String sourceUrl;
    private final String manifestUrl;
    private final Map<String, String> headers;
    private final long expiresAtMs;

    public PortalStream(String sourceUrl, String manifestUrl,
                        Map<String, String> rawHeaders, long expiresAtMs) {
        this.sourceUrl = sourceUrl;
        this.manifestUrl = manifestUrl;
        // Copied into a LinkedHashMap, so later changes to rawHeaders do not show through and
        // header order is kept.
        this.headers = rawHeaders != null
                ? Collections.unmodifiableMap(new LinkedHashMap<>(rawHeaders))
                : Collections.emptyMap();
        this.expiresAtMs = expiresAtMs;
    }

    public String sourceUrl()   { return sourceUrl; }
    public String manifestUrl() { return manifestUrl; }
    public Map<String, String> headers() { return headers; }
    public long expiresAtMs()   { return expiresAtMs; }

    /** False si no se pudo determinar el vencimiento de la URL firmada. */
    public boolean hasKnownExpiry() { return expiresAtMs != Long.MAX_VALUE; }

    public static long parseEarliestExpiryMs(Map<String, String> headers, String manifestUrl) {
        // Long.MAX_VALUE means no expiry was found; hasKnownExpiry depends on this sentinel.
        long earliest = Long.MAX_VALUE;
        if (headers != null) {
            for (String v : headers.values()) {
                earliest = Math.min(earliest, scan(v));
            }
        }
        earliest = Math.min(earliest, scan(manifestUrl));
        return earliest;
    }

    /** Menor valor {@code expired=} encontrado, en ms (los valores en segundos se escalan). */
    private static long scan(String s) {
        if (s == null || s.isEmpty()) return Long.MAX_VALUE;
        final Matcher m = EXPIRED.matcher(s);
        long min = Long.MAX_VALUE;
        while (m.find()) {
            try {
                // A digit run beyond the long range throws NumberFormatException, and only that
                // match is skipped.
                long v = Long.parseLong(m.group(1));
                if (v < MS_THRESHOLD) v *= 1000L;
                if (v < min) min = v;
            } catch (NumberFormatException ignore) {}
        }
        return min;
    }
}
