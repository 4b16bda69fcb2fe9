package com.lanberio.testing;

import com.lanberio.stubs.DbyStubServer;

/**
 * One stand-in server for the whole test JVM, on a free port; the SDK finds it through the
 * dby.server setting, which is set before any SDK class reads it.
 */
public final class TestServer {
    private static DbyStubServer server;

    public static synchronized String url() {
        if (server == null) {
            try {
                server = DbyStubServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("dby.server", server.url());
        }
        return server.url();
    }

    /** Stops the server and starts a new, empty one on the same port (a relay restart). */
    public static synchronized void restart() throws Exception {
        int port = server.port();
        server.stop();
        server = DbyStubServer.start(port);
    }

    public static synchronized void stop() {
        server.stop();
    }
}
