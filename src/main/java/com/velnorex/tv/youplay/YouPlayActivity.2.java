package com.velnorex.tv.youplay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.velnorex.tv.R;
import com.velnorex.tv.Verificaciones;

public final class YouPlayActivity extends Verificaciones
{

    /** Modos de navegación. */
    public enum Mode
    {
        HOME,
        SEARCH,
        CHANNEL,
        WATCH_LATER,
        PLAYLIST_LIBRARY,
        LOCAL_PLAYLIST
    }

    // ── Vistas ──────────────────────────────────────────────────────
    private AppBarLayout appBarLayout;
    private View topBar;
    private ImageView btnBack;
    private TextView tvHeaderTitle;
    private EditText etSearch;
    private View btnSearch;
    private SearchShimmerDrawable searchShimmer;
    private HorizontalScrollView chipsScroll;
    private LinearLayout chipsContainer;
    private RecyclerView recyclerVideos;
    private View loadingOverlay;
    private View searchSkeleton;
    private View skeletonChannels;
    private View emptyState;
    private TextView tvEmptyMsg;

    // ── Vista de canal ──────────────────────────────────────────────
    private View channelHeader;
    private ImageView channelBanner;
    private View channelLiveRing;
    private TextView channelLiveBadge;
    private TextView channelDescription;
    private TextView channelPlayAllBtn;
    private TextView channelSubscribeBtn;
    private TextView channelLiveSectionTitle;
    private View channelDetails;
    private View searchChannelsBlock;
    private RecyclerView searchChannelsRecycler;
    private ImageView channelAvatar;
    private TextView channelTitle;
    private TextView channelSubtitle;

    // ── Widget "Continuar viendo" ──────────────────────────────────
    private View continueCard;
    private View continueBody;
    private ImageView continuePlayBtn;
    private ImageView continueThumb;
    private TextView continueTitle;
    private TextView continueSubtitle;
    private View continueDismiss;

    // ── Entry "Ver más tarde" ──────────────────────────────────────
    private View watchLaterEntry;
    private View watchLaterBody;
    private TextView watchLaterSubtitle;

    // ── Entry "Listas de reproducción" ─────────────────────────────
    private View playlistsEntry;
    private View playlistsBody;
    private TextView playlistsSubtitle;

    // ── Estado ──────────────────────────────────────────────────────
    private Mode mode = Mode.HOME;
    /**
     * Kept as the default when the layout has no recycler.
     */
    private int recyclerBaselineDescendantFocus = ViewGroup.FOCUS_AFTER_DESCENDANTS;

    /** Desplaza cada RecyclerView ancestro hasta la posición que contiene la vista. */
    private void scrollAncestorsToReveal(View v)
    {
        View current = v;
        while (current.getParent() instanceof View)
        {
            View parent = (View) current.getParent();
            if (parent instanceof RecyclerView)
            {
                RecyclerView rv = (RecyclerView) parent;
                RecyclerView.ViewHolder holder = rv.findContainingViewHolder(current);
                if (holder != null)
                {
                    int pos = holder.getBindingAdapterPosition();
                    // NO_POSITION is skipped; it means the holder is not bound to a current
                    // adapter position.
                    if (pos != RecyclerView.NO_POSITION) rv.scrollToPosition(pos);
                }
            }
            current = parent;
        }
    }

