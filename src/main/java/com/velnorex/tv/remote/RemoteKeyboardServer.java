/*
 * Runs a TCP server on a port the system picks and advertises it over NSD, with a TXT value saying
 * whether the TV is waiting for login. It turns newline-delimited JSON commands from connected
 * phones into key, text, navigation, playback and auto-login actions on the main thread. start()
 * hands setup to an I/O executor, which takes a multicast lock, opens the socket, registers NSD
 * and spawns the accept thread. Each accepted socket becomes a ClientConn with its own reader
 * thread, writer thread and outgoing queue. A connection counts as a keyboard client only after it
 * sends hello, and the session listener hears when that count changes. stop() closes NSD, every
 * client, the socket and the lock.
 */
package com.velnorex.tv.remote;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.velnorex.tv.core.AppExecutors;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Servidor de teclado remoto del TV: un ServerSocket TCP en un puerto libre + anuncio NSD
 * ("_pdremote._tcp.") para que el teléfono lo descubra. Singleton.
 *
 * Hilo/ciclo de vida:
 *   - start(ctx) idempotente: abre el socket, registra NSD y arranca el accept-loop.
 *   - setLoginWaiting(b) -> re-anuncia el servicio con TXT st=login / st=idle.
 *   - stop() cierra TODO (server + clientes + NSD).
 */
public final class RemoteKeyboardServer {

    private static final String TAG = "PDRemoteServer";

    /**
     * Single shared instance created lazily with double-checked locking; volatile makes the fully
     * constructed object visible to threads that skip the lock.
     */
    private static volatile RemoteKeyboardServer INSTANCE;

    public static RemoteKeyboardServer get() {
        if (INSTANCE == null) {
            synchronized (RemoteKeyboardServer.class) {
                if (INSTANCE == null) INSTANCE = new RemoteKeyboardServer();
            }
        }
        return INSTANCE;
    }

    /**
     * Set true as soon as start() is accepted, before the socket exists, so a second start() is
     * rejected and stop() can cancel a pending setup; the loops and re-registration check it to
     * know whether to keep going.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Copy-on-write so the accept thread adds, client threads remove themselves on close, and
     * other threads iterate over a snapshot without locking or ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ClientConn> clients = new CopyOnWriteArrayList<>();

    private Context appCtx;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Name sent in each welcome message; reset to the default on each NSD registration and then
     * replaced by the name NSD actually registered, which can differ when that name is already
     * taken on the network.
     */
    private volatile String serviceName = RemoteProtocol.defaultTvName();

    // NSD
    private NsdManager nsdManager;
    private NsdManager.RegistrationListener registrationListener;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Port of the last NSD registration, kept so setLoginWaiting can re-announce; stays -1 until
     * the first registration, which blocks re-announcing.
     */
    private int boundPort = -1;
    private volatile boolean loginWaiting = false; // ¿el TV está pidiendo login ahora?

    private RemoteKeyboardServer() {}

    /** Inicializa el servidor (socket + NSD). Idempotente. */
    public void start(Context context) {
        if (context == null) return;
        // compareAndSet makes the check and the flip a single step, so two concurrent calls cannot
        // both pass.
        if (!running.compareAndSet(false, true)) {
            Log.d(TAG, "start() ignorado: ya estaba corriendo");
            return;
        }
        appCtx = context.getApplicationContext();
        AppExecutors.io(() -> {
            // Same monitor as stop(), so a stop() either runs fully before this block, leaving
            // running false here, or waits until the socket, NSD and accept thread exist and can
            // all be closed.
            synchronized (this) {
                if (!running.get()) return; // stop() llegó antes de arrancar
                try {
                    // Multicast lock antes de anunciar por NSD.
                    acquireMulticastLock();
                    // The phone cannot know this port in advance; it learns it only from the NSD
                    // announcement.
                    serverSocket = new ServerSocket(0); // 0 => puerto libre asignado por el sistema
                    int port = serverSocket.getLocalPort();
                    Log.i(TAG, "Servidor de teclado remoto en puerto " + port);
                    registerNsd(port);
                    startAcceptLoop();
                } catch (Throwable t) {
                    Log.e(TAG, "No se pudo iniciar el servidor remoto", t);
                    running.set(false);
                    releaseMulticastLock();
                }
            }
        });
    }

