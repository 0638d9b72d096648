/*
 * Binds a list of PlaylistItem to the player's card strip. The owner replaces the whole list with
 * submitList and moves the highlight with setCurrentIndex. Each card shows a live badge or a
 * duration, two images, and the "now" bar when its position equals currentIndex. Clicks reach the
 * Listener with the position the row holds at the moment of the click. Item ids come from the
 * video id, so RecyclerView can keep rows matched across full rebinds.
 */
package com.velnorex.tv.youplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorex.tv.R;
import com.velnorex.tv.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards horizontales del strip inferior del player (fullscreen / TV): miniatura con duración,
 * título, avatar y canal. La card del video en reproducción muestra la barra "ahora".
 */
public final class YouPlayRelatedCardAdapter extends RecyclerView.Adapter<YouPlayRelatedCardAdapter.VH> {

    /** Click sobre una card. */
    public interface Listener {
        void onCardClicked(int position, PlaylistItem item);
    }

    private final List<PlaylistItem> items = new ArrayList<>();
    private final Listener listener;
    /** Índice reproduciéndose (-1 si ninguno). */
    private int currentIndex = -1;

    public YouPlayRelatedCardAdapter(@NonNull Listener listener) {
        this.listener = listener;
        // Must be called in the constructor, before any observer is attached. RecyclerView rejects
        // changing stable ids once the adapter has observers.
        setHasStableIds(true);
    }

    /** Copia la lista y rebindea todo. */
    public void submitList(@NonNull List<PlaylistItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // Every row is rebound. With stable ids, rows that keep the same video id can be matched
        // to their existing views.
        notifyDataSetChanged();
    }

    /** Mueve la barra "ahora" a la card del índice dado. */
    public void setCurrentIndex(int newIdx) {
        if (newIdx == currentIndex) return;
        int oldIdx = currentIndex;
        currentIndex = newIdx;
        // Only the old and new rows are rebound. An index outside the list is skipped: for
        // example, -1, or a stale index after a shorter list was submitted. Moving from 2 to 5
        // rebinds rows 2 and 5; setting -1 only clears the old row.
        if (oldIdx >= 0 && oldIdx < items.size()) notifyItemChanged(oldIdx);
        if (newIdx >= 0 && newIdx < items.size()) notifyItemChanged(newIdx);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        String id = items.get(position).getVideoId();
        // Without a video id, the position is used as the id.
        return id != null ? id.hashCode() : position;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_youplay_related_card, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        PlaylistItem item = items.get(position);
        h.title.setText(item.getTitle() != null ? item.getTitle() : "");
        String channel = item.getDisplayChannelName();
        h.channel.setText(channel != null ? channel : "");
        // The text, background and visibility are set in both branches because recycled views keep
        // the state of the item they showed before.
        if (item.isLive()) {
            h.duration.setText("EN VIVO");
            h.duration.setBackgroundResource(R.drawable.bg_youplay_badge_live);
            h.duration.setVisibility(View.VISIBLE);
        } else {
            String d = item.formatDuration();
            h.duration.setText(d);
            h.duration.setBackgroundResource(R.drawable.bg_youplay_badge_duration);
            // Items with no formatted duration hide the badge instead of showing an empty pill.
            h.duration.setVisibility(d.isEmpty() ? View.GONE : View.VISIBLE);
        }
        boolean isCurrent = position == currentIndex;
        // The selected state lets state-list drawables in the card layout style the current card.
        h.itemView.setSelected(isCurrent);
        h.nowBar.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        YouPlayThumbnailUrls.loadCenterCrop(h.itemView.getContext(), h.thumb,
                item.getThumbnail(), R.drawable.bg_playlist_thumbnail);
        YouPlayThumbnailUrls.loadCircle(h.itemView.getContext(), h.avatar,
                item.getChannelThumbnail(), R.drawable.bg_youplay_avatar_circle);
        // The position is read at click time, since rows can shift without a rebind.
        h.itemView.setOnClickListener(v -> {
            int p = h.getBindingAdapterPosition();
            // The list can shrink through submitList after this row was bound, so the index is
            // checked before items.get.
            if (p == RecyclerView.NO_POSITION || p >= items.size()) return;
            listener.onCardClicked(p, items.get(p));
        });
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView duration;
        final View nowBar;
        final ImageView avatar;
        final TextView title;
        final TextView channel;

        VH(@NonNull View itemView) {
            super(itemView);
            thumb    = itemView.findViewById(R.id.yp_strip_card_thumb);
            duration = itemView.findViewById(R.id.yp_strip_card_duration);
            nowBar   = itemView.findViewById(R.id.yp_strip_card_now_bar);
            avatar   = itemView.findViewById(R.id.yp_strip_card_avatar);
            title    = itemView.findViewById(R.id.yp_strip_card_title);
            channel  = itemView.findViewById(R.id.yp_strip_card_channel);
        }
    }
}
