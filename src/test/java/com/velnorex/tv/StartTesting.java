package com.velnorex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Shared steps of the start, login and account-check tests (jobs 1–5). */
final class StartTesting {

    private StartTesting() {}

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences session() {
        return ctx().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    /** A fresh device: its ANDROID_ID, no earlier activity starts, the account checks not on cooldown. */
    static void freshDevice(String androidId) throws Exception {
        StandInBackend.ensure();
        Settings.Secure.putString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // Verificaciones keeps its last-check times in statics; an earlier test must not hold them.
        for (String name : new String[]{"lastVerifFechaTs", "lastVerifDeviceTs"}) {
            Field f = Verificaciones.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setLong(null, 0L);
        }
    }

    /** The prefs LoginActivity writes after a successful validarusuario.php. */
    static void loggedIn(String user, String device, boolean tourDone) {
        session().edit().putBoolean("is_logged_in", true).putString("usuario", user)
                .putString("device_id", device).commit();
        if (tourDone) new PreferencesManager(ctx()).markOnboardingTourDone();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 150; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Waits for the next activity the app starts and checks its class. */
    static Intent nextStarted(Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Starts the launcher as the system does and returns the intent of the screen it routes to. */
    static Intent fromSplash(Intent launch, Class<? extends Activity> expected) {
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        return nextStarted(expected);
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** POSTs a form to the stand-in (the hosts file maps the name to it); returns the HTTP code. */
    static int post(String host, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /** Moves the stand-in server's clock (its /__clock control). */
    static void serverClockAhead(long offsetMs) throws IOException {
        assertEquals(200, post("backend.example", "/__clock", "offset_ms=" + offsetMs));
    }
}
