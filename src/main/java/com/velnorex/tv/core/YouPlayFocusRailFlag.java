package com.velnorex.tv.core;

import android.content.Context;

import com.velnorex.tv.runtime.FeatureFlags;

/**
 * Flag del "focus rail" de la home YouPlay: con el flag, las filas horizontales paginan guiadas
 * por el foco D-pad (prefetch al enfocar las últimas celdas, DPAD_RIGHT atrapado en el borde) y
 * la loader cell deja de ser enfocable.
 *
 * <p>Encendido en modo TV; en otros dispositivos sólo con el override
 * {@code ovr.youplay.focus_rail.enabled} de {@link FeatureFlags}.</p>
 */
public final class YouPlayFocusRailFlag {

    public static final String KEY = "youplay.focus_rail.enabled";

    private YouPlayFocusRailFlag() {
    }

    public static boolean isEnabled(Context ctx) {
        // Before FeatureFlags.initialize only the device kind decides.
        return TvDetection.isTvMode(ctx) || FeatureFlags.safeGet(KEY, false);
    }
}
