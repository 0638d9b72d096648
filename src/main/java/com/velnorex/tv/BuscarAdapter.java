/*
 * RecyclerView adapter for search results: each row shows a channel's name and its icon loaded
 * with Glide, and a tap passes the bound Canal to the single OnCanalClickListener. It keeps the
 * caller's list by reference, so the caller changes its contents and calls notifyDataSetChanged
 * instead of passing a new list.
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

public class BuscarAdapter extends RecyclerView.Adapter<BuscarAdapter.BuscarViewHolder> {

    /**
     * Not copied; getItemCount and onBindViewHolder read the caller's list directly.
     */
    private List<Canal> canales;
    private OnCanalClickListener onCanalClickListener;

    public interface OnCanalClickListener {
        void onCanalClick(Canal canal);
    }


    public BuscarAdapter(List<Canal> canales) {
        this.canales = canales;
    }

    public void setOnCanalClickListener(OnCanalClickListener onCanalClickListener) {
        this.onCanalClickListener = onCanalClickListener;
    }

    @NonNull
    @Override
    public BuscarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_canal_busqueda, parent, false);
        return new BuscarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BuscarViewHolder holder, int position) {
        Canal canal = canales.get(position);
        
        if (canal == null) {
            // ✅ Manejo seguro de canales null
            holder.tvNombre.setText("Canal desconocido");
            // Cancels any load still pending on a recycled view so it cannot overwrite the default
            // logo set below; the click listener is cleared for the same reuse reason.
            Glide.with(holder.itemView.getContext()).clear(holder.imgLogo);
            holder.itemView.setOnClickListener(null);
            holder.imgLogo.setImageResource(R.drawable.ic_logo); // Imagen por defecto
            return;
        }
        
        String logoUrl = canal.getIcon();
        
        holder.tvNombre.setText(canal.getName());
        // Both the placeholder and the error drawable are ic_logo, so a null URL or a failed load
        // ends on the default logo.
        Glide.with(holder.itemView.getContext())
                .load(logoUrl) // Puede ser null
                .placeholder(R.drawable.ic_logo) // Imagen mientras carga
                .error(R.drawable.ic_logo) // Imagen si falla la carga
                .into(holder.imgLogo);

        // ✅ Click listener seguro
        holder.itemView.setOnClickListener(v -> {
            if (onCanalClickListener != null) {
                onCanalClickListener.onCanalClick(canal);
            }
        });
    }

    @Override
    public int getItemCount() {
        return canales.size();
    }

    static class BuscarViewHolder extends RecyclerView.ViewHolder {
        TextView tvNombre;
        ImageView imgLogo;

        public BuscarViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNombre = itemView.findViewById(R.id.tv_nombre_canal_busqueda);
            imgLogo = itemView.findViewById(R.id.img_logo_canal_busqueda);
        }
    }
}
