/*
 * Stand-in for the game's update CDN, which is not part of this project: serves the files under a folder
 * on 127.0.0.1:8088 (stubs/hosts points the CDN's host names here). The request's path, with its query
 * when it has one, names the file; "Range: bytes=N-" is answered 206 with the bytes from N; a missing file
 * is a 404 with a short text body, as CDNs send. Each request is printed and kept for tests.
 */
package com.renbevo.renbevo.uc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CdnServer implements HttpHandler
{
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File root;

    public CdnServer(final File root) {
        this.root = root;
    }

    public static HttpServer start(final HttpHandler handler) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final URI uri = exchange.getRequestURI();
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final String request = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        System.out.println("cdn: GET " + request + (range == null ? "" : " " + range));
        requests.add(request + (range == null ? "" : " " + range));

        final File file = new File(root, request.substring(1));
        if (!file.isFile()) {
            final byte[] notFound = "Not Found".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(404, notFound.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(notFound);
            }
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        int code = 200;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            final int from = Math.min(body.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            body = Arrays.copyOfRange(body, from, body.length);
            code = 206;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
