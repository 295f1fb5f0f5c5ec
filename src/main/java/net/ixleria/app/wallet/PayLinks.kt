/*
 * Builds and parses payment links in two forms: a solana: URI, and an https link whose first query
 * parameter is the bare recipient address. parse accepts either form and returns a Request with
 * the address and optional amount, token and memo. It returns null when the input is blank,
 * malformed or points to another host or path. Both builders percent-encode values with enc, and
 * the private query helper decodes them back into a key-to-value map.
 */
package net.ixleria.app.wallet

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object PayLinks {
    /**
     * Builds a solana: payment URI with optional amount, SPL token and message.
     */
    fun solanaUri(
        to: String,
        amount: String?,
        spl: String?,
        memo: String?,
    ): String {
        val q = buildList {
            if (!amount.isNullOrBlank()) add("amount=${enc(amount)}")
            if (!spl.isNullOrBlank() && spl != "SOL") add("spl-token=${enc(spl)}")
            add("label=Example%20Pay")
            if (!memo.isNullOrBlank()) add("message=${enc(memo)}")
        }.joinToString("&")
        return "solana:$to?$q"
    }

    /**
     * Builds a shareable https payment link.
     */
    fun httpsLink(
        to: String,
        amount: String?,
        token: String?,
        memo: String?,
    ): String {
        val q = buildList {
            // The address goes in as a key with no value, as in ?ADDR&amount=1, and parse reads it
            // back as the first map key.
            add(enc(to))
            if (!amount.isNullOrBlank()) add("amount=${enc(amount)}")
            if (!token.isNullOrBlank()) add("token=${enc(token)}")
            if (!memo.isNullOrBlank()) add("memo=${enc(memo)}")
        }.joinToString("&")
        return "https://paylink.example/pay.html?$q"
    }

    data class Request(
        val to: String,
        val amount: String? = null,
        val spl: String? = null,
        val memo: String? = null,
    )

    fun parse(raw: String?): Request? {
        val uri = raw?.trim().orEmpty()
        if (uri.isEmpty()) return null

        if (uri.startsWith("solana:", ignoreCase = true)) {
            val parsed = AlertLogic.parsePay(uri) ?: return null
            // Query values given explicitly take priority over the ones from parsePay. If the URI
            // has no '?', substringAfter returns the whole string.
            val query = uri.substringAfter("?")
            val p = query(query)
            return Request(
                to = parsed.address,
                amount = p["amount"] ?: parsed.amountSol?.toString(),
                spl = parsed.splMint,
                memo = p["message"] ?: p["memo"],
            )
        }

        val url = try {
            URI(uri)
        } catch (e: Exception) {
            return null
        }
        /**
         * The host is compared case-insensitively, with any trailing dot removed.
         */
        val host = url.host?.lowercase()?.trimEnd('.')
        val path = url.path.orEmpty().lowercase()
        if ((host != "paylink.example" && host != "www.paylink.example") ||
            (path != "/pay.html" && path != "/pay")
        ) return null

        val p = query(url.rawQuery.orEmpty())
        /**
         * This relies on toMap keeping insertion order, so the first key is the first pair. That
         * key is accepted only when mintIn returns non-null.
         */
        val to = p.keys.firstOrNull()?.takeIf { AlertLogic.mintIn(it) != null } ?: return null
        return Request(
            to = to,
            amount = p["amount"],
            spl = (p["token"] ?: p["spl-token"])?.takeIf { it != "SOL" },
            memo = p["memo"] ?: p["message"],
        )
    }

    private fun query(raw: String): Map<String, String> =
        raw.split('&')
            .mapNotNull { pair ->
                if (pair.isBlank()) return@mapNotNull null
                val parts = pair.split('=', limit = 2)
                val key = dec(parts[0])
                if (key.isBlank()) return@mapNotNull null
                // A pair with no '=' maps to an empty value. With duplicate keys, the last pair
                // wins.
                key to dec(parts.getOrElse(1) { "" })
            }
            .toMap()

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    private fun dec(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (_: Exception) {
        s
    }
}
