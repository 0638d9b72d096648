/*
 * Builds the event list's rows from a flat list of Section headers and Evento cards. The caller
 * hands over that list together with one timestamp through submit, and every card is then bound
 * against that same timestamp. getItemViewType picks a layout from each item's class, and
 * onBindViewHolder fills the matching holder. Section rows show plain text. Event cards also
 * choose a live, soon or upcoming badge, load images through Glide with fallbacks, and send taps
 * to the listener.
 */
package com.velnorex.tv.events;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velnorex.tv.Canal;
import com.velnorex.tv.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lista de eventos agrupada en secciones (item_event_section) con una tarjeta por evento
 * (item_event).
 */
final class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the Evento of the tapped card; the click handler is reattached on every bind.
     */
    interface OnEventClickListener {
        void onEventClick(Evento evento);
    }

    /** Cabecera de sección: título, subtítulo y cantidad de eventos. */
    static final class Section {
        final String title;
        final String subtitle;
        final int count;

        Section(String title, String subtitle, int count) {
            this.title = title;
            this.subtitle = subtitle;
            this.count = count;
        }
    }

    /** Un evento que empieza dentro de este margen se marca "por empezar". */
    private static final long SOON_MS = 30 * 60 * 1000L;
    /**
     * Chosen from the item's runtime class, so rows must hold only Section or Evento objects.
     * onBindViewHolder casts anything that isn't a Section to Evento.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_EVENT = 1;

    private final OnEventClickListener listener;
    /** Secciones (Section) y eventos (Evento) en el orden en que se muestran. */
    private final List<Object> items = new ArrayList<>();
    /**
     * Timestamp from the last submit, shared by every bind until the next one, so badges and
     * countdowns only change when the list is submitted again.
     */
    private long now;

    EventsAdapter(OnEventClickListener listener) {
        this.listener = listener;
    }

    /** Reemplaza toda la lista; now decide el estado (en vivo, por empezar, próximo). */
    void submit(List<Object> rows, long now) {
        // Copies the rows into the adapter's own list, so later changes to the caller's list are
        // not shown until submit runs again. notifyDataSetChanged then rebinds every visible row.
        items.clear();
        items.addAll(rows);
        this.now = now;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof Section ? TYPE_SECTION : TYPE_EVENT;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SECTION) {
            return new SectionHolder(inflater.inflate(R.layout.item_event_section, parent, false));
        }
        return new EventHolder(inflater.inflate(R.layout.item_event, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // The holder class always matches the item's view type, because both come from the same
        // items entry.
        if (holder instanceof SectionHolder) {
            Section s = (Section) item;
            SectionHolder h = (SectionHolder) holder;
            h.title.setText(s.title);
            h.subtitle.setText(s.subtitle);
            h.count.setText(String.valueOf(s.count));
            return;
        }
        Evento ev = (Evento) item;
        EventHolder h = (EventHolder) holder;
        h.type.setText(ev.type);
        // setText runs even when the view is hidden, so a recycled card never keeps the previous
        // event's label.
        h.type.setVisibility(isBlank(ev.type) ? View.GONE : View.VISIBLE);
        h.title.setText(ev.title);
        h.subtitle.setText(ev.subtitle);
        h.subtitle.setVisibility(isBlank(ev.subtitle) ? View.GONE : View.VISIBLE);
        // start and end are epoch milliseconds, shown in the device time zone as 24-hour times,
        // for example "20:00 – 22:00".
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm", Locale.getDefault());
        h.date.setText(hora.format(new Date(ev.start)) + " – " + hora.format(new Date(ev.end)));

        // Live is tested first, so the countdown branch only sees events that isLive rejects.
        // Starting in 20 min gives 1,200,000 ≤ 1,800,000, so the badge shows "EN 20 MIN"; starting
        // in 45 min shows "PRÓXIMO".
        if (ev.isLive(now)) {
            h.status.setText("EN VIVO");
            h.status.setBackgroundResource(R.drawable.bg_event_status_live);
        } else if (ev.start - now <= SOON_MS) {
            // Redondea hacia arriba: a 90 s del inicio muestra "EN 2 MIN".
            long min = (ev.start - now + 59_999L) / 60_000L;
            h.status.setText("EN " + min + " MIN");
            h.status.setBackgroundResource(R.drawable.bg_event_status_soon);
        } else {
            h.status.setText("PRÓXIMO");
            h.status.setBackgroundResource(R.drawable.bg_event_status_upcoming);
        }

        // Falls back to ic_event_play both when the URL is blank and when Glide fails to load it.
        loadOrDefault(h.icon, ev.icon, R.drawable.ic_event_play);

        // Both teams need non-blank names before the row is shown, and bindTeam depends on this
        // when it takes the first character of a name.
        boolean teams = ev.home != null && ev.away != null
                && !isBlank(ev.home.name) && !isBlank(ev.away.name);
        h.teams.setVisibility(teams ? View.VISIBLE : View.GONE);
        if (teams) {
            bindTeam(ev.home, h.homeIcon, h.homeInitial);
            bindTeam(ev.away, h.awayIcon, h.awayInitial);
        }

        // Channel names are joined with " · ", so channels A and B become "A · B", and an empty
        // list leaves the text empty.
        StringBuilder nombres = new StringBuilder();
        for (Canal c : ev.canales) {
            if (nombres.length() > 0) nombres.append(" · ");
            nombres.append(c.getName());
        }
        h.channel.setText(nombres);
        // Only the first channel's icon is shown; with no channels or a blank icon the view is
        // hidden.
        String channelIcon = ev.canales.isEmpty() ? null : ev.canales.get(0).getIcon();
        h.channelIcon.setVisibility(isBlank(channelIcon) ? View.GONE : View.VISIBLE);
        if (!isBlank(channelIcon)) Glide.with(h.channelIcon).load(channelIcon).into(h.channelIcon);

        // The lambda captures this bind's event, so a recycled view reports its current event,
        // never an earlier one.
        h.itemView.setOnClickListener(v -> listener.onEventClick(ev));
    }

    /** Escudo del equipo, o su inicial cuando no hay imagen. */
    private static void bindTeam(Evento.Team team, ImageView icon, TextView initial) {
        // Shows the shield or the initial, never both. "  river" is trimmed and its first letter
        // uppercased in the default locale, giving "R".
        boolean hasIcon = !isBlank(team.icon);
        icon.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
        initial.setVisibility(hasIcon ? View.GONE : View.VISIBLE);
        if (hasIcon) {
            Glide.with(icon).load(team.icon).into(icon);
        } else {
            initial.setText(team.name.trim().substring(0, 1).toUpperCase(Locale.getDefault()));
        }
    }

    /**
     * Clearing first cancels any Glide load still pending for this recycled view, so a late image
     * from the previous event can't replace the fallback.
     */
    private static void loadOrDefault(ImageView view, String url, int fallback) {
        if (isBlank(url)) {
            Glide.with(view).clear(view);
            view.setImageResource(fallback);
        } else {
            Glide.with(view).load(url).error(fallback).into(view);
        }
    }

    private static boolean isBlank(String s) {
        // True for null, for empty strings and for strings of only whitespace.
        return s == null || s.trim().isEmpty();
    }

    static final class SectionHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView count;

        SectionHolder(View v) {
            super(v);
            title = v.findViewById(R.id.event_section_title);
            subtitle = v.findViewById(R.id.event_section_subtitle);
            count = v.findViewById(R.id.event_section_count);
        }
    }

    /**
     * Each findViewById lookup runs once per inflated card, not on every bind.
     */
    static final class EventHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView type;
        final TextView title;
        final TextView subtitle;
        final TextView date;
        final TextView status;
        final View teams;
        final ImageView homeIcon;
        final TextView homeInitial;
        final ImageView awayIcon;
        final TextView awayInitial;
        final ImageView channelIcon;
        final TextView channel;

        EventHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.event_icon);
            type = v.findViewById(R.id.event_type);
            title = v.findViewById(R.id.event_title);
            subtitle = v.findViewById(R.id.event_subtitle);
            date = v.findViewById(R.id.event_date);
            status = v.findViewById(R.id.event_status);
            teams = v.findViewById(R.id.event_team_icons);
            homeIcon = v.findViewById(R.id.event_home_icon);
            homeInitial = v.findViewById(R.id.event_home_initial);
            awayIcon = v.findViewById(R.id.event_away_icon);
            awayInitial = v.findViewById(R.id.event_away_initial);
            channelIcon = v.findViewById(R.id.event_channel_icon);
            channel = v.findViewById(R.id.event_channel);
        }
    }
}
