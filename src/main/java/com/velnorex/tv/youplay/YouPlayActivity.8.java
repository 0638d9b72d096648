package com.velnorex.tv.youplay;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velnorex.tv.R;
import com.velnorex.tv.Verificaciones;
import com.velnorex.tv.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Browsing screen for YouPlay. It switches between modes (home, search, channel, watch later,
 * playlist library, local playlist) and pages search and channel results as the user nears the end
 * of the grid.
 */
public final class YouPlayActivity extends Verificaciones {

    public enum Mode { HOME, SEARCH, CHANNEL, WATCH_LATER, PLAYLIST_LIBRARY, LOCAL_PLAYLIST }

    private YouPlayApi api;
    private YouPlayAdapter adapter;
    private Mode mode = Mode.HOME;

    private RecyclerView recyclerVideos;
    // Descendant focusability restored on the recycler once loading ends.
    private int recyclerBaselineDescendantFocus = ViewGroup.FOCUS_AFTER_DESCENDANTS;

    private TextView tvHeaderTitle;

    private ImageView channelAvatar, channelBanner;
    @Nullable private String channelHeaderBannerUrl;
    @Nullable private String channelHeaderAvatarUrl;
    @Nullable private Drawable cachedChannelBannerDrawable;
    @Nullable private String cachedChannelBannerDrawableUrl;
    @Nullable private Drawable cachedChannelAvatarDrawable;
    @Nullable private String cachedChannelAvatarDrawableUrl;

    private View skeletonChannels, searchSkeleton, loadingOverlay;
    private View emptyState;
    private TextView tvEmptyMsg;

    @Nullable private String currentQuery;
    @Nullable private String currentChannelHandle;
    @Nullable private String currentLocalPlaylistId;
    @Nullable private YouPlaySearchInfo searchInfo;
    @Nullable private YouPlayChannelInfo channelInfo;

