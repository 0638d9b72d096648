/*
 * Holds the artwork bitmap for the item now playing in a process-wide static cache, loading it
 * with Glide on the IO executor and notifying callers on the main thread. A generation counter,
 * changed under LOCK by every load that needs fetching and by every clear, lets a finished fetch
 * store its result only if no newer request came after it. Readers take the current bitmap through
 * getCachedBitmap once their callback has run.
 */
package com.velnorex.tv.youplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.velnorex.tv.core.AppExecutors;

import java.util.concurrent.TimeUnit;

/**
 * Caché ligera del bitmap del vídeo actual, cargado con Glide.
 */
public final class YouPlayPlaybackArtLoader {

    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static String cachedUrl;
    private static Bitmap cachedBitmap;
    /**
     * Incremented by each clear and each fetch request. A fetch whose number no longer matches is
     * dropped.
     */
    private static int generation;

    private YouPlayPlaybackArtLoader() {}

    public static void load(@NonNull Context context, @Nullable String url, @Nullable Runnable onReady) {
        Context appCtx = context.getApplicationContext();
        // An empty or null URL clears the cache but still notifies, so callers can redraw without
        // artwork.
        if (url == null || url.isEmpty()) {
            synchronized (LOCK) {
                generation++;
                cachedUrl = null;
                cachedBitmap = null;
            }
            notifyMain(onReady);
            return;
        }
        final int gen;
        synchronized (LOCK) {
            // Cache hit: the same URL with a bitmap already loaded skips the fetch. A stored null
            // bitmap does not count as a hit, so a failed URL is fetched again.
            if (url.equals(cachedUrl) && cachedBitmap != null) {
                notifyMain(onReady);
                return;
            }
            gen = ++generation;
        }
        AppExecutors.io(() -> {
            Bitmap fetched = fetchBitmap(appCtx, url);
            synchronized (LOCK) {
                // A newer load or clear has happened, so this result and its callback are dropped.
                if (gen != generation) return;
                cachedUrl = url;
                cachedBitmap = fetched;
            }
            notifyMain(onReady);
        });
    }

    @Nullable
    public static Bitmap getCachedBitmap() {
        synchronized (LOCK) {
            return cachedBitmap;
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            generation++;
            cachedUrl = null;
            cachedBitmap = null;
        }
    }

    @Nullable
    private static Bitmap fetchBitmap(@NonNull Context context, @NonNull String url) {
        try {
            GlideUrl glideUrl = YouPlayThumbnailUrls.glideUrl(url);
            if (glideUrl == null) return null;
            // Blocks the IO thread for at most 4 seconds while decoding to 320×180. A timeout or
            // any error gives null.
            return Glide.with(context)
                    .asBitmap()
                    .load(glideUrl)
                    .submit(320, 180)
                    .get(4, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void notifyMain(@Nullable Runnable onReady) {
        if (onReady == null) return;
        // Always posted to the main looper, so callbacks can touch views whichever thread load ran
        // on.
        MAIN.post(onReady);
    }
}
