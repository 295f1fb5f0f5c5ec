/*
 * Keeps one blob in vault.wrapped under the app's files folder, sealed with an AES-256-GCM key
 * held in the Android Keystore under a fixed alias. wrap and unwrap do the crypto and get or
 * create the key through key(), while readWrapped and writeWrapped move the bytes to and from
 * disk. The first overwrite keeps a one-time vault.wrapped.bak copy, and archiveTimestamped
 * snapshots every vault.wrapped* file into its own folder.
 */
package net.ixleria.app.wallet

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Wraps data under an Android Keystore AES-GCM key. Only the IV and the
 * ciphertext are written to app storage.
 */
class KeystoreVault(context: Context) {

    private val file = File(context.filesDir, "vault.wrapped")

    /**
     * An empty file counts as absent, so readWrapped returns null for it and preserveOriginal
     * skips it.
     */
    fun exists(): Boolean = file.exists() && file.length() > 0

    fun readWrapped(): ByteArray? = if (exists()) file.readBytes() else null

    /**
     * Copies every vault.wrapped* file into a new timestamped folder under
     * vault-backups and returns that folder.
     */
    fun archiveTimestamped(): File {
        val destination = File(file.parentFile, "vault-backups/${System.currentTimeMillis()}")
        destination.mkdirs()
        // Matches on prefix, so vault.wrapped.bak and vault.wrapped.tmp are copied too; the
        // vault-backups directory itself fails isFile.
        file.parentFile?.listFiles()?.forEach { source ->
            if (source.isFile && source.name.startsWith("vault.wrapped")) {
                // Kotlin's copyTo does not overwrite, so a second archive in the same millisecond
                // throws here.
                source.copyTo(File(destination, source.name))
            }
        }
        return destination
    }

    fun preserveOriginal() {
        if (!exists()) return
        val original = File(file.parentFile, "vault.wrapped.bak")
        // Written once and never replaced, so it holds the first non-empty contents seen, not the
        // previous ones.
        if (!original.exists()) file.copyTo(original)
    }

    fun writeWrapped(bytes: ByteArray) {
        preserveOriginal()
        val temp = File(file.parentFile, "vault.wrapped.tmp")
        temp.writeBytes(bytes)
        // Delete then rename swaps the temp file in; if the rename fails or the old file can't be
        // deleted, the bytes go straight over vault.wrapped and the temp file is removed.
        if (!file.exists() || file.delete()) {
            if (!temp.renameTo(file)) file.writeBytes(bytes).also { temp.delete() }
        } else {
            file.writeBytes(bytes)
            temp.delete()
        }
    }

    /** Encrypt [plain]; prepend the 12-byte GCM IV; returns iv||ct+tag. */
    fun wrap(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val iv = cipher.iv
        require(iv.size == IV_LEN) { "unexpected GCM IV length" }
        // Layout is 12 IV bytes, ciphertext as long as plain, then the 16-byte tag: 32 plain bytes
        // give 60.
        return iv + cipher.doFinal(plain)
    }

    /** Reverse of [wrap]. Throws (AEAD fail) if tampered or the key is gone. */
    fun unwrap(blob: ByteArray): ByteArray {
        // A blob shorter than IV plus tag still passes this check, and doFinal then throws.
        require(blob.size > IV_LEN) { "vault wrap is truncated" }
        val iv = blob.copyOfRange(0, IV_LEN)
        val ct = blob.copyOfRange(IV_LEN, blob.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        return cipher.doFinal(ct)
    }

    private fun key(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey)?.let { return it }

        // Tried from most to least restrictive; the first success wins, and only the last failure
        // survives, as the cause of the thrown error.
        val attempts = listOf(
            Attempt(strongBox = true, unlocked = true),
            Attempt(strongBox = false, unlocked = true),
            Attempt(strongBox = false, unlocked = false),
        )
        var lastError: Exception? = null
        for (attempt in attempts) {
            try {
                return generate(attempt)
            } catch (e: Exception) {
                lastError = e
            }
        }
        throw IllegalStateException("Android Keystore key could not be created", lastError)
    }

    private fun generate(attempt: Attempt): SecretKey {
        // Randomized encryption is required, so the Keystore picks the IV on encrypt, which is why
        // wrap reads cipher.iv.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .apply {
                if (attempt.unlocked) {
                    setUnlockedDeviceRequired(true)
                }
                if (attempt.strongBox) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(spec)
        return generator.generateKey()
    }

    private data class Attempt(val strongBox: Boolean, val unlocked: Boolean)

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * A different alias makes key() create a fresh key, and unwrap then fails on everything
         * written before.
         */
        private const val ALIAS = "vibe_vault_wrap_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_LEN = 12
        private const val TAG_BITS = 128
    }
}
