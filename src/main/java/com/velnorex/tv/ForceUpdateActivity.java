package com.velnorex.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorex.tv.core.ForcedUpdateGate;

/**
 * Pantalla de actualización obligatoria: la app no sigue hasta instalar el APK indicado.
 * Atrás cierra la app en vez de volver a la pantalla bloqueada.
 */
public class ForceUpdateActivity extends AppCompatActivity {

    public static final String EXTRA_APK_URL = "apk_url";

    private String apkUrl;
    private TextView tvStatus;

    /** Abre la pantalla en una tarea nueva, sin dejar atrás la que quedó bloqueada. */
    public static void start(Activity activity, String apkUrl) {
        Intent intent = new Intent(activity, ForceUpdateActivity.class)
                .putExtra(EXTRA_APK_URL, apkUrl)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        apkUrl = getIntent().getStringExtra(EXTRA_APK_URL);
        // Opened from the launcher history or an old notification: the stored requirement.
        if (apkUrl == null || apkUrl.trim().isEmpty()) apkUrl = ForcedUpdateGate.requiredApkUrl(this);

        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvMessage = findViewById(R.id.tv_message);
        tvStatus = findViewById(R.id.tv_status);
        Button btnUpdate = findViewById(R.id.btn_retry);

        tvTitle.setText("Actualización requerida");
        tvMessage.setText("Esta versión de " + getString(R.string.app_name)
                + " ya no está disponible. Instalá la nueva versión para seguir viendo tus canales.");
        btnUpdate.setEnabled(apkUrl != null);
        btnUpdate.setOnClickListener(v -> descargar());
        btnUpdate.requestFocus();
    }

    /** El sistema (navegador / gestor de descargas) baja el APK y abre el instalador. */
    private void descargar() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            tvStatus.setText("Descargando la actualización… Al terminar, abrila para instalarla.");
        } catch (ActivityNotFoundException e) {
            tvStatus.setText("No hay una app para descargar la actualización. Descargala desde:\n" + apkUrl);
        }
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
