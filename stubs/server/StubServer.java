// Stand-in for the feed (paper-feed.example) and the podcast host (podcast-host.example), which
// can't be had here: a plain file server on 127.0.0.1 over a folder. Served over stubs/, the feed is
// /papers/papers.json, and the host's report pages and audio are /papers/p/<id>.html and
// /papers/audio/<id>.wav. The app reaches it through the system properties paperpod.feed and
// paperpod.base (see README.md).
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StubServer {

    private StubServer() {}

    /** Serves the files under root at http://127.0.0.1 on a free port. */
    public static HttpServer start(Path root) throws IOException {
        Path top = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = top.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(top) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
