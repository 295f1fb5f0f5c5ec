package net.ixleria.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stands in for the Solana SDK's transaction codec: the wire format of legacy and v0 transactions (signatures,
 *  header, static keys, blockhash, compiled instructions, address-table lookups), read and written. */
final class Tx {
    byte[][] sigs;
    byte[] message;
    int version = -1, nReq, nRoSigned, nRoUnsigned;
    final List<String> keys = new ArrayList<>();
    String blockhash;
    final List<Ix> ixs = new ArrayList<>();
    final List<Lookup> lookups = new ArrayList<>();

    record Ix(int program, int[] accounts, byte[] data) {}
    record Lookup(String table, int[] writable, int[] readonly) {}
    /** An account of an instruction before compiling; [table] names the lookup table that may carry it. */
    record Meta(String key, boolean signer, boolean writable, String table) {}
    record Inst(String program, List<Meta> accounts, byte[] data) {}

    /** Parses a wire transaction; IllegalArgumentException for anything malformed or with trailing bytes. */
    static Tx parse(byte[] wire) {
        try {
            ByteBuffer b = ByteBuffer.wrap(wire);
            Tx t = new Tx();
            t.sigs = new byte[cu16(b)][];
            for (int i = 0; i < t.sigs.length; i++) { t.sigs[i] = new byte[64]; b.get(t.sigs[i]); }
            int start = b.position();
            int first = b.get(b.position()) & 0xff;
            if ((first & 0x80) != 0) { t.version = first & 0x7f; b.get(); }
            if (t.version > 0) throw new IllegalArgumentException("unsupported version " + t.version);
            t.nReq = b.get() & 0xff; t.nRoSigned = b.get() & 0xff; t.nRoUnsigned = b.get() & 0xff;
            for (int i = cu16(b); i > 0; i--) t.keys.add(Sol.b58(take(b, 32)));
            t.blockhash = Sol.b58(take(b, 32));
            for (int i = cu16(b); i > 0; i--) {
                int prog = b.get() & 0xff;
                int[] acc = new int[cu16(b)];
                for (int j = 0; j < acc.length; j++) acc[j] = b.get() & 0xff;
                t.ixs.add(new Ix(prog, acc, take(b, cu16(b))));
            }
            if (t.version == 0) for (int i = cu16(b); i > 0; i--) {
                String table = Sol.b58(take(b, 32));
                t.lookups.add(new Lookup(table, u8s(take(b, cu16(b))), u8s(take(b, cu16(b)))));
            }
            if (b.hasRemaining()) throw new IllegalArgumentException("trailing bytes");
            t.message = Arrays.copyOfRange(wire, start, wire.length);
            return t;
        } catch (RuntimeException e) {
            throw e instanceof IllegalArgumentException ? e : new IllegalArgumentException("failed to deserialize transaction", e);
        }
    }

    int loadedCount() { return lookups.stream().mapToInt(l -> l.writable.length + l.readonly.length).sum(); }

    /**
     * Only the header counts and the lookup split decide writability here; the SDK's is_writable
     * also demotes reserved sysvar and builtin keys and, in most cases, invoked program ids, which
     * this stub never does.
     */
    boolean writable(int i) {
        int n = keys.size();
        if (i >= n) {
            int w = lookups.stream().mapToInt(l -> l.writable.length).sum();
            return i - n < w;
        }
        return i < nReq ? i < nReq - nRoSigned : i < n - nRoUnsigned;
    }

