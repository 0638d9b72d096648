package com.velnorex.tv.runtime;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Release-mode invariant enforcement.
 *
 * <p>Unlike {@code assert}/{@code AssertionError}, this is ALWAYS enabled and produces
 * telemetry instead of crashing the app.
 *
 * <p>Use cases:
 * <ul>
 *   <li>FSM transitions that must only occur from specific states.</li>
 *   <li>Critical references that must be non-null.</li>
 *   <li>Invariants between related fields (for example, startMs <= endMs).</li>
 * </ul>
 */
public final class RuntimeAssertion {

    /** Handler that receives violations. */
    public interface CrashHandler {
        /**
         * originStack is created inside check and never thrown; it only carries the stack trace.
         */
        void onViolation(String invariantName,
                         String detail,
                         Throwable originStack);

        /** Handler por defecto: sólo loggea la violación. */
        CrashHandler NOOP = (n, d, t) ->
                Log.w("RuntimeAssert", "VIOLATION " + n + ": " + d, t);
    }

    /**
     * Starts with NOOP, which only logs, and can be swapped at runtime.
     */
    private static final AtomicReference<CrashHandler> CRASH_HANDLER =
            new AtomicReference<>(CrashHandler.NOOP);

    private RuntimeAssertion() {}

    /**
     * With a null handler, check gets a NullPointerException that its catch swallows; the
     * violation is counted but not reported.
     */
    public static void setCrashHandler(CrashHandler h) { CRASH_HANDLER.set(h); }

    /**
     * Cuenta el resultado (ok/violated) en métricas y notifica al crash handler
     * cuando el invariant no se cumple.
     *
     * @param invariantName nombre estable del invariant.
     * @param condition condición verdadera cuando el invariant se cumple.
     * @param detail detalle diagnóstico cuando falla.
     * @return true when the invariant holds.
     */
    public static boolean check(String invariantName,
                                boolean condition,
                                String detail) {
        if (condition) {
            // Successes are counted too, so metrics show both totals for each invariant name. The
            // name becomes part of the metric key.
            Metrics.get().increment("assertions.ok." + invariantName);
            return true;
        }
        Metrics.get().increment("assertions.violated." + invariantName);
        try {
            CRASH_HANDLER.get().onViolation(
                    invariantName, detail, new AssertionStack(invariantName));
        } catch (Throwable ignored) {
            // Nunca propagar errores del crash handler.
        }
        return false;
    }

    /** Invariant con valor no nulo. */
    public static <T> boolean checkNotNull(String name,
                                            T value,
                                            String which) {
        // The result is false when value is null, and the violation is counted and reported.
        return check(name, value != null, which);
    }

    /** Emite una violación explícita sin condición previa. */
    public static void violation(String invariantName, String detail) {
        // Goes through check so explicit violations are counted and reported the same way.
        check(invariantName, false, detail);
    }

    /** Marcador que captura el stack del punto de la violación. */
    private static final class AssertionStack extends Throwable {
        /**
         * Built inside check, so its trace includes the caller of check, checkNotNull or
         * violation.
         */
        AssertionStack(String name) { super("assertion violated: " + name); }
    }
}
