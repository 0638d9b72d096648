/*
 * Runs the app's home screen. It loads a JSON catalog of channel categories over HTTP, puts a
 * virtual favorites row first, drops blocked channels (and, on plan "0", adult content) and hands
 * the result to a CategoryAdapter inside recyclerMain. At startup an update check runs first and
 * its completion starts the first catalog load. Later reloads go through catalogFetchInFlight and
 * catalogReloadQueued, so only one request runs at a time and extra requests are merged into one
 * queued reload. A channel click passes a PIN gate before PlayerActivity starts for a result, and
 * the launch state is kept so focus can return to the channel the player reports. Client notices
 * wait until the first catalog attempt has been drawn, and a network callback fetches again on
 * validation if the last load failed or nothing is shown.
 */
package com.velnorex.tv;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velnorex.tv.core.Activities;
import com.velnorex.tv.core.AdultPinGate;
import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.core.AppUpdateChecker;
import com.velnorex.tv.core.ChannelReporter;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.FocusRailFlag;
import com.velnorex.tv.core.FocusTelemetry;
import com.velnorex.tv.core.ForcedUpdateGate;
import com.velnorex.tv.core.HttpClients;
import com.velnorex.tv.core.PlayPlusHelper;
import com.velnorex.tv.core.RemoteAppRestart;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.core.UiUtils;
import com.velnorex.tv.events.EventsActivity;
import com.velnorex.tv.notifications.ClientNoticeManager;
import com.velnorex.tv.remote.RemoteAutoDetector;
import com.velnorex.tv.remote.RemoteDiscovery;
import com.velnorex.tv.remote.RemoteTvScanner;
import com.velnorex.tv.youplay.YouPlayBackgroundPlayback;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends Verificaciones
        implements OnChannelClickListener, ClientNoticeManager.PresentationHost {

    // Android 13+ le exige al usuario que acepte las notificaciones antes de
    // que se puedan mostrar.
    private static final int REQ_POST_NOTIF = 42424;

    /**
     * Shared HTTP client, used both for the catalog request and by AppUpdateChecker on the io
     * executor.
     */
    private final OkHttpClient client = HttpClients.shared();
    /**
     * Parses the catalog into Categoria lists and serializes the stream list put into the player
     * Intent.
     */
    private final Gson gson = new Gson();
    private static final String URL_LISTA_PLAY = "https://catalogo.example/lista.json";
    /**
     * Name of the virtual favorites row; refrescarCategoriasVirtuales matches it ignoring case and
     * surrounding spaces so it can drop the old row before rebuilding.
     */
    private static final String CAT_MIS_FAVORITOS = "MIS FAVORITOS";

    // Deeplink pendiente (extra play_canal_id)
    private long pendingDeeplinkCanalId = -1;

    // Hasta 3 intentos con 1.5s entre cada uno; al 3° se reporta el error.
    private static final int FETCH_MAX_RETRIES = 3;
    /**
     * Wait between catalog attempts. It is posted on the ui handler, so onDestroy discards a retry
     * that is still waiting.
     */
    private static final long FETCH_RETRY_DELAY_MS = 1500L;
    /**
     * Two Back presses no more than this many milliseconds apart close the task.
     */
    private static final long EXIT_CONFIRM_WINDOW_MS = 2500L;
    /**
     * Zero-based index of the attempt now running; reintentarOReportar reads it to choose between
     * retrying and reporting.
     */
    private int fetchAttempts = 0;

    private RecyclerView recyclerMain;
    /**
     * Full-screen loader shown during catalog fetches and while a channel is launching; it is
     * hidden on success, on final error and on every resume.
     */
    private View loadingOverlay;

    /**
     * Menu chips; any of them may be missing from the layout, so every use is null-checked.
     */
    private LinearLayout btnReset, btnBuscar, btnEventos, btnAjustes, btnPlayplus;
    /** Chip de YouPlay del topbar; null si el layout no lo tiene (el del menú es menu_youplay_layout). */
    private View btnYouplay;
    private TextView tvPlayplus;
    private TextView tvYouplay;

    private PreferencesManager preferencesManager;

    /**
     * Catalog as shown: the favorites row first, then the server categories with blocked channels
     * removed. It is null until the first successful fetch and is replaced as a whole on each
     * reload.
     */
    private List<Categoria> categorias;

    /**
     * Set only while the focus-rail flag is on, so one adapter is reused through setData; null
     * when each catalog apply builds a fresh adapter.
     */
    private CategoryAdapter categoryAdapter;

    /**
     * Request currently running; callbacks compare against it to ignore a call that was replaced,
     * and onDestroy cancels it.
     */
    private Call catalogCall;

    /**
     * True from the first attempt until success or final error, including the delays between
     * retries. While it is true, reload requests are queued instead of starting parallel fetches.
     */
    private boolean catalogFetchInFlight;

    /**
     * Set when a reload is asked for during a fetch. Whatever ends that fetch (success, final
     * error or a cancelled current call) clears it and starts one new fetch.
     */
    private boolean catalogReloadQueued;

    /**
     * Keeps at most one update check running. It also stops the network callback from fetching
     * while a pending check will decide on the load itself.
     */
    private boolean updateCheckInFlight;

    /**
     * Combined with OR while a check runs, so a caller's wish to reload is not lost when another
     * call without reload is already in flight.
     */
    private boolean loadCatalogAfterUpdateCheck;

    /**
     * Filled in onCreate by obtenerDatosVersion before the first update check sends them.
     */
    private String currentPackageName;

    private String currentVersionName;

    private long currentVersionCode;

    /**
     * Tells the first onResume, which follows onCreate's own update check, apart from later
     * returns, which run a check without reloading the catalog.
     */
    private boolean hasResumed;

    /**
     * elapsedRealtime of the last unconfirmed Back press; 0 means no exit confirmation is pending.
     */
    private long exitBackPressedAtMs;

    /**
     * Kept so the hint can be cancelled when the window resets or a new hint replaces it.
     */
    private Toast exitToast;

    // ================= Estado =================
    private boolean cargandoCanal = false;

    // ================= Player return state (restaurar foco tras Back) =================
    private Intent pendingPlayerReturn;

    /**
     * Channel handed to the player; compared with the returned id to skip the focus restore when
     * the user comes back from the same channel.
     */
    private Canal playerLaunchedChannel;

    /**
     * Flattened catalog at launch time; channels without an id are found again by their index in
     * this list.
     */
    private List<Canal> playerLaunchedChannels;

    /**
     * Global index of the launched channel in playerLaunchedChannels, or -1 when unknown.
     */
    private int playerLaunchedIndex = -1;

    /**
     * Created the first time a non-TV resume needs it, started in onResume and stopped in onStop.
     */
    private RemoteAutoDetector remoteAutoDetector;

    // Código arbitrario para distinguir el resultado del PlayerActivity.
    private static final int REQ_PLAYER_RETURN = 48230;

    /**
     * Shows the cached remaining-days count at once, before any network work; a negative value
     * leaves the label as the layout set it.
     */
    private void restaurarDiasDesdeCache() {
        TextView tvDias = findViewById(R.id.tvDias);
        if (tvDias == null || preferencesManager == null) return;
        int r = preferencesManager.getRestan();
        if (r >= 0) tvDias.setText(r + " días");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        recyclerMain = findViewById(R.id.recyclerMain);
        loadingOverlay = findViewById(R.id.loading_overlay);
        recyclerMain.setLayoutManager(new LinearLayoutManager(this));
        recyclerMain.setHasFixedSize(false);
        // Records the focus-rail flag for telemetry before any catalog is applied.
        FocusTelemetry.setFlagKey(FocusRailFlag.isEnabled(this));
        requestPostNotificationsIfNeeded();

        // capturamos deeplink de play_canal_id si lo hay
        pendingDeeplinkCanalId =
                getIntent() != null ? getIntent().getLongExtra("play_canal_id", -1) : -1;

        RemoteAppRestart.consumePending(this);

        // Must exist before restaurarDiasDesdeCache below, which returns early without it.
        preferencesManager = new PreferencesManager(this);

        btnReset = findViewById(R.id.menu_reset_layout);
        btnBuscar = findViewById(R.id.menu_buscar_layout);
        btnEventos = findViewById(R.id.menu_eventos_layout);
        btnAjustes = findViewById(R.id.menu_ajustes_layout);

        btnPlayplus = findViewById(R.id.menu_playplus_layout);
        btnYouplay = findViewById(R.id.btn_topbar_youplay);
        tvPlayplus = findViewById(R.id.tvPlayplus);
        tvYouplay = null;

        configurarBotones();
        restaurarDiasDesdeCache();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Kept for onStart, which registers the network callback after onCreate.
        connectivityManager = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Version data must be read before verificarActualizacion sends it to the update checker;
        // the no-argument call asks for a catalog load once the check ends.
        obtenerDatosVersion();
        verificarActualizacion();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registers only when no callback is held. onStop unregisters and clears it, so each
        // start/stop pair registers once and unregisters once.
        if (netCb == null) {
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities caps) {
                    // The network counts as usable only when it offers internet and the system has
                    // also validated it.
                    boolean ok = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                    // Acts only on the change to validated; repeated capability updates on a
                    // network already validated do nothing.
                    if (ok && !netValidated) {
                        netValidated = true;
                        // Fetches again only when the last load failed or no catalog is shown, so
                        // a working catalog is not reloaded on every reconnect.
                        if (lastFetchFailed || categorias == null || categorias.isEmpty()) {
                            runOnUiThread(() -> {
                                // Skipped while an update check runs, because that check's
                                // completion decides whether to load.
                                if (!updateCheckInFlight) {
                                    fetchData();
                                }
                            });
                        }
                    } else if (!ok && netValidated) {
                        netValidated = false;
                    }
                }

                @Override public void onAvailable(@androidx.annotation.NonNull Network network) { }
                // Losing the network clears the flag, so the next validation counts as a new
                // change.
                @Override public void onLost(Network network) { netValidated = false; }
            };

            boolean registered = false;
            // The default-network callback exists from API 24. On older systems, or if that
            // registration throws, a callback for a request with default capabilities is
            // registered instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    connectivityManager.registerDefaultNetworkCallback(netCb);
                    registered = true;
                } catch (Throwable ignored) { }
            }
            if (!registered) {
                try {
                    connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), netCb);
                } catch (Throwable ignored2) { }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (netCb != null) {
            try { connectivityManager.unregisterNetworkCallback(netCb); } catch (Exception ignored) { }
            netCb = null;
        }
        // Detenemos el detector remoto.
        if (remoteAutoDetector != null) remoteAutoDetector.stop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any key or touch cancels a pending focus restore, so the adapter does not pull focus
        // away from where the user just went.
        if (recyclerMain != null && recyclerMain.getAdapter() instanceof CategoryAdapter) {
            ((CategoryAdapter) recyclerMain.getAdapter()).cancelPendingFocusRestore();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rest of the resume is skipped when the activity is finishing or when
        // ForcedUpdateGate reports that an update is required.
        if (isFinishing() || ForcedUpdateGate.blockIfRequired(this)) return;

        // Cada vez que volvemos a MainActivity (p. ej. desde el player con Back)
        // reseteamos `cargandoCanal` y ocultamos el loader.
        if (hasResumed) {
            // Later resumes check again for a required update without reloading the catalog. The
            // first resume skips this because onCreate already started a check.
            verificarActualizacion(false);
        }
        hasResumed = true;
        cargandoCanal = false;
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
        }
        // Handles a deeplink stored by onCreate or onNewIntent. It only acts once a catalog is
        // loaded; otherwise notifyFetchSuccess handles it later.
        consumePendingDeeplink();

        // Detector remoto: solo fuera de modo TV. Un fallo acá no debe
        // interrumpir la carga del catálogo.
        try {
            if (!TvDetection.isTvMode(this)) {
                if (remoteAutoDetector == null) remoteAutoDetector = new RemoteAutoDetector(this);
                remoteAutoDetector.start();
            }
        } catch (Throwable t) {
            android.util.Log.w("ContentValues", "Aviso de TV no pudo iniciar: " + t.getMessage());
        }

        // Both labels are recomputed on every resume, since the PlayPlus label and the cached days
        // may differ after returning from another screen.
        refrescarLabelPlayPlus();
        restaurarDiasDesdeCache();

        // Lets whichever CategoryAdapter is attached, the reused focus-rail one or a fresh one,
        // refresh its access state.
        if (recyclerMain != null && recyclerMain.getAdapter() != null) {
            RecyclerView.Adapter<?> a = recyclerMain.getAdapter();
            if (a instanceof CategoryAdapter) {
                ((com.velnorex.tv.CategoryAdapter) a).refreshAccessState();
            }
        }

        // Restores focus to the channel the player returned. Without a loaded catalog the pending
        // return is kept for notifyFetchSuccess.
        restoreReturnedChannelIfNeeded();

        // Asks for pending client notices; isReadyForClientNotices in this class reports false
        // until the first catalog has been drawn.
        ClientNoticeManager.checkLatest(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the player started by reproducirLocal are handled here.
        if (requestCode != REQ_PLAYER_RETURN) return;
        if (resultCode == RESULT_OK && data != null && data.hasExtra("RETURN_CANAL_ID")) {
            // Counts as the same channel when both ids are equal and positive, or when neither
            // side has an id and the global indexes match. Example: launched id 0 at index 7,
            // returned id -1 with index 7, is the same channel; returned index 8 keeps a restore
            // pending.
            long returnedId = data.getLongExtra("RETURN_CANAL_ID", -1L);
            int returnedIndex = data.getIntExtra("RETURN_CANAL_INDEX", -1);
            // Volvió al mismo canal que se lanzó: no hace falta restaurar el foco.
            if (playerLaunchedChannel != null
                    && (returnedId > 0 && returnedId == playerLaunchedChannel.getId()
                    || returnedId <= 0 && playerLaunchedChannel.getId() <= 0
                    && returnedIndex == playerLaunchedIndex)) {
                clearPlayerReturnState();
                return;
            }
            // A copy of the result is kept and used in onResume, which runs after
            // onActivityResult, or after the next successful fetch.
            pendingPlayerReturn = new Intent(data);
            return;
        }
        // A cancelled result, or one without a channel id, drops all launch state.
        clearPlayerReturnState();
    }

    private void restoreReturnedChannelIfNeeded() {
        // Each early return keeps the pending result, so a later call from notifyFetchSuccess can
        // still use it.
        if (pendingPlayerReturn == null) return;
        if (categorias == null || categorias.isEmpty()) return;
        if (recyclerMain == null || !(recyclerMain.getAdapter() instanceof CategoryAdapter)) return;

        // Flattened in display order, so a channel in both the favorites row and its own category
        // appears twice.
        List<Canal> todos = getAllCanalesDeCategorias(categorias);
        long returnedId = pendingPlayerReturn.getLongExtra("RETURN_CANAL_ID", -1L);
        int returnedIndex = pendingPlayerReturn.getIntExtra("RETURN_CANAL_INDEX", -1);

        Canal target = null;
        if (returnedId > 0) {
            if (returnedIndex >= 0 && returnedIndex < todos.size()
                    && todos.get(returnedIndex) != null
                    && todos.get(returnedIndex).getId() == returnedId) {
                target = todos.get(returnedIndex);
            } else {
                for (Canal c : todos) {
                    if (c != null && c.getId() == returnedId) { target = c; break; }
                }
            }
        } else if (playerLaunchedChannels != null && returnedIndex >= 0
                && returnedIndex < playerLaunchedChannels.size()) {
            // Canales sin id: se identifican por la posición en la lista lanzada.
            Canal launched = playerLaunchedChannels.get(returnedIndex);
            // A channel without an id is accepted only if the launched object itself is still in
            // the current catalog; otherwise no target is chosen.
            if (launched != null && launched.getId() <= 0
                    && ChannelOverlayPosition.indexOfChannel(todos, launched) >= 0) {
                target = launched;
            }
        }

        int indexOfChannel = ChannelOverlayPosition.indexOfChannel(todos, target);
        // The returned index is used when it points at the target itself, which keeps the user in
        // the same row when the channel appears in more than one row. Otherwise the position found
        // by indexOfChannel is used.
        int globalIndex = target != null && returnedIndex >= 0 && returnedIndex < todos.size()
                && todos.get(returnedIndex) == target ? returnedIndex : indexOfChannel;
        // The row is found by ChannelOverlayPosition from the global index and the row index the
        // player sent back.
        int categoryIndex = ChannelOverlayPosition.categoryIndex(categorias, todos, globalIndex,
                pendingPlayerReturn.getIntExtra("RETURN_CATEGORIA_INDEX", -1));
        // State is cleared before restoring, so one return leads to at most one attempt, even when
        // no target or row is found.
        clearPlayerReturnState();
        if (target != null && categoryIndex >= 0) {
            ((CategoryAdapter) recyclerMain.getAdapter()).restoreChannelFocus(recyclerMain, categoryIndex, target);
        }
    }

    private void clearPlayerReturnState() {
        pendingPlayerReturn = null;
        playerLaunchedChannel = null;
        playerLaunchedChannels = null;
        playerLaunchedIndex = -1;
    }

    @Override
    public boolean isReadyForClientNotices() {
        // Notices may show only after the first catalog attempt has been drawn and while no
        // channel is launching.
        return initialCatalogSettled && !cargandoCanal;
    }

    private void allowClientNoticesAfterInitialCatalog() {
        // Runs once: later fetches return here, and a second call while the draw is awaited is
        // ignored.
        if (initialCatalogSettled || initialCatalogLayoutPending) return;
        initialCatalogLayoutPending = true;

        // Without a recycler there is nothing to wait for, so notices are allowed at once.
        if (recyclerMain == null) {
            initialCatalogSettled = true;
            initialCatalogLayoutPending = false;
            ClientNoticeManager.checkLatest(this);
            return;
        }

        // Waits for the first pre-draw after the catalog was applied, then posts once more so the
        // notice check runs after that frame.
        recyclerMain.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so it fires only once; the isAlive check avoids
                // calling a dead observer.
                if (recyclerMain.getViewTreeObserver().isAlive()) {
                    recyclerMain.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                recyclerMain.post(() -> {
                    // Skips the rest when the activity was destroyed in the meantime.
                    if (!Activities.isAlive(MainActivity.this)) return;
                    initialCatalogSettled = true;
                    initialCatalogLayoutPending = false;
                    ClientNoticeManager.checkLatest(MainActivity.this);
                });
                // Returning true lets this frame draw.
                return true;
            }
        });
        // Forces a draw so the pre-draw listener fires even when nothing else changed.
        recyclerMain.invalidate();
    }

    @Override
    protected void onPause() {
        // Leaving the screen drops a pending exit confirmation.
        resetExitConfirmation();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Con la cuenta bloqueada por expiración, Back actúa directo (sin confirmación).
        if (bloqueoPorExpiracion) {
            super.onBackPressed();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a first press at 10,000 ms stores the time and shows the hint. A second press
        // at 11,500 ms (1,500 ≤ 2,500) exits, while one at 13,000 ms opens a new window.
        if (exitBackPressedAtMs > 0 && now - exitBackPressedAtMs <= EXIT_CONFIRM_WINDOW_MS) {
            resetExitConfirmation();
            // Before the task closes, adult access and background YouPlay playback are released,
            // as the other exits from this screen also do.
            AdultPinGate.leaveAdultCategory();
            YouPlayBackgroundPlayback.yieldToChannelPlayer(this);
            finishCurrentAppTask();
            return;
        }
        exitBackPressedAtMs = now;
        // The old toast is cancelled so hints do not pile up.
        if (exitToast != null) exitToast.cancel();
        exitToast = Toast.makeText(this, "Presioná Atrás otra vez para salir", Toast.LENGTH_SHORT);
        exitToast.show();
    }

    private void resetExitConfirmation() {
        exitBackPressedAtMs = 0L;
        if (exitToast != null) {
            exitToast.cancel();
            exitToast = null;
        }
    }

    /**
     * Finishes and removes the app task that holds this activity, found by matching task ids among
     * the app's tasks. If none matches or the lookup throws, cerrarAplicacionSegura from the
     * superclass handles the exit.
     */
    private void finishCurrentAppTask() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                int taskId = getTaskId();
                for (ActivityManager.AppTask task : am.getAppTasks()) {
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (info != null && info.id == taskId) {
                        task.finishAndRemoveTask();
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            android.util.Log.w("ContentValues", "No se pudo cerrar la tarea completa", t);
        }
        cerrarAplicacionSegura();
    }

    @Override
    protected void onDestroy() {
        resetExitConfirmation();
        if (catalogCall != null) {
            // Cancelling marks the call; onFailure then only cleans up if that call is still the
            // current one.
            catalogCall.cancel();
        }
        // Drops catalog retries still waiting on the ui handler.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Main-thread handler used for delayed catalog retries.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private ConnectivityManager connectivityManager;
    
    private void configurarBotones() {
        if (btnReset != null) {
            btnReset.setOnClickListener(v -> {
                Toast.makeText(this, "Refrescando contenidos…", Toast.LENGTH_SHORT).show();
                // Calls verificarSesion from the superclass, then reloads the catalog.
                this.verificarSesionYRecargar();
            });
        }

        if (btnBuscar != null) {
            btnBuscar.setOnClickListener(v -> {
                // Search needs a loaded catalog and does nothing before the first success; the
                // settings chip below follows the same rule.
                if (categorias == null) return;
                AdultPinGate.leaveAdultCategory();
                List<Canal> todos = getAllCanalesDeCategorias(categorias);
                // Only a ChannelStore token travels in the Intent; the channel list itself stays
                // out of it.
                java.util.UUID token = ChannelStore.put(todos);
                Intent i = new Intent(this, BuscarActivity.class)
                        .putExtra("CANAL_TOKEN", token.toString());
                startActivity(i);
            });
        }

        if (btnEventos != null) {
            btnEventos.setOnClickListener(v -> {
                AdultPinGate.leaveAdultCategory();
                startActivity(new Intent(this, EventsActivity.class));
            });
        }

        // Multivista: abre la grilla con los canales disponibles del catálogo.
        View btnMultiview = findViewById(R.id.menu_multiview);
        btnMultiview.setOnClickListener(v -> abrirMultivista());

        if (btnAjustes != null) {
            btnAjustes.setOnClickListener(v -> {
                if (categorias == null) return;
                AdultPinGate.leaveAdultCategory();
                List<Canal> todos = getAllCanalesDeCategorias(categorias);
                java.util.UUID token = ChannelStore.put(todos);
                Intent i = new Intent(this, AjustesActivity.class)
                        .putExtra("CANAL_TOKEN", token.toString())
                        .putExtra("EMAIL_USUARIO", preferencesManager.getUserEmail())
                        .putExtra("FECHA_CREACION", preferencesManager.getCuentaCreada())
                        .putExtra("DEVICE_ID", preferencesManager.getDeviceID())
                        .putExtra("RESTAN", preferencesManager.getRestan());

                startActivity(i);
            });
        }

        if (btnPlayplus != null) {
            btnPlayplus.setOnClickListener(v -> PlayPlusHelper.launchOrDownload(this));
        }
        refrescarLabelPlayPlus();

        // One listener serves both YouPlay chips, the topbar one and the menu one.
        View.OnClickListener ytClick = v -> {
            AdultPinGate.leaveAdultCategory();
            startActivity(new Intent(this, com.velnorex.tv.youplay.YouPlayActivity.class));
        };
        if (btnYouplay != null) {
            // Chip del topbar.
            btnYouplay.setOnClickListener(ytClick);
            // Log de las dimensiones reales tras el layout — para debugear
            // si el chip queda invisible. width/height=0 → no se renderizó.
            btnYouplay.post(() -> Log.i("MainActivity",
                    "youplay-chip bound: w=" + btnYouplay.getWidth()
                    + " h=" + btnYouplay.getHeight()
                    + " visibility=" + btnYouplay.getVisibility()
                    + " (0=visible 4=invisible 8=gone) alpha=" + btnYouplay.getAlpha()
                    + " left=" + btnYouplay.getLeft() + " top=" + btnYouplay.getTop()
                    + " right=" + btnYouplay.getRight() + " bottom=" + btnYouplay.getBottom()
                    + " parent=" + (btnYouplay.getParent() != null
                            ? btnYouplay.getParent().getClass().getSimpleName() : "null")));
        } else {
            Log.i("MainActivity",
                    "youplay-chip topbar id null (esperable en TV — el chip YouPlay vive en menu_youplay_layout)");
        }

        // Chip de YouPlay del menú (menu_youplay_layout).
        View youplayTv = findViewById(R.id.menu_youplay_layout);
        if (youplayTv != null) {
            youplayTv.setOnClickListener(ytClick);
            // mide tras layout
            Log.i("MainActivity",
                    "youplay menu chip bound (TV/mobile menu): w=" + youplayTv.getWidth()
                    + " h=" + youplayTv.getHeight()
                    + " (will measure post-layout)");
            // Posting delays this log until after layout, so the real size is reported.
            youplayTv.post(() -> Log.i("MainActivity",
                    "youplay menu chip measured: w=" + youplayTv.getWidth()
                    + " h=" + youplayTv.getHeight()
                    + " visibility=" + youplayTv.getVisibility()));
        } else {
            Log.e("MainActivity", "menu_youplay_layout NULL — layout no tiene el chip YouPlay!");
        }

        // Marquee del label de cada chip.
        UiUtils.bindChipMarquee(btnReset, tvFindIdInsideChip(btnReset, R.id.tvReset));
        UiUtils.bindChipMarquee(btnBuscar, tvFindIdInsideChip(btnBuscar, R.id.tvBuscar));
        UiUtils.bindChipMarquee(btnEventos, tvFindIdInsideChip(btnEventos, R.id.tvEventos));
        UiUtils.bindChipMarquee(btnAjustes, tvFindIdInsideChip(btnAjustes, R.id.tvAjustes));
        if (btnPlayplus != null && tvPlayplus != null) {
            UiUtils.bindChipMarquee(btnPlayplus, tvPlayplus);
        }
        // YouPlay: marquee solo si el chip del menú es un LinearLayout con su label.
        if (youplayTv instanceof LinearLayout) {
            TextView tvYt = youplayTv.findViewById(R.id.tvYouplay);
            if (tvYt != null) UiUtils.bindChipMarquee((LinearLayout) youplayTv, tvYt);
        }
    }

    // Helper: busca un TextView dentro de un chip. Devuelve null si el chip es null.
    private TextView tvFindIdInsideChip(LinearLayout chip, int tvId) {
        if (chip == null) return null;
        return chip.findViewById(tvId);
    }

    private void abrirMultivista() {
        // Ignored while a channel is launching, when the account is blocked by expiration, or when
        // not logged in.
        if (cargandoCanal || bloqueoPorExpiracion || !preferencesManager.isLoggedIn()) return;
        // Pool = todos los canales con streams del catálogo, sin los bloqueados;
        // se recuerda la categoría de cada uno.
        Map<String, Canal> pool = new LinkedHashMap<>();
        Map<String, String> categoriaPorClave = new HashMap<>();
        Set<String> bloqueados = preferencesManager.getBloqueados();
        List<Categoria> cats = (categorias != null) ? categorias : java.util.Collections.emptyList();
        for (Categoria c : cats) {
            if (c == null || c.getLista() == null) continue;
            AdultPinGate.markAdultCategory(c);
            for (Canal ch : c.getLista()) {
                if (ch == null || ch.getName() == null) continue;
                if (bloqueados.contains(ch.getName())) continue;
                if (ch.getStreams() == null || ch.getStreams().isEmpty()) continue;
                // Duplicates are merged by key: "id:<n>" for positive ids, otherwise
                // "name:<name>". Example: channel 12 in both the favorites row and its own
                // category becomes one entry "id:12".
                String key = ch.getId() > 0 ? ("id:" + ch.getId()) : ("name:" + ch.getName());
                Canal previous = pool.get(key);
                // The category recorded is the first one the key appeared in, and it stays even if
                // a later adult copy replaces the channel.
                if (previous == null) categoriaPorClave.put(key, c.getName());
                // An adult copy replaces a non-adult one, so the adult flag survives merging and
                // plan "0" can leave it out below.
                if (previous == null || ch.isAdult() && !previous.isAdult()) {
                    pool.put(key, ch);
                }
            }
        }
        String plan = preferencesManager.getPlan();
        // Plan "0", after trimming spaces, removes adult channels from the multiview choice.
        boolean contencion = plan != null && "0".equals(plan.trim());
        List<MultiviewActivity.ChannelOption> allowed =
                new ArrayList<>(pool.size());
        for (Map.Entry<String, Canal> entry : pool.entrySet()) {
            Canal channel = entry.getValue();
            if (contencion && channel.isAdult()) continue;
            allowed.add(MultiviewActivity.ChannelOption
                    .forTv(channel, categoriaPorClave.get(entry.getKey())));
        }
        // With nothing to choose, only a toast is shown and multiview does not open.
        if (allowed.isEmpty()) {
            Toast.makeText(this, R.string.multiview_menu_no_channels, Toast.LENGTH_SHORT).show();
            return;
        }
        AdultPinGate.leaveAdultCategory();
        MultiviewActivity.openTv(this, allowed);
    }

    private void refrescarLabelPlayPlus() {
        if (tvPlayplus != null) {
            tvPlayplus.setText(PlayPlusHelper.label(this));
            // Re-arrancar el marquee porque el texto cambió.
            tvPlayplus.setSelected(false);
            tvPlayplus.setSelected(true);
        }
    }

    private void verificarActualizacion() {
        verificarActualizacion(true);
    }

    /**
     * Runs AppUpdateChecker on the io executor, then returns to the UI thread. A required APK URL
     * is stored through ForcedUpdateGate and opens ForceUpdateActivity; otherwise a catalog reload
     * follows if any caller in this round asked for one.
     */
    private void verificarActualizacion(boolean reloadCatalogAfterCheck) {
        if (ForcedUpdateGate.blockIfRequired(this)) return;
        // Example: onCreate calls with true, and before that check ends a resume calls with false;
        // the flag stays true and the catalog still loads once.
        loadCatalogAfterUpdateCheck |= reloadCatalogAfterCheck;
        if (updateCheckInFlight) return;
        updateCheckInFlight = true;
        AppExecutors.io(() -> {
            String requiredApkUrl = null;
            try {
                requiredApkUrl = new AppUpdateChecker(client)
                        .requiredApkUrl(currentPackageName, currentVersionName, currentVersionCode);
                if (requiredApkUrl != null
                        && !ForcedUpdateGate.recordFromApi(getApplicationContext(), requiredApkUrl)) {
                    android.util.Log.w("ContentValues", "No se pudo persistir la actualización requerida");
                }
            } catch (Exception e) {
                // A failed check is recorded and treated as no required update, so the catalog
                // still loads.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            final String finalRequiredApkUrl = requiredApkUrl;
            Activities.runOnUiSafe(this, () -> {
                updateCheckInFlight = false;
                // The flag is read and reset before the gate check, so a blocked result also drops
                // the reload request.
                boolean shouldLoadCatalog = loadCatalogAfterUpdateCheck;
                loadCatalogAfterUpdateCheck = false;
                // Checked again on the UI thread once the network call has finished.
                if (ForcedUpdateGate.blockIfRequired(this)) return;
                if (finalRequiredApkUrl != null) {
                    com.velnorex.tv.ForceUpdateActivity.start(this, finalRequiredApkUrl);
                } else if (shouldLoadCatalog) {
                    requestCatalogReload();
                }
            });
        });
    }

    /**
     * A reload during a fetch is queued, because fetchData with attempt 0 would return while one
     * is running.
     */
    private void requestCatalogReload() {
        if (catalogFetchInFlight) {
            catalogReloadQueued = true;
        } else {
            fetchData();
        }
    }

    private void fetchData() {
        fetchData(0);
    }
    /**
     * Attempt 0 starts a new fetch. Retries pass 1 and 2 and go through even though
     * catalogFetchInFlight stays true between attempts.
     */
    private void fetchData(int attempt) {
        if (!Activities.isAlive(this) || ForcedUpdateGate.blockIfRequired(this)) return;
        if (attempt == 0 && catalogFetchInFlight) return;
        catalogFetchInFlight = true;
        this.fetchAttempts = attempt;
        // Cleared so the network callback does not start a second fetch while this one runs.
        lastFetchFailed = false;

        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        // A random query value plus the no-cache headers make every attempt skip HTTP caches on
        // the way.
        String nonce = UUID.randomUUID().toString();
        String freshUrl = URL_LISTA_PLAY + "?_fresh=" + nonce;

        Request request = new Request.Builder()
                .url(freshUrl)
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache")
                .build();

        // Kept so onDestroy can cancel the call and callbacks from older calls can be recognized.
        catalogCall = client.newCall(request);
        catalogCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A cancelled call is not retried. If it is still the current call, the in-flight
                // state is released, the fetch counts as failed and a queued reload may start.
                if (call.isCanceled()) {
                    Activities.runOnUiSafe(MainActivity.this, () -> {
                        if (catalogCall != call) {
                            return;
                        }
                        catalogFetchInFlight = false;
                        catalogCall = null;
                        lastFetchFailed = true;
                        reloadQueuedCatalogIfNeeded();
                    });
                    return;
                }
                // Other I/O failures are recorded and go through the retry counter.
                FirebaseCrashlytics.getInstance().recordException(e);
                reintentarOReportar("Error de conexión: " + e.getClass().getSimpleName());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Try-with-resources closes the response on every path, early returns included.
                try (Response resp = response) {
                    // The response must be 2xx, declare a JSON content type, have a body and parse
                    // to a JSON array; each failed check retries with a reason that the final
                    // error toast shows.
                    if (!resp.isSuccessful()) {
                        reintentarOReportar("HTTP " + resp.code());
                        return;
                    }

                    String ct = resp.header("Content-Type", "");
                    if (ct == null || !ct.contains("application/json")) {
                        reintentarOReportar("Content-Type inesperado: " + ct);
                        return;
                    }

                    if (resp.body() == null) {
                        reintentarOReportar("Body vacío");
                        return;
                    }
                    String body = resp.body().string();

                    JsonElement root = JsonParser.parseString(body);
                    if (!root.isJsonArray()) {
                        reintentarOReportar("Estructura JSON no es array");
                        return;
                    }

                    Type listType = new TypeToken<List<Categoria>>(){}.getType();
                    List<Categoria> data = gson.fromJson(root, listType);

                    // Parsing runs on OkHttp's callback thread; notifyFetchSuccess moves the
                    // result to the UI thread.
                    notifyFetchSuccess(data);

                } catch (JsonParseException pe) {
                    // Parse errors and any other throwable are recorded and retried like network
                    // errors.
                    FirebaseCrashlytics.getInstance().recordException(pe);
                    reintentarOReportar("Respuesta JSON inválida");
                } catch (Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                    reintentarOReportar("Error leyendo respuesta: " + t.getClass().getSimpleName());
                }
            }
        });
    }

    private void notifyFetchSuccess(List<Categoria> lista) {
        Activities.runOnUiSafe(this, () -> {
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }
            // The favorites row and the filtering are built before applyCatalog hands the list to
            // the adapter.
            categorias = mezclarConVirtuales(lista);
            catalogFetchInFlight = false;
            catalogCall = null;
            lastFetchFailed = false;

            applyCatalog();

            // Runs after applyCatalog, so on plan "0" the first adult category is removed from the
            // list just shown and the view is refreshed.
            filtrarAdultosSiCorresponde();

            fetchAttempts = 0;

            // The deeplink and the focus restore need the new catalog, so they run after it is
            // applied; a queued reload starts last.
            consumePendingDeeplink();
            // Runs after both success and final error, so notices are not held back forever by a
            // failing catalog.
            allowClientNoticesAfterInitialCatalog();

            restoreReturnedChannelIfNeeded();
            reloadQueuedCatalogIfNeeded();
        });
    }

    /**
     * Starts at most one fetch for any number of reloads queued during the last fetch.
     */
    private void reloadQueuedCatalogIfNeeded() {
        if (catalogReloadQueued) {
            catalogReloadQueued = false;
            fetchData();
        }
    }

    /**
     * With the focus-rail flag the existing adapter gets the new data; otherwise a new
     * CategoryAdapter replaces the old one on every apply. The focused channel name before and
     * after, plus the time spent, go to FocusTelemetry after the next layout pass.
     */
    private void applyCatalog() {
        if (recyclerMain == null) return;
        boolean flag = FocusRailFlag.isEnabled(this);
        String focusedBefore = focusedChannelName();
        long t0 = SystemClock.uptimeMillis();

        if (flag) {
            if (categoryAdapter == null) {
                categoryAdapter = new CategoryAdapter(categorias, this);
                categoryAdapter.enableFocusRail();
                recyclerMain.setAdapter(categoryAdapter);
            } else {
                categoryAdapter.setData(categorias);
            }
        } else {
            categoryAdapter = null;
            recyclerMain.setAdapter(new CategoryAdapter(categorias, this));
        }

        long elapsedMs = SystemClock.uptimeMillis() - t0;
        // Posted so the name read afterwards reflects focus once the new rows are bound.
        recyclerMain.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            FocusTelemetry.reportApplyCatalog(flag, focusedBefore, focusedChannelName(), elapsedMs);
        });
    }

    /** Nombre (tvCanalNombre) del item enfocado, o null si no hay foco o es otra cosa. */
    private String focusedChannelName() {
        if (recyclerMain == null) return null;
        View focused = recyclerMain.findFocus();
        if (focused == null) return null;
        // Searches from the focused view downward, so focus on something without a channel name
        // label gives null.
        View tv = focused.findViewById(R.id.tvCanalNombre);
        if (tv instanceof TextView && ((TextView) tv).getText() != null) {
            return ((TextView) tv).getText().toString();
        }
        return null;
    }

    boolean isCatalogLoadedForTest() {
        return categorias != null && !categorias.isEmpty();
    }

    String focusedChannelNameForTest() {
        return focusedChannelName();
    }

    /** Foco al tercer canal (o al último, si hay menos) de la primera fila con canales. */
    String focusMidChannelForTest() {
        if (recyclerMain == null) return null;
        for (int i = 0; i < recyclerMain.getChildCount(); i++) {
            View cat = recyclerMain.getChildAt(i);
            View inner = cat == null ? null : cat.findViewById(R.id.recyclerCanales);
            // Only rows holding an inner channel RecyclerView with visible children count; others
            // are skipped.
            if (!(inner instanceof RecyclerView)) continue;
            RecyclerView rv = (RecyclerView) inner;
            int count = rv.getChildCount();
            if (count == 0) continue;
            // Uses index min(2, count-1): a row with 5 visible items focuses the third, a row with
            // 2 focuses the second.
            View mid = rv.getChildAt(Math.min(2, count - 1));
            if (mid != null && mid.requestFocus()) return focusedChannelName();
        }
        return null;
    }

    private void copyCatalogForTest(boolean dropTail) {
        if (categorias == null || categorias.isEmpty()) return;
        try {
            String json = gson.toJson(categorias);
            List<Categoria> snapshot = gson.fromJson(json, new TypeToken<List<Categoria>>(){}.getType());
            if (dropTail && snapshot.size() > 1) {
                Categoria last = snapshot.get(snapshot.size() - 1);
                if (last.getLista() != null && last.getLista().size() > 1) {
                    last.getLista().remove(last.getLista().size() - 1);
                }
            }
            categorias = snapshot;
            applyCatalog();
        } catch (Throwable ignored) {
        }
    }

    private void requestPostNotificationsIfNeeded() {
        // Asks only on Android 13 and later, and only when the permission is not yet granted.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return;
        try {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{ android.Manifest.permission.POST_NOTIFICATIONS },
                        REQ_POST_NOTIF);
            }
        } catch (Throwable t) {
            android.util.Log.w("MainActivity", "requestPostNotificationsIfNeeded: " + t.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // force_catalog_refresh goes through requestCatalogReload, so it queues behind a running
        // fetch.
        if (intent.getBooleanExtra("force_catalog_refresh", false)) {
            requestCatalogReload();
        }
        // Deeplink play_canal_id
        long canalId = intent.getLongExtra("play_canal_id", -1);
        // Only positive ids are stored; the following onResume uses them.
        if (canalId > 0) {
            // Se reproduce en onResume, que sigue a onNewIntent y libera `cargandoCanal` del
            // player que se cerró. Si todavía no hay catálogo, lo procesa notifyFetchSuccess.
            pendingDeeplinkCanalId = canalId;
        }
    }

    /** Busca el canal pendingDeeplinkCanalId en el catálogo y lo lanza. */
    private void consumePendingDeeplink() {
        if (pendingDeeplinkCanalId <= 0) return;
        if (categorias == null || categorias.isEmpty()) return;
        long id = pendingDeeplinkCanalId;
        Canal match = null;
        // Linear scan of the flattened catalog; the first channel with the id wins.
        for (Canal c : getAllCanalesDeCategorias(categorias)) {
            if (c != null && c.getId() == id) { match = c; break; }
        }
        // Cleared before the result is checked, so a missing channel gives one toast and is not
        // tried again on later resumes.
        pendingDeeplinkCanalId = -1;
        if (match == null) {
            Toast.makeText(this, "El canal del aviso no está disponible (id=" + id + ")", Toast.LENGTH_LONG).show();
            return;
        }
        // Click programático → mismo flujo que un click normal del usuario.
        onChannelClick(match);
    }

    /**
     * Changes the server lists in place: null or nameless channels and blocked channels are
     * removed, and each channel's adult flag and key are set from its category. The returned list
     * holds the favorites row, when any favorite survives, followed by the original categories.
     */
    private List<Categoria> mezclarConVirtuales(List<Categoria> original) {
        // A null input gives an empty list, so categorias is never null after a successful fetch.
        if (original == null) return new ArrayList<>();

        Set<String> bloqueados = preferencesManager.getBloqueados();
        // Solo ocultamos adultos de la categoría "MIS FAVORITOS" virtual cuando el plan
        // es de contención (plan=="0"). En el resto de las categorías normales NO se filtra acá.
        String plan = preferencesManager.getPlan();
        boolean contencion = plan != null && "0".equals(plan.trim());

        Map<String, Canal> porNombre = new HashMap<>();
        for (Categoria c : original) {
            if (c == null || c.getLista() == null) continue;
            boolean isAdultCategory = esCategoriaAdulta(c.getName());
            Iterator<Canal> it = c.getLista().iterator();
            while (it.hasNext()) {
                Canal ch = it.next();
                if (ch == null || ch.getName() == null) { it.remove(); continue; }
                // The adult flag comes only from the category name and overwrites whatever the
                // channel had.
                ch.setAdult(isAdultCategory);
                ch.setAdultCategoryKey(isAdultCategory ? c.getName() : null);
                if (bloqueados.contains(ch.getName())) {
                    it.remove();
                    continue;
                }
                // For duplicate names the last channel seen wins, so the favorites row points at
                // that copy.
                porNombre.put(ch.getName(), ch);
            }
        }

        List<Categoria> out = new ArrayList<>();

        // Favorites keep their saved order. Example: favorites A, B, C with B blocked and C
        // missing from the catalog give a row with only A; if none remain, no row is added.
        List<String> favs = preferencesManager.getFavoritos();
        if (!favs.isEmpty()) {
            List<Canal> favoritos = new ArrayList<>();
            for (String nombreFav : favs) {
                if (bloqueados.contains(nombreFav)) continue;
                Canal ch = porNombre.get(nombreFav);
                if (ch == null) continue;
                // Under plan "0" adult favorites are left out here; other rows are filtered by
                // filtrarAdultosSiCorresponde.
                if (contencion && ch.isAdult()) continue;
                favoritos.add(ch);
            }
            if (!favoritos.isEmpty()) {
                out.add(Categoria.virtual(CAT_MIS_FAVORITOS, favoritos));
            }
        }

        // Server categories come after favorites, so the favorites row is row 0 whenever it
        // exists.
        out.addAll(original);
        return out;
    }

    /**
     * Counting from 0: attempt 0 fails and attempt 1 is posted after 1.5 s, attempt 1 fails and
     * attempt 2 follows, attempt 2 fails with 2+1 < 3 false and the error is reported. That makes
     * three requests in all.
     */
    private void reintentarOReportar(String motivo) {
        Activities.runOnUiSafe(this, () -> {
            if (fetchAttempts + 1 < FETCH_MAX_RETRIES) {
                // re intento
                ui.postDelayed(() -> fetchData(fetchAttempts + 1), FETCH_RETRY_DELAY_MS);
            } else {
                notifyFetchError(motivo);
            }
        });
    }

    /**
     * Ends the fetch and marks it failed, so a later validated network starts a new attempt. It
     * shows the reason, and notices and queued reloads still go ahead.
     */
    private void notifyFetchError(String motivo) {
        Activities.runOnUiSafe(this, () -> {
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
            catalogFetchInFlight = false;
            catalogCall = null;
            lastFetchFailed = true;

            String msg = "No se pudieron cargar canales (" + motivo + ").";
            Activities.safeToast(this, msg, Toast.LENGTH_LONG);

            allowClientNoticesAfterInitialCatalog();
            reloadQueuedCatalogIfNeeded();
        });
    }

    private static boolean esCategoriaAdulta(String categoryName) {
        return AdultPinGate.isAdultCategoryName(categoryName);
    }

    /**
     * On plan "0", only the first category whose name AdultPinGate treats as adult is removed; any
     * other plan changes nothing. Under the focus-rail flag the catalog is applied again through
     * setData; otherwise the attached adapter is only notified.
     */
    private void filtrarAdultosSiCorresponde() {
        String plan = preferencesManager.getPlan();
        // A null plan becomes "", which never matches "0".
        String normalized = plan == null ? "" : plan.trim();

        if (categorias != null && "0".equals(normalized)) {
            int idxAdult = -1;
            for (int i = 0; i < categorias.size(); i++) {
                if (esCategoriaAdulta(categorias.get(i).getName())) { idxAdult = i; break; }
            }
            if (idxAdult >= 0) {
                android.util.Log.i("MainActivity", "filtrarAdultos: removiendo '" + categorias.get(idxAdult).getName() + "' (plan=" + normalized + ")");
                categorias.remove(idxAdult);
            }
            if (FocusRailFlag.isEnabled(this)) {
                applyCatalog();
                return;
            }
            if (recyclerMain != null && recyclerMain.getAdapter() != null) {
                recyclerMain.getAdapter().notifyDataSetChanged();
            }
        }
    }

    // ================= Interacción con canales =================

    @Override
    public void onChannelClick(Canal canal) {
        onChannelClick(canal, null);
    }

    @Override
    public void onChannelClick(Canal canal, Categoria cat) {
        // While a launch is pending (set in reproducirLocal, cleared in onResume), further clicks
        // only show a toast.
        if (cargandoCanal) {
            Toast.makeText(this, "Por favor espere, cargando contenido…", Toast.LENGTH_SHORT).show();
            return;
        }
        if (canal == null || canal.getStreams() == null || canal.getStreams().isEmpty()) {
            Toast.makeText(this, "El contenido no tiene streams disponibles", Toast.LENGTH_LONG).show();
            return;
        }

        // Gate de PIN: si el canal lo requiere, primero se verifica el PIN antes de abrir el player.
        AdultPinGate.gate(this, canal, () -> abrirPlayer(canal, cat));
    }

    @Override
    public void onChannelLongClick(Canal canal) {
        onChannelLongClick(canal, null);
    }

    @Override
    public void onChannelLongClick(Canal canal, Categoria cat) {
        if (canal == null || canal.getName() == null) return;
        String canalKey = canal.getName();
        boolean esFav = preferencesManager.esFavorito(canalKey);
        boolean protegido = preferencesManager.estaProtegidoPorPin(canalKey);

        List<String> opcionesList = new ArrayList<>();
        // On TV the first option plays directly; elsewhere it offers remote play, whose label
        // comes from a string resource.
        boolean esTvAhora = TvDetection.isTvMode(this);
        String labelReproducirEnRemoto = getString(R.string.remote_play_choose);
        if (!esTvAhora) {
            opcionesList.add(labelReproducirEnRemoto);
        } else {
            opcionesList.add("Reproducir");
        }
        opcionesList.add(esFav ? "Quitar de favoritos" : "Añadir a favoritos");
        opcionesList.add("Bloquear canal…");
        if (protegido) opcionesList.add("Quitar protección con PIN");
        opcionesList.add("Reportar canal caído");

        String[] opciones = opcionesList.toArray(new String[0]);

        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(canalKey)
                .setItems(opciones, (d, which) -> {
                    // The remote label is checked first because a resource string cannot be a
                    // switch case; the other options are dispatched on their literal labels.
                    String elegido = opciones[which];
                    if (labelReproducirEnRemoto.equals(elegido)) {
                        // Gate PIN también antes de elegir dónde reproducir.
                        AdultPinGate.gate(this, canal, () -> elegirDondeReproducir(canal, cat));
                        return;
                    }
                    switch (elegido) {
                        case "Reproducir":
                            onChannelClick(canal, cat);
                            break;
                        case "Añadir a favoritos":
                        case "Quitar de favoritos":
                            boolean ahoraFav = preferencesManager.toggleFavorito(canalKey);
                            Toast.makeText(this,
                                    ahoraFav ? "Añadido a favoritos" : "Quitado de favoritos",
                                    Toast.LENGTH_SHORT).show();
                            // Rebuilds the favorites row from the current lists instead of
                            // fetching the catalog again.
                            refrescarCategoriasVirtuales();
                            break;
                        case "Bloquear canal…": {
                            elegirModoBloqueo(canal);
                            break;
                        }
                        case "Quitar protección con PIN": {
                            // Pide PIN actual para que un menor no pueda sacarle la protección
                            AdultPinGate.requireExistingPin(this,
                                "Quitar protección",
                                "Ingresá tu PIN para sacarle la protección a \"" + canalKey + "\".",
                                () -> {
                                    preferencesManager.quitarProteccionPin(canalKey);
                                    Toast.makeText(this,
                                        "Protección quitada. El canal ya no pedirá PIN al reproducirse.",
                                        Toast.LENGTH_SHORT).show();
                                });
                            break;
                        }
                        case "Reportar canal caído":
                            ChannelReporter.reportWithConfirmation(this, canal, currentVersionName);
                            break;
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /**
     * Step 1 del flujo de bloqueo: el usuario elige entre "Ocultar canal" (lo saca de
     * la grilla) o "Proteger con PIN" (sigue visible pero pide PIN al reproducirse).
     * @param canal canal objetivo.
     */
    private void elegirModoBloqueo(Canal canal) {
        String name = canal.getName();
        String[] opts = new String[]{
            "Ocultar de la grilla",
            "Proteger con PIN (pide PIN al entrar)"
        };
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle("Bloquear \"" + name + "\"")
                .setItems(opts, (d, w) -> {
                    // Index 0 hides the channel; any other index protects it with a PIN.
                    if (w == 0) {
                        confirmarOcultar(canal);
                    } else {
                        confirmarProtegerConPin(canal);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /** Step 2a: ocultar el canal de la grilla con confirmación. */
    private void confirmarOcultar(Canal canal) {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle("Ocultar canal")
                .setMessage("\"" + canal.getName() + "\" dejará de aparecer en la grilla. "
                        + "Podés mostrarlo de nuevo desde Ajustes → Canales bloqueados.")
                .setPositiveButton("Ocultar", (dd, ww) -> {
                    // Hiding also removes the name from favorites and from the PIN list, then
                    // fetches the catalog again so mezclarConVirtuales drops it. If a fetch is
                    // already running, that fetchData call returns without starting another.
                    preferencesManager.bloquearCanal(canal.getName());
                    if (preferencesManager.esFavorito(canal.getName())) {
                        preferencesManager.toggleFavorito(canal.getName());
                    }
                    // Si lo tenía marcado con PIN, al ocultar lo dejamos limpio.
                    preferencesManager.quitarProteccionPin(canal.getName());
                    Toast.makeText(this, "Canal oculto.", Toast.LENGTH_SHORT).show();
                    fetchData();
                })
                .setNegativeButton("Cancelar", null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /** Step 2b: marcar el canal como protegido con PIN (sigue visible pero pide PIN al entrar). */
    private void confirmarProtegerConPin(Canal canal) {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle("Proteger con PIN")
                .setMessage("\"" + canal.getName() + "\" seguirá visible en la grilla, pero te pediremos el PIN "
                        + "cada vez que lo quieras reproducir.\n\nSi todavía no configuraste un PIN, te lo "
                        + "solicitaremos al intentar abrirlo por primera vez.")
                .setPositiveButton("Proteger", (dd, ww) -> {
                    // The channel stays in the catalog, so no reload is needed; only the stored
                    // name changes.
                    preferencesManager.protegerPorPin(canal.getName());
                    Toast.makeText(this,
                        "Canal protegido. Pedirá PIN al reproducirse.",
                        Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancelar", null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /**
     * Removes the current favorites row before calling mezclarConVirtuales again, since that
     * method always adds a fresh one. The server lists were already filtered in place, so the
     * rerun only recomputes adult flags and favorites.
     */
    private void refrescarCategoriasVirtuales() {
        if (categorias == null || recyclerMain == null) return;
        List<Categoria> limpio = new ArrayList<>();
        for (Categoria c : categorias) {
            if (c == null || c.getName() == null) continue;
            if (CAT_MIS_FAVORITOS.equalsIgnoreCase(c.getName().trim())) continue;
            limpio.add(c);
        }
        categorias = mezclarConVirtuales(limpio);
        applyCatalog();
    }

    /** Abre el PlayerActivity con el canal seleccionado. */
    private void abrirPlayer(Canal canal, Categoria categoria) {
        reproducirLocal(canal, categoria);
    }

    /**
     * Si hay TVs detectados, pregunta al usuario si reproducir aquí o en un TV.
     * Si elige TV: hand-off via RemoteCaster.
     */
    private void elegirDondeReproducir(Canal canal, Categoria cat) {
        java.util.List<RemoteDiscovery.Tv> tvs = null;
        // A scanner error is treated as no TVs found, which falls back to local playback.
        try { tvs = RemoteTvScanner.get().currentTvs(); } catch (Throwable ignored) { }
        if (tvs == null || tvs.isEmpty()) {
            reproducirLocal(canal, cat);
            return;
        }
        final java.util.List<RemoteDiscovery.Tv> tvsFinal = tvs;
        int n = tvsFinal.size();
        // Entry 0 is local playback and entry i+1 is TV i. With 2 TVs the list has 3 entries, and
        // choosing entry 2 plays on the second TV.
        String[] opts = new String[n + 1];
        opts[0] = getString(R.string.remote_play_here);
        for (int i = 0; i < n; i++) {
            opts[i + 1] = getString(R.string.remote_play_on_tv, tvsFinal.get(i).name);
        }
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.remote_play_where)
                .setItems(opts, (dlg, which) -> {
                    if (which == 0) {
                        reproducirLocal(canal, cat);
                    } else {
                        RemoteDiscovery.Tv tv = tvsFinal.get(which - 1);
                        // Only the channel id is sent to the TV.
                        com.velnorex.tv.remote.RemoteCaster.playOnTv(tv, canal.getId());
                        Toast.makeText(this, getString(R.string.remote_playing_on, tv.name),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancelar, null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /** Reproducción local del canal elegido. Hace el check de streams y arma el Intent. */
    private void reproducirLocal(Canal canal, Categoria categoria) {
        if (canal == null || canal.getStreams() == null || canal.getStreams().isEmpty()) {
            Toast.makeText(this, "El contenido no tiene streams disponibles", Toast.LENGTH_LONG).show();
            return;
        }

        // STREAM_LIST: el primer stream con headers no vacíos pasa a idx 0
        // (se intercambia con el que estaba ahí). Sin ninguno, orden original.
        java.util.List<StreamInfo> streamList = new java.util.ArrayList<>(canal.getStreams());
        // Example: streams a, b, c where only c has headers become c, b, a. If a already has
        // headers, or none does, the order stays as it is.
        int firstWithHeaders = -1;
        for (int i = 0; i < streamList.size(); i++) {
            String h = streamList.get(i).getHeaders();
            if (h != null && !h.trim().isEmpty()) {
                firstWithHeaders = i;
                break;
            }
        }
        if (firstWithHeaders > 0 && streamList.size() > 1) {
            StreamInfo tmp = streamList.get(0);
            streamList.set(0, streamList.get(firstWithHeaders));
            streamList.set(firstWithHeaders, tmp);
        }

        Intent intent = new Intent(this, PlayerActivity.class);

        // Serializamos a JSON; si falla, la lista va como Serializable.
        try {
            // JSON is tried first; if that throws, the list goes under a different key as
            // Serializable.
            String json = gson.toJson(streamList);
            intent.putExtra("STREAM_LIST_JSON", json);
        } catch (Throwable ignored) {
            // último fallback que no debería pasar
            intent.putExtra("STREAM_LIST", (Serializable) streamList);
        }
        // The player always starts at index 0, so a swapped stream with headers plays first.
        intent.putExtra("CURRENT_INDEX", 0);
        intent.putExtra("CHANNEL_NAME", canal.getName());
        intent.putExtra("CHANNEL_ICON", canal.getIcon());

        // Guardar estado previo para poder restaurar foco con "Back".
        playerLaunchedChannel = canal;
        // Launch state is reset before being filled, so a failure in the block below leaves only
        // playerLaunchedChannel set.
        playerLaunchedChannels = null;
        playerLaunchedIndex = -1;
        pendingPlayerReturn = null;
        try {
            List<Canal> lista = getAllCanalesDeCategorias(this.categorias);
            // idx is the channel's position in the flattened catalog for the clicked row; when it
            // is -1, index 0 is sent instead.
            int idx = ChannelOverlayPosition.globalIndex(this.categorias, categoria, canal);
            playerLaunchedChannels = lista;
            playerLaunchedIndex = idx;

            java.util.UUID token = ChannelStore.put(lista);
            intent.putExtra("CANAL_LIST_TOKEN", token.toString());
            intent.putExtra("CANAL_INDEX", idx >= 0 ? idx : 0);

            // indexOf finds the row by equality; a null category (a deeplink or a click without a
            // row) leaves -1 for ChannelOverlayPosition to work out from idx.
            int categoryIndex = categoria != null && categorias != null ? categorias.indexOf(categoria) : -1;
            categoryIndex = ChannelOverlayPosition.categoryIndex(categorias, lista, idx, categoryIndex);
            if (categoryIndex >= 0) intent.putExtra("CATEGORIA_INDEX", categoryIndex);
        } catch (Throwable ignored) { /* si falla, el player queda en modo 1 canal */ }

        // Las categorías completas viajan por token (ChannelStore), no en el Intent.
        try {
            if (categorias != null && !categorias.isEmpty()) {
                // The outer category list is copied, so categories removed from categorias later
                // do not change the list the player received.
                java.util.UUID token = ChannelStore.put(new java.util.ArrayList<>(categorias));
                intent.putExtra("CATEGORIAS_TOKEN", token.toString());
            }
        } catch (Throwable ignored) { }

        // Set before the player starts, so repeated clicks are blocked until onResume clears it.
        cargandoCanal = true;
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        YouPlayBackgroundPlayback.yieldToChannelPlayer(this);
        startActivityForResult(intent, REQ_PLAYER_RETURN);
    }

    /**
     * Uses the long version code on Android 9 and later and the int field before that; if the
     * package cannot be found, fixed values "0.0.0" and 0 are sent.
     */
    private void obtenerDatosVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentPackageName = pi.packageName;
            currentVersionName = pi.versionName;
            currentVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode()
                    : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            currentPackageName = getPackageName();
            currentVersionName = "0.0.0";
            currentVersionCode = 0L;
        }
    }

    /**
     * Flattens rows in order, skipping null rows and rows without a list, and calls
     * AdultPinGate.markAdultCategory on each row visited. A null input returns the immutable empty
     * list.
     */
    private List<Canal> getAllCanalesDeCategorias(List<Categoria> cats) {
        if (cats == null) return Collections.emptyList();
        List<Canal> out = new ArrayList<>();
        for (Categoria c : cats) {
            if (c == null || c.getLista() == null) continue;
            AdultPinGate.markAdultCategory(c);
            out.addAll(c.getLista());
        }
        return out;
    }

    /**
     * The catalog fetch follows 2000 ms after verificarSesion from the superclass starts.
     */
    private void verificarSesionYRecargar() {
        verificarSesion();
        // delay corto
        new Handler(Looper.getMainLooper()).postDelayed(this::fetchData, 2000);
    }

    void triggerRefetchForTest(boolean dropTail) {
    }

    private ConnectivityManager.NetworkCallback netCb;
    /**
     * Volatile because the network callback thread writes and reads it.
     */
    private volatile boolean netValidated = false;
    /**
     * Volatile because the UI thread writes it and the network callback thread reads it.
     */
    private volatile boolean lastFetchFailed = false;
    /**
     * Set once the first catalog attempt, success or final error, has been drawn; it is never
     * reset, so later loads do not delay notices again.
     */
    private boolean initialCatalogSettled = false;
    /**
     * True while the pre-draw wait is armed; it blocks a second listener from being added during
     * that wait.
     */
    private boolean initialCatalogLayoutPending = false;
}
