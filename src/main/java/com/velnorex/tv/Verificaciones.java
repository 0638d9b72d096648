/*
 * Base activity that keeps a logged-in session checked for its subclasses. On each resume it reads
 * the login data from SharedPreferences and sends the user to LoginActivity if that data is
 * missing. Otherwise it runs a device check and an expiry check against the backend, each on an IO
 * executor with its result applied through a UI-thread callback. Main-looper handlers repeat both
 * checks at configured intervals, and a network callback reruns them when a validated connection
 * appears. Static timestamps shared by all instances throttle the immediate checks to one per
 * minute, and expiry changes reach registered listeners.
 */
package com.velnorex.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.velnorex.tv.core.Activities;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Actividad base con mecanismos de verificación de sesión, dispositivo y
 * vencimiento de cuenta.
 */
public abstract class Verificaciones extends AppCompatActivity {

    /**
     * Preferences file that verificarSesion reads and that verificarFecha and cerrarSesion write.
     */
    private static final String PREFS_NAME = "MisPreferencias";

    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USUARIO = "usuario";
    private static final String KEY_TEL = "tel";

    private static final String KEY_DEVICE_ID = "device_id";

    protected String usuario;

    /**
     * Volatile flag set when the account is found expired; while true, onBackPressed closes the
     * whole app instead of navigating back.
     */
    protected volatile boolean bloqueoPorExpiracion = false;

    protected String deviceID;

    protected String telGuardado;

    /**
     * Default intervals: 25 minutes is 1,500,000 ms and 60 minutes is 3,600,000 ms; onCreate may
     * replace them with stored values.
     */
    private static final long DEFAULT_INTERVALO_VERIF_DEVICE  = 25 * 60 * 1000;
    private static final long DEFAULT_INTERVALO_VERIF_FECHA   = 60  * 60 * 1000;

    private final Handler handlerDevice = new Handler(Looper.getMainLooper());
    private final Handler handlerFecha = new Handler(Looper.getMainLooper());

    private long intervaloVerifDevice = DEFAULT_INTERVALO_VERIF_DEVICE;
    private long intervaloVerifFecha = DEFAULT_INTERVALO_VERIF_FECHA;

    /**
     * intentarNotificarSiListo reads these flags; every failed check resets yaNotificado, so the
     * next pair of successful checks can pass again.
     */
    private boolean dispositivoActivo = false;
    private boolean cuentaNoExpirada = false;
    private boolean yaNotificado = false;


    private static final long COOLDOWN_VERIF_FECHA_MS  = 60_000;
    private static final long COOLDOWN_VERIF_DEVICE_MS = 60_000;

    /**
     * Static, so the cooldown spans activity instances: if one check ran at t=0 and another
     * activity resumes at t=30 s, 30,000 > 60,000 is false and the immediate check is skipped.
     */
    private static volatile long lastVerifFechaTs = 0L;
    private static volatile long lastVerifDeviceTs = 0L;

    private volatile boolean netValidated = false;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback netCb;


    /**
     * fechaSeq numbers each verificarFecha call, and fechaApplied holds the highest number already
     * applied; both are read and written only under this lock.
     */
    private final Object verifFechaLock = new Object();
    private int fechaSeq = 0;
    private int fechaApplied = 0;

    /** Listener para notificar cambios de estado de expiración. */
    public interface ExpStatusListener { void onExpStatusChanged(boolean expirado); }
    /**
     * HashSet, so adding the same listener twice keeps one entry.
     */
    private final Set<ExpStatusListener> expListeners = new HashSet<>();

    /** Agrega un listener de estado de expiración (evita duplicados con Set). */
    public void addExpStatusListener(ExpStatusListener l) { if (l != null) expListeners.add(l); }
    /** Elimina un listener de estado de expiración. */
    public void removeExpStatusListener(ExpStatusListener l) { if (l != null) expListeners.remove(l); }

