package com.velnorex.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnorex.tv.auth.AuthRecoveryContext;
import com.velnorex.tv.auth.AuthRecoveryGuard;
import com.velnorex.tv.auth.AuthRecoveryManager;
import com.velnorex.tv.auth.strategy.CookieUrlRefreshStrategy;
import com.velnorex.tv.auth.strategy.UriReplayRefreshStrategy;
import com.velnorex.tv.core.AdultPinGate;
import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.core.HttpClients;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.drm.ClearKeyProvider;
import com.velnorex.tv.net.CookieStoreImpl;
import com.velnorex.tv.net.FailFastInterceptor;
import com.velnorex.tv.player.DefaultPlayerOrchestrator;
import com.velnorex.tv.player.ShakaPlayer;
import com.velnorex.tv.playlist.PlaylistController;
import com.velnorex.tv.playlist.PlaylistInfo;
import com.velnorex.tv.playlist.PlaylistItem;
import com.velnorex.tv.playlist.PlaylistResolver;
import com.velnorex.tv.playlist.PlaylistUrlDetector;
import com.velnorex.tv.resolve.DefaultUrlResolver;
import com.velnorex.tv.resolve.PortalResolver;
import com.velnorex.tv.resolve.PortalStream;
import com.velnorex.tv.resolve.PortalUrlDetector;
import com.velnorex.tv.resolve.RedirectCache;
import com.velnorex.tv.runtime.FeatureFlags;
import com.velnorex.tv.session.SessionProvider;
import com.velnorex.tv.session.jwt.JwtSessionStore;
import com.velnorex.tv.transport.HttpClientFactory;
import com.velnorex.tv.transport.HttpClientRole;
import com.velnorex.tv.transport.HttpClientStranglerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;

/**
 * Reproduce un canal: prueba sus streams en orden (headers y ClearKey de cada uno) y pasa al
 * siguiente cuando uno falla. Zapping por números y por el overlay de canales; overlay de
 * pistas. Devuelve a MainActivity el canal en el que quedó (RETURN_CANAL_ID / _INDEX /
 * RETURN_CATEGORIA_INDEX).
 */
public class PlayerActivity extends Verificaciones {

    private static final long NUMBER_COMMIT_MS = 1_500L;
    private static final long ZAPPING_INFO_MS = 3_000L;
    /** Entre dos recuperaciones de auth del mismo stream: un solo reintento por stream. */
    private static final long AUTH_COOLDOWN_MS = 30_000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final PlaylistController playlist = new PlaylistController();
    private final StringBuilder typedNumber = new StringBuilder();
    private final Runnable commitNumber = this::commitTypedNumber;
    private final Runnable hideZapping = () -> setVisible(R.id.zapping_channel_overlay, false);

    private StyledPlayerView playerView;
    private RecyclerView overlayList;
    private ViewGroup tracksList;

    private List<StreamInfo> streams;
    private List<Canal> canales;
    private List<Categoria> categorias;
    private String canalListToken;
    private String categoriasToken;
    private int canalIndex = -1;
    private int categoriaIndex = -1;
    private String channelName;
    private String channelIcon;
    private int streamIndex;
    /** Cada arranque de stream lo incrementa: los callbacks de un intento viejo se descartan. */
    private long generation;
    private long lastLicenseCheck = -30_000L;

    private DefaultPlayerOrchestrator orchestrator;
    private DefaultTrackSelector trackSelector;
    private ShakaPlayer webPlayer;

    private OkHttpClient streamClient;
    private DefaultUrlResolver urlResolver;
    private PortalResolver portalResolver;
    private PlaylistResolver playlistResolver;
    private AuthRecoveryManager authRecovery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent in = getIntent();
        streams = readStreams(in);
        streamIndex = Math.max(0, in.getIntExtra("CURRENT_INDEX", 0));
        channelName = in.getStringExtra("CHANNEL_NAME");
        channelIcon = in.getStringExtra("CHANNEL_ICON");
        // Las listas viajan por ChannelStore; peek para sobrevivir a una recreación, se
        // liberan en onDestroy al terminar.
        canalListToken = in.getStringExtra("CANAL_LIST_TOKEN");
        categoriasToken = in.getStringExtra("CATEGORIAS_TOKEN");
        canales = peek(canalListToken);
        categorias = peek(categoriasToken);
        if (canales != null && !canales.isEmpty()) {
            canalIndex = Math.min(Math.max(0, in.getIntExtra("CANAL_INDEX", 0)), canales.size() - 1);
            categoriaIndex = in.getIntExtra("CATEGORIA_INDEX", -1);
        } else {
            canales = null;
        }

