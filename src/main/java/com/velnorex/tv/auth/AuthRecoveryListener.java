package com.velnorex.tv.auth;

/**
 * Callback de eventos del ciclo de recuperación. Útil para métricas del cliente.
 *
 * <ul>
 *   <li>Recibe el {@code httpCode} · el {@link AuthRecoveryContext} usado · el resultado
 *       completo (incluyendo error).</li>
 *   <li>{@link #onSkippedByDedup(int, long)} dispara cuando el guard cortó por cooldown /
 *       in-flight.</li>
 * </ul>
 *
 * <p>{@link AuthRecoveryManager} ignora cualquier excepción lanzada por el listener.
 * Implementaciones deben mantenerlo rápido.</p>
 */
public interface AuthRecoveryListener {

    /**
     * Notifica que se acaba de adquirir el slot del guard y arranca el intento.
     *
     * @param httpCode número del status real del 401/403 que disparó el recovery
     * @param context  contexto que recibió el strategy
     * @param strategyName nombre de la estrategia seleccionada
     * @param cookieStoreSnapshot volcado de diagnóstico del store antes del intento
     */
    void onAttemptStarted(int httpCode,
                          AuthRecoveryContext context,
                          String strategyName,
                          String cookieStoreSnapshot);

    /**
     * Notifica el resultado del intento. Se invoca desde el thread que ejecutó la estrategia,
     * NO main thread.
     */
    void onAttemptFinished(int httpCode,
                           AuthRecoveryContext context,
                           String strategyName,
                           AuthRecoveryResult result,
                           String cookieStoreSnapshot);

    /**
     * El guard denegó el intento por estar in-flight o dentro del cooldown. Se invoca desde el
     * thread que llamó a {@code tryRecover}.
     */
    void onSkippedByDedup(int httpCode, long remainingCooldownMs);

    /** No-op default · útil cuando el cliente no quiere reaccionar a eventos. */
    AuthRecoveryListener NOOP = new AuthRecoveryListener() {
        // Default the manager builder falls back to when no listener, or a null one, is given.
        // Every callback does nothing, so the manager can call them without null checks.
        @Override public void onAttemptStarted(int httpCode, AuthRecoveryContext ctx, String strategy, String snap) { /* no-op */ }
        @Override public void onAttemptFinished(int httpCode, AuthRecoveryContext ctx, String strategy, AuthRecoveryResult result, String snap) { /* no-op */ }
        @Override public void onSkippedByDedup(int httpCode, long remainingCooldownMs) { /* no-op */ }
    };
}
