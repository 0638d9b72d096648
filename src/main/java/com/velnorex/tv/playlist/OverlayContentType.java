package com.velnorex.tv.playlist;

/**
 * Identifica el tipo de contenido activo, usado para decidir qué clase de
 * overlay se puede mostrar.
 */
public enum OverlayContentType {

    /** Transmisión en vivo. */
    LIVE,

    /** Lista de reproducción. */
    PLAYLIST,

    /** Video individual. */
    VIDEO,

    /** Navegación por categorías. */
    CATEGORY,

    /** Sin contenido activo. */
    NONE
}
