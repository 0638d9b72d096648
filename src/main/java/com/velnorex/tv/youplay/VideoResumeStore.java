package com.velnorex.tv.youplay;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Última posición vista de cada video de YouPlay (ms), para reanudar. Persistida en
 * SharedPreferences, una clave por video; guarda a lo sumo {@link #MAX_ENTRIES} videos.
 */
public final class VideoResumeStore {

    private static final String PREFS = "youplay_resume";
    private static final String KEY_POS = "pos.";
    private static final String KEY_AT = "at.";
    private static final int MAX_ENTRIES = 200;

    private static volatile VideoResumeStore INSTANCE;

    private final SharedPreferences prefs;

    public static VideoResumeStore get(@NonNull Context ctx) {
        VideoResumeStore inst = INSTANCE;
        if (inst != null) return inst;
        synchronized (VideoResumeStore.class) {
            if (INSTANCE == null) INSTANCE = new VideoResumeStore(ctx.getApplicationContext());
            return INSTANCE;
        }
    }

    private VideoResumeStore(Context appCtx) {
        this.prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Posición guardada en ms; 0 si no hay. */
    public synchronized long getPosition(String videoId) {
        if (videoId == null || videoId.isEmpty()) return 0L;
        return prefs.getLong(KEY_POS + videoId, 0L);
    }

    /**
     * Guarda la posición. En el inicio (0) o ya al final (con duración conocida) borra la
     * entrada: no hay nada que reanudar.
     */
    public synchronized void savePosition(String videoId, long positionMs, long durationMs) {
        if (videoId == null || videoId.isEmpty()) return;
        boolean finished = durationMs > 0 && positionMs >= durationMs;
        if (positionMs <= 0L || finished) {
            clearPosition(videoId);
            return;
        }
        prefs.edit()
                .putLong(KEY_POS + videoId, positionMs)
                .putLong(KEY_AT + videoId, System.currentTimeMillis())
                .apply();
        trimOldest();
    }

    public synchronized void clearPosition(String videoId) {
        if (videoId == null || videoId.isEmpty()) return;
        prefs.edit().remove(KEY_POS + videoId).remove(KEY_AT + videoId).apply();
    }

    /** Con más de MAX_ENTRIES videos se borra el guardado hace más tiempo. */
    private void trimOldest() {
        Map<String, ?> all = prefs.getAll();
        int count = 0;
        String oldestId = null;
        long oldestAt = Long.MAX_VALUE;
        for (Map.Entry<String, ?> e : all.entrySet()) {
            if (!e.getKey().startsWith(KEY_AT) || !(e.getValue() instanceof Long)) continue;
            count++;
            long at = (Long) e.getValue();
            if (at < oldestAt) {
                oldestAt = at;
                oldestId = e.getKey().substring(KEY_AT.length());
            }
        }
        if (count > MAX_ENTRIES && oldestId != null) {
            clearPosition(oldestId);
        }
    }
}
