/*
 * STAND-IN for the DLC repository server that chops (com.nornetec.chops) downloads from; the real
 * server cannot be had. A small HTTP server on this machine serving files from a folder:
 *   <folder>/chops.php/manifests/versions/<PRODUCT>.json      versions manifest (application/json)
 *   <folder>/chops.php/manifests/dlc/<name>/<version>.json    DLC manifest (application/json)
 *   <folder>/chops.php/chunks/<hash>.chunk                    gzip chunk (application/octet-stream,
 *                                                             Content-Encoding: gzip)
 * Missing files give 404. The code names the fixed host chops-local.example (ChunkFetcher,
 * LocalServiceConfig); requests reach this server through the JVM's standard proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so nothing calls the fixed address.
 * Run: java dlcserver.DlcServer <folder> [port]
 */
package dlcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DlcServer {

    private final File folder;
    private final HttpServer server;

    public DlcServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            // Proxied requests carry the absolute URL; only its path picks the file.
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".chunk")) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        DlcServer server = new DlcServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("DLC server stand-in serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
