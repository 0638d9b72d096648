package com.velnorex.tv.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velnorex.tv.ForceUpdateActivity;

import java.util.Map;

/**
 * Actualización obligatoria pendiente, guardada para que bloquee la app en cada arranque hasta
 * que se instale una versión nueva. La registran el chequeo de versión (AppUpdateChecker) y el
 * push {@code action=force_update}.
 */
public final class ForcedUpdateGate {

    private static final String PREFS = "forced_update";
    private static final String KEY_APK_URL = "apk_url";
    /** Versión instalada cuando se registró: al cambiar (app actualizada) el bloqueo caduca. */
    private static final String KEY_FOR_VERSION = "for_version_code";
    private static final String ACTION_FORCE_UPDATE = "force_update";

    private ForcedUpdateGate() {
    }

    /**
     * Si hay una actualización obligatoria pendiente abre ForceUpdateActivity.
     *
     * @return true si la actividad quedó bloqueada y no debe seguir.
     */
    public static boolean blockIfRequired(Activity activity) {
        String apkUrl = requiredApkUrl(activity);
        if (apkUrl == null) return false;
        ForceUpdateActivity.start(activity, apkUrl);
        return true;
    }

    /** @return true si quedó guardada. */
    public static boolean recordFromApi(Context context, String apkUrl) {
        if (apkUrl == null || apkUrl.trim().isEmpty()) return false;
        return record(context, apkUrl.trim());
    }

    /**
     * @return true si el push es de actualización obligatoria (se haya guardado o no: un push
     * dirigido a versiones anteriores a la instalada no bloquea nada).
     */
    public static boolean recordFromPush(Context context, Map<String, String> data) {
        if (data == null) return false;
        String action = data.get("action");
        if (action == null || !ACTION_FORCE_UPDATE.equals(action.trim())) return false;
        String apkUrl = data.get("apk_url");
        if (apkUrl == null || apkUrl.trim().isEmpty()) return true;
        long minVersion = parseLong(data.get("min_version_code"), Long.MAX_VALUE);
        // Without min_version_code the push applies to every installed version.
        if (currentVersionCode(context) >= minVersion) return true;
        record(context, apkUrl.trim());
        return true;
    }

    /** URL del APK pendiente de instalar, o null si esta versión no está bloqueada. */
    public static String requiredApkUrl(Context context) {
        SharedPreferences prefs = prefs(context);
        String apkUrl = prefs.getString(KEY_APK_URL, null);
        if (apkUrl == null) return null;
        if (prefs.getLong(KEY_FOR_VERSION, -1L) != currentVersionCode(context)) {
            // Recorded by an older install: the update already happened.
            prefs.edit().clear().apply();
            return null;
        }
        return apkUrl;
    }

    private static boolean record(Context context, String apkUrl) {
        return prefs(context).edit()
                .putString(KEY_APK_URL, apkUrl)
                .putLong(KEY_FOR_VERSION, currentVersionCode(context))
                .commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static long currentVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    private static long parseLong(String s, long def) {
        if (s == null || s.trim().isEmpty()) return def;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