    /**
     * Records the requested URL before any early return, so ensureChannelHeaderImages later
     * compares against what was last asked for rather than the channel's raw URL.
     */
    private void loadChannelAvatar(ImageView target, @Nullable String rawUrl) {
        if (target == null) return;
        final String url = YouPlayThumbnailUrls.forRequest(rawUrl);
        channelHeaderAvatarUrl = url;
        // Cache hit means the same URL already produced a drawable, so no Glide request is made.
        if (!TextUtils.isEmpty(url)
                && TextUtils.equals(url, cachedChannelAvatarDrawableUrl)
                && cachedChannelAvatarDrawable != null) {
            target.setImageDrawable(cachedChannelAvatarDrawable);
            return;
        }
        // An empty URL drops the cache so a later channel cannot show this channel's avatar.
        if (TextUtils.isEmpty(url)) {
            cachedChannelAvatarDrawable = null;
            cachedChannelAvatarDrawableUrl = null;
            target.setImageResource(R.drawable.bg_youplay_avatar_circle);
            return;
        }
        // The placeholder is set only when nothing is cached, so a previous avatar stays on screen
        // while the new one loads instead of flashing to the circle.
        if (cachedChannelAvatarDrawable == null) {
            target.setImageResource(R.drawable.bg_youplay_avatar_circle);
        }
        final GlideUrl loadSource = YouPlayThumbnailUrls.glideUrl(url);
        if (loadSource == null) {
            target.setImageResource(R.drawable.bg_youplay_avatar_circle);
            return;
        }
        RequestOptions opts = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .dontAnimate();
        Glide.with(this)
                .load(loadSource)
                .apply(opts)
                .into(new CustomViewTarget<ImageView, Drawable>(target) {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        target.setImageResource(R.drawable.bg_youplay_avatar_circle);
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                                                @Nullable Transition<? super Drawable> transition) {
                        // The cached copy comes from the constant state and is mutated so it is
                        // independent of the drawable Glide hands over. Glide may recycle that one
                        // when the target is cleared.
                        Drawable.ConstantState cs = resource.getConstantState();
                        cachedChannelAvatarDrawable = cs != null
                                ? cs.newDrawable().mutate()
                                : resource;
                        cachedChannelAvatarDrawableUrl = url;
                        // Only touches the header while still in channel mode, since the response
                        // can arrive after the user has left.
                        if (channelAvatar != null && mode == Mode.CHANNEL) {
                            channelAvatar.setImageDrawable(resource);
                        }
                    }

                    @Override
                    protected void onResourceCleared(@Nullable Drawable placeholder) {
                        applyCachedChannelAvatar();
                    }
                });
    }

    private void applyCachedChannelAvatar() {
        if (channelAvatar == null || cachedChannelAvatarDrawable == null) return;
        if (mode != Mode.CHANNEL) return;
        channelAvatar.setImageDrawable(cachedChannelAvatarDrawable);
    }

    /**
     * Must run whenever channel mode is left, otherwise the next channel briefly shows the old
     * banner and avatar.
     */
    private void clearChannelHeaderImageCache() {
        channelHeaderBannerUrl = null;
        channelHeaderAvatarUrl = null;
        cachedChannelBannerDrawable = null;
        cachedChannelBannerDrawableUrl = null;
        cachedChannelAvatarDrawable = null;
        cachedChannelAvatarDrawableUrl = null;
    }

    /**
     * Shows cached images first, then reloads only when nothing is cached or the wanted URL
     * differs from the cached one.
     */
    private void ensureChannelHeaderImages() {
        if (mode != Mode.CHANNEL || channelInfo == null) return;
        applyCachedChannelBanner();
        final String bannerUrl = channelHeaderBannerUrl != null
                ? channelHeaderBannerUrl
                : channelInfo.getBannerUrl();
        if (cachedChannelBannerDrawable == null
                || !TextUtils.equals(bannerUrl, cachedChannelBannerDrawableUrl)) {
            loadChannelBanner(channelBanner, bannerUrl);
        }
        applyCachedChannelAvatar();
        final String avatarUrl = channelHeaderAvatarUrl != null
                ? channelHeaderAvatarUrl
                : channelInfo.getAvatarUrl();
        if (cachedChannelAvatarDrawable == null
                || !TextUtils.equals(avatarUrl, cachedChannelAvatarDrawableUrl)) {
            loadChannelAvatar(channelAvatar, avatarUrl);
        }
    }

    /**
     * Guards against starting a second page request while one is in flight. It is cleared only on
     * the UI thread inside the callback.
     */
    private volatile boolean isLoadingNextPage = false;

    private void setPaginationLoadingVisible(boolean visible) {
        if (adapter != null) adapter.setLoadingMore(visible);
    }

    private void prefetchIfNeeded() {
        if (isLoadingNextPage || recyclerVideos == null) return;
        final RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
        if (lm == null) return;
        final int totalItems = lm.getItemCount();
        int lastVisible = -1;
        if (lm instanceof GridLayoutManager) {
            lastVisible = ((GridLayoutManager) lm).findLastVisibleItemPosition();
        } else if (lm instanceof LinearLayoutManager) {
            lastVisible = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        }
        // Fetches when six or fewer items remain past the last visible one. For example, with 40
        // items, a last visible position of 34 leaves 6 and loads; 33 leaves 7 and returns.
        if (lastVisible < 0 || (totalItems - lastVisible) > 6) return;

        // Search pages only when the first page produced videos, so an empty result never triggers
        // paging.
        if (mode == Mode.SEARCH && searchInfo != null
                && searchInfo.hasNextPage() && currentQuery != null
                && !searchInfo.getVideoItems().isEmpty()) {
            final int nextPage = searchInfo.currentPage() + 1;
            isLoadingNextPage = true;
            setPaginationLoadingVisible(true);
            api.searchAsync(currentQuery, "video,live", nextPage, 20, result ->
                    runOnUiThread(() -> {
                        // The flag is reset before the mode check, so leaving search mid-request
                        // does not block later paging.
                        isLoadingNextPage = false;
                        setPaginationLoadingVisible(false);
                        if (mode != Mode.SEARCH) return;
                        if (result.success && result.info != null && searchInfo != null) {
                            searchInfo.appendPage(result.info);
                            applySearchResults(searchInfo);
                            // Checks again after appending, in case the new page still leaves the
                            // viewport near the end.
                            prefetchIfNeeded();
                        }
                    }));
            return;
        }

        if (mode == Mode.CHANNEL && channelInfo != null
                && channelInfo.hasNextPage() && currentChannelHandle != null) {
            final int nextPage = channelInfo.currentPage() + 1;
            isLoadingNextPage = true;
            setPaginationLoadingVisible(true);
            api.channelAsync(currentChannelHandle, 0, nextPage, 20, result ->
                    runOnUiThread(() -> {
                        isLoadingNextPage = false;
                        setPaginationLoadingVisible(false);
                        if (mode != Mode.CHANNEL) return;
                        if (result.success && result.info != null && channelInfo != null) {
                            channelInfo.appendPage(result.info);
                            if (adapter != null) adapter.submitList(channelInfo.getRecentVideos());
                            prefetchIfNeeded();
                        }
                    }));
        }
    }

    private void playItem(PlaylistItem item) {
        if (item.isChannel()) {
            String channelRef = item.resolveChannelHandleOrId();
            if (!TextUtils.isEmpty(channelRef)) loadChannel(channelRef);
            return;
        }
        playItemInContext(item, currentContextItems(), currentContextTitle());
    }

    /**
     * Opens the player with the surrounding list so it can step through and keep paging the same
     * source. Channel items open the channel instead.
     */
    public void playItemInContext(@NonNull PlaylistItem item,
                                  @NonNull List<PlaylistItem> contextItems,
                                  @Nullable String contextTitle) {
        if (item.isChannel()) {
            String channelRef = item.resolveChannelHandleOrId();
            if (!TextUtils.isEmpty(channelRef)) loadChannel(channelRef);
            return;
        }

        captureBrowseAnchorBeforePlayer(item);
        if (TextUtils.isEmpty(item.getUrl())) {
            toast("Video no disponible", Toast.LENGTH_SHORT);
            return;
        }

        List<PlaylistItem> playable = filterPlayableItems(contextItems);
        String sourceType = null;
        String sourceRef = null;
        int page = 1;
        boolean hasNextPage = false;

        switch (mode) {
            case SEARCH:
                if (currentQuery != null) {
                    sourceType = "search";
                    sourceRef = currentQuery;
                    page = searchInfo != null ? searchInfo.currentPage() : 1;
                    // With no paging info yet, next page is assumed to exist and the player is
                    // left to try.
                    hasNextPage = searchInfo == null || searchInfo.hasNextPage();
                }
                break;
            case CHANNEL:
                if (currentChannelHandle != null) {
                    sourceType = "channel";
                    sourceRef = currentChannelHandle;
                    page = channelInfo != null ? channelInfo.currentPage() : 1;
                    hasNextPage = channelInfo == null || channelInfo.hasNextPage();
                }
                break;
            default:
                // Other modes only get a paging source when the context title matches a default
                // category name. Otherwise sourceType stays null and the player gets no source to
                // page.
                sourceRef = resolveCategoryIdFromTitle(contextTitle);
                if (sourceRef != null) {
                    sourceType = "category";
                    hasNextPage = true;
                    page = 1;
                }
                break;
        }

        int startIndex = findItemIndex(item, playable);
        // The item is not in the playable list (for example it has no video id), so it is put
        // first and playback starts at index 0.
        if (startIndex < 0) {
            List<PlaylistItem> ordered = new ArrayList<>(playable.size() + 1);
            ordered.add(item);
            ordered.addAll(playable);
            YouPlayPlayerActivity.launchWithSource(this, ordered, 0,
                    contextTitle, sourceType, sourceRef, page, hasNextPage);
        } else {
            YouPlayPlayerActivity.launchWithSource(this, playable, startIndex,
                    contextTitle, sourceType, sourceRef, page, hasNextPage);
        }
    }

    @NonNull
    private static List<PlaylistItem> filterPlayableItems(@NonNull List<PlaylistItem> items) {
        // Null entries and items that are not playable are dropped, so indexes refer to this
        // filtered list.
        List<PlaylistItem> out = new ArrayList<>();
        for (PlaylistItem candidate : items) {
            if (candidate != null && candidate.isPlayable()) out.add(candidate);
        }
        return out;
    }

    @Nullable
    private static String resolveCategoryIdFromTitle(@Nullable String title) {
        if (title == null || title.isEmpty()) return null;
        // Locale.ROOT keeps case folding independent of the device language. The title is trimmed
        // but category names are not.
        String normalized = title.trim().toLowerCase(Locale.ROOT);
        for (YouPlayCategory category : YouPlayCategory.defaults()) {
            if (category.getName() != null
                    && category.getName().toLowerCase(Locale.ROOT).equals(normalized)) {
                return category.getId();
            }
        }
        return null;
    }

    @NonNull
    private List<PlaylistItem> currentContextItems() {
        switch (mode) {
            case SEARCH:
                return searchInfo != null ? searchInfo.getPlayableItems() : Collections.emptyList();
            case CHANNEL:
                return channelInfo != null ? channelInfo.getRecentVideos() : Collections.emptyList();
            case WATCH_LATER:
                return YouPlayWatchLaterStore.get(this).getAll();
            case LOCAL_PLAYLIST:
                return currentLocalPlaylistId != null
                        ? YouPlayLocalPlaylistStore.get(this).getItems(currentLocalPlaylistId)
                        : Collections.emptyList();
            default:
                return Collections.emptyList();
        }
    }

    @NonNull
    private String currentContextTitle() {
        switch (mode) {
            case SEARCH:
                return currentQuery != null ? "Búsqueda: " + currentQuery : "Resultados de búsqueda";
            case CHANNEL:
                return channelInfo != null && channelInfo.getChannelName() != null
                        ? channelInfo.getChannelName()
                        : "Canal";
            case WATCH_LATER:
                return getString(R.string.youplay_watch_later);
            case PLAYLIST_LIBRARY:
                return getString(R.string.youplay_playlists);
            case LOCAL_PLAYLIST:
                if (currentLocalPlaylistId != null) {
                    String name = playlistTitleFor(currentLocalPlaylistId);
                    if (name != null && !name.isEmpty()) return name;
                }
                return getString(R.string.youplay_playlists);
            default:
                return "Videos relacionados";
        }
    }

    /**
     * Matches by video id only. An item without an id is never found and returns -1.
     */
    private static int findItemIndex(@NonNull PlaylistItem target, @NonNull List<PlaylistItem> items) {
        String targetId = target.getVideoId();
        if (targetId == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            PlaylistItem current = items.get(i);
            if (current != null && targetId.equals(current.getVideoId())) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    private static PlaylistItem minimalPlaylistItemForVideo(@NonNull String videoId,
                                                            @Nullable String title) {
        // Goes through Gson so the keys must match PlaylistItem's serialized field names. The
        // title falls back to "Video".
        JsonObject minimal = new JsonObject();
        minimal.addProperty("video_id", videoId);
        minimal.addProperty("title", title != null ? title : "Video");
        minimal.addProperty("url", YouPlayDeepLinks.videoUrl(videoId));
        return new Gson().fromJson(minimal, PlaylistItem.class);
    }

    @NonNull
    private static PlaylistItem playlistItemFromVideoDetail(@NonNull YouPlayVideoDetail detail) {
        JsonObject json = new JsonObject();
        if (detail.getVideoId() != null) json.addProperty("video_id", detail.getVideoId());
        if (detail.getTitle() != null) json.addProperty("title", detail.getTitle());
        String rawUrl = detail.getUrl();
        // With no URL in the detail, a deep link is built from the video id.
        if (TextUtils.isEmpty(rawUrl) && detail.getVideoId() != null) {
            rawUrl = YouPlayDeepLinks.videoUrl(detail.getVideoId());
        }
        if (rawUrl != null) json.addProperty("url", rawUrl);
        if (detail.getThumbnail() != null) json.addProperty("thumbnail", detail.getThumbnail());
        // Duration and live flag are always written. Other fields are omitted when null so
        // PlaylistItem keeps its own defaults.
        json.addProperty("duration", detail.getDurationSec());
        json.addProperty("is_live", detail.isLive());
        YouPlayVideoDetail.Channel channel = detail.getChannel();
        if (channel != null) {
            if (channel.name != null) json.addProperty("channel_name", channel.name);
            if (channel.id != null) json.addProperty("channel_id", channel.id);
        }
        String avatar = detail.pickChannelAvatarUrl();
        if (!TextUtils.isEmpty(avatar)) json.addProperty("channel_thumbnail", avatar);
        return new Gson().fromJson(json, PlaylistItem.class);
    }

    private boolean isFocusedInTopGridRow() {
        if (recyclerVideos == null) return false;
        final View focused = recyclerVideos.findFocus();
        if (focused == null) return false;
        final RecyclerView.ViewHolder vh = recyclerVideos.findContainingViewHolder(focused);
        if (vh == null) return false;
        final int position = vh.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return false;
        final RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
        if (!(lm instanceof GridLayoutManager)) {
            return position == 0;
        }
        // The top row is positions below the span count. With 4 spans that is 0 to 3. A non-grid
        // layout treats only position 0 as the top.
        final int spanCount = ((GridLayoutManager) lm).getSpanCount();
        return spanCount > 0 && position < spanCount;
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // On home, pressing down from the feed would otherwise move focus into the page chrome. It
        // is steered to the next feed row and the event is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                && mode == Mode.HOME
                && recyclerVideos != null) {
            View focused = getCurrentFocus();
            View feedHost = recyclerVideos;
            if (focused != null && isViewDescendantOf(focused, feedHost)) {
                View chromeEntry = focused.focusSearch(View.FOCUS_DOWN);
                if (chromeEntry != null
                        && chromeEntry != focused
                        && isHomeChromeEntryFocusTarget(chromeEntry)) {
                    focusNextHomeFeedRowFrom(focused);
                    return true;
                }
            }
        }
        // On a channel, up from the first grid row goes back to the last focused channel header
        // control instead of the default search.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                && mode == Mode.CHANNEL
                && recyclerVideos != null) {
            View focused = getCurrentFocus();
            if (focused != null && isViewDescendantOf(focused, recyclerVideos)
                    && isFocusedInTopGridRow()) {
                View feedUp = resolveLastChannelChromeFocusTarget();
                if (feedUp != null) {
                    requestChannelChromeFocus(feedUp, true);
                    return true;
                }
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                && mode == Mode.HOME
                && shouldRestoreHomeChromeOnUp()) {
            View focused = getCurrentFocus();
            View feedUp = focused != null
                    ? resolveHomeChromeUpTarget(focused)
                    : resolveFeedUpFocusTarget();
            if (feedUp != null) {
                requestHomeChromeFocus(feedUp, true);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // A channel opened from search results returns to those results, dropping the channel
        // state and its image cache. Otherwise back goes home.
        if (mode == Mode.CHANNEL) {
            if (searchInfo != null && currentQuery != null) {
                mode = Mode.SEARCH;
                channelInfo = null;
                clearChannelHeaderImageCache();
                currentChannelHandle = null;
                setChannelHeaderBlockVisible(false);
                if (tvHeaderTitle != null) {
                    tvHeaderTitle.setText(
                            "Buscando: “" + currentQuery + "”"
                    );
                }
                if (searchInfo != null) applySearchResults(searchInfo);
            } else {
                showHome();
            }
            return;
        }
        if (mode == Mode.SEARCH) { showHome(); return; }
        if (mode == Mode.WATCH_LATER) { showHome(); return; }
        if (mode == Mode.LOCAL_PLAYLIST) { showPlaylistLibrary(); return; }
        if (mode == Mode.PLAYLIST_LIBRARY) { showHome(); return; }
        // Only reached in home mode, letting the platform close the activity.
        super.onBackPressed();
    }

    private void showLoading(boolean show) {
        boolean showSkeleton = show && searchSkeleton != null;
        if (skeletonChannels != null) skeletonChannels.setVisibility(mode == Mode.SEARCH ? View.VISIBLE : View.GONE);
        if (searchSkeleton != null) searchSkeleton.setVisibility(showSkeleton ? View.VISIBLE : View.GONE);
        // The full overlay appears only when there is no search skeleton view to show instead.
        if (loadingOverlay != null) loadingOverlay.setVisibility(show && !showSkeleton ? View.VISIBLE : View.GONE);
        if (recyclerVideos != null) {
            // While loading, the grid and its children cannot take focus, so the D-pad cannot land
            // on items being replaced. Afterwards the baseline focusability is restored.
            if (show) {
                recyclerVideos.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                recyclerVideos.setFocusable(false);
            } else {
                recyclerVideos.setFocusable(true);
                recyclerVideos.setDescendantFocusability(recyclerBaselineDescendantFocus);
            }
        }
    }

    private void showEmptyState(@NonNull String message) {
        if (emptyState != null) emptyState.setVisibility(View.VISIBLE);
        if (tvEmptyMsg != null) tvEmptyMsg.setText(message);
        if (recyclerVideos != null) recyclerVideos.setVisibility(View.GONE);
    }

    private void hideEmptyState() {
        if (emptyState != null) emptyState.setVisibility(View.GONE);
        if (recyclerVideos != null) recyclerVideos.setVisibility(View.VISIBLE);
    }

    private boolean isTvMode() {
        try {
            // A smallest width of 600 dp or more counts as TV layout. Any failure reading the
            // configuration yields false.
            return getResources().getConfiguration().smallestScreenWidthDp >= 600;
        } catch (Throwable t) { return false; }
    }

    private void toast(String msg, int len) { Toast.makeText(this, msg, len).show(); }
}
