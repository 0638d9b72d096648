package com.velnorex.tv.youplay;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnorex.tv.R;
import com.velnorex.tv.Verificaciones;
import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.core.YouPlayCountdownChromeFlag;
import com.velnorex.tv.playlist.PlaylistAdapter;
import com.velnorex.tv.playlist.PlaylistItem;
import com.velnorex.tv.runtime.Metrics;
import com.velnorex.tv.runtime.StructuredEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.OkHttpClient;

/**
 * Player local de YouPlay con ExoPlayer + YouPlayApi.
 */
public final class YouPlayPlayerActivity extends Verificaciones {

    private static final String TAG = "YouPlayPlayer";
    public static final String EXTRA_ITEMS_JSON = "youplay.items_json";
    public static final String EXTRA_INITIAL_INDEX = "youplay.initial_index";
    public static final String EXTRA_CONTEXT_TITLE = "youplay.context_title";
    public static final String EXTRA_SOURCE_KIND = "youplay.source_kind";
    public static final String EXTRA_SOURCE_VALUE = "youplay.source_value";
    public static final String EXTRA_SOURCE_PAGE = "youplay.source_page";
    public static final String EXTRA_SOURCE_HAS_NEXT = "youplay.source_has_next";
    public static final String ACTION_OPEN_PLAYER = "com.velnorex.tv.youplay.action.OPEN_PLAYER";

    public static final String SOURCE_KIND_CATEGORY = "category";
    public static final String SOURCE_KIND_SEARCH = "search";
    public static final String SOURCE_KIND_CHANNEL = "channel";

    private static final String SEARCH_TYPE_PLAYABLE = "video,live";
    private static final int RELATED_PER_PAGE = 20;
    /**
     * Prefetch starts when the last visible related item is 4 or fewer positions from the end.
     */
    private static final int RELATED_PREFETCH_THRESHOLD = 4;
    /**
     * After this many failed page requests in a row, pagination stops for the current list.
     */
    private static final int MAX_RELATED_PREFETCH_FAILURES = 3;
    /**
     * After this many consecutive pages that add no new video, pagination stops.
     */
    private static final int MAX_DUPLICATE_PAGE_STREAK = 3;
    private static final int AUTOPLAY_COUNTDOWN_SECS = 5;
    /**
     * On TV the chrome returns to IMMERSIVE after 5 s without a key press.
     */
    private static final long TV_UI_IDLE_MS = 5000L;
    private static final long STRIP_SLIDE_MS = 220L;
    /**
     * A vertical swipe must exceed this distance and its horizontal travel to move the strip.
     */
    private static final int MOBILE_STRIP_SWIPE_SLOP_PX = 72;
    private static final long STRIP_HIDE_DEBOUNCE_MS = 250L;

    private final List<PlaylistItem> items = new ArrayList<>();
    private int currentIndex = 0;

    private String contextTitle;

    private String sourceKind;
    private String sourceValue;
    private int sourcePage = 1;
    private boolean sourceHasNext = false;
    private boolean isPrefetchingRelated = false;
    /**
     * Bumped for every new list, so replies for an older list can be told apart.
     */
    private int relatedPrefetchGeneration = 0;
    private int relatedPrefetchFailures = 0;
    private int relatedDuplicatePageStreak = 0;

    private StyledPlayerView playerView;
    private ExoPlayer player;
    private String xauthToken;
    private boolean resumeApplied;
    private VideoResumeStore resumeStore;

    private TextView tvTitle;
    private TextView tvChannel;
    private TextView tvContextLabel;
    private TextView descriptionMetaTv;

    private RecyclerView recyclerRelated;
    private PlaylistAdapter relatedAdapter;
    private boolean playerHeaderDismissed = false;
    private View header;
    private ConstraintLayout playerContent;

    private View loadingOverlay;

    // TV/box metadata + avatar — encima del player
    private View tvMetadataOverlay;
    private TextView tvOverlayTitle;
    private TextView tvOverlayMeta;
    private ImageView tvOverlayAvatar;

    // Bottom strip (fullscreen / landscape): header + related
    private View bottomStrip;
    private RecyclerView bottomStripRecycler;
    private YouPlayRelatedCardAdapter bottomStripAdapter;
    private View pullTab;
    private View stripChevron;
    private View stripScrim;
    private Runnable stripHideRunnable;
    private boolean tvChromeDismissed = false;
    /** True: el strip salta sin animación a la card del video actual. */
    private boolean suppressStripFocusExpand = false;
    private int systemNavBarInsetPx = 0;
    private boolean tvImmersiveIdle = false;
    /**
     * IMMERSIVE hides controller and strip. CONTROLS shows the controller with the strip peeking.
     * CAROUSEL expands the strip and hides the controller. Used only in fullscreen.
     */
    private enum ChromeState { IMMERSIVE, CONTROLS, CAROUSEL }
    private ChromeState chromeState = ChromeState.IMMERSIVE;
    /**
     * True only inside applyChromeState; the focus listener skips while it is set.
     */
    private boolean applyingChromeState = false;
    /**
     * Set while a sheet, panel or countdown owns the screen; idle hiding is not armed meanwhile.
     */
    private boolean chromeSuspended = false;
    private Runnable idleHideRunnable;
    private Runnable tvIdleHideRunnable;
    private BottomSheetDialog activePlayerSheet;
    private View activePlayerSheetContent;
    private float mobileStripDragStartY = 0f;
    private float mobileStripDragStartX = 0f;
    private StripVis stripVis = StripVis.HIDDEN;
    private boolean initialFocusApplied = false;

    private TextView channelSubs;
    private View channelRow;
    private ImageView channelAvatar;
    private TextView channelName;

    private ImageView ctrlChannelLogo;
    private TextView ctrlChannelName;

    private View descriptionBox;
    private TextView descriptionTv;
    private TextView descriptionToggleTv;
    private boolean descriptionExpanded = false;
    private StripVis stripVisBeforeDesc = StripVis.HIDDEN;

    private TextView chaptersTitleTv;
    private RecyclerView chaptersRecycler;
    private YouPlayChaptersAdapter chaptersAdapter;

    private TextView ctrlLiveBadge;
    private ImageView ctrlBtnFullscreen;
    private View ctrlBtnBack;

    private YouPlayApi youPlayApi;
    private YouPlayVideoDetail currentDetail;
    private YouPlayTracksInfo currentTracks;
    private String selectedLanguage;
    /**
     * True for 3 s after a track switch, so an end reported in that window is ignored.
     */
    private volatile boolean switchingTracks = false;

    private View langChip;
    private TextView langCode;

    private View autoplayOverlay;
    private TextView autoplayTitle;
    private TextView autoplayNextTitle;
    private ImageView autoplayNextThumb;
    private TextView autoplayCountdownTv;
    private View autoplayCancelBtn;
    private View autoplayNowBtn;

    private View errorOverlay;
    private TextView errorMsg;
    private View errorRetryBtn;
    private View errorSkipBtn;

    private String currentVideoId;
    /**
     * Video whose URL was already refreshed once after an error.
     */
    private String urlRefreshedVid;
    private boolean fullscreen = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable countdownRunnable;
    /**
     * -1 means no countdown target.
     */
    private int countdownNextIdx    = -1;
    private int countdownSecsLeft;
    private boolean countdownCancelled;

    private String resolvedChannelAvatarUrl;
    private boolean fetchingChannelAvatar;

    private DefaultTrackSelector trackSelector;

    private YouPlayPlaybackBridge.Controller playbackController;

    private ViewTreeObserver.OnGlobalFocusChangeListener focusListener;

    private boolean tvBoxDevice;
    private boolean androidTvPlatform;

