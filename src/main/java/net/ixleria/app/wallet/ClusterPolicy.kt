package net.ixleria.app.wallet

/**
 * Per-cluster constants: default RPC endpoints, genesis hashes, token
 * program ids and the per-transaction SOL cap.
 */
object ClusterPolicy {

    const val MAINNET = "mainnet"
    const val DEVNET = "devnet"

    const val MAINNET_RPC = "https://api.mainnet-beta.solana.com"
    const val DEVNET_RPC = "https://api.devnet.solana.com"

    /**
     * Any value other than DEVNET, including misspellings, maps to mainnet.
     */
    fun defaultRpc(cluster: String): String =
        if (cluster == DEVNET) DEVNET_RPC else MAINNET_RPC

    /** Expected `getGenesisHash` result for each cluster. */
    const val MAINNET_GENESIS = "5eykt4UsFv8P8NJdTREpY1vzqKqZKvdpKuc147dw2N9d"
    const val DEVNET_GENESIS = "EtWTRABZaYq6iMfeYKouRu166VU2xqa1wcaWoxPkrZBG"

    const val TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
    const val TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"

    /** Ceiling on a single send amount in SOL, regardless of cluster. */
    const val MAX_SOL_PER_TX = 10.0

    /**
     * Same fallback as defaultRpc, so an unknown cluster is checked against the mainnet hash.
     */
    fun expectedGenesis(cluster: String): String =
        if (cluster == DEVNET) DEVNET_GENESIS else MAINNET_GENESIS

    /** Cheap shape check: https scheme, no spaces, longer than 12 characters. */
    fun isHttpsRpc(url: String): Boolean =
        url.trim().startsWith("https://") && !url.trim().contains(" ") && url.trim().length > 12
}
