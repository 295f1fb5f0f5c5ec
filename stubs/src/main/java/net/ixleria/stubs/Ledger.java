/*
 * Keeps every account, landed transaction and per-key history in memory for the life of the
 * object, where a cluster persists and replicates them. Only the System, token, associated-token,
 * Memo and route programs execute, and only the instructions shown; other program ids fail with
 * UnsupportedProgramId, where a cluster would run any deployed program. Compute units are never
 * metered and rent exemption is never checked, so a transfer that leaves an account below the
 * rent-exempt minimum lands here but is rejected by a cluster.
 */
package net.ixleria.stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stands in for a Solana cluster's bank: accounts (lamports, owner, data), a recent-blockhash queue, the fee payer,
 *  signature checks, and the programs the app's transactions use (System, SPL Token and Token-2022, associated token
 *  accounts, Memo, ComputeBudget) plus the stand-in Jupiter route that swaps against a pool. */
final class Ledger {
    static final long TOKEN_RENT = 2_039_280L;
    static final List<String> PROGRAMS = List.of(Sol.SYSTEM, Sol.TOKEN, Sol.TOKEN_2022, Sol.ATA, Sol.MEMO, Sol.MEMO_V1, Sol.COMPUTE, Sol.ALT, Sol.JUPITER);

    static final class Account {
        long lamports; String owner; byte[] data; boolean executable;
        Account(long lamports, String owner, byte[] data) { this.lamports = lamports; this.owner = owner; this.data = data; }
        Account copy() { Account a = new Account(lamports, owner, data.clone()); a.executable = executable; return a; }
    }

    /** A transaction error: [err] as the node's JSON (a name or {"InstructionError":[i, detail]}), message as it words it. */
    static final class Fail extends RuntimeException {
        final Object err;
        Fail(Object err, String message) { super(message); this.err = err; }
    }

    record Record(String sig, long slot, long time, Object err, String memo, long fee, List<String> logs, Tx tx, List<String> keys, long[] pre, long[] post) {}
    record Result(Object err, String message, List<String> logs, long fee, Map<String, Account> post, String sig) {}
    record Trade(String mint, boolean buy, long lamports, long tokens, String user) {}

    final String cluster, genesis;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Record> records = new HashMap<>();
    final Map<String, List<Record>> history = new HashMap<>();
    final List<java.util.function.Consumer<Trade>> onTrade = new ArrayList<>();
    private final ArrayDeque<Object[]> hashes = new ArrayDeque<>();
    private final long start = System.currentTimeMillis();
    private final KeyPair faucet = Sol.keyPair(Sol.sha256(Sol.utf8("stand-in faucet")));

    Ledger(String cluster, String genesis) {
        this.cluster = cluster;
        this.genesis = genesis;
        for (String p : PROGRAMS) { Account a = new Account(1, "NativeLoader1111111111111111111111111111111", new byte[0]); a.executable = true; accounts.put(p, a); }
        accounts.put(Sol.b58(Sol.raw(faucet)), new Account(Long.MAX_VALUE / 2, Sol.SYSTEM, new byte[0]));
    }

    /**
     * Slots come from wall-clock time since this object was built, starting at 300,000,000 and
     * advancing every 400 ms, and latest() reports the slot as the block height, where on a
     * cluster skipped slots make block height lag the slot.
     */
    long slot() { return 300_000_000L + (System.currentTimeMillis() - start) / 400; }

    /** The newest blockhash (a new one once per slot) and the last block height it stays valid for. */
    synchronized String[] latest() {
        long slot = slot();
        if (hashes.isEmpty() || (long) hashes.peekLast()[1] != slot) {
            hashes.addLast(new Object[] {Sol.b58(Sol.sha256(Sol.utf8(genesis + ":" + slot))), slot, System.currentTimeMillis()});
            if (hashes.size() > 300) hashes.removeFirst();
        }
        Object[] h = hashes.peekLast();
        return new String[] {(String) h[0], String.valueOf((long) h[1] + 150)};
    }

    /** A blockhash from the queue no older than 150 queued hashes and 90 seconds. */
    synchronized boolean known(String hash) {
        int i = hashes.size();
        for (Object[] h : hashes) if (h[0].equals(hash)) return i <= 150 && System.currentTimeMillis() - (long) h[2] < 90_000; else i--;
        return false;
    }

    synchronized Account get(String key) { return accounts.get(key); }

