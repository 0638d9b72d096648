package com.velnorex.tv.remote;

import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Protocolo compartido del control remoto por LAN.
 *
 * <p>Cada mensaje es un objeto JSON serializado en una línea; el campo
 * {@code t} indica su tipo.</p>
 */
public final class RemoteProtocol {

    private RemoteProtocol() {}

    // ===== Discovery (mDNS / NSD) =====
    /** Tipo de servicio Play Digital para descubrir receptores en la LAN. */
    public static final String SERVICE_TYPE = "_pdremote._tcp.";
    /** Prefijo del nombre de servicio con el que se anuncia cada TV
     *  ("PLAY DIGITAL · [Modelo]"). */
    public static final String SERVICE_NAME_PREFIX = "PLAY DIGITAL";

    /** Nombre amistoso con el que esta TV se anuncia por mDNS. */
    public static String defaultTvName() {
        // For example, MODEL " ABC-1 " is announced as "PLAY DIGITAL · ABC-1". A missing or blank
        // model is announced as the bare prefix.
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (model.isEmpty()) return SERVICE_NAME_PREFIX;
        return SERVICE_NAME_PREFIX + " · " + sanitizeName(model);
    }

    /** Nombre amistoso con el que esta app (lado teléfono) se identifica ante la TV. */
    public static String defaultPhoneName() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String d = Build.MODEL == null ? "" : Build.MODEL.trim();
        // trim() drops the joining space when one part is blank, so an empty manufacturer yields
        // just the model.
        String full = (m + " " + d).trim();
        return full.isEmpty() ? "Teléfono" : sanitizeName(full);
    }

    public static String sanitizeName(String s) {
        // CR, LF and tab become spaces so the name stays on one line inside a message.
        String clean = s.replaceAll("[\\r\\n\\t]", " ").trim();
        // The name is cut at 40 chars and then trimmed again, so a cut that ends on a space leaves
        // fewer than 40.
        if (clean.length() > 40) clean = clean.substring(0, 40).trim();
        return clean;
    }

    // ===== Campos =====
    public static final String K_TYPE   = "t";
    public static final String K_VALUE  = "v";
    public static final String K_NAME   = "name";
    public static final String K_CODE   = "code";
    public static final String K_EMAIL  = "email";
    public static final String K_ORIGIN = "origen";
    public static final String K_TARGET = "target";

    // ===== Tipos de mensaje =====
    public static final String T_WELCOME     = "welcome";
    public static final String T_CLEAR       = "clear";
    public static final String T_NOFIELD     = "nofield";
    public static final String T_CLEAR_INPUT = "clearinput";
    public static final String T_HELLO       = "hello";
    public static final String T_SET         = "set";
    public static final String T_ENTER       = "enter";
    public static final String T_KEY         = "key";
    public static final String T_AUTOLOGIN   = "autologin";
    /** Navegación remota: abre una pantalla nativa de la TV (ver
     *  {@link #nav} y los destinos NAV_*). */
    public static final String T_NAV         = "nav";
    /** Reproducción de un canal desde el teléfono: manda el identificador del
     *  canal a la pantalla principal de la TV. */
    public static final String T_PLAY        = "play";
    /** Casteo de YouPlay desde el teléfono: manda la cola de videos armada en
     *  el teléfono. */
    public static final String T_YT_PLAY     = "ytplay";
    /** Campo del comando {@link #T_YT_PLAY}: índice del video con el que
     *  empieza la cola. */
    public static final String K_IDX         = "idx";
    /** Campos del comando {@link #T_YT_PLAY}. */
    public static final String K_ITEMS   = "items";
    public static final String K_TITLE   = "title";
    public static final String K_SK      = "sk";
    public static final String K_SV      = "sv";
    public static final String K_PG      = "pg";
    public static final String K_HN      = "hn";

    /** Códigos de tecla que el teléfono puede mandar (textuales, no ASCII). */
    public static final String KEY_UP        = "up";
    public static final String KEY_DOWN      = "down";
    public static final String KEY_LEFT      = "left";
    public static final String KEY_RIGHT     = "right";
    public static final String KEY_OK        = "ok";
    public static final String KEY_BACK      = "back";
    public static final String KEY_VOL_UP    = "vol_up";
    public static final String KEY_VOL_DOWN  = "vol_down";

    // ===== Destinos de navegación remota (campo K_TARGET de T_NAV) =====
    /** Abre la pantalla principal de la app. */
    public static final String NAV_HOME            = "home";
    /** Abre YouPlay. */
    public static final String NAV_YOUPLAY         = "youplay";
    /** Busca un término en YouPlay. Campo K_VALUE: el término. */
    public static final String NAV_YOUPLAY_SEARCH  = "youplay_search";
    /** Abre un video puntual de YouPlay. Campo K_VALUE: video_id. */
    public static final String NAV_YOUPLAY_VIDEO   = "youplay_video";
    /** Estados anunciados por la TV en el TXT record mDNS ({@link #TXT_STATE}). */
    public static final String TXT_STATE = "st";
    public static final String STATE_LOGIN = "login";
    public static final String STATE_IDLE  = "idle";

    // ===== Builders =====
    public static String hello(String phoneName) {
        return obj(T_HELLO).putSafe(K_NAME, phoneName).line();
    }

    public static String welcome(String tvName) {
        return obj(T_WELCOME).putSafe(K_NAME, tvName).line();
    }

    public static String set(String text) {
        return obj(T_SET).putSafe(K_VALUE, text).line();
    }

    public static String enter() { return obj(T_ENTER).line(); }

    public static String clear() { return obj(T_CLEAR).line(); }

    public static String noField() { return obj(T_NOFIELD).line(); }

    public static String clearInput() { return obj(T_CLEAR_INPUT).line(); }

    public static String autoLogin(String correo, String origen) {
        return obj(T_AUTOLOGIN).putSafe(K_EMAIL, correo).putSafe(K_ORIGIN, origen).line();
    }

    /** Abre una pantalla nativa de la TV; ver los NAV_* para los destinos. */
    public static String nav(String target) {
        return obj(T_NAV).putSafe(K_TARGET, target).line();
    }

    /** Abre YouPlay y busca {@code term}. */
    public static String youPlaySearch(String term) {
        return obj(T_NAV).putSafe(K_TARGET, NAV_YOUPLAY_SEARCH)
                .putSafe(K_VALUE, term).line();
    }

    /** Abre YouPlay con el video {@code videoId}. */
    public static String youPlayVideo(String videoId) {
        return obj(T_NAV).putSafe(K_TARGET, NAV_YOUPLAY_VIDEO)
                .putSafe(K_VALUE, videoId).line();
    }

    /** Manda la cola de videos armada en el teléfono a la TV para que la
     *  reproduzca. {@code items} viaja como texto tal cual; los campos
     *  opcionales null no se incluyen. */
    public static String ytPlay(String items, int startIdx, String title,
                                 String searchTipo, String searchValor, int pageInicial, boolean hasNext) {
        JSONObject o = new JSONObject();
        try {
            o.put(K_TYPE, T_YT_PLAY);
            // items is stored as a JSON string, not as an array. Any JSON it holds travels escaped
            // and has to be parsed again on the TV.
            o.put(K_ITEMS, items);
            o.put(K_IDX, startIdx);
            // Unlike the Builder-based messages, null optional fields here are left out instead of
            // being sent as "".
            if (title != null) o.put(K_TITLE, title);
            if (searchTipo != null) o.put(K_SK, searchTipo);
            if (searchValor != null) o.put(K_SV, searchValor);
            o.put(K_PG, pageInicial);
            o.put(K_HN, hasNext);
        } catch (JSONException ignored) {}
        return o.toString();
    }

    public static String key(String code) {
        return obj(T_KEY).putSafe(K_CODE, code).line();
    }

    /** Manda un canal (por su id) a la TV para que lo reproduzca en la
     *  pantalla principal; ver {@link #T_PLAY}. */
    public static String playChannel(long idCanal) {
        // The id travels as text. RemoteNavigator.playChannel parses it back and rejects values
        // that are not positive.
        return obj(T_PLAY).putSafe(K_VALUE, String.valueOf(idCanal)).line();
    }

    /** Tipo de un mensaje ya parseado, o "" si no lo trae. */
    public static String typeOf(JSONObject msg) {
        // optString also gives "" when t is absent, and turns a non-string t into its text form.
        return msg.optString(K_TYPE, "");
    }

    private static Builder obj(String type) {
        Builder b = new Builder();
        b.putSafe(K_TYPE, type);
        return b;
    }

    public static String describe(JSONObject o) {
        return String.format(Locale.ROOT, "msg{t=%s}", typeOf(o));
    }

    // ----- builder JSON mínimo, null-safe, sin depender de terceros -----
    private static final class Builder {
        private final JSONObject o = new JSONObject();

        Builder putSafe(String k, String v) {
            // A null value is sent as "", so every field the builder writes is present. Receivers
            // cannot tell null from empty.
            try { o.put(k, v == null ? "" : v); } catch (JSONException ignored) {}
            return this;
        }
        /**
         * toString() without indentation gives a single line with newlines inside values escaped,
         * which keeps one message per line.
         */
        String line() { return o.toString(); }
    }
}
