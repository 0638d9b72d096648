package com.velnorex.tv.drm;

import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * ClearKey local para ExoPlayer: con el kid y la key de un stream (hex, 16 bytes cada uno)
 * arma un DefaultDrmSessionManager cuya licencia se responde localmente, sin servidor.
 *
 * <p>Un stream sin kid ni key no usa DRM (null). Una clave incompleta o mal formada no se
 * puede usar: {@link InvalidClearKeyException}.
 */
public final class ClearKeyProvider {

    private static final Pattern HEX_16_BYTES = Pattern.compile("[0-9a-f]{32}");

    private ClearKeyProvider() {}

    /**
     * @return el session manager ClearKey, o null si el stream no trae kid ni key.
     * @throws InvalidClearKeyException si falta uno de los dos o no son 32 dígitos hex.
     */
    public static DefaultDrmSessionManager drmSessionManager(String kid, String key)
            throws InvalidClearKeyException {
        String k = normalize(kid);
        String v = normalize(key);
        if (k.isEmpty() && v.isEmpty()) return null;
        if (!HEX_16_BYTES.matcher(k).matches() || !HEX_16_BYTES.matcher(v).matches()) {
            throw new InvalidClearKeyException("ClearKey inválida (kid/key deben ser 32 hex)");
        }
        byte[] license = licenseResponse(k, v);
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(new LocalMediaDrmCallback(license));
    }

    /** Los guiones de un kid en forma de UUID se ignoran; el hex se compara en minúsculas. */
    private static String normalize(String hex) {
        return hex == null ? "" : hex.trim().replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Respuesta de licencia ClearKey (JSON Web Key Set) con kid y key en base64url sin padding,
     * como la espera el CDM de ClearKey.
     */
    private static byte[] licenseResponse(String kidHex, String keyHex) {
        try {
            JSONObject jwk = new JSONObject()
                    .put("kty", "oct")
                    .put("kid", base64Url(kidHex))
                    .put("k", base64Url(keyHex));
            return new JSONObject()
                    .put("keys", new JSONArray().put(jwk))
                    .put("type", "temporary")
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // Solo se ponen strings: no puede fallar.
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** La clave ClearKey del stream falta en parte o no tiene el formato esperado. */
    public static final class InvalidClearKeyException extends Exception {
        public InvalidClearKeyException(String message) {
            super(message);
        }
    }
}
