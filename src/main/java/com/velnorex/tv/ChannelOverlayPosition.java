package com.velnorex.tv;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Posicionamiento del overlay de canales consciente de categoría.
 *
 * <p>El índice GLOBAL del overlay es la posición del canal dentro de la unión
 * de TODAS las categorías, recorridas en orden.</p>
 *
 * <p>Pura y sin Android.</p>
 */
public final class ChannelOverlayPosition {

    private ChannelOverlayPosition() {}

    /**
     * Índice de un canal dentro de una lista → -1 si no está.
     *
     * <p>Match por {@code getId()} cuando el canal buscado lo trae (&gt; 0);
     * si no, por identidad.</p>
     */
    public static int indexOfChannel(@Nullable List<Canal> lista, @Nullable Canal canal) {
        if (lista == null || canal == null) return -1;
        for (int i = 0; i < lista.size(); i++) {
            if (sameChannel(lista.get(i), canal)) return i;
        }
        return -1;
    }

    /**
     * Only the expected channel's id decides the mode. With id > 0 any instance with that id
     * matches. Otherwise only the same instance does.
     */
    private static boolean sameChannel(@Nullable Canal candidato, @Nullable Canal expected) {
        if (candidato == null || expected == null) return false;
        return expected.getId() > 0
                ? candidato.getId() == expected.getId()
                : candidato == expected;
    }

    /**
     * Índice GLOBAL del canal en el overlay: la posición del canal en la unión
     * recorrida de todas las categorías, en orden.
     *
     * <p>Prioriza la ocurrencia en la categoría actual y, si no está ahí, la
     * primera ocurrencia en el recorrido. Devuelve -1 si el canal no existe en
     * ninguna categoría.</p>
     *
     * @param categorias    todas las categorías (el overlay recorre esta lista)
     * @param categoriaActual categoría mostrada en el overlay
     * @param canal         canal a ubicar
     */
    public static int globalIndex(@Nullable List<Categoria> categorias,
                                  @Nullable Categoria categoriaActual,
                                  @Nullable Canal canal) {
        // Sizes [3, 5] with the channel at index 2 of the second category give 5 when that
        // category is current. categoriaActual is compared by reference.
        if (categorias == null || canal == null) return -1;
        int offset = 0;
        int primeraOcurrencia = -1;
        for (Categoria cat : categorias) {
            List<Canal> lista = cat == null ? null : cat.getLista();
            // Null categories and null lists are skipped and add nothing to the offset. The
            // overlay's flat list must be built with the same rule, or indexes drift.
            if (lista == null) continue;
            int idx = indexOfChannel(lista, canal);
            if (idx >= 0) {
                if (cat == categoriaActual) {
                    return offset + idx;   // ocurrencia en la categoría actual → exacta
                }
                if (primeraOcurrencia < 0) {
                    primeraOcurrencia = offset + idx;
                }
            }
            // The offset grows after the check, so idx is local to this category.
            offset += lista.size();
        }
        return primeraOcurrencia;
    }
    /**
     * Índice de la CATEGORÍA en la que vive el canal ubicado en
     * {@code globalIndex}, para abrir el overlay en la categoría correcta.
     *
     * @param categorias  TODAS las categorías (el overlay recorre esta lista)
     * @param canales     lista de canales indexada por {@code globalIndex}
     * @param globalIndex índice GLOBAL del canal o -1
     * @param cachedCategoryIndex índice de categoría cacheado o -1
     * @return índice dentro de {@code categorias} de la categoría del canal, o -1
     */
    public static int categoryIndex(@Nullable List<Categoria> categorias,
                                    @Nullable List<Canal> canales,
                                    int globalIndex,
                                    int cachedCategoryIndex) {
        // canales must be the same flattened union that globalIndex was computed against.
        if (categorias == null || canales == null
                || globalIndex < 0 || globalIndex >= canales.size()) return -1;
        Canal actual = canales.get(globalIndex);
        if (actual == null) return -1;
        // 1) Caché válido si la categoría cacheada contiene el canal.
        if (cachedCategoryIndex >= 0 && cachedCategoryIndex < categorias.size()) {
            Categoria cat = categorias.get(cachedCategoryIndex);
            if (cat != null && indexOfChannel(cat.getLista(), actual) >= 0) {
                return cachedCategoryIndex;
            }
        }
        // 1.5) Categoría que contiene la posición global en el mismo orden
        // del overlay.
        int globalBase = 0;
        for (int i = 0; i < categorias.size(); i++) {
            Categoria cat = categorias.get(i);
            List<Canal> lista = cat == null ? null : cat.getLista();
            if (lista == null) continue;
            // Sizes [3, 5] and globalIndex 4: category 0 gives local index 4, out of range. Base 3
            // then gives local index 1 in category 1.
            int localIndex = globalIndex - globalBase;
            if (localIndex >= 0 && localIndex < lista.size()) {
                if (sameChannel(lista.get(localIndex), actual)) {
                    return i;
                }
            }
            globalBase += lista.size();
        }
        // 2) Primera categoría donde el canal exista por IDENTIDAD (misma
        //    referencia).
        for (int i = 0; i < categorias.size(); i++) {
            Categoria cat = categorias.get(i);
            List<Canal> lista = cat == null ? null : cat.getLista();
            if (lista == null) continue;
            for (Canal c : lista) {
                if (c == actual) return i;        // misma instancia
            }
        }
        // 3) Último recurso: la primera categoría que lo contenga.
        for (int i = 0; i < categorias.size(); i++) {
            Categoria cat = categorias.get(i);
            if (cat != null && indexOfChannel(cat.getLista(), actual) >= 0) return i;
        }
        return -1;
    }

}
