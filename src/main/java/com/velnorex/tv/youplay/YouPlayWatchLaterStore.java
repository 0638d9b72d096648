/*
 * Keeps a saved-video list for each profile, as JSON in SharedPreferences. Every public method
 * reads the list again through loadAll, which looks up the active profile each time. Switching
 * profiles therefore shows a different list without rebuilding the singleton. Changes go through
 * saveAll. The public methods are synchronized on the single instance, so the read, change and
 * write in toggle do not interleave with other callers in the process.
 */
package com.velnorex.tv.youplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnorex.tv.playlist.PlaylistItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Lista "Ver más tarde" de YouPlay, aislada por perfil activo (igual que las playlists locales).
 * Más reciente primero, sin duplicados por videoId. Persistencia en SharedPreferences como JSON.
 */
public final class YouPlayWatchLaterStore {

    private static final String TAG = "YouPlayWatchLater";
    private static final String PREFS = "youplay_watch_later";
    /**
     * Upper bound enforced only in toggle by dropping from the tail, so the oldest entries are the
     * ones lost.
     */
    private static final int MAX_ITEMS = 200;

    private static volatile YouPlayWatchLaterStore INSTANCE;

    private final Context appCtx;
    private final Gson gson = new Gson();

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully built instance,
     * and only the application context is kept.
     */
    public static YouPlayWatchLaterStore get(@NonNull Context ctx) {
        YouPlayWatchLaterStore inst = INSTANCE;
        if (inst != null) return inst;
        synchronized (YouPlayWatchLaterStore.class) {
            if (INSTANCE == null) INSTANCE = new YouPlayWatchLaterStore(ctx.getApplicationContext());
            return INSTANCE;
        }
    }

    private YouPlayWatchLaterStore(Context applicationCtx) {
        this.appCtx = applicationCtx;
    }

    @NonNull
    public synchronized List<PlaylistItem> getAll() {
        // A freshly parsed list on each call; editing it does not change what is stored.
        return loadAll();
    }

    public synchronized int count() {
        // Parses the whole stored JSON just to count it.
        return loadAll().size();
    }

    public synchronized boolean contains(@Nullable String videoId) {
        // A null or empty id never matches, even if stored items lack ids.
        if (videoId == null || videoId.isEmpty()) return false;
        for (PlaylistItem it : loadAll()) {
            if (videoId.equals(it.getVideoId())) return true;
        }
        return false;
    }

    /**
     * Quita el vídeo si ya estaba; si no, lo agrega al frente. Devuelve true cuando quedó
     * agregado. Items sin videoId o no reproducibles no se guardan (false).
     */
    public synchronized boolean toggle(@NonNull PlaylistItem item) {
        String vid = item.getVideoId();
        if (vid == null || vid.isEmpty() || !item.isPlayable()) return false;
        List<PlaylistItem> all = loadAll();
        // removeIf drops every entry with this id, so duplicates left in older data all go in one
        // toggle; false here means removed.
        if (all.removeIf(x -> vid.equals(x.getVideoId()))) {
            saveAll(all);
            return false;
        }
        // Index 0 keeps newest first; with 200 stored, adding one makes 201 and the loop trims the
        // last.
        all.add(0, item);
        while (all.size() > MAX_ITEMS) all.remove(all.size() - 1);
        saveAll(all);
        return true;
    }

    /** Una clave por perfil; sin perfil (o si falla leerlo) se usa "watch_later_default". */
    private String storageKey() {
        try {
            // A new YouPlayProfileStore is built on every lookup, so the key follows the profile
            // active at call time.
            YouPlayProfile profile = new YouPlayProfileStore(appCtx).getActiveProfile();
            if (profile != null && profile.id != null && !profile.id.isEmpty()) {
                return "watch_later_" + profile.id;
            }
        } catch (Throwable ignored) {
        }
        // Shared by every case without a usable profile id, including when reading the profile
        // throws.
        return "watch_later_default";
    }

    private List<PlaylistItem> loadAll() {
        SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = sp.getString(storageKey(), null);
        // Returns a mutable list so toggle can add to it.
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            // The anonymous TypeToken subclass keeps the generic element type that Gson needs to
            // build PlaylistItem objects.
            Type t = new TypeToken<ArrayList<PlaylistItem>>() { }.getType();
            ArrayList<PlaylistItem> loaded = gson.fromJson(json, t);
            if (loaded == null) return new ArrayList<>();
            // Null and unplayable entries are filtered on read and vanish from storage at the next
            // save.
            loaded.removeIf(x -> x == null || !x.isPlayable());
            return loaded;
        } catch (Throwable e) {
            // Unreadable JSON yields an empty list, and the next toggle then writes that list over
            // the stored value.
            Log.w(TAG, "loadAll falló: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    private void saveAll(List<PlaylistItem> all) {
        try {
            SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next loadAll already sees the change.
            sp.edit().putString(storageKey(), gson.toJson(all)).apply();
        } catch (Throwable e) {
            // Only logged; toggle still returns its result as if the write succeeded.
            Log.w(TAG, "saveAll falló: " + e.getMessage());
        }
    }
}
