package com.velnorex.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velnorex.tv.core.Activities;
import com.velnorex.tv.core.AdultPinGate;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.EventNotificationPreferences;
import com.velnorex.tv.core.HttpClients;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.remote.RemoteKeyboardActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ajustes: datos de la cuenta que manda MainActivity en los extras, dispositivos con sesión,
 * canales ocultos, PIN, avisos de eventos, control remoto de la TV, test de velocidad y cerrar
 * sesión.
 */
public class AjustesActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "MisPreferencias";
    private static final String URL_SESIONES_ACTIVAS = "http://api.streaming.example/tvapp/apis-protect/sesiones_activas_api.php";
    private static final String URL_ELIMINAR_DEVICE  = "http://api.streaming.example/tvapp/api/eliminar_device.php";
    private static final String URL_SPEEDTEST = "https://fast.com";

    private final OkHttpClient client = HttpClients.shared();
    private PreferencesManager preferencesManager;

    /** Canales visibles del catálogo (los ocultos ya no vienen); llegan por CANAL_TOKEN. */
    private List<Canal> canales = Collections.emptyList();
    private String email;

    private TextView tvBloqueadosSubtitle;
    private TextView tvPinTitle, tvPinSubtitle, tvPinEstado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);
        preferencesManager = new PreferencesManager(this);

        Intent it = getIntent();
        String token = it.getStringExtra("CANAL_TOKEN");
        if (token != null) {
            List<Canal> lista = ChannelStore.get(UUID.fromString(token));
            if (lista != null) canales = lista;
        }
        email = it.getStringExtra("EMAIL_USUARIO");

        ((TextView) findViewById(R.id.tv_correo)).setText(valor(email));
        ((TextView) findViewById(R.id.tv_fecha_creacion)).setText(valor(it.getStringExtra("FECHA_CREACION")));
        ((TextView) findViewById(R.id.tv_fecha_vencimiento)).setText(vencimiento(it.getIntExtra("RESTAN", -1)));
        ((TextView) findViewById(R.id.tv_id_dispositivo)).setText(valor(it.getStringExtra("DEVICE_ID")));
        ((TextView) findViewById(R.id.tv_version)).setText(
                "Versión " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

        tvBloqueadosSubtitle = findViewById(R.id.tv_bloqueados_subtitle);
        tvPinTitle = findViewById(R.id.tv_pin_title);
        tvPinSubtitle = findViewById(R.id.tv_pin_subtitle);
        tvPinEstado = findViewById(R.id.tv_pin_estado);
        actualizarBloqueados();
        actualizarPin();

        findViewById(R.id.row_dispositivos).setOnClickListener(v -> verDispositivos());
        findViewById(R.id.row_bloqueados).setOnClickListener(v -> editarBloqueados());
        findViewById(R.id.row_pin).setOnClickListener(v -> cambiarPin());

        CompoundButton avisos = findViewById(R.id.row_avisos);
        avisos.setChecked(EventNotificationPreferences.isEnabled(this));
        avisos.setOnCheckedChangeListener((b, on) -> EventNotificationPreferences.setEnabled(this, on));

        // El control remoto se usa desde el teléfono; en la TV la fila no aplica.
        View controlTv = findViewById(R.id.row_control_tv);
        if (TvDetection.isTvMode(this)) {
            controlTv.setVisibility(View.GONE);
        } else {
            controlTv.setOnClickListener(v ->
                    startActivity(new Intent(this, RemoteKeyboardActivity.class)));
        }

        findViewById(R.id.btn_speedtest).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_SPEEDTEST)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No hay un navegador para abrir el test de velocidad.",
                        Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.btn_cerrar_sesion).setOnClickListener(v -> confirmarCerrarSesion());
    }

    private static String valor(String s) {
        return s == null || s.trim().isEmpty() ? "—" : s;
    }

    /** Vencimiento = hoy + días restantes; sin dato (negativo) no se puede calcular. */
    private static String vencimiento(int restan) {
        if (restan < 0) return "—";
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, restan);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.getTime())
                + " (" + restan + (restan == 1 ? " día)" : " días)");
    }

    /* ================= Canales ocultos ================= */

    private void actualizarBloqueados() {
        int n = preferencesManager.getBloqueados().size();
        tvBloqueadosSubtitle.setText(n == 0 ? "Ningún canal oculto"
                : n == 1 ? "1 canal oculto" : n + " canales ocultos");
    }

    /** Ocultos (marcados) primero y después los visibles del catálogo; desmarcar vuelve a mostrar. */
    private void editarBloqueados() {
        Set<String> bloqueados = preferencesManager.getBloqueados();
        List<String> nombres = new ArrayList<>(new TreeSet<>(bloqueados));
        for (Canal c : canales) {
            if (c != null && c.getName() != null && !nombres.contains(c.getName())) nombres.add(c.getName());
        }
        if (nombres.isEmpty()) {
            Toast.makeText(this, "No hay canales para mostrar.", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean[] marcados = new boolean[nombres.size()];
        for (int i = 0; i < marcados.length; i++) marcados[i] = bloqueados.contains(nombres.get(i));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Canales bloqueados")
                .setMultiChoiceItems(nombres.toArray(new String[0]), marcados,
                        (d, which, checked) -> marcados[which] = checked)
                .setPositiveButton("Guardar", (d, w) -> guardarBloqueados(nombres, marcados))
                .setNegativeButton(R.string.cancelar, null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    private void guardarBloqueados(List<String> nombres, boolean[] marcados) {
        Set<String> bloqueados = preferencesManager.getBloqueados();
        boolean cambio = false;
        for (int i = 0; i < marcados.length; i++) {
            String nombre = nombres.get(i);
            if (marcados[i] && !bloqueados.contains(nombre)) {
                // Igual que al ocultar desde el catálogo: deja de ser favorito y pierde el PIN.
                preferencesManager.bloquearCanal(nombre);
                if (preferencesManager.esFavorito(nombre)) preferencesManager.toggleFavorito(nombre);
                preferencesManager.quitarProteccionPin(nombre);
                cambio = true;
            } else if (!marcados[i] && bloqueados.contains(nombre)) {
                preferencesManager.desbloquearCanal(nombre);
                cambio = true;
            }
        }
        actualizarBloqueados();
        if (!cambio) return;
        Toast.makeText(this, "Cambios guardados.", Toast.LENGTH_SHORT).show();
        // El catálogo se vuelve a pedir para que los cambios se vean en la grilla.
        startActivity(new Intent(this, MainActivity.class).putExtra("force_catalog_refresh", true));
    }

    /* ================= PIN ================= */

    private void actualizarPin() {
        boolean configurado = preferencesManager.isPinSet();
        tvPinTitle.setText(configurado ? "Cambiar PIN" : "Crear PIN");
        tvPinSubtitle.setText("Se pide en la categoría de adultos y en los canales protegidos");
        tvPinEstado.setText(configurado ? "Activo" : "Sin configurar");
    }

    /** Cambiar el PIN pide antes el actual. */
    private void cambiarPin() {
        if (!preferencesManager.isPinSet()) {
            pedirPinNuevo();
            return;
        }
        AdultPinGate.requireExistingPin(this, "Cambiar PIN", "Ingresá tu PIN actual.", this::pedirPinNuevo);
    }

    private void pedirPinNuevo() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("PIN numérico");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Nuevo PIN")
                .setView(input)
                .setPositiveButton("Guardar", (d, w) -> {
                    String pin = input.getText().toString().trim();
                    if (pin.isEmpty()) {
                        Toast.makeText(this, "Debés ingresar un PIN.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    preferencesManager.savePin(pin);
                    Toast.makeText(this, "PIN guardado.", Toast.LENGTH_SHORT).show();
                    actualizarPin();
                })
                .setNegativeButton(R.string.cancelar, null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /* ================= Dispositivos ================= */

    /** Las sesiones activas de la cuenta, con la misma API que el límite de dispositivos del login. */
    private void verDispositivos() {
        if (email == null || email.isEmpty()) return;
        HttpUrl url = HttpUrl.get(URL_SESIONES_ACTIVAS).newBuilder()
                .addQueryParameter("correo", email)
                .build();
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                toast("Error obteniendo dispositivos: " + e.getMessage());
            }

            @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
                List<String> etiquetas = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        toast("Error del servidor al obtener dispositivos.");
                        return;
                    }
                    JSONArray arr = new JSONArray(r.body().string());
                    JSONObject first = arr.length() > 0 ? arr.getJSONObject(0) : new JSONObject();
                    for (int i = 1; i <= 3; i++) {
                        if (first.has("device" + i) && !first.isNull("device" + i)) {
                            String id = first.getString("device" + i);
                            etiquetas.add(id + " (" + first.optString("modelo" + i, "N/A") + ")");
                            ids.add(id);
                        }
                    }
                } catch (Exception e) {
                    toast("Error leyendo dispositivos: " + e.getMessage());
                    return;
                }
                Activities.runOnUiSafe(AjustesActivity.this, () -> mostrarDispositivos(etiquetas, ids));
            }
        });
    }

    private void mostrarDispositivos(List<String> etiquetas, List<String> ids) {
        if (etiquetas.isEmpty()) {
            Toast.makeText(this, "No hay dispositivos para mostrar.", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Dispositivos activos")
                .setSingleChoiceItems(etiquetas.toArray(new String[0]), -1, null)
                .setPositiveButton("Eliminar", (d, w) -> {
                    int checked = ((AlertDialog) d).getListView().getCheckedItemPosition();
                    if (checked >= 0) eliminarDevice(ids.get(checked));
                    else toast("No se seleccionó ningún dispositivo.");
                })
                .setNegativeButton(R.string.cancelar, null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    private void eliminarDevice(String deviceId) {
        Request request = new Request.Builder().url(URL_ELIMINAR_DEVICE)
                .post(new FormBody.Builder().add("id", deviceId).build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                toast("Error al eliminar dispositivo: " + e.getMessage());
            }

            @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
                boolean ok = response.isSuccessful();
                response.close();
                toast(ok ? "Dispositivo eliminado con éxito." : "Error del servidor al eliminar dispositivo.");
            }
        });
    }

    /* ================= Cerrar sesión ================= */

    private void confirmarCerrarSesion() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Cerrar sesión")
                .setMessage("¿Querés cerrar la sesión en este dispositivo?")
                .setPositiveButton("Cerrar sesión", (d, w) -> cerrarSesion())
                .setNegativeButton(R.string.cancelar, null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /** Borra la sesión como Verificaciones y vuelve al login con la tarea limpia. */
    private void cerrarSesion() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean("is_logged_in", false);
        editor.remove("usuario");
        editor.remove("device_id");
        editor.remove("idv");
        editor.remove("cuentaCreada");
        editor.remove("PLAN");
        editor.remove("restan");
        editor.remove("restan_obtenido_el");
        editor.apply();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void toast(String msg) {
        runOnUiThread(() -> Activities.safeToast(getApplicationContext(), msg, Toast.LENGTH_SHORT));
    }
}
