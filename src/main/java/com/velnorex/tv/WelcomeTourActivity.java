/*
 * Onboarding tour that pages through the children of a ViewFlipper, with one indicator dot per
 * page. Next advances a page or finishes on the last one, back steps one page back, and skip
 * finishes at once; every page change calls renderCurrent to sync the dots, the back button's
 * visibility and the next button's label. Finishing records the tour as done and opens
 * MainActivity.
 */
package com.velnorex.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Tour de bienvenida con páginas en un ViewFlipper.
 * Botones: avanzar, retroceder y saltar. Marca la bandera de onboarding como completada al finalizar.
 */
public class WelcomeTourActivity extends AppCompatActivity {
    private ViewFlipper flipper;
    private Button btnNext;
    private Button btnBack;
    private Button btnSkip;
    private LinearLayout dots;
    private int pageCount;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_tour);

        flipper = findViewById(R.id.tour_flipper);
        btnNext = findViewById(R.id.btn_tour_next);
        btnBack = findViewById(R.id.btn_tour_back);
        btnSkip = findViewById(R.id.btn_tour_skip);
        dots = findViewById(R.id.tour_dots);

        // With no flipper the count is 0, so no dots are drawn.
        pageCount = flipper != null ? flipper.getChildCount() : 0;
        buildDots();
        renderCurrent();

        if (btnNext != null) {
            btnNext.setOnClickListener(v -> {
                if (flipper == null) { finishTour(); return; }
                int idx = flipper.getDisplayedChild();
                // With 3 pages, idx 0 and 1 advance and idx 2 finishes; with 0 pages, 0 < -1 is
                // false and the tour finishes.
                if (idx < pageCount - 1) {
                    flipper.setDisplayedChild(idx + 1);
                    renderCurrent();
                } else {
                    finishTour();
                }
            });
            // Initial focus goes to the next button, so a remote or D-pad can act on it right
            // away.
            btnNext.requestFocus();
        }
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                if (flipper == null) return;
                int idx = flipper.getDisplayedChild();
                if (idx > 0) {
                    flipper.setDisplayedChild(idx - 1);
                    renderCurrent();
                }
            });
        }
        if (btnSkip != null) {
            btnSkip.setOnClickListener(v -> finishTour());
        }
    }

    /** Dibuja los puntos indicadores segun la cantidad de paginas del tour. */
    private void buildDots() {
        if (dots == null) return;
        dots.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Converts dp to pixels: at density 2.0 a dot is 20 px with 8 px margins.
        final int size = (int) (10 * getResources().getDisplayMetrics().density);
        final int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pageCount; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(i == 0 ? R.drawable.bg_tv_step_dot_active : R.drawable.bg_tv_step_dot);
            dots.addView(dot);
        }
    }

    private void renderCurrent() {
        if (flipper == null) return;
        int idx = flipper.getDisplayedChild();
        if (dots != null) {
            for (int i = 0; i < dots.getChildCount(); i++) {
                View v = dots.getChildAt(i);
                v.setBackgroundResource(i == idx ? R.drawable.bg_tv_step_dot_active : R.drawable.bg_tv_step_dot);
            }
        }
        // INVISIBLE keeps the button's space, so the layout does not shift on the first page.
        if (btnBack != null) btnBack.setVisibility(idx > 0 ? View.VISIBLE : View.INVISIBLE);
        if (btnNext != null) {
            btnNext.setText(idx == pageCount - 1 ? "COMENZAR" : "SIGUIENTE");
        }
    }

    private void finishTour() {
        // A failure to save the flag is ignored, so the tour still ends and may show again later.
        try { new PreferencesManager(this).markOnboardingTourDone(); } catch (Throwable ignored) {}
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // Back on the first page finishes the tour instead of leaving it unmarked.
        if (flipper != null && flipper.getDisplayedChild() > 0) {
            flipper.setDisplayedChild(flipper.getDisplayedChild() - 1);
            renderCurrent();
        } else {
            finishTour();
        }
    }
}