        setContentView(TvDetection.isTvMode(this) ? R.layout.activity_play_tv
                : canales == null ? R.layout.activity_player_min : R.layout.activity_play);
        playerView = findViewById(R.id.player_view);
        overlayList = findViewById(R.id.recycler_channels);
        tracksList = findViewById(R.id.overlay_tracks);
        if (overlayList != null) overlayList.setLayoutManager(new LinearLayoutManager(this));
        // El botón de canales acompaña al controller (que es compartido con YouPlay).
        if (canales != null) playerView.setControllerVisibilityListener(
                (StyledPlayerView.ControllerVisibilityListener) visibility ->
                        setVisible(R.id.btn_player_channel_list, visibility == View.VISIBLE));
        onClick(R.id.button_back, v -> finish());
        onClick(R.id.btn_player_channel_list, v -> showChannelList());
        onClick(R.id.btn_player_settings, v -> showTracks());
        onClick(R.id.overlay_back_btn, v -> showCategories());
        onClick(R.id.error_retry, v -> startStream(0));
        onClick(R.id.error_skip, v -> zapBy(1));
        onClick(R.id.btn_playlist_prev, v -> playlist.retreatToPrev());
        onClick(R.id.btn_playlist_next, v -> playlist.advanceToNext());

        setupTransport();
        playlist.addListener(new PlaylistController.Listener() {
            @Override
            public void onPlaylistLoaded(PlaylistInfo previous, PlaylistInfo next) {
                setVisible(R.id.overlay_playlist_controls, next != null && !next.isEmpty());
            }

            @Override
            public void onPlaylistCleared(PlaylistInfo previous) {
                setVisible(R.id.overlay_playlist_controls, false);
            }

            @Override
            public void onPlaylistFinished(PlaylistInfo finished) {
                startStream(streamIndex + 1);
            }

            @Override
            public void onItemSelected(int previousIndex, int newIndex, PlaylistItem next) {
                if (next == null || !next.isPlayable()) {
                    playlist.advanceToNext();
                    return;
                }
                setText(R.id.tv_playlist_now_title, next.getTitle());
                resolveAndPlay(streamIndex, next.getUrl(), null, null);
            }
        });

