/*
 * Turns shareable links into a Target, and a Target into an Intent for YouPlayActivity. parse
 * routes a Uri by scheme and host. The app scheme and the canonical web host carry a Base64-url
 * JSON payload that parseContentPayload reads, YouTube hosts are read from their path and query,
 * and stream CDN hosts are read from their file names and query parameters. buildWebLink and
 * buildAppSchemeLink produce the payload that parseContentPayload reads back, and the CDN URL
 * builders produce paths that parseLegacyCdn recognises. All methods are static and keep no state
 * between calls.
 */
package com.velnorex.tv.youplay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Resolução de deep links YouPlay para intents (App Links + URI scheme).
 * <p>
 * Canonical web URL: <code>https://media-share.example/content?content=&lt;base64-url&gt;</code><br>
 * App scheme: <code>velnorex://youplay/content?content=&lt;base64-url&gt;</code><br>
 * Also accepts <code>?c=</code>, YouTube URLs and legacy CDN URLs.
 */
public final class YouPlayDeepLinks {

    public static final String WEB_HOST = "media-share.example";
    /** Canonical YouPlay web base on {@value #WEB_HOST}. */
    public static final String WEB_BASE = "https://" + WEB_HOST + "/content";

    /**
     * Intent extra keys that toYouPlayIntent writes for video and category targets; the channel
     * and query extras use inline string keys there.
     */
    public static final String EXTRA_VIDEO_ID = "youplay.video_id";
    public static final String EXTRA_CATEGORY_ID = "youplay.category_id";

    /**
     * Each kind other than NONE travels in payloads as one letter (v, c, s, g) through
     * kindToLetter and letterToKind. NONE marks a link that could not be resolved; it encodes to
     * an empty letter, which decodes back to NONE.
     */
    public enum Kind {
        NONE,
        VIDEO,
        CHANNEL,
        SEARCH,
        CATEGORY
    }

    /** Resultado de parse de um deep link YouPlay. */
    public static final class Target {
        /**
         * The constructors called in this class set only the id field that matches kind and leave
         * the others null; every field is null for NONE. titleHint is only filled from a content
         * payload.
         */
        public final Kind kind;
        public final String videoId;
        public final String channelHandle;
        public final String searchQuery;
        public final String categoryId;
        public final String titleHint;

        Target(@NonNull Kind kind, @Nullable String videoId,
                @Nullable String channelHandle, @Nullable String searchQuery,
                @Nullable String categoryId, @Nullable String titleHint) {
            this.kind = kind;
            this.videoId = videoId;
            this.channelHandle = channelHandle;
            this.searchQuery = searchQuery;
            this.categoryId = categoryId;
            this.titleHint = titleHint;
        }

        /**
         * Shared result for every unrecognised or malformed input, so callers test kind instead of
         * null.
         */
        static Target none() {
            return new Target(Kind.NONE, null, null, null, null, null);
        }
    }

    private static final Gson GSON = new Gson();

    private YouPlayDeepLinks() {
    }

    /** Builds <code>https://media-share.example/content?content=…</code>. */
    @NonNull
    public static String buildWebLink(@NonNull Kind kind, @NonNull String id, @Nullable String title) {
        // The payload is already URL-safe Base64, but Uri.encode still escapes it before it is
        // appended as the query value.
        return WEB_BASE + "?content=" + Uri.encode(encodeContentPayload(kind, id, title));
    }

    /** <code>velnorex://youplay/content?content=…</code> counterpart of {@link #buildWebLink}. */
    @NonNull
    public static String buildAppSchemeLink(@NonNull Kind kind, @NonNull String id, @Nullable String title) {
        return "velnorex://youplay/content?content=" + Uri.encode(encodeContentPayload(kind, id, title));
    }

