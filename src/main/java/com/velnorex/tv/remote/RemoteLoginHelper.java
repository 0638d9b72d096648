/*
 * Watches the shared TV scanner and, when a discovered TV advertises that it needs login, shows a
 * non-cancelable yes/no dialog over the current activity. start() subscribes and checks TVs
 * already known; scanner callbacks then open or close the dialog, and stop() unsubscribes and
 * closes it. The scanner's prompt flag keeps a second prompt from opening while one is showing,
 * and a set of TV names the user refused stops the dialog from reopening until that TV leaves the
 * login state or disappears. Yes sends the stored email and device id to the TV through
 * RemoteCaster or, lacking them, opens RemoteKeyboardActivity for that TV.
 */
package com.velnorex.tv.remote;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velnorex.tv.PreferencesManager;
import com.velnorex.tv.R;
import com.velnorex.tv.core.EventoPushDispatcher;

import java.util.HashSet;
import java.util.Set;

/**
 * Aviso "Sí / no" que se muestra cuando el {@link RemoteTvScanner} detecta un TV esperando
 * login. "Sí" intenta el auto-login del TV o, si no hay datos guardados, abre el teclado.
 */
public final class RemoteLoginHelper implements RemoteTvScanner.Listener {

    private static final String TAG = "PDRemoteLoginHelper";

    private final Context appCtx;
    /**
     * Names of TVs the user answered no for; a name leaves the set when its TV is reported without
     * the login flag or is lost, so a later login request can prompt again.
     */
    private final Set<String> dismissed = new HashSet<>();
    private AlertDialog dialog;
    /**
     * Name of the TV the open dialog is about, or null; used to close the dialog when that TV
     * changes state.
     */
    private String showingFor;
    private ObjectAnimator pulse;

    public RemoteLoginHelper(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
    }

    public void start() {
        RemoteTvScanner.get().addListener(this);
        // Callbacks only report later changes, so TVs found before start() are checked here.
        recheck(); // ¿ya hay un TV conocido esperando login?
    }

    public void stop() {
        RemoteTvScanner.get().removeListener(this);
        dismiss();
    }

    /** Cierra el aviso si está abierto. */
    public void dismissDialog() { dismiss(); }

    /** Re-chequea la lista actual y muestra el aviso si hay un TV esperando login. */
    public void recheck() {
        for (RemoteDiscovery.Tv t : RemoteTvScanner.get().currentTvs()) {
            // Only the first TV that needs login and was not refused gets a prompt.
            if (t.needsLogin && !dismissed.contains(t.name)) { maybeShow(t); return; }
        }
    }

    @Override public void onTvFound(RemoteDiscovery.Tv tv) {
        if (tv.needsLogin) maybeShow(tv);
        else {
            // A TV reported without the login flag clears any refusal and closes a dialog shown
            // for it.
            dismissed.remove(tv.name);
            if (tv.name.equals(showingFor)) dismiss();
        }
    }

    @Override public void onTvLost(String name) {
        dismissed.remove(name);
        if (name.equals(showingFor)) dismiss();
    }

    private void maybeShow(RemoteDiscovery.Tv tv) {
        // The flag lives in the scanner, so it also covers prompts opened by other code that sets
        // it.
        if (RemoteTvScanner.isPromptShowing()) return; // ya hay un aviso (este u otro)
        Activity act = EventoPushDispatcher.getCurrentActivity();
        if (act == null) return;
        if (act instanceof RemoteKeyboardActivity) return;
        if (!isAllowedScreen(act)) return;            // no en login real/update/etc.
        if (dismissed.contains(tv.name)) return;      // ya lo cerraste: no lo reabras solo
        showDialog(act, tv);
    }

    private static boolean isAllowedScreen(Activity a) {
        // No sobre login, splash, bienvenida, actualización forzada ni desfase de fecha.
        switch (a.getClass().getSimpleName()) {
            case "LoginActivity":
            case "SplashActivity":
            case "WelcomeTourActivity":
            case "ForceUpdateActivity":
            case "DateMismatchActivity":
                return false;
            default:
                return true;
        }
    }

