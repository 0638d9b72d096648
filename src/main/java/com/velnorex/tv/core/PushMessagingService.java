/*
 * Handles push token renewals and incoming push messages. A new token is cached and re-registered
 * with force set. Each message is routed in a fixed order and stops at the first match: a
 * forced-update record, a client-notice refresh action, a restart or channel-refresh action, and
 * last an event notice that is dropped when the user has turned event alerts off. An event notice
 * appears as an in-app overlay when the app is in the foreground; otherwise it falls back to a
 * system notification on a shared high-importance channel, with an optional downloaded image.
 */
package com.velnorex.tv.core;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velnorex.tv.ForceUpdateActivity;
import com.velnorex.tv.R;
import com.velnorex.tv.SplashActivity;
import com.velnorex.tv.notifications.ClientNoticeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

public final class PushMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PushMessaging";
    private static final String CHANNEL_ID = "play_digital_eventos";
    private static final String CHANNEL_NAME = "Eventos en vivo";
    private static final String CHANNEL_DESC = "Avisos de transmisiones en directo";

    /**
     * A static counter gives each event notification its own ID, starting at 1, so new notices
     * stack instead of replacing each other.
     */
    private static final AtomicInteger NOTIF_ID = new AtomicInteger(1);

    @Override
    public void onNewToken(String token) {
        FcmTokenHelper.setCachedToken(token);
        // force=true bypasses the fingerprint and 12-hour check in PushDeviceRegistrar, so the new
        // token is sent right away.
        PushDeviceRegistrar.sync(this, token, true);
        Log.i(TAG, "FCM token renovado; registro central solicitado");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Once recordFromPush reports a forced update, nothing below runs, even when no APK URL is
        // available.
        if (ForcedUpdateGate.recordFromPush(this, data)) {
            String apkUrl = ForcedUpdateGate.requiredApkUrl(this);
            if (apkUrl != null) {
                // With an activity in front, the update screen opens at once on that activity's UI
                // thread; otherwise a persistent notification leads there.
                Activity foreground = EventoPushDispatcher.getCurrentActivity();
                if (foreground != null) {
                    foreground.runOnUiThread(() -> ForceUpdateActivity.start(foreground, apkUrl));
                } else {
                    showForceUpdateNotification(
                            value(data.get("title"), "Actualización requerida"),
                            value(data.get("body"),
                                    "Actualizá Play Digital para continuar."),
                            apkUrl);
                }
            }
            return;
        }
        // A missing action becomes "" and matches none of the control actions.
        if ("refresh_client_notices".equals(value(data.get("action"), ""))) {
            ClientNoticeManager.handlePush(this);
            return;
        }
        // Both actions take the same path, a scheduled app restart.
        if ("restart_app".equals(value(data.get("action"), ""))
                || "refresh_channels".equals(value(data.get("action"), ""))) {
            RemoteAppRestart.schedule(this);
            return;
        }
        // Only event notices honor this setting; the control messages above are handled regardless
        // of it.
        if (!EventNotificationPreferences.isEnabled(this)) {
            Log.i(TAG, "Push de evento ignorado: avisos desactivados por el usuario");
            return;
        }

        RemoteMessage.Notification notif = message.getNotification();

        // Log de diagnóstico del mensaje recibido.
        boolean hasNotif = notif != null;
        boolean hasData = !data.isEmpty();
        Log.i(TAG, "onMessageReceived from=" + message.getFrom()
                + " msgId=" + message.getMessageId()
                + " hasNotif=" + hasNotif
                + " dataKeys=" + data.keySet()
                + " fg=" + EventoPushDispatcher.isForeground());
        if (!hasNotif && !hasData) {
            Log.w(TAG, "onMessageReceived sin notif ni data → skip");
            return;
        }

        // Notification-payload fields win over data fields. For example, with no notification
        // title and a data title of "  Final ", the title is "Final"; with neither, it is "Play
        // Digital".
        String title = notif != null && notif.getTitle() != null
            ? notif.getTitle()
            : value(data.get("title"), "Play Digital");
        String body  = notif != null && notif.getBody() != null
            ? notif.getBody()
            : value(data.get("body"), "");
        // imageUrl stays null when neither source has one, and that later skips the download.
        String imageUrl = notif != null && notif.getImageUrl() != null
            ? notif.getImageUrl().toString()
            : value(data.get("image"), null);
        // A missing or non-numeric canal_id becomes -1, which adds no channel extra to the tap
        // intent.
        long canalId = parseLongSafe(data.get("canal_id"), -1L);

        // Si la app está en foreground → overlay in-app (sin tocar barra).
        boolean shown = false;
        // The overlay is tried only in the foreground; a false result there still falls through to
        // the system notification.
        if (EventoPushDispatcher.isForeground()) {
            shown = EventoPushDispatcher.tryShowOverlay(title, body, null, imageUrl, canalId);
            Log.i(TAG, "overlay foreground → " + shown);
        }

        if (!shown) {
            // Fallback: notification del sistema.
            Bitmap bitmap = imageUrl != null ? downloadBitmap(imageUrl) : null;
            Log.i(TAG, "fallback a notification del sistema (canalId=" + canalId
                + ", img=" + (bitmap != null) + ")");
            showNotification(title, body, bitmap, canalId);
        }
    }

    /**
     * The fixed ID 873001 serves as both request code and notification ID, so repeated update
     * pushes replace one ongoing, non-dismissable notice; NEW_TASK with CLEAR_TASK makes the
     * update screen the only activity in its task.
     */
    private void showForceUpdateNotification(String title, String body, String apkUrl) {
        ensureChannel();
        Intent intent = new Intent(this, ForceUpdateActivity.class)
                .putExtra("apk_url", apkUrl)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE exists only from API 23, so it is added there and left out below that.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pending = PendingIntent.getActivity(this, 873001, intent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pending);
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(873001, builder.build());
    }

    private void showNotification(String title, String body, Bitmap image, long canalId) {
        ensureChannel();
        // Tap → SplashActivity + EXTRA play_canal_id para auto-tune al canal.
        Intent openIntent = new Intent(this, SplashActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (canalId > 0) {
            openIntent.putExtra("play_canal_id", canalId);
        }
        // requestCode derivado de canalId
        int requestCode = canalId > 0 ? (int) (canalId & 0x7FFFFFFFL) : 0;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pending = PendingIntent.getActivity(this, requestCode, openIntent, flags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pending);

        // Hiding the large icon in the expanded view keeps the picture from showing twice.
        if (image != null) {
            b.setLargeIcon(image)
             .setStyle(new NotificationCompat.BigPictureStyle()
                 .bigPicture(image)
                 .bigLargeIcon((Bitmap) null));
        }

        // Posting failures are logged and not rethrown.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID.getAndIncrement(), b.build());
        } catch (Throwable t) {
            Log.w(TAG, "notify falló: " + t.getMessage());
        }
    }

    /**
     * Channels exist only on API 26 and later. An existing channel is left as it is, so the name
     * and importance set here apply only when the channel is first created.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(CHANNEL_DESC);
        nm.createNotificationChannel(ch);
    }

    /**
     * Returns null on a non-2xx status, a missing body, an I/O error or any other throwable;
     * decodeStream itself returns null for data it can't decode.
     */
    private Bitmap downloadBitmap(String url) {
        try {
            Request req = new Request.Builder().url(url).get().build();
            try (Response res = HttpClients.shared().newCall(req).execute()) {
                if (!res.isSuccessful() || res.body() == null) {
                    Log.w(TAG, "imagen HTTP " + res.code() + ": " + url);
                    return null;
                }
                try (InputStream in = res.body().byteStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "imagen IO: " + e.getMessage());
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "imagen falló: " + t.getMessage());
            return null;
        }
    }

    /**
     * Trims before parsing, so " 42 " gives 42; null, empty, blank or non-numeric text gives def.
     */
    private static long parseLongSafe(String s, long def) {
        if (s == null || s.isEmpty()) return def;
        try { return Long.parseLong(s.trim()); }
        catch (NumberFormatException e) { return def; }
    }

    /**
     * Whitespace-only values count as missing and yield def; other values come back trimmed.
     */
    private static String value(String s, String def) {
        return (s != null && !s.trim().isEmpty()) ? s.trim() : def;
    }
}
