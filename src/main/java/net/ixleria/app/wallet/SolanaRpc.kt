/*
 * Wraps a Solana JSON-RPC endpoint in typed, blocking calls for the wallet: balances, blockhashes,
 * transaction lookups, token account listings, simulation and signature status. Every RPC method
 * builds a params array and funnels through call. Call reads the endpoint from urlProvider on each
 * request, requires https, POSTs a JSON-RPC 2.0 body and turns an error member into
 * IllegalStateException, returning the result wrapped in RpcValue for the caller to cast. The
 * class keeps no mutable state, so calls can run in any order; token metadata is fetched
 * separately through httpGet from one fixed host.
 */
package net.ixleria.app.wallet

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import net.ixleria.core.AltAccount
import net.ixleria.core.lookupTables

/**
 * Minimal Solana JSON-RPC client. Every call is blocking, so callers must
 * run it off the main thread.
 */
class SolanaRpc(private val urlProvider: () -> String) {

    /**
     * The result is an object whose value is the lamport count; getLong throws if it is missing,
     * and any RPC error propagates from call.
     */
    fun getBalance(address: String): Long {
        val params = JSONArray().put(address)
        val result = call("getBalance", params).asObject()
        return result.getLong("value")
    }

    /**
     * Asks at confirmed commitment and digs value.blockhash out of the response; throws if either
     * key is absent.
     */
    fun getLatestBlockhash(): String {
        val params = JSONArray().put(JSONObject().put("commitment", "confirmed"))
        val result = call("getLatestBlockhash", params).asObject()
        return result.getJSONObject("value").getString("blockhash")
    }

    fun getGenesisHash(): String = call("getGenesisHash", JSONArray()).asString()

    /**
     * Requests exactly 1,000,000,000 lamports, which is one SOL; the returned string is the
     * airdrop transaction signature.
     */
    fun requestAirdrop(address: String): String {
        val params = JSONArray().put(address).put(Solana.LAMPORTS_PER_SOL)
        return call("requestAirdrop", params).asString()
    }

    /**
     * The signed transaction goes base64-encoded with preflight checks at confirmed commitment;
     * the node returns the signature string, and a rejected preflight surfaces as the exception
     * thrown by call.
     */
    fun sendTransaction(signedTxB64: String): String {
        val params = JSONArray()
            .put(signedTxB64)
            .put(JSONObject().put("encoding", "base64").put("preflightCommitment", "confirmed"))
        return call("sendTransaction", params).asString()
    }

    /**
     * The SOL balance (0 when the balance read fails) and, when the account
     * exists, its owner program.
     */
    data class AccountLook(val lamports: Long, val owner: String?, val exists: Boolean)

    /**
     * Only the balance read is wrapped in runCatching; getAccountInfo is called directly, so its
     * errors reach the caller. exists depends solely on whether getAccountInfo returned an
     * account.
     */
    fun accountLook(address: String): AccountLook {
        val lamports = runCatching { getBalance(address) }.getOrDefault(0L)
        val info = getAccountInfo(address)
        return AccountLook(lamports, info?.owner, info != null)
    }

    /** A confirmed transaction's slot, fee, any error, the account keys it
     * touched and its first program log lines. */
    data class TxLook(
        val slot: Long,
        val fee: Long,
        val err: String?,
        val accounts: List<String>,
        val logs: List<String>,
    )

