package com.velnorex.tv.resolve;

import android.net.Uri;

import java.util.Locale;

/**
 * Detecta si una URL es un endpoint del portal que debe resolverse
 * con {@link PortalResolver} para obtener el .m3u8 real.
 *
 * <p>Patrón: host {@code mtd.llc} (o subdominio) y path que contiene {@code /channels/}.
 */
public final class PortalUrlDetector {

    private static final String HOST_ROOT    = "mtd.llc";
    private static final String HOST_SUFFIX  = ".mtd.llc";
    private static final String PATH_MARKER  = "/channels/";

    private PortalUrlDetector() {}

    /**
     * Null, empty, hostless or unparseable input returns false instead of throwing.
     */
    public static boolean isPortalUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            final Uri u = Uri.parse(url);
            final String host = u.getHost();
            if (host == null) return false;
            final String h = host.toLowerCase(Locale.ROOT);
            final boolean hostOk = h.equals(HOST_ROOT) || h.endsWith(HOST_SUFFIX);
            if (!hostOk) return false;

            final String path = u.getPath();
            if (path == null) return false;
            // Case-insensitive, and both slashes are required, so "/Channels/x" matches but a path
            // ending in "/channels" does not.
            return path.toLowerCase(Locale.ROOT).contains(PATH_MARKER);
        } catch (Throwable t) {
            return false;
        }
    }
}