    /** Base64-url JSON payload. */
    @NonNull
    public static String encodeContentPayload(@NonNull Kind kind, @NonNull String id, @Nullable String title) {
        // Example: kind VIDEO, id " abc " and a null title give the JSON {"t":"v","id":"abc"}. An
        // empty title is left out just like null, so it decodes back as a null titleHint.
        JsonObject o = new JsonObject();
        o.addProperty("t", kindToLetter(kind));
        o.addProperty("id", id.trim());
        if (title != null && !title.isEmpty()) {
            o.addProperty("title", title);
        }
        String json = o.toString();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // URL_SAFE swaps + and / for - and _, NO_PADDING drops the trailing =, and NO_WRAP avoids
        // line breaks, so the token fits in a query value; parseContentPayload decodes with the
        // same flags.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @NonNull
    public static String videoUrl(@NonNull String videoId) {
        // The trimmed id goes into the ch parameter, which parseLegacyCdn reads back as a VIDEO
        // target for this file name.
        return "http://cdn.stream-host.example/get-watch-yt.m3u8?ch=" + Uri.encode(videoId.trim());
    }

    @NonNull
    public static String channelUrl(@NonNull String handle) {
        // The trimmed handle goes into ch, which parseLegacyCdn maps back to a CHANNEL target.
        return "http://cdn.stream-host.example/get-yt-channel.json?ch=" + Uri.encode(handle.trim());
    }

    @NonNull
    public static String searchUrl(@NonNull String query) {
        // The trimmed query goes into ch, which parseLegacyCdn maps back to a SEARCH target.
        return "http://cdn.stream-host.example/get-yt-search.json?ch=" + Uri.encode(query.trim());
    }

    @NonNull
    public static String categoryUrl(@NonNull String categoryId) {
        // Categories use the id parameter rather than ch; parseLegacyCdn tries id first for this
        // file name.
        return "http://cdn.stream-host.example/get-yt-category.json?id=" + Uri.encode(categoryId.trim());
    }

    @NonNull
    public static Target parse(@Nullable Uri uri) {
        // Null input gives Target.none, as every unmatched case below does, never null.
        if (uri == null) {
            return Target.none();
        }
        String host = uri.getHost();
        String path = uri.getPath();
        if (path == null) {
            path = "";
        }
        if (host == null) {
            host = "";
        }
        // Host, path and scheme are compared in lowercase with Locale.ROOT, so matching does not
        // depend on the device language; query values are still read from the original uri with
        // their case kept.
        String hostLower = host.toLowerCase(Locale.ROOT);
        String pathLower = path.toLowerCase(Locale.ROOT);
        String schemeLower = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);

        // Any path under the app scheme is accepted; only the query payload decides the target.
        if ("velnorex".equals(schemeLower) && "youplay".equals(hostLower)) {
            return parseWebContent(uri);
        }

        if (hostLower.equals(WEB_HOST) || hostLower.equals("www." + WEB_HOST)) {
            // On the web host only an empty path, "/" or a path starting with /content is tried. A
            // payload that fails to decode does not return here but falls through to the checks
            // below.
            if (pathLower.isEmpty() || pathLower.equals("/") || pathLower.startsWith("/content")) {
                Target t = parseWebContent(uri);
                if (t.kind != Kind.NONE) {
                    return t;
                }
            }
        }

        // endsWith covers YouTube subdomains such as www and m; the short YouTube host is matched
        // exactly.
        if (hostLower.endsWith("youtube.com") || hostLower.equals("youtu.be")) {
            return parseYouTube(uri, hostLower, pathLower);
        }

        if (hostLower.endsWith("stream-host.example") || hostLower.endsWith("legacy-cdn.example")) {
            return parseLegacyCdn(uri, pathLower);
        }

        return Target.none();
    }

    @NonNull
    private static Target parseWebContent(@NonNull Uri uri) {
        // The content parameter wins over the shorter c alias; when both are missing or empty
        // there is nothing to decode.
        String encoded = firstNonEmpty(uri.getQueryParameter("content"), uri.getQueryParameter("c"));
        if (TextUtils.isEmpty(encoded)) {
            return Target.none();
        }
        Target decoded = parseContentPayload(encoded);
        return decoded.kind == Kind.NONE ? Target.none() : decoded;
    }

