package com.velnorex.tv.transport.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Pone el User-Agent por defecto en los requests que no traen uno propio. */
public final class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request req = chain.request();
        if (userAgent == null || userAgent.isEmpty() || req.header("User-Agent") != null) {
            return chain.proceed(req);
        }
        return chain.proceed(req.newBuilder().header("User-Agent", userAgent).build());
    }
}
