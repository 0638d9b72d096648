package com.velnorex.tv.runtime;

import okhttp3.HttpUrl;

/**
 * Decides whether an HTTP error on the CVATV edge is expected noise or a real failure.
 *
 * <p>Edge `.../tok_xxx/...` URLs carry JWT tokens that expire, so 401/403/410 against them
 * are treated as expected token expiry. Errors from {@code chromecast.cvattv.com.ar} are
 * never treated as noise.
 */
public final class HttpErrorClassifier {

    private HttpErrorClassifier() {}

    /**
     * Returns true if this error must be suppressed in diagnostics (but NEVER
     * when it originates on {@code chromecast.cvattv.com.ar}).
     *
     * <p>An error is "expected noise" when ALL of these hold:
     * <ol>
     *   <li>code is 401, 403, or 410</li>
     *   <li>host ends with {@code .cvattv.com.ar}</li>
     *   <li>host is NOT {@code chromecast.cvattv.com.ar}</li>
     *   <li>host is NOT {@code cdn.cvattv.com.ar} or {@code cdn-py.cvattv.com.ar}</li>
     *   <li>path contains {@code /tok_} (the edge tokenized branch)</li>
     * </ol>
     */
    public static boolean isExpectedNoise(int code, HttpUrl url) {
        if (url == null) return false;
        // Only 401, 403 and 410 can count as noise; every other code is reported.
        if (code != 401 && code != 403 && code != 410) return false;
        return isCvattvJwtInPathUrl(url);
    }

    /**
     * Convenience overload that accepts a raw URL string.
     */
    public static boolean isExpectedNoise(int code, String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) return false;
        try {
            // An unparseable string yields null from HttpUrl.parse, which the other overload
            // treats as not noise.
            return isExpectedNoise(code, HttpUrl.parse(urlStr));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Semantic classification of the error, used for structured log dimensions.
     *
     * @return one of: {@code "server_error"} (5xx), {@code "not_found"} (404),
     *         {@code "auth_error"} (401/403), {@code "client_error"} (other 4xx),
     *         {@code "expected_token_expiry"} (401/403/410 on a CVATV JWT segment URL),
     *         {@code "unknown"}.
     */
    public static String categoryOf(int code, HttpUrl url) {
        // The noise check runs first, so 401 or 403 on a tokenized edge gives
        // expected_token_expiry instead of auth_error; 410 elsewhere falls to client_error.
        if (isExpectedNoise(code, url)) return "expected_token_expiry";
        if (code >= 500) return "server_error";
        if (code == 404) return "not_found";
        if (code == 401 || code == 403) return "auth_error";
        // Codes below 400 return "unknown".
        if (code >= 400) return "client_error";
        return "unknown";
    }

    private static boolean isCvattvJwtInPathUrl(HttpUrl url) {
        final String host = url.host();
        if (host == null) return false;
        // The leading dot means the bare domain itself never matches.
        if (!host.endsWith(".cvattv.com.ar")) return false;
        // chromecast.cvattv.com.ar always reports its errors.
        if (host.equals("chromecast.cvattv.com.ar")) return false;
        // These two hosts are excluded from the tokenized-edge rule.
        if (host.equals("cdn.cvattv.com.ar")) return false;
        if (host.equals("cdn-py.cvattv.com.ar")) return false;
        // The encoded path is searched, so a percent-encoded "/tok_" does not match.
        final String path = url.encodedPath();
        return path != null && path.contains("/tok_");
    }
}
