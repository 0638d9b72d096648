/*
 * Holds one page of a category's video listing as mapped by Gson: items, total, optional
 * pagination and a JWT lifetime for the items. List getters return empty lists instead of null,
 * and the paging helpers read the pagination block, falling back to page 1 with no next page.
 * appendPage merges a later page into this instance, and receivedAtMs is a transient timestamp set
 * through stampReceivedAt from this package.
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

/**
 * Vídeos de una categoría de YouPlay.
 *
 * <p>{@link #getItems()} reutiliza {@link PlaylistItem}.</p>
 */
public final class YouPlayCategoryInfo implements Serializable {

    @SerializedName("ok")
    private boolean ok;

    @SerializedName("category")
    private YouPlayCategory category;

    @SerializedName("types")
    private List<String> types;

    @SerializedName("items")
    private List<PlaylistItem> items;

    @SerializedName("total")
    private int total;

    @SerializedName("pagination")
    @Nullable
    private PlaylistInfo.Pagination pagination;

    // TTL del JWT de los ítems de la categoría.
    @SerializedName("item_jwt_ttl")
    private long itemJwtTtl;

    /**
     * Transient, so Gson never fills it and Java deserialization leaves it at 0, meaning not
     * stamped.
     */
    private transient long receivedAtMs;

    public boolean isOk() {
        return ok;
    }

    @Nullable
    public YouPlayCategory getCategory() {
        return category;
    }

    @NonNull
    public List<String> getTypes() {
        return types != null ? types : Collections.emptyList();
    }

    public int getTotal() {
        return total;
    }

    @Nullable
    public PlaylistInfo.Pagination getPagination() {
        return pagination;
    }

    public long getItemJwtTtl() {
        return itemJwtTtl;
    }

    public long getReceivedAtMs() {
        return receivedAtMs;
    }

    void stampReceivedAt(long whenMs) {
        this.receivedAtMs = whenMs;
    }

    @NonNull
    public List<PlaylistItem> getItems() {
        return items != null ? items : Collections.emptyList();
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /** {@code true} si la respuesta trae bloque de paginación. */
    public boolean isPaged() {
        return pagination != null;
    }

    public boolean hasNextPage() {
        // False without a pagination block, so an unpaged response acts as a single page.
        return pagination != null && pagination.hasNext;
    }

    public int currentPage() {
        return pagination != null ? pagination.page : 1;
    }

    /**
     * Acumula los ítems de otra página en esta instancia y adopta su paginación,
     * TTL y marca de recepción cuando vienen informados.
     */
    public void appendPage(@Nullable YouPlayCategoryInfo page) {
        // A null page is ignored; an empty page only updates pagination, so hasNextPage can turn
        // false at the end of a listing.
        if (page == null) return;
        List<PlaylistItem> extra = page.getItems();
        if (extra.isEmpty()) {
            if (page.pagination != null) this.pagination = page.pagination;
            return;
        }
        if (this.items == null) {
            this.items = new ArrayList<>(extra.size());
        } else if (!(this.items instanceof ArrayList)) {
            this.items = new ArrayList<>(this.items);
        }
        this.items.addAll(extra);
        if (page.pagination != null) this.pagination = page.pagination;
        // TTL and timestamp are replaced only by positive values, so a page without them keeps the
        // earlier ones; e.g. a TTL of 600 followed by a page with 0 stays 600.
        if (page.itemJwtTtl > 0) this.itemJwtTtl = page.itemJwtTtl;
        if (page.receivedAtMs > 0) this.receivedAtMs = page.receivedAtMs;
    }

    @NonNull
    @Override
    public String toString() {
        return "YouPlayCategoryInfo{ok=" + ok
                + " category=" + (category != null ? category.getId() : "?")
                + " items=" + size() + "}";
    }
}
