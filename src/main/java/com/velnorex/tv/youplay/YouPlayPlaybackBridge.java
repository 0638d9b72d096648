/*
 * Holds, in static fields guarded by one lock, the state the playback notification needs: the
 * bound ExoPlayer, the Controller that owns the queue, and the current title, duration label,
 * thumbnail and live flag. The player side calls bind, setController and setNowPlaying. Player
 * events and those setters then call YouPlayPlaybackService.requestUpdate, and the service calls
 * buildNotification to render a snapshot of that state. Notification buttons reach the service as
 * intents, which it forwards to the handle methods here; these run on the main looper and act only
 * if a controller is registered at that moment. unbind resets the whole state.
 */
package com.velnorex.tv.youplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.velnorex.tv.R;
import com.velnorex.tv.playlist.PlaylistItem;

import java.util.Locale;

/**
 * Puente estatico entre el reproductor de YouPlay y {@link YouPlayPlaybackService}, que muestra
 * la notificacion persistente y reenvia sus acciones.
 *
 * El reproductor se registra aqui via {@link #bind(ExoPlayer)} y {@link #setController(Controller)},
 * y el service consulta el estado / dispara acciones solo mientras exista.
 */
public final class YouPlayPlaybackBridge {

    /**
     * The channel is created once by ensureChannel, and every notification built here is posted on
     * it.
     */
    private static final String CHANNEL_ID = "youplay_playback";

    /** Callbacks hacia quien controla la reproduccion y la cola. */
    public interface Controller {
        boolean isPlaying();
        boolean hasNext();
        boolean hasPrevious();
        void togglePlayPause();
        void skipToNext();
        void skipToPrevious();
        /** Pausa la reproduccion para ceder a otro reproductor. */
        void yieldToOtherPlayback();
        /** Cierra la sesion de YouPlay tras descartar la notificacion. */
        void dismissPlaybackSession();
    }

    /**
     * Guards every mutable static field below. Values are copied out under it so that service
     * calls and callbacks can run after it is released.
     */
    private static final Object LOCK = new Object();
    /**
     * Controller and player actions triggered from the notification are run on this main-looper
     * handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each PendingIntent gets its own request code. This matters most for the two dismiss codes:
     * both wrap the same ACTION_DISMISS intent, and only the code keeps the close button and the
     * swipe intent apart.
     */
    private static final int REQ_OPEN = 10;
    private static final int REQ_PREV = 11;
    private static final int REQ_PLAY_PAUSE = 12;
    private static final int REQ_NEXT = 13;
    private static final int REQ_DISMISS = 15;
    private static final int REQ_DISMISS_SWIPE = 16;

    /**
     * Set by bind and cleared by unbind; the listener belongs to whichever player is currently
     * bound.
     */
    private static ExoPlayer boundPlayer;
    private static Player.Listener playerListener;
    private static Controller controller;

    /**
     * Now-playing details are written by setNowPlaying and reset by unbind. buildNotification
     * reads them under LOCK.
     */
    private static String title = "";
    private static String durationLabel = "";
    private static String thumbnailUrl;
    private static boolean live;

    private YouPlayPlaybackBridge() {
    }

    /**
     * Passing null detaches the controller. After that the handle methods do nothing, and yield
     * and dismiss fall back to the bound player.
     */
    public static void setController(@Nullable Controller next) {
        synchronized (LOCK) {
            controller = next;
        }
    }

