/*
 * Builds and runs one ExoPlayer at a time for a manifest URL. It sizes buffers from device memory,
 * offers a capped low-quality multiview mode and sets an explicit MIME type inferred from the URL.
 * It then reacts to the player's track, error and state callbacks, either retrying in place or
 * giving up through caller callbacks. prepareAndPlay releases any previous player and resets every
 * per-stream counter before building the next one; release sets isReleased so later listener
 * callbacks are ignored. Errors go to onDrmError, to a bounded DASH manifest refresh, to the auth
 * gate, to up to three re-prepares, or to onFatalNext, and repeated long buffering escalates
 * through onFreezesEscalate.
 */
package com.velnorex.tv.player;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velnorex.tv.core.ErrorReporter;
import com.velnorex.tv.net.FailFastInterceptor;
import com.velnorex.tv.runtime.Metrics;

import java.io.IOException;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/**
 * Orquesta un ExoPlayer:
 *  - ExoPlayer.Builder con buffers ajustados según la RAM del equipo
 *  - SelectiveRetryPolicy: no reintenta HTTP 4xx/5xx
 *  - onTracksChanged: detecta video sin tracks decodificables
 *  - onPlaybackStateChanged: detección de freezes + reconexión
 *  - onPlayerError: clasificación fatal/no-fatal + reconexión
 */
public final class DefaultPlayerOrchestrator implements Player.Listener {

    private static final String TAG = "PlayerOrch";

    private final Context ctx;
    private final StyledPlayerView view;
    /**
     * The same selector instance is passed to every ExoPlayer built here. Parameter changes made
     * later, such as the audio toggle in updateMultiviewAudioTrack, therefore reach the player
     * that is currently playing.
     */
    private final DefaultTrackSelector selector;
    /**
     * Wrapped in a DefaultMediaSourceFactory with SelectiveRetryPolicy for each new player, so
     * every manifest and segment load goes through this factory.
     */
    private final DataSource.Factory dsf;
    /**
     * Receives the HTTP status for fatal HTTP failures and -1 for every other fatal outcome (build
     * failure, decoder error, exhausted retries, ended stream, codec mismatch without a dedicated
     * callback).
     */
    private final IntConsumer onFatalNext;
    private final Runnable onFreezesEscalate;
    private final Runnable onCodecUnsupported;
    /**
     * Set through setDrmErrorListener; when null, DRM error codes fall through to the generic HTTP
     * and retry handling in onPlayerError.
     */
    private IntConsumer onDrmError;
    /**
     * Null means every code in the 6000-6008 range goes to onDrmError; a filter returning false
     * sends that code down the generic path instead.
     */
    private IntPredicate drmErrorFilter;
    /** Bridge para retry de auth sin release. Solo onPlayerError consulta. */
    private volatile AuthRetryGate authGate;
    /** No nulo = modo multiview activo. */
    private Runnable onMultiviewTrackUnavailable;
    /**
     * Read only while multiview is active. It decides whether the audio track type is disabled,
     * whether the player handles audio focus and becoming-noisy events, and whether volume is 0 or
     * 1.
     */
    private boolean multiviewAudible;

    /**
     * Null before the first prepareAndPlay and after each release; each prepareAndPlay replaces it
     * with a freshly built player.
     */
    private ExoPlayer player;

    /**
     * Latch so a codec mismatch is reported at most once per stream, even though onTracksChanged
     * fires many times; prepareAndPlay clears it.
     */
    private boolean codecUnsupportedReported = false;
    /**
     * Wall-clock millisecond at which STATE_BUFFERING was last entered, or -1 when no buffering
     * interval is being measured.
     */
    private long bufferingStart = -1;
    /**
     * Count of freezes in the current window; reset to 0 when more than FREEZE_WINDOW_MS have
     * passed since the previous freeze.
     */
    private int freezes = 0;
    private long lastFreezeAt = -1;

    private volatile boolean isReleased = false;
    /**
     * Shared budget for both non-HTTP player errors and live STATE_ENDED; reaching STATE_READY
     * resets it to 0.
     */
    private int reconnectAttempts = 0;
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    /**
     * Only 503 waits this long before refreshing; a 404 refresh runs at once.
     */
    private static final long HTTP_503_RETRY_DELAY_MS = 750L;
    /**
     * At most two manifest refreshes are allowed while each follows the previous within 15 s; a
     * gap longer than the window resets the count.
     */
    private static final int MAX_DASH_TRANSIENT_MANIFEST_REFRESHES = 2;
    private static final long DASH_TRANSIENT_REFRESH_WINDOW_MS = 15_000L;
    /**
     * These caps feed both the multiview selector parameters and hasKnownVideoQuality, so changing
     * one value changes both checks.
     */
    private static final int MULTIVIEW_MAX_WIDTH = 854;
    private static final int MULTIVIEW_MAX_HEIGHT = 480;
    private static final int MULTIVIEW_MAX_FRAME_RATE = 30;
    private static final int MULTIVIEW_MAX_VIDEO_BITRATE = 1_000_000;
    /**
     * URL passed to the last prepareAndPlay. It is used by the DASH refresh, by the live fallback
     * in isCurrentMediaLive and by the delayed refresh to detect a stream switch.
     */
    private String currentManifestUrl;
    private int dashTransientManifestRefreshAttempts = 0;
    /**
     * 0 means no refresh has happened yet for this stream, which the window check treats as a
     * fresh window.
     */
    private long lastDashTransientManifestRefreshMs = 0L;

