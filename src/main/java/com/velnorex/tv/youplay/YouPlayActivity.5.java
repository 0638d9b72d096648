package com.velnorex.tv.youplay;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.velnorex.tv.R;
import com.velnorex.tv.Verificaciones;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

public final class YouPlayActivity extends Verificaciones {

    /**
     * The current screen. refreshCurrentFeed and onResume branch on it.
     */
    public enum Mode { HOME, SEARCH, CHANNEL, WATCH_LATER, PLAYLIST_LIBRARY, LOCAL_PLAYLIST }
    private Mode mode = Mode.HOME;

    // UI
    private View btnSearch;
    private EditText etSearch;
    private HorizontalScrollView chipsScroll;
    private TextView tvHeaderTitle;

    private View continueCard;
    private TextView continueTitle;
    private TextView continueSubtitle;
    private ImageView continueThumb;
    private ImageView continuePlayBtn;
    private View continueBody;
    private View continueDismiss;

    private View watchLaterEntry;
    private TextView watchLaterSubtitle;

    private View playlistsEntry;

    private AppBarLayout appBarLayout;

    private YouPlayImmersiveChrome.Controller immersiveChrome;

    private YouPlayAdapter adapter;
    private YouPlayHomeAdapter homeAdapter;
    private RecyclerView recyclerVideos;

    private YouPlayChannelInfo channelInfo;
    private YouPlaySearchInfo searchInfo;
    private String currentChannelHandle;
    private String currentLocalPlaylistId;
    private String currentQuery;

    private AnimatorSet liveRingAnimator;
    private Runnable pendingLiveSearch;
    private SearchShimmerDrawable searchShimmer;
    private boolean suppressActivePlaybackResume;
    /**
     * Bound to the main looper, so debounced searches run on the UI thread.
     */
    private final Handler searchDebounce = new Handler(Looper.getMainLooper());
    /**
     * Records whether the loaded home categories are the kids variant, so a profile switch can
     * trigger a reload.
     */
    private boolean homeCategoriesAreKidsMode = false;

