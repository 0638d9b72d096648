package com.velnorex.tv.resolve;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

/**
 * Schema mínimo de la respuesta del endpoint de canales del portal.
 * {@code url} es la URL del .m3u8 ya firmada.
 * {@code headers} son los que deben incluirse en cada GET (manifest + segmentos).
 */
public final class PortalResponse implements Serializable {
    /**
     * Filled by Gson; either field is null when absent from the JSON.
     */
    @SerializedName("url")     public String url;
    @SerializedName("headers") public Map<String, String> headers;
}
