package com.velnorex.tv.playlist;

import com.google.gson.Gson;
import com.velnorex.tv.runtime.Metrics;
import com.velnorex.tv.runtime.StructuredEvent;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a shared-playlist URL and parses it into a {@link PlaylistInfo}.
 *
 * <p>Threading: caller passes an {@link Executor}; we run the OkHttp call
 * on it, then post the result back via the {@link Callback}. Caller is
 * responsible for any main-thread marshalling.
 *
 * <p>Exit paths are counted in {@link Metrics}:
 * <ul>
 *   <li>{@code playlist.resolve.not_a_playlist} — silent pass-through</li>
 *   <li>{@code playlist.resolve.started} → matching outcome:
 *       <ul>
 *         <li>{@code success} — info.isOk() + non-empty items</li>
 *         <li>{@code empty_items} — info.isOk() but no items</li>
 *         <li>{@code rejected} — info.isOk() == false</li>
 *         <li>{@code http_error} — non-2xx</li>
 *         <li>{@code empty_body} / {@code null_info} — nothing to parse</li>
 *         <li>{@code parse_error} — Gson threw</li>
 *         <li>{@code network_error} — IOException, etc.</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class PlaylistResolver {

    private static final String TAG = "PlaylistResolver";

    private final OkHttpClient httpClient;
    private final Executor ioExecutor;
    private final Gson gson;

    public PlaylistResolver(OkHttpClient httpClient, Executor ioExecutor) {
        // Uses a default Gson instance; the three-argument constructor lets callers supply their
        // own.
        this(httpClient, ioExecutor, new Gson());
    }

    public PlaylistResolver(OkHttpClient httpClient, Executor ioExecutor, Gson gson) {
        this.httpClient = httpClient;
        this.ioExecutor = ioExecutor;
        this.gson = gson;
    }

    public interface Callback {
        /**
         * Receives the outcome — success, empty, rejected, error, or
         * not-a-playlist. The caller is expected to marshal to the main
         * thread before touching UI.
         */
        void onResolved(Result result);
    }

    /**
     * Result envelope. Treat {@link Kind#SUCCESS} as the only
     * "user gets a queue" branch.
     */
    public static final class Result {
        public final Kind kind;
        public final PlaylistInfo playlist;   // null for NOT_A_PLAYLIST and ERROR
        public final int httpCode;            // 0 unless kind=ERROR
        public final Throwable error;         // null unless kind=ERROR

        private Result(Kind kind, PlaylistInfo playlist, int httpCode, Throwable error) {
            this.kind = kind;
            this.playlist = playlist;
            this.httpCode = httpCode;
            this.error = error;
        }

        static Result success(PlaylistInfo info) {
            return new Result(Kind.SUCCESS, info, 0, null);
        }
        static Result empty(PlaylistInfo info) {
            return new Result(Kind.EMPTY, info, 0, null);
        }
        static Result rejected(PlaylistInfo info) {
            return new Result(Kind.PLAYLIST_REJECTED, info, 0, null);
        }
        static Result notAPlaylist() {
            return new Result(Kind.NOT_A_PLAYLIST, null, 0, null);
        }
        static Result error(int httpCode, Throwable err) {
            return new Result(Kind.ERROR, null, httpCode, err);
        }

        public boolean isSuccess() { return kind == Kind.SUCCESS; }

        public enum Kind {
            SUCCESS,
            EMPTY,
            PLAYLIST_REJECTED,
            NOT_A_PLAYLIST,
            ERROR
        }
    }

    /**
     * Resolves {@code url} asynchronously. Non-playlist URLs complete
     * immediately via the callback on the calling thread.
     */
    public void resolveAsync(String url, Callback cb) {
        // Rejected URLs complete synchronously on the calling thread, count only not_a_playlist,
        // and never reach the executor or playlist.resolve.started.
        if (!PlaylistUrlDetector.isPlaylistUrl(url)) {
            Metrics.get().increment("playlist.resolve.not_a_playlist");
            cb.onResolved(Result.notAPlaylist());
            return;
        }
        ioExecutor.execute(() -> doResolve(url, cb));
    }

    /**
     * Fetch one page of a paginated playlist URL. {@code perPage} is
     * clamped to 100.
     *
     * <p>Pass {@code page <= 0} with {@code perPage <= 0} to skip injection
     * (same as {@link #resolveAsync}).
     */
    public void resolvePagedAsync(String url, int page, int perPage, Callback cb) {
        if (!PlaylistUrlDetector.isPlaylistUrl(url)) {
            Metrics.get().increment("playlist.resolve.not_a_playlist");
            cb.onResolved(Result.notAPlaylist());
            return;
        }
        // Paging parameters are added on the calling thread before the fetch is queued.
        String withPaging = appendPagingParams(url, page, perPage);
        ioExecutor.execute(() -> doResolve(withPaging, cb));
    }

    static String appendPagingParams(String url, int page, int perPage) {
        // When both are non-positive the URL is left untouched. Otherwise a missing page defaults
        // to 1 and a missing size to 20, capped at 100. Example: page 0 and perPage 250 on
        // "a.json?x=1" give "a.json?x=1&page=1&per_page=100".
        if (page <= 0 && perPage <= 0) {
            return url;
        }
        int p = page > 0 ? page : 1;
        int pp = perPage > 0 ? perPage : 20;
        if (pp > 100) {
            pp = 100;
        }
        StringBuilder sb = new StringBuilder(url.length() + 32);
        sb.append(url);
        // Existing parameters are kept; the separator depends only on whether a '?' appears
        // anywhere in the URL.
        sb.append(url.indexOf('?') >= 0 ? '&' : '?');
        sb.append("page=").append(p).append("&per_page=").append(pp);
        return sb.toString();
    }

    private void doResolve(String url, Callback cb) {
        long t0 = System.currentTimeMillis();
        boolean timed = false;
        boolean[] delivered = {false};
        cb = markingDelivery(cb, delivered);
        Metrics.get().increment("playlist.resolve.started");
        StructuredEvent.of("playlist.resolve_started")
            .field("url", url)
            .emitTo(TAG);

        // try-with-resources closes the response on every early return and on exceptions.
        try (Response resp = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            int code = resp.code();
            // Duration covers the time until headers arrive, not the body read or parsing.
            long dt = System.currentTimeMillis() - t0;
            Metrics.get().observe("playlist.resolve.duration_ms", dt);
            timed = true;

            if (!resp.isSuccessful()) {
                Metrics.get().increment("playlist.resolve.http_error");
                StructuredEvent.of("playlist.resolve_http_error")
                    .field("code", code)
                    .field("url", url)
                    .warn()
                    .emitTo(TAG);
                // HTTP failures carry the status code but no throwable.
                cb.onResolved(Result.error(code, null));
                return;
            }

            ResponseBody body = resp.body();
            if (body == null) {
                Metrics.get().increment("playlist.resolve.empty_body");
                cb.onResolved(Result.error(code, new IOException("empty body")));
                return;
            }
            // Reads the whole body into memory; an IOException here lands in the outer catch with
            // code 0.
            String json = body.string();
            if (json.isEmpty()) {
                Metrics.get().increment("playlist.resolve.empty_body");
                cb.onResolved(Result.error(code, new IOException("empty body string")));
                return;
            }

            PlaylistInfo info;
            try {
                info = gson.fromJson(json, PlaylistInfo.class);
            } catch (Throwable t) {
                Metrics.get().increment("playlist.resolve.parse_error");
                StructuredEvent.of("playlist.resolve_parse_error")
                    .field("err", t.getMessage())
                    .field("raw_head", json.length() > 200 ? json.substring(0, 200) + "..." : json)
                    .error()
                    .emitTo(TAG);
                cb.onResolved(Result.error(code, t));
                return;
            }
            // Gson can return null, for example for a document that is just null.
            if (info == null) {
                Metrics.get().increment("playlist.resolve.null_info");
                cb.onResolved(Result.error(code, new IOException("null info")));
                return;
            }
            // Stamped before the ok and empty checks, so rejected and empty results carry the
            // receive time too.
            info.stampReceivedAt(System.currentTimeMillis());
            // Rejection is checked before emptiness, so a rejected payload with no items reports
            // PLAYLIST_REJECTED, not EMPTY.
            if (!info.isOk()) {
                Metrics.get().increment("playlist.resolve.rejected");
                StructuredEvent.of("playlist.resolve_rejected")
                    .field("url", url)
                    .warn()
                    .emitTo(TAG);
                cb.onResolved(Result.rejected(info));
                return;
            }
            if (info.isEmpty()) {
                Metrics.get().increment("playlist.resolve.empty_items");
                StructuredEvent.of("playlist.resolve_empty")
                    .field("url", url)
                    .field("title", info.getPlaylistTitle())
                    .warn()
                    .emitTo(TAG);
                cb.onResolved(Result.empty(info));
                return;
            }

            Metrics.get().increment("playlist.resolve.success");
            StructuredEvent.of("playlist.resolve_success")
                .field("title", info.getPlaylistTitle())
                .field("items", info.size())
                .field("total", info.getTotal())
                .emitTo(TAG);
            cb.onResolved(Result.success(info));
        } catch (Throwable t) {
            if (delivered[0]) {
                // The outcome was already delivered; anything thrown afterwards propagates.
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                if (t instanceof Error) throw (Error) t;
                throw new RuntimeException(t);
            }
            if (!timed) {
                long dt = System.currentTimeMillis() - t0;
                Metrics.get().observe("playlist.resolve.duration_ms", dt);
            }
            Metrics.get().increment("playlist.resolve.network_error");
            StructuredEvent.of("playlist.resolve_network_error")
                .field("url", url)
                .field("err", t.getClass().getSimpleName() + ":" + t.getMessage())
                .error()
                .emitTo(TAG);
            cb.onResolved(Result.error(0, t));
        }
    }

    private static Callback markingDelivery(Callback cb, boolean[] delivered) {
        return result -> {
            delivered[0] = true;
            cb.onResolved(result);
        };
    }
}
