package com.velnorex.tv.youplay;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velnorex.tv.R;
import com.velnorex.tv.Verificaciones;
import com.velnorex.tv.playlist.PlaylistItem;
import com.velnorex.tv.runtime.StructuredEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Browsing screen that switches between the Mode values. Each entry point resets the state of the
 * other modes so that late network callbacks can tell whether they still apply.
 */
public final class YouPlayActivity extends Verificaciones {

    // ─── Modos de navegación ─────────────────────────────────────────────────

    public enum Mode { HOME, SEARCH, CHANNEL, WATCH_LATER, PLAYLIST_LIBRARY, LOCAL_PLAYLIST }

    // ─── Estado ──────────────────────────────────────────────────────────────

    private Mode mode = Mode.HOME;
    private String currentQuery;
    private String currentChannelHandle;
    private YouPlayChannelInfo channelInfo;
    /**
     * Bumped by every triggerSearch. Search callbacks compare their captured value against it and
     * drop themselves when a newer search has started.
     */
    private int searchGeneration = 0;

    private YouPlayAdapter adapter;
    private YouPlayApi api;
    private AppBarLayout appBarLayout;
    private Drawable cachedChannelBannerDrawable;
    private String cachedChannelBannerDrawableUrl;
    private ImageView channelAvatar;
    private ImageView channelBanner;
    private TextView channelDescription;
    private View channelDetails;
    private View channelHeader;
    private String channelHeaderBannerUrl;
    private TextView channelLiveBadge;
    private View channelLiveRing;
    private TextView channelLiveSectionTitle;
    private TextView channelSubscribeBtn;
    private TextView channelSubtitle;
    private TextView channelTitle;
    private HorizontalScrollView chipsScroll;
    private View continueCard;
    private YouPlayHomeAdapter homeAdapter;
    private AnimatorSet liveRingAnimator;
    private View playlistsEntry;
    private RecyclerView recyclerVideos;
    private TextView tvHeaderTitle;
    private View watchLaterEntry;
    /**
     * Keyed by cacheKeyFor(category id, page). Rows whose category id is null are shown but never
     * cached.
     */
    private final Map<String, YouPlayCategoryInfo> categoryCache = new HashMap<>();
    private boolean channelSubscribed = false;

    private void handleCategoryRowResult(int rowIndex,
            YouPlayCategory cat,
            int requestGeneration,
            YouPlayApi.CategoryResult result) {
        // Stale results are dropped before the success branch, so an outdated failure cannot flag
        // a row that a newer request now owns as an error.
        if (!isCategoryRowResultValid(rowIndex, cat.getId(), requestGeneration)) return;
        if (result.success && result.info != null) {
            applyCategoryRowResult(rowIndex, cat, requestGeneration, result.info);
        } else if (homeAdapter != null) {
            homeAdapter.setCategoryError(rowIndex);
        }
    }

    private void applyCategoryRowResult(int rowIndex,
            YouPlayCategory cat,
            int requestGeneration,
            YouPlayCategoryInfo info) {
        // Checked again because this can be reached on its own, not only through
        // handleCategoryRowResult.
        if (!isCategoryRowResultValid(rowIndex, cat.getId(), requestGeneration)) return;
        String catId = cat.getId();
        if (catId != null) {
            categoryCache.put(cacheKeyFor(catId, cat.getPage()), info);
        }
        if (homeAdapter != null) homeAdapter.setCategoryItems(rowIndex, info.getItems());
    }

    /**
     * Cleared whenever a fresh search or channel result replaces the list, so paging starts over
     * for the new content.
     */
    private volatile boolean isLoadingNextPage = false;

    // ─── Búsqueda ────────────────────────────────────────────────────────────

    private YouPlaySearchInfo searchInfo;
    /**
     * Bound to the main looper so the debounced search runs on the UI thread, like every other
     * read of mode and currentQuery.
     */
    private final Handler searchDebounce = new Handler(Looper.getMainLooper());
    private Runnable pendingLiveSearch;

