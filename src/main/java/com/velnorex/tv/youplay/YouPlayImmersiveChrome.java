/*
 * Keeps the collapsing app bar of YouPlay screens in step with browsing. wire registers an offset
 * listener that restores hero opacity near full expansion. When asked, it also registers a global
 * focus listener that expands the bar when focus leaves the content area for one of the expand
 * scopes. The returned Controller collapses and expands the bar, and its release removes those
 * listeners. Collapse and expand set the AppBarLayout.Behavior offset directly, animated or at
 * once, and fall back to setExpanded when the bar has no such behavior; the attach helpers and
 * syncAppBarForHomeRow tie list scrolling, DPAD keys and the chosen home row to these helpers.
 */
package com.velnorex.tv.youplay;

import android.animation.ValueAnimator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.velnorex.tv.R;

/**
 * Shrink the YouPlay AppBar / hero while the user browses content rows; expand on DPAD_UP or
 * when scrolling back to the top.
 */
public final class YouPlayImmersiveChrome {

    /**
     * Handle returned by wire; release is the only place where wire's listeners are removed.
     */
    public interface Controller {
        void collapseChrome(boolean animate);

        void expandChrome(boolean animate);

        void release();
    }

    /**
     * Duration in milliseconds of every animated collapse or expand.
     */
    private static final int COLLAPSE_ANIM_MS = 220;

    private YouPlayImmersiveChrome() {
    }

    /**
     * Restores hero alpha when the bar is nearly expanded; optionally expands the bar when focus
     * moves from the content area into one of the expand scopes.
     *
     * @param focusScope content area focus leaves from
     * @param expandScopes focus moving from {@code focusScope} into any of these views triggers expand
     */
    @NonNull
    public static Controller wire(@NonNull AppBarLayout appBar,
                                  @Nullable View heroContent,
                                  @Nullable CollapsingToolbarLayout collapsingHeader,
                                  @NonNull View focusScope,
                                  boolean collapseInitially,
                                  @NonNull View... expandScopes) {
        // verticalOffset runs from 0 when fully expanded to minus the total range when fully
        // collapsed, and within the first 6% of the range the hero is made opaque again. Example:
        // with a range of 400 px, alpha is reset for offsets from 0 to -24. A zero range means
        // nothing can scroll, so the listener does nothing.
        AppBarLayout.OnOffsetChangedListener offsetListener = (layout, verticalOffset) -> {
            int range = layout.getTotalScrollRange();
            if (range <= 0) {
                return;
            }
            if (Math.abs(verticalOffset) <= range * 0.06f) {
                resetHeroAlpha(heroContent, collapsingHeader);
            }
        };
        appBar.addOnOffsetChangedListener(offsetListener);

        ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
        // collapseInitially only decides whether this focus listener is installed; wire itself
        // never collapses the bar.
        if (collapseInitially) {
            focusListener = (oldFocus, newFocus) -> {
                if (newFocus == null) {
                    return;
                }
                // Only a move that starts inside focusScope counts. Focus moving between two views
                // outside it, or a first focus with no old view, leaves the bar alone.
                if (oldFocus != null && isDescendantOf(oldFocus, focusScope)) {
                    for (View scope : expandScopes) {
                        if (scope != null && isDescendantOf(newFocus, scope)) {
                            resetHeroAlpha(heroContent, collapsingHeader);
                            expandAppBar(appBar, true);
                            return;
                        }
                    }
                }
            };
            // Registered on the root view's observer so that focus changes anywhere in the window
            // are seen.
            appBar.getRootView().getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        } else {
            focusListener = null;
        }

        final ViewTreeObserver.OnGlobalFocusChangeListener focusRef = focusListener;
        return new Controller() {
            @Override
            public void collapseChrome(boolean animate) {
                fullyCollapseAppBar(appBar, animate);
            }

            @Override
            public void expandChrome(boolean animate) {
                resetHeroAlpha(heroContent, collapsingHeader);
                expandAppBar(appBar, animate);
            }

            @Override
            public void release() {
                appBar.removeOnOffsetChangedListener(offsetListener);
                if (focusRef != null) {
                    try {
                        // The observer is fetched again at release time, and any exception from
                        // the removal is swallowed so release can finish.
                        appBar.getRootView().getViewTreeObserver()
                                .removeOnGlobalFocusChangeListener(focusRef);
                    } catch (Throwable ignored) {
                    }
                }
            }
        };
    }

