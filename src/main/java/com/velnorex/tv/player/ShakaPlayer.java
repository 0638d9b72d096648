/*
 * Exposes a Shaka player running in a `ShakaWebView` as a `SimpleBasePlayer` on the main looper.
 * `open` places the WebView over the player view's content frame, hides the view's own surface and
 * starts loading. The WebView listener pushes JSON snapshots into `updateSnapshot`, which sets the
 * playback state and calls `invalidateState`. `getState` then derives timeline, position,
 * buffering and commands from the latest snapshot. The `handle*` methods turn player commands into
 * play, pause and seek calls on the WebView, and release restores the hidden surface.
 */
package com.velnorex.tv.player;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleBasePlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.R;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapts a Shaka player running in a WebView to the Player interface.
 */
public final class ShakaPlayer extends SimpleBasePlayer {
    /**
     * Default live configuration, attached only when the snapshot reports a live stream.
     */
    private static final MediaItem.LiveConfiguration LIVE =
            new MediaItem.LiveConfiguration.Builder().build();
    /**
     * Seek commands are added in `SEEK_COMMANDS` and offered only when the computed duration is
     * positive.
     */
    private static final Commands BASIC_COMMANDS = new Commands.Builder()
            .addAll(COMMAND_PLAY_PAUSE, COMMAND_STOP, COMMAND_RELEASE,
                    COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE)
            .build();
    private static final Commands SEEK_COMMANDS = new Commands.Builder()
            .addAll(BASIC_COMMANDS)
            .addAll(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_BACK,
                    COMMAND_SEEK_FORWARD, COMMAND_SEEK_TO_DEFAULT_POSITION)
            .build();

    /**
     * One fixed uid keeps the single playlist item identical across every rebuilt state.
     */
    private final Object itemUid = new Object();
    private final StyledPlayerView playerView;
    private final ShakaWebView video;
    /**
     * The player view's own surface and its visibility are saved so release can restore them.
     */
    private final View previousSurface;
    private final int previousSurfaceVisibility;
    private final Runnable onTracksAvailable;

    /**
     * Latest WebView snapshot; every field is read with opt methods, so missing values fall back
     * to defaults.
     */
    private JSONObject snapshot = new JSONObject();
    private @Player.State int playbackState = STATE_BUFFERING;
    private boolean playWhenReady = true;
    /**
     * True only for the snapshot in which a video frame first appears; `firstFrame` remembers that
     * it has.
     */
    private boolean newlyRenderedFrame;
    private boolean firstFrame;
    /**
     * Ensures `onTracksAvailable` runs once, on the first READY state.
     */
    private boolean tracksAvailable;
    private boolean released;

    /**
     * The failure callback is ignored once the player is released.
     */
    public ShakaPlayer(StyledPlayerView playerView, Runnable onFailure, Runnable onTracks) {
        super(Looper.getMainLooper());
        this.playerView = playerView;
        onTracksAvailable = onTracks;
        previousSurface = playerView.getVideoSurfaceView();
        previousSurfaceVisibility =
                previousSurface == null ? View.GONE : previousSurface.getVisibility();
        video = new ShakaWebView(playerView.getContext(), new ShakaWebView.Listener() {
            @Override
            public void onState(JSONObject nextSnapshot) {
                updateSnapshot(nextSnapshot);
            }

            @Override
            public void onFailure() {
                if (!released) onFailure.run();
            }
        });
    }

