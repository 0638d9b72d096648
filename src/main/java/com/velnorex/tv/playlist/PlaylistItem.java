/*
 * Holds one playlist entry that Gson fills from the JSON keys named in the annotations, plus
 * helpers that turn the raw fields into what a row shows. Whether the entry is a channel or a
 * video is decided by isChannel, which either trusts the type field or falls back to a heuristic
 * over ids, counts and the channel URL. The title, artwork, playability and channel-id helpers all
 * branch on that answer. Media URLs pass through normalizeMediaUrl, and the format methods render
 * duration and subscriber counts with fixed US formatting.
 */
package com.velnorex.tv.playlist;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.velnorex.tv.youplay.YouPlayPublishDate;

import java.io.Serializable;
import java.util.Locale;

/**
 * One entry of a {@link PlaylistInfo}. Unknown fields in the API response
 * are tolerated by Gson; only the fields declared here are kept.
 */
public final class PlaylistItem implements Serializable {
    /**
     * When a key is absent from the JSON, durationSec stays 0 while the Long fields stay null, so
     * callers must null-check the wrapper getters.
     */
    @SerializedName("video_id") private String videoId;
    @SerializedName("title") private String title;
    @SerializedName("duration") private double durationSec;
    @SerializedName("uploader") private String uploader;
    @SerializedName("url") private String url;     // direct playable URL
    @SerializedName("channel_id") private String channelId;
    @SerializedName("channel_name") private String channelName;
    @SerializedName("channel_url") private String channelUrl;
    @SerializedName("channel_thumbnail") private String channelThumbnail;
    @SerializedName("type") private String type;
    @SerializedName("thumbnail") private String thumbnail;
    @SerializedName("view_count") private Long viewCount;
    @SerializedName("live_status") private String liveStatus;
    @SerializedName("upload_date") private String uploadDate;
    @SerializedName("release_timestamp") private Long releaseTimestamp;
    @SerializedName("subscriber_count") private Long subscriberCount;
    @SerializedName("description") private String description;

    public String getVideoId() { return videoId; }

    public String getTitle() { return title; }

    /** Seconds. */
    public double getDurationSec() { return durationSec; }

    public String getUploader() { return uploader; }

    /** Direct playable URL. May be null. */
    public String getUrl() { return url; }

    public void setUrl(String u) { this.url = u; }

    public String getChannelId() { return channelId; }

    public String getChannelName() { return channelName; }

    public String getChannelUrl() { return channelUrl; }

    public String getType() { return type; }

    public Long getViewCount() { return viewCount; }

    public String getLiveStatus() { return liveStatus; }

    public String getUploadDate() { return uploadDate; }

    public Long getReleaseTimestamp() { return releaseTimestamp; }

    public Long getSubscriberCount() { return subscriberCount; }

    public String getDescription() { return description; }

    /** Relative publish-date label. */
    public String formatPublishedAgo() {
        // Passes the whole item, so the label is computed from this item's own date fields.
        return YouPlayPublishDate.formatAgo(this);
    }

    /** Channel rows use the channel name as the title. */
    public String getDisplayTitle() {
        if (isChannel()) {
            // A channel row with a null or empty channel name falls back to title, which may
            // itself be null.
            return channelName != null && !channelName.isEmpty() ? channelName : title;
        }
        return title;
    }

    /** Normalized thumbnail URL. */
    public String getThumbnail() {
        return normalizeMediaUrl(thumbnail);
    }

    /** Normalized channel avatar URL. */
    public String getChannelThumbnail() {
        return normalizeMediaUrl(channelThumbnail);
    }

    public void setChannelThumbnail(String url) {
        channelThumbnail = url;
    }

    /** Channel logo URL. */
    public String getChannelLogoUrl() {
        return getChannelThumbnail();
    }

    /** Primary art: channel rows prefer channel_thumbnail, other rows thumbnail. */
    public String getDisplayThumbnail() {
        // Prefers one field and falls back to the other before normalizing. For a channel with an
        // empty channelThumbnail and a thumbnail starting with "//", the result is that thumbnail
        // with "https:" prepended.
        String primary = isChannel()
                ? firstNonEmpty(channelThumbnail, thumbnail)
                : firstNonEmpty(thumbnail, channelThumbnail);
        return normalizeMediaUrl(primary);
    }

