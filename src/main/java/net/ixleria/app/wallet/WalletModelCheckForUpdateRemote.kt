package net.ixleria.app.wallet

import java.net.HttpURLConnection
import java.net.URL
import net.ixleria.app.BuildConfig

/**
 * The remote half of checkForUpdate: read latest.json and hand it to
 * UpdateCheck. A failed read is null.
 */
internal class WalletModelCheckForUpdateRemote {
    /**
     * Every failure, from a bad status to a connect or read timeout, becomes null.
     */
    suspend operator fun invoke(): String? = runCatching {
        val conn = (URL("https://updates.example/latest.json").openConnection() as HttpURLConnection).apply {
            // Each timeout is 15 seconds, so a hung server can stall this about 30.
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
        }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        UpdateCheck.offer(text, BuildConfig.VERSION_CODE)
    }.getOrNull()
}
