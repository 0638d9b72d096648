package com.velnorex.tv.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Flag del countdown de autoplay de YouPlay "dentro del chrome": en fullscreen el overlay se
 * alinea al player y, en TV, el D-pad salta directo a Cancelar / Reproducir ahora.
 *
 * Activo por defecto; un override persistido por FeatureFlags ("ovr.&lt;flag&gt;" en
 * feature_flags_v1) lo apaga.
 */
public final class YouPlayCountdownChromeFlag {

    public static final String KEY = "youplay.countdown_chrome.enabled";

    private static final String SP_NAME = "feature_flags_v1";
    private static final String PREFIX_OVERRIDE = "ovr.";

    private YouPlayCountdownChromeFlag() {
    }

    public static boolean isEnabled(@NonNull Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(PREFIX_OVERRIDE + KEY, true);
    }
}
