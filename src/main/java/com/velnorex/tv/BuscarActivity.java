/*
 * Channel search screen: onCreate takes the channel list from ChannelStore by the UUID token in
 * the CANAL_TOKEN extra, shows it in a RecyclerView, and narrows it as the user types. The adapter
 * and filtrarResultados share one list, listaFiltrada, which is cleared and refilled in place so
 * the adapter sees each change. A tapped channel with streams goes through AdultPinGate before
 * abrirPlayer hands its streams and a new store token for the full list to PlayerActivity. On TV,
 * the back button and the keyboard's search action are adjusted for remote-control focus.
 */
package com.velnorex.tv;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.velnorex.tv.core.AdultPinGate;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.youplay.YouPlayBackgroundPlayback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BuscarActivity extends AppCompatActivity {
    private EditText etBusqueda;
    private ImageView btnBack;
    private RecyclerView recyclerResultados;
    private BuscarAdapter buscarAdapter;
    /**
     * Full channel list; the code here only reads it, so the immutable Collections.emptyList()
     * fallback is never written to.
     */
    private List<Canal> listaCanales;
    /**
     * Given to the adapter by reference, so it must stay the same instance; assigning a new list
     * would leave the adapter showing the old one.
     */
    private List<Canal> listaFiltrada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscador);

        etBusqueda = findViewById(R.id.et_busqueda);
        btnBack = findViewById(R.id.btn_back);
        recyclerResultados = findViewById(R.id.recycler_resultados);

        // Recibir lista por token
        String token = getIntent().getStringExtra("CANAL_TOKEN");
        if (token != null) {
            // The unchecked cast assumes the store holds a List<Canal> under this token.
            listaCanales = (List<Canal>) ChannelStore.get(UUID.fromString(token));
        }
        if (listaCanales == null) listaCanales = Collections.emptyList();
        // A separate copy, so filtering can clear and refill it without touching listaCanales.
        listaFiltrada = new ArrayList<>(listaCanales);

        // Configura RecyclerView
        recyclerResultados.setLayoutManager(new LinearLayoutManager(this));
        buscarAdapter = new BuscarAdapter(listaFiltrada);
        recyclerResultados.setAdapter(buscarAdapter);

        // Click en resultado
        buscarAdapter.setOnCanalClickListener(canal -> {
            // Channels with a null or empty stream list stop here with a toast, so abrirPlayer
            // only ever gets a channel with at least one stream.
            if (canal == null || canal.getStreams() == null || canal.getStreams().isEmpty()) {
                Toast.makeText(this, "El canal no tiene streams disponibles", Toast.LENGTH_LONG).show();
                return;
            }
            AdultPinGate.gate(this, canal, () -> abrirPlayer(canal));
        });

        // Botón regresar
        btnBack.setOnClickListener(v -> onBackPressed());
        // TV: mantener el botón atrás navegable sin romper la vista móvil.
        if (TvDetection.isTvMode(this)) {
            btnBack.setFocusable(true);
            btnBack.setFocusableInTouchMode(true);
            btnBack.setClickable(true);
            btnBack.setBackgroundResource(R.drawable.bg_tv_topbar_chip);
            // 8 dp converted to pixels; at density 2.0 this gives 16 px on each side.
            int tvChipPadding = (int) (8f * getResources().getDisplayMetrics().density);
            btnBack.setPadding(tvChipPadding, tvChipPadding, tvChipPadding, tvChipPadding);
            btnBack.setContentDescription("Volver");
        }

        // Búsqueda en tiempo real
        etBusqueda.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                filtrarResultados(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Con control remoto: al presionar buscar o Enter, enviar el foco al primer resultado.
        etBusqueda.setOnEditorActionListener((v, actionId, event) -> {
            boolean searchAction = actionId == EditorInfo.IME_ACTION_SEARCH;
            // Only the key-down half of Enter counts, so one press does not trigger the action
            // twice.
            boolean enterAction = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (searchAction || enterAction) {
                if (recyclerResultados != null && buscarAdapter != null && buscarAdapter.getItemCount() > 0) {
                    // Posted so the focus request runs after the pending layout; the first row's
                    // holder may still not exist, and then focus falls back to the list itself.
                    recyclerResultados.post(() -> {
                        RecyclerView.ViewHolder holder = recyclerResultados.findViewHolderForAdapterPosition(0);
                        if (holder != null && holder.itemView != null) {
                            holder.itemView.requestFocus();
                        } else {
                            recyclerResultados.requestFocus();
                        }
                    });
                }
                // Search and Enter are consumed even when there are no results, so the keyboard's
                // default action does not run.
                return true;
            }
            return false;
        });
    }

    private void abrirPlayer(Canal canal) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("CURRENT_INDEX", 0);
        intent.putExtra("CHANNEL_NAME", canal.getName());
        intent.putExtra("CHANNEL_ICON", canal.getIcon());
        try {
            // Streams travel as JSON; if Gson throws, the raw list is sent as a Serializable extra
            // under the STREAM_LIST key instead.
            intent.putExtra("STREAM_LIST_JSON", new Gson().toJson(canal.getStreams()));
        } catch (Throwable t) {
            intent.putExtra("STREAM_LIST", (Serializable) canal.getStreams());
        }
        try {
            // indexOf uses equals, which Canal does not override, so it matches the same instance;
            // the filtered entries are the objects from listaCanales, so a channel at position 7
            // of the full list gives 7 even when it was first in the results. A miss gives -1,
            // which is sent as 0.
            int idx = (listaCanales != null) ? listaCanales.indexOf(canal) : -1;
            String tok = ChannelStore.put((listaCanales != null) ? listaCanales : Collections.emptyList()).toString();
            intent.putExtra("CANAL_LIST_TOKEN", tok);
            intent.putExtra("CANAL_INDEX", idx >= 0 ? idx : 0);
        } catch (Throwable ignored) { }
        YouPlayBackgroundPlayback.yieldToChannelPlayer(this);
        startActivity(intent);
    }

    private void filtrarResultados(String query) {
        // Each call rebuilds from listaCanales, so deleting characters widens the results again.
        listaFiltrada.clear();
        if (query.isEmpty()) {
            listaFiltrada.addAll(listaCanales);
        } else {
            // Case-insensitive substring match in the default locale, so "news" matches "CNN
            // News"; null channels and unnamed ones never match a non-empty query, though an empty
            // query restores every entry, nulls included.
            String q = query.toLowerCase();
            for (Canal c : listaCanales) {
                if (c != null && c.getName() != null && c.getName().toLowerCase().contains(q)) {
                    listaFiltrada.add(c);
                }
            }
        }
        // A full refresh, since any number of rows can change with each keystroke.
        buscarAdapter.notifyDataSetChanged();
    }
}
