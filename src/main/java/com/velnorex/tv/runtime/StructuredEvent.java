package com.velnorex.tv.runtime;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Emitir eventos estructurados con nombre estable y campos tipados.
 * Acumula campos y loggea una línea "[category] k=v k=v" fácil de parsear.
 *
 * <p>Uso típico:
 * <pre>
 *   StructuredEvent.of("auth_recovery")
 *       .field("status", status)
 *       .field("cause", cause)
 *       .field("attempt", 3)
 *       .emitTo("TAG");
 * </pre>
 *
 * <p>Convención: category en minúsculas con guiones bajos ("auth_recovery",
 * "transport_fallback", "placement_match"). Campos: keys snake_case, values
 * string/number/bool primitives. Evitar arrays o nested structs.
 */
public final class StructuredEvent {

    private final String category;
    private final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    /**
     * INFO unless debug(), warn() or error() is called; the last call wins.
     */
    private int logLevel = Log.INFO;
    private long levelMs = System.currentTimeMillis();

    private StructuredEvent(String category) {
        this.category = category;
    }

    public static StructuredEvent of(String category) {
        return new StructuredEvent(category);
    }

    public StructuredEvent field(String key, Object value) {
        // Null becomes the text "null"; a repeated key overwrites its value but keeps its first
        // position.
        fields.put(key, value == null ? "null" : String.valueOf(value));
        return this;
    }

    public StructuredEvent field(String key, long value) {
        fields.put(key, Long.toString(value));
        return this;
    }

    public StructuredEvent field(String key, boolean value) {
        fields.put(key, Boolean.toString(value));
        return this;
    }

    public StructuredEvent debug() { this.logLevel = Log.DEBUG; return this; }
    public StructuredEvent warn()  { this.logLevel = Log.WARN;  return this; }
    public StructuredEvent error() { this.logLevel = Log.ERROR; return this; }

    /** Emitir event. Gated por verboseLogs si el nivel configurado es DEBUG. */
    public void emitTo(String tag) {
        // Gated DEBUG events are still counted, so the metric shows volume whether or not the line
        // is written. Before FeatureFlags is initialized, verbose logging counts as off.
        if (logLevel == Log.DEBUG && !FeatureFlags.safeGet(FeatureFlags.Flag.VERBOSE_RUNTIME_LOGS, false)) {
            // aún así lo contamos para que las métricas vean el volumen sin loggear.
            Metrics.get().increment("events." + category);
            return;
        }
        final String line = format();
        switch (logLevel) {
            case Log.ERROR: Log.e(tag, line); break;
            case Log.WARN:  Log.w(tag, line); break;
            case Log.DEBUG: Log.d(tag, line); break;
            default:        Log.i(tag, line);
        }
        Metrics.get().increment("events." + category);
    }

    /** Formato estable: "[category] k1=v1 k2=v2". */
    public String format() {
        final StringBuilder sb = new StringBuilder();
        sb.append('[').append(category).append(']');
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(escape(e.getValue()));
        }
        return sb.toString();
    }

    private String escape(String v) {
        // Values with a space or '=' are quoted and inner quotes escaped so k=v pairs stay
        // separable, e.g. a b becomes "a b".
        if (v.indexOf(' ') < 0 && v.indexOf('=') < 0) return v;
        return "\"" + v.replace("\"", "\\\"") + "\"";
    }
}
