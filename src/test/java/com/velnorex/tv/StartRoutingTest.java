package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnorex.tv.core.PushMessagingService;

import com.velnorex.tv.youplay.YouPlayActivity;
import com.velnorex.tv.youplay.YouPlayDeepLinks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start and routing, the date mismatch screen and the welcome tour, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    private static final long THREE_DAYS_MS = 3L * 24 * 60 * 60_000L;

    @Before
    public void setUp() throws Exception {
        freshDevice("5a1b2c3d4e5f6071");
    }

    @After
    public void tearDown() {
        StandInBackend.reset();
    }

    @Test
    public void aNewUserLandsOnLogin() {
        assertTrue(loginFromLauncher().findViewById(R.id.btn_login).isShown());
        // App.onCreate fetched the check intervals from intervalos.php.
        waitFor(() -> new PreferencesManager(ctx()).hasIntervalsConfigured());
        assertEquals(1_500_000L, new PreferencesManager(ctx()).getIntervalVerifDevice(0));
    }

    @Test
    public void aClockFarFromTheServersOpensDateMismatchAndRetryReturnsToSplash() throws Exception {
        loggedIn("ana@correo.example", "a1b2c3d4e5f60718");
        serverClockAhead(THREE_DAYS_MS);

        Intent mismatch = fromSplash(launcherIntent(), DateMismatchActivity.class);
        long drift = mismatch.getLongExtra(DateMismatchActivity.EXTRA_DRIFT_MS, 0);
        // The device is three days behind the server: a positive drift of about three days.
        assertTrue(Math.abs(drift - THREE_DAYS_MS) < 60_000L);
        // Not a no-history screen: the date settings that it opens would finish it.
        assertEquals(0, mismatch.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);

        DateMismatchActivity screen = open(DateMismatchActivity.class, mismatch);
        Button retry = screen.findViewById(R.id.btn_retry);
        TextView detail = screen.findViewById(R.id.tv_drift_detail);
        // The check on resume finds the clock still wrong and the screen stays.
        waitFor(retry::isEnabled);
        assertTrue(detail.getText().toString().contains("atrasado"));
        assertFalse(screen.isFinishing());

        serverClockAhead(0);
        retry.performClick();
        nextStarted(SplashActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFirstRunShowsTheWelcomeTourAndItsEndOpensMain() {
        loggedIn("ana@correo.example", "a1b2c3d4e5f60718");
        session().edit().remove("onboarding_tour_done").commit();   // a first run: the tour not seen
        // A start that asks for a channel (a tapped event push) opens it; the tour waits.
        assertEquals(201L, fromSplash(launcherIntent().putExtra("play_canal_id", 201L), MainActivity.class)
                .getLongExtra("play_canal_id", -1));
        WelcomeTourActivity tour = open(WelcomeTourActivity.class,
                fromSplash(launcherIntent(), WelcomeTourActivity.class));
        Button next = tour.findViewById(R.id.btn_tour_next);
        while (!"COMENZAR".contentEquals(next.getText())) next.performClick();
        next.performClick();
        nextStarted(MainActivity.class);
        assertTrue(new PreferencesManager(ctx()).isOnboardingTourDone());

        // From then on the launcher goes straight to Main, passing on a push's channel.
        Intent main = fromSplash(launcherIntent().putExtra("play_canal_id", 102L), MainActivity.class);
        assertEquals(102L, main.getLongExtra("play_canal_id", -1));
    }

    @Test
    public void aYouPlayLinkOpensYouPlay() {
        loggedIn("ana@correo.example", "a1b2c3d4e5f60718");
        Uri link = Uri.parse(YouPlayDeepLinks.buildWebLink(YouPlayDeepLinks.Kind.VIDEO, "vid-001", "Demo"));
        Intent youPlay = fromSplash(new Intent(Intent.ACTION_VIEW, link), YouPlayActivity.class);
        assertEquals("vid-001", youPlay.getStringExtra(YouPlayDeepLinks.EXTRA_VIDEO_ID));
    }

    /** EventoPushDispatcher: an event push while a screen is showing becomes a banner on it. */
    @Test
    public void anEventPushOnScreenShowsABannerThatOpensTheChannel() {
        LoginActivity screen = loginFromLauncher();
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        service.onMessageReceived(push("title", "Final en vivo", "body", "Deportes Uno", "canal_id", "201"));
        View[] title = new View[1];
        waitFor(() -> (title[0] = withText(screen.findViewById(android.R.id.content), "Final en vivo")) != null);
        ((View) title[0].getParent().getParent()).performClick();
        assertEquals(201L, nextStarted(SplashActivity.class).getLongExtra("play_canal_id", -1));
    }

    /** Moves the stand-in server's clock (its /__clock control). */
    private static void serverClockAhead(long offsetMs) throws Exception {
        http("POST", "http://backend.example/__clock", "{\"offset_ms\": " + offsetMs + "}");
    }
}
