package com.garlevel.matrood;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/** HTTP servers on the loopback address, standing in for the hosts of tracks and playlists. */
final class LoopbackServer {

    private LoopbackServer() {
    }

    /** A started server without contexts; each request runs on its own thread. */
    static HttpServer start() throws IOException {
        // Port 0 lets the system pick a free port, which address() reads back. A backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Without an executor, every request would run on the server's one dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** The server's address, as "http://host:port". */
    static String address(HttpServer server) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }
}