    /** Credits [lamports] through a real transfer from the stand-in's faucet, so history and lookups show it. */
    synchronized String airdrop(String to, long lamports) {
        // Unlike a public cluster's faucet, no cap or rate limit applies to the amount.
        Sol.key(to);
        String from = Sol.b58(Sol.raw(faucet));
        Tx t = Tx.compile(from, latest()[0], List.of(new Tx.Inst(Sol.SYSTEM,
                List.of(new Tx.Meta(from, true, true, null), new Tx.Meta(to, false, true, null)), Tx.data(12, 2, lamports))), false, Map.of());
        t.sign(faucet);
        return send(t.wire(), true).sig();
    }

    /** sendTransaction: verifies, runs and lands the transaction. With preflight a failure lands nothing and is thrown
     *  as the node's -32002; without, a failed transaction lands with its fee charged and its error recorded. */
    synchronized Result send(byte[] wire, boolean preflight) {
        Result r = run(parse(wire), true, true, true, preflight);
        // The error data always reports unitsConsumed 0 and the logs carry no compute-unit lines,
        // where a node reports the units the simulation used.
        if (r.err != null && preflight)
            throw new Rpc.Fault(-32002, "Transaction simulation failed: " + r.message,
                    Json.o("err", r.err, "logs", r.logs, "accounts", null, "unitsConsumed", 0));
        return r;
    }

    synchronized Result simulate(byte[] wire, boolean sigVerify, boolean replaceBlockhash) {
        return run(parse(wire), sigVerify, !replaceBlockhash, false, true);
    }

    static Tx parse(byte[] wire) {
        try { return Tx.parse(wire); }
        catch (IllegalArgumentException e) { throw new Rpc.Fault(-32602, "failed to deserialize solana_transaction::versioned::VersionedTransaction: " + e.getMessage(), null); }
    }

    /** Static keys followed by the lookups' writable, then readonly addresses, read from the tables on the ledger. */
    List<String> resolve(Tx t) {
        List<String> keys = new ArrayList<>(t.keys), w = new ArrayList<>(), r = new ArrayList<>();
        for (Tx.Lookup l : t.lookups) {
            Account a = accounts.get(l.table());
            if (a == null) throw new Fail("AddressLookupTableNotFound", "Transaction loads an address table account that doesn't exist");
            if (!Sol.ALT.equals(a.owner)) throw new Fail("InvalidAddressLookupTableOwner", "Transaction loads an address table account with an invalid owner");
            for (int idx : l.writable()) w.add(entry(a, idx));
            for (int idx : l.readonly()) r.add(entry(a, idx));
        }
        keys.addAll(w); keys.addAll(r);
        return keys;
    }

    private static String entry(Account table, int idx) {
        if (56 + idx * 32 + 32 > table.data.length) throw new Fail("InvalidAddressLookupTableIndex", "Transaction address table lookup uses an invalid index");
        return pubkey(table.data, 56 + idx * 32);
    }

