/*
 * Returns whatever fetchAlts yields for the given transaction bytes string.
 */
package net.ixleria.app.wallet

import net.ixleria.core.AltAccount

suspend fun WalletModel.showTxApprovalAlts(bytes: String): List<AltAccount> {
        return fetchAlts(bytes)
    }
