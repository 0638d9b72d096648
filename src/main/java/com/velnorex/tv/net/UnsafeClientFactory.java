package com.velnorex.tv.net;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

/**
 * Cliente base del transporte del reproductor: sigue redirecciones y usa el cookie jar dado.
 * Los certificados y el host se validan con las comprobaciones por defecto de OkHttp.
 */
public final class UnsafeClientFactory {

    private UnsafeClientFactory() {}

    public static OkHttpClient base(CookieJar cookieJar) {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true);
        if (cookieJar != null) b.cookieJar(cookieJar);
        return b.build();
    }
}
