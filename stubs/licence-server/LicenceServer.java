// Stands in for the licence server, which cannot be had here: it always refuses.
// Every POST (any path) gets HTTP 403 {"ok":false,"status":"unknown"}; other methods get 405.
// Listens on 127.0.0.1 at the port of the system property license.base.url (default 18431).

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class LicenceServer {
    private static HttpServer server;

    /** Starts the server in this JVM unless it runs already (here or elsewhere on that port). */
    public static synchronized void ensureRunning() {
        if (server != null) return;
        int port = URI.create(System.getProperty("license.base.url", "http://127.0.0.1:18431")).getPort();
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException inUse) {
            return; // taken: another instance answers there
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.createContext("/", ex -> {
            boolean post = "POST".equals(ex.getRequestMethod());
            byte[] body = post ? "{\"ok\":false,\"status\":\"unknown\"}".getBytes(StandardCharsets.UTF_8) : new byte[0];
            ex.getRequestBody().readAllBytes();
            if (post) ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(post ? 403 : 405, post ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "licence-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    public static void main(String[] args) throws Exception {
        ensureRunning();
        System.out.println("licence server stand-in on " + System.getProperty("license.base.url", "http://127.0.0.1:18431"));
        Thread.currentThread().join(); // the executor's threads are daemons: stay in the foreground
    }
}
