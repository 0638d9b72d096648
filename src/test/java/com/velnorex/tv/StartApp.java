/*
 * Runs the app from the launcher intent of SplashActivity against the backend, repeatedly building
 * whichever activity the current one starts. It then prints the final screen's class and visible
 * texts and draws its decor view into target/start.png. The loop stops after five hops or when no
 * activity is started within a polling window, and the last screen built is the one reported.
 */
package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.idle;
import static com.velnorex.tv.AppTesting.launcherIntent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the stand-in backend and the launcher activity under
 * Robolectric, follows the activities the app opens, then prints the screen reached with its
 * texts and saves it as target/start.png. Not part of the test run (excluded in the pom).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInBackend.ensure();
        Activity current = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        for (int hops = 0; hops < 5; hops++) {
            Intent next = null;
            // Each hop polls up to 100 times, idling the looper and letting real time pass before
            // checking for a newly started activity.
            for (int i = 0; i < 100 && next == null; i++) {
                idle(100);
                Thread.sleep(20);
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null) break;
            // The started component's class is loaded by name; asSubclass throws if it is not an
            // Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
            current = c.get();
        }
        idle(2000);
        View root = current.getWindow().getDecorView();
        System.out.println("Activity reached: " + current.getClass().getName());
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Texts on screen:" + texts);
        // An unmeasured decor view reports a width or height of 0, so the bitmap falls back to 480
        // by 800.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void collectTexts(View v, StringBuilder out) {
        // Returning here skips the whole subtree of a hidden or gone view.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty field contributes its hint instead, so an empty input still shows what it
            // asks for.
            if (t == null || t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.append("\n  ").append(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
