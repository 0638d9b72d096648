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

/**
 * Launcher shell for YouPlay. onCreate first sends the user to profile selection when no profile
 * is active, then waits for an auth token. Methods that need the API return early while api is
 * still null.
 */
public final class YouPlayActivity extends Verificaciones {
    private static final String TAG = "YouPlayActivity";

    /** Pantallas del shell; el modo se registra de forma explícita en cada transición. */
    public enum Mode { HOME, SEARCH, CHANNEL, WATCH_LATER, PLAYLIST_LIBRARY, LOCAL_PLAYLIST }
    public static final String EXTRA_SUPPRESS_ACTIVE_PLAYBACK = "youplay.suppress_active_playback";

    private static final int PER_PAGE = 20;
    private static final int PREFETCH_THRESHOLD = 6;
    private static final String SEARCH_TYPE_PLAYABLE = "video,live";
    private static final String SEARCH_TYPE_LIVE = "live";
    private static final String SEARCH_TYPE_CHANNELS = "channel";

    private static final int LIVE_SEARCH_MIN_LEN = 2;
    private static final long LIVE_SEARCH_DEBOUNCE_MS = 400;

    public static final String EXTRA_CHANNEL_HANDLE = "youplay.channel_handle";
    private static final int CHANNEL_SEARCH_PER_PAGE = 100;

    private static final int LIVE_ROW_MAX_ITEMS = 48;
    private static final int GRID_COLS_TV = 3;
    private static final int GRID_COLS_PHONE = 2;
    private static final int LIVE_ROW_PER_QUERY = 12;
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
    public static final String EXTRA_CAST_ITEMS_JSON = "youplay.cast.items";
    public static final String EXTRA_CAST_INDEX = "youplay.cast.idx";
    public static final String EXTRA_CAST_TITLE = "youplay.cast.title";
    public static final String EXTRA_CAST_SK = "youplay.cast.sk";
    public static final String EXTRA_CAST_SV = "youplay.cast.sv";
    public static final String EXTRA_CAST_PG = "youplay.cast.pg";
    public static final String EXTRA_CAST_HN = "youplay.cast.hn";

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

    private Runnable pendingLiveSearch;
    private final Handler searchDebounce = new Handler(Looper.getMainLooper());
    private String currentQuery;
    private volatile boolean isLoadingNextPage = false;
    private String currentChannelHandle;
    private String currentLocalPlaylistId;
    private YouPlayChannelInfo channelInfo;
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

    private List<PlaylistItem> liveRowCache;
    private final Map<String, YouPlayCategoryInfo> categoryCache = new HashMap<>();

    private Mode mode = Mode.HOME;                          // pantalla actual
    private int searchGeneration = 0;
    private boolean pendingBrowseRestore;
    private String pendingFocusVideoId;
    private boolean pendingFocusWasContinueCard;
    private Parcelable pendingRecyclerScrollState;
    private Runnable pendingFocusFirstFeedRunnable;
    private Runnable pendingFocusFirstGridRunnable;
    private int homeFeedGeneration = 0;
    private int lastHomeFeedFocusRow = -1;
    private int pendingHomeFeedFocusRow = -1;
    /** ViewGroup.FOCUS_AFTER_DESCENDANTS */
    private int recyclerBaselineDescendantFocus = 262144;

