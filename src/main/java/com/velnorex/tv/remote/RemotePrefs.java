/*
 * Stores the name, host and port of one TV in a private SharedPreferences file and reads them
 * back. Every method catches any Throwable, so a failure becomes a skipped write, a null string or
 * port -1 rather than an exception. Each save overwrites the previous entry.
 */
package com.velnorex.tv.remote;

import android.content.Context;
import android.content.SharedPreferences;

/** Recuerda la última TV a la que el teléfono se conectó (nombre, host y
 * puerto). */
public final class RemotePrefs {

    private static final String SP_NAME = "pd_remote_last_tv";
    private static final String K_NAME  = "name";
    private static final String K_HOST  = "host";
    private static final String K_PORT  = "port";

    private RemotePrefs() {}

    public static void saveLastTv(Context ctx, String name, String host, int port) {
        try {
            sp(ctx).edit()
                .putString(K_NAME, name)
                .putString(K_HOST, host)
                .putInt(K_PORT, port)
                .apply();
        } catch (Throwable ignored) {}
    }

    public static String lastName(Context ctx) {
        try {
            String v = sp(ctx).getString(K_NAME, null);
            // An empty stored name is returned as null, so callers only check for null; lastHost
            // does not do this.
            return (v == null || v.isEmpty()) ? null : v;
        } catch (Throwable t) { return null; }
    }

    public static String lastHost(Context ctx) {
        try { return sp(ctx).getString(K_HOST, null); }
        catch (Throwable t) { return null; }
    }

    public static int lastPort(Context ctx) {
        // -1 means no port was saved or the read failed.
        try { return sp(ctx).getInt(K_PORT, -1); }
        catch (Throwable t) { return -1; }
    }

    public static void clear(Context ctx) {
        try { sp(ctx).edit().clear().apply(); } catch (Throwable ignored) {}
    }

    private static SharedPreferences sp(Context ctx) {
        // Going through the application context makes any Context, including an Activity, open the
        // same file.
        return ctx.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
