/*
 * Keeps each profile's local video playlists as one JSON array in a private SharedPreferences
 * file, under a key that depends on the active profile. Every public method reloads the whole list
 * from preferences, works on that fresh copy, and writes it back through saveAll only when
 * something changed, so no playlist data is cached between calls. Methods are synchronized on the
 * single shared instance, so a load-modify-save cycle from one caller cannot interleave with
 * another's. Limits of 50 playlists and 200 items per playlist are enforced when creating
 * playlists and adding items.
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
import java.util.Iterator;
import java.util.List;

/**
 * Playlists locales del reproductor. Aisladas por perfil activo.
 * <p>
 * Límites: 50 listas × 200 vídeos cada una. Persistencia en SharedPreferences como JSON.
 */
public final class YouPlayLocalPlaylistStore {

    private static final String TAG = "YouPlayLocalPlaylist";
    private static final String PREFS = "youplay_local_playlists";
    private static final int MAX_PLAYLISTS = 50;
    private static final int MAX_ITEMS_PER_PLAYLIST = 200;

    /**
     * Double-checked singleton; volatile makes a fully built instance visible to threads that read
     * it outside the lock.
     */
    private static volatile YouPlayLocalPlaylistStore INSTANCE;

    private final Context appCtx;
    private final Gson gson = new Gson();

    public static YouPlayLocalPlaylistStore get(@NonNull Context ctx) {
        YouPlayLocalPlaylistStore inst = INSTANCE;
        if (inst != null) return inst;
        synchronized (YouPlayLocalPlaylistStore.class) {
            // The application context is stored so the singleton never holds on to an Activity
            // passed in by a caller.
            if (INSTANCE == null) INSTANCE = new YouPlayLocalPlaylistStore(ctx.getApplicationContext());
            return INSTANCE;
        }
    }

    private YouPlayLocalPlaylistStore(Context applicationCtx) {
        this.appCtx = applicationCtx;
    }

    @NonNull
    public synchronized List<YouPlayLocalPlaylist> listPlaylists() {
        List<YouPlayLocalPlaylist> all = loadAll();
        // Newest first by createdAtMs, regardless of the order in which they are stored.
        all.sort((a, b) -> Long.compare(b.createdAtMs, a.createdAtMs));
        return all;
    }

    public synchronized int playlistCount() {
        return loadAll().size();
    }

    @Nullable
    public synchronized YouPlayLocalPlaylist getById(@Nullable String id) {
        if (id == null || id.isEmpty()) return null;
        for (YouPlayLocalPlaylist p : loadAll()) {
            if (id.equals(p.id)) return p;
        }
        return null;
    }

    @NonNull
    public synchronized List<PlaylistItem> getItems(@Nullable String playlistId) {
        YouPlayLocalPlaylist p = getById(playlistId);
        if (p == null || p.items == null) return new ArrayList<>();
        // Returns a copy, so callers cannot change the stored list without going through addItem
        // or removeItem.
        return new ArrayList<>(p.items);
    }

    @Nullable
    public synchronized YouPlayLocalPlaylist create(@NonNull String rawName) {
        String name = rawName.trim();
        if (name.isEmpty()) return null;
        List<YouPlayLocalPlaylist> all = loadAll();
        // With 50 playlists already stored, creation fails and null is returned, the same result
        // as for a blank name.
        if (all.size() >= MAX_PLAYLISTS) return null;
        YouPlayLocalPlaylist p = new YouPlayLocalPlaylist(name);
        all.add(0, p);
        saveAll(all);
        return p;
    }

    public synchronized boolean rename(@NonNull String playlistId, @NonNull String rawName) {
        String name = rawName.trim();
        if (name.isEmpty()) return false;
        List<YouPlayLocalPlaylist> all = loadAll();
        for (YouPlayLocalPlaylist p : all) {
            if (playlistId.equals(p.id)) {
                p.name = name;
                saveAll(all);
                return true;
            }
        }
        return false;
    }

