package net.ixleria.app.wallet

import java.net.URI
import java.net.URLDecoder

/**
 * Pure deep-link router for Vibe Wallet.
 *
 * Decides, without Android, what a link means: a handled custom route, an
 * allowlisted `https` link to open in the right place, a `solana:` pay request,
 * or a rejection.
 *
 * Custom routes are namespaced under `ixleria://app/`:
 *   - `ixleria://app/open` -> open the given https page
 *   - `ixleria://app/connect?origin=<encoded https origin>` -> connect flow
 *   - `ixleria://app/check` -> open the Vibe Check page for a token
 *   - `ixleria://app/install`, bare `ixleria://app` -> focus install
 */
object AppRoutes {
    sealed class Route {
        data class Open(val url: String, val native: Native?) : Route()
        data class Connect(val origin: String) : Route()
        data class Pay(val request: PayLinks.Request) : Route()
        data object Install : Route()
        data class Rejected(val reason: String) : Route()
    }

    /** A recognized native surface to prefer when the platform supports it. */
    sealed class Native {
        data object Swap : Native()
        data object Signal : Native()
        data object Insights : Native()
        data class Explorer(val query: String?) : Native()
        data class Token(val mint: String) : Native()
    }

    fun parse(raw: String?): Route {
        if (raw.isNullOrBlank()) return Route.Rejected("Missing link")
        val uri = try {
            URI(raw.trim())
        } catch (_: Exception) {
            return Route.Rejected("That link is not valid")
        }
        // Links carrying user info are rejected.
        if (!uri.userInfo.isNullOrEmpty()) return Route.Rejected("That link is not allowed")
        val scheme = uri.scheme?.lowercase() ?: return Route.Rejected("That link is not allowed")
        val path = uri.path ?: ""
        val query = queryMap(uri.rawQuery)

        return when (scheme) {
            "solana" -> PayLinks.parse(raw)?.let { Route.Pay(it) }
                ?: Route.Rejected("That pay link is not a Solana address")
            "ixleria" -> parseCustom(uri.host, path, query)
            "https" -> parseHttps(uri, path, query)
            else -> Route.Rejected("That link is not allowed")
        }
    }

    private fun parseHttps(uri: URI, path: String, query: Map<String, String>): Route {
        val host = uri.host?.lowercase()?.trimEnd('.')
        if (host !in OriginPolicy.allowedHosts ||
            OriginPolicy.decide(uri.toString(), true) != OriginPolicy.Decision.Allow
        ) {
            return Route.Rejected("That link is not allowed")
        }
        if (path == "/pay.html" || path == "/pay") {
            val request = PayLinks.parse(uri.toString())
                ?: return Route.Rejected("That pay link is missing an address")
            return Route.Pay(request)
        }
        if (path.startsWith("/app/") || path == "/app") {
            return dispatch(path.removePrefix("/app"), query)
        }
        // Prefer a native surface for recognized allowlisted pages; else open it.
        val native = nativeFor(uri, origin = "https://$host")
        return Route.Open(uri.toString(), native)
    }

    private fun parseCustom(host: String?, path: String, query: Map<String, String>): Route {
        // ixleria://app/<verb>  (host == "app") or ixleria:///app/<verb>
        val verb = when {
            host.equals("app", ignoreCase = true) -> path
            host.isNullOrBlank() && path.startsWith("/app/") -> path.removePrefix("/app")
            host.isNullOrBlank() && path == "/app" -> ""
            else -> return Route.Rejected("That link is not allowed")
        }
        return dispatch(verb, query)
    }

    private fun dispatch(verb: String, query: Map<String, String>): Route {
        val segment = verb.trim('/').substringBefore('/').lowercase()
        return when (segment) {
            "", "install" -> Route.Install
            "open" -> {
                val url = query["u"] ?: return Route.Rejected("Missing page")
                // Enforce the allowlist on the destination too.
                val origin = OriginPolicy.originOf(url) ?: return Route.Rejected("That page is not allowed")
                val uri = try { URI(url.trim()) } catch (_: Exception) { return Route.Rejected("That page is not allowed") }
                if (uri.scheme?.lowercase() != "https") return Route.Rejected("That page is not allowed")
                if (!uri.userInfo.isNullOrEmpty()) return Route.Rejected("That page is not allowed")
                val host = uri.host?.lowercase()?.trimEnd('.')
                if (host !in OriginPolicy.allowedHosts ||
                    OriginPolicy.decide(uri.toString(), true) != OriginPolicy.Decision.Allow
                ) {
                    return Route.Rejected("That page is not allowed")
                }
                Route.Open(uri.toString(), nativeFor(uri, origin))
            }
            "connect" -> {
                val origin = OriginPolicy.originOf(query["origin"])
                    ?: return Route.Rejected("That connection is not allowed")
                Route.Connect(origin)
            }
            "check" -> {
                // Open the hosted Vibe Check page for the given token.
                val mint = query["ca"] ?: query["mint"] ?: ""
                Route.Open(HomeLinks.vibeCheckPage(mint), native = null)
            }
            else -> Route.Rejected("That link is not allowed")
        }
    }

    /** Map a recognized page to its native surface, keyed by host and path. */
    fun nativeFor(page: URI, origin: String): Native? {
        val path = (page.path ?: "").lowercase()
        val host = page.host?.lowercase()?.trimEnd('.') ?: ""
        val query = queryMap(page.rawQuery)
        val mint = query["ca"] ?: query["mint"]
        return when {
            path.contains("swap") || (host == "vibeswap.co" && (path.isEmpty() || path == "/")) -> Native.Swap
            path.contains("insight") -> Native.Insights
            path.contains("signal") -> Native.Signal
            path.contains("explor") -> Native.Explorer(query["q"])
            path.contains("coin") || path.contains("token") ->
                if (mint.isNullOrBlank()) null else Native.Token(mint)
            else -> null
        }.let { native ->
            // Only keep a native surface when there is an origin to bind it to.
            if (origin.isBlank()) null else native
        }
    }

    /** True when a request's chain targets the wallet's active cluster. */
    fun chainMatches(requestChain: String?, appCluster: String): Boolean {
        val c = requestChain?.lowercase()?.trim().orEmpty()
        if (c.isEmpty()) return false
        val devnet = c.contains("devnet")
        val testnet = c.contains("testnet") && !devnet
        val mainnet = c.contains("mainnet")
        // Testnet, ambiguous (both clusters) and unknown chains never match.
        if (testnet || (mainnet && devnet) || !(mainnet || devnet)) return false
        return if (appCluster == "mainnet") mainnet else devnet
    }

    private fun queryMap(raw: String?): Map<String, String> {
        val q = raw ?: return emptyMap()
        if (q.isBlank()) return emptyMap()
        return q.split('&').mapNotNull { part ->
            val bits = part.split('=', limit = 2)
            val key = decode(bits[0])
            if (key.isBlank()) null else key to decode(if (bits.size > 1) bits[1] else "")
        }.toMap()
    }

    private fun decode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (_: Exception) {
        s
    }
}
