/*
 * Process-wide singleton that starts a RemoteDiscovery and registers itself as its listener. It
 * keeps the TVs found so far, keyed by name in insertion order, and passes each found or lost
 * event on to its own listeners. stop discards the discovery and clears the list but keeps the
 * listeners. The static prompt flag is separate state that this class never reads.
 */
package com.velnorex.tv.remote;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Escucha compartida de Play Digitals en la LAN: mientras está en marcha
 * mantiene la lista de TVs encontradas (por nombre) y avisa a los oyentes
 * registrados de cada TV que aparece o desaparece.
 */
public final class RemoteTvScanner implements RemoteDiscovery.Listener {

    public interface Listener {
        void onTvFound(RemoteDiscovery.Tv tv);
        void onTvLost(String name);
    }

    /**
     * Double-checked locking; volatile makes other threads see a fully built instance.
     */
    private static volatile RemoteTvScanner INSTANCE;

    /** Bandera global de si el aviso de conexión a una TV está en pantalla. */
    private static volatile boolean promptShowing = false;

    /**
     * The map is synchronized, but reading all its entries still needs a lock on the map itself,
     * as currentTvs and hasTvs take.
     */
    private final Map<String, RemoteDiscovery.Tv> tvs =
            java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Copy-on-write lets events iterate while listeners are added or removed, without locking.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private RemoteDiscovery discovery;
    private boolean running = false;

    public static RemoteTvScanner get() {
        if (INSTANCE == null) {
            synchronized (RemoteTvScanner.class) {
                if (INSTANCE == null) INSTANCE = new RemoteTvScanner();
            }
        }
        return INSTANCE;
    }

    private RemoteTvScanner() {}

    public static boolean isPromptShowing() { return promptShowing; }
    public static void setPromptShowing(boolean showing) { promptShowing = showing; }

    public void start(Context ctx) {
        // A second start while running is ignored; after stop, start creates a fresh
        // RemoteDiscovery.
        if (running) return;
        running = true;
        discovery = new RemoteDiscovery(ctx);
        discovery.start(this);
    }

    public void stop() {
        running = false;
        if (discovery != null) {
            discovery.stop();
            discovery = null;
        }
        // Listeners get no onTvLost for the TVs cleared here.
        tvs.clear();
    }

    public boolean isRunning() { return running; }

    public List<RemoteDiscovery.Tv> currentTvs() {
        synchronized (tvs) {
            return new ArrayList<>(tvs.values());
        }
    }

    public boolean hasTvs() {
        synchronized (tvs) {
            return !tvs.isEmpty();
        }
    }

    public void addListener(Listener l) {
        // The contains check keeps a listener from being added twice, so it receives each event
        // once.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    @Override
    public void onTvFound(RemoteDiscovery.Tv tv) {
        // A TV announced again under the same name replaces the earlier entry but keeps its
        // original position.
        tvs.put(tv.name, tv);
        for (Listener l : listeners) {
            // A listener that throws is skipped, so the remaining listeners still get the event.
            try { l.onTvFound(tv); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onTvLost(String name) {
        tvs.remove(name);
        for (Listener l : listeners) {
            try { l.onTvLost(name); } catch (Throwable ignored) {}
        }
    }
}
