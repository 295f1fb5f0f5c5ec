/*
 * Has the session sign the approval's txB64 as a message, with genesis and cluster.
 */
package net.ixleria.app.wallet

import net.ixleria.core.Session

suspend fun WalletModel.signApprovalMessage(session: Session, current: Approval, genesis: String): String {
        return session.signMessage(current.txB64, genesis, cluster)
    }
