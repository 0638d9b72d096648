package com.velnorex.tv.core;

import java.io.IOException;
import java.util.Random;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Inyección de fallas para probar la resiliencia del transporte: con la probabilidad dada,
 * un request falla con IOException antes de salir a la red.
 */
public final class ChaosInterceptor implements Interceptor {

    private final double failureRate;
    private final Random random = new Random();

    public ChaosInterceptor(double failureRate) {
        this.failureRate = failureRate;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (failureRate > 0 && random.nextDouble() < failureRate) {
            throw new IOException("chaos: falla inyectada para " + chain.request().url());
        }
        return chain.proceed(chain.request());
    }
}
