package net.ixleria.app.wallet

import net.ixleria.core.Session

/** Signs an alert authorization message with the session for the current cluster. */
internal suspend fun WalletModel.signAlertMessage(
    session: Session,
    messageB64: String,
    genesisHash: String,
): String = session.signMessage(messageB64, genesisHash, cluster)
