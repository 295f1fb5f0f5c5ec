/*
 * Keeps AES secret keys only in a map for the life of the JVM, where the device keystore persists
 * them across restarts and also holds key pairs and certificates.
 */
package net.ixleria.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the device's "AndroidKeyStore" JCA provider (Robolectric has none): a KeyStore of secret keys and an
 * AES KeyGenerator that takes an android.security.keystore.KeyGenParameterSpec, keeping each key under its alias for
 * the life of the process. The keys are plain AES keys, so ciphers such as AES/GCM/NoPadding use them through the
 * JDK's own providers. The spec is read by reflection because Robolectric loads the Android classes once per sandbox.
 */
public final class AndroidKeyStore extends Provider {
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(keys); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Generator(keys); }
        });
    }

    /** Registers the provider once per JVM, as a device has it; later calls do nothing. */
    public static void install() {
        synchronized (System.getProperties()) {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
        }
    }

    static final class Generator extends KeyGeneratorSpi {
        private final Map<String, SecretKey> keys;
        private String alias;
        private int bits = 256;

        Generator(Map<String, SecretKey> keys) { this.keys = keys; }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws java.security.InvalidAlgorithmParameterException {
            try {
                // Only the alias and key size are read from the spec; purposes, block modes,
                // padding and authentication limits, which the device enforces on each use, are
                // ignored.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (int) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) bits = size;
            } catch (Exception e) {
                throw new java.security.InvalidAlgorithmParameterException("Cannot initialize without a KeyGenParameterSpec parameter", e);
            }
            if (bits != 128 && bits != 192 && bits != 256) throw new java.security.InvalidAlgorithmParameterException("Unsupported key size: " + bits);
        }

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter"); }

        @Override protected void engineInit(int keysize, SecureRandom random) { engineInit(random); }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] raw = new byte[bits / 8];
            new SecureRandom().nextBytes(raw);
            // The key carries its raw bytes, so getEncoded exposes them, where a device keystore
            // key gives null.
            SecretKey key = new SecretKeySpec(raw, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, SecretKey> keys;

        Store(Map<String, SecretKey> keys) { this.keys = keys; }

        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Reports the current time, not when the key was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
