/*
 * Answers the app's price, token and swap requests from the ledger's pools and the recorded
 * trades, so a price moves only when a trade hits a pool. Unlike Jupiter, which routes across many
 * venues, a quote or swap here only ever passes through each mint's own SOL pool.
 */
package net.ixleria.stubs;

import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.security.KeyPair;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the app's feed back-end (prices, sentiment, Vibe Man calls and trades, news, listings, token facts,
 * ratings, candles), DexScreener and Jupiter (token search, quote, swap, order). Everything is computed per request
 * from stubs/data/market.json (mints with decimals, authorities, pool reserves and holders; recorded trades) and from
 * the mainnet ledger, where each mint has a constant-product pool against SOL whose swaps record new trades.
 */
final class Market {
    static final class Token { String mint, symbol, name, program, mintAuthority, freezeAuthority, tier, desc, website, x; int decimals, listedDays; double[] pool, holders; }
    static final class Trade { double ago, sol, tokens; String mint, side, by, note; long at; }
    static final class Data { List<Token> tokens; List<Trade> trades; Map<String, String> names; Map<String, Object> release; List<String> sites; }

    final Data data;
    final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Ledger main;
    private final long started = System.currentTimeMillis() / 1000;

    Market(StandIn s) throws Exception {
        data = Json.GSON.fromJson(Files.readString(s.dir.resolve("data/market.json")), Data.class);
        main = s.mainnet;
        for (Trade t : data.trades) t.at = started - (long) (t.ago * 60);
        for (Token t : data.tokens) tokens.put(t.mint, t);
        for (Ledger l : List.of(s.mainnet, s.devnet)) seed(l);
        main.onTrade.add(t -> {
            Trade row = new Trade();
            Token tk = tokens.get(t.mint());
            row.mint = t.mint(); row.side = t.buy() ? "buy" : "sell"; row.by = t.user(); row.at = System.currentTimeMillis() / 1000;
            row.sol = t.lamports() / 1e9; row.tokens = t.tokens() / Math.pow(10, tk.decimals);
            synchronized (data.trades) { data.trades.add(row); }
        });
    }

    // --- the pools on the ledgers ---

    static KeyPair poolKey(String mint) { return Sol.keyPair(Sol.sha256(Sol.utf8("stand-in pool:" + mint))); }
    static String pool(String mint) { return Sol.b58(Sol.raw(poolKey(mint))); }
    String poolToken(String mint) { return Sol.ata(pool(mint), mint, tokens.get(mint).program); }
    static String table(String mint) { return Sol.b58(Sol.sha256(Sol.utf8("stand-in table:" + mint))); }

    private void seed(Ledger l) {
        l.accounts.put(Sol.SOL_MINT, new Ledger.Account(1_461_600, Sol.TOKEN, Ledger.mint(null, 0, 9, null)));
        for (Token t : data.tokens) {
            long scale = (long) Math.pow(10, t.decimals), supply = (long) (t.pool[1] * scale);
            String pool = pool(t.mint), poolToken = poolToken(t.mint);
            l.accounts.put(pool, new Ledger.Account((long) (t.pool[0] * 1e9), Sol.SYSTEM, new byte[0]));
            l.accounts.put(poolToken, new Ledger.Account(Ledger.TOKEN_RENT, t.program, Ledger.tokenAccount(t.mint, pool, supply)));
            for (int i = 0; i < t.holders.length; i++) {
                String owner = Sol.b58(Sol.sha256(Sol.utf8("stand-in holder:" + t.mint + i)));
                long amount = (long) (t.holders[i] * scale);
                supply += amount;
                l.accounts.put(Sol.ata(owner, t.mint, t.program), new Ledger.Account(Ledger.TOKEN_RENT, t.program, Ledger.tokenAccount(t.mint, owner, amount)));
            }
            l.accounts.put(t.mint, new Ledger.Account(1_461_600, t.program, Ledger.mint(t.mintAuthority, supply, t.decimals, t.freezeAuthority)));
            byte[] alt = Tx.data(56 + 64, 1, -1L, 0L, (byte) 0, (byte) 1, Sol.key(pool), new byte[2], Sol.key(poolToken), Sol.key(t.mint));
            l.accounts.put(table(t.mint), new Ledger.Account(1_726_080, Sol.ALT, alt));
        }
    }

