/*
 * Builds an OkHttpClient that follows redirects, including changes between http and https, and
 * optionally uses the given cookie jar. Its TLS context trusts every certificate chain, and every
 * hostname is accepted.
 */
package com.velnorex.tv.net;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

/**
 * Cliente base del transporte del reproductor: acepta cualquier certificado y host
 * (edges con certificados que no validan) y usa el cookie jar dado.
 */
public final class UnsafeClientFactory {

    private UnsafeClientFactory() {}

    public static OkHttpClient base(CookieJar cookieJar) {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true);
        // With null, OkHttp's default jar is kept, which stores no cookies.
        if (cookieJar != null) b.cookieJar(cookieJar);
        try {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            b.sslSocketFactory(ssl.getSocketFactory(), trustAll);
            b.hostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo crear el SSLContext", e);
        }
        return b.build();
    }
}
