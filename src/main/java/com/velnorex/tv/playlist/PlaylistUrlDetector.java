package com.velnorex.tv.playlist;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Pure URL classifier — does this URL look like a shared-playlist
 * endpoint we should hand off to {@link PlaylistResolver}?
 *
 * <p>Accepted when the host ends with one of the accepted suffixes and the
 * path contains {@code get-yt-playlist.json}, {@code get-playlist.json} or
 * {@code get-spotify-playlist.json}.
 *
 * <p>Pure shape checks only — never makes a network call. Caller decides
 * what to do with the answer.
 */
public final class PlaylistUrlDetector {

    private PlaylistUrlDetector() {}

    /** Substring tokens that signal a playlist endpoint. */
    private static final List<String> PLAYLIST_PATH_TOKENS = Arrays.asList(
        "get-yt-playlist.json",
        "get-playlist.json",
        "get-spotify-playlist.json");

    /** Acceptable host suffixes. */
    private static final List<String> ACCEPTED_HOST_SUFFIXES = Arrays.asList(
        ".playlist-api.example",
        ".media-host.example");

    /**
     * True when {@code url} is a shared-playlist endpoint.
     * Defensive against null / empty / malformed input — never throws.
     */
    public static boolean isPlaylistUrl(String url) {
        if (url == null || url.isEmpty()) return false;

        try {
            Uri uri = Uri.parse(url);

            String host = uri.getHost();
            // Relative or opaque URLs have no host and are rejected.
            if (host == null) return false;
            String hostLower = host.toLowerCase(Locale.ROOT);
            boolean hostOk = false;
            for (String suffix : ACCEPTED_HOST_SUFFIXES) {
                // Suffixes start with a dot, so subdomains match but the bare domain itself does
                // not.
                if (hostLower.endsWith(suffix)) {
                    hostOk = true;
                    break;
                }
            }
            if (!hostOk) return false;

            String path = uri.getPath();
            if (path == null) return false;
            String pathLower = path.toLowerCase(Locale.ROOT);
            // Tokens may appear anywhere in the path and are compared case-insensitively; the
            // query string is not inspected.
            for (String token : PLAYLIST_PATH_TOKENS) {
                if (pathLower.contains(token)) return true;
            }
        } catch (Throwable t) {
            return false;
        }
        return false;
    }
}
