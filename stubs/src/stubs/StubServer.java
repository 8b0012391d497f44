package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the servers that can't be had here: the public list servers that Catalog names
 * (iptv-org.github.io, raw.githubusercontent.com) and the TV streams of the sample lists
 * (tv.example, ads.tv.example). A small HTTP server on loopback serves the files under
 * stubs/www/HOST/PATH and answers 404 for the rest; a URLStreamHandlerFactory, installed once in
 * the JVM that the app runs in, sends http and https requests for a host that has a folder there to
 * it. Requests for other hosts go to the JDK's own handlers.
 */
public final class StubServer {
    private static final File WWW = new File("stubs/www");
    private static HttpServer server;
    private static final List<String> requests = new ArrayList<>();

    private StubServer() {}

    /** Starts the server (once) and routes the stubbed hosts to it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                String path = x.getRequestURI().getPath();
                log(path + " " + x.getRequestHeaders().getFirst("User-Agent"));
                File f = new File(WWW, path);
                byte[] body = f.isFile() && !path.contains("..") ? Files.readAllBytes(f.toPath()) : null;
                x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream os = x.getResponseBody()) { os.write(body); }
                x.close();
            });
            server.start();
        }
        // Robolectric may load this class once per sandbox: the route reads the port of the
        // newest server from here.
        System.setProperty("stubs.port", String.valueOf(server.getAddress().getPort()));
        setOnline(true);
        if (System.getProperty("stubs.routed") == null) {
            URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(p -> p.equals("http") || p.equals("https")
                    ? new Route(p.equals("http") ? http : https) : null);
            System.setProperty("stubs.routed", "true");
        }
    }

    /** Off line, the stubbed hosts can't be reached, as with no network. */
    public static void setOnline(boolean on) { System.setProperty("stubs.online", String.valueOf(on)); }

    private static synchronized void log(String line) { requests.add(line); }

    /** "/HOST/PATH USER-AGENT" of each request served so far. */
    public static synchronized List<String> requests() { return new ArrayList<>(requests); }

    private static final class Route extends URLStreamHandler {
        /** A URL made before the factory, whose JDK handler serves the other hosts. */
        private final URL jdk;

        Route(URL jdk) { this.jdk = jdk; }

        @Override protected URLConnection openConnection(URL u) throws IOException {
            if (!new File(WWW, u.getHost()).isDirectory()) return new URL(jdk, u.toString()).openConnection();
            if (!Boolean.getBoolean("stubs.online")) throw new IOException("Sin conexión: " + u.getHost());
            return new URL("http", "127.0.0.1", Integer.getInteger("stubs.port"),
                    "/" + u.getHost() + u.getFile()).openConnection();
        }
    }
}
