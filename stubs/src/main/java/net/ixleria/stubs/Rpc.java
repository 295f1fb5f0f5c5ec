/*
 * Serves JSON-RPC from one in-memory ledger, where every found transaction is reported as
 * finalized and several figures are constants or derived rather than measured. Compute units count
 * as 150 per log line, and the version is fixed.
 */
package net.ixleria.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Stands in for a Solana node's JSON-RPC API (the methods the app and its native core use) over one [Ledger]. */
final class Rpc {
    /** A JSON-RPC error as the node words it. */
    static final class Fault extends RuntimeException {
        final int code; final Object data;
        Fault(int code, String message, Object data) { super(message); this.code = code; this.data = data; }
    }

    private static final BigInteger U64_MAX = new BigInteger("18446744073709551615");
    private final Ledger l;

    Rpc(Ledger ledger) { this.l = ledger; }

    String handle(String body) {
        JsonElement req;
        try { req = Json.parse(body); } catch (RuntimeException e) { return Json.write(reply(null, null, new Fault(-32700, "Parse error", null))); }
        if (!req.isJsonArray()) return Json.write(one(req));
        List<Object> out = new ArrayList<>();
        for (JsonElement e : req.getAsJsonArray()) out.add(one(e));
        return Json.write(out);
    }

    private Map<String, Object> one(JsonElement e) {
        JsonObject r = Json.obj(e);
        Object id = r.get("id") == null || r.get("id").isJsonNull() ? null : r.get("id").getAsJsonPrimitive().isNumber() ? r.get("id").getAsLong() : r.get("id").getAsString();
        String method = Json.str(r, "method");
        JsonArray params = r.has("params") && r.get("params").isJsonArray() ? r.getAsJsonArray("params") : new JsonArray();
        try {
            if (method == null) throw new Fault(-32600, "Invalid request", null);
            return reply(id, call(method, params), null);
        } catch (Fault f) { return reply(id, null, f); }
        catch (RuntimeException x) { return reply(id, null, new Fault(-32602, "Invalid params: " + x.getMessage(), null)); }
    }

    private static Map<String, Object> reply(Object id, Object result, Fault f) {
        if (f == null) return Json.o("jsonrpc", "2.0", "result", result, "id", id);
        Map<String, Object> err = Json.o("code", f.code, "message", f.getMessage());
        if (f.data != null) err.put("data", f.data);
        return Json.o("jsonrpc", "2.0", "error", err, "id", id);
    }

    private Object call(String m, JsonArray p) {
        JsonObject cfg = p.size() > 1 ? Json.obj(p.get(1)) : new JsonObject();
        switch (m) {
            case "getGenesisHash": return l.genesis;
            // Always "ok", whereas a node answers with an error while it is behind the cluster.
            case "getHealth": return "ok";
            case "getVersion": return Json.o("solana-core", "2.2.0", "feature-set", 3294202862L);
            // Block height is answered with the slot; on a real cluster, skipped slots keep the
            // block height below the slot.
            case "getSlot": case "getBlockHeight": return l.slot();
            case "getBalance": { Ledger.Account a = l.get(key(p, 0)); return ctx(a == null ? 0L : a.lamports); }
            case "getLatestBlockhash": { String[] h = l.latest(); return ctx(Json.o("blockhash", h[0], "lastValidBlockHeight", Long.parseLong(h[1]))); }
            case "isBlockhashValid": return ctx(l.known(arg(p, 0)));
            case "getMinimumBalanceForRentExemption": return (128 + (p.size() > 0 ? p.get(0).getAsLong() : 0)) * 6960;
            case "getFeeForMessage": {
                Tx t = Ledger.parse(concat(new byte[] {0}, bytes(arg(p, 0), "base64")));
                return ctx(Ledger.fee(t, l.resolve(t)));
            }
            case "requestAirdrop": {
                long lamports = p.size() > 1 ? p.get(1).getAsLong() : 0;
                if (lamports <= 0) throw new Fault(-32602, "Invalid params: lamports must be positive", null);
                return l.airdrop(key(p, 0), lamports);
            }
            case "sendTransaction": {
                byte[] wire = bytes(arg(p, 0), cfg.has("encoding") ? Json.str(cfg, "encoding") : "base58");
                return l.send(wire, !(cfg.has("skipPreflight") && cfg.get("skipPreflight").getAsBoolean())).sig();
            }
            case "simulateTransaction": return simulate(p, cfg);
            case "getAccountInfo": { String k = key(p, 0); return ctx(account(l.get(k), Json.str(cfg, "encoding"))); }
            case "getMultipleAccounts": {
                List<Object> out = new ArrayList<>();
                for (JsonElement e : p.size() > 0 ? p.get(0).getAsJsonArray() : new JsonArray()) out.add(account(l.get(pubkey(e.getAsString())), Json.str(cfg, "encoding")));
                return ctx(out);
            }
            case "getTokenAccountBalance": {
                Ledger.Account a = l.get(key(p, 0));
                if (a == null || !Ledger.isToken(a.owner) || a.data.length < 165) throw new Fault(-32602, "Invalid param: could not find account", null);
                return ctx(amount(Tx.le(a.data).getLong(64), decimals(Ledger.pubkey(a.data, 0))));
            }
            case "getTokenAccountsByOwner": return tokenAccounts(p);
            case "getSignaturesForAddress": return signatures(key(p, 0), cfg);
            case "getSignatureStatuses": {
                List<Object> out = new ArrayList<>();
                for (JsonElement e : p.size() > 0 ? p.get(0).getAsJsonArray() : new JsonArray()) {
                    Ledger.Record r = l.records.get(signature(e.getAsString()));
                    // Every known signature is finalized with null confirmations, and
                    // searchTransactionHistory is not read; a node reports finalized only once the
                    // slot is rooted.
                    out.add(r == null ? null : Json.o("confirmationStatus", "finalized", "confirmations", null, "err", r.err(), "slot", r.slot(), "status", status(r.err())));
                }
                return ctx(out);
            }
            case "getTransaction": return transaction(signature(arg(p, 0)), cfg);
            default: throw new Fault(-32601, "Method not found", null);
        }
    }

