package com.velnorex.tv.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/**
 * Chip "Play+" del menú: abre la app complementaria Play+ si está instalada y, si no, su ficha
 * de descarga en la tienda.
 */
public final class PlayPlusHelper {

    private static final String PACKAGE = "com.velnorex.playplus";

    private PlayPlusHelper() {
    }

    public static String label(Context context) {
        return isInstalled(context) ? "Abrir Play+" : "Descargar Play+";
    }

    public static void launchOrDownload(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent launch = null;
        // TV launchers expose a leanback entry; phones the regular launcher one.
        if (TvDetection.isTvMode(activity)) launch = pm.getLeanbackLaunchIntentForPackage(PACKAGE);
        if (launch == null) launch = pm.getLaunchIntentForPackage(PACKAGE);
        if (launch != null) {
            activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + PACKAGE)));
        } catch (ActivityNotFoundException e) {
            // Sin tienda instalada (muchas TV box): la ficha web.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(activity, "No se pudo abrir la descarga de Play+", Toast.LENGTH_LONG).show();
            }
        }
    }

    private static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
