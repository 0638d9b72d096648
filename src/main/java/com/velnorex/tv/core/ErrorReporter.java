/*
 * Collects user and playback context through its setters and keeps a bounded buffer of recent app
 * events for callers to snapshot. Each report passes a per-tag rate limit on the caller's thread,
 * then moves to the io executor. There it builds a JSON payload with identity, playback, device,
 * screen, memory, heap, network and stack-trace fields, and POSTs it with the shared HTTP client.
 * Every failure along that path is caught and only logged at debug level. One instance exists per
 * process: init must run before get returns anything but null.
 */
package com.velnorex.tv.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Reporta errores al servidor (POST JSON a {@code error_report.php}).
 * Incluye stacktrace, identidad del usuario, contexto de reproducción e info
 * del dispositivo.
 *
 * <h3>Resiliencia</h3>
 * <ul>
 *   <li>Cualquier fallo del reporter (red caída, servidor lento, parsing) es
 *       silencioso — NUNCA afecta a la app o al usuario.</li>
 *   <li>Las llamadas se ejecutan en {@link AppExecutors#io} (off-main).</li>
 *   <li>El cliente limita a 5 reports por tag por hora para no spamear.</li>
 * </ul>
 */
public final class ErrorReporter {

    private static final String TAG = "ErrorReporter";
    private static final String ENDPOINT = "https://reports.example/error_report.php";
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json; charset=utf-8");

    /** Máximo de eventos en el buffer cronológico de contexto. */
    private static final int EVENTS_BUFFER_SIZE = 50;

    /** Ventana del rate limit cliente por tag. */
    private static final long RATE_LIMIT_WINDOW_MS = 60L * 60L * 1000L;
    /**
     * Example: a tag reported at minutes 0, 1, 2, 3 and 4 is refused at minute 30, and accepted
     * again once the minute-0 entry is older than the window.
     */
    private static final int MAX_REPORTS_PER_TAG_PER_HOUR = 5;

    /**
     * Volatile so a thread calling get sees the instance that init published under the class lock.
     */
    private static volatile ErrorReporter INSTANCE;

    /**
     * Only the first call creates the instance, so later calls with another context are ignored.
     */
    public static synchronized void init(@NonNull Context context) {
        if (INSTANCE == null) INSTANCE = new ErrorReporter(context);
    }

    @Nullable
    public static ErrorReporter get() { return INSTANCE; }

    /**
     * Holds the application context, so the singleton does not keep an Activity alive.
     */
    private final Context appContext;
    private volatile String userEmail = "";
    private volatile String userDeviceId = "";
    private volatile String currentChannel = "";
    private volatile String currentEdgeUrl = "";

    /** Buffer cronológico de eventos de app (cambios de red, etc.). */
    private final Deque<RecentEvent> recentEvents = new ArrayDeque<>(EVENTS_BUFFER_SIZE);

    /** Tag → lista de timestamps de reports enviados (rate limit cliente). */
    private final Map<String, List<Long>> recentByTag = new ConcurrentHashMap<>();

    private ErrorReporter(@NonNull Context ctx) {
        this.appContext = ctx.getApplicationContext();
    }

    // ─── Setters de contexto del usuario / reproducción ────────────────────
    public void setUserEmail(@Nullable String email) {
        // Null is stored as an empty string, so the payload always carries a string for these
        // fields.
        this.userEmail = email != null ? email : "";
    }

    public void setUserDeviceId(@Nullable String id) {
        this.userDeviceId = id != null ? id : "";
    }

    public void setCurrentChannel(@Nullable String channel) {
        this.currentChannel = channel != null ? channel : "";
    }

    public void setCurrentEdgeUrl(@Nullable String edgeUrl) {
        this.currentEdgeUrl = edgeUrl != null ? edgeUrl : "";
    }

    // ─── Envío de report ───────────────────────────────────────────────────

    /**
     * Envía un report al servidor. No-op si el tag está en cooldown cliente.
     * Best-effort; nunca lanza.
     */
    public void report(@NonNull String tag, @NonNull String message, @Nullable Throwable t) {
        // The rate check runs before scheduling, so a refused report costs no executor work. An
        // accepted one uses up a slot even if the POST later fails.
        if (!shouldReport(tag)) return;
        AppExecutors.io(() -> {
            // Catching Throwable on the io thread keeps exceptions and errors from payload
            // building or posting away from the executor.
            try {
                JSONObject payload = buildPayload(tag, message, t);
                postReport(payload);
            } catch (Throwable ignore) {
                Log.d(TAG, "report() falló silenciosamente: " + ignore.getMessage());
            }
        });
    }

    /**
     * Same as the three-argument form with no throwable, so no exception fields are sent.
     */
    public void report(@NonNull String tag, @NonNull String message) {
        report(tag, message, null);
    }

    // ─── Buffer cronológico de eventos recientes ──────────────────────────

    /**
     * Apunta un evento de la app al buffer cronológico — típicamente cambios
     * de red, transiciones de estado relevantes, etc. NO es un error.
     */
    public void recordEvent(@NonNull String category, @NonNull String details) {
        // ArrayDeque is not thread-safe, so every read and write of the buffer locks on the deque
        // itself.
        synchronized (recentEvents) {
            // Evicts the oldest entry first: with 50 stored, the 51st event drops the earliest
            // one.
            if (recentEvents.size() >= EVENTS_BUFFER_SIZE) recentEvents.pollFirst();
            recentEvents.addLast(new RecentEvent(System.currentTimeMillis(), category, details));
        }
    }

    @NonNull
    public List<RecentEvent> snapshotRecentEvents() {
        synchronized (recentEvents) {
            // Returns a copy, so callers can iterate it without holding the lock or seeing later
            // changes.
            return new ArrayList<>(recentEvents);
        }
    }

    /** Limpia el buffer de eventos recientes. */
    public void clearRecentEvents() {
        synchronized (recentEvents) {
            recentEvents.clear();
        }
    }

    // Getters del contexto actual del usuario / reproducción.
    public String getUserEmail()        { return userEmail; }
    public String getUserDeviceId()     { return userDeviceId; }
    public String getCurrentChannel()   { return currentChannel; }
    public String getCurrentEdgeUrl()   { return currentEdgeUrl; }
    public Context getAppContext() { return appContext; }

    // ─── Internals ─────────────────────────────────────────────────────────

    private boolean shouldReport(@NonNull String tag) {
        long now = System.currentTimeMillis();
        List<Long> list = recentByTag.get(tag);
        // Two threads may both build a list here; putIfAbsent keeps only one, and the loser
        // switches to the stored list.
        if (list == null) {
            list = java.util.Collections.synchronizedList(new ArrayList<>());
            List<Long> existing = recentByTag.putIfAbsent(tag, list);
            if (existing != null) list = existing;
        }
        // The synchronized list does not guard iteration, so pruning, counting and adding happen
        // under one lock on the list.
        synchronized (list) {
            // Limpiar timestamps viejos
            Iterator<Long> it = list.iterator();
            while (it.hasNext()) {
                // Only entries strictly older than the window are dropped; one exactly at the
                // boundary still counts.
                if (now - it.next() > RATE_LIMIT_WINDOW_MS) it.remove();
            }
            // A refused attempt is not recorded, so repeated refusals do not extend the cooldown.
            if (list.size() >= MAX_REPORTS_PER_TAG_PER_HOUR) return false;
            list.add(now);
            return true;
        }
    }

    @NonNull
    private JSONObject buildPayload(@NonNull String tag, @NonNull String message, @Nullable Throwable t)
            throws Exception {
        JSONObject p = new JSONObject();
        long now = System.currentTimeMillis();
        p.put("ts", now);
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; the Z pattern
        // gives a numeric offset such as +0000.
        p.put("ts_iso", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(now)));
        p.put("tag", tag);
        p.put("message", trim(message, 1024));

        // Identidad
        p.put("email", userEmail);
        p.put("device_id", userDeviceId);
        // Each optional block has its own try, so one failing lookup drops only its own fields,
        // not the whole report.
        try {
            String androidId = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            p.put("android_id", androidId);
        } catch (Throwable ignore) {}

        // Reproducción
        p.put("channel", currentChannel);
        p.put("edge_url", trim(currentEdgeUrl, 2048));

        // Build + dispositivo
        p.put("build_model", safe(Build.MODEL));
        p.put("build_manufacturer", safe(Build.MANUFACTURER));
        p.put("build_brand", safe(Build.BRAND));
        p.put("build_product", safe(Build.PRODUCT));
        p.put("build_device", safe(Build.DEVICE));
        p.put("build_hardware", safe(Build.HARDWARE));
        // The fingerprint is capped at 256 characters by trim, which then adds a truncation
        // suffix.
        p.put("build_fingerprint", trim(safe(Build.FINGERPRINT), 256));
        p.put("android_release", Build.VERSION.RELEASE);
        p.put("android_sdk", Build.VERSION.SDK_INT);
        try {
            p.put("android_abi", TextUtils.join(",", Build.SUPPORTED_ABIS));
        } catch (Throwable ignore) {}

        // Pantalla
        try {
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            p.put("screen_w", dm.widthPixels);
            p.put("screen_h", dm.heightPixels);
            p.put("screen_density", dm.density);
        } catch (Throwable ignore) {}

        // App version
        try {
            PackageInfo pi = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            p.put("app_version_name", pi.versionName);
            // Filled only when the package lookup succeeds; otherwise both version keys are
            // absent.
            p.put("app_version_code", pi.versionCode);
        } catch (Throwable ignore) {}

        // Red actual
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // With no active network, no network keys are written at all.
                if (ni != null) {
                    p.put("network_type", safe(ni.getTypeName()));
                    p.put("network_subtype", safe(ni.getSubtypeName()));
                    p.put("network_extra", safe(ni.getExtraInfo()));
                    p.put("network_connected", ni.isConnected());
                }
            }
        } catch (Throwable ignore) {}

        // Memoria sistema
        try {
            ActivityManager am = (ActivityManager) appContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Bytes become whole mebibytes by integer division: 1,610,612,736 bytes gives
                // 1536.
                p.put("mem_avail_mb", mi.availMem / (1024L * 1024L));
                p.put("mem_total_mb", mi.totalMem / (1024L * 1024L));
                p.put("mem_low", mi.lowMemory);
                p.put("mem_threshold_mb", mi.threshold / (1024L * 1024L));
            }
        } catch (Throwable ignore) {}

        // Heap del proceso
        try {
            Runtime rt = Runtime.getRuntime();
            // Used heap is memory the runtime has reserved minus its free part, not the maximum it
            // may grow to.
            p.put("heap_used_mb", (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L));
            p.put("heap_max_mb", rt.maxMemory() / (1024L * 1024L));
        } catch (Throwable ignore) {}

        // Modo TV
        try { p.put("is_tv_mode", TvDetection.isTvMode(appContext)); } catch (Throwable ignore) {}

        // Stacktrace
        if (t != null) {
            p.put("exception_class", t.getClass().getName());
            p.put("exception_message", safe(t.getMessage()));
            // The full printed trace, including causes, is capped at 8192 characters.
            p.put("stacktrace", trim(stackTraceOf(t), 8192));
        }

        return p;
    }

    private void postReport(@NonNull JSONObject payload) {
        try {
            String json = payload.toString();
            Request req = new Request.Builder()
                    .url(ENDPOINT)
                    .post(RequestBody.create(JSON_MEDIA, json))
                    .build();
            // try-with-resources closes the response and its body on both success and HTTP error
            // paths.
            try (Response resp = HttpClients.shared().newCall(req).execute()) {
                if (resp.isSuccessful()) {
                    Log.d(TAG, "report enviado: tag=" + payload.optString("tag"));
                } else {
                    // A non-2xx status is only logged; the report is not retried.
                    Log.d(TAG, "report HTTP " + resp.code());
                }
            }
        } catch (Throwable t) {
            // Tragado. Registrado debug para diagnóstico local pero nunca propagamos.
            Log.d(TAG, "postReport falló: " + t.getMessage());
        }
    }

    // ─── Tipos + utilidades ────────────────────────────────────────────────

    private static String stackTraceOf(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String safe(@Nullable String s) { return s == null ? "" : s; }

    /**
     * The result can be longer than max: 1030 characters with max 1024 gives the first 1024 plus
     * the suffix with 6 chars.
     */
    private static String trim(@Nullable String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max) + "...[truncado " + (s.length() - max) + " chars]";
    }

    /** Evento puntual del buffer cronológico. */
    public static final class RecentEvent {
        /**
         * Wall-clock time in milliseconds, taken when recordEvent ran.
         */
        public final long ts;
        @NonNull public final String category;
        @NonNull public final String details;
        RecentEvent(long ts, @NonNull String category, @NonNull String details) {
            this.ts = ts; this.category = category; this.details = details;
        }
    }
}
