package com.velnorex.tv.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Credenciales de "Recordarme" del login. Se guardan en un archivo de preferencias
 * privado de la app (sandbox de Android), separado de la sesión ("MisPreferencias"),
 * así cerrar sesión no las borra.
 */
public final class SecureCredentials {

    private static final String PREFS = "credenciales_recordadas";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";

    private SecureCredentials() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isRemembered(Context context) {
        SharedPreferences sp = prefs(context);
        return sp.contains(KEY_EMAIL) && sp.contains(KEY_PASSWORD);
    }

    @Nullable
    public static String email(Context context) {
        return prefs(context).getString(KEY_EMAIL, null);
    }

    @Nullable
    public static String password(Context context) {
        return prefs(context).getString(KEY_PASSWORD, null);
    }

    public static void save(Context context, String email, String password) {
        prefs(context).edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
