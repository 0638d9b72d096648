package com.velnorex.tv.events;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velnorex.tv.Canal;
import com.velnorex.tv.Categoria;
import com.velnorex.tv.MainActivity;
import com.velnorex.tv.MultiviewActivity;
import com.velnorex.tv.PreferencesManager;
import com.velnorex.tv.R;
import com.velnorex.tv.core.Activities;
import com.velnorex.tv.core.AdultPinGate;
import com.velnorex.tv.core.AppExecutors;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.EventNotificationPreferences;
import com.velnorex.tv.core.HttpClients;

import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Agenda de eventos: los eventos en vivo y próximos de la API de eventos con los canales del catálogo
 * (lista.json) que los transmiten. Filtros (todos, en vivo, hoy, Argentina), búsqueda, actualizar
 * y avisos de eventos. Un evento abre su canal en MainActivity por play_canal_id, como el aviso
 * push de un evento; la multivista abre los canales de los eventos listados.
 */
public class EventsActivity extends AppCompatActivity {

    private static final String URL_LISTA = "https://catalogo.example/lista.json";
    private static final String URL_EVENTOS = "https://api.streaming.example/pd/api/api.php/events";

    private final OkHttpClient client = HttpClients.shared();
    private final Gson gson = new Gson();

    private RecyclerView recycler;
    private EventsAdapter adapter;
    private View loading;
    private TextView state;
    private TextView summary;
    private TextView updated;
    private EditText search;

    /** Eventos no terminados con al menos un canal disponible, ordenados por inicio. */
    private List<Evento> eventos = Collections.emptyList();
    /** Los que pasan el filtro y la búsqueda; son los que abre la multivista. */
    private final List<Evento> visibles = new ArrayList<>();
    private int filtro = R.id.events_filter_all;
    /** Hubo al menos una carga buena; antes, el estado vacío no se muestra. */
    private boolean cargado;
    /** Cuenta las cargas; una respuesta de una carga anterior se descarta. */
    private int cargaSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        recycler = findViewById(R.id.events_recycler);
        loading = findViewById(R.id.events_loading);
        state = findViewById(R.id.events_state);
        summary = findViewById(R.id.events_summary);
        updated = findViewById(R.id.events_updated);
        search = findViewById(R.id.events_search);

