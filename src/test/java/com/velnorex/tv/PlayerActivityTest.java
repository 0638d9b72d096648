package com.velnorex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Channel playback (job 8): PlayerActivity against the stand-in CDN. The player is tried before
 * the account-expiry answer is applied: it is created and started but not resumed, so fecha.php
 * (asked from onResume) never answers it unless a test asks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private static final String CDN = "http://cdn.stream-host.example/live/";

    @Before
    public void setUp() {
        StandInBackend.ensure();
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true)
                .putString("usuario", "ana@example.com")
                .putString("device_id", "tv-ana-1")
                .commit();
    }

    /** Noticias Ya from the catalog: its stream with headers goes first and the CDN accepts them. */
    @Test
    public void openingAChannelPlaysItsFirstStreamWithItsHeaders() throws Exception {
        Intent launch = launchFromMain(102);
        PlayerActivity player = start(launch).get();
        // The CDN answers 403 without Referer/User-Agent: loaded tracks prove the headers went out.
        waitFor(() -> (CDN + "noticias-ya-alt/index.m3u8").equals(uri(player)) && loaded(player));
    }

    /** Number keys, then a pick in the channel overlay; Back returns the new channel's ids. */
    @Test
    public void numberAndOverlayChangeTheChannelAndTheResultCarriesIt() throws Exception {
        ActivityHolder main = new ActivityHolder();
        Intent launch = launchFromMain(102, main);
        PlayerActivity player = start(launch).get();
        waitFor(() -> uri(player) != null);

        for (int key : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1}) {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        waitFor(() -> (CDN + "deportes-uno/index.m3u8").equals(uri(player)) && loaded(player));

        player.findViewById(R.id.btn_player_channel_list).performClick();
        RecyclerView list = player.findViewById(R.id.recycler_channels);
        waitFor(() -> row(list, "Tenis Plus") != null);
        row(list, "Tenis Plus").performClick();
        waitFor(() -> (CDN + "tenis-plus/index.m3u8").equals(uri(player)));

        player.onBackPressed();
        ShadowActivity shadow = shadowOf(player);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        List<Canal> canales = ChannelStore.peek(UUID.fromString(launch.getStringExtra("CANAL_LIST_TOKEN")));
        int index = result.getIntExtra("RETURN_CANAL_INDEX", -1);
        assertEquals(203L, result.getLongExtra("RETURN_CANAL_ID", -1));
        assertEquals(203L, canales.get(index).getId());
        List<Categoria> categorias = ChannelStore.peek(UUID.fromString(launch.getStringExtra("CATEGORIAS_TOKEN")));
        assertEquals("DEPORTES", categorias.get(result.getIntExtra("RETURN_CATEGORIA_INDEX", -1)).getName());
        // MainActivity takes the result (focus goes back to the new channel).
        shadowOf(main.activity).receiveResult(launch, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Cine de Terror: its first stream answers 503 and the player falls back to the next one. */
    @Test
    public void aFailingStreamFallsBackToTheNext() throws Exception {
        clickAndPlay("PELÍCULAS", "Cine de Terror", (CDN + "cine-terror/index.m3u8")::equals);
    }

    /** Estrenos Premium answers 401 until auth recovery sets the cookie its cookie_url gives. */
    @Test
    public void a401RecoversAuthThroughTheChannelsCookieUrl() throws Exception {
        clickAndPlay("PELÍCULAS", "Estrenos Premium", (CDN + "privado/index.m3u8")::equals);
    }

    /** Aventuras TV redirects to a tokenised URL: the player gets the URL the redirect ends at. */
    @Test
    public void aRedirectingStreamPlaysTheUrlItEndsAt() throws Exception {
        clickAndPlay("INFANTILES", "Aventuras TV",
                url -> url.startsWith("http://mtd.llc/live/tokenizado/index.m3u8?token="));
    }

    /** Zoo Kids is a portal URL: its answer gives the manifest and the Referer the CDN asks for. */
    @Test
    public void aPortalStreamPlaysTheManifestWithThePortalsHeaders() throws Exception {
        clickAndPlay("INFANTILES", "Zoo Kids", (CDN + "zoo-kids/index.m3u8")::equals);
    }

    /** Maratón de Cine is a shared playlist: its first item plays, with the playlist controls. */
    @Test
    public void aSharedPlaylistPlaysItsItems() throws Exception {
        PlayerActivity player = clickAndPlay("PELÍCULAS", "Maratón de Cine",
                (CDN + "cine-clasico/index.m3u8")::equals);
        assertEquals(View.VISIBLE, player.findViewById(R.id.overlay_playlist_controls).getVisibility());
        TextView title = player.findViewById(R.id.tv_playlist_now_title);
        assertEquals("cine-clasico", title.getText().toString());
    }

    /** fecha.php's "expired" answer releases the player; neither onRestart nor zapping restarts it. */
    @Test
    public void theExpiredAnswerStopsThePlayerAndNothingStartsItAgain() throws Exception {
        ActivityController<PlayerActivity> controller = click("NOTICIAS", "Mundo Hoy");
        PlayerActivity player = controller.get();
        waitFor(() -> (CDN + "mundo-hoy/index.m3u8").equals(uri(player)));

        // Resumed, it reads the session; the expiry check then runs even though MainActivity's
        // check was under a minute ago.
        controller.resume();
        player.verificarFecha();
        waitFor(() -> player.getSupportFragmentManager().findFragmentByTag("expiracion_dialog") != null);
        assertNull(exo(player));

        controller.pause().stop().restart();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        // A start would resolve the stream off the main thread and post the new player back.
        Thread.sleep(1_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(exo(player));
    }

    // ---------------------------------------------------------------------------------------

    private static final class ActivityHolder {
        MainActivity activity;
    }

    private static Intent launchFromMain(long canalId) throws Exception {
        return launchFromMain(canalId, new ActivityHolder());
    }

    /** MainActivity opened with play_canal_id (the push/remote deep link) starts the player. */
    private static Intent launchFromMain(long canalId, ActivityHolder holder) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("play_canal_id", canalId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        holder.activity = main;
        ShadowActivity shadow = shadowOf(main);
        Intent[] started = new Intent[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && PlayerActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Logged in, MainActivity's catalog, a click on the channel: the player that click starts. */
    private static ActivityController<PlayerActivity> click(String category, String name) throws Exception {
        MainActivity main = CatalogTesting.startMain();
        CatalogTesting.channel(main, category, name).performClick();
        return start(CatalogTesting.nextStarted(PlayerActivity.class));
    }

    /** The click's player, once it has loaded a URL that the check accepts. */
    private static PlayerActivity clickAndPlay(String category, String name, Predicate<String> url)
            throws Exception {
        PlayerActivity player = click(category, name).get();
        waitFor(() -> uri(player) != null && url.test(uri(player)) && loaded(player));
        return player;
    }

    /** Created and started, not resumed: its own fecha.php check (asked from onResume) isn't run. */
    private static ActivityController<PlayerActivity> start(Intent launch) {
        return Robolectric.buildActivity(PlayerActivity.class, launch).create().start();
    }

    private static Player exo(Activity a) {
        return ((StyledPlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    private static String uri(Activity a) {
        Player p = exo(a);
        return p == null || p.getCurrentMediaItem() == null ? null
                : String.valueOf(p.getCurrentMediaItem().localConfiguration.uri);
    }

    /** The stream's playlist and first segment were read: the player knows its tracks. */
    private static boolean loaded(Activity a) {
        Player p = exo(a);
        return p != null && p.getPlayerError() == null && !p.getCurrentTracks().isEmpty();
    }

    private static View row(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView label = child.findViewById(R.id.tv_channel_name);
            if (label != null && name.contentEquals(label.getText())) return child;
        }
        return null;
    }

    /** Idles the main looper (network and player events are posted to it) for up to 20 s. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("condition not reached in 20 s", cond.getAsBoolean());
    }
}
