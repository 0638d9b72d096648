package com.velnorex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the catalog-area tests: login prefs, MainActivity's rows, dialogs, stand-in. */
final class CatalogTesting {

    static final String USER = "ana@example.com";
    static final String DEVICE = "tv-ana-1";

    private CatalogTesting() {}

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** The prefs LoginActivity writes after a successful login. */
    static void login(String user, String device, String plan) {
        ctx().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true)
                .putString("usuario", user)
                .putString("device_id", device)
                .putString("PLAN", plan)
                .commit();
    }

    /** Idles the main looper until the condition holds; network answers arrive in real time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 15 s");
    }

    static MainActivity startMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(main::isCatalogLoadedForTest);
        return main;
    }

    static Intent nextStarted(Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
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

    static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    static String text(View parent, int id) {
        TextView tv = parent.findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    /** Picks an entry of the latest list dialog (the long-press menu and its steps). */
    static void chooseItem(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        int index = items.indexOf(label);
        if (index < 0) throw new AssertionError(label + " not in " + items);
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Plain HTTP(S) call to the stand-in (the test acting as panel or push server). */
    static String http(String method, String url, String json) throws Exception {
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
