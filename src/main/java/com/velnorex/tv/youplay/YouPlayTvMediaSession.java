package com.velnorex.tv.youplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnorex.tv.playlist.PlaylistItem;

/**
 * Media session de YouPlay en TV (tarjeta "reproduciendo ahora" del launcher / mando).
 * El reproductor la abre con cada video y la libera al cerrarse. El puente de reproducción la
 * pausa cuando otro reproductor toma el control y le avisa cuando la carátula del video actual
 * está lista.
 */
public final class YouPlayTvMediaSession {

    private static final Object LOCK = new Object();

    /** Sesión activa; null mientras no haya una abierta. */
    @Nullable
    private static MediaSessionCompat active;

    private YouPlayTvMediaSession() {
    }

    /** Abre la sesión (o reusa la activa) con el video dado, reproduciendo, y pide su carátula. */
    public static void open(@NonNull Context context, @NonNull PlaylistItem item) {
        MediaSessionCompat session;
        synchronized (LOCK) {
            if (active == null) active = new MediaSessionCompat(context.getApplicationContext(), "YouPlayTv");
            session = active;
        }
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())
                .build());
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1f)
                .build());
        session.setActive(true);
        YouPlayPlaybackArtLoader.load(context, item.getThumbnail(), YouPlayTvMediaSession::notifyArtUpdated);
    }

    /** Libera la sesión activa, si hay una. */
    public static void release() {
        MediaSessionCompat session;
        synchronized (LOCK) {
            session = active;
            active = null;
        }
        if (session != null) session.release();
    }

    /** Deja la sesión activa en pausa (conserva posición y metadata). */
    public static void pauseActiveSession() {
        MediaSessionCompat session;
        synchronized (LOCK) {
            session = active;
        }
        if (session == null) return;
        try {
            PlaybackStateCompat current = session.getController().getPlaybackState();
            long pos = current != null ? current.getPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
            long actions = current != null ? current.getActions() : 0L;
            session.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(actions)
                    .setState(PlaybackStateCompat.STATE_PAUSED, pos, 0f)
                    .build());
        } catch (Throwable ignored) {
        }
    }

    /** Copia la carátula cacheada por {@link YouPlayPlaybackArtLoader} a la metadata. */
    public static void notifyArtUpdated() {
        MediaSessionCompat session;
        synchronized (LOCK) {
            session = active;
        }
        if (session == null) return;
        Bitmap art = YouPlayPlaybackArtLoader.getCachedBitmap();
        try {
            MediaMetadataCompat current = session.getController().getMetadata();
            MediaMetadataCompat.Builder b = current != null
                    ? new MediaMetadataCompat.Builder(current)
                    : new MediaMetadataCompat.Builder();
            b.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
            b.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art);
            session.setMetadata(b.build());
        } catch (Throwable ignored) {
        }
    }
}
