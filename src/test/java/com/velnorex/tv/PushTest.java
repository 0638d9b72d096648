package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.velnorex.tv.core.PushMessagingService;
import com.velnorex.tv.core.RemoteAppRestart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push: the test plays the push server, handing RemoteMessages to the service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        loggedIn(USER, DEVICE);
    }

    @Test
    public void eventNoticeClientNoticeRefreshAndRestartPushes() throws Exception {
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        ActivityController<MainActivity> main = startMain();

        // An event while the app is in the background: a system notification that opens Splash
        // on the channel.
        main.pause();
        service.onMessageReceived(push("title", "Final en vivo", "body", "Deportes Uno", "canal_id", "201"));
        List<Notification> posted = shadowOf(ctx().getSystemService(NotificationManager.class))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Final en vivo", shadowOf(posted.get(0)).getContentTitle().toString());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(201L, open.getLongExtra("play_canal_id", -1));

        // refresh_client_notices with the catalog on screen: a notice published now shows at once.
        main.resume();
        http("POST", "https://api.streaming.example/pd/api/api.php/notices",
                "{\"title\": \"Nuevo evento\", \"message\": \"Mirá la final esta noche.\"}");
        service.onMessageReceived(push("action", "refresh_client_notices"));
        waitFor(() -> alertShowing("Nuevo evento"));
        confirm();

        // restart_app: the app starts over from Splash asking for a fresh catalog.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        service.onMessageReceived(push("action", "restart_app"));
        Intent restart = nextStarted(SplashActivity.class);
        assertTrue(restart.getBooleanExtra("force_catalog_refresh", false));
        assertTrue(RemoteAppRestart.consumePending(ctx()));
    }

    /** An event banner tapped while a channel plays: the player closes and the event's channel opens. */
    @Test
    public void anEventTappedWhileAChannelPlaysOpensTheEventsChannel() {
        ActivityController<MainActivity> main = startMain();
        channel(main.get(), "PELÍCULAS", "Cine Clásico").performClick();
        main.pause().stop();
        PlayerActivity player = open(PlayerActivity.class, nextStarted(PlayerActivity.class));
        Robolectric.setupService(PushMessagingService.class)
                .onMessageReceived(push("title", "Final en vivo", "body", "Deportes Uno", "canal_id", "201"));
        View[] title = new View[1];
        waitFor(() -> (title[0] = withText(player.findViewById(android.R.id.content), "Final en vivo")) != null);
        ((View) title[0].getParent().getParent()).performClick();

        // Splash hands the channel to MainActivity (singleTask): the player above it is cleared.
        Intent toMain = fromSplash(nextStarted(SplashActivity.class), MainActivity.class);
        player.finish();
        main.newIntent(toMain).restart().resume();
        assertEquals("Deportes Uno", nextStarted(PlayerActivity.class).getStringExtra("CHANNEL_NAME"));
    }
}