    /**
     * Every call cancels the previous pending search first, so only the last keystroke within 400
     * ms fires. Input shorter than 2 characters after trimming cancels the pending search and
     * schedules nothing.
     */
    private void scheduleLiveSearch(String rawQuery) {
        if (pendingLiveSearch != null) {
            searchDebounce.removeCallbacks(pendingLiveSearch);
            pendingLiveSearch = null;
        }
        String q = rawQuery != null ? rawQuery.trim() : "";
        if (q.length() < 2) {
            return;
        }
        final String query = q;
        pendingLiveSearch = () -> {
            // Skips the request when the screen is already in search mode showing exactly this
            // query. A submit followed by the debounce firing does not search twice.
            if (mode == Mode.SEARCH && query.equals(currentQuery)) return;
            triggerSearch(query);
        };
        searchDebounce.postDelayed(pendingLiveSearch, 400);
    }

    private void triggerSearch(String rawQuery) {
        if (rawQuery == null) return;
        final String query = rawQuery.trim();
        if (query.isEmpty()) {
            toast("Escribí algo para buscar", Toast.LENGTH_SHORT);
            return;
        }
        // An explicit search cancels any pending live search, so it cannot fire afterwards and
        // start the same or an older query again.
        if (pendingLiveSearch != null) {
            searchDebounce.removeCallbacks(pendingLiveSearch);
            pendingLiveSearch = null;
        }

        // From here on, callbacks from earlier searches fail their generation check and are
        // ignored.
        final int myGen = ++searchGeneration;
        mode = Mode.SEARCH;
        currentQuery = query;
        searchInfo = null;
        channelInfo = null;
        clearChannelHeaderImageCache();
        currentChannelHandle = null;

        if (tvHeaderTitle != null) {
            tvHeaderTitle.setText("Buscando: \u201C" + query + "\u201D");
        }

        if (chipsScroll != null) chipsScroll.setVisibility(View.GONE);
        setChannelHeaderBlockVisible(false);
        hideSearchChannelsRail();
        if (continueCard != null) continueCard.setVisibility(View.GONE);
        if (watchLaterEntry != null) watchLaterEntry.setVisibility(View.GONE);
        if (playlistsEntry != null) playlistsEntry.setVisibility(View.GONE);
        hideEmptyState();
        setPaginationLoadingVisible(false);
        switchToGrid();
        showLoading(true);

        // Dos llamadas en paralelo: videos+directos y canales YouTube.
        // Se mergean cuando ambas terminan (o fallan).
        final YouPlaySearchInfo[] videoResult   = {null};
        final YouPlaySearchInfo[] channelResult = {null};
        final boolean[] videoDone   = {false};
        final boolean[] channelDone = {false};

        // Runs after each response. It does nothing until both have reported, so the list is
        // rendered once with the combined result.
        Runnable merge = () -> {
            // Esperar a ambas antes de mostrar resultados
            if (!videoDone[0] || !channelDone[0]) return;
            // The mode check also covers leaving search for a channel or home view, which does not
            // bump searchGeneration.
            if (myGen != searchGeneration || mode != Mode.SEARCH) return;

            showLoading(false);
            YouPlaySearchInfo merged = videoResult[0];
            if (merged == null && channelResult[0] == null) {
                hideSearchChannelsRail();
                showEmptyState("No se pudo buscar. Probá de nuevo.");
                return;
            }
            // Channel results alone are shown when the video request failed. Only both failing
            // produces the error message.
            if (merged == null) {
                merged = channelResult[0];
            } else if (channelResult[0] != null) {
                merged.mergeExtraChannels(channelResult[0]);
            }
            searchInfo = merged;
            isLoadingNextPage = false;
            setPaginationLoadingVisible(false);

            if (merged.isEmpty()) {
                hideSearchChannelsRail();
                showEmptyState("Sin resultados para \u201C" + query + "\u201D");
                // Clears rows left over from a previous mode, since the empty state alone does not
                // empty the adapter.
                if (adapter != null) adapter.submitList(new ArrayList<>());
                return;
            }
            applySearchResults(merged);
            if (recyclerVideos != null) recyclerVideos.scrollToPosition(0);
            if (appBarLayout != null) appBarLayout.setExpanded(true, false);
        };

        // Videos y directos
        api.searchAsync(query, "video,live", 1, 20, result -> runOnUiThread(() -> {
            // A stale response returns before setting its done flag. The newer search has its own
            // flags, so nothing waits on it.
            if (myGen != searchGeneration) return;
            videoDone[0] = true;
            if (result.success && result.info != null) videoResult[0] = result.info;
            merge.run();
        }));

        // Canales
        api.searchAsync(query, "channel", 1, 100, result -> runOnUiThread(() -> {
            if (myGen != searchGeneration) return;
            channelDone[0] = true;
            if (result.success && result.info != null) channelResult[0] = result.info;
            merge.run();
        }));
    }