    private Result run(Tx t, boolean verify, boolean checkHash, boolean commit, boolean preflight) {
        if (t.sigs.length != t.nReq || t.nReq == 0 || t.nReq > t.keys.size() || t.nRoUnsigned + t.nReq > t.keys.size()
                || t.ixs.stream().anyMatch(ix -> ix.program() == 0 || ix.program() >= t.keys.size()
                || Arrays.stream(ix.accounts()).anyMatch(a -> a >= t.keys.size() + t.loadedCount())))
            throw new Rpc.Fault(-32602, "invalid transaction: Transaction failed to sanitize accounts offsets correctly", null);
        if (verify) for (int i = 0; i < t.nReq; i++)
            if (!Sol.verify(Sol.key(t.keys.get(i)), t.message, t.sigs[i])) throw new Rpc.Fault(-32003, "Transaction signature verification failure", null);
        String sig = Sol.b58(t.sigs[0]);
        Run run = new Run(t);
        long fee = 0;
        boolean charged = false;
        try {
            // Only queued blockhashes pass; a durable-nonce transaction, which a cluster accepts
            // with its nonce value in place of a recent blockhash, fails here with
            // BlockhashNotFound.
            if (checkHash && !known(t.blockhash)) throw new Fail("BlockhashNotFound", "Blockhash not found");
            if (commit && records.containsKey(sig)) throw new Fail("AlreadyProcessed", "This transaction has already been processed");
            run.keys = resolve(t);
            fee = fee(t, run.keys);
            Account payer = run.work(run.keys.get(0));
            if (payer == null) throw new Fail("AccountNotFound", "Attempt to debit an account but found no record of a prior credit.");
            // Only system accounts with no data may pay fees here, while a cluster also accepts a
            // system-owned durable nonce account as fee payer.
            if (!Sol.SYSTEM.equals(payer.owner) || payer.data.length > 0) throw new Fail("InvalidAccountForFee", "This account may not be used to pay transaction fees");
            if (payer.lamports < fee) throw new Fail("InsufficientFundsForFee", "Insufficient funds for fee");
            payer.lamports -= fee;
            charged = true;
            Account feeOnly = payer.copy();
            for (int i = 0; i < t.ixs.size(); i++) {
                Tx.Ix ix = t.ixs.get(i);
                String program = run.keys.get(ix.program());
                run.logs.add("Program " + program + " invoke [1]");
                try {
                    run.exec(program, ix);
                    run.logs.add("Program " + program + " success");
                } catch (Fail f) {
                    run.logs.add("Program " + program + " failed: " + f.getMessage());
                    run.work.clear();
                    run.work.put(run.keys.get(0), feeOnly);
                    run.trades.clear();
                    throw new Fail(Json.o("InstructionError", List.of(i, f.err)), "Error processing Instruction " + i + ": " + f.getMessage());
                }
            }
        } catch (Fail f) {
            if (commit && !preflight && charged) land(t, sig, run, fee, f.err);
            return new Result(f.err, f.getMessage(), run.logs, fee, null, sig);
        }
        Map<String, Account> post = new HashMap<>(accounts);
        post.putAll(run.work);
        if (commit) land(t, sig, run, fee, null);
        return new Result(null, null, run.logs, fee, post, sig);
    }

    private void land(Tx t, String sig, Run run, long fee, Object err) {
        long[] pre = run.keys.stream().mapToLong(k -> accounts.containsKey(k) ? accounts.get(k).lamports : 0).toArray();
        run.work.forEach((k, a) -> { if (a.lamports == 0) accounts.remove(k); else accounts.put(k, a); });
        long[] post = run.keys.stream().mapToLong(k -> accounts.containsKey(k) ? accounts.get(k).lamports : 0).toArray();
        Record rec = new Record(sig, slot(), System.currentTimeMillis() / 1000, err, run.memos.isEmpty() ? null : String.join("; ", run.memos),
                fee, run.logs, t, run.keys, pre, post);
        records.put(sig, rec);
        for (String k : new java.util.LinkedHashSet<>(run.keys)) history.computeIfAbsent(k, x -> new ArrayList<>()).add(rec);
        for (Trade tr : run.trades) onTrade.forEach(c -> c.accept(tr));
    }

    /** 5000 lamports per signature plus the ComputeBudget priority fee (price × limit / 10⁶, rounded up). */
    static long fee(Tx t, List<String> keys) {
        long price = 0, limit = -1, others = 0;
        for (Tx.Ix ix : t.ixs) {
            byte[] d = ix.data();
            if (!Sol.COMPUTE.equals(keys.get(ix.program()))) others++;
            else if (d.length >= 5 && d[0] == 2) limit = Tx.le(d).getInt(1) & 0xffffffffL;
            else if (d.length >= 9 && d[0] == 3) price = Tx.le(d).getLong(1);
        }
        if (limit < 0) limit = Math.min(1_400_000, 200_000 * others);
        return 5000L * t.nReq + BigInteger.valueOf(price).multiply(BigInteger.valueOf(limit)).add(BigInteger.valueOf(999_999)).divide(BigInteger.valueOf(1_000_000)).longValue();
    }

    // --- SPL layouts: token account (165 bytes) and mint (82 bytes) ---

    static byte[] tokenAccount(String mint, String owner, long amount) {
        return Tx.data(165, Sol.key(mint), Sol.key(owner), amount, 0, new byte[32], (byte) 1);
    }

    static byte[] mint(String authority, long supply, int decimals, String freeze) {
        return Tx.data(82, authority == null ? 0 : 1, authority == null ? new byte[32] : Sol.key(authority), supply, (byte) decimals, (byte) 1,
                freeze == null ? 0 : 1, freeze == null ? new byte[32] : Sol.key(freeze));
    }

    static String pubkey(byte[] d, int at) { return Sol.b58(Arrays.copyOfRange(d, at, at + 32)); }
    static String option(byte[] d, int at) { return Tx.le(d).getInt(at) == 1 ? pubkey(d, at + 4) : null; }
    static boolean isToken(String owner) { return Sol.TOKEN.equals(owner) || Sol.TOKEN_2022.equals(owner); }

