package net.ixleria.app.wallet

import java.net.URI

/**
 * Minimal parsing and verification of `/.well-known/assetlinks.json` statements.
 */
object AssetLinks {
    /** The application id under verification. */
    const val APP_PACKAGE = "net.ixleria.app"

    fun parse(json: String): List<AssetStatement> {
        // One chunk per statement; chunks[0] is the array head.
        val parts = json.split("\"relation\"")
        if (parts.size < 2) return emptyList()
        return parts.drop(1).map { part ->
            val relationSection = part.substringBefore("\"target\"")
            // This is empty when no "target" follows, so the package name and site come out null
            // and the fingerprint list empty.
            val targetSection = part.substringAfter("\"target\"", "")
            val relations =
                Regex("\"(delegate_permission/[^\"]+)\"")
                    .findAll(relationSection).map { it.groupValues[1] }.toList()
            val packageName =
                Regex("\"package_name\"\\s*:\\s*\"([^\"]+)\"")
                    .find(targetSection)?.groupValues?.get(1)
            // Any quoted colon-separated hex pairs in the target count as fingerprints.
            val fingerprints =
                Regex("\"([0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2})+)\"")
                    .findAll(targetSection).map { it.groupValues[1] }.toList()
            val site =
                Regex("\"site\"\\s*:\\s*\"([^\"]+)\"")
                    .find(targetSection)?.groupValues?.get(1)
            AssetStatement(relations, packageName, fingerprints, site)
        }
    }

    /**
     * Returns whether [json] contains a statement with a `handle_all_urls` or `get_login_creds`
     * relation that either:
     *
     * - has a `site` whose host equals [identityHost], or
     * - has a `package_name` equal to [callerPackage] and, when [callerCert] is given, a
     *   fingerprint matching it (case-insensitive).
     */
    fun verifies(
        json: String,
        identityHost: String,
        callerPackage: String? = null,
        callerCert: String? = null,
    ): Boolean {
        val want = identityHost.lowercase().trimEnd('.')
        for (st in parse(json)) {
            // Substring test, so prefixed forms such as
            // "delegate_permission/common.handle_all_urls" also grant.
            val grants = st.relations.any { "handle_all_urls" in it || "get_login_creds" in it }
            if (!grants) continue
            if (siteHost(st.site ?: "") == want) return true
            if (callerPackage != null && st.packageName == callerPackage) {
                // A null callerCert skips the fingerprint check, and a matching package name alone
                // suffices.
                if (callerCert == null || st.fingerprints.any { it.equals(callerCert, ignoreCase = true) }) {
                    return true
                }
            }
        }
        return false
    }

    private fun siteHost(site: String): String? =
        try {
            // Sites that fail to parse or have no host give null, so they never equal want.
            val host = URI(site).host ?: return null
            host.lowercase().trimEnd('.')
        } catch (e: Exception) {
            null
        }
}
