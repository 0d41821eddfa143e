/*
 * Serves one slowly streamed path on a loopback HTTP server. start() binds a free port, and url()
 * builds the address a test hands to the app. A test must stop the returned server itself.
 */
package com.ralsator.sourateyasinraadalkurdi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * The content server sends at full speed; a download that a test cancels needs one that trickles.
 * Serves /slow.mp3 (1 MB, 1 KB each 10 ms) on a free loopback port.
 */
final class TricklingServer {
    private TricklingServer() {
    }

    static HttpServer start() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request gets its own pool thread, so a sleeping response never holds up another
        // request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 1,000,000 bytes equals the 1000 writes of 1000 bytes below.
            // At 10 ms per write, the body takes about 10 s.
            exchange.sendResponseHeaders(200, 1000000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // the download was cancelled
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // The server is bound to the loopback address, and the URL reaches it as localhost.
        return "http://localhost:" + server.getAddress().getPort() + "/slow.mp3";
    }
}