    /** One transaction's working state: accounts are copied on first touch and only land on success. */
    private final class Run {
        final Tx t;
        List<String> keys;
        final Map<String, Account> work = new LinkedHashMap<>();
        final List<String> logs = new ArrayList<>(), memos = new ArrayList<>();
        final List<Trade> trades = new ArrayList<>();
        int[] acc;

        Run(Tx t) { this.t = t; }

        Account work(String k) {
            if (!work.containsKey(k)) { Account a = accounts.get(k); if (a == null) return null; work.put(k, a.copy()); }
            Account a = work.get(k);
            return a.lamports == 0 && a.data.length == 0 ? null : a;
        }

        String key(int j) {
            if (j >= acc.length) throw new Fail("NotEnoughAccountKeys", "insufficient account keys for instruction");
            return keys.get(acc[j]);
        }

        Account get(int j) { return work(key(j)); }

        Account need(int j) {
            Account a = get(j);
            if (a == null) throw new Fail("InvalidAccountData", "invalid account data for instruction");
            return a;
        }

        void signer(int j) { key(j); if (acc[j] >= t.nReq) throw new Fail("MissingRequiredSignature", "missing required signature for instruction"); }

        void writable(int j) { key(j); if (!t.writable(acc[j])) throw new Fail("ReadonlyLamportChange", "instruction changed the balance of a read-only account"); }

        Account create(int j, String owner, byte[] data) {
            writable(j);
            Account a = new Account(0, owner, data);
            work.put(key(j), a);
            return a;
        }

        void move(Account from, Account to, long lamports, String who) {
            if (from.lamports < lamports) {
                logs.add("Program log: " + who + ": insufficient lamports " + from.lamports + ", need " + lamports);
                throw custom(1);
            }
            from.lamports -= lamports;
            to.lamports += lamports;
        }

        Fail custom(int n) { return new Fail(Json.o("Custom", n), "custom program error: 0x" + Integer.toHexString(n)); }

        void exec(String program, Tx.Ix ix) {
            acc = ix.accounts();
            byte[] d = ix.data();
            switch (program) {
                case Sol.SYSTEM -> system(d);
                case Sol.TOKEN, Sol.TOKEN_2022 -> token(program, d);
                case Sol.ATA -> ata(d);
                case Sol.MEMO, Sol.MEMO_V1 -> memo(d);
                case Sol.JUPITER -> route(d);
                case Sol.COMPUTE -> { }
                default -> throw new Fail("UnsupportedProgramId", "Unsupported program id");
            }
        }

        void system(byte[] d) {
            if (d.length < 12) throw new Fail("InvalidInstructionData", "invalid instruction data");
            int tag = Tx.le(d).getInt(0);
            long lamports = Tx.le(d).getLong(4);
            signer(0); writable(0);
            Account from = get(0);
            if (from == null || !Sol.SYSTEM.equals(from.owner) || from.data.length > 0) {
                logs.add("Program log: Transfer: `from` must not carry data");
                throw new Fail("InvalidArgument", "invalid program argument");
            }
            // Only Transfer (2) and CreateAccount (0) are handled; Assign, Allocate, nonce and the
            // other System instructions fail with InvalidInstructionData, where a cluster runs
            // them.
            if (tag == 2) {
                writable(1);
                Account to = get(1) != null ? get(1) : create(1, Sol.SYSTEM, new byte[0]);
                move(from, to, lamports, "Transfer");
            } else if (tag == 0 && d.length >= 52) {
                signer(1);
                if (get(1) != null) throw custom(0);
                Account to = create(1, pubkey(d, 20), new byte[(int) Tx.le(d).getLong(12)]);
                move(from, to, lamports, "Create Account");
            } else throw new Fail("InvalidInstructionData", "invalid instruction data");
        }

        Account tokenAcct(int j, String program) {
            writable(j);
            Account a = need(j);
            if (!program.equals(a.owner)) throw new Fail("IncorrectProgramId", "incorrect program id for instruction");
            if (a.data.length < 165 || a.data[108] == 0) throw new Fail("UninitializedAccount", "instruction requires an initialized account");
            return a;
        }

