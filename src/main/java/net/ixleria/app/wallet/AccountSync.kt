package net.ixleria.app.wallet

import java.net.HttpURLConnection
import java.net.URL

/** HTTPS client for the Vibe account service. */
object AccountSync {
    private const val ROOT = "https://wallet-service.example/api/"

    /** Ask the account service for a fresh, one-time sign-in message. */
    fun nonce(address: String): Pair<String, String> {
        val body = post("auth/wallet/nonce",
            "{\"address\":${json(address)},\"purpose\":\"signin\",\"client\":\"app\"}",
            token = null)
        // The service's "error" text, when present, becomes the exception message; otherwise a
        // generic one is used.
        return AccountLink.nonceOf(body) ?: throw IllegalStateException(AccountLink.errorOf(body) ?: "Sign-in did not start.")
    }

    /** Submit a wallet signature and receive the account token. */
    fun verify(address: String, nonce: String, signature: String): String {
        val body = post("auth/wallet/verify",
            "{\"address\":${json(address)},\"nonce\":${json(nonce)},\"signature\":${json(signature)},\"label\":\"Android\"}",
            token = null)
        return AccountLink.tokenOf(body) ?: throw IllegalStateException(AccountLink.errorOf(body) ?: "Sign-in was not accepted.")
    }

    /** Exchange the current token for a fresh one, or null when the service refuses. */
    fun refresh(token: String): String? {
        val body = post("auth/wallet/refresh", "{}", token)
        // Unlike nonce and verify, a refusal returns null here instead of throwing.
        return AccountLink.tokenOf(body)
    }

    /** Load the signed-in account's profile. */
    fun me(token: String): String = get("me", token)

    /** Load signed preference fields. */
    fun prefs(token: String): String = get("prefs", token)

    /** Add or remove a mint from the saved account watch list. */
    fun watch(token: String, mint: String, on: Boolean) {
        // The response is not checked; only a failed exchange or an empty body throws.
        post("watch", "{\"mint\":${json(mint)},\"on\":$on}", token)
    }

    private fun get(path: String, token: String): String = exchange("GET", path, null, token)

    private fun post(path: String, body: String, token: String?): String =
        exchange("POST", path, body, token)

    private fun exchange(method: String, path: String, body: String?, token: String?): String {
        val connection = (URL(ROOT + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Redirects are not followed: a 3xx is read from the error stream, and if it has no
            // body the call throws.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Vibe-CSRF", "1")
            // A blank token sends no token header, so the request goes out unauthenticated.
            if (!token.isNullOrBlank()) setRequestProperty("X-Vibe-Token", token)
            if (body != null) {
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
        }
        // The body has to be written before responseCode is read, because reading the status sends
        // the request.
        if (body != null) connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val status = connection.responseCode
        // Non-2xx bodies are still returned so callers can read "error"; errorStream may be null,
        // which leaves the response empty.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        connection.disconnect()
        // An empty answer throws even on a 2xx. Network failures and the 15 s timeouts surface as
        // IOException.
        if (response.isBlank()) throw IllegalStateException("The account service did not answer.")
        return response
    }

    /**
     * Escapes only backslash and quote, the same as AccountLink.quote.
     */
    private fun json(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
