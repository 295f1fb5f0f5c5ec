package net.ixleria.stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.EdECPublicKey;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;

/** Stands in for the Solana SDK pieces the stand-in server needs: base58 addresses, Ed25519 keys and signatures
 *  (the JDK's), program-derived addresses and the associated-token-account address. */
final class Sol {
    static final String SYSTEM = "11111111111111111111111111111111";
    static final String TOKEN = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
    static final String TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb";
    static final String ATA = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL";
    static final String MEMO = "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr";
    static final String MEMO_V1 = "Memo1UhkJRfHyvLMcVucJwxXeuD728EqVDDwQDxFMNo";
    static final String COMPUTE = "ComputeBudget111111111111111111111111111111";
    static final String ALT = "AddressLookupTab1e1111111111111111111111111";
    static final String JUPITER = "JUP6LkbZbjS1jKKwapdHNy74zcZ3tLUZoi5QNyVTaV4";
    static final String SOL_MINT = "So11111111111111111111111111111111111111112";

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger P = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);

    private Sol() {}

    static String b58(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        BigInteger n = new BigInteger(1, bytes), base = BigInteger.valueOf(58);
        while (n.signum() > 0) { BigInteger[] qr = n.divideAndRemainder(base); out.append(ALPHABET.charAt(qr[1].intValue())); n = qr[0]; }
        for (int i = 0; i < bytes.length && bytes[i] == 0; i++) out.append('1');
        return out.reverse().toString();
    }

    /** Decodes base58; IllegalArgumentException("Invalid") for a character outside the alphabet. */
    static byte[] unb58(String text) {
        BigInteger n = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < text.length() && text.charAt(zeros) == '1') zeros++;
        for (char c : text.toCharArray()) {
            int d = ALPHABET.indexOf(c);
            if (d < 0) throw new IllegalArgumentException("Invalid");
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(d));
        }
        byte[] body = n.signum() == 0 ? new byte[0] : n.toByteArray();
        if (body.length > 1 && body[0] == 0) body = Arrays.copyOfRange(body, 1, body.length);
        byte[] out = new byte[zeros + body.length];
        System.arraycopy(body, 0, out, zeros, body.length);
        return out;
    }

    /** A 32-byte public key from base58, with the node's two refusals: "Invalid" and "WrongSize". */
    static byte[] key(String text) {
        if (text == null || text.length() > 44) throw new IllegalArgumentException("WrongSize");
        byte[] k = unb58(text);
        if (k.length != 32) throw new IllegalArgumentException("WrongSize");
        return k;
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** Ed25519 key pair whose 32-byte private seed is [seed]. */
    static KeyPair keyPair(byte[] seed) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519", "SunEC");
            g.initialize(NamedParameterSpec.ED25519, new SecureRandom() {
                @Override public void nextBytes(byte[] b) { System.arraycopy(seed, 0, b, 0, b.length); }
            });
            return g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static byte[] raw(KeyPair kp) {
        EdECPoint p = ((EdECPublicKey) kp.getPublic()).getPoint();
        byte[] be = p.getY().toByteArray(), out = new byte[32];
        for (int i = 0; i < be.length && i < 32; i++) out[i] = be[be.length - 1 - i];
        if (p.isXOdd()) out[31] |= (byte) 0x80;
        return out;
    }

    static byte[] sign(PrivateKey key, byte[] message) {
        try {
            Signature s = Signature.getInstance("Ed25519", "SunEC");
            s.initSign(key);
            s.update(message);
            return s.sign();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static boolean verify(byte[] pub, byte[] message, byte[] sig) {
        try {
            byte[] le = pub.clone();
            boolean xOdd = (le[31] & 0x80) != 0;
            le[31] &= 0x7f;
            byte[] be = new byte[32];
            for (int i = 0; i < 32; i++) be[i] = le[31 - i];
            KeyFactory f = KeyFactory.getInstance("Ed25519", "SunEC");
            Signature s = Signature.getInstance("Ed25519", "SunEC");
            s.initVerify(f.generatePublic(new EdECPublicKeySpec(NamedParameterSpec.ED25519, new EdECPoint(xOdd, new BigInteger(1, be)))));
            s.update(message);
            return s.verify(sig);
        } catch (Exception e) { return false; }
    }

    /** True when the 32 bytes decompress to an Edwards point: (y²−1)/(d·y²+1) is a square mod p. */
    static boolean onCurve(byte[] k) {
        byte[] be = new byte[32];
        for (int i = 0; i < 32; i++) be[i] = k[31 - i];
        be[0] &= 0x7f;
        BigInteger y = new BigInteger(1, be).mod(P), yy = y.multiply(y).mod(P);
        BigInteger u = yy.subtract(BigInteger.ONE).mod(P), v = D.multiply(yy).add(BigInteger.ONE).mod(P);
        BigInteger x2 = u.multiply(v.modInverse(P)).mod(P);
        return x2.signum() == 0 || x2.modPow(P.subtract(BigInteger.ONE).shiftRight(1), P).equals(BigInteger.ONE);
    }

    /** find_program_address: the first bump from 255 down whose hash is off the curve. */
    static String pda(String program, byte[]... seeds) {
        // Unlike find_program_address in the Solana SDK, which tries bumps 255 down to 1 only and
        // refuses more than 16 seeds or any seed over 32 bytes, this loop also tries bump 0 and
        // checks neither seed count nor seed length.
        byte[] prog = key(program);
        for (int bump = 255; bump >= 0; bump--) {
            byte[][] parts = Arrays.copyOf(seeds, seeds.length + 3);
            parts[seeds.length] = new byte[] {(byte) bump};
            parts[seeds.length + 1] = prog;
            parts[seeds.length + 2] = utf8("ProgramDerivedAddress");
            byte[] h = sha256(parts);
            if (!onCurve(h)) return b58(h);
        }
        throw new IllegalStateException("no viable bump");
    }

    static String ata(String owner, String mint, String tokenProgram) {
        return pda(ATA, key(owner), key(tokenProgram), key(mint));
    }
}