    private Map<String, Object> ctx(Object value) { return Json.o("context", Json.o("apiVersion", "2.2.0", "slot", l.slot()), "value", value); }

    private static String arg(JsonArray p, int i) {
        if (p.size() <= i || !p.get(i).isJsonPrimitive()) throw new Fault(-32602, "`params` should have at least " + (i + 1) + " argument(s)", null);
        return p.get(i).getAsString();
    }

    private static String key(JsonArray p, int i) { return pubkey(arg(p, i)); }

    private static String pubkey(String text) {
        try { Sol.key(text); return text; } catch (IllegalArgumentException e) { throw new Fault(-32602, "Invalid param: " + e.getMessage(), null); }
    }

    private static String signature(String text) {
        try { if (Sol.unb58(text).length == 64) return text; } catch (IllegalArgumentException ignored) { }
        throw new Fault(-32602, "Invalid param: Invalid", null);
    }

    private static byte[] bytes(String text, String encoding) {
        try { return "base64".equals(encoding) ? Base64.getDecoder().decode(text) : Sol.unb58(text); }
        catch (IllegalArgumentException e) { throw new Fault(-32602, "invalid transaction: invalid " + encoding + " encoding: " + e.getMessage(), null); }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static Map<String, Object> status(Object err) { return err == null ? Json.o("Ok", null) : Json.o("Err", err); }

    private Object simulate(JsonArray p, JsonObject cfg) {
        boolean verify = cfg.has("sigVerify") && cfg.get("sigVerify").getAsBoolean();
        boolean replace = cfg.has("replaceRecentBlockhash") && cfg.get("replaceRecentBlockhash").getAsBoolean();
        if (verify && replace) throw new Fault(-32602, "sigVerify may not be used with replaceRecentBlockhash", null);
        Ledger.Result r = l.simulate(bytes(arg(p, 0), cfg.has("encoding") ? Json.str(cfg, "encoding") : "base58"), verify, replace);
        List<Object> accounts = null;
        JsonObject want = Json.obj(cfg.get("accounts"));
        if (want.has("addresses") && r.err() == null) {
            accounts = new ArrayList<>();
            for (JsonElement e : want.getAsJsonArray("addresses")) accounts.add(account(r.post().get(pubkey(e.getAsString())), Json.str(want, "encoding")));
        }
        Map<String, Object> value = Json.o("err", r.err(), "logs", r.logs(), "accounts", accounts, "unitsConsumed", 150L * r.logs().size(), "returnData", null);
        if (replace) { String[] h = l.latest(); value.put("replacementBlockhash", Json.o("blockhash", h[0], "lastValidBlockHeight", Long.parseLong(h[1]))); }
        return ctx(value);
    }

    /** An account as the node shows it; jsonParsed views of token accounts and mints come from their SPL layouts. */
    Object account(Ledger.Account a, String encoding) {
        if (a == null || (a.lamports == 0 && a.data.length == 0)) return null;
        Object data = "base58".equals(encoding) ? List.of(Sol.b58(a.data), "base58")
                : encoding == null || "binary".equals(encoding) ? Sol.b58(a.data) : List.of(Base64.getEncoder().encodeToString(a.data), "base64");
        if ("jsonParsed".equals(encoding) && parsed(a) != null) data = parsed(a);
        return Json.o("data", data, "executable", a.executable, "lamports", a.lamports, "owner", a.owner, "rentEpoch", U64_MAX, "space", a.data.length);
    }

    private Map<String, Object> parsed(Ledger.Account a) {
        byte[] d = a.data;
        if (!Ledger.isToken(a.owner) || (d.length != 82 && d.length < 165)) return null;
        Map<String, Object> info;
        String type;
        if (d.length == 82) {
            type = "mint";
            info = Json.o("decimals", (int) d[44], "freezeAuthority", Ledger.option(d, 46), "isInitialized", d[45] == 1,
                    "mintAuthority", Ledger.option(d, 0), "supply", Long.toUnsignedString(Tx.le(d).getLong(36)));
        } else {
            type = "account";
            int dec = decimals(Ledger.pubkey(d, 0));
            info = Json.o("isNative", false, "mint", Ledger.pubkey(d, 0), "owner", Ledger.pubkey(d, 32),
                    "state", d[108] == 2 ? "frozen" : "initialized", "tokenAmount", amount(Tx.le(d).getLong(64), dec));
            if (Ledger.option(d, 72) != null) {
                info.put("delegate", Ledger.option(d, 72));
                info.put("delegatedAmount", amount(Tx.le(d).getLong(121), dec));
            }
            if (Ledger.option(d, 129) != null) info.put("closeAuthority", Ledger.option(d, 129));
        }
        return Json.o("parsed", Json.o("info", info, "type", type), "program", Sol.TOKEN.equals(a.owner) ? "spl-token" : "spl-token-2022", "space", d.length);
    }

    private int decimals(String mint) {
        Ledger.Account m = l.get(mint);
        return m != null && m.data.length >= 82 ? m.data[44] : 0;
    }

    static Map<String, Object> amount(long raw, int decimals) {
        BigDecimal ui = new BigDecimal(Long.toUnsignedString(raw)).movePointLeft(decimals);
        return Json.o("amount", Long.toUnsignedString(raw), "decimals", decimals, "uiAmount", ui.doubleValue(),
                "uiAmountString", ui.stripTrailingZeros().toPlainString());
    }

    private Object tokenAccounts(JsonArray p) {
        String owner = key(p, 0);
        JsonObject filter = p.size() > 1 ? Json.obj(p.get(1)) : new JsonObject();
        String mint = filter.has("mint") ? pubkey(Json.str(filter, "mint")) : null;
        String program = filter.has("programId") ? pubkey(Json.str(filter, "programId")) : null;
        if (mint == null && program == null) throw new Fault(-32602, "Invalid params: missing mint or programId filter", null);
        if (mint != null) {
            Ledger.Account m = l.get(mint);
            if (m == null || !Ledger.isToken(m.owner)) throw new Fault(-32602, "Invalid param: could not find mint", null);
            program = m.owner;
        }
        if (!Ledger.isToken(program)) throw new Fault(-32602, "Invalid param: unrecognized Token program id", null);
        String encoding = p.size() > 2 ? Json.str(Json.obj(p.get(2)), "encoding") : null;
        List<Object> out = new ArrayList<>();
        synchronized (l) {
            for (Map.Entry<String, Ledger.Account> e : new TreeMap<>(l.accounts).entrySet()) {
                Ledger.Account a = e.getValue();
                if (program.equals(a.owner) && a.data.length >= 165 && Ledger.pubkey(a.data, 32).equals(owner)
                        && (mint == null || Ledger.pubkey(a.data, 0).equals(mint)))
                    out.add(Json.o("account", account(a, encoding), "pubkey", e.getKey()));
            }
        }
        return ctx(out);
    }

    private Object signatures(String address, JsonObject cfg) {
        int limit = cfg.has("limit") ? Math.min(1000, cfg.get("limit").getAsInt()) : 1000;
        String before = Json.str(cfg, "before"), until = Json.str(cfg, "until");
        List<Object> out = new ArrayList<>();
        synchronized (l) {
            List<Ledger.Record> h = l.history.getOrDefault(address, List.of());
            boolean on = before == null;
            for (int i = h.size() - 1; i >= 0 && out.size() < limit; i--) {
                Ledger.Record r = h.get(i);
                if (r.sig().equals(until)) break;
                if (on) out.add(Json.o("blockTime", r.time(), "confirmationStatus", "finalized", "err", r.err(), "memo", r.memo(), "signature", r.sig(), "slot", r.slot()));
                if (r.sig().equals(before)) on = true;
            }
        }
        return out;
    }

    private Object transaction(String sig, JsonObject cfg) {
        Ledger.Record r;
        synchronized (l) { r = l.records.get(sig); }
        if (r == null) return null;
        Tx t = r.tx();
        if (t.version == 0 && !cfg.has("maxSupportedTransactionVersion"))
            throw new Fault(-32015, "Transaction version (0) is not supported by the requesting client. Please try the request again with the following configuration parameter: \"maxSupportedTransactionVersion\": 0", null);
        String encoding = cfg.has("encoding") ? Json.str(cfg, "encoding") : "json";
        List<String> sigs = new ArrayList<>();
        for (byte[] s : t.sigs) sigs.add(Sol.b58(s));
        List<String> keys = r.keys();
        List<String> loaded = keys.subList(t.keys.size(), keys.size());
        int w = loaded.size() - (int) java.util.stream.IntStream.range(t.keys.size(), keys.size()).filter(i -> !t.writable(i)).count();
        // Inner instructions, pre and post token balances and rewards are always empty lists here,
        // where a node fills them from the executed transaction.
        Map<String, Object> meta = Json.o("computeUnitsConsumed", 150L * r.logs().size(), "err", r.err(), "fee", r.fee(), "innerInstructions", List.of(),
                "loadedAddresses", Json.o("readonly", loaded.subList(w, loaded.size()), "writable", loaded.subList(0, w)), "logMessages", r.logs(),
                "postBalances", r.post(), "postTokenBalances", List.of(), "preBalances", r.pre(), "preTokenBalances", List.of(), "rewards", List.of(), "status", status(r.err()));
        Object tx;
        if ("base64".equals(encoding) || "base58".equals(encoding))
            tx = List.of("base64".equals(encoding) ? Base64.getEncoder().encodeToString(t.wire()) : Sol.b58(t.wire()), encoding);
        else {
            boolean parsed = "jsonParsed".equals(encoding);
            List<Object> accountKeys = new ArrayList<>(), ixs = new ArrayList<>(), lookups = new ArrayList<>();
            for (int i = 0; i < (parsed ? keys.size() : t.keys.size()); i++)
                accountKeys.add(parsed ? Json.o("pubkey", keys.get(i), "signer", i < t.nReq, "source", i < t.keys.size() ? "transaction" : "lookupTable", "writable", t.writable(i)) : keys.get(i));
            for (Tx.Ix ix : t.ixs) ixs.add(parsed ? instruction(keys, ix) : Json.o("accounts", ix.accounts(), "data", Sol.b58(ix.data()), "programIdIndex", ix.program(), "stackHeight", null));
            for (Tx.Lookup lk : t.lookups) lookups.add(Json.o("accountKey", lk.table(), "readonlyIndexes", lk.readonly(), "writableIndexes", lk.writable()));
            Map<String, Object> message = Json.o("accountKeys", accountKeys, "instructions", ixs, "recentBlockhash", t.blockhash);
            if (!parsed) message.put("header", Json.o("numReadonlySignedAccounts", t.nRoSigned, "numReadonlyUnsignedAccounts", t.nRoUnsigned, "numRequiredSignatures", t.nReq));
            if (t.version == 0) message.put("addressTableLookups", lookups);
            tx = Json.o("message", message, "signatures", sigs);
        }
        return Json.o("blockTime", r.time(), "meta", meta, "slot", r.slot(), "transaction", tx, "version", t.version == 0 ? (Object) 0 : "legacy");
    }

    /** jsonParsed form of one instruction: System transfers and memos parsed, the rest as raw accounts and data. */
    private static Object instruction(List<String> keys, Tx.Ix ix) {
        String program = keys.get(ix.program());
        byte[] d = ix.data();
        if (Sol.SYSTEM.equals(program) && d.length == 12 && Tx.le(d).getInt(0) == 2)
            return Json.o("parsed", Json.o("info", Json.o("destination", keys.get(ix.accounts()[1]), "lamports", Tx.le(d).getLong(4), "source", keys.get(ix.accounts()[0])), "type", "transfer"),
                    "program", "system", "programId", program, "stackHeight", null);
        // Only System transfers and memos get a parsed form; a node's jsonParsed encoding also
        // decodes the other System instructions and the SPL Token and associated-token-account
        // programs.
        if (Sol.MEMO.equals(program) || Sol.MEMO_V1.equals(program))
            return Json.o("parsed", new String(d, java.nio.charset.StandardCharsets.UTF_8), "program", "spl-memo", "programId", program, "stackHeight", null);
        List<String> accounts = new ArrayList<>();
        for (int a : ix.accounts()) accounts.add(keys.get(a));
        return Json.o("accounts", accounts, "data", Sol.b58(d), "programId", program, "stackHeight", null);
    }
}
