package com.solriria.weatherhere;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The Internet of the tests: one router on 127.0.0.1 for Robolectric's sandbox, at which TestWeatherApplication
 * points every host of the app. A test registers fixtures with on(); a request gets the fixture registered last
 * whose regular expression is found in its path and query ("/path?query") and whose method matches, else it is
 * passed on to the stand-in weather service with its method and body, the stand-in's address in a text answer
 * replaced by the router's (images pass unchanged).
 * Every request is recorded. Fixtures and records are cleared when each test's application starts and ends.
 */
public final class FixtureServer {
    /** One request: method, path with query, body. */
    public static final class Hit {
        public final String method, uri, body;

        Hit(String method, String uri, String body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + uri + " " + body;
        }
    }

    private static FixtureServer instance;
    public final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> routes = new LinkedHashMap<>();
    private final HttpServer server;

    private FixtureServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** The sandbox's router, started on first use. */
    public static synchronized FixtureServer get() {
        if (instance == null) {
            try {
                instance = new FixtureServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers requests of any method whose path and query contain a match of regex. */
    public FixtureServer on(String regex, int status, String body) {
        return on(".*", regex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public FixtureServer on(String regex, int status, byte[] body) {
        return on(".*", regex, status, body);
    }

    /** Answers requests whose method matches methods (a regular expression, e.g. "POST|DELETE"). */
    public FixtureServer on(String methods, String regex, int status, String body) {
        return on(methods, regex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private FixtureServer on(String methods, String regex, int status, byte[] body) {
        synchronized (routes) {
            routes.remove(methods + " " + regex); // re-registered: now the last one
            routes.put(methods + " " + regex, new Object[]{Pattern.compile(methods), Pattern.compile(regex), status, body});
        }
        return this;
    }

    /** Drops the fixtures registered for regex (any method). */
    public FixtureServer off(String regex) {
        synchronized (routes) {
            routes.remove(".* " + regex);
        }
        return this;
    }

    /** The regular expression matching exactly this path with its query, or with any query if it has none. */
    public static String exactly(String uri) {
        return "^" + Pattern.quote(uri) + (uri.contains("?") ? "$" : "(\\?.*)?$");
    }

    /** The requests whose "METHOD /path?query body" contains a match of regex. */
    public List<Hit> hits(String regex) {
        List<Hit> found = new ArrayList<>();
        for (Hit hit : hits)
            if (Pattern.compile(regex).matcher(hit.toString()).find())
                found.add(hit);
        return found;
    }

    /** The paths with query of the requests whose path and query contain a match of regex. */
    public List<String> uris(String regex) {
        List<String> found = new ArrayList<>();
        for (Hit hit : hits)
            if (Pattern.compile(regex).matcher(hit.uri).find())
                found.add(hit.uri);
        return found;
    }

    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    /** Requests whose path and query contain a match of regex wait until release(regex); the others are answered meanwhile. */
    public FixtureServer hold(String regex) {
        held.put(regex, new CountDownLatch(1));
        return this;
    }

    public void release(String regex) {
        held.remove(regex).countDown();
    }

    /** Forgets every fixture and request. */
    public void reset() {
        synchronized (routes) {
            routes.clear();
        }
        hits.clear();
        for (String regex : held.keySet())
            release(regex);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        byte[] request = exchange.getRequestBody().readAllBytes();
        hits.add(new Hit(method, uri, new String(request, StandardCharsets.UTF_8)));
        for (Map.Entry<String, CountDownLatch> hold : held.entrySet())
            if (Pattern.compile(hold.getKey()).matcher(uri).find())
                try {
                    hold.getValue().await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
        Object[] route = null;
        synchronized (routes) {
            for (Object[] r : routes.values())
                if (((Pattern) r[0]).matcher(method).matches() && ((Pattern) r[1]).matcher(uri).find())
                    route = r;
        }
        int status;
        byte[] body;
        if (route != null) {
            status = (Integer) route[2];
            body = (byte[]) route[3];
        } else {
            String standIn = StandIn.server().baseUrl();
            HttpURLConnection c = (HttpURLConnection) new URL(standIn + uri).openConnection();
            c.setRequestMethod(method);
            if (request.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(request);
            }
            status = c.getResponseCode();
            String type = c.getContentType();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                body = in == null ? new byte[0] : in.readAllBytes();
            }
            if (type != null && !type.startsWith("image/"))
                body = new String(body, StandardCharsets.UTF_8).replace(standIn, base()).getBytes(StandardCharsets.UTF_8);
            if (type != null)
                exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
