/*
 * Encrypts and decrypts strings with AES and hands callbacks to the UI thread. The key and IV are
 * built by hashing Base64-decoded constants, and encrypt and decrypt each rebuild them on every
 * call. Both return null on any exception instead of throwing, so callers must check for null.
 * setActivity stores a static Activity that runOnUi prefers for posting work; otherwise the work
 * goes to AppExecutors.main.
 */
package com.velnorex.tv;

import android.app.Activity;
import android.util.Base64;

import com.velnorex.tv.core.AppExecutors;

import java.util.Objects;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {

    /**
     * llavesListas returns this constant, so it always reports true.
     */
    private static final boolean KEYS_READY = true;

    private static final String KEY_SOURCE = "OTg0NzQxNjk5NDc4NTI0";
    private static final String IV_SOURCE = "QUFBX0FBQkJCX0JNTV9NTU1fU1RSSU5HX0JZVEU=";
    private static final String TRANSFORMATION_SOURCE = "QUVTL0NCQy9QS0NTNVBhZGRpbmc=";

    /**
     * Shared by setActivity and runOnUi, and held as a strong static reference until setActivity
     * replaces it.
     */
    private static Activity currentActivity;

    public interface Callback {
        void onSuccess();
        void onError(Exception e);
    }

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Only onSuccess is ever invoked here, never onError, and a null callback does nothing.
     */
    public static void runSafely(Callback callback) {
        if (callback == null) {
            return;
        }
        Objects.requireNonNull(callback);
        runOnUi(callback::onSuccess);
    }

    public static String decrypt(String src) {
        // Null, empty or whitespace-only input returns null without touching the cipher.
        if (src == null || src.trim().isEmpty()) return null;
        try {
            String iv = decodeConstant(IV_SOURCE);
            String keyString = decodeConstant(KEY_SOURCE);
            String transformation = decodeConstant(TRANSFORMATION_SOURCE);

            // IV = MD5 de la fuente del IV; clave = SHA-256 de la fuente de la clave.
            byte[] ivBytes = md5(iv.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = sha256(keyString.getBytes(StandardCharsets.UTF_8));

            // SHA-256 gives 32 bytes, so AES runs with a 256-bit key, and MD5 gives 16 bytes,
            // which matches the AES block size the IV needs.
            SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec newIv = new IvParameterSpec(ivBytes);

            // The input must be Base64 without line breaks, the same format encrypt produces, so a
            // string passed through encrypt and then decrypt comes back unchanged.
            byte[] encrypted = Base64.decode(src, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, newKey, newIv);
            byte[] decrypted = cipher.doFinal(encrypted);

            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encrypt(String src) {
        // Unlike decrypt, an empty string is accepted and encrypted.
        if (src == null) return null;
        try {
            String iv = decodeConstant(IV_SOURCE);
            String keyString = decodeConstant(KEY_SOURCE);
            String transformation = decodeConstant(TRANSFORMATION_SOURCE);

            byte[] ivBytes = md5(iv.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = sha256(keyString.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec newIv = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, newKey, newIv);
            byte[] encrypted = cipher.doFinal(src.getBytes(StandardCharsets.UTF_8));

            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean llavesListas() {
        return KEYS_READY;
    }

    private static String decodeConstant(String encoded) {
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] md5(byte[] input) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return md.digest(input);
    }

    private static byte[] sha256(byte[] input) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(input);
    }

    private static void runOnUi(Runnable action) {
        if (action == null) {
            return;
        }
        Activity activity = currentActivity;
        // A finishing or destroyed Activity is skipped, so the action falls back to the main
        // executor rather than posting to a dead screen.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(action);
            return;
        }
        AppExecutors.main(action);
    }
}
