/*
 * Stand-in for the help page server that the help library's settings name (getHelpPageUrl), which
 * can't be had: a small HTTP server on this machine's loopback that serves the pages it holds
 * (GET and HEAD), each with an ETag made from its text, and answers 304 to a matching
 * If-None-Match and 404 to a page it does not hold. Tests and tries point the settings at url().
 */
package helpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class HelpServer {

    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts on a free loopback port. */
    public HelpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                HelpServer.this.handle(exchange);
            }
        });
        server.start();
    }

    /** Adds or replaces a page, e.g. put("help_en.html", html). */
    public void put(String name, String html) {
        pages.put("/" + name, html);
    }

    /** The base address, e.g. "http://127.0.0.1:40123/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static String etag(String html) {
        CRC32 crc = new CRC32();
        crc.update(html.getBytes(StandardCharsets.UTF_8));
        return "\"" + Long.toHexString(crc.getValue()) + "\"";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String html = pages.get(exchange.getRequestURI().getPath());
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (html == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (etag(html).equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.getResponseHeaders().set("ETag", etag(html));
            exchange.sendResponseHeaders(304, -1);
        } else {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("ETag", etag(html));
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
        exchange.close();
    }
}