    @Nullable
    private Verificaciones.ExpStatusListener cuentaExpiradaListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_youplay_player);

        // With unusable data the activity closes before any view or listener is set up. A
        // notification action without JSON is served from the saved session instead.
        if (!parseIntentData()) {
            finish();
            return;
        }

        tvBoxDevice = TvDetection.isTvBox(this);
        androidTvPlatform = TvDetection.isAndroidTvPlatform(this);

        bindViews();

        // Only an expiry matters. The stop is moved to the UI thread before it touches the player.
        cuentaExpiradaListener = nowExpired -> {
            if (!nowExpired) {
                return;
            }
            runOnUiThread(this::detenerReproduccionPorCuentaVencida);
        };
        addExpStatusListener(cuentaExpiradaListener);

        // The player, lists and focus handling are built only after the CDN token is ready. A
        // failure closes the activity, and callbacks that arrive after finishing are ignored.
        YouPlayCdnAuth.ensureToken(this, new YouPlayCdnAuth.Callback() {
            @Override public void onReady(String xAuthToken) {
                if (isFinishing()) return;
                xauthToken = xAuthToken;
                setupPlayer();
                installPlaybackController();
                setupRelatedList();
                setupAutoplayOverlay();
                installFocusListener();
                playItemAt(currentIndex, false);
            }
            @Override public void onFailed() {
                if (isFinishing()) return;
                Toast.makeText(YouPlayPlayerActivity.this, R.string.youplay_auth_init_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap carries ACTION_OPEN_PLAYER with no JSON. The action is cleared so
        // onStart does not handle the same intent a second time.
        setIntent(intent);
        if (ACTION_OPEN_PLAYER.equals(intent.getAction())
                && TextUtils.isEmpty(intent.getStringExtra(EXTRA_ITEMS_JSON))) {
            intent.setAction(null);
            setIntent(intent);
            handleOpenFromNotification();
            exitMobileBackgroundPlayback();
            return;
        }
        // A new list replaces the current one and brings playback forward. An intent without
        // usable data leaves everything as it was.
        if (applyPlaybackIntent(intent)) {
            exitMobileBackgroundPlayback();
            bringPlayerToForeground();
        }
    }

    /**
     * If a list and a player already exist, the player is only brought forward. Otherwise the list
     * is rebuilt from the session store, and the player is created if needed.
     */
    private void handleOpenFromNotification() {
        Log.i(TAG, "handleOpenFromNotification items=" + items.size()
                + " player=" + (player != null));
        bringPlayerToForeground();
        if (!items.isEmpty() && player != null) {
            return;
        }
        if (loadFromSessionStore()) {
            if (player == null) {
                setupPlayer();
                installPlaybackController();
            }
            playItemAt(currentIndex, false);
            bringPlayerToForeground();
        }
    }

    /** Trae el player al frente y devuelve el foco al botón play/pausa. */
    private void bringPlayerToForeground() {
        // Lets the player show over the lock screen and turn the display on when reopened from the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        if (tvImmersiveIdle && usesImmersiveChrome()) {
            wakeImmersiveUi(true);
        }
        attachPlayerViewIfNeeded();
        movePlayingTaskToFront();
        View decor = getWindow() != null ? getWindow().getDecorView() : null;
        if (decor != null) {
            decor.post(this::requestFocusOnPlayPause);
        } else {
            requestFocusOnPlayPause();
        }
    }

    private void attachPlayerViewIfNeeded() {
        if (playerView == null || player == null) {
            return;
        }
        try {
            playerView.setVisibility(View.VISIBLE);
            if (playerView.getPlayer() != player) {
                playerView.setPlayer(player);
            }
        } catch (Throwable ignored) {}
    }

    private void movePlayingTaskToFront() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                am.moveTaskToFront(getTaskId(), 0);
            }
        } catch (Throwable t) {
            Log.w(TAG, "moveTaskToFront: " + t.getMessage());
        }
    }

    /**
     * An empty or missing session returns false. A stored index outside the restored list becomes
     * 0, and any exception counts as no session.
     */
    private boolean loadFromSessionStore() {
        try {
            YouPlaySessionStore.Session session = YouPlaySessionStore.get(this).load();
            if (session == null || session.items == null || session.items.isEmpty()) {
                return false;
            }
            items.clear();
            items.addAll(session.items);
            currentIndex = session.index;
            contextTitle = session.contextTitle;
            currentVideoId = session.videoId;
            if (currentIndex < 0 || currentIndex >= items.size()) {
                currentIndex = 0;
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "loadFromSessionStore: " + t.getMessage());
            return false;
        }
    }

    /**
     * Commands from outside the activity arrive through YouPlayPlaybackBridge. Next and previous
     * stay inside the list without wrapping. Yielding pauses but keeps the media loaded.
     * Dismissing stops it and finishes, and is ignored once the activity is finishing.
     */
    private void installPlaybackController() {
        playbackController = new YouPlayPlaybackBridge.Controller() {
            @Override
            public void togglePlayPause() {
                if (player == null) return;
                try {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                } catch (Throwable ignored) {}
            }

            @Override
            public void skipToNext() {
                if (currentIndex + 1 < items.size()) {
                    playItemAt(currentIndex + 1, true);
                }
            }

            @Override
            public void skipToPrevious() {
                if (currentIndex > 0) {
                    playItemAt(currentIndex - 1, true);
                }
            }

            @Override
            public boolean hasNext() {
                return currentIndex + 1 < items.size();
            }

            @Override
            public boolean hasPrevious() {
                return currentIndex > 0;
            }

            @Override
            public boolean isPlaying() {
                return player != null && player.isPlaying();
            }

            @Override
            public void yieldToOtherPlayback() {
                savePositionForCurrent();
                cancelCountdown(true);
                if (player != null) {
                    try {
                        player.setPlayWhenReady(false);
                    } catch (Throwable ignored) {}
                }
                YouPlayTvMediaSession.pauseActiveSession();
            }

            @Override
            public void dismissPlaybackSession() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                savePositionForCurrent();
                cancelCountdown(true);
                if (player != null) {
                    try {
                        player.setPlayWhenReady(false);
                        player.stop();
                    } catch (Throwable ignored) {}
                }
                finish();
            }
        };
        YouPlayPlaybackBridge.setController(playbackController);
    }

    /** @return true si aplicó datos válidos. */
    private boolean applyPlaybackIntent(Intent intent) {
        String json = intent.getStringExtra(EXTRA_ITEMS_JSON);
        if (TextUtils.isEmpty(json)) {
            if (ACTION_OPEN_PLAYER.equals(intent.getAction()) && loadFromSessionStore()) {
                return true;
            }
            return false;
        }
        setIntent(intent);
        if (!parseIntentData()) {
            return false;
        }
        syncRelatedListsToItems();
        // The flag is cleared here because the generation bump above makes the old request's
        // result be dropped, and that result would otherwise be the only thing to clear it.
        isPrefetchingRelated = false;
        setRelatedPaginationLoadingVisible(false);
        // Before the token arrives the player is null, and onReady plays currentIndex.
        if (player != null) {
            playItemAt(currentIndex, false);
        }
        return true;
    }

    private void syncRelatedListsToItems() {
        if (tvContextLabel != null) {
            tvContextLabel.setText(contextTitle != null ? contextTitle : "Videos");
        }
        if (relatedAdapter != null) {
            relatedAdapter.submitList(items);
            relatedAdapter.setCurrentIndex(currentIndex);
        }
        if (bottomStripAdapter != null) {
            bottomStripAdapter.submitList(items);
            bottomStripAdapter.setCurrentIndex(currentIndex);
        }
    }

    /**
     * Returns false without an intent, or when the JSON is empty, unparseable or an empty list. An
     * initial index outside the list becomes 0.
     */
    private boolean parseIntentData() {
        Intent i = getIntent();
        if (i == null) return false;
        String json = i.getStringExtra(EXTRA_ITEMS_JSON);
        if (TextUtils.isEmpty(json)) {
            if (ACTION_OPEN_PLAYER.equals(i.getAction()) && loadFromSessionStore()) {
                return true;
            }
            return false;
        }
        try {
            Type listType = new TypeToken<ArrayList<PlaylistItem>>(){}.getType();
            List<PlaylistItem> parsed = new Gson().fromJson(json, listType);
            if (parsed == null || parsed.isEmpty()) return false;
            items.clear();
            items.addAll(parsed);
        } catch (Throwable t) {
            Log.w(TAG, "parseIntentData falló: " + t.getMessage());
            return false;
        }
        currentIndex = i.getIntExtra(EXTRA_INITIAL_INDEX, 0);
        if (currentIndex < 0 || currentIndex >= items.size()) currentIndex = 0;
        contextTitle = i.getStringExtra(EXTRA_CONTEXT_TITLE);

        sourceKind = i.getStringExtra(EXTRA_SOURCE_KIND);
        sourceValue = i.getStringExtra(EXTRA_SOURCE_VALUE);
        sourcePage = i.getIntExtra(EXTRA_SOURCE_PAGE, 1);
        // When the has-next extra is absent, more pages are assumed whenever a kind and a
        // non-empty value are present.
        if (i.hasExtra(EXTRA_SOURCE_HAS_NEXT)) {
            sourceHasNext = i.getBooleanExtra(EXTRA_SOURCE_HAS_NEXT, false);
        } else {
            sourceHasNext = sourceKind != null && sourceValue != null && !sourceValue.isEmpty();
        }
        // Invalidates any related-page request still in flight for the previous list. It also
        // restarts the failure and duplicate-page counters for the new source.
        relatedPrefetchGeneration++;
        relatedPrefetchFailures = 0;
        relatedDuplicatePageStreak = 0;
        return true;
    }

    private void bindViews() {
        playerView = findViewById(R.id.youplay_player_view);

        tvTitle = findViewById(R.id.youplay_player_title);
        tvChannel = findViewById(R.id.youplay_player_channel);
        tvContextLabel = findViewById(R.id.youplay_player_context);
        header = findViewById(R.id.youplay_player_header);
        playerContent = findViewById(R.id.youplay_player_content);
        recyclerRelated = findViewById(R.id.youplay_player_related);
        loadingOverlay = findViewById(R.id.youplay_player_loading);

        tvMetadataOverlay = findViewById(R.id.youplay_player_tv_overlay);
        tvOverlayTitle = findViewById(R.id.youplay_tv_overlay_title);
        tvOverlayMeta = findViewById(R.id.youplay_tv_overlay_meta);
        tvOverlayAvatar = findViewById(R.id.youplay_tv_overlay_avatar);

        if (playerView != null) {
            ctrlBtnBack        = playerView.findViewById(R.id.button_back);
            ctrlBtnFullscreen  = playerView.findViewById(R.id.button_fullscreen);
            ctrlLiveBadge      = playerView.findViewById(R.id.live_badge);
            ctrlChannelName    = playerView.findViewById(R.id.channel_name);
            ctrlChannelLogo    = playerView.findViewById(R.id.channel_logo);
            wireControllerTopButton(
                    playerView.findViewById(R.id.btn_player_settings),
                    this::showPlayerSettingsSheet);
            applyControllerTopBarPolicy();

        }

        langChip = findViewById(R.id.youplay_player_lang_chip);
        langCode = findViewById(R.id.youplay_player_lang_code);
        if (langChip != null) {
            langChip.setOnClickListener(v -> showLanguagePicker());
        }

        channelRow = findViewById(R.id.youplay_player_channel_row);
        channelAvatar = findViewById(R.id.youplay_player_channel_avatar);
        channelName = findViewById(R.id.youplay_player_channel_name);
        channelSubs = findViewById(R.id.youplay_player_channel_subs);
        View channelPill = findViewById(R.id.youplay_player_channel_pill);
        View.OnClickListener openChannelClick = v -> openCurrentChannel();
        if (channelPill != null) {
            channelPill.setOnClickListener(openChannelClick);
        }
        if (tvChannel != null) {
            tvChannel.setFocusable(true);
            tvChannel.setClickable(true);
            tvChannel.setOnClickListener(openChannelClick);
        }
        if (ctrlChannelName != null) {
            ctrlChannelName.setFocusable(false);
            ctrlChannelName.setClickable(false);
        }
        if (ctrlChannelLogo != null) {
            ctrlChannelLogo.setFocusable(false);
            ctrlChannelLogo.setClickable(false);
        }
        View channelChip = playerView != null ? playerView.findViewById(R.id.channel_chip) : null;
        if (channelChip != null) {
            channelChip.setVisibility(View.GONE);
            channelChip.setClickable(false);
            channelChip.setFocusable(false);
        }

        bottomStrip = findViewById(R.id.youplay_player_bottom_strip);
        bottomStripRecycler = findViewById(R.id.youplay_player_bottom_strip_recycler);
        stripChevron = findViewById(R.id.youplay_player_strip_chevron);
        stripScrim = findViewById(R.id.youplay_player_strip_scrim);
        pullTab = findViewById(R.id.youplay_player_pull_tab);
        if (bottomStrip != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomStrip, (v, insets) -> {
                // The system bar's bottom inset becomes the strip's bottom margin, so cards stay
                // above the navigation bar.
                systemNavBarInsetPx = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                applyStripBottomInset();
                return insets;
            });
            ViewCompat.requestApplyInsets(bottomStrip);
            // Runs after the first layout so getHeight is real. Outside fullscreen a hidden strip
            // is parked below the screen by its own height.
            bottomStrip.post(() -> {
                if (usesBottomStripUi()) {
                    setStripVis(stripVis, false, true);
                } else if (stripVis == StripVis.HIDDEN) {
                    int h = bottomStrip.getHeight();
                    if (h <= 0) {
                        ViewGroup.LayoutParams lp = bottomStrip.getLayoutParams();
                        if (lp != null && lp.height > 0) h = lp.height;
                    }
                    if (h > 0) bottomStrip.setTranslationY(h);
                }
            });
            View stripHeader = findViewById(R.id.youplay_player_strip_header);
            if (stripHeader != null) {
                stripHeader.setClickable(true);
                stripHeader.setOnClickListener(v -> expandStripFromUserGesture());
            }
            if (stripScrim != null) {
                stripScrim.setClickable(true);
                stripScrim.setFocusable(false);
                stripScrim.setOnClickListener(v -> {
                    if (stripVis == StripVis.EXPANDED) {
                        exitStripMode(StripVis.PEEK, true);
                    }
                });
            }
        }

        descriptionBox = findViewById(R.id.youplay_player_description_box);
        descriptionMetaTv = findViewById(R.id.youplay_player_description_meta);
        descriptionTv = findViewById(R.id.youplay_player_description);
        descriptionToggleTv = findViewById(R.id.youplay_player_description_toggle);
        chaptersTitleTv = findViewById(R.id.youplay_player_chapters_title);
        chaptersRecycler = findViewById(R.id.youplay_player_chapters);

        View.OnClickListener descClickListener = v -> showDescriptionSheet();
        if (descriptionTv != null) descriptionTv.setOnClickListener(descClickListener);
        if (descriptionToggleTv != null) descriptionToggleTv.setOnClickListener(descClickListener);
        tvDescOverlay = new YouPlayTvDescriptionOverlay(
                new YouPlayTvDescriptionOverlay.Host() {
                    @Override
                    public void setBackgroundFocusLocked(boolean locked) {
                        applyDescPanelFocusLock(locked);
                    }

                    @Override
                    public void onDismissed(boolean restoreChrome) {
                        onTvDescriptionOverlayDismissed(restoreChrome);
                    }
                });

        if (chaptersRecycler != null) {
            // Tapping a chapter seeks to its start and resumes playback.
            chaptersAdapter = new YouPlayChaptersAdapter(ch -> {
                if (player != null) {
                    player.seekTo(ch.startMs());
                    player.setPlayWhenReady(true);
                }
            });
            chaptersRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            chaptersRecycler.setAdapter(chaptersAdapter);
        }

        autoplayOverlay = findViewById(R.id.autoplay_overlay);
        autoplayTitle = findViewById(R.id.autoplay_title);
        autoplayNextTitle = findViewById(R.id.autoplay_next_title);
        autoplayNextThumb = findViewById(R.id.autoplay_next_thumb);
        autoplayCountdownTv = findViewById(R.id.autoplay_countdown);
        autoplayCancelBtn = findViewById(R.id.autoplay_cancel);
        autoplayNowBtn = findViewById(R.id.autoplay_now);

        errorOverlay = findViewById(R.id.error_overlay);
        errorMsg     = findViewById(R.id.error_msg);
        errorRetryBtn = findViewById(R.id.error_retry);
        errorSkipBtn  = findViewById(R.id.error_skip);

        if (errorRetryBtn != null) errorRetryBtn.setOnClickListener(v -> {
            hideErrorOverlay();
            refreshUrlAndReplay();
        });
        // On the last item, Skip closes the player.
        if (errorSkipBtn != null) errorSkipBtn.setOnClickListener(v -> {
            hideErrorOverlay();
            if (currentIndex + 1 < items.size()) playItemAt(currentIndex + 1, true);
            else finish();
        });
        if (ctrlBtnBack != null) {
            wireControllerTopButton(ctrlBtnBack, this::exitToYouPlayBrowse);
        }
        if (ctrlBtnFullscreen != null) {
            wireControllerTopButton(ctrlBtnFullscreen, this::toggleFullscreen);
        }

        if (tvContextLabel != null) {
            tvContextLabel.setText(contextTitle != null ? contextTitle : "Videos");
        }

        applyCompactLayoutForSmallScreen();

        if (isLandscapeOrTv()) {
            applyFullscreen(true);
        } else {
            applyTvPlayerBottomPadding();
        }
    }

    /**
     * Screens under 360 dp wide count as compact; a failed configuration read counts as not
     * compact.
     */
    private boolean isCompactScreen() {
        try {
            return getResources().getConfiguration().smallestScreenWidthDp < 360;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** En pantallas chicas se ocultan los suscriptores del canal. */
    private void applyCompactLayoutForSmallScreen() {
        boolean compact = isCompactScreen();
        int sw = 360;
        try {
            sw = getResources().getConfiguration().smallestScreenWidthDp;
        } catch (Throwable ignored) {}
        Log.i(TAG, "applyCompactLayout sw=" + sw + "dp compact=" + compact);
        if (channelSubs != null) {
            // This only ever hides the subscriber count. Showing it again is left to
            // applyChannelRowFromDetail when detail arrives.
            channelSubs.setVisibility(compact ? View.GONE : channelSubs.getVisibility());
        }
    }

    private boolean isLandscapeOrTv() {
        return shouldUseFullscreenLayout(getResources().getConfiguration());
    }

    /** Teléfono en portrait = layout normal; landscape o TV = pantalla completa. */
    private boolean shouldUseFullscreenLayout(@NonNull Configuration config) {
        try {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) return true;
            PackageManager pm = getPackageManager();
            return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Throwable ignored) {}
        return false;
    }

    private boolean isTvDevice() {
        try {
            PackageManager pm = getPackageManager();
            return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Throwable ignored) {}
        return false;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyFullscreen(shouldUseFullscreenLayout(newConfig));
        applyControllerTopBarPolicy();
        applyTvPlayerBottomPadding();
        applyCompactLayoutForSmallScreen();
        reconfigureActivePlayerSheetOnRotation();
        if (tvDescOverlay != null && tvDescOverlay.isShowing()) {
            tvDescOverlay.relayout();
        }
    }

    /**
     * Tracks the one sheet shown over the player and suspends idle hiding while it is open. The
     * dismiss listener releases state only if this sheet is still the active one, so closing an
     * older sheet does not release a newer one.
     */
    private void bindPlayerSheet(@NonNull BottomSheetDialog sheet, @NonNull View sheetRoot) {
        activePlayerSheet = sheet;
        activePlayerSheetContent = sheetRoot;
        chromeSuspended = true;
        cancelIdleHide();
        sheet.setOnDismissListener(dialog -> {
            boolean wasActive = activePlayerSheet == sheet;
            if (wasActive) {
                activePlayerSheet = null;
                activePlayerSheetContent = null;
            }
            // On TV the controls return on the next loop turn, unless another sheet opened in
            // between.
            if (wasActive && isTvDevice()) {
                Runnable restoreFocus = () -> {
                    if (activePlayerSheet != null) {
                        return;
                    }
                    chromeSuspended = false;
                    applyChromeState(ChromeState.CONTROLS, false);
                };
                View focusRoot = getWindow() != null
                        ? getWindow().getDecorView()
                        : null;
                if (focusRoot != null) {
                    focusRoot.post(restoreFocus);
                } else {
                    restoreFocus.run();
                }
            }
        });
        YouPlayBottomSheets.onShowForPlayer(this, sheet, sheetRoot, fullscreen);
        if (isTvDevice()) {
            RecyclerView sheetRecycler = sheetRoot.findViewById(R.id.lang_sheet_list);
            if (sheetRecycler != null) {
                sheetRecycler.post(() -> focusFirstPlayerSheetRow(sheetRecycler, 6));
            }
        }
    }

    /**
     * Rows may not be laid out when the sheet opens, so it retries every 32 ms. Starting from 6 it
     * makes seven attempts and gives up after about 200 ms. Disabled rows are not focusable and
     * are passed over.
     */
    private void focusFirstPlayerSheetRow(@NonNull RecyclerView recycler, int attemptsLeft) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = langSheetClickTarget(recycler.getChildAt(i));
            if (row.isFocusable() && row.requestFocus()) {
                return;
            }
        }
        if (attemptsLeft > 0) {
            recycler.postDelayed(() -> focusFirstPlayerSheetRow(recycler, attemptsLeft - 1), 32L);
        }
    }

    /** Reposiciona el sheet al rotar sin reabrir el diálogo (se mantiene idioma/contenido). */
    private void reconfigureActivePlayerSheetOnRotation() {
        if (activePlayerSheet == null || activePlayerSheetContent == null
                || !activePlayerSheet.isShowing()) {
            return;
        }
        YouPlayBottomSheets.reconfigureForPlayer(
                this, activePlayerSheet, activePlayerSheetContent, fullscreen);
    }

    private void wireControllerTopButton(@Nullable View button, @NonNull Runnable action) {
        if (button == null) return;
        disableDefaultFocusHighlight(button);
        if (isTvDevice()) {
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setClickable(true);
            button.setOnClickListener(v -> action.run());
        } else {
            button.setFocusable(false);
            button.setFocusableInTouchMode(false);
            button.setClickable(true);
            button.setOnClickListener(v -> {
                cancelTvIdleHide();
                if (tvImmersiveIdle) {
                    wakeImmersiveUi(false);
                }
                if (playerView != null) {
                    try { playerView.showController(); } catch (Throwable ignored) {}
                }
                action.run();
            });
        }
    }

    private void toggleFullscreen() {
        applyFullscreen(!fullscreen);
    }

    /**
     * Portrait keeps the player 16:9, with the height taken from the width. Fullscreen drops the
     * ratio and stretches it to the parent's bottom.
     */
    private void applyFullscreen(boolean on) {
        fullscreen = on;

        View top = findViewById(R.id.youplay_player_top);
        if (top != null) {
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams lp =
                    (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) top.getLayoutParams();
            if (on) {
                lp.dimensionRatio = null;
                lp.bottomToBottom = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID;
            } else {
                lp.dimensionRatio = "H,16:9";
                lp.bottomToBottom = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.UNSET;
            }
            top.setLayoutParams(lp);
        }

        // Fullscreen: overlay alineado al player. Fuera de fullscreen: al padre.
        if (autoplayOverlay != null && YouPlayCountdownChromeFlag.isEnabled(this)) {
            ViewGroup.LayoutParams lp = autoplayOverlay.getLayoutParams();
            if (lp instanceof androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams cl =
                        (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) lp;
                cl.bottomToBottom = on
                        ? R.id.youplay_player_top
                        : androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID;
                autoplayOverlay.setLayoutParams(cl);
            }
        }

        // The header is gone in fullscreen. In portrait it stays gone once the user dismissed it.
        if (header != null) header.setVisibility(on || playerHeaderDismissed ? View.GONE : View.VISIBLE);
        if (recyclerRelated != null) {
            recyclerRelated.setVisibility(on ? View.GONE : View.VISIBLE);
        }
        // Fuera de fullscreen la strip queda oculta.
        if (!on) {
            setStripVis(StripVis.HIDDEN, false, true);
            applyPlayerChromeLayout();
        }
        wireSeekBarToStrip(on);

        if (ctrlBtnFullscreen != null) {
            ctrlBtnFullscreen.setImageResource(on ? R.drawable.ic_fullscreen_exit
                                                   : R.drawable.ic_fullscreen_enter);
        }

        try {
            Window window = getWindow();
            if (on) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } catch (Throwable ignored) {}

        applyStripBottomInset();
        applyControllerTopBarPolicy();
        applyTvPlayerBottomPadding();
        if (on) {
            // Fullscreen: chrome empieza en CONTROLS (ni IMMERSIVE oscuro ni CAROUSEL abierto).
            wirePlayerFocusChain();
            applyChromeState(ChromeState.CONTROLS, false);
        } else {
            // Set directly because applyChromeState does nothing outside fullscreen.
            chromeState = ChromeState.IMMERSIVE;
            cancelIdleHide();
        }
        reconfigureActivePlayerSheetOnRotation();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isTvDevice() && usesBottomStripUi()) {
            handleMobileStripSwipeTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only observes gestures and never consumes them. A positive dy means the finger moved up.
     * Example: down at y=800 and up at y=700 after 20 px sideways gives dy=100, above both 20 and
     * 72, so the strip expands. A 60 px swipe stays below the slop and is ignored.
     */
    private void handleMobileStripSwipeTouch(@NonNull MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mobileStripDragStartY = ev.getY();
                mobileStripDragStartX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                float dy = mobileStripDragStartY - ev.getY();
                float dx = Math.abs(ev.getX() - mobileStripDragStartX);
                if (Math.abs(dy) <= dx || Math.abs(dy) <= MOBILE_STRIP_SWIPE_SLOP_PX) {
                    break;
                }
                if (dy > 0) {
                    expandStripFromUserGesture();
                } else if (stripVis == StripVis.EXPANDED) {
                    exitStripMode(StripVis.PEEK, true);
                }
                break;
            default:
                break;
        }
    }

    /** Un solo gesto abre los videos relacionados (strip fullscreen). */
    private void expandStripFromUserGesture() {
        applyChromeState(ChromeState.CAROUSEL, true);
    }

    /** Abre los relacionados: strip en fullscreen, scroll de la lista en portrait. */
    private void openRelatedVideosPanel() {
        if (usesBottomStripUi()) {
            expandStripFromUserGesture();
            if (bottomStripRecycler != null) {
                bottomStripRecycler.post(this::focusFirstStripCard);
            }
            return;
        }
        if (recyclerRelated != null) {
            int target = Math.min(Math.max(currentIndex, 0), items.size() - 1);
            recyclerRelated.smoothScrollToPosition(target);
        }
    }

    private void focusFirstStripCard() {
        if (bottomStripRecycler == null) {
            return;
        }
        if (bottomStripRecycler.getChildCount() > 0) {
            View firstCard = bottomStripRecycler.getChildAt(0);
            firstCard.requestFocus();
            return;
        }
        bottomStripRecycler.requestFocus();
    }

    /**
     * Abre el carrusel desde el seek cuando hay strip y el chrome no está inmersivo.
     */
    private boolean focusRelatedStripFromSeek() {
        if (!usesBottomStripUi() || bottomStripRecycler == null) {
            return false;
        }
        if (chromeState == ChromeState.IMMERSIVE) {
            return false;
        }
        applyChromeState(ChromeState.CAROUSEL, true);
        return true;
    }

    /** Portrait player: related list stacked under the player. */
    private void applyPlayerChromeLayout() {
        if (playerContent == null || header == null || recyclerRelated == null) return;
        if (usesBottomStripUi()) return;

        ConstraintSet cs = new ConstraintSet();
        cs.clone(playerContent);

        if (playerHeaderDismissed) {
            cs.setVisibility(header.getId(), View.GONE);
            cs.connect(recyclerRelated.getId(), ConstraintSet.TOP,
                    R.id.youplay_player_top, ConstraintSet.BOTTOM);
        } else {
            cs.setVisibility(header.getId(), View.VISIBLE);
            cs.connect(recyclerRelated.getId(), ConstraintSet.TOP,
                    header.getId(), ConstraintSet.BOTTOM);
        }

        cs.applyTo(playerContent);
    }

    /**
     * Idempotent, and does nothing without a token. Every request goes through the OkHttp client
     * built from that token.
     */
    private void setupPlayer() {
        if (player != null) return;
        if (xauthToken == null) return;

        OkHttpClient httpClient = YouPlayCdnAuth.exoHttpClient(xauthToken);
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(httpClient)
                .setUserAgent("Mozilla/5.0 (Linux; Android 10; VelnoRexTV) AppleWebKit/537.36 ExoPlayer/2.19");

        DefaultDataSource.Factory factory = new DefaultDataSource.Factory(this, dataSourceFactory);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(factory);

        trackSelector = new DefaultTrackSelector(this);

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .build();

        try {
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build();
            // true lets the player handle audio focus itself. Unplugging headphones pauses, and
            // the network wake mode keeps streaming with the screen off.
            player.setAudioAttributes(audioAttrs, true);
            player.setHandleAudioBecomingNoisy(true);
            player.setWakeMode(C.WAKE_MODE_NETWORK);
        } catch (Throwable t) {
            Log.w(TAG, "audio attrs setup falló: " + t.getMessage());
        }

        YouPlayPlaybackBridge.bind(player);

        if (playerView != null) {
            playerView.setPlayer(player);
            playerView.setUseController(true);
            // On TV a timeout of 0 stops the controller from auto-hiding; idle hiding is done by
            // scheduleIdleHide instead. Phones hide it after 3.5 s.
            playerView.setControllerShowTimeoutMs(isTvDevice() ? 0 : 3500);
            if (!isTvDevice()) {
                playerView.setControllerHideOnTouch(false);
            }
            playerView.setKeepContentOnPlayerReset(true);
            try {
                playerView.setControllerVisibilityListener(
                        (StyledPlayerView.ControllerVisibilityListener) visibility -> {
                            // Only the first time the controller appears is focus moved to
                            // play/pause.
                            if (visibility == View.VISIBLE && !initialFocusApplied) {
                                initialFocusApplied = true;
                                requestFocusOnPlayPause();
                            }
                        });
            } catch (Throwable t) {
                Log.w(TAG, "controller visibility listener falló: " + t.getMessage());
            }
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                Log.i(TAG, "playback state=" + state);
                if (state == Player.STATE_READY) {
                    setLoadingVisible(false);
                    hideErrorOverlay();
                    aplicarResumeIfPending();
                } else if (state == Player.STATE_BUFFERING) {
                    // Rebuffering in mid-video does not cover the picture. Only the initial load
                    // shows the spinner.
                    if (player != null && player.getCurrentPosition() <= 0) {
                        setLoadingVisible(true);
                    }
                } else if (state == Player.STATE_ENDED) {
                    setLoadingVisible(false);
                    handleVideoEnded();
                } else if (state == Player.STATE_IDLE
                        && player != null && player.getPlayerError() == null) {
                    // After an error, onPlayerError (delivered before this) already chose the
                    // spinner: hidden under the overlay, or shown while the URL is re-resolved.
                    setLoadingVisible(false);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                String cause = error.getCause() != null
                        ? error.getCause().getClass().getSimpleName() + ": " + error.getCause().getMessage()
                        : "?";
                Log.e(TAG, "player error code=" + error.errorCode
                        + " name=" + error.getErrorCodeName()
                        + " msg=" + error.getMessage()
                        + " cause=" + cause, error);
                setLoadingVisible(false);
                // Primer error del video: se re-resuelve la URL antes de mostrar el overlay.
                // Una sola vez por videoId para no entrar en bucle.
                if (currentVideoId != null
                        && !currentVideoId.equals(urlRefreshedVid)) {
                    urlRefreshedVid = currentVideoId;
                    Log.w(TAG, "onPlayerError: re-resolviendo URL fresca antes del overlay");
                    refreshUrlAndReplay();
                    return;
                }
                // A second error on the same videoId, or an error with no current video, goes
                // straight to the overlay.
                showErrorOverlay(error);
            }
        });
    }

    private void setLoadingVisible(boolean visible) {
        if (loadingOverlay == null) return;
        loadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setupRelatedList() {
        if (recyclerRelated != null) {
            relatedAdapter = new PlaylistAdapter((idx, item) -> onRelatedVideoSelected(idx));
            recyclerRelated.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerRelated.setAdapter(relatedAdapter);
            relatedAdapter.submitList(items);
            relatedAdapter.setCurrentIndex(currentIndex);
            recyclerRelated.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    // Prefetch is checked on downward scrolls and whenever the list cannot scroll
                    // further. The second case also covers a list too short to scroll.
                    if (dy > 0 || !rv.canScrollVertically(1)) triggerRelatedPrefetchIfNeeded();
                }
            });
        }
        if (bottomStripRecycler != null) {
            bottomStripAdapter = new YouPlayRelatedCardAdapter((idx, item) -> onRelatedVideoSelected(idx));
            bottomStripRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            bottomStripRecycler.setAdapter(bottomStripAdapter);
            bottomStripAdapter.submitList(items);
            bottomStripAdapter.setCurrentIndex(currentIndex);
            bottomStripRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    if (dx > 0 || !rv.canScrollHorizontally(1)) triggerRelatedPrefetchIfNeeded();
                }
            });
            bottomStripRecycler.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(View parent, View child) {
                    // Sin destino fijo para ↑: lo resuelve la búsqueda de foco.
                    child.setNextFocusUpId(View.NO_ID);
                }
                @Override public void onChildViewRemoved(View parent, View child) {}
            });
        }
    }

    /**
     * El usuario eligió un relacionado: lo reproduce y, en fullscreen, colapsa el strip a HIDDEN.
     */
    private void onRelatedVideoSelected(int idx) {
        boolean fullscreenStrip = usesFullscreenStrip();
        if (idx == currentIndex && player != null && player.isPlaying()) {
            // Re-select del video actual mientras está reproduciendo: colapsar el strip si
            // estaba expandido y no re-reproducir.
            if (fullscreenStrip && stripVis == StripVis.EXPANDED) {
                exitStripMode(StripVis.HIDDEN, true);
            }
            return;
        }
        if (!fullscreenStrip) {
            playItemAt(idx, true);
            return;
        }
        // Fullscreen: cerrar strip + repro; el strip salta sin animación a la card elegida.
        suppressStripFocusExpand = true;
        playItemAt(idx, true);
        suppressStripFocusExpand = false;
        exitStripMode(StripVis.HIDDEN, true);
    }

    /**
     * HIDDEN maps to IMMERSIVE and any other target to CONTROLS.
     */
    private void exitStripMode(StripVis to, boolean animate) {
        if (to == StripVis.HIDDEN) {
            applyChromeState(ChromeState.IMMERSIVE, animate);
        } else {
            applyChromeState(ChromeState.CONTROLS, animate);
        }
    }

    private void scheduleTvIdleHide() {
        scheduleIdleHide();
    }

    private void scheduleImmersiveIdleHide() {
        scheduleIdleHide();
    }

    private void cancelTvIdleHide() {
        cancelIdleHide();
    }

    /**
     * Only acts in fullscreen; elsewhere it is a no-op, and applyFullscreen(false) sets
     * chromeState directly. applyingChromeState is raised for the whole switch so the global focus
     * listener ignores focus moves caused here. The finally block drops it even if a step throws.
     */
    private void applyChromeState(@NonNull ChromeState to, boolean animate) {
        if (!usesImmersiveChrome()) return;
        chromeState = to;
        // The legacy flags are derived from the state, so code that still reads them stays
        // consistent.
        tvImmersiveIdle = (to == ChromeState.IMMERSIVE);
        tvChromeDismissed = (to == ChromeState.CAROUSEL);
        applyingChromeState = true;
        try {
            switch (to) {
                case IMMERSIVE:
                    cancelIdleHide();
                    if (playerView != null) {
                        try { playerView.hideController(); } catch (Throwable ignored) {}
                    }
                    if (usesBottomStripUi()) {
                        setStripVis(StripVis.HIDDEN, animate, true);
                    }
                    clearAnyChromeFocus();
                    break;
                case CONTROLS:
                    if (playerView != null) {
                        try { playerView.showController(); } catch (Throwable ignored) {}
                    }
                    applyControllerTopBarPolicy();
                    if (usesBottomStripUi()) {
                        setStripVis(StripVis.PEEK, animate, true);
                    }
                    // Focus already on a controller button stays where it is. Only focus from
                    // outside is moved to play/pause.
                    if (!isFocusInsidePlayerControls()) {
                        requestFocusOnPlayPause();
                    }
                    scheduleIdleHide();
                    break;
                case CAROUSEL:
                    if (playerView != null) {
                        try { playerView.hideController(); } catch (Throwable ignored) {}
                    }
                    if (usesBottomStripUi()) {
                        setStripVis(StripVis.EXPANDED, animate, true);
                        if (bottomStripRecycler != null) {
                            // Posted because the cards are laid out only after the strip becomes
                            // visible. It is skipped if the state changed meanwhile or focus
                            // already sits in the strip.
                            bottomStripRecycler.post(() -> {
                                if (chromeState == ChromeState.CAROUSEL
                                        && !isFocusInsideStrip()) {
                                    focusFirstStripCard();
                                }
                            });
                        }
                    }
                    scheduleIdleHide();
                    break;
            }
            applyStripBottomInset();
        } finally {
            applyingChromeState = false;
        }
    }

    private void clearAnyChromeFocus() {
        View focused = getCurrentFocus();
        if (focused != null) {
            try { focused.clearFocus(); } catch (Throwable ignored) {}
        }
    }

    private boolean isFocusInsidePlayerControls() {
        View focused = getCurrentFocus();
        return focused != null && playerView != null
                && isViewDescendantOf(focused, playerView)
                && !isFocusInsideStrip();
    }

    /**
     * Armed only on TV in fullscreen. It is not armed while a sheet, the description panel or the
     * countdown suspends the chrome, or while focus is in the description panel. Rearming cancels
     * the previous timer, so the 5 s count starts from the last key.
     */
    private void scheduleIdleHide() {
        if (!usesImmersiveChrome() || !isTvDevice()) {
            return;
        }
        if (chromeSuspended) {
            return;
        }
        if (isFocusInsideDescPanel()) {
            return;
        }
        cancelIdleHide();
        idleHideRunnable = () -> {
            idleHideRunnable = null;
            applyChromeState(ChromeState.IMMERSIVE, true);
        };
        mainHandler.postDelayed(idleHideRunnable, TV_UI_IDLE_MS);
    }

    private void cancelIdleHide() {
        if (idleHideRunnable != null) {
            mainHandler.removeCallbacks(idleHideRunnable);
            idleHideRunnable = null;
        }
    }

    private void enterTvImmersiveIdle(boolean animate) {
        applyChromeState(ChromeState.IMMERSIVE, animate);
    }

    private void wakeTvUi(boolean applyFocusChain) {
        applyChromeState(ChromeState.CONTROLS, applyFocusChain);
    }

    private void wakeImmersiveUi(boolean applyFocusChain) {
        applyChromeState(ChromeState.CONTROLS, applyFocusChain);
    }

    /**
     * Re-applied after rotation and fullscreen changes. The channel chip is always hidden, and
     * focus rules split between TV and touch.
     */
    private void applyControllerTopBarPolicy() {
        if (playerView == null) return;
        refreshTvMetadataOverlayVisibility();
        View topSpacer = playerView.findViewById(R.id.controller_top_spacer);
        if (topSpacer != null) {
            topSpacer.setVisibility(View.VISIBLE);
        }
        View channelChip = playerView.findViewById(R.id.channel_chip);
        if (channelChip != null) {
            channelChip.setVisibility(View.GONE);
            channelChip.setClickable(false);
        }
        PlaylistItem currentHeaderItem = currentIndex >= 0 && currentIndex < items.size()
                ? items.get(currentIndex)
                : null;
        ensureChannelAvatarForHeader(currentHeaderItem);

        if (isTvDevice()) {
            applyTvPlayerFocusPolicy();
            wirePlayerFocusChain();
        } else {
            applyMobileControllerFocusPolicy();
        }
    }

    /**
     * Avatar del canal para el item (detail, lista de items o URL ya resuelta).
     */
    private String resolveChannelAvatarUrl(@Nullable PlaylistItem item) {
        return YouPlayChannelAvatars.resolve(item, currentDetail, items, resolvedChannelAvatarUrl);
    }

    private void refreshChannelAvatarUi(@Nullable PlaylistItem item) {
        if (item == null) {
            item = getCurrentPlaylistItem();
        }
        String url = resolveChannelAvatarUrl(item);
        if (channelAvatar != null) {
            YouPlayThumbnailUrls.loadCircle(
                    this, channelAvatar, url, R.drawable.bg_youplay_avatar_circle);
        }
        if (tvOverlayAvatar != null) {
            YouPlayThumbnailUrls.loadCircle(
                    this, tvOverlayAvatar, url, R.drawable.bg_youplay_avatar_circle);
        }
    }

    private void ensureChannelAvatarForHeader(@Nullable PlaylistItem item) {
        refreshChannelAvatarUi(item);
        if (TextUtils.isEmpty(resolveChannelAvatarUrl(item))) {
            fetchChannelAvatarIfNeeded(item);
        }
    }

    /**
     * Keeps at most one request in flight and sends none once an avatar URL is known. playItemAt
     * clears the in-flight flag, so a new video can start its own request while an older one is
     * pending. The older reply is then rejected because index or videoId changed.
     */
    private void fetchChannelAvatarIfNeeded(@Nullable PlaylistItem item) {
        if (fetchingChannelAvatar || !TextUtils.isEmpty(resolvedChannelAvatarUrl)) {
            return;
        }
        if (!TextUtils.isEmpty(resolveChannelAvatarUrl(item))) {
            return;
        }
        String channelSource = YouPlayChannelAvatars.channelSource(item, currentDetail);
        if (TextUtils.isEmpty(channelSource)) {
            return;
        }
        if (youPlayApi == null && xauthToken != null) {
            youPlayApi = new YouPlayApi(
                    YouPlayCdnAuth.apiClient(xauthToken),
                    runnable -> AppExecutors.io(runnable));
        }
        if (youPlayApi == null) {
            return;
        }
        fetchingChannelAvatar = true;
        final int requestIndex = currentIndex;
        final String requestVideoId = currentVideoId;
        youPlayApi.channelAsync(channelSource, 0, 0, 0, result -> runOnUiThread(() -> {
            fetchingChannelAvatar = false;
            if (requestIndex != currentIndex
                    || !TextUtils.equals(requestVideoId, currentVideoId)
                    || !result.success
                    || result.info == null) {
                return;
            }
            String url = result.info.getAvatarUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // Stored both in the activity and on the item, so later lookups find it without
            // another request.
            resolvedChannelAvatarUrl = url;
            PlaylistItem cur = getCurrentPlaylistItem();
            if (cur != null) {
                cur.setChannelThumbnail(url);
            }
            ensureChannelAvatarForHeader(cur);
            applyChannelRowFromDetail();
        }));
    }

    private void applyMobileControllerFocusPolicy() {
        if (isTvDevice() || playerView == null) return;
        wireControllerTopButton(ctrlBtnBack, this::exitToYouPlayBrowse);
        wireControllerTopButton(playerView.findViewById(R.id.btn_player_settings), this::showPlayerSettingsSheet);
        wireControllerTopButton(ctrlBtnFullscreen, this::toggleFullscreen);
        if (ctrlBtnFullscreen != null) {
            ctrlBtnFullscreen.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The default focus highlight exists only from API 26, so older devices skip this.
     */
    private static void disableDefaultFocusHighlight(@Nullable View view) {
        if (view == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    /** Sin marco de foco de sistema; la tarjeta del ítem pinta el estado. */
    private static void wireLangSheetRow(@NonNull View row) {
        YouPlayBottomSheets.stripSystemFocusHighlight(row);
        View card = row.findViewById(R.id.lang_item_card);
        if (card != null && card != row) {
            YouPlayBottomSheets.stripSystemFocusHighlight(card);
        }
    }

    /** Objetivo de click/foco: tarjeta interna (evita anillo en el contenedor del RecyclerView). */
    @NonNull
    private static View langSheetClickTarget(@NonNull View row) {
        View card = row.findViewById(R.id.lang_item_card);
        return card != null ? card : row;
    }

    /** Wire/unwire seek bar ↔ strip según fullscreen y estado de la strip. */
    private void wireSeekBarToStrip(boolean isFullscreen) {
        // Down from the seek bar leads into the strip only while the strip is showing and the
        // chrome is awake; otherwise down has no fixed target.
        if (playerView == null || bottomStripRecycler == null) return;
        View progress = playerView.findViewById(R.id.exo_progress);
        if (progress == null) return;
        if (isFullscreen && !tvImmersiveIdle
                && (stripVis == StripVis.PEEK || stripVis == StripVis.EXPANDED)) {
            progress.setNextFocusDownId(bottomStripRecycler.getId());
            bottomStripRecycler.setNextFocusUpId(progress.getId());
        } else {
            progress.setNextFocusDownId(View.NO_ID);
        }
    }

    /**
     * TV: Back y ⚙ enfocables con fondo propio; fullscreen, nombre y logo del canal sin foco.
     */
    private void applyTvPlayerFocusPolicy() {
        if (!isTvDevice() || playerView == null) return;
        View settings = playerView.findViewById(R.id.btn_player_settings);

        if (ctrlBtnBack != null) {
            ctrlBtnBack.setFocusable(true);
            ctrlBtnBack.setFocusableInTouchMode(true);
            ctrlBtnBack.setBackgroundResource(R.drawable.bg_player_control_btn);
            disableDefaultFocusHighlight(ctrlBtnBack);
        }
        if (settings != null) {
            settings.setFocusable(true);
            settings.setFocusableInTouchMode(true);
            settings.setBackgroundResource(R.drawable.bg_player_control_btn);
            disableDefaultFocusHighlight(settings);
        }
        if (ctrlBtnFullscreen != null) {
            ctrlBtnFullscreen.setVisibility(View.GONE);
            ctrlBtnFullscreen.setFocusable(false);
        }

        if (ctrlChannelName != null) {
            ctrlChannelName.setFocusable(false);
        }
        if (ctrlChannelLogo != null) {
            ctrlChannelLogo.setFocusable(false);
        }
        View channelChip = playerView.findViewById(R.id.channel_chip);
        if (channelChip != null) {
            channelChip.setFocusable(false);
        }
    }

    /**
     * Settings is preferred over Back. Only a visible, focusable button is tried.
     */
    private boolean focusControllerTopBar() {
        if (playerView == null) return false;
        View settings = playerView.findViewById(R.id.btn_player_settings);
        if (settings != null && settings.isFocusable()
                && settings.getVisibility() == View.VISIBLE && settings.isShown()) {
            return settings.requestFocus();
        }
        if (ctrlBtnBack != null && ctrlBtnBack.isFocusable()
                && ctrlBtnBack.getVisibility() == View.VISIBLE && ctrlBtnBack.isShown()) {
            return ctrlBtnBack.requestFocus();
        }
        return false;
    }

    /** Margen inferior del panel del controller; con la strip visible suma el espacio que ocupa. */
    private void applyTvPlayerBottomPadding() {
        if (playerView == null) return;
        View bottomPanel = playerView.findViewById(R.id.player_bottom_panel);
        if (bottomPanel == null) return;
        int baseBottom;
        try {
            baseBottom = getResources().getDimensionPixelSize(R.dimen.yp_space_s);
        } catch (Throwable ignored) {
            baseBottom = (int) (8 * getResources().getDisplayMetrics().density);
        }
        if (!usesBottomStripUi()) {
            bottomPanel.setPadding(
                    bottomPanel.getPaddingStart(),
                    bottomPanel.getPaddingTop(),
                    bottomPanel.getPaddingEnd(),
                    baseBottom);
            return;
        }
        int extra = 0;
        if (!tvImmersiveIdle && stripVis != StripVis.HIDDEN) {
            try {
                extra = getResources().getDimensionPixelSize(R.dimen.yp_size_strip_bottom_clear);
            } catch (Throwable ignored) {}
        }
        bottomPanel.setPadding(
                bottomPanel.getPaddingStart(),
                bottomPanel.getPaddingTop(),
                bottomPanel.getPaddingEnd(),
                baseBottom + extra);
    }

    /**
     * Encadena el foco entre los controles del controller y cablea el seek hacia el strip.
     */
    private void wirePlayerFocusChain() {
        // Re-run whenever the strip or the top buttons change, because up from the transport row
        // goes to whichever of settings or Back is visible.
        if (playerView == null) return;
        View progress = playerView.findViewById(R.id.exo_progress);
        View btnPlay  = playerView.findViewById(R.id.exo_play_pause);
        View btnRew   = playerView.findViewById(R.id.exo_rew);
        View btnFwd   = playerView.findViewById(R.id.exo_ffwd);

        // ◀ ▶ entre sí; play hacia seek ↓ y topbar ↑
        if (btnRew != null && btnPlay != null) {
            btnRew.setNextFocusRightId(btnPlay.getId());
            btnPlay.setNextFocusLeftId(btnRew.getId());
        }
        if (btnPlay != null && btnFwd != null) {
            btnPlay.setNextFocusRightId(btnFwd.getId());
            btnFwd.setNextFocusLeftId(btnPlay.getId());
        }
        if (progress != null) {
            if (btnPlay != null) {
                btnPlay.setNextFocusDownId(progress.getId());
                progress.setNextFocusUpId(btnPlay.getId());
            }
            if (btnRew != null) {
                btnRew.setNextFocusDownId(progress.getId());
            }
            if (btnFwd != null) {
                btnFwd.setNextFocusDownId(progress.getId());
            }
        }

        if (isTvDevice()) {
            View settings = playerView.findViewById(R.id.btn_player_settings);
            View back = ctrlBtnBack;
            if (btnPlay != null) {
                int topTarget = View.NO_ID;
                if (settings != null && settings.getVisibility() == View.VISIBLE) {
                    topTarget = settings.getId();
                } else if (back != null && back.getVisibility() == View.VISIBLE) {
                    topTarget = back.getId();
                }
                if (topTarget != View.NO_ID) {
                    btnPlay.setNextFocusUpId(topTarget);
                    if (btnRew != null) btnRew.setNextFocusUpId(topTarget);
                    if (btnFwd != null) btnFwd.setNextFocusUpId(topTarget);
                }
                if (settings != null) {
                    settings.setNextFocusDownId(btnPlay.getId());
                }
                if (back != null) {
                    back.setNextFocusDownId(btnPlay.getId());
                }
            }
            if (back != null && settings != null) {
                back.setNextFocusRightId(settings.getId());
                settings.setNextFocusLeftId(back.getId());
            }
        }
        wireSeekBarToStrip(usesBottomStripUi());
        applyTvPlayerBottomPadding();
    }

    /** Fullscreen layout (landscape o TV). Único gate del strip. */
    private boolean usesBottomStripUi() {
        return fullscreen;
    }

    private boolean usesFullscreenStrip() {
        return usesBottomStripUi();
    }

    private boolean usesImmersiveChrome() {
        return usesBottomStripUi();
    }

    private void syncTvOverlayFromHeader(PlaylistItem current) {
        ensureChannelAvatarForHeader(current);
        updateTvMetadataOverlay(current);
        refreshTvMetadataOverlayVisibility();
    }

    private void updateTvMetadataOverlay(PlaylistItem item) {
        if (tvOverlayTitle != null) {
            tvOverlayTitle.setText(item.getTitle() != null ? item.getTitle() : "");
        }
        if (tvOverlayMeta != null) {
            String channel = item.getDisplayChannelName();
            StringBuilder meta = new StringBuilder(channel != null ? channel : "");
            Long views = item.getViewCount();
            if (views != null && views > 0) {
                if (meta.length() > 0) meta.append("  ·  ");
                meta.append(formatViews(views)).append(" vistas");
            }
            String ago = item.formatPublishedAgo();
            if (ago != null && !ago.isEmpty()) {
                if (meta.length() > 0) meta.append("  ·  ");
                meta.append(ago);
            }
            tvOverlayMeta.setText(meta.toString());
        }
        refreshChannelAvatarUi(item);
    }

    /**
     * El overlay de metadata sobre el video queda siempre oculto.
     */
    private void refreshTvMetadataOverlayVisibility() {
        if (tvMetadataOverlay != null) {
            tvMetadataOverlay.setVisibility(View.GONE);
        }
    }

    @Nullable
    private PlaylistItem getCurrentPlaylistItem() {
        return currentIndex >= 0 && currentIndex < items.size() ? items.get(currentIndex) : null;
    }

    /** Meta de la descripción bajo el título; se oculta si no hay. */
    private void applyDescriptionMeta(PlaylistItem current) {
        String meta = YouPlayPublishDate.formatDescriptionMeta(current, currentDetail);
        if (descriptionMetaTv != null) {
            if (meta != null && !meta.isEmpty()) {
                descriptionMetaTv.setText(meta);
                descriptionMetaTv.setVisibility(View.VISIBLE);
            } else {
                descriptionMetaTv.setVisibility(View.GONE);
            }
        }
    }

    private void refreshDescriptionBoxVisibility(@Nullable String description) {
        if (descriptionBox == null) return;
        boolean hasDesc = description != null && !description.isEmpty();
        boolean hasMeta = descriptionMetaTv != null && descriptionMetaTv.getVisibility() == View.VISIBLE;
        descriptionBox.setVisibility(hasDesc || hasMeta ? View.VISIBLE : View.GONE);
    }

    private void setTvChromeDismissed(boolean dismissed, boolean animateStrip) {
        applyChromeState(dismissed ? ChromeState.CAROUSEL : ChromeState.CONTROLS, animateStrip);
    }

    /**
     * Only CoordinatorLayout parameters are handled. The margin is reassigned only when it
     * changed, which avoids a needless re-layout.
     */
    private void applyStripBottomInset() {
        if (bottomStrip == null) return;
        ViewGroup.LayoutParams raw = bottomStrip.getLayoutParams();
        if (!(raw instanceof CoordinatorLayout.LayoutParams)) return;
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) raw;
        if (lp.bottomMargin != systemNavBarInsetPx) {
            lp.bottomMargin = systemNavBarInsetPx;
            bottomStrip.setLayoutParams(lp);
        }
    }

    /**
     * Only the list on screen is measured: the horizontal strip in fullscreen, the vertical list
     * in portrait.
     */
    private void triggerRelatedPrefetchIfNeeded() {
        if (isPrefetchingRelated || !sourceHasNext) return;
        if (sourceKind == null || sourceValue == null) return;
        RecyclerView watched = usesBottomStripUi() ? bottomStripRecycler : recyclerRelated;
        if (!isRecyclerNearEnd(watched)) return;
        prefetchNextRelatedPage();
    }

    /**
     * True when the last visible row is within RELATED_PREFETCH_THRESHOLD of the end. Example:
     * with 20 items, position 16 gives 20 - 16 = 4 and triggers. Position 15 gives 5 and does not.
     * No visible row (-1) never triggers.
     */
    private boolean isRecyclerNearEnd(@Nullable RecyclerView rv) {
        if (rv == null) return false;
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) return false;
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        int total = llm.getItemCount();
        int lastVisible = llm.findLastVisibleItemPosition();
        if (lastVisible < 0) return false;
        return total - lastVisible <= RELATED_PREFETCH_THRESHOLD;
    }

    /**
     * Needs both sourceKind and sourceValue, and an unknown kind clears the loading state without
     * a request. Without an API client it counts as a failure and goes through the retry backoff.
     */
    private void prefetchNextRelatedPage() {
        if (sourceKind == null || sourceValue == null) return;
        if (youPlayApi == null && xauthToken != null) {
            youPlayApi = new YouPlayApi(
                    YouPlayCdnAuth.apiClient(xauthToken), runnable -> AppExecutors.io(runnable));
        }
        if (youPlayApi == null) {
            scheduleRelatedPrefetchRetry();
            return;
        }
        // The page requested is always sourcePage + 1. sourcePage itself moves only when
        // appendRelated accepts a result.
        int nextPage = sourcePage + 1;
        final int reqGeneration = relatedPrefetchGeneration;
        isPrefetchingRelated = true;
        setRelatedPaginationLoadingVisible(true);
        Log.i(TAG, "prefetch related page=" + nextPage + " kind=" + sourceKind + " val=" + sourceValue);
        switch (sourceKind) {
            case SOURCE_KIND_SEARCH:
                youPlayApi.searchAsync(sourceValue, SEARCH_TYPE_PLAYABLE, nextPage, RELATED_PER_PAGE, result -> {
                    runOnUiThread(() -> handleRelatedPrefetchResult(
                            reqGeneration, nextPage, result.success,
                            result.info != null ? result.info.getPlayableItems() : null,
                            result.info != null && result.info.hasNextPage()));
                });
                break;
            case SOURCE_KIND_CATEGORY:
                youPlayApi.categoryAsync(sourceValue, nextPage, RELATED_PER_PAGE, result -> {
                    runOnUiThread(() -> handleRelatedPrefetchResult(
                            reqGeneration, nextPage, result.success,
                            result.info != null ? result.info.getItems() : null,
                            result.info != null && result.info.hasNextPage()));
                });
                break;
            case SOURCE_KIND_CHANNEL:
                youPlayApi.channelAsync(sourceValue, 0, nextPage, RELATED_PER_PAGE, result -> {
                    runOnUiThread(() -> handleRelatedPrefetchResult(
                            reqGeneration, nextPage, result.success,
                            result.info != null ? result.info.getRecentVideos() : null,
                            result.info != null && result.info.hasNextPage()));
                });
                break;
            default:
                isPrefetchingRelated = false;
                setRelatedPaginationLoadingVisible(false);
                break;
        }
    }

    /**
     * reqGeneration is captured when the request starts and parseIntentData bumps the counter. A
     * page that arrives after the playlist was replaced is therefore dropped whole, including its
     * loading-flag reset.
     */
    private void handleRelatedPrefetchResult(
            int reqGeneration,
            int nextPage,
            boolean success,
            List<PlaylistItem> newItems,
            boolean hasNext) {
        if (reqGeneration != relatedPrefetchGeneration) return;
        isPrefetchingRelated = false;
        setRelatedPaginationLoadingVisible(false);
        if (!success || newItems == null) {
            scheduleRelatedPrefetchRetry();
            return;
        }
        relatedPrefetchFailures = 0;
        appendRelated(newItems, nextPage, hasNext);
    }

    /**
     * Retries with a linear backoff. The first failure retries after 500 ms and the second after
     * 1000 ms. The third failure stops pagination by clearing sourceHasNext. The counter is reset
     * by any accepted page and by a new intent.
     */
    private void scheduleRelatedPrefetchRetry() {
        relatedPrefetchFailures++;
        if (relatedPrefetchFailures >= MAX_RELATED_PREFETCH_FAILURES) {
            sourceHasNext = false;
            return;
        }
        mainHandler.postDelayed(() -> {
            // Re-checked when the retry fires, because a new intent or a finished request may have
            // changed the state during the wait.
            if (sourceHasNext && !isPrefetchingRelated) {
                prefetchNextRelatedPage();
            }
        }, 500L * relatedPrefetchFailures);
    }

    private void setRelatedPaginationLoadingVisible(boolean visible) {
        if (relatedAdapter != null) {
            relatedAdapter.setLoadingMore(visible);
        }
    }

    /**
     * Advances sourcePage even when nothing is added, so the next request asks for the following
     * page. An empty page that still claims more pages counts toward the duplicate streak, the
     * same as a page whose videos are all known already.
     */
    private void appendRelated(List<PlaylistItem> newItems, int nextPage, boolean hasNext) {
        if (newItems.isEmpty()) {
            sourcePage = nextPage;
            if (!hasNext) {
                sourceHasNext = false;
            } else {
                relatedDuplicatePageStreak++;
                // Pagination stops after MAX_DUPLICATE_PAGE_STREAK consecutive pages that add
                // nothing. With 3, pages 2, 3 and 4 all empty ends it. A page that adds even one
                // video resets the streak.
                sourceHasNext = relatedDuplicatePageStreak < MAX_DUPLICATE_PAGE_STREAK;
                if (sourceHasNext) {
                    mainHandler.post(this::prefetchNextRelatedPage);
                }
            }
            return;
        }
        // New items are checked against the whole current list by videoId. Channels, non-playable
        // entries and entries without a videoId are dropped.
        Set<String> seen = new HashSet<>();
        for (PlaylistItem existing : items) {
            if (existing != null && existing.getVideoId() != null) {
                seen.add(existing.getVideoId());
            }
        }
        int added = 0;
        for (PlaylistItem item : newItems) {
            if (item == null || item.isChannel() || !item.isPlayable()) continue;
            String vid = item.getVideoId();
            if (vid == null || seen.contains(vid)) continue;
            items.add(item);
            seen.add(vid);
            added++;
        }
        sourcePage = nextPage;
        if (!hasNext) {
            sourceHasNext = false;
        } else if (added > 0) {
            relatedDuplicatePageStreak = 0;
            sourceHasNext = true;
        } else {
            // Nothing new became visible, so the next page is requested right away instead of
            // waiting for another scroll event.
            relatedDuplicatePageStreak++;
            sourceHasNext = relatedDuplicatePageStreak < MAX_DUPLICATE_PAGE_STREAK;
            if (sourceHasNext) {
                mainHandler.post(this::prefetchNextRelatedPage);
            }
        }
        if (relatedAdapter != null) {
            relatedAdapter.submitList(items);
        }
        if (bottomStripAdapter != null) {
            bottomStripAdapter.submitList(items);
        }
        Log.i(TAG, "appendRelated added=" + added + " new_total=" + items.size()
                + " hasNext=" + sourceHasNext);
        // After appending, a check runs on the next loop turn to see if the visible end is still
        // within the threshold. This chains further pages until the list is long enough to scroll.
        if (sourceHasNext) {
            mainHandler.post(this::triggerRelatedPrefetchIfNeeded);
        }
    }

    /**
     * Known network, HTTP and parsing codes get a friendly message; others show the code name.
     * Skip appears only when a next item exists.
     */
    private void showErrorOverlay(PlaybackException e) {
        if (errorOverlay == null) return;
        errorOverlay.setVisibility(View.VISIBLE);
        if (errorMsg != null) {
            String msg = e.getErrorCodeName();
            switch (e.errorCode) {
                case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                    msg = "Sin conexión.\nProbá de nuevo en unos segundos.";
                    break;
                case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                    msg = "El video no está disponible ahora.\nTocá Siguiente para continuar.";
                    break;
                case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                    msg = "Formato no soportado.\nTocá Siguiente para continuar.";
                    break;
                default:
                    msg = "No se pudo reproducir.\n(" + msg + ")";
            }
            errorMsg.setText(msg);
        }
        if (errorSkipBtn != null) {
            errorSkipBtn.setVisibility(currentIndex + 1 < items.size() ? View.VISIBLE : View.GONE);
        }
        focusErrorOverlayButtons();
    }

    /** Lleva el foco al botón visible del overlay de error, con reintentos. */
    private void focusErrorOverlayButtons() {
        if (errorOverlay == null || errorOverlay.getVisibility() != View.VISIBLE) {
            return;
        }
        // Skip wins over Retry whenever Skip is visible.
        View target = errorRetryBtn;
        if (errorSkipBtn != null && errorSkipBtn.getVisibility() == View.VISIBLE) {
            target = errorSkipBtn;
        }
        if (target == null) {
            return;
        }
        View focused = getCurrentFocus();
        if (focused != null && focused != target && !isViewDescendantOf(focused, errorOverlay)) {
            focused.clearFocus();
        }
        View focusTarget = target;
        Runnable grab = () -> {
            if (errorOverlay == null || errorOverlay.getVisibility() != View.VISIBLE) {
                return;
            }
            if (focusTarget.isFocused()) {
                return;
            }
            focusTarget.requestFocus();
        };
        // Repeated at 0, 50, 150 and 400 ms, because other posted focus requests may take focus in
        // between. Each try stops once the overlay is gone or the button already has focus.
        focusTarget.post(grab);
        focusTarget.postDelayed(grab, 50L);
        focusTarget.postDelayed(grab, 150L);
        focusTarget.postDelayed(grab, 400L);
    }

    private void hideErrorOverlay() {
        if (errorOverlay != null) errorOverlay.setVisibility(View.GONE);
    }

    private void setupAutoplayOverlay() {
        if (autoplayCancelBtn != null) {
            autoplayCancelBtn.setOnClickListener(v -> cancelCountdown(false));
        }
        if (autoplayNowBtn != null) {
            autoplayNowBtn.setOnClickListener(v -> {
                cancelCountdown(true);
                // countdownNextIdx is -1 when no countdown was started; the range check also
                // covers a list that shrank since.
                if (countdownNextIdx >= 0 && countdownNextIdx < items.size()) {
                    playItemAt(countdownNextIdx, true);
                }
            });
        }
    }

    /**
     * Single entry point for every change of video; an out-of-range index is ignored. The outgoing
     * position and session are saved before currentIndex changes, so they are stored under the old
     * video.
     */
    private void playItemAt(int idx, boolean userInitiated) {
        if (idx < 0 || idx >= items.size()) return;
        // Re-tap del mismo item ya en reproducción: no se reinicia.
        if (userInitiated && idx == currentIndex && player != null && player.isPlaying()) {
            return;
        }

        cancelCountdown(/*fromUserTap=*/false);
        savePositionForCurrent();
        // Fullscreen: colapsar strip a HIDDEN inmediato.
        if (usesFullscreenStrip() && chromeState == ChromeState.CAROUSEL) {
            exitStripMode(StripVis.HIDDEN, true);
        }

        // Portrait user-initiated: restaurar header si fue dismissed
        if (userInitiated && !usesBottomStripUi()
                && !isLandscapeOrTv() && playerHeaderDismissed) {
            playerHeaderDismissed = false;
            applyPlayerChromeLayout();
        }

        currentIndex = idx;
        PlaylistItem item = items.get(idx);
        // urlRefreshedVid is cleared only when moving to a different video. Replaying the same
        // video therefore does not earn another silent URL refresh on its next error.
        if (currentVideoId == null || !currentVideoId.equals(item.getVideoId())) {
            urlRefreshedVid = null;
        }
        currentVideoId = item.getVideoId();

        currentTracks = null; selectedLanguage = null; playingUrl = null;
        if (langChip != null) langChip.setVisibility(View.GONE);

        String url = item.getUrl();
        // Items without a URL are skipped forward, and if the last item has none the activity
        // finishes. A run of URL-less items recurses once per item.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "item sin URL: " + item.getVideoId());
            if (idx + 1 < items.size()) playItemAt(idx + 1, false);
            else finish();
            return;
        }

        Log.i(TAG, "playItemAt idx=" + idx + " vid=" + item.getVideoId()
                + " title=" + item.getTitle() + " url=" + url);
        setLoadingVisible(true);
        // The player is null until the CDN token arrives, so only the UI below is updated. onReady
        // plays currentIndex once the player exists.
        if (player != null) {
            MediaItem ytItem = new MediaItem.Builder()
                    .setUri(url)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build();
            // A known resume point is passed as the start position. When it is 0 here,
            // aplicarResumeIfPending tries again on the first READY, once the real duration is
            // known.
            long resumeMs = resolveResumePositionMs(item.getVideoId(), item);
            if (resumeMs > 0) {
                player.setMediaItem(ytItem, resumeMs);
                resumeApplied = true;
                Log.i(TAG, "playItemAt resume start vid=" + item.getVideoId() + " pos=" + resumeMs + "ms");
            } else {
                player.setMediaItem(ytItem);
                resumeApplied = false;
            }
            player.prepare();
            player.setPlayWhenReady(true);
            playingUrl = url;
        }
        hideErrorOverlay();

        // State from the previous video's detail is cleared, so its channel row or avatar never
        // shows under the new title while the detail request is pending.
        currentDetail = null;
        resolvedChannelAvatarUrl = null;
        fetchingChannelAvatar = false;
        if (channelRow != null) channelRow.setVisibility(View.GONE);

        updateHeader(item);
        ensureChannelAvatarForHeader(item);

        if (relatedAdapter != null) {
            relatedAdapter.setCurrentIndex(idx);
            if (recyclerRelated != null) recyclerRelated.smoothScrollToPosition(idx);
        }
        if (bottomStripAdapter != null) {
            bottomStripAdapter.setCurrentIndex(idx);
            if (bottomStripRecycler != null) {
                // When set, the strip jumps to the card with no scroll animation; otherwise it
                // scrolls smoothly.
                if (suppressStripFocusExpand) {
                    bottomStripRecycler.scrollToPosition(idx);
                } else {
                    bottomStripRecycler.smoothScrollToPosition(idx);
                }
            }
        }

        // Reset descripción/capítulos para el nuevo video
        descriptionExpanded = false;
        autoLanguageAppliedForCurrentVideo = false;
        if (descriptionBox != null)     descriptionBox.setVisibility(View.GONE);
        if (descriptionMetaTv != null)  descriptionMetaTv.setVisibility(View.GONE);
        if (descriptionTv != null)      descriptionTv.setMaxLines(2);
        if (descriptionToggleTv != null) descriptionToggleTv.setText("VER MÁS");
        if (chaptersTitleTv != null)   chaptersTitleTv.setVisibility(View.GONE);
        if (chaptersRecycler != null)  chaptersRecycler.setVisibility(View.GONE);

        fetchVideoDetailForCurrent();
    }

    /**
     * Asks for a fresh URL of the current video and plays it again. If the refresh fails the old
     * URL is retried, and without an API client or video id it replays at once. playItemAt with
     * userInitiated=true does nothing while that same item is still playing.
     */
    private void refreshUrlAndReplay() {
        String videoId = currentVideoId;
        int idx = currentIndex;
        if (videoId == null || idx < 0 || idx >= items.size()) {
            playItemAt(idx, true);
            return;
        }
        if (youPlayApi == null && xauthToken != null) {
            youPlayApi = new YouPlayApi(
                    YouPlayCdnAuth.apiClient(xauthToken), runnable -> AppExecutors.io(runnable));
        }
        if (youPlayApi == null) {
            playItemAt(idx, true);
            return;
        }
        setLoadingVisible(true);
        youPlayApi.videoDetailAsync(videoId, result -> runOnUiThread(() -> {
            // A reply for a video the viewer has already left is discarded.
            if (!videoId.equals(currentVideoId)) return;
            if (result.success && result.info != null
                    && result.info.getUrl() != null && !result.info.getUrl().isEmpty()
                    && idx >= 0 && idx < items.size()) {
                items.get(idx).setUrl(result.info.getUrl());
                Log.i(TAG, "refreshUrlAndReplay: URL re-resuelta vid=" + videoId);
            } else {
                Log.w(TAG, "refreshUrlAndReplay: no se pudo refrescar vid=" + videoId
                        + " — reintento con URL existente");
            }
            hideErrorOverlay();
            playItemAt(idx, true);
        }));
    }

    private void fetchVideoDetailForCurrent() {
        if (currentVideoId == null) return;
        if (youPlayApi == null && xauthToken != null) {
            youPlayApi = new YouPlayApi(
                    YouPlayCdnAuth.apiClient(xauthToken), runnable -> AppExecutors.io(runnable));
        }
        if (youPlayApi == null) return;
        final String requestVid = currentVideoId;
        youPlayApi.videoDetailAsync(requestVid, result -> runOnUiThread(() -> {
            // Replies for an earlier video are dropped, so its title, tracks or description never
            // land under the current one.
            if (!requestVid.equals(currentVideoId)) return;
            if (result.success && result.info != null) {
                currentDetail = result.info;
                currentTracks = result.info.toTracksInfo();
                applyVideoDetailToUi();
            } else if (langChip != null) {
                langChip.setVisibility(View.GONE);
            }
        }));
    }

    private void applyVideoDetailToUi() {
        if (currentDetail == null) return;

        if (tvTitle != null && currentDetail.getTitle() != null) {
            tvTitle.setText(currentDetail.getTitle());
        }
        if (tvChannel != null) {
            StringBuilder meta = new StringBuilder();
            YouPlayVideoDetail.Channel ch = currentDetail.getChannel();
            String chName = ch != null && ch.name != null ? ch.name : "";
            if (!chName.isEmpty()) meta.append(chName);
            String views = currentDetail.formatViewCount();
            if (!views.isEmpty()) {
                if (meta.length() > 0) meta.append("  ·  ");
                meta.append(views).append(" vistas");
            }
            tvChannel.setText(meta.toString());
        }

        PlaylistItem headerItem = getCurrentPlaylistItem();
        String detailAvatar = currentDetail.pickChannelAvatarUrl();
        if (!TextUtils.isEmpty(detailAvatar)) {
            resolvedChannelAvatarUrl = detailAvatar;
            if (headerItem != null) {
                headerItem.setChannelThumbnail(detailAvatar);
            }
        }

        applyDescriptionMeta(headerItem);

        applyChannelRowFromDetail();
        ensureChannelAvatarForHeader(headerItem);
        if (TextUtils.isEmpty(resolveChannelAvatarUrl(headerItem))) {
            fetchChannelAvatarIfNeeded(headerItem);
        }

        String desc = currentDetail.getDescription();
        if (descriptionTv != null) {
            if (desc != null && !desc.isEmpty()) {
                descriptionTv.setText(desc);
                descriptionTv.setMaxLines(2);
                descriptionTv.setVisibility(View.VISIBLE);
            } else {
                descriptionTv.setText("");
                descriptionTv.setVisibility(View.GONE);
            }
        }
        refreshDescriptionBoxVisibility(desc);
        if (desc != null && !desc.isEmpty()) {
            if (descriptionToggleTv != null) {
                descriptionToggleTv.setVisibility(View.GONE);
                if (descriptionTv != null) {
                    // getLineCount is only meaningful after layout, so the toggle is decided on
                    // the next frame. It stays hidden for descriptions of two lines or fewer.
                    descriptionTv.post(() -> {
                        if (descriptionTv.getLineCount() > 2) {
                            descriptionToggleTv.setText("VER MÁS");
                            descriptionToggleTv.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            descriptionExpanded = false;
        } else if (descriptionToggleTv != null) {
            descriptionToggleTv.setVisibility(View.GONE);
        }

        List<YouPlayVideoDetail.Chapter> chapters = currentDetail.getChapters();
        if (chaptersAdapter != null && !chapters.isEmpty()) {
            chaptersAdapter.submit(chapters);
            if (chaptersTitleTv != null) chaptersTitleTv.setVisibility(View.VISIBLE);
            if (chaptersRecycler != null)  chaptersRecycler.setVisibility(View.VISIBLE);
        } else {
            if (chaptersTitleTv != null) chaptersTitleTv.setVisibility(View.GONE);
            if (chaptersRecycler != null)  chaptersRecycler.setVisibility(View.GONE);
        }

        updateLangChip();
        autoSelectLanguageForDeviceIfNeeded();

        if (currentIndex >= 0 && currentIndex < items.size()) {
            syncTvOverlayFromHeader(items.get(currentIndex));
        }

        if (playerHeaderDismissed) {
            applyPlayerChromeLayout();
        }
    }

    private void applyChannelRowFromDetail() {
        if (channelRow == null) return;
        YouPlayVideoDetail.Channel ch = currentDetail != null
                ? currentDetail.getChannel() : null;
        if (ch == null || ch.name == null || ch.name.isEmpty()) {
            channelRow.setVisibility(View.GONE);
            return;
        }
        channelRow.setVisibility(View.VISIBLE);
        if (channelName != null) channelName.setText(ch.name);
        if (channelSubs != null) {
            String subs = ch.formatFollowers();
            boolean compact = isCompactScreen();
            if (subs.isEmpty() || compact) {
                // Sin subs visibles o pantalla angosta: solo el nombre.
                channelSubs.setVisibility(View.GONE);
            } else {
                channelSubs.setVisibility(View.VISIBLE);
                channelSubs.setText(subs);
            }
        }
        refreshChannelAvatarUi(getCurrentPlaylistItem());
        if (TextUtils.isEmpty(resolveChannelAvatarUrl(getCurrentPlaylistItem()))) {
            fetchChannelAvatarIfNeeded(getCurrentPlaylistItem());
        }
    }

    /** Abre la vista Canal de YouPlay para el canal del video actual. */
    private void openCurrentChannel() {
        if (currentDetail == null) {
            Log.w(TAG, "openChannel: no hay detail aún");
            return;
        }
        YouPlayVideoDetail.Channel ch = currentDetail.getChannel();
        if (ch == null) {
            Log.w(TAG, "openChannel: detail sin channel");
            return;
        }
        // The handle is preferred over the id; without either, nothing opens.
        String handle = (ch.handle != null && !ch.handle.isEmpty()) ? ch.handle
                     : (ch.id     != null && !ch.id.isEmpty())     ? ch.id
                     : null;
        if (handle == null) {
            Log.w(TAG, "openChannel: channel sin handle/id");
            return;
        }
        try {
            // Playback is paused before leaving, and onPause saves the position.
            if (player != null) {
                player.setPlayWhenReady(false);
            }
            Intent intent = new Intent(this, YouPlayActivity.class);
            intent.putExtra("youplay.channel_handle", handle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "openChannel falló: " + t.getMessage(), t);
            return;
        }
        try {
            StructuredEvent.of("youplay.player_open_channel")
                    .field("video_id", currentVideoId)
                    .field("channel", handle)
                    .emitTo(TAG);
        } catch (Throwable ignored) {
            // analytics best-effort
        }
    }

    /**
     * Rows are built from a snapshot taken when the sheet opens. Disabled rows are dimmed and
     * cannot take focus or clicks.
     */
    private void showPlayerSettingsSheet() {
        try {
            BottomSheetDialog dialog = YouPlayBottomSheets.createForPlayer(this);
            View sheetView = getLayoutInflater().inflate(R.layout.dialog_youplay_language, null, false);
            dialog.setContentView(sheetView);

            TextView title = sheetView.findViewById(R.id.lang_sheet_title);
            View close = sheetView.findViewById(R.id.lang_sheet_close);
            RecyclerView recycler = sheetView.findViewById(R.id.lang_sheet_list);

            if (title != null) title.setText("AJUSTES");
            if (close != null) {
                disableDefaultFocusHighlight(close);
                close.setOnClickListener(v -> dialog.dismiss());
            }
            if (recycler != null) {
                recycler.setLayoutManager(new LinearLayoutManager(this));
                PlaylistItem current = currentIndex >= 0 && currentIndex < items.size()
                        ? items.get(currentIndex) : null;
                // Everything but the current video counts, so 21 items show "20 videos".
                int relatedCount = Math.max(0, items.size() - 1);

                List<SettingsItem> settings = new ArrayList<>();
                settings.add(new SettingsItem(
                        "🎬",
                        "Videos relacionados",
                        relatedCount > 0 ? relatedCount + " videos" : "Sin más videos",
                        relatedCount > 0 || usesBottomStripUi(),
                        () -> {
                            dialog.dismiss();
                            openRelatedVideosPanel();
                        }));
                boolean inWatchLater = current != null
                        && current.getVideoId() != null
                        && YouPlayWatchLaterStore.get(this).contains(current.getVideoId());
                settings.add(new SettingsItem(
                        "⏱",
                        inWatchLater
                                ? "Quitar de ver más tarde"
                                : "Guardar para ver más tarde",
                        inWatchLater ? "En tu lista" : "Ver cuando quieras",
                        current != null && current.isPlayable(),
                        () -> {
                            dialog.dismiss();
                            if (current == null || !current.isPlayable()) {
                                return;
                            }
                            boolean added = YouPlayWatchLaterStore.get(this).toggle(current);
                            Toast.makeText(
                                    this,
                                    added
                                            ? R.string.youplay_watch_later_saved
                                            : R.string.youplay_watch_later_removed,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }));
                settings.add(new SettingsItem(
                        "📋",
                        "Añadir a playlist",
                        "Guardada en este dispositivo",
                        current != null && current.isPlayable(),
                        () -> {
                            dialog.dismiss();
                            if (current == null || !current.isPlayable()) {
                                return;
                            }
                            YouPlayPlaylistSheets.showAddToPlaylist(
                                    this, current, null);
                        }));

                settings.add(new SettingsItem(
                        "🌐",
                        "Idioma del audio",
                        currentTracks != null && currentTracks.hasMultiAudio()
                                ? "Multi-audio disponible" : "No disponible",
                        currentTracks != null && currentTracks.hasMultiAudio(),
                        () -> {
                            dialog.dismiss();
                            showLanguagePicker();
                        }));
                settings.add(new SettingsItem(
                        "📝",
                        "Descripción",
                        descriptionSettingsSubtitle(),
                        hasDescriptionContent(),
                        () -> {
                            dialog.dismiss();
                            showDescriptionSheet();
                        }));
                settings.add(new SettingsItem(
                        "📺",
                        "Ver canal",
                        currentDetail != null && currentDetail.getChannel() != null
                                ? currentDetail.getChannel().name : "",
                        currentDetail != null && currentDetail.getChannel() != null,
                        () -> {
                            dialog.dismiss();
                            openCurrentChannel();
                        }));
                settings.add(new SettingsItem(
                        "⛶",
                        "Pantalla completa",
                        fullscreen ? "Activada" : "Tap para activar",
                        true,
                        () -> {
                            dialog.dismiss();
                            toggleFullscreen();
                        }));

                recycler.setAdapter(new RecyclerView.Adapter<SettingsItemVH>() {
                    @NonNull
                    @Override
                    public SettingsItemVH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
                        View itemView = getLayoutInflater()
                                .inflate(R.layout.item_youplay_language, parent, false);
                        wireLangSheetRow(itemView);
                        return new SettingsItemVH(itemView);
                    }

                    @Override
                    public void onBindViewHolder(@NonNull SettingsItemVH vh, int position) {
                        SettingsItem item = settings.get(position);
                        vh.icon.setText(item.icon);
                        vh.label.setText(item.title);
                        if (item.subtitle != null && !item.subtitle.isEmpty()) {
                            vh.badge.setText(item.subtitle);
                            vh.badge.setVisibility(View.VISIBLE);
                        } else {
                            vh.badge.setVisibility(View.GONE);
                        }
                        View clickTarget = langSheetClickTarget(vh.itemView);
                        clickTarget.setAlpha(item.enabled ? 1f : 0.45f);
                        clickTarget.setFocusable(item.enabled);
                        clickTarget.setClickable(item.enabled);
                        wireLangSheetRow(vh.itemView);
                        clickTarget.setOnClickListener(v -> {
                            if (item.enabled) {
                                item.action.run();
                            }
                        });
                    }

                    @Override
                    public int getItemCount() {
                        return settings.size();
                    }
                });
            }

            bindPlayerSheet(dialog, sheetView);
            dialog.show();
            DialogFocus.register(dialog.getWindow());
        } catch (Throwable t) {
            Log.w(TAG, "showPlayerSettingsSheet falló: " + t.getMessage());
        }
    }

    /**
     * A disabled item is dimmed to 0.45 alpha and ignores clicks.
     */
    private static final class SettingsItem {
        final String icon;
        final String title;
        final String subtitle;
        final boolean enabled;
        final Runnable action;

        SettingsItem(String icon, String title, String subtitle, boolean enabled, Runnable action) {
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.enabled = enabled;
            this.action = action;
        }
    }

    /** Reutiliza el layout de filas del sheet de idioma. */
    static final class SettingsItemVH extends RecyclerView.ViewHolder {
        final TextView icon;
        final TextView label;
        final TextView badge;

        SettingsItemVH(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.lang_item_check);
            label = itemView.findViewById(R.id.lang_item_label);
            badge = itemView.findViewById(R.id.lang_item_badge);
        }
    }

    /** En Android TV necesitamos foco real en el controller. */
    private void requestFocusOnPlayPause() {
        wirePlayerFocusChain();
        if (playerView == null) return;
        View btnPlay = playerView.findViewById(R.id.exo_play_pause);
        if (btnPlay == null) return;
        btnPlay.post(() -> {
            try {
                // Con el countdown de autoplay visible el foco queda en sus botones.
                if (autoplayOverlay != null && autoplayOverlay.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (btnPlay.isAttachedToWindow() && btnPlay.isShown()) {
                    btnPlay.requestFocus();
                }
            } catch (Throwable ignored) {}
        });
    }

    /** Instala el listener global de foco que atiende el carrusel. */
    private void installFocusListener() {
        // Installed once and only when a strip exists. It acts only in CAROUSEL and only outside
        // chrome transitions.
        if (focusListener != null) return;
        if (bottomStrip == null) return;
        focusListener = (oldFocus, newFocus) -> {
            // Durante transiciones de chrome no tocamos foco (applyChromeState ya lo maneja).
            if (applyingChromeState) return;
            if (chromeState != ChromeState.CAROUSEL) return;

            // Foco en el carrusel con el countdown visible: cancelar countdown.
            if (newFocus != null && bottomStrip != null
                    && isViewDescendantOf(newFocus, bottomStrip)
                    && autoplayOverlay != null && autoplayOverlay.getVisibility() == View.VISIBLE) {
                cancelCountdown(/*fromUserTap=*/true);
            }

            // Focus dropped from inside the strip to nowhere, for example when its card was
            // recycled or removed, is handed back to a card.
            if (newFocus == null && oldFocus != null && bottomStrip != null
                    && isViewDescendantOf(oldFocus, bottomStrip)) {
                recoverStripFocus();
            }
        };
        getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalFocusChangeListener(focusListener);
    }

    /**
     * Si el foco se pierde desde el strip, lo devuelve a la primera card visible.
     */
    private void recoverStripFocus() {
        // Posted so the focus change settles first. It does nothing once the strip is hidden, the
        // chrome is immersive, or focus is already back in the strip. It prefers the first fully
        // visible card, then the first partly visible one, then the recycler itself.
        if (bottomStripRecycler == null) return;
        bottomStripRecycler.post(() -> {
            if (bottomStripRecycler == null) return;
            if (chromeState == ChromeState.IMMERSIVE || stripVis == StripVis.HIDDEN) {
                return;
            }
            if (getCurrentFocus() != null && bottomStrip != null
                    && isViewDescendantOf(getCurrentFocus(), bottomStrip)) {
                return;
            }
            RecyclerView.LayoutManager lm = bottomStripRecycler.getLayoutManager();
            if (!(lm instanceof LinearLayoutManager)) {
                bottomStripRecycler.requestFocus();
                return;
            }
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            int first = llm.findFirstCompletelyVisibleItemPosition();
            if (first < 0) first = llm.findFirstVisibleItemPosition();
            if (first < 0) {
                bottomStripRecycler.requestFocus();
                return;
            }
            RecyclerView.ViewHolder vh = bottomStripRecycler.findViewHolderForAdapterPosition(first);
            if (vh != null && vh.itemView != null && vh.itemView.requestFocus()) return;
            bottomStripRecycler.requestFocus();
        });
    }

    private void uninstallFocusListener() {
        if (focusListener == null) return;
        try {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        } catch (Throwable ignored) {}
        focusListener = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (tvDescOverlay != null && tvDescOverlay.isShowing()
                && tvDescOverlay.handleKeyEvent(event)) {
            return true;
        }
        // While the countdown shows on TV, up and down are swallowed and left/right jump straight
        // to Cancel or Play now.
        if (isTvDevice()
                && autoplayOverlay != null && autoplayOverlay.getVisibility() == View.VISIBLE
                && event.getAction() == KeyEvent.ACTION_DOWN
                && YouPlayCountdownChromeFlag.isEnabled(this)) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && autoplayCancelBtn != null) {
                autoplayCancelBtn.requestFocus();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && autoplayNowBtn != null) {
                autoplayNowBtn.requestFocus();
                return true;
            }
        }
        // Máquina de estados en TV (solo fullscreen):
        //  IMMERSIVE + cualquier tecla     → CONTROLS
        //  CONTROLS  + ↓ en el seek        → CAROUSEL
        //  CAROUSEL  + ↑/Back desde strip  → CONTROLS
        boolean immersiveEligible = usesImmersiveChrome() && isTvDevice()
                && (tvDescOverlay == null || !tvDescOverlay.isShowing());
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        int keyCode = event.getKeyCode();

        // Every key press restarts the idle timer. The first press from IMMERSIVE only wakes the
        // controls and is consumed, so it never reaches play/pause.
        if (immersiveEligible && isDown && !chromeSuspended && !isFocusInsideDescPanel()) {
            scheduleIdleHide();
            if (chromeState == ChromeState.IMMERSIVE) {
                applyChromeState(ChromeState.CONTROLS, true);
                return true;
            }
            if (chromeState == ChromeState.CAROUSEL
                    && isFocusInsideStrip()
                    && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_BACK)) {
                applyChromeState(ChromeState.CONTROLS, true);
                return true;
            }
            // Down opens the carousel only from the seek bar itself; from other controls it moves
            // focus normally.
            if (chromeState == ChromeState.CONTROLS && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                View focused = getCurrentFocus();
                View progress = playerView != null ? playerView.findViewById(R.id.exo_progress) : null;
                if (focused != null && focused == progress) {
                    applyChromeState(ChromeState.CAROUSEL, true);
                    return true;
                }
            }
        }

        if (isDown && playerView != null && (usesImmersiveChrome() || isTvDevice())) {
            View focused = getCurrentFocus();
            if (focused != null && isViewDescendantOf(focused, playerView)
                    && !isFocusInsideStrip() && !isFocusInsideDescPanel()) {
                View play  = playerView.findViewById(R.id.exo_play_pause);
                View rew   = playerView.findViewById(R.id.exo_rew);
                View ffwd  = playerView.findViewById(R.id.exo_ffwd);
                // Left on rewind and right on fast-forward are consumed, so focus cannot leave the
                // transport row sideways.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && focused == rew) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && focused == ffwd) return true;

                // ↑ desde los transportes: al topbar.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        && (focused == play || focused == rew || focused == ffwd)
                        && focusControllerTopBar()) {
                    return true;
                }

                View back  = playerView.findViewById(R.id.button_back);
                View settings = playerView.findViewById(R.id.btn_player_settings);
                boolean topRow = focused == back || focused == settings;
                // The same edge rule holds for the top row: left on Back and right on settings
                // stop there.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && focused == back) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && focused == settings) return true;

                // ↓ desde Back/⚙ hacia el botón play/pausa.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && topRow && play != null) {
                    play.requestFocus();
                    return true;
                }
            }
        }
        // Dentro del strip: ←/→ no salen del carrusel y ↓ se consume.
        if (isDown && bottomStrip != null) {
            View focused = getCurrentFocus();
            if (focused != null && isViewDescendantOf(focused, bottomStrip)) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int dir = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                    View next = focused.focusSearch(dir);
                    if (next == null || !isViewDescendantOf(next, bottomStrip)) {
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A view counts as its own descendant. The walk stops at the window root, whose parent is not
     * a View.
     */
    private static boolean isViewDescendantOf(View view, View ancestor) {
        View current = view;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return false;
            }
            current = (View) parent;
        }
        return false;
    }

    /**
     * The strip's three positions; HIDDEN also blocks focus for its children.
     */
    private enum StripVis { HIDDEN, PEEK, EXPANDED }

    /** Mueve el strip entre HIDDEN/PEEK/EXPANDED animando translationY + scrim alpha. */
    private void setStripVis(StripVis target, boolean animate) {
        setStripVis(target, animate, false);
    }

    /**
     * force re-applies views and position even when the state is unchanged. Example: a height of
     * 300 px and a peek of 80 px give translationY 300 when hidden, 220 when peeking and 0 when
     * expanded. A peek taller than the strip clamps to 0. A height of 0 before layout falls back
     * to the layout height.
     */
    private void setStripVis(StripVis target, boolean animate, boolean force) {
        if (bottomStrip == null) return;
        if (!force && stripVis == target) return;
        stripVis = target;

        if (target == StripVis.HIDDEN) {
            // Bloquea el foco del strip antes de ocultarlo.
            ((ViewGroup) bottomStrip).setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (bottomStripRecycler != null) bottomStripRecycler.setFocusable(false);
            View focused = getCurrentFocus();
            if (focused != null && isViewDescendantOf(focused, bottomStrip)) {
                try {
                    focused.clearFocus();
                } catch (Throwable ignored) {}
            }
            bottomStrip.setVisibility(View.GONE);
        } else {
            bottomStrip.setVisibility(View.VISIBLE);
            ((ViewGroup) bottomStrip).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (bottomStripRecycler != null) bottomStripRecycler.setFocusable(true);
        }

        int h = bottomStrip.getHeight();
        if (h <= 0) {
            ViewGroup.LayoutParams lp = bottomStrip.getLayoutParams();
            if (lp != null && lp.height > 0) {
                h = lp.height;
            }
        }
        float hidden = h;
        float peek = 0f;
        float expanded = 0f;
        try {
            peek = getResources().getDimensionPixelSize(R.dimen.yp_size_strip_peek_h);
        } catch (Throwable ignored) {}

        float targetTy;
        float targetScrim;
        switch (target) {
            case HIDDEN:    targetTy = hidden;    targetScrim = 0f;    break;
            case PEEK:      targetTy = Math.max(0, hidden - peek);        targetScrim = 0f; break;
            case EXPANDED:
            default:        targetTy = expanded;  targetScrim = 1f;    break;
        }

        // Cancels any running slide, so quick state changes do not end at an older target.
        bottomStrip.animate().cancel();
        if (animate) {
            bottomStrip.animate().translationY(targetTy).setDuration(STRIP_SLIDE_MS).start();
        } else {
            bottomStrip.setTranslationY(targetTy);
        }
        if (stripScrim != null) {
            stripScrim.animate().cancel();
            if (targetScrim > 0f) stripScrim.setVisibility(View.VISIBLE);
            if (animate) {
                stripScrim.animate().alpha(targetScrim).setDuration(STRIP_SLIDE_MS)
                        .withEndAction(() -> {
                            // Checked when the fade ends, because a later call may have raised the
                            // alpha again.
                            if (stripScrim != null && stripScrim.getAlpha() <= 0.01f) {
                                stripScrim.setVisibility(View.GONE);
                            }
                        })
                        .start();
            } else {
                stripScrim.setAlpha(targetScrim);
                stripScrim.setVisibility(targetScrim > 0f ? View.VISIBLE : View.GONE);
            }
        }
        refreshTvMetadataOverlayVisibility();
        // Re-run on every change, because the seek bar's down link depends on whether the strip is
        // showing.
        wirePlayerFocusChain();
    }

    /** True si el foco actual está contenido dentro del panel inferior. */
    private boolean isFocusInsideStrip() {
        if (bottomStrip == null) return false;
        View focused = getCurrentFocus();
        return focused != null && isViewDescendantOf(focused, bottomStrip);
    }

    // ═════════════════════════════════════════════════════════════════════════════════════
    //  Auto-selección de audio al detectar el idioma del dispositivo
    // ═════════════════════════════════════════════════════════════════════════════════════

    /** URL HLS cargada en el player. */
    private String playingUrl;
    private boolean autoLanguageAppliedForCurrentVideo = false;

    /**
     * Elige la pista de audio que coincide con el idioma del dispositivo
     * ({@code Locale.getDefault()}). Si su URL ya está cargada ({@code playingUrl}) solo
     * sincroniza la UI (langCode + selectedLanguage); si no, llama a
     * {@link #switchToTrack(YouPlayTracksInfo.AudioTrack)}.
     *
     * <p>Se aplica una sola vez por video.
     */
    private void autoSelectLanguageForDeviceIfNeeded() {
        // Runs at most once per video; playItemAt resets the flag.
        if (autoLanguageAppliedForCurrentVideo) return;
        // Polling stops when the viewer moves to another video or once a language has been
        // applied.
        if (!resumeApplied) {
            // El resume inicial aún no se aplicó — reintentar en 150 ms.
            final String vid = currentVideoId;
            mainHandler.postDelayed(() -> {
                if (vid != null && vid.equals(currentVideoId)
                        && !autoLanguageAppliedForCurrentVideo) {
                    autoSelectLanguageForDeviceIfNeeded();
                }
            }, 150L);
            return;
        }
        if (currentTracks == null || !currentTracks.hasMultiAudio() || currentTracks.isEmpty()) {
            return;
        }
        // Idioma base (es, en, pt...) y variante idioma-región (es-ve, en-us...) del device.
        String deviceLang = Locale.getDefault().getLanguage();
        if (deviceLang == null || deviceLang.isEmpty()) return;
        deviceLang = deviceLang.toLowerCase(Locale.ROOT);
        Log.i(TAG, "auto-lang: device=" + deviceLang + " playingUrl=" + playingUrl);
        String deviceFull = (Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry())
                .toLowerCase(Locale.ROOT);

        // Prioridad de candidates (mejor → peor):
        //   1. original (match exacto o base)
        //   2. human-dub con match exacto
        //   3. human-dub con match base
        //   4. auto-dub con match exacto
        //   5. auto-dub con match base
        YouPlayTracksInfo.AudioTrack chosen = null;
        YouPlayTracksInfo.AudioTrack humanExact = null;
        YouPlayTracksInfo.AudioTrack humanBase  = null;
        YouPlayTracksInfo.AudioTrack autoExact  = null;
        YouPlayTracksInfo.AudioTrack autoBase   = null;
        for (YouPlayTracksInfo.AudioTrack a : currentTracks.getAudioTracks()) {
            if (a == null || a.language == null) continue;
            String trackLang = a.language.toLowerCase(Locale.ROOT);
            boolean exact = trackLang.equals(deviceFull);
            boolean base  = baseLang(trackLang).equals(deviceLang);
            // Only the first track of each kind is kept, so list order decides ties. An original
            // in the device language ends the search at once.
            if (!exact && !base) continue;

            if (a.isOriginal) {
                // El original gana sobre cualquier dub.
                chosen = a;
                break;
            }
            if (!a.isDubbedAuto) {
                // Human-dub (sin flag dubbed_auto).
                if (exact && humanExact == null) humanExact = a;
                else if (base && humanBase == null) humanBase = a;
            } else {
                if (exact && autoExact == null) autoExact = a;
                else if (base && autoBase == null) autoBase = a;
            }
        }
        if (chosen == null) {
            if (humanExact != null)      chosen = humanExact;
            else if (humanBase != null)  chosen = humanBase;
            else if (autoExact != null)  chosen = autoExact;
            else if (autoBase  != null)  chosen = autoBase;
        }

        // Marked done even without a match, so the retry loop and later detail replies do not
        // search again for this video.
        if (chosen == null) {
            Log.i(TAG, "auto-lang: no match para " + deviceLang
                    + ", mantengo URL original del PlaylistItem");
            autoLanguageAppliedForCurrentVideo = true;
            return;
        }
        // Match exacto (idioma-región), solo para el log.
        boolean exactMatch = (chosen == humanExact || chosen == autoExact)
                || (chosen.isOriginal && chosen.language != null
                    && chosen.language.toLowerCase(Locale.ROOT).equals(deviceFull));

        // Si el candidate coincide con la URL que ya se está reproduciendo, solo sincronizamos
        // la UI (langCode/selectedLanguage) sin tocar ExoPlayer.
        if (chosen.url != null && chosen.url.equals(playingUrl)) {
            Log.i(TAG, "auto-lang: URL ya cargada (" + chosen.language
                    + "), solo sincronizo selectedLanguage");
            selectedLanguage = chosen.language;
            if (langCode != null) langCode.setText(chosen.shortCode());
            autoLanguageAppliedForCurrentVideo = true;
            updateLangChip();
            return;
        }

        // Candidate diferente al actual — cambio real de pista.
        String kind = chosen.isOriginal ? "original"
                    : chosen.isDubbedAuto ? "auto-dub"
                    : "human-dub";
        Log.i(TAG, "auto-lang: switching to " + chosen.language
                + " (kind=" + kind + " exact=" + exactMatch + ")");
        switchToTrack(chosen);
        autoLanguageAppliedForCurrentVideo = true;
    }

    /** "es-VE" → "es"; "en" → "en". */
    private static String baseLang(String lang) {
        // A leading dash (index 0) keeps the whole string as the base.
        if (lang == null || lang.isEmpty()) return "";
        int dash = lang.indexOf('-');
        return (dash > 0 ? lang.substring(0, dash) : lang).toLowerCase(Locale.ROOT);
    }

    // ═════════════════════════════════════════════════════════════════════════════════════
    //  Descripción
    // ═════════════════════════════════════════════════════════════════════════════════════

    private boolean hasDescriptionContent() {
        if (currentDetail == null) return false;
        String desc = currentDetail.getDescription();
        if (desc != null && !desc.trim().isEmpty()) return true;
        return YouPlayPublishDate.formatDescriptionMeta(
                getCurrentPlaylistItem(), currentDetail) != null;
    }

    private String descriptionSettingsSubtitle() {
        String meta = YouPlayPublishDate.formatDescriptionMeta(
                getCurrentPlaylistItem(), currentDetail);
        if (meta != null && !meta.isEmpty()) {
            return meta;
        }
        if (currentDetail != null && currentDetail.getDescription() != null
                && !currentDetail.getDescription().trim().isEmpty()) {
            return "Ver detalle del video";
        }
        return "No disponible";
    }

    /** Panel de descripción: overlay (TV) o bottom sheet (móvil). */
    private void showDescriptionSheet() {
        // Nothing opens without detail, or when the description is empty and there is no meta.
        if (currentDetail == null) return;
        String desc = currentDetail.getDescription();
        String meta = YouPlayPublishDate.formatDescriptionMeta(
                getCurrentPlaylistItem(), currentDetail);
        boolean hasDesc = desc != null && !desc.isEmpty();
        if (!hasDesc && meta == null) return;

        if (isTvDevice()) {
            if (activePlayerSheet != null && activePlayerSheet.isShowing()) {
                activePlayerSheet.dismiss();
            }
            // On TV any open sheet is closed first, and the panel is shown on a later loop turn.
            mainHandler.post(() -> showTvDescriptionPanel(desc, meta, hasDesc));
            return;
        }
        try {
            BottomSheetDialog dialog = YouPlayBottomSheets.createForPlayer(this);
            View sheetView = getLayoutInflater().inflate(R.layout.dialog_youplay_description, null, false);
            dialog.setContentView(sheetView);
            YouPlayBottomSheets.wireDescriptionSheet(sheetView);

            TextView title = sheetView.findViewById(R.id.desc_sheet_title);
            TextView metaTv = sheetView.findViewById(R.id.desc_sheet_meta);
            TextView descTv = sheetView.findViewById(R.id.desc_sheet_text);
            View close = sheetView.findViewById(R.id.desc_sheet_close);

            if (title != null && currentDetail.getTitle() != null) {
                title.setText(currentDetail.getTitle());
            }
            if (metaTv != null) {
                if (meta != null && !meta.isEmpty()) {
                    metaTv.setText(meta);
                    metaTv.setVisibility(View.VISIBLE);
                } else {
                    metaTv.setVisibility(View.GONE);
                }
            }
            if (descTv != null) {
                descTv.setText(hasDesc ? desc : "");
                descTv.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
            }
            if (close != null) close.setOnClickListener(v -> dialog.dismiss());

            YouPlayBottomSheets.prepareForShow(this, dialog, sheetView, fullscreen);
            bindPlayerSheet(dialog, sheetView);
            dialog.show();
        } catch (Throwable t) {
            Log.w(TAG, "showDescriptionSheet falló: " + t.getMessage());
        }
    }

    /** TV: panel translúcido con título y descripción sin ocultar el video. */
    private YouPlayTvDescriptionOverlay tvDescOverlay;

    /**
     * Bloquea el foco del player, contenido y strip mientras el panel de descripción está visible.
     */
    private void applyDescPanelFocusLock(boolean active) {
        if (playerView != null) {
            playerView.setFocusable(!active);
            playerView.setFocusableInTouchMode(!active);
            playerView.setDescendantFocusability(active
                    ? ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    : ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (active) {
                try {
                    playerView.hideController();
                } catch (Throwable ignored) {}
            }
        }
        if (playerContent != null) {
            playerContent.setDescendantFocusability(active
                    ? ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    : ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        if (bottomStrip != null) {
            bottomStrip.setFocusable(!active);
        }
        if (bottomStripRecycler != null) {
            bottomStripRecycler.setFocusable(!active);
        }
        if (active) {
            View focused = getCurrentFocus();
            // Focus left outside the panel is dropped, so the D-pad cannot act on views that are
            // now blocked.
            if (focused != null && !isFocusInsideDescPanel()) {
                focused.clearFocus();
            }
        }
    }

    private boolean isFocusInsideDescPanel() {
        return tvDescOverlay != null && tvDescOverlay.isFocusInside();
    }

    /** TV: panel translúcido con título y descripción sin ocultar el video. */
    private void showTvDescriptionPanel(String desc, String meta, boolean hasDesc) {
        // The chrome stays suspended until the overlay reports its dismissal.
        if (tvDescOverlay == null) return;
        View root = findViewById(R.id.youplay_player_root);
        if (!(root instanceof ViewGroup)) return;
        try {
            chromeSuspended = true;
            cancelIdleHide();
            if (usesBottomStripUi()) {
                // force=true: oculta el strip aunque ya figure como HIDDEN.
                setStripVis(StripVis.HIDDEN, true, true);
            }
            if (playerView != null) {
                try { playerView.hideController(); } catch (Throwable ignored) {}
            }
            String videoTitle = currentDetail != null ? currentDetail.getTitle() : null;
            tvDescOverlay.show(this, (ViewGroup) root, videoTitle, meta, desc, hasDesc);
        } catch (Throwable t) {
            Log.w(TAG, "showTvDescriptionPanel falló: " + t.getMessage());
        }
    }

    /**
     * Lifts the suspension set when the panel opened. Outside fullscreen, focus simply returns to
     * play/pause.
     */
    private void onTvDescriptionOverlayDismissed(boolean fromBack) {
        wirePlayerFocusChain();
        applyStripBottomInset();
        if (usesImmersiveChrome()) {
            chromeSuspended = false;
            applyChromeState(ChromeState.CONTROLS, fromBack);
            return;
        }
        requestFocusOnPlayPause();
    }

    // ═════════════════════════════════════════════════════════════════════════════════════
    //  Multi-audio: language picker + switchToTrack
    // ═════════════════════════════════════════════════════════════════════════════════════

    private void updateLangChip() {
        if (langChip == null) return;
        if (currentTracks == null || !currentTracks.hasMultiAudio() || currentTracks.isEmpty()) {
            langChip.setVisibility(View.GONE);
            return;
        }
        langChip.setVisibility(View.VISIBLE);
        YouPlayTracksInfo.AudioTrack active = findActiveTrack();
        if (langCode != null && active != null) langCode.setText(active.shortCode());
    }

    /**
     * Returns null when there are no tracks. A playingUrl that matches no track falls through to
     * the language, the original, and then the default track.
     */
    private YouPlayTracksInfo.AudioTrack findActiveTrack() {
        if (currentTracks == null || currentTracks.isEmpty()) return null;

        // 1) URL cargada en el player.
        if (playingUrl != null) {
            for (YouPlayTracksInfo.AudioTrack a : currentTracks.getAudioTracks()) {
                if (a == null) continue;
                if (playingUrl.equals(a.url)) return a;
            }
        }
        // 2) Fallback: último lang seleccionado.
        if (selectedLanguage != null) {
            for (YouPlayTracksInfo.AudioTrack a : currentTracks.getAudioTracks()) {
                if (a == null) continue;
                if (selectedLanguage.equals(a.language)) return a;
            }
        }
        // 3) Fallback: pista original.
        for (YouPlayTracksInfo.AudioTrack a : currentTracks.getAudioTracks()) {
            if (a != null && a.isOriginal) return a;
        }
        // 4) Último recurso: pista por defecto.
        return currentTracks.defaultTrack();
    }

    private void showLanguagePicker() {
        if (currentTracks == null || currentTracks.isEmpty()) return;
        try {
            BottomSheetDialog dialog = YouPlayBottomSheets.createForPlayer(this);
            View sheetView = getLayoutInflater().inflate(R.layout.dialog_youplay_language, null, false);
            dialog.setContentView(sheetView);

            View close = sheetView.findViewById(R.id.lang_sheet_close);
            RecyclerView recycler = sheetView.findViewById(R.id.lang_sheet_list);
            if (close != null) {
                disableDefaultFocusHighlight(close);
                close.setOnClickListener(v -> dialog.dismiss());
            }
            if (recycler != null) {
                recycler.setLayoutManager(new LinearLayoutManager(this));
                YouPlayTracksInfo.AudioTrack activeTrack = findActiveTrack();
                List<YouPlayTracksInfo.AudioTrack> tracks = currentTracks.getAudioTracks();
                recycler.setAdapter(new RecyclerView.Adapter<LangItemVH>() {
                    @NonNull @Override
                    public LangItemVH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
                        View v = getLayoutInflater().inflate(R.layout.item_youplay_language, parent, false);
                        wireLangSheetRow(v);
                        return new LangItemVH(v);
                    }

                    @Override
                    public void onBindViewHolder(@NonNull LangItemVH vh, int position) {
                        YouPlayTracksInfo.AudioTrack t = tracks.get(position);
                        if (t == null) return;
                        // Activa: la misma pista que findActiveTrack o el último idioma elegido.
                        boolean isActive = (t == activeTrack)
                                || (t.language != null
                                    && t.language.equals(selectedLanguage));
                        vh.check.setText(isActive ? "✓" : "");
                        String name = (t.label == null || t.label.isEmpty())
                                ? (t.language != null ? t.language : "Audio " + (position + 1))
                                : t.label;
                        vh.label.setText(name);
                        if (t.isOriginal) {
                            vh.badge.setText("ORIGINAL");
                            vh.badge.setVisibility(View.VISIBLE);
                        } else if (t.isDubbedAuto) {
                            vh.badge.setText("DOBLAJE AUTO");
                            vh.badge.setVisibility(View.VISIBLE);
                        } else {
                            vh.badge.setVisibility(View.GONE);
                        }
                        View clickTarget = langSheetClickTarget(vh.itemView);
                        wireLangSheetRow(vh.itemView);
                        clickTarget.setOnClickListener(v -> {
                            dialog.dismiss();
                            switchToTrack(t);
                        });
                    }

                    @Override
                    public int getItemCount() { return tracks.size(); }
                });
            }

            bindPlayerSheet(dialog, sheetView);
            dialog.show();
        } catch (Throwable t) {
            Log.w(TAG, "showLanguagePicker falló: " + t.getMessage());
        }
    }

    /**
     * Cambia de audio a {@code track.url}:
     *   - Misma URL ya cargada → solo sincroniza selectedLanguage, sin reset de ExoPlayer.
     *   - Distinta URL → stop + {@link Player#setMediaItem(MediaItem, long)} en la misma
     *     posición, conservando playWhenReady. {@code switchingTracks} filtra el
     *     STATE_ENDED que pueda llegar durante el cambio.
     */
    private void switchToTrack(YouPlayTracksInfo.AudioTrack track) {
        // Rejects a call without a player or URL before touching any state, so selectedLanguage
        // and the chip keep showing the previous track.
        if (player == null || TextUtils.isEmpty(track.url)) {
            Log.w(TAG, "switchToTrack: player null o URL vacía");
            return;
        }
        // Short-circuit: si la URL target ya es la que está cargada, NO llamar setMediaItem
        // — solo sincronizar la UI.
        if (track.url.equals(playingUrl)) {
            Log.i(TAG, "switchToTrack: URL ya cargada (" + track.language + ")");
            selectedLanguage = track.language;
            if (langCode != null) langCode.setText(track.shortCode());
            // Si el resume inicial aún no se aplicó, hacerlo ahora.
            if (!resumeApplied) aplicarResumeIfPending();
            return;
        }

        // Until the stored resume point has been applied, it wins over the live position, which is
        // still near the start. For example, a saved 120000 ms replaces a current 800 ms.
        long pos = player.getCurrentPosition();
        if (!resumeApplied) {
            long resumeMs = resolveResumePositionMs(currentVideoId, getCurrentPlaylistItem());
            if (resumeMs > 0) pos = resumeMs;
        }
        boolean wasPlaying = player.getPlayWhenReady();

        Log.i(TAG, "switchToTrack lang=" + track.language + " pos=" + pos
                + "ms wasPlaying=" + wasPlaying + " url=" + track.url);
        switchingTracks = true; // guardia contra falsos STATE_ENDED
        cancelCountdown(/*fromUserTap=*/true);
        try {
            // Pausa + stop + setMediaItem con start pos + prepare, preservando la posición.
            player.setPlayWhenReady(false);
            player.stop();
            MediaItem ytItem = new MediaItem.Builder()
                    .setUri(track.url)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build();
            player.setMediaItem(ytItem, pos);
            player.prepare();
            player.setPlayWhenReady(wasPlaying);

            selectedLanguage = track.language;
            playingUrl = track.url;
            if (langCode != null) langCode.setText(track.shortCode());
            resumeApplied = true; // la posición ya fue aplicada vía setMediaItem(uri, pos)
            try {
                Metrics.get().increment("youplay.lang.switched");
                StructuredEvent.of("youplay.lang_switched")
                        .field("video_id", currentVideoId)
                        .field("language", track.language)
                        .field("pos_ms", pos)
                        .emitTo(TAG);
            } catch (Throwable ignored) {}
            // Borrar el flag de cambio de track después de 3s.
            mainHandler.postDelayed(() -> switchingTracks = false, 3000L);
        } catch (Throwable t) {
            // On failure the guard is dropped at once, so a real end of the old stream is not
            // swallowed for 3 s.
            Log.e(TAG, "switchToTrack falló: " + t.getMessage(), t);
            switchingTracks = false;
        }
    }

    /**
     * Label precedence: live, then a known duration as VIDEO, then the context title in upper
     * case, then VIDEO. The now-playing entry for the notification is set only where background
     * playback is allowed.
     */
    private void updateHeader(PlaylistItem item) {
        if (tvTitle != null) tvTitle.setText(item.getTitle() != null ? item.getTitle() : "");
        if (tvChannel != null) {
            String channel = item.getDisplayChannelName();
            StringBuilder meta = new StringBuilder(channel != null ? channel : "");
            Long views = item.getViewCount();
            if (views != null && views > 0) {
                if (meta.length() > 0) meta.append("  ·  ");
                meta.append(formatViews(views)).append(" vistas");
            }
            tvChannel.setText(meta.toString());
        }
        applyDescriptionMeta(item);
        if (allowsMobileBackgroundPlayback()) {
            YouPlayPlaybackBridge.setNowPlaying(item);
        } else {
            YouPlayTvMediaSession.open(this, item);
        }
        YouPlayVideoDetail descSource = currentDetail;
        refreshDescriptionBoxVisibility(descSource != null ? descSource.getDescription() : null);

        if (tvContextLabel != null) {
            if (item.isLive()) {
                tvContextLabel.setText("EN VIVO");
                tvContextLabel.setBackgroundResource(R.drawable.chip_content_type_live);
                tvContextLabel.setTextColor(0xFFFFFFFF);
            } else if (item.getDurationSec() > 0) {
                tvContextLabel.setText("VIDEO");
                tvContextLabel.setBackgroundResource(R.drawable.chip_content_type_video);
                tvContextLabel.setTextColor(0xFFFFFFFF);
            } else if (contextTitle != null && !contextTitle.isEmpty()) {
                tvContextLabel.setText(contextTitle.toUpperCase(Locale.getDefault()));
                tvContextLabel.setBackgroundResource(R.drawable.chip_content_type_video);
                tvContextLabel.setTextColor(0xFFFFFFFF);
            } else {
                tvContextLabel.setText("VIDEO");
                tvContextLabel.setBackgroundResource(R.drawable.chip_content_type_video);
                tvContextLabel.setTextColor(0xFFFFFFFF);
            }
        }
        syncTvOverlayFromHeader(item);
    }

    /**
     * Returns 0 to mean "start from the beginning". A saved position within 15 s of the end is
     * deleted from the store, so a finished video restarts instead of resuming at its last
     * seconds. Example: duration 600000 ms and saved 590000 ms leave 10000 ms, under 15000, so the
     * entry is cleared and 0 is returned.
     */
    private long resolveResumePositionMs(String videoId, @Nullable PlaylistItem item) {
        if (videoId == null || videoId.isEmpty()) return 0L;
        try {
            if (resumeStore == null) resumeStore = VideoResumeStore.get(this);
            long saved = resumeStore.getPosition(videoId);
            if (saved <= 0L) return 0L;
            // Before prepare the player duration is still unknown and non-positive, so the item's
            // durationSec is used instead; 212.5 s becomes 212500 ms. When neither is known, the
            // saved position is returned without the near-end check.
            long duration = player != null ? player.getDuration() : 0L;
            if (duration <= 0L && item != null && item.getDurationSec() > 0) {
                duration = (long) (item.getDurationSec() * 1000.0);
            }
            if (duration > 0L && duration - saved < 15_000L) {
                resumeStore.clearPosition(videoId);
                return 0L;
            }
            return saved;
        } catch (Throwable t) {
            Log.w(TAG, "resolveResumePositionMs: " + t.getMessage());
            return 0L;
        }
    }

    /**
     * Called on every STATE_READY. resumeApplied makes it one-shot per playItemAt. It is marked
     * applied even when nothing is stored. It stays unset when seekTo throws, so the next READY
     * tries again.
     */
    private void aplicarResumeIfPending() {
        if (resumeApplied) return;
        String videoId = currentVideoId;
        if (videoId == null || player == null) return;
        try {
            long pos = resolveResumePositionMs(videoId, getCurrentPlaylistItem());
            if (pos <= 0L) {
                resumeApplied = true;
                return;
            }
            player.seekTo(pos);
            Log.i(TAG, "resume vid=" + currentVideoId + " pos=" + pos + "ms");
            resumeApplied = true;
        } catch (Throwable t) {
            Log.w(TAG, "aplicarResume falló: " + t.getMessage());
        }
    }

    /**
     * Both stores are written on every video change, pause, stop and destroy. Failures are
     * ignored, so playback never depends on them.
     */
    private void savePositionForCurrent() {
        if (currentVideoId == null || player == null) return;
        try {
            if (resumeStore == null) resumeStore = VideoResumeStore.get(this);
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            resumeStore.savePosition(currentVideoId, pos, dur);
        } catch (Throwable ignored) {}
        try {
            YouPlaySessionStore.get(this).save(items, currentIndex, currentVideoId, contextTitle);
        } catch (Throwable ignored) {}
    }

    /**
     * Runs on every STATE_ENDED. The saved resume position is cleared only after both guards pass,
     * so an ignored end never erases the point the viewer would come back to.
     */
    private void handleVideoEnded() {
        // Guarda: durante un cambio de pista se ignora STATE_ENDED.
        if (switchingTracks) {
            Log.i(TAG, "STATE_ENDED ignorado: switching tracks");
            return;
        }
        // Guarda: si ExoPlayer reporta ENDED pero la posición aún está lejos del final,
        // se trata como falsa terminación.
        if (player != null) {
            // Example: dur=600000 and pos=590000 leave 10000 ms, more than 5000, so the end is
            // ignored. pos=597000 leaves 3000 ms and counts as a real end. An unknown duration is
            // non-positive and skips this guard.
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            if (dur > 0 && (dur - pos) > 5_000L) {
                Log.w(TAG, "STATE_ENDED ignorado: pos=" + pos + " dur=" + dur + " — falsa terminación");
                return;
            }
        }
        try {
            if (resumeStore != null && currentVideoId != null) {
                resumeStore.clearPosition(currentVideoId);
            }
        } catch (Throwable ignored) {}

        if (usesFullscreenStrip() && stripVis != StripVis.HIDDEN) {
            exitStripMode(StripVis.HIDDEN, true);
        }
        int nextIdx = currentIndex + 1;
        // Past the last item nothing autoplays for on-demand videos. Only a live item wraps around
        // to another playable entry of the same list.
        if (nextIdx >= items.size()) {
            // Fin de la lista — si el current es live, avanzar al primer video reproducible
            // (VOD antes que live).
            PlaylistItem current = currentIndex >= 0 && currentIndex < items.size()
                    ? items.get(currentIndex) : null;
            if (current != null && current.isLive()) {
                int firstVod = firstPlayableVideoIndex(currentIndex);
                if (firstVod >= 0) {
                    startCountdownToNext(firstVod);
                }
            }
            return;
        }
        startCountdownToNext(nextIdx);
    }

    /**
     * Returns the first playable, non-channel, non-live item other than skipIdx. If there is none,
     * it returns the first playable live item, and -1 if the list holds nothing else to play.
     * Example: [live(current), live, vod] with skipIdx 0 gives 2, and [live(current), live] gives
     * 1.
     */
    private int firstPlayableVideoIndex(int skipIdx) {
        int firstLiveFallback = -1;
        for (int i = 0; i < items.size(); i++) {
            if (i == skipIdx) continue;
            PlaylistItem it = items.get(i);
            if (it == null || it.isChannel() || !it.isPlayable()) continue;
            if (firstLiveFallback < 0) firstLiveFallback = i;
            if (!it.isLive()) return i;
        }
        return firstLiveFallback;
    }

    /**
     * Without an overlay view the next item starts at once. Otherwise idle hiding is suspended for
     * the whole countdown, and the runnable ticks once a second. With AUTOPLAY_COUNTDOWN_SECS 5
     * the label shows 5, 4, 3, 2, 1, and the next item starts on the fifth tick, about 5 s after
     * the end.
     */
    private void startCountdownToNext(int nextIdx) {
        if (autoplayOverlay == null) {
            playItemAt(nextIdx, false);
            return;
        }
        countdownCancelled = false;
        countdownNextIdx = nextIdx;
        chromeSuspended = true;
        cancelIdleHide();
        countdownSecsLeft  = AUTOPLAY_COUNTDOWN_SECS;

        PlaylistItem next = items.get(nextIdx);
        if (autoplayTitle != null) autoplayTitle.setText("Próximo video");
        if (autoplayNextTitle != null)
            autoplayNextTitle.setText(next.getTitle() != null ? next.getTitle() : "");
        if (autoplayNextThumb != null)
            loadYtThumbnail(next.getDisplayThumbnail(), autoplayNextThumb);
        if (autoplayCountdownTv != null)
            autoplayCountdownTv.setText(String.valueOf(countdownSecsLeft));

        autoplayOverlay.setVisibility(View.VISIBLE);
        // Foco inicial en el botón de reproducir ahora.
        if (autoplayNowBtn != null) {
            autoplayNowBtn.post(() -> {
                try {
                    if (autoplayNowBtn.isAttachedToWindow() && autoplayNowBtn.isShown()) {
                        autoplayNowBtn.requestFocus();
                    }
                } catch (Throwable ignored) {}
            });
        }

        countdownRunnable = new Runnable() {
            @Override public void run() {
                // cancelCountdown removes the callback. This flag also stops a tick that was
                // already dequeued.
                if (countdownCancelled) return;
                countdownSecsLeft--;
                if (countdownSecsLeft <= 0) {
                    if (autoplayOverlay != null) autoplayOverlay.setVisibility(View.GONE);
                    chromeSuspended = false;
                    playItemAt(nextIdx, false);
                    return;
                }
                if (autoplayCountdownTv != null)
                    autoplayCountdownTv.setText(String.valueOf(countdownSecsLeft));
                mainHandler.postDelayed(this, 1000L);
            }
        };
        mainHandler.postDelayed(countdownRunnable, 1000L);
    }

    /**
     * Always lifts the chrome suspension, even when no countdown was running. The overlay is
     * hidden when the user asked or when it is visible, and the flag and callback are cleared in
     * every case.
     */
    private void cancelCountdown(boolean fromUserTap) {
        countdownCancelled = true;
        if (countdownRunnable != null) {
            mainHandler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
        }
        if (autoplayOverlay != null && (fromUserTap || autoplayOverlay.getVisibility() == View.VISIBLE)) {
            autoplayOverlay.setVisibility(View.GONE);
        }
        chromeSuspended = false;
    }

    /**
     * A notification launch is handled once, by clearing its action. Any other start just
     * reattaches the view.
     */
    @Override protected void onStart() {
        super.onStart();
        if (ACTION_OPEN_PLAYER.equals(getIntent().getAction())) {
            getIntent().setAction(null);
            handleOpenFromNotification();
        } else {
            attachPlayerViewIfNeeded();
        }
        exitMobileBackgroundPlayback();
    }

    /** Player en foreground: sin media session/notificación (onStop vuelve a levantarla si hace falta). */
    private void exitMobileBackgroundPlayback() {
        if (allowsMobileBackgroundPlayback()) {
            YouPlayPlaybackService.stop(this);
        }
    }

    /** Reengancha la vista del player al reanudar. */
    @Override protected void onResume() {
        super.onResume();
        if (playerView != null && player != null) {
            try {
                attachPlayerViewIfNeeded();
                playerView.onResume();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * TV boxes pause when leaving the foreground. Phones keep playing so the background service
     * can take over in onStop.
     */
    @Override protected void onPause() {
        super.onPause();
        savePositionForCurrent();
        cancelCountdown(true);
        if (tvBoxDevice || androidTvPlatform) {
            if (player != null) {
                try { player.setPlayWhenReady(false); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * The background service starts only when something is loaded; an idle player stops it
     * instead.
     */
    @Override protected void onStop() {
        super.onStop();
        savePositionForCurrent();
        if (allowsMobileBackgroundPlayback() && shouldShowBackgroundPlaybackNotification()) {
            if (currentIndex >= 0 && currentIndex < items.size()) {
                YouPlayPlaybackBridge.setNowPlaying(items.get(currentIndex));
            }
            YouPlayPlaybackService.start(this);
        } else {
            YouPlayPlaybackService.stop(this);
        }
    }

    private boolean allowsMobileBackgroundPlayback() {
        return !tvBoxDevice && !androidTvPlatform;
    }

    /** Mantiene las verificaciones en pausa mientras hay reproducción en background o en curso. */
    @Override
    protected boolean mantenerVerificacionesEnPause() {
        if (isFinishing() || isDestroyed()) {
            return false;
        }
        if (allowsMobileBackgroundPlayback()
                && YouPlayPlaybackService.appContext() != null) {
            return true;
        }
        // A failure reading the player is treated as playing.
        try {
            return player != null && player.getPlayWhenReady();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Stops playback and the background service but leaves the activity open.
     */
    private void detenerReproduccionPorCuentaVencida() {
        cancelCountdown(true);
        try {
            if (player != null) {
                player.setPlayWhenReady(false);
                player.stop();
            }
        } catch (Throwable ignored) {}
        try {
            YouPlayPlaybackService.stop(this);
        } catch (Throwable ignored) {}
    }

    private boolean shouldShowBackgroundPlaybackNotification() {
        if (player == null) return false;
        try {
            return player.getPlaybackState() != Player.STATE_IDLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The expiry listener is removed before super. The handler is cleared last, so timers queued
     * by the calls above are dropped too.
     */
    @Override protected void onDestroy() {
        if (cuentaExpiradaListener != null) {
            removeExpStatusListener(cuentaExpiradaListener);
            cuentaExpiradaListener = null;
        }
        super.onDestroy();
        uninstallFocusListener();
        savePositionForCurrent();
        cancelCountdown(true);
        YouPlayPlaybackBridge.unbind();
        YouPlayTvMediaSession.release();
        YouPlayPlaybackService.stop(this);
        playbackController = null;
        if (player != null) {
            player.release();
            player = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Back closes, in order: the description panel, the countdown, the carousel, then wakes an
     * immersive screen. Only then does it leave fullscreen or exit.
     */
    @Override public void onBackPressed() {
        if (tvDescOverlay != null && tvDescOverlay.isShowing()) {
            tvDescOverlay.dismiss(true);
            return;
        }
        if (autoplayOverlay != null && autoplayOverlay.getVisibility() == View.VISIBLE) {
            cancelCountdown(true);
            return;
        }
        if (usesImmersiveChrome()
                && chromeState == ChromeState.CAROUSEL) {
            applyChromeState(ChromeState.CONTROLS, true);
            return;
        }
        if (usesImmersiveChrome()
                && chromeState == ChromeState.IMMERSIVE) {
            applyChromeState(ChromeState.CONTROLS, true);
            return;
        }
        if (fullscreen && !isLandscapeOrTv()) {
            // Teléfono en portrait → salir del fullscreen in-place (no cerramos la activity)
            try {
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    applyFullscreen(false);
                    return;
                }
            } catch (Throwable ignored) {}
        }
        exitToYouPlayBrowse();
    }

    /**
     * The finishing check stops a second browse launch. The position is saved before leaving.
     */
    private void exitToYouPlayBrowse() {
        if (isFinishing()) return;
        savePositionForCurrent();
        cancelCountdown(true);
        startActivity(YouPlayActivity.intentForBrowseHome(this));
        finish();
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────────────────────────

    private static String formatViews(long v) {
        if (v >= 1_000_000) return String.format(Locale.US, "%.1fM", v / 1_000_000.0);
        if (v >= 1_000)     return String.format(Locale.US, "%.1fK", v / 1_000.0);
        return String.valueOf(v);
    }

    private void loadYtThumbnail(String url, ImageView target) {
        YouPlayThumbnailUrls.loadCenterCrop(
                this, target, url, R.drawable.bg_playlist_thumbnail);
    }

    // ─── Lanzador ────────────────────────────────────────────────────────────────────────────────

    public static void launch(Context ctx,
                              List<PlaylistItem> items,
                              int initialIndex,
                              String contextTitle) {
        launchWithSource(ctx, items, initialIndex, contextTitle, null, null, 1);
    }

    public static void launchWithSource(Context ctx,
                                        List<PlaylistItem> items,
                                        int initialIndex,
                                        String contextTitle,
                                        String sourceKind,
                                        String sourceValue,
                                        int sourcePage) {
        launchWithSource(ctx, items, initialIndex, contextTitle, sourceKind, sourceValue, sourcePage, true);
    }

    public static void launchWithSource(Context ctx,
                                        List<PlaylistItem> items,
                                        int initialIndex,
                                        String contextTitle,
                                        String sourceKind,
                                        String sourceValue,
                                        int sourcePage,
                                        boolean sourceHasNext) {
        startLocalPlayer(ctx, items, initialIndex, contextTitle,
                sourceKind, sourceValue, sourcePage, sourceHasNext);
    }

    @Nullable
    private static Activity activityFrom(Context ctx) {
        Context cur = ctx;
        while (cur instanceof ContextWrapper) {
            if (cur instanceof Activity) {
                return (Activity) cur;
            }
            cur = ((ContextWrapper) cur).getBaseContext();
        }
        return null;
    }

    private static String videoIdAt(List<PlaylistItem> items, int idx) {
        PlaylistItem item = items.get(idx < 0 || idx >= items.size() ? 0 : idx);
        return item == null ? null : item.getVideoId();
    }

    private static void startLocalPlayer(Context ctx,
                                         List<PlaylistItem> items,
                                         int initialIndex,
                                         String contextTitle,
                                         String sourceKind,
                                         String sourceValue,
                                         int sourcePage,
                                         boolean sourceHasNext) {
        Intent i = new Intent(ctx, YouPlayPlayerActivity.class);
        i.putExtra(EXTRA_ITEMS_JSON, new Gson().toJson(items));
        i.putExtra(EXTRA_INITIAL_INDEX, initialIndex);
        if (contextTitle != null) i.putExtra(EXTRA_CONTEXT_TITLE, contextTitle);
        // The source extras are written only as a pair. A page of 0 or below is sent as 1.
        if (sourceKind != null && sourceValue != null) {
            i.putExtra(EXTRA_SOURCE_KIND, sourceKind);
            i.putExtra(EXTRA_SOURCE_VALUE, sourceValue);
            i.putExtra(EXTRA_SOURCE_PAGE, sourcePage > 0 ? sourcePage : 1);
            i.putExtra(EXTRA_SOURCE_HAS_NEXT, sourceHasNext);
        }
        // An existing player instance on top of the task receives this intent through onNewIntent
        // instead of a new activity being created.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(i);
    }

    /** Abre el player desde notificación (vuelve si ya hay una instancia en la task). */
    public static Intent buildOpenPlayerIntent(Context ctx) {
        Intent i = new Intent(ctx, YouPlayPlayerActivity.class);
        i.setAction(ACTION_OPEN_PLAYER);
        // Starts in a new task when launched from a service, and reuses the running instance when
        // one exists.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }

    /**
     * Abre el player desde un servicio en background (SDK 34+ exige modo de inicio especial).
     * La notificación debe usar {@link #openPlayerPendingIntent(Context, int)} para el tap.
     */
    public static void startPlayerFromBackground(Context ctx) {
        Intent i = buildOpenPlayerIntent(ctx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            ctx.startActivity(i, options.toBundle());
        } else {
            ctx.startActivity(i);
        }
    }

    /** Intent al receiver que abre el player. */
    private static Intent buildOpenReceiverIntent(Context ctx) {
        Intent i = new Intent(ctx, YouPlayOpenReceiver.class);
        i.setAction(ACTION_OPEN_PLAYER);
        return i;
    }

    /** PendingIntent para el contentIntent de la media notification. */
    public static PendingIntent openPlayerPendingIntent(Context ctx, int notificationId) {
        // The notification id is the request code, so each notification gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and API 23+ requires it to be
        // immutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(ctx, notificationId, buildOpenReceiverIntent(ctx), flags);
    }

    // ─── ViewHolder del panel de idiomas ─────────────────────────────────────────────────────────

    static final class LangItemVH extends RecyclerView.ViewHolder {
        final TextView check;
        final TextView label;
        final TextView badge;
        LangItemVH(@NonNull View item) {
            super(item);
            check = item.findViewById(R.id.lang_item_check);
            label = item.findViewById(R.id.lang_item_label);
            badge = item.findViewById(R.id.lang_item_badge);
        }
    }
}