        /** The owner signs, or a delegate within its allowance (which the transfer then uses up). */
        void authorize(byte[] src, int j, long amount) {
            // A multisig owner, which the token program accepts together with its signer accounts,
            // is not recognised here.
            signer(j);
            String auth = key(j);
            if (auth.equals(pubkey(src, 32))) return;
            if (auth.equals(option(src, 72)) && Tx.le(src).getLong(121) >= amount) {
                long left = Tx.le(src).getLong(121) - amount;
                Tx.le(src).putLong(121, left);
                if (left == 0) Tx.le(src).putInt(72, 0).put(76, new byte[32]);
                return;
            }
            logs.add("Program log: Error: owner does not match");
            throw custom(4);
        }

        void token(String program, byte[] d) {
            if (d.length == 0) throw new Fail("InvalidInstructionData", "invalid instruction data");
            // Only Transfer, Approve, Revoke, CloseAccount and TransferChecked run, and Token-2022
            // is treated as plain SPL Token with no extensions, so transfer fees, hooks and other
            // extension rules a cluster applies are skipped.
            switch (d[0]) {
                case 3, 12 -> {
                    boolean checked = d[0] == 12;
                    logs.add("Program log: Instruction: " + (checked ? "TransferChecked" : "Transfer"));
                    long amount = Tx.le(d).getLong(1);
                    Account src = tokenAcct(0, program), dst = tokenAcct(checked ? 2 : 1, program);
                    if (checked) {
                        Account mint = need(1);
                        if (!key(1).equals(pubkey(src.data, 0))) throw custom(3);
                        if (mint.data.length < 82 || mint.data[44] != d[9]) throw custom(18);
                    }
                    if (!pubkey(src.data, 0).equals(pubkey(dst.data, 0))) throw custom(3);
                    if (src.data[108] == 2 || dst.data[108] == 2) throw custom(17);
                    authorize(src.data, checked ? 3 : 2, amount);
                    long have = Tx.le(src.data).getLong(64);
                    if (have < amount) { logs.add("Program log: Error: insufficient funds"); throw custom(1); }
                    Tx.le(src.data).putLong(64, have - amount);
                    Tx.le(dst.data).putLong(64, Tx.le(dst.data).getLong(64) + amount);
                }
                case 4 -> {
                    logs.add("Program log: Instruction: Approve");
                    Account src = tokenAcct(0, program);
                    signer(2);
                    if (!key(2).equals(pubkey(src.data, 32))) throw custom(4);
                    Tx.le(src.data).putInt(72, 1).put(76, Sol.key(key(1))).putLong(121, Tx.le(d).getLong(1));
                }
                case 5 -> {
                    logs.add("Program log: Instruction: Revoke");
                    Account src = tokenAcct(0, program);
                    signer(1);
                    if (!key(1).equals(pubkey(src.data, 32))) throw custom(4);
                    Tx.le(src.data).putInt(72, 0).put(76, new byte[32]).putLong(121, 0);
                }
                case 9 -> {
                    logs.add("Program log: Instruction: CloseAccount");
                    Account a = tokenAcct(0, program);
                    writable(1);
                    signer(2);
                    String closer = option(a.data, 129);
                    if (!key(2).equals(closer != null ? closer : pubkey(a.data, 32))) throw custom(4);
                    if (Tx.le(a.data).getLong(64) != 0) { logs.add("Program log: Error: Non-native account can only be closed if its balance is zero"); throw custom(11); }
                    Account dst = get(1) != null ? get(1) : create(1, Sol.SYSTEM, new byte[0]);
                    dst.lamports += a.lamports;
                    a.lamports = 0;
                    a.data = new byte[0];
                    a.owner = Sol.SYSTEM;
                }
                default -> throw new Fail("InvalidInstructionData", "invalid instruction data");
            }
        }

        void ata(byte[] d) {
            if (d.length > 1 || (d.length == 1 && d[0] > 1)) throw new Fail("InvalidInstructionData", "invalid instruction data");
            boolean idempotent = d.length == 1 && d[0] == 1;
            logs.add("Program log: " + (idempotent ? "CreateIdempotent" : "Create"));
            String owner = key(2), mint = key(3), program = key(5);
            if (!isToken(program)) throw new Fail("IncorrectProgramId", "incorrect program id for instruction");
            if (!Sol.ata(owner, mint, program).equals(key(1))) {
                logs.add("Program log: Error: Associated address does not match seed derivation");
                throw new Fail("InvalidSeeds", "Provided seeds do not result in a valid address");
            }
            Account m = need(3);
            if (!program.equals(m.owner) || m.data.length < 82) throw new Fail("IncorrectProgramId", "incorrect program id for instruction");
            Account existing = get(1);
            if (existing != null) {
                if (idempotent && program.equals(existing.owner) && pubkey(existing.data, 0).equals(mint) && pubkey(existing.data, 32).equals(owner)) return;
                throw idempotent ? new Fail("IllegalOwner", "Provided owner is not allowed") : custom(0);
            }
            signer(0); writable(0);
            // Token-2022 accounts get the same 165-byte layout and TOKEN_RENT as SPL Token,
            // whereas a cluster adds the immutable-owner extension and so a larger account and
            // higher rent.
            Account a = create(1, program, tokenAccount(mint, owner, 0));
            move(need(0), a, TOKEN_RENT, "Create Account");
        }

