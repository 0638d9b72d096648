/*
 * Builds and configures the app's bottom-sheet dialogs: it picks a remote-friendly or touch theme,
 * removes system focus highlights from the sheet's view tree, and caps the sheet's height to the
 * window. The usual path is create, then onShow or onShowForPlayer to run configure when the
 * dialog shows, or prepareForShow to hide the sheet at alpha 0 and configure it at once;
 * reconfigureForPlayer resets the saved bottom padding before configuring again. configure pads
 * the content for bottom insets, wires language-list and description focus, and sets a first max
 * height. On the next frame applyHeightLimits recomputes that height from measured child positions
 * and revealBottomSheet restores alpha. State is kept only on views: a sentinel tag on the
 * language list and a tagged base bottom padding on the content.
 */
package com.velnorex.tv.youplay;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velnorex.tv.R;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.TvDetection;

/**
 * Factoría y configuración de las {@link BottomSheetDialog} de YouPlay. En modo TV
 * usa el estilo pensado para mando a distancia
 * ({@code R.style.Theme_YouPlay_TvBottomSheet}); en móvil, el estilo táctil.
 */
public final class YouPlayBottomSheets {

    private YouPlayBottomSheets() {
    }

    /**
     * Chooses the theme from TV detection only; the dialog is neither shown nor configured here,
     * so callers still need onShow, prepareForShow or configure.
     */
    public static BottomSheetDialog create(AppCompatActivity activity) {
        int style = TvDetection.isTvMode(activity) ? R.style.Theme_YouPlay_TvBottomSheet
                : R.style.Theme_YouPlay_BottomSheet;
        return new BottomSheetDialog(activity, style);
    }

    /**
     * Returns the same dialog as create; player sheets differ only through the playerSheet flag
     * given to the configure methods.
     */
    public static BottomSheetDialog createForPlayer(AppCompatActivity activity) {
        return create(activity);
    }

