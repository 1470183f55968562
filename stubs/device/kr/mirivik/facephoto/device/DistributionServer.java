/*
 * Stand-in for the distribution server (http://downloads.example/...), a static file server. It
 * listens on 127.0.0.1 at the JVM's http.proxyPort, so the http.proxyHost/http.proxyPort setting
 * that the build passes sends downloads.example here and no request leaves the machine. It serves
 * the files of one folder by the request's path (downloads/claude/latest.json, the APKs).
 */
package kr.mirivik.facephoto.device;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class DistributionServer {
    private static HttpServer server;
    private static volatile File root;

    private DistributionServer() {}

    /** Serves root from now on; null answers 404 to every request. */
    public static synchronized void serve(File folder) throws IOException {
        root = folder;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", exchange -> {
            File base = root;
            File file = base == null ? null : new File(base, exchange.getRequestURI().getPath());
            boolean ok = file != null && file.isFile() && "GET".equals(exchange.getRequestMethod())
                    && file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
            byte[] body = ok ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }
}
