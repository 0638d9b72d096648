/*
 * Holds a Gson-mapped channel details response made up of metadata, thumbnails, a page of recent
 * videos and that page's pagination state. Null lists from the server are exposed as empty lists.
 * Image URLs go through PlaylistItem.normalizeMediaUrl, and the banner falls back to the largest
 * entry in thumbnails.all. Later pages are merged into the first one with appendPage.
 * stampReceivedAt records the local receipt time, which is transient and so is lost when the
 * object is serialized.
 */
package com.velnorex.tv.youplay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.velnorex.tv.playlist.PlaylistInfo;
import com.velnorex.tv.playlist.PlaylistItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Channel details response: channel metadata plus a page of recent videos.
 *
 * Paged responses are merged with {@link #appendPage(YouPlayChannelInfo)}, which appends
 * {@code recent_videos[]} and keeps the latest {@link #pagination}.
 */
public final class YouPlayChannelInfo implements Serializable {

    @SerializedName("ok")                private boolean ok;
    @SerializedName("channel_id")        private String  channelId;
    @SerializedName("channel_name")      private String  channelName;
    @SerializedName("handle")            private String  handle;
    /**
     * Mapped from the JSON key channel_url.
     */
    @SerializedName("channel_url")       private String  channelUrlExternal;
    /**
     * Zero or a negative value means no count was supplied; formatSubscribers then returns an
     * empty string.
     */
    @SerializedName("subscriber_count")  private long    subscriberCount;
    @SerializedName("description")       private String  description;
    @SerializedName("tags")              private List<String> tags;
    @SerializedName("thumbnails")        private Thumbnails thumbnails;

    @SerializedName("recent_videos")     private List<PlaylistItem> recentVideos;
    @SerializedName("pagination")        private PlaylistInfo.Pagination pagination;

    /**
     * appendPage replaces this only when a later page carries a positive value.
     */
    @SerializedName("item_jwt_ttl")      private long itemJwtTtl;

    /** Local time this page was received. Not from the server and not serialized. */
    private transient long receivedAtMs;

    // ── Accessors ──

    public boolean isOk() { return ok; }

    public String getChannelId() { return channelId; }

    public String getChannelName() { return channelName; }

    /** Channel page URL from the server. */
    public String getChannelUrlExternal() { return channelUrlExternal; }

    public String getHandle() { return handle; }

    public long getSubscriberCount() { return subscriberCount; }

    public String getDescription() { return description; }

    @NonNull
    public List<String> getTags() {
        // A present list is returned itself, not copied, so callers share it with this object.
        return tags == null ? Collections.emptyList() : tags;
    }

    public Thumbnails getThumbnails() { return thumbnails; }

    @Nullable
    public PlaylistInfo.Pagination getPagination() { return pagination; }

    public long getItemJwtTtl() { return itemJwtTtl; }

    public long getReceivedAtMs() { return receivedAtMs; }

    void stampReceivedAt(long ts) { this.receivedAtMs = ts; }

    @NonNull
    public List<PlaylistItem> getRecentVideos() {
        return recentVideos == null ? Collections.emptyList() : recentVideos;
    }

    public int size() {
        return recentVideos == null ? 0 : recentVideos.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean isPaged() {
        return pagination != null;
    }

    public boolean hasNextPage() {
        // A response without pagination never reports a next page.
        return pagination != null && pagination.hasNext;
    }

    public int currentPage() {
        // An unpaged response counts as page 1.
        return pagination == null ? 1 : pagination.page;
    }

    public String getAvatarUrl() {
        // Unlike getBannerUrl, this has no fallback to thumbnails.all.
        return PlaylistItem.normalizeMediaUrl(thumbnails != null ? thumbnails.avatar : null);
    }

    public String getBannerUrl() {
        if (thumbnails != null && thumbnails.banner != null) {
            String u = PlaylistItem.normalizeMediaUrl(thumbnails.banner);
            // A banner that normalizes to null or empty falls through to the largest thumbnail.
            if (u != null && !u.isEmpty()) return u;
        }
        Thumbnails.Thumbnail big = pickLargestThumbnail();
        return big != null ? PlaylistItem.normalizeMediaUrl(big.url) : null;
    }

    @Nullable
    private Thumbnails.Thumbnail pickLargestThumbnail() {
        if (thumbnails == null || thumbnails.all == null || thumbnails.all.isEmpty()) return null;
        Thumbnails.Thumbnail best = null;
        for (Thumbnails.Thumbnail t : thumbnails.all) {
            // Entries without a URL are skipped, so the method never returns a thumbnail lacking
            // one.
            if (t == null || t.url == null || t.url.isEmpty()) continue;
            if (best == null) { best = t; continue; }
            // Area is computed in long so that large dimensions cannot overflow int. For example,
            // 1280x720 = 921600 beats 640x480 = 307200. On a tie the earlier entry is kept,
            // because only a strictly larger area replaces best.
            long aa = (long) t.width * t.height;
            long bb = (long) best.width * best.height;
            if (aa > bb) best = t;
        }
        return best;
    }

    /**
     * Returns a formatted subscriber count like “2.5M” / “824.0K”, or the plain number below 1000.
     * Returns empty string when the backend didn't supply a count.
     */
    public String formatSubscribers() {
        long n = subscriberCount;
        // For example, 2,500,000 gives 2.5M, 824,000 gives 824.0K and 999 stays 999. Locale.US
        // keeps the decimal separator a dot.
        if (n <= 0) return "";
        if (n >= 1_000_000L) {
            double v = n / 1_000_000.0;
            return String.format(Locale.US, "%.1fM", v);
        }
        if (n >= 1_000L) {
            double v = n / 1_000.0;
            return String.format(Locale.US, "%.1fK", v);
        }
        return String.valueOf(n);
    }

    /** Appends another paged response (same channel); prefer latest {@code pagination}. */
    public void appendPage(@Nullable YouPlayChannelInfo other) {
        if (other == null) {
            return;
        }
        List<PlaylistItem> add = other.getRecentVideos();
        // An empty page still updates pagination, so the paging state follows the last response
        // even when it brought no videos. The TTL and receipt time are not updated in this case.
        if (add.isEmpty()) {
            if (other.pagination != null) {
                this.pagination = other.pagination;
            }
            return;
        }
        if (recentVideos == null) {
            recentVideos = new ArrayList<>(add.size());
        } else if (!(recentVideos instanceof ArrayList)) {
            recentVideos = new ArrayList<>(recentVideos);
        }
        // Items are appended as they are; duplicates across pages are not removed.
        recentVideos.addAll(add);
        if (other.pagination != null) {
            this.pagination = other.pagination;
        }
        // Zero values on the later page never overwrite earlier ones.
        if (other.itemJwtTtl > 0L) {
            this.itemJwtTtl = other.itemJwtTtl;
        }
        if (other.receivedAtMs > 0L) {
            this.receivedAtMs = other.receivedAtMs;
        }
    }

    @Override
    public String toString() {
        return "YouPlayChannelInfo{ok=" + ok + " id=" + channelId + " name=" + channelName
                + " subs=" + subscriberCount + " videos=" + size() + "}";
    }

    // ── Nested types ──

    public static final class Thumbnails implements Serializable {
        /**
         * avatar and banner hold raw URLs; the getters above normalize them.
         */
        @SerializedName("avatar") public String avatar;
        @SerializedName("banner") public String banner;
        @SerializedName("all")    public List<Thumbnail> all;

        public static final class Thumbnail implements Serializable {
            @SerializedName("id")     public String id;
            @SerializedName("url")    public String url;
            @SerializedName("width")  public int    width;
            @SerializedName("height") public int    height;
        }
    }
}
