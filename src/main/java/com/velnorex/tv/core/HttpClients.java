package com.velnorex.tv.core;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Cliente OkHttp compartido por toda la app (un solo pool de conexiones y dispatcher).
 * newBuilder() parte del compartido, así los clientes derivados reusan el pool.
 */
public final class HttpClients {

    private static volatile OkHttpClient shared;

    private HttpClients() {}

    public static OkHttpClient shared() {
        OkHttpClient c = shared;
        if (c == null) {
            synchronized (HttpClients.class) {
                c = shared;
                if (c == null) {
                    c = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .callTimeout(60, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build();
                    shared = c;
                }
            }
        }
        return c;
    }

    /** Builder con los timeouts por defecto, pool y dispatcher compartidos. */
    public static OkHttpClient.Builder newBuilder() {
        return shared().newBuilder();
    }
}
