package com.velnorex.tv.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.velnorex.tv.SplashActivity;

import java.lang.ref.WeakReference;

/**
 * Conoce la Activity visible (la setea App en onResume y la limpia en onPause) y muestra
 * los avisos de eventos push como un banner dentro de ella, sin pasar por la barra de
 * notificaciones. Tocar el banner abre el canal del evento (SplashActivity + play_canal_id).
 */
public final class EventoPushDispatcher {

    private static final String TAG = "EventoPushDispatcher";

    /** Tiempo que el banner queda en pantalla. */
    private static final long OVERLAY_MS = 8_000L;

    private static volatile WeakReference<Activity> current = new WeakReference<>(null);

    private EventoPushDispatcher() {}

    public static void setCurrentActivity(@Nullable Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Nullable
    public static Activity getCurrentActivity() {
        return current.get();
    }

    /** true si hay una Activity de la app en primer plano. */
    public static boolean isForeground() {
        return Activities.isAlive(getCurrentActivity());
    }

    /**
     * Muestra el aviso como banner sobre la Activity visible.
     *
     * @param image    imagen ya descargada, o null para cargar {@code imageUrl}.
     * @param imageUrl imagen del evento (opcional).
     * @param canalId  canal a abrir al tocar el banner; &lt;= 0 si no hay.
     * @return false si no hay Activity visible (el caller cae a la notificación del sistema).
     */
    public static boolean tryShowOverlay(String title, String body, @Nullable Bitmap image,
                                         @Nullable String imageUrl, long canalId) {
        Activity activity = getCurrentActivity();
        if (!Activities.isAlive(activity)) return false;
        Activities.runOnUiSafe(activity, () -> show(activity, title, body, image, imageUrl, canalId));
        return true;
    }

    private static void show(Activity activity, String title, String body, @Nullable Bitmap image,
                             @Nullable String imageUrl, long canalId) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;

        LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(activity, 12);
        banner.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#EE1E1E28"));
        bg.setCornerRadius(dp(activity, 12));
        bg.setStroke(dp(activity, 1), Color.parseColor("#4FC3F7"));
        banner.setBackground(bg);
        banner.setElevation(dp(activity, 8));

        if (image != null || (imageUrl != null && !imageUrl.isEmpty())) {
            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(dp(activity, 96), dp(activity, 54));
            lpImg.setMargins(0, 0, pad, 0);
            banner.addView(iv, lpImg);
            if (image != null) {
                iv.setImageBitmap(image);
            } else {
                try { Glide.with(activity).load(imageUrl).into(iv); } catch (Throwable ignored) {}
            }
        }

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView tvTitle = new TextView(activity);
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvTitle.setTypeface(tvTitle.getTypeface(), android.graphics.Typeface.BOLD);
        texts.addView(tvTitle);
        if (body != null && !body.isEmpty()) {
            TextView tvBody = new TextView(activity);
            tvBody.setText(body);
            tvBody.setTextColor(Color.parseColor("#DDFFFFFF"));
            tvBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            texts.addView(tvBody);
        }
        banner.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.setMargins(dp(activity, 16), dp(activity, 16), dp(activity, 16), 0);

        Runnable remove = () -> {
            if (banner.getParent() instanceof ViewGroup) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
        };
        if (canalId > 0) {
            banner.setFocusable(true);
            banner.setClickable(true);
            banner.setOnClickListener(v -> {
                remove.run();
                Intent open = new Intent(activity, SplashActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("play_canal_id", canalId);
                try {
                    activity.startActivity(open);
                } catch (Throwable t) {
                    Log.w(TAG, "No se pudo abrir el canal del aviso: " + t.getMessage());
                }
            });
        }

        content.addView(banner, lp);
        banner.postDelayed(remove, OVERLAY_MS);
    }

    private static int dp(Activity a, int dp) {
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }
}
