package net.obdefen.myojiBakumatsu;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import stubserver.GameServer;

/** The game server stand-in on the port the app's serverUrl names, started once per test JVM. */
public final class StandInServer {

    /**
     * Must match the port in the app's serverUrl; the tests' page URLs use 18080 as well.
     */
    public static final int PORT = 18080;
    private static GameServer server;

    private StandInServer() {
    }

    /** Starts the stand-in in-process unless one already listens there; returns it, or null when another process serves. */
    public static synchronized GameServer get() throws IOException {
        // Only a server started here is kept, so while another process serves, every call probes
        // the port again and returns null.
        if (server == null && !listening()) {
            server = GameServer.start(PORT);
        }
        return server;
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            // A 300 ms connect timeout keeps the probe short when nothing listens.
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
