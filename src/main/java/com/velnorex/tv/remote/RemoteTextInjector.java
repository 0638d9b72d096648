package com.velnorex.tv.remote;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.velnorex.tv.core.EventoPushDispatcher;

/**
 * Inyecta el texto que manda el teléfono en el campo que tenga el foco en la
 * Activity en primer plano, o en el {@link TextTarget} registrado si hay uno.
 * No conoce campos ni IDs, sólo el widget focuseado.
 */
public final class RemoteTextInjector {

    private static final String TAG = "PDRemoteInjector";

    private RemoteTextInjector() {}

    /** Setea el texto completo del campo focuseado (reemplaza). */
    public static boolean setText(String text) {
        if (text == null) text = "";
        // The volatile field is read once, so the null check and the call use the same target even
        // if another thread changes it.
        TextTarget target = RemoteTextInjector.target;
        // A registered target takes over completely, and the focused field is left untouched.
        if (target != null) {
            target.onRemoteSetText(text);
            return true;
        }
        EditText et = focusedEditText();
        if (et == null) return false;
        try {
            et.setText(text);
            // Places the cursor after the new text.
            et.setSelection(text.length());
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setText falló: " + t.getMessage());
            return false;
        }
    }

    /** Borra el campo focuseado. */
    public static boolean clear() {
        TextTarget target = RemoteTextInjector.target;
        if (target != null) {
            target.onRemoteClear();
            return true;
        }
        // Without a target, clearing is the same as setting "".
        return setText("");
    }

    /** Manda Enter al campo focuseado (KEYCODE_ENTER / ImeAction). */
    public static boolean enter() {
        TextTarget target = RemoteTextInjector.target;
        if (target != null) {
            target.onRemoteEnter();
            return true;
        }
        EditText et = focusedEditText();
        if (et == null) return false;
        try {
            // Enter como tecla: KEYCODE_ENTER down/up sobre el campo focuseado.
            long t = SystemClock.uptimeMillis();
            et.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_ENTER, 0));
            et.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_ENTER, 0));
        } catch (Throwable t) {
            Log.w(TAG, "enter falló: " + t.getMessage());
        }
        // Respaldo por ImeAction: si no es IME_ACTION_NONE/UNSPECIFIED, también
        // lo disparamos.
        try {
            // IME_MASK_ACTION strips the flag bits and leaves only the action id.
            int action = et.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            if (action != EditorInfo.IME_ACTION_UNSPECIFIED
                    && action != EditorInfo.IME_ACTION_NONE) {
                // This runs after the key events as well, so a field may react to both.
                et.onEditorAction(action);
            }
        } catch (Throwable ignored) {}
        // Returns true once a focused field exists, even if dispatching the key threw.
        return true;
    }

    /** ¿Hay un campo editable focuseado en la Activity foreground? */
    public static boolean hasFocusedField() {
        return focusedEditText() != null;
    }

    private static EditText focusedEditText() {
        Activity act = EventoPushDispatcher.getCurrentActivity();
        if (act == null) return null;
        View focused = act.getCurrentFocus();
        // Only an EditText counts. Any other focused view is treated as no field.
        if (focused instanceof EditText) return (EditText) focused;
        return null;
    }

    /** Texto actual del campo focuseado, o null si no hay campo focuseado. */
    public static String currentText() {
        // Ignores any registered target and reads only the focused EditText.
        EditText et = focusedEditText();
        if (et == null) return null;
        Editable e = et.getText();
        // A null Editable is reported as "", so that null keeps meaning "no focused field".
        return e == null ? "" : e.toString();
    }

    @Override public String toString() { return "RemoteTextInjector"; }

    /** Destino opcional que recibe el texto del control en lugar del campo
     *  focuseado. */
    public interface TextTarget {
        void onRemoteSetText(String text);
        void onRemoteClear();
        void onRemoteEnter();
    }

    private static volatile TextTarget target;

    /** Registra un destino editable; pasá null para volver al focus en EditText. */
    public static void setTextTarget(TextTarget t) {
        target = t;
    }
}