    /**
     * Buffering shorter than 3 s before READY is not counted as a freeze.
     */
    private static final long FREEZE_BUFFERING_MIN_MS = 3000L;
    private static final long FREEZE_WINDOW_MS = 90_000L;
    private static final int FREEZES_TO_ESCALATE = 2;

    public DefaultPlayerOrchestrator(
            Context ctx,
            StyledPlayerView view,
            DefaultTrackSelector selector,
            DataSource.Factory dsf,
            IntConsumer onFatalNext) {
        // Neither freeze escalation nor a codec callback is registered, so both cases fall back to
        // onFatalNext(-1).
        this(ctx, view, selector, dsf, onFatalNext, null, null);
    }

    /** Variante con callback opcional para escalada de freezes. */
    public DefaultPlayerOrchestrator(
            Context ctx,
            StyledPlayerView view,
            DefaultTrackSelector selector,
            DataSource.Factory dsf,
            IntConsumer onFatalNext,
            Runnable onFreezesEscalate) {
        this(ctx, view, selector, dsf, onFatalNext, onFreezesEscalate, null);
    }

    /**
     * Variante con callback opcional para "codec mismatch".
     *
     * Se dispara en onTracksChanged cuando ExoPlayer reporta tracks de video
     * y ninguno es decodificable en este equipo.
     *
     * @param onCodecUnsupported Runnable opcional. Null = onFatalNext con
     *                           code -1.
     */
    public DefaultPlayerOrchestrator(
            Context ctx,
            StyledPlayerView view,
            DefaultTrackSelector selector,
            DataSource.Factory dsf,
            IntConsumer onFatalNext,
            Runnable onFreezesEscalate,
            Runnable onCodecUnsupported) {
        // Only stores references; no player exists until prepareAndPlay is called.
        this.ctx = ctx;
        this.view = view;
        this.selector = selector;
        this.dsf = dsf;
        this.onFatalNext = onFatalNext;
        this.onFreezesEscalate = onFreezesEscalate;
        this.onCodecUnsupported = onCodecUnsupported;
    }

    public void setDrmErrorListener(IntConsumer onDrmError) {
        // With no filter, every DRM code from 6000 to 6008 reaches the listener.
        setDrmErrorListener(onDrmError, null);
    }

    public void setDrmErrorListener(IntConsumer onDrmError, IntPredicate errorFilter) {
        this.onDrmError = onDrmError;
        this.drmErrorFilter = errorFilter;
    }

    /** Registra el bridge de auth para retry sin release. */
    public void setAuthRetryGate(AuthRetryGate gate) {
        // The field is volatile, so a gate registered from another thread is seen by the next
        // onPlayerError.
        this.authGate = gate;
    }

    /**
     * Re-prepara el player sin release, contra la misma URL.
     *
     * No-op si el player ya fue liberado. Cualquier excepción se registra y
     * se ignora: es un retry best-effort.
     */
    public void softRetry() {
        if (isReleased) return;
        // Reads the field once so the null check and the prepare call use the same reference.
        // After an error this re-prepares the same media item without rebuilding the player.
        ExoPlayer p = player;
        if (p == null) return;
        try {
            p.prepare();
        } catch (Throwable t) {
            Log.w(TAG, "softRetry().prepare() falló: " + t.getMessage());
        }
    }

    /** Crea un TrackSelector limitado a calidad baja para multiview. */
    public static DefaultTrackSelector createMultiviewTrackSelector(Context ctx) {
        // MultiviewTrackSelector also marks formats outside the caps as unsupported. Because both
        // exceed flags are false, a stream with no fitting video selects no video at all rather
        // than the closest track, which onTracksChanged then reports through
        // onMultiviewTrackUnavailable.
        DefaultTrackSelector selector = new MultiviewTrackSelector(ctx);
        selector.setParameters(
                selector.buildUponParameters()
                        .setMaxVideoSize(MULTIVIEW_MAX_WIDTH, MULTIVIEW_MAX_HEIGHT)
                        .setMaxVideoBitrate(MULTIVIEW_MAX_VIDEO_BITRATE)
                        .setMaxVideoFrameRate(MULTIVIEW_MAX_FRAME_RATE)
                        .setExceedVideoConstraintsIfNecessary(false)
                        .setExceedRendererCapabilitiesIfNecessary(false)
        );
        return selector;
    }

    /**
     * A non-null onVideoUnsupported turns multiview mode on. The buffer sizes and audio attributes
     * are read only when prepareAndPlay builds the player, so call this first; only the audio
     * track toggle applies at once through the shared selector.
     */
    public void enableMultiview(boolean audible, Runnable onVideoUnsupported) {
        this.onMultiviewTrackUnavailable = onVideoUnsupported;
        this.multiviewAudible = audible;
        updateMultiviewAudioTrack();
    }

    public void setMultiviewAudible(boolean audible) {
        // No-op outside multiview mode or when the requested state is already set.
        if (onMultiviewTrackUnavailable == null || multiviewAudible == audible) return;
        multiviewAudible = audible;
        ExoPlayer p = player;
        if (p != null) {
            // When muting, volume drops to 0 before audio focus is released and the audio track is
            // disabled, and it is restored only after re-enabling. The second argument of
            // setAudioAttributes is whether the player handles audio focus, so only the audible
            // tile takes focus and pauses when headphones are unplugged.
            if (!audible) p.setVolume(0f);
            p.setAudioAttributes(AudioAttributes.DEFAULT, audible);
            p.setHandleAudioBecomingNoisy(audible);
        }
        updateMultiviewAudioTrack();
        if (p != null) {
            if (audible) p.setVolume(1f);
            // Playback is restarted in both directions, even if the player had been paused before
            // the switch.
            p.play();
        }
    }

