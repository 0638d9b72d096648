package com.velnorex.tv.core;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Detección de TV: plataforma Android TV (leanback / television) o un box en modo
 * televisión. Un teléfono o tablet no es TV.
 */
public final class TvDetection {

    private TvDetection() {}

    /** True en cualquier TV: Android TV o box en modo televisión. */
    public static boolean isTvMode(Context ctx) {
        return isAndroidTvPlatform(ctx) || isTvBox(ctx);
    }

    /** Box con el modo de UI en televisión (aunque no declare leanback). */
    public static boolean isTvBox(Context ctx) {
        if (ctx == null) return false;
        try {
            UiModeManager ui = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            if (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Throwable ignored) {}
        Configuration cfg = ctx.getResources().getConfiguration();
        return (cfg.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Plataforma Android TV: declara leanback o television. */
    public static boolean isAndroidTvPlatform(Context ctx) {
        if (ctx == null) return false;
        try {
            PackageManager pm = ctx.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        } catch (Throwable t) {
            return false;
        }
    }
}