    private void showDialog(Activity act, RemoteDiscovery.Tv tv) {
        try {
            LayoutInflater inf = LayoutInflater.from(act);
            View view = inf.inflate(R.layout.dialog_remote_found, null, false);
            TextView title = view.findViewById(R.id.remote_found_title);
            TextView subtitle = view.findViewById(R.id.remote_found_subtitle);
            Button yes = view.findViewById(R.id.remote_found_yes);
            Button no = view.findViewById(R.id.remote_found_no);

            if (title != null) title.setText(R.string.remote_login_alert_title);
            if (subtitle != null) subtitle.setText(act.getString(R.string.remote_login_alert_subtitle, tv.name));
            if (yes != null) yes.setText(R.string.remote_login_alert_yes);

            // Not cancelable, so back or an outside tap cannot close it; only the buttons or
            // dismiss() do.
            dialog = new AlertDialog.Builder(act).setView(view).setCancelable(false).create();
            Window w = dialog.getWindow();
            // Transparent window background so only the inflated layout is visible.
            if (w != null) w.setBackgroundDrawable(new ColorDrawable(0x00000000));

            showingFor = tv.name;
            // Set before the dialog is shown; the dismiss listener below clears it again.
            RemoteTvScanner.setPromptShowing(true);

            // cleanup() closes the dialog first; the activity and tv captured here are still used
            // afterwards.
            if (yes != null) yes.setOnClickListener(v -> { cleanup(); autoLogin(act, tv); });
            // Refusing records the name so maybeShow and recheck skip this TV until it leaves the
            // login state.
            if (no != null) no.setOnClickListener(v -> { dismissed.add(tv.name); cleanup(); });

            // Runs however the dialog closes, resetting the shared flag, showingFor and the pulse.
            dialog.setOnDismissListener(d -> {
                RemoteTvScanner.setPromptShowing(false);
                showingFor = null;
                stopPulse();
            });
            dialog.show();
            if (yes != null) startPulse(yes);
        } catch (Throwable t) {
            // If inflating or showing fails, the flag is released so later prompts are not
            // blocked.
            RemoteTvScanner.setPromptShowing(false);
            Log.w(TAG, "No se pudo mostrar el aviso de login: " + t.getMessage());
        }
    }

    /** "Sí": si hay email+deviceId guardados, mándalos al TV para que inicie sesión sola;
     *  si no, abre el teclado remoto. */
    private void autoLogin(Activity act, RemoteDiscovery.Tv tv) {
        PreferencesManager prefs = new PreferencesManager(appCtx);
        String email = prefs.getUserEmail();
        String devId = prefs.getDeviceID();
        // Both values must be non-empty; for example a stored email with an empty device id falls
        // through to the keyboard.
        if (email != null && !email.isEmpty() && devId != null && !devId.isEmpty()) {
            RemoteCaster.autoLogin(tv.host, tv.port, email, devId);
            Toast.makeText(appCtx, appCtx.getString(R.string.remote_login_alert_sent, tv.name),
                    Toast.LENGTH_SHORT).show();
        } else {
            openKeyboard(act, tv);
        }
    }

    private void openKeyboard(Activity act, RemoteDiscovery.Tv tv) {
        try {
            Intent i = new Intent(act, RemoteKeyboardActivity.class);
            // The keyboard screen gets the TV's host, port and name so it can connect by itself.
            i.putExtra("pd.remote.host", tv.host);
            i.putExtra("pd.remote.port", tv.port);
            i.putExtra("pd.remote.name", tv.name);
            act.startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo abrir el teclado: " + t.getMessage());
        }
    }

    private void cleanup() { stopPulse(); dismiss(); }

    private void dismiss() {
        if (dialog != null) {
            try { if (dialog.isShowing()) dialog.dismiss(); } catch (Throwable ignored) {}
            dialog = null;
            // Resets the flag and showingFor directly as well as through the dismiss listener, so
            // they are cleared even when the dialog was no longer showing.
            RemoteTvScanner.setPromptShowing(false);
            showingFor = null;
        }
    }

    private void startPulse(View v) {
        // Cancels any earlier animator so two never run on the same button.
        stopPulse();
        try {
            PropertyValuesHolder sx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f);
            PropertyValuesHolder sy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f);
            // Scales the button between 100% and 106%; with REVERSE and INFINITE each 700 ms grow
            // is followed by a 700 ms shrink, a 1.4 s pulse that lasts until stopPulse().
            pulse = ObjectAnimator.ofPropertyValuesHolder(v, sx, sy);
            pulse.setDuration(700);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.start();
        } catch (Throwable ignored) {}
    }

    private void stopPulse() {
        if (pulse != null) {
            try { pulse.cancel(); } catch (Throwable ignored) {}
            pulse = null;
        }
    }
}
