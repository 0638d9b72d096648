package com.velnorex.tv.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.velnorex.tv.core.HttpClients;

import java.io.InputStream;

/**
 * Registra la integración OkHttp de Glide: las imágenes se bajan con el cliente compartido
 * de la app (mismo pool de conexiones y timeouts).
 */
public final class GlideOkHttp {

    private GlideOkHttp() {}

    public static void install(Context context) {
        Glide.get(context.getApplicationContext()).getRegistry().replace(
                GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(HttpClients.shared()));
    }
}
