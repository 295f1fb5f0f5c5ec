package net.ixleria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for every server the app names (the hosts in stubs/hosts): one HTTPS server on port 443 of this machine,
 * answering by the Host header. Solana JSON-RPC (mainnet, devnet, any other host posting JSON-RPC) over an in-memory
 * ledger per cluster; the feed back-end, DexScreener and Jupiter computed from the data set in stubs/data ([Market]);
 * the account, alert-sync, push, update, theme, art, name and asset-links services and the site pages ([Services]).
 * The app reaches it through run settings only: -Djdk.net.hosts.file=stubs/hosts and a trust store holding the
 * certificate the build makes (stubs/target/stubs-trust.p12, password changeit).
 */
public final class StandIn {
    static final String MAINNET = "5eykt4UsFv8P8NJdTREpY1vzqKqZKvdpKuc147dw2N9d";
    static final String DEVNET = "EtWTRABZaYq6iMfeYKouRu166VU2xqa1wcaWoxPkrZBG";
    private static final String STARTED = "net.ixleria.stubs.started";
    private static final Set<String> FEED = Set.of("appfeed.example", "app.example", "coinfacts.example", "tokens.example",
            "prices.example", "wallet-data.example", "app-site.example");

    record Req(String host, String method, String path, Map<String, String> query, String body, com.sun.net.httpserver.Headers headers) {
        String q(String key) { return query.get(key); }
    }

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object value) { return new Reply(status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8), Map.of()); }
    }

    final Path dir;
    final Ledger mainnet = new Ledger("mainnet", MAINNET), devnet = new Ledger("devnet", DEVNET);
    final Market market;
    final Services services;

    private StandIn(Path dir) throws Exception {
        this.dir = dir;
        market = new Market(this);
        services = new Services(this);
    }

    /**
     * Starts the stand-in once per JVM; later calls return at once. The guard is a system property because Robolectric
     * loads this class again in every sandbox. When port 443 is already taken (another JVM's stand-in), that one serves.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            try {
                String hosts = System.getProperty("jdk.net.hosts.file", "stubs/hosts");
                Path dir = Path.of(System.getProperty("stubs.dir", Path.of(hosts).toAbsolutePath().getParent().toString())).toAbsolutePath().normalize();
                new StandIn(dir).listen();
                System.setProperty(STARTED, "443");
            } catch (BindException e) {
                System.setProperty(STARTED, "elsewhere");
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server: https on port 443 (" + System.getProperty(STARTED) + ")");
    }

    private void listen() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(dir.resolve("target/stubs-server.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // The runtime's first TLS provider: the JDK's, or under Robolectric the Conscrypt it installs first.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; }));
        server.createContext("/", this::exchange);
        server.start();
    }

    private void exchange(HttpExchange x) {
        try (x) {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.putIfAbsent(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
            }
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase().replaceFirst("^www\\.", "");
            Req req = new Req(host, x.getRequestMethod(), x.getRequestURI().getPath(), query,
                    new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), x.getRequestHeaders());
            Reply r;
            if ("OPTIONS".equals(req.method())) r = new Reply(204, "text/plain", new byte[0], Map.of("Access-Control-Allow-Methods", "GET, POST",
                    "Access-Control-Allow-Headers", "Content-Type, Accept, X-Vibe-CSRF, X-Vibe-Token"));
            else try { r = route(req); }
            catch (RuntimeException e) { r = Reply.json(500, Json.o("error", String.valueOf(e))); }
            x.getResponseHeaders().set("Content-Type", r.type());
            x.getResponseHeaders().set("Cache-Control", "no-store");
            x.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            r.headers().forEach((k, v) -> x.getResponseHeaders().set(k, v));
            x.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            x.getResponseBody().write(r.body());
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private Reply route(Req req) {
        boolean jsonRpc = "POST".equals(req.method()) && req.body().contains("\"jsonrpc\"");
        Reply r = switch (req.host()) {
            case "api.mainnet-beta.solana.com" -> rpc(mainnet, req);
            case "api.devnet.solana.com" -> rpc(devnet, req);
            case "lite-api.jup.ag", "api.jup.ag" -> market.jupiter(req);
            case "api.dexscreener.com" -> market.dexScreener(req);
            default -> jsonRpc && !FEED.contains(req.host()) ? rpc(req.host().contains("devnet") ? devnet : mainnet, req) : null;
        };
        if (r == null && FEED.contains(req.host())) r = market.feed(req);
        if (r == null) r = services.serve(req);
        return r != null ? r : new Reply(404, "text/plain; charset=utf-8", ("Not found: " + req.path()).getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static Reply rpc(Ledger ledger, Req req) {
        if (!"POST".equals(req.method())) return Reply.json(405, Json.o("error", "POST a JSON-RPC request"));
        return new Reply(200, "application/json", new Rpc(ledger).handle(req.body()).getBytes(StandardCharsets.UTF_8), Map.of());
    }

    Ledger ledger(String cluster) { return "devnet".equals(cluster) ? devnet : mainnet; }
}