        adapter = new EventsAdapter(this::abrirEvento);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.events_back).setOnClickListener(v -> finish());
        findViewById(R.id.events_refresh).setOnClickListener(v -> cargar());
        findViewById(R.id.events_multiview).setOnClickListener(v -> abrirMultivista());

        CompoundButton alerts = findViewById(R.id.events_alerts);
        alerts.setChecked(EventNotificationPreferences.isEnabled(this));
        alerts.setOnCheckedChangeListener((b, on) -> EventNotificationPreferences.setEnabled(this, on));

        int[] chips = {R.id.events_filter_all, R.id.events_filter_live,
                R.id.events_filter_today, R.id.events_filter_argentina};
        for (int id : chips) {
            findViewById(id).setOnClickListener(v -> {
                filtro = v.getId();
                for (int other : chips) ((CompoundButton) findViewById(other)).setChecked(other == filtro);
                aplicarFiltros();
            });
        }
        ((CompoundButton) findViewById(filtro)).setChecked(true);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { aplicarFiltros(); }
        });

        cargar();
    }

    /** Descarga catálogo y eventos en segundo plano y aplica el resultado en el hilo principal. */
    private void cargar() {
        final int seq = ++cargaSeq;
        loading.setVisibility(View.VISIBLE);
        state.setVisibility(View.GONE);
        PreferencesManager prefs = new PreferencesManager(this);
        AppExecutors.io(() -> {
            List<Evento> result = null;
            String error = null;
            try {
                List<Categoria> categorias = gson.fromJson(fetch(URL_LISTA),
                        new TypeToken<List<Categoria>>(){}.getType());
                JsonObject respuesta = fetch(URL_EVENTOS).getAsJsonObject();
                if (!respuesta.has("status") || !"ok".equals(respuesta.get("status").getAsString())
                        || !respuesta.has("events")) {
                    throw new IOException("respuesta inválida");
                }
                List<Evento> lista = gson.fromJson(respuesta.get("events"),
                        new TypeToken<List<Evento>>(){}.getType());
                result = resolver(lista, canalesDisponibles(categorias, prefs));
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            final List<Evento> ok = result;
            final String motivo = error;
            Activities.runOnUiSafe(this, () -> {
                if (seq != cargaSeq) return;
                loading.setVisibility(View.GONE);
                if (ok == null) {
                    // La lista anterior, si había, queda a la vista.
                    String msg = "No se pudieron cargar los eventos (" + motivo + "). Probá Actualizar.";
                    if (eventos.isEmpty()) {
                        state.setText(msg);
                        state.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                eventos = ok;
                cargado = true;
                updated.setText("Actualizado " + new SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(new Date()));
                aplicarFiltros();
            });
        });
    }

    /** lista.json es un array de categorías; la API de eventos, un objeto con status y events. */
    private JsonElement fetch(String url) throws IOException {
        Request request = new Request.Builder().url(url)
                .header("Cache-Control", "no-cache").build();
        try (Response resp = client.newCall(request).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) throw new IOException("HTTP " + resp.code());
            return JsonParser.parseString(resp.body().string());
        }
    }

    /**
     * Canales del catálogo por id, sin los ocultos, sin los que no tienen streams y, con plan "0",
     * sin adultos (las mismas reglas con que la multivista y el catálogo los dejan ver). Vale el
     * primero de cada id.
     */
    private static Map<Long, Canal> canalesDisponibles(List<Categoria> categorias, PreferencesManager prefs) {
        Map<Long, Canal> porId = new HashMap<>();
        boolean sinAdultos = "0".equals(prefs.getPlan().trim());
        if (categorias == null) return porId;
        for (Categoria c : categorias) {
            if (c == null || c.getLista() == null) continue;
            AdultPinGate.markAdultCategory(c);
            for (Canal ch : c.getLista()) {
                if (ch == null || ch.getId() <= 0 || ch.getName() == null) continue;
                if (prefs.estaBloqueado(ch.getName()) || (sinAdultos && ch.isAdult())) continue;
                if (ch.getStreams() == null || ch.getStreams().isEmpty()) continue;
                if (!porId.containsKey(ch.getId())) porId.put(ch.getId(), ch);
            }
        }
        return porId;
    }

    /** Une cada evento con sus canales; quedan los no terminados que tienen alguno, por inicio. */
    private static List<Evento> resolver(List<Evento> lista, Map<Long, Canal> porId) {
        List<Evento> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (lista == null) return out;
        for (Evento ev : lista) {
            if (ev == null || ev.title == null || ev.end <= now || ev.channels == null) continue;
            for (Long id : ev.channels) {
                Canal canal = id == null ? null : porId.get(id);
                if (canal != null && !ev.canales.contains(canal)) ev.canales.add(canal);
            }
            if (!ev.canales.isEmpty()) out.add(ev);
        }
        Collections.sort(out, (a, b) -> Long.compare(a.start, b.start));
        return out;
    }

    /** Aplica filtro y búsqueda, arma las secciones (en vivo, después un día por sección) y el resumen. */
    private void aplicarFiltros() {
        long now = System.currentTimeMillis();
        String q = normalizar(search.getText().toString());
        visibles.clear();
        int vivos = 0, hoy = 0;
        for (Evento ev : eventos) {
            boolean live = ev.isLive(now);
            boolean deHoy = live || mismoDia(ev.start, now);
            if (live) vivos++;
            if (deHoy) hoy++;
            if (filtro == R.id.events_filter_live && !live) continue;
            if (filtro == R.id.events_filter_today && !deHoy) continue;
            if (filtro == R.id.events_filter_argentina && !"AR".equalsIgnoreCase(ev.country)) continue;
            if (!q.isEmpty() && !normalizar(textoDeBusqueda(ev)).contains(q)) continue;
            visibles.add(ev);
        }
        summary.setText(vivos + " en vivo · " + hoy + " hoy · " + eventos.size() + " en total");

        List<Object> rows = new ArrayList<>();
        List<Evento> enVivo = new ArrayList<>();
        Map<String, List<Evento>> porDia = new LinkedHashMap<>();
        SimpleDateFormat dia = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        for (Evento ev : visibles) {
            if (ev.isLive(now)) enVivo.add(ev);
            else porDia.computeIfAbsent(dia.format(new Date(ev.start)), k -> new ArrayList<>()).add(ev);
        }
        if (!enVivo.isEmpty()) {
            rows.add(new EventsAdapter.Section("En vivo", "Ahora", enVivo.size()));
            rows.addAll(enVivo);
        }
        for (List<Evento> delDia : porDia.values()) {
            long start = delDia.get(0).start;
            rows.add(new EventsAdapter.Section(nombreDelDia(start, now),
                    new SimpleDateFormat("dd/MM", Locale.getDefault()).format(new Date(start)),
                    delDia.size()));
            rows.addAll(delDia);
        }
        adapter.submit(rows, now);
        if (cargado) {
            state.setText(eventos.isEmpty() ? "No hay eventos programados." : "No hay eventos para este filtro.");
            state.setVisibility(visibles.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private static String textoDeBusqueda(Evento ev) {
        StringBuilder sb = new StringBuilder(ev.title);
        for (String s : new String[]{ev.subtitle, ev.type,
                ev.home != null ? ev.home.name : null, ev.away != null ? ev.away.name : null}) {
            if (s != null) sb.append(' ').append(s);
        }
        for (Canal c : ev.canales) sb.append(' ').append(c.getName());
        return sb.toString();
    }

    /** Minúsculas y sin tildes: "Fútbol" y "futbol" coinciden. */
    private static String normalizar(String s) {
        return Normalizer.normalize(s.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    private static boolean mismoDia(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    private static String nombreDelDia(long when, long now) {
        if (mismoDia(when, now)) return "Hoy";
        if (mismoDia(when, now + 24L * 60 * 60 * 1000)) return "Mañana";
        String d = new SimpleDateFormat("EEEE", new Locale("es")).format(new Date(when));
        return d.substring(0, 1).toUpperCase(Locale.ROOT) + d.substring(1);
    }

    /** Con un solo canal lo abre; con varios, pregunta cuál. */
    private void abrirEvento(Evento ev) {
        if (ev.canales.size() == 1) {
            abrirCanal(ev.canales.get(0));
            return;
        }
        String[] nombres = new String[ev.canales.size()];
        for (int i = 0; i < nombres.length; i++) nombres[i] = ev.canales.get(i).getName();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(ev.title)
                .setItems(nombres, (d, which) -> abrirCanal(ev.canales.get(which)))
                .setNegativeButton(R.string.cancelar, null)
                .create();
        DialogFocus.applyTv(dialog);
        dialog.show();
    }

    /**
     * MainActivity (singleTask) recibe el canal por play_canal_id como el aviso de un evento: lo
     * pasa por el PIN, abre el player y al volver deja el foco en ese canal.
     */
    private void abrirCanal(Canal canal) {
        startActivity(new Intent(this, MainActivity.class).putExtra("play_canal_id", canal.getId()));
    }

    /**
     * Multivista con los canales de los eventos listados. Los horarios pasan a la base de
     * SystemClock.elapsedRealtime, la que usa MultiviewActivity; los que están en vivo ocupan
     * las pantallas al abrir.
     */
    private void abrirMultivista() {
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        List<MultiviewActivity.ChannelOption> options = new ArrayList<>();
        List<MultiviewActivity.ChannelOption> initial = new ArrayList<>();
        for (Evento ev : visibles) {
            if (ev.end <= now) continue;
            for (Canal canal : ev.canales) {
                MultiviewActivity.ChannelOption option = new MultiviewActivity.ChannelOption(canal,
                        ev.title, elapsed + (ev.start - now), elapsed + (ev.end - now));
                options.add(option);
                if (ev.isLive(now)) initial.add(option);
            }
        }
        MultiviewActivity.openEvents(this, options, initial);
    }
}