    /** {lamports, token base units} in the mint's pool on the mainnet ledger. */
    long[] reserves(String mint) {
        synchronized (main) {
            Ledger.Account sol = main.get(pool(mint)), tok = main.get(poolToken(mint));
            return new long[] {sol == null ? 0 : sol.lamports, tok == null ? 0 : Tx.le(tok.data).getLong(64)};
        }
    }

    /** USD per SOL, from the USDC pool. */
    double solUsd() {
        String usdc = data.tokens.stream().filter(t -> t.symbol.equals("USDC")).findFirst().orElseThrow().mint;
        return priceSol(usdc) > 0 ? 1 / priceSol(usdc) : 0;
    }

    /** SOL per whole token, from the pool. */
    double priceSol(String mint) {
        long[] r = reserves(mint);
        return r[1] == 0 ? 0 : (r[0] / 1e9) / (r[1] / Math.pow(10, tokens.get(mint).decimals));
    }

    double priceUsd(String mint) { return Sol.SOL_MINT.equals(mint) ? solUsd() : priceSol(mint) * solUsd(); }

    private List<Trade> trades(String mint) {
        synchronized (data.trades) {
            return data.trades.stream().filter(t -> mint == null || t.mint.equals(mint)).sorted(Comparator.comparingLong(t -> t.at)).toList();
        }
    }

    /** Percent change of the USD price against the last trade at or before [seconds] ago; null with no such trade. */
    Double change(String mint, long seconds) {
        if (Sol.SOL_MINT.equals(mint)) return 0.0;
        Trade then = null;
        for (Trade t : trades(mint)) if (t.at <= System.currentTimeMillis() / 1000 - seconds) then = t;
        return then == null ? null : round((priceSol(mint) / (then.sol / then.tokens) - 1) * 100, 2);
    }

    static double round(double v, int places) { return BigDecimal.valueOf(v).setScale(places, RoundingMode.HALF_UP).doubleValue(); }

    static String iso(long seconds) { return Instant.ofEpochSecond(seconds).toString(); }

    double volume24(String mint) { return trades(mint).stream().filter(t -> t.at > System.currentTimeMillis() / 1000 - 86_400).mapToDouble(t -> t.sol).sum() * solUsd(); }

    double liquidity(String mint) { return reserves(mint)[0] / 1e9 * 2 * solUsd(); }

    double supply(Token t) {
        Ledger.Account m = main.get(t.mint);
        return Tx.le(m.data).getLong(36) / Math.pow(10, t.decimals);
    }

    /** {holders with a balance, the largest non-pool balance} from the mainnet ledger's token accounts. */
    double[] holders(Token t) {
        double count = 0, top = 0;
        synchronized (main) {
            for (Ledger.Account a : main.accounts.values())
                if (t.program.equals(a.owner) && a.data.length >= 165 && Ledger.pubkey(a.data, 0).equals(t.mint) && Tx.le(a.data).getLong(64) > 0) {
                    count++;
                    if (!Ledger.pubkey(a.data, 32).equals(pool(t.mint))) top = Math.max(top, Tx.le(a.data).getLong(64) / Math.pow(10, t.decimals));
                }
        }
        return new double[] {count, top};
    }

    // --- the feed back-end ---

