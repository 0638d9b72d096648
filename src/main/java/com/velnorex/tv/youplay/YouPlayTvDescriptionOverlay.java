/*
 * Shows a bottom sheet with a title, a meta line and a scrollable description inside an activity's
 * container, built for D-pad navigation. show removes any earlier sheet, inflates the panel over a
 * scrim, fills the text and wires the close control, then uses two posted passes to cap the scroll
 * height and slide the panel up. While the sheet is up, handleKeyEvent and the close button's key
 * listener turn Up/Down into line scrolls and keep focus on close. dismiss slides the panel down
 * and fades the scrim; detachFromWindow then removes the views and clears all view and activity
 * references, so later calls return early.
 */
package com.velnorex.tv.youplay;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.velnorex.tv.R;

/**
 * In-window description sheet built from {@code dialog_youplay_description.xml}.
 * D-pad/remote rules:
 * <ul>
 *   <li>Open: focus lands on the close control; background focus is locked.</li>
 *   <li>Up/Down: scroll one line; focus stays on close.</li>
 *   <li>Left/Right: no-op; focus stays on close.</li>
 *   <li>Enter / D-pad center on close: dismiss.</li>
 *   <li>Back: reset scroll or dismiss; focus stays on close.</li>
 * </ul>
 */
public final class YouPlayTvDescriptionOverlay {

    /** Callbacks for focus lock and post-dismiss bookkeeping. */
    public interface Host {
        /** Runs after the sheet is removed (animated or immediate). */
        void onDismissed(boolean animated);

        /** Passed {@code true} while the sheet owns focus. */
        void setBackgroundFocusLocked(boolean locked);
    }

    /**
     * Duration in milliseconds shared by the open slide, the dismiss slide and both scrim fades.
     */
    private static final long SLIDE_MS = 280L;

    private final Host host;

    /**
     * Set in show and cleared in detachFromWindow; dp() returns unscaled values while it is null.
     */
    private AppCompatActivity activity;
    /**
     * Its identity lets a pending dismiss finisher tell whether a newer sheet has replaced the one
     * it was started for.
     */
    private FrameLayout overlayRoot;
    private View scrim;
    private View panel;
    private View closeBtn;
    private ScrollView scrollView;
    private TextView textTv;
    /**
     * True from show until dismiss or detach; most public methods return early when it is false.
     */
    private boolean showing;

