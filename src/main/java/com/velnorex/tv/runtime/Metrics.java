package com.velnorex.tv.runtime;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Contadores y observaciones en memoria. Se puede usar antes de {@link #initialize}: las
 * métricas se acumulan igual y el sink (si hay) recibe las que llegan después.
 * Respeta el flag {@code metrics.enabled}.
 */
public final class Metrics {

    /** Destino opcional de cada métrica registrada. */
    public interface Sink {
        void onMetric(String name, long value);
    }

    private static final Metrics INSTANCE = new Metrics();

    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private final Map<String, Stat> stats = new ConcurrentHashMap<>();
    private volatile Sink sink;

    private Metrics() {}

    public static Metrics get() { return INSTANCE; }

    /** Conecta el sink; null deja las métricas sólo en memoria. */
    public static void initialize(@Nullable Sink sink) {
        INSTANCE.sink = sink;
    }

    public void increment(String name) {
        if (!FeatureFlags.safeGet(FeatureFlags.Flag.METRICS_ENABLED, true)) return;
        long v = counters.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
        Sink s = sink;
        if (s != null) {
            try { s.onMetric(name, v); } catch (Throwable ignored) {}
        }
    }

    public void observe(String name, long value) {
        if (!FeatureFlags.safeGet(FeatureFlags.Flag.METRICS_ENABLED, true)) return;
        stats.computeIfAbsent(name, k -> new Stat()).add(value);
        Sink s = sink;
        if (s != null) {
            try { s.onMetric(name, value); } catch (Throwable ignored) {}
        }
    }

    private static final class Stat {
        long count, sum, max;
        synchronized void add(long v) { count++; sum += v; if (v > max) max = v; }
    }
}
