package com.velnorex.tv.core;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Refresh proactivo por slots. Arma timers individuales para que la siguiente
 * renovación de un recurso se dispare un margen antes de que el token/URL
 * actual expire.
 *
 * <h3>Diseño</h3>
 * <ul>
 *   <li>Un solo {@link ScheduledExecutorService} compartido por todos los slots.</li>
 *   <li>Un timer por slot. Re-armar un slot ya armado reemplaza el timer pendiente
 *       (drop-and-replace), evitando dobles disparos.</li>
 * </ul>
 *
 * <p>Idempotente {@link #shutdown()}. Tras shutdown, {@link #arm} es no-op.
 */
public final class ProactiveRefreshScheduler {

    private static final String TAG = "RefreshScheduler";

    /** Floor mínimo: si el delay útil ({@code expiresAtMs-marginMs-ahora}) es
     *  menor que este valor, se dispara inmediato. */
    private static final long MIN_USEFUL_DELAY_MS = 5_000L;

    /**
     * A single thread runs actions one at a time, so a slow action delays every other slot's
     * timer.
     */
    private final ScheduledExecutorService exec;
    private final ConcurrentHashMap<String, ScheduledFuture<?>> slots = new ConcurrentHashMap<>();
    private volatile boolean shutdown = false;

    public ProactiveRefreshScheduler() {
        this.exec = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory());
    }

    /**
     * Arma un timer que dispara {@code action} cuando faltan {@code marginMs}
     * para que expire el recurso actual. Si el slot ya tenía timer, lo cancela
     * (drop-and-replace).
     *
     * @param slotId       id estable del recurso.
     * @param expiresAtMs  unix ms del momento de expiración del recurso actual.
     * @param marginMs     margen de seguridad antes de expiración.
     * @param action       callback a ejecutar — corre en el thread del scheduler.
     *                     Cualquier excepción que tire se loguea.
     * @return true si se pudo armar; false si el scheduler ya fue cerrado o
     *         la programación falló.
     */
    public boolean arm(@NonNull String slotId, long expiresAtMs, long marginMs,
                       @NonNull Runnable action) {
        if (shutdown) return false;

        // Expiry in 60000 ms with margin 10000 gives a 50000 ms delay. Margin 58000 leaves 2000,
        // which is under the floor, so it fires at once. A past expiry also gives 0.
        long fireAtMs = expiresAtMs - marginMs;
        long usefulDelay = fireAtMs - System.currentTimeMillis();
        long delay = usefulDelay;
        if (delay < MIN_USEFUL_DELAY_MS) {
            // La credencial ya casi expira (o expiró). Disparar inmediato — el
            // caller es responsable de reaccionar (típicamente haciendo un
            // fetch nuevo + rearm con la nueva expiración).
            delay = 0;
            Log.d(TAG, "arm(" + slotId + ") delay útil " + usefulDelay
                    + "ms < " + MIN_USEFUL_DELAY_MS + " — disparo inmediato (credencial al borde de expirar)");
        }

        final AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        Runnable wrapped = () -> {
            // El slot ya se "consumió" al disparar — borramos la entrada propia.
            slots.remove(slotId, self.get());
            try { action.run(); }
            catch (Throwable t) {
                Log.w(TAG, "Action del slot '" + slotId + "' tiró: " + t.getMessage(), t);
            }
        };

        ScheduledFuture<?> future;
        try {
            // After shutdownNow, schedule rejects new tasks. The catch turns an arm racing with
            // shutdown into false.
            future = exec.schedule(wrapped, delay, TimeUnit.MILLISECONDS);
            self.set(future);
        } catch (Throwable t) {
            Log.w(TAG, "arm(" + slotId + ") schedule falló: " + t.getMessage());
            return false;
        }

        // Drop-and-replace: el timer previo del slot (si existe) se cancela
        // tras registrar el nuevo.
        ScheduledFuture<?> prev = slots.put(slotId, future);
        if (prev != null) {
            try { prev.cancel(false); } catch (Throwable ignore) {}
        }
        if (future.isDone()) slots.remove(slotId, future);
        Log.d(TAG, "armed slot '" + slotId + "' delay=" + delay + "ms"
                + " (exp en " + (expiresAtMs - System.currentTimeMillis()) + "ms)");
        return true;
    }

    /** Cancela el timer del slot si existe. No-op si no estaba armado. */
    public void disarm(@NonNull String slotId) {
        ScheduledFuture<?> prev = slots.remove(slotId);
        if (prev != null) {
            try { prev.cancel(false); } catch (Throwable ignore) {}
            Log.d(TAG, "disarmed slot '" + slotId + "'");
        }
    }

    /** Cancela todos los slots. */
    public void disarmAll() {
        for (ScheduledFuture<?> f : slots.values()) {
            try { f.cancel(false); } catch (Throwable ignore) {}
        }
        slots.clear();
    }

    /** Apaga el scheduler. Idempotente. Tras shutdown, {@link #arm} retorna false. */
    public void shutdown() {
        if (shutdown) return;
        shutdown = true;
        disarmAll();
        // shutdownNow also drops pending timers and interrupts a running action.
        try { exec.shutdownNow(); }
        catch (Throwable ignore) {}
    }

    /** ThreadFactory que nombra el thread del scheduler — aparece legible en stacktraces. */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger seq = new AtomicInteger(1);
        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread t = new Thread(r, "velnorex-refresh-" + seq.getAndIncrement());
            // A daemon thread never keeps the JVM alive on its own.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
