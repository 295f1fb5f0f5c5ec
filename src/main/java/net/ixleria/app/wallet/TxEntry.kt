package net.ixleria.app.wallet

/** One wallet history row. */
data class TxEntry(
    val id: String,
    val wallet: String,
    val kind: String,
    val token: String,
    val amount: String,
    val counterparty: String,
    val status: String,
    val time: Long,
    val signature: String = ""
)
