package com.velnorex.tv.core;

import android.content.Context;

/**
 * Pool de EDs (servidores edge de streaming). App lo inicializa al arrancar con el
 * contexto de la aplicación.
 */
public final class EdgePoolClient {

    private static volatile Context appContext;

    private EdgePoolClient() {}

    /** Idempotente: guarda el contexto de la aplicación para el pool. */
    public static void initialize(Context context) {
        if (appContext == null) appContext = context.getApplicationContext();
    }
}
