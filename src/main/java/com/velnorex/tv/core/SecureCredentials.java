package com.velnorex.tv.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Credenciales de "Recordarme" del login. Se guardan en un archivo de preferencias
 * privado de la app (sandbox de Android), separado de la sesión ("MisPreferencias"),
 * así cerrar sesión no las borra. La contraseña va cifrada (AES-GCM) con una clave del
 * Android Keystore, que no sale del dispositivo; sin Keystore (antes de Android 6) no se
 * recuerda nada.
 */
public final class SecureCredentials {

    private static final String PREFS = "credenciales_recordadas";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PASSWORD_IV = "password_iv";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "credenciales_recordadas";
    private static final String CIPHER = "AES/GCM/NoPadding";

    private SecureCredentials() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isRemembered(Context context) {
        SharedPreferences sp = prefs(context);
        return sp.contains(KEY_EMAIL) && sp.contains(KEY_PASSWORD);
    }

    @Nullable
    public static String email(Context context) {
        return prefs(context).getString(KEY_EMAIL, null);
    }

    /** La contraseña descifrada; null si no hay o no se puede descifrar. */
    @Nullable
    public static String password(Context context) {
        SharedPreferences sp = prefs(context);
        String encrypted = sp.getString(KEY_PASSWORD, null);
        String iv = sp.getString(KEY_PASSWORD_IV, null);
        if (encrypted == null || iv == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Lanza si el Keystore no puede cifrar; entonces no se guarda nada. */
    public static void save(Context context, String email, String password) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        prefs(context).edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(KEY_PASSWORD_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** La clave AES de la app en el Android Keystore; se crea la primera vez. */
    @RequiresApi(Build.VERSION_CODES.M)
    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