    /**
     * Returns null when the node has no confirmed record of the signature.
     * maxSupportedTransactionVersion 0 lets versioned transactions come back instead of being
     * refused.
     */
    fun getTransaction(signature: String): TxLook? {
        val params = JSONArray()
            .put(signature)
            .put(
                JSONObject()
                    .put("encoding", "jsonParsed")
                    .put("maxSupportedTransactionVersion", 0)
                    .put("commitment", "confirmed"),
            )
        val value = call("getTransaction", params)
        /**
         * JSONObject.NULL is how org.json represents a JSON null, so this detects the not-found
         * case before asObject's cast would fail.
         */
        if (value.raw == JSONObject.NULL) return null
        val tx = value.asObject()
        val meta = tx.optJSONObject("meta")
        val keysArr = tx.optJSONObject("transaction")
            ?.optJSONObject("message")?.optJSONArray("accountKeys")
        val accounts = ArrayList<String>()
        if (keysArr != null) for (i in 0 until keysArr.length()) {
            // jsonParsed entries are objects {pubkey,signer,...}; otherwise
            // entries are plain address strings.
            val v = keysArr.get(i)
            val key = if (v is JSONObject) v.optString("pubkey") else v.toString()
            // Blank keys and the literal text null are skipped, so accounts holds only usable
            // addresses.
            if (key.isNotBlank() && key != "null") accounts.add(key)
        }
        val logs = ArrayList<String>()
        val logsArr = meta?.optJSONArray("logMessages")
        /**
         * At most 8 log lines are kept; a transaction with 30 log messages yields its first 8.
         */
        if (logsArr != null) for (i in 0 until minOf(logsArr.length(), 8)) {
            logs.add(logsArr.optString(i))
        }
        /**
         * Missing meta gives fee 0 and no error; slot falls back to 0 through optLong. A non-null
         * err is kept as its JSON text.
         */
        return TxLook(
            slot = tx.optLong("slot"),
            fee = meta?.optLong("fee") ?: 0L,
            err = if (meta != null && !meta.isNull("err")) meta.get("err").toString() else null,
            accounts = accounts,
            logs = logs,
        )
    }

    /** An account's address, owner program and raw data (base64). */
    data class AccountParts(val pubkey: String, val owner: String, val dataB64: String)

    /** A versioned message's address-table lookups as (key, owner, data), each table read once. */
    fun lookupAlts(tx: String): List<AltAccount> {
        // A transaction whose lookup tables cannot be listed is previewed with no tables rather
        // than failing. Tables that return no account info are skipped.
        val keys = try { lookupTables(tx) } catch (_: Exception) { return emptyList() }
        return keys.mapNotNull { k -> getAccountInfo(k)?.let { AltAccount(it.pubkey, it.owner, it.dataB64) } }
    }

    /** null when the account doesn't exist. */
    fun getAccountInfo(address: String): AccountParts? {
        /**
         * Base64 encoding returns the raw account bytes untouched, which AccountParts carries onward
         * as a string.
         */
        val params = JSONArray().put(address).put(JSONObject().put("encoding", "base64"))
        val result = call("getAccountInfo", params).asObject()
        /**
         * A null value means no account at the address; this is the only path that returns null.
         */
        if (result.isNull("value")) return null
        val account = result.getJSONObject("value")
        // With encoding "base64" the data comes as a ["<b64 payload>", "base64"] tuple.
        val dataArr = account.getJSONArray("data")
        /**
         * Element 0 is the payload; element 1 only names the encoding and is ignored.
         */
        val dataB64 = dataArr.getString(0)
        return AccountParts(address, account.getString("owner"), dataB64)
    }

    /** Whether an on-chain account exists at the address. */
    fun accountExists(address: String): Boolean = getAccountInfo(address) != null

    /** A token account under either token program, classic or Token-2022.
     * The owning program is recorded per account because sends and closes
     * must name the program that owns it. */
    data class TokenRow(
        val account: String,
        val mint: String,
        val ownerProgram: String,
        val amount: Long,
        val decimals: Int,
        val uiAmount: String,
        var symbol: String = "",
        var name: String = "",
        // "" means no icon.
        var iconUrl: String = "",
    )

