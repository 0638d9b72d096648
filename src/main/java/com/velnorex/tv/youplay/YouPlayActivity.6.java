package com.velnorex.tv.youplay;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.velnorex.tv.R;
import com.velnorex.tv.Verificaciones;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.playlist.PlaylistItem;
import com.velnorex.tv.remote.RemoteCaster;
import com.velnorex.tv.remote.RemoteDiscovery;
import com.velnorex.tv.remote.RemoteTvScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class YouPlayActivity extends Verificaciones {

    public enum Mode { HOME, SEARCH, CHANNEL, WATCH_LATER, PLAYLIST_LIBRARY, LOCAL_PLAYLIST }

    private Mode mode = Mode.HOME;

    private YouPlayApi api;

    private YouPlayHomeAdapter homeAdapter;
    private YouPlayAdapter adapter;
    private YouPlayPlaylistListAdapter playlistListAdapter;
    /** Última playlist local mostrada (para refrescar al quitar/añadir items). */
    @Nullable private String currentLocalPlaylistId;

    @Nullable private YouPlaySearchInfo searchInfo;
    @Nullable private YouPlayChannelInfo channelInfo;
    @Nullable private String currentQuery;
    /** Handle del canal actual. */
    @Nullable private String currentChannelHandle;

    @Nullable private AppBarLayout appBarLayout;
    @Nullable private HorizontalScrollView chipsScroll;
    @Nullable private View continueCard;
    @Nullable private View emptyState;
    @Nullable private RecyclerView recyclerVideos;
    @Nullable private TextView tvHeaderTitle;
    @Nullable private View watchLaterEntry;

    /** Cache de CategoryInfo ya cargados, por id y página (ver {@link #cacheKeyFor}). */
    private final Map<String, YouPlayCategoryInfo> categoryCache = new HashMap<>();
    /** Resultado mergeado de {@link #loadLiveRowForHome()}; evita volver a pedir la red. */
    @Nullable private List<PlaylistItem> liveRowCache;
    /** Generación de las cargas asíncronas del home; se incrementa al recargar las categorías. */
    private int homeFeedGeneration = 0;
    /** Indica si las categorías del home cargadas son las del perfil kids. */
    private boolean homeCategoriesAreKidsMode = false;

    // ═════════════════════════════════════════════════════════════════════
    // Mis playlists (locales en este dispositivo)
    // ═════════════════════════════════════════════════════════════════════

    @Nullable private View playlistsEntry;
    @Nullable private TextView playlistsSubtitle;

    /**
     * The entry is hidden when there are no playlists, and the same happens if the store fails,
     * which counts as zero. TV focus is re-chained in both branches because visibility may have
     * changed.
     */
    private void refreshPlaylistsEntry() {
        if (playlistsEntry == null) return;
        int n;
        try {
            n = YouPlayLocalPlaylistStore.get(this).playlistCount();
        } catch (Throwable ignored) {
            n = 0;
        }
        if (n <= 0) {
            playlistsEntry.setVisibility(View.GONE);
            refreshHomeTvFocusChain();
            return;
        }
        playlistsEntry.setVisibility(View.VISIBLE);
        if (playlistsSubtitle != null) {
            if (n == 1) {
                playlistsSubtitle.setText("1 playlist · En este dispositivo");
            } else {
                playlistsSubtitle.setText(n + " playlists · En este dispositivo");
            }
        }
        refreshHomeTvFocusChain();
    }

    /**
     * Resets the search, channel and local-playlist state, so later menus stop offering "remove
     * from this playlist".
     */
    private void showPlaylistLibrary() {
        mode = Mode.PLAYLIST_LIBRARY;
        searchInfo = null;
        channelInfo = null;
        clearChannelHeaderImageCache();
        currentQuery = null;
        currentChannelHandle = null;
        currentLocalPlaylistId = null;
        if (tvHeaderTitle != null) {
            tvHeaderTitle.setText(getString(R.string.youplay_playlists));
        }
        if (chipsScroll != null) {
            chipsScroll.setVisibility(View.GONE);
        }
        setChannelHeaderBlockVisible(false);
        hideSearchChannelsRail();
        if (continueCard != null) {
            continueCard.setVisibility(View.GONE);
        }
        if (watchLaterEntry != null) {
            watchLaterEntry.setVisibility(View.GONE);
        }
        if (playlistsEntry != null) {
            playlistsEntry.setVisibility(View.GONE);
        }
        switchToPlaylistLibrary();
        hideEmptyState();
        List<YouPlayLocalPlaylist> items = YouPlayLocalPlaylistStore.get(this).listPlaylists();
        if (playlistListAdapter != null) {
            playlistListAdapter.setPlaylists(items, true);
        }
        configureRecyclerTvFocusBehavior();
        if (recyclerVideos != null) recyclerVideos.scrollToPosition(0);
        if (appBarLayout != null) appBarLayout.setExpanded(true, false);
    }

    /**
     * An unknown or deleted id falls back to the library.
     */
    private void showLocalPlaylist(@NonNull String playlistId) {
        YouPlayLocalPlaylist playlist = YouPlayLocalPlaylistStore.get(this).getById(playlistId);
        if (playlist == null) {
            showPlaylistLibrary();
            return;
        }
        mode = Mode.LOCAL_PLAYLIST;
        currentLocalPlaylistId = playlistId;
        searchInfo = null;
        channelInfo = null;
        clearChannelHeaderImageCache();
        currentQuery = null;
        currentChannelHandle = null;
        if (tvHeaderTitle != null) {
            tvHeaderTitle.setText(playlist.name);
        }
        if (chipsScroll != null) {
            chipsScroll.setVisibility(View.GONE);
        }
        setChannelHeaderBlockVisible(false);
        hideSearchChannelsRail();
        if (continueCard != null) continueCard.setVisibility(View.GONE);
        if (watchLaterEntry != null) watchLaterEntry.setVisibility(View.GONE);
        if (playlistsEntry != null) playlistsEntry.setVisibility(View.GONE);
        switchToGrid();
        List<PlaylistItem> items = YouPlayLocalPlaylistStore.get(this).getItems(playlistId);
        // The adapter is also cleared, so items from an earlier list do not stay visible under the
        // empty state.
        if (items.isEmpty()) {
            showEmptyState(getString(R.string.youplay_playlists_empty));
            if (adapter != null) adapter.submitList(new ArrayList<>());
            return;
        }
        hideEmptyState();
        if (adapter != null) {
            adapter.submitList(items);
        }
        if (recyclerVideos != null) recyclerVideos.scrollToPosition(0);
        if (appBarLayout != null) appBarLayout.setExpanded(true, false);
    }

    private void showPlaylistManageDialog(@NonNull YouPlayLocalPlaylist playlist) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(playlist.name)
                .setItems(new CharSequence[]{"Renombrar", "Eliminar playlist"}, (d, which) -> {
                    if (which == 0) showRenamePlaylistDialog(playlist);
                    else confirmDeletePlaylist(playlist);
                })
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    private void showRenamePlaylistDialog(@NonNull YouPlayLocalPlaylist playlist) {
        final EditText input = new EditText(this);
        input.setText(playlist.name);
        input.setSelection(playlist.name.length());
        input.setHint(getString(R.string.youplay_playlist_name_hint));
        input.setSingleLine(true);
        // 24dp converted to pixels. At density 2.0 this is 48 px at the sides and 24 px at top and
        // bottom.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad / 2, pad, pad / 2);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Renombrar playlist")
                .setView(input)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.youplay_playlist_create_confirm, (d, w) -> {
                    String name = input.getText().toString();
                    // A name that is only whitespace is rejected. A valid name is stored trimmed.
                    if (TextUtils.isEmpty(name.trim())) {
                        toast(getString(R.string.youplay_playlist_name_required),
                                android.widget.Toast.LENGTH_SHORT);
                        return;
                    }
                    if (YouPlayLocalPlaylistStore.get(this).rename(playlist.id, name.trim())) {
                        toast(getString(R.string.youplay_playlist_renamed),
                                android.widget.Toast.LENGTH_SHORT);
                        refreshPlaylistsEntry();
                        // The header is updated only if the renamed playlist is the one on screen.
                        if (mode == Mode.LOCAL_PLAYLIST && playlist.id.equals(currentLocalPlaylistId)
                                && tvHeaderTitle != null) {
                            tvHeaderTitle.setText(name.trim());
                        }
                        if (mode == Mode.PLAYLIST_LIBRARY) showPlaylistLibrary();
                    }
                })
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    private void confirmDeletePlaylist(@NonNull YouPlayLocalPlaylist playlist) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Eliminar playlist")
                .setMessage("¿Eliminar \"" + playlist.name + "\"?\nLos videos no se borran del dispositivo.")
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton("Eliminar", (d, w) -> {
                    YouPlayLocalPlaylistStore.get(this).delete(playlist.id);
                    toast(getString(R.string.youplay_playlist_deleted),
                            android.widget.Toast.LENGTH_SHORT);
                    refreshPlaylistsEntry();
                    // If the deleted playlist is the one being viewed, the screen returns to the
                    // library. If the library is open, it is rebuilt.
                    if (mode == Mode.LOCAL_PLAYLIST && playlist.id.equals(currentLocalPlaylistId)) {
                        showPlaylistLibrary();
                    } else if (mode == Mode.PLAYLIST_LIBRARY) {
                        showPlaylistLibrary();
                    }
                })
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /**
     * Labels and actions are parallel lists: each label must be added together with its action, or
     * the click index runs the wrong action.
     */
    private void showVideoContextMenu(@NonNull PlaylistItem item) {
        // Items that cannot be played get no menu at all.
        if (!item.isPlayable()) return;
        String watchLabel = YouPlayWatchLaterStore.get(this).contains(item.getVideoId())
                ? getString(R.string.youplay_watch_later_remove)
                : getString(R.string.youplay_watch_later_add);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(watchLabel);
        actions.add(() -> {
            toggleWatchLater(item);
            if (mode == Mode.WATCH_LATER) showWatchLater();
        });
        labels.add(getString(R.string.youplay_add_to_playlist));
        actions.add(() -> YouPlayPlaylistSheets.showAddToPlaylist(this, item, () -> {
            refreshPlaylistsEntry();
            if (mode == Mode.LOCAL_PLAYLIST && currentLocalPlaylistId != null) {
                showLocalPlaylist(currentLocalPlaylistId);
            }
        }));
        if (mode == Mode.LOCAL_PLAYLIST && currentLocalPlaylistId != null) {
            // The id is copied now, so the action removes from the playlist shown when the menu
            // opened.
            final String pid = currentLocalPlaylistId;
            labels.add("Quitar de esta playlist");
            actions.add(() -> {
                YouPlayLocalPlaylistStore.get(this).removeItem(pid, item.getVideoId());
                toast(getString(R.string.youplay_playlist_item_removed,
                                playlistTitleFor(pid)),
                        android.widget.Toast.LENGTH_SHORT);
                refreshPlaylistsEntry();
                showLocalPlaylist(pid);
            });
        }
        // Enviar este video a una TV descubierta: solo fuera del modo TV
        // y si hay al menos una TV descubierta.
        try {
            // Casting is offered only outside TV mode, and only when at least one TV is known. Any
            // failure in detection or scanning just leaves the option out.
            if (!TvDetection.isTvMode(this)
                    && RemoteTvScanner.get().hasTvs()) {
                final java.util.List<com.velnorex.tv.remote.RemoteDiscovery.Tv>
                        tvs = RemoteTvScanner.get().currentTvs();
                if (tvs != null && !tvs.isEmpty()) {
                    labels.add("\uD83D\uDCFA Reproducir en el televisor");
                    // The TV list is the one captured when the menu was built.
                    actions.add(() -> castItemToTv(item, tvs));
                }
            }
        } catch (Throwable ignored) {}
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(item.getTitle() != null ? item.getTitle() : "")
                .setItems(labels.toArray(new CharSequence[0]), (d, which) -> {
                    // Out-of-range indexes are ignored.
                    if (which >= 0 && which < actions.size()) actions.get(which).run();
                })
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /**
     * Returns "" for a null id or a playlist that no longer exists.
     */
    @NonNull
    private String playlistTitleFor(@Nullable String playlistId) {
        if (playlistId == null) return "";
        YouPlayLocalPlaylist playlist = YouPlayLocalPlaylistStore.get(this).getById(playlistId);
        return playlist != null ? playlist.name : "";
    }

    /** Envía un único item a una TV; con varias TVs pregunta a cuál. */
    private void castItemToTv(@NonNull PlaylistItem item,
            @NonNull java.util.List<com.velnorex.tv.remote.RemoteDiscovery.Tv> tvs) {
        if (tvs.isEmpty()) return;
        // With a single TV the item is sent without asking.
        if (tvs.size() == 1) {
            sendCastToTv(item, tvs.get(0));
            return;
        }
        CharSequence[] names = new CharSequence[tvs.size()];
        for (int i = 0; i < tvs.size(); i++) {
            names[i] = "\uD83D\uDCFA " + tvs.get(i).name;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Reproducir en…")
                .setItems(names, (d, which) -> {
                    if (which >= 0 && which < tvs.size()) {
                        sendCastToTv(item, tvs.get(which));
                    }
                })
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    private void sendCastToTv(@NonNull PlaylistItem item,
            @NonNull com.velnorex.tv.remote.RemoteDiscovery.Tv tv) {
        try {
            // Even one item is sent as a JSON list.
            java.util.List<PlaylistItem> single = new java.util.ArrayList<>();
            single.add(item);
            String json = new Gson().toJson(single);
            RemoteCaster.castYouPlay(
                    tv, json, 0, item.getTitle(),
                    null,
                    null,
                    1,
                    false);
            toast(getString(R.string.remote_playing_on, tv.name),
                    android.widget.Toast.LENGTH_SHORT);
        } catch (Throwable t) {
            toast("No se pudo enviar a la TV.", android.widget.Toast.LENGTH_SHORT);
        }
    }

    private void toggleWatchLater(@NonNull PlaylistItem item) {
        if (!item.isPlayable()) {
            toast("Este contenido no se puede guardar", android.widget.Toast.LENGTH_SHORT);
            return;
        }
        // toggle returns true when the item was added and false when it was removed.
        boolean added = YouPlayWatchLaterStore.get(this).toggle(item);
        toast(getString(added
                        ? R.string.youplay_watch_later_saved
                        : R.string.youplay_watch_later_removed),
                android.widget.Toast.LENGTH_SHORT);
        refreshWatchLaterEntry();
    }

    /**
     * Rounds down to whole seconds. Hours appear only when nonzero: 3,725,000 ms gives "1:02:05",
     * and 65,000 ms gives "1:05".
     */
    private static String formatTimeMs(long ms) {
        long totalSec = ms / 1000L;
        long h = totalSec / 3600L;
        long m = (totalSec % 3600L) / 60L;
        long s = totalSec % 60L;
        if (h > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    private void loadThumbnail(@NonNull ImageView target, @Nullable String url) {
        YouPlayThumbnailUrls.loadCenterCrop(this, target, url,
                R.drawable.bg_playlist_thumbnail);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Cargas de red
    // ═════════════════════════════════════════════════════════════════════

    private void loadCategories() {
        reloadHomeFeedCategories(isKidsProfileActive());
    }

    private void reloadHomeFeedCategories(boolean kidsMode) {
        if (homeAdapter == null) return;
        hideEmptyState();
        // Bumped before the cache is cleared, so every callback still in flight sees a stale
        // generation and drops its result.
        homeFeedGeneration++;
        homeCategoriesAreKidsMode = kidsMode;
        // No reutilizar ninguna carga previa.
        categoryCache.clear();
        liveRowCache = null;
        List<YouPlayCategory> categories = kidsMode
                ? YouPlayCategory.kidsDefaults()
                : YouPlayCategory.defaults();
        homeAdapter.setCategories(categories, !kidsMode);
    }

    /**
     * Live results count only while HOME shows the same generation that started the load.
     */
    private boolean isLiveRowResultValid(int generation) {
        return mode == Mode.HOME && generation == homeFeedGeneration;
    }

    /** Fila "En vivo" en home — busca varios términos y mezcla resultados live. */
    private void loadLiveRowForHome() {
        // The live row is never loaded for a kids profile.
        if (homeAdapter == null || isKidsProfileActive()) return;
        int generation = homeFeedGeneration;
        // The cache serves only the current generation while in HOME; otherwise all queries run
        // again.
        if (liveRowCache != null && isLiveRowResultValid(generation)) {
            homeAdapter.setLiveItems(liveRowCache);
            return;
        }
        String[] queries = HOME_LIVE_SEARCH_QUERIES;
        // Insertion order is kept, so earlier queries place their items ahead of later ones.
        final Map<String, PlaylistItem> merged = new LinkedHashMap<>();
        // One-element arrays let the callbacks change these values. The row is published only once
        // every query has answered, whether it succeeded or failed.
        final int[] pending = new int[] { queries.length };
        final boolean[] anyOk = new boolean[] { false };
        for (String q : queries) {
            api.searchAsync(q, "live", 1, 12, result -> runOnUiThread(() -> {
                // Callbacks from an older generation, or arriving after leaving HOME, return
                // before counting down, so that batch never publishes. Failed searches still count
                // down below.
                if (!isLiveRowResultValid(generation)) return;
                if (result.success && result.info != null) {
                    anyOk[0] = true;
                    mergeLiveRowItems(merged, result.info.getPlayableItems());
                }
                pending[0]--;
                if (pending[0] == 0) {
                    publishLiveRowResults(merged, anyOk[0], generation);
                }
            }));
        }
    }

    private static void mergeLiveRowItems(@NonNull Map<String, PlaylistItem> dest,
                                          @NonNull List<PlaylistItem> items) {
        for (PlaylistItem it : items) {
            if (it == null) continue;
            String key = it.getVideoId();
            if (TextUtils.isEmpty(key)) key = it.getUrl();
            if (TextUtils.isEmpty(key)) continue;
            // The first occurrence of a key wins. Key is the video id, else the URL; items with
            // neither are dropped.
            dest.putIfAbsent(key, it);
        }
    }

    /**
     * Items marked live are listed first. The others are used only when none is live. The list is
     * capped at 48.
     */
    private void publishLiveRowResults(@NonNull Map<String, PlaylistItem> merged,
                                       boolean anyOk, int generation) {
        if (!isLiveRowResultValid(generation) || homeAdapter == null) return;
        List<PlaylistItem> live = new ArrayList<>();
        List<PlaylistItem> fallback = new ArrayList<>();
        for (PlaylistItem it : merged.values()) {
            if (it.isLive()) live.add(it);
            else fallback.add(it);
        }
        // Si ninguno está marcado "live", usar el resto.
        if (live.isEmpty()) live.addAll(fallback);
        if (live.size() > 48) live = new ArrayList<>(live.subList(0, 48));
        // An empty result sets an error only when every query failed. If some query succeeded with
        // nothing usable, the row is left as is and nothing is cached, so the next call searches
        // again.
        if (live.isEmpty()) {
            if (!anyOk && homeAdapter != null) {
                homeAdapter.setLiveError();
            }
            return;
        }
        // Cached only when non-empty, and reused only while the generation still matches.
        liveRowCache = live;
        homeAdapter.setLiveItems(live);
    }

    /**
     * The position may now hold a different category after the categories were reloaded, so the id
     * must match too.
     */
    private boolean isCategoryRowResultValid(int rowPosition, @Nullable String id,
                                             int generation) {
        if (mode != Mode.HOME || generation != homeFeedGeneration) return false;
        if (id == null || id.isEmpty()) return false;
        if (homeAdapter == null) return false;
        YouPlayCategory current = homeAdapter.getCategoryAt(rowPosition);
        return current != null && id.equals(current.getId());
    }

    /**
     * Any failure reading the profile counts as not kids.
     */
    private boolean isKidsProfileActive() {
        try {
            YouPlayProfile profile = new YouPlayProfileStore(this).getActiveProfile();
            return profile != null && profile.isKids();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void makeEmptyStateRetry(@NonNull Runnable retry) {
        if (emptyState == null) return;
        emptyState.setClickable(true);
        emptyState.setFocusable(true);
        // The listener removes itself before running, so repeated clicks trigger at most one
        // retry. Exceptions from the retry are swallowed.
        emptyState.setOnClickListener(v -> {
            // Un solo disparo.
            emptyState.setOnClickListener(null);
            try { retry.run(); } catch (Throwable ignored) { }
        });
    }

    private void loadMoreForCategoryRow(int rowPosition, @NonNull YouPlayCategory cat, int nextPage) {
        if (homeAdapter == null) return;
        // Captured before the request. The result is applied only if HOME is still showing this
        // generation.
        final int gen = homeFeedGeneration;
        final String id = cat.getId();
        // A category without an id cannot be paged, so an empty append is sent right away.
        if (id == null || id.isEmpty()) {
            homeAdapter.appendCategoryItems(rowPosition,
                    Collections.emptyList(), false);
            return;
        }
        final String cacheKey = cacheKeyFor(id, nextPage);
        String videosUrl = cat.getVideosUrl();
        if (TextUtils.isEmpty(videosUrl)) {
            api.categoryAsync(id, nextPage, 15, result -> runOnUiThread(
                    () -> applyCategoryMore(rowPosition, gen, cacheKey, result)));
        } else {
            api.categoryByUrlAsync(videosUrl, nextPage, 15, result -> runOnUiThread(
                    () -> applyCategoryMore(rowPosition, gen, cacheKey, result)));
        }
    }

    private void applyCategoryMore(int rowPosition, int gen,
                                   @NonNull String cacheKey,
                                   @NonNull YouPlayApi.CategoryResult result) {
        // Stale or off-HOME results are dropped and are not cached.
        if (mode != Mode.HOME || gen != homeFeedGeneration || homeAdapter == null) return;
        if (result.success && result.info != null) {
            categoryCache.put(cacheKey, result.info);
            List<PlaylistItem> items = result.info.getItems();
            // The third argument is true only when a successful page came back empty. Failures
            // pass false.
            homeAdapter.appendCategoryItems(rowPosition, items, items.isEmpty());
        } else {
            homeAdapter.appendCategoryItems(rowPosition,
                    Collections.emptyList(), false);
        }
    }

    /** Carga una sola row del home; reutiliza la caché por id+página si sigue siendo válida. */
    private void loadCategoryForRow(int rowPosition, @NonNull YouPlayCategory cat) {
        final int gen = homeFeedGeneration;
        final String id = cat.getId();
        // A category without an id cannot be requested, so the row is marked as failed instead.
        if (id == null || id.isEmpty()) {
            YouPlayHomeAdapter localAdapter = homeAdapter;
            if (localAdapter != null) localAdapter.setCategoryError(rowPosition);
            return;
        }
        final int page = cat.getPage();
        String cacheKey = cacheKeyFor(id, page);
        YouPlayCategoryInfo cached = categoryCache.get(cacheKey);
        // A cached page is reused only if this row still shows the same category id in the current
        // generation. Otherwise it is fetched again, 15 items per request.
        if (cached != null && isCategoryRowResultValid(rowPosition, id, gen)) {
            applyCategoryRowResult(rowPosition, cat, gen, cached);
            return;
        }
        String videosUrl = cat.getVideosUrl();
        if (TextUtils.isEmpty(videosUrl)) {
            api.categoryAsync(id, page, 15, result -> runOnUiThread(
                    () -> handleCategoryRowResult(rowPosition, cat, gen, result)));
        } else {
            api.categoryByUrlAsync(videosUrl, page, 15, result -> runOnUiThread(
                    () -> handleCategoryRowResult(rowPosition, cat, gen, result)));
        }
    }

    /**
     * Page 1 or below uses the bare id; later pages get a suffix. For example, ("news", 3) gives
     * "news#p3", while ("news", 1) gives "news".
     */
    @NonNull
    private static String cacheKeyFor(@NonNull String id, int page) {
        return page > 1 ? id + "#p" + page : id;
    }

}
