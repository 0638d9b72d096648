/*
 * Fills a vertical category list where each row shows an icon, the name, a channel count and a
 * lock icon when the PIN gate reports the category locked. Both a touch click and a DPAD confirm
 * key end in dispatchSelection, which reports the holder's current position and category to the
 * callback. Null categories, names or icons fall back to empty text, a count of 0 and the default
 * logo.
 */
package com.velnorex.tv;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velnorex.tv.core.AdultPinGate;

import java.util.List;
import java.util.Locale;

/**
 * Lista vertical de categorías. La fila completa responde al clic táctil
 * y a las teclas de confirmación del DPAD.
 */
public final class CategoryNumberAdapter
        extends RecyclerView.Adapter<CategoryNumberAdapter.VH> {

    public interface OnCategorySelected {
        void onSelected(int position, Categoria categoria);
    }

    private final List<Categoria> categorias;
    private final OnCategorySelected callback;

    public CategoryNumberAdapter(
            List<Categoria> categorias,
            OnCategorySelected callback
    ) {
        this.categorias = categorias;
        this.callback = callback;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_row, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Categoria categoria = categorias.get(position);
        String name = categoria != null && categoria.getName() != null
                ? categoria.getName() : "";
        int count = categoria != null && categoria.getLista() != null
                ? categoria.getLista().size() : 0;
        String icon = categoria != null ? categoria.getIconCategory() : null;

        holder.name.setText(name);
        // The lock state is checked on every bind, so a recycled row drops the icon once its
        // category is unlocked.
        boolean locked = AdultPinGate.isCategoryLocked(holder.itemView.getContext(), categoria);
        Drawable lockDrawable = null;
        if (locked) {
            lockDrawable = AppCompatResources.getDrawable(
                    holder.itemView.getContext(), R.drawable.lock);
            if (lockDrawable != null) {
                // mutate keeps the tint from reaching other users of the same drawable; explicit
                // bounds are needed because setCompoundDrawablesRelative uses the drawable's
                // existing bounds. At density 2.0 the icon is 36 px square.
                lockDrawable = lockDrawable.mutate();
                DrawableCompat.setTint(lockDrawable, Color.rgb(255, 209, 102));
                int lockSize = Math.round(18f *
                        holder.itemView.getResources().getDisplayMetrics().density);
                lockDrawable.setBounds(0, 0, lockSize, lockSize);
            }
        }
        // A null drawable clears a lock icon left over from an earlier binding of this recycled
        // row.
        holder.name.setCompoundDrawablesRelative(lockDrawable, null, null, null);
        holder.name.setCompoundDrawablePadding(Math.round(6f *
                holder.itemView.getResources().getDisplayMetrics().density));
        holder.name.setContentDescription(locked ? name + ", protegida con PIN" : name);
        // Singular only for exactly 1: 1 gives "1 canal", 0 gives "0 canales"; Locale.US keeps the
        // digits ASCII.
        holder.count.setText(String.format(Locale.US,
                count == 1 ? "%d canal" : "%d canales", count));

        if (icon == null || icon.isEmpty()) {
            // Clearing cancels any pending image load for this recycled view, so an earlier
            // category's icon cannot arrive after the logo is set.
            Glide.with(holder.itemView.getContext()).clear(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_logo);
        } else {
            try {
                Glide.with(holder.itemView.getContext())
                        .load(icon)
                        .override(80, 80)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_logo)
                        .error(R.drawable.ic_logo)
                        .into(holder.icon);
            } catch (Throwable ignored) {
                holder.icon.setImageResource(R.drawable.ic_logo);
            }
        }

        holder.itemView.setOnClickListener(v -> dispatchSelection(holder));
        // Confirm keys are consumed on both down and up so nothing else reacts to them; the click
        // fires only on key up, once per press even while the key repeats. Other keys return false
        // so focus navigation still works.
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (!isConfirmKey(keyCode)) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        // The name's selected state follows the row's focus.
        holder.itemView.setOnFocusChangeListener((v, focused) -> holder.name.setSelected(focused));
    }

    @Override
    public int getItemCount() {
        return categorias != null ? categorias.size() : 0;
    }

    /**
     * Uses the holder's current position rather than the one it was bound at, so moved rows report
     * correctly; unbound or out-of-range holders are ignored.
     */
    private void dispatchSelection(VH holder) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION
                || categorias == null
                || position >= categorias.size()) return;
        callback.onSelected(position, categorias.get(position));
    }

    private static boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView count;

        VH(@NonNull View view) {
            super(view);
            icon = view.findViewById(R.id.img_category_icon);
            name = view.findViewById(R.id.tv_category_name);
            count = view.findViewById(R.id.tv_category_count);
        }
    }
}