    /**
     * Runs one getTokenAccountsByOwner query per token program and appends the results, classic
     * program first, so a wallet holding accounts under both gets both sets, each tagged with the
     * program that answered. Symbol, name and iconUrl start empty and are var so they can be
     * filled in later.
     */
    fun tokenAccounts(owner: String): List<TokenRow> {
        val out = ArrayList<TokenRow>()
        for (program in listOf(ClusterPolicy.TOKEN_PROGRAM, ClusterPolicy.TOKEN_2022)) {
            val params = JSONArray()
                .put(owner)
                .put(JSONObject().put("programId", program))
                .put(JSONObject().put("encoding", "jsonParsed"))
            val result = call("getTokenAccountsByOwner", params).asObject()
            // A missing value array skips that program rather than failing the whole listing.
            val arr = result.optJSONArray("value") ?: continue
            for (i in 0 until arr.length()) {
                val entry = arr.getJSONObject(i)
                val pubkey = entry.getString("pubkey")
                val parsed = entry.getJSONObject("account").getJSONObject("data")
                    .getJSONObject("parsed").getJSONObject("info")
                val tokenAmount = parsed.getJSONObject("tokenAmount")
                // raw integer, NOT float — large supplies lose digits; a u64 above Long range is capped
                val raw = tokenAmount.getString("amount").toULongOrNull()?.coerceAtMost(Long.MAX_VALUE.toULong())?.toLong() ?: 0L
                // Zero-balance accounts are left to emptyTokenAccounts, so the two lists never
                // overlap.
                if (raw == 0L) continue
                out.add(
                    TokenRow(
                        account = pubkey,
                        mint = parsed.getString("mint"),
                        ownerProgram = program,
                        amount = raw,
                        decimals = tokenAmount.getInt("decimals"),
                        uiAmount = tokenAmount.optString("uiAmountString", raw.toString()),
                    )
                )
            }
        }
        return out
    }

    /**
     * ZERO-BALANCE token accounts under both token programs. tokenAccounts()
     * excludes them; this returns ONLY them.
     */
    fun emptyTokenAccounts(owner: String): List<TokenRow> {
        // Mirrors tokenAccounts query for query, but keeps the opposite half of each result.
        val out = ArrayList<TokenRow>()
        for (program in listOf(ClusterPolicy.TOKEN_PROGRAM, ClusterPolicy.TOKEN_2022)) {
            val params = JSONArray()
                .put(owner)
                .put(JSONObject().put("programId", program))
                .put(JSONObject().put("encoding", "jsonParsed"))
            val result = call("getTokenAccountsByOwner", params).asObject()
            val arr = result.optJSONArray("value") ?: continue
            for (i in 0 until arr.length()) {
                val entry = arr.getJSONObject(i)
                val parsed = entry.getJSONObject("account")
                    .getJSONObject("data").getJSONObject("parsed")
                    .getJSONObject("info")
                // An unparseable amount also counts as 0 here, so such an account is listed as
                // empty.
                val raw = parsed.getJSONObject("tokenAmount")
                    .getString("amount").toULongOrNull() ?: 0UL
                if (raw != 0UL) continue   // only the closable (empty) accounts
                out.add(
                    TokenRow(
                        account = entry.getString("pubkey"),
                        mint = parsed.getString("mint"),
                        ownerProgram = program,
                        amount = 0L,
                        decimals = parsed.getJSONObject("tokenAmount").getInt("decimals"),
                        uiAmount = "0",
                    )
                )
            }
        }
        return out
    }

    /**
     * OUTSTANDING DELEGATES — the token accounts carrying an SPL "approve"
     * delegation, as judged by Safety.delegated from the delegate and the
     * delegated amount.
     */
    fun delegates(owner: String): List<DelegateHold> {
        // Same per-program sweep as tokenAccounts; balance is not checked, so an empty account
        // that carries a delegation is still reported.
        val out = ArrayList<DelegateHold>()
        for (program in listOf(ClusterPolicy.TOKEN_PROGRAM, ClusterPolicy.TOKEN_2022)) {
            val params = JSONArray()
                .put(owner)
                .put(JSONObject().put("programId", program))
                .put(JSONObject().put("encoding", "jsonParsed"))
            val result = call("getTokenAccountsByOwner", params).asObject()
            val arr = result.optJSONArray("value") ?: continue
            for (i in 0 until arr.length()) {
                val entry = arr.getJSONObject(i)
                val parsed = entry.getJSONObject("account").getJSONObject("data")
                    .getJSONObject("parsed").getJSONObject("info")
                // optString yields an empty string when no delegate is set, and delegatedAmount is
                // null when that object or its amount is absent; both reach Safety.delegated
                // unchanged.
                val delegate = parsed.optString("delegate")
                val delegatedAmount =
                    parsed.optJSONObject("delegatedAmount")?.optString("amount")
                if (Safety.delegated(delegate, delegatedAmount)) {
                    out.add(
                        DelegateHold(
                            account = entry.getString("pubkey"),
                            mint = parsed.getString("mint"),
                            program = program,
                        )
                    )
                }
            }
        }
        return out
    }