    /** Compiles instructions into a message (v0 with lookups when [v0], else legacy) with [payer] first, signatures
     *  zeroed; the caller signs its slots with [sign]. */
    static Tx compile(String payer, String blockhash, List<Inst> insts, boolean v0, Map<String, List<String>> tables) {
        Map<String, boolean[]> flags = new LinkedHashMap<>();
        flags.put(payer, new boolean[] {true, true, false});
        for (Inst in : insts) {
            flags.computeIfAbsent(in.program, k -> new boolean[3])[2] = true;
            for (Meta m : in.accounts) {
                boolean[] f = flags.computeIfAbsent(m.key, k -> new boolean[3]);
                f[0] |= m.signer; f[1] |= m.writable;
            }
        }
        Map<String, String> viaTable = new LinkedHashMap<>();
        if (v0) for (Inst in : insts) for (Meta m : in.accounts) {
            boolean[] f = flags.get(m.key);
            if (m.table != null && !f[0] && !f[2] && tables.get(m.table).contains(m.key)) viaTable.put(m.key, m.table);
        }
        Tx t = new Tx();
        t.version = v0 ? 0 : -1;
        t.blockhash = blockhash;
        // Keys keep first-seen order within each signer/writable group, while the SDK's compiler
        // sorts each group by key, so the same instructions can compile to a different key order
        // and different message bytes.
        for (int pass = 0; pass < 4; pass++) for (Map.Entry<String, boolean[]> e : flags.entrySet()) {
            boolean[] f = e.getValue();
            if (!viaTable.containsKey(e.getKey()) && (f[0] ? 0 : 2) + (f[1] ? 0 : 1) == pass) t.keys.add(e.getKey());
        }
        for (String k : t.keys) {
            boolean[] f = flags.get(k);
            if (f[0]) t.nReq++;
            if (f[0] && !f[1]) t.nRoSigned++;
            if (!f[0] && !f[1]) t.nRoUnsigned++;
        }
        List<String> loaded = new ArrayList<>(t.keys);
        List<String> tableOrder = viaTable.values().stream().distinct().toList();
        List<List<Integer>> w = new ArrayList<>(), r = new ArrayList<>();
        for (String table : tableOrder) {
            List<Integer> wi = new ArrayList<>(), ri = new ArrayList<>();
            viaTable.forEach((k, tb) -> { if (tb.equals(table)) (flags.get(k)[1] ? wi : ri).add(tables.get(table).indexOf(k)); });
            w.add(wi); r.add(ri);
        }
        for (int i = 0; i < tableOrder.size(); i++) for (int idx : w.get(i)) loaded.add(tables.get(tableOrder.get(i)).get(idx));
        for (int i = 0; i < tableOrder.size(); i++) for (int idx : r.get(i)) loaded.add(tables.get(tableOrder.get(i)).get(idx));
        for (int i = 0; i < tableOrder.size(); i++)
            t.lookups.add(new Lookup(tableOrder.get(i), w.get(i).stream().mapToInt(x -> x).toArray(), r.get(i).stream().mapToInt(x -> x).toArray()));
        for (Inst in : insts)
            t.ixs.add(new Ix(loaded.indexOf(in.program), in.accounts.stream().mapToInt(m -> loaded.indexOf(m.key)).toArray(), in.data));
        t.sigs = new byte[t.nReq][64];
        t.message = t.messageBytes();
        return t;
    }

    private byte[] messageBytes() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (version == 0) o.write(0x80);
        o.write(nReq); o.write(nRoSigned); o.write(nRoUnsigned);
        cu16(o, keys.size());
        for (String k : keys) o.writeBytes(Sol.key(k));
        o.writeBytes(Sol.key(blockhash));
        cu16(o, ixs.size());
        for (Ix ix : ixs) {
            o.write(ix.program);
            cu16(o, ix.accounts.length);
            for (int a : ix.accounts) o.write(a);
            cu16(o, ix.data.length);
            o.writeBytes(ix.data);
        }
        if (version == 0) {
            cu16(o, lookups.size());
            for (Lookup l : lookups) {
                o.writeBytes(Sol.key(l.table));
                cu16(o, l.writable.length); for (int i : l.writable) o.write(i);
                cu16(o, l.readonly.length); for (int i : l.readonly) o.write(i);
            }
        }
        return o.toByteArray();
    }

    byte[] wire() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        cu16(o, sigs.length);
        for (byte[] s : sigs) o.writeBytes(s);
        o.writeBytes(message);
        return o.toByteArray();
    }

    /**
     * A key pair not among the first nReq keys gives an ArrayIndexOutOfBoundsException here, where
     * the SDK's signing returns a keypair-pubkey mismatch error.
     */
    void sign(java.security.KeyPair kp) { sigs[keys.indexOf(Sol.b58(Sol.raw(kp)))] = Sol.sign(kp.getPrivate(), message); }

    static ByteBuffer le(byte[] data) { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN); }

    static byte[] data(int size, Object... fields) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (Object f : fields) {
            if (f instanceof Byte v) b.put(v);
            else if (f instanceof Integer v) b.putInt(v);
            else if (f instanceof Long v) b.putLong(v);
            else b.put((byte[]) f);
        }
        return b.array();
    }

    /**
     * The SDK's short_vec decoder refuses aliased encodings (a zero last byte after a continuation
     * byte) and values above 65535; this one accepts both, so a third byte up to 0x7f decodes to
     * values up to 2^21−1.
     */
    private static int cu16(ByteBuffer b) {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            int x = b.get() & 0xff;
            v |= (x & 0x7f) << shift;
            if ((x & 0x80) == 0) return v;
            if (shift >= 14) throw new IllegalArgumentException("bad compact-u16");
        }
    }

    private static void cu16(ByteArrayOutputStream o, int v) {
        while (v >= 0x80) { o.write((v & 0x7f) | 0x80); v >>= 7; }
        o.write(v);
    }

    private static byte[] take(ByteBuffer b, int n) { byte[] out = new byte[n]; b.get(out); return out; }

    private static int[] u8s(byte[] b) { int[] out = new int[b.length]; for (int i = 0; i < b.length; i++) out[i] = b[i] & 0xff; return out; }
}
