package com.velnorex.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Locale;

/**
 * Lista de canales numerados (logo + número + nombre + punto live).
 *
 * <ul>
 *   <li>Soporta selección (canal actual) vía {@link #setCurrentIndex(int)}.</li>
 *   <li>{@code PAYLOAD_SELECTION} permite update parcial sin rebind completo.</li>
 * </ul>
 */
public final class ChannelNumberAdapter extends RecyclerView.Adapter<ChannelNumberAdapter.VH> {

    /**
     * onSelected must be implemented. A long press is consumed whenever a callback is set, even
     * when onLongPressed keeps its no-op default.
     */
    public interface OnChannelSelected {
        void onSelected(int index, Canal canal);

        /**
         * Long press sobre un item de la lista de canales. Por defecto no hace
         * nada.
         */
        default void onLongPressed(int index, Canal canal) { /* no-op */ }
    }

    /** Payload que indica "solo cambió el estado de selección" para evitar
     *  {@code onBindViewHolder} completo. */
    private static final Object PAYLOAD_SELECTION = new Object();

    private final List<Canal> canales;
    private final OnChannelSelected callback;
    /**
     * -1 means no current channel. Any value outside the list likewise leaves every row inactive.
     */
    private int currentIndex = -1;

    public ChannelNumberAdapter(List<Canal> canales, OnChannelSelected callback) {
        this.canales = canales;
        this.callback = callback;
    }

    /** Opcional: indica si un canal está protegido por PIN. Si está seteado,
     *  el adapter muestra el badge de PIN del item. */
    @Nullable
    private IsProtectedProvider protectedProvider;

    public void setProtectedProvider(@Nullable IsProtectedProvider provider) {
        this.protectedProvider = provider;
        // Any row's badge may change with the new provider, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Marca visualmente cuál canal es el actual. Solo rebindea las dos
     * posiciones que cambian (la previa y la nueva).
     */
    public void setCurrentIndex(int newIndex) {
        // The old index is read before it is overwritten, so both rows refresh. Indexes out of
        // range, for example after the list shrank, are skipped rather than notified.
        int oldIndex = this.currentIndex;
        this.currentIndex = newIndex;
        if (oldIndex >= 0 && oldIndex < canales.size()) {
            notifyItemChanged(oldIndex, PAYLOAD_SELECTION);
        }
        if (newIndex >= 0 && newIndex < canales.size()) {
            notifyItemChanged(newIndex, PAYLOAD_SELECTION);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_canal_numerado, parent, false);
        return new VH(item);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Canal canal = canales.get(position);

        // Número: usa el getId() del canal; sin id, la posición.
        long id = canal != null ? canal.getId() : 0L;
        if (id > 0L) {
            holder.number.setText(String.valueOf(id));
        } else {
            holder.number.setText(String.format(Locale.US, "%02d", position + 1));
        }

        holder.name.setText(canal != null && canal.getName() != null
                ? canal.getName() : "");

        // Logo: caché en disco y override 80x80 px.
        if (canal != null && canal.getIcon() != null && !canal.getIcon().isEmpty()) {
            // Any exception from starting the load leaves the default logo, so one bad icon cannot
            // break the bind.
            try {
                Glide.with(holder.itemView.getContext())
                        .load(canal.getIcon())
                        .override(80, 80)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_logo)
                        .error(R.drawable.ic_logo)
                        .into(holder.logo);
            } catch (Throwable ignored) {
                holder.logo.setImageResource(R.drawable.ic_logo);
            }
        } else {
            Glide.with(holder.itemView.getContext()).clear(holder.logo);
            holder.logo.setImageResource(R.drawable.ic_logo);
        }

        // Also applied on a full bind, so a recycled holder never keeps the previous row's active
        // look.
        applySelectionState(holder, position);

        // Badge de PIN: visible solo si el canal está protegido. Sin
        // provider, oculto.
        boolean protegido = false;
        if (protectedProvider != null && canal != null) {
            try {
                // An exception from the provider counts as not protected.
                protegido = protectedProvider.isProtected(canal);
            } catch (Throwable ignored) { /* provider defensivo */ }
        }
        // findViewById gives null when the layout has no badge view. In that case the badge step
        // is skipped.
        if (holder.pinBadge != null) {
            holder.pinBadge.setVisibility(protegido
                    ? android.view.View.VISIBLE : android.view.View.GONE);
        }

        // Uses the position from this bind and reads the list again at click time. This relies on
        // a rebind after every list change.
        holder.itemView.setOnClickListener(v -> {
            if (callback != null) callback.onSelected(position, canales.get(position));
        });

        // Long press → callback.onLongPressed (no-op por defecto).
        holder.itemView.setLongClickable(true);
        holder.itemView.setOnLongClickListener(v -> {
            if (callback != null) {
                callback.onLongPressed(position, canales.get(position));
                return true;
            }
            return false;
        });

        // Marquesina del nombre al enfocar.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) ->
                holder.name.setSelected(hasFocus));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full bind. super routes it to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        boolean onlySelection = true;
        // Payloads are compared by identity. Several may arrive merged, and any foreign payload
        // forces a full bind.
        for (Object p : payloads) {
            if (p != PAYLOAD_SELECTION) { onlySelection = false; break; }
        }
        if (onlySelection) {
            applySelectionState(holder, position);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    private void applySelectionState(VH holder, int position) {
        boolean active = position == currentIndex;
        // INVISIBLE rather than GONE keeps the dot's space, so the row does not shift when
        // selection moves.
        holder.dotLive.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(active);
        holder.number.setBackgroundResource(active
                ? R.drawable.bg_channel_number_live
                : R.drawable.bg_channel_number);
    }

    @Override
    public int getItemCount() {
        return canales != null ? canales.size() : 0;
    }

    static final class VH extends RecyclerView.ViewHolder {
        final LinearLayout root;
        final TextView number;
        final ImageView logo;
        final TextView name;
        final View dotLive;
        /** Badge para canales protegidos por PIN. */
        final TextView pinBadge;

        VH(@NonNull View itemView) {
            super(itemView);
            // The root of item_canal_numerado must be a LinearLayout, or this cast throws.
            this.root = (LinearLayout) itemView;
            this.number = itemView.findViewById(R.id.tv_channel_number);
            this.logo = itemView.findViewById(R.id.img_channel_logo);
            this.name = itemView.findViewById(R.id.tv_channel_name);
            this.pinBadge = itemView.findViewById(R.id.tv_channel_pin_badge);
            this.dotLive = itemView.findViewById(R.id.dot_live);
        }
    }

    /**
     * Provider opcional que dice si un canal requiere PIN. El adapter solo
     * lo usa para mostrar el badge.
     */
    public interface IsProtectedProvider {
        boolean isProtected(@NonNull Canal canal);
    }
}