    private void setupSearch() {
        // Búsqueda en vivo con debounce mientras se escribe; el botón puede
        // abrir una hoja de búsqueda.
        if (etSearch != null) {
            etSearch.setOnEditorActionListener((v, actionId, event) -> {
                // Only the key-down Enter counts, so one key press runs one search. The key-up
                // falls through and returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    triggerSearch(etSearch.getText().toString());
                    // Returning true consumes the action so the IME does not also apply its
                    // default.
                    return true;
                }
                return false;
            });
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    // Live search runs only while the field has focus, so setText from code on an
                    // unfocused field does not queue a search.
                    if (etSearch.hasFocus()) {
                        scheduleLiveSearch(s != null ? s.toString() : "");
                    }
                }
            });
        }

        // Botón buscar → si el EditText no es visible en el header, abre la
        // hoja de búsqueda; si sí, ejecuta la búsqueda actual.
        if (btnSearch != null) {
            btnSearch.setOnClickListener(v -> {
                // With no inline field, the button always opens the sheet.
                if (etSearch == null) {
                    showSearchSheet();
                    return;
                }
                if (etSearch.getVisibility() != View.VISIBLE) {
                    showSearchSheet();
                    return;
                }
                String q = etSearch.getText().toString();
                // A blank query moves focus to the field instead of searching.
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
     * Hides the inline search field below 480dp width, leaving only the button, which then opens
     * the sheet.
     */
    private void applySearchAdaptiveLayout() {
        if (etSearch == null) return;
        try {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            // Converts pixels to dp. A 1080px width at density 2.625 gives 411dp, which is under
            // 480, so the field is hidden.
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
                    // A blank query keeps the sheet open but still consumes the action.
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

            // Focus and the keyboard are requested after the dialog is shown, once the input
            // belongs to a visible window.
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
        // Width in dp can change on rotation or resize, so the field's visibility is decided
        // again.
        applySearchAdaptiveLayout();
    }

    private void showHome() {
        mode = Mode.HOME;
        // A queued live search is cancelled so it cannot fire after returning home and switch the
        // screen back to results.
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
        // The home feed is fetched only when it is empty or was loaded for the other profile kind,
        // not every time home is shown.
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
        // Single-element arrays let the anonymous listener keep mutable gesture state in captured
        // final locals.
        final float[] downY = {-1f};
        final boolean[] armed = {false};
        // The pull distance is 90dp in pixels; at density 2.0 that is 180px of downward drag.
        final float pullThresholdPx = getResources().getDisplayMetrics().density * 90f;
        recyclerVideos.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY[0] = e.getY();
                        // Solo armamos el pull si estamos scrolleados al top.
                        armed[0] = !rv.canScrollVertically(-1);
                        // Every branch returns false, so the recycler keeps its own scrolling and
                        // this listener only observes touches.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (armed[0] && downY[0] >= 0f) {
                            float deltaDown = e.getY() - downY[0];
                            // The top is checked again on move. Firing disarms the gesture, so one
                            // drag gives at most one refresh until the next ACTION_DOWN.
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
                        // The query is copied to q before currentQuery is set to null, so
                        // triggerSearch still receives it.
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
            // The toast appears for every branch, including the ones that fall back to home.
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
        // The suppress flag applies to one resume only and is reset here, so later resumes may
        // reopen active playback again.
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
        // The browse anchor is restored only on the resume that followed a suppressed playback
        // reopen.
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
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        if (intent.getBooleanExtra("youplay.suppress_active_playback", false)) {
            // The extra is removed so the same intent, read again later through getIntent, does
            // not re-arm suppression.
            intent.removeExtra("youplay.suppress_active_playback");
            suppressActivePlaybackResume = true;
            return;
        }
        // Only the first matching extra is handled, in this priority: cast play, video id,
        // category, channel handle, query.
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
     * Updates the profile chip and, on HOME, the title and category set to match the active
     * profile. Any failure leaves the chip as it was.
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
            // With no active profile this is false, so home falls back to the non-kids categories
            // if kids ones were loaded.
            boolean kidsActive = active != null && active.isKids();
            if (mode == Mode.HOME && homeCategoriesAreKidsMode != kidsActive) {
                reloadHomeFeedCategories(kidsActive);
            }
        } catch (Throwable ignored) {}
    }

    @Override protected void onStop() {
        // Cancelled on stop so a queued live search cannot run while the activity is not visible.
        if (pendingLiveSearch != null) {
            searchDebounce.removeCallbacks(pendingLiveSearch);
            pendingLiveSearch = null;
        }
        // Paired with start() in onResume.
        if (searchShimmer != null)
            searchShimmer.stop();
        super.onStop();
    }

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
            // The focus chain is rebuilt after each visibility change so TV focus skips the hidden
            // card.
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
            // -1 means no stored position. The time is appended only for positive values.
            long resumeAt = -1L;
            try { resumeAt = VideoResumeStore.get(this).getPosition(session.videoId); }
            catch (Throwable ignored) {}
            if (resumeAt > 0) {
                // With both a context title and a position, the subtitle reads "<title>  ·  Desde
                // <time>".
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
            // The session is reloaded at tap time because the one rendered earlier may have been
            // cleared or replaced since.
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
            // The browse position is captured before the player starts so it can be restored after
            // returning.
            captureBrowseAnchorBeforePlayer(null);
            YouPlayPlayerActivity.launch(this, s.items, s.index, s.contextTitle);
        };
        if (continueBody != null) continueBody.setOnClickListener(playListener);
        if (continuePlayBtn != null) continuePlayBtn.setOnClickListener(playListener);
        // Un click en cualquier zona de la card también reanuda.
        continueCard.setOnClickListener(playListener);

        if (continueDismiss != null) {
            continueDismiss.setOnClickListener(v -> {
                // The card is hidden even if clearing the store fails.
                try { YouPlaySessionStore.get(this).clear(); } catch (Throwable ignored) {}
                continueCard.setVisibility(View.GONE);
            });
        }
        wireContinueCardTvFocus();
    }

    private void refreshWatchLaterEntry() {
        if (watchLaterEntry == null) return;
        int count = 0;
        try {
            count = YouPlayWatchLaterStore.get(this).count();
        } catch (Throwable ignored) {
        }
        // A failed count read leaves 0, which hides the entry.
        if (count <= 0) {
            watchLaterEntry.setVisibility(View.GONE);
            refreshHomeTvFocusChain();
            return;
        }
        watchLaterEntry.setVisibility(View.VISIBLE);
        if (watchLaterSubtitle != null) {
            // Singular text for exactly one saved video, plural otherwise.
            watchLaterSubtitle.setText(count == 1 ? "1 video guardado" : (count + " videos guardados"));
        }
        refreshHomeTvFocusChain();
    }

    /**
     * Shows the saved videos as a grid with the home entries hidden. All browse state is cleared
     * first, so a later refresh reloads this list.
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
            // An empty list is submitted so items from the previous mode are not left on screen
            // behind the empty state.
            if (adapter != null) adapter.submitList(new ArrayList<>());
            return;
        }
        hideEmptyState();
        if (adapter != null) adapter.submitList(saved);
        configureRecyclerTvFocusBehavior();
        // The list starts at the top and the app bar is expanded without animation, whatever the
        // previous mode's scroll was.
        if (recyclerVideos != null) recyclerVideos.scrollToPosition(0);
        if (appBarLayout != null) appBarLayout.setExpanded(true, false);
    }

}