    /** Notifica a todos los listeners (tolerante a fallos por listener). */
    private void notifyExpStatus(boolean expirado) {
        // Iterates a copy, so a listener can remove itself during the callback without a
        // ConcurrentModificationException; catching per listener lets the rest still run if one
        // throws.
        for (ExpStatusListener l : new HashSet<>(expListeners)) {
            try { l.onExpStatusChanged(expirado); } catch (Throwable ignored) {}
        }
    }

    // Tareas periódicas: llaman a sus verificadores respectivos.
    private final Runnable runnableDevice = new Runnable() {
        @Override
        public void run() {
            verificarDispositivo();
            // Reposts itself after each check, so it repeats every intervaloVerifDevice until
            // detenerVerificacionesPeriodicas or onDestroy removes it; the interval is reread on
            // every repost.
            handlerDevice.postDelayed(this, intervaloVerifDevice);
        }
    };

    private final Runnable runnableFecha = new Runnable() {
        @Override
        public void run() {
            verificarFecha();
            handlerFecha.postDelayed(this, intervaloVerifFecha);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Carga intervalos desde prefs; ante error se usan los valores por defecto.
        try {
            // Intervals are read once per onCreate; if reading throws, the defaults stay.
            PreferencesManager pm = new PreferencesManager(this);
            intervaloVerifDevice = pm.getIntervalVerifDevice(DEFAULT_INTERVALO_VERIF_DEVICE);
            intervaloVerifFecha  = pm.getIntervalVerifFecha(DEFAULT_INTERVALO_VERIF_FECHA);
        } catch (Throwable t) {
            Log.w("Verificaciones", "No se pudieron leer intervalos de prefs, uso defaults", t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // verificarSesion may finish this activity and open login, yet the timers and network
        // callback below are still set up in the same call.
        verificarSesion();

        iniciarVerificacionesPeriodicas();

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        // Registered once per resume; onPause unregisters it and sets it to null, so the next
        // onResume registers a fresh one.
        if (netCb == null && connectivityManager != null) {
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) { /* esperar validación */ }

                // Clearing the flag on loss lets the next validated network trigger the checks
                // again.
                @Override public void onLost(@NonNull Network network) { netValidated = false; }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities caps) {
                    try {
                        boolean nowValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                        // Only the change from not validated to validated triggers checks; further
                        // capability updates while still validated do nothing, and each check
                        // still respects its 60 s cooldown.
                        if (nowValidated && !netValidated) {
                            netValidated = true;
                            long now = System.currentTimeMillis();
                            if (now - lastVerifFechaTs  > COOLDOWN_VERIF_FECHA_MS)  verificarFecha();
                            if (now - lastVerifDeviceTs > COOLDOWN_VERIF_DEVICE_MS) verificarDispositivo();
                        } else if (!nowValidated && netValidated) {
                            netValidated = false;
                        }
                    } catch (Throwable ignored) {}
                }
            };
            try {
                // API 24 and up follows the default network; older versions listen to any network
                // with internet capability.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connectivityManager.registerDefaultNetworkCallback(netCb);
                } else {
                    NetworkRequest req = new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
                    connectivityManager.registerNetworkCallback(req, netCb);
                }
            } catch (Throwable t) {
                // A failed registration leaves netCb null, so the next onResume tries again.
                netCb = null;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Subclasses return true from mantenerVerificacionesEnPause to keep the timers running
        // while paused.
        if (!mantenerVerificacionesEnPause()) {
            detenerVerificacionesPeriodicas();
        }

        if (connectivityManager != null && netCb != null) {
            try {
                connectivityManager.unregisterNetworkCallback(netCb);
            } catch (Exception ignore) { /* ya no está registrado */ }
            netCb = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null token removes every pending runnable and message on both handlers, including
        // timers kept alive through onPause.
        handlerDevice.removeCallbacksAndMessages(null);
        handlerFecha.removeCallbacksAndMessages(null);
        expListeners.clear();

    }

    /**
     * Verifica sesión local simple (usuario y device_id) y, si faltan, desloguea y redirige.
     */
    void verificarSesion() {
        // Package-private: not logged in goes straight to login; logged in but with a null or
        // empty user or device id clears the session first. Otherwise it loads the fields both
        // checks send and runs each check whose cooldown has passed.
        SharedPreferences preferencias = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean logeado = preferencias.getBoolean(KEY_IS_LOGGED_IN, false);

        if (!logeado) {
            irAlLogin();
            return;
        }

        usuario = preferencias.getString(KEY_USUARIO, null);
        deviceID = preferencias.getString(KEY_DEVICE_ID, null);
        telGuardado = preferencias.getString(KEY_TEL, "");

        if (usuario == null || deviceID == null || usuario.isEmpty() || deviceID.isEmpty()) {
            Activities.safeToast(this, "No se encontraron datos de usuario y dispositivo. Inicia sesión nuevamente.", Toast.LENGTH_SHORT);
            cerrarSesion();
            irAlLogin();
            return;
        }

        long now = System.currentTimeMillis();
        // Each check has its own cooldown, so one can run while the other is skipped.
        if (now - lastVerifDeviceTs > COOLDOWN_VERIF_DEVICE_MS) verificarDispositivo();
        if (now - lastVerifFechaTs  > COOLDOWN_VERIF_FECHA_MS)  verificarFecha();
    }


    private void iniciarVerificacionesPeriodicas() {
        // The first timed run waits a full interval, because verificarSesion has already run the
        // immediate checks.
        handlerDevice.postDelayed(runnableDevice, intervaloVerifDevice);
        handlerFecha.postDelayed(runnableFecha, intervaloVerifFecha);
    }


    private void detenerVerificacionesPeriodicas() {
        handlerDevice.removeCallbacks(runnableDevice);
        handlerFecha.removeCallbacks(runnableFecha);
    }


    protected void verificarDispositivo() {
        // The timestamp is set before the request, so a failed request still counts toward the
        // cooldown.
        lastVerifDeviceTs = System.currentTimeMillis();

            com.velnorex.tv.core.AppExecutors.io(() -> {
            // String.valueOf turns a null field into the text "null" in the query.
            okhttp3.HttpUrl url = okhttp3.HttpUrl.parse("http://backend.example/app/apis-protect/verificar_device.php")
                    .newBuilder()
                    .addQueryParameter("device", String.valueOf(deviceID))
                    .addQueryParameter("usuario", String.valueOf(usuario))
                    .build();
            okhttp3.OkHttpClient client = com.velnorex.tv.core.HttpClients.shared();
            okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
            String body = null; boolean ok = false;
            // Try-with-resources closes the response; an exception or a non-2xx status leaves ok
            // false.
            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    okhttp3.ResponseBody rb = response.body();
                    body = rb != null ? rb.string() : null;
                    ok = body != null;
                }
            } catch (Throwable ignored) {}

            final String bodyFiltered = body;
                    final boolean okFinal = ok;
            com.velnorex.tv.core.Activities.runOnUiSafe(this, () -> {
                // A failed or empty response only marks the device as not active; the session is
                // kept.
                if (!okFinal || bodyFiltered == null) {
                    dispositivoActivo = false;
                    yaNotificado = false;
                    return;
                }

                // The body is searched for substrings, not parsed; if it contains both markers,
                // the deactivation branch runs first and logs out.
                boolean dispositivoOk = bodyFiltered.contains("dispositivo_activo");
                boolean dispositivoOut = bodyFiltered.contains("dispositivo_desactivado");

                if (dispositivoOut) {
                    Activities.safeToast(this, "Se cerró la sesión desde otro dispositivo, porfavor vuelva a ingresar", Toast.LENGTH_LONG);
                    cerrarSesion();
                    irAlLogin();
                    dispositivoActivo = false;
                    yaNotificado = false;
                } else if (dispositivoOk) {
                    dispositivoActivo = true;
                    intentarNotificarSiListo();
                } else {
                    dispositivoActivo = false;
                    yaNotificado = false;
                }
            });
        });
    }


