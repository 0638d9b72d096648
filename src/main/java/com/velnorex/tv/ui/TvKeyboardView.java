package com.velnorex.tv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.velnorex.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Teclado en pantalla para escribir con el control remoto (D-pad + OK) en el login de TV.
 * Las teclas vienen del layout tv_keyboard: las de texto mandan su texto; las de acción se
 * marcan con tag "shift" (mayúsculas), "del" (borrar) y "done" (siguiente / enviar).
 */
public class TvKeyboardView extends LinearLayout {

    public interface Listener {
        void onChar(String s);
        void onDelete();
        void onDone();
    }

    private static final String TAG_SHIFT = "shift";
    private static final String TAG_DEL = "del";
    private static final String TAG_DONE = "done";

    private final List<Button> keys = new ArrayList<>();
    private Listener listener;
    private boolean upperCase = false;

    public TvKeyboardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.tv_keyboard, this, true);
        collectKeys(this);
        for (Button key : keys) {
            key.setOnClickListener(this::onKey);
        }
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /** Pone el foco en la primera tecla (arriba a la izquierda). */
    public void focusFirstKey() {
        if (!keys.isEmpty()) keys.get(0).requestFocus();
    }

    private void collectKeys(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) keys.add((Button) child);
            else if (child instanceof ViewGroup) collectKeys((ViewGroup) child);
        }
    }

    private void onKey(View v) {
        Object tag = v.getTag();
        if (TAG_SHIFT.equals(tag)) {
            upperCase = !upperCase;
            for (Button key : keys) {
                if (key.getTag() == null && key.getText().length() == 1
                        && Character.isLetter(key.getText().charAt(0))) {
                    String t = key.getText().toString();
                    key.setText(upperCase ? t.toUpperCase(Locale.ROOT) : t.toLowerCase(Locale.ROOT));
                }
            }
            return;
        }
        if (listener == null) return;
        if (TAG_DEL.equals(tag)) {
            listener.onDelete();
        } else if (TAG_DONE.equals(tag)) {
            listener.onDone();
        } else {
            listener.onChar(((Button) v).getText().toString());
        }
    }
}