        // La respuesta de fecha.php: con la cuenta vencida se detiene y libera el reproductor.
        addExpStatusListener(expired -> {
            if (bloqueoPorExpiracion) stopPlayback();
        });
        showChannelInfo();
        updateResult();
        startStream(streamIndex);
    }

    /**
     * Transporte del reproductor: cookie jar compartido por los streams y la recuperación de
     * auth; cada cliente pasa por el strangler (factory o legacy según los flags).
     */
    private void setupTransport() {
        CookieStoreImpl cookieJar = new CookieStoreImpl(this);
        HttpClientStranglerAdapter transport = new HttpClientStranglerAdapter(
                HttpClientFactory.builder()
                        .sessionProvider(new SessionProvider(new JwtSessionStore(this, () -> null)))
                        .cookieJar(cookieJar)
                        .build());
        streamClient = transport.choose(HttpClientRole.APP, HttpClients.newBuilder()
                .cookieJar(cookieJar).addInterceptor(new FailFastInterceptor()).build());
        OkHttpClient baseClient = transport.choose(HttpClientRole.BASE,
                HttpClients.newBuilder().cookieJar(cookieJar).build());
        OkHttpClient cookieClient = transport.choose(HttpClientRole.COOKIE, HttpClients.shared());

        RedirectCache cache = new RedirectCache();
        cache.attachPersistence(getSharedPreferences("redirect_cache", MODE_PRIVATE));
        urlResolver = new DefaultUrlResolver(baseClient, cache, HttpClientFactory.DEFAULT_UA);
        portalResolver = new PortalResolver(baseClient, HttpClientFactory.DEFAULT_UA);
        playlistResolver = new PlaylistResolver(baseClient, AppExecutors::io);
        authRecovery = AuthRecoveryManager.builder()
                .strategies(Arrays.asList(
                        new CookieUrlRefreshStrategy(cookieClient, cookieJar, HttpClientFactory.DEFAULT_UA),
                        new UriReplayRefreshStrategy(baseClient)))
                .cookieStore(cookieJar)
                .guard(new AuthRecoveryGuard(AUTH_COOLDOWN_MS))
                .ioExecutor(AppExecutors::io)
                .mainThreadDispatcher(main::post)
                .build();
    }

    private List<StreamInfo> readStreams(Intent in) {
        String json = in.getStringExtra("STREAM_LIST_JSON");
        if (json != null) {
            try {
                return gson.fromJson(json, new TypeToken<List<StreamInfo>>() {}.getType());
            } catch (RuntimeException ignored) {
            }
        }
        Serializable list = in.getSerializableExtra("STREAM_LIST");
        //noinspection unchecked
        return list instanceof List ? (List<StreamInfo>) list : null;
    }

    private static <T> T peek(String token) {
        try {
            return token == null ? null : ChannelStore.peek(UUID.fromString(token));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ───────────────────────── Reproducción ─────────────────────────

    /** Arranca el stream {@code index} del canal actual (saltea nulos); sin más streams, error. */
    private void startStream(int index) {
        stopPlayback();
        playlist.clear();
        setVisible(R.id.error_overlay, false);
        while (streams != null && index < streams.size() && streams.get(index) == null) index++;
        if (streams == null || index >= streams.size()) {
            showError("No se pudo reproducir el canal.");
            return;
        }
        streamIndex = index;
        StreamInfo stream = streams.get(index);
        if (PlaylistUrlDetector.isPlaylistUrl(stream.getUrl())) {
            long gen = generation;
            playlistResolver.resolveAsync(stream.getUrl(), result -> main.post(() -> {
                if (gen != generation) return;
                if (!result.isSuccess()) {
                    startStream(streamIndex + 1);
                    return;
                }
                playlist.load(result.playlist);
                playlist.advanceToNext();
            }));
            return;
        }
        resolveAndPlay(index, stream.getUrl(), stream.getHeaders(), stream);
    }

    /** Resuelve la URL (portal o redirect) fuera del main thread y la reproduce. */
    private void resolveAndPlay(int index, String seedUrl, String rawHeaders, StreamInfo stream) {
        stopPlayback();
        // Cuenta bloqueada por expiración: nada vuelve a arrancar (onRestart, zapping, reintento).
        if (bloqueoPorExpiracion) return;
        long gen = generation;
        setVisible(R.id.progress_bar, true);
        AppExecutors.io(() -> {
            try {
                Map<String, String> headers = MultiviewSourceResolver.parseHeaders(rawHeaders);
                String url;
                if (FeatureFlags.safeGet(FeatureFlags.Flag.PORTAL_RESOLVER_ENABLED, true)
                        && PortalUrlDetector.isPortalUrl(seedUrl)) {
                    PortalStream portal = portalResolver.resolve(seedUrl);
                    headers.putAll(portal.headers());
                    url = portal.manifestUrl();
                } else {
                    url = urlResolver.resolve(seedUrl, headers);
                }
                DefaultDrmSessionManager drm = stream == null ? null
                        : ClearKeyProvider.drmSessionManager(stream.getKid(), stream.getKey());
                main.post(() -> {
                    if (gen == generation) play(index, url, headers, drm, stream);
                });
            } catch (ClearKeyProvider.InvalidClearKeyException e) {
                // Igual que un tile de multiview: clave inválida → error y chequeo de licencia.
                main.post(() -> {
                    if (gen != generation) return;
                    showError("No se pudo reproducir el canal.");
                    long now = android.os.SystemClock.elapsedRealtime();
                    if (now - lastLicenseCheck >= 30_000L) {
                        lastLicenseCheck = now;
                        verificarFecha();
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (gen == generation) onStreamFailed(index);
                });
            }
        });
    }

    private void play(int index, String url, Map<String, String> headers,
                      DefaultDrmSessionManager drm, StreamInfo stream) {
        long gen = generation;
        Runnable webFallback = () -> main.post(() -> {
            if (gen == generation) openWebPlayer(index, url, headers, stream);
        });
        trackSelector = new DefaultTrackSelector(this);
        orchestrator = new DefaultPlayerOrchestrator(this, playerView, trackSelector,
                new OkHttpDataSource.Factory(streamClient).setDefaultRequestProperties(headers),
                code -> main.post(() -> {
                    if (gen == generation) onStreamFailed(index);
                }),
                null, webFallback);
        // ClearKey que ExoPlayer no puede abrir en este equipo → reproductor web.
        orchestrator.setDrmErrorListener(code -> webFallback.run(),
                DefaultPlayerOrchestrator::isClearKeyCompatibilityError);
        if (FeatureFlags.safeGet(FeatureFlags.Flag.AUTH_RECOVERY_ENABLED, true)) {
            Canal canal = currentCanal();
            authRecovery.updateContext(AuthRecoveryContext.builder()
                    .originalUri(url)
                    .cookieUrl(canal != null ? canal.getCookieUrl() : null)
                    .cookieUrlUserAgent(header(headers, "User-Agent"))
                    .streamCorrelationId(canalIndex + ":" + index)
                    .build());
            DefaultPlayerOrchestrator player = orchestrator;
            orchestrator.setAuthRetryGate(code -> authRecovery.tryRecover(code, () -> {
                if (gen == generation) player.softRetry();
            }));
        }
        orchestrator.prepareAndPlay(url, drm);
        setVisible(R.id.progress_bar, false);
    }

    /** Reproductor web (Shaka) para el stream; si no puede, sigue con el próximo stream. */
    private void openWebPlayer(int index, String url, Map<String, String> headers, StreamInfo stream) {
        stopPlayback();
        long gen = generation;
        JSONObject clearKeys = new JSONObject();
        try {
            if (stream != null && stream.getKid() != null && stream.getKey() != null) {
                clearKeys.put(stream.getKid(), stream.getKey());
            }
        } catch (org.json.JSONException ignored) {
        }
        webPlayer = new ShakaPlayer(playerView,
                () -> main.post(() -> {
                    if (gen == generation) onStreamFailed(index);
                }),
                () -> setVisible(R.id.progress_bar, false));
        webPlayer.open(url, headers, clearKeys);
    }

    private void onStreamFailed(int index) {
        if (playlist.isLoaded()) {
            playlist.advanceToNext();
        } else {
            startStream(index + 1);
        }
    }

    private void stopPlayback() {
        generation++;
        if (orchestrator != null) {
            orchestrator.release();
            orchestrator = null;
        }
        if (webPlayer != null) {
            webPlayer.release();
            webPlayer = null;
        }
    }

    private void showError(String message) {
        stopPlayback();
        setVisible(R.id.progress_bar, false);
        setText(R.id.error_msg, message);
        setVisible(R.id.error_overlay, true);
        View retry = findViewById(R.id.error_retry);
        if (retry != null) retry.requestFocus();
    }

    private static String header(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey())) return e.getValue();
        }
        return null;
    }

    // ───────────────────────── Zapping ─────────────────────────

    private Canal currentCanal() {
        return canales != null && canalIndex >= 0 && canalIndex < canales.size()
                ? canales.get(canalIndex) : null;
    }

    private void zapBy(int delta) {
        if (canales == null) return;
        int size = canales.size();
        zapTo((canalIndex + delta % size + size) % size, -1);
    }

    /** Cambia al canal {@code index} de la lista global, pasando por el PIN si lo pide. */
    private void zapTo(int index, int categoryHint) {
        if (canales == null || index < 0 || index >= canales.size()) return;
        Canal canal = canales.get(index);
        if (canal == null) return;
        AdultPinGate.gate(this, canal, () -> {
            canalIndex = index;
            categoriaIndex = ChannelOverlayPosition.categoryIndex(categorias, canales, index,
                    categoryHint >= 0 ? categoryHint : categoriaIndex);
            streams = canal.getStreams();
            channelName = canal.getName();
            channelIcon = canal.getIcon();
            showChannelInfo();
            updateResult();
            startStream(0);
        });
    }

    private void updateResult() {
        Canal canal = currentCanal();
        if (canal == null) return;
        setResult(RESULT_OK, new Intent()
                .putExtra("RETURN_CANAL_ID", canal.getId())
                .putExtra("RETURN_CANAL_INDEX", canalIndex)
                .putExtra("RETURN_CATEGORIA_INDEX", categoriaIndex));
    }

    private void showChannelInfo() {
        setText(R.id.channel_name, channelName);
        setText(R.id.zapping_channel_name, channelName);
        loadLogo(R.id.channel_logo);
        loadLogo(R.id.zapping_channel_logo);
        setVisible(R.id.zapping_channel_overlay, true);
        main.removeCallbacks(hideZapping);
        main.postDelayed(hideZapping, ZAPPING_INFO_MS);
    }

    private void loadLogo(int id) {
        ImageView logo = findViewById(id);
        if (logo == null) return;
        if (channelIcon == null || channelIcon.isEmpty()) {
            Glide.with(this).clear(logo);
            logo.setImageResource(R.drawable.ic_logo);
        } else {
            Glide.with(this).load(channelIcon).placeholder(R.drawable.ic_logo)
                    .error(R.drawable.ic_logo).into(logo);
        }
    }

    /** Número tecleado: mismo número que muestra ChannelNumberAdapter (id, o posición + 1). */
    private void commitTypedNumber() {
        String typed = typedNumber.toString();
        typedNumber.setLength(0);
        setVisible(R.id.number_pad_indicator, false);
        long number = Long.parseLong(typed);
        for (int i = 0; canales != null && i < canales.size(); i++) {
            Canal c = canales.get(i);
            if (c != null && (c.getId() > 0 ? c.getId() == number : i + 1 == number)) {
                if (i != canalIndex) zapTo(i, -1);
                return;
            }
        }
        Toast.makeText(this, "Canal " + typed + " no disponible", Toast.LENGTH_SHORT).show();
    }

    // ───────────────────────── Overlays ─────────────────────────

    private void showChannelList() {
        if (overlayList == null || canales == null) return;
        if (categorias == null) {
            ChannelNumberAdapter adapter = new ChannelNumberAdapter(canales, (i, c) -> pick(i, -1));
            showChannels("Canales", adapter, canalIndex, false);
        } else if (categoriaIndex >= 0 && categoriaIndex < categorias.size()) {
            showCategory(categoriaIndex);
        } else {
            showCategories();
        }
    }

    private void showCategories() {
        if (categorias == null) return;
        setText(R.id.tv_overlay_title, "Categorías");
        setVisible(R.id.overlay_back_btn, false);
        overlayList.setAdapter(new CategoryNumberAdapter(categorias, (position, categoria) ->
                AdultPinGate.gateCategory(this, categoria, () -> showCategory(position))));
        openOverlay(R.id.channel_list_overlay, Math.max(0, categoriaIndex));
    }

    private void showCategory(int position) {
        Categoria categoria = categorias.get(position);
        List<Canal> lista = categoria == null || categoria.getLista() == null
                ? new ArrayList<>() : categoria.getLista();
        ChannelNumberAdapter adapter = new ChannelNumberAdapter(lista, (i, canal) ->
                pick(ChannelOverlayPosition.globalIndex(categorias, categoria, canal), position));
        int current = ChannelOverlayPosition.indexOfChannel(lista, currentCanal());
        showChannels(categoria == null ? "" : categoria.getName(), adapter, current, true);
    }

    private void showChannels(String title, ChannelNumberAdapter adapter, int current, boolean back) {
        adapter.setProtectedProvider(canal -> AdultPinGate.isChannelLocked(this, canal));
        adapter.setCurrentIndex(current);
        setText(R.id.tv_overlay_title, title);
        setVisible(R.id.overlay_back_btn, back);
        setVisible(R.id.overlay_empty_hint, adapter.getItemCount() == 0);
        overlayList.setAdapter(adapter);
        openOverlay(R.id.channel_list_overlay, Math.max(0, current));
    }

    private void pick(int globalIndex, int category) {
        setVisible(R.id.channel_list_overlay, false);
        if (globalIndex != canalIndex) zapTo(globalIndex, category);
    }

    private void openOverlay(int id, int focusPosition) {
        setVisible(id, true);
        overlayList.scrollToPosition(focusPosition);
        overlayList.post(() -> {
            RecyclerView.ViewHolder row = overlayList.findViewHolderForAdapterPosition(focusPosition);
            if (row != null) row.itemView.requestFocus();
        });
    }

    /** Pistas de video, audio y subtítulos del reproductor activo (ExoPlayer o web). */
    private void showTracks() {
        if (tracksList == null) return;
        tracksList.removeAllViews();
        if (webPlayer != null) {
            String[][] kinds = {{"video", "Video"}, {"audio", "Audio"}, {"text", "Subtítulos"}};
            for (String[] kind : kinds) {
                JSONArray options = webPlayer.getTrackOptions(kind[0]);
                for (int i = 0; options != null && i < options.length(); i++) {
                    JSONObject option = options.optJSONObject(i);
                    int index = i;
                    addTrackRow(kind[1] + ": " + (option == null ? "" : option.optString("label")),
                            option != null && option.optBoolean("selected"),
                            () -> webPlayer.selectTrack(kind[0], index));
                }
            }
        } else if (playerView.getPlayer() != null) {
            DefaultTrackNameProvider names = new DefaultTrackNameProvider(getResources());
            for (Tracks.Group group : playerView.getPlayer().getCurrentTracks().getGroups()) {
                int type = group.getType();
                if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO
                        && type != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSupported(i)) continue;
                    TrackSelectionOverride override =
                            new TrackSelectionOverride(group.getMediaTrackGroup(), i);
                    addTrackRow(names.getTrackName(group.getTrackFormat(i)),
                            group.isTrackSelected(i),
                            () -> trackSelector.setParameters(trackSelector.buildUponParameters()
                                    .setOverrideForType(override)));
                }
            }
        }
        if (tracksList.getChildCount() == 0) {
            Toast.makeText(this, "Sin pistas para elegir", Toast.LENGTH_SHORT).show();
            return;
        }
        setVisible(R.id.overlay_tracks, true);
        tracksList.getChildAt(0).requestFocus();
    }

    private void addTrackRow(String label, boolean selected, Runnable select) {
        TextView row = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.item_track_overlay, tracksList, false);
        row.setText(label);
        row.setActivated(selected);
        row.setOnClickListener(v -> {
            select.run();
            setVisible(R.id.overlay_tracks, false);
        });
        tracksList.addView(row);
    }

    /** Cierra el overlay visible; false si no había ninguno. */
    private boolean hideOverlays() {
        boolean shown = isVisible(R.id.channel_list_overlay) || isVisible(R.id.overlay_tracks);
        setVisible(R.id.channel_list_overlay, false);
        setVisible(R.id.overlay_tracks, false);
        return shown;
    }

    // ───────────────────────── Teclas ─────────────────────────

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        int digit = code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9 ? code - KeyEvent.KEYCODE_0
                : code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9
                ? code - KeyEvent.KEYCODE_NUMPAD_0 : -1;
        if (digit >= 0 && canales != null) {
            if (down && typedNumber.length() < 5) {
                typedNumber.append(digit);
                setText(R.id.number_pad_indicator, typedNumber);
                setVisible(R.id.number_pad_indicator, true);
                main.removeCallbacks(commitNumber);
                main.postDelayed(commitNumber, NUMBER_COMMIT_MS);
            }
            return true;
        }
        boolean overlay = isVisible(R.id.channel_list_overlay) || isVisible(R.id.overlay_tracks);
        if (!overlay && down) {
            switch (code) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    zapBy(1);
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    zapBy(-1);
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    showTracks();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    return playlist.advanceToNext();
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    return playlist.retreatToPrev();
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (canales != null && !playerView.isControllerFullyVisible()) {
                        showChannelList();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (hideOverlays()) return;
        super.onBackPressed();
    }

    // ───────────────────────── Ciclo de vida ─────────────────────────

    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinishing()) stopPlayback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        startStream(streamIndex);
    }

    @Override
    protected void onDestroy() {
        stopPlayback();
        main.removeCallbacksAndMessages(null);
        if (isFinishing()) {
            for (String token : new String[]{canalListToken, categoriasToken}) {
                try {
                    if (token != null) ChannelStore.remove(UUID.fromString(token));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        super.onDestroy();
    }

    // ───────────────────────── Vistas ─────────────────────────

    private void onClick(int id, View.OnClickListener listener) {
        View v = findViewById(id);
        if (v != null) v.setOnClickListener(listener);
    }

    private void setVisible(int id, boolean visible) {
        View v = findViewById(id);
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isVisible(int id) {
        View v = findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private void setText(int id, CharSequence text) {
        TextView v = findViewById(id);
        if (v != null) v.setText(text);
    }
}
