/*
 * Runs a single-activity browsing shell that shows a home feed of rows, search results, channel
 * pages, the watch-later list and on-device playlists, all inside one RecyclerView whose layout
 * manager and adapter are swapped whenever `mode` changes. Startup first checks for an active
 * profile, then waits for an auth token, builds the API client, and lets `startYouPlayFlow` pick a
 * screen from the intent extras. Network responses come back through `runOnUiThread`, and the
 * generation counters `searchGeneration` and `homeFeedGeneration` let each callback drop results
 * that belong to an earlier screen. D-pad navigation for TV is built from key listeners and
 * explicit next-focus ids that link the top bar, the home entry cards, the channel header and the
 * grid. Before the player opens, a browse anchor (focused video, feed row, scroll state) is
 * captured; `onResume` restores it when the activity is brought back with the suppress-playback
 * extra.
 */
package com.velnorex.tv.youplay;

import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.velnorex.tv.R;
import com.velnorex.tv.Verificaciones;
import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonObject;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.remote.RemoteCaster;
import com.velnorex.tv.remote.RemoteDiscovery;
import com.velnorex.tv.remote.RemoteTvScanner;
import com.velnorex.tv.runtime.StructuredEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Every view field may be null if the layout lacks that id, so each use is guarded. Every `api`
 * callback in this class hops back to the main thread before it touches a field, so the shared
 * state below is only read and written on that thread.
 */
public final class YouPlayActivity extends Verificaciones {
    private static final String TAG = "YouPlayActivity";

    /** Pantallas del shell; el modo se registra de forma explícita en cada transición. */
    public enum Mode { HOME, SEARCH, CHANNEL, WATCH_LATER, PLAYLIST_LIBRARY, LOCAL_PLAYLIST }
    /**
     * When this extra is true, the next `startYouPlayFlow` or `onResume` skips reopening the
     * active player, and `onResume` then restores the saved browse anchor. The extra is removed as
     * soon as it is read, so it takes effect only once.
     */
    public static final String EXTRA_SUPPRESS_ACTIVE_PLAYBACK = "youplay.suppress_active_playback";

    /**
     * Page size for search, channel and deep-link category requests. Home category rows ask for 15
     * items per page instead.
     */
    private static final int PER_PAGE = 20;
    /**
     * `prefetchIfNeeded` requests the next page when the number of items after the last visible
     * position is at most this value. With 40 items and last visible position 34 the gap is 6, so
     * a page is loaded; at position 33 the gap is 7 and nothing happens.
     */
    private static final int PREFETCH_THRESHOLD = 6;
    private static final String SEARCH_TYPE_PLAYABLE = "video,live";
    private static final String SEARCH_TYPE_LIVE = "live";
    private static final String SEARCH_TYPE_CHANNELS = "channel";

    /**
     * Debounced typing searches ignore trimmed text shorter than two characters. Each keystroke
     * cancels the pending run and schedules a new one 400 ms later, so only a pause in typing
     * fires a request.
     */
    private static final int LIVE_SEARCH_MIN_LEN = 2;
    private static final long LIVE_SEARCH_DEBOUNCE_MS = 400;

    public static final String EXTRA_CHANNEL_HANDLE = "youplay.channel_handle";
    /**
     * The channel half of a search asks for up to 100 results on page 1, while the video half uses
     * PER_PAGE.
     */
    private static final int CHANNEL_SEARCH_PER_PAGE = 100;

    /**
     * Cap on the merged home live row. Each of the 19 queries below returns up to 12 items, so up
     * to 228 raw results are deduplicated and then cut to at most 48.
     */
    private static final int LIVE_ROW_MAX_ITEMS = 48;
    /**
     * Grid column counts chosen by `isTvMode()`, which treats a smallest screen width of 600 dp or
     * more as TV.
     */
    private static final int GRID_COLS_TV = 3;
    private static final int GRID_COLS_PHONE = 2;
    private static final int LIVE_ROW_PER_QUERY = 12;
    /**
     * Each query is sent in parallel with search type "live"; results are merged in this array
     * order, and the first item seen for a given video id or URL wins.
     */
    private static final String[] HOME_LIVE_SEARCH_QUERIES = {
            "caso cerrado en vivo",
            "c5n en vivo",
            "tn en vivo",
            "cronica tv en vivo",
            "a24 en vivo",
            "telefe noticias en vivo",
            "america tv en vivo",
            "tyc sports en vivo",
            "espn en vivo",
            "la nacion mas en vivo",
            "deportes en vivo",
            "luzu tv",
            "un poco de ruido",
            "gelatina",
            "olga",
            "universo tv",
            "azz",
            "carnaval stream",
            "en vivo",
    };
    public static final String EXTRA_INITIAL_QUERY = "youplay.query";
    /**
     * Extras consumed by `handleCastPlay`: a Gson JSON array of PlaylistItem, a start index and a
     * title. The sk/sv/pg/hn values are passed on to `launchWithSource` only when both sk and sv
     * are non-empty; pg defaults to 1 and hn to true.
     */
    public static final String EXTRA_CAST_ITEMS_JSON = "youplay.cast.items";
    public static final String EXTRA_CAST_INDEX = "youplay.cast.idx";
    public static final String EXTRA_CAST_TITLE = "youplay.cast.title";
    public static final String EXTRA_CAST_SK = "youplay.cast.sk";
    public static final String EXTRA_CAST_SV = "youplay.cast.sv";
    public static final String EXTRA_CAST_PG = "youplay.cast.pg";
    public static final String EXTRA_CAST_HN = "youplay.cast.hn";

    /**
     * Each chip fills the search field with its label and runs `triggerSearch` at once, bypassing
     * the typing debounce.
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
            "Trap"
    );

    private View loadingOverlay;
    private EditText etSearch;
    private YouPlayAdapter adapter;
    private YouPlayApi api;
    private AppBarLayout appBarLayout;

    private View btnSearch;
    private ImageView btnBack;
    private LinearLayout chipsContainer;
    private HorizontalScrollView chipsScroll;

    private View topBar;
    private View channelDetails;
    private View channelHeader;
    private ImageView channelBanner;
    private ImageView channelAvatar;
    private TextView channelTitle;
    private TextView channelSubtitle;
    private TextView channelDescription;
    private TextView channelSubscribeBtn;

    private View searchSkeleton;
    private View skeletonChannels;
    private TextView tvEmptyMsg;

    private View emptyState;
    private View watchLaterEntry;
    private View watchLaterBody;
    private TextView watchLaterSubtitle;

    /** Entry card hacia la librería de playlists. */
    private View playlistsEntry;
    private View playlistsBody;
    private TextView playlistsSubtitle;
    private YouPlayPlaylistListAdapter playlistListAdapter;

    private View searchChannelsBlock;
    private RecyclerView searchChannelsRecycler;

    private YouPlayChannelCircleAdapter searchChannelsAdapter;
    private AnimatorSet liveRingAnimator;

    private RecyclerView recyclerVideos;
    private TextView tvHeaderTitle;
    private View continueCard;
    private ImageView continueThumb;
    private TextView continueTitle;
    private TextView continueSubtitle;
    private ImageView continuePlayBtn;
    private View continueBody;
    private View continueDismiss;

    /**
     * The single pending debounced search. It is cancelled by each new keystroke, by
     * `triggerSearch`, `showHome`, `onStop` and `onDestroy`, so at most one is ever queued.
     */
    private Runnable pendingLiveSearch;
    private final Handler searchDebounce = new Handler(Looper.getMainLooper());
    /**
     * The trimmed query shown in SEARCH mode. It survives a visit to a channel opened from the
     * results, so `handleBack` can return to them; the debounced runnable compares against it to
     * skip rerunning the same query.
     */
    private String currentQuery;
    /**
     * Lets only one page request run at a time from `prefetchIfNeeded`. It is cleared when a page
     * response arrives and when a fresh search or channel load lands.
     */
    private volatile boolean isLoadingNextPage = false;
    private String currentChannelHandle;
    private String currentLocalPlaylistId;
    /**
     * The channel currently shown; later pages are folded into it with `appendPage`. It is null
     * outside CHANNEL mode and until the first channel response arrives.
     */
    private YouPlayChannelInfo channelInfo;
    /**
     * Independent copies of the last banner and avatar drawables, plus the normalized URL each
     * belongs to. They are reapplied when Glide clears an image view or the app bar expands, and
     * they are wiped on every mode or channel change.
     */
    private Drawable cachedChannelAvatarDrawable;
    private String cachedChannelAvatarDrawableUrl;
    private Drawable cachedChannelBannerDrawable;
    private String cachedChannelBannerDrawableUrl;
    private String channelHeaderBannerUrl;
    private String channelHeaderAvatarUrl;
    private YouPlaySearchInfo searchInfo;

    private SearchShimmerDrawable searchShimmer;
    private YouPlayHomeAdapter homeAdapter;
    private YouPlayImmersiveChrome.Controller immersiveChrome;

    /**
     * Merged live-row result for the current home feed generation; it is set to null on every feed
     * reload so the next request refetches.
     */
    private List<PlaylistItem> liveRowCache;
    /**
     * Category pages keyed by `cacheKeyFor(id, page)`; cleared on every home feed reload.
     */
    private final Map<String, YouPlayCategoryInfo> categoryCache = new HashMap<>();

    private Mode mode = Mode.HOME;                          // pantalla actual
    /**
     * Incremented by each search and each category deep link. Responses captured with an older
     * value are dropped, so a slow earlier search can never overwrite a newer one.
     */
    private int searchGeneration = 0;
    /**
     * Browse anchor captured just before the player opens and consumed once by
     * `restoreBrowseAnchorAfterPlayer`. It is also written to and read from the saved-instance
     * bundle so it survives activity recreation.
     */
    private boolean pendingBrowseRestore;
    private String pendingFocusVideoId;
    private boolean pendingFocusWasContinueCard;
    private Parcelable pendingRecyclerScrollState;
    /**
     * Posted focus runnables are kept so a new request can cancel an earlier one that has not yet
     * run, leaving one pending attempt of each kind.
     */
    private Runnable pendingFocusFirstFeedRunnable;
    private Runnable pendingFocusFirstGridRunnable;
    /**
     * Incremented by every home feed reload; row and live-row responses tagged with another value
     * are discarded.
     */
    private int homeFeedGeneration = 0;
    /**
     * Adapter position of the home row that last held focus, or -1 when focus is not in the feed.
     * The global focus listener compares against it to tell downward moves.
     */
    private int lastHomeFeedFocusRow = -1;
    private int pendingHomeFeedFocusRow = -1;
    /** ViewGroup.FOCUS_AFTER_DESCENDANTS */
    private int recyclerBaselineDescendantFocus = ViewGroup.FOCUS_AFTER_DESCENDANTS;

    /**
     * Subscription state lives only in this field; `renderChannelHeader` resets it to false for
     * every channel shown.
     */
    private boolean channelSubscribed = false;
    /**
     * Records whether the loaded home rows are the kids set, so `showHome` and
     * `refreshProfileChip` reload them only when the active profile's kind changes.
     */
    private boolean homeCategoriesAreKidsMode = false;
    private TextView channelLiveSectionTitle;
    private TextView channelLiveBadge;
    private View channelLiveRing;
    private TextView channelPlayAllBtn;
    private boolean suppressActivePlaybackResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sin perfil activo se pasa primero por la selección de perfil, reenviando los extras.
        try {
            // With no active profile, the profile screen is opened with the incoming extras
            // bundled under one key. `FLAG_ACTIVITY_NO_HISTORY` keeps it off the back stack, and
            // this activity finishes so nothing below runs. Any exception from the profile store
            // is logged and startup continues without a profile.
            if (new YouPlayProfileStore(this).getActiveProfile() == null) {
                Intent gate = new Intent(this, YouPlayProfileActivity.class);
                Intent entryIntent = getIntent();
                if (entryIntent != null && entryIntent.getExtras() != null) {
                    gate.putExtra("youplay.profile.forward_extras", entryIntent.getExtras());
                }
                gate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(gate);
                finish();
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "profile gate failed, continuando sin profile: " + t.getMessage());
        }

