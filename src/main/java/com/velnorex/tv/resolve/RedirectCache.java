package com.velnorex.tv.resolve;

import android.content.SharedPreferences;

import com.velnorex.tv.util.JwtUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

/**
 * Caché in-memory + persistencia opcional en SharedPreferences de la URL de edge resuelta.
 *
 * Cada entrada guarda la URL completa junto con su vencimiento ({@code exp} en ms);
 * sólo se devuelve mientras {@link JwtUtils#isEdgeCacheUsable(long)} la considere vigente.
 */
public final class RedirectCache {

    /**
     * Expiry is checked on every read; an expired entry is hidden but stays in mem until replaced
     * or invalidated.
     */
    private static final class Entry {
        final String url;
        final long expMs;
        Entry(String url, long expMs) { this.url = url; this.expMs = expMs; }
        boolean valid() { return JwtUtils.isEdgeCacheUsable(expMs); }
    }

    private final Map<String, Entry> mem = new ConcurrentHashMap<>();

    /** URL resuelta para la key, o null si no hay una vigente. */
    public String get(String key) {
        final Entry e = mem.get(key);
        return (e != null && e.valid()) ? e.url : null;
    }

    /** Guarda la URL resuelta junto con su exp. */
    public void put(String key, String url, long expMs) {
        // Memory is updated first and keeps the entry even if the persisted write fails.
        mem.put(key, new Entry(url, expMs));
        // Persistimos en el SP live (si hay uno vinculado) para que sobreviva al reinicio.
        final SharedPreferences sp = livePrefs;
        if (sp != null) {
            try {
                // Two keys per entry: key holds the URL and key + "_exp" the expiry; load depends
                // on this pairing.
                sp.edit()
                        .putString(key, url)
                        .putLong(key + "_exp", expMs)
                        .apply();
            } catch (Throwable ignored) {}
        }
    }

    /** Olvida la entrada de una key, en memoria y en el SP live. */
    public void invalidate(String key) {
        if (key == null) return;
        mem.remove(key);
        final SharedPreferences sp = livePrefs;
        if (sp != null) {
            try {
                sp.edit()
                        .remove(key)
                        .remove(key + "_exp")
                        .apply();
            } catch (Throwable ignored) {}
        }
    }

    /** SP live desde el cual se persiste la caché (escritura incremental). */
    private volatile SharedPreferences livePrefs;

    /** Vincula la persistencia al SP live para que {@link #put} escriba incrementalmente. */
    public void attachPersistence(SharedPreferences sp) {
        // Set before loading, so later puts persist; a failed load leaves the cache with whatever
        // mem already held.
        this.livePrefs = sp;
        // Carga entradas previas.
        try { load(sp); } catch (Throwable ignored) {}
    }

    public void save(SharedPreferences sp) {
        // clear() removes every key in sp, not just cache keys, and the rewrite includes expired
        // entries still in mem.
        final SharedPreferences.Editor ed = sp.edit().clear();
        for (Map.Entry<String, Entry> e : mem.entrySet()) {
            ed.putString(e.getKey(), e.getValue().url);
            ed.putLong(e.getKey() + "_exp", e.getValue().expMs);
        }
        ed.apply();
    }

    public void load(SharedPreferences sp) {
        for (String k : sp.getAll().keySet()) {
            if (k.endsWith("_exp")) continue;
            final String url = sp.getString(k, null);
            // A missing expiry reads as -1 and is judged by isEdgeCacheUsable like any other
            // value.
            final long exp   = sp.getLong(k + "_exp", -1L);
            // Sólo se cargan entradas con exp todavía utilizable.
            if (url != null && JwtUtils.isEdgeCacheUsable(exp)) {
                mem.put(k, new Entry(url, exp));
            }
        }
    }
}
