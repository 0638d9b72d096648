package com.velnorex.tv.remote;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

/**
 * Descubrimiento mDNS/DNS-SD del servicio "_pdremote._tcp" que anuncia el TV.
 *
 * Usa android.net.nsd.NsdManager. También mantiene un WifiManager.MulticastLock mientras
 * escanea, para que el multicast llegue por WiFi.
 *
 * Cada servicio encontrado se resuelve a host + puerto y se entrega con el nombre.
 *
 * Los callbacks se entregan en el hilo principal.
 */
public final class RemoteDiscovery {

    private static final String TAG = "PDRemoteDiscovery";

    /** Vuelve a resolver los conocidos cada N ms mientras dure el discovery. */
    private static final long RESCAN_MS = 5_000L;

    /** Un TV anunciado en la red. host+port es la dirección para conectar. */
    public static final class Tv {
        public final String name;
        public final String host;
        public final int port;
        /** Si el TV anunció "login" (no hay sesión). */
        public final boolean needsLogin;

        public Tv(String name, String host, int port) { this(name, host, port, false); }

        public Tv(String name, String host, int port, boolean needsLogin) {
            this.name = name;
            this.host = host;
            this.port = port;
            this.needsLogin = needsLogin;
        }
    }

    public interface Listener {
        void onTvFound(Tv tv);
        void onTvLost(String serviceName);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context appCtx;
    private final NsdManager nsdManager;

    private Listener listener;
    private NsdManager.DiscoveryListener discoveryListener;
    private WifiManager.MulticastLock multicastLock;
    private boolean discovering = false;

    /** Cola de servicios pendientes de resolver; se resuelven de a uno, en serie. */
    private final java.util.concurrent.ConcurrentLinkedQueue<NsdServiceInfo> resolveQueue =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final java.util.concurrent.atomic.AtomicBoolean resolving =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** Servicios conocidos: cada RESCAN_MS se re-encolan para volver a resolverlos. */
    private final Map<String, NsdServiceInfo> foundInfos =
            new java.util.concurrent.ConcurrentHashMap<>();
    private final Runnable rescanTask = new Runnable() {
        @Override public void run() {
            if (!discovering) return;
            for (NsdServiceInfo info : foundInfos.values()) {
                resolveQueue.offer(info);
            }
            maybeResolveNext();
            main.postDelayed(this, RESCAN_MS);
        }
    };

    public RemoteDiscovery(Context context) {
        this.appCtx = context.getApplicationContext();
        this.nsdManager = (NsdManager) appCtx.getSystemService(Context.NSD_SERVICE);
    }

    /** Empieza a escanear. Idempotente. */
    public void start(Listener listener) {
        if (discovering || nsdManager == null) return;
        this.listener = listener;

        acquireMulticastLock();

        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String serviceType) {
                Log.i(TAG, "Discovery iniciado");
            }

            @Override public void onServiceFound(NsdServiceInfo info) {
                if (info.getServiceType() != null
                        && info.getServiceType().contains("pdremote")) {
                    if (info.getServiceName() != null) {
                        foundInfos.put(info.getServiceName(), info);
                    }
                    resolveQueue.offer(info);
                    maybeResolveNext();
                }
            }

            @Override public void onServiceLost(NsdServiceInfo info) {
                final String name = info.getServiceName();
                if (name != null) foundInfos.remove(name);
                main.post(() -> {
                    if (RemoteDiscovery.this.listener != null) RemoteDiscovery.this.listener.onTvLost(name);
                });
            }

            @Override public void onDiscoveryStopped(String serviceType) {}

            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, "startDiscovery falló: " + errorCode);
                discovering = false;
            }

            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, "stopDiscovery falló: " + errorCode);
            }
        };

        try {
            nsdManager.discoverServices(
                    "_pdremote._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            discovering = true;
            main.postDelayed(rescanTask, RESCAN_MS); // re-resuelve los conocidos cada N ms
        } catch (Throwable t) {
            Log.w(TAG, "discoverServices falló: " + t.getMessage());
        }
    }

    /** Detiene el escaneo y libera el MulticastLock. Idempotente. */
    public void stop() {
        if (nsdManager != null && discoveryListener != null && discovering) {
            try { nsdManager.stopServiceDiscovery(discoveryListener); } catch (Throwable ignored) {}
        }
        discovering = false;
        discoveryListener = null;
        listener = null;
        main.removeCallbacks(rescanTask);
        foundInfos.clear();
        resolveQueue.clear();
        resolving.set(false);
        releaseMulticastLock();
    }

    public boolean isDiscovering() { return discovering; }

    /** Resuelve el siguiente de la cola si no hay otra resolución en curso. */
    private void maybeResolveNext() {
        if (!resolving.compareAndSet(false, true)) return;
        NsdServiceInfo next = resolveQueue.poll();
        if (next == null) { resolving.set(false); return; }
        resolveOne(next);
    }

    private void resolveOne(final NsdServiceInfo info) {
        try {
            nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                @SuppressWarnings("deprecation")
                @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    // No se reintenta aquí: el rescanTask re-encola los conocidos
                    // cada RESCAN_MS y los vuelve a resolver.
                    resolving.set(false);
                    maybeResolveNext();
                }

                @SuppressWarnings("deprecation")
                @Override public void onServiceResolved(NsdServiceInfo resolved) {
                    final String name = resolved.getServiceName();
                    final String host = (resolved.getHost() != null)
                            ? resolved.getHost().getHostAddress() : null;
                    final int port = resolved.getPort();
                    final boolean needsLogin = readLoginState(resolved);
                    if (name != null && host != null && port > 0) {
                        final Tv tv = new Tv(name, host, port, needsLogin);
                        main.post(() -> {
                            if (listener != null) listener.onTvFound(tv);
                        });
                    }
                    // libera el lock del resolver y sigue con el siguiente de la cola
                    resolving.set(false);
                    maybeResolveNext();
                }
            });
        } catch (Throwable t) {
            resolving.set(false);
            maybeResolveNext();
        }
    }

    /** Lee el TXT "st": "login" si el TV no tiene sesión. Tolerante a errores. */
    private static boolean readLoginState(NsdServiceInfo info) {
        try {
            Map<String, byte[]> attrs = info.getAttributes();
            if (attrs == null) return false;
            byte[] v = attrs.get("st");
            return v != null && "login".equals(new String(v, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            return false;
        }
    }

    // === MulticastLock ===

    private void acquireMulticastLock() {
        try {
            WifiManager wm = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                multicastLock = wm.createMulticastLock("pdremote-disc");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Throwable t) {
            Log.w(TAG, "MulticastLock no disponible: " + t.getMessage());
        }
    }

    private void releaseMulticastLock() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Throwable ignored) {}
        multicastLock = null;
    }
}
