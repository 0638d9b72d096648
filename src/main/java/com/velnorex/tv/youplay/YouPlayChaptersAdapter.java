/*
 * Displays a video's chapters as RecyclerView rows showing a start time and a title, and forwards
 * a tapped chapter to the Listener. submit replaces the full list. Item ids are derived from each
 * chapter's start time and title, so rows keep stable ids across a refresh. Start times are shown
 * as M:SS, or as H:MM:SS from one hour on.
 */
package com.velnorex.tv.youplay;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorex.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists video chapters; a click calls
 * {@link Listener#onChapterClicked(YouPlayVideoDetail.Chapter)}.
 */
public final class YouPlayChaptersAdapter extends RecyclerView.Adapter<YouPlayChaptersAdapter.VH> {

    public interface Listener {
        void onChapterClicked(@NonNull YouPlayVideoDetail.Chapter chapter);
    }

    private final Listener listener;
    private final List<YouPlayVideoDetail.Chapter> items = new ArrayList<>();

    public YouPlayChaptersAdapter(@NonNull Listener listener) {
        this.listener = listener;
        setHasStableIds(true);
    }

    public void submit(@NonNull List<YouPlayVideoDetail.Chapter> data) {
        items.clear();
        // The adapter keeps its own copy, so rows change only when submit is called again.
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        YouPlayVideoDetail.Chapter c = items.get(position);
        // The id is the start time XORed with the title hash. For example, a chapter at 90 s with
        // a null title gets id 90. Two chapters can map to the same id.
        return ((long) c.startTime) ^ (c.title != null ? (long) c.title.hashCode() : 0L);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_youplay_chapter, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        YouPlayVideoDetail.Chapter c = items.get(position);
        // The cast drops any fractional part of the start time before it is formatted.
        h.time.setText(formatSec((long) c.startTime));
        h.title.setText(c.title != null ? c.title : "");
        h.itemView.setOnClickListener(v -> {
            // The position is read again at click time because the holder may have moved since
            // binding; NO_POSITION means it is no longer bound to a chapter.
            int p = h.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION) {
                return;
            }
            // Runtime exceptions from the listener are logged so a failing handler cannot crash the
            // click dispatch.
            try {
                listener.onChapterClicked(items.get(p));
            } catch (RuntimeException e) {
                Log.w("YouPlayChaptersAdapter", "Chapter click handler failed", e);
            }
        });
    }

    private static String formatSec(long seconds) {
        // H:MM:SS, or M:SS under an hour
        long h = seconds / 3600L;
        // For example, 3725 s gives h=1, m=2, s=5 and prints 1:02:05, while 75 s prints 1:15.
        // Minutes are not zero-padded in the short form.
        long m = (seconds % 3600L) / 60L;
        long s = seconds % 60L;
        if (h > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    static final class VH extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView title;
        VH(@NonNull View itemView) {
            super(itemView);
            time  = itemView.findViewById(R.id.youplay_chapter_time);
            title = itemView.findViewById(R.id.youplay_chapter_title);
        }
    }
}