    public synchronized boolean delete(@NonNull String playlistId) {
        List<YouPlayLocalPlaylist> all = loadAll();
        // Removes every entry with a matching id, and saves only if at least one was removed.
        boolean removed = all.removeIf(p -> playlistId.equals(p.id));
        if (removed) saveAll(all);
        return removed;
    }

    /** Añade o mueve al frente. Evita duplicados por videoId. */
    public synchronized boolean addItem(@NonNull String playlistId, @NonNull PlaylistItem item) {
        // Non-playable items are rejected here, matching loadAll, which drops them on read.
        if (!item.isPlayable()) return false;
        String vid = item.getVideoId();
        if (vid == null || vid.isEmpty()) return false;
        List<YouPlayLocalPlaylist> all = loadAll();
        for (YouPlayLocalPlaylist p : all) {
            if (!playlistId.equals(p.id)) continue;
            if (p.items == null) p.items = new ArrayList<>();
            // Dropping any entry with the same videoId first makes re-adding a video move it to
            // the front. For example, a video at position 5 ends up at position 0 and the size
            // stays the same.
            p.items.removeIf(x -> vid.equals(x.getVideoId()));
            p.items.add(0, item);
            while (p.items.size() > MAX_ITEMS_PER_PLAYLIST) p.items.remove(p.items.size() - 1);
            saveAll(all);
            return true;
        }
        return false;
    }

    public synchronized boolean removeItem(@NonNull String playlistId, @NonNull String videoId) {
        List<YouPlayLocalPlaylist> all = loadAll();
        boolean changed = false;
        for (YouPlayLocalPlaylist p : all) {
            // A matching playlist whose item list is null is skipped, and the search goes on.
            if (!playlistId.equals(p.id) || p.items == null) continue;
            Iterator<PlaylistItem> it = p.items.iterator();
            while (it.hasNext()) {
                if (videoId.equals(it.next().getVideoId())) {
                    it.remove();
                    changed = true;
                }
            }
            // Only the first playlist with that id is changed. Every matching item inside it is
            // removed.
            break;
        }
        if (changed) saveAll(all);
        return changed;
    }

    /**
     * Worked out again on each load and save, so switching the active profile switches the data
     * set with no extra call. Any failure, or a missing or empty profile id, falls back to the
     * shared default key.
     */
    private String storageKey() {
        try {
            YouPlayProfile profile = new YouPlayProfileStore(appCtx).getActiveProfile();
            if (profile != null && profile.id != null && !profile.id.isEmpty()) {
                return "playlists_" + profile.id;
            }
        } catch (Throwable ignored) {
        }
        return "playlists_default";
    }

    private List<YouPlayLocalPlaylist> loadAll() {
        SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = sp.getString(storageKey(), null);
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            Type t = new TypeToken<ArrayList<YouPlayLocalPlaylist>>() { }.getType();
            ArrayList<YouPlayLocalPlaylist> loaded = gson.fromJson(json, t);
            if (loaded == null) return new ArrayList<>();
            // Drops entries that could not be matched by id, and fills in null item lists so the
            // other methods can work on items without null checks.
            loaded.removeIf(p -> p == null || p.id == null || p.id.isEmpty());
            for (YouPlayLocalPlaylist p : loaded) {
                if (p.items == null) p.items = new ArrayList<>();
                p.items.removeIf(x -> x == null || !x.isPlayable());
            }
            return loaded;
        } catch (Throwable e) {
            Log.w(TAG, "loadAll falló: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    private void saveAll(List<YouPlayLocalPlaylist> all) {
        try {
            SharedPreferences sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next loadAll already sees this change.
            sp.edit().putString(storageKey(), gson.toJson(all)).apply();
        } catch (Throwable e) {
            Log.w(TAG, "saveAll falló: " + e.getMessage());
        }
    }
}