    data class DelegateHold(val account: String, val mint: String, val program: String)

    /**
     * RECENT ACTIVITY — the last few signatures as compact rows. The label
     * comes from the RPC's own memo and error fields; instructions are not
     * decoded.
     */
    fun recent(address: String): List<ActivityRow> {
        /**
         * The node is asked for at most 6 signatures, so the list has 0 to 6 rows, newest as the
         * node orders them.
         */
        val params = JSONArray()
            .put(address)
            .put(JSONObject().put("limit", 6))
        /**
         * A result that is not an array gives an empty list instead of throwing.
         */
        val arr = call("getSignaturesForAddress", params).raw as? JSONArray
            ?: return emptyList()
        val out = ArrayList<ActivityRow>()
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val sig = s.optString("signature")
            val failed = !s.isNull("err")
            // A JSON null memo is no memo (optString would give the text "null").
            val memo = if (s.isNull("memo")) "" else s.optString("memo")
            // Memo wins over the failure flag: a failed transaction with a memo is labelled by its
            // memo, cut to 80 characters, and still marked failed.
            val label = when {
                memo.isNotBlank() -> memo.take(80)          // human text beats any guess
                failed -> "Failed transaction"
                else -> "Transaction"
            }
            out.add(ActivityRow(signature = sig, summary = label, failed = failed))
        }
        return out
    }

    data class ActivityRow(val signature: String, val summary: String, val failed: Boolean)

    /**
     * What a transaction WOULD move, shown before anything is signed. Uses the
     * read-only RPC simulateTransaction (sigVerify off, blockhash replaced),
     * which needs no key and signs nothing. The result is the SOL and token
     * deltas of the given accounts, token amounts converted through the given
     * decimals — or the simulation error quoted as is.
     */
    fun simulate(
        txB64: String,
        addresses: List<String>,
        decimals: Map<String, Int> = emptyMap(),
    ): List<String> {
        // Balance BEFORE, one getAccountInfo per address: the SOL lamports
        // plus, for SPL-token accounts, the token amount.
        val before = addresses.associateWith { accountSnap(it) }

        /**
         * sigVerify off and replaceRecentBlockhash let an unsigned or stale-blockhash transaction
         * run; the accounts option asks for the post-state of exactly the listed addresses, in the
         * same order.
         */
        val config = JSONObject()
            .put("encoding", "base64")
            .put("sigVerify", false)
            .put("replaceRecentBlockhash", true)
            .put("commitment", "processed")
            .put("accounts", JSONObject().put("encoding", "base64").put("addresses", JSONArray(addresses)))
        val params = JSONArray().put(txB64).put(config)
        val result = call("simulateTransaction", params).asObject().getJSONObject("value")
        /**
         * Any simulation error returns two fixed lines, the second quoting the error JSON as is;
         * no deltas are computed.
         */
        if (!result.isNull("err")) {
            return listOf(
                "Simulation failed. Approving can still move funds.",
                "Simulation error: ${result.get("err")}",
            )
        }
        val postAccounts = result.optJSONArray("accounts")
            ?: return listOf(
                "Simulation failed. Approving can still move funds.",
                "Simulation returned no balances.",
            )
        val lines = ArrayList<String>()
        /**
         * Post-state entries line up by index with addresses; iteration stops at the shorter list,
         * and a null entry, an account absent after simulation, is skipped.
         */
        for (i in 0 until minOf(postAccounts.length(), addresses.size)) {
            if (postAccounts.isNull(i)) continue
            val acct = postAccounts.getJSONObject(i)
            // An address with no snapshot is treated as 0 lamports and no token amount.
            val (beforeSol, beforeTokenAmt) = before[addresses[i]] ?: (0L to null)
            // Example: 2,000,000,000 before and 1,500,000,000 after gives a delta of -500,000,000,
            // printed beside the short address as -0.5 SOL; a positive delta gets an explicit plus
            // sign.
            val delta = acct.optLong("lamports") - beforeSol
            if (delta != 0L) {
                val sign = if (delta > 0) "+" else ""
                lines.add("${short(addresses[i])}  $sign${formatLamports(delta)} SOL")
            }
            // SPL token movement: before→after parsed amount on the token
            // account, converted through the mint's decimals (when known).
            val owner = acct.optString("owner")
            // The token amount is read only when the post-state owner is one of the two token
            // programs; otherwise it stays null.
            val afterTokenAmt = if (isTokenProgram(owner))
                Polish.splAmount(acct.optJSONArray("data")?.optString(0) ?: "")
            else null
            // A token line needs amounts on both sides, so an account that became or stopped being
            // a token account produces none; a mint missing from decimals is converted with 0
            // decimals.
            if (beforeTokenAmt != null && afterTokenAmt != null) {
                val tokenLine = Polish.tokenChange(
                    short(addresses[i]), beforeTokenAmt, afterTokenAmt,
                    decimals[addresses[i]] ?: 0,
                )
                if (tokenLine != null) lines.add(tokenLine)
            }
        }
        /**
         * An empty list means every checked account kept its lamports and Polish.tokenChange
         * produced no token line.
         */
        return if (lines.isEmpty()) listOf("Simulation succeeded. No SOL or token change on the checked accounts.") else lines
    }

    /**
     * Where a submitted signature ended up, so it can show as landed, failed
     * or pending. Returns ("confirmed"|"failed"|"pending", detail).
     */
    fun signatureStatus(signature: String): Pair<String, String> {
        // searchTransactionHistory lets the node look past its recent status cache, so older
        // signatures still resolve.
        val params = JSONArray().put(JSONArray().put(signature))
            .put(JSONObject().put("searchTransactionHistory", true))
        val value = call("getSignatureStatuses", params).asObject().optJSONArray("value")
        // A missing or null status entry means the node does not know the signature yet, reported
        // as pending with empty detail.
        val status = value?.optJSONObject(0) ?: return "pending" to ""
        if (!status.isNull("err")) return "failed" to status.get("err").toString()
        val confirmation = status.optString("confirmationStatus")
        // Only confirmed and finalized count as landed; processed or an empty status stays
        // pending, with the raw status as detail.
        return if (confirmation == "confirmed" || confirmation == "finalized")
            "confirmed" to confirmation else "pending" to confirmation
    }

    /** One account's (lamports, SPL amount) via getAccountInfo. The SPL amount
     * is null for non-token accounts. */
    private fun accountSnap(address: String): Pair<Long, Long?> {
        // Unlike getAccountInfo, this keeps lamports and never returns null: a missing account is
        // 0 lamports with no token amount.
        val params = JSONArray().put(address)
            .put(JSONObject().put("encoding", "base64"))
        val value = call("getAccountInfo", params).asObject()
        if (value.isNull("value")) return 0L to null
        val acct = value.getJSONObject("value")
        val owner = acct.optString("owner")
        val tokenAmt = if (isTokenProgram(owner))
            Polish.splAmount(acct.optJSONArray("data")?.optString(0) ?: "") else null
        return acct.optLong("lamports") to tokenAmt
    }

    /**
     * Accepts exactly the two program ids that the token account listings query.
     */
    private fun isTokenProgram(owner: String): Boolean =
        owner == ClusterPolicy.TOKEN_PROGRAM || owner == ClusterPolicy.TOKEN_2022

    /** Display-only token (name, symbol, icon) from the metadata service.
     * Returns null on any failure/miss. */
    fun tokenMetadata(mint: String): Triple<String, String, String>? {
        // The mint is URL-encoded into the ca query parameter.
        val url = "https://tokens.example/api/coin/token-ih.php?ca=" +
            URLEncoder.encode(mint, "UTF-8")
        val raw = httpGet(url) ?: return null
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // A response without found set to true counts as a miss.
        if (!obj.optBoolean("found")) return null
        // Relative icon paths resolve against the service host; an icon from
        // any other host is dropped.
        var icon = obj.optString("icon")
        // Example: an icon of /img/x.png is prefixed with the service's https host; anything that
        // still lacks that prefix, including other hosts and plain http links, is blanked so the
        // icon stays empty.
        if (icon.startsWith("/")) icon = "https://tokens.example" + icon
        if (!icon.startsWith("https://tokens.example/")) icon = ""
        return Triple(obj.optString("name"), obj.optString("symbol"), icon)
    }

    /** Blocking GET against the metadata host only; null on any failure. */
    private fun httpGet(url: String): String? {
        // The prefix check confines requests to the metadata host, whatever URL is passed.
        if (!url.startsWith("https://tokens.example/")) return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // 15-second connect and read timeouts bound how long a caller thread can block here.
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            // Any exception, including the IOException inputStream raises on an error status,
            // collapses to null.
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
    }

    private fun call(method: String, params: JSONArray): RpcValue {
        // The endpoint is re-read and trimmed on every call, so a changed setting takes effect on
        // the next request.
        val endpoint = urlProvider().trim()
        // require throws IllegalArgumentException before any connection is opened when
        // ClusterPolicy.isHttpsRpc rejects the endpoint.
        require(ClusterPolicy.isHttpsRpc(endpoint)) { "RPC must be https" }

        // The id is always 1; each call uses its own connection, so responses need no matching.
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)

        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        // Error statuses are read from errorStream so a JSON-RPC error body can still be reported;
        // a null stream or empty body becomes an empty object, which then fails the result check
        // below.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val json = JSONObject(raw.ifEmpty { "{}" })

        if (json.has("error") && !json.isNull("error")) {
            val err = json.get("error")
            // An error object contributes its message field, falling back to the whole object's
            // text; a blank message becomes a generic one naming the method.
            val msg = when (err) {
                is JSONObject -> err.optString("message", err.toString())
                else -> err.toString()
            }
            throw IllegalStateException(msg.ifBlank { "RPC $method failed" })
        }
        if (!json.has("result")) throw IllegalStateException("RPC $method returned no result")
        // The result stays untyped; each caller picks asObject or asString, and a mismatched shape
        // throws ClassCastException.
        return RpcValue(json.get("result"))
    }

    private class RpcValue(val raw: Any) {
        fun asObject(): JSONObject = raw as JSONObject
        fun asString(): String = raw as String
    }

    companion object {
        /**
         * Addresses of 10 characters or fewer are returned whole; longer ones keep 4 characters at
         * each end, so a 44-character address becomes its first four, an ellipsis and its last
         * four.
         */
        fun short(addr: String): String =
            if (addr.length <= 10) addr else "${addr.take(4)}…${addr.takeLast(4)}"

        /**
         * Example: -1,500,000,000 splits into whole 1 and fraction 500,000,000, which trims to 5,
         * giving -1.5; 3,000,000,000 has an empty fraction and prints 3.
         */
        fun formatLamports(lamports: Long): String {
            val neg = lamports < 0
            val abs = if (lamports < 0) -lamports else lamports
            val whole = abs / Solana.LAMPORTS_PER_SOL
            val frac = abs % Solana.LAMPORTS_PER_SOL
            // Padding to nine digits keeps leading zeros: a fraction of 50 becomes 000000050, so
            // 1,000,000,050 prints 1.00000005.
            val fracStr = frac.toString().padStart(9, '0').trimEnd('0')
            val body = if (fracStr.isEmpty()) "$whole" else "$whole.$fracStr"
            return if (neg) "-$body" else body
        }
    }
}
