package com.velnorex.tv.remote;

import android.util.Log;

import com.velnorex.tv.core.AppExecutors;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Envía órdenes (canal / reproducción / login) al TV por la red local,
 * vía el protocolo de líneas de {@link RemoteProtocol}.
 *
 * Abre un socket TCP directo al host:port del TV ya resuelto por NSD, manda una línea
 * y cierra, sin leer respuesta.
 *
 * Toda la red corre en un executor en segundo plano.
 */
public final class RemoteCaster {

    private static final String TAG = "PDRemoteCaster";

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private RemoteCaster() {}

    /** Pide al TV que reproduzca el canal indicado. */
    public static void playOnTv(RemoteDiscovery.Tv tv, long canalId) {
        sendOneShot(tv.host, tv.port, RemoteProtocol.playChannel(canalId));
    }

    /** Pide al TV que reproduzca un video de YouPlay por su id. */
    public static void playYouPlayOnTv(RemoteDiscovery.Tv tv, String idVideo) {
        sendOneShot(tv.host, tv.port, RemoteProtocol.youPlayVideo(idVideo));
    }

    /** Envía una transferencia de YouPlay en UNA sola línea. */
    public static void castYouPlay(RemoteDiscovery.Tv tv, String layout, int startIndex,
                                   String viewerId, String viewerName,
                                   String camDevice, int voiceMode, boolean loop) {
        sendOneShot(tv.host, tv.port,
                RemoteProtocol.ytPlay(layout, startIndex, viewerId, viewerName,
                        camDevice, voiceMode, loop));
    }

    /** Pide al TV que inicie sesión con las credenciales dadas. */
    public static void autoLogin(String host, int port, String email, String pwd) {
        sendOneShot(host, port, RemoteProtocol.autoLogin(email, pwd));
    }

    /** Conecta, envía una línea y cierra. En background. */
    private static void sendOneShot(final String host, final int port, final String line) {
        AppExecutors.io(() -> {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                socket.setTcpNoDelay(true);

                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();

                // Pequeña espera antes de cerrar (best effort).
                try { Thread.sleep(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                // No se lee respuesta.
            } catch (Throwable t) {
                Log.w(TAG, "cast falló: " + t.getMessage());
            } finally {
                if (socket != null) {
                    try { socket.close(); } catch (Throwable ignored) {}
                }
            }
        });
    }
}
