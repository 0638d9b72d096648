package com.velnorex.tv;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velnorex.tv.core.AdultPinGate;
import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.core.AppForegroundState;
import com.velnorex.tv.core.EdgePoolClient;
import com.velnorex.tv.core.ErrorReporter;
import com.velnorex.tv.core.EventNotificationPreferences;
import com.velnorex.tv.core.EventoPushDispatcher;
import com.velnorex.tv.core.FcmTokenHelper;
import com.velnorex.tv.core.HttpClients;
import com.velnorex.tv.core.PushDeviceRegistrar;
import com.velnorex.tv.notifications.ClientNoticeManager;
import com.velnorex.tv.notifications.ClientNoticePushSubscription;
import com.velnorex.tv.remote.RemoteLoginHelper;
import com.velnorex.tv.remote.RemoteServerService;
import com.velnorex.tv.remote.RemoteTvScanner;
import com.velnorex.tv.runtime.FeatureFlags;
import com.velnorex.tv.runtime.Metrics;
import com.velnorex.tv.runtime.RuntimeAssertion;
import com.velnorex.tv.util.GlideOkHttp;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Clase Application de VelnoRex TV. Inicializa el soporte de night mode,
 * Crashlytics y el recolector unificado de errores, y centraliza recursos
 * globales compartidos por toda la app.
 */
public class App extends Application {

    private static final String TAG = "App";
    private static final AppForegroundState FOREGROUND_STATE = new AppForegroundState();

