package net.ixleria.app.wallet

import android.content.Context
import java.io.File

/**
 * The vault password kept for the armed copy-trading window so [CopyRunner] can sign, wrapped
 * under the vault's Keystore key. Cleared on disarm.
 */
class CopyGrant(context: Context) {
    private val vault = KeystoreVault(context)
    private val file = File(context.filesDir, "copy.grant")

    fun exists(): Boolean = file.exists() && file.length() > 0

    /** The stored password, or null when there is none or it no longer unwraps. */
    fun read(): CharArray? =
        if (!exists()) null
        else runCatching { String(vault.unwrap(file.readBytes()), Charsets.UTF_8).toCharArray() }.getOrNull()

    fun save(password: CharArray) {
        file.writeBytes(vault.wrap(String(password).toByteArray(Charsets.UTF_8)))
    }

    fun clear() {
        file.delete()
    }
}
