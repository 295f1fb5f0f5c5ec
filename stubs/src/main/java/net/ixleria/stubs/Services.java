/*
 * Routes each request by host and path to an in-memory imitation of one service, falls back to
 * files under data/site, and gives null when nothing matches. Because serve is synchronized and
 * every handler is private to it, the maps of nonces, sessions, prefs, watch lists, alert
 * documents, rate-limit hits and push devices are touched by one request at a time. Wallet sign-in
 * takes two calls in order. The nonce call stores the address, the sign-in message and a deadline
 * five minutes ahead. The verify call removes that nonce whether or not it succeeds, checks the
 * signature with Sol.verify, and issues the token that later account calls must send in
 * X-Vibe-Token.
 */
package net.ixleria.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Stands in for the app's other services: the Vibe account service (wallet-service.example: nonce, signed verify,
 * tokens, me, prefs, watch), alert sync (wallet-sync.example), push registration (ixleria.example), the update
 * manifest (updates.example, app-host.example), the theme gallery and store (themes.json listed from the zips in
 * stubs/data/themes), theme art (art.example), .sol names (appsite.example/api/sns.php), Digital Asset Links per
 * site, and the site pages (stubs/data/site) that the app's WebView loads.
 */
final class Services {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_ALERTS = 100;
    private final StandIn s;
    private final Path themes, site;
    private final Map<String, String[]> nonces = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>(), prefs = new HashMap<>();
    private final Map<String, Set<String>> watch = new HashMap<>();
    private final Map<String, Object[]> alertDocs = new HashMap<>();
    private final Map<String, ArrayDeque<Long>> hits = new HashMap<>();
    private final Map<String, Object> push = new TreeMap<>();

    Services(StandIn s) {
        this.s = s;
        themes = s.dir.resolve("data/themes");
        site = s.dir.resolve("data/site");
    }

