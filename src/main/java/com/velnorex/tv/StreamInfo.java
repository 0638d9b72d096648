package com.velnorex.tv;

import java.io.Serializable;

/**
 * Una fuente de reproducción de un {@link Canal}, tal como llega en lista.json (Gson mapea los
 * campos por nombre, igual que en Canal). Viaja al player como STREAM_LIST_JSON o, de respaldo,
 * como Serializable en STREAM_LIST.
 *
 * <p>{@code headers} es texto: un objeto JSON de nombre de header → valor (p. ej.
 * {@code {"Referer":"https://…","User-Agent":"…"}}); null o vacío cuando el stream no pide
 * headers. {@code kid} y {@code key} son la clave ClearKey en hex; null si el stream no usa DRM.
 */
public class StreamInfo implements Serializable {
    private String url;
    private String headers;
    private String kid;
    private String key;

    public String getUrl() {
        return url;
    }

    public String getHeaders() {
        return headers;
    }

    public String getKid() {
        return kid;
    }

    public String getKey() {
        return key;
    }
}