    public YouPlayTvDescriptionOverlay(@NonNull Host host) {
        this.host = host;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Mount the sheet inside {@code hostContainer}.
     */
    public void show(
            @NonNull AppCompatActivity hostActivity,
            @NonNull ViewGroup hostContainer,
            @Nullable String titleText,
            @Nullable String metaLine,
            @Nullable String descriptionText,
            boolean hasDescription) {
        // Removes a sheet that is still mounted, even one whose dismiss slide is running, so two
        // overlays never stack. The focus lock is released only if that sheet was still showing.
        dismissImmediate();

        activity = hostActivity;
        showing = true;
        // Locked before any view is built, so background focus is held for the whole setup.
        host.setBackgroundFocusLocked(true);

        overlayRoot = new FrameLayout(hostActivity);
        overlayRoot.setLayoutParams(new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlayRoot.setFocusable(false);
        overlayRoot.setClickable(false);
        // Elevation 14dp raises the overlay above container siblings that have lower elevation;
        // the panel gets 16dp on top of that.
        overlayRoot.setElevation(dp(14));

        scrim = new View(hostActivity);
        scrim.setBackgroundResource(R.drawable.bg_youplay_strip_scrim);
        // The scrim starts fully transparent; animateOpen fades it to 1 and dismiss fades it back
        // to 0.
        scrim.setAlpha(0f);
        scrim.setFocusable(false);
        scrim.setClickable(false);
        overlayRoot.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Inflated without attaching, so the bottom-gravity params below replace whatever the
        // layout root declares.
        final View panel = hostActivity.getLayoutInflater().inflate(
                R.layout.dialog_youplay_description,
                overlayRoot,
                false);
        final FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        overlayRoot.addView(panel, panelLp);
        panel.setElevation(dp(16));
        this.panel = panel;

        // The handle, if the layout has one, is hidden.
        final View handle = panel.findViewById(R.id.desc_sheet_handle);
        if (handle != null) {
            handle.setVisibility(View.GONE);
        }

        final TextView titleTv = panel.findViewById(R.id.desc_sheet_title);
        final TextView metaTv = panel.findViewById(R.id.desc_sheet_meta);
        final TextView descTv = panel.findViewById(R.id.desc_sheet_text);
        textTv = descTv;
        closeBtn = panel.findViewById(R.id.desc_sheet_close);
        scrollView = panel.findViewById(R.id.desc_sheet_scroll);

        if (titleTv != null) {
            // A null title counts as empty, and an empty title hides its view instead of showing a
            // blank line.
            final String t = titleText != null ? titleText : "";
            if (t.isEmpty()) {
                titleTv.setVisibility(View.GONE);
            } else {
                titleTv.setText(t);
                titleTv.setVisibility(View.VISIBLE);
            }
        }
        if (metaTv != null) {
            final String m = metaLine != null ? metaLine : "";
            if (m.isEmpty()) {
                metaTv.setVisibility(View.GONE);
            } else {
                metaTv.setText(m);
                metaTv.setVisibility(View.VISIBLE);
            }
        }
        if (descTv != null) {
            // When hasDescription is false the text is cleared and both this view and the scroll
            // view are GONE, even if descriptionText is non-null.
            descTv.setText(hasDescription && descriptionText != null ? descriptionText : "");
            descTv.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
            descTv.setFocusable(false);
            descTv.setFocusableInTouchMode(false);
            descTv.setClickable(false);
            descTv.setLongClickable(false);
            // Avoid the last line hugging the sheet bottom edge.
            final int extraBottom = dp(56);
            // Adds to the inflated padding. Each show inflates a fresh panel, so repeated shows do
            // not stack the extra space.
            descTv.setPadding(
                    descTv.getPaddingLeft(),
                    descTv.getPaddingTop(),
                    descTv.getPaddingRight(),
                    descTv.getPaddingBottom() + extraBottom);
        }
        if (scrollView != null) {
            // ScrollView and its content never take focus; focus stays on close.
            scrollView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
            scrollView.setFocusable(false);
            scrollView.setFocusableInTouchMode(false);
            // Blocks focus from entering the scroll content, which keeps close as the only focus
            // target in the sheet.
            scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            scrollView.setBackground(null);
            scrollView.setClipToPadding(false);
            scrollView.setScrollbarFadingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                scrollView.setDefaultFocusHighlightEnabled(false);
            }
        }

        // The close control is wired and styled before the overlay is attached to the window.
        wireCloseButton();
        YouPlayBottomSheets.wireDescriptionSheet(panel);
        styleTvFocusTarget(closeBtn);

        // bringToFront moves the overlay to the end of the container's child order so it draws
        // over the other children.
        hostContainer.addView(overlayRoot);
        overlayRoot.bringToFront();
        // INVISIBLE rather than GONE keeps the panel in layout so it gets real dimensions before
        // it is seen.
        panel.setVisibility(View.INVISIBLE);
        // Measure, size ScrollView from sheet top to 82% screen, then slide up.
        panel.post(() -> {
            applyScrollMaxHeight();
            panel.post(this::animateOpen);
        });
    }

    /** Re-apply the 82% height cap. */
    public void relayout() {
        // After dismissal the references are null or showing is false, so nothing is measured.
        if (!showing || panel == null) {
            return;
        }
        applyScrollMaxHeight();
    }

    public void dismiss(boolean animated) {
        if (!showing || overlayRoot == null) {
            return;
        }
        // Cleared at once so repeat calls and key handling stop while the slide-out is still
        // running.
        showing = false;
        host.setBackgroundFocusLocked(false);
        // Cancels any running open animation so the slide-out starts from the panel's current
        // offset.
        overlayRoot.animate().cancel();
        if (panel != null) {
            panel.animate().cancel();
        }
        if (scrim != null) {
            scrim.animate().cancel();
        }

        final View dismissedRoot = overlayRoot;
        final Runnable finishDismiss = () -> {
            // If show ran while this slide-out was in progress, dismissImmediate has already
            // detached this root and a new one is installed. The stale finisher then does nothing
            // and skips onDismissed.
            if (overlayRoot != dismissedRoot) {
                return;
            }
            detachFromWindow();
            host.onDismissed(animated);
        };

        if (animated && panel != null) {
            // Before the first layout getHeight is 0, so the measured height is used as the slide
            // distance.
            final int h = panel.getHeight();
            panel.animate()
                    .translationY(h > 0 ? h : panel.getMeasuredHeight())
                    .setDuration(SLIDE_MS)
                    .start();
            if (scrim != null) {
                // The scrim fade's end action drives teardown. Without a scrim, a delayed post of
                // the same length does.
                scrim.animate()
                        .alpha(0f)
                        .setDuration(SLIDE_MS)
                        .withEndAction(finishDismiss)
                        .start();
            } else {
                overlayRoot.postDelayed(finishDismiss, SLIDE_MS);
            }
        } else {
            // The non-animated path tears down and calls onDismissed synchronously.
            finishDismiss.run();
        }
    }

    /** True when the current focus is anywhere inside the sheet. */
    public boolean isFocusInside() {
        if (!showing || overlayRoot == null || activity == null) {
            return false;
        }
        final View focus = activity.getCurrentFocus();
        return focus != null && isDescendantOf(focus, overlayRoot);
    }

    /**
     * Handles key-down events while the sheet is up; confirm keys away from close and key-up
     * events are not consumed.
     */
    public boolean handleKeyEvent(@NonNull KeyEvent event) {
        if (!showing || overlayRoot == null || activity == null) {
            return false;
        }
        // Only ACTION_DOWN is handled. Up events and any other action are returned unconsumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        final int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) {
            // The first Back returns to the top. For example, with scrollY 120 it scrolls to 0 and
            // consumes the key; the next Back, with scrollY 0, dismisses.
            if (scrollView != null && scrollView.getScrollY() > 0) {
                scrollView.scrollTo(0, 0);
                focusCloseButton();
                return true;
            }
            dismiss(true);
            return true;
        }

        // If focus has escaped the sheet it is pulled back to close and the key is consumed,
        // whatever the key was.
        final View focus = activity.getCurrentFocus();
        final boolean inside = focus != null && isDescendantOf(focus, overlayRoot);
        if (!inside) {
            focusCloseButton();
            return true;
        }

        // Confirm, Up and Down match the close button's key listener. Left/Right are also
        // swallowed here.
        if (closeBtn != null && focus == closeBtn) {
            if (isConfirmKey(code)) {
                dismiss(true);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (canScrollDown()) {
                    scrollByLine(+1);
                }
                focusCloseButton();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                if (canScrollUp()) {
                    scrollByLine(-1);
                }
                focusCloseButton();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return true;
            }
        }

        // Arrow keys pressed while focus is elsewhere inside the sheet send focus back to close.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            focusCloseButton();
            return true;
        }
        // Confirm keys away from close are passed on; any other key code is consumed.
        return !isConfirmKey(code);
    }

    // ---- Scroll helpers ----

    private boolean canScrollDown() {
        return scrollView != null && scrollView.getScrollY() < maxScrollY();
    }

    private boolean canScrollUp() {
        return scrollView != null && scrollView.getScrollY() > 0;
    }

    /**
     * Furthest valid scroll offset. For example, a 900px child with no padding in a 400px scroll
     * view gives 500; content shorter than the view gives 0.
     */
    private int maxScrollY() {
        if (scrollView == null) {
            return 0;
        }
        final View child = scrollView.getChildAt(0);
        if (child == null) {
            return 0;
        }
        final int pad = scrollView.getPaddingTop() + scrollView.getPaddingBottom();
        return Math.max(0, child.getHeight() + pad - scrollView.getHeight());
    }

    /** One “line” of scroll: the text line height, at least 28dp. */
    private int scrollStepPx() {
        // Never less than 28dp. For example, with a 40px line height at density 1.0 the step is
        // max(40, 28) = 40.
        if (textTv != null) {
            return Math.max(textTv.getLineHeight(), dp(28));
        }
        return dp(28);
    }

    private void scrollByLine(int direction) {
        if (scrollView == null || direction == 0) {
            return;
        }
        final int max = maxScrollY();
        final int step = scrollStepPx();
        int y = scrollView.getScrollY() + (step * direction);
        if (direction > 0) {
            // Clamped to the range. For example, from scrollY 480 with step 40 and max 500, 520
            // becomes 500; going up from 20, -20 becomes 0.
            y = Math.min(y, max);
        } else {
            y = Math.max(0, y);
        }
        scrollView.scrollTo(0, y);
    }

    // ---- Focus ----

    private void focusCloseButton() {
        if (!showing || closeBtn == null) {
            return;
        }
        final View current = activity != null ? activity.getCurrentFocus() : null;
        // A view outside the sheet that holds focus is cleared before close asks for focus.
        if (current != null && overlayRoot != null && !isDescendantOf(current, overlayRoot)) {
            current.clearFocus();
        }
        final Runnable focusTarget = () -> {
            if (!showing || closeBtn == null || closeBtn.isFocused()) {
                return;
            }
            closeBtn.requestFocus();
        };
        // Runs now and again after 50ms. The guard skips a run once close is focused, and the
        // later run takes focus back if something else grabbed it in between.
        closeBtn.post(focusTarget);
        closeBtn.postDelayed(focusTarget, 50L);
    }

    private void wireCloseButton() {
        if (closeBtn == null) {
            return;
        }
        final Runnable dismiss = () -> dismiss(true);
        // A click and a confirm key-down both dismiss with animation.
        closeBtn.setOnClickListener(v -> dismiss.run());
        closeBtn.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (isConfirmKey(keyCode)) {
                dismiss.run();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (canScrollDown()) {
                    scrollByLine(+1);
                }
                focusCloseButton();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (canScrollUp()) {
                    scrollByLine(-1);
                }
                focusCloseButton();
                return true;
            }
            // Other keys, such as Left/Right, fall through to default handling, where the
            // next-focus ids below keep focus on close.
            return false;
        });
        // Each next-focus direction points back to close itself, so default focus search from
        // close stays put.
        closeBtn.setNextFocusUpId(R.id.desc_sheet_close);
        closeBtn.setNextFocusDownId(R.id.desc_sheet_close);
        closeBtn.setNextFocusLeftId(R.id.desc_sheet_close);
        closeBtn.setNextFocusRightId(R.id.desc_sheet_close);
    }

    private void animateOpen() {
        if (panel == null) {
            return;
        }
        final int h = panel.getHeight();
        // Starts the panel one height below its resting place, off the bottom edge. If it is still
        // unmeasured the offset is 0, so it simply appears.
        panel.setTranslationY(h > 0 ? h : panel.getMeasuredHeight() > 0 ? panel.getMeasuredHeight() : 0f);
        panel.setVisibility(View.VISIBLE);
        panel.animate()
                .translationY(0f)
                .setDuration(SLIDE_MS)
                .withEndAction(this::focusCloseButton)
                .start();
        if (scrim != null) {
            scrim.animate().alpha(1f).setDuration(SLIDE_MS).start();
        }
        // Focus is requested now and again in the animation's end action.
        focusCloseButton();
    }

    // ---- Layout: cap ScrollView height to 82% of window ----

    private void applyScrollMaxHeight() {
        if (activity == null || scrollView == null || panel == null) {
            return;
        }
        final Rect visible = new Rect();
        // Uses the window's visible display frame, not the full display size.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        final int screenH = visible.height();
        if (screenH <= 0) {
            return;
        }
        // For example, a visible height of 1080 gives maxSheetH 885; with scrollTop 200 and parent
        // padding 40, available is 645, never below 120dp.
        final int maxSheetH = (int) (screenH * 0.82f);
        final View divider = panel.findViewById(R.id.desc_sheet_divider);
        // Falls back to the divider's bottom edge, then to 120dp, when the scroll view has not
        // been laid out.
        final int scrollTop = scrollView.getTop() > 0
                ? scrollView.getTop()
                : divider != null && divider.getBottom() > 0
                        ? divider.getBottom()
                        : dp(120);
        final View parent = scrollView.getParent() instanceof View
                ? (View) scrollView.getParent()
                : null;
        final int parentPad = parent != null
                ? parent.getPaddingTop() + parent.getPaddingBottom()
                : 0;
        final int available = Math.max(maxSheetH - scrollTop - parentPad, dp(120));

        final ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
        // Only ConstraintLayout params are adjusted; any other parent type keeps its height. Both
        // max and exact height are set, so the scroll view takes the full capped height even for
        // short text.
        if (lp instanceof ConstraintLayout.LayoutParams) {
            final ConstraintLayout.LayoutParams cp = (ConstraintLayout.LayoutParams) lp;
            cp.matchConstraintMaxHeight = available;
            cp.height = available;
            scrollView.setLayoutParams(cp);
            scrollView.requestLayout();
        }
    }

    // ---- Lifecycle ----

    private void dismissImmediate() {
        // Nothing is showing and nothing is mounted, so there is nothing to remove.
        if (!showing && overlayRoot == null) {
            return;
        }
        if (showing) {
            host.setBackgroundFocusLocked(false);
        }
        detachFromWindow();
    }

    private void detachFromWindow() {
        if (overlayRoot != null) {
            final ViewParent parent = overlayRoot.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(overlayRoot);
            }
        }
        // All view and activity references are cleared, so a dismissed sheet holds no views and
        // every guarded method returns early.
        overlayRoot = null;
        scrim = null;
        panel = null;
        closeBtn = null;
        scrollView = null;
        textTv = null;
        activity = null;
        showing = false;
    }

    // ---- Styling / helpers ----

    private static void styleTvFocusTarget(@Nullable View view) {
        if (view == null) {
            return;
        }
        // Gives close the player control background and turns off the default focus highlight from
        // API 26 on.
        view.setBackgroundResource(R.drawable.bg_player_control_btn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    private static boolean isDescendantOf(@NonNull View child, @NonNull View ancestor) {
        // Starts at the child itself, so a view counts as its own descendant; the walk stops at
        // the first parent that is not a View.
        View node = child;
        while (node != null) {
            if (node == ancestor) {
                return true;
            }
            final ViewParent p = node.getParent();
            node = p instanceof View ? (View) p : null;
        }
        return false;
    }

    private int dp(int dp) {
        // For example, 14dp at density 2.0 gives 28px. show sets activity before any dp call, so
        // its sizes are scaled.
        return activity == null ? dp : Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static boolean isConfirmKey(int keyCode) {
        // Center, Enter and numpad Enter count as confirm keys.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
}
