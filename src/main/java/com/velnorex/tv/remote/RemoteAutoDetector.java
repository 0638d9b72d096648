package com.velnorex.tv.remote;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velnorex.tv.R;
import com.velnorex.tv.core.TvDetection;

import java.util.List;

/**
 * Aviso "¿Usar mi smartphone como control remoto?".
 *
 * Escucha el escáner global ({@link RemoteTvScanner}) y, cuando aparece un TV listo,
 * ofrece abrir el control remoto. Se muestra UNA vez por proceso y tiene cooldown de
 * 72 h si el usuario lo cierra con "No".
 */
public final class RemoteAutoDetector implements RemoteTvScanner.Listener {

    private static final String TAG = "PDRemoteAutoDetect";

    private static final String SP_NAME = "pd_remote_prompt";
    private static final String SP_SUPPRESS_UNTIL = "suppress_until";
    private static final long SUPPRESS_MS = 72L * 60L * 60L * 1000L; // 72 h

    // Una sola vez por proceso, aunque se recree la Activity.
    private static boolean shownThisProcess = false;

    private final Activity activity;
    private AlertDialog dialog;
    private ObjectAnimator pulse;
    private boolean active = false;

    public RemoteAutoDetector(Activity activity) {
        this.activity = activity;
    }

    /** Empieza a escuchar el escáner global. */
    public void start() {
        if (active || shownThisProcess) return;
        if (TvDetection.isTvMode(activity)) return; // en modo TV no se muestra este aviso
        if (isSuppressed()) return;
        active = true;
        RemoteTvScanner.get().addListener(this);

        // Si ya hay un TV encontrado en la red, salta de una (onTvFound ya filtra
        // login / aviso en pantalla).
        List<RemoteDiscovery.Tv> cur = RemoteTvScanner.get().currentTvs();
        if (!cur.isEmpty()) onTvFound(cur.get(0));
    }

    /** Deja de escuchar y cierra el diálogo (idempotente). */
    public void stop() {
        active = false;
        RemoteTvScanner.get().removeListener(this);
        if (pulse != null) { pulse.cancel(); pulse = null; }
        if (dialog != null) {
            try { if (dialog.isShowing()) dialog.dismiss(); } catch (Throwable ignored) {}
            dialog = null;
        }
    }

    @Override public void onTvFound(RemoteDiscovery.Tv tv) {
        if (!active || shownThisProcess || activity.isFinishing()) return;
        if (tv.needsLogin) return; // el TV aún no tiene sesión
        // No mostrar si ya hay otro aviso en pantalla.
        if (RemoteTvScanner.isPromptShowing()) return;
        shownThisProcess = true;       // se muestra una vez por proceso
        active = false;
        RemoteTvScanner.get().removeListener(this);
        showPrompt(pickPreferred(tv));
    }

    /** Si el último TV usado sigue encontrado, ofrecer ese; si no, el que avisó. */
    private RemoteDiscovery.Tv pickPreferred(RemoteDiscovery.Tv fallback) {
        String lastName = RemotePrefs.lastName(activity);
        if (lastName != null) {
            for (RemoteDiscovery.Tv t : RemoteTvScanner.get().currentTvs()) {
                if (lastName.equals(t.name) && !t.needsLogin) return t;
            }
        }
        return fallback;
    }

    private void showPrompt(RemoteDiscovery.Tv tv) {
        try {
            View v = LayoutInflater.from(activity).inflate(R.layout.dialog_remote_found, null, false);
            TextView sub = v.findViewById(R.id.remote_found_subtitle);
            Button yes = v.findViewById(R.id.remote_found_yes);
            Button no = v.findViewById(R.id.remote_found_no);
            sub.setText(activity.getString(R.string.remote_found_subtitle, tv.name));

            dialog = new AlertDialog.Builder(activity)
                    .setView(v)
                    .setCancelable(true)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            yes.setOnClickListener(x -> {
                stopPulse();
                try { dialog.dismiss(); } catch (Throwable ignored) {}
                openRemote(tv);
            });
            no.setOnClickListener(x -> {
                suppress();
                stopPulse();
                try { dialog.dismiss(); } catch (Throwable ignored) {}
            });
            dialog.setOnDismissListener(d -> {
                RemoteTvScanner.setPromptShowing(false);
                stopPulse();
            });

            RemoteTvScanner.setPromptShowing(true);
            dialog.show();
            startPulse(yes); // latido hasta que el usuario responda
        } catch (Throwable ex) {
            Log.w(TAG, "No se pudo mostrar el aviso: " + ex.getMessage());
        }
    }

    private void openRemote(RemoteDiscovery.Tv tv) {
        try {
            Intent i = new Intent(activity, RemoteKeyboardActivity.class);
            i.putExtra("pd.remote.host", tv.host);
            i.putExtra("pd.remote.port", tv.port);
            i.putExtra("pd.remote.name", tv.name);
            activity.startActivity(i);
        } catch (Throwable ex) {
            Log.w(TAG, "No se pudo abrir el control: " + ex.getMessage());
        }
    }

    private void startPulse(View target) {
        try {
            PropertyValuesHolder sx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.06f);
            PropertyValuesHolder sy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.06f);
            pulse = ObjectAnimator.ofPropertyValuesHolder(target, sx, sy);
            pulse.setDuration(700);
            pulse.setRepeatCount(ObjectAnimator.INFINITE);
            pulse.setRepeatMode(ObjectAnimator.REVERSE);
            pulse.start();
        } catch (Throwable ignored) {}
    }

    private void stopPulse() {
        if (pulse != null) {
            try { pulse.cancel(); } catch (Throwable ignored) {}
            pulse = null;
        }
    }

    private boolean isSuppressed() {
        SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return System.currentTimeMillis() < sp.getLong(SP_SUPPRESS_UNTIL, 0L);
    }

    private void suppress() {
        try {
            SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            sp.edit().putLong(SP_SUPPRESS_UNTIL, System.currentTimeMillis() + SUPPRESS_MS).apply();
        } catch (Throwable ignored) {}
    }

    @Override public void onTvLost(String serviceName) {}
}
