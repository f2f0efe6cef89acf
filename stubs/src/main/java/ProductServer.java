/*
 * Stand-in for the PDS product server: answers the Bulk Downloader's product
 * queries with the files of a local folder, on 127.0.0.1.
 * Start: java -cp stubs.jar ProductServer <products folder> <port>
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves GET /prod?object=&lt;server&gt;&amp;keywordQuery=OFSN+%3D+&lt;file&gt;+AND+RT+%3D+&lt;type&gt;
 * with the named file of the products folder, for any product server:
 * zipped as one entry when the return type begins with PDS_ZIP, as it is
 * otherwise, and 404 when there is no such file.
 */
public class ProductServer implements HttpHandler {

    /**
     * Start the server and keep it running
     *
     * @param args products folder and port
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Product server: -DprodHostName=http://127.0.0.1:" +
                server.getAddress().getPort() + "/prod?");
    }

    /**
     * Start serving a folder on 127.0.0.1
     *
     * @param folder products folder
     * @param port port to listen on, 0 for a free one
     * @return the running server
     */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/prod", new ProductServer(folder));
        server.start();
        return server;
    }

    private ProductServer(File folder) {
        this.folder = folder;
    }

    /**
     * Answer one product query
     */
    public void handle(HttpExchange exchange) throws IOException {
        String keywordQuery = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : (query == null ? "" : query).split("&")) {
            if (parameter.startsWith("keywordQuery=")) {
                keywordQuery = URLDecoder.decode(parameter.substring(13),
                        StandardCharsets.UTF_8);
            }
        }
        Matcher matcher = KEYWORD_QUERY.matcher(keywordQuery);
        File file = matcher.matches() ? new File(folder, matcher.group(1)) : null;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (matcher.group(2).startsWith("PDS_ZIP")) {
            body = zip(file.getName(), body);
        }
        // A length of 0 would make the answer chunked, -1 sends no body
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * @return a zip file of one entry holding the bytes
     */
    private static byte[] zip(String name, byte[] bytes) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(bytes);
            zip.closeEntry();
        }
        return zipped.toByteArray();
    }

    // Local

    private static final Pattern KEYWORD_QUERY =
            Pattern.compile("OFSN = (.+) AND RT = (.+)");
    private final File folder;

}