    StandIn.Reply feed(StandIn.Req req) {
        long now = System.currentTimeMillis() / 1000;
        switch (req.path()) {
            case "/data/prices.json": {
                Map<String, Object> prices = new LinkedHashMap<>();
                prices.put("SOL", Json.o("p", round(solUsd(), 4), "ch1", 0.0));
                prices.put(Sol.SOL_MINT, Json.o("p", round(solUsd(), 4), "ch1", 0.0));
                for (Token t : data.tokens) {
                    Map<String, Object> row = Json.o("p", priceUsd(t.mint), "symbol", t.symbol);
                    if (change(t.mint, 3600) != null) row.put("ch1", change(t.mint, 3600));
                    prices.put(t.mint, row);
                }
                return StandIn.Reply.json(200, Json.o("sol_usd", round(solUsd(), 4), "updated_at", iso(now), "prices", prices));
            }
            case "/data/sentiment.json": {
                double avg = data.tokens.stream().map(t -> change(t.mint, 86_400)).filter(c -> c != null && c != 0).mapToDouble(c -> c).average().orElse(0);
                double score = Math.max(0, Math.min(100, 50 + avg * 2));
                String label = score >= 75 ? "euphoric" : score >= 55 ? "bullish" : score >= 45 ? "neutral" : score >= 25 ? "bearish" : "fearful";
                return StandIn.Reply.json(200, Json.o("score", round(score, 1), "label", label, "updated_at", iso(now)));
            }
            case "/data/signal-feed.json": case "/data/calls.json": return StandIn.Reply.json(200, Json.o("updated_at", iso(now), "calls", calls()));
            case "/data/trade-feed.json": {
                List<Object> calls = calls();
                return calls.isEmpty() ? StandIn.Reply.json(404, Json.o("error", "no calls published")) : StandIn.Reply.json(200, Json.o("calls", calls));
            }
            case "/data/vibeman-trades.json": {
                List<Object> out = new ArrayList<>();
                for (Trade t : trades(null)) if ("vibeman".equals(t.by)) {
                    Token tk = tokens.get(t.mint);
                    out.add(0, Json.o("id", t.mint.substring(0, 8) + "-" + t.at, "mint", t.mint, "symbol", tk.symbol, "name", tk.name, "side", t.side,
                            "sol", String.valueOf(t.sol), "at", iso(t.at)));
                }
                return StandIn.Reply.json(200, Json.o("trades", out));
            }
            case "/data/listings.json": {
                List<Object> out = new ArrayList<>();
                data.tokens.stream().sorted(Comparator.comparingInt(t -> t.listedDays)).forEach(t ->
                        out.add(Json.o("symbol", t.symbol, "name", t.name, "mint", t.mint, "blurb", t.desc, "listed_at", iso(started - t.listedDays * 86_400L))));
                return StandIn.Reply.json(200, Json.o("listings", out));
            }
            case "/data/news.json": {
                TreeMap<Long, Object> items = new TreeMap<>(Comparator.reverseOrder());
                for (Token t : data.tokens) {
                    long at = started - t.listedDays * 86_400L;
                    if (t.listedDays <= 30) items.put(at, Json.o("title", "New listing: " + t.symbol, "body", t.name + ". " + t.desc, "at", iso(at), "mint", t.mint));
                    Double c = change(t.mint, 86_400);
                    if (c != null && Math.abs(c) >= 10)
                        items.put(now - items.size(), Json.o("title", t.symbol + (c > 0 ? " up " : " down ") + Math.abs(c) + "% in 24h", "body",
                                "Pool liquidity is $" + Math.round(liquidity(t.mint)) + ".", "at", iso(now), "mint", t.mint));
                }
                for (Trade t : trades(null)) if ("vibeman".equals(t.by))
                    items.put(t.at, Json.o("title", "Vibe Man " + (t.side.equals("buy") ? "called " : "sold ") + tokens.get(t.mint).symbol,
                            "body", t.note, "at", iso(t.at), "mint", t.mint));
                return StandIn.Reply.json(200, Json.o("items", new ArrayList<>(items.values())));
            }
            case "/api/coin/token-ih.php": return tokenFacts(req.q("ca"));
            case "/api/rating.php": {
                Token t = tokens.get(String.valueOf(req.q("mint")));
                if (t == null) return StandIn.Reply.json(200, Json.o("found", false, "r", null));
                return StandIn.Reply.json(200, Json.o("found", true, "mint", t.mint, "r", rating(t)));
            }
            case "/api/coin/ohlcv-ih.php": return candles(req.q("ca"), req.q("tf") == null ? "1h" : req.q("tf"));
            default: return null;
        }
    }

