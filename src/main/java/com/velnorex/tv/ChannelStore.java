package com.velnorex.tv;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;
import java.util.UUID;

/**
 * Cache en memoria para pasar objetos entre pantallas por un UUID, sin
 * necesidad de serializarlos.
 */
public final class ChannelStore {

    private ChannelStore() {
    }

    /**
     * Process-wide and lost with the process. An entry stays until get or remove takes it, so
     * callers that only peek must remove it themselves.
     */
    private static final Map<UUID, Object> cache =
            new ConcurrentHashMap<>();

    /**
     * Guarda un objeto en cache y retorna su UUID.
     */
    public static UUID put(Object canal) {
        UUID id = UUID.randomUUID();
        cache.put(id, canal);
        return id;
    }

    /**
     * Recupera el objeto y lo remueve del cache (single-use).
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(UUID id) {
        // The cast is unchecked: a wrong T fails where the caller assigns the result. Returns null
        // for an unknown or already-taken id.
        return (T) cache.remove(id);
    }

    /**
     * Recupera el objeto SIN removerlo del cache (multi-use).
     */
    @SuppressWarnings("unchecked")
    public static <T> T peek(UUID id) {
        return (T) cache.get(id);
    }

    /**
     * Limpia una entrada sin recuperarla.
     */
    public static void remove(UUID id) {
        cache.remove(id);
    }
}
