/*
 * Answers each request with the folder's file at its path on a free loopback port that getPort
 * reports, typing .xml as text/xml, else image/png.
 */
package catalog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the catalog server at http://catalog.example/, which can't be had here: a small HTTP
 * server on loopback that serves the files of a folder by their path (404 when there is none).
 * The app's URLs stay as they are: the JVM's http.proxyHost and http.proxyPort, pointed at this
 * server, carry every http request to it, and only the path is looked at.
 */
public class CatalogServer {

    private final HttpServer server;

    public CatalogServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "text/xml" : "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }
}
