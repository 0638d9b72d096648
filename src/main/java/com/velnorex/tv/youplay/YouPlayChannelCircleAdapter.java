/*
 * Shows channel entries as a RecyclerView row of circular avatars, each with a name and an
 * optional subscriber label, and reports a tapped entry's channel id to the Listener. setItems
 * replaces the whole list and rebinds every row, with stable ids taken from the channel id's hash.
 * An optional FocusTargetBinder receives each item view as it is bound, and Glide requests on the
 * avatar are cleared when a holder is recycled.
 */
package com.velnorex.tv.youplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.velnorex.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal row of circular channel avatars; a click reports the channel id to the listener.
 */
public final class YouPlayChannelCircleAdapter
        extends RecyclerView.Adapter<YouPlayChannelCircleAdapter.VH> {

    public interface Listener {
        void onChannelClicked(@NonNull String channelId);
    }

    private final Listener listener;
    private final FocusTargetBinder focusTargetBinder;
    private final List<YouPlayHomeAdapter.ChannelEntry> items = new ArrayList<>();
    private final RequestOptions glideOpts;

    /**
     * Called with the item view on every bind, so the caller can attach focus or key handling; the
     * binder may be null.
     */
    public interface FocusTargetBinder {
        void onFocusTargetBound(@NonNull View itemView);
    }

    public YouPlayChannelCircleAdapter(@NonNull Listener listener) {
        this(listener, null);
    }

    public YouPlayChannelCircleAdapter(@NonNull Listener listener, FocusTargetBinder focusTargetBinder) {
        this.listener = listener;
        this.focusTargetBinder = focusTargetBinder;
        this.glideOpts = new RequestOptions()
                .placeholder(R.drawable.bg_youplay_avatar_circle)
                .error(R.drawable.bg_youplay_avatar_circle)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop();
        // Stable ids let RecyclerView match existing views to entries after the full refresh in
        // setItems.
        setHasStableIds(true);
    }

    public void setItems(@NonNull List<YouPlayHomeAdapter.ChannelEntry> data) {
        items.clear();
        // Entries are copied into the adapter's own list, so later changes to the caller's list
        // have no effect until setItems runs again.
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        YouPlayHomeAdapter.ChannelEntry e = items.get(position);
        // An entry with a null channel id falls back to its position; for example, the entry at
        // index 3 gets id 3.
        return e.channelId != null ? e.channelId.hashCode() : (long) position;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_youplay_home_channel, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        YouPlayHomeAdapter.ChannelEntry e = items.get(position);
        holder.name.setText(e.channelName != null ? e.channelName : "");
        // findViewById returns null when the layout lacks the view, so the label is only touched
        // when it exists. A null or empty label hides it.
        if (holder.subs != null) {
            if (e.subscriberLabel != null && !e.subscriberLabel.isEmpty()) {
                holder.subs.setText(e.subscriberLabel);
                holder.subs.setVisibility(View.VISIBLE);
            } else {
                holder.subs.setVisibility(View.GONE);
            }
        }
        YouPlayThumbnailUrls.loadCircle(holder.itemView.getContext(), holder.avatar,
                e.thumbnail, R.drawable.bg_youplay_avatar_circle);
        holder.itemView.setOnClickListener(v -> {
            // The position is read again at click time because the holder may have moved since
            // binding. NO_POSITION means the holder is no longer tied to an entry.
            int p = holder.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION) {
                return;
            }
            YouPlayHomeAdapter.ChannelEntry item = items.get(p);
            // A click on an entry without a channel id is ignored.
            if (item.channelId != null) {
                listener.onChannelClicked(item.channelId);
            }
        });
        if (focusTargetBinder != null) {
            focusTargetBinder.onFocusTargetBound(holder.itemView);
        }
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        // Clearing cancels any pending avatar load so that a reused view does not receive an image
        // meant for an earlier entry. Any failure while clearing is swallowed.
        try {
            Glide.with(holder.itemView.getContext()).clear(holder.avatar);
        } catch (Throwable ignored) {
        }
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView subs;

        VH(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.youplay_channel_avatar);
            name = itemView.findViewById(R.id.youplay_channel_name);
            // subs may be null if the inflated layout has no such view.
            subs = itemView.findViewById(R.id.youplay_channel_subs);
        }
    }
}
