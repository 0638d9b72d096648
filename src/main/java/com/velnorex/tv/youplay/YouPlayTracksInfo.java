package com.velnorex.tv.youplay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Respuesta de {@code /get-yt-tracks.json?ch=<video_id>}: las pistas de audio de un video, cada
 * una con su propia URL HLS.
 */
public final class YouPlayTracksInfo implements Serializable {

    @SerializedName("ok")           private boolean ok;
    @SerializedName("video_id")     private String videoId;
    @SerializedName("multi_audio")  private boolean multiAudio;
    @SerializedName("audio_tracks") private List<AudioTrack> audioTracks;

    YouPlayTracksInfo(boolean ok, String videoId, boolean multiAudio, List<AudioTrack> audioTracks) {
        this.ok = ok;
        this.videoId = videoId;
        this.multiAudio = multiAudio;
        this.audioTracks = audioTracks;
    }

    public boolean isOk() { return ok; }

    public boolean hasMultiAudio() { return multiAudio; }

    @NonNull
    public List<AudioTrack> getAudioTracks() {
        return audioTracks == null ? Collections.emptyList() : audioTracks;
    }

    public int size() {
        return audioTracks == null ? 0 : audioTracks.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /** La pista marcada por defecto; si ninguna lo está, la primera. Null sin pistas. */
    @Nullable
    public AudioTrack defaultTrack() {
        for (AudioTrack a : getAudioTracks()) {
            if (a != null && a.isDefault) return a;
        }
        return isEmpty() ? null : audioTracks.get(0);
    }

    /** Una pista de audio: idioma BCP-47 ("es-419", "en"), nombre y su URL HLS. */
    public static final class AudioTrack implements Serializable {
        @SerializedName("language")    public String language;
        @SerializedName("label")       public String label;
        @SerializedName("url")         public String url;
        @SerializedName("is_original") public boolean isOriginal;
        @SerializedName("dubbed_auto") public boolean isDubbedAuto;
        @SerializedName("is_default")  public boolean isDefault;

        /** "es-419" → "ES"; sin idioma, "?". */
        @NonNull
        public String shortCode() {
            if (language == null || language.isEmpty()) return "?";
            int dash = language.indexOf('-');
            String base = dash > 0 ? language.substring(0, dash) : language;
            return base.toUpperCase(Locale.ROOT);
        }
    }
}
