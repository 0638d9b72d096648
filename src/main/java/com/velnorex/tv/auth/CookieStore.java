package com.velnorex.tv.auth;

/**
 * Contrato para leer/limpiar el almacén de cookies que usa la lib en tiempo de refresh.
 *
 * <p>La implementación la provee el cliente · el manager pide limpieza antes de un refresh y
 * restaura el snapshot previo si el intento no tiene éxito.</p>
 */
public interface CookieStore {

    /**
     * Borra TODAS las cookies del store.
     *
     * <p>Se llama antes de iniciar un nuevo refresh.</p>
     */
    void clearAll();

    /**
     * Devuelve un snapshot opaco del estado actual.
     *
     * <p>El formato lo decide la implementación. La lib lo guarda como "rollback state" · si
     * la recuperación no tiene éxito, se restaura vía {@link #restore(Object)}.</p>
     *
     * @return snapshot opaco.
     */
    Object snapshot();

    /**
     * Restaura un snapshot · reemplaza el estado actual.
     *
     * @param state snapshot previamente tomado con {@link #snapshot()}.
     */
    void restore(Object state);

    /**
     * Cantidad aproximada de cookies · sólo para diagnóstico.
     */
    int size();

    /**
     * Fuerza el flush a disco del estado.
     */
    void persist();

    /**
     * Volcado de diagnóstico del estado actual · se entrega al {@link AuthRecoveryListener}
     * antes y después de cada intento.
     *
     * @return diagnóstico opaco.
     */
    String debugSnapshot();
}
