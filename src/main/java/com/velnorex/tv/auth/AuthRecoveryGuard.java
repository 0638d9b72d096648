package com.velnorex.tv.auth;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Garantiza que sólo {@code 1} recuperación corre a la vez y que las recuperaciones consecutivas
 * están separadas por el {@code cooldownMs} configurado.
 *
 * <p>Estados del estado interno ({@code AtomicLong}):</p>
 * <ul>
 *   <li>{@link #IDLE} · ningún intento activo y sin cooldown pendiente (nunca corrió o se
 *       hizo {@link #reset()}).</li>
 *   <li>{@link #IN_FLIGHT} · un recover está corriendo · {@code tryAcquire} debe negarse.</li>
 *   <li>Cualquier otro valor · timestamp ms del último {@code onFinished} · {@code tryAcquire}
 *       compara {@code now - lastFinish} contra {@code cooldownMs}.</li>
 * </ul>
 *
 * <p>El reloj es inyectable ({@code TimeSource}); por defecto usa
 * {@link System#currentTimeMillis()}.</p>
 *
 * <p>{@code tryAcquire} toma el slot vía CAS; {@code onFinished} y {@code reset} escriben el
 * estado de forma atómica. Sin locks ni {@code synchronized}.</p>
 */
public final class AuthRecoveryGuard {

    /** Estado de "no se ha corrido antes ni está corriendo ahora". */
    private static final long IDLE = 0L;

    /** Estado marcador "hay un recover en curso". */
    private static final long IN_FLIGHT = -1L;

    private final long cooldownMs;
    private final TimeSource clock;
    private final AtomicLong state = new AtomicLong(IDLE);

    /**
     * Construye un guard con un {@code cooldownMs} ≥ 0 y el reloj por defecto.
     *
     * @param cooldownMs ventana mínima entre dos recover consecutivos.
     *                   {@code 0} deshabilita el cooldown · sólo el guard de "in-flight" actúa.
     */
    public AuthRecoveryGuard(long cooldownMs) {
        this(cooldownMs, System::currentTimeMillis);
    }

    /** Constructor con reloj custom. */
    AuthRecoveryGuard(long cooldownMs, TimeSource clock) {
        // A negative cooldown would make every finished state count as expired, so it is rejected
        // when the guard is built.
        if (cooldownMs < 0) throw new IllegalArgumentException("cooldownMs < 0");
        if (clock == null)  throw new NullPointerException("clock");
        this.cooldownMs = cooldownMs;
        this.clock      = clock;
    }

    /**
     * Intenta tomar el slot del recover. Atómico via CAS sobre el estado.
     *
     * @return {@link Decision} · si {@code allowed=true} el slot quedó tomado y el caller DEBE
     *         llamar a {@link #onFinished()} cuando termine.
     */
    public Decision tryAcquire() {
        // Loop CAS · sólo reintenta si el CAS falla (otro thread reescribió el estado en el
        // ínterin).
        while (true) {
            long current = state.get();

            // An in-flight denial always reports 0 remaining, since the end of the current attempt
            // is unknown.
            if (current == IN_FLIGHT) {
                return Decision.deny(DenyReason.IN_FLIGHT, 0L);
            }

            // Sólo evaluamos cooldown si hay un timestamp previo.
            long remainingCooldown = 0L;
            if (current != IDLE) {
                // Example: with cooldownMs 5000 and the last finish at 10000, now 12000 gives
                // elapsed 2000, which denies with 3000 remaining. At 15000, elapsed equals the
                // cooldown and the attempt is allowed.
                long elapsed = clock.nowMs() - current;
                if (elapsed < cooldownMs) {
                    remainingCooldown = cooldownMs - elapsed;
                    return Decision.deny(DenyReason.COOLDOWN, remainingCooldown);
                }
            }

            // CAS current → IN_FLIGHT. Si en medio otro thread cambió el estado, fallamos y
            // reintentamos.
            if (state.compareAndSet(current, IN_FLIGHT)) {
                return Decision.ALLOW;
            }
        }
    }

    /**
     * Libera el slot · guarda el timestamp actual para iniciar el cooldown. Llamado al terminar
     * el intento (éxito o error).
     *
     * <p>NO se exige que esté IN_FLIGHT · si llaman {@code onFinished} sin haberse
     * adquirido, simplemente se guarda el timestamp. No se lanza excepción.</p>
     */
    public void onFinished() {
        // Overwrites the state unconditionally with the finish time, which starts the cooldown
        // from now.
        state.set(clock.nowMs());
    }

    /**
     * Reset duro · pasa a IDLE sin considerar cooldown previo.
     */
    public void reset() {
        // The next tryAcquire is allowed at once, with no cooldown check.
        state.set(IDLE);
    }

    // ───── Modelos ─────

    public static final class Decision {

        /**
         * A single shared instance is enough, because an allow decision carries no reason and 0
         * remaining.
         */
        public static final Decision ALLOW = new Decision(true, null, 0L);

        public final boolean allowed;
        public final DenyReason denyReason;
        public final long remainingCooldownMs;

        private Decision(boolean allowed, DenyReason denyReason, long remainingCooldownMs) {
            this.allowed = allowed;
            this.denyReason = denyReason;
            this.remainingCooldownMs = remainingCooldownMs;
        }

        public static Decision deny(DenyReason reason, long remainingCooldownMs) {
            return new Decision(false, reason, remainingCooldownMs);
        }
    }

    public enum DenyReason {
        /** Otro recover ya está corriendo. */
        IN_FLIGHT,
        /** Aún dentro de la ventana de cooldown desde el último recover. */
        COOLDOWN
    }

    /** Reloj inyectable. */
    public interface TimeSource {
        long nowMs();
    }
}
