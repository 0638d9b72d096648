package com.velnorex.tv.auth;

import com.velnorex.tv.auth.strategy.AuthRefreshStrategy;
import com.velnorex.tv.auth.strategy.NoopRefreshStrategy;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Orquestador dueño del guard + cadena de estrategias. Es el único punto que el caller toca
 * desde su capa de stream.
 *
 * <h3>Contrato de threading</h3>
 * <ul>
 *   <li>{@link #tryRecover(int, Runnable)} es safe-call desde cualquier thread · el manager
 *       despacha al {@code ioExecutor} inyectado para la ejecución pesada y al main
 *       thread sólo para disparar el {@code onAuthReady} del caller.</li>
 *   <li>{@link #updateContext(AuthRecoveryContext)} es thread-safe via
 *       {@link AtomicReference} · cualquier thread del caller puede actualizar.</li>
 *   <li>El resultado no se devuelve vía return · siempre callback.</li>
 * </ul>
 *
 * <h3>Garantías</h3>
 * <ul>
 *   <li>Si el guard rechaza, NO se adquirió slot y el runnable no se invoca.</li>
 *   <li>Si la estrategia no tiene éxito, el {@link CookieStore} se restaura al snapshot previo.</li>
 * </ul>
 *
 * <p>Construido vía {@link #builder()}.</p>
 */
public final class AuthRecoveryManager {

    private final List<AuthRefreshStrategy> strategies;
    private final CookieStore store;
    private final AuthRecoveryGuard guard;
    private final AuthRecoveryListener listener;
    private final Executor ioExecutor;
    private final MainThreadDispatcher mainDispatcher;

    /** Contexto vigente. Se actualiza vía {@link #updateContext(AuthRecoveryContext)}. */
    private final AtomicReference<AuthRecoveryContext> ctxRef =
            new AtomicReference<>(AuthRecoveryContext.empty());

    private AuthRecoveryManager(Builder b) {
        this.strategies     = b.strategies;
        this.store          = b.store;
        this.guard          = b.guard;
        this.listener       = b.listener;
        this.ioExecutor     = b.ioExecutor;
        this.mainDispatcher = b.mainDispatcher;
    }

    /**
     * Reemplaza el contexto vigente.
     *
     * <p>Resetea el guard para permitir un nuevo recover en el siguiente 401/403.</p>
     */
    public void updateContext(AuthRecoveryContext newCtx) {
        // The context is set and the guard reset under the same lock that tryRecover holds while
        // it reads the context and acquires, so an attempt acquired after the reset reads the new
        // context. Resetting drops any pending cooldown left by the previous context.
        synchronized (ctxRef) {
            ctxRef.set(newCtx);
            guard.reset();
        }
    }

    /** Snapshot del contexto vigente · útil para tests + diagnóstico. */
    public AuthRecoveryContext currentContext() {
        return ctxRef.get();
    }

    /**
     * Intenta una recuperación. Vuelve INMEDIATAMENTE al caller · si se lanzó, el
     * {@code onAuthReady} se ejecuta en main thread cuando la cadena termina (éxito o error).
     *
     * @param httpCode statusCode que disparó el recover · 401 o 403.
     * @param onAuthReady runnable que se ejecuta en main thread cuando termina el intento ·
     *                    independiente del outcome.
     * @return {@code true} si efectivamente se lanzó el recover (slot adquirido + strategy
     *         elegida). {@code false} si el código no es 401/403, no hay strategy o el guard
     *         rechazó · en esos casos {@code onAuthReady} NO se invoca.
     */
    public boolean tryRecover(int httpCode, Runnable onAuthReady) {
        // Any other code returns false without touching the guard or notifying the listener.
        if (httpCode != 401 && httpCode != 403) {
            // Este manager sólo dispara recuperación ante 401/403.
            return false;
        }

        // The context is read once. The same instance reaches the strategy and both listener
        // callbacks, even if updateContext runs during the attempt.
        AuthRecoveryContext ctx;
        AuthRefreshStrategy strategy;
        AuthRecoveryGuard.Decision decision;
        synchronized (ctxRef) {
            ctx = ctxRef.get();
            strategy = selectStrategy(ctx);

            // Identity comparison with the no-op singleton. Selection happens before the guard, so
            // when no strategy applies no slot is taken and no cooldown starts.
            if (strategy == NoopRefreshStrategy.INSTANCE) {
                // Ninguna estrategia aplica · no se toma el slot del guard.
                return false;
            }

            decision = guard.tryAcquire();
        }
        if (!decision.allowed) {
            try {
                // Only denials by the guard are reported here. A throwing listener does not change
                // the false result.
                listener.onSkippedByDedup(httpCode, decision.remainingCooldownMs);
            } catch (Throwable ignore) { /* listener defensivo */ }
            return false;
        }

        // Slot tomado · ejecutamos en IO thread. Cualquier excepción sale como AuthRecoveryResult
        // .error · nunca se propaga al caller.
        ioExecutor.execute(() -> runStrategy(httpCode, ctx, strategy, onAuthReady));
        // true only means the work was handed to ioExecutor. The outcome arrives later through the
        // listener and onAuthReady.
        return true;
    }

    /**
     * Ejecuta el strategy con el {@link CookieStore} limpio · snapshot pre limpieza para poder
     * restaurar si no hay éxito. Al final dispara {@code onAuthReady} en main thread.
     */
    private void runStrategy(int httpCode,
                             AuthRecoveryContext ctx,
                             AuthRefreshStrategy strategy,
                             Runnable onAuthReady) {
        // Taken before the clear, so onAttemptStarted sees the store as the strategy's trigger
        // left it.
        String snapshotBefore = safeSnapshot();

        try {
            listener.onAttemptStarted(httpCode, ctx, strategy.name(), snapshotBefore);
        } catch (Throwable ignore) { /* listener defensivo */ }

        // Snapshot pre-clean · permite roll-back si el intento no tiene éxito.
        Object cleanedState = null;
        // If snapshot() throws, clearAll() is skipped and cleanedState stays null, so no rollback
        // happens later. If only clearAll() throws, the snapshot is kept and is still restored on
        // failure.
        try {
            cleanedState = store.snapshot();
            store.clearAll();
        } catch (Throwable ignore) {
            // Si falla el snapshot/clear seguimos igualmente con la estrategia.
        }

        AuthRecoveryResult result;
        try {
            // The strategy receives the store already emptied, unless the clear above failed.
            result = strategy.execute(ctx, store);
            if (result == null) {
                // A null result is treated as ERROR with duration 0, so the rollback and callbacks
                // below always have a result.
                result = AuthRecoveryResult.error(0,
                        new IllegalStateException("strategy devolvió null: " + strategy.name()));
            }
        } catch (Throwable t) {
            result = AuthRecoveryResult.error(0, t);
        }

        // Si no hubo éxito · restauramos el snapshot previo.
        if (!result.isSuccess() && cleanedState != null) {
            // Rollback runs only for non-success with a non-null snapshot. On SUCCESS the cookies
            // written by the strategy are kept.
            try {
                store.restore(cleanedState);
            } catch (Throwable ignore) { /* idem */ }
        }

        // The slot is released after the rollback, so an attempt acquired later starts from the
        // restored store. This also starts the cooldown, whether the attempt succeeded or failed.
        guard.onFinished();

        String snapshotAfter = safeSnapshot();
        try {
            listener.onAttemptFinished(httpCode, ctx, strategy.name(), result, snapshotAfter);
        } catch (Throwable ignore) { /* listener defensivo */ }

        // Volver al caller vía el main dispatcher inyectado.
        mainDispatcher.dispatch(() -> {
            try {
                // Runs for every outcome, including errors. Exceptions from the caller's runnable
                // are dropped inside the dispatched task.
                onAuthReady.run();
            } catch (Throwable ignore) {
                // No propagamos excepciones del caller.
            }
        });
    }

    /**
     * List order is priority: the first strategy whose isApplicable returns true wins, even if
     * later ones also apply.
     */
    private AuthRefreshStrategy selectStrategy(AuthRecoveryContext ctx) {
        for (AuthRefreshStrategy s : strategies) {
            if (s.isApplicable(ctx)) return s;
        }
        return NoopRefreshStrategy.INSTANCE;
    }

    private String safeSnapshot() {
        try {
            return store.debugSnapshot();
        } catch (Throwable t) {
            // Listeners receive a text marker instead of an exception, so a failing debugSnapshot
            // never interrupts the attempt.
            return "<snapshot error: " + t.getMessage() + ">";
        }
    }

    /**
     * Factoría del builder. El cliente debe inyectar:
     * strategies + store + guard + ioExecutor + mainDispatcher. listener es opcional.
     */
    public static Builder builder() {
        return new Builder();
    }

    /** Despachador de Runnable al main thread. */
    public interface MainThreadDispatcher {
        void dispatch(Runnable task);
    }

    public static final class Builder {

        private List<AuthRefreshStrategy> strategies;
        private CookieStore store;
        private AuthRecoveryGuard guard;
        private AuthRecoveryListener listener = AuthRecoveryListener.NOOP;
        private Executor ioExecutor;
        private MainThreadDispatcher mainDispatcher;

        public Builder strategies(List<AuthRefreshStrategy> c) {
            this.strategies = c; return this;
        }

        public Builder cookieStore(CookieStore c) {
            this.store = c; return this;
        }

        public Builder guard(AuthRecoveryGuard c) {
            this.guard = c; return this;
        }

        public Builder listener(AuthRecoveryListener c) {
            this.listener = c == null ? AuthRecoveryListener.NOOP : c; return this;
        }

        public Builder ioExecutor(Executor c) {
            this.ioExecutor = c; return this;
        }

        public Builder mainThreadDispatcher(MainThreadDispatcher c) {
            this.mainDispatcher = c; return this;
        }

        public AuthRecoveryManager build() {
            // Every collaborator except the listener is mandatory. An empty strategy list is
            // rejected, because every recover would then return false.
            if (strategies == null || strategies.isEmpty())
                throw new IllegalStateException("strategies vacío");
            if (store == null)
                throw new IllegalStateException("cookieStore null");
            if (guard == null)
                throw new IllegalStateException("guard null");
            if (ioExecutor == null)
                throw new IllegalStateException("ioExecutor null");
            if (mainDispatcher == null)
                throw new IllegalStateException("mainThreadDispatcher null");
            return new AuthRecoveryManager(this);
        }
    }
}