    /**
     * Inverse of encodeContentPayload: it decodes the token, reads t, id and the optional title,
     * and maps the letter to the matching Target field. Any failure is caught and yields
     * Target.none, whether bad Base64, non-JSON text, a root that is not an object, or a value
     * that cannot be read as a string. An empty id or an unknown letter also yields Target.none.
     */
    @NonNull
    public static Target parseContentPayload(@NonNull String encoded) {
        try {
            byte[] raw = Base64.decode(
                    encoded.trim(),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String json = new String(raw, StandardCharsets.UTF_8);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // A missing t or id becomes an empty string and a missing title stays null, so the
            // check below rejects absent and empty ids alike.
            String kindLetter = obj.has("t") ? obj.get("t").getAsString() : "";
            String id = obj.has("id") ? obj.get("id").getAsString() : "";
            String title = obj.has("title") ? obj.get("title").getAsString() : null;
            if (TextUtils.isEmpty(id)) {
                return Target.none();
            }
            Kind kind = letterToKind(kindLetter);
            switch (kind) {
                case VIDEO:
                    return new Target(Kind.VIDEO, id, null, null, null, title);
                case CHANNEL:
                    return new Target(Kind.CHANNEL, null, id, null, null, title);
                case SEARCH:
                    return new Target(Kind.SEARCH, null, null, id, null, title);
                case CATEGORY:
                    return new Target(Kind.CATEGORY, null, null, null, id, title);
                default:
                    return Target.none();
            }
        } catch (Throwable ignored) {
            return Target.none();
        }
    }

    /**
     * Recognises the CDN file names produced by the URL builders above, plus older names. The path
     * is matched in lowercase, but ids come from the query values as given. Checks run in order,
     * and a matching name without a usable parameter falls through to the next check.
     */
    @NonNull
    private static Target parseLegacyCdn(@NonNull Uri uri, @NonNull String pathLower) {
        if (pathLower.contains("get-watch-yt.m3u8") || pathLower.contains("get-yt-video.json")) {
            // Video links try ch first, then id.
            String id = firstNonEmpty(uri.getQueryParameter("ch"), uri.getQueryParameter("id"));
            if (!TextUtils.isEmpty(id)) {
                return new Target(Kind.VIDEO, id, null, null, null, null);
            }
        }
        if (pathLower.contains("get-yt-channel.json")) {
            String handle = uri.getQueryParameter("ch");
            if (!TextUtils.isEmpty(handle)) {
                return new Target(Kind.CHANNEL, null, handle, null, null, null);
            }
        }
        if (pathLower.contains("get-yt-search.json")) {
            String q = uri.getQueryParameter("ch");
            if (!TextUtils.isEmpty(q)) {
                return new Target(Kind.SEARCH, null, null, q, null, null);
            }
        }
        // Playlist and category names share one branch. A category file with an id gives CATEGORY,
        // any other match with an id gives SEARCH using that id, and a match with no id still
        // returns SEARCH with an empty query rather than NONE. Example:
        // /get-yt-playlist.json?id=PL1 gives SEARCH with query PL1.
        if (pathLower.contains("get-yt-playlist.json")
                || pathLower.contains("get-playlist.json")
                || pathLower.contains("get-yt-category.json")) {
            String id = firstNonEmpty(uri.getQueryParameter("id"), uri.getQueryParameter("ch"));
            if (pathLower.contains("get-yt-category.json") && !TextUtils.isEmpty(id)) {
                return new Target(Kind.CATEGORY, null, null, null, id, null);
            }
            if (!TextUtils.isEmpty(id)) {
                return new Target(Kind.SEARCH, null, null, id, null, null);
            }
            return new Target(Kind.SEARCH, null, null, "", null, null);
        }
        return Target.none();
    }

    @NonNull
    private static Target parseYouTube(@NonNull Uri uri, @NonNull String hostLower, @NonNull String pathLower) {
        // On the short host the video id is the last path segment; a segment named watch is
        // skipped, so such links fall through to the query checks.
        if (hostLower.equals("youtu.be")) {
            String seg = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(seg) && !"watch".equalsIgnoreCase(seg)) {
                return new Target(Kind.VIDEO, seg, null, null, null, null);
            }
        }
        // list is checked before v, so watch?v=abc&list=PL1 resolves to a SEARCH for PL1 rather
        // than the video.
        String list = uri.getQueryParameter("list");
        if (!TextUtils.isEmpty(list)) {
            return new Target(Kind.SEARCH, null, null, list, null, null);
        }
        String v = uri.getQueryParameter("v");
        if (!TextUtils.isEmpty(v)) {
            return new Target(Kind.VIDEO, v, null, null, null, null);
        }
        // Handles are cut from the lowercased path and keep their @. Example: /@Foo/videos gives
        // channelHandle @foo. The length check rejects a bare /@.
        if (pathLower.startsWith("/@") && pathLower.length() > 2) {
            String handle = pathLower.substring(1);
            int slash = handle.indexOf('/');
            if (slash >= 0) {
                handle = handle.substring(0, slash);
            }
            if (!handle.isEmpty()) {
                return new Target(Kind.CHANNEL, null, handle, null, null, null);
            }
        }
        // Channel ids are likewise taken from the lowercased path, up to the next slash.
        if (pathLower.startsWith("/channel/")) {
            String channelId = pathLower.substring("/channel/".length());
            int slash = channelId.indexOf('/');
            if (slash >= 0) {
                channelId = channelId.substring(0, slash);
            }
            if (!channelId.isEmpty()) {
                return new Target(Kind.CHANNEL, null, channelId, null, null, null);
            }
        }
        return Target.none();
    }