    /** Vibe Man calls: each of his buys, with its outcome so far (flat objects, as the app's readers need). */
    List<Object> calls() {
        List<Object> out = new ArrayList<>();
        List<Trade> all = trades(null);
        for (Trade call : all) {
            if (!"vibeman".equals(call.by) || !"buy".equals(call.side)) continue;
            Token t = tokens.get(call.mint);
            double entry = call.sol / call.tokens, peak = entry, usd = solUsd();
            String status = "open";
            for (Trade later : all) if (later.mint.equals(call.mint) && later.at > call.at) {
                peak = Math.max(peak, later.sol / later.tokens);
                if ("vibeman".equals(later.by) && "sell".equals(later.side) && status.equals("open"))
                    status = later.sol / later.tokens >= entry ? "closed_above" : "closed_below";
            }
            out.add(0, Json.o("id", t.symbol + "-" + iso(call.at).substring(0, 10) + "-" + t.mint.substring(0, 6), "symbol", t.symbol, "name", t.name,
                    "mint", t.mint, "tier", t.tier, "status", status, "called_at", iso(call.at), "date", iso(call.at).substring(0, 10),
                    "mcap_at_call", round(entry * usd * supply(t), 2), "entry_price", entry * usd, "peak_gain_pct", round((peak / entry - 1) * 100, 2),
                    "peak_pct", round((peak / entry - 1) * 100, 2), "now_pct", round((priceSol(t.mint) / entry - 1) * 100, 2),
                    "watch_zone", call.note, "risks", String.join("; ", flags(t)), "page", "/coin.html?ca=" + t.mint));
        }
        return out;
    }

    private StandIn.Reply tokenFacts(String mint) {
        if (mint == null || mint.isBlank()) return StandIn.Reply.json(400, Json.o("found", false, "ok", false, "error", "missing ca"));
        Token t = tokens.get(mint.trim());
        if (t == null) return StandIn.Reply.json(200, Json.o("found", false, "ok", false, "ca", mint));
        double price = priceUsd(t.mint), supply = supply(t);
        List<Object> socials = new ArrayList<>();
        if (!t.x.isEmpty()) { socials.add(t.x); socials.add(Json.o("type", "twitter", "url", t.x)); }
        return StandIn.Reply.json(200, Json.o("found", true, "ok", true, "ca", t.mint, "name", t.name, "symbol", t.symbol, "desc", t.desc,
                "decimals", t.decimals, "price", price, "mcap", round(price * supply, 2), "liq", round(liquidity(t.mint), 2),
                "supply", BigDecimal.valueOf(supply).stripTrailingZeros().toPlainString(), "chg", Json.o("h1", change(t.mint, 3600), "h24", change(t.mint, 86_400)),
                "vol", Json.o("h24", round(volume24(t.mint), 2)), "holders", (long) holders(t)[0], "mint_authority", t.mintAuthority,
                "freeze_authority", t.freezeAuthority, "token_program", t.program, "websites", t.website.isEmpty() ? List.of() : List.of(t.website), "socials", socials));
    }

    /** Flags from what the chain shows: live authorities, thin liquidity and one wallet holding much of the supply. */
    List<String> flags(Token t) {
        List<String> out = new ArrayList<>();
        if (t.mintAuthority != null) out.add("Mint authority is still set");
        if (t.freezeAuthority != null) out.add("Freeze authority is set");
        if (liquidity(t.mint) < 10_000) out.add("Low liquidity");
        double top = holders(t)[1] / supply(t) * 100;
        if (top > 30) out.add("Top holder owns " + Math.round(top) + "% of supply");
        return out;
    }

    Map<String, Object> rating(Token t) {
        List<String> flags = flags(t);
        int score = 100;
        for (String f : flags) score -= f.startsWith("Low") ? 20 : f.startsWith("Top") ? 15 : 25;
        if ("blue".equals(t.tier) && t.mintAuthority != null) score += 30;
        score = Math.max(1, Math.min(100, score));
        String grade = score >= 85 ? "A" : score >= 70 ? "B" : score >= 55 ? "C" : score >= 40 ? "D" : "F";
        String verdict = flags.isEmpty() ? "No red flags on chain." : flags.size() + " warning" + (flags.size() > 1 ? "s" : "") + " on chain.";
        return Json.o("g", grade, "n", score, "v", verdict, "fl", flags);
    }

