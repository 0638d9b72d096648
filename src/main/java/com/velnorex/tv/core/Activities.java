package com.velnorex.tv.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Helpers seguros frente a {@link Activity} en estado terminal (finishing / destroyed).
 *
 * <p>Las operaciones de UI sobre una activity que ya terminó o sobre un
 * {@code FragmentManager} con el estado guardado pueden tirar excepción; estos helpers
 * las evitan o las registran en el log.
 */
public final class Activities {

    private static final String TAG = "Activities";

    private Activities() { }

    /** {@code true} solo si la activity todavía puede recibir operaciones de UI.
     * @param activity activity a chequear.*/
    public static boolean isAlive(Activity activity) {
        // Null counts as not alive, so callers need no separate null check.
        if (activity == null) return false;
        if (activity.isFinishing()) return false;
        return !activity.isDestroyed();
    }

    /**
     * Ejecuta {@code action} en el hilo de UI solo si la activity sigue viva al momento de
     * correr. No falla si la activity ya se fue.
     *
     * @param activity activity asociada.
     * @param action accion a ejecutar.*/
    public static void runOnUiSafe(Activity activity, Runnable action) {
        if (!isAlive(activity)) return;
        activity.runOnUiThread(() -> {
            // Checked again inside the posted runnable, because the activity can finish between
            // posting and running.
            if (!isAlive(activity)) return;
            try {
                action.run();
            } catch (Throwable t) {
                // Exceptions from the action are logged and swallowed, so they never reach the UI
                // thread's looper.
                Log.w(TAG, "runOnUiSafe: " + t.getMessage(), t);
            }
        });
    }

    /**
     * Muestra un {@link DialogFragment} con {@code tag} solo si la activity sigue viva y no hay
     * un dialog con ese tag ya agregado.
     *
     * @param activity activity asociada.
     * @param dialog dialog a mostrar.
     * @param tag Cadena con tag a identificar el dialog.
     */
    public static void showDialogSafe(FragmentActivity activity, DialogFragment dialog, String tag) {
        if (!isAlive(activity)) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        // A fragment already holding this tag blocks a second one, so repeated calls show at most
        // one dialog.
        if (fm.findFragmentByTag(tag) != null) return;
        try {
            if (!fm.isStateSaved()) {
                dialog.show(fm, tag);
            } else {
                // show() tira si el state está guardado (p.ej. post onSaveInstanceState).
                // El add + commitAllowingStateLoss es la alternativa que no crashea.
                fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            // show() can still throw if the state is saved between the check and the call, so the
            // add is retried with the state-loss commit.
            try {
                fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
            } catch (Throwable inner) {
                Log.w(TAG, "showDialogSafe fallback falló", inner);
            }
        } catch (Throwable t) {
            Log.w(TAG, "showDialogSafe: " + t.getMessage(), t);
        }
    }

    /**
     * Muestra un {@link Toast} usando el applicationContext solo si el Context y el mensaje
     * no son nulos. Los errores al mostrarlo se registran en el log.
     * @param ctx Contexto.
     * @param msg Mensaje.
     * @param duration Duración LENGTH_SHORT/LENGTH_LONG.
     */
    public static void safeToast(Context ctx, String msg, int duration) {
        if (ctx == null || msg == null) return;
        try {
            // The application context keeps the toast from referencing an activity that may be
            // finishing.
            Toast.makeText(ctx.getApplicationContext(), msg, duration).show();
        } catch (Throwable t) {
            Log.w(TAG, "safeToast falló: " + t.getMessage());
        }
    }

    public static void safeToast(Context ctx, String msg) {
        safeToast(ctx, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Dismiss defensivo dentro activity.
     * @param activity activity.
     * @param tag string tag.
     */
    public static void dismissDialogSafe(FragmentActivity activity, String tag) {
        if (!isAlive(activity)) return;
        try {
            // A fragment under this tag that is not a DialogFragment makes the cast throw; that is
            // caught and logged below.
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (f != null) {
                // Allowing state loss lets the dismiss go through after onSaveInstanceState.
                f.dismissAllowingStateLoss();
            }
        } catch (Throwable t) {
            Log.w(TAG, "dismissDialogSafe: " + t.getMessage(), t);
        }
    }
}
