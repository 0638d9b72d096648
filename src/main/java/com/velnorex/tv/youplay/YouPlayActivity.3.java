package com.velnorex.tv.youplay;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.velnorex.tv.R;
import com.velnorex.tv.Verificaciones;

public final class YouPlayActivity extends Verificaciones {

    public enum Mode { HOME, SEARCH, CHANNEL, WATCH_LATER, PLAYLIST_LIBRARY, LOCAL_PLAYLIST }

    private EditText etSearch;
    private TextView channelDescription;
    private TextView channelPlayAllBtn;
    private View channelHeader;
    private View btnSearch;
    private View topBar;
    private android.widget.ImageView btnBack;
    private RecyclerView recyclerVideos;
    private AppBarLayout appBarLayout;
    @Nullable
    private YouPlayImmersiveChrome.Controller immersiveChrome;

    private View continueCard;
    private ImageView continuePlayBtn;
    private View continueDismiss;
    private View watchLaterEntry;
    private View watchLaterBody;
    private View playlistsEntry;
    private View playlistsBody;
    /**
     * -1 means no row recorded yet. In this class it is set only after moving down a row.
     */
    private int lastHomeFeedFocusRow = -1;

    @NonNull
    private Mode mode = Mode.HOME;


    /**
     * Walks up the parent chain starting from the view itself, so a view counts as its own
     * descendant. A null view yields false. The walk stops at the first parent that is not a View,
     * such as the window root.
     */
    private static boolean isViewDescendantOf(@Nullable View view, @NonNull View ancestor) {
        View current = view;
        while (current != null) {
            if (current == ancestor) return true;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    private void refreshHomeTvFocusChain() {
        if (mode != Mode.HOME) return;
        View topSearch = resolveTopBarSearchFocusView();
        int topSearchId = topSearch != null ? topSearch.getId() : View.NO_ID;
        View entryDown = resolveTopHomeEntryBelowTopBar();
        // With no visible header entry, the top bar controls move down straight into the feed.
        int entryDownId = entryDown != null ? entryDown.getId() : R.id.youplay_recycler;
        if (topSearch != null) topSearch.setNextFocusDownId(entryDownId);
        // When the text field is shown, the search button differs from topSearch, so it needs its
        // own down target.
        if (btnSearch != null && btnSearch != topSearch) {
            btnSearch.setNextFocusDownId(entryDownId);
        }
        View profile = findViewById(R.id.youplay_profile_chip);
        if (profile != null) profile.setNextFocusDownId(entryDownId);
        if (btnBack != null) btnBack.setNextFocusDownId(entryDownId);

        // Links the continue card only when both of its buttons exist and the card is visible. UP
        // from the card goes to the top bar search.
        if (continuePlayBtn != null && continueDismiss != null && isContinueCardVisible()) {
            View below = resolveChromeBelow(continuePlayBtn);
            int nextDown = below != null ? below.getId() : R.id.youplay_recycler;
            if (topSearchId != View.NO_ID) {
                continuePlayBtn.setNextFocusUpId(topSearchId);
                continueDismiss.setNextFocusUpId(topSearchId);
            }
            continuePlayBtn.setNextFocusDownId(nextDown);
            continueDismiss.setNextFocusDownId(nextDown);
        }
        if (watchLaterBody != null && isWatchLaterEntryVisible()) {
            View above = resolveChromeAbove(watchLaterBody);
            View below = resolveChromeBelow(watchLaterBody);
            if (above != null) watchLaterBody.setNextFocusUpId(above.getId());
            watchLaterBody.setNextFocusDownId(below != null ? below.getId() : R.id.youplay_recycler);
        }
        if (playlistsBody != null && isPlaylistsEntryVisible()) {
            View above = resolveChromeAbove(playlistsBody);
            if (above != null) playlistsBody.setNextFocusUpId(above.getId());
            // Playlists is treated as the last header entry, so DOWN always goes to the feed.
            playlistsBody.setNextFocusDownId(R.id.youplay_recycler);
        }
        if (recyclerVideos != null) {
            View feedUp = resolveFeedUpFocusTarget();
            // NO_ID clears any explicit UP target and leaves the choice to the system.
            recyclerVideos.setNextFocusUpId(feedUp != null ? feedUp.getId() : View.NO_ID);
        }
        // Mantiene enfocables para D-pad las entradas visibles de cabecera.
        setHomeChromeEntriesFocusable(true);
    }

    private void refreshChannelTvFocusChain() {
        if (mode != Mode.CHANNEL) return;
        View avatar = findViewById(R.id.youplay_channel_avatar_card);
        boolean headerVisible = channelHeader != null && channelHeader.getVisibility() == View.VISIBLE;
        boolean descVisible = channelDescription != null
                && channelDescription.getVisibility() == View.VISIBLE;
        boolean playAllVisible = channelPlayAllBtn != null
                && channelPlayAllBtn.getVisibility() == View.VISIBLE;

        View topSearch = resolveTopBarSearchFocusView();
        int topSearchId = topSearch != null ? topSearch.getId()
                : (btnBack != null ? btnBack.getId() : View.NO_ID);
        // DOWN from the top bar enters the header at the avatar when one is shown, otherwise it
        // goes straight to the grid.
        int chromeFirst = headerVisible && avatar != null
                ? R.id.youplay_channel_avatar_card : R.id.youplay_recycler;
        if (topSearch != null) topSearch.setNextFocusDownId(chromeFirst);
        if (btnSearch != null && btnSearch != topSearch) btnSearch.setNextFocusDownId(chromeFirst);
        View profile = findViewById(R.id.youplay_profile_chip);
        if (profile != null) profile.setNextFocusDownId(chromeFirst);
        if (btnBack != null) btnBack.setNextFocusDownId(chromeFirst);

        if (avatar != null) {
            // The avatar is focusable only while the header is visible.
            // resolveFirstChannelChromeFocusTarget relies on that flag.
            avatar.setFocusable(headerVisible);
            if (topSearchId != View.NO_ID) avatar.setNextFocusUpId(topSearchId);
            int descOrPlay = descVisible ? R.id.youplay_channel_description
                    : (playAllVisible ? R.id.youplay_channel_play_all : R.id.youplay_recycler);
            avatar.setNextFocusDownId(descOrPlay);
        }
        if (descVisible && channelDescription != null) {
            channelDescription.setNextFocusUpId(R.id.youplay_channel_avatar_card);
            int down = playAllVisible ? R.id.youplay_channel_play_all : R.id.youplay_recycler;
            channelDescription.setNextFocusDownId(down);
        }
        if (playAllVisible && channelPlayAllBtn != null) {
            int up = descVisible ? R.id.youplay_channel_description : R.id.youplay_channel_avatar_card;
            channelPlayAllBtn.setNextFocusUpId(up);
            channelPlayAllBtn.setNextFocusDownId(R.id.youplay_recycler);
        }
        if (recyclerVideos != null) {
            View lastChrome = resolveLastChannelChromeFocusTarget();
            // UP from the grid goes to the last header control, then to the top bar search or back
            // button, then to NO_ID.
            recyclerVideos.setNextFocusUpId(lastChrome != null
                    ? lastChrome.getId()
                    : (topSearchId != View.NO_ID ? topSearchId : View.NO_ID));
        }
    }

    /** Primera entrada del bloque de cabecera canal (avatar). */
    @Nullable
    private View resolveFirstChannelChromeFocusTarget() {
        if (channelHeader == null || channelHeader.getVisibility() != View.VISIBLE) return null;
        View avatar = findViewById(R.id.youplay_channel_avatar_card);
        if (avatar != null && avatar.getVisibility() == View.VISIBLE && avatar.isFocusable()) {
            return avatar;
        }
        return null;
    }

    /** Último control al bajar hacia la grilla de vídeos (Reproducir todo o descripción). */
    @Nullable
    private View resolveLastChannelChromeFocusTarget() {
        if (channelPlayAllBtn != null
                && channelPlayAllBtn.getVisibility() == View.VISIBLE
                && channelPlayAllBtn.isFocusable()) {
            return channelPlayAllBtn;
        }
        if (channelDescription != null
                && channelDescription.getVisibility() == View.VISIBLE
                && channelDescription.isFocusable()) {
            return channelDescription;
        }
        return resolveFirstChannelChromeFocusTarget();
    }

    @Nullable
    private View resolveChannelChromeAbove(@NonNull View focused) {
        View avatar = findViewById(R.id.youplay_channel_avatar_card);
        // UP from the description goes to the avatar when it is focusable, otherwise to the top
        // bar search.
        if (channelDescription != null && focused == channelDescription) {
            return avatar != null && avatar.isFocusable() ? avatar : resolveTopBarSearchFocusView();
        }
        if (channelPlayAllBtn != null && focused == channelPlayAllBtn) {
            if (channelDescription != null
                    && channelDescription.getVisibility() == View.VISIBLE
                    && channelDescription.isFocusable()) {
                return channelDescription;
            }
            return avatar != null && avatar.isFocusable() ? avatar : resolveTopBarSearchFocusView();
        }
        if (avatar != null && focused == avatar) {
            return resolveTopBarSearchFocusView();
        }
        return resolveTopBarSearchFocusView();
    }

    @Nullable
    private View resolveChannelChromeBelow(@NonNull View focused) {
        View avatar = findViewById(R.id.youplay_channel_avatar_card);
        if (avatar != null && focused == avatar) {
            if (channelDescription != null
                    && channelDescription.getVisibility() == View.VISIBLE
                    && channelDescription.isFocusable()) {
                return channelDescription;
            }
            if (channelPlayAllBtn != null
                    && channelPlayAllBtn.getVisibility() == View.VISIBLE
                    && channelPlayAllBtn.isFocusable()) {
                return channelPlayAllBtn;
            }
            // Returning null makes the caller send DOWN into the grid.
            return null;
        }
        if (channelDescription != null && focused == channelDescription) {
            if (channelPlayAllBtn != null
                    && channelPlayAllBtn.getVisibility() == View.VISIBLE
                    && channelPlayAllBtn.isFocusable()) {
                return channelPlayAllBtn;
            }
            return null;
        }
        return null;
    }

    private void requestChannelChromeFocus(@NonNull View target, boolean topBarExpanded) {
        // Uses the same visibility check and optional app bar expansion as HOME.
        requestHomeChromeFocus(target, topBarExpanded);
    }

    /** D-pad arriba/abajo entre cabecera canal y grilla de vídeos; Enter/centro hacen clic. */
    private void wireChannelChromeVerticalNav(@Nullable View view) {
        if (view == null) return;
        view.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled. Key-up events return false and pass through.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                v.performClick();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                View above = resolveChannelChromeAbove(v);
                if (above != null) {
                    requestChannelChromeFocus(above, true);
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                View below = resolveChannelChromeBelow(v);
                if (below != null) {
                    requestChannelChromeFocus(below, false);
                    return true;
                }
                // When nothing in the header lies below, DOWN goes to the grid. The key is
                // consumed whenever the recycler exists.
                if (recyclerVideos != null) {
                    focusFirstGridItem();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Avatar canal: quita el resaltado de foco del sistema pero conserva su foreground.
     */
    private void wireChannelAvatarTvFocus(@Nullable View card) {
        if (card == null) return;
        // Stripping the system highlight can replace the card's foreground. The saved foreground
        // is put back afterwards.
        Drawable savedForeground = card.getForeground();
        YouPlayBottomSheets.stripSystemFocusHighlight(card);
        if (savedForeground != null) {
            card.setForeground(savedForeground);
        }
        // Not focusable in touch mode, so a touch tap clicks without first taking focus.
        card.setFocusableInTouchMode(false);
        wireChannelChromeVerticalNav(card);
    }

    /** Botón «Reproducir todo»: foco D-pad activo, sin resaltado de sistema. */
    private void wireChannelPlayAllTvFocus(@Nullable View btn) {
        if (btn == null) return;
        YouPlayBottomSheets.stripSystemFocusHighlight(btn);
        btn.setFocusableInTouchMode(false);
        wireChannelChromeVerticalNav(btn);
    }

    /** Reaplica la cadena de foco de HOME. */
    private void wireContinueCardTopBarFocusChain() {
        refreshHomeTvFocusChain();
    }

    /**
     * Campo de búsqueda si está visible; si no, la lupa.
     */
    private View resolveTopBarSearchFocusView() {
        // Prefers the text field when it is visible. Otherwise it returns btnSearch even if
        // hidden, and requestHomeChromeFocus then ignores it.
        if (etSearch != null && etSearch.getVisibility() == View.VISIBLE) return etSearch;
        if (btnSearch != null && btnSearch.getVisibility() == View.VISIBLE) return btnSearch;
        return btnSearch;
    }

    /**
     * The immersive controller takes precedence over the AppBarLayout when both are present.
     */
    private void expandTopBarForFocus() {
        if (immersiveChrome != null) {
            immersiveChrome.expandChrome(true);
        } else if (appBarLayout != null) {
            appBarLayout.setExpanded(true, true);
        }
    }

    /** Lleva el foco a la búsqueda de la app bar. */
    private void focusTopBarSearch() {
        requestHomeChromeFocus(resolveTopBarSearchFocusView());
    }

    private void requestHomeChromeFocus(@Nullable final View target) {
        requestHomeChromeFocus(target, true);
    }

    private void requestHomeChromeFocus(@Nullable final View target, boolean expandTopBar) {
        // A null or non-visible target is ignored, and the app bar is not expanded either.
        if (target == null || target.getVisibility() != View.VISIBLE) return;
        if (expandTopBar) {
            expandTopBarForFocus();
        }
        // Posted so the request runs after the expand call has started. Any exception from
        // requestFocus is swallowed.
        target.post(() -> {
            try {
                target.requestFocus();
            } catch (Throwable ignored) {
            }
        });
    }

    private void requestContinuePlayFocus() {
        requestHomeChromeFocus(continuePlayBtn != null && isContinueCardVisible()
                ? continuePlayBtn : resolveFeedUpFocusTarget());
    }

    /**
     * D-pad arriba cuando el foco está en la primera fila de la grilla:
     * en canal lleva el foco a la cabecera; en los demás casos solo expande la app bar.
     */
    private void attachContinueCardUpFromFeed() {
        if (recyclerVideos == null) return;
        recyclerVideos.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP) return false;
            // Canal: arriba desde la primera fila vuelve al último control de la cabecera.
            if (mode == Mode.CHANNEL && isFocusInTopGridRow()) {
                View channelChrome = resolveLastChannelChromeFocusTarget();
                if (channelChrome != null) {
                    if (immersiveChrome != null) {
                        immersiveChrome.expandChrome(true);
                    }
                    postFocusWhenLaidOut(channelChrome, 8);
                    return true;
                }
            }
            if (isFocusInTopGridRow()) {
                if (immersiveChrome != null) {
                    immersiveChrome.expandChrome(true);
                }
                // No se consume la tecla: el sistema sigue resolviendo el foco.
                return false;
            }
            return false;
        });
    }

    /**
     * Tries again every 40 ms until the target has a height, is shown and is focusable. With
     * retries = 8 that is up to 9 attempts, about 360 ms. After that it gives up without moving
     * focus.
     */
    private void postFocusWhenLaidOut(@NonNull View target, int retries) {
        target.postDelayed(() -> {
            if (target.getHeight() > 0 && target.isShown() && target.isFocusable()) {
                target.requestFocus();
            } else if (retries > 0) {
                postFocusWhenLaidOut(target, retries - 1);
            }
        }, 40);
    }

    /**
     * Igual que {@link #shouldRestoreHomeChromeOnUp(View)} para la vista con foco actual.
     */
    private boolean shouldRestoreHomeChromeOnUp() {
        View focus = getCurrentFocus();
        return focus != null && shouldRestoreHomeChromeOnUp(focus);
    }

    /**
     * ¿El D-pad arriba desde {@code focus} debe redirigir a las entradas de cabecera / app bar?
     * Solo aplica en HOME desde dentro del feed y no desde la app bar.
     */
    private boolean shouldRestoreHomeChromeOnUp(@NonNull View focus) {
        if (mode != Mode.HOME || recyclerVideos == null) return false;
        if (isHomeAppBarFocusTarget(focus)) return false;
        if (!isViewDescendantOf(focus, recyclerVideos)) return false;

        View feedTarget = resolveFeedUpFocusTarget();
        if (feedTarget == null || feedTarget.getVisibility() != View.VISIBLE) return false;

        // If the system finds an upward neighbour inside the feed, the key is left to normal
        // navigation. A neighbour in the top bar only redirects when a header entry is visible, so
        // those entries are not skipped over.
        View neighborUp = focus.focusSearch(View.FOCUS_UP);
        if (neighborUp != null && neighborUp != focus) {
            if (isViewDescendantOf(neighborUp, recyclerVideos)) return false;
            if (isHomeChromeEntryFocusTarget(neighborUp)) return true;
            return topBar != null && isViewDescendantOf(neighborUp, topBar)
                    && hasVisibleHomeChromeEntry();
        }
        // With no upward neighbour, redirection happens only when the list is scrolled to its top
        // and the focus is in row 0 or 1.
        if (recyclerVideos.canScrollVertically(-1)) return false;

        int rowIndex = resolveHomeFeedRowIndex(focus);
        return rowIndex >= 0 && rowIndex <= 1;
    }

    private boolean hasVisibleHomeChromeEntry() {
        return isContinueCardVisible() || isWatchLaterEntryVisible()
                || isPlaylistsEntryVisible();
    }

    /**
     * Destino de D-pad arriba desde el feed: la entrada de cabecera vecina, la app bar vecina
     * o, en otro caso, el destino por defecto del feed.
     */
    @Nullable
    private View resolveHomeChromeUpTarget(@NonNull View from) {
        View neighborUp = from.focusSearch(View.FOCUS_UP);
        if (neighborUp != null && neighborUp != from) {
            if (isHomeChromeEntryFocusTarget(neighborUp)) return neighborUp;
            if (topBar != null && isViewDescendantOf(neighborUp, topBar)
                    && hasVisibleHomeChromeEntry()) {
                // The system would jump past the visible header entries into the top bar, so focus
                // goes to the feed's default up target instead.
                return resolveFeedUpFocusTarget();
            }
            if (isHomeAppBarFocusTarget(neighborUp)) return neighborUp;
        }
        return resolveFeedUpFocusTarget();
    }

    /**
     * D-pad en HOME: arriba sube del feed a las entradas de cabecera; abajo, si el vecino
     * sería una entrada de cabecera, pasa a la siguiente fila del feed.
     */
    private void attachHomeFeedTvUpHandler(@NonNull View feedItem) {
        feedItem.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (mode != Mode.HOME || recyclerVideos == null) return false;

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (!shouldRestoreHomeChromeOnUp(v)) return false;
                View upTarget = resolveHomeChromeUpTarget(v);
                if (upTarget != null) {
                    requestHomeChromeFocus(upTarget, true);
                    return true;
                }
            }
            // Moving down should stay in the feed. When the system would send focus to a header
            // entry, the next feed row is focused instead and the key is consumed.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                View neighborDown = v.focusSearch(View.FOCUS_DOWN);
                if (neighborDown == null || neighborDown == v) return false;
                if (!isHomeChromeEntryFocusTarget(neighborDown)) return false;
                focusNextHomeFeedRowFrom(v);
                return true;
            }
            return false;
        });
    }

    private boolean isHomeChromeEntryFocusTarget(@Nullable View focus) {
        if (isContinueCardVisible() && continueCard != null
                && isViewDescendantOf(focus, continueCard)) {
            return true;
        }
        if (isWatchLaterEntryVisible() && watchLaterEntry != null
                && isViewDescendantOf(focus, watchLaterEntry)) {
            return true;
        }
        if (isPlaylistsEntryVisible() && playlistsEntry != null
                && isViewDescendantOf(focus, playlistsEntry)) {
            return true;
        }
        return false;
    }

    /**
     * Here "row" is the adapter position. Nothing happens when the current row is unknown, when it
     * is the last item, or when the layout manager is not a LinearLayoutManager.
     */
    private void focusNextHomeFeedRowFrom(@NonNull View from) {
        if (recyclerVideos == null) return;
        int currentRow = resolveHomeFeedRowIndex(from);
        if (currentRow < 0) return;
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = recyclerVideos.getAdapter();
        if (adapter == null) return;
        int nextRow = currentRow + 1;
        // At the last item there is no next row, so focus stays where it is.
        if (nextRow >= adapter.getItemCount()) return;
        androidx.recyclerview.widget.RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
        if (!(lm instanceof androidx.recyclerview.widget.LinearLayoutManager)) return;
        androidx.recyclerview.widget.LinearLayoutManager llm =
                (androidx.recyclerview.widget.LinearLayoutManager) lm;
        recyclerVideos.smoothScrollToPosition(nextRow);
        // Waits 120 ms for the smooth scroll to lay out the next row. If that row still has no
        // view by then, focus stays where it was. The stored row and app bar state change only
        // after focus is requested.
        recyclerVideos.postDelayed(() -> {
            View child = llm.findViewByPosition(nextRow);
            if (child == null) return;
            View target = findFirstFocusableIn(child);
            if (target != null) target.requestFocus();
            else child.requestFocus();
            lastHomeFeedFocusRow = nextRow;
            if (appBarLayout != null) {
                YouPlayImmersiveChrome.syncAppBarForHomeRow(appBarLayout, recyclerVideos,
                        nextRow, true, continueCard, watchLaterEntry, playlistsEntry);
            }
        }, 120L);
    }

    /**
     * Mantiene enfocables con D-pad las entradas de cabecera visibles.
     */
    private void setHomeChromeEntriesFocusable(boolean focusable) {
        // Passing false returns immediately. This method only ever makes entries focusable, never
        // removes focus.
        if (!focusable) return;
        if (watchLaterBody != null && isWatchLaterEntryVisible()) {
            watchLaterBody.setFocusable(true);
            watchLaterBody.setFocusableInTouchMode(false);
        }
        if (playlistsBody != null && isPlaylistsEntryVisible()) {
            playlistsBody.setFocusable(true);
            playlistsBody.setFocusableInTouchMode(false);
        }
        if (continuePlayBtn != null && isContinueCardVisible()) {
            continuePlayBtn.setFocusable(true);
            continuePlayBtn.setFocusableInTouchMode(false);
            if (continueDismiss != null) {
                continueDismiss.setFocusable(true);
                continueDismiss.setFocusableInTouchMode(false);
            }
        }
    }

    /** Índice de fila del feed al que pertenece {@code view}, o -1. */
    private int resolveHomeFeedRowIndex(@NonNull View view) {
        if (recyclerVideos == null) return -1;
        // Tries the direct lookup first. A position of NO_POSITION, for example while an adapter
        // update is pending, falls through to walking up the parents.
        RecyclerView.ViewHolder holder = recyclerVideos.findContainingViewHolder(view);
        if (holder != null) {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) return pos;
        }
        View child = view;
        while (child != null && child != recyclerVideos) {
            try {
                // getChildViewHolder throws IllegalArgumentException for views that are not direct
                // children of the RecyclerView. The walk then moves on to the parent.
                RecyclerView.ViewHolder vh = recyclerVideos.getChildViewHolder(child);
                int pos = vh.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) return pos;
            } catch (IllegalArgumentException ignored) {
            }
            ViewParent parent = child.getParent();
            child = parent instanceof View ? (View) parent : null;
        }
        return -1;
    }
}
