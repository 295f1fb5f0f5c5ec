/*
 * Declares what Session offers over its native handle: reading the address, the lock state and the
 * per-transaction limit; building transfers from a caller-supplied recent blockhash; and signing
 * messages and transactions against an observed genesis and an expected cluster. The empty
 * companion object gives extensions a place to attach.
 */
package net.ixleria.core

interface SessionInterface {

    fun `address`(): kotlin.String

    fun `buildSolTransfer`(`to`: kotlin.String, `lamports`: kotlin.ULong, `recentBlockhash`: kotlin.String): kotlin.String

    fun `buildTokenTransfer`(`sourceAta`: kotlin.String, `mint`: kotlin.String, `destinationOwner`: kotlin.String, `tokenProgram`: kotlin.String, `decimals`: kotlin.UShort, `amount`: kotlin.ULong, `recentBlockhash`: kotlin.String, `createDestinationAta`: kotlin.Boolean): kotlin.String

    fun `isLocked`(): kotlin.Boolean

    fun `lock`()

    fun `maxSolPerTx`(): kotlin.Double

    fun `signMessage`(`messageB64`: kotlin.String, `observedGenesis`: kotlin.String, `expectedCluster`: kotlin.String): kotlin.String

    fun `signTransaction`(`txB64`: kotlin.String, `altAccounts`: List<AltAccount>, `observedGenesis`: kotlin.String, `expectedCluster`: kotlin.String, `fromDapp`: kotlin.Boolean): SignedTx

    companion object

}
