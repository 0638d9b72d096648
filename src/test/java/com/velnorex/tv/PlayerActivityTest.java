package com.velnorex.tv;

import static org.junit.Assert.assertEquals;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Channel playback (job 8): PlayerActivity against the stand-in CDN. */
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
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, launch).setup().get();
        // The CDN answers 403 without Referer/User-Agent: loaded tracks prove the headers went out.
        waitFor(() -> (CDN + "noticias-ya-alt/index.m3u8").equals(uri(player)) && loaded(player));
        // The web player's page and script (ShakaWebView's /shaka/... paths) are in the app's assets.
        player.getAssets().open("shaka/index.html").close();
        player.getAssets().open("shaka/shaka-player.compiled.js").close();
    }

    /** Number keys, then a pick in the channel overlay; Back returns the new channel's ids. */
    @Test
    public void numberAndOverlayChangeTheChannelAndTheResultCarriesIt() throws Exception {
        ActivityHolder main = new ActivityHolder();
        Intent launch = launchFromMain(102, main);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, launch).setup().get();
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

    /** A stream the CDN can't serve (503) falls back to the next one. */
    @Test
    public void aFailingStreamFallsBackToTheNext() throws Exception {
        PlayerActivity player = open(channel(1, "Noticias Sur", null, "caido", "mundo-hoy"));
        waitFor(() -> (CDN + "mundo-hoy/index.m3u8").equals(uri(player)) && loaded(player));
    }

    /**
     * A 401 runs auth recovery (the channel's cookie_url) and retries the same stream once; when
     * the retry still answers 401 the player moves on to the next stream.
     */
    @Test
    public void a401RecoversAuthAndRetriesOnce() throws Exception {
        String cookieUrl = "http://cdn.stream-host.example/auth/cookies.json?canal=privado";
        PlayerActivity player = open(
                channel(501, "Privado", cookieUrl, "privado", "mundo-hoy"),
                // Its cookie_url sets a cookie for another path: the retry gets 401 again.
                channel(502, "Privado 2", cookieUrl, "privado-dos", "tenis-plus"));
        waitFor(() -> (CDN + "privado/index.m3u8").equals(uri(player)) && loaded(player));

        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        waitFor(() -> (CDN + "tenis-plus/index.m3u8").equals(uri(player)) && loaded(player));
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

    /** A channel as lista.json brings it (Gson, like MainActivity reads it). */
    private static Canal channel(long id, String name, String cookieUrl, String... slugs) {
        StringBuilder streams = new StringBuilder();
        for (String slug : slugs) {
            if (streams.length() > 0) streams.append(',');
            streams.append("{\"url\":\"").append(CDN).append(slug).append("/index.m3u8\"}");
        }
        String json = "{\"id\":" + id + ",\"name\":\"" + name + "\","
                + (cookieUrl == null ? "" : "\"cookie_url\":\"" + cookieUrl + "\",")
                + "\"streams\":[" + streams + "]}";
        return new Gson().fromJson(json, Canal.class);
    }

    /** Opens the first channel the way BuscarActivity does (stream list + channel list token). */
    private static PlayerActivity open(Canal... canales) {
        List<Canal> list = java.util.Arrays.asList(canales);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("CURRENT_INDEX", 0)
                .putExtra("CHANNEL_NAME", canales[0].getName())
                .putExtra("STREAM_LIST_JSON", new Gson().toJson(canales[0].getStreams(),
                        new TypeToken<List<StreamInfo>>() {}.getType()))
                .putExtra("CANAL_LIST_TOKEN", ChannelStore.put(list).toString())
                .putExtra("CANAL_INDEX", 0);
        return Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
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
