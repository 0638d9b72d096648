package com.velnorex.tv.transport.interceptor;

import com.velnorex.tv.session.Session;
import com.velnorex.tv.session.SessionProvider;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Agrega {@code Authorization: Bearer <jwt>} con la sesión vigente del
 * {@link SessionProvider}. Sin sesión válida, o si el request ya trae Authorization,
 * no toca nada.
 */
public final class AuthHeaderInterceptor implements Interceptor {

    private final SessionProvider sessionProvider;

    public AuthHeaderInterceptor(SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request req = chain.request();
        if (sessionProvider == null || req.header("Authorization") != null) return chain.proceed(req);
        Session s = sessionProvider.current();
        String token = s.isValid() ? s.bearerToken() : null;
        if (token == null || token.isEmpty()) return chain.proceed(req);
        return chain.proceed(req.newBuilder().header("Authorization", "Bearer " + token).build());
    }
}
