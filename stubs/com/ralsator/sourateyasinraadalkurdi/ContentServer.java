package com.ralsator.sourateyasinraadalkurdi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote content host (not to be had here): a small HTTP server on
 * loopback, port PORT, serving the files in stubs/content (placeholder audio, an .m3u and a .pls
 * playlist, a podcast RSS feed, a live stream with its Shoutcast-style status page 7.html). The
 * app's resource arrays point at BASE_URL. Start it from the project root:
 * {@code java stubs/com/ralsator/sourateyasinraadalkurdi/ContentServer.java}; tests call start().
 */
public final class ContentServer {
    public static final int PORT = 8765;
    public static final String BASE_URL = "http://localhost:" + PORT + "/";
    private static final File ROOT = new File("stubs/content");
    private static HttpServer server;

    private ContentServer() {
    }

    /**
     * Starts the server once. When the port is already bound (another run on this machine), that
     * server goes on serving.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", ContentServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(ROOT, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String contentType(String path) {
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".m3u")) return "audio/x-mpegurl";
        if (path.endsWith(".pls")) return "audio/x-scpls";
        if (path.endsWith(".xml")) return "application/rss+xml";
        if (path.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Content server: " + BASE_URL + " serves " + ROOT.getAbsolutePath());
    }
}
