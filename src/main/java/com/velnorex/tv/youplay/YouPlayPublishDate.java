package com.velnorex.tv.youplay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnorex.tv.playlist.PlaylistItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fecha de publicación de un vídeo YouPlay: texto relativo ("hace 3 días") para las celdas y la
 * línea de meta de la descripción del player.
 *
 * <p>La fecha sale de {@code release_timestamp} (epoch en segundos) o, si falta, de
 * {@code upload_date} ({@code yyyyMMdd}, UTC).</p>
 */
public final class YouPlayPublishDate {

    private static final long MINUTE_MS = 60_000L;
    private static final long HOUR_MS = 60 * MINUTE_MS;
    private static final long DAY_MS = 24 * HOUR_MS;

    private static final Locale ES = new Locale("es");

    private YouPlayPublishDate() {
    }

    /** "hace X" del item, o "" cuando no trae fecha utilizable. */
    @NonNull
    public static String formatAgo(@NonNull PlaylistItem item) {
        long when = publishedAtMs(item);
        if (when <= 0) return "";
        return formatAgo(when, System.currentTimeMillis());
    }

    /**
     * A date in the future (clock skew, scheduled premieres) gives "" rather than a negative age.
     */
    @NonNull
    static String formatAgo(long whenMs, long nowMs) {
        long diff = nowMs - whenMs;
        if (diff < 0) return "";
        if (diff < MINUTE_MS) return "hace instantes";
        if (diff < HOUR_MS) return plural(diff / MINUTE_MS, "minuto", "minutos");
        if (diff < DAY_MS) return plural(diff / HOUR_MS, "hora", "horas");
        long days = diff / DAY_MS;
        if (days < 7) return plural(days, "día", "días");
        if (days < 30) return plural(days / 7, "semana", "semanas");
        if (days < 365) return plural(days / 30, "mes", "meses");
        return plural(days / 365, "año", "años");
    }

    private static String plural(long n, String one, String many) {
        return "hace " + n + " " + (n == 1 ? one : many);
    }

    /** Agrega {@code ago} a la línea de métricas, separado por " · " si ya hay texto. */
    public static void appendAgo(@NonNull StringBuilder meta, @Nullable String ago) {
        if (ago == null || ago.isEmpty()) return;
        if (meta.length() > 0) meta.append(" · ");
        meta.append(ago);
    }

    /**
     * Línea bajo el título en la descripción: vistas (del detalle, si no del item), y "En vivo" o
     * la fecha de publicación con su "hace X". Null cuando no hay nada que mostrar.
     */
    @Nullable
    public static String formatDescriptionMeta(@Nullable PlaylistItem item,
                                               @Nullable YouPlayVideoDetail detail) {
        StringBuilder meta = new StringBuilder();
        String views = detail != null ? detail.formatViewCount() : "";
        if ((views == null || views.isEmpty()) && item != null
                && item.getViewCount() != null && item.getViewCount() > 0) {
            views = YouPlayVideoDetail.formatCompact(item.getViewCount());
        }
        if (views != null && !views.isEmpty()) meta.append(views).append(" vistas");
        if (item != null) {
            if (item.isLive()) {
                if (meta.length() > 0) meta.append(" · ");
                meta.append("En vivo");
            } else {
                long when = publishedAtMs(item);
                if (when > 0) {
                    if (meta.length() > 0) meta.append(" · ");
                    SimpleDateFormat out = new SimpleDateFormat("d MMM yyyy", ES);
                    Long ts = item.getReleaseTimestamp();
                    if (ts == null || ts <= 0) out.setTimeZone(TimeZone.getTimeZone("UTC"));
                    meta.append(out.format(new Date(when)));
                    appendAgo(meta, formatAgo(when, System.currentTimeMillis()));
                }
            }
        }
        return meta.length() > 0 ? meta.toString() : null;
    }

    /** Epoch ms de la publicación; 0 si el item no la trae o no se puede leer. */
    static long publishedAtMs(@NonNull PlaylistItem item) {
        Long ts = item.getReleaseTimestamp();
        if (ts != null && ts > 0) return ts * 1000L;
        String d = item.getUploadDate();
        if (d == null || d.trim().length() != 8) return 0L;
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            in.setLenient(false);
            Date parsed = in.parse(d.trim());
            return parsed != null ? parsed.getTime() : 0L;
        } catch (ParseException e) {
            return 0L;
        }
    }
}
