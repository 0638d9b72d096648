package com.velnorex.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Guía de la multivista: una fila por opción elegible, agrupadas en secciones. En modo eventos
 * las secciones son "en vivo" y "próximos"; en modo TV, la categoría de cada canal (las opciones
 * sin categoría van al final, en "otros canales").
 *
 * <p>Los ids son estables: una fila usa el índice de su opción en el catálogo (>= 0) y una
 * sección un id negativo menor que -1, así MultiviewActivity puede volver a la fila recordada.
 */
final class MultiviewGuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnOptionClickListener {
        void onOptionClick(int optionIndex);
    }

    /**
     * Una opción de la guía. title es null para los canales de TV; status (pantalla que lo muestra
     * o PIN) es null cuando no hay nada que avisar.
     */
    static final class Entry {
        final int optionIndex;
        final String title;
        final String channelName;
        final boolean live;
        final String status;
        final String tvCategory;

        Entry(int optionIndex, String title, String channelName, boolean live,
              String status, String tvCategory) {
            this.optionIndex = optionIndex;
            this.title = title;
            this.channelName = channelName;
            this.live = live;
            this.status = status;
            this.tvCategory = tvCategory;
        }
    }

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ROW = 1;

    private final boolean fromEvents;
    private final OnOptionClickListener listener;
    /** Secciones (String) y filas (Entry) en el orden en que se muestran. */
    private final List<Object> items = new ArrayList<>();

    MultiviewGuideAdapter(boolean fromEvents, OnOptionClickListener listener) {
        this.fromEvents = fromEvents;
        this.listener = listener;
        setHasStableIds(true);
    }

    /** Reemplaza toda la guía. Dentro de cada sección se respeta el orden recibido. */
    void submitOptions(List<Entry> entries) {
        items.clear();
        if (fromEvents) {
            // Los eventos en vivo van primero, después los que todavía no empezaron.
            List<Entry> live = new ArrayList<>();
            List<Entry> upcoming = new ArrayList<>();
            for (Entry entry : entries) (entry.live ? live : upcoming).add(entry);
            addSection(R.string.multiview_guide_live_section, live);
            addSection(R.string.multiview_guide_upcoming_section, upcoming);
        } else {
            Map<String, List<Entry>> categories = new LinkedHashMap<>();
            List<Entry> rest = new ArrayList<>();
            for (Entry entry : entries) {
                String category = entry.tvCategory == null ? "" : entry.tvCategory.trim();
                if (category.isEmpty()) {
                    rest.add(entry);
                    continue;
                }
                List<Entry> list = categories.get(category);
                if (list == null) {
                    list = new ArrayList<>();
                    categories.put(category, list);
                }
                list.add(entry);
            }
            for (Map.Entry<String, List<Entry>> category : categories.entrySet()) {
                items.add(category.getKey());
                items.addAll(category.getValue());
            }
            // Sin ninguna categoría no hace falta título: queda una lista simple.
            if (!rest.isEmpty() && !categories.isEmpty()) {
                items.add(R.string.multiview_guide_other_channels);
            }
            items.addAll(rest);
        }
        notifyDataSetChanged();
    }

    private void addSection(int titleRes, List<Entry> entries) {
        if (entries == null || entries.isEmpty()) return;
        items.add(titleRes);
        items.addAll(entries);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof Entry ? TYPE_ROW : TYPE_SECTION;
    }

    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        if (item instanceof Entry) return ((Entry) item).optionIndex;
        // Negative and below -1, so it never matches a row or the "no row" value -1.
        return -2L - (item.toString().hashCode() & 0xffffffffL);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SECTION) {
            return new SectionHolder(inflater.inflate(
                    R.layout.item_multiview_guide_section, parent, false));
        }
        return new RowHolder(inflater.inflate(R.layout.item_multiview_guide_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (holder instanceof SectionHolder) {
            TextView title = ((SectionHolder) holder).title;
            if (item instanceof Integer) title.setText((Integer) item);
            else title.setText((String) item);
            return;
        }
        Entry entry = (Entry) item;
        RowHolder row = (RowHolder) holder;
        // Canales de TV: una sola línea con el nombre del canal.
        row.title.setText(entry.title != null ? entry.title : entry.channelName);
        row.channel.setVisibility(entry.title != null ? View.VISIBLE : View.GONE);
        row.channel.setText(entry.channelName);
        row.status.setVisibility(entry.status != null ? View.VISIBLE : View.GONE);
        row.status.setText(entry.status);
        row.itemView.setContentDescription(entry.status == null
                ? row.title.getText()
                : row.title.getText() + ". " + entry.status);
        row.itemView.setOnClickListener(view -> listener.onOptionClick(entry.optionIndex));
    }

    static final class SectionHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.multiview_guide_section_title);
        }
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView channel;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.multiview_guide_event_title);
            channel = itemView.findViewById(R.id.multiview_guide_channel);
            status = itemView.findViewById(R.id.multiview_guide_status);
        }
    }
}