    /**
     * Any row from 1 on collapses the whole range. Row 0 leaves the bar untouched unless
     * replyUsesMainVideoHeight is set; it then collapses by the summed height of the visible entry
     * views, capped at the range, or by the whole range when that sum is 0. Example: entries of
     * 120 and 80 px with a 300 px range collapse 200 px. Negative positions take the row 0 path.
     */
    public static void syncAppBarForHomeRow(@NonNull AppBarLayout appBar,
                                            @Nullable RecyclerView rows,
                                            int rowPosition,
                                            boolean replyUsesMainVideoHeight,
                                            @Nullable View replyChatHeader,
                                            @Nullable View headerNavRoot,
                                            @Nullable View videoSection) {
        int totalRange = appBar.getTotalScrollRange();
        if (totalRange <= 0) {
            return;
        }
        int collapsePx;
        if (rowPosition >= 1) {
            collapsePx = totalRange;
        } else if (!replyUsesMainVideoHeight) {
            return;
        } else {
            int entryHeights = sumEntryHeights(replyChatHeader, headerNavRoot, videoSection);
            collapsePx = entryHeights > 0 ? Math.min(entryHeights, totalRange) : totalRange;
        }
        animateAppBarCollapse(appBar, collapsePx);
        // For rows past the first, the list is scrolled so that the row sits flush at the top;
        // posting defers the scroll until the current UI work is done. GridLayoutManager also
        // passes the check, since it extends LinearLayoutManager.
        if (rows != null && rowPosition > 0) {
            RecyclerView.LayoutManager layoutManager = rows.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                rows.post(() -> ((LinearLayoutManager) layoutManager)
                        .scrollToPositionWithOffset(rowPosition, 0));
            }
        }
    }

    /**
     * A zero scroll range means the bar cannot collapse, so the call is ignored.
     */
    public static void fullyCollapseAppBar(@NonNull AppBarLayout appBar, boolean animate) {
        int totalRange = appBar.getTotalScrollRange();
        if (totalRange <= 0) {
            return;
        }
        if (animate) {
            animateAppBarCollapse(appBar, totalRange);
        } else {
            setAppBarCollapsePx(appBar, totalRange);
        }
    }

    /**
     * Expanding targets 0 px collapsed, and the clamp in both helpers keeps that at 0 whatever the
     * range.
     */
    public static void expandAppBar(@NonNull AppBarLayout appBar, boolean animate) {
        if (animate) {
            animateAppBarCollapse(appBar, 0);
        } else {
            setAppBarCollapsePx(appBar, 0);
        }
    }

    /**
     * Animates the bar to {@code collapsePx} pixels collapsed (0 = fully expanded), clamped to the
     * total scroll range.
     */
    private static void animateAppBarCollapse(@NonNull AppBarLayout appBar, int collapsePx) {
        AppBarLayout.Behavior behavior = getAppBarBehavior(appBar);
        int totalRange = appBar.getTotalScrollRange();
        int clamped = Math.min(collapsePx, totalRange);
        if (clamped < 0) {
            clamped = 0;
        }
        // Without a Behavior, setExpanded can only go fully open or fully closed, so any positive
        // amount collapses the whole bar.
        if (behavior == null) {
            appBar.setExpanded(clamped <= 0, true);
            return;
        }
        // The behavior's offset is negative when collapsed, so collapsing by 150 px animates
        // toward -150 from the current offset; if the current offset already equals the target, no
        // animation runs.
        int targetOffset = -clamped;
        int current = behavior.getTopAndBottomOffset();
        if (current == targetOffset) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(current, targetOffset);
        animator.setDuration(COLLAPSE_ANIM_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        // Each frame writes the interpolated offset straight to the behavior;
        // DecelerateInterpolator slows the motion toward the end.
        animator.addUpdateListener(a ->
                behavior.setTopAndBottomOffset((Integer) a.getAnimatedValue()));
        animator.start();
    }

    /**
     * Same clamping as animateAppBarCollapse, applied in one step; the setExpanded fallback runs
     * without animation.
     */
    private static void setAppBarCollapsePx(@NonNull AppBarLayout appBar, int collapsePx) {
        AppBarLayout.Behavior behavior = getAppBarBehavior(appBar);
        int totalRange = appBar.getTotalScrollRange();
        int clamped = Math.max(0, Math.min(collapsePx, totalRange));
        if (behavior != null) {
            behavior.setTopAndBottomOffset(-clamped);
        } else {
            appBar.setExpanded(clamped <= 0, false);
        }
    }

    @Nullable
    private static AppBarLayout.Behavior getAppBarBehavior(@NonNull AppBarLayout appBar) {
        // A behavior is found only when the bar's layout params are CoordinatorLayout params
        // holding an AppBarLayout.Behavior; otherwise callers fall back to setExpanded.
        ViewGroup.LayoutParams lp = appBar.getLayoutParams();
        if (!(lp instanceof CoordinatorLayout.LayoutParams)) {
            return null;
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) lp).getBehavior();
        if (behavior instanceof AppBarLayout.Behavior) {
            return (AppBarLayout.Behavior) behavior;
        }
        return null;
    }

    /**
     * Sums the vertical space of the visible entry views, top and bottom margins included; views
     * that are null, invisible or gone add nothing.
     */
    private static int sumEntryHeights(@Nullable View replyChatHeader,
                                       @Nullable View headerNavRoot,
                                       @Nullable View videoSection) {
        int sum = 0;
        View[] cards = {replyChatHeader, headerNavRoot, videoSection};
        for (View card : cards) {
            if (card != null && card.getVisibility() == View.VISIBLE) {
                int h = card.getHeight();
                // A view that reports 0 height falls back to its measured height. After that comes
                // a fresh measure at the view's own width, or its parent's, with an unbounded
                // height.
                if (h <= 0) {
                    h = card.getMeasuredHeight();
                }
                if (h <= 0) {
                    int width = card.getWidth();
                    if (width <= 0 && card.getParent() instanceof View) {
                        width = ((View) card.getParent()).getWidth();
                    }
                    if (width > 0) {
                        card.measure(
                                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        h = card.getMeasuredHeight();
                    }
                }
                // A view still 0 high after all fallbacks, for example because no width is known,
                // is left out of the sum.
                if (h > 0) {
                    ViewGroup.LayoutParams lp = card.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
                        h += margins.topMargin + margins.bottomMargin;
                    }
                    sum += h;
                }
            }
        }
        return sum;
    }

    /** Expand chrome when scrolling content down to the list top. */
    public static void attachContentScrollDismiss(@NonNull RecyclerView content,
                                                  @NonNull Controller chrome) {
        content.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy is negative while content scrolls toward the top. The -8 px threshold ignores
                // tiny movements, and the chrome expands only once the list cannot scroll further
                // up.
                if (dy < -8 && !recyclerView.canScrollVertically(-1)) {
                    chrome.expandChrome(true);
                }
            }
        });
    }

    /** UP from the top grid row expands the chrome. */
    public static void attachGridDpadUpRestore(@NonNull RecyclerView grid,
                                               @NonNull Controller chrome) {
        // Replaces any key listener already set on the grid.
        grid.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN
                    || keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                return false;
            }
            if (!isFocusedInTopGridRow(grid)) {
                return false;
            }
            // Returns false even after expanding, so the UP key still goes on to normal handling.
            chrome.expandChrome(true);
            return false;
        });
    }

    /**
     * Either view may be absent. The channel hero is looked up by id inside the collapsing header.
     */
    public static void resetHeroAlpha(@Nullable View heroContent,
                                      @Nullable CollapsingToolbarLayout collapsingHeader) {
        if (heroContent != null) {
            heroContent.setAlpha(1f);
        }
        if (collapsingHeader != null) {
            View channelHero = collapsingHeader.findViewById(R.id.youplay_channel_hero);
            if (channelHero != null) {
                channelHero.setAlpha(1f);
            }
        }
    }

    /**
     * With a GridLayoutManager the top row is every adapter position below the span count, for
     * example positions 0 to 3 with 4 spans; any other layout manager treats only position 0 as
     * the top. A focused view outside any holder, or a holder with no bound position, counts as
     * not in the top row.
     */
    private static boolean isFocusedInTopGridRow(@NonNull RecyclerView grid) {
        View focused = grid.findFocus();
        if (focused == null) {
            return false;
        }
        RecyclerView.ViewHolder holder = grid.findContainingViewHolder(focused);
        if (holder == null) {
            return false;
        }
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        RecyclerView.LayoutManager layoutManager = grid.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            return spanCount > 0 && position < spanCount;
        }
        return position == 0;
    }

    /**
     * Walks up the parent chain, so a view counts as its own descendant; the walk stops at the
     * first parent that is not a View.
     */
    private static boolean isDescendantOf(@Nullable View view, @NonNull View ancestor) {
        while (view != null) {
            if (view == ancestor) {
                return true;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }
}