        void memo(byte[] d) {
            String text;
            try { text = java.nio.charset.StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(d)).toString(); }
            catch (Exception e) { throw new Fail("InvalidInstructionData", "invalid instruction data"); }
            // Every account must sign for both memo program ids, although the first Memo program
            // only checks UTF-8 and ignores signers.
            for (int j = 0; j < acc.length; j++) signer(j);
            logs.add("Program log: Memo (len " + d.length + "): \"" + text + "\"");
            memos.add("[" + d.length + "] " + text);
        }

        /** The stand-in Jupiter route (data: 1, inAmount u64, minOut u64). Accounts: the user's destination, then one
         *  or two hops of (pool signer, pool token account). The input has already reached the first pool; each pool
         *  prices by constant product with a 0.3% fee, and the route fails when the output falls under minOut. */
        void route(byte[] d) {
            if (d.length != 17 || d[0] != 1 || (acc.length != 3 && acc.length != 5)) throw new Fail("InvalidInstructionData", "invalid instruction data");
            long in = Tx.le(d).getLong(1), minOut = Tx.le(d).getLong(9);
            logs.add("Program log: Instruction: Route");
            writable(0);
            Account dest = get(0) != null ? get(0) : create(0, Sol.SYSTEM, new byte[0]);
            boolean tokenOut = isToken(dest.owner);
            String user = keys.get(0);
            long out;
            Account pool = pool(1), tok = poolToken(2);
            if (acc.length == 3 && tokenOut) {
                out = quote(in, pool.lamports - in, Tx.le(tok.data).getLong(64));
                trades.add(new Trade(pubkey(tok.data, 0), true, in, out, user));
            } else {
                long reserve = Tx.le(tok.data).getLong(64) - in;
                out = quote(in, reserve, pool.lamports);
                trades.add(new Trade(pubkey(tok.data, 0), false, out, in, user));
                if (acc.length == 5) {
                    Account pool2 = pool(3), tok2 = poolToken(4);
                    long sol = out;
                    move(pool, pool2, sol, "Route");
                    out = quote(sol, pool2.lamports - sol, Tx.le(tok2.data).getLong(64));
                    trades.add(new Trade(pubkey(tok2.data, 0), true, sol, out, user));
                    pool = pool2; tok = tok2;
                }
            }
            if (out < minOut) {
                logs.add("Program log: AnchorError occurred. Error Code: SlippageToleranceExceeded. Error Number: 6001. Error Message: Slippage tolerance exceeded.");
                throw custom(6001);
            }
            if (!tokenOut) { move(pool, dest, out, "Route"); return; }
            if (!pubkey(dest.data, 0).equals(pubkey(tok.data, 0))) throw custom(3);
            Tx.le(tok.data).putLong(64, Tx.le(tok.data).getLong(64) - out);
            Tx.le(dest.data).putLong(64, Tx.le(dest.data).getLong(64) + out);
        }

        Account pool(int j) { signer(j); writable(j); return need(j); }

        Account poolToken(int j) {
            Account a = need(j);
            writable(j);
            if (!isToken(a.owner) || !pubkey(a.data, 32).equals(key(j - 1))) throw custom(4);
            return a;
        }
    }

    /** Constant-product output for [in] against reserves (0.3% fee on the input). */
    static long quote(long in, long reserveIn, long reserveOut) {
        if (in <= 0 || reserveIn <= 0 || reserveOut <= 0) return 0;
        BigInteger x = BigInteger.valueOf(in).multiply(BigInteger.valueOf(9970));
        return x.multiply(BigInteger.valueOf(reserveOut)).divide(BigInteger.valueOf(reserveIn).multiply(BigInteger.valueOf(10_000)).add(x)).longValue();
    }
}
