/*
 * Lets a developer trigger the event-notice UI by broadcast, without a push message. Title, body,
 * channel ID and image URL are read from intent extras, with defaults. The TEST_NOTIFICATION
 * action downloads the optional image and posts a system notification on the same channel ID the
 * messaging service uses, all inside AppExecutors.io. Every other action, including a null one,
 * asks EventoPushDispatcher for the in-app overlay.
 */
package com.velnorex.tv.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velnorex.tv.R;
import com.velnorex.tv.SplashActivity;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Broadcast receiver para probar directamente la UI de avisos sin FCM
 * (banner overlay + imagen, o notification del sistema).
 *
 * Uso:
 *   adb shell am broadcast -a com.velnorex.tv.TEST_OVERLAY \
 *     --es title "Champions" --es body "Real Madrid vs Bayern" \
 *     --el canal_id 100 \
 *     --es image_url "https://upload.wikimedia.org/.../images/thumb/archive/8/89/..."
 *
 *   adb shell am broadcast -a com.velnorex.tv.TEST_NOTIFICATION \
 *     --es title "Champions" --es body "system notification"
 */
public final class PushTestReceiver extends BroadcastReceiver {

    private static final String TAG = "PushTestReceiver";
    public static final String ACTION_OVERLAY = "com.velnorex.tv.TEST_OVERLAY";
    public static final String ACTION_NOTIFICATION = "com.velnorex.tv.TEST_NOTIFICATION";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "TEST broadcast recibido — action=" + action + " fg=" + EventoPushDispatcher.isForeground());

        String title = intent.getStringExtra("title");
        // Only a null extra is replaced; an empty or blank title or body is shown as given, unlike
        // the messaging service, which treats blank values as missing.
        if (title == null) title = "Test push";
        String bodyExtra = intent.getStringExtra("body");
        String body = bodyExtra == null ? "Notificación de prueba (sin FCM)" : bodyExtra;
        // Defaults to -1, which adds no channel extra to the tap intent.
        long canalId = intent.getLongExtra("canal_id", -1L);
        String imageUrl = intent.getStringExtra("image_url");

        // The application context is captured for the deferred task in place of the receiver's own
        // context.
        Context appCtx = ctx.getApplicationContext();

        if (ACTION_NOTIFICATION.equals(action)) {
            // title was reassigned above, so it is not effectively final and needs this copy
            // before the lambda can use it.
            String tt = title;
            AppExecutors.io(() -> {
                // An empty image_url is treated as absent and skips the download.
                Bitmap bitmap = (imageUrl != null && !imageUrl.isEmpty()) ? downloadBitmap(imageUrl) : null;
                showSystemNotification(appCtx, tt, body, bitmap, canalId);
                Log.i(TAG, "showSystemNotification disparado");
            });
            return;
        }

        // Cualquier otra acción: overlay del dispatcher.
        boolean shown = EventoPushDispatcher.tryShowOverlay(title, body, null, imageUrl, canalId);
        Log.i(TAG, "tryShowOverlay → " + shown + " (fg=" + EventoPushDispatcher.isForeground() + ")");
    }

    // ── Helpers (mirror PushMessagingService) ────────────────────────────────
    private static final String NOTIF_CHANNEL_ID = "play_digital_eventos";
    /**
     * A separate counter starts at 9000, so test notifications get IDs apart from the service's,
     * which start at 1.
     */
    private static final AtomicInteger NOTIF_ID = new AtomicInteger(9000);

    /**
     * Creates the channel itself with the service's name and importance; if the service created it
     * first, the existing channel is reused unchanged.
     */
    private static void showSystemNotification(Context ctx, String title, String body,
                                               Bitmap image, long canalId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(NOTIF_CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                    NOTIF_CHANNEL_ID, "Eventos en vivo", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Avisos de transmisiones en directo");
                nm.createNotificationChannel(ch);
            }
        }
        Intent openIntent = new Intent(ctx, SplashActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (canalId > 0) openIntent.putExtra("play_canal_id", canalId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Unlike the service, the mask is applied even to non-positive IDs: 100 gives 100, and the
        // default -1 gives 2147483647.
        PendingIntent pending = PendingIntent.getActivity(ctx, (int) (canalId & 0x7FFFFFFFL), openIntent, flags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, NOTIF_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pending);
        if (image != null) {
            // The large icon is hidden in the expanded view so the picture isn't shown twice.
            b.setLargeIcon(image)
             .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon((Bitmap) null));
        }
        try {
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID.getAndIncrement(), b.build());
        } catch (Throwable t) {
            Log.w(TAG, "notify falló: " + t.getMessage());
        }
    }

    /**
     * Returns null on a non-2xx status, a missing body or any throwable, and logs only the
     * throwable case.
     */
    private Bitmap downloadBitmap(String url) {
        try {
            Request req = new Request.Builder().url(url).get().build();
            try (Response res = HttpClients.shared().newCall(req).execute()) {
                if (!res.isSuccessful() || res.body() == null) return null;
                try (InputStream in = res.body().byteStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "downloadBitmap: " + t.getMessage());
            return null;
        }
    }
}