    private void updateMultiviewAudioTrack() {
        // Disabling the audio track type means no audio renderer receives a track, so a muted tile
        // does not decode audio at all.
        selector.setParameters(
                selector.buildUponParameters()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !multiviewAudible)
        );
    }

    public void prepareAndPlay(String manifestUrl, DefaultDrmSessionManager drm) {
        // Tears down any previous player first. This sets isReleased to true, so the next line
        // must clear it or every callback from the new player would be ignored.
        release();
        isReleased = false;
        // Each new stream starts with fresh freeze, reconnect, DASH refresh and codec-report
        // state; stale values would carry budgets over from the previous channel.
        bufferingStart = -1;
        freezes = 0;
        lastFreezeAt = -1;
        reconnectAttempts = 0;
        this.currentManifestUrl = manifestUrl;
        dashTransientManifestRefreshAttempts = 0;
        lastDashTransientManifestRefreshMs = 0L;
        this.codecUnsupportedReported = false;

        try {
            // Media source factory con retry policy selectivo: no reintenta
            // HTTP 4xx/5xx.
            DefaultMediaSourceFactory mediaSourceFactory =
                    new DefaultMediaSourceFactory(dsf)
                            .setLoadErrorHandlingPolicy(new SelectiveRetryPolicy());
            if (drm != null) {
                // The same DRM session manager is returned for every media item; with null drm the
                // factory keeps its own default.
                mediaSourceFactory.setDrmSessionManagerProvider(item -> drm);
            }

            // Tune de memoria por device: isLowRamDevice + memoryClass.
            boolean lowRam;
            ActivityManager am = (ActivityManager)
                    ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // getMemoryClass is the per-app heap limit in megabytes. For example, a class of
                // 128 gives low RAM with 15 s minimum and 30 s maximum buffer plus a 32 MB byte
                // cap, while 256 gives 30 s and 60 s with no byte cap.
                lowRam = am.isLowRamDevice() || am.getMemoryClass() <= 128;
            } else {
                lowRam = false;
            }
            final int minBufferMs = lowRam ? 15_000 : 30_000;
            final int maxBufferMs = lowRam ? 30_000 : 60_000;
            // 2500 ms of buffer is needed to start playback and 5000 ms to resume after a
            // rebuffer. Prioritizing time keeps loading up to the minimum duration even once the
            // byte target is reached.
            DefaultLoadControl.Builder builder =
                    new DefaultLoadControl.Builder()
                            .setAllocator(new DefaultAllocator(true, 64 * 1024))
                            .setBufferDurationsMs(
                                    minBufferMs,
                                    maxBufferMs,
                                    2500, 5000
                            )
                            .setPrioritizeTimeOverSizeThresholds(true);
            if (lowRam) {
                // Cap de targetBufferBytes a 32 MB en devices low-RAM.
                builder.setTargetBufferBytes(32 * 1024 * 1024);
            }

            if (onMultiviewTrackUnavailable != null) {
                // Applied after the low-RAM settings on the same builder, so in multiview these
                // values always win: 5-12 s buffer, 1.5 s to start, 2.5 s after rebuffer, 4 MB
                // cap, and the byte target stops loading before the time thresholds do.
                builder.setBufferDurationsMs(5_000, 12_000, 1_500, 2_500)
                        .setTargetBufferBytes(4 * 1024 * 1024)
                        .setPrioritizeTimeOverSizeThresholds(false);
            }
            DefaultLoadControl loadControl = builder.build();

            //  - setEnableDecoderFallback TRUE: si el decoder principal
            //    falla al inicializar, se intenta el siguiente de la lista.
            //  - setExtensionRendererMode OFF: sin renderers de extensión.
            //  - MediaCodecSelector.DEFAULT: orden de decoders del sistema.
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(ctx)
                            .setEnableDecoderFallback(true)
                            .setMediaCodecSelector(MediaCodecSelector.DEFAULT)
                            .setExtensionRendererMode(
                                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

            ExoPlayer.Builder pb = new ExoPlayer.Builder(ctx, renderersFactory)
                    .setTrackSelector(selector)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl);
            // Outside multiview the builder's own audio-attribute and becoming-noisy defaults are
            // left in place.
            if (onMultiviewTrackUnavailable != null) {
                pb.setAudioAttributes(AudioAttributes.DEFAULT, multiviewAudible)
                        .setHandleAudioBecomingNoisy(multiviewAudible);
            }
            player = pb.build();
            if (onMultiviewTrackUnavailable != null && !multiviewAudible) {
                // A muted multiview tile starts at zero volume, matching its disabled audio track.
                player.setVolume(0f);
            }
            view.setPlayer(player);
            // The listener is attached before prepare so that the first track and state callbacks
            // for this stream reach this class.
            player.addListener(this);

            // MIME explícito según la URL (HLS, DASH o SmoothStreaming).
            MediaItem mediaItem = buildMediaItemWithExplicitMime(manifestUrl);
            player.setMediaItem(mediaItem);
            player.prepare();
            // Playback starts by itself as soon as the player reaches STATE_READY.
            player.setPlayWhenReady(true);

        } catch (Throwable t) {
            // Cualquier fallo al construir/preparar ExoPlayer se reporta,
            // se libera el handle parcial y se avisa con -1.
            Log.e(TAG, "prepareAndPlay falló (compat TV box): "
                    + t.getClass().getSimpleName() + " " + t.getMessage(), t);
            try {
                FirebaseCrashlytics.getInstance()
                        .recordException(t);
            } catch (Throwable ignored) {}
            try {
                ErrorReporter err =
                        ErrorReporter.get();
                if (err != null) {
                    err.report("player_prepare_failed",
                            "Excepción al construir/preparar ExoPlayer", t);
                }
            } catch (Throwable ignored) {}
            // Frees whatever part of the player was already built before reporting -1, so a later
            // prepareAndPlay does not find a half-built instance.
            release();
            if (onFatalNext != null) {
                onFatalNext.accept(-1);
            }
        }
    }

    /**
     * Construye el MediaItem con MIME explícito cuando se puede inferir de la
     * URL, y con la configuración de live offset / velocidad de reproducción.
     */
    private static MediaItem buildMediaItemWithExplicitMime(String manifestUrl) {
        // Holds the inferred MIME type or null; with null, ExoPlayer infers the format from the
        // URI itself.
        String lower = inferMimeType(manifestUrl);
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(Uri.parse(manifestUrl));
        if (lower != null) {
            builder.setMimeType(lower);
        }
        // Used by the player for live streams: it aims to stay 8 s behind the live edge within
        // 4-20 s, and adjusts speed between 0.97 and 1.03 to drift toward that target.
        MediaItem.LiveConfiguration liveConfig = new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(8_000)
                .setMinOffsetMs(4_000)
                .setMaxOffsetMs(20_000)
                .setMinPlaybackSpeed(0.97f)
                .setMaxPlaybackSpeed(1.03f)
                .build();
        builder.setLiveConfiguration(liveConfig);
        return builder.build();
    }

    private static String inferMimeType(String manifestUrl) {
        // The query string is stripped so a parameter such as ?f=.mpd cannot decide the type; the
        // fragment is not stripped. Checks run in order HLS, DASH, SmoothStreaming. For example,
        // ".../Ch.ISML/Manifest?t=1" becomes ".../ch.isml/manifest" and maps to SmoothStreaming,
        // while ".../manifest.mpd" maps to DASH because the .mpd check comes first.
        if (manifestUrl == null || manifestUrl.isEmpty()) return null;
        String lower = manifestUrl.toLowerCase(Locale.ROOT);
        int queryIdx = lower.indexOf('?');
        if (queryIdx >= 0) {
            lower = lower.substring(0, queryIdx);
        }
        if (lower.contains(".m3u8")) {
            return MimeTypes.APPLICATION_M3U8;
        }
        if (lower.contains(".mpd")) {
            return MimeTypes.APPLICATION_MPD;
        }
        if (lower.endsWith(".ism")
                || lower.endsWith(".isml")
                || lower.contains("/manifest")) {
            return MimeTypes.APPLICATION_SS;
        }
        return null;
    }

    /**
     * Can be called repeatedly; with no player present only the flag is set. The flag is set
     * before teardown so callbacks fired while releasing are ignored, and the listener is removed
     * before player.release for the same reason.
     */
    public void release() {
        // Marca el release y silencia excepciones de cada paso de liberación.
        isReleased = true;
        if (player != null) {
            try {
                player.removeListener(this);
            } catch (Throwable ignored) {}
            try {
                view.setPlayer(null);
            } catch (Throwable ignored) {}
            try {
                player.release();
            } catch (Throwable t) {
                Log.w(TAG, "player.release() falló: " + t.getMessage());
            } finally {
                // Clears the field even when release throws, so later calls never reuse a broken
                // instance.
                player = null;
            }
        }
    }

    public boolean isPlaying() {
        // Returns false while buffering or paused; it is true only when the player wants to play
        // and is in STATE_READY.
        return player != null && player.getPlayWhenReady()
                && player.getPlaybackState() == Player.STATE_READY;
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void resume() {
        if (player != null) player.setPlayWhenReady(true);
    }

    /**
     * No-op for empty timelines and non-live windows. Otherwise it seeks to the window's default
     * position converted from microseconds, for example 12_345_678 µs to 12_345 ms. When that
     * position is unknown, seekToDefaultPosition lets the player resolve it later.
     */
    public void seekToLiveDefaultPositionOrLiveEdge() {
        if (player == null) return;
        Timeline timeline = player.getCurrentTimeline();
        if (timeline == null || timeline.isEmpty()) return;

        int windowIndex = player.getCurrentMediaItemIndex();
        Timeline.Window window = new Timeline.Window();
        timeline.getWindow(windowIndex, window);
        if (!window.isLive()) return;

        if (window.defaultPositionUs != C.TIME_UNSET) {
            long defaultPositionMs = Math.max(0L, window.defaultPositionUs / 1000L);
            player.seekTo(windowIndex, defaultPositionMs);
        } else {
            player.seekToDefaultPosition(windowIndex);
        }
    }

    // ---- Player.Listener ----

    @Override
    public void onTracksChanged(Tracks tracks) {
        // Ignora callbacks posteriores al release.
        if (isReleased) return;
        // In multiview, once tracks are known and no video is selected (every video format was
        // filtered out by the caps), the tile is released and the caller told. The codec check
        // below is skipped in that case, and an empty Tracks object, as seen before tracks
        // resolve, is ignored.
        if (onMultiviewTrackUnavailable != null) {
            boolean hasAnyTrack = !tracks.isEmpty();
            if (hasAnyTrack && !tracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) {
                release();
                onMultiviewTrackUnavailable.run();
                return;
            }
        }
        // Solo se reporta codec_unsupported si hay al menos un track de video
        // y ninguno es decodificable. Sin tracks de video no se decide nada.
        if (codecUnsupportedReported) return;
        try {
            boolean hasVideoTrackInTimeline = false;
            boolean hasDecodableVideo = false;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                hasVideoTrackInTimeline = true;
                for (int i = 0; i < group.length; i++) {
                    // Passing true counts formats whose type a decoder handles even if they exceed
                    // its advertised capabilities, so only formats with no usable decoder count as
                    // undecodable.
                    if (group.isTrackSupported(i, true)) {
                        hasDecodableVideo = true;
                        break;
                    }
                }
                if (hasDecodableVideo) break;
            }
            // For example, a stream whose only video group has no supported track, next to a
            // playable audio group, triggers the report once. A stream with no video groups never
            // does.
            if (hasVideoTrackInTimeline && !hasDecodableVideo) {
                codecUnsupportedReported = true;
                Log.w(TAG, "Video sin tracks decodificables — codec mismatch (audio sigue, video no)");
                if (onCodecUnsupported != null) {
                    try {
                        onCodecUnsupported.run();
                    } catch (Throwable t) {
                        Log.e(TAG, "onCodecUnsupported callback falló", t);
                    }
                } else if (onFatalNext != null) {
                    onFatalNext.accept(-1);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "onTracksChanged falló", t);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Ignora callbacks posteriores al release.
        if (isReleased) return;
        int code = error.errorCode;

        // Errores DRM (6000-6008) que pasan el filtro → callback específico, sin retry.
        if (onDrmError != null && code >= 6000 && code <= 6008
                && (drmErrorFilter == null || drmErrorFilter.test(code))) {
            // The player is released before the callback so the caller can rebuild with different
            // DRM settings; no retry is attempted for these codes.
            release();
            onDrmError.accept(code);
            return;
        }

        // Error de renderer/decoder: no se reintenta prepare() sobre el mismo
        // decoder; se delega a onFatalNext.
        if (isRendererError(error)) {
            Log.w(TAG, "onPlayerError renderer/decoder fail (" + error.getErrorCodeName()
                    + ") → onFatalNext (probar otro edge)");
            try {
                FirebaseCrashlytics.getInstance()
                        .recordException(error);
            } catch (Throwable ignored) {}
            try {
                ErrorReporter err =
                        ErrorReporter.get();
                if (err != null) {
                    err.report("player_decoder_error",
                            "Decoder/renderer falló: " + error.getErrorCodeName(), error);
                }
            } catch (Throwable ignored) {}
            // Re-preparing would reuse the same failing decoder, so the player is released and the
            // caller is told with -1 instead.
            release();
            onFatalNext.accept(-1);
            return;
        }

        // HTTP 4xx/5xx son fatales, salvo 404/503 de segmentos DASH en live,
        // donde se intenta refrescar el MPD en el mismo edge.
        HttpFailure httpFailure = findHttpFailure(error);
        // -1 when no HTTP cause is found in the error chain, which keeps non-HTTP errors out of
        // the block below.
        int httpCode = httpFailure.code;
        boolean isHttpFatal = httpCode >= 400 && httpCode <= 599;
        if (isHttpFatal) {
            // Only DASH live segment 404/503 failures whose refresh is accepted stop here. When
            // the refresh declines because the budget is spent, the media is not live or the
            // player is gone, the error falls through to the auth check and then to the fatal
            // path.
            if (isRecoverableDashHttpFailure(httpCode, currentManifestUrl, httpFailure.url)) {
                if (tryRefreshDashManifestAfterTransientFailure(httpCode, httpFailure.url)) {
                    return;
                }
            }
            // 401/403: si el gate acepta el recover, no se libera el player y
            // se espera al softRetry() del caller.
            if ((httpCode == 401 || httpCode == 403) && authGate != null) {
                // An exception from the gate counts as a refusal, so the error still ends on the
                // fatal path.
                try {
                    if (authGate.tryRecoverFromAuthError(httpCode)) {
                        Log.w(TAG, "onPlayerError HTTP " + httpCode + " → authGate aceptó recover (sin release, espera softRetry)");
                        return;
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "authGate.tryRecoverFromAuthError lanzó " + t.getClass().getSimpleName() + " — cayendo a flow fatal");
                }
            }
            Log.w(TAG, "onPlayerError fatal HTTP " + httpCode + " → onFatalNext (pool retry)");
            release();
            // The caller receives the actual HTTP status, for example 404 or 503, to choose its
            // next action.
            onFatalNext.accept(httpCode);
            return;
        }

        // Up to three re-prepares for errors without an HTTP status. Because STATE_READY resets
        // the counter, the fourth consecutive error without reaching READY releases the player and
        // reports -1.
        if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS && player != null) {
            reconnectAttempts++;
            Log.w(TAG, "onPlayerError no-fatal (" + error.getClass().getSimpleName()
                    + ") → retry " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);
            try {
                player.prepare();
                return;
            } catch (Throwable t) {
                // si prepare() también falla, se cae al cambio de canal
            }
        }
        Log.w(TAG, "onPlayerError no-fatal sin más retries → onFatalNext");
        release();
        onFatalNext.accept(-1);
    }

    /**
     * Returns true when a refresh ran or was scheduled; a refresh that fails later releases the
     * player and calls onFatalNext itself. Example: failures at t=0 s and t=5 s refresh as
     * attempts 1 and 2, one at t=10 s returns false, but one at t=21 s (more than 15 s after the
     * last refresh) resets the count and refreshes again.
     */
    private boolean tryRefreshDashManifestAfterTransientFailure(int httpCode, String failedUrl) {
        // Refresca el MPD en el mismo edge, como máximo
        // MAX_DASH_TRANSIENT_MANIFEST_REFRESHES veces por ventana.
        if (isReleased || player == null || currentManifestUrl == null) return false;
        if (!isCurrentMediaLive()) return false;
        long nowMs = System.currentTimeMillis();
        if (lastDashTransientManifestRefreshMs <= 0
                || nowMs - lastDashTransientManifestRefreshMs > DASH_TRANSIENT_REFRESH_WINDOW_MS) {
            dashTransientManifestRefreshAttempts = 0;
        }
        if (dashTransientManifestRefreshAttempts >= MAX_DASH_TRANSIENT_MANIFEST_REFRESHES) {
            Log.w(TAG, "HTTP " + httpCode + " persistente tras "
                    + dashTransientManifestRefreshAttempts
                    + " refresh de MPD → cambiar edge; url=" + failedUrl);
            return false;
        }
        dashTransientManifestRefreshAttempts++;
        lastDashTransientManifestRefreshMs = nowMs;
        // Captured so a delayed refresh can tell that prepareAndPlay switched to another URL in
        // the meantime and skip itself.
        final String manifestUrl = currentManifestUrl;
        final int attempt = dashTransientManifestRefreshAttempts;
        Runnable refreshManifest = () -> {
            // Re-checked when the task runs, because a 503 refresh runs 750 ms later and the
            // player may have been released or replaced by then.
            if (isReleased || player == null || !manifestUrl.equals(currentManifestUrl)) return;
            try {
                boolean playWhenReady = player.getPlayWhenReady();
                // Resetting the position sends playback back to the live default position after
                // the new manifest loads; the previous play/pause intent is restored afterwards.
                player.setMediaItem(buildMediaItemWithExplicitMime(manifestUrl), true);
                player.prepare();
                player.setPlayWhenReady(playWhenReady);
                Log.i(TAG, "HTTP " + httpCode + " transitorio → refrescando MPD en el mismo edge ("
                        + attempt + "/" + MAX_DASH_TRANSIENT_MANIFEST_REFRESHES + ")");
            } catch (Throwable t) {
                Log.w(TAG, "refresh de MPD tras HTTP " + httpCode + " falló: " + t.getMessage());
                // Skipped when already released, so a stream torn down elsewhere does not get a
                // second fatal report.
                if (!isReleased) {
                    release();
                    if (onFatalNext != null) onFatalNext.accept(httpCode);
                }
                return;
            }
            // Métrica solo cuando el refresh se aplicó.
            try {
                Metrics.get().increment("dash.http_" + httpCode + "_manifest_refresh");
            } catch (Throwable ignored) {}
        };
        if (httpCode == 503) {
            Log.i(TAG, "HTTP 503 temporal → esperando " + HTTP_503_RETRY_DELAY_MS
                    + " ms antes de refrescar el mismo MPD/edge");
            // postDelayed runs on the view's UI handler; when it returns false the task could not
            // be queued, so the refresh runs at once instead of being lost.
            if (!view.postDelayed(refreshManifest, HTTP_503_RETRY_DELAY_MS)) {
                refreshManifest.run();
            }
        } else {
            refreshManifest.run();
        }
        return true;
    }

    /**
     * Prefers the timeline's own live flag. When the timeline is empty or reading it throws, it
     * falls back to the URL, for example ".../live/ch1.mpd" counts as live.
     */
    private boolean isCurrentMediaLive() {
        if (player == null) return false;
        try {
            Timeline timeline = player.getCurrentTimeline();
            if (timeline != null && !timeline.isEmpty()) {
                int idx = player.getCurrentMediaItemIndex();
                Timeline.Window window = new Timeline.Window();
                timeline.getWindow(idx, window);
                return window.isLive();
            }
        } catch (Throwable ignored) {}
        return currentManifestUrl != null
                && currentManifestUrl.toLowerCase(Locale.ROOT).contains("/live/");
    }

    /** Caso 404 de {@link #isRecoverableDashHttpFailure}. */
    static boolean isDashSegment404(String manifestUrl, String failedUrl) {
        // Same rule as the 404 branch of isRecoverableDashHttpFailure, exposed for callers in this
        // package.
        return isRecoverableDashHttpFailure(404, manifestUrl, failedUrl);
    }

    /**
     * Un 404 o 503 es recuperable solo cuando:
     *  1. El manifiesto activo es un `.mpd` (DASH).
     *  2. La URL que falló NO es el manifiesto, sino un segmento (.m4s/.cmfv/
     *     .cmfa/.mp4/.aac/.webm o contiene /segment o /chunk).
     */
    static boolean isRecoverableDashHttpFailure(int httpCode, String manifestUrl, String failedUrl) {
        // The 404 and 503 branches apply the same rule. Example: manifest ".../ch/index.mpd?t=x"
        // with failed ".../ch/v/seg-100.m4s" is recoverable. The manifest URL itself failing, an
        // HLS manifest, or a null URL all give false.
        if (httpCode == 404) {
            String manifestPath = urlPathLower(manifestUrl);
            String failedPath = urlPathLower(failedUrl);
            if (manifestPath == null || failedPath == null) return false;
            if (!manifestPath.endsWith(".mpd")) return false;
            if (failedPath.endsWith(".mpd")) return false;
            return isDashSegmentPath(failedPath);
        }
        if (httpCode == 503) {
            String manifestPath = urlPathLower(manifestUrl);
            String failedPath = urlPathLower(failedUrl);
            if (manifestPath == null || failedPath == null) return false;
            if (!manifestPath.endsWith(".mpd")) return false;
            if (failedPath.endsWith(".mpd")) return false;
            return isDashSegmentPath(failedPath);
        }
        return false;
    }

    /**
     * Expects a path already lowercased with its query and fragment removed, as urlPathLower
     * returns.
     */
    private static boolean isDashSegmentPath(String path) {
        return path.endsWith(".m4s")
                || path.endsWith(".mp4")
                || path.endsWith(".cmfv")
                || path.endsWith(".cmfa")
                || path.endsWith(".aac")
                || path.endsWith(".webm")
                || path.contains("/segment")
                || path.contains("/chunk");
    }

    private static String urlPathLower(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        String lower = url.trim().toLowerCase(Locale.ROOT);
        int hash = lower.indexOf('#');
        if (hash >= 0) lower = lower.substring(0, hash);
        int query = lower.indexOf('?');
        if (query >= 0) lower = lower.substring(0, query);
        return lower;
    }

    /**
     * Detecta errores de decoder (4001-4005) y de AudioTrack (5001-5002),
     * que no se recuperan re-preparando el mismo player.
     */
    private static boolean isRendererError(PlaybackException error) {
        int code = error.errorCode;
        return code == 4001 || code == 4002 || code == 4003
                || code == 4004 || code == 4005 || code == 5001 || code == 5002;
    }

    /**
     * Status code and failing URL found in an error's cause chain. NONE uses -1 so the 400-599
     * check in onPlayerError never matches it.
     */
    private static final class HttpFailure {
        static final HttpFailure NONE = new HttpFailure(-1, null);
        final int code;
        final String url;

        HttpFailure(int code, String url) {
            this.code = code;
            this.url = url;
        }
    }

    /** Bridge entre controller y player para retry sin release en 401/403. */
    public interface AuthRetryGate {
        /**
         * Return true only when the caller will recover the credentials and call softRetry; false
         * or an exception leads onPlayerError to release the player and report the status.
         */
        boolean tryRecoverFromAuthError(int httpCode);
    }

    /**
     * Recorre la cadena de causas (hasta 16 niveles) buscando un
     * FatalHttpException o un InvalidResponseCodeException.
     *
     * Si no encuentra ninguno, devuelve {@link HttpFailure#NONE} (code -1).
     */
    private static HttpFailure findHttpFailure(Throwable t) {
        // The outermost matching cause wins. The 16-level limit also ends the walk on very long or
        // cyclic cause chains, and the returned URL may be null.
        Throwable cur = t;
        int depth = 0;
        while (cur != null && depth < 16) {
            if (cur instanceof FailFastInterceptor.FatalHttpException) {
                FailFastInterceptor.FatalHttpException fatal =
                        (FailFastInterceptor.FatalHttpException) cur;
                return new HttpFailure(fatal.code, fatal.url);
            }
            if (cur instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException ire =
                        (HttpDataSource.InvalidResponseCodeException) cur;
                String url = null;
                try {
                    if (ire.dataSpec != null && ire.dataSpec.uri != null) {
                        url = ire.dataSpec.uri.toString();
                    }
                } catch (Throwable ignored) {}
                return new HttpFailure(ire.responseCode, url);
            }
            cur = cur.getCause();
            depth++;
        }
        return HttpFailure.NONE;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Ignora callbacks posteriores al release.
        if (isReleased) return;
        // Each entry into buffering overwrites the start time, so only the latest buffering
        // interval is measured.
        if (state == Player.STATE_BUFFERING) {
            bufferingStart = System.currentTimeMillis();
        } else if (state == Player.STATE_READY) {
            // Reaching READY restores the full reconnect budget for later errors and live ends.
            reconnectAttempts = 0;
            // Example: buffering from 0 s to READY at 3.2 s is freeze 1. A 4 s stall ending at 60
            // s is 56.8 s later, within 90 s, so freezes becomes 2 and playback escalates. Had it
            // ended at 100 s, the 96.8 s gap would reset the count to 0 before incrementing it to
            // 1.
            if (bufferingStart > 0
                    && (System.currentTimeMillis() - bufferingStart) >= FREEZE_BUFFERING_MIN_MS) {
                long now = System.currentTimeMillis();
                if (lastFreezeAt > 0 && now - lastFreezeAt > FREEZE_WINDOW_MS) {
                    freezes = 0;
                }
                freezes++;
                lastFreezeAt = now;
                long bufferMs = now - bufferingStart;
                android.util.Log.w(TAG, "freeze detectado #" + freezes + " (buffering " + bufferMs + "ms)");
                try {
                    ErrorReporter err =
                            ErrorReporter.get();
                    if (err != null) {
                        err.recordEvent("freeze", "#" + freezes + " — bufferingMs=" + bufferMs);
                    }
                } catch (Throwable ignored) {}
                if (freezes >= FREEZES_TO_ESCALATE) {
                    android.util.Log.w(TAG, "freezes=" + freezes + " >= " + FREEZES_TO_ESCALATE
                            + " → escalar (skip pool, fuerza cdntoken)");
                    release();
                    if (onFreezesEscalate != null) {
                        onFreezesEscalate.run();
                    } else {
                        // fallback si no se registró escalada
                        onFatalNext.accept(-1);
                    }
                    return;
                }
            }
            // Cleared after READY so only a BUFFERING-to-READY pair is measured, never
            // READY-to-READY.
            bufferingStart = -1;
        } else if (state == Player.STATE_ENDED) {
            // duration == TIME_UNSET (live) → intentar reconnect inline.
            // Duración real (VOD) → cerrar player y avisar onFatalNext(-1).
            bufferingStart = -1;
            // An unknown duration is read as live. A VOD stream with a known duration skips the
            // retry and goes straight to release and onFatalNext(-1).
            boolean isLive = (player == null)
                    || (player.getDuration() == C.TIME_UNSET);
            // Draws on the same counter as non-HTTP errors in onPlayerError, so the two together
            // share three re-prepares between READY states.
            if (isLive && reconnectAttempts < MAX_RECONNECT_ATTEMPTS && player != null) {
                reconnectAttempts++;
                try {
                    player.prepare();
                    return;
                } catch (Throwable t) {
                    // continúa a release + onFatalNext
                }
            }
            release();
            onFatalNext.accept(-1);
        } else if (state == Player.STATE_IDLE) {
            // An interval cut short by an error or a stop must not later be measured as a freeze.
            bufferingStart = -1;
        }
    }

    /**
     * True only for the DRM scheme-unsupported and DRM content-error codes. Its
     * IntPredicate-compatible shape allows passing it to setDrmErrorListener as a filter.
     */
    public static boolean isClearKeyCompatibilityError(int errorCode) {
        return errorCode == PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED
                || errorCode == PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR;
    }

    /**
     * Policy de retry que NO reintenta errores fatales (HTTP 4xx/5xx) ni
     * ofrece fallback para ellos.
     */
    private static final class SelectiveRetryPolicy
            extends DefaultLoadErrorHandlingPolicy {

        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
            // A C.TIME_UNSET delay means no retry, so an HTTP 4xx/5xx load error surfaces at once
            // as a player error and reaches onPlayerError.
            if (isFatal(info.exception)) return C.TIME_UNSET;
            return super.getRetryDelayMsFor(info);
        }

        @Override
        public LoadErrorHandlingPolicy.FallbackSelection getFallbackSelectionFor(
                LoadErrorHandlingPolicy.FallbackOptions options,
                LoadErrorHandlingPolicy.LoadErrorInfo info) {
            // Null means no fallback, so the failing track or location is not excluded and retried
            // elsewhere by the player for these HTTP errors.
            if (isFatal(info.exception)) return null;
            return super.getFallbackSelectionFor(options, info);
        }

        /**
         * Walks the same cause chain as findHttpFailure but only reports whether the status is in
         * 400-599. For example, a wrapped 404 is fatal, while an IOException with no HTTP cause
         * returns false and keeps the default retries.
         */
        static boolean isFatal(IOException e) {
            // Recorre la cadena de causas hasta encontrar un código HTTP.
            Throwable cur = e;
            int depth = 0;
            while (cur != null && depth < 16) {
                if (cur instanceof FailFastInterceptor.FatalHttpException) {
                    int httpCode = ((FailFastInterceptor.FatalHttpException) cur).code;
                    return httpCode >= 400 && httpCode <= 599;
                }
                if (cur instanceof HttpDataSource.InvalidResponseCodeException) {
                    int httpCode = ((HttpDataSource.InvalidResponseCodeException) cur).responseCode;
                    return httpCode >= 400 && httpCode <= 599;
                }
                cur = cur.getCause();
                depth++;
            }
            return false;
        }
    }

    private static final class MultiviewTrackSelector extends DefaultTrackSelector {
        MultiviewTrackSelector(Context ctx) {
            super(ctx);
        }

        @Override
        protected Pair<ExoTrackSelection.Definition, Integer> selectVideoTrack(
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                int[][][] formatSupport,
                int[] mixedMimeAdaptationSupport,
                DefaultTrackSelector.Parameters params)
                throws ExoPlaybackException {
            // Copies each level that is modified so the caller's formatSupport array stays
            // untouched; arrays of non-video renderers are shared, not copied.
            int[][][] filtered = formatSupport.clone();
            for (int r = 0; r < mappedTrackInfo.getRendererCount(); r++) {
                if (mappedTrackInfo.getRendererType(r) != C.TRACK_TYPE_VIDEO) continue;
                TrackGroupArray groups = mappedTrackInfo.getTrackGroups(r);
                filtered[r] = formatSupport[r].clone();
                for (int g = 0; g < groups.length; g++) {
                    TrackGroup group = groups.get(g);
                    int[] support = formatSupport[r][g].clone();
                    filtered[r][g] = support;
                    for (int t = 0; t < group.length; t++) {
                        if (!hasKnownVideoQuality(group.getFormat(t))) {
                            // Marking a format unsupported makes the parent selection skip it. For
                            // example, 1280x720, or a format with unknown width or bitrate, is
                            // excluded, while 640x360 at 800 kb/s and 25 fps is kept.
                            support[t] = RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
                        }
                    }
                }
            }
            return super.selectVideoTrack(mappedTrackInfo, filtered, mixedMimeAdaptationSupport, params);
        }

        /**
         * Width, height and bitrate must be known and within the caps. An unknown frame rate is
         * Format.NO_VALUE (-1), which passes the 30 fps check, so only an explicitly high frame
         * rate is rejected.
         */
        private static boolean hasKnownVideoQuality(Format format) {
            return format.width > 0
                    && format.width <= MULTIVIEW_MAX_WIDTH
                    && format.height > 0
                    && format.height <= MULTIVIEW_MAX_HEIGHT
                    && format.bitrate > 0
                    && format.bitrate <= MULTIVIEW_MAX_VIDEO_BITRATE
                    && format.frameRate <= MULTIVIEW_MAX_FRAME_RATE;
        }
    }
}