    /**
     * Returns null for null or whitespace-only input. It trims, and prefixes only
     * protocol-relative values, so a value that already has a scheme is returned trimmed but
     * otherwise unchanged.
     */
    public static String normalizeMediaUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("//")) {
            return "https:" + trimmed;
        }
        return trimmed;
    }

    /**
     * Only null and "" are skipped. A whitespace-only string is chosen here and then becomes null
     * in normalizeMediaUrl, without falling through to the other argument.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) {
            return a;
        }
        if (b != null && !b.isEmpty()) {
            return b;
        }
        return null;
    }

    /** Channel name, falling back to the uploader. */
    public String getDisplayChannelName() {
        if (channelName != null && !channelName.isEmpty()) {
            return channelName;
        }
        return uploader;
    }

    /** True for live streams. */
    public boolean isLive() {
        return "live".equalsIgnoreCase(type) || "is_live".equalsIgnoreCase(liveStatus);
    }

    /**
     * Full channel hits use {@code type="channel"}; partial hits may lack
     * {@code type} but carry a UC channel id as {@code video_id} and/or a
     * {@code get-channel} URL.
     */
    public boolean isChannel() {
        if ("channel".equalsIgnoreCase(type)) {
            return true;
        }
        return looksLikeChannelSearchResult();
    }

    /**
     * Any sign of a video (live, a positive duration or a positive view count) rules out a channel
     * before any id is checked.
     */
    private boolean looksLikeChannelSearchResult() {
        if (isLive()) {
            return false;
        }
        if (durationSec > 0) {
            return false;
        }
        if (viewCount != null && viewCount > 0) {
            return false;
        }
        // The candidate id comes from channelId, or from videoId when that is channel-shaped.
        String cid = channelId != null && !channelId.isEmpty() ? channelId : null;
        if (cid == null && isYoutubeChannelId(videoId)) {
            cid = videoId;
        }
        if (cid == null) {
            return false;
        }
        // A channel-shaped videoId that equals the candidate is accepted without checking the
        // channel URL.
        if (isYoutubeChannelId(videoId) && videoId.equals(cid)) {
            return true;
        }
        if (isYoutubeChannelId(cid)) {
            // With videoId null and channelId "UC" followed by 18 characters, the result depends
            // on the URL: true if channelUrl contains get-channel, false otherwise.
            if (videoId == null || videoId.equals(cid)) {
                return hasChannelEndpointUrl();
            }
        }
        return false;
    }

    private boolean hasChannelEndpointUrl() {
        if (channelUrl == null || channelUrl.isEmpty()) {
            return false;
        }
        // Lowercasing with Locale.ROOT makes the endpoint match case-insensitive regardless of the
        // device locale.
        String c = channelUrl.toLowerCase(Locale.ROOT);
        return c.contains("get-channel") || c.contains("get-yt-channel");
    }

    private static boolean isYoutubeChannelId(String value) {
        // This is a shape test only: a "UC" prefix and a length of at least 20, with no check on
        // the remaining characters.
        return value != null && value.startsWith("UC") && value.length() >= 20;
    }

    /** Channel handle or id; falls back to the {@code ch} query parameter of the channel URL. */
    public String resolveChannelHandleOrId() {
        // Lookup order: an explicit channelId, then videoId when the row counts as a channel, then
        // a channel-shaped videoId, and finally the ch query parameter.
        if (channelId != null && !channelId.isEmpty()) {
            return channelId;
        }
        if (isChannel() && videoId != null && !videoId.isEmpty()) {
            return videoId;
        }
        if (isYoutubeChannelId(videoId)) {
            return videoId;
        }
        return parseChannelHandleFromUrl(channelUrl);
    }

    private static String parseChannelHandleFromUrl(String channelUrl) {
        if (channelUrl == null || channelUrl.isEmpty()) {
            return null;
        }
        try {
            // Any parse failure, or an empty ch value, yields null rather than an exception.
            String ch = Uri.parse(channelUrl).getQueryParameter("ch");
            return ch != null && !ch.isEmpty() ? ch : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** True when this item has something the player can load now. */
    public boolean isPlayable() {
        // Channel rows are never playable, even when url is set.
        if (isChannel()) {
            return false;
        }
        return url != null && !url.isEmpty();
    }

    /** Compact subscriber count for channel rows (EN US locale). */
    public String formatSubscriberCount() {
        // Null, zero and negative counts produce "".
        if (subscriberCount == null || subscriberCount <= 0) {
            return "";
        }
        // For example, 1,234,567 gives "1.23M" and 12,345 gives "12.3K", while values below 1,000
        // print as plain integers.
        if (subscriberCount >= 1_000_000) {
            return String.format(Locale.US, "%.2fM", subscriberCount / 1_000_000.0);
        }
        if (subscriberCount >= 1_000) {
            return String.format(Locale.US, "%.1fK", subscriberCount / 1_000.0);
        }
        return String.valueOf(subscriberCount);
    }

    /** "m:ss" or "h:mm:ss". Empty for zero-duration items. */
    public String formatDuration() {
        // The cast truncates fractional seconds. For example, 3725.9 becomes 3725, which splits
        // into 1 h, 2 m and 5 s and prints "1:02:05". A value of 59.9 gives "0:59", and anything
        // under one second gives "".
        long total = (long) durationSec;
        if (total <= 0) return "";
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    @Override public String toString() {
        return "PlaylistItem{videoId=" + videoId
            + " title=" + title
            + " dur=" + durationSec + "s}";
    }
}
