package com.velnorex.tv.core;

import com.velnorex.tv.runtime.StructuredEvent;

/**
 * Telemetría del foco en las grillas (home de canales y filas de YouPlay): una línea
 * estructurada por evento, con el estado del focus rail de la home para comparar con y sin flag.
 */
public final class FocusTelemetry {

    private static final String TAG = "FocusTelemetry";

    /** Estado del focus rail de la home, informado por MainActivity al crearse. */
    private static volatile boolean railFlag;

    private FocusTelemetry() {
    }

    public static void setFlagKey(boolean enabled) {
        railFlag = enabled;
    }

    /** Aplicación del catálogo en la home: foco antes/después y duración del cambio de datos. */
    public static void reportApplyCatalog(boolean flag, String focusedBefore, String focusedAfter,
                                          long elapsedMs) {
        StructuredEvent.of("focus_apply_catalog")
                .field("flag", flag)
                .field("focus_before", focusedBefore)
                .field("focus_after", focusedAfter)
                // A channel that had focus and lost it (or moved to another) is the case the rail
                // exists to avoid.
                .field("focus_kept", focusedBefore == null || focusedBefore.equals(focusedAfter))
                .field("elapsed_ms", elapsedMs)
                .debug()
                .emitTo(TAG);
    }

    /** Página agregada a una fila de YouPlay. */
    public static void reportYouPlayLoadMore(int pageSize, boolean endReached, int emptyStreak,
                                             boolean capped) {
        StructuredEvent.of("youplay_load_more")
                .field("rail", railFlag)
                .field("page_size", pageSize)
                .field("end_reached", endReached)
                .field("empty_streak", emptyStreak)
                .field("capped", capped)
                .debug()
                .emitTo(TAG);
    }

    /** Append aplicado en una fila de YouPlay: foco antes/después y latencia. */
    public static void reportYouPlayAppend(boolean flagOn, String focusedBefore, String focusedAfter,
                                           boolean wasOnLoader, long elapsedMs) {
        StructuredEvent.of("youplay_append")
                .field("flag", flagOn)
                .field("focus_before", focusedBefore)
                .field("focus_after", focusedAfter)
                .field("was_on_loader", wasOnLoader)
                .field("elapsed_ms", elapsedMs)
                .debug()
                .emitTo(TAG);
    }

    /** DPAD_RIGHT atrapado en el último card de una fila de YouPlay. */
    public static void reportYouPlayBoundaryTrap() {
        StructuredEvent.of("youplay_boundary_trap").field("rail", railFlag).debug().emitTo(TAG);
    }

    /** Pedido de la página siguiente de una fila de YouPlay. */
    public static void reportYouPlayLoadMoreTriggered() {
        StructuredEvent.of("youplay_load_more_triggered").field("rail", railFlag).debug().emitTo(TAG);
    }
}
