/*
 * Runs the TV side and the phone side of remote control together in one Robolectric process, with
 * the two talking over loopback. setUp waits until App has asked for RemoteServerService, creates
 * that service, then waits for its NSD registration so every test can use the announced port.
 * tearDown clears the process-wide singletons and statics so one test's state doesn't reach the
 * next. Phone-side tests either find the TV through the keyboard screen's discovery rows or
 * connect a RemoteKeyboardClient directly through connectPhone. They then check the effect on TV
 * screens, started intents and the stored session.
 */
package com.velnorex.tv.remote;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.LinearLayout;

import com.velnorex.tv.LoginActivity;
import com.velnorex.tv.MainActivity;
import com.velnorex.tv.R;
import com.velnorex.tv.core.EventoPushDispatcher;
import com.velnorex.tv.youplay.YouPlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;

/**
 * Remote control: the TV app (television mode) runs RemoteServerService and its
 * RemoteKeyboardServer; the phone side (scanner, keyboard screen, client, caster) talks to it over
 * loopback. Robolectric's NsdManager records the TV's announcement but carries no discovery, so
 * the phone's discovery listener is handed the announced service resolved to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class RemoteControlTest {

    /**
     * Device id handed to freshDevice. The autologin test expects the signed-in TV session to keep
     * this id, not the id the phone sends.
     */
    private static final String TV_DEVICE = "tv-remote-0001";

    private Application app;
    /**
     * The shadowed NsdManager, used both to find the TV's registration and to feed the phone's
     * discovery and resolve listeners.
     */
    private NsdManager nsd;
    /**
     * The service the TV registered. Every connection uses its port, and the discovery test sets
     * its host to loopback before handing it over as resolved.
     */
    private NsdServiceInfo announced;

    @Before
    public void setUp() throws Exception {
        freshDevice(TV_DEVICE);
        // The scanner and server are process singletons: earlier tests may have left them running.
        tearDown();
        app = RuntimeEnvironment.getApplication();
        // App.onCreate (TV mode) asked for the remote service; the system creates it.
        Intent svc;
        // Started services are drained in order until RemoteServerService turns up, skipping any
        // other service App started. If they run out first, getNextStartedService returns null and
        // the assertion fails before getComponent is reached.
        do {
            svc = shadowOf(app).getNextStartedService();
            assertNotNull("RemoteServerService not started by App", svc);
        } while (!RemoteServerService.class.getName().equals(svc.getComponent().getClassName()));
        // Robolectric only records started services and doesn't run them, so create() is what
        // brings the server up here.
        Robolectric.buildService(RemoteServerService.class, svc).create();

        nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        // The registration listener is looked up with a service info of the same name and type the
        // TV announces. waitFor covers a registration that lands after create returns.
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(RemoteProtocol.defaultTvName());
        key.setServiceType(RemoteProtocol.SERVICE_TYPE);
        waitFor(() -> shadowOf(nsd).getRegistrationListener(key) != null);
        announced = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(key));
        // A positive port means the server is listening before any test connects.
        assertTrue(announced.getPort() > 0);
    }

    @After
    public void tearDown() {
        // Test screens are never paused: drop what they left in the app's statics.
        EventoPushDispatcher.setCurrentActivity(null);
        // Every handler and listener is set to null and both singletons are stopped, so the next
        // setUp starts them fresh.
        RemoteTextInjector.setTextTarget(null);
        RemoteKeyboardServer.get().setAutoLoginHandler(null);
        RemoteKeyboardServer.get().setKeyboardSessionListener(null);
        RemoteKeyboardServer.get().stop();
        RemoteTvScanner.get().stop();
    }

    @Test
    public void phoneFindsTheTvAndConnectsAsItsKeyboard() throws Exception {
        // setup() runs the screen through create, start and resume. After that the screen has
        // registered the discovery listener fetched below.
        RemoteKeyboardActivity phone = Robolectric.buildActivity(RemoteKeyboardActivity.class).setup().get();
        // The phone's discovery finds the service and resolves it, as mDNS would on a LAN.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(announced.getServiceName());
        found.setServiceType(RemoteProtocol.SERVICE_TYPE);
        // Handing the screen a found service makes it ask to resolve that service, which creates
        // the resolve listener fetched next.
        shadowOf(nsd).getDiscoveryListeners(RemoteProtocol.SERVICE_TYPE).get(0).onServiceFound(found);
        announced.setHost(InetAddress.getByName("127.0.0.1"));
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(announced);

        LinearLayout devices = phone.findViewById(R.id.remote_devices);
        // Rows are added asynchronously, so the test waits for a child that already has its
        // tv_name view, not just any child.
        waitFor(() -> devices.getChildAt(0) != null && devices.getChildAt(0).findViewById(R.id.tv_name) != null);
        View row = devices.getChildAt(0);
        assertEquals(announced.getServiceName(), text(row, R.id.tv_name));
        assertEquals("127.0.0.1", text(row, R.id.tv_host));
        row.performClick();

        // The expected status is built from the same string resource, so the comparison holds in
        // any locale.
        String expected = phone.getString(R.string.remote_connected_to, announced.getServiceName());
        waitFor(() -> expected.equals(text(phone, R.id.remote_status)));
        // A completed connection leaves the TV with a keyboard client, shows the keyboard panel
        // and stores the TV's name as the last one used.
        assertTrue(RemoteKeyboardServer.get().hasKeyboardClient());
        assertEquals(View.VISIBLE, phone.findViewById(R.id.remote_keyboard).getVisibility());
        assertEquals(announced.getServiceName(), RemotePrefs.lastName(app));
    }

    @Test
    public void textTypedOnThePhoneFillsTheTvLoginFields() {
        LoginActivity tv = loginFromLauncher();
        // connectPhone skips discovery and dials the announced port directly.
        RemoteKeyboardClient phone = connectPhone();
        // A phone keyboard joining skips the welcome step.
        waitFor(() -> "Tu correo".equals(text(tv, R.id.tv_step_title)));
        // Each sendSet fills the field of the current step: first the email, then the password
        // once sendEnter has moved the form on.
        phone.sendSet("ana@correo.example");
        waitFor(() -> "ana@correo.example".equals(text(tv, R.id.et_email)));
        phone.sendEnter();
        waitFor(() -> "Tu contraseña".equals(text(tv, R.id.tv_step_title)));
        phone.sendSet("ana12345");
        waitFor(() -> "ana12345".equals(text(tv, R.id.et_password)));
    }

    @Test
    public void keysAndNavCommandsActOnTheTv() {
        LoginActivity tv = loginFromLauncher();
        RemoteKeyboardClient phone = connectPhone();
        waitFor(() -> "Tu correo".equals(text(tv, R.id.tv_step_title)));
        // KEY_BACK steps the form back to the welcome step and KEY_OK moves it forward again.
        phone.sendKey(RemoteProtocol.KEY_BACK);
        waitFor(() -> "Bienvenido".equals(text(tv, R.id.tv_step_title)));
        phone.sendKey(RemoteProtocol.KEY_OK);
        waitFor(() -> "Tu correo".equals(text(tv, R.id.tv_step_title)));

        // Clearing the queued starts lets nextStarted see only the activities opened by the nav
        // commands below.
        shadowOf(app).clearNextStartedActivities();
        phone.sendNav(RemoteProtocol.NAV_YOUPLAY);
        nextStarted(YouPlayActivity.class);
        phone.sendNav(RemoteProtocol.NAV_HOME);
        Intent home = nextStarted(MainActivity.class);
        // NAV_HOME must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP set, checked by masking
        // the flags.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void playFromThePhoneOpensTheChannelOnTheTv() {
        loggedIn(USER, DEVICE);
        // The TV is addressed as discovery would report it: its name, the loopback host and the
        // announced port. The channel id sent is 101.
        RemoteCaster.playOnTv(new RemoteDiscovery.Tv(announced.getServiceName(), "127.0.0.1",
                announced.getPort()), 101L);
        // Main plays the channel it is handed (as after a push, see PlayerActivityTest).
        assertEquals(101L, nextStarted(MainActivity.class).getLongExtra("play_canal_id", -1L));
    }

    @Test
    public void autologinFromThePhoneSignsTheTvIn() {
        loginFromLauncher();
        // Only a device already signed in to the account may vouch for the TV.
        RemoteCaster.autoLogin("127.0.0.1", announced.getPort(), "ana@correo.example", "not-a-device");
        // The first request carries a device id the account doesn't know. The TV shows the
        // unauthorized-origin toast and the session stays signed out.
        waitFor(() -> "La TV no pudo autenticarse (origen no autorizado).".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session().getBoolean("is_logged_in", false));

        // The second request carries an accepted device id. The TV opens MainActivity and stores
        // the email as its user, while keeping its own device id.
        RemoteCaster.autoLogin("127.0.0.1", announced.getPort(), "ana@correo.example", "a1b2c3d4e5f60718");
        nextStarted(MainActivity.class);
        assertTrue(session().getBoolean("is_logged_in", false));
        assertEquals("ana@correo.example", session().getString("usuario", null));
        assertEquals(TV_DEVICE, session().getString("device_id", null));
    }

    /* ---------------- steps ---------------- */

    private RemoteKeyboardClient connectPhone() {
        // A one-element array lets the listener callback set a flag the lambda below can read,
        // because captured locals must be effectively final.
        final boolean[] connected = {false};
        RemoteKeyboardClient c = new RemoteKeyboardClient("127.0.0.1", announced.getPort(), "Teléfono",
                new RemoteKeyboardClient.Listener() {
                    @Override public void onConnected(String tvName) { connected[0] = true; }
                    @Override public void onNoField() {}
                    @Override public void onClearInput() {}
                    @Override public void onDisconnected(String reasonOrNull) {}
                });
        c.connect();
        // The test waits for both the client's onConnected and the server's own record of a
        // keyboard client, so no test sends before the TV has accepted the phone.
        waitFor(() -> connected[0] && RemoteKeyboardServer.get().hasKeyboardClient());
        return c;
    }
}
