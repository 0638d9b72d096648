package com.velnorex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Steps the tests share: the logged-in session, waiting on the app, its screens and dialogs, the stand-in. */
public final class AppTesting {

    public static final String USER = "ana@example.com";
    public static final String DEVICE = "tv-ana-1";

    private AppTesting() {}

    public static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences session() {
        return ctx().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    /** A fresh device: its ANDROID_ID, no earlier activity starts, the account checks not on cooldown. */
    public static void freshDevice(String androidId) throws Exception {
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

    /** The prefs LoginActivity writes after a successful validarusuario.php; the welcome tour is seen. */
    public static void loggedIn(String user, String device) {
        StandInBackend.ensure();
        session().edit().putBoolean("is_logged_in", true).putString("usuario", user)
                .putString("device_id", device).commit();
        new PreferencesManager(ctx()).markOnboardingTourDone();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds; network answers arrive in real time. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("condition not reached in 20 s");
            idle(50);
            // A stray interrupt of this thread is dropped: the network needs the real time.
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
    }

    /** Waits for the app to start an activity of this class (others are skipped) and returns its intent. */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null
                    && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts the launcher as the system does and returns the intent of the screen it routes to. */
    public static Intent fromSplash(Intent launch, Class<? extends Activity> expected) {
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        return nextStarted(expected);
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The login screen, reached from the launcher as on a first start. */
    public static LoginActivity loginFromLauncher() {
        return open(LoginActivity.class, fromSplash(launcherIntent(), LoginActivity.class));
    }

    /** The catalog screen with its lista.json loaded. */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(main.get()::isCatalogLoadedForTest);
        return main;
    }

    /** Every category row (all laid out: the list is measured taller than the screen). */
    static List<View> rows(MainActivity main) {
        RecyclerView outer = main.findViewById(R.id.recyclerMain);
        layout(outer, 1280, 6000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < outer.getChildCount(); i++) out.add(outer.getChildAt(i));
        return out;
    }

    static List<String> titles(MainActivity main) {
        List<String> out = new ArrayList<>();
        for (View row : rows(main)) out.add(text(row, R.id.tvCategoriaTitulo));
        return out;
    }

    static View row(MainActivity main, String title) {
        for (View row : rows(main)) if (title.equals(text(row, R.id.tvCategoriaTitulo))) return row;
        return null;
    }

    static List<String> channels(MainActivity main, String title) {
        List<String> out = new ArrayList<>();
        View row = row(main, title);
        if (row == null) return out;
        RecyclerView inner = row.findViewById(R.id.recyclerCanales);
        layout(inner, 6000, 300);
        for (int i = 0; i < inner.getChildCount(); i++) out.add(text(inner.getChildAt(i), R.id.tvCanalNombre));
        return out;
    }

    static View channel(MainActivity main, String title, String name) {
        RecyclerView inner = row(main, title).findViewById(R.id.recyclerCanales);
        layout(inner, 6000, 300);
        for (int i = 0; i < inner.getChildCount(); i++) {
            View child = inner.getChildAt(i);
            if (name.equals(text(child, R.id.tvCanalNombre))) return child;
        }
        throw new AssertionError(name + " not in " + title);
    }

    public static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    /** The text of the view with this id under root, or null when there is no such text view. */
    public static String text(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The first view of this type under v (v included) that passes the test, or null. */
    public static <T extends View> T find(View v, Class<T> type, Predicate<? super T> test) {
        if (type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, found -> true);
    }

    /** A text view showing on screen under root whose text holds this text, or null. */
    public static TextView withText(View root, String text) {
        return find(root, TextView.class, t -> t.isShown() && t.getText().toString().contains(text));
    }

    public static boolean hasText(View root, String text) {
        return withText(root, text) != null;
    }

    /** The media item a player is on, or null. */
    public static String uri(Player p) {
        return p == null || p.getCurrentMediaItem() == null ? null
                : String.valueOf(p.getCurrentMediaItem().localConfiguration.uri);
    }

    /** Picks an entry of the list dialog showing last that holds it (menus and their steps). */
    public static void chooseItem(String label) {
        idle(50);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int d = shown.size() - 1; d >= 0; d--) {
            Dialog dialog = shown.get(d);
            ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                    : dialog instanceof androidx.appcompat.app.AlertDialog
                    ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : null;
            for (int i = 0; list != null && dialog.isShowing() && i < list.getCount(); i++) {
                if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(null, i, i);
                    idle(100);
                    return;
                }
            }
        }
        throw new AssertionError(label + " not in a dialog");
    }

    /** Whether the latest framework AlertDialog (confirmations, notices) shows with this title. */
    static boolean alertShowing(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
    }

    /** The positive button of the latest framework AlertDialog (confirmations, notices). */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing PIN dialog (AdultPinGate), or null. */
    static androidx.appcompat.app.AlertDialog pinDialog() {
        // Dialog.show() posts its show listener, where AdultPinGate wires the PIN check.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d instanceof androidx.appcompat.app.AlertDialog
                    && find(d.getWindow().getDecorView(), EditText.class) != null) {
                return (androidx.appcompat.app.AlertDialog) d;
            }
        }
        return null;
    }

    static void enterPin(String pin) {
        androidx.appcompat.app.AlertDialog dialog = pinDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push as the push server sends it, from its data's keys and values. */
    public static RemoteMessage push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("velnorex@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        return b.build();
    }

    /** Plain HTTP(S) call to the stand-in (the test acting as panel or push server); returns the body. */
    public static String http(String method, String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        }
    }
}