    synchronized StandIn.Reply serve(StandIn.Req r) {
        String host = r.host(), path = r.path();
        if (path.equals("/.well-known/assetlinks.json")) return assetLinks(String.valueOf(r.headers().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase());
        if (host.equals("wallet-service.example") && path.startsWith("/api/")) return account(r, path.substring(5));
        if (host.equals("wallet-sync.example") && path.equals("/api/alerts/sync.php")) return alerts(r);
        if (host.equals("ixleria.example") && path.equals("/api/push/register.php")) return push(r);
        if ((host.equals("updates.example") || host.equals("app-host.example")) && path.equals("/latest.json"))
            return StandIn.Reply.json(200, Json.o("android", s.market.data.release, "updated_at", Instant.now().toString()));
        if (host.equals("gallery.example") || host.equals("store.example") || host.equals("themes.example")) { StandIn.Reply g = gallery(path); if (g != null) return g; }
        if (host.equals("art.example")) return art(path);
        if (host.equals("appsite.example") && path.equals("/api/sns.php")) return sns(r.q("name"));
        return page(path);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static boolean signed(String address, String message, String sigB58) {
        try { return Sol.verify(Sol.key(address), Sol.utf8(message), Sol.unb58(sigB58)); } catch (RuntimeException e) { return false; }
    }

    private static boolean isKey(String text) { try { Sol.key(text); return true; } catch (RuntimeException e) { return false; } }

    private static StandIn.Reply fail(int status, String error) { return StandIn.Reply.json(status, Json.o("ok", false, "error", error)); }

    // --- account service ---

    private StandIn.Reply account(StandIn.Req r, String path) {
        if (!"1".equals(r.headers().getFirst("X-Vibe-CSRF"))) return fail(403, "csrf");
        JsonObject body = r.body().isBlank() ? new JsonObject() : Json.obj(Json.parse(r.body()));
        switch (path) {
            case "auth/wallet/nonce": {
                String address = Json.str(body, "address");
                if (address == null || !isKey(address)) return fail(400, "invalid address");
                String nonce = random(16), now = Instant.now().toString();
                String message = "ixleria.net wants you to sign in with your Solana account:\n" + address + "\n\nSign in to Vibe.\n\nURI: https://ixleria.net\nVersion: 1\n"
                        + "Nonce: " + nonce + "\nIssued At: " + now + "\nExpiration Time: " + Instant.now().plusSeconds(300);
                nonces.put(nonce, new String[] {address, message, String.valueOf(System.currentTimeMillis() + 300_000)});
                return StandIn.Reply.json(200, Json.o("ok", true, "nonce", nonce, "message", message));
            }
            case "auth/wallet/verify": {
                String[] n = nonces.remove(String.valueOf(Json.str(body, "nonce")));
                if (n == null || Long.parseLong(n[2]) < System.currentTimeMillis()) return fail(401, "nonce expired or unknown");
                if (!n[0].equals(Json.str(body, "address"))) return fail(401, "nonce was issued for another address");
                if (!signed(n[0], n[1], Json.str(body, "signature"))) return fail(401, "bad signature");
                String token = random(24);
                sessions.put(token, n[0]);
                return StandIn.Reply.json(200, Json.o("ok", true, "token", token, "address", n[0]));
            }
            default: break;
        }
        String token = r.headers().getFirst("X-Vibe-Token"), address = token == null ? null : sessions.get(token);
        if (address == null) return fail(401, "not_logged_in");
        Set<String> mints = watch.computeIfAbsent(address, a -> new LinkedHashSet<>());
        switch (path) {
            case "auth/wallet/refresh": {
                sessions.remove(token);
                String next = random(24);
                sessions.put(next, address);
                return StandIn.Reply.json(200, Json.o("ok", true, "token", next));
            }
            case "me": return StandIn.Reply.json(200, Json.o("ok", true, "address", address, "watch", mints, "wallets", List.of(Json.o("address", address, "label", "Android"))));
            case "prefs": {
                if ("POST".equals(r.method())) {
                    String amount = Json.str(body, "swap_default_amount");
                    try { if (amount == null || Double.parseDouble(amount) <= 0) return fail(400, "swap_default_amount must be positive"); }
                    catch (NumberFormatException e) { return fail(400, "swap_default_amount must be a number"); }
                    prefs.put(address, amount);
                }
                return StandIn.Reply.json(200, Json.o("ok", true, "swap_default_amount", prefs.getOrDefault(address, "0.1")));
            }
            case "watch": {
                String mint = Json.str(body, "mint");
                if (mint == null || !isKey(mint)) return fail(400, "invalid mint");
                if (body.has("on") && body.get("on").getAsBoolean()) mints.add(mint); else mints.remove(mint);
                return StandIn.Reply.json(200, Json.o("ok", true, "watch", mints));
            }
            default: return fail(404, "not_found");
        }
    }

    // --- alert sync: one document per wallet, signed reads and writes, a server clock ---

    private StandIn.Reply alerts(StandIn.Req r) {
        boolean write = "POST".equals(r.method());
        JsonObject body = write ? Json.obj(Json.parse(r.body())) : new JsonObject();
        String wallet = write ? Json.str(body, "wallet") : r.q("wallet"), ts = write ? Json.str(body, "ts") : r.q("ts"), sig = write ? Json.str(body, "sig") : r.q("sig");
        long now = System.currentTimeMillis();
        ArrayDeque<Long> seen = hits.computeIfAbsent(String.valueOf(wallet), w -> new ArrayDeque<>());
        while (!seen.isEmpty() && seen.peekFirst() < now - 60_000) seen.removeFirst();
        if (seen.size() >= 20)
            return new StandIn.Reply(429, "application/json", Json.write(Json.o("error", "rate limited")).getBytes(StandardCharsets.UTF_8),
                    Map.of("Retry-After", String.valueOf(Math.max(1, (seen.peekFirst() + 60_000 - now + 999) / 1000))));
        seen.addLast(now);
        if (wallet == null || !isKey(wallet)) return fail(400, "invalid wallet");
        long stamp;
        try { stamp = Long.parseLong(String.valueOf(ts)); } catch (NumberFormatException e) { return fail(400, "invalid ts"); }
        if (stamp < now / 1000 - 300 || stamp > now / 1000 + 60) return fail(401, "ts outside the signing window");
        if (!signed(wallet, (write ? "vibe-alerts:" : "vibe-alerts-read:") + wallet + ":" + stamp, sig)) return fail(401, "bad signature");
        // A wallet with no record yet reads as an empty one stamped 0, which the app's sync then uploads over.
        Object[] doc = alertDocs.getOrDefault(wallet, new Object[] {0L, 0L, List.of()});
        if (!write) return StandIn.Reply.json(200, Json.o("ok", true, "wallet", wallet, "updated", doc[0], "alerts", doc[2]));
        if (stamp <= (long) doc[1]) return StandIn.Reply.json(409, Json.o("ok", false, "error", "stale write", "updated", doc[0]));
        List<Object> rows = new ArrayList<>();
        JsonElement list = body.get("alerts");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() > MAX_ALERTS) return fail(400, "alerts must be a list of at most " + MAX_ALERTS);
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject a = Json.obj(e);
            String mint = Json.str(a, "mint");
            if (mint == null || mint.length() < 32 || mint.length() > 48 || !isKey(mint)) return fail(400, "invalid mint");
            rows.add(Json.o("mint", mint, "above", num(a, "above"), "below", num(a, "below"), "pct", num(a, "pct"),
                    "enabled", !a.has("enabled") || a.get("enabled").isJsonNull() || a.get("enabled").getAsBoolean()));
        }
        long updated = Math.max(now / 1000, doc == null ? 0 : (long) doc[0] + 1);
        alertDocs.put(wallet, new Object[] {updated, stamp, rows});
        return StandIn.Reply.json(200, Json.o("ok", true, "wallet", wallet, "updated", updated, "alerts", rows));
    }