    private StandIn.Reply candles(String mint, String tf) {
        Token t = mint == null ? null : tokens.get(mint.trim());
        if (t == null) return StandIn.Reply.json(200, Json.o("found", false, "c", List.of()));
        long step = switch (tf) { case "1m" -> 60; case "5m" -> 300; case "15m" -> 900; case "4h" -> 14_400; case "1d" -> 86_400; default -> 3600; };
        TreeMap<Long, double[]> rows = new TreeMap<>();
        double usd = solUsd();
        for (Trade tr : trades(t.mint)) {
            double p = tr.sol / tr.tokens * usd;
            double[] c = rows.computeIfAbsent(tr.at / step * step, k -> new double[] {p, p, p, p, 0});
            c[1] = Math.max(c[1], p); c[2] = Math.min(c[2], p); c[3] = p; c[4] += tr.sol * usd;
        }
        List<Object> out = new ArrayList<>();
        rows.forEach((at, c) -> out.add(List.of(at, c[0], c[1], c[2], c[3], round(c[4], 2))));
        return StandIn.Reply.json(200, Json.o("found", true, "ca", t.mint, "tf", tf, "c", out));
    }

    StandIn.Reply dexScreener(StandIn.Req req) {
        if (!req.path().startsWith("/latest/dex/tokens/")) return null;
        List<Object> pairs = new ArrayList<>();
        for (String mint : req.path().substring(19).split(",")) {
            Token t = tokens.get(mint.trim());
            if (t == null) continue;
            long[] r = reserves(t.mint);
            // Unlike DexScreener, only h24 volume and h1 and h24 price change are filled here.
            // DexScreener also gives m5, h1 and h6 volume, m5 and h6 change, transaction counts
            // and the pair's creation time. A change may be null, and fdv always equals marketCap.
            pairs.add(Json.o("chainId", "solana", "dexId", "vibe", "url", "https://dexscreener.com/solana/" + pool(t.mint), "pairAddress", pool(t.mint),
                    "baseToken", Json.o("address", t.mint, "name", t.name, "symbol", t.symbol),
                    "quoteToken", Json.o("address", Sol.SOL_MINT, "name", "Wrapped SOL", "symbol", "SOL"),
                    "priceNative", BigDecimal.valueOf(priceSol(t.mint)).toPlainString(), "priceUsd", BigDecimal.valueOf(priceUsd(t.mint)).toPlainString(),
                    "volume", Json.o("h24", round(volume24(t.mint), 2)), "priceChange", Json.o("h1", change(t.mint, 3600), "h24", change(t.mint, 86_400)),
                    "liquidity", Json.o("usd", round(liquidity(t.mint), 2), "base", r[1] / Math.pow(10, t.decimals), "quote", r[0] / 1e9),
                    "fdv", round(priceUsd(t.mint) * supply(t), 2), "marketCap", round(priceUsd(t.mint) * supply(t), 2)));
        }
        return StandIn.Reply.json(200, Json.o("schemaVersion", "1.0.0", "pairs", pairs.isEmpty() ? null : pairs));
    }

    // --- Jupiter ---

    StandIn.Reply jupiter(StandIn.Req req) {
        String p = req.path();
        try {
            if (p.endsWith("/search")) return StandIn.Reply.json(200, search(String.valueOf(req.q("query")).trim().toLowerCase()));
            // Only ExactIn is quoted: any swapMode parameter is ignored, whereas Jupiter also
            // quotes ExactOut.
            if (p.endsWith("/quote")) return StandIn.Reply.json(200, quote(req.q("inputMint"), req.q("outputMint"), req.q("amount"), req.q("slippageBps"), req.q("platformFeeBps")));
            if (p.endsWith("/order")) {
                Map<String, Object> q = quote(req.q("inputMint"), req.q("outputMint"), req.q("amount"), req.q("slippageBps"), req.q("platformFeeBps"));
                String taker = req.q("taker");
                q.put("transaction", taker == null || taker.isBlank() ? null : swap(q, taker, false));
                q.put("requestId", Sol.b58(Sol.sha256(Sol.utf8(q + String.valueOf(taker)))));
                return StandIn.Reply.json(200, q);
            }
            if (p.endsWith("/swap") && "POST".equals(req.method())) {
                JsonObject body = Json.obj(Json.parse(req.body()));
                Map<String, Object> q = Json.GSON.fromJson(body.get("quoteResponse"), Map.class);
                if (q == null) throw new IllegalArgumentException("quoteResponse is required");
                String user = Json.str(body, "userPublicKey");
                boolean legacy = body.has("asLegacyTransaction") && body.get("asLegacyTransaction").getAsBoolean();
                // prioritizationFeeLamports is always 0 and any priority-fee or compute-unit
                // options in the body are ignored, unlike Jupiter, which adds compute-budget
                // instructions when they are asked for.
                return StandIn.Reply.json(200, Json.o("swapTransaction", swap(q, user, legacy), "lastValidBlockHeight", Long.parseLong(main.latest()[1]),
                        "prioritizationFeeLamports", 0));
            }
        } catch (IllegalArgumentException e) {
            return StandIn.Reply.json(400, Json.o("error", e.getMessage(), "errorCode", e.getMessage().startsWith("Could not") ? "COULD_NOT_FIND_ANY_ROUTE" : "INVALID_REQUEST"));
        }
        return null;
    }

