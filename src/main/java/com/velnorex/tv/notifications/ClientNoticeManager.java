package com.velnorex.tv.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.velnorex.tv.PreferencesManager;
import com.velnorex.tv.core.Activities;
import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.HttpClients;
import com.velnorex.tv.core.TvDetection;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Avisos al cliente publicados desde el panel: se consulta el último aviso no visto y se muestra
 * como diálogo sobre la pantalla que lo permita ({@link PresentationHost}). Un aviso queda visto
 * cuando el usuario lo cierra; si la pantalla se pausa antes, vuelve a mostrarse al regresar.
 *
 * <p>Todo corre en el hilo principal salvo la consulta de red.</p>
 */
public final class ClientNoticeManager {

    private static final String TAG = "ClientNotices";
    private static final String URL = "https://api.streaming.example/pd/api/api.php/notices/latest";
    private static final String PREFS = "client_notices";
    private static final String KEY_LAST_SEEN = "last_seen_id:";
    /** Las consultas por resume se espacian; un push de refresco pasa igual. */
    private static final long MIN_CHECK_INTERVAL_MS = 5L * 60L * 1000L;

    /** Pantalla que puede mostrar avisos; decide cuándo está lista para hacerlo. */
    public interface PresentationHost {
        boolean isReadyForClientNotices();
    }

    private static WeakReference<Activity> resumed = new WeakReference<>(null);
    /** Pantalla cuya consulta está en curso (una a la vez por pantalla). */
    private static WeakReference<Activity> fetchingFor = new WeakReference<>(null);
    private static boolean refreshRequested;
    /** Última consulta de cada pantalla: cada pantalla nueva consulta una vez al estar lista. */
    private static final Map<Activity, Long> lastCheckAt = new WeakHashMap<>();
    /** Aviso traído y todavía no cerrado por el usuario. */
    private static Notice pending;
    private static AlertDialog shownDialog;
    private static Activity shownOn;

    private ClientNoticeManager() {
    }

    /** Consulta (o vuelve a mostrar) el último aviso, si la pantalla lo permite. */
    public static void checkLatest(Activity activity) {
        if (!Activities.isAlive(activity)) return;
        resumed = new WeakReference<>(activity);
        if (!(activity instanceof PresentationHost)
                || !((PresentationHost) activity).isReadyForClientNotices()) return;
        PreferencesManager pm = new PreferencesManager(activity);
        if (!pm.isLoggedIn()) return;
        if (shownDialog != null) {
            if (shownOn == activity && shownDialog.isShowing()) return;
            // Left over on a screen that is gone: it shows again here.
            dismissShown();
        }

        String usuario = pm.getUserEmail();
        if (pending != null && usuario.equals(pending.usuario)
                && pending.id > lastSeenId(activity, usuario)) {
            present(activity, pending);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        Long last = lastCheckAt.get(activity);
        if (fetchingFor.get() == activity || !refreshRequested && last != null
                && now - last < MIN_CHECK_INTERVAL_MS) return;
        fetchingFor = new WeakReference<>(activity);
        refreshRequested = false;
        lastCheckAt.put(activity, now);

        String deviceId = pm.getDeviceID();
        long afterId = lastSeenId(activity, usuario);
        String platform = TvDetection.isTvMode(activity) ? "android_tv" : "android";
        AppExecutors.io(() -> {
            Notice notice = fetch(usuario, deviceId, platform, afterId);
            AppExecutors.main(() -> {
                if (fetchingFor.get() == activity) fetchingFor = new WeakReference<>(null);
                Activity current = resumed.get();
                if (notice == null) {
                    // A push that arrived during this fetch asks again.
                    if (refreshRequested && current != null) checkLatest(current);
                    return;
                }
                pending = notice;
                if (current instanceof PresentationHost && Activities.isAlive(current)
                        && ((PresentationHost) current).isReadyForClientNotices()) {
                    present(current, notice);
                }
            });
        });
    }

    /** Push {@code refresh_client_notices}: consulta ya, sin esperar el intervalo. */
    public static void handlePush(Context context) {
        AppExecutors.main(() -> {
            refreshRequested = true;
            Activity current = resumed.get();
            if (current != null) checkLatest(current);
        });
    }

    public static void onActivityPaused(Activity activity) {
        if (resumed.get() == activity) resumed = new WeakReference<>(null);
        // Closed without marking it seen, so it shows again when a host resumes.
        if (shownOn == activity) dismissShown();
    }

    public static void onActivityDestroyed(Activity activity) {
        if (resumed.get() == activity) resumed = new WeakReference<>(null);
        if (shownOn == activity) dismissShown();
    }

    private static void present(Activity activity, Notice notice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(notice.title)
                .setMessage(notice.message)
                .setPositiveButton("Entendido", null);
        if (notice.linkUrl != null) {
            builder.setNeutralButton("Ver más", (d, w) -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notice.linkUrl)));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "sin app para abrir " + notice.linkUrl);
                }
            });
        }
        AlertDialog dialog = builder.create();
        // Any close by the user (buttons or Back) marks the notice seen; dismissShown clears
        // shownDialog first, so a close forced by a pause does not.
        dialog.setOnDismissListener(d -> {
            if (shownDialog != dialog) return;
            shownDialog = null;
            shownOn = null;
            markSeen(activity, notice);
            if (pending == notice) pending = null;
        });
        DialogFocus.applyTv(dialog);
        shownDialog = dialog;
        shownOn = activity;
        dialog.show();
    }

    private static void dismissShown() {
        AlertDialog dialog = shownDialog;
        shownDialog = null;
        shownOn = null;
        if (dialog != null) {
            try { dialog.dismiss(); } catch (Throwable ignored) { }
        }
    }

    private static Notice fetch(String usuario, String deviceId, String platform, long afterId) {
        HttpUrl url = HttpUrl.parse(URL).newBuilder()
                .addQueryParameter("usuario", usuario)
                .addQueryParameter("device_id", deviceId)
                .addQueryParameter("platform", platform)
                .addQueryParameter("after_id", String.valueOf(afterId))
                .build();
        Request request = new Request.Builder().url(url).build();
        try (Response response = HttpClients.shared().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "avisos HTTP " + response.code());
                return null;
            }
            JSONObject json = new JSONObject(response.body().string());
            JSONObject n = json.optJSONObject("notice");
            if (n == null || n.optLong("id", 0L) <= afterId) return null;
            return new Notice(usuario, n.getLong("id"), n.optString("title", "Aviso"),
                    n.optString("message", ""),
                    n.isNull("link_url") ? null : n.optString("link_url", null));
        } catch (Exception e) {
            Log.w(TAG, "avisos: " + e.getMessage());
            return null;
        }
    }

    private static long lastSeenId(Context context, String usuario) {
        return prefs(context).getLong(KEY_LAST_SEEN + usuario, 0L);
    }

    private static void markSeen(Context context, Notice notice) {
        if (notice.id > lastSeenId(context, notice.usuario)) {
            prefs(context).edit().putLong(KEY_LAST_SEEN + notice.usuario, notice.id).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static final class Notice {
        final String usuario;
        final long id;
        final String title;
        final String message;
        final String linkUrl;

        Notice(String usuario, long id, String title, String message, String linkUrl) {
            this.usuario = usuario;
            this.id = id;
            this.title = title;
            this.message = message;
            this.linkUrl = linkUrl;
        }
    }
}
