/*
 * Lists the locally stored playlists in a RecyclerView, optionally preceded by a "create new
 * playlist" row at position 0. Both kinds of row use one layout and differ only in their texts and
 * listeners. Clicks go to the Listener, and only playlist rows respond to a long click. When the
 * create row is shown, each playlist's position is shifted by one.
 */
package com.velnorex.tv.youplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorex.tv.R;

import java.util.ArrayList;
import java.util.List;

public final class YouPlayPlaylistListAdapter
        extends RecyclerView.Adapter<YouPlayPlaylistListAdapter.VH> {

    public interface Listener {
        void onCreatePlaylistClicked();

        void onPlaylistClicked(@NonNull YouPlayLocalPlaylist playlist);

        void onPlaylistLongClicked(@NonNull YouPlayLocalPlaylist playlist);
    }

    /**
     * The view types only distinguish the rows; both inflate the same layout.
     */
    private static final int VT_PLAYLIST = 0;
    private static final int VT_CREATE = 1;

    private final Listener listener;
    private final List<YouPlayLocalPlaylist> items = new ArrayList<>();
    /**
     * When true, position 0 is the create row and playlist i sits at position i + 1.
     */
    private boolean showCreateRow = true;

    public YouPlayPlaylistListAdapter(@NonNull Listener listener) {
        this.listener = listener;
        // Stable ids let RecyclerView match rows by id across the full refreshes done in
        // setPlaylists.
        setHasStableIds(true);
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void setPlaylists(@NonNull List<YouPlayLocalPlaylist> list, boolean showCreate) {
        items.clear();
        showCreateRow = showCreate;
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, three playlists plus the create row give four items.
        return items.size() + (showCreateRow ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        if (showCreateRow && position == 0) {
            // A playlist id is an int hash widened to long, so it can never equal Long.MIN_VALUE
            // and never collides with the create row.
            return Long.MIN_VALUE;
        }
        int idx = showCreateRow ? position - 1 : position;
        return items.get(idx).id.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        if (showCreateRow && position == 0) {
            return VT_CREATE;
        }
        return VT_PLAYLIST;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_youplay_playlist_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (showCreateRow && position == 0) {
            holder.icon.setText("\uFF0B");
            holder.title.setText("Crear nueva playlist");
            holder.subtitle.setText("Guardada en este dispositivo");
            holder.card.setOnClickListener(v -> listener.onCreatePlaylistClicked());
            // Holders are recycled, so a long-click listener left over from a playlist row must be
            // cleared here.
            holder.card.setOnLongClickListener(null);
            return;
        }
        int idx = showCreateRow ? position - 1 : position;
        YouPlayLocalPlaylist playlist = items.get(idx);
        holder.icon.setText("\uD83D\uDCCB");
        holder.title.setText(playlist.name);
        // Exactly one video gives the singular "1 video"; any other count, zero included, uses
        // "videos", such as "3 videos".
        int n = playlist.videoCount();
        holder.subtitle.setText(n == 1 ? "1 video \u00b7 En este dispositivo"
                : n + " videos \u00b7 En este dispositivo");
        holder.card.setOnClickListener(v -> listener.onPlaylistClicked(playlist));
        holder.card.setOnLongClickListener(v -> {
            listener.onPlaylistLongClicked(playlist);
            return true;
        });
    }

    static final class VH extends RecyclerView.ViewHolder {
        final View card;
        final TextView icon;
        final TextView title;
        final TextView subtitle;

        VH(@NonNull View itemView) {
            super(itemView);
            // The card view receives the click listeners; the three TextViews hold the icon, the
            // title and the subtitle.
            card = itemView.findViewById(R.id.lang_item_card);
            icon = itemView.findViewById(R.id.playlist_row_icon);
            title = itemView.findViewById(R.id.playlist_row_title);
            subtitle = itemView.findViewById(R.id.playlist_row_subtitle);
        }
    }
}
