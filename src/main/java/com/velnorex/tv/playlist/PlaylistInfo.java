package com.velnorex.tv.playlist;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Modelo genérico de una playlist multi-item devuelta por el backend.
 *
 * Separa "qué item toca reproducir ahora" de "cuáles son todos los items":
 * el índice vive en {@link PlaylistController}; este modelo guarda los items
 * y la información de paginación.
 */
public final class PlaylistInfo implements Serializable {

    @SerializedName("ok")               private boolean  ok;
    @SerializedName("playlist_id")      private String   playlistId;
    @SerializedName("playlist_title")   private String   playlistTitle;
    @SerializedName("uploader")         private String   uploader;
    @SerializedName("total")            private int      total;
    @SerializedName("items")            private List<PlaylistItem> items;

    // Paginación del backend — null cuando la respuesta no vino paginada.
    @SerializedName("pagination")       private Pagination pagination;

    // TTLs en segundos devueltos por el backend para el JWT de los items.
    @SerializedName("item_jwt_ttl")         private long     itemJwtTtl;
    @SerializedName("item_jwt_expires_in")  private long     itemJwtExpiresIn;

    /** Milliseconds desde epoch cuando se recibió la respuesta — se estampa
     *  desde el cliente vía stampReceivedAt(). Permite calcular localmente
     *  cuánto le queda al JWT. */
    private transient long receivedAtMs;

    /** Setter para que el consumer estampe receivedAt con el timestamp local. */
    void stampReceivedAt(long ts) { this.receivedAtMs = ts; }

    /* ─────────────── Getters ─────────────── */

    public boolean isOk()                       { return ok; }
    public String  getPlaylistId()              { return playlistId; }
    public String  getPlaylistTitle()           { return playlistTitle; }
    public String  getUploader()                { return uploader; }
    public int     getTotal()                   { return total; }
    public Pagination getPagination()           { return pagination; }
    public long    getItemJwtTtl()              { return itemJwtTtl; }
    public long    getItemJwtExpiresIn()        { return itemJwtExpiresIn; }
    /**
     * `receivedAtMs` is transient, so Java serialization does not restore it and Gson skips it. It
     * reads 0 until `stampReceivedAt` runs, and `jwtRemainingMs` returns -1 until then.
     */
    public long    getReceivedAtMs()            { return receivedAtMs; }
    public List<PlaylistItem> getItems() {
        // When `items` is set this returns the live list, not a copy. A missing field yields an
        // immutable empty list.
        return items != null ? items : Collections.<PlaylistItem>emptyList();
    }
    public int size()      { return items != null ? items.size() : 0; }
    public boolean isEmpty() { return size() == 0; }
    public PlaylistItem itemAt(int index) {
        // An out-of-range index or missing list yields null instead of throwing.
        if (items == null || index < 0 || index >= items.size()) return null;
        return items.get(index);
    }

    /* ─────────────── Paginación ─────────────── */

    /** ¿La respuesta vino paginada? False = el backend devolvió la playlist entera. */
    public boolean isPaged() { return pagination != null; }

    /** ¿Hay una página siguiente para pedir? Solo cuando isPaged() es true. */
    public boolean hasNextPage() { return pagination != null && pagination.hasNext; }

    /** Página actual. 1 si el backend no mandó paginación. */
    public int currentPage() { return pagination != null ? pagination.page : 1; }

    /** Items por página informado por el backend; sin paginación, el total cargado. */
    public int perPage() { return pagination != null ? pagination.perPage : size(); }

    /* ─────────────── JWT lifecycle helpers ─────────────── */

    /**
     * Milisegundos restantes antes de que expire el JWT, calculado localmente
     * desde receivedAtMs + item_jwt_ttl. Retorna 0 si ya expiró.
     * Si no hay datos suficientes (ttl o {@code receivedAtMs} = 0), devuelve
     * {@code -1}.
     */
    public long jwtRemainingMs(long nowMs) {
        // -1 means unknown and 0 means expired, so callers must treat them differently.
        if (itemJwtTtl <= 0 || receivedAtMs <= 0) return -1;
        // For example, a ttl of 600 s, received at 1,000,000 ms, with now at 1,120,000 ms, gives
        // 600,000 − 120,000 = 480,000 ms left. A clock set back before `receivedAtMs` yields more
        // than the ttl.
        long remaining = itemJwtTtl * 1000L - (nowMs - receivedAtMs);
        return remaining > 0 ? remaining : 0;
    }