    private List<Object> search(String q) {
        List<Object> out = new ArrayList<>();
        Token sol = new Token();
        sol.mint = Sol.SOL_MINT; sol.symbol = "SOL"; sol.name = "Wrapped SOL"; sol.decimals = 9; sol.program = Sol.TOKEN;
        List<Token> all = new ArrayList<>(List.of(sol));
        all.addAll(data.tokens);
        for (Token t : all)
            if (q.isEmpty() || t.mint.equalsIgnoreCase(q) || t.symbol.toLowerCase().contains(q) || t.name.toLowerCase().contains(q))
                out.add(Json.o("id", t.mint, "name", t.name, "symbol", t.symbol, "icon", null, "decimals", t.decimals, "tokenProgram", t.program,
                        "usdPrice", priceUsd(t.mint), "liquidity", t == sol ? null : round(liquidity(t.mint), 2), "isVerified", !"C".equals(t.tier)));
        return out;
    }

    /** The route in hops of {mint, buy?}: SOL→token, token→SOL, or token→SOL→token. */
    private List<Object[]> hops(String in, String out) {
        boolean inSol = Sol.SOL_MINT.equals(in), outSol = Sol.SOL_MINT.equals(out);
        if (in.equals(out) || (!inSol && !tokens.containsKey(in)) || (!outSol && !tokens.containsKey(out))) throw new IllegalArgumentException("Could not find any route");
        List<Object[]> h = new ArrayList<>();
        if (!inSol) h.add(new Object[] {in, false});
        if (!outSol) h.add(new Object[] {out, true});
        return h;
    }

    private Map<String, Object> quote(String in, String out, String amountText, String slippageText, String feeText) {
        if (in == null || out == null || amountText == null) throw new IllegalArgumentException("inputMint, outputMint and amount are required");
        Sol.key(in); Sol.key(out);
        long amount = Long.parseLong(amountText), value = amount;
        if (amount <= 0) throw new IllegalArgumentException("amount must be greater than 0");
        int slippage = slippageText == null ? 50 : Integer.parseInt(slippageText), feeBps = feeText == null ? 0 : Integer.parseInt(feeText);
        List<Object> plan = new ArrayList<>();
        double spot = 1;
        for (Object[] hop : hops(in, out)) {
            String mint = (String) hop[0];
            boolean buy = (Boolean) hop[1];
            long[] r = reserves(mint);
            long next = buy ? Ledger.quote(value, r[0], r[1]) : Ledger.quote(value, r[1], r[0]);
            spot *= buy ? (double) r[1] / r[0] : (double) r[0] / r[1];
            // feeAmount is a flat 0.3 percent of each hop's input, whatever the pool, rather than
            // the fee the venue actually charges.
            plan.add(Json.o("swapInfo", Json.o("ammKey", pool(mint), "label", "Vibe Pool", "inputMint", buy ? Sol.SOL_MINT : mint, "outputMint", buy ? mint : Sol.SOL_MINT,
                    "inAmount", String.valueOf(value), "outAmount", String.valueOf(next), "feeAmount", String.valueOf(value * 30 / 10_000),
                    "feeMint", buy ? Sol.SOL_MINT : mint), "percent", 100, "bps", 10_000));
            value = next;
        }
        if (value <= 0) throw new IllegalArgumentException("Could not find any route");
        long fee = value * feeBps / 10_000, outAmount = value - fee;
        // timeTaken is a fixed 0.001 rather than a measured time, and contextSlot is this ledger's
        // current slot.
        Map<String, Object> q = Json.o("inputMint", in, "inAmount", String.valueOf(amount), "outputMint", out, "outAmount", String.valueOf(outAmount),
                "otherAmountThreshold", String.valueOf(outAmount * (10_000 - slippage) / 10_000), "swapMode", "ExactIn", "slippageBps", slippage,
                "platformFee", feeBps == 0 ? null : Json.o("amount", String.valueOf(fee), "feeBps", feeBps),
                "priceImpactPct", BigDecimal.valueOf(Math.max(0, 1 - value / (amount * spot))).setScale(6, RoundingMode.HALF_UP).toPlainString(),
                "routePlan", plan, "contextSlot", main.slot(), "timeTaken", 0.001);
        q.put("swapUsdValue", round(amount / Math.pow(10, Sol.SOL_MINT.equals(in) ? 9 : tokens.get(in).decimals) * priceUsd(in), 2));
        return q;
    }

