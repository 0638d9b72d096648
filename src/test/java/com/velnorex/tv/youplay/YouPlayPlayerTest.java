package com.velnorex.tv.youplay;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.velnorex.tv.R;
import com.velnorex.tv.playlist.PlaylistItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * YouPlay player: opened from a category with its queue, against the stand-in. The
 * player is tried before the account-expiry answer is applied: the activity is created and
 * started but not resumed, so fecha.php (asked from onResume) never answers here.
 */
@RunWith(RobolectricTestRunner.class)
public class YouPlayPlayerTest {

    private Locale savedLocale;
    /** The "deportes" category page, played from one of its videos. */
    private List<PlaylistItem> queue;
    private int at;

    @Before
    public void setUp() throws Exception {
        // The session the login leaves; YouPlayCdnAuth asks the CDN token for it.
        loggedIn(USER, DEVICE);
        savedLocale = Locale.getDefault();
        Locale.setDefault(new Locale("es", "AR"));
        queue = category("deportes");
        at = indexOf(queue, "yp6SHWvQVsc");
    }

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale);
    }

    @Test
    public void playingAnItemOpensThePlayerWithItsQueueAndNotificationActionsMoveIt() throws Exception {
        PlaylistItem item = queue.get(at);
        YouPlayPlayerActivity player = play();
        Player exo = exo(player);
        assertEquals(item.getUrl(), uri(exo));
        assertEquals(item.getTitle(), text(player, R.id.youplay_player_title));
        RecyclerView related = player.findViewById(R.id.youplay_player_related);
        assertEquals(queue.size(), related.getAdapter().getItemCount());

        // get-yt-video.json lands: chapters, channel row and the audio chip (es + en dub).
        RecyclerView chapters = player.findViewById(R.id.youplay_player_chapters);
        waitFor(() -> chapters.getVisibility() == View.VISIBLE);
        assertEquals(3, chapters.getAdapter().getItemCount());
        assertEquals(item.getChannelName(), text(player, R.id.youplay_player_channel_name));
        assertEquals(View.VISIBLE, player.findViewById(R.id.youplay_player_lang_chip).getVisibility());
        assertEquals("ES", text(player, R.id.youplay_player_lang_code));

        // Tapping "Primer tiempo" seeks to 5:00.
        layout(player.getWindow().getDecorView(), 480, 800);
        chapters.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(300_000L, exo.getCurrentPosition());

        // The notification's "next" goes through the service to the player; the video left keeps
        // where it was.
        ServiceController<YouPlayPlaybackService> svc = command(YouPlayPlaybackService.ACTION_NEXT);
        waitFor(() -> queue.get(at + 1).getUrl().equals(uri(exo)));
        long saved = VideoResumeStore.get(ctx()).getPosition(item.getVideoId());
        assertTrue("saved " + saved, saved >= 300_000L && saved < 320_000L);
        // The player's requestUpdate asks the service to refresh the notification.
        svc.withIntent(lastStartedService(YouPlayPlaybackService.ACTION_UPDATE)).startCommand(0, 2);
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(4, n.actions.length);
        assertEquals(queue.get(at + 1).getTitle(), n.extras.getString(Notification.EXTRA_TITLE));

        // "previous" comes back to the video at its resume point.
        command(YouPlayPlaybackService.ACTION_PREVIOUS);
        waitFor(() -> item.getUrl().equals(uri(exo)));
        long pos = exo.getCurrentPosition();
        assertTrue("resumed at " + pos, pos >= saved && pos < saved + 20_000L);

        // Dismissing the notification closes the player.
        command(YouPlayPlaybackService.ACTION_DISMISS);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aPositionInTheLastSecondsIsDroppedAndTheVideoStartsOver() throws Exception {
        PlaylistItem first = queue.get(at);
        long durMs = (long) (first.getDurationSec() * 1000);
        VideoResumeStore.get(ctx()).savePosition(first.getVideoId(), durMs - 10_000L, durMs);
        PlaylistItem second = queue.get(at + 1);
        VideoResumeStore.get(ctx()).savePosition(second.getVideoId(), 120_000L, 0L);

        YouPlayPlayerActivity player = play();
        assertTrue(exo(player).getCurrentPosition() < 30_000L);
        assertEquals(0L, VideoResumeStore.get(ctx()).getPosition(first.getVideoId()));

        command(YouPlayPlaybackService.ACTION_NEXT);
        waitFor(() -> second.getUrl().equals(uri(exo(player))));
        long pos = exo(player).getCurrentPosition();
        assertTrue("resumed at " + pos, pos >= 120_000L && pos < 140_000L);
    }

    @Test
    public void atTheEndTheNextVideoPlaysAfterTheCountdown() throws Exception {
        YouPlayPlayerActivity player = play();
        Player exo = exo(player);
        waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
        exo.seekTo((long) (queue.get(at).getDurationSec() * 1000) - 2_000L);

        View overlay = player.findViewById(R.id.autoplay_overlay);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals(queue.get(at + 1).getTitle(), text(player, R.id.autoplay_next_title));
        waitFor(() -> queue.get(at + 1).getUrl().equals(uri(exo)));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0L, VideoResumeStore.get(ctx()).getPosition(queue.get(at).getVideoId()));
    }

    @Test
    public void choosingAnotherAudioLanguageKeepsThePosition() throws Exception {
        YouPlayPlayerActivity player = play();
        Player exo = exo(player);
        View chip = player.findViewById(R.id.youplay_player_lang_chip);
        waitFor(() -> chip.getVisibility() == View.VISIBLE);
        exo.setPlayWhenReady(false);
        exo.seekTo(90_000L);

        chip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.lang_sheet_list);
        layout(list, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        View english = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lang_item_card);
        assertEquals("English", text(english, R.id.lang_item_label));
        english.performClick();

        assertEquals(queue.get(at).getUrl() + "&lang=en", uri(exo));
        assertEquals(90_000L, exo.getCurrentPosition());
        assertTrue(!exo.getPlayWhenReady());
        assertEquals("EN", text(player, R.id.youplay_player_lang_code));
    }

    @Test
    public void aVideoThatCannotPlayShowsTheErrorWithoutTheSpinner() throws Exception {
        // A video the CDN doesn't know: its stream and its detail answer 404.
        PlaylistItem item = queue.get(at);
        queue.set(at, new com.google.gson.Gson().fromJson("{\"video_id\":\"noexiste01\",\"url\":\""
                + item.getUrl().replace(item.getVideoId(), "noexiste01") + "\"}", PlaylistItem.class));
        YouPlayPlayerActivity player = play();
        View error = player.findViewById(R.id.error_overlay);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        idle(200);
        assertEquals(View.GONE, player.findViewById(R.id.youplay_player_loading).getVisibility());
    }

    /** On a TV the player opens the launcher's media session; another player taking over pauses it. */
    @Test
    @Config(qualifiers = "television")
    public void onATvThePlayerOpensItsMediaSessionAndYieldingPausesIt() throws Exception {
        YouPlayPlayerActivity player = play();
        Field active = YouPlayTvMediaSession.class.getDeclaredField("active");
        active.setAccessible(true);
        MediaControllerCompat session = ((MediaSessionCompat) active.get(null)).getController();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());

        YouPlayPlaybackBridge.yieldToOtherPlayback();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
        assertFalse(exo(player).getPlayWhenReady());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A category page through the app's own API client and CDN token. */
    private List<PlaylistItem> category(String id) throws Exception {
        String[] token = new String[1];
        YouPlayCdnAuth.ensureToken(ctx(), new YouPlayCdnAuth.Callback() {
            @Override public void onReady(String t) { token[0] = t; }
            @Override public void onFailed() { token[0] = ""; }
        });
        waitFor(() -> token[0] != null);
        assertTrue("no CDN token", !token[0].isEmpty());
        YouPlayApi api = new YouPlayApi(YouPlayCdnAuth.apiClient(token[0]), Runnable::run);
        List<PlaylistItem> out = new ArrayList<>();
        api.categoryAsync(id, 1, 20, r -> out.addAll(r.info.getItems()));
        assertTrue(out.size() >= 3);
        // The store outlives a test; each test starts with no saved positions for its queue.
        for (PlaylistItem item : out) VideoResumeStore.get(ctx()).clearPosition(item.getVideoId());
        return out;
    }

    /** Launches the player the way the browse screen does and waits for ExoPlayer to exist. */
    private YouPlayPlayerActivity play() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        YouPlayPlayerActivity.launchWithSource(host, queue, at, "Deportes",
                YouPlayPlayerActivity.SOURCE_KIND_CATEGORY, "deportes", 1, false);
        YouPlayPlayerActivity player = Robolectric.buildActivity(YouPlayPlayerActivity.class,
                nextStarted(YouPlayPlayerActivity.class)).create().start().get();
        StyledPlayerView view = player.findViewById(R.id.youplay_player_view);
        waitFor(() -> view.getPlayer() != null);
        return player;
    }

    private static int indexOf(List<PlaylistItem> queue, String videoId) {
        for (int i = 0; i < queue.size(); i++) {
            if (videoId.equals(queue.get(i).getVideoId())) return i;
        }
        throw new AssertionError(videoId + " not in the queue");
    }

    private static Player exo(Activity a) {
        return ((StyledPlayerView) a.findViewById(R.id.youplay_player_view)).getPlayer();
    }

    private ServiceController<YouPlayPlaybackService> command(String action) {
        Intent i = new Intent(ctx(), YouPlayPlaybackService.class).setAction(action);
        ServiceController<YouPlayPlaybackService> c =
                Robolectric.buildService(YouPlayPlaybackService.class, i).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The last intent the app sent to a service with this action. */
    private Intent lastStartedService(String action) {
        Intent found = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) found = i;
        }
        assertNotNull(action + " not sent", found);
        return found;
    }
}