    public static Intent intentForBrowseHome(Context context)
    {
        Intent intent = new Intent(context, YouPlayActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task. It finishes the
        // activities above it and delivers this intent to onNewIntent instead of creating a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("youplay.suppress_active_playback", true);
        return intent;
    }


    private void bindViews()
    {
        appBarLayout = findViewById(R.id.youplay_app_bar);
        topBar = findViewById(R.id.youplay_topbar);
        btnBack = findViewById(R.id.youplay_btn_back);
        tvHeaderTitle = findViewById(R.id.youplay_header_title);
        etSearch = findViewById(R.id.youplay_search_input);
        btnSearch = findViewById(R.id.youplay_btn_search);
        View btnRefresh = findViewById(R.id.youplay_btn_refresh);
        // Every view lookup may return null, so each listener is attached only when its view
        // exists.
        if (btnRefresh != null) btnRefresh.setOnClickListener(v -> refreshCurrentFeed());
        if (etSearch != null)
        {
            searchShimmer = new SearchShimmerDrawable(getResources().getDisplayMetrics().density);
            etSearch.setBackground(searchShimmer);
        }
        chipsScroll = findViewById(R.id.youplay_chips_scroll);
        chipsContainer = findViewById(R.id.youplay_chips_container);
        recyclerVideos = findViewById(R.id.youplay_recycler);
        // Records the layout's setting before configureRecyclerTvFocusBehavior overrides it with
        // FOCUS_AFTER_DESCENDANTS.
        if (recyclerVideos != null) recyclerBaselineDescendantFocus = recyclerVideos.getDescendantFocusability();
        wirePullToRefresh();
        loadingOverlay = findViewById(R.id.youplay_loading);
        searchSkeleton = findViewById(R.id.youplay_search_skeleton);
        // Searched only inside the skeleton; null when the skeleton is absent.
        skeletonChannels = searchSkeleton != null ? searchSkeleton.findViewById(R.id.youplay_skeleton_channels) : null;
        emptyState = findViewById(R.id.youplay_empty);
        tvEmptyMsg = findViewById(R.id.youplay_empty_msg);

        // Vista de canal
        channelHeader = findViewById(R.id.youplay_channel_header);
        channelBanner = findViewById(R.id.youplay_channel_banner);
        channelLiveRing = findViewById(R.id.youplay_channel_avatar_live_ring);
        channelLiveBadge = findViewById(R.id.youplay_channel_live_badge);
        channelDescription = findViewById(R.id.youplay_channel_description);
        channelPlayAllBtn = findViewById(R.id.youplay_channel_play_all);
        channelSubscribeBtn = findViewById(R.id.youplay_channel_subscribe);
        channelLiveSectionTitle = findViewById(R.id.youplay_channel_live_section_title);
        channelDetails = findViewById(R.id.youplay_channel_details);
        searchChannelsBlock = findViewById(R.id.youplay_search_channels_block);
        searchChannelsRecycler = findViewById(R.id.youplay_search_channels_recycler);
        setupSearchChannelsRail();
        if (channelPlayAllBtn != null)
        {
            channelPlayAllBtn.setOnClickListener(v -> playAllChannelVideos());
            wireChannelPlayAllTvFocus(channelPlayAllBtn);
        }
        if (channelSubscribeBtn != null)
        {
            channelSubscribeBtn.setOnClickListener(v -> toggleChannelSubscribe());
        }
        View channelAvatarCard = findViewById(R.id.youplay_channel_avatar_card);
        if (channelAvatarCard != null) wireChannelAvatarTvFocus(channelAvatarCard);
        if (channelDescription != null)
        {
            channelDescription.setOnClickListener(v -> showChannelDescriptionSheet());
            wireChannelDescriptionTvFocus(channelDescription);
        }
        channelAvatar = findViewById(R.id.youplay_channel_avatar);
        channelTitle = findViewById(R.id.youplay_channel_title);
        channelSubtitle = findViewById(R.id.youplay_channel_subtitle);

        // Continuar viendo + Ver más tarde + Listas.
        continueCard = findViewById(R.id.youplay_continue_card);
        continueBody = findViewById(R.id.youplay_continue_body);
        continuePlayBtn = findViewById(R.id.youplay_continue_play);
        continueThumb = findViewById(R.id.youplay_continue_thumb);
        continueTitle = findViewById(R.id.youplay_continue_title);
        continueSubtitle = findViewById(R.id.youplay_continue_subtitle);
        continueDismiss = findViewById(R.id.youplay_continue_dismiss);
        watchLaterEntry = findViewById(R.id.youplay_watch_later_entry);
        watchLaterBody = findViewById(R.id.youplay_watch_later_body);
        watchLaterSubtitle = findViewById(R.id.youplay_watch_later_subtitle);
        if (watchLaterBody != null) watchLaterBody.setOnClickListener(v -> showWatchLater());
        playlistsEntry = findViewById(R.id.youplay_playlists_entry);
        playlistsBody = findViewById(R.id.youplay_playlists_body);
        playlistsSubtitle = findViewById(R.id.youplay_playlists_subtitle);
        if (playlistsBody != null) playlistsBody.setOnClickListener(v -> showPlaylistLibrary());

        // Chip de perfil activo en el header. Al pulsar abrimos
        // YouPlayProfileActivity. Tintamos el borde con el color del
        // perfil activo (ámbar para Kids, cian para el resto).
        View profileChip = findViewById(R.id.youplay_profile_chip);
        TextView profileChipEmoji = findViewById(R.id.youplay_profile_chip_emoji);
        // Any failure loading the profile leaves the chip with its layout defaults. The click
        // listener below is wired outside the try, so the chip still opens the profile screen.
        try
        {
            YouPlayProfileStore profileStore = new YouPlayProfileStore(this);
            YouPlayProfile active = profileStore.getActiveProfile();
            if (active != null && profileChipEmoji != null)
            {
                profileChipEmoji.setText(active.avatar);
            }
            if (profileChip instanceof MaterialCardView
                    && active != null)
            {
                MaterialCardView card =
                        (MaterialCardView) profileChip;
                int stroke = active.isKids() ? 0xFFFFB300 : 0xFF00E5FF;
                card.setStrokeColor(stroke);
            }
        }
        catch (Throwable t)
        {
            Log.w("YouPlayActivity", "profile chip init fall\u00f3: " + t.getMessage());
        }
        if (profileChip != null)
        {
            profileChip.setOnClickListener(v ->
            {
                Intent intent = new Intent(YouPlayActivity.this,
                        YouPlayProfileActivity.class);
                startActivity(intent);
            });
        }

        if (btnBack != null) btnBack.setOnClickListener(v -> handleBack());

        setupImmersiveChrome();
        wireContinueCardTvFocus();
        wireHomeEntryTvFocus(watchLaterBody);
        wireHomeEntryTvFocus(playlistsBody);
        wireTopBarTvGridFocus();
    }

    private void wireContinueCardTvFocus()
    {
        // Both buttons are required; without either, the card gets no focus styling, key routing
        // or link up from the feed.
        if (continuePlayBtn == null || continueDismiss == null) return;

        View.OnFocusChangeListener focusListener = (v, hasFocus) ->
        {
            styleContinueActionButton(v, hasFocus);
            refreshContinueCardChrome();
        };
        continuePlayBtn.setOnFocusChangeListener(focusListener);
        continueDismiss.setOnFocusChangeListener(focusListener);
        // The focus listener fires only on changes, so the current state is applied once here.
        styleContinueActionButton(continuePlayBtn, continuePlayBtn.isFocused());
        styleContinueActionButton(continueDismiss, continueDismiss.isFocused());
        refreshContinueCardChrome();

        // ← / →: mover entre ▷ y ✕. ↓: siguiente bloque o feed. ↑: búsqueda.
        continuePlayBtn.setNextFocusRightId(R.id.youplay_continue_dismiss);
        continueDismiss.setNextFocusLeftId(R.id.youplay_continue_play);
        // These ids point at the buttons themselves, so ← on play and → on dismiss keep focus
        // inside the card.
        continuePlayBtn.setNextFocusLeftId(R.id.youplay_continue_play);
        continueDismiss.setNextFocusRightId(R.id.youplay_continue_dismiss);

        View.OnKeyListener navKeys = (v, keyCode, event) ->
        {
            // Only key-down is handled; key-up falls through. The ↓ and ↑ presses are consumed
            // even when focus does not move.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            {
                focusDownFromHomeChrome(v);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
            {
                focusTopBarSearch();
                return true;
            }
            return false;
        };
        continuePlayBtn.setOnKeyListener(navKeys);
        continueDismiss.setOnKeyListener(navKeys);

        attachContinueCardUpFromFeed();
        refreshHomeTvFocusChain();
    }

    private boolean isHomeChromeEntryVisible(View v)
    {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private boolean isContinueCardVisible()
    {
        return isHomeChromeEntryVisible(continueCard);
    }

    private boolean isWatchLaterEntryVisible()
    {
        return isHomeChromeEntryVisible(watchLaterEntry);
    }

    private boolean isPlaylistsEntryVisible()
    {
        return isHomeChromeEntryVisible(playlistsEntry);
    }

    /** Primer bloque operable bajo el top bar (orden visual). */
    private View resolveTopHomeEntryBelowTopBar()
    {
        if (continuePlayBtn != null && isContinueCardVisible()) return continuePlayBtn;
        if (watchLaterBody != null && isWatchLaterEntryVisible()) return watchLaterBody;
        if (playlistsBody != null && isPlaylistsEntryVisible()) return playlistsBody;
        return null;
    }

    /** Bloque visible más cercano al feed al subir desde él. */
    private View resolveFeedUpFocusTarget()
    {
        if (playlistsBody != null && isPlaylistsEntryVisible()) return playlistsBody;
        if (watchLaterBody != null && isWatchLaterEntryVisible()) return watchLaterBody;
        if (continuePlayBtn != null && isContinueCardVisible()) return continuePlayBtn;
        return resolveTopBarSearchFocusView();
    }

    /**
     * A source inside an entry counts as the entry, so focus moves to the nearest visible block
     * above it. Hidden blocks are skipped. From the continue card, or from anything else, the
     * target is the search field.
     */
    private View resolveChromeAbove(View source)
    {
        if (watchLaterBody != null && (source == watchLaterBody
                || (watchLaterEntry != null && isViewDescendantOf(source, watchLaterEntry))))
        {
            if (continuePlayBtn != null && isContinueCardVisible()) return continuePlayBtn;
            return resolveTopBarSearchFocusView();
        }
        if (playlistsBody != null && (source == playlistsBody
                || (playlistsEntry != null && isViewDescendantOf(source, playlistsEntry))))
        {
            if (watchLaterBody != null && isWatchLaterEntryVisible()) return watchLaterBody;
            if (continuePlayBtn != null && isContinueCardVisible()) return continuePlayBtn;
            return resolveTopBarSearchFocusView();
        }
        if (continuePlayBtn != null && (source == continuePlayBtn || source == continueDismiss
                || (continueCard != null && isViewDescendantOf(source, continueCard))))
        {
            return resolveTopBarSearchFocusView();
        }
        return resolveTopBarSearchFocusView();
    }

    /**
     * Null means there is no visible block below the source, and the caller moves on to the feed.
     * Only the continue-card buttons and the watch-later body have a block below them.
     */
    private View resolveChromeBelow(View source)
    {
        if (continuePlayBtn != null && (source == continuePlayBtn || source == continueDismiss))
        {
            if (watchLaterBody != null && isWatchLaterEntryVisible()) return watchLaterBody;
            if (playlistsBody != null && isPlaylistsEntryVisible()) return playlistsBody;
            return null;
        }
        if (watchLaterBody != null && source == watchLaterBody)
        {
            if (playlistsBody != null && isPlaylistsEntryVisible()) return playlistsBody;
            return null;
        }
        return null;
    }

    private void focusDownFromHomeChrome(View focused)
    {
        View below = resolveChromeBelow(focused);
        if (below != null)
        {
            requestHomeChromeFocus(below, true);
            return;
        }
        focusFirstHomeFeedItem();
    }

    private boolean isGridContentMode()
    {
        // HOME and PLAYLIST_LIBRARY are not grid modes; the top-bar handler routes them before
        // this check.
        return mode == Mode.SEARCH || mode == Mode.CHANNEL || mode == Mode.WATCH_LATER
                || mode == Mode.LOCAL_PLAYLIST;
    }

    private void configureRecyclerTvFocusBehavior()
    {
        if (recyclerVideos == null) return;
        recyclerVideos.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        RecyclerView.Adapter<?> ad = recyclerVideos.getAdapter();
        // The recycler is focusable only while it has no items, so D-pad focus still has a target
        // on an empty list. With items, focus goes to the children instead.
        boolean hasItems = ad != null && ad.getItemCount() > 0;
        recyclerVideos.setFocusable(!hasItems);
    }

    /** D-pad ↓ en barra superior: primer destino según el modo. */
    private void wireTopBarTvGridFocus()
    {
        View.OnKeyListener onDown = (v, keyCode, event) ->
        {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            if (mode == Mode.HOME)
            {
                View chrome = resolveTopHomeEntryBelowTopBar();
                if (chrome != null)
                {
                    requestHomeChromeFocus(chrome, true);
                    return true;
                }
                focusFirstHomeFeedItem();
                return true;
            }
            if (mode == Mode.PLAYLIST_LIBRARY)
            {
                focusFirstListItem();
                return true;
            }
            // CHANNEL is checked before isGridContentMode(), which also covers it, so a channel
            // goes to its header controls first, not the grid. The key is consumed even with no
            // target, so focus stays put.
            if (mode == Mode.CHANNEL)
            {
                View channelTarget = resolveFirstChannelChromeFocusTarget();
                if (channelTarget != null) requestChannelChromeFocus(channelTarget, true);
                return true;
            }
            if (isGridContentMode())
            {
                focusFirstGridItem();
                return true;
            }
            return false;
        };
        if (btnBack != null) btnBack.setOnKeyListener(onDown);
        if (btnSearch != null) btnSearch.setOnKeyListener(onDown);
        // The chip is not kept in a field, so it is looked up again here.
        View profileChip = findViewById(R.id.youplay_profile_chip);
        if (profileChip != null) profileChip.setOnKeyListener(onDown);
        if (etSearch != null)
        {
            etSearch.setOnKeyListener((v, keyCode, event) ->
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT))
                {
                    // Solo delegar al focus search del sistema cuando el
                    // cursor ya está en el extremo del texto; si todavía hay
                    // texto a mover, dejarlo editar.
                    CharSequence q = etSearch.getText();
                    int len = q != null ? q.length() : 0;
                    int selStart = etSearch.getSelectionStart();
                    boolean caretCollapsed = selStart == etSearch.getSelectionEnd();
                    boolean right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                    // Worked example: with text "cat" (len 3) and the caret at 3, → leaves the
                    // field; with the caret at 1, → stays in the field to move the caret. A
                    // selected range never leaves, whatever its position.
                    boolean atEdge = right ? selStart >= len : selStart <= 0;
                    if (caretCollapsed && atEdge)
                    {
                        View next = etSearch.focusSearch(right ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
                        if (next != null && next.requestFocus()) return true;
                    }
                    return false;
                }
                // Every other key goes to the shared top-bar handler, so ↓ from the search field
                // behaves like ↓ from the back, search or profile buttons.
                return onDown.onKey(v, keyCode, event);
            });
        }
    }

