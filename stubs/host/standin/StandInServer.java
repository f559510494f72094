package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's servers, which can't be had here: the data download server (HTTPS),
 * the URL-signing server and the static-content server (HTTP), all on this machine's loopback,
 * ports 443 and 80. The code's host names reach it through the JVM hosts file stubs/hosts. It
 * serves files from a folder (a "Range: bytes=N-" request gets 206 and the rest of the file from
 * N; a missing file gets 404 with a short text, as a web server answers); the signing server
 * is a licence server, so it always refuses (status 2).
 */
public final class StandInServer
{
    /** "METHOD path [range]" of each request, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static HttpServer http;
    private static HttpsServer https;
    private static volatile File root;

    private StandInServer()
    {
    }

    /** Starts the server (once) and serves files from www. */
    public static synchronized void start(File www) throws Exception
    {
        root = www;
        if (http != null) return;

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.tls")))
        {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] { http, https })
        {
            server.createContext("/", StandInServer::serveFile);
            server.createContext("/sign.php", StandInServer::refuseSigning);
            server.start();
        }
    }

    /** Takes the server down, as an unreachable server. */
    public static synchronized void stop()
    {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
    }

    private static void refuseSigning(HttpExchange exchange) throws IOException
    {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        exchange.getRequestBody().readAllBytes();
        send(exchange, 200, "{\"status\":2}".getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));

        File file = new File(root, path);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile())
        {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }

        long start = 0;
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) start = Long.parseLong(matcher.group(1));
        long length = file.length();
        if (start > length)
        {
            send(exchange, 416, new byte[0]);
            return;
        }

        if (start > 0)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        byte[] body = new byte[(int) (length - start)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            in.seek(start);
            in.readFully(body);
        }
        send(exchange, start > 0 ? 206 : 200, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