    /** Resolve para intent explícita na {@link YouPlayActivity}. */
    @NonNull
    public static Intent toYouPlayIntent(@NonNull Context context, @NonNull Target target) {
        // Always targets YouPlayActivity explicitly. A NONE target, or one whose id field is
        // empty, gets the intent back with no extras.
        Intent intent = new Intent(context, YouPlayActivity.class);
        switch (target.kind) {
            case VIDEO:
                if (!TextUtils.isEmpty(target.videoId)) {
                    intent.putExtra(EXTRA_VIDEO_ID, target.videoId);
                }
                break;
            case CHANNEL:
                if (!TextUtils.isEmpty(target.channelHandle)) {
                    intent.putExtra("youplay.channel_handle", target.channelHandle);
                }
                break;
            case SEARCH:
                // Unlike the other kinds, an empty query is still passed on, so the empty SEARCH
                // from parseLegacyCdn reaches the activity.
                if (target.searchQuery != null) {
                    intent.putExtra("youplay.query", target.searchQuery);
                }
                break;
            case CATEGORY:
                if (!TextUtils.isEmpty(target.categoryId)) {
                    intent.putExtra(EXTRA_CATEGORY_ID, target.categoryId);
                }
                break;
            default:
                break;
        }
        return intent;
    }

    /** {@code true} se a URI é deep link YouPlay reconhecido por este resolver. */
    public static boolean isYouPlayWebOrAppLink(@Nullable Uri uri) {
        // Narrower than parse: true only for the app scheme with host youplay, or for the
        // canonical web host under any other scheme, without looking at path or payload. YouTube
        // and CDN links return false here even though parse resolves them.
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme != null && "velnorex".equalsIgnoreCase(scheme)) {
            String host = uri.getHost();
            return host != null && host.equalsIgnoreCase("youplay");
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        String hostLower = host.toLowerCase(Locale.ROOT);
        return hostLower.equals(WEB_HOST) || hostLower.equals("www." + WEB_HOST);
    }

    @NonNull
    public static String describeTarget(@NonNull Target target) {
        // Builds a display label. Video, channel and category prefer a non-empty titleHint and
        // fall back to a fixed word, while SEARCH always shows its prefix followed by the query,
        // empty when the query is null.
        switch (target.kind) {
            case VIDEO:
                return target.titleHint != null && !target.titleHint.isEmpty()
                        ? target.titleHint : "Video";
            case CHANNEL:
                return target.titleHint != null && !target.titleHint.isEmpty()
                        ? target.titleHint : "Canal";
            case SEARCH:
                return "Búsqueda: " + (target.searchQuery != null ? target.searchQuery : "");
            case CATEGORY:
                return target.titleHint != null && !target.titleHint.isEmpty()
                        ? target.titleHint : "Categoría";
            default:
                return "YouPlay";
        }
    }

    /**
     * The letters must match letterToKind, or encoded links would decode to NONE.
     */
    @NonNull
    private static String kindToLetter(@NonNull Kind kind) {
        switch (kind) {
            case VIDEO:
                return "v";
            case CHANNEL:
                return "c";
            case SEARCH:
                return "s";
            case CATEGORY:
                return "g";
            default:
                return "";
        }
    }

    @NonNull
    private static Kind letterToKind(@Nullable String letter) {
        // A null letter maps to NONE before the switch, because switching on a null String throws.
        if (letter == null) {
            return Kind.NONE;
        }
        switch (letter) {
            case "v":
                return Kind.VIDEO;
            case "c":
                return Kind.CHANNEL;
            case "s":
                return Kind.SEARCH;
            case "g":
                return Kind.CATEGORY;
            default:
                return Kind.NONE;
        }
    }

    /**
     * Returns a when it has text, else b when it has text, else null; callers treat null the same
     * as empty.
     */
    @Nullable
    private static String firstNonEmpty(@Nullable String a, @Nullable String b) {
        if (a != null && !a.isEmpty()) {
            return a;
        }
        if (b != null && !b.isEmpty()) {
            return b;
        }
        return null;
    }
}
