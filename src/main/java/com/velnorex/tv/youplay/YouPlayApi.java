/*
 * Wraps the server's JSON endpoints for search, channels, the category list, single categories,
 * audio tracks and video detail. Most public calls reject bad input synchronously, build a URL
 * from the shared volatile base URL and hand a private doGet method to the injected executor. That
 * method runs a blocking OkHttp GET, records metrics, and checks the status, the body, the Gson
 * parse and the payload's isOk flag, then calls back with a typed result. Tracks and video detail
 * first consult static LRU caches shared by all instances, so fresh hits are answered without the
 * network.
 */
package com.velnorex.tv.youplay;

import android.util.Log;

import com.google.gson.Gson;
import com.velnorex.tv.runtime.Metrics;
import com.velnorex.tv.runtime.StructuredEvent;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Cliente HTTP de la API YouTube-only del servidor central.
 *
 * <p>Usa un {@code base_url} por defecto ({@link #BASE_URL}) que se puede
 * reemplazar vía {@link #setBaseUrl}.
 */
public final class YouPlayApi {

    private static final String TAG = "YouPlayApi";

    /** Default hasta que se configure otro con {@link #setBaseUrl}. */
    private static volatile String BASE_URL = "http://api.streaming.example";

    /**
     * Cache LRU in-memory de {@code /get-yt-tracks.json}.
     *
     * <p>TTL = 30 min por entry + cap en 32 entries con eviction LRU
     * automática.
     */
    private static final int TRACKS_CACHE_MAX = 32;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; the long literal keeps the product in long arithmetic.
     */
    private static final long TRACKS_CACHE_TTL_MS = 30L * 60 * 1000;
    /**
     * The third constructor argument true makes the map access-ordered: each get moves the entry
     * to the tail, so the head is the least recently used. The map is static and shared by every
     * YouPlayApi instance. Each access is wrapped in synchronized on the map because an
     * access-ordered get also rewrites its internal links.
     */
    private static final LinkedHashMap<String, TracksCacheEntry> TRACKS_CACHE =
            new LinkedHashMap<String, TracksCacheEntry>(TRACKS_CACHE_MAX, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, TracksCacheEntry> eldest) {
                    // Runs after each put. When a 33rd key is inserted, size is 33 > 32 and the
                    // least recently used entry is dropped, holding the map at 32. Stale entries
                    // are not removed here or on read; they stay until evicted or overwritten by a
                    // later successful fetch.
                    return size() > TRACKS_CACHE_MAX;
                }
            };

    private static final class TracksCacheEntry {
        final YouPlayTracksInfo info;
        final long timestampMs;
        TracksCacheEntry(YouPlayTracksInfo info, long ts) {
            this.info = info;
            this.timestampMs = ts;
        }
        /**
         * Stale only when strictly more than the TTL has passed. Stored at t=0, the entry is still
         * fresh at t=1,800,000 ms and stale from 1,800,001 ms. It uses wall-clock time, so a
         * change to the device clock shifts the result.
         */
        boolean isStale() {
            return System.currentTimeMillis() - timestampMs > TRACKS_CACHE_TTL_MS;
        }
    }

    /**
     * Cache LRU de {@code /get-yt-video.json?ch=<video_id>}, indexado por
     * video_id.
     *
     * <p>TTL 30 min. Cap 32 entries con eviccion LRU (idem
     * TRACKS_CACHE).
     */
    private static final int VIDEO_DETAIL_CACHE_MAX = 32;
    private static final long VIDEO_DETAIL_CACHE_TTL_MS = 30L * 60 * 1000;
    /**
     * Same access-ordered LRU layout and 32-entry cap as the tracks cache, keyed by the untrimmed
     * video id passed to videoDetailAsync.
     */
    private static final LinkedHashMap<String, VideoDetailCacheEntry> VIDEO_DETAIL_CACHE =
            new LinkedHashMap<String, VideoDetailCacheEntry>(VIDEO_DETAIL_CACHE_MAX, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, VideoDetailCacheEntry> eldest) {
                    return size() > VIDEO_DETAIL_CACHE_MAX;
                }
            };

    private static final class VideoDetailCacheEntry {
        final YouPlayVideoDetail info;
        final long ts;
        VideoDetailCacheEntry(YouPlayVideoDetail info, long ts) {
            this.info = info;
            this.ts = ts;
        }
        /**
         * Same strict comparison as the tracks entry: fresh up to exactly 30 minutes after ts.
         */
        boolean isStale() {
            return System.currentTimeMillis() - ts > VIDEO_DETAIL_CACHE_TTL_MS;
        }
    }

    /**
     * Permite que la app sobreescriba el {@code base_url}.
     * Sin guard de validación de formato; si llega vacío lo ignoramos.
     */
    public static void setBaseUrl(String baseUrl) {
        // A null argument throws NullPointerException here. An empty string leaves the current
        // base untouched, while any other text, even whitespace or an unparseable URL, is stored
        // as is. Later, search and channel builders fall back to the default host, category and
        // tracks calls report an error, and categoriesAsync fails while building its request.
        if (baseUrl.isEmpty()) return;
        BASE_URL = baseUrl;
    }

    /** Snapshot read-only del base_url activo. */
    public static String baseUrl() {
        return BASE_URL;
    }

    /**
     * All three are injected and held for the instance lifetime. The executor decides which thread
     * runs the blocking call, and therefore which thread network callbacks arrive on.
     */
    private final OkHttpClient httpClient;
    private final Gson gson;
    private final Executor ioExecutor;

    public YouPlayApi(OkHttpClient httpClient, Executor ioExecutor) {
        // Convenience constructor that creates its own default Gson instance.
        this(httpClient, ioExecutor, new Gson());
    }

    public YouPlayApi(OkHttpClient httpClient, Executor ioExecutor, Gson gson) {
        this.httpClient = httpClient;
        this.ioExecutor = ioExecutor;
        this.gson = gson;
    }

    // --- Search ----------------------------------------------------------

    /** Resultado del fetch. */
    public static final class SearchResult {
        /**
         * success is true only when info passed the isOk check; info is null on every error
         * result.
         */
        public final boolean success;
        public final YouPlaySearchInfo info;
        public final int httpCode;
        public final Throwable error;

        private SearchResult(boolean success,
                             YouPlaySearchInfo info,
                             int httpCode,
                             Throwable error) {
            this.success = success;
            this.info = info;
            this.httpCode = httpCode;
            this.error = error;
        }

        /**
         * Success always reports httpCode 200, whatever 2xx code the server actually sent, and
         * error is null.
         */
        static SearchResult success(YouPlaySearchInfo info) {
            return new SearchResult(true, info, 200, null);
        }

        /**
         * httpCode is 0 when no HTTP response was involved, as with a blank query or a network
         * failure. For non-2xx responses err is null and only the code tells what happened.
         */
        static SearchResult error(int httpCode, Throwable err) {
            return new SearchResult(false, null, httpCode, err);
        }
    }

    /** Callback. Puede invocarse fuera del main thread. */
    public interface SearchCallback {
        /**
         * Invoked on the caller thread for synchronous rejections and on an ioExecutor thread for
         * network results.
         */
        void onResult(SearchResult result);
    }

    /**
     * Hace el fetch en {@code ioExecutor} y entrega el resultado al
     * callback. Si la query queda vacía tras trim, responde de error
     * sin red. Con {@code page >= 1} agrega {@code page} y
     * {@code per_page} a la URL.
     */
    public void searchAsync(String channel, String category, int page, int perPage, SearchCallback cb) {
        // The blank check runs on the caller thread, so this error reaches the callback before
        // searchAsync returns. A null channel throws NullPointerException instead.
        if (channel.trim().isEmpty()) {
            cb.onResult(SearchResult.error(0,
                    new IllegalArgumentException("query vacía")));
            return;
        }
        // The URL is built on the caller thread, so the current BASE_URL is captured now, not when
        // the task runs.
        final String url = buildSearchUrl(channel, category, page, perPage);
        ioExecutor.execute(() -> doGetSearch(url, cb));
    }

    /* package */ static String buildSearchUrl(String channel, String category, int page, int perPage) {
        // HttpUrl.parse returns null for an unparseable base, for example one without an http or
        // https scheme. Falling back to the default host keeps newBuilder below from dereferencing
        // null.
        HttpUrl base = HttpUrl.parse(BASE_URL + "/get-yt-search.json");
        if (base == null) base = HttpUrl.parse("http://api.streaming.example/get-yt-search.json");
        // The builder percent-encodes query values, so spaces and symbols in channel or category
        // are escaped. A null or empty category omits the type parameter.
        HttpUrl.Builder b = base.newBuilder().addQueryParameter("ch", channel);
        if (category != null && !category.isEmpty()) {
            b.addQueryParameter("type", category);
        }
        // Paging parameters are added only for page >= 1; page 0 or a negative page sends an
        // unpaged query and ignores perPage. Example: page=2, perPage=250 gives
        // page=2&per_page=100, and page=1, perPage=0 gives page=1&per_page=20.
        if (page > 0) {
            // per_page limitado a 100; 20 por defecto.
            int safePer = perPage > 0 ? Math.min(perPage, 100) : 20;
            b.addQueryParameter("page", String.valueOf(page));
            b.addQueryParameter("per_page", String.valueOf(safePer));
        }
        return b.build().toString();
    }

    private void doGetSearch(String url, SearchCallback cb) {
        // The start time is taken before the call, so the duration covers connecting and receiving
        // the headers.
        long startMs = System.currentTimeMillis();
        Metrics.get().increment("youplay.search.started");
        Log.i(TAG, "GET " + url);
        // execute() blocks the executor thread, and try-with-resources closes the response on
        // every exit. An IllegalArgumentException from url() for a malformed exact URL is also
        // caught below, because the catch clause covers resource initialization.
        try (Response resp = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            Metrics.get().observe("youplay.search.duration_ms",
                    System.currentTimeMillis() - startMs);
            // isSuccessful covers codes 200 to 299. Any other code is reported with that status
            // and a null error, without reading the body.
            if (!resp.isSuccessful()) {
                Metrics.get().increment("youplay.search.http_error");
                StructuredEvent.of("youplay.search_http_error")
                        .field("code", resp.code())
                        .field("url", url)
                        .warn()
                        .emitTo(TAG);
                cb.onResult(SearchResult.error(resp.code(), null));
                return;
            }
            ResponseBody body = resp.body();
            if (body == null) {
                cb.onResult(SearchResult.error(resp.code(), new IOException("empty body")));
                return;
            }
            // Reads the whole body into memory as one string. An IOException here lands in the
            // outer catch and is reported as a network error with code 0.
            String raw = body.string();
            YouPlaySearchInfo info;
            try {
                // Gson returns null for an empty body string, which the check below treats as a
                // rejection rather than a parse error.
                info = gson.fromJson(raw, YouPlaySearchInfo.class);
            } catch (Throwable parseErr) {
                Metrics.get().increment("youplay.search.parse_error");
                cb.onResult(SearchResult.error(resp.code(), parseErr));
                return;
            }
            // A well-formed payload whose isOk is false still counts as a failure. The HTTP code,
            // usually 200, is kept so callers can tell it apart from transport errors.
            if (info == null || !info.isOk()) {
                Metrics.get().increment("youplay.search.rejected");
                cb.onResult(SearchResult.error(resp.code(), new IOException("ok=false")));
                return;
            }
            // Stamped only on the success path, after validation, so rejected payloads never carry
            // a receive time.
            info.stampReceivedAt(System.currentTimeMillis());
            Metrics.get().increment("youplay.search.success");
            StructuredEvent.of("youplay.search_success")
                    .field("query", info.getQuery())
                    .field("items", info.size())
                    .field("paged", info.isPaged())
                    .emitTo(TAG);
            cb.onResult(SearchResult.success(info));
        } catch (Throwable t) {
            // Reached for any Throwable thrown in the try block, including failures while reading
            // the body. httpCode 0 marks that no usable response was obtained.
            Metrics.get().observe("youplay.search.duration_ms",
                    System.currentTimeMillis() - startMs);
            Metrics.get().increment("youplay.search.network_error");
            StructuredEvent.of("youplay.search_network_error")
                    .field("err", t.getClass().getSimpleName() + ":" + t.getMessage())
                    .error()
                    .emitTo(TAG);
            cb.onResult(SearchResult.error(0, t));
        }
    }

    // --- Channel ---------------------------------------------------------

    public static final class ChannelResult {
        public final boolean success;
        public final YouPlayChannelInfo info;
        public final int httpCode;
        public final Throwable error;

        private ChannelResult(boolean success,
                              YouPlayChannelInfo info,
                              int httpCode,
                              Throwable error) {
            this.success = success;
            this.info = info;
            this.httpCode = httpCode;
            this.error = error;
        }

        static ChannelResult success(YouPlayChannelInfo info) {
            return new ChannelResult(true, info, 200, null);
        }

        static ChannelResult error(int httpCode, Throwable err) {
            return new ChannelResult(false, null, httpCode, err);
        }
    }

    public interface ChannelCallback {
        void onResult(ChannelResult result);
    }

    /**
     * Hace {@code GET /get-yt-channel.json?ch=<handle>}. Si {@code page >= 1},
     * manda {@code ?ch=&page=&per_page=}. Si no, y {@code maxRecent >= 1},
     * manda {@code ?ch=&max_recent=}.
     */
    public void channelAsync(String handle, int maxRecent, int page, int perPage, ChannelCallback cb) {
        // Same synchronous blank rejection as searchAsync; a null handle throws
        // NullPointerException.
        if (handle.trim().isEmpty()) {
            cb.onResult(ChannelResult.error(0,
                    new IllegalArgumentException("handle vacío")));
            return;
        }
        final String url = buildChannelUrl(handle, maxRecent, page, perPage);
        ioExecutor.execute(() -> doGetChannel(url, cb));
    }

    /* package */ static String buildChannelUrl(String handle, int maxRecent, int page, int perPage) {
        HttpUrl base = HttpUrl.parse(BASE_URL + "/get-yt-channel.json");
        if (base == null) base = HttpUrl.parse("http://api.streaming.example/get-yt-channel.json");
        HttpUrl.Builder b = base.newBuilder().addQueryParameter("ch", handle);
        // page takes precedence: when page >= 1, maxRecent is ignored even if it is positive.
        // Example: maxRecent=10, page=0 gives ch=...&max_recent=10, while maxRecent=10, page=3,
        // perPage=0 gives page=3&per_page=20 and no max_recent.
        if (page > 0) {
            int safePer = perPage > 0 ? Math.min(perPage, 100) : 20;
            b.addQueryParameter("page", String.valueOf(page));
            b.addQueryParameter("per_page", String.valueOf(safePer));
        } else if (maxRecent > 0) {
            b.addQueryParameter("max_recent", String.valueOf(maxRecent));
        }
        return b.build().toString();
    }

    /**
     * Same status, body, parse and isOk sequence as doGetSearch. Network errors here update
     * metrics but emit no structured event.
     */
    private void doGetChannel(String url, ChannelCallback cb) {
        long startMs = System.currentTimeMillis();
        Metrics.get().increment("youplay.channel.started");
        Log.i(TAG, "GET " + url);
        try (Response resp = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            Metrics.get().observe("youplay.channel.duration_ms",
                    System.currentTimeMillis() - startMs);
            if (!resp.isSuccessful()) {
                Metrics.get().increment("youplay.channel.http_error");
                StructuredEvent.of("youplay.channel_http_error")
                        .field("code", resp.code())
                        .field("url", url)
                        .warn()
                        .emitTo(TAG);
                cb.onResult(ChannelResult.error(resp.code(), null));
                return;
            }
            ResponseBody body = resp.body();
            if (body == null) {
                cb.onResult(ChannelResult.error(resp.code(), new IOException("empty body")));
                return;
            }
            String raw = body.string();
            YouPlayChannelInfo info;
            try {
                info = gson.fromJson(raw, YouPlayChannelInfo.class);
            } catch (Throwable parseErr) {
                Metrics.get().increment("youplay.channel.parse_error");
                cb.onResult(ChannelResult.error(resp.code(), parseErr));
                return;
            }
            if (info == null || !info.isOk()) {
                Metrics.get().increment("youplay.channel.rejected");
                cb.onResult(ChannelResult.error(resp.code(), new IOException("ok=false")));
                return;
            }
            info.stampReceivedAt(System.currentTimeMillis());
            Metrics.get().increment("youplay.channel.success");
            StructuredEvent.of("youplay.channel_success")
                    .field("name", info.getChannelName())
                    .field("subs", info.getSubscriberCount())
                    .field("videos", info.size())
                    .emitTo(TAG);
            cb.onResult(ChannelResult.success(info));
        } catch (Throwable t) {
            Metrics.get().observe("youplay.channel.duration_ms",
                    System.currentTimeMillis() - startMs);
            Metrics.get().increment("youplay.channel.network_error");
            cb.onResult(ChannelResult.error(0, t));
        }
    }

    /**
     * Variante que ejecuta la URL EXACTA sin re-codificar: la cadena se
     * usa tal cual, sin pasar por {@link HttpUrl.Builder}.
     */
    public void channelByExactUrlAsync(String realApiUrl, ChannelCallback cb) {
        // The string goes straight to Request.Builder.url, so it must already be a complete,
        // correctly encoded URL. No blank check is made, and a malformed value comes back as an
        // error result with httpCode 0 from doGetChannel's catch.
        ioExecutor.execute(() -> doGetChannel(realApiUrl, cb));
    }

    public void searchByExactUrlAsync(String realApiUrl, SearchCallback cb) {
        // Same exact-URL behavior for search: no validation, and no paging parameters are added.
        ioExecutor.execute(() -> doGetSearch(realApiUrl, cb));
    }

    // --- Categories (/get-yt-categories.json) -----------------------------

    /** Resultado de {@link #categoriesAsync}. */
    public static final class CategoriesResult {
        public final boolean success;
        public final YouPlayCategoriesInfo info;
        public final int httpCode;
        public final Throwable error;

        private CategoriesResult(boolean success, YouPlayCategoriesInfo info, int httpCode, Throwable error) {
            this.success = success;
            this.info = info;
            this.httpCode = httpCode;
            this.error = error;
        }
        static CategoriesResult success(YouPlayCategoriesInfo info) { return new CategoriesResult(true, info, 200, null); }
        static CategoriesResult error(int httpCode, Throwable err) { return new CategoriesResult(false, null, httpCode, err); }
    }

    public interface CategoriesCallback { void onResult(CategoriesResult result); }

    /** {@code GET http://<base>/get-yt-categories.json} — lista de categorías. */
    public void categoriesAsync(CategoriesCallback cb) {
        // Built by plain concatenation, not HttpUrl, so an unparseable BASE_URL is not caught
        // here. The failure appears when the request is built in doGetCategories and is reported
        // as a network error with code 0.
        final String url = BASE_URL + "/get-yt-categories.json";
        ioExecutor.execute(() -> doGetCategories(url, cb));
    }

    /**
     * Unlike search and channel, this path logs to logcat at each failure step and stamps no
     * receive time on success.
     */
    private void doGetCategories(String url, CategoriesCallback cb) {
        long startMs = System.currentTimeMillis();
        Metrics.get().increment("youplay.categories.started");
        Log.i(TAG, "GET " + url);
        try (Response resp = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            Metrics.get().observe("youplay.categories.duration_ms",
                    System.currentTimeMillis() - startMs);
            if (!resp.isSuccessful()) {
                Metrics.get().increment("youplay.categories.http_error");
                Log.w(TAG, "categories HTTP " + resp.code() + " url=" + url);
                cb.onResult(CategoriesResult.error(resp.code(), null));
                return;
            }
            ResponseBody body = resp.body();
            if (body == null) {
                Log.w(TAG, "categories empty body url=" + url);
                cb.onResult(CategoriesResult.error(resp.code(), new IOException("empty body")));
                return;
            }
            String raw = body.string();
            YouPlayCategoriesInfo info;
            try {
                info = gson.fromJson(raw, YouPlayCategoriesInfo.class);
            } catch (Throwable parseErr) {
                Metrics.get().increment("youplay.categories.parse_error");
                // The log keeps only the first 200 characters of the raw body plus "...", so large
                // error payloads stay readable.
                Log.w(TAG, "categories parse err: " + parseErr.getMessage() + " | head=" +
                        (raw.length() > 200 ? raw.substring(0, 200) + "..." : raw));
                cb.onResult(CategoriesResult.error(resp.code(), parseErr));
                return;
            }
            if (info == null || !info.isOk()) {
                Metrics.get().increment("youplay.categories.rejected");
                Log.w(TAG, "categories ok=false url=" + url + " | head=" +
                        (raw.length() > 200 ? raw.substring(0, 200) + "..." : raw));
                cb.onResult(CategoriesResult.error(resp.code(), new IOException("ok=false")));
                return;
            }
            Metrics.get().increment("youplay.categories.success");
            Log.i(TAG, "categories OK count=" + info.size());
            com.velnorex.tv.runtime.StructuredEvent.of("youplay.categories_success")
                    .field("count", info.size())
                    .emitTo(TAG);
            cb.onResult(CategoriesResult.success(info));
        } catch (Throwable t) {
            // No duration is observed on this failure path, unlike search and channel.
            Metrics.get().increment("youplay.categories.network_error");
            Log.e(TAG, "categories network err url=" + url + " : " + t.getClass().getSimpleName() + " " + t.getMessage(), t);
            cb.onResult(CategoriesResult.error(0, t));
        }
    }

    // --- Category --------------------------------------------------------

    /** Resultado de un fetch a `/get-yt-category.json?id=X`. */
    public static final class CategoryResult {
        public final boolean success;
        public final YouPlayCategoryInfo info;
        public final int httpCode;
        public final Throwable error;

        private CategoryResult(boolean success, YouPlayCategoryInfo info, int httpCode, Throwable error) {
            this.success = success;
            this.info = info;
            this.httpCode = httpCode;
            this.error = error;
        }

        static CategoryResult success(YouPlayCategoryInfo info) {
            return new CategoryResult(true, info, 200, null);
        }

        static CategoryResult error(int httpCode, Throwable err) {
            return new CategoryResult(false, null, httpCode, err);
        }
    }

    public interface CategoryCallback {
        void onResult(CategoryResult result);
    }

    /**
     * Variante que acepta una URL absoluta de paginación
     * ({@code videos_url} que entrega el server). Agrega {@code page} y
     * {@code per_page} como query params.
     */
    public void categoryByUrlAsync(String baseUrl, int page, int perPage, CategoryCallback cb) {
        // A blank server-supplied URL is reported synchronously; a null one throws
        // NullPointerException.
        if (baseUrl.trim().isEmpty()) {
            cb.onResult(CategoryResult.error(0, new IllegalArgumentException("videos_url vacío")));
            return;
        }
        final String url = appendPagingToUrl(baseUrl, page, perPage);
        ioExecutor.execute(() -> doGetCategory(url, cb));
    }

    /* package */ static String appendPagingToUrl(String baseUrl, int page, int perPage) {
        if (page <= 0 && perPage <= 0) return baseUrl;
        int safePage = page > 0 ? page : 1;
        int safePer = perPage > 0 ? Math.min(perPage, 100) : 20;
        StringBuilder sb = new StringBuilder(baseUrl.length() + 32);
        sb.append(baseUrl);
        // Uses '&' when the URL already has a query, so the parameters are appended to it rather
        // than opening a second one. Paging parameters already present are not removed, and
        // nothing is percent-encoded.
        sb.append(baseUrl.indexOf('?') >= 0 ? '&' : '?');
        sb.append("page=").append(safePage).append("&per_page=").append(safePer);
        return sb.toString();
    }

    /**
     * Hace `GET /get-yt-category.json?id=<id>` y entrega la respuesta al
     * callback. Con `page >= 1` agrega `page` y `per_page`.
     */
    public void categoryAsync(String id, int page, int perPage, CategoryCallback cb) {
        // Unlike buildSearchUrl there is no fallback host: an unparseable base is reported
        // synchronously as an IOException result with code 0. The id is not checked for blank.
        final HttpUrl base = HttpUrl.parse(BASE_URL + "/get-yt-category.json");
        if (base == null) {
            cb.onResult(CategoryResult.error(0, new IOException("base url inválida")));
            return;
        }
        HttpUrl.Builder b = base.newBuilder().addQueryParameter("id", id);
        // Same paging rule as search: only page >= 1 adds page and per_page, with per_page capped
        // at 100 and defaulting to 20.
        if (page > 0) {
            int safePer = perPage > 0 ? Math.min(perPage, 100) : 20;
            b.addQueryParameter("page", String.valueOf(page));
            b.addQueryParameter("per_page", String.valueOf(safePer));
        }
        final String url = b.build().toString();
        ioExecutor.execute(() -> doGetCategory(url, cb));
    }

    private void doGetCategory(String url, CategoryCallback cb) {
        long startMs = System.currentTimeMillis();
        Metrics.get().increment("youplay.category.started");
        Log.i(TAG, "GET " + url);
        try (Response resp = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            Metrics.get().observe("youplay.category.duration_ms",
                    System.currentTimeMillis() - startMs);
            if (!resp.isSuccessful()) {
                Metrics.get().increment("youplay.category.http_error");
                Log.w(TAG, "category HTTP " + resp.code() + " url=" + url);
                cb.onResult(CategoryResult.error(resp.code(), null));
                return;
            }
            ResponseBody body = resp.body();
            if (body == null) {
                cb.onResult(CategoryResult.error(resp.code(), new IOException("empty body")));
                return;
            }
            String raw = body.string();
            YouPlayCategoryInfo info;
            try {
                info = gson.fromJson(raw, YouPlayCategoryInfo.class);
            } catch (Throwable parseErr) {
                Metrics.get().increment("youplay.category.parse_error");
                Log.w(TAG, "category parse err: " + parseErr.getMessage());
                cb.onResult(CategoryResult.error(resp.code(), parseErr));
                return;
            }
            if (info == null || !info.isOk()) {
                Metrics.get().increment("youplay.category.rejected");
                Log.w(TAG, "category ok=false url=" + url);
                cb.onResult(CategoryResult.error(resp.code(), new IOException("ok=false")));
                return;
            }
            info.stampReceivedAt(System.currentTimeMillis());
            Metrics.get().increment("youplay.category.success");
            // When getCategory() is null in an accepted payload, "?" is logged and emitted in
            // place of the id.
            Log.i(TAG, "category OK id=" + (info.getCategory() != null ? info.getCategory().getId() : "?")
                    + " items=" + info.size());
            com.velnorex.tv.runtime.StructuredEvent.of("youplay.category_success")
                    .field("id", info.getCategory() != null ? info.getCategory().getId() : "?")
                    .field("items", info.size())
                    .emitTo(TAG);
            cb.onResult(CategoryResult.success(info));
        } catch (Throwable t) {
            Metrics.get().increment("youplay.category.network_error");
            Log.e(TAG, "category network err url=" + url + " : " + t.getClass().getSimpleName() + " " + t.getMessage(), t);
            cb.onResult(CategoryResult.error(0, t));
        }
    }

    // --- Tracks (pistas de audio de un video) ----------------------------

    /** Resultado de un fetch a `/get-yt-tracks.json?ch=<video_id>`. */
    public static final class TracksResult {
        public final boolean success;
        public final YouPlayTracksInfo info;
        public final int httpCode;
        public final Throwable error;

        private TracksResult(boolean success, YouPlayTracksInfo info, int httpCode, Throwable error) {
            this.success = success;
            this.info = info;
            this.httpCode = httpCode;
            this.error = error;
        }

        static TracksResult success(YouPlayTracksInfo info) {
            return new TracksResult(true, info, 200, null);
        }

        static TracksResult error(int httpCode, Throwable err) {
            return new TracksResult(false, null, httpCode, err);
        }
    }

    public interface TracksCallback {
        void onResult(TracksResult result);
    }

    /**
     * Hace `GET /get-yt-tracks.json?ch=<video_id>` y entrega la respuesta.
     *
     * <p>Cache LRU in-memory (TTL 30 min). Si el video ya fue
     * consultado y la entrada no venció, entrega el resultado cacheado
     * de inmediato sin pegarle al server.
     */
    public void tracksAsync(String videoId, TracksCallback cb) {
        // Validation and the cache lookup run on the caller thread, so a blank-id error or a cache
        // hit reaches the callback before tracksAsync returns. Only misses go to the executor.
        if (videoId.trim().isEmpty()) {
            cb.onResult(TracksResult.error(0, new IllegalArgumentException("video_id vacío")));
            return;
        }
        TracksCacheEntry cached;
        // Synchronized because an access-ordered get reorders the map; the lock is released before
        // any callback runs.
        synchronized (TRACKS_CACHE) {
            cached = TRACKS_CACHE.get(videoId);
        }
        // A stale entry counts as a miss and stays in place until a successful fetch overwrites
        // it. A failed refetch leaves it there, but it is never served.
        if (cached != null && !cached.isStale()) {
            Metrics.get().increment("youplay.tracks.cache_hit");
            // The cached YouPlayTracksInfo instance itself is returned, so every hit for this id
            // shares the same object.
            cb.onResult(TracksResult.success(cached.info));
            return;
        }
        final HttpUrl base = HttpUrl.parse(BASE_URL + "/get-yt-tracks.json");
        if (base == null) {
            cb.onResult(TracksResult.error(0, new IOException("base url inválida")));
            return;
        }
        // The id is used untrimmed both as the cache key and in the URL, so " abc" and "abc" are
        // separate entries.
        final String url = base.newBuilder().addQueryParameter("ch", videoId).build().toString();
        ioExecutor.execute(() -> doGetTracks(url, videoId, cb));
    }

    private void doGetTracks(String url, String videoId, TracksCallback cb) {
        long startMs = System.currentTimeMillis();
        Metrics.get().increment("youplay.tracks.started");
        Log.i(TAG, "GET " + url);
        try (Response resp = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            Metrics.get().observe("youplay.tracks.duration_ms",
                    System.currentTimeMillis() - startMs);
            if (!resp.isSuccessful()) {
                Metrics.get().increment("youplay.tracks.http_error");
                Log.w(TAG, "tracks HTTP " + resp.code() + " url=" + url);
                cb.onResult(TracksResult.error(resp.code(), null));
                return;
            }
            ResponseBody body = resp.body();
            if (body == null) {
                cb.onResult(TracksResult.error(resp.code(), new IOException("empty body")));
                return;
            }
            String raw = body.string();
            YouPlayTracksInfo info;
            try {
                info = gson.fromJson(raw, YouPlayTracksInfo.class);
            } catch (Throwable parseErr) {
                Metrics.get().increment("youplay.tracks.parse_error");
                Log.w(TAG, "tracks parse err: " + parseErr.getMessage());
                cb.onResult(TracksResult.error(resp.code(), parseErr));
                return;
            }
            if (info == null || !info.isOk()) {
                Metrics.get().increment("youplay.tracks.rejected");
                Log.w(TAG, "tracks ok=false url=" + url);
                cb.onResult(TracksResult.error(resp.code(), new IOException("ok=false")));
                return;
            }
            // Cachear el OK con TTL.
            synchronized (TRACKS_CACHE) {
                // Only validated payloads are stored; errors and ok=false responses never enter
                // the cache. Concurrent misses for one id each fetch, and the last put wins. The
                // timestamp is taken now, so the TTL counts from parsing, not from the request
                // start.
                TRACKS_CACHE.put(videoId, new TracksCacheEntry(info, System.currentTimeMillis()));
            }
            Metrics.get().increment("youplay.tracks.success");
            Log.i(TAG, "tracks OK vid=" + videoId + " multi=" + info.hasMultiAudio()
                    + " count=" + info.size());
            com.velnorex.tv.runtime.StructuredEvent.of("youplay.tracks_success")
                    .field("video_id", videoId)
                    .field("multi", info.hasMultiAudio())
                    .field("count", info.size())
                    .emitTo(TAG);
            cb.onResult(TracksResult.success(info));
        } catch (Throwable t) {
            Metrics.get().increment("youplay.tracks.network_error");
            Log.e(TAG, "tracks network err url=" + url + " : " + t.getClass().getSimpleName() + " " + t.getMessage(), t);
            cb.onResult(TracksResult.error(0, t));
        }
    }

    // --- Video Detail (/get-yt-video.json con cache) ---------------------

    /** Resultado de un fetch a `/get-yt-video.json?ch=<video_id>`. */
    public static final class VideoDetailResult {
        public final boolean success;
        public final YouPlayVideoDetail info;
        public final int httpCode;
        public final Throwable error;

        private VideoDetailResult(boolean success, YouPlayVideoDetail info, int httpCode, Throwable error) {
            this.success = success;
            this.info = info;
            this.httpCode = httpCode;
            this.error = error;
        }

        static VideoDetailResult success(YouPlayVideoDetail info) {
            return new VideoDetailResult(true, info, 200, null);
        }

        static VideoDetailResult error(int httpCode, Throwable err) {
            return new VideoDetailResult(false, null, httpCode, err);
        }
    }

    public interface VideoDetailCallback {
        void onResult(VideoDetailResult result);
    }

    /**
     * Hace {@code GET /get-yt-video.json?ch=<video_id>} y entrega
     * la respuesta. Cache LRU in-memory con TTL 30 min (idem
     * {@link #tracksAsync}).
     */
    public void videoDetailAsync(String videoId, VideoDetailCallback cb) {
        // Same synchronous blank check and cache-first flow as tracksAsync, but against the
        // separate video detail cache.
        if (videoId.trim().isEmpty()) {
            cb.onResult(VideoDetailResult.error(0, new IllegalArgumentException("video_id vacío")));
            return;
        }
        VideoDetailCacheEntry cached;
        synchronized (VIDEO_DETAIL_CACHE) {
            cached = VIDEO_DETAIL_CACHE.get(videoId);
        }
        if (cached != null && !cached.isStale()) {
            Metrics.get().increment("youplay.video_detail.cache_hit");
            cb.onResult(VideoDetailResult.success(cached.info));
            return;
        }
        // Cache entries are keyed only by id, so changing the base with setBaseUrl does not
        // invalidate details already cached from the previous server.
        final HttpUrl base = HttpUrl.parse(BASE_URL + "/get-yt-video.json");
        if (base == null) {
            cb.onResult(VideoDetailResult.error(0, new IOException("base url inválida")));
            return;
        }
        final String url = base.newBuilder().addQueryParameter("ch", videoId).build().toString();
        ioExecutor.execute(() -> doGetVideoDetail(url, videoId, cb));
    }

    private void doGetVideoDetail(String url, String videoId, VideoDetailCallback cb) {
        long startMs = System.currentTimeMillis();
        Metrics.get().increment("youplay.video_detail.started");
        Log.i(TAG, "GET " + url);
        try (Response resp = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            Metrics.get().observe("youplay.video_detail.duration_ms",
                    System.currentTimeMillis() - startMs);
            if (!resp.isSuccessful()) {
                Metrics.get().increment("youplay.video_detail.http_error");
                Log.w(TAG, "video_detail HTTP " + resp.code() + " url=" + url);
                cb.onResult(VideoDetailResult.error(resp.code(), null));
                return;
            }
            ResponseBody body = resp.body();
            if (body == null) {
                cb.onResult(VideoDetailResult.error(resp.code(), new IOException("empty body")));
                return;
            }
            String raw = body.string();
            YouPlayVideoDetail info;
            try {
                info = gson.fromJson(raw, YouPlayVideoDetail.class);
            } catch (Throwable parseErr) {
                Metrics.get().increment("youplay.video_detail.parse_error");
                Log.w(TAG, "video_detail parse err: " + parseErr.getMessage());
                cb.onResult(VideoDetailResult.error(resp.code(), parseErr));
                return;
            }
            if (info == null || !info.isOk()) {
                Metrics.get().increment("youplay.video_detail.rejected");
                Log.w(TAG, "video_detail ok=false url=" + url);
                cb.onResult(VideoDetailResult.error(resp.code(), new IOException("ok=false")));
                return;
            }
            // Cachear el OK.
            synchronized (VIDEO_DETAIL_CACHE) {
                // Same store rule as tracks: only validated details are cached, and the last
                // concurrent put for an id wins.
                VIDEO_DETAIL_CACHE.put(videoId,
                        new VideoDetailCacheEntry(info, System.currentTimeMillis()));
            }
            Metrics.get().increment("youplay.video_detail.success");
            Log.i(TAG, "video_detail OK vid=" + videoId
                    + " multi=" + info.hasMultiAudio()
                    + " chapters=" + info.getChapters().size()
                    + " tracks=" + info.getAudioTracks().size());
            com.velnorex.tv.runtime.StructuredEvent.of("youplay.video_detail_success")
                    .field("video_id", videoId)
                    .field("multi", info.hasMultiAudio())
                    .field("chapters", info.getChapters().size())
                    .field("tracks", info.getAudioTracks().size())
                    .emitTo(TAG);
            cb.onResult(VideoDetailResult.success(info));
        } catch (Throwable t) {
            Metrics.get().increment("youplay.video_detail.network_error");
            Log.e(TAG, "video_detail network err url=" + url + " : "
                    + t.getClass().getSimpleName() + " " + t.getMessage(), t);
            cb.onResult(VideoDetailResult.error(0, t));
        }
    }

    public static String safeLower(String s) {
        // Locale.ROOT gives locale-independent lowercasing, so results do not change on devices
        // whose default locale, Turkish for example, maps 'I' to a dotless i. A null argument
        // throws NullPointerException.
        return s.toLowerCase(Locale.ROOT);
    }
}
