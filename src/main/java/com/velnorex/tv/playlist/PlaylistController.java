package com.velnorex.tv.playlist;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Orquestador reusable para reproducción de playlists. Centraliza:
 *
 *   - Carga de PlaylistInfo.
 *   - Índice de la pista actual (AtomicInteger).
 *   - Navegación prev/next y helpers hasNext/hasPrev.
 *   - Fanout del callback {@link Listener#onItemSelected} a todos los listeners
 *     registrados — un único estado, muchos consumidores.
 *   - Modo end-of-list: STOP (default) o REPEAT_ALL. En REPEAT_ALL, advanceToNext
 *     tras la última pista vuelve a 0.
 *
 * Los callbacks de {@link Listener} se disparan en el hilo que invoca la
 * operación; una excepción en un listener no impide notificar a los demás.
 *
 * Reuse: cualquier pantalla que quiera reproducir una playlist simplemente
 *   - Instancia el controller.
 *   - Registra sus listeners.
 *   - Llama {@link #load(PlaylistInfo)} con los datos ya fetcheados.
 *
 * La pantalla no necesita replicar la lógica de navegación; solamente decide
 * cuándo disparar {@link #selectIndex(int)}.
 */
public final class PlaylistController {

    /**
     * Modo de fin-de-lista. STOP (default) se detiene al llegar al último item;
     * REPEAT_ALL vuelve al índice 0.
     */
    public enum EndBehavior { STOP, REPEAT_ALL }

    private volatile PlaylistInfo playlist;
    /**
     * -1 means no item is selected. `load` and `clear` reset the index to it, while `loadAtIndex`
     * sets the requested value instead.
     */
    private final AtomicInteger index = new AtomicInteger(-1);
    /**
     * This is copy-on-write so a listener can add or remove listeners during a callback. Each loop
     * iterates the snapshot taken when it started.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile EndBehavior endBehavior = EndBehavior.STOP;

    /**
     * Reemplaza el snapshot completo. Si la playlist se va a usar con paginación
     * lazy, conviene llamar a {@link #appendPage} después para sumar items sin
     * romper el estado del index.
     */
    public void load(PlaylistInfo playlist) {
        PlaylistInfo prev = this.playlist;
        this.playlist = playlist;
        // Reset del índice a "sin seleccionar"; el host decide qué ítem disparar
        // después de cargar.
        index.set(-1);
        // Listeners run after both the playlist and the index are updated, so reads from inside a
        // callback see the new state.
        for (Listener l : listeners) {
            try { l.onPlaylistLoaded(prev, playlist); }
            catch (Throwable t) { /* don't let one listener kill the others */ }
        }
    }

    /**
     * Carga una playlist nueva y deja el índice en la posición pedida. Útil cuando
     * la UI ya sabe qué item debe arrancar.
     * Si {@code index} cae fuera de rango, se clampa al extremo más cercano.
     */
    public void loadAtIndex(PlaylistInfo playlist, int index) {
        PlaylistInfo prev = this.playlist;
        this.playlist = playlist;
        // For example, with 5 items, 9 becomes 4 and -3 becomes 0. On an empty playlist a
        // non-negative index ends at -1. `playlist` must not be null.
        int safe = index < 0 ? 0 : (index >= playlist.size() ? playlist.size() - 1 : index);
        this.index.set(safe);
        for (Listener l : listeners) {
            try { l.onPlaylistLoaded(prev, playlist); }
            catch (Throwable t) { /* noop */ }
        }
    }

    /**
     * Appendea items de una página N+1 al snapshot vigente. Útil durante
     * paginación lazy.
     *
     * El índice activo NO se mueve y los listeners reciben un callback con el
     * rango nuevo ({@link Listener#onItemsAppended}). Si el playlist nuevo tiene
     * un {@code playlistId} distinto al actual no hace nada; si no agrega items
     * devuelve false sin notificar.
     */
    public boolean appendPage(PlaylistInfo extra) {
        PlaylistInfo cur = this.playlist;
        // Nothing is appended when no playlist is loaded.
        if (cur == null) return false;
        // The merge is refused only when both ids are present and differ; a null id on either side
        // is treated as the same playlist. `extra` must not be null.
        if (cur.getPlaylistId() != null && extra.getPlaylistId() != null
                && !cur.getPlaylistId().equals(extra.getPlaylistId())) {
            // Diferente playlist — no mergear; host debe pedir load() para resetear.
            return false;
        }
        int before = cur.size();
        // This mutates the current instance in place, so anyone already holding it, including
        // listeners that received it earlier, sees the new items.
        cur.appendPage(extra);
        int after  = cur.size();
        // An empty page may still update pagination inside `PlaylistInfo`, but listeners are not
        // notified.
        if (after == before) return false;
        for (Listener l : listeners) {
            try { l.onItemsAppended(before, after, cur); }
            catch (Throwable t) { /* noop */ }
        }
        return true;
    }

    /** ¿El snapshot vigente tiene más páginas para fetchear? */
    public boolean hasMorePages() {
        PlaylistInfo cur = this.playlist;
        return cur != null && cur.hasNextPage();
    }

    /** Página siguiente a la última cargada, o -1 si ya no hay más. */
    public int nextPageNumber() {
        PlaylistInfo cur = this.playlist;
        if (cur == null || !cur.hasNextPage()) return -1;
        // For example, after loading page 2 this returns 3.
        return cur.currentPage() + 1;
    }

    /**
     * Resetea al estado "sin playlist" sin destruir la suscripción de listeners.
     * Solo notifica si había una playlist cargada.
     */
    public void clear() {
        PlaylistInfo prev = this.playlist;
        this.playlist = null;
        // The index is reset even when nothing was loaded; only the callback depends on a previous
        // playlist.
        index.set(-1);
        if (prev != null) {
            for (Listener l : listeners) {
                try { l.onPlaylistCleared(prev); } catch (Throwable t) { /* noop */ }
            }
        }
    }

    /** Define el comportamiento al llegar al final de la lista. */
    public void setEndBehavior(EndBehavior behavior) {
        this.endBehavior = behavior;
    }

    public EndBehavior endBehavior() { return endBehavior; }

    /** Alterna entre STOP y REPEAT_ALL. Devuelve el nuevo valor. */
    public EndBehavior toggleEndBehavior() {
        endBehavior = (endBehavior == EndBehavior.REPEAT_ALL)
                ? EndBehavior.STOP : EndBehavior.REPEAT_ALL;
        return endBehavior;
    }

    public boolean isAutoplayLoopEnabled() {
        return endBehavior == EndBehavior.REPEAT_ALL;
    }

    public PlaylistInfo current() {
        return playlist;
    }

    public int currentIndex() {
        return index.get();
    }

    public boolean isLoaded() {
        return playlist != null && !playlist.isEmpty();
    }

    public PlaylistItem currentItem() {
        PlaylistInfo p = playlist;
        if (p == null) return null;
        return p.itemAt(index.get());
    }

    /**
     * Selecciona el índice y dispara el callback de cambio. Si el índice está
     * fuera de rango o la playlist no está cargada, no hace nada y devuelve
     * false.
     */
    public boolean selectIndex(int newIdx) {
        PlaylistInfo p = playlist;
        if (p == null || newIdx < 0 || newIdx >= p.size()) return false;
        // `getAndSet` swaps atomically, so two racing selections each report the value they
        // replaced.
        int prev = index.getAndSet(newIdx);
        if (prev == newIdx) {
            // Idempotente — igual avisamos para que los listeners puedan
            // "re-pintar" aunque el item ya estuviera activo.
            fanoutSelection(prev, newIdx);
            return true;
        }
        fanoutSelection(prev, newIdx);
        return true;
    }

    /**
     * Avanza al ítem siguiente respetando {@link EndBehavior}:
     *   - hay next → selecciona normalmente.
     *   - fin de lista + REPEAT_ALL → vuelve al índice 0.
     *   - fin de lista + STOP → emite {@link Listener#onPlaylistFinished} y
     *     devuelve false.
     */
    public boolean advanceToNext() {
        PlaylistInfo p = playlist;
        if (p == null || p.isEmpty()) return false;
        // From -1 (nothing selected) `next` is 0, so the first advance starts at the first item.
        int next = index.get() + 1;
        if (next >= p.size()) {
            if (endBehavior == EndBehavior.REPEAT_ALL) {
                // The wrap goes through `selectIndex`, so listeners get `onItemSelected` from the
                // last index to 0.
                return selectIndex(0);
            }
            // STOP — señalamos el fin de lista para que el host decida qué hacer.
            // Devolvemos false para que los llamadores sepan que no hay cambio
            // de estado.
            for (Listener l : listeners) {
                try { l.onPlaylistFinished(p); } catch (Throwable t) { /* noop */ }
            }
            return false;
        }
        return selectIndex(next);
    }

    /** Retrocede al ítem anterior. Devuelve false si ya está en el primero. */
    public boolean retreatToPrev() {
        PlaylistInfo p = playlist;
        if (p == null || p.isEmpty()) return false;
        int prev = index.get() - 1;
        // At index 0 or -1 there is no previous item.
        if (prev < 0) return false;
        return selectIndex(prev);
    }

    public boolean hasNext() {
        PlaylistInfo p = playlist;
        if (p == null) return false;
        // With nothing selected (-1) and a non-empty playlist this returns true.
        int next = index.get() + 1;
        return next < p.size();
    }

    public boolean hasPrev() {
        // The playlist is not consulted. Both -1 and 0 return false.
        return index.get() > 0;
    }

    public void addListener(Listener l) {
        // The same listener instance is registered only once.
        listeners.addIfAbsent(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void fanoutSelection(int prev, int next) {
        PlaylistInfo p = playlist;
        // The playlist is read again here. If it was cleared meanwhile, nobody is notified. If it
        // was replaced with a shorter one, `itemAt` yields null and listeners receive a null item.
        if (p == null) return;
        PlaylistItem item = p.itemAt(next);
        for (Listener l : listeners) {
            try { l.onItemSelected(prev, next, item); }
            catch (Throwable t) { /* noop */ }
        }
    }

    /** Observador de cambios del controller. */
    public interface Listener {
        /** Se dispara cuando se carga un nuevo snapshot completo de playlist. */
        void onPlaylistLoaded(PlaylistInfo previous, PlaylistInfo next);

        /**
         * Se dispara cuando se appendean items de una página nueva al snapshot
         * vigente. El rango recién agregado va de {@code sizeBefore} (inclusivo)
         * a {@code sizeAfter} (exclusivo). NO se dispara {@link #onItemSelected}
         * ni {@link #onPlaylistLoaded} en paginación: el índice activo no cambia.
         * Default no-op.
         */
        default void onItemsAppended(int sizeBefore, int sizeAfter, PlaylistInfo playlist) { /* noop default */ }

        /** Se dispara cuando el snapshot se borra (clear). */
        default void onPlaylistCleared(PlaylistInfo previous) { /* noop default */ }

        /**
         * Se dispara cuando la reproducción alcanza el final de la lista y
         * {@link EndBehavior#STOP} está activo. REPEAT_ALL no llama a este
         * método: advance vuelve al índice 0 y cada observador sigue
         * escuchando {@link #onItemSelected} normalmente. Default no-op.
         */
        default void onPlaylistFinished(PlaylistInfo finished) { /* noop default */ }

        /**
         * Se dispara cuando cambia el ítem activo. {@code next} es el item en
         * {@code newIndex}.
         */
        void onItemSelected(int previousIndex, int newIndex, PlaylistItem next);
    }
}
