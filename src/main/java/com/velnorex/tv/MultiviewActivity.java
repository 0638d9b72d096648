/*
 * Shows up to four channels at once in a 2x2 grid of player tiles, with one tile audible at a
 * time. launch stores the channel list in ChannelStore under a UUID token, and onCreate reads it
 * back, builds the four Screen tiles, restores or seeds their channels and wires up the guide
 * list. Each tile resolves its stream on resolverPool and posts the result back to the main
 * handler. stopScreen bumps the tile's generation, and isCurrent drops any callback carrying an
 * older one. Playback starts from syncPlaybackAccess in onResume and stops in onPause; expanding a
 * tile and mosaic fullscreen both hide the toolbar and guide until back or the exit button undoes
 * them.
 */
package com.velnorex.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.velnorex.tv.core.AdultPinGate;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.drm.ClearKeyProvider;
import com.velnorex.tv.player.DefaultPlayerOrchestrator;
import com.velnorex.tv.youplay.YouPlayBackgroundPlayback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MultiviewActivity extends Verificaciones {
    private static final int COLUMNS = 2;
    private static final int ROWS = 2;
    /**
     * Must equal COLUMNS * ROWS: tile i sits at row i / COLUMNS and column i % COLUMNS.
     * dispatchKeyEvent and the focus-up rule in applyMosaicLayout also assume two columns.
     */
    private static final int SCREEN_COUNT = 4;
    private static final String EXTRA_CHANNEL_TOKEN = "multiview_channel_token";
    private static final String STATE_CHANNELS = "channels";
    private static final String STATE_AUDIO = "audio";
    private static final String STATE_EXPANDED_SCREEN = "expanded_screen";
    private static final String STATE_FULLSCREEN = "fullscreen";
    private static final String STATE_PREVIOUS_AUDIO = "previous_audio";
    private final Screen[] screens = new Screen[SCREEN_COUNT];
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread per tile, so all four tiles can resolve at the same time; onDestroy stops it with
     * shutdownNow.
     */
    private final ExecutorService resolverPool = Executors.newFixedThreadPool(SCREEN_COUNT);
    /**
     * Kept as one instance so removeCallbacks can cancel a refresh that is already scheduled.
     */
    private final Runnable guideUpdate = this::refreshGuide;
    /**
     * Starts disabled; applyMosaicLayout turns it on only while isFullscreen(), so outside
     * fullscreen back falls through to the default handling.
     */
    private final OnBackPressedCallback fullscreenBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // While the inherited bloqueoPorExpiracion flag is set, back calls
            // cerrarAplicacionSegura instead of returning to the mosaic.
            if (bloqueoPorExpiracion) {
                cerrarAplicacionSegura();
            } else {
                exitFullscreen();
            }
        }
    };
    /**
     * Tiles store indices into this list, so its order must stay fixed once onCreate has assigned
     * it.
     */
    private List<ChannelOption> catalog = Collections.emptyList();
    /**
     * The catalog entry is only peeked in onCreate and removed in onDestroy when the activity is
     * finishing, so a recreated instance can read it again with the same token.
     */
    private UUID catalogToken;
    private PreferencesManager preferences;
    /**
     * Email and device are captured once; hasSession compares them with the current preferences,
     * and any difference ends the activity.
     */
    private String sessionEmail;
    private String sessionDevice;
    /**
     * Updated by syncPlaybackAccess so the next call can tell whether the plan changed in between.
     */
    private String sessionPlan;
    private GridLayout grid;
    /**
     * One layout spanning every row and column; it is swapped onto the card of the expanded tile.
     */
    private GridLayout.LayoutParams expandedTileLayout;
    private FrameLayout stage;
    private View mosaicRoot;
    private View toolbar;
    private View guidePanel;
    private RecyclerView guideList;
    private TextView guideEmpty;
    private MultiviewGuideAdapter guideAdapter;
    private View fullscreenEnter;
    private View fullscreenExit;
    /**
     * The only tile whose player is audible; null when no tile holds a playable channel.
     */
    private Screen audioScreen;
    /**
     * Non-null while one tile fills the whole grid.
     */
    private Screen expandedScreen;
    /**
     * The tile that had audio before expansion, handed audio back by exitFullscreen if it can
     * still play.
     */
    private Screen audioBeforeExpansion;
    private boolean tv;
    private boolean fromEvents;
    private boolean foreground;
    private boolean mosaicFullscreen;
    /**
     * Starts 30 seconds in the past so the first ClearKey failure always passes the throttle in
     * startSource: with now = 5000, 5000 - (-30000) = 35000, which is at least 30000.
     */
    private long lastLicenseCheck = -30_000L;
    /**
     * Padding from the layout, captured in onCreate and reapplied when fullscreen ends, because
     * fullscreen sets it to zero.
     */
    private final Rect normalPadding = new Rect();
    /**
     * Item id of the guide row last left with D-pad right; focusGuideRow tries it first.
     */
    private long lastGuideRowId = -1L;
    /**
     * True when the stage is narrower than 320dp; renderScreen then shows only the audio icon,
     * without its text.
     */
    private boolean compactGuideTiles;

    /**
     * No initial options, so seedScreens leaves every tile empty.
     */
    static void openTv(Activity activity, List<ChannelOption> options) {
        launch(activity, options, Collections.emptyList(), false);
    }

    public static void openEvents(Activity activity, List<ChannelOption> options, List<ChannelOption> initialOptions) {
        launch(activity, options, initialOptions, true);
    }

    private static void launch(Activity activity, List<ChannelOption> options, List<ChannelOption> initialOptions, boolean fromEvents) {
        // An empty list shows a toast and never starts the activity.
        if (options.isEmpty()) {
            Toast.makeText(activity, fromEvents ? R.string.multiview_no_event_channels
                    : R.string.multiview_no_channels, Toast.LENGTH_SHORT).show();
            return;
        }
        // The lists travel through ChannelStore and only the token string goes into the intent;
        // Catalog copies the lists but shares the ChannelOption objects.
        UUID token = ChannelStore.put(new Catalog(options, initialOptions, fromEvents));
        try {
            activity.startActivity(new Intent(activity, MultiviewActivity.class)
                    .putExtra(EXTRA_CHANNEL_TOKEN, token.toString()));
        } catch (ActivityNotFoundException e) {
            // If the activity cannot be started, the stored entry is removed so nothing keeps it.
            ChannelStore.remove(token);
            Toast.makeText(activity, R.string.multiview_menu_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = getIntent().getStringExtra(EXTRA_CHANNEL_TOKEN);
        Catalog incoming = null;
        if (token != null) {
            try {
                catalogToken = UUID.fromString(token);
                // A peek rather than a removal, so the entry survives recreation; onDestroy
                // removes it.
                incoming = (Catalog) ChannelStore.peek(catalogToken);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Leaving here keeps grid null, which onResume and onSaveInstanceState check before
        // touching any views.
        if (incoming == null || incoming.options.isEmpty()) {
            Toast.makeText(this, R.string.multiview_no_channels, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        catalog = incoming.options;
        fromEvents = incoming.fromEvents;
        preferences = new PreferencesManager(this);
        sessionEmail = preferences.getUserEmail();
        sessionDevice = preferences.getDeviceID();
        // Trimmed so the later comparisons in syncPlaybackAccess and isAvailable see the same form
        // of the plan value.
        sessionPlan = preferences.getPlan().trim();
        tv = TvDetection.isTvMode(this);
        mosaicFullscreen = savedInstanceState != null && savedInstanceState.getBoolean(STATE_FULLSCREEN);

        setContentView(R.layout.activity_multiview);
        mosaicRoot = findViewById(R.id.multiview_root);
        toolbar = findViewById(R.id.multiview_toolbar);
        guidePanel = findViewById(R.id.multiview_guide);
        grid = findViewById(R.id.multiview_grid);
        stage = findViewById(R.id.multiview_stage);
        fullscreenEnter = findViewById(R.id.multiview_fullscreen_enter);
        fullscreenExit = findViewById(R.id.multiview_fullscreen_exit);
        // Captured before any fullscreen change can zero the padding.
        normalPadding.set(mosaicRoot.getPaddingStart(), mosaicRoot.getPaddingTop(),
                mosaicRoot.getPaddingEnd(), mosaicRoot.getPaddingBottom());
        fullscreenEnter.setOnClickListener(button -> setMosaicFullscreen(true));
        fullscreenExit.setOnClickListener(button -> exitFullscreen());
        getOnBackPressedDispatcher().addCallback(this, fullscreenBack);
        // Every change in the stage size recomputes the grid height for portrait phones.
        stage.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) ->
                updateStageSize());
        findViewById(R.id.multiview_back).setOnClickListener(button -> finish());

        int[] restored = savedInstanceState == null ? null : savedInstanceState.getIntArray(STATE_CHANNELS);
        int margin = getResources().getDimensionPixelSize(R.dimen.multiview_screen_margin);
        // Spans both rows and both columns with no margin, so the expanded card fills the grid.
        expandedTileLayout = createTileLayout(0, 0, ROWS,
                COLUMNS, 0);
        for (int i = 0; i < screens.length; i++) {
            FrameLayout card = (FrameLayout) LayoutInflater.from(this)
                    .inflate(R.layout.item_multiview_screen, grid, false);
            // For example, i = 3 gives row 3 / 2 = 1 and column 3 % 2 = 1, the bottom-right cell.
            GridLayout.LayoutParams params = createTileLayout(
                    i / COLUMNS, i % COLUMNS, 1, 1, margin);
            Screen screen = new Screen(i, card, params);
            screens[i] = screen;
            // A saved index is used only if it is in range and canRestore accepts it, so adult and
            // PIN-protected channels never come back after recreation without passing the PIN gate
            // again.
            if (restored != null && i < restored.length && restored[i] >= 0
                    && restored[i] < catalog.size() && canRestore(catalog.get(restored[i]).channel)) {
                screen.channelIndex = restored[i];
            }
            card.setOnClickListener(view -> showScreenActions(screen));
            grid.addView(card, params);
        }
        // Only a fresh start seeds tiles from the initial options; a recreation uses the saved
        // indices above.
        if (savedInstanceState == null) seedScreens(incoming.initialOptions);
        if (savedInstanceState != null) {
            // restoredScreen returns null when the saved tile no longer holds a channel, for
            // example because canRestore refused it.
            audioScreen = restoredScreen(savedInstanceState, STATE_AUDIO);
            expandedScreen = restoredScreen(savedInstanceState, STATE_EXPANDED_SCREEN);
            if (expandedScreen != null) {
                audioBeforeExpansion = restoredScreen(savedInstanceState, STATE_PREVIOUS_AUDIO);
            }
        }
        // Picks the audio tile and renders all four cards before the first layout.
        refreshAudio();
        // The guide takes focus only on a first TV launch from the TV catalog.
        setupGuide(tv && !fromEvents && savedInstanceState == null);
        applyMosaicLayout();
        // On TV, focus starts on the expanded tile if there is one, otherwise on tile 0.
        if (tv) (expandedScreen == null ? screens[0] : expandedScreen).card.requestFocus();
        // Each change of the inherited expiry status re-runs syncPlaybackAccess, which stops or
        // restarts playback.
        addExpStatusListener(expired -> syncPlaybackAccess());
    }

    /**
     * Width and height 0 with weight 1 on both specs make GridLayout share the space equally
     * between the cells a tile spans.
     */
    private static GridLayout.LayoutParams createTileLayout(int row, int column,
                                                            int rowSpan,
                                                            int columnSpan,
                                                            int margins) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(row, rowSpan, GridLayout.FILL, 1F),
                GridLayout.spec(column, columnSpan, GridLayout.FILL, 1F));
        params.width = 0;
        params.height = 0;
        params.setMargins(margins, margins, margins, margins);
        return params;
    }

    private Screen restoredScreen(Bundle savedInstanceState, String key) {
        // Returns -1 when the key is missing, which the range check turns into null.
        int index = savedInstanceState.getInt(key, -1);
        return index < 0 || index >= screens.length
                || screens[index].channelIndex < 0 ? null : screens[index];
    }

    /**
     * Fills tiles in order from the initial options, skipping any option that is not in the
     * catalog, not live now, already shown on a tile, unavailable or PIN-protected, and skipping
     * adult channels when the plan needs a PIN. Stops after four tiles.
     */
    private void seedScreens(List<ChannelOption> initialOptions) {
        long now = SystemClock.elapsedRealtime();
        int screen = 0;
        for (ChannelOption option : initialOptions) {
            Canal channel = option.channel;
            // ChannelOption does not override equals, so this matches by reference: initial
            // options must be the very objects held in the catalog.
            int index = catalog.indexOf(option);
            // selectedScreen also compares Canal by reference and keeps one channel from showing
            // on two tiles.
            if (index < 0 || !option.isLive(now) || selectedScreen(channel) != null
                    || !isAvailable(channel)
                    || preferences.estaProtegidoPorPin(channel.getName())
                    || (channel.isAdult() && AdultPinGate.planRequierePin(sessionPlan))) {
                continue;
            }
            screens[screen++].channelIndex = index;
            if (screen == screens.length) return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null grid means onCreate finished early, so there are no views to update.
        if (grid == null || isFinishing()) return;
        foreground = true;
        applySystemBars();
        // Starts or restarts every tile that is allowed to play.
        syncPlaybackAccess();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isFullscreen()) applySystemBars();
    }

    @Override
    protected void onPause() {
        // Clearing foreground makes canPlay false, so results that arrive late are dropped;
        // stopAll then releases every player.
        foreground = false;
        main.removeCallbacks(guideUpdate);
        stopAll();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels in-flight resolves and releases players. shutdownNow interrupts resolver
        // threads, and removeCallbacksAndMessages drops posts that are still queued.
        stopAll();
        resolverPool.shutdownNow();
        main.removeCallbacksAndMessages(null);
        // The catalog entry is removed only when the activity is finishing; on a recreation the
        // new instance still needs it.
        if (isFinishing() && catalogToken != null) {
            ChannelStore.remove(catalogToken);
            AdultPinGate.leaveAdultCategory();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every tile defaults to -1; a channel that canRestore rejects is also saved as -1.
        int[] channels = new int[SCREEN_COUNT];
        Arrays.fill(channels, -1);
        // If onCreate finished early, only the empty array and the fullscreen flag are saved.
        if (grid != null) {
            for (int i = 0; i < SCREEN_COUNT; i++) {
                int index = screens[i].channelIndex;
                if (index >= 0 && canRestore(catalog.get(index).channel)) channels[i] = index;
            }
            outState.putInt(STATE_AUDIO, audioScreen == null ? -1 : audioScreen.index);
            outState.putInt(STATE_EXPANDED_SCREEN,
                    expandedScreen == null ? -1 : expandedScreen.index);
            outState.putInt(STATE_PREVIOUS_AUDIO,
                    audioBeforeExpansion == null ? -1 : audioBeforeExpansion.index);
        }
        outState.putIntArray(STATE_CHANNELS, channels);
        outState.putBoolean(STATE_FULLSCREEN, mosaicFullscreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the stage has its new size before the grid is resized and the bars are
        // reapplied.
        if (stage != null) stage.post(() -> {
            updateStageSize();
            applySystemBars();
        });
    }

    private void setMosaicFullscreen(boolean fullscreen) {
        if (mosaicFullscreen == fullscreen) return;
        // Read before the switch; focus is moved only on TV or outside touch mode, so D-pad users
        // are not left on a view that just disappeared.
        boolean restoreFocus = tv || !mosaicRoot.isInTouchMode();
        mosaicFullscreen = fullscreen;
        applyMosaicLayout();
        applySystemBars();
        if (restoreFocus) {
            if (fullscreen) (audioScreen == null ? screens[0] : audioScreen).card.requestFocus();
            else fullscreenEnter.requestFocus();
        }
    }

    private boolean isFullscreen() {
        return mosaicFullscreen || expandedScreen != null;
    }

    private void expandChannel(Screen screen) {
        // Only one tile can be expanded, and it must hold a channel that has not failed.
        if (!canPlay() || expandedScreen != null || !screen.canHaveAudio()) return;
        // Saved so exitFullscreen can give audio back to this tile afterwards.
        audioBeforeExpansion = audioScreen;
        expandedScreen = screen;
        applyMosaicLayout();
        applySystemBars();
        // The expanded tile now takes audio, as refreshAudio prefers it.
        refreshAudio();
        if (tv || !mosaicRoot.isInTouchMode()) screen.card.requestFocus();
    }

    private void exitFullscreen() {
        // With no expanded tile, only mosaic fullscreen is left to undo. If a tile was expanded
        // while in mosaic fullscreen, the first exit returns to the fullscreen mosaic and a second
        // exit leaves fullscreen.
        if (expandedScreen == null) {
            setMosaicFullscreen(false);
            return;
        }
        Screen returningTo = expandedScreen;
        expandedScreen = null;
        Screen previousAudio = audioBeforeExpansion;
        audioBeforeExpansion = null;
        applyMosaicLayout();
        applySystemBars();
        // The earlier audio tile gets audio back only if it still holds a channel that has not
        // failed; otherwise refreshAudio picks the first tile that can.
        if (previousAudio == null || !previousAudio.canHaveAudio()) refreshAudio();
        else setAudioScreen(previousAudio);
        if (tv || !mosaicRoot.isInTouchMode()) returningTo.card.requestFocus();
    }

    private void applyMosaicLayout() {
        boolean fullscreen = isFullscreen();
        toolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        guidePanel.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        fullscreenExit.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        fullscreenExit.setContentDescription(getString(expandedScreen == null
                ? R.string.multiview_fullscreen_exit
                : R.string.multiview_fullscreen_return_to_mosaic));
        fullscreenBack.setEnabled(fullscreen);
        if (fullscreen) mosaicRoot.setPaddingRelative(0, 0, 0, 0);
        else mosaicRoot.setPaddingRelative(normalPadding.left, normalPadding.top,
                normalPadding.right, normalPadding.bottom);
        for (Screen screen : screens) {
            boolean expanded = screen == expandedScreen;
            boolean visible = expandedScreen == null || expanded;
            // Hidden tiles keep their player view INVISIBLE while their card is GONE.
            screen.playerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            screen.card.setVisibility(visible ? View.VISIBLE : View.GONE);
            screen.footer.setVisibility(expanded ? View.GONE : View.VISIBLE);
            GridLayout.LayoutParams targetLayout = expanded
                    ? expandedTileLayout : screen.mosaicLayout;
            // Layout params are replaced only when they actually change.
            if (screen.card.getLayoutParams() != targetLayout) {
                screen.card.setLayoutParams(targetLayout);
            }
            // With the toolbar hidden, D-pad up from the top row (tiles 0 and 1) or from the
            // expanded tile leads to the exit button.
            screen.card.setNextFocusUpId(fullscreen && (expanded || screen.index < 2)
                    ? R.id.multiview_fullscreen_exit : View.NO_ID);
        }
        updateStageSize();
    }

    private void applySystemBars() {
        boolean fullscreen = isFullscreen();
        // The window draws behind the system bars only in fullscreen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), !fullscreen);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), grid);
        int bars = WindowInsetsCompat.Type.systemBars();
        // TV always hides the bars; phones hide them only in fullscreen, and a swipe shows them
        // briefly.
        if (tv || fullscreen) {
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(bars);
        } else {
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
            controller.show(bars);
        }
    }

    private void updateStageSize() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) grid.getLayoutParams();
        int width = stage.getWidth();
        int height = GridLayout.LayoutParams.MATCH_PARENT;
        int gravity = Gravity.CENTER;
        // Portrait phones: keep the 2x2 mosaic at 16:9 tiles, pinned to the top.
        if (!isFullscreen() && !tv && stage.getHeight() > width && width > 0) {
            int footer = getResources().getDimensionPixelSize(R.dimen.multiview_screen_footer);
            // Four margins across: each of the two tiles has a margin on both sides.
            int gap = getResources().getDimensionPixelSize(R.dimen.multiview_screen_margin)
                    * 4;
            int tileWidth = Math.max(0, width - gap);
            // Two tiles side by side, each (tileWidth / 2) wide at 16:9, stack two rows high to
            // tileWidth * 9 / 16 in total. For example, width 1080 and margin 8 give gap 32,
            // tileWidth 1048 and mosaicHeight 590; with a footer of 48 the height is
            // min(stageHeight, 590 + 96 + 32 = 718).
            int mosaicHeight = Math.round(tileWidth * 9F / 16F);
            height = Math.min(stage.getHeight(), mosaicHeight + footer * 2 + gap);
            gravity = Gravity.TOP;
        }
        // Layout params are set only on a change, because this method runs from a layout listener
        // and setting them every time would trigger another layout.
        if (params.height != height || params.gravity != gravity) {
            params.height = height;
            params.gravity = gravity;
            grid.setLayoutParams(params);
        }
        // 320dp in pixels: at density 2 the cut-off is 640 px.
        boolean compact = width < 320F * getResources().getDisplayMetrics().density;
        if (compactGuideTiles != compact) {
            compactGuideTiles = compact;
            // The compact flag changes the audio label, so every tile is rendered again.
            for (Screen screen : screens) renderScreen(screen);
        }
    }

    private boolean hasSession() {
        // Requires the user to be logged in with the same non-empty email and device id that were
        // captured in onCreate.
        return preferences.isLoggedIn() && !sessionEmail.isEmpty() && !sessionDevice.isEmpty()
                && sessionEmail.equals(preferences.getUserEmail())
                && sessionDevice.equals(preferences.getDeviceID());
    }

    private boolean isAvailable(Canal channel) {
        // Rejects a null channel or name and a name that estaBloqueado reports; an adult channel
        // is also rejected when the trimmed plan equals "0".
        return channel != null && channel.getName() != null
                && !preferences.estaBloqueado(channel.getName())
                && (!channel.isAdult() || !"0".equals(preferences.getPlan().trim()));
    }

    private boolean canRestore(Canal channel) {
        // Stricter than isAvailable: adult and PIN-protected channels are also refused, so they
        // are never restored without the PIN gate.
        return isAvailable(channel) && !channel.isAdult()
                && !preferences.estaProtegidoPorPin(channel.getName());
    }

    private boolean canPlay() {
        // bloqueoPorExpiracion is inherited; every asynchronous callback re-checks this through
        // isCurrent.
        return foreground && !isFinishing() && !bloqueoPorExpiracion && hasSession();
    }

    private void setupGuide(boolean focusGuide) {
        ((TextView) findViewById(R.id.multiview_guide_heading)).setText(fromEvents
                ? R.string.multiview_guide_title : R.string.multiview_tv_guide_title);
        guideList = findViewById(R.id.multiview_guide_list);
        guideEmpty = findViewById(R.id.multiview_guide_empty);
        guideEmpty.setText(fromEvents ? R.string.multiview_no_event_channels
                : R.string.multiview_no_channels);
        // A click on a guide row passes that option's catalog index to the screen picker.
        guideAdapter = new MultiviewGuideAdapter(fromEvents, this::showGuideScreenPicker);
        guideList.setLayoutManager(new LinearLayoutManager(this));
        // Animations are off, so rows do not animate on each timed refresh.
        guideList.setItemAnimator(null);
        guideList.setAdapter(guideAdapter);
        // A one-shot listener on the first layout. It moves focus into the guide only if tile 0
        // still holds the focus onCreate gave it, so focus the user has moved is not taken away.
        if (focusGuide) guideList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                view.removeOnLayoutChangeListener(this);
                if (screens[0].card.hasFocus()) focusGuideRow();
            }
        });
    }

    private void refreshGuide() {
        if (guideAdapter == null) return;
        // Cancels any refresh already scheduled, so only one is ever pending.
        main.removeCallbacks(guideUpdate);
        long now = SystemClock.elapsedRealtime();
        List<MultiviewGuideAdapter.Entry> entries = new ArrayList<>();
        long nextChange = Long.MAX_VALUE;
        for (int i = 0; i < catalog.size(); i++) {
            ChannelOption option = catalog.get(i);
            // Options that have not started yet are still listed; only ended or unavailable ones
            // are left out.
            if (!isSelectable(option, now)) continue;
            boolean live = option.isLive(now);
            // The next refresh falls at the earliest end of a live option or start of an upcoming
            // one. For example, at now = 1000 with an option live until 61000, the guide refreshes
            // in 60000 ms. TV options have both times at Long.MAX_VALUE, so they never schedule a
            // refresh.
            nextChange = Math.min(nextChange, live ? option.endsAt : option.startsAt);
            Screen active = selectedScreen(option.channel);
            String status = null;
            if (active != null) {
                // Shows the tile number counting from 1.
                status = getString(R.string.multiview_screen, active.index + 1);
            } else if (AdultPinGate.isChannelLocked(this, option.channel)) {
                status = getString(R.string.multiview_guide_pin);
            }
            // An event option with no title gets the untitled label; TV options keep a null title.
            String title = fromEvents && option.eventTitle == null
                    ? getString(R.string.multiview_guide_untitled_event) : option.eventTitle;
            entries.add(new MultiviewGuideAdapter.Entry(i, title,
                    option.channel.getName(), live, status, option.tvCategory));
        }
        guideAdapter.submitOptions(entries);
        guideEmpty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        // Refreshes are scheduled only while in the foreground; onPause also removes any pending
        // one.
        if (foreground && nextChange != Long.MAX_VALUE) {
            main.postDelayed(guideUpdate, Math.max(1L, nextChange - now));
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // These shortcuts between the guide and the grid apply only in the mosaic, and only on key
        // down.
        if (!isFullscreen() && guideList != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = getCurrentFocus();
            // D-pad right from any guide row jumps to tile 0 and remembers the row for the way
            // back.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && focused != null) {
                RecyclerView.ViewHolder row = guideList.findContainingViewHolder(focused);
                if (row != null) {
                    lastGuideRowId = row.getItemId();
                    if (screens[0].card.requestFocus()) return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                    && (focused == screens[0].card || focused == screens[2].card)
                    && focusGuideRow()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean focusGuideRow() {
        // Tries the remembered row first, then the first focusable row on screen; returns false
        // when no row takes focus.
        RecyclerView.ViewHolder remembered = guideList.findViewHolderForItemId(lastGuideRowId);
        if (remembered != null && remembered.itemView.requestFocus()) return true;
        for (int i = 0; i < guideList.getChildCount(); i++) {
            View row = guideList.getChildAt(i);
            if (row.isFocusable() && row.requestFocus()) return true;
        }
        return false;
    }

    private void syncPlaybackAccess() {
        // Does nothing while paused; onResume calls it again.
        if (!foreground) return;
        // A logout or a change of account or device ends the activity.
        if (!hasSession()) {
            stopAll();
            finish();
            return;
        }
        // While expired, players stop but tile assignments stay, so they can restart once access
        // returns.
        if (bloqueoPorExpiracion) {
            stopAll();
            refreshGuide();
            return;
        }
        String plan = preferences.getPlan().trim();
        // A plan change that newly needs a PIN removes every adult channel from its tile.
        boolean planUpgraded = AdultPinGate.planRequierePin(plan)
                && !AdultPinGate.planRequierePin(sessionPlan);
        sessionPlan = plan;
        for (Screen screen : screens) {
            if (screen.channelIndex < 0) continue;
            Canal channel = catalog.get(screen.channelIndex).channel;
            // A tile keeps a PIN-protected channel only if channelPinGranted was set when the
            // channel was assigned through the gate.
            if (!isAvailable(channel)
                    || (planUpgraded && channel.isAdult())
                    || (!screen.channelPinGranted
                    && preferences.estaProtegidoPorPin(channel.getName()))) {
                clearScreen(screen);
            }
        }
        refreshAudio();
        refreshGuide();
        // playSource clears pending but keeps resolver, so a null resolver means nothing is
        // resolving or playing on that tile. After onPause has stopped everything, this restarts
        // every assigned tile that has not failed. Failed tiles wait for Retry.
        for (Screen screen : screens) {
            if (screen.channelIndex >= 0 && screen.resolver == null
                    && !screen.failed()) {
                startSource(screen, 0, false, null);
            }
        }
    }

    private void showScreenActions(Screen screen) {
        if (!canPlay()) return;
        // An empty tile goes straight to the channel list.
        if (screen.channelIndex < 0) {
            chooseChannel(screen);
            return;
        }
        // Labels and actions are built in step, so the position of a clicked label is the index of
        // its action.
        List<String> labels = new ArrayList<>(5);
        List<Runnable> actions = new ArrayList<>(5);
        if (!screen.failed() && expandedScreen == null) {
            labels.add(getString(R.string.multiview_fullscreen_channel));
            actions.add(() -> expandChannel(screen));
        }
        if (screen.failed()) {
            labels.add(getString(R.string.multiview_retry));
            actions.add(() -> {
                // The status is set to loading before refreshAudio, so the tile no longer counts
                // as failed and can take audio again.
                screen.status = R.string.multiview_loading;
                refreshAudio();
                startSource(screen, 0, false, null);
            });
        } else if (audioScreen != screen) {
            labels.add(getString(R.string.multiview_listen));
            actions.add(() -> setAudioScreen(screen));
        }
        labels.add(getString(R.string.multiview_replace));
        actions.add(() -> chooseChannel(screen));
        labels.add(getString(R.string.multiview_remove));
        actions.add(() -> {
            clearScreen(screen);
            refreshAudio();
            refreshGuide();
        });
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(channelDisplayName(catalog.get(screen.channelIndex)))
                .setItems(labels.toArray(new String[0]), (dialogInterface, which) ->
                        actions.get(which).run())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    private void chooseChannel(Screen screen) {
        List<Integer> indices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        long now = SystemClock.elapsedRealtime();
        for (int i = 0; i < catalog.size(); i++) {
            ChannelOption option = catalog.get(i);
            Canal channel = option.channel;
            if (!isSelectable(option, now)) continue;
            Screen active = selectedScreen(channel);
            // The TV catalog hides channels already shown on a tile; the event catalog lists them
            // with their tile number and disables them through isEnabled below.
            if (active != null && !fromEvents) continue;
            String label = channelDisplayName(option);
            if (active != null) {
                label = getString(R.string.multiview_channel_on_screen,
                        label, active.index + 1);
            } else if (AdultPinGate.isChannelLocked(this, channel)) {
                label = getString(R.string.multiview_protected_channel, label);
            }
            indices.add(i);
            labels.add(label);
        }
        if (indices.isEmpty()) {
            Toast.makeText(this, fromEvents ? R.string.multiview_no_event_channels
                    : R.string.multiview_no_channels, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                androidx.appcompat.R.layout.select_dialog_item_material,
                android.R.id.text1, labels) {
            @Override
            public boolean areAllItemsEnabled() {
                // Returning false in event mode makes the list ask isEnabled for each row.
                return !fromEvents;
            }

            @Override
            public boolean isEnabled(int position) {
                // Rows whose channel is already on a tile cannot be picked.
                return selectedScreen(catalog.get(indices.get(position)).channel) == null;
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(fromEvents ? R.string.multiview_select_event_channel
                        : R.string.multiview_select_channel)
                .setAdapter(adapter, (dialogInterface, which) ->
                        assignChannel(screen, indices.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
        // Fast scroll is turned on after show(), on touch devices only.
        if (!tv) dialog.getListView().setFastScrollEnabled(true);
    }

    private void showGuideScreenPicker(int optionIndex) {
        ChannelOption option = catalog.get(optionIndex);
        if (!canPlay() || !isSelectable(option, SystemClock.elapsedRealtime())) return;
        Screen active = selectedScreen(option.channel);
        // If the channel is already on a tile, that tile gets focus instead of opening a picker.
        if (active != null) {
            active.card.requestFocusFromTouch();
            return;
        }
        String[] labels = new String[SCREEN_COUNT];
        for (Screen screen : screens) {
            String label = getString(R.string.multiview_screen, screen.index + 1);
            // Tiles that already hold a channel are labelled with it; picking one replaces that
            // channel.
            labels[screen.index] = screen.channelIndex < 0 ? label
                    : getString(R.string.multiview_guide_occupied_screen,
                    label, channelTitle(catalog.get(screen.channelIndex)));
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.multiview_guide_choose_screen)
                .setItems(labels, (dialogInterface, which) ->
                        assignChannel(screens[which], optionIndex))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    private boolean isSelectable(ChannelOption option, long now) {
        // Only the end time is checked, so events that have not started can be assigned as well.
        return now < option.endsAt && isAvailable(option.channel);
    }

    private void assignChannel(Screen screen, int optionIndex) {
        ChannelOption option = catalog.get(optionIndex);
        Canal channel = option.channel;
        // The same checks are repeated inside the callback, so a state change between this call
        // and the moment the gate runs the callback cannot assign a stale choice.
        if (!canPlay() || !isSelectable(option, SystemClock.elapsedRealtime())
                || selectedScreen(channel) != null) return;
        AdultPinGate.gate(this, channel, () -> {
            if (!canPlay() || !isSelectable(option, SystemClock.elapsedRealtime())
                    || selectedScreen(channel) != null) return;
            screen.channelIndex = optionIndex;
            // Records whether the channel was PIN-protected when the gate let it through, so
            // syncPlaybackAccess keeps it on the tile.
            screen.channelPinGranted = preferences.estaProtegidoPorPin(channel.getName());
            screen.status = R.string.multiview_loading;
            refreshAudio();
            refreshGuide();
            startSource(screen, 0, false, null);
            if (tv) screen.card.requestFocus();
        });
    }

    private Screen selectedScreen(Canal channel) {
        for (Screen screen : screens) {
            // Compares Canal by reference.
            if (screen.channelIndex >= 0 && catalog.get(screen.channelIndex).channel == channel) {
                return screen;
            }
        }
        return null;
    }

    private void startSource(Screen screen, int startIndex, boolean afterLogin, String forcedUrl) {
        // Bumping the generation first makes every callback from the earlier attempt a no-op.
        stopScreen(screen);
        if (!canPlay() || screen.channelIndex < 0) return;
        List<StreamInfo> streams = catalog.get(screen.channelIndex).channel.getStreams();
        // Only a fresh start resets the flag. Fallbacks keep it, so the final error can say that a
        // saver-quality limit ruled streams out.
        if (startIndex == 0 && !afterLogin) screen.sawIncompatibleQuality = false;
        int index = startIndex;
        while (streams != null && index < streams.size() && streams.get(index) == null) index++;
        if (streams == null || index >= streams.size()) {
            // Once every stream has been tried, the tile fails; the message depends on whether any
            // stream was rejected for incompatible quality.
            failScreen(screen, screen.sawIncompatibleQuality
                    ? R.string.multiview_no_saver_quality : R.string.multiview_playback_error);
            return;
        }
        YouPlayBackgroundPlayback.yieldToChannelPlayer(this);
        screen.status = R.string.multiview_loading;
        renderScreen(screen);
        // Captured so the posted results below can tell whether this attempt is still current.
        long generation = screen.generation;
        int sourceIndex = index;
        StreamInfo stream = streams.get(index);
        MultiviewSourceResolver resolver = new MultiviewSourceResolver(
                getApplicationContext(), sessionEmail, sessionDevice);
        screen.resolver = resolver;
        // Cancellation in stopScreen interrupts this task; any result it still posts fails
        // isCurrent because the generation has moved on.
        screen.pending = resolverPool.submit(() -> {
            try {
                MultiviewSourceResolver.Source source =
                        resolver.resolve(stream, forcedUrl);
                main.post(() -> {
                    if (isCurrent(screen, generation)) {
                        playSource(screen, source, sourceIndex, afterLogin, generation);
                    }
                });
            } catch (ClearKeyProvider.InvalidClearKeyException e) {
                main.post(() -> {
                    if (!isCurrent(screen, generation)) return;
                    failScreen(screen, R.string.multiview_playback_error);
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastLicenseCheck >= 30_000L) {
                        lastLicenseCheck = now;
                        verificarFecha();
                    }
                });
            } catch (Exception e) {
                // An HTTP status can trigger the auth retry in tryAnotherSource; any other
                // exception passes -1 and moves on to the next stream.
                int status = e instanceof MultiviewSourceResolver.HttpFailure
                        ? ((MultiviewSourceResolver.HttpFailure) e).statusCode : -1;
                main.post(() -> {
                    if (isCurrent(screen, generation)) {
                        tryAnotherSource(screen, sourceIndex, afterLogin, status, null);
                    }
                });
            }
        });
    }

    private void playSource(Screen screen, MultiviewSourceResolver.Source source,
                            int index, boolean afterLogin, long generation) {
        // The resolver reference is kept; syncPlaybackAccess relies on a non-null resolver to skip
        // tiles that are playing.
        screen.pending = null;
        DefaultPlayerOrchestrator player = new DefaultPlayerOrchestrator(this,
                screen.playerView,
                DefaultPlayerOrchestrator.createMultiviewTrackSelector(this),
                source.dataSourceFactory,
                responseCode -> main.post(() -> {
                    if (isCurrent(screen, generation)) {
                        tryAnotherSource(screen, index, afterLogin, responseCode, source.url);
                    }
                }));
        screen.player = player;
        // A tile is audible only if it is the audio tile when its player is created; later changes
        // go through setAudioScreen. The second callback marks the stream as incompatible quality
        // and moves to the next one.
        player.enableMultiview(screen == audioScreen, () -> main.post(() -> {
            if (!isCurrent(screen, generation)) return;
            screen.sawIncompatibleQuality = true;
            startSource(screen, index + 1, false, null);
        }));
        player.prepareAndPlay(source.url, source.drm);
        Player exoPlayer = screen.playerView.getPlayer();
        if (exoPlayer != null) {
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    if (!isCurrent(screen, generation)) return;
                    // Status 0 hides the status label now that a frame has been rendered.
                    screen.status = 0;
                    renderScreen(screen);
                }
            });
        }
        // Cleared by stopScreen once no tile has a player left.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Auth-style failures retry the same stream once with the failing URL; anything else moves on.
    private void tryAnotherSource(Screen screen, int index, boolean afterLogin,
                                  int status, String url) {
        // For example, stream 2 answers 403: it is retried once with afterLogin set and the
        // failing URL, and a second failure moves on to stream 3 with afterLogin cleared.
        if (!afterLogin && (status == 401 || status == 403 || status == 409)) {
            startSource(screen, index, true, url);
        } else {
            startSource(screen, index + 1, false, null);
        }
    }

    private boolean isCurrent(Screen screen, long generation) {
        // Also false after onPause or expiry, so late results never start players in the
        // background.
        return screen.generation == generation && canPlay();
    }

    private void failScreen(Screen screen, int statusRes) {
        // failed() is now true, so refreshAudio moves audio to another tile and renders every
        // card.
        stopScreen(screen);
        screen.status = statusRes;
        refreshAudio();
    }

    private void clearScreen(Screen screen) {
        stopScreen(screen);
        screen.channelIndex = -1;
        screen.channelPinGranted = false;
        // Callers must call refreshAudio themselves, since clearing does not render the card.
        screen.status = R.string.multiview_add;
        // Clearing the expanded tile also leaves the expansion.
        if (screen == expandedScreen) exitFullscreen();
    }

    private void stopAll() {
        // Null entries are possible if onPause or onDestroy runs before onCreate has built all
        // four tiles.
        for (Screen screen : screens) if (screen != null) stopScreen(screen);
    }

    private void stopScreen(Screen screen) {
        screen.generation++;
        if (screen.pending != null) {
            screen.pending.cancel(true);
            screen.pending = null;
        }
        if (screen.resolver != null) {
            screen.resolver.cancel();
            screen.resolver = null;
        }
        if (screen.player != null) {
            screen.player.release();
            screen.player = null;
        }
        // The keep-screen-on flag stays while any other tile still has a player.
        for (Screen running : screens) {
            if (running != null && running.player != null) return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void refreshAudio() {
        // While a tile is expanded, only that tile may be audible; if it cannot play, all tiles
        // stay silent.
        if (expandedScreen != null) {
            setAudioScreen(expandedScreen.canHaveAudio() ? expandedScreen : null);
            return;
        }
        // The current audio tile keeps audio while it can; otherwise the first eligible tile in
        // index order takes it. For example, if audio was on tile 1 when it failed and tile 0 is
        // empty, tile 2 takes it.
        Screen next = audioScreen != null && audioScreen.canHaveAudio()
                ? audioScreen : null;
        if (next == null) {
            for (Screen screen : screens) {
                if (screen.canHaveAudio()) {
                    next = screen;
                    break;
                }
            }
        }
        setAudioScreen(next);
    }

    /**
     * Moves the audible flag between players. A tile whose player does not exist yet gets it later
     * from enableMultiview in playSource. Every card is rendered again because the audio label and
     * the selected state depend on this choice.
     */
    private void setAudioScreen(Screen screen) {
        if (audioScreen != screen) {
            if (audioScreen != null && audioScreen.player != null) {
                audioScreen.player.setMultiviewAudible(false);
            }
            audioScreen = screen;
            if (audioScreen != null && audioScreen.player != null) {
                audioScreen.player.setMultiviewAudible(true);
            }
        }
        for (Screen item : screens) renderScreen(item);
    }

    private String channelDisplayName(ChannelOption option) {
        String channel = option.channel.getName();
        // Combines event and channel for dialogs and descriptions, while channelTitle below shows
        // only one of them on the tile.
        return option.eventTitle == null ? channel
                : getString(R.string.multiview_event_and_channel, option.eventTitle, channel);
    }

    private static String channelTitle(ChannelOption option) {
        return option.eventTitle != null
                ? option.eventTitle
                : option.channel.getName();
    }

    private void renderScreen(Screen screen) {
        ChannelOption option = screen.channelIndex < 0
                ? null : catalog.get(screen.channelIndex);
        Canal channel = option == null ? null : option.channel;
        String eventTitle = option == null ? null : option.eventTitle;
        String channelName = option == null
                ? getString(R.string.multiview_screen, screen.index + 1)
                : channelTitle(option);
        boolean active = channel != null && screen == audioScreen;
        // An empty tile always shows the add prompt, whatever status it last had.
        int status = channel == null ? R.string.multiview_add : screen.status;
        screen.channelLabel.setText(channelName);
        screen.eventChannelLabel.setVisibility(eventTitle == null ? View.GONE : View.VISIBLE);
        screen.eventChannelLabel.setText(eventTitle == null ? null : channel.getName());
        screen.statusLabel.setVisibility(status == 0 ? View.GONE : View.VISIBLE);
        if (status != 0) screen.statusLabel.setText(status);
        int audioRes = active ? R.string.multiview_audio_on : R.string.multiview_audio_off;
        // The audio label shows only on the audio tile and only while it has not failed.
        boolean audible = active && !screen.failed();
        screen.audioLabel.setVisibility(audible ? View.VISIBLE : View.GONE);
        if (audible) {
            // Compact tiles keep the icon and drop the text.
            screen.audioLabel.setText(compactGuideTiles ? null : getString(audioRes));
            screen.audioLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_multiview_audio_on, 0, 0, 0);
        }
        screen.card.setSelected(active);
        // For an empty tile, the description is the tile name plus the select-channel prompt.
        // Otherwise it combines the channel, the audio state or current status, and the replace
        // action.
        screen.card.setContentDescription(channel == null
                ? channelName + ". " + getString(R.string.multiview_select_channel)
                : getString(R.string.multiview_screen_description,
                channelDisplayName(option),
                getString(status == 0 ? audioRes : status),
                getString(R.string.multiview_replace)));
    }

    static final class Screen {
        final int index;
        final FrameLayout card;
        final View footer;
        final StyledPlayerView playerView;
        final TextView channelLabel;
        final TextView eventChannelLabel;
        final TextView audioLabel;
        final TextView statusLabel;
        final GridLayout.LayoutParams mosaicLayout;
        /**
         * -1 means the tile is empty; otherwise this is an index into catalog.
         */
        int channelIndex = -1;
        /**
         * A string resource shown on the tile; 0 means playing with no label. The two error values
         * make failed() true.
         */
        int status = R.string.multiview_loading;
        /**
         * Bumped by every stopScreen; posted callbacks act only when they carry the current value.
         */
        long generation;
        /**
         * The resolver task, cleared once the source has been resolved.
         */
        Future<?> pending;
        MultiviewSourceResolver resolver;
        DefaultPlayerOrchestrator player;
        boolean sawIncompatibleQuality;
        boolean channelPinGranted;

        Screen(int index, FrameLayout card, GridLayout.LayoutParams mosaicLayout) {
            this.index = index;
            this.card = card;
            this.mosaicLayout = mosaicLayout;
            this.footer = card.findViewById(R.id.multiview_screen_footer);
            this.playerView = card.findViewById(R.id.multiview_player);
            this.channelLabel = card.findViewById(R.id.multiview_channel);
            this.eventChannelLabel = card.findViewById(R.id.multiview_event_channel);
            this.audioLabel = card.findViewById(R.id.multiview_audio);
            this.statusLabel = card.findViewById(R.id.multiview_status);
        }

        boolean failed() {
            return status == R.string.multiview_no_saver_quality
                    || status == R.string.multiview_playback_error;
        }

        boolean canHaveAudio() {
            return channelIndex >= 0 && !failed();
        }
    }

    public static final class ChannelOption {
        public final Canal channel;
        final String eventTitle;
        final String tvCategory;
        final long startsAt;
        final long endsAt;

        /**
         * Both times are Long.MAX_VALUE, so isLive is always false for TV options while
         * isSelectable is always true.
         */
        static ChannelOption forTv(Canal channel, String category) {
            return new ChannelOption(channel, null, category,
                    Long.MAX_VALUE, Long.MAX_VALUE);
        }

        public ChannelOption(Canal channel, String eventTitle,
                             long startsAt, long endsAt) {
            this(channel, eventTitle, null, startsAt, endsAt);
        }

        private ChannelOption(Canal channel, String eventTitle,
                              String tvCategory, long startsAt, long endsAt) {
            this.channel = channel;
            // Titles are trimmed, and a blank title becomes null, the same as no title.
            String title = eventTitle == null ? "" : eventTitle.trim();
            this.eventTitle = title.isEmpty() ? null : title;
            this.tvCategory = tvCategory;
            this.startsAt = startsAt;
            this.endsAt = endsAt;
        }

        boolean isLive(long now) {
            // Start is inclusive and end exclusive: with startsAt 100 and endsAt 200, now = 200 is
            // no longer live.
            return startsAt <= now && now < endsAt;
        }
    }

    private static final class Catalog {
        final List<ChannelOption> options;
        final List<ChannelOption> initialOptions;
        final boolean fromEvents;

        Catalog(List<ChannelOption> options, List<ChannelOption> initialOptions,
                boolean fromEvents) {
            // The lists are copied, so later changes to the caller's lists do not reach the
            // activity; the ChannelOption objects are shared.
            this.options = new ArrayList<>(options);
            this.initialOptions = new ArrayList<>(initialOptions);
            this.fromEvents = fromEvents;
        }
    }
}