    private static Double num(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : null; }

    // --- push registration ---

    private StandIn.Reply push(StandIn.Req r) {
        if (!"POST".equals(r.method())) {
            Object row = push.get(String.valueOf(r.q("token")));
            return StandIn.Reply.json(200, Json.o("registered", row != null, "device", row, "devices", push.size()));
        }
        JsonObject b = Json.obj(Json.parse(r.body()));
        String token = Json.str(b, "token"), platform = Json.str(b, "platform");
        if (token == null || token.isBlank() || token.length() > 4096) return fail(400, "token is required");
        if (!"android".equals(platform) && !"ios".equals(platform)) return fail(400, "unknown platform");
        if (!b.has("enabled") || !b.get("enabled").isJsonPrimitive()) return fail(400, "enabled is required");
        if (b.get("enabled").getAsBoolean())
            push.put(token, Json.o("platform", platform, "versionCode", b.has("versionCode") ? b.get("versionCode").getAsLong() : 0,
                    "topics", Json.GSON.fromJson(b.get("topics"), List.class), "updated_at", Instant.now().toString()));
        else push.remove(token);
        return StandIn.Reply.json(200, Json.o("ok", true, "registered", push.containsKey(token), "devices", push.size()));
    }

    // --- themes: the gallery lists the real zips; thumbnails and art come out of them ---

    private List<Path> zips() {
        try (Stream<Path> files = Files.list(themes)) { return files.filter(p -> p.toString().endsWith(".zip")).sorted().toList(); }
        catch (Exception e) { return List.of(); }
    }