    @Nullable
    private RemoteLoginHelper remoteLoginHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        // Force the dark theme at startup regardless of the system palette.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        // Inicializar Firebase Crashlytics
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo habilitar Crashlytics: " + t.getMessage());
        }

        // Instalar la integración de Glide con OkHttp.
        try {
            GlideOkHttp.install(this);
        } catch (Throwable t) {
            Log.w(TAG, "GlideOkHttp.install falló: " + t.getMessage());
        }

        // Inicializar el recolector unificado de errores.
        try {
            ErrorReporter.init(this);
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo inicializar ErrorReporter: " + t.getMessage());
        }

        // Inicializar el pool de EDs.
        try {
            EdgePoolClient.initialize(this);
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo inicializar EdPool: " + t.getMessage());
        }

        // ── Fundamentos de runtime: feature flags + métricas + assertions ──
        try {
            FeatureFlags.initialize(this);
        } catch (Throwable t) {
            Log.w(TAG, "FeatureFlags init falló: " + t.getMessage());
        }

        try {
            Metrics.initialize(null);
        } catch (Throwable t) {
            Log.w(TAG, "Metrics init falló: " + t.getMessage());
        }

        // RuntimeAssertion.setCrashHandler: los invariantes violados se reportan
        // a Crashlytics y a ErrorReporter.
        try {
            RuntimeAssertion.setCrashHandler((tag, message, t) -> {
                Log.w(TAG, "ASSERTION " + tag + ": " + message, t);
                try {
                    FirebaseCrashlytics.getInstance().recordException(t);
                } catch (Throwable ignore) {}
                try {
                    ErrorReporter reporter = ErrorReporter.get();
                    if (reporter != null) {
                        reporter.recordEvent("assertion_violated", tag + " — " + message);
                    }
                } catch (Throwable ignore) {}
            });
        } catch (Throwable t) {
            Log.w(TAG, "RuntimeAssertion handler setup falló: " + t.getMessage());
        }

        // Log de arranque con el diagnóstico de infra.
        Log.i(TAG, "Runtime infra ready. " + FeatureFlags.get().diagnosticSnapshot());

        // Capturar excepciones no manejadas en cualquier thread y reportarlas
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Throwable ignore) {}
            try {
                ErrorReporter reporter = ErrorReporter.get();
                if (reporter != null) {
                    reporter.report("uncaught_" + t.getName(),
                            "Uncaught exception en thread " + t.getName(), e);
                }
            } catch (Throwable ignore) {}
            Log.e(TAG, "Uncaught exception en " + t.getName(), e);
            try {
                // Liberar la memoria de Glide antes de propagar al handler default.
                com.bumptech.glide.Glide.get(this).clearMemory();
            } catch (Throwable ignore) {}
            // Delegar al handler default.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        });

        // Obtener los intervalos device_ms y fecha_ms en background.
        fetchIntervalosIfNeeded();

        // Callbacks de ciclo de vida: scanner de TVs remotas, login remoto,
        // avisos de cliente y dispatcher de push-eventos.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(@NonNull Activity a, @Nullable Bundle b) {}
            @Override public void onActivityStarted(@NonNull Activity a) {
                if (FOREGROUND_STATE.onActivityStarted()) {
                    // Fuera del modo TV, arrancar el scanner de TVs remotas y
                    // el helper de login remoto.
                    try {
                        if (!com.velnorex.tv.core.TvDetection.isTvMode(App.this)) {
                            RemoteTvScanner.get().start(App.this);
                            if (remoteLoginHelper == null) {
                                remoteLoginHelper = new RemoteLoginHelper(App.this);
                            }
                            remoteLoginHelper.start();
                        }
                    } catch (Throwable ignore) {}
                }
            }
            @Override public void onActivityResumed(@NonNull Activity a) {
                // Volver al login resetea el acceso a la categoría de adultos.
                if (a instanceof LoginActivity) {
                    AdultPinGate.leaveAdultCategory();
                }
                // El dispatcher de push-eventos necesita saber qué Activity
                // está visible. Se setea acá (resume) y se limpia en onActivityPaused.
                EventoPushDispatcher.setCurrentActivity(a);
                ClientNoticeManager.checkLatest(a);
                if (remoteLoginHelper != null) {
                    try { remoteLoginHelper.recheck(); } catch (Throwable ignore) {}
                }
            }
            @Override public void onActivityPaused(@NonNull Activity a) {
                ClientNoticeManager.onActivityPaused(a);
                // Liberar la referencia del dispatcher para no leakear la Activity.
                if (EventoPushDispatcher.getCurrentActivity() == a) {
                    EventoPushDispatcher.setCurrentActivity(null);
                }
                // Cerrar el diálogo de login remoto si la Activity que lo
                // hospeda se pausa.
                if (remoteLoginHelper != null) {
                    try { remoteLoginHelper.dismissDialog(); } catch (Throwable ignore) {}
                }
            }
            @Override public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) {}
            @Override public void onActivityStopped(@NonNull Activity a) {
                // Ya no quedan activities visibles → app al fondo.
                if (FOREGROUND_STATE.onActivityStopped(a.isChangingConfigurations())) {
                    // Salir al fondo vuelve a pedir el PIN de adultos, salvo
                    // que sea solo un cambio de configuración.
                    if (!a.isChangingConfigurations()) {
                        AdultPinGate.leaveAdultCategory();
                    }
                    if (remoteLoginHelper != null) {
                        try { remoteLoginHelper.stop(); } catch (Throwable ignore) {}
                    }
                    // El scanner se re-arma en el próximo onActivityStarted.
                    try { RemoteTvScanner.get().stop(); } catch (Throwable ignore) {}
                }
            }
            @Override public void onActivityDestroyed(@NonNull Activity a) {
                ClientNoticeManager.onActivityDestroyed(a);
            }
        });

        // En modo TV, arrancar el RemoteServerService.
        try {
            if (com.velnorex.tv.core.TvDetection.isTvMode(this)) {
                RemoteServerService.start(this);
            }
        } catch (Throwable t) {
            Log.w(TAG, "RemoteServerService no pudo iniciar: " + t.getMessage());
        }

        // Diagnóstico temprano de FCM: ¿el device tiene Google Play Services?
        // Sin GMS, FCM no funciona.
        try {
            PackageInfo gms = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            Log.i(TAG, "GMS presente: version=" + gms.versionName + " (" + gms.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GMS NO INSTALADO en este device — FCM no va a funcionar. "
                    + "Solución: usar un device con Google Play Services o implementar "
                    + "Pushy/MQTT como alternativa.");
        } catch (Throwable t) {
            Log.w(TAG, "GMS check falló: " + t.getMessage());
        }

        // Sincronizar la suscripción al topic FCM de eventos.
        EventNotificationPreferences.syncFirebaseSubscription(this);

        // Sincronizar la suscripción al topic FCM de avisos de cliente.
        ClientNoticePushSubscription.sync(this);

        // Obtener el token FCM, cachearlo y registrarlo en el backend.
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    String token = task.getResult();
                    FcmTokenHelper.setCachedToken(token);
                    PushDeviceRegistrar.sync(App.this, token);
                    Log.i(TAG, "FCM listo (length=" + token.length() + ")");
                } else {
                    Log.w(TAG, "FCM getToken falló: " + (task.getException() != null
                            ? task.getException().getMessage() : "result null"));
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "FCM getToken excepción: " + t.getMessage());
        }
    }

    private static final String URL_INTERVALOS =
            "http://api.tvservice.example/digitalplay/apis-protect/intervalos.php";

    /**
     * Llama a intervalos.php y guarda device_ms + fecha_ms en las preferencias.
     * Si ya están guardados, no hace nada.
     */
    private void fetchIntervalosIfNeeded() {
        final PreferencesManager prefs;
        try {
            prefs = new PreferencesManager(this);
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo abrir PreferencesManager: " + t.getMessage());
            return;
        }
        if (prefs.hasIntervalsConfigured()) return; // ya están guardados

        AppExecutors.io(() -> {
            Request req = new Request.Builder().url(URL_INTERVALOS).build();
            try (Response response = HttpClients.shared().newCall(req).execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "intervalos.php HTTP " + response.code());
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) return;
                String json = body.string();
                if (json.isEmpty()) return;

                JSONObject data = new JSONObject(json);
                long deviceMs = data.optLong("device_ms", -1L);
                long fechaMs = data.optLong("fecha_ms", -1L);
                if (deviceMs > 0 && fechaMs > 0) {
                    prefs.saveIntervals(deviceMs, fechaMs);
                    Log.i(TAG, "Intervalos sincronizados: device=" + deviceMs + "ms, fecha=" + fechaMs + "ms");
                } else {
                    Log.w(TAG, "Respuesta de intervalos inválida: " + json);
                }
            } catch (Throwable t) {
                Log.w(TAG, "No se pudieron obtener intervalos: " + t.getMessage());
            }
        });
    }

    /**
     * Reaccionar a presión de memoria del sistema: siempre se limpia la memoria
     * de Glide; desde TRIM_MEMORY_UI_HIDDEN se vacía el pool de conexiones de
     * OkHttp y desde TRIM_MEMORY_BACKGROUND se cancelan los requests en curso.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            com.bumptech.glide.Glide.get(this).clearMemory();
        } catch (Throwable ignore) {}
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            // Limpiar todas las conexiones idle del OkHttp pool — los
            // requests en vuelo siguen vivos.
            try {
                HttpClients.shared().connectionPool().evictAll();
            } catch (Throwable ignore) {}
        }
        if (level >= TRIM_MEMORY_BACKGROUND) {
            try {
                HttpClients.shared().dispatcher().cancelAll();
            } catch (Throwable ignore) {}
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            com.bumptech.glide.Glide.get(this).clearMemory();
        } catch (Throwable ignore) {}
        try {
            HttpClients.shared().connectionPool().evictAll();
        } catch (Throwable ignore) {}
    }

    /**
     * Al cambiar la configuración, recortar la memoria de Glide.
     */
    @Override
    public void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            com.bumptech.glide.Glide.get(this)
                .trimMemory(TRIM_MEMORY_UI_HIDDEN);
        } catch (Throwable ignore) {}
    }
}
