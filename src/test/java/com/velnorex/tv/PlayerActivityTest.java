package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.velnorex.tv.net.CookieStoreImpl;
import com.velnorex.tv.session.jwt.JwtSessionStore;
import com.velnorex.tv.session.SessionProvider;
import com.velnorex.tv.transport.HttpClientFactory;
import com.velnorex.tv.transport.HttpClientRole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Channel playback: PlayerActivity against the stand-in CDN. The player is tried before the
 * account-expiry answer is applied: it is created and started but not resumed, so fecha.php
 * (asked from onResume) never answers it unless a test asks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private static final String CDN = "http://cdn.stream-host.example/live/";

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        loggedIn(USER, DEVICE);
    }

    /** Noticias Ya from the catalog: its stream with headers goes first and the CDN accepts them. */
    @Test
    public void openingAChannelPlaysItsFirstStreamWithItsHeaders() throws Exception {
        Intent launch = launchFromMain(102);
        PlayerActivity player = start(launch).get();
        // The CDN answers 403 without Referer/User-Agent: loaded tracks prove the headers went out.
        waitFor(() -> (CDN + "noticias-ya-alt/index.m3u8").equals(uri(player)) && loaded(player));
        // The web player's page and script (ShakaWebView's /shaka/... paths) are in the app's assets.
        player.getAssets().open("shaka/index.html").close();
        player.getAssets().open("shaka/shaka-player.compiled.js").close();
    }

    /** Number keys, then a pick in the channel overlay; Back returns the new channel, which Main shows. */
    @Test
    public void numberAndOverlayChangeTheChannelAndMainShowsItOnReturn() throws Exception {
        Intent launch = launchFromMain(102);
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
        // Back on Main (its window focused again as the player closes), the catalog scrolls to the
        // returned channel's category.
        main.pause();
        shadowOf(main.get()).receiveResult(launch, Activity.RESULT_OK, result);
        main.resume().windowFocusChanged(true);
        RecyclerView rows = main.get().findViewById(R.id.recyclerMain);
        waitFor(() -> rows.getChildCount() > 0 && "DEPORTES".equals(text(rows.getChildAt(0), R.id.tvCategoriaTitulo)));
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
        idle(1_000);
        assertNull(exo(player));
    }

    /** The transport factory's clients check the server: its certificate names catalogo.example, not mtd.llc. */
    @Test
    public void theTransportFactorysClientsCheckTheServersCertificate() throws Exception {
        OkHttpClient client = HttpClientFactory.builder()
                .sessionProvider(new SessionProvider(new JwtSessionStore(ctx(), () -> null)))
                .cookieJar(new CookieStoreImpl(ctx())).build().get(HttpClientRole.BASE);
        assertTrue(client.newCall(new Request.Builder().url("https://catalogo.example/lista.json").build())
                .execute().isSuccessful());
        assertThrows(SSLPeerUnverifiedException.class, () -> client.newCall(
                new Request.Builder().url("https://mtd.llc/lista.json").build()).execute());
    }

    // ---------------------------------------------------------------------------------------

    /** MainActivity opened with play_canal_id (the push/remote deep link) starts the player. */
    private Intent launchFromMain(long canalId) {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx(), MainActivity.class).putExtra("play_canal_id", canalId)).setup();
        return nextStarted(PlayerActivity.class);
    }

    /** Logged in, MainActivity's catalog, a click on the channel: the player that click starts. */
    private static ActivityController<PlayerActivity> click(String category, String name) throws Exception {
        MainActivity main = startMain().get();
        channel(main, category, name).performClick();
        return start(nextStarted(PlayerActivity.class));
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
        return AppTesting.uri(exo(a));
    }

    /** The stream's playlist and first segment were read: the player knows its tracks. */
    private static boolean loaded(Activity a) {
        Player p = exo(a);
        return p != null && p.getPlayerError() == null && !p.getCurrentTracks().isEmpty();
    }

    private static View row(RecyclerView list, String name) {
        layout(list, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.tv_channel_name))) return list.getChildAt(i);
        }
        return null;
    }
}
