package com.velnorex.tv.youplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velnorex.tv.R;
import com.velnorex.tv.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Grilla de vídeos del shell YouPlay (búsqueda, canal, ver más tarde, playlist local). Al final
 * puede mostrar una celda de "Cargando más…" mientras se pide la página siguiente.
 */
public final class YouPlayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onVideoClicked(int position, PlaylistItem item);

        /** Tap sobre el nombre del canal de una celda. */
        void onChannelClicked(int position, PlaylistItem item);

        void onVideoLongClicked(int position, PlaylistItem item);
    }

    private static final int VT_VIDEO = 0;
    private static final int VT_FOOTER = 1;

    private final Listener listener;
    private final List<PlaylistItem> items = new ArrayList<>();
    private boolean loadingMore;

    public YouPlayAdapter(@NonNull Listener listener) {
        this.listener = listener;
    }

    /** Replaces the content with a copy of {@code list}; later changes to it do not reach here. */
    public void submitList(@NonNull List<PlaylistItem> list) {
        items.clear();
        for (PlaylistItem it : list) {
            if (it != null) items.add(it);
        }
        notifyDataSetChanged();
    }

    /** Muestra u oculta la celda de carga al final de la grilla. */
    public void setLoadingMore(boolean show) {
        if (loadingMore == show) return;
        loadingMore = show;
        if (show) notifyItemInserted(items.size());
        else notifyItemRemoved(items.size());
    }

    /** True for the loading footer's position, which spans the whole grid row. */
    public boolean isLoadingFooterPosition(int position) {
        return loadingMore && position == items.size();
    }

    @Override
    public int getItemCount() {
        return items.size() + (loadingMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isLoadingFooterPosition(position) ? VT_FOOTER : VT_VIDEO;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VT_FOOTER) {
            return new FooterVH(inflater.inflate(R.layout.item_youplay_load_more_footer, parent, false));
        }
        return new VideoVH(inflater.inflate(R.layout.item_youplay_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof VideoVH)) return;
        VideoVH h = (VideoVH) holder;
        PlaylistItem it = items.get(position);
        boolean channel = it.isChannel();

        h.title.setText(it.getDisplayTitle() != null ? it.getDisplayTitle() : "");
        String channelName = it.getDisplayChannelName();
        h.channel.setText(channel || channelName == null ? "" : channelName);
        h.channel.setVisibility(channel ? View.GONE : View.VISIBLE);

        StringBuilder meta = new StringBuilder();
        if (channel) {
            String subs = it.formatSubscriberCount();
            if (!subs.isEmpty()) meta.append(subs).append(" suscriptores");
        } else {
            Long views = it.getViewCount();
            if (views != null && views > 0) meta.append(YouPlayVideoDetail.formatCompact(views)).append(" vistas");
            YouPlayPublishDate.appendAgo(meta, it.formatPublishedAgo());
        }
        h.metrics.setText(meta.toString());
        h.metrics.setVisibility(meta.length() > 0 ? View.VISIBLE : View.GONE);

        // EN VIVO tiene prioridad sobre la duración; los canales no llevan badge.
        if (!channel && it.isLive()) {
            h.badge.setText("EN VIVO");
            h.badge.setBackgroundResource(R.drawable.bg_youplay_badge_live);
            h.badge.setVisibility(View.VISIBLE);
        } else if (!channel && it.getDurationSec() > 0) {
            h.badge.setText(it.formatDuration());
            h.badge.setBackgroundResource(R.drawable.bg_youplay_badge_duration);
            h.badge.setVisibility(View.VISIBLE);
        } else {
            h.badge.setVisibility(View.GONE);
        }

        // Read by the activity to put focus back on this video after returning from the player.
        h.itemView.setTag(R.id.tag_youplay_focus_video, it.getVideoId() != null ? it.getVideoId() : "");
        if (channel) {
            YouPlayThumbnailUrls.loadCircle(h.itemView.getContext(), h.thumbnail,
                    it.getDisplayThumbnail(), R.drawable.bg_youplay_avatar_circle);
        } else {
            YouPlayThumbnailUrls.loadCenterCrop(h.itemView.getContext(), h.thumbnail,
                    it.getDisplayThumbnail(), R.drawable.bg_playlist_thumbnail);
        }

        h.itemView.setOnClickListener(v -> {
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= items.size()) return;
            listener.onVideoClicked(pos, items.get(pos));
        });
        h.itemView.setOnLongClickListener(v -> {
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= items.size()) return false;
            listener.onVideoLongClicked(pos, items.get(pos));
            return true;
        });
        h.channel.setOnClickListener(v -> {
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= items.size()) return;
            listener.onChannelClicked(pos, items.get(pos));
        });
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof VideoVH) {
            try {
                Glide.with(holder.itemView.getContext()).clear(((VideoVH) holder).thumbnail);
            } catch (Throwable ignored) {
            }
        }
    }

    static final class VideoVH extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView channel;
        final TextView metrics;
        final TextView badge;

        VideoVH(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.youplay_thumbnail);
            title = itemView.findViewById(R.id.youplay_title);
            channel = itemView.findViewById(R.id.youplay_channel);
            metrics = itemView.findViewById(R.id.youplay_metrics);
            badge = itemView.findViewById(R.id.youplay_badge);
        }
    }

    static final class FooterVH extends RecyclerView.ViewHolder {
        FooterVH(@NonNull View itemView) {
            super(itemView);
        }
    }
}
