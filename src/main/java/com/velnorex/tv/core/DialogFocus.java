package com.velnorex.tv.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manejo de foco compartido para diálogos: registra las ventanas de diálogo que se muestran
 * (para que el mando remoto inyecte teclas en el diálogo activo) y, en TV, deja el foco en un
 * botón al mostrarse.
 */
public final class DialogFocus {

    private static final List<WeakReference<Window>> WINDOWS = new ArrayList<>();

    private DialogFocus() {}

    /** Prepara el diálogo para TV: al mostrarse se registra y el foco va a un botón. */
    public static void applyTv(Dialog dialog) {
        if (dialog == null) return;
        dialog.setOnShowListener(d -> {
            register(dialog.getWindow());
            if (!TvDetection.isTvMode(dialog.getContext())) return;
            View target = findButton(dialog, DialogInterface.BUTTON_POSITIVE);
            if (target == null) target = findButton(dialog, DialogInterface.BUTTON_NEGATIVE);
            if (target != null) target.requestFocus();
        });
    }

    /** Registra la ventana de un diálogo visible. */
    public static synchronized void register(Window window) {
        if (window == null) return;
        Iterator<WeakReference<Window>> it = WINDOWS.iterator();
        while (it.hasNext()) {
            Window w = it.next().get();
            if (w == null || w == window) it.remove();
        }
        WINDOWS.add(new WeakReference<>(window));
    }

    /**
     * Decor del último diálogo registrado que sigue en pantalla sobre la Activity en primer
     * plano, o null si no hay.
     */
    public static synchronized View activeDialogDecor() {
        Activity current = EventoPushDispatcher.getCurrentActivity();
        for (int i = WINDOWS.size() - 1; i >= 0; i--) {
            Window w = WINDOWS.get(i).get();
            View decor = w != null ? w.peekDecorView() : null;
            if (decor == null || !decor.isAttachedToWindow() || !decor.isShown()) {
                WINDOWS.remove(i);
                continue;
            }
            // Un diálogo de otra Activity (en el fondo) no recibe las teclas.
            if (current != null && ownerOf(w) == current) return decor;
        }
        return null;
    }

    private static Activity ownerOf(Window w) {
        Context c = w.getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static View findButton(Dialog dialog, int which) {
        Button b = null;
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            b = ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        } else if (dialog instanceof android.app.AlertDialog) {
            b = ((android.app.AlertDialog) dialog).getButton(which);
        }
        return b != null && b.getVisibility() == View.VISIBLE ? b : null;
    }
}
