package com.velnorex.tv.youplay;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.velnorex.tv.R;
import com.velnorex.tv.Verificaciones;
import com.velnorex.tv.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class YouPlayActivity extends Verificaciones {

    public enum Mode {
        HOME, SEARCH, CHANNEL, WATCH_LATER, PLAYLIST_LIBRARY, LOCAL_PLAYLIST
    }

    /**
     * Chip labels, in display order. Each label is also sent unchanged as the search query.
     */
    private static final List<String> PRESET_CATEGORIES = Arrays.asList(
            "Cumbia 2024",
            "Noticias Argentina",
            "Lives en Vivo",
            "Música Latina",
            "Deportes",
            "Películas Completas",
            "Series",
            "Reggaeton",
            "Folklore Argentino",
            "Trap");

    private RecyclerView recyclerVideos;
    private RecyclerView searchChannelsRecycler;
    private View searchChannelsBlock;
    private YouPlayChannelCircleAdapter searchChannelsAdapter;
    private EditText etSearch;
    private LinearLayout chipsContainer;
    private HorizontalScrollView chipsScroll;
    private View topBar;
    private View channelHeader;
    private View channelDetails;
    private View continueCard;
    private View continueBody;
    private View continueDismiss;
    private ImageView continuePlayBtn;
    private View watchLaterEntry;
    private View playlistsEntry;
    private AppBarLayout appBarLayout;
    private YouPlayImmersiveChrome.Controller immersiveChrome;
    private YouPlayPlaylistListAdapter playlistListAdapter;
    private YouPlayAdapter adapter;
    private YouPlayHomeAdapter homeAdapter;
    private Mode mode = Mode.HOME;
    private YouPlayChannelInfo channelInfo;
    /**
     * -1 means no home feed row has held focus since the last reset.
     */
    private int lastHomeFeedFocusRow = -1;
    private Runnable pendingFocusFirstFeedRunnable;

    /**
     * True only when focus sits inside a grid item in the first row. With 3 columns that means
     * adapter positions 0 to 2. It is false for any non-grid layout, for unbound holders, and for
     * focus outside the list.
     */
    private boolean isFocusInTopGridRow() {
        if (recyclerVideos == null) return false;
        View focus = getCurrentFocus();
        if (focus == null) return false;
        RecyclerView.ViewHolder holder = recyclerVideos.findContainingViewHolder(focus);
        if (holder == null) return false;
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return false;
        RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
        if (!(lm instanceof GridLayoutManager)) return false;
        int spanCount = ((GridLayoutManager) lm).getSpanCount();
        return spanCount > 0 && pos < spanCount;
    }

    /**
     * Only one focus chain may run at a time. Any queued attempt is removed before a new one is
     * posted. Posting lets the current layout pass finish first.
     */
    private void focusFirstHomeFeedItem() {
        if (recyclerVideos == null) return;
        Runnable deferred = pendingFocusFirstFeedRunnable;
        if (deferred != null) recyclerVideos.removeCallbacks(deferred);
        pendingFocusFirstFeedRunnable =
                this::focusFirstHomeFeedItemNow;
        recyclerVideos.post(pendingFocusFirstFeedRunnable);
    }

    private void focusFirstHomeFeedItemNow() {
        focusFirstHomeFeedItemNow(8);
    }

    /**
     * The field is cleared first and reassigned on every retry. That way it always names the one
     * attempt still queued, which focusFirstHomeFeedItem can cancel.
     */
    private void focusFirstHomeFeedItemNow(int retries) {
        pendingFocusFirstFeedRunnable = null;
        if (recyclerVideos == null) return;

        RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so this passes for both the grid and the
        // home rows. It only fails while no layout manager (or some other type) is attached. Then
        // it retries up to 8 times, 80 ms apart, roughly 640 ms in all, before giving up quietly.
        if (!(lm instanceof androidx.recyclerview.widget.LinearLayoutManager)) {
            if (retries > 0) {
                pendingFocusFirstFeedRunnable = ()
                        -> focusFirstHomeFeedItemNow(retries - 1);
                recyclerVideos.postDelayed(pendingFocusFirstFeedRunnable, 80L);
            }
            return;
        }
        androidx.recyclerview.widget.LinearLayoutManager llm =
                (androidx.recyclerview.widget.LinearLayoutManager) lm;
        View row = llm.findViewByPosition(0);
        // Row 0 is not laid out, for example after a scroll or before the first layout. Scroll to
        // the top and retry once layout has run.
        if (row == null) {
            recyclerVideos.scrollToPosition(0);
            if (retries > 0) {
                pendingFocusFirstFeedRunnable = ()
                        -> focusFirstHomeFeedItemNow(retries - 1);
                recyclerVideos.postDelayed(pendingFocusFirstFeedRunnable, 80L);
            }
            return;
        }
        View target = findFirstFocusableIn(row);
        if (target != null) {
            target.requestFocus();
            return;
        }
        // Row 0 exists but has no visible focusable view yet, for example while its items are
        // still binding.
        if (retries > 0) {
            pendingFocusFirstFeedRunnable = ()
                    -> focusFirstHomeFeedItemNow(retries - 1);
            recyclerVideos.postDelayed(pendingFocusFirstFeedRunnable, 80L);
        }
    }

    /**
     * Depth-first, pre-order search. The first view that is itself focusable and VISIBLE wins, and
     * that includes the root.
     */
    @Nullable
    private static View findFirstFocusableIn(View root) {
        if (root.isFocusable() && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findFirstFocusableIn(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void styleContinueActionButton(@Nullable View button, boolean focused) {
        if (button == null) return;
        button.setBackgroundResource(focused
                                             ? R.drawable.bg_youplay_continue_action_focused
                                             : R.drawable.bg_youplay_continue_action_idle);
    }

    /**
     * The continue card counts as focused while either of its two action buttons holds focus. The
     * highlight goes on the body view, not the card.
     */
    private void refreshContinueCardChrome() {
        boolean focused = (continuePlayBtn != null && continuePlayBtn.isFocused())
                || (continueDismiss != null && continueDismiss.isFocused());
        styleHomeChromeCardBackground(continueBody, focused);
    }

    /**
     * Focusable by D-pad only. The system focus highlight is removed from the button, and vertical
     * D-pad moves go through the channel chrome navigation.
     */
    private void wireChannelDescriptionTvFocus(@Nullable View button) {
        if (button == null) return;
        YouPlayBottomSheets.stripSystemFocusHighlight(button);
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        wireChannelChromeVerticalNav(button);
    }

    private void styleHomeChromeCardBackground(@Nullable View card, boolean focused) {
        if (card == null) return;
        card.setBackgroundResource(focused
                                          ? R.drawable.bg_youplay_continue_card_focused
                                          : R.drawable.bg_youplay_continue_card_normal);
    }

    /**
     * D-pad only: focusable, but not in touch mode. The per-view highlight is turned off on API
     * 26+, where that call exists, and the card background shows focus instead.
     */
    private void wireHomeEntryTvFocus(@Nullable View entry) {
        if (entry == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            entry.setDefaultFocusHighlightEnabled(false);
        }
        entry.setFocusable(true);
        entry.setFocusableInTouchMode(false);
        styleHomeChromeCardBackground(entry, entry.isFocused());
        entry.setOnFocusChangeListener((v, hasFocus) -> styleHomeChromeCardBackground(v, hasFocus));
        entry.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one press triggers one click or move and not two.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                v.performClick();
                return true;
            }
            // If nothing sits above, UP falls through to the default focus search.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                View above = resolveChromeAbove(v);
                if (above != null) {
                    requestHomeChromeFocus(above);
                    return true;
                }
            }
            // DOWN is always consumed, so default focus search never chooses a target below the
            // chrome.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusDownFromHomeChrome(v);
                return true;
            }
            return false;
        });
    }

    /**
     * Both the app bar and the list are required. The base controller is wrapped so that every
     * expandChrome also restores the channel header images.
     */
    private void setupImmersiveChrome() {
        if (appBarLayout == null || recyclerVideos == null) return;
        View heroView = findViewById(R.id.youplay_channel_hero);
        CollapsingToolbarLayout collapsing = channelHeader instanceof CollapsingToolbarLayout
                                                     ? (CollapsingToolbarLayout) channelHeader : null;
        YouPlayImmersiveChrome.Controller baseChrome = YouPlayImmersiveChrome.wire(
                appBarLayout,
                heroView,
                collapsing,
                recyclerVideos,
                useFocusChromeDismiss(),
                topBar,
                chipsScroll,
                searchChannelsBlock,
                channelHeader,
                channelDetails,
                continueCard,
                watchLaterEntry,
                playlistsEntry);
        immersiveChrome = new YouPlayImmersiveChrome.Controller() {
            @Override
            public void collapseChrome(boolean clearFocus) {
                baseChrome.collapseChrome(clearFocus);
            }

            @Override
            public void expandChrome(boolean focusTopChrome) {
                baseChrome.expandChrome(focusTopChrome);
                scheduleChannelHeaderImageRestore();
            }

            @Override
            public void release() {
                baseChrome.release();
            }
        };
        YouPlayImmersiveChrome.attachContentScrollDismiss(recyclerVideos, immersiveChrome);
        YouPlayImmersiveChrome.attachGridDpadUpRestore(recyclerVideos, immersiveChrome);
        recyclerVideos.setNestedScrollingEnabled(true);
        wireFeedNaturalScrollDismiss();
        wireChannelHeaderImageRestore();
    }

    /** Restores the channel hero and header images when the appbar is (nearly) fully expanded. */
    private void wireChannelHeaderImageRestore() {
        if (appBarLayout == null) return;
        // verticalOffset is 0 when expanded and negative when collapsing. Images are restored
        // while collapsed by at most 6% of the range. With a 500 px range, that means offsets down
        // to -30 px.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, verticalOffset) -> {
            if (mode != Mode.CHANNEL || channelInfo == null) return;
            int range = layout.getTotalScrollRange();
            // A zero range means nothing can collapse, and the percentage test would be
            // meaningless.
            if (range <= 0) return;
            int collapsedPx = Math.abs(verticalOffset);
            if (!(collapsedPx > range * 0.06f)) {
                View heroImage = findViewById(R.id.youplay_channel_hero);
                View headerCollapsing = channelHeader instanceof CollapsingToolbarLayout
                        ? channelHeader
                        : null;
                YouPlayImmersiveChrome.resetHeroAlpha(
                        heroImage,
                        headerCollapsing instanceof CollapsingToolbarLayout
                                ? (CollapsingToolbarLayout) headerCollapsing
                                : null);
                ensureChannelHeaderImages();
            }
        });
    }

    /**
     * Cached images are applied now, again after the next queued frame work, and once more 240 ms
     * later. This covers the header being re-laid out while it expands.
     */
    private void scheduleChannelHeaderImageRestore() {
        if (mode != Mode.CHANNEL || channelInfo == null) return;
        // Apply cached images now and again on the following frames.
        applyCachedChannelBanner();
        applyCachedChannelAvatar();
        if (appBarLayout == null) return;
        appBarLayout.post(this::applyCachedChannelBanner);
        appBarLayout.post(this::applyCachedChannelAvatar);
        appBarLayout.postDelayed(this::ensureChannelHeaderImages, 240L);
    }

    private void wireFeedNaturalScrollDismiss() {
        if (recyclerVideos == null) return;
        // Focus rules for the whole window. The HOME branch returns early, so the grid and channel
        // rules below never apply on the home feed.
        recyclerVideos.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            if (newFocus == null || recyclerVideos == null) return;
            if (mode == Mode.HOME && isViewDescendantOf(newFocus, recyclerVideos)) {
                int adj = resolveHomeFeedRowIndex(newFocus);
                if (adj < 0) return;
                boolean cameFromHeader = oldFocus != null
                        && isHomeChromeEntryFocusTarget(oldFocus);
                // lastHomeFeedFocusRow starts at -1, so the first focus on row 0 counts as moving
                // down.
                boolean movedDown = adj > lastHomeFeedFocusRow;
                // Sync the app bar only when entering from chrome or moving down the feed.
                if (cameFromHeader || movedDown) {
                    YouPlayImmersiveChrome.syncAppBarForHomeRow(
                            appBarLayout,
                            recyclerVideos,
                            adj,
                            cameFromHeader || adj > 0,
                            continueCard,
                            watchLaterEntry,
                            playlistsEntry);
                }
                lastHomeFeedFocusRow = adj;
                return;
            }
            // In grid modes the app bar collapses completely as soon as focus lands anywhere in
            // the list.
            if (isGridContentMode()
                    && isViewDescendantOf(newFocus, recyclerVideos)) {
                if (appBarLayout != null) {
                    YouPlayImmersiveChrome.fullyCollapseAppBar(appBarLayout, true);
                }
            }
            // On a channel page, focus leaving the list, for example by D-pad up out of it, brings
            // the header back with focus on the top chrome.
            if (mode == Mode.CHANNEL
                    && oldFocus != null
                    && isViewDescendantOf(oldFocus, recyclerVideos)
                    && newFocus != null
                    && !isViewDescendantOf(newFocus, recyclerVideos)) {
                if (immersiveChrome != null) {
                    immersiveChrome.expandChrome(true);
                }
            }
            // Going back to the chrome resets the row memory. The next entry into the feed then
            // counts as coming from the header and syncs the app bar again.
            if (oldFocus != null
                    && isViewDescendantOf(oldFocus, recyclerVideos)
                    && isHomeChromeEntryFocusTarget(newFocus)) {
                lastHomeFeedFocusRow = -1;
            }
        });
    }

    private void resetHomeFeedFocusScrollState() {
        lastHomeFeedFocusRow = -1;
    }

    private void setupSearchChannelsRail() {
        if (searchChannelsRecycler == null) return;
        searchChannelsAdapter = new YouPlayChannelCircleAdapter(this::loadChannel);
        searchChannelsRecycler.setLayoutManager(new LinearLayoutManager(this,
                                                                        LinearLayoutManager.HORIZONTAL,
                                                                        false));
        searchChannelsRecycler.setAdapter(searchChannelsAdapter);
        searchChannelsRecycler.setNestedScrollingEnabled(false);
    }

    private void hideSearchChannelsRail() {
        if (searchChannelsBlock != null) searchChannelsBlock.setVisibility(View.GONE);
        if (searchChannelsAdapter != null) searchChannelsAdapter.setItems(new ArrayList<>());
    }

    /**
     * The channel rail shows only in SEARCH mode and only with at least one channel. Otherwise it
     * is hidden and emptied. Video results are submitted whatever the mode.
     */
    private void applySearchResults(YouPlaySearchInfo info) {
        List<YouPlayHomeAdapter.ChannelEntry> channels =
                channelEntriesFrom(info.getChannelItems());
        if (searchChannelsBlock != null) {
            if (mode == Mode.SEARCH && !channels.isEmpty()) {
                searchChannelsBlock.setVisibility(View.VISIBLE);
                if (searchChannelsAdapter != null) {
                    searchChannelsAdapter.setItems(channels);
                }
            } else {
                hideSearchChannelsRail();
            }
        }
        if (adapter != null) adapter.submitList(info.getVideoItems());
    }

    /**
     * Items without a channel handle or id are dropped. The name falls back from display title to
     * channel name to "". The thumbnail falls back from the logo to the display thumbnail. The
     * subscriber label stays null when the formatted count is empty.
     */
    private static List<YouPlayHomeAdapter.ChannelEntry> channelEntriesFrom(
            List<PlaylistItem> repeated) {
        List<YouPlayHomeAdapter.ChannelEntry> result = new ArrayList<>();
        for (PlaylistItem item : repeated) {
            String channelId = item.resolveChannelHandleOrId();
            if (TextUtils.isEmpty(channelId)) continue;
            YouPlayHomeAdapter.ChannelEntry entry = new YouPlayHomeAdapter.ChannelEntry();
            entry.channelId = channelId;
            String name = item.getDisplayTitle();
            if (TextUtils.isEmpty(name)) name = item.getDisplayChannelName();
            entry.channelName = name != null ? name : "";
            entry.thumbnail = item.getChannelLogoUrl();
            if (TextUtils.isEmpty(entry.thumbnail)) {
                entry.thumbnail = item.getDisplayThumbnail();
            }
            String subs = item.formatSubscriberCount();
            entry.subscriberLabel = subs.isEmpty() ? null : subs + " suscriptores";
            result.add(entry);
        }
        return result;
    }

    /**
     * TV mode or a leanback device turns on focus-driven chrome dismissal. Any failure while
     * querying the feature counts as not leanback.
     */
    private boolean useFocusChromeDismiss() {
        if (isTvMode()) return true;
        try {
            return getPackageManager().hasSystemFeature(
                    android.content.pm.PackageManager.FEATURE_LEANBACK);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void setupAdapter() {
        adapter = new YouPlayAdapter(new YouPlayAdapter.Listener() {
            @Override
            public void onVideoClicked(int position, PlaylistItem item) {
                if (item.isChannel()) {
                    String channelId = item.resolveChannelHandleOrId();
                    if (!TextUtils.isEmpty(channelId)) loadChannel(channelId);
                    return;
                }
                playItem(item);
            }

            @Override
            public void onChannelClicked(int position, PlaylistItem item) {
                String channelId = item.resolveChannelHandleOrId();
                if (!TextUtils.isEmpty(channelId)) loadChannel(channelId);
            }

            @Override
            public void onVideoLongClicked(int position, PlaylistItem item) {
                showVideoContextMenu(item);
            }
        });
        homeAdapter = new YouPlayHomeAdapter(new YouPlayHomeAdapter.Listener() {
            @Override
            public void onVideoClicked(PlaylistItem item,
                                       List<PlaylistItem> rowItems,
                                       String rowTitle) {
                // A click in a non-empty row plays within that row's context. An empty row list
                // plays the single item.
                if (!rowItems.isEmpty()) {
                    playItemInContext(item, rowItems, rowTitle);
                } else {
                    playItem(item);
                }
            }

            @Override
            public void onChannelClicked(String channelId) {
                loadChannel(channelId);
            }

            @Override
            public void onVideoLongClicked(PlaylistItem item) {
                showVideoContextMenu(item);
            }

            @Override
            public void onCategoryNeedsLoad(int rowIndex, YouPlayCategory category) {
                loadCategoryForRow(rowIndex, category);
            }

            @Override
            public void onCategoryNeedsMore(int rowIndex,
                                            YouPlayCategory category,
                                            int currentItemCount) {
                loadMoreForCategoryRow(rowIndex, category, currentItemCount);
            }

            @Override
            public void onLiveRowNeedsLoad() {
                loadLiveRowForHome();
            }

            @Override
            public void onHomeFeedFocusTargetBound(@Nullable View view) {
                attachHomeFeedTvUpHandler(view);
            }
        });
        recyclerVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Prefetch on any downward scroll, or once the list cannot scroll further down.
                // Upward scrolls with content still below are ignored.
                if (dy <= 0 && recyclerView.canScrollVertically(1)) return;
                prefetchIfNeeded();
            }
        });
    }

    /**
     * 3 columns on TV, 2 elsewhere. The loading footer spans the full width so it sits on its own
     * row.
     */
    private void switchToGrid() {
        int cols = isTvMode() ? 3 : 2;
        LinearLayoutManager lm = new GridLayoutManager(this, cols);
        ((GridLayoutManager) lm).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter != null && adapter.isLoadingFooterPosition(position) ? cols : 1;
            }
        });
        recyclerVideos.setLayoutManager(lm);
        recyclerVideos.setAdapter(adapter);
        configureRecyclerTvFocusBehavior();
    }

    private void switchToPlaylistLibrary() {
        // The playlist adapter is built once and reused on later visits to the library.
        if (playlistListAdapter == null) {
            playlistListAdapter = new YouPlayPlaylistListAdapter(new YouPlayPlaylistListAdapter.Listener() {
                @Override
                public void onPlaylistClicked(YouPlayLocalPlaylist playlist) {
                    showLocalPlaylist(playlist.id);
                }

                @Override
                public void onCreatePlaylistClicked() {
                    YouPlayPlaylistSheets.showCreatePlaylist(
                            YouPlayActivity.this,
                            playlist -> {
                                // The playlists entry is refreshed before navigating. A null
                                // result goes back to the library instead of opening a playlist.
                                refreshPlaylistsEntry();
                                if (playlist != null) {
                                    showLocalPlaylist(playlist.id);
                                } else {
                                    showPlaylistLibrary();
                                }
                            });
                }

                @Override
                public void onPlaylistLongClicked(YouPlayLocalPlaylist playlist) {
                    showPlaylistManageDialog(playlist);
                }
            });
        }
        recyclerVideos.setLayoutManager(new LinearLayoutManager(this));
        recyclerVideos.setAdapter(playlistListAdapter);
        configureRecyclerTvFocusBehavior();
    }

    private void switchToHomeRows() {
        recyclerVideos.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerVideos.setAdapter(homeAdapter);
        configureRecyclerTvFocusBehavior();
    }

    private void setupChips() {
        if (chipsContainer == null) return;
        // Existing chips are cleared so that calling this again does not duplicate them.
        chipsContainer.removeAllViews();
        for (final String category : PRESET_CATEGORIES) {
            TextView chip = (TextView) getLayoutInflater()
                    .inflate(R.layout.item_youplay_chip, chipsContainer, false);
            chip.setText(category);
            // The chip fills the search box with its label and then searches for that exact text.
            chip.setOnClickListener(v -> {
                if (etSearch != null) etSearch.setText(category);
                triggerSearch(category);
            });
            chipsContainer.addView(chip);
        }
    }
}
