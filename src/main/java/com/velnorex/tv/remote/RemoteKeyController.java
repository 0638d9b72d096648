package com.velnorex.tv.remote;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.EventoPushDispatcher;

import java.util.ArrayList;

/**
 * Aplica una tecla del mando remoto a la Activity en primer plano.
 *
 * Qué hace cada tecla:
 *   - ok / back: se inyectan como eventos (DOWN + UP) al decor del diálogo activo o,
 *     si no hay, a la Activity en primer plano.
 *   - up / down / left / right: se inyectan como eventos D-pad; si nadie los consume,
 *     se mueve el foco a mano por dirección.
 *   - vol_up / vol_down: ajustan el volumen del dispositivo (AudioManager).
 */
public final class RemoteKeyController {

    private static final String TAG = "PDRemoteKey";

    private RemoteKeyController() {}

    /**
     * Aplica la tecla. Devuelve true si se pudo.
     */
    public static boolean handle(Context ctx, String key) {
        switch (key) {
            case "ok": return dispatch(KeyEvent.KEYCODE_DPAD_CENTER);
            case "back": return dispatch(KeyEvent.KEYCODE_BACK);
            case "left": return dpad(KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT);
            case "right": return dpad(KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);
            case "up": return dpad(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP);
            case "down": return dpad(KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN);
            case "vol_up": return volume(ctx, AudioManager.ADJUST_RAISE);
            case "vol_down": return volume(ctx, AudioManager.ADJUST_LOWER);
            default:
                Log.w(TAG, "Código de tecla desconocido: " + key);
                return false;
        }
    }

    /** Mueve el FOCO con el D-pad.
     *
     *  Ruta principal: inyectar el evento D-pad (down+up) en el decor del diálogo activo
     *  o en la Activity y dejar que Android navegue el foco.
     *
     *  Fallback (solo si el DOWN no fue consumido): buscar el destino por dirección y
     *  pedir el foco. */
    private static boolean dpad(int keyCode, int fwd) {
        Activity a = EventoPushDispatcher.getCurrentActivity();
        if (a == null) return false;
        final View root = DialogFocus.activeDialogDecor();
        boolean moved = false;
        // 1) Ruta principal: dejar que Android navegue el foco.
        try {
            final long now = SystemClock.uptimeMillis();
            final KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
            final KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0);
            boolean foco;
            if (root != null) {
                foco = root.dispatchKeyEvent(down);
                root.dispatchKeyEvent(up);
            } else {
                foco = a.dispatchKeyEvent(down);
                a.dispatchKeyEvent(up);
            }
            // 2) Si el DOWN fue consumido, no mover de nuevo.
            if (foco) moved = true;
        } catch (Throwable t) {
            Log.w(TAG, "dispatch flecha falló: " + t.getMessage());
        }
        if (moved) return true;
        // Fallback: nadie consumió la tecla → navegación a mano por dirección.
        return moveFocus(a, root, fwd);
    }

    /** Mueve el foco con focusSearch; si no hay destino, al primer enfocable.
     *  True solo si se pudo pedir el foco. */
    private static boolean moveFocus(Activity a, View root, int fwd) {
        try {
            View current;
            if (root != null) {
                current = root.findFocus();
            } else {
                Window w = a.getWindow();
                root = (w != null) ? w.getDecorView() : null;
                current = a.getCurrentFocus();
                if (current == null && root != null) current = root.findFocus();
            }
            View next = (current != null) ? current.focusSearch(fwd) : null;
            if (next == null) {
                View first = firstFocusable(root, fwd);
                if (first != null) next = first;
            }
            if (next != null) return next.requestFocus(fwd);
        } catch (Throwable t) {
            Log.w(TAG, "moveFocus falló: " + t.getMessage());
        }
        return false;
    }

    /** Primer elemento enfocable y visible del árbol. */
    private static View firstFocusable(View root, int dir) {
        if (!(root instanceof ViewGroup)) return null;
        try {
            ArrayList<View> out = new ArrayList<>();
            root.addFocusables(out, dir, View.FOCUSABLES_ALL);
            for (View v : out) {
                if (v != null && v.isFocusable() && v.getVisibility() == View.VISIBLE) return v;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Inyecta un evento (DOWN + UP) al decor del diálogo activo o a la Activity en
     *  primer plano. True si se mandó. */
    private static boolean dispatch(int keyCode) {
        Activity a = EventoPushDispatcher.getCurrentActivity();
        if (a == null) return false;
        // Decor del diálogo activo; si no hay diálogo, cae a la Activity.
        final View root = DialogFocus.activeDialogDecor();
        try {
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
            KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0);
            if (root != null) {
                root.dispatchKeyEvent(down);
                root.dispatchKeyEvent(up);
            } else {
                a.dispatchKeyEvent(down);
                a.dispatchKeyEvent(up);
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "dispatch falló: " + t.getMessage());
            return false;
        }
    }

    /** Ajusta el volumen del dispositivo. True si se pudo. */
    private static boolean volume(Context ctx, int direction) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "volume falló: " + t.getMessage());
            return false;
        }
    }
}