    private static byte[] entry(Path zip, String... names) {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (String n : names) if (z.getEntry(n) != null) return z.getInputStream(z.getEntry(n)).readAllBytes();
        } catch (Exception ignored) { }
        return null;
    }

    private Path zip(String id) {
        Path p = themes.resolve(id + ".zip");
        return id.matches("[A-Za-z0-9._-]+") && !id.startsWith(".") && Files.isRegularFile(p) ? p : null;
    }

    private StandIn.Reply gallery(String path) {
        if (path.equals("/themes.json")) {
            List<Object> list = new ArrayList<>();
            for (Path z : zips()) {
                String id = z.getFileName().toString().replaceFirst("\\.zip$", "");
                Map<String, String> fields = new HashMap<>();
                byte[] txt = entry(z, "theme.txt", "vibe-theme.txt");
                if (txt != null) for (String line : new String(txt, StandardCharsets.UTF_8).split("\n"))
                    if (line.indexOf(':') > 0) fields.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                boolean thumb = entry(z, "thumb.png") != null;
                try {
                    list.add(Json.o("id", id, "name", fields.getOrDefault("name", fields.getOrDefault("title", id)), "slug", id,
                            "description", fields.getOrDefault("description", ""), "creator", fields.getOrDefault("creator", "Vibe Studio"),
                            "thumb", thumb ? "/themes/thumbs/" + id + ".png" : "", "zip", "/themes/" + id + ".zip", "bytes", Files.size(z)));
                } catch (java.io.IOException e) { throw new IllegalStateException(e); }
            }
            return StandIn.Reply.json(200, Json.o("themes", list, "updated_at", Instant.now().toString()));
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/themes/(thumbs/)?([A-Za-z0-9._-]+)\\.(zip|png)").matcher(path);
        if (!m.matches() || zip(m.group(2)) == null || (m.group(1) == null) != m.group(3).equals("zip")) return null;
        if (m.group(1) != null) {
            byte[] png = entry(zip(m.group(2)), "thumb.png");
            return png == null ? null : new StandIn.Reply(200, "image/png", png, Map.of());
        }
        try { return new StandIn.Reply(200, "application/zip", Files.readAllBytes(zip(m.group(2))), Map.of()); }
        catch (java.io.IOException e) { return null; }
    }

    private StandIn.Reply art(String path) {
        String[] parts = path.replaceFirst("^/", "").split("/");
        byte[] bytes = parts.length == 2 && zip(parts[0]) != null && parts[1].matches("[A-Za-z0-9._-]+\\.(png|jpg|jpeg|webp)") ? entry(zip(parts[0]), parts[1]) : null;
        return bytes == null ? null : new StandIn.Reply(200, parts[1].endsWith(".png") ? "image/png" : parts[1].endsWith(".webp") ? "image/webp" : "image/jpeg", bytes, Map.of());
    }

    // --- names, asset links, pages ---

    private StandIn.Reply sns(String name) {
        if (name == null || name.isBlank()) return StandIn.Reply.json(400, Json.o("found", false, "error", "missing name"));
        String key = name.trim().toLowerCase().replaceFirst("\\.sol$", "");
        String address = s.market.data.names.get(key);
        return StandIn.Reply.json(200, address == null ? Json.o("found", false) : Json.o("found", true, "name", key + ".sol", "address", address));
    }

    private StandIn.Reply assetLinks(String host) {
        if (!s.market.data.sites.contains(host.replaceFirst("^www\\.", ""))) return null;
        return StandIn.Reply.json(200, List.of(
                Json.o("relation", List.of("delegate_permission/common.handle_all_urls", "delegate_permission/common.get_login_creds"),
                        "target", Json.o("namespace", "web", "site", "https://" + host)),
                Json.o("relation", List.of("delegate_permission/common.handle_all_urls"),
                        "target", Json.o("namespace", "android_app", "package_name", "net.ixleria.app", "sha256_cert_fingerprints", List.of()))));
    }

    private StandIn.Reply page(String path) {
        String name = path.equals("/") ? "index.html" : path.substring(1);
        Path file = site.resolve(name).normalize();
        if (!file.startsWith(site) || !Files.isRegularFile(file)) return null;
        try {
            String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".js") ? "text/javascript; charset=utf-8" : "text/css; charset=utf-8";
            return new StandIn.Reply(200, type, Files.readAllBytes(file), Map.of());
        } catch (java.io.IOException e) { return null; }
    }
}