    /* ─────────────── Append (paginación) ─────────────── */

    /**
     * Appendea los items de otra página al snapshot vigente y actualiza el
     * pagination header. No cambia el título / playlist_id. Ignora {@code null}.
     */
    public void appendPage(PlaylistInfo other) {
        if (other == null) return;
        List<PlaylistItem> incoming = other.getItems();
        if (incoming.isEmpty()) {
            // Aun con 0 items nuevos se actualiza el pagination si vino.
            if (other.pagination != null) this.pagination = other.pagination;
            return;
        }
        // This guarantees a mutable list before `addAll`: any non-`ArrayList` is replaced by an
        // `ArrayList` copy. An `ArrayList` passed through the builder is extended in place and not
        // copied.
        if (this.items == null) this.items = new ArrayList<>(incoming.size());
        else if (!(this.items instanceof ArrayList)) {
            // Por si items es una lista no modificable.
            this.items = new ArrayList<>(this.items);
        }
        this.items.addAll(incoming);
        // Pagination is replaced, not merged, so page and `hasNext` reflect the most recent page
        // appended.
        if (other.pagination != null) this.pagination = other.pagination;
        // Los valores de JWT y receivedAt solo se actualizan si vienen positivos.
        if (other.itemJwtTtl > 0) this.itemJwtTtl = other.itemJwtTtl;
        if (other.itemJwtExpiresIn > 0) this.itemJwtExpiresIn = other.itemJwtExpiresIn;
        // Zero values in an appended page keep the earlier values.
        if (other.receivedAtMs > 0) this.receivedAtMs = other.receivedAtMs;
    }

    /**
     * Block con la info de paginación que el backend pone en cada respuesta paged.
     */
    public static final class Pagination implements Serializable {
        @SerializedName("page")            public  int     page;
        @SerializedName("per_page")        public  int     perPage;
        @SerializedName("items_in_page")   public  int     itemsInPage;
        @SerializedName("has_next")        public  boolean hasNext;
        @SerializedName("has_prev")        public  boolean hasPrev;
        @SerializedName("total_seen")      public  int     totalSeen;

        public Pagination() {}

        public Pagination(int page, int perPage, int itemsInPage, boolean hasNext,
                          boolean hasPrev, int totalSeen) {
            this.page = page;
            this.perPage = perPage;
            this.itemsInPage = itemsInPage;
            this.hasNext = hasNext;
            this.hasPrev = hasPrev;
            this.totalSeen = totalSeen;
        }

        @Override public String toString() {
            return "Pagination{p=" + page + " /per=" + perPage
                    + " inPage=" + itemsInPage
                    + " hasNext=" + hasNext + " hasPrev=" + hasPrev
                    + " seen=" + totalSeen + "}";
        }
    }

    /* ─────────────── Factories + toString ─────────────── */

    /** Factory para armar una instancia a mano. */
    public static Builder builder() { return new Builder(); }

    @Override public String toString() {
        return "PlaylistInfo{ok=" + ok
                + " id=" + playlistId
                + " title=" + playlistTitle
                + " uploader=" + uploader
                + " total=" + total
                + " items=" + size()
                + " paged=" + isPaged()
                + (pagination != null ? " page=" + pagination.page + "/" + pagination.perPage
                    + " hasNext=" + pagination.hasNext : "")
                + "}";
    }

    /** Builder para escenarios donde el caller quiera armar la instancia a mano. */
    public static final class Builder {
        /**
         * `build()` returns this same instance, so builder calls made after `build()` still change
         * the returned object.
         */
        private final PlaylistInfo p = new PlaylistInfo();
        public Builder ok(boolean v)                  { p.ok = v; return this; }
        public Builder playlistId(String v)           { p.playlistId = v; return this; }
        public Builder playlistTitle(String v)        { p.playlistTitle = v; return this; }
        public Builder uploader(String v)             { p.uploader = v; return this; }
        public Builder total(int v)                   { p.total = v; return this; }
        public Builder items(List<PlaylistItem> v)    { p.items = v; return this; }
        public Builder pagination(Pagination v)       { p.pagination = v; return this; }
        public Builder itemJwtTtl(long v)             { p.itemJwtTtl = v; return this; }
        public PlaylistInfo build()                   { return p; }
    }
}
