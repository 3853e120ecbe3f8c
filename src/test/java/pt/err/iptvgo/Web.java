/*
 * Runs an HttpServer on a free loopback port for the tests. on registers one path with a fixed
 * response and returns this so calls can be chained. url builds absolute addresses for that port,
 * and gzip prepares compressed bodies. Tests stop the server after each test.
 */
package pt.err.iptvgo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** HTTP server on 127.0.0.1 for the tests: each path answers with a fixed status, body and headers. */
final class Web {
    final HttpServer server;
    /** Request headers, in the order the requests came. */
    final List<Headers> seen = new ArrayList<>();

    Web() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 uses the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Web on(String path, int status, byte[] body, String... headers) {
        server.createContext(path, x -> {
            // Recorded before responding, so even a redirect or error request appears in seen.
            seen.add(x.getRequestHeaders());
            // Extra arguments are name/value pairs; an odd count throws when a request arrives.
            for (int i = 0; i < headers.length; i += 2) x.getResponseHeaders().add(headers[i], headers[i + 1]);
            // An empty body is sent with length -1, meaning no body; otherwise the exact byte
            // count is declared.
            x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return this;
    }

    Web on(String path, int status, String body, String... headers) {
        return on(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are complete only after the try
        // block.
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
