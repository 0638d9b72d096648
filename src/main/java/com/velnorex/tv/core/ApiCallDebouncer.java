package com.velnorex.tv.core;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Debouncer de llamadas a APIs por una clave dada (típicamente una cache key).
 *
 * <p>Esta utilidad deja pasar como mucho UNA llamada por clave por
 * {@code minIntervalMs}. El caller decide qué hacer cuando se suprime
 * (típicamente: servir el valor cacheado sin reintentar).
 *
 * <p>Estado en memoria via {@code ConcurrentHashMap}. Si el proceso muere,
 * el debouncer se reinicia: la primera llamada después de un proceso fresh
 * siempre se ejecuta.
 */
public final class ApiCallDebouncer {

    /**
     * Static and process-wide. Every caller using the same key shares one interval.
     */
    private static final ConcurrentHashMap<String, Long> lastCalls = new ConcurrentHashMap<>();

    private ApiCallDebouncer() {
    }

    /**
     * Devuelve {@code true} si la llamada DEBE ejecutarse ahora — es decir,
     * si han pasado al menos {@code minIntervalMs} desde la última llamada
     * registrada para esta {@code key}. Cuando devuelve {@code true},
     * también registra el instante actual como el último.
     *
     * <p>Cuando devuelve {@code false}, el caller debe abortar la llamada
     * (típicamente sirviendo el valor cacheado).
     *
     * @param key           Identificador estable del recurso protegido (p.ej.
     *                      la cache key del fetch).
     * @param minIntervalMs Tiempo mínimo entre llamadas reales.
     */
    public static boolean shouldCall(@NonNull String key, long minIntervalMs) {
        final long now = System.currentTimeMillis();
        while (true) {
            final Long last = lastCalls.get(key);
            // The test is strict less-than. With 30000 ms, a call at 0 passes, one at 10000 is
            // suppressed, and one at exactly 30000 passes. A minIntervalMs of zero or less always
            // passes.
            if (last != null && (now - last) < minIntervalMs) {
                return false;
            }
            // Only allowed calls store a timestamp, so suppressed attempts never extend the wait.
            if (last == null ? lastCalls.putIfAbsent(key, now) == null
                    : lastCalls.replace(key, last, now)) {
                return true;
            }
        }
    }

    /**
     * Fuerza un reset del último timestamp de {@code key}, para que el
     * próximo {@code shouldCall(key, ...)} siempre retorne {@code true}.
     */
    public static void forceReset(@NonNull String key) {
        lastCalls.remove(key);
    }
}
