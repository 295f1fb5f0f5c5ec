package net.ixleria.app.wallet

/** Pure helpers for the signed account-link handshake used by Vibe features. */
object AccountLink {
    /** JSON body carrying the wallet address and its signature. */
    fun signedJson(address: String, signatureBase58: String): String {
        return "{\"signature\":${quote(signatureBase58)},\"address\":${quote(address)}}"
    }

    /** Return the nonce and sign-in message from a wallet link starter response. */
    fun nonceOf(json: String): Pair<String, String>? {
        if (!ok(json)) return null
        val nonce = stringField(json, "nonce") ?: return null
        val message = stringField(json, "message") ?: return null
        // A blank nonce or message counts as a failed start, the same as a missing one.
        return if (nonce.isBlank() || message.isBlank()) null else nonce to message
    }

    /** Return the token from a verified account-link response. */
    fun tokenOf(json: String): String? {
        if (!ok(json)) return null
        val token = stringField(json, "token")
        return if (token.isNullOrBlank()) null else token
    }

    /** Return server-saved watch mints, dropping fields that cannot be an address. */
    fun watchOf(json: String): Set<String> {
        // 32 to 44 characters is the base58 length of a 32-byte key; other entries are dropped and
        // duplicates collapse.
        return stringArray(json, "watch").filter { it.length in 32..44 }.toSet()
    }

    /** Return the server wallet list, deduplicated in response order. */
    fun walletsOf(json: String): List<String> {
        // The lazy match ends the body at the first ']' after "wallets".
        val body = Regex("\"wallets\"\\s*:\\s*\\[(.*?)]", RegexOption.DOT_MATCHES_ALL).find(json)?.groupValues?.get(1)
        return if (body == null) emptyList()
        else Regex("\"address\"\\s*:\\s*\"([1-9A-HJ-NP-Za-km-z]{32,48})\"").findAll(body).map { it.groupValues[1] }.distinct().toList()
    }

    /** Return the synced default buy amount when the server has a positive value. */
    fun defaultBuyOf(json: String): String? {
        val amount = stringField(json, "swap_default_amount") ?: return null
        val value = amount.toDoubleOrNull() ?: return null
        // The server's own text is returned, so "0.50" stays "0.50"; zero, negative or unparsable
        // values give null.
        return if (value > 0) amount else null
    }

    /** Merge local and server watch sets so sign-in never erases either side. */
    fun mergeWatch(local: Set<String>, remote: Set<String>): Set<String> = local + remote

    /** True when the service explicitly reported success. */
    fun ok(json: String): Boolean = Regex("\"ok\"\\s*:\\s*true").containsMatchIn(json)

    /** Service error text for user-facing surfaces. */
    fun errorOf(json: String): String? = stringField(json, "error")

    fun stringField(json: String, key: String): String? {
        // The key goes into the regex as is, so it must contain no regex metacharacters. The first
        // match anywhere in the text wins, including one inside a nested object.
        val raw = Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(json)?.groupValues?.get(1) ?: return null
        return unescape(raw)
    }

    fun stringArray(json: String, key: String): List<String> {
        // Only a flat array matches: the body may hold no '[' or ']'. With no match, the result is
        // an empty list.
        val body = Regex("\"$key\"\\s*:\\s*\\[([^\\[\\]]*)]").find(json)?.groupValues?.get(1)
        return if (body == null) emptyList() else Regex("\"((?:\\\\.|[^\"\\\\])*)\"").findAll(body).map { unescape(it.groupValues[1]) }.toList()
    }

    private fun unescape(raw: String): String {
        // The matched text is the body of a JSON string, so the JSON reader undoes every escape.
        return org.json.JSONTokener("\"" + raw + "\"").nextValue() as String
    }

    private fun quote(value: String): String {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
