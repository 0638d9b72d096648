package com.velnorex.tv.youplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Perfiles de YouPlay en este dispositivo y cuál está activo. Persistencia en SharedPreferences
 * como JSON; cada instancia lee el estado actual, así que puede crearse donde haga falta.
 */
public final class YouPlayProfileStore {

    private static final String TAG = "YouPlayProfileStore";
    private static final String PREFS = "youplay_profiles";
    private static final String KEY_PROFILES = "profiles";
    private static final String KEY_ACTIVE = "active_id";

    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    public YouPlayProfileStore(@NonNull Context ctx) {
        this.sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Oldest first, in creation order. Unreadable data reads as no profiles. */
    @NonNull
    public synchronized List<YouPlayProfile> getProfiles() {
        String json = sp.getString(KEY_PROFILES, null);
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            Type t = new TypeToken<ArrayList<YouPlayProfile>>() { }.getType();
            ArrayList<YouPlayProfile> loaded = gson.fromJson(json, t);
            if (loaded == null) return new ArrayList<>();
            loaded.removeIf(p -> p == null || p.id == null || p.id.isEmpty());
            return loaded;
        } catch (Throwable e) {
            Log.w(TAG, "getProfiles falló: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /** Null when none was chosen or the chosen one no longer exists. */
    @Nullable
    public synchronized YouPlayProfile getActiveProfile() {
        String activeId = sp.getString(KEY_ACTIVE, null);
        if (activeId == null) return null;
        for (YouPlayProfile p : getProfiles()) {
            if (activeId.equals(p.id)) return p;
        }
        return null;
    }

    /** Guarda un perfil nuevo (o reemplaza el del mismo id). */
    public synchronized void saveProfile(@NonNull YouPlayProfile profile) {
        List<YouPlayProfile> all = getProfiles();
        int idx = all.indexOf(profile);
        if (idx >= 0) all.set(idx, profile);
        else all.add(profile);
        sp.edit().putString(KEY_PROFILES, gson.toJson(all)).apply();
    }

    /** Returns false for an id that is not stored, leaving the active profile as it was. */
    public synchronized boolean setActiveProfile(@NonNull String profileId) {
        for (YouPlayProfile p : getProfiles()) {
            if (profileId.equals(p.id)) {
                sp.edit().putString(KEY_ACTIVE, profileId).apply();
                return true;
            }
        }
        return false;
    }
}