    /**
     * Synchronized with start's setup block; the compareAndSet makes repeated calls no-ops.
     */
    public synchronized void stop() {
        if (!running.compareAndSet(true, false)) return;
        Log.i(TAG, "Deteniendo servidor de teclado remoto");
        unregisterNsd();
        // Each close() removes its connection from the list; the loop walks a snapshot, so that is
        // allowed, and clear() drops any that were left.
        for (ClientConn c : clients) c.close();
        clients.clear();
        // Closing the listening socket makes a blocked accept() throw, which lets the accept loop
        // see that running is false and exit.
        try { if (serverSocket != null) serverSocket.close(); } catch (Throwable ignored) {}
        serverSocket = null;
        if (acceptThread != null) acceptThread.interrupt();
        acceptThread = null;
        releaseMulticastLock();
    }

    public boolean isRunning() { return running.get(); }
    public int connectedClients() { return clients.size(); }

    // ── Sesión de teclado: presencia de CLIENTES de teclado conectados ──

    /** Listener de transiciones hay-cliente-de-teclado / no. */
    public interface KeyboardSessionListener {
        void onChanged(boolean hasKeyboardClient);
    }

    private volatile KeyboardSessionListener sessionListener;
    private volatile AutoLoginHandler autoLoginHandler;

    /** Se dispara al recibir un {@code autologin} del teléfono (auto-inicio de sesión). */
    public interface AutoLoginHandler {
        void onAutoLogin(String email, String origen);
    }

    public void setKeyboardSessionListener(KeyboardSessionListener l) { this.sessionListener = l; }
    public void setAutoLoginHandler(AutoLoginHandler h) { this.autoLoginHandler = h; }

    /** ¿Hay algún CLIENTE DE TECLADO (hello recibido) conectado? */
    public boolean hasKeyboardClient() {
        // Only connections that sent hello count; a socket that connected but never greeted is
        // ignored here and in requestClientsClearInput.
        for (ClientConn c : clients) if (c.greeted) return true;
        return false;
    }

    /** Pide a los clientes de teclado conectados que vacíen su input. */
    public void requestClientsClearInput() {
        String msg = RemoteProtocol.clearInput();
        for (ClientConn c : clients) {
            if (c.greeted) c.send(msg);
        }
    }