    // ─── Canal ───────────────────────────────────────────────────────────────

    private void loadChannel(String handle) {
        mode = Mode.CHANNEL;
        currentChannelHandle = handle;
        searchInfo = null;
        channelInfo = null;
        clearChannelHeaderImageCache();
        currentQuery = null;

        if (tvHeaderTitle != null) tvHeaderTitle.setText("Canal");
        if (chipsScroll != null) chipsScroll.setVisibility(View.GONE);
        hideSearchChannelsRail();
        setChannelHeaderBlockVisible(true);
        if (continueCard != null) continueCard.setVisibility(View.GONE);
        if (watchLaterEntry != null) watchLaterEntry.setVisibility(View.GONE);
        if (playlistsEntry != null) playlistsEntry.setVisibility(View.GONE);
        hideEmptyState();

        setPaginationLoadingVisible(false);
        switchToGrid();
        showLoading(true);
        // The old list is cleared immediately so the previous content is not visible while the
        // channel loads.
        if (adapter != null) adapter.submitList(new ArrayList<>());

        api.channelAsync(handle, 0, 1, 20, result -> runOnUiThread(() -> {
            // Only leaving channel mode discards the response. There is no generation counter
            // here.
            if (mode != Mode.CHANNEL) return;
            showLoading(false);
            if (result.success && result.info != null) {
                channelInfo = result.info;
                isLoadingNextPage = false;
                setPaginationLoadingVisible(false);
                renderChannelHeader(result.info);
                if (result.info.isEmpty()) {
                    showEmptyState("Este canal aún no tiene videos.");
                } else {
                    if (adapter != null) adapter.submitList(result.info.getRecentVideos());
                    if (recyclerVideos != null) recyclerVideos.scrollToPosition(0);
                    if (appBarLayout != null) appBarLayout.setExpanded(true, false);
                }
            } else {
                showEmptyState("No se pudo cargar el canal. Probá de nuevo.");
            }
        }));
    }

    private void renderChannelHeader(@NonNull YouPlayChannelInfo info) {
        if (channelHeader == null) return;
        setChannelHeaderBlockVisible(true);

        String name = info.getChannelName() != null ? info.getChannelName() : "Canal";
        if (channelTitle != null) channelTitle.setText(name);

        if (channelSubtitle != null) {
            String subs = info.formatSubscribers();
            String line = subs.isEmpty() ? "" : subs + " suscriptores";
            String handle = info.getHandle();
            if (!TextUtils.isEmpty(handle)) {
                line = line.isEmpty() ? handle : handle + "  ·  " + line;
            }
            channelSubtitle.setText(line);
        }

        loadChannelAvatar(channelAvatar, info.getAvatarUrl());

        String banner = info.getBannerUrl();
        // loadChannelBanner overwrites this with the URL normalized by
        // YouPlayThumbnailUrls.forRequest.
        channelHeaderBannerUrl = banner;
        loadChannelBanner(channelBanner, banner);

        boolean isLive = detectChannelIsLive(info);
        applyChannelLiveState(isLive);

        if (channelDescription != null) {
            String desc = info.getDescription();
            if (desc != null && !desc.trim().isEmpty()) {
                channelDescription.setText(desc.trim());
                channelDescription.setVisibility(View.VISIBLE);
            } else {
                channelDescription.setVisibility(View.GONE);
            }
        }

        if (channelLiveSectionTitle != null) {
            channelLiveSectionTitle.setVisibility(isLive ? View.VISIBLE : View.GONE);
        }

        // Subscription is a local flag reset on every render. Toggling it only changes the button
        // text and emits an event.
        channelSubscribed = false;
        if (channelSubscribeBtn != null) {
            channelSubscribeBtn.setText("\uD83D\uDD14  Suscribirse");
        }

        if (tvHeaderTitle != null) {
            tvHeaderTitle.setText(info.getChannelName() != null ? info.getChannelName() : "Canal");
        }

        refreshChannelTvFocusChain();
    }

