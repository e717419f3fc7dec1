package com.mivorio.dev653890.app649692.stubs.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the media host of the sample data: serves the files under stubs/media on
 * http://localhost:8765/ (podcast feeds, episode and remote WAV files, SHOUTcast 7.html pages, and
 * each live stream, whose bytes are the live/stream.wav file sent with an icy-name header).
 */
public final class MediaServer {
    private final HttpServer server;

    private MediaServer(HttpServer server) {
        this.server = server;
    }

    public static MediaServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return new MediaServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean stream = path.endsWith("/live/stream");
        File file = new File(root, stream ? path + ".wav" : path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        if (stream) {
            exchange.getResponseHeaders().set("icy-name", "Stand-in radio " + path);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server until the process ends: arguments port (8765) and root folder (stubs/media).
     */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, new File(args.length > 1 ? args[1] : "stubs/media"));
    }
}
