package com.velnorex.tv.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

/**
 * Drawable de badge animado. Tres capas que se combinan en cada frame:
 *
 * <ol>
 *   <li><b>Fondo gradiente animado</b> — gradiente horizontal violeta oscuro
 *       cuya dirección rota vía {@code gradAngleDeg}. Ciclo de 4s.</li>
 *   <li><b>Border blend</b> — stroke 1.5dp que oscila entre dos tonos lila
 *       ({@code STROKE_A} ↔ {@code STROKE_B}) con {@code strokeBlend}
 *       (ciclo de 1.8s, ida y vuelta).</li>
 *   <li><b>Shimmer</b> — franja blanca translúcida que barre izquierda →
 *       derecha cada 3.2s.</li>
 * </ol>
 *
 * Las tres animaciones son simultáneas (cada una con su propia duración).
 *
 * <p>{@link #start()} y {@link #stop()} controlan el ciclo de los animators.
 */
public final class AnimatedBadgeDrawable extends Drawable {

    /** Colores del gradiente del fondo en el orden visual. */
    private static final int[] BG_COLORS = {
            0xFF180F32, // oscuro
            0xFF21113F,
            0xFF28164A, // el más claro
            0xFF241343,
            0xFF21113F,
            0xFF180F32  // vuelve al oscuro para loopear sin corte
    };

    /**
     * Border colours blended by strokeBlend. 0 gives STROKE_A, 1 gives STROKE_B, and 0.5 gives a
     * per-channel midpoint.
     */
    private static final int STROKE_A = 0xFFB39DDB;
    private static final int STROKE_B = 0xFFCEB8FF;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final float radiusPx;
    private final float strokeWidthPx;
    private final float density;

    private final ValueAnimator gradientAnim;
    private final ValueAnimator strokeAnim;
    private final ValueAnimator shimmerAnim;
    /** Cache de shaders reconstruidos sólo cuando cambian las bounds —
     *  evita allocations por frame. */
    private LinearGradient cachedBgGradient;
    private LinearGradient cachedShimmer;
    /** Reusar Matrix para evitar allocations cada frame. */
    private final Matrix gradientMatrix = new Matrix();
    private final Matrix shimmerMatrix = new Matrix();
    /**
     * -1 never matches a real size, so the first onBoundsChange always builds the shaders.
     */
    private int lastBoundsWidth = -1;
    private int lastBoundsHeight = -1;
    private float gradAngleDeg = 0f;
    private float strokeBlend = 0f;
    /** Posición del "sheen" en una escala -0.4..1.4 relativa al ancho. */
    private float shimmerPosition = -0.4f;

    /**
     * Radius and stroke are fixed in dp at construction. For example, density 2 gives a 32px
     * radius and a 3px stroke.
     */
    public AnimatedBadgeDrawable(@NonNull Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.radiusPx = 16f * density;
        this.strokeWidthPx = 1.5f * density;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidthPx);
        // SRC_ATOP paints only where the layer already has pixels, so the band stays inside the
        // rounded fill drawn just before it.
        shimmerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        gradientAnim = ValueAnimator.ofFloat(0f, 360f);
        gradientAnim.setDuration(4000);
        gradientAnim.setRepeatCount(ValueAnimator.INFINITE);
        gradientAnim.setInterpolator(new LinearInterpolator());
        gradientAnim.addUpdateListener(a -> {
            gradAngleDeg = (float) a.getAnimatedValue();
            invalidateSelf();
        });

        strokeAnim = ValueAnimator.ofFloat(0f, 1f);
        strokeAnim.setDuration(1800);
        strokeAnim.setRepeatCount(ValueAnimator.INFINITE);
        strokeAnim.setRepeatMode(ValueAnimator.REVERSE);
        strokeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        // Only gradientAnim invalidates. This value and shimmerPosition are read on the redraw it
        // triggers, so without gradientAnim running, stroke and shimmer freeze.
        strokeAnim.addUpdateListener(a -> {
            strokeBlend = (float) a.getAnimatedValue();
            // No invalidamos por sí solo — el gradiente ya invalida en cada frame.
        });

