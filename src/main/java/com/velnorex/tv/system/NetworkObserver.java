/*
 * Watches the active network through ConnectivityManager and reports availability, loss and
 * transport changes to one listener as codes. The codes are 1 for Wi-Fi, 0 for cellular and -1 for
 * anything else or unknown. start registers a single callback and ignores repeat calls until stop
 * unregisters it.
 */
package com.velnorex.tv.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

public final class NetworkObserver {

    public interface Listener {
        void onAvailable(int transport);
        void onLost();
        void onTransportChanged(int newTransport);
    }

    private final Context ctx;
    private ConnectivityManager.NetworkCallback cb;

    public NetworkObserver(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    public void start(final Listener listener) {
        final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        // A second start while a callback is registered returns early, so its listener is never
        // attached.
        if (cb != null) return;

        cb = new ConnectivityManager.NetworkCallback() {
            // Holds the last reported transport, so capability updates that keep the same
            // transport do not notify again.
            private int current = -1;

            @Override public void onAvailable(Network network) {
                int t = transport(cm.getNetworkCapabilities(network));
                current = t;
                listener.onAvailable(t);
            }

            @Override public void onLost(Network network) {
                listener.onLost();
            }

            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                int t = transport(caps);
                if (t != current) {
                    current = t;
                    listener.onTransportChanged(t);
                }
            }
        };

        // From API 24 the callback follows the system default network. Older versions match any
        // network with internet capability instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(cb);
        } else {
            cm.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(),
                    cb);
        }
    }

    public void stop() {
        if (cb == null) return;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) try { cm.unregisterNetworkCallback(cb); } catch (Exception ignored) {}
        // Cleared even when unregistering throws, so a later start can register again.
        cb = null;
    }

    /**
     * Wi-Fi is checked first, so a network reporting both Wi-Fi and cellular maps to 1.
     */
    private static int transport(NetworkCapabilities caps) {
        if (caps == null) return -1;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return 1;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return 0;
        return -1;
    }
}
