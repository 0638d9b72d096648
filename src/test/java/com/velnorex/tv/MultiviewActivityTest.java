package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Multiview against the stand-in catalog and CDN.
 *
 * <p>Robolectric has no decoder: once a tile's player has read the stream's tracks it would find
 * none it can show and move on. A tile's result is its player prepared with the stream, so each
 * player is held there (its playback looper paused) as soon as it is prepared.
 *
 * <p>The licence check always answers "expired", which stops multiview. The app checks it at most
 * once a minute: the first MainActivity of each test runs it (the expiry dialog's VERIFICAR), so
 * the screens opened right after don't ask again, and multiview is tried before any answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiviewActivityTest {

    private static final String CDN = "http://cdn.stream-host.example/live/";

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<Looper> held = new ArrayList<>();

    @Before
    public void setUp() {
        loggedIn(USER, DEVICE);
        // The app's first screen runs the licence check now (its answer is never applied here).
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().reintentarVerificacion();
        first.pause().stop().destroy();
    }

    @After
    public void tearDown() {
        for (Looper looper : held) shadowOf(looper).unPause();
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    /** Menu → multiview: two catalog channels picked from the guide, audio moved, a tile expanded. */
    @Test
    public void multiviewPutsChannelsOnTilesMovesTheAudioAndExpandsATile() throws Exception {
        MultiviewActivity mv = openFromMainMenu();
        assertEquals("Canales", text(mv, R.id.multiview_guide_heading));

        pickFromGuide(mv, "Canal 24 Noticias", 0);
        ExoPlayer first = awaitPrepared(mv, 0, (CDN + "canal-24-noticias/index.m3u8")::equals);
        // The CDN answers 403 without the channel's Referer: Deportes Uno plays with its headers.
        pickFromGuide(mv, "Deportes Uno", 1);
        ExoPlayer second = awaitPrepared(mv, 1, (CDN + "deportes-uno/index.m3u8")::equals);

        // The first tile keeps the audio; the second is muted.
        assertAudio(mv, first, second, 0);
        action(mv, 1, R.string.multiview_listen);
        assertAudio(mv, second, first, 1);

        action(mv, 0, R.string.multiview_fullscreen_channel);
        assertEquals(View.GONE, mv.findViewById(R.id.multiview_toolbar).getVisibility());
        assertEquals(View.GONE, tile(mv, 1).getVisibility());
        assertAudio(mv, first, second, 0);
        mv.findViewById(R.id.multiview_fullscreen_exit).performClick();
        assertEquals(View.VISIBLE, tile(mv, 1).getVisibility());
        assertAudio(mv, second, first, 1);
    }

    /** A stream the CDN can't serve (503) moves the tile to the next one, here a tokenised URL. */
    @Test
    public void aFailingStreamFallsBackToTheNextAndFollowsItsRedirect() throws Exception {
        Canal canal = channel("{\"url\":\"" + CDN + "caido/index.m3u8\"},"
                + "{\"url\":\"" + CDN + "tokenizado/index.m3u8\"}");
        MultiviewActivity mv = open(false, Collections.singletonList(
                MultiviewActivity.ChannelOption.forTv(canal, "PRUEBA")), Collections.emptyList());
        pickFromGuide(mv, "Prueba", 0);
        awaitPrepared(mv, 0, uri -> uri.startsWith(CDN + "tokenizado/index.m3u8?token="));
    }

    /**
     * Events mode seeds the tiles with the live events. A stream with a broken ClearKey fails its
     * tile and runs the licence check, whose "expired" answer stops every tile.
     */
    @Test
    public void anInvalidClearKeyFailsTheTileAndTheExpiredLicenceStopsPlayback() throws Exception {
        long now = SystemClock.elapsedRealtime();
        MultiviewActivity.ChannelOption good = new MultiviewActivity.ChannelOption(
                channel("{\"url\":\"" + CDN + "mundo-hoy/index.m3u8\"}"), "Final", now - 1, now + 3_600_000);
        MultiviewActivity.ChannelOption broken = new MultiviewActivity.ChannelOption(
                channel("{\"url\":\"" + CDN + "tenis-plus/index.m3u8\",\"kid\":\"0f1e\",\"key\":\"zz\"}"),
                "Semifinal", now - 1, now + 3_600_000);
        List<MultiviewActivity.ChannelOption> options = Arrays.asList(good, broken);
        MultiviewActivity mv = open(true, options, options);
        assertEquals("Eventos", text(mv, R.id.multiview_guide_heading));

        waitFor(() -> mv.getSupportFragmentManager().findFragmentByTag("expiracion_dialog") != null);
        assertEquals(mv.getString(R.string.multiview_playback_error),
                text(tile(mv, 1), R.id.multiview_status));
        for (int i = 0; i < 4; i++) assertNull(player(mv, i));
    }

    // ---------------------------------------------------------------------------------------

    /** MainActivity with its catalog loaded; its multiview menu opens the screen. */
    private MultiviewActivity openFromMainMenu() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(main);
        waitFor(main.get()::isCatalogLoadedForTest);
        main.get().findViewById(R.id.menu_multiview).performClick();
        return build(nextStarted(MultiviewActivity.class));
    }

    /** Opens multiview the way MainActivity (TV) or EventsActivity (events) does. */
    private MultiviewActivity open(boolean events, List<MultiviewActivity.ChannelOption> options,
                                   List<MultiviewActivity.ChannelOption> initial) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(main);
        if (events) MultiviewActivity.openEvents(main.get(), options, initial);
        else MultiviewActivity.openTv(main.get(), options);
        return build(nextStarted(MultiviewActivity.class));
    }

    private MultiviewActivity build(Intent intent) {
        ActivityController<MultiviewActivity> c =
                Robolectric.buildActivity(MultiviewActivity.class, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** A channel as lista.json brings it (Gson, like MainActivity reads it). */
    private static Canal channel(String streams) {
        return new Gson().fromJson("{\"id\":7,\"name\":\"Prueba\",\"streams\":[" + streams + "]}",
                Canal.class);
    }

    private void pickFromGuide(MultiviewActivity mv, String name, int screen) throws Exception {
        RecyclerView guide = mv.findViewById(R.id.multiview_guide_list);
        View[] row = new View[1];
        waitFor(() -> {
            for (int i = 0; i < guide.getChildCount(); i++) {
                if (name.equals(text(guide.getChildAt(i), R.id.multiview_guide_event_title))) row[0] = guide.getChildAt(i);
            }
            if (row[0] == null) guide.scrollBy(0, guide.getHeight() / 2);
            return row[0] != null;
        });
        row[0].performClick();
        chooseItem(mv.getString(R.string.multiview_screen, screen + 1));
    }

    /** Taps a tile and picks an action of its dialog. */
    private void action(MultiviewActivity mv, int screen, int label) {
        tile(mv, screen).performClick();
        chooseItem(mv.getString(label));
    }

    /**
     * Runs the main looper one task at a time until the tile's player is prepared with a URL the
     * check accepts, then holds that player there before any of its events is handled.
     */
    private ExoPlayer awaitPrepared(MultiviewActivity mv, int screen, Predicate<String> url)
            throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10_000;
        String uri;
        while ((uri = uri(mv, screen)) == null || !url.test(uri)) {
            assertTrue("tile " + screen + " not prepared in 10 s: " + text(tile(mv, screen), R.id.multiview_status)
                            + " " + uri,
                    System.currentTimeMillis() < deadline);
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
        }
        ExoPlayer player = (ExoPlayer) player(mv, screen);
        shadowOf(player.getPlaybackLooper()).pause();
        held.add(player.getPlaybackLooper());
        assertNull(player.getPlayerError());
        return player;
    }

    private static void assertAudio(MultiviewActivity mv, ExoPlayer audible, ExoPlayer muted, int screen) {
        assertEquals(1f, audible.getVolume(), 0f);
        assertEquals(0f, muted.getVolume(), 0f);
        assertEquals(View.VISIBLE, tile(mv, screen).findViewById(R.id.multiview_audio).getVisibility());
        assertEquals(View.GONE, tile(mv, 1 - screen).findViewById(R.id.multiview_audio).getVisibility());
    }

    private static View tile(MultiviewActivity mv, int screen) {
        return ((android.view.ViewGroup) mv.findViewById(R.id.multiview_grid)).getChildAt(screen);
    }

    private static com.google.android.exoplayer2.Player player(MultiviewActivity mv, int screen) {
        return ((StyledPlayerView) tile(mv, screen).findViewById(R.id.multiview_player)).getPlayer();
    }

    private static String uri(MultiviewActivity mv, int screen) {
        return AppTesting.uri(player(mv, screen));
    }
}
