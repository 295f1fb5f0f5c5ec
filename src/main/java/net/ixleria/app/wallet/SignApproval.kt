/*
 * Carries out a user's approval of a pending request. In practice mode, except for account sign-in
 * messages, it only moves a simulated balance. Otherwise it needs an unlocked session and a
 * genesis value obtained after the biometric step, then signs either a message (sign-in or a
 * possibly batched message) or a transaction (sent locally, part of a batch, sent for a site, or
 * returned signed). Results go back through webResponder, and approval is either cleared or moved
 * on to the next batch item. Any exception becomes a user message and, for site requests not yet
 * answered, a refusal.
 */
package net.ixleria.app.wallet

import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ixleria.core.previewSignMessage

/**
 * Approving a pending request signs for real (or runs the practice model).
 * Practice mode never signs, except for account sign-in messages.
 */
internal suspend fun WalletModel.signApproval(current: Approval) {
    busy = true
    // Set once the sign-in reply has gone out, so a later failure in account verification does not
    // send the site a second, failing reply.
    var replied = false
    try {
        if (settings.practice && current.webMethod != "signInMessage") {
            // The amount falls back in order: pending amount, then default buy, then 0.10. For
            // example, a pending "abc" with a default of "0.5" gives 0.5.
            val spend = pendingBuyAmount.toDoubleOrNull() ?: settings.defaultBuySol.toDoubleOrNull() ?: 0.10
            settings.practiceSol = PracticeMode.nextBalance(settings.practiceSol, spend, tradeSide == "sell")
            approval = null
            txTrack = Polish.TxTrack("", "confirmed", PracticeMode.LABEL)
            message = PracticeMode.LABEL
            return
        }
        // Throwing here lands in the catch, so a locked wallet turns into a refusal message.
        val session = session ?: error("Wallet is locked")
        // Both the message path and the transaction path sign with this one genesis value.
        val genesis = withContext(Dispatchers.IO) { signAfterBiometricGenesis() }
        if (current.webMethod == "signInMessage" || current.webMethod == "signMessage") {
            val sig = withContext(Dispatchers.Default) { signApprovalMessage(session, current, genesis) }
            // Message replies use Base64, while sign-in sends the same signature bytes in Base58.
            val signature = Base64.getEncoder().encodeToString(signatureOf(sig))
            if (current.webMethod == "signInMessage") {
                val result = AccountLink.signedJson(address, Base58.encode(signatureOf(sig)))
                // The nonce is read and cleared before verifying, so each nonce is tried at most
                // once, even if verify throws.
                val nonce = accountNonce
                accountNonce = null
                approval = null
                val id = current.webRequestId
                if (!id.isNullOrBlank()) webResponder?.invoke(id, true, result)
                replied = true
                // Without a pending nonce there is no account session to verify against.
                if (nonce != null) {
                    val token = withContext(Dispatchers.IO) {
                        AccountSync.verify(address, nonce, Base58.encode(signatureOf(sig)))
                    }
                    settings.vibeToken = token
                    applyAccountPull(token)
                    message = "Signed in. Favorites synced."
                }
                SecureLog.log("sign", "account sign-in")
            } else {
                // A batch of messages shows the next one; the reply, after the last, holds one
                // signature per line.
                val signatures = current.signedSoFar + signature
                // For a batch of 3 at index 0, next is 1 and the title reads "Message 2 of 3". A
                // preview that fails leaves the message null instead of aborting.
                val next = current.batchIndex + 1
                if (next < current.batch.size) {
                    approval = current.copy(title = "Message ${next + 1} of ${current.batch.size}", txB64 = current.batch[next],
                        message = runCatching { previewSignMessage(current.batch[next]) }.getOrNull(), batchIndex = next, signedSoFar = signatures)
                    return
                }
                webResponder?.invoke(current.webRequestId.orEmpty(), true, signatures.joinToString("\n"))
                approval = null
                SecureLog.log("sign", "message")
            }
            return
        }
        val signed = withContext(Dispatchers.Default) { signApprovalTransaction(session, current, genesis) }
        // The wallet sends locally only when there is no site request; site requests with
        // sendAfterSign take the branches below.
        if (current.sendAfterSign && current.webRequestId == null) {
            val sig = withContext(Dispatchers.IO) { sendSignedTx(signed) }
            // The optional afterSend hook gets the new signature on IO before the model shows
            // "Sent.".
            current.afterSend?.let { withContext(Dispatchers.IO) { it(sig) } }
            message = "Sent."
            SecureLog.log("sign", "sent ${SolanaRpc.short(sig)}")
            approval = null
            watchSignature(sig)
            refresh()
        } else if (current.batch.size > 1) {
            // Each approved transaction in a batch adds its signed payload, or for
            // signAndSendTransaction the signature it was sent under. The site gets one reply,
            // with all payloads joined by newlines, only after the last one.
            val one = if (current.webMethod != "signAndSendTransaction") signed.signedTxB64
                else withContext(Dispatchers.IO) { sendSignedForSite(signed) }.also { watchSignature(it) }
            val payloads = current.signedSoFar + one
            val next = current.batchIndex + 1
            if (next >= current.batch.size) {
                webResponder?.invoke(current.webRequestId.orEmpty(), true, payloads.joinToString("\n"))
                approval = null
            } else {
                // Shows the next transaction and carries forward the batch, the new index and the
                // payloads collected so far.
                showTxApproval(
                    current.batch[next],
                    true,
                    current.origin,
                    current.webRequestId,
                    current.webMethod,
                    current.sendAfterSign,
                    current.batch,
                    next,
                    payloads
                )
            }
        } else if (current.webMethod == "signAndSendTransaction") {
            // For a single site transaction, the reply is the signature it was sent under.
            val sig = withContext(Dispatchers.IO) { sendSignedForSite(signed) }
            webResponder?.invoke(current.webRequestId.orEmpty(), true, sig)
            approval = null
            watchSignature(sig)
            SecureLog.log("sign", "sent for site")
        } else {
            val id = current.webRequestId
            if (id != null) {
                webResponder?.invoke(id, true, signed.signedTxB64)
                approval = null
                SecureLog.log("sign", "transaction for site")
            } else {
                // With no request id, there is no one to answer, so the approval is just
                // dismissed.
                approval = null
            }
        }
    } catch (e: Exception) {
        val clean = Polish.txReason(WalletModel.coreMessage(e))
        message = clean
        // Only sends get a failed transaction track. Site requests not yet answered get a
        // refusal.
        if (current.sendAfterSign || current.webMethod == "signAndSendTransaction") {
            txTrack = Polish.TxTrack("", "failed", clean)
        }
        val id = current.webRequestId
        // A sign-in whose reply already went out is not refused afterwards.
        if (id != null && !replied) webResponder?.invoke(id, false, clean)
        approval = null
        SecureLog.log("sign", "refused")
    } finally {
        // Runs on every exit, including the early returns for practice mode and message batches.
        busy = false
    }
}