    private boolean channelSubscribed = false;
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
            // A failure in the profile store is only logged, and startup continues without a
            // profile instead of finishing.
            if (new YouPlayProfileStore(this).getActiveProfile() == null) {
                Intent gate = new Intent(this, YouPlayProfileActivity.class);
                Intent entryIntent = getIntent();
                if (entryIntent != null && entryIntent.getExtras() != null) {
                    // The entry extras are forwarded so a deep link or cast request survives the
                    // detour through profile selection.
                    gate.putExtra("youplay.profile.forward_extras", entryIntent.getExtras());
                }
                // NO_HISTORY keeps the profile screen out of the back stack once it moves on.
                gate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(gate);
                // Finish and return before setContentView so none of this activity's views or API
                // work are set up.
                finish();
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "profile gate failed, continuando sin profile: " + t.getMessage());
        }

        setContentView(R.layout.activity_youplay);
        if (savedInstanceState != null) {
            // Read here because onRestoreInstanceState runs only after onCreate. startYouPlayFlow
            // runs later from the token callback and checks this flag.
            hadBrowseRestoreInSavedState = savedInstanceState.getBoolean(STATE_BROWSE_RESTORE, false);
        }

        bindViews();
        setupAdapter();
        setupChips();
        setupSearch();

        // Auth gate: obtener el token antes de crear el cliente de la API.
        if (loadingOverlay != null) loadingOverlay.setVisibility(View.VISIBLE);
        YouPlayCdnAuth.ensureToken(this, new YouPlayCdnAuth.Callback() {
            @Override public void onReady(String token) {
                // The token callback can arrive after the activity is already finishing, and then
                // it must do nothing.
                if (isFinishing()) return;
                if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
                // The only place api is assigned. Background work from the client runs on the IO
                // executor.
                api = new YouPlayApi(YouPlayCdnAuth.apiClient(token),
                        bg -> AppExecutors.io(bg));
                startYouPlayFlow();
            }
            @Override public void onFailed() {
                if (isFinishing()) return;
                if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
                Toast.makeText(YouPlayActivity.this,
                        R.string.youplay_auth_init_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void startYouPlayFlow() {
        // Must run before anything reads the intent, so the suppress flag decides whether deep
        // links and resume are skipped.
        consumeReturnFromPlayerFlag();
        if (suppressActivePlaybackResume) {
            // With a saved browse anchor, home is not shown here. This avoids replacing the screen
            // the restore will target.
            if (!hadBrowseRestoreInSavedState) {
                showHome();
            }
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Intent extras are checked in a fixed priority: cast queue, video id, category,
            // channel handle, initial query. The first non-empty one wins and the rest are
            // ignored.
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
        // Resuming active playback only happens when the intent carried none of the extras above.
        if (openActivePlaybackIfAny()) {
            return;
        }
        showHome();
    }

    /**
     * Returns true only when the player was started. The caller then must not show home.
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
        if (intent.getBooleanExtra(EXTRA_SUPPRESS_ACTIVE_PLAYBACK, false)) {
            // Removing the extra makes the flag one-shot for this intent object, so a later call
            // to this method sees it unset.
            intent.removeExtra(EXTRA_SUPPRESS_ACTIVE_PLAYBACK);
            suppressActivePlaybackResume = true;
        }
    }

    /**
     * If the detail request fails, a minimal item built from the id is used instead. When that
     * item still has no URL, the user gets a toast and home rather than a player.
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
            // The anchor is captured before launching, so the focused view and scroll state are
            // from the browse screen, not from after the player opens.
            captureBrowseAnchorBeforePlayer(item);
            YouPlayPlayerActivity.launch(this, queue, 0, title);
        }));
    }

    /**
     * Returns false, so the caller moves on to the other extras, when the JSON is empty, fails to
     * parse, or has no non-null items. Home is shown only once a playable queue exists.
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
            // An out-of-range index falls back to the first item. For example, index 5 with 3
            // items plays item 0.
            if (index < 0 || index >= queue.size()) index = 0;
            // Home is shown first so the screen behind the player is the home feed.
            showHome();
            // launchWithSource is used only when both sk and sv are non-empty. pg defaults to 1
            // and hn to true.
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

    private void openCategoryFromDeepLink(@NonNull String categoryName) {
        if (api == null) return;
        // The mode is set before the async call. The callback checks it and drops results if the
        // user has moved to another screen in the meantime.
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
        // The grid is emptied so items from the previous screen are not shown while the category
        // loads.
        if (adapter != null) adapter.submitList(new ArrayList<>());
        // Only the first page of PER_PAGE items is requested here.
        api.categoryAsync(categoryName, 1, PER_PAGE, result -> runOnUiThread(() -> {
            if (mode != Mode.SEARCH) return;
            showLoading(false);
            if (!result.success || result.info == null || result.info.getItems().isEmpty()) {
                showEmptyState("No se pudo cargar la categoría.");
                return;
            }
            // The deep-link value is used as the header unless the response supplies a category
            // name.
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

    private boolean hadBrowseRestoreInSavedState;
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved unless a player launch left an anchor pending. The restore side treats
        // a missing key as "no restore".
        if (!pendingBrowseRestore) return;
        outState.putBoolean(STATE_BROWSE_RESTORE, true);
        if (pendingFocusVideoId != null) {
            outState.putString(STATE_BROWSE_VIDEO_ID, pendingFocusVideoId);
        }
        // Always written, including -1 for "no home row", which matches the default read back in
        // restoreBrowseAnchorFromBundle.
        outState.putInt(STATE_BROWSE_FEED_ROW, pendingHomeFeedFocusRow);
        outState.putBoolean(STATE_BROWSE_CONTINUE, pendingFocusWasContinueCard);
        // Saved by enum name and parsed back with Mode.valueOf. Renaming a Mode constant makes
        // older saved states keep the current mode.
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
        pendingBrowseRestore = true;
        pendingFocusVideoId = item != null ? item.getVideoId() : null;
        pendingHomeFeedFocusRow = lastHomeFeedFocusRow;
        View focused = getCurrentFocus();
        pendingFocusWasContinueCard = continueCard != null && focused != null
                && isViewDescendantOf(focused, continueCard);
        // Cleared first so a stale state from an earlier capture is never restored when there is
        // no layout manager.
        pendingRecyclerScrollState = null;
        if (recyclerVideos != null) {
            RecyclerView.LayoutManager lm = recyclerVideos.getLayoutManager();
            if (lm != null) {
                pendingRecyclerScrollState = lm.onSaveInstanceState();
            }
        }
    }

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
        if (!pendingBrowseRestore) return;
        // Cleared up front so the restore runs at most once per captured anchor.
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
            // The last argument group tells the app bar sync whether the restored row is below the
            // first row.
            YouPlayImmersiveChrome.syncAppBarForHomeRow(
                    appBarLayout, recyclerVideos, pendingHomeFeedFocusRow,
                    pendingHomeFeedFocusRow > 0,
                    continueCard, watchLaterEntry, playlistsEntry);
        } else if (mode == Mode.CHANNEL && appBarLayout != null && immersiveChrome != null) {
            // In channel mode with no video to refocus, the chrome is expanded so the channel
            // header is visible.
            if (pendingFocusVideoId == null || pendingFocusVideoId.isEmpty()) {
                immersiveChrome.expandChrome(false);
            }
        }

        // Copied into finals before the fields are reset, because the posted focus runnable runs
        // after this method returns.
        final boolean restoreContinueCard = pendingFocusWasContinueCard;
        final String restoreVideoId = pendingFocusVideoId;
        pendingFocusWasContinueCard = false;
        pendingFocusVideoId = null;
        pendingHomeFeedFocusRow = -1;

        if (recyclerVideos == null) {
            if (restoreContinueCard && continuePlayBtn != null && isContinueCardVisible()) {
                requestHomeChromeFocus(continuePlayBtn, true);
            }
            return;
        }

        // Posted so the layout manager applies the restored scroll position before focus is
        // requested.
        recyclerVideos.post(() -> restoreBrowseFocusTarget(restoreContinueCard, restoreVideoId));
    }

    private void restoreBrowseFocusTarget(boolean restoreContinueCard,
                                            String restoreVideoId) {
        // The continue card takes precedence over the video id when focus was on it and it is
        // still visible.
        if (restoreContinueCard && continuePlayBtn != null && isContinueCardVisible()) {
            requestHomeChromeFocus(continuePlayBtn, true);
            return;
        }
        if (restoreVideoId == null || restoreVideoId.isEmpty()) return;
        if (focusItemByVideoId(restoreVideoId)) return;
        // The item may not be laid out yet; retry once shortly after.
        recyclerVideos.postDelayed(() -> focusItemByVideoId(restoreVideoId), 120L);
    }

    private boolean focusItemByVideoId(@NonNull String videoId) {
        if (recyclerVideos == null) return false;
        View target = findViewWithVideoIdTag(recyclerVideos, videoId);
        if (target == null) return false;
        scrollAncestorsToReveal(target);
        // Fallback order: the tagged view itself if focusable, then its first focusable
        // descendant, then a plain requestFocus on the tagged view.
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

}
