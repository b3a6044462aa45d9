package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stand-in (not the app's code) for the app's own web services, which live at fixed https hosts that can't be
 * had here (www.tablet-services.example and the other *.example hosts, the partner host, the place lookup and
 * the weather service). One local HTTP server on 127.0.0.1 answers the paths that the app calls, from the files
 * of its data folder (webservices.properties and the files that the services name) and from what the app sends.
 *
 * The host setting works as a hosts file would: once started, https://HOST/PATH?Q (and http) for a host listed
 * under "hosts" in webservices.properties goes to http://127.0.0.1:PORT/HOST/PATH?Q; the app's URL constants stay
 * as they are, and requests for other hosts go on as before. The services of each group are in their own file
 * (AccountServices, LicenceServices, SyncServices, GamesPartnerServices, DownloadServices, WeatherServices).
 */
public final class WebServices {

    /** One service: answers a request of the app. */
    public interface Service {
        Response answer(Request request) throws IOException;
    }

    /** The system properties that hold the host setting for the whole JVM (URL's factory can be set once only). */
    private static final String ADDRESS = "webservices.address", HOSTS = "webservices.hosts";

    private static volatile WebServices current;

    private final File dir;
    private final HttpServer server;
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();

    private WebServices(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "webservices");
            thread.setDaemon(true);
            return thread;
        }));
        AccountServices.register(this);
        LicenceServices.register(this);
        SyncServices.register(this);
        GamesPartnerServices.register(this);
        DownloadServices.register(this);
        WeatherServices.register(this);
    }

    /** Starts the stand-in on a copy of its own data folder (stubs/webservices/data), which a run may change. */
    public static WebServices start() throws IOException {
        Path copy = Files.createTempDirectory("webservices");
        Path data = new File("stubs/webservices/data").toPath();
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(data.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return start(copy.toFile());
    }

    /** Starts the stand-in on the given data folder and points the app's hosts at it. */
    public static synchronized WebServices start(File dir) throws IOException {
        if (current != null)
            current.stop();
        WebServices services = new WebServices(dir);
        services.server.start();
        System.setProperty(ADDRESS, "127.0.0.1:" + services.server.getAddress().getPort());
        System.setProperty(HOSTS, services.setting("hosts", ""));
        if (System.getProperty(HOSTS + ".installed") == null) {
            URL.setURLStreamHandlerFactory(new HostSetting());
            System.setProperty(HOSTS + ".installed", "true");
        }
        current = services;
        return services;
    }

    /** Stops the server; the app's hosts are unreachable again. */
    public void stop() {
        System.clearProperty(ADDRESS);
        server.stop(0);
        if (current == this)
            current = null;
    }

    /** The data folder. */
    public File dir() {
        return dir;
    }

    /** A file of the data folder. */
    public File file(String name) {
        return new File(dir, name);
    }

    /** webservices.properties, read again at each call so that a run may change it. */
    public Properties settings() {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file("webservices.properties"))) {
            settings.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("webservices.properties: " + e.getMessage(), e);
        }
        return settings;
    }

    public String setting(String key, String otherwise) {
        return settings().getProperty(key, otherwise).trim();
    }

    /** The comma-separated values of a setting. */
    public List<String> settingList(String key) {
        List<String> values = new ArrayList<>();
        for (String value : setting(key, "").split(","))
            if (!value.trim().isEmpty())
                values.add(value.trim());
        return values;
    }

    /** Serves a path: "host/path" as the app writes it; a path ending with "/" serves everything under it. */
    public void on(String hostAndPath, Service service) {
        services.put(hostAndPath, service);
    }

    /** The requests that the app sent, in order, whose host and path end with the given text. */
    public List<Request> received(String pathEnd) {
        List<Request> found = new ArrayList<>();
        for (Request request : received)
            if ((request.host + request.path).endsWith(pathEnd))
                found.add(request);
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = Request.read(exchange);
            received.add(request);
            Service service = services.get(request.host + request.path);
            for (Map.Entry<String, Service> prefix : services.entrySet())
                if (service == null && prefix.getKey().endsWith("/") && (request.host + request.path).startsWith(prefix.getKey()))
                    service = prefix.getValue();
            response = service == null ? Response.status(404) : service.answer(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.status(500);
        }
        if (response.lastModified > 0)
            exchange.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(java.time.Instant.ofEpochMilli(response.lastModified).atZone(java.time.ZoneOffset.UTC)));
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** The host setting: the app's hosts, by https or http, go to the stand-in; the others as before. */
    private static final class HostSetting implements java.net.URLStreamHandlerFactory {
        // the JDK's own handlers, kept by URLs made before this factory is set
        private final URL plainHttp = new URL("http://localhost/"), plainHttps = new URL("https://localhost/");

        HostSetting() throws java.net.MalformedURLException {
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!protocol.equals("https") && !protocol.equals("http"))
                return null;
            URL plain = protocol.equals("https") ? plainHttps : plainHttp;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, null);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    String address = System.getProperty(ADDRESS);
                    URL target = address != null && Arrays.asList(System.getProperty(HOSTS, "").split("\\s*,\\s*")).contains(url.getHost())
                            ? new URL(plainHttp, "http://" + address + "/" + url.getHost() + url.getFile())
                            : new URL(plain, url.toExternalForm());
                    return proxy == null ? target.openConnection() : target.openConnection(proxy);
                }
            };
        }
    }
}