    /** A real transaction for [user]: the input goes to the first pool (System transfer or TransferChecked), the
     *  stand-in Jupiter route pays the output from the pools, which sign here; the user's slot stays empty. */
    private String swap(Map<String, Object> q, String user, boolean legacy) {
        if (user == null) throw new IllegalArgumentException("userPublicKey is required");
        Sol.key(user);
        String in = String.valueOf(q.get("inputMint")), out = String.valueOf(q.get("outputMint"));
        long amount = Long.parseLong(String.valueOf(q.get("inAmount"))), min = Long.parseLong(String.valueOf(q.get("otherAmountThreshold")));
        List<Object[]> hops = hops(in, out);
        List<Tx.Inst> ixs = new ArrayList<>();
        Map<String, List<String>> tables = new LinkedHashMap<>();
        List<Tx.Meta> route = new ArrayList<>();
        String dest = user;
        if (!Sol.SOL_MINT.equals(out)) {
            Token t = tokens.get(out);
            dest = Sol.ata(user, out, t.program);
            ixs.add(new Tx.Inst(Sol.ATA, List.of(new Tx.Meta(user, true, true, null), new Tx.Meta(dest, false, true, null), new Tx.Meta(user, false, false, null),
                    new Tx.Meta(out, false, false, table(out)), new Tx.Meta(Sol.SYSTEM, false, false, null), new Tx.Meta(t.program, false, false, null)), new byte[] {1}));
        }
        if (Sol.SOL_MINT.equals(in))
            ixs.add(new Tx.Inst(Sol.SYSTEM, List.of(new Tx.Meta(user, true, true, null), new Tx.Meta(pool(out), false, true, null)), Tx.data(12, 2, amount)));
        else {
            Token t = tokens.get(in);
            ixs.add(new Tx.Inst(t.program, List.of(new Tx.Meta(Sol.ata(user, in, t.program), false, true, null), new Tx.Meta(in, false, false, table(in)),
                    new Tx.Meta(poolToken(in), false, true, table(in)), new Tx.Meta(user, true, false, null)), Tx.data(10, (byte) 12, amount, (byte) t.decimals)));
        }
        route.add(new Tx.Meta(dest, false, true, null));
        for (Object[] hop : hops) {
            String mint = (String) hop[0];
            tables.put(table(mint), List.of(poolToken(mint), mint));
            route.add(new Tx.Meta(pool(mint), true, true, null));
            route.add(new Tx.Meta(poolToken(mint), false, true, table(mint)));
        }
        ixs.add(new Tx.Inst(Sol.JUPITER, route, Tx.data(17, (byte) 1, amount, min)));
        Tx tx = Tx.compile(user, main.latest()[0], ixs, !legacy, tables);
        for (Object[] hop : hops) tx.sign(poolKey((String) hop[0]));
        return java.util.Base64.getEncoder().encodeToString(tx.wire());
    }
}
