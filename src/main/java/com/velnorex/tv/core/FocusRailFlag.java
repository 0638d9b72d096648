package com.velnorex.tv.core;

import android.content.Context;

import com.velnorex.tv.runtime.FeatureFlags;

/**
 * Flag del "focus rail" de la grilla principal: con el flag, MainActivity conserva un único
 * CategoryAdapter con ids estables y solo le reemplaza los datos, para que el foco D-pad no salte
 * al recargar el catálogo.
 *
 * <p>Encendido en modo TV; en otros dispositivos sólo con el override
 * {@code ovr.main.focus_rail.enabled} de {@link FeatureFlags}.</p>
 */
public final class FocusRailFlag {

    public static final String KEY = "main.focus_rail.enabled";

    private FocusRailFlag() {
    }

    public static boolean isEnabled(Context ctx) {
        // Before FeatureFlags.initialize only the device kind decides.
        return TvDetection.isTvMode(ctx) || FeatureFlags.safeGet(KEY, false);
    }
}
