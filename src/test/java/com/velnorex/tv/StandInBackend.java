/*
 * Makes sure an HTTP server answers on port 80 of the local host before tests use it. A server
 * already listening is kept and has its data reset; otherwise a python3 process is launched and
 * polled until it accepts connections.
 */
package com.velnorex.tv;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/** Starts the stand-in backend (stubs/backend/server.py) once per JVM when it isn't running. */
public final class StandInBackend {
    /**
     * The launched server, destroyed by the shutdown hook when the JVM exits; stays null when an
     * already running server is reused.
     */
    private static Process process;

    private StandInBackend() {}

    public static synchronized void ensure() {
        if (isUp()) {
            reset();
            return;
        }
        String dir = System.getProperty("standin.dir", "stubs/backend");
        try {
            process = new ProcessBuilder("python3", new File(dir, "server.py").getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/standin.log")))
                    .start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in backend", e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        // Polls up to 100 times with 100 ms sleeps, giving the server roughly ten seconds to start
        // listening.
        for (int i = 0; i < 100 && !isUp(); i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (!isUp()) throw new IllegalStateException("stand-in backend did not start; see target/standin.log");
    }

    /** Drops what earlier tests changed in the backend's data. */
    public static void reset() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/__reset").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(new byte[0]); }
            // Reading the response code sends the empty POST and waits for the answer; the status
            // itself is not checked.
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isUp() {
        try (Socket s = new Socket()) {
            // A plain TCP connect with a 300 ms timeout; any failure counts as not running.
            s.connect(new InetSocketAddress("127.0.0.1", 80), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