    /** Vincula el ExoPlayer vivo para refrescar notificacion / progreso. */
    public static void bind(@NonNull ExoPlayer exoPlayer) {
        // The listener is removed from any previously bound player before boundPlayer is replaced,
        // because unbindListenerLocked finds the old player through that field. Reversing the
        // order would leave the old player still firing updates, and binding the same player twice
        // would leave two listeners.
        synchronized (LOCK) {
            unbindListenerLocked();
            boundPlayer = exoPlayer;
            playerListener = new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    YouPlayPlaybackService.requestUpdate();
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // At the end of playback the service is stopped only when there is no next
                    // item, or no controller to ask. With a next item queued, the notification
                    // stays up while the queue advances.
                    if (state == Player.STATE_ENDED) {
                        Context ctx = YouPlayPlaybackService.appContext();
                        Controller c = controller;
                        if (ctx != null && (c == null || !c.hasNext())) {
                            YouPlayPlaybackService.stop(ctx);
                        }
                    }
                    YouPlayPlaybackService.requestUpdate();
                }

                @Override
                public void onEvents(Player player, Player.Events events) {
                    // Batched events also cover timeline changes, so a newly loaded item's
                    // duration reaches the text. Overlap with the callbacks above only causes
                    // extra refresh requests.
                    if (events.containsAny(
                            Player.EVENT_PLAY_WHEN_READY_CHANGED,
                            Player.EVENT_PLAYBACK_STATE_CHANGED,
                            Player.EVENT_IS_PLAYING_CHANGED,
                            Player.EVENT_TIMELINE_CHANGED)) {
                        YouPlayPlaybackService.requestUpdate();
                    }
                }
            };
            exoPlayer.addListener(playerListener);
        }
    }

    /**
     * Clears everything that bind, setController and setNowPlaying set, including the controller.
     * The art cache is cleared after the lock is released.
     */
    public static void unbind() {
        synchronized (LOCK) {
            unbindListenerLocked();
            boundPlayer = null;
            controller = null;
            title = "";
            durationLabel = "";
            thumbnailUrl = null;
            live = false;
        }
        YouPlayPlaybackArtLoader.clear();
    }

    /**
     * A live item gets the fixed label "En vivo" instead of a formatted duration. The thumbnail is
     * copied to a local inside the lock so the art request can start outside it.
     */
    public static void setNowPlaying(@NonNull PlaylistItem item) {
        String thumb;
        synchronized (LOCK) {
            title = item.getTitle() != null ? item.getTitle() : "";
            live = item.isLive();
            if (live) {
                durationLabel = "En vivo";
            } else {
                String d = item.formatDuration();
                durationLabel = d.isEmpty() ? "" : d;
            }
            thumb = item.getThumbnail();
            thumbnailUrl = thumb;
        }
        requestArtAndRefresh(thumb);
        YouPlayPlaybackService.requestUpdate();
    }

    /**
     * Art is requested only while the service has published an application context. The completion
     * callback rebuilds the notification and tells the TV media session that new art is available.
     */
    private static void requestArtAndRefresh(@Nullable String url) {
        Context appCtx = YouPlayPlaybackService.appContext();
        if (appCtx == null) {
            return;
        }
        YouPlayPlaybackArtLoader.load(appCtx, url, () -> {
            YouPlayPlaybackService.requestUpdate();
            YouPlayTvMediaSession.notifyArtUpdated();
        });
    }

    /**
     * The toggle runs in a task posted to the main looper. The update request inside that task is
     * what updates the play/pause icon, because the service's own immediate refresh runs before
     * the task.
     */
    public static void handlePlayPause() {
        runOnController(c -> {
            c.togglePlayPause();
            YouPlayPlaybackService.requestUpdate();
        });
    }

    /**
     * Next and previous ask the controller first. A press at either end of the queue is therefore
     * ignored, but it still refreshes the notification.
     */
    public static void handleNext() {
        runOnController(c -> {
            if (c.hasNext()) {
                c.skipToNext();
            }
            YouPlayPlaybackService.requestUpdate();
        });
    }

    public static void handlePrevious() {
        runOnController(c -> {
            if (c.hasPrevious()) {
                c.skipToPrevious();
            }
            YouPlayPlaybackService.requestUpdate();
        });
    }

    /**
     * Pausa YouPlay cuando arranca otro reproductor.
     */
    public static void yieldToOtherPlayback() {
        // Runs inline on the main thread and is posted from any other thread. A registered
        // controller handles the pause itself. Only without one is the bound player paused
        // directly, and any player error is swallowed.
        Runnable run = () -> {
            Controller c;
            ExoPlayer ex;
            synchronized (LOCK) {
                c = controller;
                ex = boundPlayer;
            }
            if (c != null) {
                c.yieldToOtherPlayback();
                return;
            }
            if (ex != null) {
                try {
                    ex.setPlayWhenReady(false);
                    ex.pause();
                } catch (Throwable ignored) {
                }
            }
        };
        if (Looper.myLooper() == MAIN.getLooper()) {
            run.run();
        } else {
            MAIN.post(run);
        }
    }

    /** Hay un video cargado en YouPlay (estado distinto de IDLE). */
    public static boolean isPlaybackActive() {
        // Read under the lock. A player exception is reported as inactive instead of being thrown
        // to the caller.
        synchronized (LOCK) {
            if (boundPlayer == null) {
                return false;
            }
            try {
                return boundPlayer.getPlaybackState() != Player.STATE_IDLE;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Dismiss desde la notificacion (swipe o boton). Cierra la sesion completa de YouPlay.
     */
    public static void dismissPlaybackSession() {
        // When a controller is registered, closing the session is left entirely to it. Without
        // one, the player is stopped, all bridge state is cleared by unbind and the active TV
        // media session is paused.
        Runnable run = () -> {
            Controller c;
            ExoPlayer ex;
            synchronized (LOCK) {
                c = controller;
                ex = boundPlayer;
            }
            if (c != null) {
                c.dismissPlaybackSession();
                return;
            }
            if (ex != null) {
                try {
                    ex.setPlayWhenReady(false);
                    ex.stop();
                } catch (Throwable ignored) {
                }
            }
            unbind();
            YouPlayTvMediaSession.pauseActiveSession();
        };
        if (Looper.myLooper() == MAIN.getLooper()) {
            run.run();
        } else {
            MAIN.post(run);
        }
    }

    /**
     * The task is always posted, even from the main thread, and the controller is read only when
     * it runs. A controller removed in between turns the action into a no-op.
     */
    private static void runOnController(@NonNull ControllerTask task) {
        MAIN.post(() -> {
            Controller c;
            synchronized (LOCK) {
                c = controller;
            }
            if (c != null) {
                task.run(c);
            }
        });
    }

    @NonNull
    public static Notification buildNotification(@NonNull Context context) {
        // On Android 8 and later the channel must exist before a notification on it is posted.
        ensureChannel(context);

        String localTitle;
        String durationLine;
        boolean playing;
        // Takes a consistent snapshot under the lock. An empty title falls back to "YouPlay", and
        // the playing state comes from the controller, else the player, else false.
        synchronized (LOCK) {
            localTitle = title != null && !title.isEmpty() ? title : "YouPlay";
            durationLine = buildDurationLineLocked();
            Controller c = controller;
            if (c != null) {
                playing = c.isPlaying();
            } else if (boundPlayer != null) {
                playing = boundPlayer.isPlaying();
            } else {
                playing = false;
            }
        }

        PendingIntent contentIntent = YouPlayPlayerActivity.openPlayerPendingIntent(context, REQ_OPEN);

        NotificationCompat.Action prevAction = new NotificationCompat.Action(
                android.R.drawable.ic_media_previous,
                context.getString(R.string.youplay_notif_previous),
                servicePendingIntent(context, REQ_PREV, YouPlayPlaybackService.ACTION_PREVIOUS));

        // The icon and label name the action the button will perform: pause while playing, play
        // otherwise.
        int playIcon = playing
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play;
        String playLabel = playing
                ? context.getString(R.string.youplay_notif_pause)
                : context.getString(R.string.youplay_notif_play);
        NotificationCompat.Action playPauseAction = new NotificationCompat.Action(
                playIcon,
                playLabel,
                servicePendingIntent(context, REQ_PLAY_PAUSE, YouPlayPlaybackService.ACTION_PLAY_PAUSE));

        NotificationCompat.Action nextAction = new NotificationCompat.Action(
                android.R.drawable.ic_media_next,
                context.getString(R.string.youplay_notif_next),
                servicePendingIntent(context, REQ_NEXT, YouPlayPlaybackService.ACTION_NEXT));

        PendingIntent dismissIntent = servicePendingIntent(context, REQ_DISMISS,
                YouPlayPlaybackService.ACTION_DISMISS);
        NotificationCompat.Action closeAction = new NotificationCompat.Action(
                R.drawable.ic_youplay_notif_close,
                context.getString(R.string.youplay_notif_close),
                dismissIntent);

        // This is null until the art loader has a bitmap. The large icon is then left out, and a
        // later rebuild adds it.
        Bitmap art = YouPlayPlaybackArtLoader.getCachedBitmap();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_youplay)
                .setContentTitle(localTitle)
                .setContentText(durationLine);

        if (art != null) {
            builder.setLargeIcon(art);
        }

        // The compact view shows the first three actions in the order they are added: previous,
        // play/pause and next. Close appears only in the expanded view. Swiping the notification
        // away sends the same dismiss action as the close button, under its own request code.
        return builder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2))
                .addAction(prevAction)
                .addAction(playPauseAction)
                .addAction(nextAction)
                .addAction(closeAction)
                .setContentIntent(contentIntent)
                .setDeleteIntent(servicePendingIntent(context, REQ_DISMISS_SWIPE,
                        YouPlayPlaybackService.ACTION_DISMISS))
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /**
     * Targets the playback service, so each tap arrives in its onStartCommand carrying the given
     * action.
     */
    private static PendingIntent servicePendingIntent(@NonNull Context context,
                                                      int requestCode,
                                                      @NonNull String action) {
        Intent intent = new Intent(context, YouPlayPlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, requestCode, intent, pendingFlags());
    }

    /**
     * FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating another.
     * FLAG_IMMUTABLE exists from API 23, and Android 12 and later require an explicit mutability
     * flag.
     */
    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * The caller must hold LOCK. A live item returns its label. Otherwise a player with a known
     * positive duration gives position over duration: 65,000 ms of 3,723,000 ms becomes "1:05 /
     * 1:02:03", and the service's one-second ticks keep it current. With no usable duration, the
     * stored label is used, or an empty string.
     */
    @NonNull
    private static String buildDurationLineLocked() {
        if (live) {
            return durationLabel != null ? durationLabel : "En vivo";
        }
        ExoPlayer ex = boundPlayer;
        if (ex != null) {
            long duration = ex.getDuration();
            if (duration > 0 && duration != C.TIME_UNSET) {
                // A negative position is clamped to zero so the text never shows a negative time.
                long pos = Math.max(0L, ex.getCurrentPosition());
                return formatTimeMs(pos) + " / " + formatTimeMs(duration);
            }
        }
        if (durationLabel != null && !durationLabel.isEmpty()) {
            return durationLabel;
        }
        return "";
    }

    @NonNull
    private static String formatTimeMs(long ms) {
        long totalSeconds = ms / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The caller must hold LOCK. Removal errors are ignored, and the listener reference is dropped
     * either way.
     */
    private static void unbindListenerLocked() {
        if (boundPlayer != null && playerListener != null) {
            try {
                boundPlayer.removeListener(playerListener);
            } catch (Throwable ignored) {
            }
        }
        playerListener = null;
    }

    private static void ensureChannel(@NonNull Context context) {
        // Notification channels exist only from Android 8. The channel is created once, with low
        // importance so refreshes make no sound, and without a launcher badge.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.youplay_playback_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.youplay_playback_channel_desc));
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Lets runOnController pass the controller it looked up to each action.
     */
    private interface ControllerTask {
        void run(@NonNull Controller c);
    }
}
