/*
 * Shows a vertical list of categories, each row holding a title, a PIN access button and a
 * horizontal channel list driven by a ChannelAdapter. A full bind reuses the row's channel adapter
 * when the same category and list objects come back, and it notifies only when channel id, name or
 * icon changed. setData diffs categories by name, and refreshAccessState redraws only the access
 * controls through a payload. restoreChannelFocus runs a chain of posted steps, each checked
 * against a generation counter: wait for window focus, scroll the category to the top, then scroll
 * its channel list and focus the channel. The outer list's preserve-focus flag is switched off
 * during the chain and restored when it ends or is cancelled; a channel click or a new restore
 * cancels it.
 */
package com.velnorex.tv;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorex.tv.core.AdultPinGate;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.ui.SpacingDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoriaViewHolder> {

    /**
     * boundCategory and boundChannels hold the exact objects last bound and are compared by
     * reference; channelSnapshot is a copy of the channel list at that bind, so a later bind can
     * detect changes made in place to the same list.
     */
    public static class CategoriaViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitulo;
        RecyclerView recyclerCanales;
        Button categoryAccess;
        private Categoria boundCategory;
        private List<Canal> boundChannels;
        private List<Canal> channelSnapshot;

        public CategoriaViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitulo = itemView.findViewById(R.id.tvCategoriaTitulo);
            recyclerCanales = itemView.findViewById(R.id.recyclerCanales);
            categoryAccess = itemView.findViewById(R.id.btn_adult_category_access);
        }
    }

    private List<Categoria> listaCategorias;
    private OnChannelClickListener channelClickListener;
    /**
     * Marker object compared by identity in the payload bind, so only this adapter's access
     * refresh takes the light path.
     */
    private static final Object PAYLOAD_ACCESS = new Object();
    /**
     * Each cancel increments this; every posted restore step carries the value it started with and
     * stops once they differ. For example, a restore starts at 3, a channel click makes it 4, and
     * the pending steps return.
     */
    private int focusRestoreGeneration;
    /**
     * The outer list whose preserve-focus flag is switched off during a restore, with that flag's
     * prior value below; finishFocusRestore puts the value back once and clears this field.
     */
    private RecyclerView restoringOuter;
    private boolean previousPreserveFocus;
    /**
     * Names map to ids starting at 1, handed out in first-seen order and never removed, so a name
     * keeps its id across setData calls.
     */
    private final HashMap<String, Long> idsByName = new HashMap<>();
    private long nextId = 1L;

    public CategoryAdapter(List<Categoria> listaCategorias, OnChannelClickListener channelClickListener) {
        this.listaCategorias = listaCategorias;
        this.channelClickListener = channelClickListener;
    }

    /** Activa ids estables por nombre y trabaja sobre una copia de la lista actual. */
    public void enableFocusRail() {
        // RecyclerView rejects changing the stable-id flag once the adapter has observers, so this
        // must run before the adapter is set on a list; a null list becomes an empty one.
        setHasStableIds(true);
        this.listaCategorias = listaCategorias != null
                ? new ArrayList<>(listaCategorias) : new ArrayList<>();
    }

    @NonNull
    @Override
    public CategoriaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_categoria, parent, false);
        return new CategoriaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoriaViewHolder holder, int position) {
        Categoria categoria = listaCategorias.get(position);
        holder.tvTitulo.setText(categoria.getName());
        AdultPinGate.markAdultCategory(categoria);
        // The access button and the visibility of the channel list are refreshed on every full
        // bind, before the channel list is rebuilt or reused.
        bindCategoryAccess(holder, categoria);

        ChannelAdapter channelAdapter;
        // A new layout manager and ChannelAdapter are built only when this holder last showed a
        // different category or list object, or when the inner list lacks the expected types;
        // otherwise the existing adapter and its scroll position are kept.
        if (holder.boundCategory != categoria
                || holder.boundChannels != categoria.getLista()
                || !(holder.recyclerCanales.getAdapter() instanceof ChannelAdapter)
                || !(holder.recyclerCanales.getLayoutManager() instanceof LinearLayoutManager)) {
            holder.recyclerCanales.setLayoutManager(
                    new LinearLayoutManager(
                            holder.itemView.getContext(),
                            RecyclerView.HORIZONTAL,
                            false
                    )
            );
            // Each click first cancels any pending focus restore, so an automatic focus request
            // cannot pull focus away after the user has chosen. The category is then passed along
            // with the channel.
            channelAdapter = new ChannelAdapter(categoria.getLista(), new OnChannelClickListener() {
                @Override
                public void onChannelClick(Canal canal) {
                    cancelPendingFocusRestore();
                    if (channelClickListener != null) {
                        channelClickListener.onChannelClick(canal, categoria);
                    }
                }

                @Override
                public void onChannelLongClick(Canal canal) {
                    cancelPendingFocusRestore();
                    if (channelClickListener != null) {
                        channelClickListener.onChannelLongClick(canal, categoria);
                    }
                }
            });
        } else {
            channelAdapter = (ChannelAdapter) holder.recyclerCanales.getAdapter();
            // The same list object may have been changed in place, so it is compared against the
            // snapshot from the last bind; only a difference in count, id, name or icon triggers a
            // refresh.
            if (!sameChannels(holder.channelSnapshot, categoria.getLista())) {
                channelAdapter.notifyDataSetChanged();
            }
        }
        holder.boundCategory = categoria;
        holder.boundChannels = categoria.getLista();
        // The snapshot is taken after the decision above, so the next bind compares against what
        // this bind showed.
        holder.channelSnapshot = categoria.getLista() != null
                ? new ArrayList<>(categoria.getLista()) : null;
        holder.recyclerCanales.setClipToPadding(false);
        // Agregar spacing entre canales una sola vez por ViewHolder
        if(holder.recyclerCanales.getTag() == null) {
            int spacing = (int)(10 * holder.itemView.getResources().getDisplayMetrics().density);
            int extraRight = (int)(2 * holder.itemView.getResources().getDisplayMetrics().density);
            holder.recyclerCanales.addItemDecoration(new SpacingDecoration(spacing, extraRight));
            holder.recyclerCanales.setTag(Boolean.TRUE);
            // Al recibir foco, asegurarse de que el item entero esté visible
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) return;
                final int marginPx = (int)(56 * v.getResources().getDisplayMetrics().density);
                Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
                r.top -= marginPx;
                r.bottom += (int)(2 * v.getResources().getDisplayMetrics().density);
                // Primer disparo inmediato
                holder.itemView.requestRectangleOnScreen(new Rect(r), true);
                // Propagar hacia arriba para OuterRV
                ViewParent parent = holder.itemView.getParent();
                View child = holder.itemView;
                while (parent instanceof ViewGroup) {
                    ((ViewGroup)parent).requestChildRectangleOnScreen(child, new Rect(r), true);
                    // Converts the rectangle from the child's coordinates into its parent's by
                    // adding the child's position minus its scroll, before the next ancestor is
                    // asked.
                    r.offset(child.getLeft() - child.getScrollX(), child.getTop() - child.getScrollY());
                    child = (View) parent;
                    parent = parent.getParent();
                }
                // Re-disparo en el siguiente frame
                holder.itemView.postDelayed(() -> {
                    Rect r2 = new Rect(0, 0, v.getWidth(), v.getHeight());
                    r2.top -= marginPx;
                    holder.itemView.requestRectangleOnScreen(r2, true);
                }, 16);
            });
        }
        // Setting the adapter only when it changed avoids resetting the inner list's views and
        // scroll when the adapter is reused.
        if(holder.recyclerCanales.getAdapter() != channelAdapter) {
            holder.recyclerCanales.setAdapter(channelAdapter);
        }
        // Listener de foco global sobre la lista de canales para mantener el título visible
        if(holder.recyclerCanales.getTag(R.id.tag_focus_listener_attached) == null){
            // Registrar una sola vez por ViewHolder interno cuando el foco cambia dentro de la lista de canales
            ViewTreeObserver vto = holder.recyclerCanales.getViewTreeObserver();

            final ViewTreeObserver.OnGlobalFocusChangeListener onGlobalFocusChange = new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    if (newFocus == null) return;
                    // The observer reports focus changes for the whole view tree, so changes
                    // outside this row's channel list are ignored.
                    if (!holder.recyclerCanales.hasFocus()) return; // solo si la lista de canales es la dueña
                    // Obtener el título del item actual
                    View childForTitle = null;
                    try {
                        childForTitle = holder.itemView.findViewById(R.id.tvCategoriaTitulo);
                    } catch (Exception ignore) {}
                    if (childForTitle == null) return;
                    Rect rTitle = new Rect();
                    childForTitle.getHitRect(rTitle);
                    // También margen pequeño (2dp) para evitar recorte justo al borde
                    int extra = (int)(2 * childForTitle.getResources().getDisplayMetrics().density);
                    rTitle.top -= extra;
                    holder.itemView.requestRectangleOnScreen(rTitle, true);
                }
            };
            vto.addOnGlobalFocusChangeListener(onGlobalFocusChange);
            // Guardar para remover luego
            holder.recyclerCanales.setTag(R.id.tag_focus_listener_attached, onGlobalFocusChange);
        }
    }

    /**
     * Partial update of every row with the access payload, so lock state changes without
     * rebuilding channel lists; it does nothing when the list is empty.
     */
    public void refreshAccessState() {
        if (getItemCount() > 0) {
            notifyItemRangeChanged(0, getItemCount(), PAYLOAD_ACCESS);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CategoriaViewHolder holder,
            int position,
            @NonNull List<Object> payloads) {
        // The light path requires a non-empty payload list made only of PAYLOAD_ACCESS, and a
        // holder still bound to the same category object. Any other payload, an empty list or a
        // replaced category falls back to a full bind.
        boolean onlyAccessUpdate = !payloads.isEmpty();
        for (Object payload : payloads) {
            if (payload != PAYLOAD_ACCESS) onlyAccessUpdate = false;
        }
        if (onlyAccessUpdate
                && holder.boundCategory == listaCategorias.get(position)) {
            bindCategoryAccess(holder, holder.boundCategory);
        } else {
            onBindViewHolder(holder, position);
        }
    }

    /**
     * Invalidates every posted restore step and returns the outer list's preserve-focus flag to
     * its saved value; it can be called when no restore is pending.
     */
    public void cancelPendingFocusRestore() {
        focusRestoreGeneration++;
        finishFocusRestore();
    }

    private void finishFocusRestore() {
        RecyclerView outer = restoringOuter;
        if (outer == null) return;
        outer.setPreserveFocusAfterLayout(previousPreserveFocus);
        restoringOuter = null;
    }

    /**
     * Devuelve el foco al canal indicado dentro de la categoría dada.
     * Espera, en pasos acotados, a que exista la fila visible y el adapter interno
     * actual antes de pedir foco. Mientras tanto, la lista externa no conserva
     * el foco tras el layout.
     */
    public void restoreChannelFocus(RecyclerView outerRv, int categoryIndex, Canal channel) {
        // Returns silently when the list is not driven by this adapter or the index is out of
        // range; any restore already pending is left as it is.
        if (outerRv == null || channel == null || outerRv.getAdapter() != this
                || categoryIndex < 0 || categoryIndex >= getItemCount()) {
            return;
        }
        // Cancelling first restores the flag of an earlier restore before it is saved again;
        // otherwise the false set by that restore would be saved as the value to restore.
        cancelPendingFocusRestore();
        final int generation = focusRestoreGeneration;
        restoringOuter = outerRv;
        previousPreserveFocus = outerRv.getPreserveFocusAfterLayout();
        // With preserve-focus off, layout passes do not put focus back on the old view while the
        // restore scrolls; focus is cleared so no stale view keeps it.
        outerRv.setPreserveFocusAfterLayout(false);
        outerRv.stopScroll();
        outerRv.clearFocus();
        outerRv.post(() ->
                positionReturnedCategory(outerRv, categoryIndex, channel, generation, 12));
    }

    /**
     * First stage: waits for window focus for up to 12 retries 80 ms apart, about 960 ms, then
     * scrolls the category to the top (offset 0). It then posts the second stage with a fresh
     * budget of 12 attempts and no inner list scrolled yet.
     */
    private void positionReturnedCategory(
            RecyclerView outerRv,
            int categoryIndex,
            Canal channel,
            int generation,
            int attemptsLeft
    ) {
        if (generation != focusRestoreGeneration) return;
        // A finishing or destroyed activity, a detached list or a swapped adapter ends the restore
        // and returns the flag to its saved value.
        Activity owner = findActivity(outerRv.getContext());
        if (outerRv.getAdapter() != this
                || !outerRv.isAttachedToWindow()
                || (owner != null && (owner.isFinishing() || owner.isDestroyed()))) {
            finishFocusRestore();
            return;
        }
        if (!outerRv.hasWindowFocus()) {
            if (attemptsLeft > 0) {
                outerRv.postDelayed(() -> positionReturnedCategory(
                        outerRv, categoryIndex, channel, generation, attemptsLeft - 1), 80L);
            } else {
                finishFocusRestore();
            }
            return;
        }
        outerRv.clearFocus();
        RecyclerView.LayoutManager outerLayout = outerRv.getLayoutManager();
        if (outerLayout instanceof LinearLayoutManager) {
            ((LinearLayoutManager) outerLayout)
                    .scrollToPositionWithOffset(categoryIndex, 0);
        } else {
            outerRv.scrollToPosition(categoryIndex);
        }
        outerRv.post(() -> restoreChannelFocus(
                outerRv, categoryIndex, channel, generation, 12, null, null));
    }

    /**
     * Second stage: the channel is looked up again in the current category list, and if it is
     * missing the restore ends without focusing. appliedInner and appliedAdapter travel through
     * the retries, so the inner scroll is issued once per list and adapter pair and again only if
     * the row was rebound.
     */
    private void restoreChannelFocus(
            RecyclerView outerRv,
            int categoryIndex,
            Canal channel,
            int generation,
            int attemptsLeft,
            RecyclerView appliedInner,
            RecyclerView.Adapter<?> appliedAdapter
    ) {
        if (generation != focusRestoreGeneration) return;
        if (outerRv.getAdapter() != this
                || !outerRv.isAttachedToWindow()
                || categoryIndex < 0
                || categoryIndex >= getItemCount()) {
            finishFocusRestore();
            return;
        }
        Activity owner = findActivity(outerRv.getContext());
        if (owner != null && (owner.isFinishing() || owner.isDestroyed())) {
            finishFocusRestore();
            return;
        }

        Categoria category = listaCategorias.get(categoryIndex);
        int channelIndex = category != null
                ? ChannelOverlayPosition.indexOfChannel(category.getLista(), channel)
                : -1;
        if (channelIndex < 0) {
            // La selección quedó obsoleta: liberar la navegación sin forzar foco.
            finishFocusRestore();
            return;
        }

        RecyclerView.ViewHolder outerHolder = outerRv.findViewHolderForAdapterPosition(categoryIndex);
        if (outerHolder instanceof CategoriaViewHolder
                && outerHolder.getBindingAdapter() == this) {
            CategoriaViewHolder holder = (CategoriaViewHolder) outerHolder;
            // The row's access state is rebound before the lock state decides where focus goes.
            bindCategoryAccess(holder, category);
            if (!AdultPinGate.isCategoryLocked(outerRv.getContext(), category)) {
                RecyclerView inner = holder.recyclerCanales;
                boolean panelProjectionReady = inner == appliedInner
                        && inner.getAdapter() == appliedAdapter;
                if (!panelProjectionReady) {
                    inner.stopScroll();
                    RecyclerView.LayoutManager innerLayout = inner.getLayoutManager();
                    if (innerLayout instanceof LinearLayoutManager) {
                        // Places the channel a third of the list width from the start; for
                        // example, width 900 gives offset 300, and before layout a width of 0
                        // gives offset 0.
                        int offset = Math.max(0, inner.getWidth() / 3);
                        ((LinearLayoutManager) innerLayout)
                                .scrollToPositionWithOffset(channelIndex, offset);
                    } else {
                        inner.scrollToPosition(channelIndex);
                    }
                    appliedInner = inner;
                    appliedAdapter = inner.getAdapter();
                }
                RecyclerView.ViewHolder innerHolder =
                        inner.findViewHolderForAdapterPosition(channelIndex);
                // Focus is requested only once the channel's view is bound by the current inner
                // adapter and the window has focus. Outside TV mode the restore ends without
                // taking focus, and focusableInTouchMode lets requestFocus succeed in TV mode.
                if (innerHolder != null
                        && innerHolder.getBindingAdapter() == inner.getAdapter()
                        && outerRv.hasWindowFocus()) {
                    // En touch jamás tomamos foco.
                    if (!TvDetection.isTvMode(outerRv.getContext())) {
                        finishFocusRestore();
                        return;
                    }
                    innerHolder.itemView.setFocusableInTouchMode(true);
                    if (innerHolder.itemView.requestFocus()) {
                        finishFocusRestore();
                        return;
                    }
                }
            } else if (outerRv.hasWindowFocus() && holder.categoryAccess.requestFocus()) {
                // Categoría bloqueada: el foco va al botón de acceso con PIN.
                finishFocusRestore();
                return;
            }
        }
        // A failed attempt retries after 80 ms; after 12 retries, about one second, the flag is
        // restored without focusing.
        if (attemptsLeft > 0) {
            RecyclerView nextInner = appliedInner;
            RecyclerView.Adapter<?> nextAdapter = appliedAdapter;
            outerRv.postDelayed(() -> restoreChannelFocus(
                    outerRv, categoryIndex, channel, generation, attemptsLeft - 1,
                    nextInner, nextAdapter), 80L);
        } else {
            finishFocusRestore();
        }
    }

    /**
     * A category is protected when it is adult and the stored plan requires a PIN, and locked when
     * it is protected and the gate reports it locked. Unprotected rows hide the button; protected
     * and unlocked rows show "Bloquear categoría"; locked rows hide the channels and show the PIN
     * prompt with a lock icon. A PreferencesManager is created on every bind.
     */
    private void bindCategoryAccess(CategoriaViewHolder holder, Categoria category) {
        Context context = holder.itemView.getContext();
        boolean planProtected = AdultPinGate.isAdultCategory(category)
                && AdultPinGate.planRequierePin(
                new PreferencesManager(context).getPlan());
        boolean locked = planProtected
                && AdultPinGate.isCategoryLocked(context, category);
        holder.recyclerCanales.setVisibility(locked ? View.GONE : View.VISIBLE);
        holder.categoryAccess.setVisibility(planProtected ? View.VISIBLE : View.GONE);
        holder.categoryAccess.setText(locked
                ? "Ingresar a la categoría con PIN" : "Bloquear categoría");
        holder.categoryAccess.setCompoundDrawablesWithIntrinsicBounds(
                locked ? R.drawable.lock : 0, 0, 0, 0);
        holder.categoryAccess.setOnClickListener(v -> {
            Activity owner = findActivity(context);
            if (owner == null) return;
            // The lock state is read again at click time; when unlocked, the button takes the lock
            // action its label shows and refreshes every row.
            if (!AdultPinGate.isCategoryLocked(context, category)) {
                AdultPinGate.leaveAdultCategory();
                refreshAccessState();
                return;
            }
            // When locked, the PIN gate is run with the owning activity. Its callback refreshes
            // every row, then posts focus to the first visible channel after the list becomes
            // visible, unless the holder has since been unbound.
            AdultPinGate.gateCategory(owner, category, () -> {
                refreshAccessState();
                holder.recyclerCanales.post(() -> {
                    if (holder.getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    View firstChannel = holder.recyclerCanales.getChildAt(0);
                    if (firstChannel != null) firstChannel.requestFocus();
                });
            });
        });
    }

    @Nullable
    private static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) break;
            current = base;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return listaCategorias.size();
    }

    /**
     * Ids come from category names, so two categories with the same name share an id, and a null
     * category or name gets NO_ID.
     */
    @Override
    public long getItemId(int position) {
        Categoria item = listaCategorias.get(position);
        return stableIdFor(item != null ? item.getName() : null);
    }

    /**
     * Example: binding names "A", "B", "A" returns 1, 2, 1.
     */
    private long stableIdFor(@Nullable String name) {
        if (name == null) return RecyclerView.NO_ID;
        Long id = idsByName.get(name);
        if (id == null) {
            id = nextId++;
            idsByName.put(name, id);
        }
        return id;
    }

    /**
     * Diffs the current list against a copy of the new one: rows match by name, and contents match
     * when the channel lists agree on id, name and icon. For example, [News, Sports] to [Sports,
     * News] is a move, not a removal plus an insertion.
     */
    public void setData(List<Categoria> nueva) {
        final java.util.List<Categoria> oldList = this.listaCategorias;
        final java.util.List<Categoria> newList = nueva != null
                ? new java.util.ArrayList<>(nueva) : new java.util.ArrayList<>();
        androidx.recyclerview.widget.DiffUtil.DiffResult diff =
                androidx.recyclerview.widget.DiffUtil.calculateDiff(
                        new androidx.recyclerview.widget.DiffUtil.Callback() {
                    @Override public int getOldListSize() { return oldList.size(); }
                    @Override public int getNewListSize() { return newList.size(); }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition,
                                                   int newItemPosition) {
                        return eq(nameOf(oldList.get(oldItemPosition)),
                                nameOf(newList.get(newItemPosition)));
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition,
                                                      int newItemPosition) {
                        return sameChannels(
                                oldList.get(oldItemPosition).getLista(),
                                newList.get(newItemPosition).getLista());
                    }
                });
        // The list is swapped before the updates are dispatched, because those notifications can
        // trigger binds that read listaCategorias.
        this.listaCategorias = newList;
        diff.dispatchUpdatesTo(this);
    }

    @Nullable
    private static String nameOf(@Nullable Categoria c) {
        return c != null ? c.getName() : null;
    }

    private static boolean eq(@Nullable String x, @Nullable String y) {
        return x == null ? y == null : x.equals(y);
    }

    /**
     * Lists are compared position by position; null and empty both count as size 0, a null entry
     * equals only a null entry, and order matters, so [a, b] and [b, a] differ.
     */
    private static boolean sameChannels(@Nullable List<Canal> a, @Nullable List<Canal> b) {
        int na = a == null ? 0 : a.size();
        int nb = b == null ? 0 : b.size();
        if (na != nb) return false;
        for (int i = 0; i < na; i++) {
            Canal ca = a.get(i);
            Canal cb = b.get(i);
            if (ca == null || cb == null) {
                if (ca != cb) return false;
                continue;
            }
            if (ca.getId() != cb.getId()) return false;
            if (!eq(ca.getName(), cb.getName())) return false;
            if (!eq(ca.getIcon(), cb.getIcon())) return false;
        }
        return true;
    }

    /**
     * Removing the listener stops listeners from piling up on the view tree; clearing the tag lets
     * the next bind register one again, while the decoration tag stays so spacing is not added
     * twice.
     */
    @Override
    public void onViewRecycled(@NonNull CategoriaViewHolder holder) {
        super.onViewRecycled(holder);
        Object tag = holder.recyclerCanales.getTag(R.id.tag_focus_listener_attached);
        if (tag instanceof ViewTreeObserver.OnGlobalFocusChangeListener) {
            ViewTreeObserver vto = holder.recyclerCanales.getViewTreeObserver();
            try {
                vto.removeOnGlobalFocusChangeListener((ViewTreeObserver.OnGlobalFocusChangeListener) tag);
            } catch (Throwable ignore) {
            }
            holder.recyclerCanales.setTag(R.id.tag_focus_listener_attached, null);
        }
    }
}