    /**
     * Rejects null, blank and the literal "null" in any case, ignoring surrounding spaces: " NULL
     * " gives false, "5551234" gives true.
     */
    protected boolean hasTelefonoValido(String tel) {
        return tel != null && !tel.trim().isEmpty() && !"null".equalsIgnoreCase(tel.trim());
    }

    protected void verificarFecha() {
        lastVerifFechaTs = System.currentTimeMillis();; // marcar antes de lanzar la tarea de red

        final int mySeq;
        // The number is taken on the calling thread before the request, so it reflects call order,
        // not response order.
        synchronized (verifFechaLock) { mySeq = ++fechaSeq; }

        com.velnorex.tv.core.AppExecutors.io(() -> {
            okhttp3.HttpUrl url = okhttp3.HttpUrl.parse("http://backend.example/fecha.php")
                    .newBuilder()
                    .addQueryParameter("gmail", String.valueOf(usuario))
                    .build();
            okhttp3.OkHttpClient client = com.velnorex.tv.core.HttpClients.shared();
            okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();

            String resultado = null; boolean ok = false;
            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    okhttp3.ResponseBody rb = response.body();
                    resultado = rb != null ? rb.string() : null;
                    ok = resultado != null;
                }
            } catch (Exception ignored) {}

            final String resultadoFinal = resultado;
            final boolean okFinal = ok;
            com.velnorex.tv.core.Activities.runOnUiSafe(this, () -> {

                // Descarta respuestas más viejas que la última ya aplicada
                synchronized (verifFechaLock) {
                    // Drops stale replies: if calls 1 and 2 are in flight and reply 2 is applied
                    // first, fechaApplied becomes 2 and reply 1 returns here because 1 < 2.
                    if (mySeq < fechaApplied) return;
                    fechaApplied = mySeq;
                }

                // A failed request notifies listeners as expired, but it shows no dialog and does
                // not set bloqueoPorExpiracion.
                if (!okFinal || resultadoFinal == null) {
                    cuentaNoExpirada = false;
                    yaNotificado = false;
                    notifyExpStatus(true);
                    return;
                }

                String fecha = null, restan = null, tel = null, planJson = null;

                try {
                    // The reply is parsed as an array and its first element used; if that throws,
                    // it is parsed as a single object; if both fail, every field stays null. An
                    // empty array also leaves them null without the fallback.
                    org.json.JSONArray jsonArray = new org.json.JSONArray(resultadoFinal);
                    if (jsonArray.length() > 0) {
                        JSONObject json = jsonArray.getJSONObject(0);
                        fecha = json.optString("status", null);
                        // The isNull check keeps a JSON null from becoming the text "null" through
                        // optString.
                        restan = json.isNull("restan") ? null : json.optString("restan", null);
                        tel = json.isNull("tell") ? null : json.optString("tell", null);
                        planJson = json.isNull("plan") ? null : json.optString("plan", null);
                    }
                } catch (Exception e) {
                    try {
                        JSONObject json = new JSONObject(resultadoFinal);
                        fecha = json.optString("status", null);
                        restan = json.isNull("restan") ? null : json.optString("restan", null);
                        tel = json.isNull("tell") ? null : json.optString("tell", null);
                        if (!json.isNull("plan")) planJson = json.optString("plan", null);
                    } catch (Exception ex) {
                        fecha = null; restan = null; tel = null; planJson = null;
                    }
                }

                // Expired only when status is "error" and restan is missing or "null": status
                // "error" with restan "5" is not expired.
                boolean cuentaExpirada = "error".equalsIgnoreCase(fecha)
                        && (restan == null || "null".equalsIgnoreCase(restan.trim()));

                SharedPreferences preferencias = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();

                // A valid phone is stored and cached in telGuardado for later dialogs.
                if (hasTelefonoValido(tel)) { editor.putString(KEY_TEL, tel.trim()); telGuardado = tel.trim(); }

                if (planJson != null && !planJson.trim().isEmpty() && !"null".equalsIgnoreCase(planJson)) {
                    editor.putString("PLAN", planJson.trim());
                }

                TextView diasRestantes = findViewById(R.id.tvDias);
                // A numeric restan is stored with the time it was read and shown as, for example,
                // "12 días"; a missing or non-numeric value shows "Expiró" if expired, otherwise
                // "Desconocido".
                if (restan != null && !"null".equalsIgnoreCase(restan.trim())) {
                    try {
                        int dias = Integer.parseInt(restan.trim());
                        editor.putInt("restan", dias);
                        editor.putLong("restan_obtenido_el", System.currentTimeMillis());
                        if (diasRestantes != null) diasRestantes.setText(dias + " días");
                    } catch (NumberFormatException e) {
                        if (diasRestantes != null) diasRestantes.setText(cuentaExpirada ? "Expiró" : "Desconocido");
                    }
                } else {
                    if (diasRestantes != null) diasRestantes.setText(cuentaExpirada ? "Expiró" : "Desconocido");
                }

                // All preference edits from this reply are committed together with a single apply.
                editor.apply();

                if (cuentaExpirada) {
                    cuentaNoExpirada = false;
                    yaNotificado = false;

                    bloqueoPorExpiracion = true;

                    // Prefers the phone from this reply, then the saved one, otherwise null.
                    String telParaDialog = hasTelefonoValido(tel) ? tel : (hasTelefonoValido(telGuardado) ? telGuardado : null);
                    Activities.showDialogSafe(this,
                            com.velnorex.tv.ExpiracionDialogFragment.newInstance(usuario, telParaDialog),
                            "expiracion_dialog");

                    notifyExpStatus(true);
                } else {
                    // A non-expired reply lifts the back-press block, closes any open expiry
                    // dialog and then tries the readiness step.
                    cuentaNoExpirada = true;
                    bloqueoPorExpiracion = false;
                    // Cerrar si existe
                    Activities.dismissDialogSafe(this, "expiracion_dialog");
                    notifyExpStatus(false);
                    intentarNotificarSiListo();
                }
            });
        });
    }


    private void intentarNotificarSiListo() {
        Log.d("Verificaciones", "intentarNotificarSiListo - dispositivoActivo: " + dispositivoActivo
                + ", cuentaNoExpirada: " + cuentaNoExpirada + ", yaNotificado: " + yaNotificado);

        // Passes once for each pair of successful device and expiry checks; yaNotificado blocks
        // repeats until a failure resets it.
        if (dispositivoActivo && cuentaNoExpirada && !yaNotificado) {
            yaNotificado = true;
            Log.d("Verificaciones", "Llamando onVerificacionCompletada()");

        }
    }


    @Override
    public void onBackPressed() {
        if (bloqueoPorExpiracion) {
            cerrarAplicacionSegura();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs both checks without the cooldown test; their results arrive asynchronously.
     */
    public void reintentarVerificacion() {
        verificarDispositivo();
        verificarFecha();
    }

    public void cerrarAplicacionSegura() {
        try {
            // finishAffinity closes this task's activities and finishAndRemoveTask also removes
            // the task from recents; if either throws, only this activity is finished.
            finishAffinity();
            finishAndRemoveTask();
        } catch (Throwable ignored) {
            finish();
        }
    }


    private void cerrarSesion() {
        SharedPreferences preferencias = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();

        // Logout clears the login keys, cached plan and days, but keeps KEY_TEL.
        editor.putBoolean(KEY_IS_LOGGED_IN, false);
        editor.remove(KEY_USUARIO);
        editor.remove(KEY_DEVICE_ID);
        editor.remove("idv");
        editor.remove("cuentaCreada");
        editor.remove("PLAN");
        editor.remove("restan");
        editor.remove("restan_obtenido_el");

        editor.apply();
    }


    protected void irAlLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task keeps back navigation from returning to screens that need a session.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    /**
     * Default false, so onPause stops both timers.
     */
    protected boolean mantenerVerificacionesEnPause() {
        return false;
    }
}
