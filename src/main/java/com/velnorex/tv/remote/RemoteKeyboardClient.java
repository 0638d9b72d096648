/*
 * Keeps one TCP connection to the TV and exchanges newline-terminated JSON messages. connect()
 * opens the socket on an IO executor, starts a writer thread that drains `outbox` and a reader
 * thread that parses incoming lines, then queues a hello. The `alive` flag is shared by all
 * threads; whichever of close(), the loops or a failed connect clears it first is the one that
 * reports the disconnect. Listener calls go through AppExecutors.main and are dropped once
 * detach() is called.
 */
package com.velnorex.tv.remote;

import android.util.Log;

import com.velnorex.tv.core.AppExecutors;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Cliente TCP del teclado remoto (celular → TV). Envía texto y teclas
 * de navegación con líneas JSON y recibe eventos por el mismo socket.
 */
public final class RemoteKeyboardClient {

    private static final String TAG = "PDRemoteClient";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    public interface Listener {
        void onConnected(String tvName);
        void onNoField();
        void onClearInput();
        void onDisconnected(String reasonOrNull);
    }

    private final String host;
    private final int port;
    private final String phoneName;
    private final Listener listener;
    /**
     * Unbounded queue, so offer() from the UI thread never blocks.
     */
    private final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();
    /**
     * Becomes true when connect() starts, not when the socket opens, so isConnected() is also true
     * while connecting.
     */
    private final AtomicBoolean alive = new AtomicBoolean(false);

    private Socket socket;
    private Thread rxThread;
    private Thread txThread;
    /**
     * Volatile because it is set from the UI and read inside runnables posted from the IO threads.
     */
    private volatile boolean detached = false;

    public RemoteKeyboardClient(String host, int port, String phoneName, Listener listener) {
        this.host = host;
        this.port = port;
        this.phoneName = phoneName;
        this.listener = listener;
    }

    /** Conecta en background; eventos al hilo principal. */
    public void connect() {
        // A second call while the client is alive (connecting or connected) returns without doing
        // anything.
        if (!alive.compareAndSet(false, true)) return;
        AppExecutors.io(() -> {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                socket = s;
                // If close() ran during the blocking connect, it saw a null socket, so the new
                // socket is closed here instead.
                if (!alive.get()) {
                    try { s.close(); } catch (Throwable ignore) {}
                    return;
                }
                startLoops();
                // Queued only after the loops start, and only while alive; it is sent before any
                // text the UI can send, since the UI waits for the welcome.
                send(RemoteProtocol.hello(phoneName));
                Log.i(TAG, "Conectado a " + host + ":" + port);
            } catch (Throwable e) {
                Log.w(TAG, "connect falló: " + e.getMessage());
                alive.set(false);
                // getMessage() may be null, in which case the listener gets no reason text.
                postDisconnected(e.getMessage());
            }
        });
    }

    public boolean isConnected() { return alive.get(); }

    public void detach() { detached = true; }

    // ---------- Acciones ----------

    public void sendSet(String text) { send(RemoteProtocol.set(text == null ? "" : text)); }
    public void sendEnter() { send(RemoteProtocol.enter()); }
    public void sendClear() { send(RemoteProtocol.clear()); }
    public void sendNav(String to) { send(RemoteProtocol.nav(to)); }
    public void sendYouPlaySearch(String query) { send(RemoteProtocol.youPlaySearch(query)); }
    /** Tecla D-pad/media (up/down/ok/vol_up/...). */
    public void sendKey(String key) { send(RemoteProtocol.key(key)); }

    public void close() {
        // Only the call that clears `alive` closes the socket and posts the disconnect, so close()
        // and closeQuietly() together report it once. A manual close always reports a null reason.
        if (!alive.compareAndSet(true, false)) return;
        try { if (socket != null) socket.close(); } catch (Throwable ignore) {}
        if (rxThread != null) rxThread.interrupt();
        if (txThread != null) txThread.interrupt();
        postDisconnected(null);
    }

    // ---------- IO ----------

    private void send(String jsonLine) {
        // Messages sent while not alive are silently dropped.
        if (jsonLine != null && alive.get()) outbox.offer(jsonLine);
    }

    private void startLoops() {
        txThread = new Thread(this::writeLoop, "pdremote-cli-tx");
        txThread.setDaemon(true);
        txThread.start();
        rxThread = new Thread(this::readLoop, "pdremote-cli-rx");
        rxThread.setDaemon(true);
        rxThread.start();
    }

    private void writeLoop() {
        try {
            OutputStream os = socket.getOutputStream();
            while (alive.get()) {
                // Blocks until a line arrives; the interrupt from close() is what unblocks it once
                // `alive` is false.
                String line = outbox.take();
                os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Throwable ignore) {
        } finally {
            // Any write error or interrupt ends the whole connection, not only the writer.
            closeQuietly();
        }
    }

    private void readLoop() {
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while (alive.get() && (line = br.readLine()) != null) handleLine(line);
        } catch (Throwable ignore) {
        } finally {
            closeQuietly();
        }
    }

    private void handleLine(String line) {
        JSONObject o;
        try {
            o = new JSONObject(line);
        } catch (Throwable t) {
            // Lines that are not valid JSON objects are skipped, and the connection stays open.
            return;
        }
        switch (RemoteProtocol.typeOf(o)) {
            case "welcome": {
                final String name = o.optString("name", "TV");
                AppExecutors.main(() -> {
                    // alive and detached are checked again on the main thread, because the client
                    // may have closed or been detached after this was posted.
                    if (alive.get() && !detached) listener.onConnected(name);
                });
                break;
            }
            case "nofield":
                AppExecutors.main(() -> {
                    if (alive.get() && !detached) listener.onNoField();
                });
                break;
            case "clearinput":
                AppExecutors.main(() -> {
                    if (alive.get() && !detached) listener.onClearInput();
                });
                break;
            default:
                // Tipos desconocidos: sin acción.
                break;
        }
    }

    private void closeQuietly() {
        if (!alive.compareAndSet(true, false)) return;
        try { if (socket != null) socket.close(); } catch (Throwable ignore) {}
        postDisconnected(null);
    }

    private void postDisconnected(final String reason) {
        AppExecutors.main(() -> {
            // Only `detached` is checked here, since `alive` is already false whenever a
            // disconnect is posted.
            if (!detached) listener.onDisconnected(reason);
        });
    }
}
