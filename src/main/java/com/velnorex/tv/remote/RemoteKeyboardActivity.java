/*
 * Lets a phone act as a remote keyboard and D-pad for a TV. The screen has two states: a list of
 * discovered TVs, and a keyboard panel once a connection is up. On start it connects to a TV
 * passed in the Intent; otherwise it listens to the shared scanner, which fills `found` and may
 * auto-connect once to the TV remembered in `RemotePrefs`. Each connection uses a new
 * `RemoteKeyboardClient`, and its callbacks switch between the two screens. The `connected` flag,
 * set only by the two screen-state methods, gates every send.
 */
package com.velnorex.tv.remote;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorex.tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteKeyboardActivity extends AppCompatActivity
        implements RemoteKeyboardClient.Listener, RemoteTvScanner.Listener {

    /**
     * Host and port are both required (port must be above 0) to connect on launch; the name is
     * optional and falls back to the host.
     */
    public static final String EXTRA_TV_HOST = "pd.remote.host";
    public static final String EXTRA_TV_PORT = "pd.remote.port";
    public static final String EXTRA_TV_NAME = "pd.remote.name";

    private TextView statusText;
    private TextView hintText;
    private LinearLayout devicesContainer;
    private LinearLayout keyboardContainer;
    private TextView connectedLabel;
    private EditText input;

    /**
     * Keyed by TV name, so two TVs with the same name collapse into one entry, and the later one
     * wins. Insertion order is kept, and the list sort preserves it among equal entries.
     */
    private final Map<String, RemoteDiscovery.Tv> found = new LinkedHashMap<>();
    private RemoteKeyboardClient client;
    private RemoteDiscovery.Tv currentTv;
    /**
     * Set in onCreate and used only once, by the first onStart.
     */
    private RemoteDiscovery.Tv pendingAutoConnect;
    /**
     * Becomes true only in showKeyboardUi (after the TV's welcome) and false in showDiscoveryUi,
     * so buttons do nothing while a connection is still being set up.
     */
    private boolean connected = false;
    private boolean autoConnected = false;   // preferido ya auto-conectado en esta sesión
    private boolean manualMode = false;      // usuario eligió otra TV → no auto-reconectar aquí
    private String rememberedName;           // nombre de la última TV guardada

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_keyboard);

        statusText = findViewById(R.id.remote_status);
        hintText = findViewById(R.id.remote_hint);
        devicesContainer = findViewById(R.id.remote_devices);
        keyboardContainer = findViewById(R.id.remote_keyboard);
        connectedLabel = findViewById(R.id.remote_connected_label);
        input = findViewById(R.id.remote_input);
        Button enter = findViewById(R.id.remote_btn_enter);
        Button clear = findViewById(R.id.remote_btn_clear);
        Button disconnect = findViewById(R.id.remote_btn_disconnect);
        Button home = findViewById(R.id.remote_btn_home);
        Button youplay = findViewById(R.id.remote_btn_youplay);
        Button searchYouplay = findViewById(R.id.remote_btn_search_youplay);

        rememberedName = RemotePrefs.lastName(this);

        // Sincroniza CADA cambio (tipo, pega o corrige) hacia la TV.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // This also fires for programmatic changes: the setText("") calls in
                // showKeyboardUi, in the clear button and in onClearInput each send an empty text
                // to the TV while connected.
                if (client != null && connected) client.sendSet(s == null ? "" : s.toString());
            }
        });

        enter.setOnClickListener(v -> { if (client != null && connected) client.sendEnter(); });
        clear.setOnClickListener(v -> input.setText(""));
        disconnect.setOnClickListener(v -> changeTv());
        home.setOnClickListener(v -> { if (client != null && connected) client.sendNav("home"); });
        youplay.setOnClickListener(v -> { if (client != null && connected) client.sendNav("youplay"); });
        searchYouplay.setOnClickListener(v -> {
            if (client == null || !connected) return;
            // Leading and trailing spaces are trimmed, so a query of only spaces counts as empty
            // and shows a toast instead of being sent.
            String query = input.getText() == null ? "" : input.getText().toString().trim();
            if (query.isEmpty()) {
                Toast.makeText(this, R.string.remote_type_something, Toast.LENGTH_SHORT).show();
                return;
            }
            client.sendYouPlaySearch(query);
        });

        wireKey(R.id.remote_up, "up");
        wireKey(R.id.remote_down, "down");
        wireKey(R.id.remote_left, "left");
        wireKey(R.id.remote_right, "right");
        wireKey(R.id.remote_ok, "ok");
        wireKey(R.id.remote_back, "back");
        wireKey(R.id.remote_vol_down, "vol_down");
        wireKey(R.id.remote_vol_up, "vol_up");

        // Si viene con una TV concreta en el Intent, se conecta a ella al arrancar.
        Intent it = getIntent();
        String host = it != null ? getIntent().getStringExtra(EXTRA_TV_HOST) : null;
        int port = it != null ? getIntent().getIntExtra(EXTRA_TV_PORT, -1) : -1;
        String name = it != null ? getIntent().getStringExtra(EXTRA_TV_NAME) : null;
        // A missing port reads as -1, which fails this check, so nothing is queued and onStart
        // falls through to discovery.
        if (host != null && port > 0) {
            pendingAutoConnect = new RemoteDiscovery.Tv(name == null ? host : name, host, port);
        }

        // Pantalla de búsqueda mientras no hay conexión.
        showDiscoveryUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to the screen with a live connection keeps it as is; discovery was only
        // unhooked in onStop and is not restarted.
        if (connected) return;
        if (pendingAutoConnect != null) {
            RemoteDiscovery.Tv tv = pendingAutoConnect;
            pendingAutoConnect = null;
            // Marking this as already auto-connected stops onTvFound from also auto-connecting to
            // the remembered TV later in this session.
            autoConnected = true;
            connectTo(tv, false);
        } else {
            startDiscovery();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the scanner listener is removed; the client and its socket stay open while the
        // activity is stopped.
        stopDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (client != null) {
            // Detaching first means the disconnect callback that close() posts is dropped instead
            // of reaching a destroyed activity.
            client.detach();
            client.close();
            client = null;
        }
    }

    private void wireKey(int viewId, final String key) {
        View v = findViewById(viewId);
        // Keys missing from the layout are simply skipped.
        if (v == null) return;
        v.setOnClickListener(x -> {
            if (client != null && connected) client.sendKey(key);
        });
    }

    // ---------- Estados de pantalla ----------

    private void showDiscoveryUi() {
        connected = false;
        keyboardContainer.setVisibility(View.GONE);
        devicesContainer.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        statusText.setText(R.string.remote_searching);
        refreshDeviceList();
    }

    private void showKeyboardUi(String tvName) {
        // Must be true before input.setText("") below, so the text watcher sends an empty string
        // and clears the TV-side field.
        connected = true;
        devicesContainer.setVisibility(View.GONE);
        keyboardContainer.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        statusText.setText(getString(R.string.remote_connected_to, tvName));
        connectedLabel.setText(getString(R.string.remote_connected_to, tvName));
        input.setText("");
        input.requestFocus();
        // Showing the soft keyboard is delayed by 150 ms so the field can take focus first; any
        // failure is ignored because the keyboard panel works without it.
        input.postDelayed(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            } catch (Throwable ignore) {}
        }, 150);
    }

    private void refreshDeviceList() {
        devicesContainer.removeAllViews();
        // With no TVs, a single placeholder text row replaces the list.
        if (found.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.remote_no_tvs);
            empty.setTextColor(0xCCFFFFFF);
            empty.setPadding(0, 24, 0, 0);
            devicesContainer.addView(empty);
            return;
        }
        List<RemoteDiscovery.Tv> list = new ArrayList<>(found.values());
        // Moves the remembered TV to the top and leaves all other ties at 0. For example, found in
        // the order A, B (remembered), C, the list shows B, A, C.
        Collections.sort(list, (first, second) -> {
            boolean firstRemembered = isRemembered(first.name);
            boolean secondRemembered = isRemembered(second.name);
            if (firstRemembered == secondRemembered) return 0;
            return firstRemembered ? -1 : 1;
        });

        LayoutInflater inf = getLayoutInflater();
        for (final RemoteDiscovery.Tv tv : list) {
            View row = inf.inflate(R.layout.item_remote_tv, devicesContainer, false);
            TextView nameView = row.findViewById(R.id.tv_name);
            TextView hostView = row.findViewById(R.id.tv_host);
            TextView badge = row.findViewById(R.id.tv_badge);
            nameView.setText(tv.name);
            hostView.setText(tv.host);
            if (isRemembered(tv.name)) {
                // La TV guardada como última vez: destacada.
                int pl = row.getPaddingLeft(), pt = row.getPaddingTop(),
                        pr = row.getPaddingRight(), pb = row.getPaddingBottom();
                row.setBackgroundResource(R.drawable.bg_remote_tv_card_active);
                row.setPadding(pl, pt, pr, pb);
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
            row.setOnClickListener(v -> {
                // A tapped row also sets this flag, so a remembered TV found later will not take
                // over the connection.
                autoConnected = true;   // la tocaste tú; no auto-reconectar
                connectTo(tv, false);
            });
            devicesContainer.addView(row);
        }
    }

    private boolean isRemembered(String name) {
        return rememberedName != null && rememberedName.equals(name);
    }

    // ---------- Conexión ----------

    private void connectTo(RemoteDiscovery.Tv tv, boolean auto) {
        currentTv = tv;
        // `auto` only selects the status text: "reconnecting" for the remembered TV, "connecting"
        // otherwise.
        statusText.setText(getString(auto ? R.string.remote_reconnecting_to : R.string.remote_connecting_to, tv.name));
        stopDiscovery();
        // The old client is detached before closing, so its disconnect callback cannot reset the
        // screen for the new connection.
        if (client != null) {
            client.detach();
            client.close();
        }
        client = new RemoteKeyboardClient(tv.host, tv.port, RemoteProtocol.defaultPhoneName(), this);
        client.connect();
    }

    private void changeTv() {
        // Unlike autoConnected, this blocks auto-connect even when the remembered TV reappears
        // after a disconnect.
        manualMode = true;  // no volver a auto-conectar ninguna TV en esta sesión
        if (client != null) {
            client.detach();
            client.close();
            client = null;
        }
        showDiscoveryUi();
        startDiscovery();
    }

    private void startDiscovery() {
        // The list is rebuilt from the scanner's current results through onTvFound. That call can
        // auto-connect right away if the remembered TV is already resolved.
        found.clear();
        RemoteTvScanner scanner = RemoteTvScanner.get();
        scanner.start(this);
        scanner.addListener(this);
        // Poblar la lista con lo que ya resolvió el escaneo compartido
        for (RemoteDiscovery.Tv tv : scanner.currentTvs()) onTvFound(tv);
        refreshDeviceList();
    }

    private void stopDiscovery() {
        // El escaneo es compartido (no se detiene aquí); solo nos desenganchamos
        // del listener para no seguir recibiendo eventos en esta Activity.
        RemoteTvScanner.get().removeListener(this);
    }

    // ---------- RemoteTvScanner.Listener ----------

    @Override
    public void onTvFound(RemoteDiscovery.Tv tv) {
        // A second report for the same name overwrites the entry with the newer host and port.
        found.put(tv.name, tv);
        // Auto-conectar a la TV guardada como última vez
        if (!connected && !manualMode && !autoConnected && isRemembered(tv.name)) {
            autoConnected = true;
            connectTo(tv, true);
            return;
        }
        // The list is hidden while connected, so it is only rebuilt on the discovery screen.
        if (!connected) refreshDeviceList();
    }

    @Override
    public void onTvLost(String name) {
        // remove() returns null for names not in the list, so unknown losses do not redraw
        // anything.
        if (found.remove(name) != null && !connected) {
            refreshDeviceList();
        }
    }

    // ---------- RemoteKeyboardClient.Listener ----------

    @Override
    public void onConnected(String tvName) {
        showKeyboardUi(tvName);
        if (currentTv != null) {
            // currentTv was set in connectTo, so the TV saved here is the one dialled, under its
            // discovered name rather than the name the TV reports.
            RemotePrefs.saveLastTv(this, currentTv.name, currentTv.host, currentTv.port);
            rememberedName = currentTv.name;
        }
    }

    @Override
    public void onDisconnected(String reasonOrNull) {
        boolean wasConnected = connected;
        // After the first disconnect is handled, `connected` is false and `client` is null, so a
        // repeated callback returns here. A failed first connect still passes, because client is
        // non-null.
        if (!wasConnected && client == null) return;  // evita doble manejo
        client = null;
        showDiscoveryUi();
        startDiscovery();
        // Losing a working connection gives a short toast. A failure before the welcome shows the
        // reason in a long toast, and shows nothing when the reason is null.
        if (wasConnected) {
            Toast.makeText(this, R.string.remote_disconnected, Toast.LENGTH_SHORT).show();
        } else if (reasonOrNull != null) {
            Toast.makeText(this, getString(R.string.remote_connect_failed, reasonOrNull), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNoField() {
        // The hint stays visible until the next screen-state change hides it.
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(R.string.remote_no_field);
    }

    @Override
    public void onClearInput() {
        // La TV pidió vaciar el texto: se limpia también en el celular.
        if (input != null) input.setText("");
    }
}
