/*
 * Proxies WebView requests for one asset-host path by fetching the `url` query parameter from the
 * manifest's origin with OkHttp and streaming the upstream body back. `serve` validates the
 * request, then loops over upstream calls and follows same-origin redirects itself, because the
 * client has redirects turned off. Each call is registered through `startCall` and unregistered by
 * `complete` or `MediaStream.close`. A body handed to WebView is wrapped in `MediaStream` and
 * tracked in `activeStreams`, so `close()` can cancel calls in flight and abort streams WebView is
 * still reading. After `close()`, `startCall` returns null and `serve` answers 410.
 */
package com.velnorex.tv.player;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.velnorex.tv.core.HttpClients;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Proxies Shaka media requests to the manifest's origin, following a bounded number of
 * same-origin redirects.
 * <p>
 * The resolved upstream URL is reported to the WebView in {@link #FINAL_MEDIA_URL}.
 */
public final class ShakaMediaTransport implements AutoCloseable {
    private static final String MEDIA_PATH = "/shaka/media";
    /**
     * Marker request header; `serve` proxies only when its value is exactly "1".
     */
    private static final String MEDIA_REQUEST = "X-VelnoRex-Media";
    /**
     * Response header carrying the upstream URL that finally answered, after any redirects.
     */
    private static final String FINAL_MEDIA_URL = "X-VelnoRex-Media-Url";

    /**
     * WebView asset host: incoming requests must target it, and upstream URLs may never point at
     * it, so the proxy cannot fetch from itself.
     */
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    /**
     * The `serve` loop runs with `redirects` from 0 to 4, so it makes at most five upstream
     * requests and follows at most four redirects.
     */
    private static final int MAX_REDIRECTS = 4;
    /**
     * Accepts one range such as "bytes=0-499", "bytes=500-" or the suffix form "bytes=-500"; a
     * multi-range value like "bytes=0-1,5-6" does not match and gets 416.
     */
    private static final Pattern RANGE =
            Pattern.compile("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes (?:[0-9]+-[0-9]+|\\*)/(?:[0-9]+|\\*)",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Redirects are off so every 3xx reaches `serve`, where each Location is checked against the
     * manifest origin before it is followed; no cookies are stored or sent.
     */
    private final OkHttpClient client = HttpClients.newBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    /**
     * Its host and port define the only origin media may be fetched from.
     */
    private final HttpUrl manifest;
    /**
     * Lowercased header names mapped to validated values, added to every upstream request.
     */
    private final Map<String, String> headers;
    /**
     * Guarded by this object's monitor, like `activeStreams` and `closed`; a call stays here from
     * `startCall` until `complete` or the stream's close removes it.
     */
    private final Set<Call> activeCalls = new HashSet<>();
    /**
     * Calls whose response body has been handed to WebView, mapped to the wrapping stream.
     */
    private final Map<Call, MediaStream> activeStreams = new HashMap<>();
    private boolean closed;

    /**
     * Throws `IllegalArgumentException` unless the manifest passes `isMediaUrl` and every header
     * passes `validatedHeaders`.
     */
    public ShakaMediaTransport(String manifest, Map<String, String> headers) {
        this.manifest = parseUrl(manifest);
        this.headers = validatedHeaders(headers);
        if (!isMediaUrl(this.manifest) || this.headers == null) {
            throw new IllegalArgumentException("Invalid catalog media configuration");
        }
    }

    /**
     * Applies the same header rules as the constructor, so callers can check headers before
     * building a transport.
     */
    public static boolean supportsHeaders(Map<String, String> headers) {
        return validatedHeaders(headers) != null;
    }

    /**
     * Returns null, rejecting the whole map, on a null key, any name other than user-agent,
     * referer, accept or accept-language, an invalid value, or a referer that is not a parseable
     * URL or has a fragment; an empty map gives an empty result, which is accepted.
     */
    private static Map<String, String> validatedHeaders(Map<String, String> values) {
        if (values == null) return null;
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() == null) return null;
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            if (!"user-agent".equals(name) && !"referer".equals(name)
                    && !"accept".equals(name) && !"accept-language".equals(name)) {
                return null;
            }
            String value = entry.getValue();
            if (!validHeaderValue(value)) return null;
            if ("referer".equals(name)) {
                HttpUrl referrer = parseUrl(value);
                if (referrer == null || referrer.fragment() != null) return null;
            }
            // Names are lowercased first, so "Accept" and "accept" collide: equal values collapse
            // into one entry, while different values reject the map.
            String previous = result.put(name, value);
            if (previous != null && !previous.equals(value)) {
                return null;
            }
        }
        return result;
    }

    /**
     * Only printable ASCII 0x20–0x7e passes, so CR, LF, tabs and non-ASCII characters are refused;
     * "en-US" passes, "a\r\nb" fails, and so does a blank value.
     */
    private static boolean validHeaderValue(String value) {
        if (value == null || value.trim().isEmpty()) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < 0x20 || character > 0x7e) return false;
        }
        return true;
    }

    private static HttpUrl parseUrl(String value) {
        return value == null || Uri.parse(value).getEncodedUserInfo() != null
                ? null : HttpUrl.parse(value);
    }

    private static boolean isMediaUrl(HttpUrl url) {
        return url != null
                && "https".equals(url.scheme())
                && url.encodedUsername().isEmpty()
                && url.encodedPassword().isEmpty()
                && url.fragment() == null
                && !ASSET_HOST.equals(url.host());
    }

    /**
     * The scheme is already forced to https by `isMediaUrl`, and `HttpUrl` reports 443 for both an
     * explicit ":443" and an implied default port, so those count as the same origin.
     */
    private boolean matchesManifestOrigin(HttpUrl url) {
        return isMediaUrl(url)
                && manifest.host().equals(url.host())
                && manifest.port() == url.port();
    }

    /**
     * Checks run in order: 404 for anything but a subresource GET to the asset host's media path
     * with the marker header, 400 for wrong query parameters, 403 for a foreign origin, 416 for a
     * malformed range.
     */
    public WebResourceResponse serve(WebResourceRequest request) {
        Uri requestUri = request.getUrl();
        if (request.isForMainFrame() || !"GET".equals(request.getMethod())
                || !"https".equals(requestUri.getScheme())
                || !ASSET_HOST.equals(requestUri.getEncodedAuthority())
                || !MEDIA_PATH.equals(requestUri.getEncodedPath())
                || requestUri.getEncodedFragment() != null
                || !"1".equals(header(request.getRequestHeaders(), MEDIA_REQUEST))) {
            return failure(404, "Not Found");
        }
        // The query's parameter names must be exactly {"url"}; any extra parameter gets 400.
        if (!Collections.singleton("url").equals(requestUri.getQueryParameterNames())) {
            return failure(400, "Bad Request");
        }
        List<String> suppliedUrls = requestUri.getQueryParameters("url");
        // A repeated `url` parameter gives a list of two, so `url` becomes null and
        // `matchesManifestOrigin` rejects it with 403.
        HttpUrl url = suppliedUrls.size() == 1 ? parseUrl(suppliedUrls.get(0)) : null;
        if (!matchesManifestOrigin(url)) return failure(403, "Forbidden");

        // The range comes from a custom request header and is sent upstream as a standard Range
        // header.
        String range = header(request.getRequestHeaders(), "X-VelnoRex-Media-Range");
        if (range != null && !RANGE.matcher(range).matches()) {
            return failure(416, "Invalid Range");
        }
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            Request.Builder upstream = new Request.Builder().url(url).get();
            headers.forEach(upstream::header);
            if (range != null) upstream.header("Range", range);
            Call call;
            call = startCall(upstream.build());
            // Null means the transport has been closed.
            if (call == null) return failure(410, "Gone");
            Response response = null;
            // Becomes true only once the call and body belong to the returned response; until then
            // `finally` releases them.
            boolean responseHandedOff = false;
            try {
                response = call.execute();
                ResponseBody upstreamBody = response.body();
                int status = response.code();
                // Non-3xx statuses, 4xx and 5xx included, pass through with their body; statuses
                // below 200, or a missing body, become 502.
                if (status < 300 || status >= 400) {
                    if (status < 200 || status > 599 || upstreamBody == null) {
                        return failure(502, "Media Unavailable");
                    }
                    MediaStream stream = new MediaStream(call, upstreamBody.byteStream());
                    WebResourceResponse result = mediaResponse(response, upstreamBody, stream);
                    // Checking `closed` under the same lock as `close()` means a close that ran
                    // during `execute` either sees this stream or is seen here; in the closed case
                    // `finally` closes the body.
                    synchronized (this) {
                        if (closed) return failure(410, "Gone");
                        activeStreams.put(call, stream);
                    }
                    // WebView reads from this stream after this method returns; close() can
                    // still abort it through activeStreams.
                    responseHandedOff = true;
                    return result;
                }
                String location = response.header("Location");
                // Location is resolved against the current URL, so a relative path stays on the
                // same origin; an unresolvable value gives null and fails the origin check.
                url = location == null ? null : url.resolve(location);
                // A 3xx outside the five redirect codes fails, e.g. 304. So does a redirect on the
                // fifth attempt (`redirects` == 4), or one that leaves the manifest origin.
                if (!isRedirect(status) || redirects == MAX_REDIRECTS
                        || !matchesManifestOrigin(url)) {
                    return failure(502, "Unsupported Media Redirect");
                }
            } catch (IOException exception) {
                // Also reached when `close()` cancels the call mid-request.
                return failure(502, "Media Unavailable");
            } finally {
                // Runs on every early return and after each followed redirect, unregistering the
                // call and closing its body before the next iteration.
                if (!responseHandedOff) complete(call, response == null ? null : response.body());
            }
        }
        return failure(502, "Unsupported Media Redirect");
    }

    /**
     * Forwards only a vetted subset of upstream headers; `response.request()` is the last request
     * sent, so its URL is the post-redirect one.
     */
    private static WebResourceResponse mediaResponse(
            Response response,
            ResponseBody upstreamBody,
            MediaStream stream) {
        Map<String, String> result = responseHeaders();
        result.put(FINAL_MEDIA_URL, response.request().url().toString());
        // OkHttp reports -1 when the length is unknown, so Content-Length is then left out.
        long contentLength = upstreamBody.contentLength();
        if (contentLength >= 0) {
            result.put("Content-Length", Long.toString(contentLength));
        }
        String upstreamAcceptRanges = response.header("Accept-Ranges");
        if ("bytes".equalsIgnoreCase(upstreamAcceptRanges)
                || "none".equalsIgnoreCase(upstreamAcceptRanges)) {
            result.put("Accept-Ranges", upstreamAcceptRanges);
        }
        String upstreamContentRange = response.header("Content-Range");
        if (upstreamContentRange != null
                && CONTENT_RANGE.matcher(upstreamContentRange).matches()) {
            result.put("Content-Range", upstreamContentRange);
        }
        // Charset is passed as null, so WebView gets only the bare MIME type.
        String contentType = safeMimeType(upstreamBody.contentType());
        result.put("Content-Type", contentType);
        return new WebResourceResponse(
                contentType, null, response.code(), reasonPhrase(response.code()),
                result, stream);
    }

    /**
     * Keeps type/subtype, without parameters, for any audio or video type and the listed playlist
     * and subtitle types; anything else, e.g. text/html, is served as application/octet-stream.
     */
    private static String safeMimeType(MediaType mediaType) {
        if (mediaType == null) return "application/octet-stream";
        String mimeType = mediaType.type() + "/" + mediaType.subtype();
        if ("video".equals(mediaType.type())
                || "audio".equals(mediaType.type())
                || "application/vnd.apple.mpegurl".equals(mimeType)
                || "application/x-mpegurl".equals(mimeType)
                || "application/mp4".equals(mimeType)
                || "application/ttml+xml".equals(mimeType)
                || "text/plain".equals(mimeType)
                || "text/vtt".equals(mimeType)) {
            return mimeType;
        }
        return "application/octet-stream";
    }

    /**
     * 206 gives "Partial Content", any other status below 300 gives "OK", and 4xx/5xx give
     * "Upstream Error".
     */
    private static String reasonPhrase(int status) {
        if (status == 206) return "Partial Content";
        return status < 300 ? "OK" : "Upstream Error";
    }

    /**
     * Case-insensitive lookup that returns the first matching entry.
     */
    private static String header(Map<String, String> values, String name) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    /**
     * A fresh mutable map on each call, because `mediaResponse` adds entries to it.
     */
    private static Map<String, String> responseHeaders() {
        Map<String, String> result = new HashMap<>();
        result.put("Cache-Control", "no-store");
        result.put("X-Content-Type-Options", "nosniff");
        return result;
    }

    private static WebResourceResponse failure(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                responseHeaders(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Synchronized with `close()`, so no call can be registered after `close()` has copied and
     * cleared `activeCalls`.
     */
    private synchronized Call startCall(Request request) {
        if (closed) return null;
        Call call = client.newCall(request);
        activeCalls.add(call);
        return call;
    }

    /**
     * Unregisters under the lock but closes the body outside it.
     */
    private void complete(Call call, ResponseBody body) {
        synchronized (this) {
            activeCalls.remove(call);
            activeStreams.remove(call);
        }
        if (body != null) body.close();
    }

    /**
     * Idempotent: sets are snapshotted and cleared under the lock, then calls are canceled and
     * streams closed outside it.
     */
    @Override
    public void close() {
        List<Call> calls;
        List<MediaStream> streams;
        synchronized (this) {
            if (closed) return;
            closed = true;
            calls = new ArrayList<>(activeCalls);
            streams = new ArrayList<>(activeStreams.values());
            activeCalls.clear();
            activeStreams.clear();
        }
        for (Call call : calls) call.cancel();
        for (MediaStream stream : streams) stream.close();
    }

    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303
                || status == 307 || status == 308;
    }

    /**
     * Read methods synchronize on the stream itself, so the deferred close of the wrapped stream
     * cannot run in the middle of a read.
     */
    private final class MediaStream extends FilterInputStream {
        private final Call call;
        private final AtomicBoolean closing = new AtomicBoolean();

        MediaStream(Call call, InputStream stream) {
            super(stream);
            this.call = call;
        }

        @Override
        public synchronized int read() throws IOException {
            return super.read();
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            return super.read(buffer, offset, length);
        }

        @Override
        public synchronized long skip(long count) throws IOException {
            return super.skip(count);
        }

        @Override
        public synchronized int available() throws IOException {
            return super.available();
        }

        @Override
        public void close() {
            // Ensures the close runs once, even when WebView and the transport both close the
            // stream.
            if (!closing.compareAndSet(false, true)) return;
            synchronized (ShakaMediaTransport.this) {
                activeCalls.remove(call);
                activeStreams.remove(call);
            }
            // Canceling makes a blocked read fail, which releases the stream's monitor for
            // `closeOnDispatcher`.
            call.cancel();
            try {
                // Closing the wrapped stream runs on OkHttp's dispatcher executor, so the closing
                // thread does not wait for a read still in progress.
                client.dispatcher().executorService().execute(this::closeOnDispatcher);
            } catch (RejectedExecutionException ignored) {
                // The dispatcher no longer accepts work; the call has already been canceled.
            }
        }

        private synchronized void closeOnDispatcher() {
            // Synchronized with the read methods so the stream is not closed during a read.
            try {
                super.close();
            } catch (IOException | RuntimeException ignored) {
                // Errors while closing a canceled stream are ignored.
            }
        }
    }
}
