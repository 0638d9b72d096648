package com.velnorex.tv.youplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnorex.tv.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Última sesión de reproducción de YouPlay (cola, índice, vídeo y título del contexto). La guarda
 * el player en cada cambio de vídeo, pausa y cierre; la usan la card "Reanudar reproducción" de la
 * home y la reapertura desde la notificación.
 */
public final class YouPlaySessionStore {

    private static final String TAG = "YouPlaySessionStore";
    private static final String PREFS = "youplay_session";
    private static final String KEY_SESSION = "session";

    private static volatile YouPlaySessionStore INSTANCE;

    private final Context appCtx;
    private final Gson gson = new Gson();

    /** Sesión guardada. {@link #items} nunca es null tras {@link #load()}. */
    public static final class Session {
        @SerializedName("items") public List<PlaylistItem> items = new ArrayList<>();
        @SerializedName("index") public int index;
        @SerializedName("video_id") public String videoId;
        @SerializedName("context_title") public String contextTitle;

        /** Item en {@link #index}; null si el índice quedó fuera de la cola. */
        @Nullable
        public PlaylistItem currentItem() {
            if (items == null || index < 0 || index >= items.size()) return null;
            return items.get(index);
        }
    }

    public static YouPlaySessionStore get(@NonNull Context ctx) {
        YouPlaySessionStore inst = INSTANCE;
        if (inst != null) return inst;
        synchronized (YouPlaySessionStore.class) {
            if (INSTANCE == null) INSTANCE = new YouPlaySessionStore(ctx.getApplicationContext());
            return INSTANCE;
        }
    }

    private YouPlaySessionStore(Context applicationCtx) {
        this.appCtx = applicationCtx;
    }

    private SharedPreferences prefs() {
        return appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Null when nothing is saved, the data is unreadable or the queue is empty. */
    @Nullable
    public synchronized Session load() {
        String json = prefs().getString(KEY_SESSION, null);
        if (json == null || json.isEmpty()) return null;
        try {
            Session s = gson.fromJson(json, Session.class);
            if (s == null) return null;
            if (s.items == null) s.items = new ArrayList<>();
            s.items.removeIf(x -> x == null);
            return s.items.isEmpty() ? null : s;
        } catch (Throwable e) {
            Log.w(TAG, "load falló: " + e.getMessage());
            return null;
        }
    }

    /** Una cola vacía borra la sesión en vez de guardarla. */
    public synchronized void save(@Nullable List<PlaylistItem> items, int index,
                                  @Nullable String videoId, @Nullable String contextTitle) {
        if (items == null || items.isEmpty()) {
            clear();
            return;
        }
        Session s = new Session();
        s.items = new ArrayList<>(items);
        s.index = index;
        s.videoId = videoId;
        s.contextTitle = contextTitle;
        prefs().edit().putString(KEY_SESSION, gson.toJson(s)).apply();
    }

    public synchronized void clear() {
        prefs().edit().remove(KEY_SESSION).apply();
    }
}
