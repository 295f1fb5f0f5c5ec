/*
 * Prepares an outgoing SOL or token send and opens the approval card for it. It fetches a
 * blockhash, builds the transaction off the main thread, then checks the destination against
 * contacts, the wallet's own address and the balance left after sending. Any warnings are appended
 * to scoreWarning, and a Pending log row is written. The approval callback rewrites that row as
 * Sent with its signature.
 */
package net.ixleria.app.wallet

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ixleria.core.parseSolAmount

/** Build the send, score the destination, and open the approval card. */
internal suspend fun WalletModel.reviewSendGo(token: SolanaRpc.TokenRow?, amount: String, to: String) {
    // busy is cleared in finally even when a step throws, and any exception becomes message.
    busy = true; message = null
    try {
        ensureCluster()
        val blockhash = withContext(Dispatchers.IO) { SendGoBlockhash(this@reviewSendGo)() }
        val mySession = session ?: error("Unlock the wallet before sending.")
        val tx: String
        if (token == null) {
            val lamports = withContext(Dispatchers.Default) { SendGoLamports(amount)() }
            tx = withContext(Dispatchers.Default) { SendGoSolTx(mySession, to, lamports, blockhash)() }
        } else {
            val base = WalletModel.parseTokenAmount(amount, token.decimals)
            // Whether the destination account already exists is passed to SendGoTokenTx along with
            // the base-unit amount.
            val exists = withContext(Dispatchers.IO) { SendGoAccountExists(to, token, this@reviewSendGo)() }
            tx = withContext(Dispatchers.Default) { SendGoTokenTx(mySession, token, to, base, blockhash, exists)() }
        }
        val clean = to.trim()
        val ctx = getApplication<Application>()
        val book = ContactBook(ctx)
        val contactAddrs = book.all().map { it.address }
        // In the when below, a lookalike match takes priority, so at most one of the lookalike and
        // first-send warnings is added.
        val nearMiss = AddressCheck.lookalike(clean, contactAddrs)
        val named = book.nameFor(clean)
        // Token sends only spend the network fee in SOL; unparsable SOL amounts count as zero
        val lamportsSent = if (token == null) {
            runCatching { parseSolAmount(amount.trim()).toLong() }.getOrDefault(0L)
        } else {
            SendMath.FEE_LAMPORTS
        }
        val warnings = buildList {
            if (Polish.ownAddress(address, clean)) add("You are sending to your own address.")
            // The fee warning sees the post-send balance, e.g. 5,000,000 lamports minus a
            // 2,000,000 send gives 3,000,000.
            Polish.feeWarning(balanceLamports - lamportsSent)?.let { add(it) }
            when {
                nearMiss != null -> add("This address looks like one you saved, but it is not the same. Check every character.")
                named == null -> add("First send to this address. It is not in your contacts.")
            }
        }
        if (warnings.isNotEmpty()) {
            // listOfNotNull drops a null scoreWarning, so earlier score text is kept and these
            // warnings follow on new lines.
            scoreWarning = listOfNotNull(scoreWarning, warnings.joinToString("\n")).joinToString("\n")
        }
        val log = TxLog(ctx); val recip = named ?: clean
        // The callback copies this entry with its id unchanged, so the Pending and Sent rows share
        // one id.
        val entry = TxEntry("$clean-$amount-${System.currentTimeMillis()}", address, "Send", token?.symbol ?: "SOL", amount, recip, "Pending", System.currentTimeMillis())
        log.add(entry)
        txRows = TxLog(getApplication<Application>()).all(address)
        // Once sent, this row gets the signature, so Activity can open it.
        showTxApproval(tx, false, "This app", null, null, true) { sig -> log.add(entry.copy(status = "Sent", signature = sig)) }
        // The send sheet closes only after the approval card is requested, so it stays open if any
        // earlier step throws.
        sendOpen = false
    } catch (e: Exception) { message = WalletModel.coreMessage(e) } finally { busy = false }
}
