package com.velnorex.tv.core;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Ayudas de UI compartidas por las pantallas. */
public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Marquesina del label de un chip del menú: el texto largo se desplaza mientras el chip tiene
     * el foco. Sin chip o sin label no hace nada.
     */
    public static void bindChipMarquee(LinearLayout chip, TextView label) {
        if (chip == null || label == null) return;
        // MARQUEE only scrolls a single-line, horizontally scrolling TextView while it is selected.
        label.setSingleLine(true);
        label.setHorizontallyScrolling(true);
        label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        label.setMarqueeRepeatLimit(-1);
        chip.setOnFocusChangeListener((v, hasFocus) -> label.setSelected(hasFocus));
    }
}
