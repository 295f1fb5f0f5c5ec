package net.ixleria.app.wallet

import net.ixleria.core.AltAccount
import net.ixleria.core.MessageView
import net.ixleria.core.TxPreview

/**
 * A signing request awaiting user review.
 *
 * [webRequestId]/[webMethod] identify the web request this approval answers, if any.
 * [batch]/[batchIndex]/[signedSoFar]/[simLines]/[sendAfterSign] track progress when this
 * approval is one sheet in a sequential multi-tx batch. [afterSend] runs with the signature once
 * an in-app send of this transaction is sent.
 */
data class Approval(
    val title: String,
    val origin: String,
    val preview: TxPreview?,
    val message: MessageView?,   // message-sign: shown to the user before approving
    val txB64: String,
    val alts: List<AltAccount>,
    val fromDapp: Boolean,
    val webRequestId: String?,
    val webMethod: String?,
    val batch: List<String>,
    val batchIndex: Int,
    val signedSoFar: List<String>,
    val simLines: List<String>,
    val sendAfterSign: Boolean,
    val afterSend: (suspend (String) -> Unit)? = null,
)