        // The range is wider than 0..1 so the band starts and ends fully outside the badge,
        // leaving a pause between sweeps.
        shimmerAnim = ValueAnimator.ofFloat(-0.4f, 1.4f);
        shimmerAnim.setDuration(3200);
        shimmerAnim.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        shimmerAnim.addUpdateListener(a -> {
            shimmerPosition = (float) a.getAnimatedValue();
        });
    }

    /** Arranca las 3 animaciones. Idempotente — segunda llamada es no-op. */
    public void start() {
        // The isStarted check keeps a second call from jumping each animator back to its start
        // value.
        if (!gradientAnim.isStarted()) gradientAnim.start();
        if (!strokeAnim.isStarted()) strokeAnim.start();
        if (!shimmerAnim.isStarted()) shimmerAnim.start();
    }

    /**
     * cancel keeps the last animated values, so the next draw shows the frozen frame rather than
     * the initial one.
     */
    public void stop() {
        gradientAnim.cancel();
        strokeAnim.cancel();
        shimmerAnim.cancel();
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // Only size affects shader geometry. A pure move keeps the cache, because position is
        // applied through the local matrices each frame.
        if (bounds.width() != lastBoundsWidth || bounds.height() != lastBoundsHeight) {
            lastBoundsWidth = bounds.width();
            lastBoundsHeight = bounds.height();
            buildShaders(bounds.width(), bounds.height());
        }
    }

    private void buildShaders(int w, int h) {
        // An empty size leaves the cache null, and draw retries the build once the bounds are
        // usable.
        if (w <= 0 || h <= 0) return;
        // The ramp spans the full diagonal so it is long enough at any angle. For example, 200x100
        // gives diag ≈ 223.6, a ramp from -111.8 to 111.8.
        float diag = (float) Math.hypot(w, h);
        cachedBgGradient = new LinearGradient(
                -diag / 2f, 0, diag / 2f, 0,
                BG_COLORS, null, Shader.TileMode.CLAMP);

        // The band runs diagonally from (0,0) to (0.4w, 0.8h), clear at both ends and 80% white in
        // the middle. Its horizontal place is set per frame by shimmerMatrix.
        cachedShimmer = new LinearGradient(
                0, 0, w * 0.4f, h * 0.8f,
                new int[]{0x00FFFFFF, 0xCCFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        rect.set(getBounds());
        // Inset by half the stroke so the whole stroke width stays inside the bounds instead of
        // being clipped at the edges.
        rect.inset(strokeWidthPx / 2f, strokeWidthPx / 2f);
        if (rect.width() <= 0 || rect.height() <= 0) return;
        // This path covers draw running before onBoundsChange built the shaders. Here they are
        // sized from the inset rect.
        if (cachedBgGradient == null || cachedShimmer == null) {
            buildShaders((int) rect.width(), (int) rect.height());
            if (cachedBgGradient == null) return;
        }

        // 1) Fondo gradiente con dirección rotada
        float r = radiusPx;
        gradientMatrix.reset();
        gradientMatrix.postRotate(gradAngleDeg);
        gradientMatrix.postTranslate(rect.centerX(), rect.centerY());
        cachedBgGradient.setLocalMatrix(gradientMatrix);
        fillPaint.setShader(cachedBgGradient);
        canvas.drawRoundRect(rect, r, r, fillPaint);

        // 2) Shimmer — sólo cuando el sheen está dentro del rango visible.
        //    Fuera del rango el shimmer no se ve y nos ahorramos
        //    saveLayer/restoreToCount + 2 draws.
        final boolean shimmerVisible = shimmerPosition > -0.2f && shimmerPosition < 1.2f;
        if (shimmerVisible) {
            final float shimmerW = rect.width() * 0.4f;
            // Position 0 puts the band just left of the rect and position 1 puts it at rect.right.
            // For example, with width 200 and band 80, 0 gives left - 80 and 1 gives left + 200.
            final float shimmerX = rect.left + shimmerPosition * (rect.width() + shimmerW) - shimmerW;
            shimmerMatrix.reset();
            shimmerMatrix.postTranslate(shimmerX, rect.top);
            cachedShimmer.setLocalMatrix(shimmerMatrix);
            shimmerPaint.setShader(cachedShimmer);
            // The layer limits SRC_ATOP to the badge's own pixels. Without it, the shimmer would
            // blend with whatever is underneath.
            int saved = canvas.saveLayer(rect, null);
            // The fill is redrawn into the layer so SRC_ATOP has the rounded shape to paint over.
            canvas.drawRoundRect(rect, r, r, fillPaint);
            canvas.drawRect(rect, shimmerPaint);
            canvas.restoreToCount(saved);
        }

        // 3) Border blend — interpolación lineal entre los dos tonos del badge.
        int strokeColor = ColorUtils.blendARGB(STROKE_A, STROKE_B, strokeBlend);
        strokePaint.setColor(ColorUtils.setAlphaComponent(strokeColor, strokePaint.getAlpha()));
        // The stroke is drawn last so it sits above both the fill and the shimmer.
        canvas.drawRoundRect(rect, r, r, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        shimmerPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners leave pixels untouched, so this drawable is never opaque.
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