    /**
     * Resize modes map as zoom to "cover" and fill to "fill"; other modes leave the WebView's
     * default.
     */
    public void open(String url, Map<String, String> headers, JSONObject configuration) {
        ViewGroup contentFrame = playerView.findViewById(R.id.exo_content_frame);
        contentFrame.addView(video, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (previousSurface != null) previousSurface.setVisibility(View.INVISIBLE);
        playerView.setPlayer(this);
        video.start(url, headers, configuration);
        int resizeMode = playerView.getResizeMode();
        if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) video.resize("cover");
        else if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FILL) video.resize("fill");
    }

    /**
     * Ignored after stop or release (state IDLE), so late snapshots cannot bring the player back.
     * "ended" gives ENDED; "playing" with a rendered frame or audioOnly, or "paused" with ready,
     * gives READY; anything else gives BUFFERING, e.g. playing before the first frame.
     */
    private void updateSnapshot(JSONObject nextSnapshot) {
        if (released || playbackState == STATE_IDLE) return;
        snapshot = nextSnapshot;
        String videoState = nextSnapshot.optString("status");
        boolean hasVideoFrame = nextSnapshot.optBoolean("firstFrame");
        boolean rendering = hasVideoFrame || nextSnapshot.optBoolean("audioOnly");
        if ("ended".equals(videoState)) playbackState = STATE_ENDED;
        else if (("playing".equals(videoState) && rendering)
                || ("paused".equals(videoState) && nextSnapshot.optBoolean("ready"))) {
            playbackState = STATE_READY;
        } else {
            playbackState = STATE_BUFFERING;
        }
        // For successive `firstFrame` values false, true, true this yields false, true, false.
        newlyRenderedFrame = hasVideoFrame && !firstFrame;
        firstFrame |= hasVideoFrame;
        invalidateState();
        if (playbackState == STATE_READY && !tracksAvailable) {
            tracksAvailable = true;
            onTracksAvailable.run();
        }
    }

    @Override
    protected State getState() {
        boolean live = snapshot.optBoolean("live");
        long windowStart = live ? toMs(snapshot, "seekStart", 0) : 0;
        long windowEnd = toMs(snapshot, "seekEnd", 0);
        long durationMs = live
                ? Math.max(0, windowEnd - windowStart)
                : toMs(snapshot, "duration", C.TIME_UNSET);
        boolean seekable = durationMs > 0;
        int videoWidth = snapshot.optInt("videoWidth");
        int videoHeight = snapshot.optInt("videoHeight");
        long position = toMs(snapshot, "currentTime", 0);
        long contentPosition = Math.max(0, position - windowStart);
        // The buffered position is clamped to at least the content position.
        long buffered = Math.max(
                contentPosition, toMs(snapshot, "bufferedEnd", position) - windowStart);

        MediaItemData item = new MediaItemData.Builder(itemUid)
                .setMediaItem(MediaItem.EMPTY)
                .setIsSeekable(seekable)
                .setIsDynamic(live)
                .setLiveConfiguration(live ? LIVE : null)
                .setDefaultPositionUs(live ? durationMs * 1000 : 0)
                .setDurationUs(durationMs == C.TIME_UNSET ? C.TIME_UNSET : durationMs * 1000)
                .build();
        return new State.Builder()
                .setAvailableCommands(seekable ? SEEK_COMMANDS : BASIC_COMMANDS)
                .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setPlaybackState(playbackState)
                .setIsLoading(playbackState == STATE_BUFFERING)
                .setPlaylist(Collections.singletonList(item))
                .setContentPositionMs(contentPosition)
                .setContentBufferedPositionMs(() -> buffered)
                .setVideoSize(videoWidth <= 0 || videoHeight <= 0
                        ? VideoSize.UNKNOWN
                        : new VideoSize(videoWidth, videoHeight))
                .setNewlyRenderedFirstFrame(newlyRenderedFrame)
                .build();
    }

    /**
     * Converts seconds to rounded milliseconds, e.g. 1.2345 gives 1235. Missing, negative, NaN or
     * infinite values return the fallback.
     */
    private static long toMs(JSONObject json, String field, long fallback) {
        double seconds = json.optDouble(field, -1);
        return seconds >= 0 && !Double.isInfinite(seconds)
                ? Math.round(seconds * 1000.0)
                : fallback;
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean value) {
        playWhenReady = value;
        if (value) {
            if (playbackState == STATE_ENDED) video.seekTo(0.0);
            video.play();
        } else {
            video.pause();
        }
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSeek(
            int mediaItemIndex, long positionMs, @Player.Command int seekCommand) {
        boolean live = snapshot.optBoolean("live");
        long windowStart = live ? toMs(snapshot, "seekStart", 0) : 0;
        long windowEnd = live ? toMs(snapshot, "seekEnd", windowStart) : 0;
        long requestedPosition = positionMs == C.TIME_UNSET ? windowEnd : windowStart + positionMs;
        video.seekTo(requestedPosition / 1000.0);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleStop() {
        playWhenReady = false;
        playbackState = STATE_IDLE;
        video.pause();
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleRelease() {
        released = true;
        playbackState = STATE_IDLE;
        playWhenReady = false;
        if (playerView.getPlayer() == this) playerView.setPlayer(null);
        video.release();
        if (previousSurface != null) previousSurface.setVisibility(previousSurfaceVisibility);
        return Futures.immediateVoidFuture();
    }

    /**
     * Reads the "<type>Tracks" array from the latest snapshot, e.g. "audioTracks" for "audio";
     * returns null if it is absent.
     */
    public JSONArray getTrackOptions(String type) {
        return snapshot.optJSONArray(type + "Tracks");
    }

    public void selectTrack(String type, int index) {
        video.selectTrack(type, index);
    }
}
