package net.ixleria.app.wallet

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores the password encrypted under an AndroidKeyStore AES/GCM key that
 * requires user authentication and is invalidated by biometric enrollment
 * changes. The file holds the IV followed by the ciphertext.
 *
 * Flow: the caller gets a cipher from [encryptCipher] or [decryptCipher],
 * authorizes it through BiometricPrompt, then passes it to [save] or [read].
 */
class BiometricSecret(context: Context) {

    private val file = File(context.filesDir, "biometric.wrap")

    /** True when an encrypted blob longer than the IV is on disk. */
    fun enrolled(): Boolean = file.exists() && file.length() > IV_LEN

    /** Drops the blob. The key stays in AndroidKeyStore. */
    fun clear() { file.delete() }

    /** Fresh AES/GCM cipher in ENCRYPT mode, to be authorized by the caller. */
    fun encryptCipher(): Cipher {
        val c = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the keystore picks a random one; save reads it back from the
        // cipher.
        c.init(Cipher.ENCRYPT_MODE, key())
        return c
    }

    fun save(cipher: Cipher, password: String) {
        val ct = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
        // File layout is the 12-byte IV, then the ciphertext with its GCM tag. decryptCipher and
        // read both split at IV_LEN.
        file.writeBytes(cipher.iv + ct)
    }

    /** Mirror: new cipher against the stored IV for BiometricPrompt. */
    fun decryptCipher(): Cipher {
        val data = file.readBytes()
        // A file of IV_LEN bytes or fewer fails here, and a missing file already throws in
        // readBytes.
        require(data.size > IV_LEN)
        val iv = data.copyOfRange(0, IV_LEN)
        val c = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag length must match the tag written on encrypt. The IV always comes from
        // the file, never a new one.
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return c
    }

    /** Decrypts the stored password with an authorized cipher. */
    fun read(cipher: Cipher): String {
        val data = file.readBytes()
        // The IV is skipped because the cipher already holds it from decryptCipher, so the file
        // must stay unchanged between the two calls.
        val ct = data.copyOfRange(IV_LEN, data.size)
        return String(cipher.doFinal(ct), Charsets.UTF_8)
    }

    private fun key(): SecretKey {
        // Reuses the key under ALIAS; a new key is generated only when none exists.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey)?.let { return it }

        val builder = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // Every decrypt needs a fresh biometric; no timeout bypass.
            .setUserAuthenticationRequired(true)
            // Fingerprint added or removed kills the key so a new finger
            // cannot retro-authorize an existing ciphertext.
            .setInvalidatedByBiometricEnrollment(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Timeout 0 with strong biometrics means each cipher operation needs its own
            // authorization.
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
        } else {
            // Before R, -1 is how per-operation authentication is required.
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(builder.build())
        return gen.generateKey()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val ALIAS = "vibe_bio_pw_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Matches the 12-byte IV the keystore generates for GCM; changing it breaks reading
         * existing files.
         */
        private const val IV_LEN = 12
    }
}