    /**
     * Neutraliza el foco nativo de sistema en todo el subárbol.
     */
    public static void stripSystemFocusHighlight(@Nullable View root) {
        // Returning on null lets callers pass findViewById results, such as the coordinator lookup
        // in configure, without checking them.
        if (root == null) return;
        // setDefaultFocusHighlightEnabled exists from API 26; on older versions only the animator
        // and foreground are cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            root.setDefaultFocusHighlightEnabled(false);
        }
        root.setStateListAnimator(null);
        if (root.getForeground() != null) {
            root.setForeground(null);
        }
        // Recurses through every current descendant; children added later are not reached, which
        // is why wireLanguageListFocus also strips each row as it attaches.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                stripSystemFocusHighlight(group.getChildAt(i));
            }
        }
    }

    /**
     * Hoja de descripción: el scroll y el texto no toman foco; la X de cierre
     * usa el fondo de los controles del reproductor.
     */
    public static void wireDescriptionSheet(@NonNull View root) {
        // Each lookup below may return null, so the same method works on layouts that lack the
        // close button, the scroll or the text.
        stripSystemFocusHighlight(root);
        View closeBtn = root.findViewById(R.id.desc_sheet_close);
        if (closeBtn != null) {
            closeBtn.setBackgroundResource(R.drawable.bg_player_control_btn);
            stripSystemFocusHighlight(closeBtn);
        }
        View scroll = root.findViewById(R.id.desc_sheet_scroll);
        if (scroll != null) {
            // With the scroll and text not focusable, D-pad focus can only land on other focusable
            // views such as the close button.
            scroll.setFocusable(false);
            scroll.setFocusableInTouchMode(false);
            stripSystemFocusHighlight(scroll);
        }
        TextView desc = root.findViewById(R.id.desc_sheet_text);
        if (desc != null) {
            desc.setFocusable(false);
            desc.setFocusableInTouchMode(false);
            stripSystemFocusHighlight(desc);
        }
    }

    /** Marca centinela para no volver a cablear el mismo RecyclerView. */
    private static final Object LANG_LIST_FOCUS_WIRED = new Object();

    /**
     * Lista de idioma: sin foco nativo en la lista ni en cada fila que se adjunta.
     */
    public static void wireLanguageListFocus(@NonNull RecyclerView root) {
        // Identity comparison with the sentinel means repeated configure calls, such as from
        // reconfigureForPlayer, attach only one listener; setTag also replaces any plain tag the
        // list had.
        if (root.getTag() == LANG_LIST_FOCUS_WIRED) return;
        root.setTag(LANG_LIST_FOCUS_WIRED);

        stripSystemFocusHighlight(root);
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);

        // Rows are created and recycled after this call, so each one is stripped as it attaches;
        // detaching needs no work.
        root.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                stripSystemFocusHighlight(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    /**
     * onShowListener que configura y muestra el sheet.
     */
    public static void onShow(@NonNull AppCompatActivity activity,
                              @NonNull BottomSheetDialog dialog,
                              @NonNull View content) {
        // Passes playerSheet false, so configure always fits this sheet to its content.
        onShowForPlayer(activity, dialog, content, false);
    }

    /** Como {@link #onShow}, indicando si la hoja es del reproductor. */
    public static void onShowForPlayer(@NonNull AppCompatActivity activity,
                                       @NonNull BottomSheetDialog dialog,
                                       @NonNull View content,
                                       boolean playerSheet) {
        // Only registers the listener; configure runs once the dialog shows and its sheet view
        // exists. Setting it replaces any earlier show listener on the dialog.
        dialog.setOnShowListener(d -> configure(activity, (BottomSheetDialog) d, content, playerSheet));
    }

    /** Oculta el sheet hasta calcular la altura real y mostrarlo sin saltos. */
    public static void prepareForShow(@NonNull AppCompatActivity activity,
                                      @NonNull BottomSheetDialog dialog,
                                      @NonNull View content,
                                      boolean playerSheet) {
        // If the sheet view does not exist yet nothing is hidden, and configure also returns early
        // on the same missing view.
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setAlpha(0f);
        }
        configure(activity, dialog, content, playerSheet);
    }

    /**
     * Vuelve a configurar una hoja ya mostrada: restaura el padding inferior y
     * vuelve a medir altura/inset sobre el mismo sheet sin reconstruir el view.
     */
    public static void reconfigureForPlayer(@NonNull AppCompatActivity activity,
                                            @NonNull BottomSheetDialog dialog,
                                            @NonNull View content,
                                            boolean playerSheet) {
        // Descartar el pad base guardado por applyNavigationInsets para capturarlo de nuevo.
        content.setTag(R.id.tag_youplay_sheet_base_bottom_pad, null);
        // Removes the old insets listener; configure then calls applyNavigationInsets, which
        // captures a new base and installs a fresh listener.
        ViewCompat.setOnApplyWindowInsetsListener(content, null);
        try {
            Resources res = content.getResources();
            // Resets the bottom padding to the yp_space_xl gap so inset-inflated padding is not
            // captured as the new base; otherwise a base of 24 plus a 48 px nav bar would be saved
            // as 72 and then grow to 120.
            int gap = res.getDimensionPixelSize(R.dimen.yp_space_xl);
            content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                    content.getPaddingRight(), gap);
        } catch (Throwable ignored) {
        }
        configure(activity, dialog, content, playerSheet);
    }

    /**
     * Expects the dialog's window and sheet view to exist, as in a show listener; any exception in
     * the body is swallowed and leaves the dialog as it is.
     */
    public static void configure(@NonNull AppCompatActivity activity,
                                 @NonNull BottomSheetDialog dialog,
                                 @NonNull View content,
                                 boolean playerSheet) {
        try {
            DialogFocus.register(dialog.getWindow());
            // applyNavigationInsets does not read the flag passed here.
            applyNavigationInsets(dialog, content, false);
            View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet == null) return;
            stripSystemFocusHighlight(sheet);
            stripSystemFocusHighlight(content);
            View coordinator = dialog.findViewById(com.google.android.material.R.id.coordinator);
            stripSystemFocusHighlight(coordinator);

            // Which wiring runs depends on the ids present in the content layout, so one method
            // serves both the language and description layouts.
            RecyclerView list = content.findViewById(R.id.lang_sheet_list);
            if (list != null) wireLanguageListFocus(list);
            if (content.findViewById(R.id.desc_sheet_scroll) != null) wireDescriptionSheet(content);

            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
            // With the collapsed state skipped, dragging down from expanded hides the sheet
            // instead of leaving it half open.
            behavior.setSkipCollapsed(true);
            boolean descriptionSheet = isDescriptionSheet(content);
            boolean compactWindow = isCompactWindow(activity, dialog);
            // Solo la hoja del reproductor en ventana amplia deja de ajustarse al contenido.
            boolean fitToContents = descriptionSheet || !playerSheet || compactWindow;
            behavior.setFitToContents(fitToContents);
            if (fitToContents) {
                // Fitting sheets get WRAP_CONTENT so the max height set below, not a fixed layout
                // height, limits them.
                ViewGroup.LayoutParams sheetLp = sheet.getLayoutParams();
                if (sheetLp != null) {
                    sheetLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    sheet.setLayoutParams(sheetLp);
                }
            }

            int windowHeight = dialogWindowHeight(dialog);
            // Falls back to the activity window when the dialog window reports no height; if both
            // give 0 no max height is set in this pass.
            if (windowHeight <= 0) windowHeight = visibleWindowHeight(activity);
            if (windowHeight > 0) {
                int listMax = fallbackListMaxPx(activity);
                // Example with a 420 px list max, a 100 px header and 40 px of padding:
                // minContentHeight is 560, so a 1000 px window gives min(1000, 560) = 560 when
                // fitting and 920 when not.
                int minContentHeight = listMax + measureHeaderAboveList(content) + (content.getPaddingTop() + content.getPaddingBottom());
                int maxHeight = fitToContents ? Math.min(windowHeight, minContentHeight) : (int) (windowHeight * 0.92f);
                if (fitToContents && compactWindow) {
                    maxHeight = Math.min(maxHeight, (int) (windowHeight * 0.88f));
                }
                if (descriptionSheet) {
                    maxHeight = Math.min(maxHeight, (int) (windowHeight * 0.88f));
                }
                // The 180 dp floor applies last, so in very short windows it wins over the 88 and
                // 92 percent caps.
                maxHeight = Math.max(maxHeight, dp(activity, 180));
                behavior.setMaxHeight(maxHeight);
            }

            // This first pass uses an estimated header height; the posted pass runs after layout,
            // when child tops are real.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            content.post(() -> {
                boolean needsRelayout = applyHeightLimits(activity, dialog, content, sheet, behavior,
                        playerSheet, fitToContents, compactWindow);
                revealBottomSheet(dialog);
                // Repeats the pass once more when the list or scroll had no position yet; there is
                // no retry beyond this second post.
                if (needsRelayout) {
                    content.post(() -> {
                        applyHeightLimits(activity, dialog, content, sheet, behavior, playerSheet,
                                fitToContents, compactWindow);
                        revealBottomSheet(dialog);
                    });
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only raises alpha, so a sheet that prepareForShow never hid is left as it is.
     */
    private static void revealBottomSheet(@NonNull BottomSheetDialog dialog) {
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null && sheet.getAlpha() < 1f) sheet.setAlpha(1f);
    }

    /**
     * The create-profile layout also counts, so it gets the 88 percent cap and the smaller minimum
     * list height.
     */
    private static boolean isDescriptionSheet(@NonNull View content) {
        return content.findViewById(R.id.desc_sheet_scroll) != null
                || content.findViewById(R.id.create_profile_scroll) != null;
    }

    /** @return true si la lista aún no estaba medida y conviene repetir el ajuste. */
    private static boolean applyHeightLimits(@NonNull AppCompatActivity activity,
                                             @NonNull BottomSheetDialog dialog,
                                             @NonNull View content,
                                             @NonNull View sheet,
                                             @NonNull BottomSheetBehavior<View> behavior,
                                             boolean playerSheet,
                                             boolean fitToContentsSnapshot,
                                             boolean compactTarget) {
        // With no known window height it returns false, so configure posts no second pass.
        int windowHeight = dialogWindowHeight(dialog);
        if (windowHeight <= 0) windowHeight = visibleWindowHeight(activity);
        if (windowHeight <= 0) return false;

        int listMax = fallbackListMaxPx(activity);
        boolean description = isDescriptionSheet(content);
        boolean fitToContents = fitToContentsSnapshot;
        int headerH = measureHeaderAboveList(content);
        int paddings = content.getPaddingTop() + content.getPaddingBottom();
        int minContentHeight = listMax + headerH + paddings;

        // Tope de altura: el contenido o el 92% de la ventana; 88% en compacta y en descripción.
        int maxHeight = fitToContents ? Math.min(windowHeight, minContentHeight) : (int) (windowHeight * 0.92f);
        if (fitToContents && compactTarget) {
            maxHeight = Math.min(maxHeight, (int) (windowHeight * 0.88f));
        }
        if (description) maxHeight = Math.min(maxHeight, (int) (windowHeight * 0.88f));
        maxHeight = Math.max(maxHeight, dp(activity, 180));
        behavior.setMaxHeight(maxHeight);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        View listRecycler = content.findViewById(R.id.lang_sheet_list);
        View descScroll = content.findViewById(R.id.desc_sheet_scroll);
        // Counts as measured when the layout has neither list nor scroll, or when either has a
        // positive top; a top of 0 is treated as not yet laid out.
        boolean measured = (listRecycler == null && descScroll == null)
                || (listRecycler != null && listRecycler.getTop() > 0)
                || (descScroll != null && descScroll.getTop() > 0);
        // Re-reads the header only after layout; before that the earlier estimate stands.
        headerH = measured ? measureHeaderAboveList(content) : headerH;

        int chrome = headerH + paddings;
        int allowedList = maxHeight - chrome;
        // When header and padding alone fill the cap no child height is set, yet a retry is still
        // requested if layout had not run.
        if (allowedList <= 0) return !measured;

        // Non-player sheets and player sheets with room for the full list just restore listMax,
        // unless the sheet is a description or compact one; e.g. maxHeight 920 minus 140 of chrome
        // leaves 780, at least 420, so the list keeps 420.
        if (!description && !compactTarget && (!playerSheet || allowedList >= listMax)) {
            resetListMaxHeight(content, listMax);
            content.requestLayout();
            sheet.requestLayout();
            return !measured;
        }

        // Otherwise the list is clamped to the space left, floored at 160 dp for description or
        // fitting sheets and 240 dp for wide player sheets; e.g. 300 px allowed with a 420 px list
        // max at density 1 gives max(300, 160) = 300.
        int minListH = dp(activity, description || fitToContents ? 160 : 240);
        int listH = Math.max(Math.min(listMax, allowedList), minListH);

        RecyclerView recycler = content.findViewById(R.id.lang_sheet_list);
        if (recycler != null) {
            setConstraintMaxHeight(recycler, listH);
            recycler.requestLayout();
        }
        View scroll = content.findViewById(R.id.desc_sheet_scroll);
        if (scroll != null) {
            // The description scroll uses a 120 dp floor instead of minListH.
            setConstraintMaxHeight(scroll, Math.max(Math.min(listMax, allowedList),
                    dp(activity, 120)));
            scroll.requestLayout();
        }
        content.requestLayout();
        sheet.requestLayout();
        return !measured;
    }

    /**
     * Puts listMax back as the constraint max height of the list and description scroll; only
     * children with ConstraintLayout params are affected.
     */
    private static void resetListMaxHeight(@NonNull View content, int listMax) {
        RecyclerView recycler = content.findViewById(R.id.lang_sheet_list);
        if (recycler != null) setConstraintMaxHeight(recycler, listMax);
        View scroll = content.findViewById(R.id.desc_sheet_scroll);
        if (scroll != null) setConstraintMaxHeight(scroll, listMax);
    }

    /**
     * Reads the yp_lang_sheet_max_h dimension, and uses 420 dp if it cannot be read.
     */
    private static int fallbackListMaxPx(@NonNull AppCompatActivity activity) {
        try {
            return activity.getResources().getDimensionPixelSize(R.dimen.yp_lang_sheet_max_h);
        } catch (Throwable ignored) {
            return dp(activity, 420);
        }
    }

    private static boolean isCompactWindow(@NonNull AppCompatActivity activity,
                                           @NonNull BottomSheetDialog dialog) {
        // Multi-window mode, available from API 24, counts as compact whatever the height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
            return true;
        }
        int wh = dialogWindowHeight(dialog);
        if (wh <= 0) wh = visibleWindowHeight(activity);
        // An unknown height counts as not compact.
        if (wh <= 0) return false;
        // At density 1 a 420 px list max needs 588 px, so a 560 px tall window is compact.
        int minComfortable = fallbackListMaxPx(activity) + dp(activity, 168);
        return wh < minComfortable;
    }

    /**
     * Takes the header height as the top edge of the first laid-out anchor: list, description
     * scroll, language divider bottom plus yp_space_s, description divider bottom, then the
     * profile name field; 120 dp when none is placed yet.
     */
    private static int measureHeaderAboveList(@NonNull View content) {
        View recycler = content.findViewById(R.id.lang_sheet_list);
        if (recycler != null && recycler.getTop() > 0) return recycler.getTop();
        View descScroll = content.findViewById(R.id.desc_sheet_scroll);
        if (descScroll != null && descScroll.getTop() > 0) return descScroll.getTop();
        View langDivider = content.findViewById(R.id.lang_sheet_divider);
        if (langDivider != null && langDivider.getBottom() > 0) {
            return langDivider.getBottom() + content.getResources()
                    .getDimensionPixelSize(R.dimen.yp_space_s);
        }
        View descDivider = content.findViewById(R.id.desc_sheet_divider);
        if (descDivider != null && descDivider.getBottom() > 0) return descDivider.getBottom();
        View name = content.findViewById(R.id.create_profile_name);
        if (name != null && name.getTop() > 0) return name.getTop();
        return dpFromView(content, 120);
    }

    /**
     * Decor edge-to-edge: suma al padding inferior base la barra de navegación,
     * el recorte de pantalla o el teclado, el mayor de ellos.
     */
    private static void applyNavigationInsets(@NonNull BottomSheetDialog dialog,
                                             @NonNull View content,
                                             boolean playerSheet) {
        Window window = dialog.getWindow();
        if (window == null) return;
        // With edge-to-edge drawing the window no longer pads for system bars, so the listener
        // below must add that padding itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // The base is captured once per content view and stored in a tag, so re-running this does
        // not stack insets on already-inset padding; reconfigureForPlayer clears the tag to
        // recapture it.
        Integer basePad = tagBaseBottomPad(content);
        int base = basePad != null ? basePad : content.getPaddingBottom();
        if (basePad == null) {
            content.setTag(R.id.tag_youplay_sheet_base_bottom_pad, base);
        }

        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Takes the largest bottom inset, not their sum; e.g. a 48 px nav bar with a 300 px
            // keyboard gives base + 300.
            int bottom = Math.max(sysBars.bottom, Math.max(cutout.bottom, ime.bottom));
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    base + bottom);
            // Returns the insets unconsumed so other views still receive them.
            return insets;
        });
        // Requests a dispatch so the padding applies even if insets were delivered before the
        // listener was set.
        ViewCompat.requestApplyInsets(content);
    }

    @Nullable
    private static Integer tagBaseBottomPad(@NonNull View content) {
        // Anything other than an Integer, including the null written by reconfigureForPlayer,
        // means no base is stored.
        Object tag = content.getTag(R.id.tag_youplay_sheet_base_bottom_pad);
        return tag instanceof Integer ? (Integer) tag : null;
    }

    /**
     * Views inside other parent types are left unchanged.
     */
    private static void setConstraintMaxHeight(@NonNull View view, int maxPx) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) lp;
            cl.matchConstraintMaxHeight = maxPx;
            view.setLayoutParams(cl);
        }
    }

    /**
     * Returns 0 when the dialog has no window; callers treat 0 or less as unknown.
     */
    private static int dialogWindowHeight(@NonNull BottomSheetDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return 0;
        Rect visible = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(visible);
        return visible.height();
    }

    private static int visibleWindowHeight(@NonNull AppCompatActivity activity) {
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        return visible.height();
    }

    /**
     * Converts with the activity's display metrics and rounds to whole pixels; dpFromView does the
     * same from a view's resources.
     */
    private static int dp(@NonNull AppCompatActivity activity, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics()));
    }

    private static int dpFromView(@NonNull View view, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                view.getResources().getDisplayMetrics()));
    }
}
