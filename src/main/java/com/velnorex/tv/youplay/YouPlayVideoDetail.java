/*
 * Holds one video detail response that Gson fills from JSON by key, and turns it into values the
 * screens use. Lists come back non-null, and the thumbnail and channel avatar go through
 * PlaylistItem.normalizeMediaUrl. formatCompact turns both the view count and
 * Channel.formatFollowers into short labels. toTracksInfo packs the embedded audio tracks as a
 * YouPlayTracksInfo, so callers that take that type can use the tracks from this response.
 */
package com.velnorex.tv.youplay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.velnorex.tv.playlist.PlaylistItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Respuesta de {@code /get-yt-video.json?ch=<video_id>}: metadata del video, canal, capítulos
 * y pistas de audio (las mismas que {@code /get-yt-tracks.json}).
 */
public final class YouPlayVideoDetail implements Serializable {

    /**
     * Gson sets these fields by reflection from the matching JSON keys; a missing key leaves the
     * Java default (false, 0, 0.0 or null).
     */
    @SerializedName("ok")            private boolean ok;
    @SerializedName("video_id")      private String videoId;
    @SerializedName("title")         private String title;
    @SerializedName("description")   private String description;
    @SerializedName("url")           private String url;
    @SerializedName("thumbnail")     private String thumbnail;
    /**
     * Kept as a double so fractional lengths such as 61.5 seconds survive.
     */
    @SerializedName("duration")      private double durationSec;
    @SerializedName("is_live")       private boolean live;
    @SerializedName("view_count")    private long viewCount;
    @SerializedName("channel")       private Channel channel;
    @SerializedName("chapters")      private List<Chapter> chapters;
    @SerializedName("multi_audio")   private boolean multiAudio;
    @SerializedName("audio_tracks")  private List<YouPlayTracksInfo.AudioTrack> audioTracks;

    public boolean isOk() { return ok; }

    public String getVideoId() { return videoId; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    /** URL HLS reproducible (pista por defecto). */
    public String getUrl() { return url; }

    /**
     * Normalized on each call; the stored raw value is never rewritten.
     */
    public String getThumbnail() { return PlaylistItem.normalizeMediaUrl(thumbnail); }

    /** Segundos. */
    public double getDurationSec() { return durationSec; }

    public boolean isLive() { return live; }

    @Nullable
    public Channel getChannel() { return channel; }

    /** Nunca null; capítulos ordenados como los manda el server. */
    @NonNull
    public List<Chapter> getChapters() {
        // Returns the stored list itself, not a copy, so a caller that changes it changes this
        // object.
        return chapters == null ? Collections.emptyList() : chapters;
    }

    @NonNull
    public List<YouPlayTracksInfo.AudioTrack> getAudioTracks() {
        // An empty list both when the key was absent and when the server sent an empty array.
        return audioTracks == null ? Collections.emptyList() : audioTracks;
    }

    public boolean hasMultiAudio() { return multiAudio; }

    /** Las pistas del detail como {@link YouPlayTracksInfo}, sin otro request. */
    @NonNull
    public YouPlayTracksInfo toTracksInfo() {
        // The new ArrayList copies only the list; both objects still share the same AudioTrack
        // instances.
        return new YouPlayTracksInfo(ok, videoId, multiAudio, new ArrayList<>(getAudioTracks()));
    }

    /** "1.2M" / "3.4K" / "950"; vacío sin conteo. */
    @NonNull
    public String formatViewCount() {
        return formatCompact(viewCount);
    }

    /** Avatar del canal normalizado, o null. */
    @Nullable
    public String pickChannelAvatarUrl() {
        // Null covers three cases: no channel, normalization giving null, or an empty string, so
        // callers need a single null check.
        if (channel == null) return null;
        String u = PlaylistItem.normalizeMediaUrl(channel.avatar);
        return u == null || u.isEmpty() ? null : u;
    }

    @NonNull
    static String formatCompact(long v) {
        // Zero, which is also the value when the count key is missing, and negatives give "", so
        // the label can be hidden.
        if (v <= 0) return "";
        // One decimal with Locale.US so the separator is always a dot; for example 2,480,000
        // becomes 2.48, shown as "2.5M".
        if (v >= 1_000_000L) return String.format(Locale.US, "%.1fM", v / 1_000_000.0);
        // 3,400 becomes 3.4, shown as "3.4K"; values under 1,000 print as plain integers, so 950
        // stays "950".
        if (v >= 1_000L) return String.format(Locale.US, "%.1fK", v / 1_000.0);
        return String.valueOf(v);
    }

    /** Canal del video. */
    public static final class Channel implements Serializable {
        @SerializedName("id")             public String id;
        @SerializedName("name")           public String name;
        @SerializedName("handle")         public String handle;
        @SerializedName("avatar")         public String avatar;
        @SerializedName("follower_count") public long followerCount;

        /** "2.5M suscriptores"; vacío si el server no manda el conteo. */
        @NonNull
        public String formatFollowers() {
            // Shares the same thresholds as the view count, so 0 followers gives "" and no suffix
            // is added.
            String n = formatCompact(followerCount);
            return n.isEmpty() ? "" : n + " suscriptores";
        }
    }

    /** Capítulo: inicio en segundos y título. */
    public static final class Chapter implements Serializable {
        @SerializedName("start_time") public double startTime;
        @SerializedName("title")      public String title;

        public long startMs() {
            // The cast truncates toward zero: 12.3456 s gives 12345.6, stored as 12345 ms.
            return (long) (startTime * 1000.0);
        }
    }
}
