package com.velnorex.tv.youplay;

import android.content.Context;

/**
 * Reproducción de YouPlay que sigue en segundo plano (notificación de YouPlayPlaybackService)
 * frente al reproductor de canales: sólo suena uno a la vez.
 */
public final class YouPlayBackgroundPlayback {

    private YouPlayBackgroundPlayback() {
    }

    /**
     * Antes de abrir un canal (o al salir de la app) se cierra la sesión de YouPlay que siga
     * cargada, con su notificación. Sin video cargado no hace nada.
     */
    public static void yieldToChannelPlayer(Context context) {
        if (!YouPlayPlaybackBridge.isPlaybackActive()) return;
        YouPlayPlaybackBridge.dismissPlaybackSession();
        YouPlayPlaybackService.stop(context);
    }
}
