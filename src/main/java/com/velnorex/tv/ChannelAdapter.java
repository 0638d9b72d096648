/*
 * Binds a list of Canal items to RecyclerView rows that show each channel's name and logo, and
 * forwards taps and long presses to an OnChannelClickListener. The adapter keeps the list passed
 * to its constructor and reads it on every bind and count. Row setup is split: the holder prepares
 * the name for a one-pass marquee, and onBindViewHolder starts it when the row gains focus.
 */
package com.velnorex.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.CanalViewHolder> {

    /**
     * Held by reference, not copied, so edits made elsewhere show up here and must be followed by
     * a notify call.
     */
    private List<Canal> canales;
    private OnChannelClickListener channelClickListener;

    public ChannelAdapter(List<Canal> canales, OnChannelClickListener channelClickListener) {
        this.canales = canales;
        this.channelClickListener = channelClickListener;
    }

    public static class CanalViewHolder extends RecyclerView.ViewHolder {

        ImageView imgLogo;
        TextView tvNombre;

        public CanalViewHolder(@NonNull View itemView) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.imgCanalLogo);
            tvNombre = itemView.findViewById(R.id.tvCanalNombre);
            // A marquee needs a single line, horizontal scrolling and the MARQUEE ellipsize; it
            // only runs while the TextView is selected, and the limit of 1 makes it scroll once.
            tvNombre.setSingleLine(true);
            tvNombre.setHorizontallyScrolling(true);
            tvNombre.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
            tvNombre.setMarqueeRepeatLimit(1);
        }
    }

    @NonNull
    @Override
    public CanalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_canal, parent, false);

        // Fuera del modo TV se pinta el fondo del item y se desactiva el
        // resaltado de foco por defecto del sistema.
        if (!com.velnorex.tv.core.TvDetection.isTvMode(parent.getContext())) {
            // On TV devices the row keeps its default background and focus highlight.
            view.setBackgroundResource(R.drawable.bg_channel_box);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                view.setDefaultFocusHighlightEnabled(false);
            }
        }

        return new CanalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CanalViewHolder holder, int position) {
        // position comes from RecyclerView and must be below canales.size().
        Canal canal = canales.get(position);

        // Nombre
        holder.tvNombre.setText(canal.getName());

        // Imagen
        Glide.with(holder.itemView.getContext())
                .load(canal.getIcon())
                .placeholder(R.drawable.ic_logo)
                .error(R.drawable.ic_logo)
                .into(holder.imgLogo);

        // Marquesina al enfocar
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // Selecting the name starts the marquee configured in CanalViewHolder, and deselecting
            // it stops the marquee.
            holder.tvNombre.setSelected(hasFocus);
        });

        // Click
        holder.itemView.setOnClickListener(v -> {
            if (channelClickListener != null) {
                // canal is captured at bind time, so the click reports the channel bound to the
                // row, not a fresh lookup by position.
                channelClickListener.onChannelClick(canal);
            }
        });

        // Long-press: solo se consume si hay listener.
        holder.itemView.setLongClickable(true);
        holder.itemView.setOnLongClickListener(v -> {
            if (channelClickListener != null) {
                channelClickListener.onChannelLongClick(canal);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // The count is read live from the same list that onBindViewHolder indexes.
        return canales.size();
    }


}
