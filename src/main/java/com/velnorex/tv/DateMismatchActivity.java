package com.velnorex.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.core.ServerTimeChecker;

import java.util.Locale;

/**
 * Pantalla fullscreen que bloquea la app cuando la fecha del dispositivo
 * no coincide con la del servidor.
 *
 * <h2>Flujo</h2>
 * 1. El user toca "Ir a ajustes" → {@code Settings.ACTION_DATE_SETTINGS}.
 * 2. Cuando vuelve a foreground (onResume), reintenta el chequeo automáticamente.
 * 3. Si la fecha quedó corregida → vuelve a SplashActivity.
 * 4. Si sigue mal → permanece en pantalla.
 */
public class DateMismatchActivity extends Activity {

    private static final String TAG = "DateMismatchActivity";

    /** Key de extra para pasar el drift detectado al layout. */
    public static final String EXTRA_DRIFT_MS = "drift_ms";

    private TextView tvDriftDetail;
    private Button   btnOpenSettings;
    private Button   btnRetry;

    /**
     * NEW_TASK with CLEAR_TASK empties the task, leaving this screen alone in it. It stays in
     * history, so it is still there to check again when the user returns from the settings.
     */
    public static void start(Activity from, long driftMs) {
        Intent i = new Intent(from, DateMismatchActivity.class)
                .putExtra(EXTRA_DRIFT_MS, driftMs)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(i);
        from.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen + pantalla siempre encendida
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Failures setting system UI flags are ignored, so the blocking screen still shows
            // without immersive mode.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } catch (Throwable ignored) {
        }

        setContentView(R.layout.activity_date_mismatch);

        tvDriftDetail   = findViewById(R.id.tv_drift_detail);
        btnOpenSettings = findViewById(R.id.btn_open_settings);
        btnRetry        = findViewById(R.id.btn_retry);

        long drift = getIntent().getLongExtra(EXTRA_DRIFT_MS, 0L);
        // A drift of 0 leaves the layout's own text in place.
        if (drift != 0L) tvDriftDetail.setText(formatDrift(drift));

        btnOpenSettings.setOnClickListener(v -> abrirAjustesFecha());
        btnRetry.setOnClickListener(v -> reintentarVerificacion());

        // Foco inicial en el botón de ajustes
        btnOpenSettings.requestFocus();
    }

    /**
     * Abre la pantalla nativa de configuración de fecha del sistema.
     * Si no existe, abre los ajustes generales; si eso también falla,
     * muestra un Toast con instrucciones manuales.
     */
    private void abrirAjustesFecha() {
        // Intento 1: pantalla específica de fecha
        try {
            // Some devices have no handler for the date screen, which throws
            // ActivityNotFoundException and leads to the general settings.
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Intento 2: ajustes generales del sistema
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            } catch (Throwable t) {
                // Último recurso: instrucciones manuales
                Toast.makeText(getApplicationContext(),
                        "No se pudo abrir la configuración. Hacelo manualmente.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Re-ejecuta el chequeo de hora en background.
     * Si ya volvió OK, cierra esta activity y vuelve al splash.
     */
    private void reintentarVerificacion() {
        // The button stays disabled while a check runs, so repeated presses do not start
        // overlapping checks.
        btnRetry.setEnabled(false);
        btnRetry.setText("VERIFICANDO…");

        // The server check runs off the main thread. Views are touched only inside runOnUiThread.
        AppExecutors.io(() -> {
            ServerTimeChecker.Result result = ServerTimeChecker.check();
            long drift = ServerTimeChecker.getDriftMs();

            runOnUiThread(() -> {
                // The activity may have finished while the check ran, so its views are left alone
                // then.
                if (isFinishing()) return;

                btnRetry.setEnabled(true);
                btnRetry.setText("YA LA CORREGÍ — REINTENTAR");

                // An UNKNOWN result does not keep the user on this screen.
                if (result == ServerTimeChecker.Result.OK
                        || result == ServerTimeChecker.Result.UNKNOWN) {
                    // UNKNOWN cuenta como OK.
                    Log.i(TAG, "Reintento OK (" + result + ") → vuelvo al splash");
                    // Splash starts as a fresh task, and this screen is finished.
                    startActivity(new Intent(this, SplashActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                } else {
                    Log.w(TAG, "Reintento falló — drift sigue: " + drift + "ms");
                    tvDriftDetail.setText(formatDrift(drift));
                    Toast.makeText(getApplicationContext(),
                            "La fecha sigue siendo incorrecta. Revisá los ajustes.",
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Seconds are dropped. 93,780,000 ms gives "1d 2h 3m", and anything under a minute gives "0m".
     * A positive drift reads "atrasado", anything else "adelantado".
     */
    private String formatDrift(long driftMs) {
        long abs = Math.abs(driftMs);
        long dias    = abs / (24L * 60L * 60_000L);
        long horas   = (abs / (60L * 60_000L)) % 24L;
        long minutos = (abs / 60_000L) % 60L;

        StringBuilder sb = new StringBuilder();
        if (dias    > 0) sb.append(dias).append("d ");
        if (horas   > 0) sb.append(horas).append("h ");
        if (minutos > 0 || sb.length() == 0) sb.append(minutos).append("m");

        String direccion = driftMs > 0 ? "atrasado" : "adelantado";
        return String.format(Locale.getDefault(),
                "Tu reloj está %s aproximadamente %s respecto al servidor.",
                direccion, sb.toString().trim());
    }

    // Bloquear el botón atrás: no hay salida posible desde esta pantalla.
    @Override
    public void onBackPressed() {
        // Ignorar completamente.
    }

    /**
     * Returning true consumes the key before the default back handling. Every other key goes to
     * super, so D-pad navigation between the buttons still works.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ignorar BACK y ESCAPE.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // This also runs on the first show, so a check starts right after onCreate as well as on
        // every return from settings.
        super.onResume();
        // Cada vez que el user vuelve a foreground (después de tocar
        // "Ir a ajustes" y corregir la fecha), re-verificar silenciosamente.
        reintentarVerificacion();
    }
}