    private void setChannelHeaderBlockVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        if (channelHeader != null) channelHeader.setVisibility(vis);
        if (channelDetails != null) channelDetails.setVisibility(vis);
    }

    /**
     * Live if any recent video is live. Any exception, including a null list, counts as not live.
     */
    private boolean detectChannelIsLive(@NonNull YouPlayChannelInfo info) {
        try {
            for (PlaylistItem item : info.getRecentVideos()) {
                if (item != null && item.isLive()) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private void applyChannelLiveState(boolean isLive) {
        if (channelLiveRing == null && channelLiveBadge == null) return;
        if (channelLiveRing != null) channelLiveRing.setVisibility(isLive ? View.VISIBLE : View.GONE);
        if (channelLiveBadge != null) channelLiveBadge.setVisibility(isLive ? View.VISIBLE : View.GONE);

        // A previous pulse is cancelled first so that re-rendering never stacks animators on the
        // same view.
        if (liveRingAnimator != null) {
            liveRingAnimator.cancel();
            liveRingAnimator = null;
        }
        if (!isLive || channelLiveRing == null) return;

        // Resets values a cancelled animator may have left mid-pulse.
        channelLiveRing.setScaleX(1f);
        channelLiveRing.setScaleY(1f);
        channelLiveRing.setAlpha(0.95f);
        ObjectAnimator sx = ObjectAnimator.ofFloat(channelLiveRing, "scaleX", 1f, 1.18f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(channelLiveRing, "scaleY", 1f, 1.18f);
        ObjectAnimator a  = ObjectAnimator.ofFloat(channelLiveRing, "alpha", 0.95f, 0.25f);
        // Each property runs 850 ms forward and then reverses indefinitely. One full pulse (1 →
        // 1.18 scale, 0.95 → 0.25 alpha and back) takes 1.7 s.
        for (ObjectAnimator o : new ObjectAnimator[]{sx, sy, a}) {
            o.setRepeatCount(ValueAnimator.INFINITE);
            o.setRepeatMode(ValueAnimator.REVERSE);
            o.setDuration(850);
        }
        liveRingAnimator = new AnimatorSet();
        liveRingAnimator.playTogether(sx, sy, a);
        liveRingAnimator.start();
    }

    private void playAllChannelVideos() {
        if (channelInfo == null) return;
        List<PlaylistItem> items = channelInfo.getRecentVideos();
        if (items == null || items.isEmpty()) return;
        captureBrowseAnchorBeforePlayer(items.get(0));
        // The current page and hasNextPage are passed so the player can continue loading the
        // channel beyond the videos already fetched.
        boolean more = channelInfo.hasNextPage();
        YouPlayPlayerActivity.launchWithSource(this,
                items,
                0,
                channelInfo.getChannelName() != null ? channelInfo.getChannelName() : "Canal",
                "channel",
                currentChannelHandle,
                channelInfo.currentPage(),
                more);
    }

    private void toggleChannelSubscribe() {
        channelSubscribed = !channelSubscribed;
        if (channelSubscribeBtn != null) {
            channelSubscribeBtn.setText(channelSubscribed ? "\u2713  Suscrito" : "\uD83D\uDD14  Suscribirse");
        }
        // Event emission is wrapped so a telemetry failure never undoes the toggle already shown
        // on the button.
        try {
            StructuredEvent.of("youplay.channel_subscribe_toggle")
                    .field("channel", currentChannelHandle)
                    .field("subscribed_now", channelSubscribed)
                    .emitTo("YouPlayActivity");
        } catch (Throwable ignored) {
        }
    }

    private void showChannelDescriptionSheet() {
        if (channelInfo == null) return;
        String desc = channelInfo.getDescription();
        if (desc == null || desc.trim().isEmpty()) return;
        // Any failure while building the sheet is only logged, and the sheet is not shown.
        try {
            BottomSheetDialog dlg = YouPlayBottomSheets.createForPlayer(this);
            View sheet = getLayoutInflater().inflate(R.layout.dialog_youplay_description, null, false);
            dlg.setContentView(sheet);
            YouPlayBottomSheets.wireDescriptionSheet(sheet);
            TextView t = sheet.findViewById(R.id.desc_sheet_title);
            TextView body = sheet.findViewById(R.id.desc_sheet_text);
            View close = sheet.findViewById(R.id.desc_sheet_close);
            if (t != null && channelInfo.getChannelName() != null) t.setText(channelInfo.getChannelName());
            if (body != null) body.setText(desc.trim());
            if (close != null) close.setOnClickListener(v -> dlg.dismiss());
            YouPlayBottomSheets.onShow(this, dlg, sheet);
            dlg.show();
        } catch (Throwable t) {
            Log.w("YouPlayActivity", "showChannelDescriptionSheet falló: " + t.getMessage());
        }
    }

    /** Reutiliza el drawable en caché si la URL coincide; si se limpia el target se vuelve a aplicar. */
    private void loadChannelBanner(@Nullable ImageView target, @Nullable String url) {
        if (target == null) return;
        final String bannerUrl = YouPlayThumbnailUrls.forRequest(url);
        channelHeaderBannerUrl = bannerUrl;

        // A same-URL reload is served from the held drawable without going through Glide.
        if (!TextUtils.isEmpty(bannerUrl)
                && TextUtils.equals(bannerUrl, cachedChannelBannerDrawableUrl)
                && cachedChannelBannerDrawable != null) {
            target.setImageDrawable(cachedChannelBannerDrawable);
            return;
        }

        // No banner clears the cache so a later channel cannot reuse the previous banner.
        if (TextUtils.isEmpty(bannerUrl)) {
            cachedChannelBannerDrawable = null;
            cachedChannelBannerDrawableUrl = null;
            target.setImageResource(R.drawable.bg_playlist_thumbnail);
            return;
        }

        // When a cached drawable exists, the view keeps showing it until the new image arrives
        // instead of flashing the placeholder.
        if (cachedChannelBannerDrawable == null) {
            target.setImageResource(R.drawable.bg_playlist_thumbnail);
        }
        GlideUrl gu = YouPlayThumbnailUrls.glideUrl(bannerUrl);
        if (gu == null) {
            target.setImageResource(R.drawable.bg_playlist_thumbnail);
            return;
        }
        Glide.with(this)
                .load(gu)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .dontAnimate())
                .into(new CustomViewTarget<ImageView, Drawable>(target) {
                    // When Glide clears the target, the cached banner is put back so the header
                    // does not go blank.
                    @Override
                    protected void onResourceCleared(@Nullable Drawable placeholder) {
                        applyCachedChannelBanner();
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                            @Nullable Transition<? super Drawable> transition) {
                        // newDrawable().mutate() gives an instance whose state changes do not
                        // affect the displayed one. It falls back to the resource itself when
                        // there is no constant state.
                        Drawable.ConstantState cs = resource.getConstantState();
                        cachedChannelBannerDrawable = cs != null
                                ? cs.newDrawable().mutate() : resource;
                        cachedChannelBannerDrawableUrl = bannerUrl;
                        // The cache is updated even after leaving channel mode, but the view is
                        // only touched while still in it.
                        if (channelBanner != null && mode == Mode.CHANNEL) {
                            channelBanner.setImageDrawable(resource);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        target.setImageResource(R.drawable.bg_playlist_thumbnail);
                    }
                });
    }

    private void applyCachedChannelBanner() {
        if (channelBanner != null && cachedChannelBannerDrawable != null && mode == Mode.CHANNEL) {
            channelBanner.setImageDrawable(cachedChannelBannerDrawable);
        }
    }

}
