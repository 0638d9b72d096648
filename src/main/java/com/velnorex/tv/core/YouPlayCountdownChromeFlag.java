package com.velnorex.tv.core;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velnorex.tv.runtime.FeatureFlags;

/**
 * Flag del countdown de autoplay de YouPlay "dentro del chrome": en fullscreen el overlay se
 * alinea al player y, en TV, el D-pad salta directo a Cancelar / Reproducir ahora.
 *
 * Activo por defecto; un override de {@link FeatureFlags} ("ovr.&lt;flag&gt;") lo apaga.
 */
public final class YouPlayCountdownChromeFlag {

    public static final String KEY = FeatureFlags.Flag.YOUPLAY_COUNTDOWN_CHROME;

    private YouPlayCountdownChromeFlag() {
    }

    public static boolean isEnabled(@NonNull Context context) {
        return FeatureFlags.safeGet(KEY, true);
    }
}
