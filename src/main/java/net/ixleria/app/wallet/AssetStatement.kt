package net.ixleria.app.wallet

/** One assetlinks.json statement, reduced to the fields used for verification. */
data class AssetStatement(
    val relations: List<String>,
    val packageName: String?,
    val fingerprints: List<String>,
    val site: String?,
)
