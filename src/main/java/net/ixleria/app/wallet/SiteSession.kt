package net.ixleria.app.wallet

/**
 * A site's connect grant, with the time it was granted and when it expires.
 */
data class SiteSession(
    val origin: String,
    val grantedAt: Long,
    val expiresAt: Long,
    /** When the grant was last used; defaults to [grantedAt]. */
    val lastUsed: Long = grantedAt,
    /** The wallet this grant answers for; blank by default. */
    val wallet: String = "",
)