    private void focusFirstGridItem()
    {
        focusFirstRecyclerItem(false, false);
    }

    private void focusFirstListItem()
    {
        focusFirstRecyclerItem(false, false);
    }

    private Runnable pendingFocusFirstGridRunnable;

    private void focusFirstRecyclerItem(boolean allowHorizontalRails, boolean expandBar)
    {
        if (recyclerVideos == null) return;
        // The app bar is expanded only when requested, before any focus change.
        if (expandBar) expandTopBarForFocus();
        // With rails allowed, the home feed handles focus directly and no posted request is
        // scheduled.
        if (allowHorizontalRails)
        {
            focusFirstHomeFeedItem();
            return;
        }
        // Only one posted focus request is kept; a new call cancels the pending one or its retry,
        // so repeated ↓ presses do not stack jumps.
        if (pendingFocusFirstGridRunnable != null)
            recyclerVideos.removeCallbacks(pendingFocusFirstGridRunnable);
        pendingFocusFirstGridRunnable = () -> focusFirstRecyclerItemNow(allowHorizontalRails);
        // Posted so any pending adapter change or layout runs first and position 0 reflects the
        // current content.
        recyclerVideos.post(pendingFocusFirstGridRunnable);
    }

    private void focusFirstRecyclerItemNow(boolean allowHorizontalRails)
    {
        // Cleared before anything else so a later call does not try to cancel a runnable that
        // already ran.
        pendingFocusFirstGridRunnable = null;
        if (recyclerVideos == null) return;
        RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
        if (lm == null) return;
        // Position 0 has no view while it is scrolled away or not yet laid out. Scroll to it, then
        // retry after 80 ms, once a layout pass has created it. The retry is stored so a newer
        // request can cancel it.
        View item = lm.findViewByPosition(0);
        if (item == null)
        {
            recyclerVideos.scrollToPosition(0);
            pendingFocusFirstGridRunnable = () -> focusFirstRecyclerItemNow(allowHorizontalRails);
            recyclerVideos.postDelayed(pendingFocusFirstGridRunnable, 80);
            return;
        }
        View target = allowHorizontalRails
                ? findFirstFocusableIn(item) : item;
        if (target != null && target.isFocusable())
            target.requestFocus();
        else
            item.requestFocus();
        // Grid and list modes collapse the app bar once focus lands on the content.
        if (!allowHorizontalRails && appBarLayout != null)
        {
            YouPlayImmersiveChrome.fullyCollapseAppBar(appBarLayout, true);
        }
    }

    /**
     * Views inside a hidden continue, watch-later or playlists block do not count as app-bar
     * targets. Views inside the top bar always do.
     */
    private boolean isHomeAppBarFocusTarget(View v)
    {
        if (topBar != null && isViewDescendantOf(v, topBar)) return true;
        if (isContinueCardVisible() && continueCard != null && isViewDescendantOf(v, continueCard)) return true;
        if (isWatchLaterEntryVisible() && watchLaterEntry != null && isViewDescendantOf(v, watchLaterEntry)) return true;
        if (isPlaylistsEntryVisible() && playlistsEntry != null && isViewDescendantOf(v, playlistsEntry)) return true;
        return false;
    }

}