        setContentView(R.layout.activity_youplay);
        // Read here rather than in `onRestoreInstanceState` because `startYouPlayFlow`, which runs
        // later, needs to know whether a restored anchor is coming before it decides to rebuild
        // home.
        if (savedInstanceState != null) {
            hadBrowseRestoreInSavedState = savedInstanceState.getBoolean(STATE_BROWSE_RESTORE, false);
        }

        // Order matters: `bindViews` must run first because `setupAdapter` attaches a scroll
        // listener to `recyclerVideos` without a null check, and `setupSearch` reads the search
        // field that `bindViews` looks up.
        bindViews();
        setupAdapter();
        setupChips();
        setupSearch();

        // Auth gate: obtener el token antes de crear el cliente de la API.
        if (loadingOverlay != null) loadingOverlay.setVisibility(View.VISIBLE);
        // `api` stays null until `onReady`. Every loader that checks `api` returns early before
        // then, which is why the screen flow only starts inside this callback. Both branches bail
        // out if the activity is already finishing.
        YouPlayCdnAuth.ensureToken(this, new YouPlayCdnAuth.Callback() {
            @Override public void onReady(String token) {
                if (isFinishing()) return;
                if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
                // The API client gets the token-bearing HTTP client and an executor that runs each
                // background task through `AppExecutors.io`.
                api = new YouPlayApi(YouPlayCdnAuth.apiClient(token),
                        bg -> AppExecutors.io(bg));
                startYouPlayFlow();
            }
            @Override public void onFailed() {
                if (isFinishing()) return;
                if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
                Toast.makeText(YouPlayActivity.this,
                        R.string.youplay_auth_init_failed, Toast.LENGTH_LONG).show();
                // Without a token the activity cannot load anything, so it shows the failure toast
                // and closes.
                finish();
            }
        });
    }

    /**
     * Picks the first screen in a fixed priority: suppressed resume, cast extras, video id,
     * category, channel handle, initial query, active background playback, then home. Each branch
     * returns, so only one of them runs.
     */
    private void startYouPlayFlow() {
        consumeReturnFromPlayerFlag();
        // When returning from the player, a recreated activity that saved a browse anchor skips
        // `showHome` so the restored mode and position are not replaced by a fresh home.
        if (suppressActivePlaybackResume) {
            if (!hadBrowseRestoreInSavedState) {
                showHome();
            }
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (handleCastPlay(intent)) {
                return;
            }
            // Deep link por video: abrir el player fullscreen.
            String videoId = intent.getStringExtra("youplay.video_id");
            if (!TextUtils.isEmpty(videoId)) {
                openVideoFromDeepLink(videoId);
                return;
            }
            String categoryId = intent.getStringExtra("youplay.category_id");
            if (!TextUtils.isEmpty(categoryId)) {
                openCategoryFromDeepLink(categoryId);
                return;
            }
            String channelHandle = intent.getStringExtra(EXTRA_CHANNEL_HANDLE);
            if (!TextUtils.isEmpty(channelHandle)) {
                loadChannel(channelHandle);
                return;
            }
            String initialQuery = intent.getStringExtra(EXTRA_INITIAL_QUERY);
            if (!TextUtils.isEmpty(initialQuery)) {
                if (etSearch != null) etSearch.setText(initialQuery);
                triggerSearch(initialQuery);
                return;
            }
        }
        if (openActivePlaybackIfAny()) {
            return;
        }
        showHome();
    }

    /**
     * Returns true only after it has relaunched the player, so callers must stop building their
     * own screen in that case.
     */
    private boolean openActivePlaybackIfAny() {
        if (suppressActivePlaybackResume) {
            return false;
        }
        if (!YouPlayPlaybackBridge.isPlaybackActive()) {
            return false;
        }
        YouPlayPlayerActivity.startPlayerFromBackground(this);
        return true;
    }

    private void consumeReturnFromPlayerFlag() {
        Intent intent = getIntent();
        if (intent == null) return;
        // Removing the extra after reading it makes the suppression one-shot, even though
        // `getIntent()` keeps returning the same intent on later calls.
        if (intent.getBooleanExtra(EXTRA_SUPPRESS_ACTIVE_PLAYBACK, false)) {
            intent.removeExtra(EXTRA_SUPPRESS_ACTIVE_PLAYBACK);
            suppressActivePlaybackResume = true;
        }
    }

    /**
     * Resolves a single video id into a one-item queue. A failed or non-ok detail response falls
     * back to a minimal item whose URL is built from the id; only if that URL is still empty does
     * it show a toast and go home instead of the player.
     */
    private void openVideoFromDeepLink(@NonNull String videoId) {
        if (api == null) return;
        showLoading(true);
        api.videoDetailAsync(videoId, result -> runOnUiThread(() -> {
            showLoading(false);
            PlaylistItem item;
            if (result.success && result.info != null && result.info.isOk()) {
                item = playlistItemFromVideoDetail(result.info);
            } else {
                item = minimalPlaylistItemForVideo(videoId, null);
            }
            if (TextUtils.isEmpty(item.getUrl())) {
                toast(getString(R.string.youplay_open_video_failed), Toast.LENGTH_LONG);
                showHome();
                return;
            }
            ArrayList<PlaylistItem> queue = new ArrayList<>(1);
            queue.add(item);
            String title = item.getTitle() != null ? item.getTitle() : "Video";
            // The browse anchor is captured before launching so that returning from the player
            // lands on the same spot.
            captureBrowseAnchorBeforePlayer(item);
            YouPlayPlayerActivity.launch(this, queue, 0, title);
        }));
    }

    /**
     * Returns false when the JSON extra is missing, parses to no non-null items, or fails to
     * parse, so the caller falls through to the other extras. An out-of-range index becomes 0:
     * five items with index 7 start at the first item. Home is shown before launching so returning
     * from the player lands there.
     */
    private boolean handleCastPlay(@NonNull Intent intent) {
        String itemsJson = intent.getStringExtra(EXTRA_CAST_ITEMS_JSON);
        if (TextUtils.isEmpty(itemsJson)) return false;
        int index = intent.getIntExtra(EXTRA_CAST_INDEX, 0);
        String title = intent.getStringExtra(EXTRA_CAST_TITLE);
        String sk = intent.getStringExtra(EXTRA_CAST_SK);
        String sv = intent.getStringExtra(EXTRA_CAST_SV);
        int pg = intent.getIntExtra(EXTRA_CAST_PG, 1);
        boolean hn = intent.getBooleanExtra(EXTRA_CAST_HN, true);
        try {
            PlaylistItem[] arr = new Gson().fromJson(itemsJson, PlaylistItem[].class);
            ArrayList<PlaylistItem> queue = new ArrayList<>();
            if (arr != null) {
                for (PlaylistItem it : arr) if (it != null) queue.add(it);
            }
            if (queue.isEmpty()) return false;
            if (index < 0 || index >= queue.size()) index = 0;
            showHome();
            if (!TextUtils.isEmpty(sk) && !TextUtils.isEmpty(sv)) {
                YouPlayPlayerActivity.launchWithSource(
                        this, queue, index, title, sk, sv, pg, hn);
            } else {
                YouPlayPlayerActivity.launch(this, queue, index, title);
            }
            return true;
        } catch (Throwable t) {
            Log.w("YouPlayCast", "handleCastPlay falló: " + t.getMessage());
            return false;
        }
    }

    /**
     * Shows a category as a grid in SEARCH mode, using the category name as `currentQuery`.
     * `searchInfo` stays null, so `prefetchIfNeeded` does not page this list, and the header takes
     * the server's category name when one is present.
     */
    private void openCategoryFromDeepLink(@NonNull String categoryName) {
        if (api == null) return;
        mode = Mode.SEARCH;
        this.currentQuery = categoryName;
        currentChannelHandle = null;
        channelInfo = null;
        clearChannelHeaderImageCache();
        searchInfo = null;
        if (chipsScroll != null) chipsScroll.setVisibility(View.GONE);
        hideSearchChannelsRail();
        setChannelHeaderBlockVisible(false);
        if (continueCard != null) continueCard.setVisibility(View.GONE);
        if (watchLaterEntry != null) watchLaterEntry.setVisibility(View.GONE);
        if (playlistsEntry != null) playlistsEntry.setVisibility(View.GONE);
        switchToGrid();
        showLoading(true);
        if (adapter != null) adapter.submitList(new ArrayList<>());
        // The generation bump lets the callback drop its result if the user starts a search or
        // leaves SEARCH mode before the response arrives.
        final int myGen = ++searchGeneration;
        api.categoryAsync(categoryName, 1, PER_PAGE, result -> runOnUiThread(() -> {
            if (mode != Mode.SEARCH || myGen != searchGeneration) return;
            showLoading(false);
            // An empty item list is treated the same as a failed request and shows the empty-state
            // message.
            if (!result.success || result.info == null || result.info.getItems().isEmpty()) {
                showEmptyState("No se pudo cargar la categoría.");
                return;
            }
            String header = categoryName;
            if (result.info.getCategory() != null && result.info.getCategory().getName() != null) {
                header = result.info.getCategory().getName();
            }
            if (tvHeaderTitle != null) tvHeaderTitle.setText(header);
            hideEmptyState();
            if (adapter != null) adapter.submitList(result.info.getItems());
            if (recyclerVideos != null) recyclerVideos.scrollToPosition(0);
        }));
    }

    private static final String STATE_BROWSE_RESTORE = "youplay.browse_restore";
    private static final String STATE_BROWSE_VIDEO_ID = "youplay.browse_video_id";
    private static final String STATE_BROWSE_FEED_ROW = "youplay.browse_feed_row";
    private static final String STATE_BROWSE_CONTINUE = "youplay.browse_continue";
    private static final String STATE_BROWSE_MODE = "youplay.browse_mode";
    private static final String STATE_BROWSE_SCROLL = "youplay.browse_scroll";

    /**
     * True when the bundle given to `onCreate` carried a browse anchor; read by `startYouPlayFlow`
     * to avoid rebuilding home over it.
     */
    private boolean hadBrowseRestoreInSavedState;
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!pendingBrowseRestore) return;
        outState.putBoolean(STATE_BROWSE_RESTORE, true);
        if (pendingFocusVideoId != null) {
            outState.putString(STATE_BROWSE_VIDEO_ID, pendingFocusVideoId);
        }
        outState.putInt(STATE_BROWSE_FEED_ROW, pendingHomeFeedFocusRow);
        outState.putBoolean(STATE_BROWSE_CONTINUE, pendingFocusWasContinueCard);
        outState.putString(STATE_BROWSE_MODE, mode.name());
        if (pendingRecyclerScrollState != null) {
            outState.putParcelable(STATE_BROWSE_SCROLL, pendingRecyclerScrollState);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreBrowseAnchorFromBundle(savedInstanceState);
    }

    // ─────────────────────────────────────────────────────────────
    // Browse position anchor
    // ─────────────────────────────────────────────────────────────

    /**
     * Snapshot the browse state right before launching the fullscreen player:
     * the focused video, the home feed row, whether focus was on the continue card,
     * and the recycler scroll state.
     */
    private void captureBrowseAnchorBeforePlayer(PlaylistItem item) {
        // Copies `lastHomeFeedFocusRow` instead of recomputing it, checks whether current focus
        // sits inside the continue card, and saves the layout manager's own scroll state. Passing
        // null for the item leaves no video to refocus.
        pendingBrowseRestore = true;
        pendingFocusVideoId = item != null ? item.getVideoId() : null;
        pendingHomeFeedFocusRow = lastHomeFeedFocusRow;
        View focused = getCurrentFocus();
        pendingFocusWasContinueCard = continueCard != null && focused != null
                && isViewDescendantOf(focused, continueCard);
        pendingRecyclerScrollState = null;
        if (recyclerVideos != null) {
            RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
            if (lm != null) {
                pendingRecyclerScrollState = lm.onSaveInstanceState();
            }
        }
    }

    /**
     * Does nothing unless the saved bundle marks an anchor. An unknown mode name leaves the
     * current mode unchanged.
     */
    private void restoreBrowseAnchorFromBundle(@NonNull Bundle state) {
        if (!state.getBoolean(STATE_BROWSE_RESTORE, false)) return;
        pendingBrowseRestore = true;
        pendingFocusVideoId = state.getString(STATE_BROWSE_VIDEO_ID);
        pendingHomeFeedFocusRow = state.getInt(STATE_BROWSE_FEED_ROW, -1);
        pendingFocusWasContinueCard = state.getBoolean(STATE_BROWSE_CONTINUE, false);
        pendingRecyclerScrollState = state.getParcelable(STATE_BROWSE_SCROLL);
        String savedMode = state.getString(STATE_BROWSE_MODE);
        if (savedMode != null) {
            try {
                mode = Mode.valueOf(savedMode);
            } catch (IllegalArgumentException ignored) {
                // Unknown mode name: keep the current mode.
            }
        }
    }

    /**
     * Reconstruct the browse position after returning from the player:
     * scroll state, app bar state and the previously focused item.
     */
    private void restoreBrowseAnchorAfterPlayer() {
        // One-shot: the pending flag is cleared first, so a second call does nothing. The scroll
        // state is restored before focus moves so the target row is laid out near the viewport; in
        // HOME with a known row the app bar is synced to that row, and in CHANNEL with no video to
        // refocus the header is expanded.
        if (!pendingBrowseRestore) return;
        pendingBrowseRestore = false;

        // Restore the scroll position before moving focus.
        if (recyclerVideos != null && pendingRecyclerScrollState != null) {
            RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
            if (lm != null) {
                lm.onRestoreInstanceState(pendingRecyclerScrollState);
            }
        }
        pendingRecyclerScrollState = null;

        lastHomeFeedFocusRow = pendingHomeFeedFocusRow;
        if (mode == Mode.HOME && appBarLayout != null && recyclerVideos != null
                && pendingHomeFeedFocusRow >= 0) {
            YouPlayImmersiveChrome.syncAppBarForHomeRow(
                    appBarLayout, recyclerVideos, pendingHomeFeedFocusRow,
                    pendingHomeFeedFocusRow > 0,
                    continueCard, watchLaterEntry, playlistsEntry);
        } else if (mode == Mode.CHANNEL && appBarLayout != null && immersiveChrome != null) {
            if (pendingFocusVideoId == null || pendingFocusVideoId.isEmpty()) {
                immersiveChrome.expandChrome(false);
            }
        }

        final boolean restoreContinueCard = pendingFocusWasContinueCard;
        final String restoreVideoId = pendingFocusVideoId;
        // The pending fields are cleared before the posted focus attempt, so a later save or
        // restore does not replay an anchor that has already been used.
        pendingFocusWasContinueCard = false;
        pendingFocusVideoId = null;
        pendingHomeFeedFocusRow = -1;

        if (recyclerVideos == null) {
            if (restoreContinueCard && continuePlayBtn != null && isContinueCardVisible()) {
                requestHomeChromeFocus(continuePlayBtn, true);
            }
            return;
        }

        // Posting lets the layout produced by the restored scroll state run before the focused
        // view is searched for.
        recyclerVideos.post(() -> restoreBrowseFocusTarget(restoreContinueCard, restoreVideoId));
    }

    /**
     * The continue card takes precedence over the video id. If the video's view is not found yet,
     * one more attempt runs 120 ms later.
     */
    private void restoreBrowseFocusTarget(boolean restoreContinueCard,
                                            String restoreVideoId) {
        if (restoreContinueCard && continuePlayBtn != null && isContinueCardVisible()) {
            requestHomeChromeFocus(continuePlayBtn, true);
            return;
        }
        if (restoreVideoId == null || restoreVideoId.isEmpty()) return;
        if (focusItemByVideoId(restoreVideoId)) return;
        // The item may not be laid out yet; retry once shortly after.
        recyclerVideos.postDelayed(() -> focusItemByVideoId(restoreVideoId), 120L);
    }

    /**
     * Finds the view tagged with the video id, scrolls every enclosing RecyclerView to reveal it,
     * then focuses the view itself if focusable, otherwise its first focusable descendant,
     * otherwise the view anyway. Returns false when no tagged view is attached.
     */
    private boolean focusItemByVideoId(@NonNull String videoId) {
        if (recyclerVideos == null) return false;
        View target = findViewWithVideoIdTag(recyclerVideos, videoId);
        if (target == null) return false;
        scrollAncestorsToReveal(target);
        if (target.isFocusable()) {
            return target.requestFocus();
        }
        View first = findFirstFocusableIn(target);
        if (first != null) return first.requestFocus();
        return target.requestFocus();
    }

    @Nullable
    private View findViewWithVideoIdTag(@Nullable View parent, @NonNull String videoId) {
        if (parent == null) return null;
        Object tag = parent.getTag(R.id.tag_youplay_focus_video);
        if (videoId.equals(tag)) return parent;
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View found = findViewWithVideoIdTag(vg.getChildAt(i), videoId);
                if (found != null) return found;
            }
        }
        return null;
    }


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
                    if (pos != RecyclerView.NO_POSITION) rv.scrollToPosition(pos);
                }
            }
            current = parent;
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance forward and delivers this intent to
     * `onNewIntent`, which sets the suppression flag and returns; `onResume` then restores the
     * browse anchor instead of reopening the player.
     */
    public static Intent intentForBrowseHome(Context context)
    {
        Intent intent = new Intent(context, YouPlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("youplay.suppress_active_playback", true);
        return intent;
    }


    /**
     * Looks up every view and attaches click handlers. Each lookup may return null and every later
     * use checks for that. `setupImmersiveChrome` runs near the end because it needs the app bar,
     * recycler, channel header and home entries already bound.
     */
    private void bindViews()
    {
        appBarLayout = findViewById(R.id.youplay_app_bar);
        topBar = findViewById(R.id.youplay_topbar);
        btnBack = findViewById(R.id.youplay_btn_back);
        tvHeaderTitle = findViewById(R.id.youplay_header_title);
        etSearch = findViewById(R.id.youplay_search_input);
        btnSearch = findViewById(R.id.youplay_btn_search);
        View btnRefresh = findViewById(R.id.youplay_btn_refresh);
        if (btnRefresh != null) btnRefresh.setOnClickListener(v -> refreshCurrentFeed());
        if (etSearch != null)
        {
            searchShimmer = new SearchShimmerDrawable(getResources().getDisplayMetrics().density);
            etSearch.setBackground(searchShimmer);
        }
        chipsScroll = findViewById(R.id.youplay_chips_scroll);
        chipsContainer = findViewById(R.id.youplay_chips_container);
        recyclerVideos = findViewById(R.id.youplay_recycler);
        // The layout's descendant focusability is captured here, before any loading state changes
        // it.
        if (recyclerVideos != null) recyclerBaselineDescendantFocus = recyclerVideos.getDescendantFocusability();
        wirePullToRefresh();
        loadingOverlay = findViewById(R.id.youplay_loading);
        searchSkeleton = findViewById(R.id.youplay_search_skeleton);
        // The channel placeholders are searched inside the skeleton, so they are null whenever the
        // skeleton is missing.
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
        // Profile store failures are logged and leave the chip with its layout defaults instead of
        // aborting view setup.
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
            // The profile screen is opened as a normal activity; `refreshProfileChip` in
            // `onResume` picks up any profile change on return.
            profileChip.setOnClickListener(v ->
            {
                Intent intent = new Intent(YouPlayActivity.this,
                        YouPlayProfileActivity.class);
                startActivity(intent);
            });
        }

        if (btnBack != null) btnBack.setOnClickListener(v -> handleBack());

        // These D-pad wiring calls depend on every view above already being bound, and
        // `wireContinueCardTvFocus` ends by building the home focus chain.
        setupImmersiveChrome();
        wireContinueCardTvFocus();
        wireHomeEntryTvFocus(watchLaterBody);
        wireHomeEntryTvFocus(playlistsBody);
        wireTopBarTvGridFocus();
    }

    /**
     * Called from `bindViews` and again after every `refreshContinueWatchingCard`; each call
     * replaces the previous listeners. Focus changes restyle the button and the card body
     * together, and up/down are consumed here rather than left to system focus search.
     */
    private void wireContinueCardTvFocus()
    {
        if (continuePlayBtn == null || continueDismiss == null) return;

        View.OnFocusChangeListener focusListener = (v, hasFocus) ->
        {
            styleContinueActionButton(v, hasFocus);
            refreshContinueCardChrome();
        };
        continuePlayBtn.setOnFocusChangeListener(focusListener);
        continueDismiss.setOnFocusChangeListener(focusListener);
        styleContinueActionButton(continuePlayBtn, continuePlayBtn.isFocused());
        styleContinueActionButton(continueDismiss, continueDismiss.isFocused());
        refreshContinueCardChrome();

        // ← / →: mover entre ▷ y ✕. ↓: siguiente bloque o feed. ↑: búsqueda.
        continuePlayBtn.setNextFocusRightId(R.id.youplay_continue_dismiss);
        continueDismiss.setNextFocusLeftId(R.id.youplay_continue_play);
        continuePlayBtn.setNextFocusLeftId(R.id.youplay_continue_play);
        continueDismiss.setNextFocusRightId(R.id.youplay_continue_dismiss);

        // Up always goes to the top-bar search; down goes to the next visible entry card or, when
        // none remains below, to the first feed row.
        View.OnKeyListener navKeys = (v, keyCode, event) ->
        {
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

    /**
     * Only VISIBLE counts; INVISIBLE and GONE entries are both treated as hidden throughout the
     * focus logic.
     */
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
     * From the playlists card the order is watch later, continue card, search; from watch later it
     * is continue card, search. From the continue card or any other view it is the search view.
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
     * Null means no visible entry card lies below the source, and the caller moves to the feed
     * instead.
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

    /**
     * These modes show the grid adapter. PLAYLIST_LIBRARY uses a vertical list and HOME uses rows,
     * so both are excluded.
     */
    private boolean isGridContentMode()
    {
        return mode == Mode.SEARCH || mode == Mode.CHANNEL || mode == Mode.WATCH_LATER
                || mode == Mode.LOCAL_PLAYLIST;
    }

    /**
     * The recycler itself is made focusable only while it has no items, so D-pad still has a
     * target on an empty screen; once items exist, focus goes to the children.
     */
    private void configureRecyclerTvFocusBehavior()
    {
        if (recyclerVideos == null) return;
        recyclerVideos.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        RecyclerView.Adapter<?> ad = recyclerVideos.getAdapter();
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
                    // Example: with text "abc" and the caret at 3, right reaches the edge and
                    // moves focus to the next view; with the caret at 1 the key is left to the
                    // field. A non-empty selection always stays in the field. If no view accepts
                    // focus, the field still receives the key.
                    int len = q != null ? q.length() : 0;
                    int selStart = etSearch.getSelectionStart();
                    boolean caretCollapsed = selStart == etSearch.getSelectionEnd();
                    boolean right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                    boolean atEdge = right ? selStart >= len : selStart <= 0;
                    if (caretCollapsed && atEdge)
                    {
                        View next = etSearch.focusSearch(right ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
                        if (next != null && next.requestFocus()) return true;
                    }
                    return false;
                }
                return onDown.onKey(v, keyCode, event);
            });
        }
    }

    /**
     * Both grid and list helpers pass false for both flags, so focus lands on the position-0 view
     * itself and the app bar is not expanded first.
     */
    private void focusFirstGridItem()
    {
        focusFirstRecyclerItem(false, false);
    }

    private void focusFirstListItem()
    {
        focusFirstRecyclerItem(false, false);
    }

    /**
     * With horizontal rails allowed it defers to the home-feed path. Otherwise it posts one
     * attempt and cancels any earlier pending one, so repeated presses never stack up.
     */
    private void focusFirstRecyclerItem(boolean allowHorizontalRails, boolean expandBar)
    {
        if (recyclerVideos == null) return;
        if (expandBar) expandTopBarForFocus();
        if (allowHorizontalRails)
        {
            focusFirstHomeFeedItem();
            return;
        }
        if (pendingFocusFirstGridRunnable != null)
            recyclerVideos.removeCallbacks(pendingFocusFirstGridRunnable);
        pendingFocusFirstGridRunnable = () -> focusFirstRecyclerItemNow(allowHorizontalRails);
        recyclerVideos.post(pendingFocusFirstGridRunnable);
    }

    /**
     * If position 0 is not laid out, it scrolls there and tries again every 80 ms until the view
     * exists. After focusing in grid or list modes it fully collapses the app bar so the first row
     * is not hidden under it.
     */
    private void focusFirstRecyclerItemNow(boolean allowHorizontalRails)
    {
        pendingFocusFirstGridRunnable = null;
        if (recyclerVideos == null) return;
        RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
        if (lm == null) return;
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
        if (!allowHorizontalRails && appBarLayout != null)
        {
            YouPlayImmersiveChrome.fullyCollapseAppBar(appBarLayout, true);
        }
    }

    /**
     * True for views inside the top bar or inside any visible entry card; hidden cards never
     * count.
     */
    private boolean isHomeAppBarFocusTarget(View v)
    {
        if (topBar != null && isViewDescendantOf(v, topBar)) return true;
        if (isContinueCardVisible() && continueCard != null && isViewDescendantOf(v, continueCard)) return true;
        if (isWatchLaterEntryVisible() && watchLaterEntry != null && isViewDescendantOf(v, watchLaterEntry)) return true;
        if (isPlaylistsEntryVisible() && playlistsEntry != null && isViewDescendantOf(v, playlistsEntry)) return true;
        return false;
    }


    /**
     * A view counts as its own descendant; a null view returns false. The walk stops at the first
     * parent that is not a View.
     */
    private static boolean isViewDescendantOf(@Nullable View view, @NonNull View ancestor) {
        View current = view;
        while (current != null) {
            if (current == ancestor) return true;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    /**
     * Writes explicit next-focus ids so D-pad order follows only the visible blocks. Example with
     * just watch later visible: top-bar views go down to the watch-later card, it goes up to
     * search and down to the recycler, and the recycler goes up to it. It does nothing outside
     * HOME.
     */
    private void refreshHomeTvFocusChain() {
        if (mode != Mode.HOME) return;
        View topSearch = resolveTopBarSearchFocusView();
        int topSearchId = topSearch != null ? topSearch.getId() : View.NO_ID;
        View entryDown = resolveTopHomeEntryBelowTopBar();
        int entryDownId = entryDown != null ? entryDown.getId() : R.id.youplay_recycler;
        if (topSearch != null) topSearch.setNextFocusDownId(entryDownId);
        if (btnSearch != null && btnSearch != topSearch) {
            btnSearch.setNextFocusDownId(entryDownId);
        }
        View profile = findViewById(R.id.youplay_profile_chip);
        if (profile != null) profile.setNextFocusDownId(entryDownId);
        if (btnBack != null) btnBack.setNextFocusDownId(entryDownId);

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
            playlistsBody.setNextFocusDownId(R.id.youplay_recycler);
        }
        if (recyclerVideos != null) {
            View feedUp = resolveFeedUpFocusTarget();
            recyclerVideos.setNextFocusUpId(feedUp != null ? feedUp.getId() : View.NO_ID);
        }
        // Mantiene enfocables para D-pad las entradas visibles de cabecera.
        setHomeChromeEntriesFocusable(true);
    }

    /**
     * Builds the channel chain avatar, description, play-all, grid, skipping hidden parts. Example
     * with the description hidden: the avatar goes down to play-all, play-all goes up to the
     * avatar and down to the grid, and the grid goes up to play-all when that button is focusable.
     */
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
        int chromeFirst = headerVisible && avatar != null
                ? R.id.youplay_channel_avatar_card : R.id.youplay_recycler;
        if (topSearch != null) topSearch.setNextFocusDownId(chromeFirst);
        if (btnSearch != null && btnSearch != topSearch) btnSearch.setNextFocusDownId(chromeFirst);
        View profile = findViewById(R.id.youplay_profile_chip);
        if (profile != null) profile.setNextFocusDownId(chromeFirst);
        if (btnBack != null) btnBack.setNextFocusDownId(chromeFirst);

        if (avatar != null) {
            // The avatar card can take focus only while the channel header is visible, so a hidden
            // header never swallows D-pad focus.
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
        requestHomeChromeFocus(target, topBarExpanded);
    }

    /** D-pad arriba/abajo entre cabecera canal y grilla de vídeos; Enter/centro hacen clic. */
    private void wireChannelChromeVerticalNav(@Nullable View view) {
        if (view == null) return;
        view.setOnKeyListener((v, keyCode, event) -> {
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
        Drawable savedForeground = card.getForeground();
        YouPlayBottomSheets.stripSystemFocusHighlight(card);
        if (savedForeground != null) {
            card.setForeground(savedForeground);
        }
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
        if (etSearch != null && etSearch.getVisibility() == View.VISIBLE) return etSearch;
        if (btnSearch != null && btnSearch.getVisibility() == View.VISIBLE) return btnSearch;
        return btnSearch;
    }

    /**
     * Uses the immersive controller when present so its expand hook also restores channel images;
     * otherwise it expands the app bar directly with animation.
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

    /**
     * Ignores a null or non-VISIBLE target. Focus is requested in a post so the app bar expansion
     * can start and layout can settle first; any exception from the request is swallowed.
     */
    private void requestHomeChromeFocus(@Nullable final View target, boolean expandTopBar) {
        if (target == null || target.getVisibility() != View.VISIBLE) return;
        if (expandTopBar) {
            expandTopBarForFocus();
        }
        target.post(() -> {
            try {
                target.requestFocus();
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Continue play button when that card is visible; otherwise the entry nearest the feed, or
     * search.
     */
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
     * Retries every 40 ms until the view has height, is shown and is focusable. With 8 retries
     * that is at most nine attempts over about 360 ms; after that it gives up.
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

        View neighborUp = focus.focusSearch(View.FOCUS_UP);
        if (neighborUp != null && neighborUp != focus) {
            if (isViewDescendantOf(neighborUp, recyclerVideos)) return false;
            if (isHomeChromeEntryFocusTarget(neighborUp)) return true;
            return topBar != null && isViewDescendantOf(neighborUp, topBar)
                    && hasVisibleHomeChromeEntry();
        }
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
     * Smooth-scrolls to the next row, then after 120 ms focuses its first focusable child and
     * syncs the app bar. Nothing happens at the last row: at row 3 of 4 items the next row, 4, is
     * out of range. Only a LinearLayoutManager is handled.
     */
    private void focusNextHomeFeedRowFrom(@NonNull View from) {
        if (recyclerVideos == null) return;
        int currentRow = resolveHomeFeedRowIndex(from);
        if (currentRow < 0) return;
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = recyclerVideos.getAdapter();
        if (adapter == null) return;
        int nextRow = currentRow + 1;
        if (nextRow >= adapter.getItemCount()) return;
        androidx.recyclerview.widget.RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
        if (!(lm instanceof androidx.recyclerview.widget.LinearLayoutManager)) return;
        androidx.recyclerview.widget.LinearLayoutManager llm =
                (androidx.recyclerview.widget.LinearLayoutManager) lm;
        recyclerVideos.smoothScrollToPosition(nextRow);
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
        RecyclerView.ViewHolder holder = recyclerVideos.findContainingViewHolder(view);
        if (holder != null) {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) return pos;
        }
        View child = view;
        while (child != null && child != recyclerVideos) {
            try {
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

    /**
     * Only a GridLayoutManager counts. With 3 columns, position 2 is in the top row and position 3
     * is not.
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
     * Posts a single attempt and cancels any earlier pending one.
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
     * Tries up to nine times, 80 ms apart. It waits for the home LinearLayoutManager, then for row
     * 0 to be laid out (scrolling to it if needed), then for a focusable view inside that row.
     */
    private void focusFirstHomeFeedItemNow(int retries) {
        pendingFocusFirstFeedRunnable = null;
        if (recyclerVideos == null) return;

        RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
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
        if (retries > 0) {
            pendingFocusFirstFeedRunnable = ()
                    -> focusFirstHomeFeedItemNow(retries - 1);
            recyclerVideos.postDelayed(pendingFocusFirstFeedRunnable, 80L);
        }
    }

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
     * The card body is highlighted while either the play or the dismiss button has focus.
     */
    private void refreshContinueCardChrome() {
        boolean focused = (continuePlayBtn != null && continuePlayBtn.isFocused())
                || (continueDismiss != null && continueDismiss.isFocused());
        styleHomeChromeCardBackground(continueBody, focused);
    }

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
     * Disables the platform focus highlight on API 26 and later, where that method exists, and
     * draws focus through the card background instead. Enter and center click the card; up uses
     * `resolveChromeAbove` and down uses `focusDownFromHomeChrome`.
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
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                v.performClick();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                View above = resolveChromeAbove(v);
                if (above != null) {
                    requestHomeChromeFocus(above);
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusDownFromHomeChrome(v);
                return true;
            }
            return false;
        });
    }

    /**
     * Wires the collapsing app bar to the recycler and wraps the returned controller so every
     * `expandChrome` also reapplies the cached channel images. The scroll-dismiss and grid
     * up-restore helpers receive the wrapper, not the base controller, so they get that behaviour
     * too.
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
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, verticalOffset) -> {
            if (mode != Mode.CHANNEL || channelInfo == null) return;
            int range = layout.getTotalScrollRange();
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
     * Applies the cached images immediately, once more on the next frame through posts, and 240 ms
     * later checks whether a reload is still needed.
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

    /**
     * A global focus listener keeps the app bar in step with focus. In HOME it syncs only when
     * focus enters a row from an entry card or moves to a higher row index, and always records the
     * row. In grid modes it collapses the bar fully, and in CHANNEL it expands the header when
     * focus leaves the grid.
     */
    private void wireFeedNaturalScrollDismiss() {
        if (recyclerVideos == null) return;
        recyclerVideos.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            if (newFocus == null || recyclerVideos == null) return;
            if (mode == Mode.HOME && isViewDescendantOf(newFocus, recyclerVideos)) {
                int adj = resolveHomeFeedRowIndex(newFocus);
                if (adj < 0) return;
                boolean cameFromHeader = oldFocus != null
                        && isHomeChromeEntryFocusTarget(oldFocus);
                // Example: with the last row at 2, focus moving to row 1 does not resync the bar
                // but updates the stored row to 1.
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
            if (isGridContentMode()
                    && isViewDescendantOf(newFocus, recyclerVideos)) {
                if (appBarLayout != null) {
                    YouPlayImmersiveChrome.fullyCollapseAppBar(appBarLayout, true);
                }
            }
            if (mode == Mode.CHANNEL
                    && oldFocus != null
                    && isViewDescendantOf(oldFocus, recyclerVideos)
                    && newFocus != null
                    && !isViewDescendantOf(newFocus, recyclerVideos)) {
                if (immersiveChrome != null) {
                    immersiveChrome.expandChrome(true);
                }
            }
            // Leaving the feed for an entry card resets the row to -1, so the next entry into the
            // feed counts as moving down and resyncs the bar.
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

    /**
     * Tapping a circle opens that channel. The rail scrolls horizontally and does not take part in
     * nested scrolling.
     */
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
     * The channel rail is shown only in SEARCH mode with at least one channel; otherwise it is
     * hidden and cleared. Video items are submitted either way.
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
     * Items without a channel handle or id are skipped. The name falls back from display title to
     * channel name to an empty string, the picture from channel logo to item thumbnail, and the
     * subscriber label is null when the formatted count is empty.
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
     * True on large screens or when the device reports the leanback feature; if that query throws,
     * false.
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

    /**
     * The grid adapter sends channel items to `loadChannel` and everything else to `playItem`. The
     * home adapter plays a video within its row's items, asks for row data lazily through the load
     * callbacks, and reports each bound focus target so the D-pad handler can be attached.
     */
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
                // Paging is checked only while scrolling down or when the list can no longer
                // scroll down. For example, dy = 0 at the very bottom still triggers a check.
                if (dy <= 0 && recyclerView.canScrollVertically(1)) return;
                prefetchIfNeeded();
            }
        });
    }

    /**
     * A new GridLayoutManager is made on every switch. The loading footer spans every column, for
     * example all 3 on TV, while every other item takes one column.
     */
    private void switchToGrid() {
        int cols = isTvMode() ? GRID_COLS_TV : GRID_COLS_PHONE;
        GridLayoutManager lm = new GridLayoutManager(this, cols);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter != null && adapter.isLoadingFooterPosition(position) ? cols : 1;
            }
        });
        recyclerVideos.setLayoutManager(lm);
        recyclerVideos.setAdapter(adapter);
        configureRecyclerTvFocusBehavior();
    }

    /**
     * The list adapter is created once and reused. After the create-playlist sheet closes, the
     * home entry count is refreshed and the new playlist is opened, or the library when none was
     * created.
     */
    private void switchToPlaylistLibrary() {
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
        chipsContainer.removeAllViews();
        for (final String category : PRESET_CATEGORIES) {
            TextView chip = (TextView) getLayoutInflater()
                    .inflate(R.layout.item_youplay_chip, chipsContainer, false);
            chip.setText(category);
            chip.setOnClickListener(v -> {
                if (etSearch != null) etSearch.setText(category);
                triggerSearch(category);
            });
            chipsContainer.addView(chip);
        }
    }

    /**
     * The keyboard search action or Enter searches at once. Text changes schedule a debounced
     * search only while the field has focus; when a chip or deep link sets text and then calls
     * `triggerSearch`, that call cancels any run just scheduled.
     */
    private void setupSearch() {
        // Búsqueda en vivo con debounce mientras se escribe; el botón puede
        // abrir una hoja de búsqueda.
        if (etSearch != null) {
            etSearch.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    triggerSearch(etSearch.getText().toString());
                    return true;
                }
                return false;
            });
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    if (etSearch.hasFocus()) {
                        scheduleLiveSearch(s != null ? s.toString() : "");
                    }
                }
            });
        }

        // Botón buscar → si el EditText no es visible en el header, abre la
        // hoja de búsqueda; si sí, ejecuta la búsqueda actual.
        if (btnSearch != null) {
            // When the field is missing or hidden, the button opens the search sheet. With an
            // empty visible field it focuses the field; otherwise it searches the current text.
            btnSearch.setOnClickListener(v -> {
                if (etSearch == null) {
                    showSearchSheet();
                    return;
                }
                if (etSearch.getVisibility() != View.VISIBLE) {
                    showSearchSheet();
                    return;
                }
                String q = etSearch.getText().toString();
                if (q.trim().isEmpty()) {
                    etSearch.requestFocus();
                } else {
                    triggerSearch(q);
                }
            });
        }

        // Layout adaptativo: el EditText se queda oculto en pantallas muy
        // chicas (<480dp).
        applySearchAdaptiveLayout();
    }

    /**
     * Converts the screen width to dp and hides the inline field below 480 dp. For example, 1080
     * px at density 3 is 360 dp, so the field is hidden and the search button opens the sheet
     * instead.
     */
    private void applySearchAdaptiveLayout() {
        if (etSearch == null) return;
        try {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            int widthDp = (int) (dm.widthPixels / dm.density);
            if (widthDp < 480) {
                etSearch.setVisibility(View.GONE);
            } else {
                etSearch.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Hoja de búsqueda en un BottomSheetDialog. El usuario tipea y pulsa
     * IME_ACTION_SEARCH o el botón Buscar; si hay query, dispara la
     * búsqueda en la activity y cierra la hoja.
     */
    private void showSearchSheet() {
        // The sheet's field is pre-filled from the inline field with the caret at the end. Typing
        // in it also schedules the debounced search, so results can update behind the sheet.
        // Submitting a non-blank query closes the sheet, copies the text back and searches. Any
        // failure while building the sheet is logged.
        try {
            BottomSheetDialog dialog = YouPlayBottomSheets.createForPlayer(this);
            View view = getLayoutInflater()
                    .inflate(R.layout.dialog_youplay_search, null, false);
            dialog.setContentView(view);
            EditText input = view.findViewById(R.id.search_sheet_input);
            View submitBtn = view.findViewById(R.id.search_sheet_submit);
            View closeBtn = view.findViewById(R.id.search_sheet_close);

            // Pre-fill con el texto que venía del EditText.
            if (etSearch != null && etSearch.getText() != null && etSearch.getText().length() > 0) {
                input.setText(etSearch.getText());
                input.setSelection(input.length());
            }

            input.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String q = input.getText().toString();
                    if (!q.trim().isEmpty()) {
                        dialog.dismiss();
                        if (etSearch != null) etSearch.setText(q);
                        triggerSearch(q);
                    }
                    return true;
                }
                return false;
            });
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    if (input.hasFocus()) {
                        scheduleLiveSearch(s != null ? s.toString() : "");
                    }
                }
            });

            if (submitBtn != null) {
                submitBtn.setOnClickListener(v -> {
                    String q = input.getText().toString();
                    if (!q.trim().isEmpty()) {
                        dialog.dismiss();
                        if (etSearch != null) etSearch.setText(q);
                        triggerSearch(q);
                    }
                });
            }
            if (closeBtn != null) {
                closeBtn.setOnClickListener(v -> dialog.dismiss());
            }

            // On show, the sheet is configured, its window is registered for shared focus
            // handling, and the keyboard is requested for the input.
            dialog.setOnShowListener(di -> {
                try {
                    BottomSheetDialog d = (BottomSheetDialog) di;
                    YouPlayBottomSheets.configure(this, d, view, false);
                    // Registra la ventana del dialog en el manejo de foco compartido.
                    DialogFocus.register(d.getWindow());
                    input.requestFocus();
                    // Muestra el teclado.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                } catch (Throwable ignored) {}
            });
            dialog.show();
        } catch (Throwable t) {
            Log.w("YouPlayActivity", "showSearchSheet falló: " + t.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The search field's visibility depends on the current width, so it is recomputed after a
        // configuration change.
        applySearchAdaptiveLayout();
    }

    /**
     * Resets every per-screen field, hides the search and channel blocks and switches to row
     * layout. The entry cards and their focus chain are refreshed. Rows are reloaded only when the
     * feed is empty or the kids setting changed, so returning home keeps rows already loaded.
     */
    private void showHome() {
        mode = Mode.HOME;
        showLoading(false);
        if (pendingLiveSearch != null) {
            searchDebounce.removeCallbacks(pendingLiveSearch);
            pendingLiveSearch = null;
        }
        searchInfo = null;
        channelInfo = null;
        clearChannelHeaderImageCache();
        currentQuery = null;
        currentChannelHandle = null;
        currentLocalPlaylistId = null;
        if (tvHeaderTitle != null) tvHeaderTitle.setText(isKidsProfileActive() ? "YouPlay Kids" : "YouPlay");
        if (chipsScroll != null) chipsScroll.setVisibility(View.GONE);
        setChannelHeaderBlockVisible(false);
        hideSearchChannelsRail();
        hideEmptyState();
        switchToHomeRows();
        resetHomeFeedFocusScrollState();
        if (immersiveChrome != null) {
            immersiveChrome.expandChrome(false);
        }
        refreshContinueWatchingCard();
        refreshWatchLaterEntry();
        refreshPlaylistsEntry();
        refreshHomeTvFocusChain();
        boolean kidsMode = isKidsProfileActive();
        if (homeAdapter == null || homeAdapter.getItemCount() == 0
                || homeCategoriesAreKidsMode != kidsMode) {
            reloadHomeFeedCategories(kidsMode);
        }
    }

    /**
     * Conecta el gesto "deslizar abajo para refrescar" al recycler.
     * Detectamos un swipe-down sostenido desde el top del recycler (cuando
     * ya no puede scrollear más arriba) y disparamos un refresh del feed
     * actual. No se activa en modo TV.
     */
    private void wirePullToRefresh() {
        if (recyclerVideos == null) return;
        if (TvDetection.isTvMode(this)) return;
        final float[] downY = {-1f};
        final boolean[] armed = {false};
        final float pullThresholdPx = getResources().getDisplayMetrics().density * 90f;
        recyclerVideos.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY[0] = e.getY();
                        // Solo armamos el pull si estamos scrolleados al top.
                        armed[0] = !rv.canScrollVertically(-1);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (armed[0] && downY[0] >= 0f) {
                            float deltaDown = e.getY() - downY[0];
                            if (deltaDown > pullThresholdPx && !rv.canScrollVertically(-1)) {
                                armed[0] = false;
                                downY[0] = -1f;
                                refreshCurrentFeed();
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        armed[0] = false;
                        downY[0] = -1f;
                        return false;
                }
                return false;
            }
            @Override public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}
            @Override public void onRequestDisallowInterceptTouchEvent(boolean disallow) {}
        });
    }

    /**
     * Dispara un refresh del feed actual según el {@link #mode}.
     */
    private void refreshCurrentFeed() {
        try {
            switch (mode) {
                case SEARCH:
                    if (currentQuery != null && !currentQuery.isEmpty()) {
                        String q = currentQuery;
                        currentQuery = null;
                        triggerSearch(q);
                    } else {
                        showHome();
                    }
                    break;
                case CHANNEL:
                    if (currentChannelHandle != null && !currentChannelHandle.isEmpty()) {
                        loadChannel(currentChannelHandle);
                    } else {
                        showHome();
                    }
                    break;
                case WATCH_LATER:
                    showWatchLater();
                    break;
                case PLAYLIST_LIBRARY:
                    showPlaylistLibrary();
                    break;
                case LOCAL_PLAYLIST:
                    if (currentLocalPlaylistId != null) {
                        showLocalPlaylist(currentLocalPlaylistId);
                    } else {
                        showHome();
                    }
                    break;
                case HOME:
                default:
                    refreshContinueWatchingCard();
                    refreshWatchLaterEntry();
                    refreshPlaylistsEntry();
                    reloadHomeFeedCategories(isKidsProfileActive());
                    break;
            }
            toast("Actualizando…", Toast.LENGTH_SHORT);
        } catch (Throwable t) {
            Log.w("YouPlayActivity", "refreshCurrentFeed falló: " + t.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (searchShimmer != null) {
            searchShimmer.start();
        }
        // Si se pidió suprimir la reanudación, no se reabre la reproducción
        // activa y luego se restaura el ancla de navegación.
        boolean suppressed = suppressActivePlaybackResume;
        if (suppressed) {
            suppressActivePlaybackResume = false;
        } else if (mode == Mode.HOME && openActivePlaybackIfAny()) {
            return;
        }
        if (mode == Mode.HOME) {
            refreshContinueWatchingCard();
            refreshWatchLaterEntry();
            refreshPlaylistsEntry();
        }
        refreshProfileChip();
        if (suppressed) {
            restoreBrowseAnchorAfterPlayer();
        }
    }

    /**
     * Procesa un nuevo Intent que llega a la Activity ya abierta.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        setIntent(intent);
        if (intent.getBooleanExtra("youplay.suppress_active_playback", false)) {
            intent.removeExtra("youplay.suppress_active_playback");
            suppressActivePlaybackResume = true;
            return;
        }
        if (handleCastPlay(intent)) return;
        String videoId = intent.getStringExtra("youplay.video_id");
        if (!TextUtils.isEmpty(videoId)) {
            openVideoFromDeepLink(videoId);
            return;
        }
        String categoryId = intent.getStringExtra("youplay.category_id");
        if (!TextUtils.isEmpty(categoryId)) {
            openCategoryFromDeepLink(categoryId);
            return;
        }
        String channelHandle = intent.getStringExtra("youplay.channel_handle");
        if (!TextUtils.isEmpty(channelHandle)) {
            loadChannel(channelHandle);
            return;
        }
        String query = intent.getStringExtra("youplay.query");
        if (!TextUtils.isEmpty(query)) {
            if (etSearch != null) etSearch.setText(query);
            triggerSearch(query);
            return;
        }
        // Sin extras — volver al home si no estábamos ahí.
        if (mode != Mode.HOME) showHome();
    }

    /**
     * Updates the chip and the home title from the active profile, then reloads the home rows if
     * the kids setting no longer matches the rows shown. Any exception leaves the chip as it was.
     */
    private void refreshProfileChip() {
        try {
            YouPlayProfileStore store = new YouPlayProfileStore(this);
            YouPlayProfile active = store.getActiveProfile();
            TextView emojiTv = findViewById(R.id.youplay_profile_chip_emoji);
            View chip = findViewById(R.id.youplay_profile_chip);
            if (active != null) {
                if (emojiTv != null) emojiTv.setText(active.avatar);
                if (chip instanceof MaterialCardView) {
                    ((MaterialCardView) chip)
                            .setStrokeColor(active.isKids() ? 0xFFFFB300 : 0xFF00E5FF);
                }
                if (mode == Mode.HOME && tvHeaderTitle != null) {
                    tvHeaderTitle.setText(active.isKids() ? "YouPlay Kids" : "YouPlay");
                }
            }
            boolean kidsActive = active != null && active.isKids();
            if (mode == Mode.HOME && homeCategoriesAreKidsMode != kidsActive) {
                reloadHomeFeedCategories(kidsActive);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Cancels the pending debounced search and stops the shimmer; `onResume` restarts the shimmer.
     */
    @Override protected void onStop() {
        if (pendingLiveSearch != null) {
            searchDebounce.removeCallbacks(pendingLiveSearch);
            pendingLiveSearch = null;
        }
        if (searchShimmer != null)
            searchShimmer.stop();
        super.onStop();
    }

    /**
     * The live-ring animator repeats forever, so it is cancelled here, and the immersive
     * controller releases its listeners.
     */
    @Override protected void onDestroy() {
        if (pendingLiveSearch != null) {
            searchDebounce.removeCallbacks(pendingLiveSearch);
            pendingLiveSearch = null;
        }
        if (liveRingAnimator != null) {
            try {
                liveRingAnimator.cancel();
            } catch (Throwable ignored) {}
            liveRingAnimator = null;
        }
        if (immersiveChrome != null) {
            immersiveChrome.release();
            immersiveChrome = null;
        }
        super.onDestroy();
    }

    // ---------- continue-watching card ----------

    /**
     * Renderiza la card "Reanudar reproducción" si hay una sesión guardada con
     * un item válido. Si no hay sesión o no se puede leer, oculta la card.
     */
    private void refreshContinueWatchingCard() {
        if (continueCard == null) return;
        YouPlaySessionStore.Session session = null;
        try { session = YouPlaySessionStore.get(this).load(); }
        catch (Throwable ignored) { session = null; }
        if (session == null || session.items.isEmpty()) {
            continueCard.setVisibility(View.GONE);
            refreshHomeTvFocusChain();
            return;
        }
        final PlaylistItem currentItem = session.currentItem();
        if (currentItem == null) {
            continueCard.setVisibility(View.GONE);
            refreshHomeTvFocusChain();
            return;
        }
        continueCard.setVisibility(View.VISIBLE);
        if (continueTitle != null) {
            continueTitle.setText(currentItem.getTitle() != null ? currentItem.getTitle() : "");
        }
        if (continueSubtitle != null) {
            StringBuilder sub = new StringBuilder();
            if (session.contextTitle != null && !session.contextTitle.isEmpty())
                sub.append(session.contextTitle);
            long resumeAt = -1L;
            try { resumeAt = VideoResumeStore.get(this).getPosition(session.videoId); }
            catch (Throwable ignored) {}
            if (resumeAt > 0) {
                if (sub.length() > 0) sub.append("  ·  ");
                sub.append("Desde ").append(formatTimeMs(resumeAt));
            }
            continueSubtitle.setText(sub.toString());
        }
        if (continueThumb != null) {
            loadThumbnail(continueThumb, currentItem.getThumbnail());
        }

        // Tap → abre el player con la sesión completa.
        View.OnClickListener playListener = v -> {
            YouPlaySessionStore.Session s = null;
            try { s = YouPlaySessionStore.get(this).load(); } catch (Throwable ignored) {}
            if (s == null || s.items == null || s.items.isEmpty()) {
                toast("No hay sesión para reanudar", Toast.LENGTH_SHORT);
                if (continueCard != null) continueCard.setVisibility(View.GONE);
                return;
            }
            // Registra en logcat el contenido de la sesión al momento del tap.
            Log.i("YouPlayActivity", "resume tap → items=" + s.items.size()
                    + " idx=" + s.index + " vid=" + s.videoId + " ctx=" + s.contextTitle);
            captureBrowseAnchorBeforePlayer(null);
            YouPlayPlayerActivity.launch(this, s.items, s.index, s.contextTitle);
        };
        if (continueBody != null) continueBody.setOnClickListener(playListener);
        if (continuePlayBtn != null) continuePlayBtn.setOnClickListener(playListener);
        // Un click en cualquier zona de la card también reanuda.
        continueCard.setOnClickListener(playListener);

        if (continueDismiss != null) {
            continueDismiss.setOnClickListener(v -> {
                try { YouPlaySessionStore.get(this).clear(); } catch (Throwable ignored) {}
                continueCard.setVisibility(View.GONE);
            });
        }
        wireContinueCardTvFocus();
    }

    /**
     * A store failure counts as zero, which hides the card. Both paths rebuild the home focus
     * chain after the visibility change.
     */
    private void refreshWatchLaterEntry() {
        if (watchLaterEntry == null) return;
        int count = 0;
        try {
            count = YouPlayWatchLaterStore.get(this).count();
        } catch (Throwable ignored) {
        }
        if (count <= 0) {
            watchLaterEntry.setVisibility(View.GONE);
            refreshHomeTvFocusChain();
            return;
        }
        watchLaterEntry.setVisibility(View.VISIBLE);
        if (watchLaterSubtitle != null) {
            watchLaterSubtitle.setText(count == 1 ? "1 video guardado" : (count + " videos guardados"));
        }
        refreshHomeTvFocusChain();
    }

    /**
     * Clears the other screens' state, hides the home cards and loads the saved list into the
     * grid; an empty list shows the empty message and clears the adapter.
     */
    private void showWatchLater() {
        mode = Mode.WATCH_LATER;
        searchInfo = null;
        channelInfo = null;
        clearChannelHeaderImageCache();
        currentQuery = null;
        currentChannelHandle = null;
        currentLocalPlaylistId = null;
        if (tvHeaderTitle != null) tvHeaderTitle.setText(getString(R.string.youplay_watch_later));
        if (chipsScroll != null) chipsScroll.setVisibility(View.GONE);
        setChannelHeaderBlockVisible(false);
        hideSearchChannelsRail();
        if (continueCard != null) continueCard.setVisibility(View.GONE);
        if (watchLaterEntry != null) watchLaterEntry.setVisibility(View.GONE);
        if (playlistsEntry != null) playlistsEntry.setVisibility(View.GONE);
        switchToGrid();
        List<PlaylistItem> saved = YouPlayWatchLaterStore.get(this).getAll();
        if (saved.isEmpty()) {
            showEmptyState(getString(R.string.youplay_watch_later_empty));
            if (adapter != null) adapter.submitList(new ArrayList<>());
            return;
        }
        hideEmptyState();
        if (adapter != null) adapter.submitList(saved);
        configureRecyclerTvFocusBehavior();
        if (recyclerVideos != null) recyclerVideos.scrollToPosition(0);
        if (appBarLayout != null) appBarLayout.setExpanded(true, false);
    }


    /**
     * A store failure counts as zero playlists and hides the card. The subtitle uses the singular
     * form for exactly one playlist.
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
     * Switches the recycler to the playlist list adapter and passes true along with the playlists;
     * the layout is shown from the top with the app bar expanded.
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
     * An unknown playlist id falls back to the library view without changing any other state.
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

    /**
     * Index 0 renames; any other choice goes to the delete confirmation.
     */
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

    /**
     * The input has 24 dp horizontal and 12 dp vertical padding. A blank name shows a toast and
     * the dialog closes without renaming. A successful rename stores the trimmed name, updates the
     * header if that playlist is open, and reloads the library if it is shown.
     */
    private void showRenamePlaylistDialog(@NonNull YouPlayLocalPlaylist playlist) {
        final EditText input = new EditText(this);
        input.setText(playlist.name);
        input.setSelection(playlist.name.length());
        input.setHint(getString(R.string.youplay_playlist_name_hint));
        input.setSingleLine(true);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad / 2, pad, pad / 2);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Renombrar playlist")
                .setView(input)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.youplay_playlist_create_confirm, (d, w) -> {
                    String name = input.getText().toString();
                    if (TextUtils.isEmpty(name.trim())) {
                        toast(getString(R.string.youplay_playlist_name_required),
                                android.widget.Toast.LENGTH_SHORT);
                        return;
                    }
                    if (YouPlayLocalPlaylistStore.get(this).rename(playlist.id, name.trim())) {
                        toast(getString(R.string.youplay_playlist_renamed),
                                android.widget.Toast.LENGTH_SHORT);
                        refreshPlaylistsEntry();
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

    /**
     * After deleting, an open view of that playlist falls back to the library and an open library
     * is reloaded.
     */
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
     * Non-playable items get no menu. Labels and actions are built as parallel lists, so a
     * choice's index picks its action. Removing from a playlist is offered only inside a local
     * playlist, and sending to a TV only off TV mode with at least one discovered TV; a scanner
     * exception just drops that option.
     */
    private void showVideoContextMenu(@NonNull PlaylistItem item) {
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
            if (!TvDetection.isTvMode(this)
                    && RemoteTvScanner.get().hasTvs()) {
                final java.util.List<com.velnorex.tv.remote.RemoteDiscovery.Tv>
                        tvs = RemoteTvScanner.get().currentTvs();
                if (tvs != null && !tvs.isEmpty()) {
                    labels.add("\uD83D\uDCFA Reproducir en el televisor");
                    actions.add(() -> castItemToTv(item, tvs));
                }
            }
        } catch (Throwable ignored) {}
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(item.getTitle() != null ? item.getTitle() : "")
                .setItems(labels.toArray(new CharSequence[0]), (d, which) -> {
                    if (which >= 0 && which < actions.size()) actions.get(which).run();
                })
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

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

    /**
     * Sends a one-item JSON list starting at index 0 with the item's title, two null values, 1 and
     * false. Any exception shows a failure toast.
     */
    private void sendCastToTv(@NonNull PlaylistItem item,
            @NonNull com.velnorex.tv.remote.RemoteDiscovery.Tv tv) {
        try {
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

    /**
     * Non-playable items are refused with a toast. The store's toggle result chooses the saved or
     * removed message, and the home card count is refreshed.
     */
    private void toggleWatchLater(@NonNull PlaylistItem item) {
        if (!item.isPlayable()) {
            toast("Este contenido no se puede guardar", android.widget.Toast.LENGTH_SHORT);
            return;
        }
        boolean added = YouPlayWatchLaterStore.get(this).toggle(item);
        toast(getString(added
                        ? R.string.youplay_watch_later_saved
                        : R.string.youplay_watch_later_removed),
                android.widget.Toast.LENGTH_SHORT);
        refreshWatchLaterEntry();
    }

    /**
     * Example: 3725000 ms is 3725 s, so h = 1, m = 2, s = 5 and the result is "1:02:05"; 65000 ms
     * gives "1:05". `Locale.US` keeps the digits ASCII.
     */
    private static String formatTimeMs(long ms) {
        long totalSec = ms / 1000L;
        long h = totalSec / 3600L;
        long m = (totalSec % 3600L) / 60L;
        long s = totalSec % 60L;
        if (h > 0) {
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

    /**
     * Bumping the generation makes every in-flight row and live-row response stale. The category
     * cache and live-row cache are cleared so nothing from the previous set is reused, then the
     * kids or default categories are handed to the adapter along with `!kidsMode`.
     */
    private void reloadHomeFeedCategories(boolean kidsMode) {
        if (homeAdapter == null) return;
        hideEmptyState();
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

    private boolean isLiveRowResultValid(int generation) {
        return mode == Mode.HOME && generation == homeFeedGeneration;
    }

    /** Fila "En vivo" en home — busca varios términos y mezcla resultados live. */
    private void loadLiveRowForHome() {
        if (homeAdapter == null || isKidsProfileActive()) return;
        int generation = homeFeedGeneration;
        if (liveRowCache != null && isLiveRowResultValid(generation)) {
            homeAdapter.setLiveItems(liveRowCache);
            return;
        }
        String[] queries = HOME_LIVE_SEARCH_QUERIES;
        final Map<String, PlaylistItem> merged = new LinkedHashMap<>();
        final int[] pending = new int[] { queries.length };
        final boolean[] anyOk = new boolean[] { false };
        for (String q : queries) {
            api.searchAsync(q, "live", 1, LIVE_ROW_PER_QUERY, result -> runOnUiThread(() -> {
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

    /**
     * Keys by video id, falling back to URL; items with neither are skipped. `putIfAbsent` keeps
     * the first copy, and the LinkedHashMap keeps query order.
     */
    private static void mergeLiveRowItems(@NonNull Map<String, PlaylistItem> dest,
                                          @NonNull List<PlaylistItem> items) {
        for (PlaylistItem it : items) {
            if (it == null) continue;
            String key = it.getVideoId();
            if (TextUtils.isEmpty(key)) key = it.getUrl();
            if (TextUtils.isEmpty(key)) continue;
            dest.putIfAbsent(key, it);
        }
    }

    /**
     * Items marked live come first; if none are, all merged items are used, and the list is cut to
     * 48. Example: 30 live and 10 others give the 30 live; none live and 60 others give the first
     * 48. An empty result shows the row error only when every query failed.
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
        if (live.size() > LIVE_ROW_MAX_ITEMS) live = new ArrayList<>(live.subList(0, LIVE_ROW_MAX_ITEMS));
        if (live.isEmpty()) {
            if (!anyOk && homeAdapter != null) {
                homeAdapter.setLiveError();
            }
            return;
        }
        liveRowCache = live;
        homeAdapter.setLiveItems(live);
    }

    /**
     * A row result applies only in HOME, in the same feed generation, and when the row still holds
     * a category with the same non-empty id.
     */
    private boolean isCategoryRowResultValid(int rowPosition, @Nullable String id,
                                             int generation) {
        if (mode != Mode.HOME || generation != homeFeedGeneration) return false;
        if (id == null || id.isEmpty()) return false;
        if (homeAdapter == null) return false;
        YouPlayCategory current = homeAdapter.getCategoryAt(rowPosition);
        return current != null && id.equals(current.getId());
    }

    private boolean isKidsProfileActive() {
        try {
            YouPlayProfile profile = new YouPlayProfileStore(this).getActiveProfile();
            return profile != null && profile.isKids();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The retry click handler removes itself before running, so one retry runs per arming, and any
     * exception from the retry is swallowed.
     */
    private void makeEmptyStateRetry(@NonNull Runnable retry) {
        if (emptyState == null) return;
        emptyState.setClickable(true);
        emptyState.setFocusable(true);
        emptyState.setOnClickListener(v -> {
            // Un solo disparo.
            emptyState.setOnClickListener(null);
            try { retry.run(); } catch (Throwable ignored) { }
        });
    }

    /**
     * A category without an id appends nothing and passes false. A category's own videos URL is
     * preferred over its id, 15 items are requested, and the response is applied on the main
     * thread under the cache key.
     */
    private void loadMoreForCategoryRow(int rowPosition, @NonNull YouPlayCategory cat, int nextPage) {
        if (homeAdapter == null) return;
        final int gen = homeFeedGeneration;
        final String id = cat.getId();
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

    /**
     * Results from another mode or feed generation are dropped. A successful page is cached and
     * appended, with `items.isEmpty()` as the third argument; a failure appends nothing and passes
     * false.
     */
    private void applyCategoryMore(int rowPosition, int gen,
                                   @NonNull String cacheKey,
                                   @NonNull YouPlayApi.CategoryResult result) {
        if (mode != Mode.HOME || gen != homeFeedGeneration || homeAdapter == null) return;
        if (result.success && result.info != null) {
            categoryCache.put(cacheKey, result.info);
            List<PlaylistItem> items = result.info.getItems();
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
        if (id == null || id.isEmpty()) {
            YouPlayHomeAdapter localAdapter = homeAdapter;
            if (localAdapter != null) localAdapter.setCategoryError(rowPosition);
            return;
        }
        final int page = cat.getPage();
        String cacheKey = cacheKeyFor(id, page);
        YouPlayCategoryInfo cached = categoryCache.get(cacheKey);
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

    @NonNull
    private static String cacheKeyFor(@NonNull String id, int page) {
        return page > 1 ? id + "#p" + page : id;
    }


    private void handleCategoryRowResult(int rowIndex,
            YouPlayCategory cat,
            int requestGeneration,
            YouPlayApi.CategoryResult result) {
        if (!isCategoryRowResultValid(rowIndex, cat.getId(), requestGeneration)) return;
        if (result.success && result.info != null) {
            applyCategoryRowResult(rowIndex, cat, requestGeneration, result.info);
        } else if (homeAdapter != null) {
            homeAdapter.setCategoryError(rowIndex);
        }
    }

    /**
     * Validity is checked again because the cache path calls this directly. The info is stored
     * under the category's page key before the row items are set.
     */
    private void applyCategoryRowResult(int rowIndex,
            YouPlayCategory cat,
            int requestGeneration,
            YouPlayCategoryInfo info) {
        if (!isCategoryRowResultValid(rowIndex, cat.getId(), requestGeneration)) return;
        String catId = cat.getId();
        if (catId != null) {
            categoryCache.put(cacheKeyFor(catId, cat.getPage()), info);
        }
        if (homeAdapter != null) homeAdapter.setCategoryItems(rowIndex, info.getItems());
    }

    // ─── Búsqueda ────────────────────────────────────────────────────────────


    private void scheduleLiveSearch(String rawQuery) {
        if (pendingLiveSearch != null) {
            searchDebounce.removeCallbacks(pendingLiveSearch);
            pendingLiveSearch = null;
        }
        String q = rawQuery != null ? rawQuery.trim() : "";
        if (q.length() < LIVE_SEARCH_MIN_LEN) {
            return;
        }
        pendingLiveSearch = () -> {
            if (mode == Mode.SEARCH && q.equals(currentQuery)) return;
            triggerSearch(q);
        };
        searchDebounce.postDelayed(pendingLiveSearch, LIVE_SEARCH_DEBOUNCE_MS);
    }

    /**
     * A blank query shows a toast and does nothing. Otherwise it bumps the generation, switches to
     * an empty grid with the loading skeleton, and sends two requests in parallel: playable videos
     * on page 1 and channels with up to 100 per page. Only after both have answered does `merge`
     * build the results.
     */
    private void triggerSearch(String rawQuery) {
        if (rawQuery == null || api == null) return;
        final String query = rawQuery.trim();
        if (query.isEmpty()) {
            toast("Escribí algo para buscar", Toast.LENGTH_SHORT);
            return;
        }
        if (pendingLiveSearch != null) {
            searchDebounce.removeCallbacks(pendingLiveSearch);
            pendingLiveSearch = null;
        }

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

        // `merge` runs after each response but acts only once both flags are set and the
        // generation is unchanged. If both failed it shows the error; if only channels succeeded
        // those results are used alone; otherwise the channel results are added into the video
        // results.
        Runnable merge = () -> {
            // Esperar a ambas antes de mostrar resultados
            if (!videoDone[0] || !channelDone[0]) return;
            if (myGen != searchGeneration || mode != Mode.SEARCH) return;

            showLoading(false);
            YouPlaySearchInfo merged = videoResult[0];
            if (merged == null && channelResult[0] == null) {
                hideSearchChannelsRail();
                showEmptyState("No se pudo buscar. Probá de nuevo.");
                return;
            }
            if (merged == null) {
                merged = channelResult[0];
            } else if (channelResult[0] != null) {
                merged.mergeExtraChannels(channelResult[0]);
            }
            searchInfo = merged;
            isLoadingNextPage = false;
            setPaginationLoadingVisible(false);

            // An empty merged result clears the grid and names the query in the empty message.
            if (merged.isEmpty()) {
                hideSearchChannelsRail();
                showEmptyState("Sin resultados para \u201C" + query + "\u201D");
                if (adapter != null) adapter.submitList(new ArrayList<>());
                return;
            }
            applySearchResults(merged);
            if (recyclerVideos != null) recyclerVideos.scrollToPosition(0);
            if (appBarLayout != null) appBarLayout.setExpanded(true, false);
        };

        // Videos y directos
        api.searchAsync(query, "video,live", 1, PER_PAGE, result -> runOnUiThread(() -> {
            if (myGen != searchGeneration) return;
            videoDone[0] = true;
            if (result.success && result.info != null) videoResult[0] = result.info;
            merge.run();
        }));

        // Canales
        api.searchAsync(query, "channel", 1, CHANNEL_SEARCH_PER_PAGE, result -> runOnUiThread(() -> {
            if (myGen != searchGeneration) return;
            channelDone[0] = true;
            if (result.success && result.info != null) channelResult[0] = result.info;
            merge.run();
        }));
    }

    // ─── Canal ───────────────────────────────────────────────────────────────

    private void loadChannel(String handle) {
        // Coming from SEARCH or CHANNEL keeps the search results and query so back can return to
        // them; any other mode drops them. The grid is cleared and the header block shown before
        // the request, and a response for a different handle or after leaving CHANNEL mode is
        // ignored.
        if (api == null) return;
        boolean keepSearch = mode == Mode.SEARCH || mode == Mode.CHANNEL;
        mode = Mode.CHANNEL;
        currentChannelHandle = handle;
        if (!keepSearch) searchInfo = null;
        channelInfo = null;
        clearChannelHeaderImageCache();
        if (!keepSearch) currentQuery = null;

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
        if (adapter != null) adapter.submitList(new ArrayList<>());

        api.channelAsync(handle, 0, 1, PER_PAGE, result -> runOnUiThread(() -> {
            // Leaving channel mode or opening another channel discards the response.
            if (mode != Mode.CHANNEL || !TextUtils.equals(handle, currentChannelHandle)) return;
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

        channelSubscribed = false;
        if (channelSubscribeBtn != null) {
            channelSubscribeBtn.setText("\uD83D\uDD14  Suscribirse");
        }

        if (tvHeaderTitle != null) {
            tvHeaderTitle.setText(info.getChannelName() != null ? info.getChannelName() : "Canal");
        }

        refreshChannelTvFocusChain();
    }

    /**
     * The header and details blocks are always shown or hidden together.
     */
    private void setChannelHeaderBlockVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        if (channelHeader != null) channelHeader.setVisibility(vis);
        if (channelDetails != null) channelDetails.setVisibility(vis);
    }

    /**
     * True when any item in the loaded recent videos is live; an exception while reading them
     * counts as not live.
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

    /**
     * Shows or hides the ring and badge, always cancelling the previous animation first. When
     * live, the ring pulses together in scale from 1 to 1.18 and in alpha from 0.95 to 0.25,
     * reversing every 850 ms without end.
     */
    private void applyChannelLiveState(boolean isLive) {
        if (channelLiveRing == null && channelLiveBadge == null) return;
        if (channelLiveRing != null) channelLiveRing.setVisibility(isLive ? View.VISIBLE : View.GONE);
        if (channelLiveBadge != null) channelLiveBadge.setVisibility(isLive ? View.VISIBLE : View.GONE);

        if (liveRingAnimator != null) {
            liveRingAnimator.cancel();
            liveRingAnimator = null;
        }
        if (!isLive || channelLiveRing == null) return;

        channelLiveRing.setScaleX(1f);
        channelLiveRing.setScaleY(1f);
        channelLiveRing.setAlpha(0.95f);
        ObjectAnimator sx = ObjectAnimator.ofFloat(channelLiveRing, "scaleX", 1f, 1.18f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(channelLiveRing, "scaleY", 1f, 1.18f);
        ObjectAnimator a  = ObjectAnimator.ofFloat(channelLiveRing, "alpha", 0.95f, 0.25f);
        for (ObjectAnimator o : new ObjectAnimator[]{sx, sy, a}) {
            o.setRepeatCount(ValueAnimator.INFINITE);
            o.setRepeatMode(ValueAnimator.REVERSE);
            o.setDuration(850);
        }
        liveRingAnimator = new AnimatorSet();
        liveRingAnimator.playTogether(sx, sy, a);
        liveRingAnimator.start();
    }

    /**
     * Starts the player on the first loaded video with the channel as its source, passing the
     * current page and whether more pages exist.
     */
    private void playAllChannelVideos() {
        if (channelInfo == null) return;
        List<PlaylistItem> items = channelInfo.getRecentVideos();
        if (items == null || items.isEmpty()) return;
        captureBrowseAnchorBeforePlayer(items.get(0));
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

    /**
     * Flips only the local flag and button label, then emits a structured event; a failure to emit
     * is ignored.
     */
    private void toggleChannelSubscribe() {
        channelSubscribed = !channelSubscribed;
        if (channelSubscribeBtn != null) {
            channelSubscribeBtn.setText(channelSubscribed ? "\u2713  Suscrito" : "\uD83D\uDD14  Suscribirse");
        }
        try {
            StructuredEvent.of("youplay.channel_subscribe_toggle")
                    .field("channel", currentChannelHandle)
                    .field("subscribed_now", channelSubscribed)
                    .emitTo("YouPlayActivity");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when there is no channel or its description is blank; sheet construction errors
     * are logged.
     */
    private void showChannelDescriptionSheet() {
        if (channelInfo == null) return;
        String desc = channelInfo.getDescription();
        if (desc == null || desc.trim().isEmpty()) return;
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

        if (!TextUtils.isEmpty(bannerUrl)
                && TextUtils.equals(bannerUrl, cachedChannelBannerDrawableUrl)
                && cachedChannelBannerDrawable != null) {
            target.setImageDrawable(cachedChannelBannerDrawable);
            return;
        }

        if (TextUtils.isEmpty(bannerUrl)) {
            cachedChannelBannerDrawable = null;
            cachedChannelBannerDrawableUrl = null;
            target.setImageResource(R.drawable.bg_playlist_thumbnail);
            return;
        }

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
                    @Override
                    protected void onResourceCleared(@Nullable Drawable placeholder) {
                        applyCachedChannelBanner();
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                            @Nullable Transition<? super Drawable> transition) {
                        // The cached copy comes from the drawable's constant state and is mutated,
                        // giving it state separate from the one Glide manages. The live view is
                        // updated only while still in CHANNEL mode.
                        Drawable.ConstantState cs = resource.getConstantState();
                        cachedChannelBannerDrawable = cs != null
                                ? cs.newDrawable().mutate() : resource;
                        cachedChannelBannerDrawableUrl = bannerUrl;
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

    /**
     * Applies only in CHANNEL mode with a cached drawable, so clearing the cache on leaving a
     * channel stops late reapplication.
     */
    private void applyCachedChannelBanner() {
        if (channelBanner != null && cachedChannelBannerDrawable != null && mode == Mode.CHANNEL) {
            channelBanner.setImageDrawable(cachedChannelBannerDrawable);
        }
    }


    /**
     * Same flow as the banner, with circle crop and the avatar placeholder; a cleared target
     * reapplies the cached avatar.
     */
    private void loadChannelAvatar(ImageView target, @Nullable String rawUrl) {
        if (target == null) return;
        final String url = YouPlayThumbnailUrls.forRequest(rawUrl);
        channelHeaderAvatarUrl = url;
        if (!TextUtils.isEmpty(url)
                && TextUtils.equals(url, cachedChannelAvatarDrawableUrl)
                && cachedChannelAvatarDrawable != null) {
            target.setImageDrawable(cachedChannelAvatarDrawable);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            cachedChannelAvatarDrawable = null;
            cachedChannelAvatarDrawableUrl = null;
            target.setImageResource(R.drawable.bg_youplay_avatar_circle);
            return;
        }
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
                        Drawable.ConstantState cs = resource.getConstantState();
                        cachedChannelAvatarDrawable = cs != null
                                ? cs.newDrawable().mutate()
                                : resource;
                        cachedChannelAvatarDrawableUrl = url;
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
     * Called on every mode change and before loading any channel, so one channel's images never
     * appear on another.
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
     * Reapplies the cached images and reloads a banner or avatar only when none is cached or the
     * cache belongs to a different URL. The normalized URLs stored by the loaders are preferred
     * over the raw channel info values.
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

    private void setPaginationLoadingVisible(boolean visible) {
        if (adapter != null) adapter.setLoadingMore(visible);
    }

    /**
     * Acts only near the end of the list and when no page is loading. In SEARCH it needs more
     * pages and at least one video, then appends the next page, reapplies results and checks again
     * so a short page can chain another load. In CHANNEL it appends to the channel and resubmits
     * its videos; a response that arrives after leaving CHANNEL mode is ignored.
     */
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
        if (lastVisible < 0 || (totalItems - lastVisible) > PREFETCH_THRESHOLD) return;

        if (mode == Mode.SEARCH && searchInfo != null
                && searchInfo.hasNextPage() && currentQuery != null
                && !searchInfo.getVideoItems().isEmpty()) {
            final int nextPage = searchInfo.currentPage() + 1;
            final int myGen = searchGeneration;
            isLoadingNextPage = true;
            setPaginationLoadingVisible(true);
            api.searchAsync(currentQuery, "video,live", nextPage, PER_PAGE, result ->
                    runOnUiThread(() -> {
                        isLoadingNextPage = false;
                        setPaginationLoadingVisible(false);
                        if (mode != Mode.SEARCH || myGen != searchGeneration) return;
                        if (result.success && result.info != null && searchInfo != null) {
                            searchInfo.appendPage(result.info);
                            applySearchResults(searchInfo);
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
            api.channelAsync(currentChannelHandle, 0, nextPage, PER_PAGE, result ->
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

    /**
     * Channel items open the channel; others play within the current screen's list and title.
     */
    private void playItem(PlaylistItem item) {
        if (item.isChannel()) {
            String channelRef = item.resolveChannelHandleOrId();
            if (!TextUtils.isEmpty(channelRef)) loadChannel(channelRef);
            return;
        }
        playItemInContext(item, currentContextItems(), currentContextTitle());
    }

    /**
     * The browse anchor is captured before the URL check. Search and channel screens pass their
     * page and whether more pages exist (true when no info is loaded yet); other screens pass a
     * category only when the title matches a default category. If the item is not in the playable
     * list it is put first, so item A with list [B, C] plays [A, B, C] from index 0.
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
                sourceRef = resolveCategoryIdFromTitle(contextTitle);
                if (sourceRef != null) {
                    sourceType = "category";
                    hasNextPage = true;
                    page = 1;
                }
                break;
        }

        int startIndex = findItemIndex(item, playable);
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
        List<PlaylistItem> out = new ArrayList<>();
        for (PlaylistItem candidate : items) {
            if (candidate != null && candidate.isPlayable()) out.add(candidate);
        }
        return out;
    }

    @Nullable
    private static String resolveCategoryIdFromTitle(@Nullable String title) {
        if (title == null || title.isEmpty()) return null;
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
     * Matches by video id only; a target without an id returns -1, which makes the caller put it
     * first.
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
        if (TextUtils.isEmpty(rawUrl) && detail.getVideoId() != null) {
            rawUrl = YouPlayDeepLinks.videoUrl(detail.getVideoId());
        }
        if (rawUrl != null) json.addProperty("url", rawUrl);
        if (detail.getThumbnail() != null) json.addProperty("thumbnail", detail.getThumbnail());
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

    /**
     * Uses the focus found inside the recycler. A layout that is not a grid treats only position 0
     * as the top row.
     */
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
        final int spanCount = ((GridLayoutManager) lm).getSpanCount();
        return spanCount > 0 && position < spanCount;
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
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

    /**
     * From a channel, back returns to the kept search results when both results and query exist,
     * otherwise home. A local playlist goes back to the library, other screens go home, and HOME
     * uses the default back.
     */
    private void handleBack() {
        if (mode == Mode.CHANNEL) {
            if (searchInfo != null && currentQuery != null) {
                mode = Mode.SEARCH;
                showLoading(false);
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
        super.onBackPressed();
    }

    /**
     * The skeleton is preferred when the layout has one, and its channel placeholders show only in
     * SEARCH mode; the overlay is used only without a skeleton. While loading, the recycler blocks
     * focus to its children so D-pad cannot land on stale items, and the layout's setting is
     * restored afterwards.
     */
    private void showLoading(boolean show) {
        boolean showSkeleton = show && searchSkeleton != null;
        if (skeletonChannels != null) skeletonChannels.setVisibility(mode == Mode.SEARCH ? View.VISIBLE : View.GONE);
        if (searchSkeleton != null) searchSkeleton.setVisibility(showSkeleton ? View.VISIBLE : View.GONE);
        if (loadingOverlay != null) loadingOverlay.setVisibility(show && !showSkeleton ? View.VISIBLE : View.GONE);
        if (recyclerVideos != null) {
            if (show) {
                recyclerVideos.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                recyclerVideos.setFocusable(false);
            } else {
                recyclerVideos.setFocusable(true);
                recyclerVideos.setDescendantFocusability(recyclerBaselineDescendantFocus);
            }
        }
    }

    /**
     * The empty message replaces the recycler completely, so D-pad focus cannot move into a hidden
     * list.
     */
    private void showEmptyState(@NonNull String message) {
        if (emptyState != null) emptyState.setVisibility(View.VISIBLE);
        if (tvEmptyMsg != null) tvEmptyMsg.setText(message);
        if (recyclerVideos != null) recyclerVideos.setVisibility(View.GONE);
    }

    private void hideEmptyState() {
        if (emptyState != null) emptyState.setVisibility(View.GONE);
        if (recyclerVideos != null) recyclerVideos.setVisibility(View.VISIBLE);
    }

    /**
     * A smallest width of 600 dp or more counts as TV, so large tablets are treated the same; a
     * failure reading the configuration counts as not TV.
     */
    private boolean isTvMode() {
        try {
            return getResources().getConfiguration().smallestScreenWidthDp >= 600;
        } catch (Throwable t) { return false; }
    }

    private void toast(String msg, int len) { Toast.makeText(this, msg, len).show(); }
}
