/*
 * Turns raw thumbnail strings into Glide requests and loads them into ImageViews. Every path
 * normalizes the string through PlaylistItem.normalizeMediaUrl, then glideUrl wraps it with a
 * fixed browser User-Agent and a YouTube Referer header; a URL that is null or empty after
 * normalization gives null, and the view shows the placeholder instead. Each loader clears any
 * earlier Glide request on the view, uses full disk caching, and falls back to the placeholder if
 * Glide throws. loadChannelBanner also tags the view with its last requested URL and skips
 * reloading when that same URL is already shown.
 */
package com.velnorex.tv.youplay;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.velnorex.tv.R;
import com.velnorex.tv.playlist.PlaylistItem;

/**
 * Normalización y carga de miniaturas poster (YouTube CDN).
 */
public final class YouPlayThumbnailUrls {

    private YouPlayThumbnailUrls() {
    }

    /** URL lista para Glide. */
    @Nullable
    public static String forRequest(@Nullable String raw) {
        return PlaylistItem.normalizeMediaUrl(raw);
    }

    @Nullable
    public static GlideUrl glideUrl(@Nullable String raw) {
        String url = forRequest(raw);
        // Returning null here is the signal every loader uses to show the placeholder without
        // calling Glide.
        if (url == null || url.isEmpty()) return null;
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader("User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36")
                .addHeader("Referer", "https://www.youtube.com/")
                .build();
        return new GlideUrl(url, headers);
    }

    public static void loadCenterCrop(Context context, ImageView view, @Nullable String raw, int placeholderRes) {
        try {
            // Clearing first cancels a pending load, so a reused view cannot receive an older
            // image after this call. The background reset removes a placeholder background left by
            // loadCircle's no-URL path.
            Glide.with(context).clear(view);
        } catch (Throwable ignored) {
        }
        view.setBackgroundResource(0);
        GlideUrl gu = glideUrl(raw);
        if (gu == null) {
            // Center-crop shows the placeholder as the image drawable, while loadCircle's no-URL
            // path puts it in the background.
            view.setImageResource(placeholderRes);
            return;
        }
        try {
            Glide.with(context)
                    .load(gu)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .placeholder(placeholderRes)
                            .error(placeholderRes))
                    .into(view);
        } catch (Throwable ignored) {
            view.setImageResource(placeholderRes);
        }
    }

    public static void loadCircle(ImageView view, @Nullable String raw, int placeholderRes) {
        loadCircle(view.getContext(), view, raw, placeholderRes);
    }

    /**
     * Foto de canal: siempre vuelve a pedir si cambia la URL (evita reusar la miniatura anterior).
     */
    public static void loadChannelBanner(ImageView view, @Nullable String raw, int placeholderRes) {
        String url = forRequest(raw);
        Object tagged = view.getTag(R.id.tag_youplay_channel_image_url);
        // Skips only when the URL matches the tag and some drawable is present. A placeholder or
        // error image counts as a drawable, so a view already showing the placeholder for this URL
        // is not retried.
        if (url != null && url.equals(tagged) && view.getDrawable() != null) {
            return;
        }
        // The tag is written before loading; a null URL is stored as an empty string, and null
        // never passes the match check above.
        view.setTag(R.id.tag_youplay_channel_image_url, url != null ? url : "");
        try {
            Glide.with(view).clear(view);
        } catch (Throwable ignored) {
        }
        GlideUrl gu = glideUrl(url);
        if (gu == null) {
            view.setImageResource(placeholderRes);
            return;
        }
        try {
            Glide.with(view)
                    .load(gu)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .placeholder(placeholderRes)
                            .error(placeholderRes))
                    .into(view);
        } catch (Throwable ignored) {
            view.setImageResource(placeholderRes);
        }
    }

    public static void loadCircle(Context context, ImageView view, @Nullable String raw, int placeholderRes) {
        try {
            Glide.with(view).clear(view);
        } catch (Throwable ignored) {
        }
        view.setBackgroundResource(0);
        GlideUrl gu = glideUrl(raw);
        if (gu == null) {
            // With no URL, the image is cleared and the placeholder becomes the background, so
            // nothing is drawn over it; the catch below instead sets it as the image.
            view.setImageDrawable(null);
            view.setBackgroundResource(placeholderRes);
            return;
        }
        try {
            Glide.with(view)
                    .load(gu)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .circleCrop()
                            .placeholder(placeholderRes)
                            .error(placeholderRes))
                    .into(view);
        } catch (Throwable ignored) {
            view.setImageResource(placeholderRes);
        }
    }
}
