package com.velnorex.tv.net;

import com.velnorex.tv.runtime.FeatureFlags;
import com.velnorex.tv.runtime.HttpErrorClassifier;
import com.velnorex.tv.runtime.Metrics;
import com.velnorex.tv.runtime.StructuredEvent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Corta en seco ante un HTTP 4xx/5xx: cierra la respuesta y lanza
 * {@link FatalHttpException} con el código y la URL, para que el reproductor lo distinga de
 * un error de red. Los errores esperados (token de edge vencido) no se loguean si el flag
 * {@code fail_fast.filter_expected_errors} está activo.
 */
public final class FailFastInterceptor implements Interceptor {

    private static final String TAG = "FailFast";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        int code = response.code();
        if (code < 400 || code > 599) return response;

        String url = response.request().url().toString();
        response.close();

        boolean expected = HttpErrorClassifier.isExpectedNoise(code, response.request().url());
        if (!(expected && FeatureFlags.safeGet(FeatureFlags.Flag.FAIL_FAST_FILTER_EXPECTED, true))) {
            StructuredEvent.of("fail_fast")
                    .field("code", code)
                    .field("category", HttpErrorClassifier.categoryOf(code, response.request().url()))
                    .field("url", url)
                    .warn()
                    .emitTo(TAG);
        }
        Metrics.get().increment("fail_fast.http_" + code);
        throw new FatalHttpException(code, url);
    }

    /** Error HTTP fatal (4xx/5xx) con su código y URL. */
    public static final class FatalHttpException extends IOException {
        public final int code;
        public final String url;

        public FatalHttpException(int code, String url) {
            super("HTTP " + code + " " + url);
            this.code = code;
            this.url = url;
        }
    }
}
