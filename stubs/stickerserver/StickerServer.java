/*
 * Stand-in for the remote sticker asset server that the string asset_url names. It serves the files of a
 * stub data folder on loopback: <category>.zip and th_<folder>/th_<folder>_NN.png (stubs/stickerdata).
 */
package stickerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StickerServer {
    public static final int PORT = 18765;

    private static HttpServer server;

    /**
     * Starts the server once; a port already bound is taken as this server running in another
     * class loader or process.
     */
    public static synchronized void start(File dataDir, int port) throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", exchange -> serve(dataDir, exchange));
        server.start();
    }

    private static void serve(File dataDir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dataDir, path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".zip") ? "application/zip" : "image/png");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
