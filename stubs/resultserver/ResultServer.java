/*
 * STAND-IN for the result-receiving server that ResultServiceImpl.submitAndStoreResult uploads to
 * (ResultService.SUBMIT_URL + product short name, through booga.util.PostFileUpload); the real
 * server cannot be had. A small HTTP server on 127.0.0.1 that takes the multipart/form-data POST
 * PostFileUpload sends (part "file") to any path and stores the part's bytes in a folder as
 * <folder>/<n>-<filename>; it answers 200, or 400 when the body has no file part.
 * The code names a fixed https host (www.scores.example); JVM settings point it here, the URL
 * constants stay as they are:
 *   keytool -genkeypair -alias resultserver -keyalg RSA -dname CN=www.scores.example
 *     -ext san=dns:www.scores.example -keystore rs.p12 -storetype PKCS12 -storepass changeit
 *   echo "127.0.0.1 www.scores.example" > hosts
 *   server: java -Djavax.net.ssl.keyStore=rs.p12 -Djavax.net.ssl.keyStorePassword=changeit
 *     resultserver.ResultServer <folder> 443            (with a key store set it serves https)
 *   app's JVM: -Djdk.net.hosts.file=hosts -Djavax.net.ssl.trustStore=rs.p12
 *     -Djavax.net.ssl.trustStorePassword=changeit
 * Without a key store it serves plain http. In-process (the test) it can be given its own SSLContext.
 * Run: java resultserver.ResultServer <folder> [port]
 */
package resultserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class ResultServer {

    private static final Pattern FILENAME = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"");

    private final File folder;
    private final HttpServer server;
    private final AtomicInteger count = new AtomicInteger();

    public ResultServer(File folder, int port) throws Exception {
        this(folder, port, System.getProperty("javax.net.ssl.keyStore") != null ? SSLContext.getDefault() : null);
    }

    /** Serves https with the given context, or plain http when it is null. */
    public ResultServer(File folder, int port, SSLContext ssl) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (ssl != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::receive);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        int status = 400;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if ("POST".equals(exchange.getRequestMethod()) && b >= 0) {
            byte[] delimiter = ("\r\n--" + contentType.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            Matcher name = FILENAME.matcher(text);
            int start = text.indexOf("\r\n\r\n", name.find() ? name.end() : text.length());
            int end = start < 0 ? -1 : text.indexOf(new String(delimiter, StandardCharsets.ISO_8859_1), start);
            if (end >= 0) {
                File stored = new File(folder, count.incrementAndGet() + "-" + new File(name.group(1)).getName());
                Files.write(stored.toPath(), Arrays.copyOfRange(body, start + 4, end));
                System.out.println("stored " + stored + " from " + exchange.getRequestURI());
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        ResultServer server = new ResultServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("result server on port " + server.getPort() + ", storing in " + args[0]);
    }
}
