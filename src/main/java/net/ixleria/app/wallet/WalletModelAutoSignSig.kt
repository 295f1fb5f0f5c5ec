package net.ixleria.app.wallet

import net.ixleria.core.Session

/** Signs one message with the open session on the model's cluster. */
internal class WalletModelAutoSignSig(
    private val session: Session,
    private val b64: String,
    private val genesis: String,
    private val model: WalletModel,
) {
    /**
     * The cluster is read from the model at call time, not at construction.
     */
    suspend operator fun invoke(): String =
        session.signMessage(b64, genesis, model.cluster)
}