    /**
     * ¿El TV está esperando login AHORA? Solo cambia el TXT del servicio NSD
     * (st=login / st=idle): en cada transición real se re-anuncia por NSD; el socket queda
     * intacto.
     */
    public void setLoginWaiting(boolean waiting) {
        // Repeated calls with the same value do nothing, so NSD is re-announced only on a real
        // change.
        if (this.loginWaiting == waiting) return;
        this.loginWaiting = waiting;
        // When not running the value is just stored; registerNsd reads loginWaiting, so the next
        // start() announces it.
        if (!running.get()) return; // start() aún no corrió; se anunciará ya con el valor correcto
        AppExecutors.io(() -> {
            try {
                unregisterNsd();
                // Pause between unregistering and registering, giving the unregistration time
                // before the service is announced again with the new st value.
                try { Thread.sleep(800); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                // boundPort above zero means a registration has happened; running is checked again
                // because stop() may have come during the pause.
                if (boundPort > 0 && running.get()) registerNsd(boundPort);
            } catch (Throwable t) {
                Log.w(TAG, "re-registro NSD (login) falló: " + t.getMessage());
            }
        });
    }

    private void notifySession() {
        // The volatile field is read once so a concurrent setter cannot make it null between the
        // check and the call; client presence is computed on the calling thread, and only the
        // callback runs on the main thread, where any exception it throws is swallowed.
        final KeyboardSessionListener l = sessionListener;
        if (l == null) return;
        final boolean has = hasKeyboardClient();
        AppExecutors.main(() -> {
            try { l.onChanged(has); } catch (Throwable ignored) {}
        });
    }

    // ── ACCEPT ──

    private void startAcceptLoop() {
        acceptThread = new Thread(() -> {
            // Exits when stop() clears running or closes the socket; a failed accept otherwise
            // just loops back and waits for the next client.
            while (running.get() && serverSocket != null && !serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    // Disables Nagle's algorithm so each short command line goes out without
                    // waiting to be batched.
                    s.setTcpNoDelay(true);
                    ClientConn conn = new ClientConn(s);
                    clients.add(conn);
                    conn.start();
                } catch (Throwable t) {
                    // After stop() the closed socket makes accept() throw; that expected failure
                    // is not logged.
                    if (running.get()) Log.w(TAG, "accept() falló: " + t.getMessage());
                }
            }
            Log.d(TAG, "Accept loop terminado");
        }, "pdremote-accept");
        // Daemon threads do not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Una conexión con el teléfono: lector propio + escritor propio + cola de salida. */
    private final class ClientConn {
        private final Socket socket;
        /**
         * Unbounded queue filled by send() from any thread and drained only by the writer thread,
         * so sends never block and lines go out in order.
         */
        private final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();
        /**
         * Cleared once by close(); both loops and send() stop as soon as it is false.
         */
        private final AtomicBoolean alive = new AtomicBoolean(true);
        private Thread rxThread;
        private Thread txThread;
        private volatile boolean greeted = false; // ¿mandó hello (es un cliente de teclado)?

        ClientConn(Socket s) { this.socket = s; }

        void start() {
            txThread = new Thread(this::writeLoop, "pdremote-tx");
            txThread.setDaemon(true);
            txThread.start();
            rxThread = new Thread(this::readLoop, "pdremote-rx");
            rxThread.setDaemon(true);
            rxThread.start();
            // Queued before any reply the reader can trigger, so the welcome is the first line the
            // phone receives.
            send(RemoteProtocol.welcome(serviceName));
            Log.i(TAG, "Cliente conectado: " + socket.getInetAddress());
        }

        /**
         * Null messages and messages for a closed connection are dropped silently.
         */
        void send(String json) { if (json != null && alive.get()) outbox.offer(json); }

        private void writeLoop() {
            try {
                OutputStream os = socket.getOutputStream();
                while (alive.get()) {
                    // Blocks until a message arrives; close() interrupts this thread, which ends
                    // the loop through InterruptedException.
                    String msg = outbox.take();
                    // Each JSON message is framed by a trailing newline, the same line framing the
                    // reader expects from the phone.
                    os.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Throwable ignored) {
                // socket cerrado
            } finally {
                // Any write failure or interruption closes the whole connection, so the reader
                // stops too.
                close();
            }
        }

        private void readLoop() {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // readLine returns null when the phone closes its end, which ends the loop and
                // closes the connection.
                while (alive.get() && (line = br.readLine()) != null) {
                    handleLine(line);
                }
            } catch (Throwable ignored) {
                // socket cerrado
            } finally {
                close();
            }
        }

        private void handleLine(String line) {
            final JSONObject obj;
            try {
                // A line that is not a JSON object is logged and skipped; the connection stays
                // open.
                obj = new JSONObject(line);
            } catch (Throwable t) {
                Log.w(TAG, "Mensaje inválido ignorado");
                return;
            }
            final String type = RemoteProtocol.typeOf(obj);
            // Cualquier comando salvo hello despierta la pantalla si hace falta.
            if (!"hello".equals(type)) {
                RemoteScreenWaker.wakeIfNeeded(appCtx);
            }
            // Each command runs on the main thread; missing fields fall back to empty strings or
            // the given defaults, for example idx 0, pg 1 and hn true for ytplay.
            switch (type) {
                case "hello":
                    Log.i(TAG, "Hello de '" + obj.optString("name", "?") + "'");
                    greeted = true; // ahora es un CLIENTE DE TECLADO (no un socket cualquiera)
                    toast("Teléfono conectado como teclado");
                    notifySession();
                    break;
                case "key":
                    final String code = obj.optString("code", "");
                    AppExecutors.main(() -> RemoteKeyController.handle(appCtx, code));
                    break;
                case "set":
                    final String value = obj.optString("v", "");
                    AppExecutors.main(() -> {
                        boolean ok = RemoteTextInjector.setText(value);
                        // When the injector returns false the phone is told there is no field to
                        // write into; send() only queues, so calling it from the main thread does
                        // not block.
                        if (!ok) send(RemoteProtocol.noField());
                    });
                    break;
                case "enter":
                    AppExecutors.main(() -> {
                        if (!RemoteTextInjector.enter()) send(RemoteProtocol.noField());
                    });
                    break;
                case "clear":
                    AppExecutors.main(() -> {
                        if (!RemoteTextInjector.clear()) send(RemoteProtocol.noField());
                    });
                    break;
                case "nav":
                    final String navTarget = obj.optString("target", "");
                    final String navValue  = obj.optString("v", "");
                    AppExecutors.main(() -> RemoteNavigator.navigate(appCtx, navTarget, navValue));
                    break;
                case "play":
                    final String channelId = obj.optString("v", "");
                    AppExecutors.main(() -> RemoteNavigator.playChannel(appCtx, channelId));
                    break;
                case "ytplay":
                    final String items = obj.optString("items", "");
                    final int idx = obj.optInt("idx", 0);
                    final String ytTitle = obj.optString("title", "");
                    final String sk = obj.optString("sk", "");
                    final String sv = obj.optString("sv", "");
                    final int pg = obj.optInt("pg", 1);
                    final boolean hn = obj.optBoolean("hn", true);
                    AppExecutors.main(() -> RemoteNavigator.playYouPlay(
                            appCtx, items, idx, ytTitle, sk, sv, pg, hn));
                    break;
                case "autologin":
                    // El teléfono mandó email+origen -> que el TV inicie sesión sola.
                    final String aEmail = obj.optString("email", "");
                    final String aOrigen = obj.optString("origen", "");
                    // Handler read once; if none is set, the autologin message is dropped.
                    final AutoLoginHandler ah = autoLoginHandler;
                    if (ah != null) AppExecutors.main(() -> ah.onAutoLogin(aEmail, aOrigen));
                    break;
                default:
                    Log.d(TAG, "Tipo de mensaje desconocido: " + type);
                    break;
            }
        }

        void close() {
            // Reader, writer and stop() can all call close(); the compareAndSet lets only the
            // first one run the teardown.
            if (!alive.compareAndSet(true, false)) return;
            Log.i(TAG, "Cliente desconectado");
            // Closing the socket unblocks a reader stuck in readLine, and the interrupts below
            // wake the writer waiting in take().
            try { socket.close(); } catch (Throwable ignored) {}
            clients.remove(this);
            if (rxThread != null) rxThread.interrupt();
            if (txThread != null) txThread.interrupt();
            // Toast and session notice only for connections that had sent hello; notifySession
            // recomputes, so the listener gets false only when no other greeted client remains.
            if (greeted) {
                toast("Teléfono desconectado");
                notifySession(); // ¿quedó algún otro cliente de teclado?
            }
        }
    }

    // ── NSD (anuncio para el descubrimiento del teléfono) ──

    private void registerNsd(int port) {
        try {
            // Stored before anything can fail, so a later re-announce reuses this port.
            boundPort = port; // para poder re-registrar al cambiar loginWaiting
            serviceName = RemoteProtocol.defaultTvName();
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(serviceName);
            info.setServiceType("_pdremote._tcp.");
            info.setPort(port);
            // TXT st=login|idle
            info.setAttribute("st", loginWaiting ? "login" : "idle");

            nsdManager = (NsdManager) appCtx.getSystemService(Context.NSD_SERVICE);
            if (nsdManager == null) {
                Log.w(TAG, "NSD no disponible en este device");
                return;
            }
            // A new listener for each registration, since NsdManager rejects a listener that is
            // already in use; unregisterNsd needs this same instance to cancel it.
            registrationListener = new NsdRegistrationListener();
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        } catch (Throwable t) {
            Log.w(TAG, "registerNsd falló: " + t.getMessage());
        }
    }

    private void unregisterNsd() {
        try {
            if (nsdManager != null && registrationListener != null) {
                nsdManager.unregisterService(registrationListener);
            }
        } catch (Throwable ignored) {}
        // Cleared even if unregistration failed, so the next registerNsd always starts with a
        // fresh listener.
        registrationListener = null;
    }

    private final class NsdRegistrationListener implements NsdManager.RegistrationListener {
        @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            // NSD may rename the service to resolve a name conflict; storing the registered name
            // makes later welcome messages match what the phone discovered.
            serviceName = serviceInfo.getServiceName();
            Log.i(TAG, "NSD registrado como '" + serviceName + "'");
        }
        @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int err) {
            Log.w(TAG, "NSD registro falló: error " + err);
        }
        @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            Log.i(TAG, "NSD desregistrado");
        }
        @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int err) {
            Log.w(TAG, "NSD desregistro falló: error " + err);
        }
    }

    // ── Multicast lock ──

    private void acquireMulticastLock() {
        try {
            WifiManager wm = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // A multicast lock lets the Wi-Fi interface receive multicast packets, which mDNS
                // service discovery relies on.
                multicastLock = wm.createMulticastLock("pdremote-server");
                // Not reference counted, so one release() frees it however many times it was
                // acquired.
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

    private void toast(String msg) {
        // Toasts must be shown from the main thread, so the call is posted there; failures to show
        // one are ignored.
        AppExecutors.main(() -> {
            try {
                if (appCtx != null) Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        });
    }
}
