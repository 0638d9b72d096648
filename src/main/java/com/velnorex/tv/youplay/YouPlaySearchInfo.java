package com.velnorex.tv.youplay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.velnorex.tv.playlist.PlaylistInfo;
import com.velnorex.tv.playlist.PlaylistItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Respuesta de {@code /get-yt-search.json}: una página de resultados (vídeos, directos y/o
 * canales según {@code type}) más la paginación.
 *
 * <p>La búsqueda del shell pide vídeos+directos y canales por separado; los canales de la
 * segunda respuesta se suman con {@link #mergeExtraChannels} y las páginas siguientes de vídeos
 * con {@link #appendPage}.</p>
 */
public final class YouPlaySearchInfo implements Serializable {

    @SerializedName("ok")           private boolean ok;
    @SerializedName("query")        private String query;
    @SerializedName("type")         private String type;
    @SerializedName("total")        private int total;
    @SerializedName("items")        private List<PlaylistItem> items;
    @SerializedName("pagination")   private PlaylistInfo.Pagination pagination;
    @SerializedName("item_jwt_ttl") private long itemJwtTtl;

    /** Canales sumados desde la búsqueda de tipo "channel". Local, no viene del server. */
    private transient List<PlaylistItem> extraChannels;

    private transient long receivedAtMs;

    public boolean isOk() { return ok; }

    public String getQuery() { return query; }

    void stampReceivedAt(long ts) { this.receivedAtMs = ts; }

    @NonNull
    public List<PlaylistItem> getItems() {
        return items != null ? items : Collections.emptyList();
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /** Empty only when there are neither results nor merged channels. */
    public boolean isEmpty() {
        return size() == 0 && (extraChannels == null || extraChannels.isEmpty());
    }

    public boolean isPaged() { return pagination != null; }

    public boolean hasNextPage() { return pagination != null && pagination.hasNext; }

    public int currentPage() { return pagination != null ? pagination.page : 1; }

    /** Resultados que no son canales (vídeos y directos), en el orden del server. */
    @NonNull
    public List<PlaylistItem> getVideoItems() {
        List<PlaylistItem> out = new ArrayList<>();
        for (PlaylistItem it : getItems()) {
            if (it != null && !it.isChannel()) out.add(it);
        }
        return out;
    }

    /** Subconjunto reproducible de {@link #getVideoItems()}. */
    @NonNull
    public List<PlaylistItem> getPlayableItems() {
        List<PlaylistItem> out = new ArrayList<>();
        for (PlaylistItem it : getItems()) {
            if (it != null && it.isPlayable()) out.add(it);
        }
        return out;
    }

    /**
     * Canales de esta respuesta seguidos de los sumados por {@link #mergeExtraChannels}, sin
     * repetir el mismo canal (handle o id).
     */
    @NonNull
    public List<PlaylistItem> getChannelItems() {
        List<PlaylistItem> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (PlaylistItem it : getItems()) addChannel(out, seen, it);
        if (extraChannels != null) {
            for (PlaylistItem it : extraChannels) addChannel(out, seen, it);
        }
        return out;
    }

    private static void addChannel(List<PlaylistItem> out, Set<String> seen, @Nullable PlaylistItem it) {
        if (it == null || !it.isChannel()) return;
        String key = it.resolveChannelHandleOrId();
        if (key != null && !seen.add(key)) return;
        out.add(it);
    }

    /** Suma los canales de otra respuesta (la búsqueda de tipo "channel"). */
    public void mergeExtraChannels(@Nullable YouPlaySearchInfo other) {
        if (other == null || other == this) return;
        List<PlaylistItem> channels = other.getChannelItems();
        if (channels.isEmpty()) return;
        if (extraChannels == null) extraChannels = new ArrayList<>();
        extraChannels.addAll(channels);
    }

    /** Agrega la página siguiente y adopta su paginación; los canales sumados se mantienen. */
    public void appendPage(@Nullable YouPlaySearchInfo page) {
        if (page == null) return;
        List<PlaylistItem> extra = page.getItems();
        if (!extra.isEmpty()) {
            if (items == null) {
                items = new ArrayList<>(extra.size());
            } else if (!(items instanceof ArrayList)) {
                items = new ArrayList<>(items);
            }
            items.addAll(extra);
        }
        if (page.pagination != null) pagination = page.pagination;
        if (page.itemJwtTtl > 0) itemJwtTtl = page.itemJwtTtl;
        if (page.receivedAtMs > 0) receivedAtMs = page.receivedAtMs;
    }

    @NonNull
    @Override
    public String toString() {
        return "YouPlaySearchInfo{ok=" + ok + " q=" + query + " items=" + size()
                + " page=" + currentPage() + " hasNext=" + hasNextPage() + "}";
    }
}
