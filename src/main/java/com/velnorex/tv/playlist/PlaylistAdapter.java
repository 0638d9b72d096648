package com.velnorex.tv.playlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.velnorex.tv.R;
import com.velnorex.tv.runtime.Metrics;
import com.velnorex.tv.runtime.StructuredEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter para listas de videos.
 *
 * Características:
 *  - ViewHolder con thumbnail + título + duración + posición (recicla views).
 *  - Glide con placeholder/error, centerCrop y caché en disco (ALL).
 *  - setHasStableIds(true) para que DiffUtil reuse views sin re-bindeo costoso.
 *  - Footer opcional de "cargando más" al final de la lista.
 *  - OnItemClickListener simple.
 */
public final class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "PlaylistAdapter";

    // Sentinel ID constante para el footer "loader"; queda fuera del rango int
    // de los IDs derivados de videoId.hashCode().
    private static final long LOADING_FOOTER_ID = -9223372036854775765L;

    private static final int VT_ITEM    = 0;
    private static final int VT_LOADING = 1;

    // User-Agent de navegador de escritorio enviado al pedir los thumbnails.
    public static final String YT_THUMBNAIL_USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36";

    /** Sentinel para diferenciar bind completo de payload de selección. */
    private static final Object PAYLOAD_SELECTION = new Object();

    /** Callback de click sobre un item. */
    public interface OnItemClickListener {
        void onItemClicked(int position, PlaylistItem item);
    }

    private final List<PlaylistItem> items = new ArrayList<>();
    private final OnItemClickListener clickListener;
    private final RequestOptions glideOptions;
    /** Índice del video actualmente reproduciéndose (-1 si ninguno). El indicador
     *  visual sigue a este índice, no al item focuseado. */
    private int currentIndex = -1;

    /**
     * Si true, el adapter agrega un footer al final de la lista indicando que se
     * están cargando más items.
     */
    private boolean showLoadingFooter = false;

    public PlaylistAdapter(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
        setHasStableIds(true);
        //  - diskCacheStrategy(ALL) persiste tanto los originales como las
        //    versiones decodificadas.
        //  - centerCrop() recorta la imagen para llenar la vista.
        glideOptions = new RequestOptions()
                .placeholder(R.drawable.bg_playlist_thumbnail)
                .error(R.drawable.bg_playlist_thumbnail)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop();
    }

    /** Reemplaza el contenido y notifica cambios con DiffUtil para minimizar binds. */
    public void submitList(List<PlaylistItem> newItems) {
        // The diff callback reads `items` as the old list and `snapshot` as the new one. `items`
        // is replaced only after `calculateDiff` returns, so the comparison sees the true old
        // state. `newItems` must not be null because its `size()` is read.
        final List<PlaylistItem> snapshot = newItems;
        // `detectMoves` is false, so a reordered item shows up as a removal plus an insertion,
        // which is cheaper to compute.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return items.size(); }
            @Override public int getNewListSize() { return snapshot.size(); }
            @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                // Item identity is the `videoId`, and two items with a null id count as the same
                // item.
                return safeEq(items.get(oldPos).getVideoId(), snapshot.get(newPos).getVideoId());
            }
            @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                PlaylistItem a = items.get(oldPos), b = snapshot.get(newPos);
                return oldPos == newPos
                        && safeEq(a.getTitle(), b.getTitle())
                        && a.getDurationSec() == b.getDurationSec()
                        && safeEq(a.getThumbnail(), b.getThumbnail());
            }
        }, false);
        // The new items must be in place before dispatching, because the notifications trigger
        // binds that read `items` at the new positions. The elements are copied into `items`, so
        // later changes to `newItems` do not reach the adapter.
        items.clear();
        items.addAll(snapshot);
        diff.dispatchUpdatesTo(this);
    }

    /* ═══════════════════════════ Load-more footer ═══════════════════════════ */

    /**
     * Muestra/oculta un footer al final indicando que se están cargando más
     * items (paginación lazy). Al aparecer se anima con un fade-in.
     */
    public void setLoadingMore(boolean show) {
        // Repeated calls with the same value return early, so the footer is never inserted or
        // removed twice.
        if (showLoadingFooter == show) return;
        showLoadingFooter = show;
        // The footer always sits right after the last item at index `items.size()`. With 20 items
        // it is inserted or removed at position 20.
        int pos = items.size();
        if (show) {
            notifyItemInserted(pos);
        } else {
            notifyItemRemoved(pos);
        }
    }

    /** True si la posición actual es el footer "loading" (sin PlaylistItem real). */
    public boolean isLoadingFooterPosition(int position) {
        return showLoadingFooter && position == items.size();
    }

    @Override
    public int getItemCount() {
        // The footer adds exactly one row beyond the items while shown.
        return items.size() + (showLoadingFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isLoadingFooterPosition(position) ? VT_LOADING : VT_ITEM;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are `videoId.hashCode()` widened to long, so they stay within int range and
        // never equal the footer sentinel. A null `videoId` falls back to the adapter position,
        // which changes when items move.
        if (isLoadingFooterPosition(position)) return LOADING_FOOTER_ID;
        String id = items.get(position).getVideoId();
        return id != null ? id.hashCode() : position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VT_LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_youplay_load_more_footer, parent, false);
            return new LoadingVH(v);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A full bind replays the footer fade-in each time.
        if (holder instanceof LoadingVH) {
            ((LoadingVH) holder).bindAnimated();
            return;
        }
        VH h = (VH) holder;
        bindItem(h, position);
    }

    private void bindItem(VH h, int position) {
        PlaylistItem item = items.get(position);
        Context ctx = h.itemView.getContext();

        // A null title is shown as empty text so a recycled view does not keep the previous title.
        h.title.setText(item.getTitle() != null ? item.getTitle() : "");
        h.duration.setText(item.formatDuration());
        // The label is 1-based, so index 0 shows #1.
        h.position.setText("#" + (position + 1));
        // applySelectionState también setea setSelected() en el root para marcar
        // el item activo.
        applySelectionState(h, position);
        loadThumbnail(ctx, item.getThumbnail(), item.getVideoId(), h.thumbnail);
        // The position is read at click time rather than captured at bind, since diffs can shift
        // rows without a rebind. Exceptions from the callback are swallowed so they do not escape
        // the click event.
        h.itemView.setOnClickListener(v -> {
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || isLoadingFooterPosition(pos)) return;
            try { clickListener.onItemClicked(pos, items.get(pos)); }
            catch (Throwable ignored) {}
        });
    }

    /**
     * Sincroniza el adapter con el índice reproducido. Limpia el highlight del
     * item anterior y aplica el nuevo usando notifyItemChanged con payload
     * (rebind mínimo, sin recargar el thumbnail).
     */
    public void setCurrentIndex(int newIdx) {
        // An unchanged index triggers no rebind.
        if (newIdx == currentIndex) return;
        int oldIdx = currentIndex;
        currentIndex = newIdx;
        // Both indices are checked against `items`. An index of -1 or one past the list only
        // updates `currentIndex`, and a later full bind picks it up.
        if (oldIdx >= 0 && oldIdx < items.size()) {
            notifyItemChanged(oldIdx, PAYLOAD_SELECTION);
        }
        if (newIdx >= 0 && newIdx < items.size()) {
            notifyItemChanged(newIdx, PAYLOAD_SELECTION);
        }
    }

    public int getCurrentIndex() { return currentIndex; }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The footer ignores payload binds, so its fade-in restarts only on a full bind.
        if (holder instanceof LoadingVH) {
            if (payloads.isEmpty()) ((LoadingVH) holder).bindAnimated();
            return;
        }
        VH h = (VH) holder;
        if (payloads.isEmpty()) {
            bindItem(h, position);
            return;
        }
        // Payload de selección: solo actualiza el estado de selección. No tocar
        // thumbnail ni título → evita reload de imagen y flicker.
        boolean selectionOnly = true;
        // RecyclerView may merge several payloads into one bind. The cheap path runs only when
        // every payload is the selection sentinel; anything else gets a full bind.
        for (Object p : payloads) {
            if (p != PAYLOAD_SELECTION) { selectionOnly = false; break; }
        }
        if (selectionOnly) {
            applySelectionState(h, position);
        } else {
            bindItem(h, position);
        }
    }

    /** Aplica el estado visual de selección al ViewHolder: marca el root como
     *  seleccionado y muestra el indicador solo en el item actual. */
    private void applySelectionState(VH h, int position) {
        // With `currentIndex` at -1 no row matches, so every indicator is hidden.
        boolean isCurrent = position == currentIndex;
        h.itemView.setSelected(isCurrent);
        h.nowPlayingIndicator.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
    }

    /** Recycle limpio: cancela la carga de imagen pendiente del thumbnail. */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (!(holder instanceof VH)) return;
        VH h = (VH) holder;
        try {
            // This cancels any pending request and releases the image, so a recycled holder cannot
            // later receive another item's thumbnail.
            Glide.with(h.itemView.getContext()).clear(h.thumbnail);
        } catch (Throwable ignored) {}
    }

    private void loadThumbnail(Context ctx, String url, String videoId, ImageView target) {
        String cleaned = PlaylistItem.normalizeMediaUrl(url);

        // Limpia explícitamente cualquier carga previa pendiente conectada al ImageView.
        try { Glide.with(ctx).clear(target); } catch (Throwable ignored) {}
        // This removes the fallback background left by an earlier bind without a URL, so it does
        // not show behind the loaded image.
        target.setBackgroundResource(0);

        // Null or empty means nothing is left after normalization.
        if (cleaned == null || cleaned.isEmpty()) {
            // Sin URL válida: solo queda el fondo bg_playlist_thumbnail.
            target.setImageDrawable(null);
            target.setBackgroundResource(R.drawable.bg_playlist_thumbnail);
            return;
        }

        // Cualquier error al construir la request no debe propagarse; ante fallo
        // caemos al mismo fallback visual de URL nula y dejamos rastro en el log.
        try {
            LazyHeaders.Builder hb = new LazyHeaders.Builder();
            hb.addHeader("User-Agent", YT_THUMBNAIL_USER_AGENT);
            hb.addHeader("Referer", "https://www.youtube.com/");
            GlideUrl glideUrl = new GlideUrl(cleaned, hb.build());

            // The listener only records metrics. Placeholder and error drawables come from
            // `glideOptions`.
            Glide.with(ctx)
                    .load(glideUrl)
                    .apply(glideOptions)
                    .listener(new ThumbnailListener(videoId, cleaned))
                    .into(target);
        } catch (Throwable t) {
            Log.w(TAG, "loadThumbnail setup fall\u00f3: " + t.getMessage());
            target.setImageDrawable(null);
            target.setBackgroundResource(R.drawable.bg_playlist_thumbnail);
        }
    }

    /** Emite métricas cuando Glide termina de cargar (por origen del dato) o
     *  falla, junto con un evento estructurado en caso de error. */
    private static final class ThumbnailListener implements RequestListener<Drawable> {
        private final String videoId;
        private final String url;
        ThumbnailListener(String videoId, String url) {
            this.videoId = videoId;
            this.url = url;
        }

        @Override public boolean onLoadFailed(GlideException e, Object model,
                                              Target<Drawable> target,
                                              boolean isFirstResource) {
            try {
                Metrics.get().increment("playlist.thumbnail.load_failed");
                StructuredEvent.of("playlist.thumbnail_failed")
                        .field("video_id", videoId)
                        .field("url_host", Uri.parse(url).getHost())
                        .field("err", e != null ? e.getClass().getSimpleName() + ":" + e.getMessage() : "null")
                        .warn().emitTo(TAG);
            } catch (Throwable ignored) {}
            // Returning false lets Glide still apply the error drawable to the target.
            return false;
        }

        @Override public boolean onResourceReady(Drawable resource, Object model,
                                                 Target<Drawable> target,
                                                 DataSource dataSource,
                                                 boolean isFirstResource) {
            try {
                Metrics.get().increment("playlist.thumbnail.loaded");
                // There is one counter per data source. For example, `DataSource.MEMORY_CACHE`
                // becomes `playlist.thumbnail.source.memory_cache`.
                Metrics.get().increment("playlist.thumbnail.source." + dataSource.name().toLowerCase());
            } catch (Throwable ignored) {}
            // Returning false lets Glide set the drawable on the target as usual.
            return false;
        }
    }

    private static boolean safeEq(Object a, Object b) {
        // This is a null-safe equality check: two nulls are equal, and null never equals a
        // non-null value.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Item de carga del footer. En onBindViewHolder se aplica un fade-in suave
     * vía animación de alpha cuando aparece.
     */
    static final class LoadingVH extends RecyclerView.ViewHolder {
        LoadingVH(@NonNull View itemView) { super(itemView); }

        /**
         * Re-arranca el fade-in cada vez que se bindea el holder, cancelando
         * cualquier animación previa.
         */
        void bindAnimated() {
            itemView.animate().cancel();
            itemView.setAlpha(0f);
            // The view fades from fully transparent to opaque over 280 ms.
            itemView.animate().alpha(1f).setDuration(280).start();
        }
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView duration;
        final TextView position;
        final View nowPlayingIndicator;

        VH(@NonNull View itemView) {
            super(itemView);
            // Every id must exist in `item_playlist`. A missing one leaves the field null, and
            // `bindItem` would throw on it.
            thumbnail             = itemView.findViewById(R.id.playlist_item_thumbnail);
            title                 = itemView.findViewById(R.id.playlist_item_title);
            duration              = itemView.findViewById(R.id.playlist_item_duration);
            position              = itemView.findViewById(R.id.playlist_item_position);
            nowPlayingIndicator   = itemView.findViewById(R.id.playlist_item_now_playing);
        }
    }
}
