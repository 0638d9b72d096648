package com.velnorex.tv.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Espacio horizontal entre los items de una fila: {@code spacing} a la derecha de cada item y,
 * en el último, sólo {@code extraRight} para que el foco del borde no quede recortado.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int extraRight;

    public SpacingDecoration(int spacing, int extraRight) {
        this.spacing = spacing;
        this.extraRight = extraRight;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // NO_POSITION (an item being removed) keeps the regular gap.
        boolean last = position != RecyclerView.NO_POSITION && position == count - 1;
        outRect.set(0, 0, last ? extraRight : spacing, 0);
    }
}
