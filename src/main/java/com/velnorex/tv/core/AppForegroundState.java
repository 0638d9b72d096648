package com.velnorex.tv.core;

/**
 * Cuenta las Activities visibles para saber cuándo la app pasa a primer plano o al fondo.
 * Un cambio de configuración (Activity recreada) no cuenta como salir ni volver.
 */
public final class AppForegroundState {

    private int started;
    private boolean changingConfigurations;

    /** Devuelve true si la app acaba de pasar a primer plano. */
    public synchronized boolean onActivityStarted() {
        started++;
        boolean cameForeground = started == 1 && !changingConfigurations;
        changingConfigurations = false;
        return cameForeground;
    }

    /** Devuelve true si ya no quedan Activities visibles (app al fondo). */
    public synchronized boolean onActivityStopped(boolean isChangingConfigurations) {
        if (started > 0) started--;
        if (started != 0) return false;
        if (isChangingConfigurations) {
            changingConfigurations = true;
            return false;
        }
        return true;
    }
}
