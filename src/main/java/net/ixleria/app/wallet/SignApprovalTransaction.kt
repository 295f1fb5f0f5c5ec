/*
 * Passes the approval's txB64, alts and fromDapp, plus genesis and the model's cluster, to session
 * signing.
 */
package net.ixleria.app.wallet

import net.ixleria.core.Session
import net.ixleria.core.SignedTx

suspend fun WalletModel.signApprovalTransaction(session: Session, current: Approval, genesis: String): SignedTx =
        session.signTransaction(current.txB64, current.alts, genesis, cluster, current.fromDapp)
