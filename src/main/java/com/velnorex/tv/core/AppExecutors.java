package com.velnorex.tv.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ejecutores compartidos de la app: un pool para trabajo de red/disco (io) y el
 * hilo principal (main).
 */
public final class AppExecutors {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private static final ExecutorService IO = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "app-io-" + COUNT.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppExecutors() {}

    /** Corre el trabajo en el pool de I/O. */
    public static void io(Runnable task) {
        IO.execute(task);
    }

    /** Publica el trabajo en el hilo principal. */
    public static void main(Runnable task) {
        MAIN.post(task);
    }
}
